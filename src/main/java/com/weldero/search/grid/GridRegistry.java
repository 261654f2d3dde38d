package com.weldero.search.grid;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.clients.AdminPortClient;
import com.weldero.server.AdminPortServer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.RMIRegistry;

import java.rmi.registry.Registry;

/**
 * Used only through static methods; every fatal path ends in exit(), which closes the log and
 * stops the JVM.
 */
public class GridRegistry extends com.weldero.util.RMIRegistry implements GridConstants, GridReturnCodes
{
  /**
   * This class is only used through static methods.  There is no need to instantiate it.
   */
  private GridRegistry()
  {
  }

  /**
   * This function creates the LiveLink Search RMI Registry.
   */
  public static void create(Ini ini, String[] argsForLogging)
  {
    String logfile;

    logfile = ini.def.getPath("RMILogFile", "RMIRegistry.log");

    // A null path from getPath sends logging to the console instead of a file.
    if (null == logfile)
    {
      // log to the command line if no logfile specified.
      if (!Log.init(null, 3, 1, 10))
      {
        // If logging cannot be initialised, the process exits with exit_invalidINI (152).
        exit(GridReturnCodes.exit_invalidINI);
      }
    }
    else
    {
      // log to the configured file
      int logtreatment;
      int loglevel;

      logtreatment = ini.def.getIntegerValue("RMILogTreatment", 0);

      loglevel = ini.def.getIntegerValue("RMILogLevel", 10);

      if (!Log.init(logfile, logtreatment, 1, loglevel))
      {
        exit(GridReturnCodes.exit_invalidINI);
      }

      // For every treatment except 3, stdout and stderr are also routed into the global log.
      if (logtreatment != 3)
      {
        Log.connectStdoutStderrToGlobalLog();
      }
    }

    // This runs after Log.init so the command line lands in the log just configured.
    GeneralUtils.logCommandLine(GridRegistry.class.getName(), argsForLogging);

    // get the ini things about the RMI registry 
    int rmiRegistryPort;
    String rmiPolicy;
    String rmiCodebase;
    int rmiAdminPort;

    // RMIRegistryPort and RMIAdminPort have no default and must come from the ini.
    rmiRegistryPort = ini.def.getIntegerValue("RMIRegistryPort");

    rmiPolicy = ini.def.getURLPath("RMIPolicyFile", "otrmi.policy");

    rmiCodebase = ini.def.getURLPath("RMICodebase", "../bin/otsearch.jar");

    rmiAdminPort = ini.def.getIntegerValue("RMIAdminPort");

    // One first attempt plus up to 20 retries gives 21 attempts in all before the last failure is
    // rethrown.
    int tries = 20;

    try
    {
      Controller cont = new Controller();
      
      int loopCount = 0;
      while (true)
        {
          Throwable t = null;
          try
            {
              // The admin port server starts before the registry is created, so a failure here
              // stops startup before any registry exists.
              AdminPortServer adminPortServer = new AdminPortServer(cont, rmiAdminPort, 2);
              adminPortServer.start();
              break;
            }
          catch (Throwable tt)
            {
              t = tt;
            }
        
          if (loopCount < tries)
            {
              logRetryAndWait();
              loopCount++;
            }
          else
            {
              // t is always set here, because this point is reached only through the catch above.
              throw t;
            }
        }
      
      // Order matters: the controller reports state 10 until init gives it the registry, and
      // processes are asked to register only after a ping has succeeded.
      Registry registry = createRegistry(rmiRegistryPort, rmiPolicy, rmiCodebase);
      cont.init(registry);
      pingRegistry(rmiRegistryPort);
      registerProcesses(ini);

      // now that the registry is running, spawn a monitor thread that shuts the registry down
      // if the call to list the registry results in an exception.
      // wait one second before the first check, then check every five minutes
      // for the life of the registry
      java.util.Timer monitorTimer;
      RegistryMonitor regMonitor;
      monitorTimer = new java.util.Timer();
      regMonitor = new RegistryMonitor(rmiRegistryPort);
      // The first check runs after 1 s, then every 300000 ms (5 minutes). new Timer() uses a
      // non-daemon thread, which keeps the JVM alive.
      monitorTimer.scheduleAtFixedRate(regMonitor, 1000L, 1000L * 60L * 5L);

    }
    catch (Throwable e)
      {
        Log.log.write(e, 0);
        // 132 is above last_good_exit_code (127), so the log files may be overwritten.
        exit(exit_unknownError);
      }
  }

  
  /**
   * A monitor that performs a simple command on the registry to insure it is up and working normally.
   * If there is a problem, the registry exits with a code that requests a restart.
   */
  static protected class RegistryMonitor extends java.util.TimerTask
  {
    protected int fPort;
    
