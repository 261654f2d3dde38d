package com.weldero.search.grid;

import com.weldero.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>
 * The intent of this class is to provide a mechanism to test certain problem cases that would otherwise be difficult to cause to
 * occur.  Tests whether a given problem should optionally be induced in a particular process. 
 * It works by looking at a couple of system properties to see if a given problem should occur.
 * </p>
 * 
 * <p>
 * A problem is generated if the problem generator has been specified on the command line via the system property @problemGenerator
 * being equal to the same string as the name of this problem generator and additionally the system property
 * @problemToGenerate is unset or matches the method name of this problem generation call.  If the problem generator is not specified
 * and matched up with the problem to generate then no problem will be generated at the test case location.
 * </p>
 * 
 * <pre>
 *  Here is how one goes about using this class from client code:
 *  <ol>
 *  <li>create a sub class of ProblemGenerator with a protected static field reference to that class.
 *  <li>call the generateProblem method at locations where test cases might wish to artificially be caused.
 *  <li>create a method in the new ProblemGenerator to accomplish the problem to be induced in the client code.
 *    (these methods must be public and take a single Object argument)</li>
 *  </ol>
 *  
 *  For example,
 *  <code>
 *  pg.generateProblem("com.weldero.search.grid.reader.Copier$ProblemGenerator", "crashWorkerThread", Thread.currentThread());
 *  </code>
 *  
 *  calls the method crashWorkerThread in the Problem Generator (if problemGenerator property equals the class name passed in
 *  & problemToGenerate property equals the method name passed in) with the single argument of the current thread in them client
 *  code.  This would allow the generator to find the thread and kill it from the ProblemGenerator sub class.
 *  </pre>
 */
public abstract class ProblemGenerator
{
  /**
   * Stays the no-op Null generator unless the problemGenerator property names a loadable subclass.
   */
  public static ProblemGenerator sProblemGenerator = new Null();
  private static Class [] sClassOfArgs = new Class [] {Object.class};
  static
  {
    // When the property is unset, gen is null and startsWith throws; the catch below keeps Null.
    String gen = System.getProperty("problemGenerator");
    try
    {
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      // Only class names under com.weldero.search.grid are loaded.
      if (cl != null && gen.startsWith("com.weldero.search.grid"))
      {
	    Class c = cl.loadClass(gen);
	    if (c != null)
	    {
	      // Needs a public no-argument constructor. Any failure, including a class that is not a
	      // ProblemGenerator, keeps Null.
	      sProblemGenerator = (ProblemGenerator) c.getConstructor(null).newInstance(null);
	    }
      }
    }
    catch (Throwable t)
    {
      // keep the Null problem generator
    }
  }
  
  /**
   * This method will cause the method to be called on this problem generator that requires the problem to be caused
   * @param problemGeneratorClassName is the name of this problem generator's class
   * @param methodName is the name of the method to be called in this problem generator class if problemToGenerate is unset or the same string as methodName
   * @param arg is the only argument to the newly created problem generator call
   */
  public void generateProblem(String problemGeneratorClassName, String methodName, Object arg)
  {
    
    String commandLineChoice = System.getProperty("problemToGenerate");
    Class mine = getClass();
    
    // The runtime class name must match exactly; nested classes use the $ form.
    if (mine.getName().equals(problemGeneratorClassName))
    {
      // When problemToGenerate is unset, every method name matches.
      if (commandLineChoice == null || methodName.equals(commandLineChoice))
      {
        // this is the one to cause a problem for
        Log.log.write("problem being artificially generated for testing " + mine.getName() + "." + methodName, 0);
        
        try
        {
          // getMethod finds only public methods with exactly one Object parameter.
          Method m = getClass().getMethod(methodName, sClassOfArgs);
          m.invoke(this, new Object [] {arg});
        }
        catch (InvocationTargetException e)
        {
          // in case the class being generated to blow up blows up with a checked exception.  Bubble it up!
          Log.log.write("Exception caught in problem generator.  Being bubbled up.", 0);
          // The cause is unwrapped so the induced exception reaches the caller as itself; checked
          // causes are wrapped in RuntimeException.
          Throwable cause = e.getCause();
          if (cause == null)
          {
            throw new RuntimeException(e);
          }
          if (cause instanceof RuntimeException)
          {
            throw (RuntimeException) cause;
          }
          if (cause instanceof Error)
          {
            throw (Error) cause;
          }
          throw new RuntimeException(cause);
        }
        catch (NoSuchMethodException e)
        {
          // no problem-inducing code, since this would be a problem with the generator itself.
          Log.log.write("Exception caught in problem generator.", e, 0);
        }
        catch (IllegalAccessException e)
        {
          // no problem-inducing code, since this would be a problem with the generator itself.
          Log.log.write("Exception caught in problem generator.", e, 0);
        }
      }
    }
  }
  
  /**
   * Overrides generateProblem, so it never reads properties or writes to the log.
   */
  public static class Null extends ProblemGenerator
  {
    public void generateProblem(String problemGenClass, String methodName, Object args)
    {
      // do nothing NULL form of problem generator
    }
  }

}
