package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Reference;

import junit.framework.Assert;

/**
 * This class helps to verify that certain methods are only invoked from the write thread.
 * <p>
 * To verify that a method is only invoked from the write thread use the
 * {@link WriteThreadAssertor#assertWriteAllowed()} method. This method must be called with in a
 * enterWrite() / leaveWrite() block.
 * </p>
 * <p>Example:</p>
 * 
 * <pre>
 * private void checkUniqueWriteThread() {
 *   WriteThreadAssertor.enterWrite();
 *   try {
 *      WriteThreadAssertor.assertWriteAllowed();
 *   } finally {
 *     WriteThreadAssertor.leaveWrite();
 *   }
 * }
 * </pre>
 * <p>
 * This example code will do nothing if assertion checking is turned off. You can switch off the
 * assertion checking with {@link #enableWriteAssert(boolean)}.
 * 
 * @see #assertWriteAllowed() 
 */
public class WriteThreadAssertor {

  /**
   * Holds a nesting depth per thread, starting at 0, so an enterWrite in one thread never permits
   * writes in another.
   */
  private static ThreadLocal fWriteAllowanceState = new ThreadLocal() {
    protected Object initialValue() {
      return new Reference.Int(0);
    }
  };

  /** <code>true</code> write thread assertion checks are enabled */
  private static volatile boolean fAssertionEnabled = getDefaultAssertionEnabledStatus();

  /**
   * Returns <code>false</code> if we are running in a JUNIT testcase, so the write thread
   * assertion check is disabled by default there.
   * 
   * UGLY HACK: If we are running in a junit testcase, we disable the write assert per default
   * 
   * @return <code>true</code> if write thread assertion checks should be enabled by default
   */
  protected static boolean getDefaultAssertionEnabledStatus() {
    // Runs once, at class initialization, so the result depends on the call stack of whoever first
    // loads this class.
    boolean enableAssertion = true;
    // The exception is created only to capture the current stack and is never thrown.
    Exception e = new Exception();
    StackTraceElement stackTrace[] = e.getStackTrace();

    for (int i = 0; i < stackTrace.length; i++) {
      String cn = stackTrace[i].getClassName();
      // disable assertion check for JUnit (< 4.0) testcases
      if (cn.startsWith("junit.framework")) {
        enableAssertion = false;
        break;
      }
      // disable assertion check for JUnit (>= 4.0) testcases
      else if (cn.startsWith("org.junit.")) {
        enableAssertion = false;
        break;
      }
    }
    // UGLY HACK: If we are running in a junit testcase
    // disable the write assert per default
    return enableAssertion;
  }

  /**
   * Asserts that the current code is running inside a JUNIT test.
   */
  static void assertRunningInUnitTest() {
    boolean assertOK = false;

    Exception e = new Exception();
    StackTraceElement stackTrace[] = e.getStackTrace();
    for (int i = 0; i < stackTrace.length; i++) {
      String cn = stackTrace[i].getClassName();
      // JUnit (< 4.0) testcases
      if (cn.startsWith("junit.framework")) {
        assertOK = true;
        break;
      }
      // JUnit (>= 4.0) testcases
      else if (cn.startsWith("org.junit.")) {
        assertOK = true;
        break;
      }
    }
    // Outside a test this throws JUnit's AssertionFailedError, so JUnit must be on the runtime
    // classpath.
    Assert.assertTrue("This code should only be run in a JUNIT test", assertOK);
  }

  /**
   * Enables or disables the write thread assert check
   * 
   * @param enable if <code>true</code> write thread assertion check will be switched on; otherwise
   *        switched off
   * @return the previous assertion state.
   */
  public static boolean enableWriteAssert(boolean enable) {
    // Returning the old state lets a caller restore it afterwards.
    boolean oldState = fAssertionEnabled;
    fAssertionEnabled = enable;
    return oldState;
  }

  /**
   * Returns <code>true</code> if the write thread assertion check is enabled; otherwise
   * <code>false</code> is returned.
   */
  public static boolean isWriteAssertEnabled() {
    return fAssertionEnabled;
  }

  /**
   * Enter a protected write block. All code that calls {@link #assertWriteAllowed()} methods must be
   * protected by an enterWrite() / leaveWrite() call block.
   * 
   * @throws SearchRuntimeException
   */
  public static void enterWrite() throws SearchRuntimeException {
    ((Reference.Int) fWriteAllowanceState.get()).value++;
  }

  /**
   * Leave the protected write block.
   * 
   * @throws SearchRuntimeException
   * @see #enterWrite()
   */
  public static void leaveWrite() throws SearchRuntimeException {
    // Post-decrement, so newValue is the depth before leaving. After one enterWrite it is 1, and
    // the depth drops to 0. The check runs only with Java assertions enabled.
    int newValue = ((Reference.Int) fWriteAllowanceState.get()).value--;
    // enter/leave calls must be properly nested!
    assert (newValue > 0) : "enterWrite() / leaveWrite() calls must be properly nested!";
  }

  /**
   * Verifies that the current thread is allowed to perform write operations. A write operation can
   * be performed if {@link #enterWrite()} is invoked in the current thread.
   * 
   * @throws SearchRuntimeException if the current calling thread is not allowed to perform write
   *         operations
   * @see #enterWrite()
   */
  public static void assertWriteAllowed() throws SearchRuntimeException {
    // When disabled, no check is made at all, even without an enterWrite.
    if (fAssertionEnabled) {
      // A depth of zero or less means this thread has no enterWrite in effect.
      if (((Reference.Int) fWriteAllowanceState.get()).value <= 0) {
        throw new SearchRuntimeException(
            "Internal Error: write access is not allowed for the current thread");
      }
    }
  }

}