    /**
     * The only constructor that requires the port on which this registry is operating.
     */
    public RegistryMonitor(int portOfRegistry)
    {
      fPort = portOfRegistry;
    }
    
    /**
     * An implementation required method that is called to test the registry.
     */
    public void run()
    {
      // This runs on the Timer thread, so a failed ping calls System.exit from that thread.
      pingRegistry(fPort);
    }
  }
  
  /**
   * A protected method that does the work of testing the registry and responding to problems.
   */
  static protected void pingRegistry(int port)
  {
    try
    {
      Log.log.write("RegistryMonitor pinging the registry.", 5);

      // try listing the registry
      Registry r = RMIRegistry.locate(port);
      r.list();
    }
    catch (Throwable e)
      {
        Log.log.write("RegistryMonitor found a problem.  Shutting down for restart.", e, 0);
        // Code 24 is not above 127, so the log files are kept on this exit.
        exit(exit_RMIrequestedShutDownWithRestart);
      }
    Log.log.write("RegistryMonitor succeeded in pinging the registry.", 5);
  }
  
  /**
   *  Ask each process in the ini to register itself with the RMI registry.
   */
  static protected void registerProcesses(Ini ini)
  {
    Log.log.write("asking processes to register", 4); 
    
    
    java.util.Iterator iter = ini.getSectionIterator();
    while (iter.hasNext())
    {
      IniSection section = (IniSection) iter.next();
      // Sections with other name prefixes keep -1 and are skipped, as is any AdminPort of 0 or
      // less.
      int adminport = -1;
      String name = section.getName();
      if (name.startsWith("UpdateDistributor_"))
      {
        adminport = section.getIntegerValue("AdminPort");
      }
      if (name.startsWith("IndexEngine_"))
      {
        adminport = section.getIntegerValue("AdminPort");
      }
      if (name.startsWith("SearchFederator_"))
      {
        adminport = section.getIntegerValue("AdminPort");
      }
      if (name.startsWith("SearchEngine_"))
      {
        adminport = section.getIntegerValue("AdminPort");
      }
      if (adminport > 0)
      {
        // Processes are always contacted on localhost.
        AdminPortClient apc = new AdminPortClient("localhost", adminport);
        Log.log.write("contacting " + name + " on localhost:" + adminport, 4);
        boolean supported = apc.registerWithRMIRegistry();
        // A missing ack is only logged; the loop goes on to the next section.
        if (!supported)
        {
          Log.log.write("registerWithRMIRegistry for " + name + " did not respond with ack on localhost:"
              + adminport, 4);
        }
      }
    }
    Log.log.write("finished registration", 4);
  }

  /**
   *  Is this state operational?
   */
  public static boolean isOperational(int currentState)
  {
    // state_Operational is the value Controller.getServerState returns once it holds a registry.
    return currentState == GridStates.state_Operational;
  }
  

  public static void exit(int code)
  {
    if (code == 0)
    {
      // The code is appended with no space, e.g. "Grid Registry exiting.0".
      Log.log.write("Grid Registry exiting." + code, 4);
    }
    else
    {
      Log.log.write("Grid Registry exiting with error code " + code, 2);
    }
    // The log is closed before System.exit. Whether the files may be overwritten depends on the
    // exit code.
    Log.log.close(allowLogFilesToBeOverwritten(code));

    System.exit(code);
  }

  public static boolean allowLogFilesToBeOverwritten(int exitcode)
  {
    // Example: 0 gives true, 24 gives false, 132 gives true. Codes 1 to 127 keep the log files.
    return ((exitcode == 0) || (exitcode > last_good_exit_code));
  }

  public static void main(String[] args)
  {
    GeneralUtils.checkJavaVersion();

    // command line is
    // RMIRegistry -inifile searchini
    String argspec = "-inifile searchini";
    com.weldero.util.usage.ArgumentUtil autil;
    autil = new com.weldero.util.usage.ArgumentUtil(argspec);

    try
    {
      autil.storeArgs(args);
    }
    catch (com.weldero.util.usage.InvalidArgumentsException e)
    {
      System.out.println("Usage: RMIRegistry " + argspec);
      // 128 is above 127, so a usage error allows the log files to be overwritten.
      exit(exit_invalidArguments);
    }

    // get the ini params
    Ini ini = null;
    try
    {
      ini = new Ini(autil.getStringArg("inifile"), "General");
    }
    catch (SearchRuntimeException e)
    {
      Log.log.write("Could not open inifile " + autil.getStringArg("inifile"), 1);
      exit(128);
    }

    try
    {
      create(ini, args);
    }
    catch (Throwable e)
    {
      Log.log.write(e, 0);
      exit(exit_unknownError);
    }
  }

  /**
   * Admin port controller for the registry process. Its uptime counts from construction.
   */
  public static class Controller implements com.weldero.server.ServerController
  {
    protected long fServerStartTime = 0;
    protected java.rmi.registry.Registry fRMIRegistry;
    
    public Controller()
    {
      fServerStartTime = System.currentTimeMillis();
    }
    
    public void init(Registry r)
    {
      fRMIRegistry = r;
    }
    

    public void shutDown(int exitCode)
    {
      Log.log.write("received shutdown", 0);
      GridRegistry.exit(exitCode);
    }

    public String getStatistics()
    {
      String retVal = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stats>";
      retVal += "<LIVELINK_RMIRegistry_STATUS>";
      // Whole seconds, e.g. 90500 ms elapsed gives 90.
      retVal += "<upTimeSeconds>" + ((GeneralUtils.getTime() - fServerStartTime) / 1000L) + "</upTimeSeconds>";
      try
      {
        if (fRMIRegistry != null)
        {
          java.lang.String[] bound = fRMIRegistry.list();
          // A null list is reported as num="0".
          retVal += "<BoundItems status=\"success\" num=\"" + ((bound == null) ? 0 : bound.length) + "\">";
          if (bound != null)
          {
            for (int i = 0; i < bound.length; i++)
            {
              retVal += "<name>" + bound[i] + "</name>";
            }
          }
        }
        else
        {
          retVal += "<BoundItems status=\"failure\" num=\"0\">";
        }
      }
      catch (Exception e)
      {
        Log.log.write("exception trying to list bound items", e.getMessage(), 3);
        // The failure branch also opens BoundItems, so the closing tags appended below match.
        retVal += "<BoundItems status=\"failure\" num=\"0\">";
        retVal += "<exception>exception when trying to list bound items</exception>";
      }
      retVal += "</BoundItems></LIVELINK_RMIRegistry_STATUS>";
      retVal += "</stats>";
      return retVal;
    }

    public void reloadSettings()
    {
      // nothing to do here
    }

    public int getServerState()
    {
      // state_Initial until init() supplies the registry, then state_Operational. Only
      // state_Operational counts as operational.
      if (fRMIRegistry == null)
      {
        return GridStates.state_Initial;
      }
      return GridStates.state_Operational;
    }

    public boolean registerWithRMIRegistry()
    {
      // the registry itself does not register with the RMI registry
      return false;
    }
  }
}
