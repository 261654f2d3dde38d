/*
 * Base for grid server processes: it loads log and RMI settings from an ini file, builds or
 * rebuilds the global Log, attaches to the RMI registry, runs an admin port server and tracks a
 * lock-guarded server state. loadNonLogSettings sets the admin port and calls reloadSettings,
 * which in turn calls loadLogSettings. These must run before createLog, attachToRegistry or
 * startAdminServer, since those read the public fields they fill.
 */
package com.weldero.search.grid;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.server.AdminPortServer;
import com.weldero.server.ServerController;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.io.IOException;
import java.rmi.registry.Registry;

public class GridProcessBase implements GridStates, GridConstants
{
    /**
     * state_Operational is the value setServerStateToOperational stores. A new instance starts at
     * state_Initial, so it is not operational until set.
     */
    public static boolean isOperational(int state) { return (state == state_Operational); }

    /**
     * Each getter takes a fallback; the log file defaults to the section name plus .log, so a
     * section named IndexEngine_1 gives IndexEngine_1.log.
     */
    public void loadLogSettings(IniSection section)
    {
        requestsPerLogFlush = section.getPositiveInteger(sRequestsPerLogFlush_Key, sRequestsPerLogFlush_Default);
        creationStatus = section.getPositiveInteger(sCreationStatus_Key, sCreationStatus_Default);
        debugLevel = section.getPositiveInteger(sDebugLevel_Key, sDebugLevel_Default);
        logFile = section.getPath(sLogfile_Key, section.getName() + ".log");
    }

    /**
     * Takes the admin port from the caller instead of reading the AdminPort key.
     */
    public void loadNonLogSettings(Ini ini, IniSection section, int adminPortToUse)
    {
        adminPort = adminPortToUse;
        reloadSettings(ini, section);
    }

    public void loadNonLogSettings(Ini ini, IniSection section)
    {
        adminPort = section.getNonZeroPositiveInteger(sAdminPort_Key);
        reloadSettings(ini, section);
    }

    public void reloadSettings(Ini ini, IniSection section)
    {
        // The General section is required; the registry port has no fallback either, while policy,
        // codebase and host fall back to their defaults.
        IniSection genSection = ini.getSectionOrException("General");

        rmiRegistryPort = genSection.getNonZeroPositiveInteger(sRMIRegistryPort_Key);
        rmiPolicy = genSection.getURLPath(sRMIPolicyFile_Key, sRMIPolicyFile_Default);
        rmiCodebase = genSection.getURLPath(sRMICodebase_Key, sRMICodebase_Default);
        rmiHost = genSection.getString(sAdminServerHostName_Key, sAdminServerHostName_Default);
        
        // Log settings are reloaded last, from the process's own section; they only set fields, so
        // createLog or recreateLog must follow for them to take effect.
        loadLogSettings(section);
    }
    
    public synchronized void createLog()
    {
        //Create the Log
        if (false == Log.init(logFile, creationStatus, requestsPerLogFlush, debugLevel)) {
            throw new SearchRuntimeException("Cannot initialize the log.", SearchRuntimeException.Die);
        }
        // Only when creationStatus is not 3 are stdout and stderr routed into the global log.
        if (creationStatus != 3) {
            Log.connectStdoutStderrToGlobalLog();
        }
    }
    
    public synchronized void recreateLog() {
        // Re-applies the current fields, then writes the new settings to whichever log is now
        // active; the file name is logged only when creationStatus is not 3 and a file is set.
        doRecreateLog(logFile, creationStatus, requestsPerLogFlush, debugLevel);
        Log.log.write("Reloaded log settings.", 0);
        if (creationStatus != 3 && logFile != null) {
            Log.log.write("LogFile=" + logFile, 0);
        }
        Log.log.write("LogLevel=" + debugLevel, 0);
        Log.log.write("HowOftenSync=" + requestsPerLogFlush, 0);
    }

    public static synchronized void doRecreateLog(String logFile, int creationStatus, int requestsPerLogFlush, int debugLevel)
    {
        //Create a new Log
        Log oldLog = Log.log;
        // The previous global log is captured first so the finally block can close it once a
        // different log is installed, even when a later step throws.
        try  {
            if (false == Log.init(logFile, creationStatus, requestsPerLogFlush, debugLevel)) {
                // When init fails, the global log falls back to the stdout log, or to the null log
                // if that is absent, instead of keeping the old one.
                if (Log.stdoutLogAll == null) {
                    Log.log = Log.nullLog;
                } else {
                    Log.log = Log.stdoutLogAll;
                }
            }
    
            Log.releaseStdoutStderr();
            if (creationStatus != 3) {
                Log.connectStdoutStderrToGlobalLog();
            }
        }
        finally { 
            // If Log.log is still the old object it is left open, since it is still in use.
            if (Log.log != oldLog) {
                oldLog.close();
            }
        }
    }

    public void attachToRegistry()
    {
        registry = GridRegistry.getRegistry(rmiRegistryPort, rmiPolicy, rmiCodebase);
    }

    
    
    public synchronized void startAdminServer(ServerController sc, int maxConnections) throws IOException
    {
        // Uses the adminPort set by loadNonLogSettings; an IOException from creating or starting
        // the server propagates to the caller.
        adminServer = new AdminPortServer(sc, adminPort, maxConnections);        
        adminServer.start();
    }
    
    public synchronized void stopAdminServer() {
        // Nulling the field makes a repeated stop a no-op and lets startAdminServer run again.
        if (adminServer != null) {
            adminServer.shutDown();
            adminServer = null;
        }
    }
    
    public void setServerStateToOperational() { setServerState(state_Operational); }
    public void setServerState(int newState) {
        synchronized (stateLock) {
            state = newState;
        }
    }
    public int getServerState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public void checkRMILookupURL(IniSection section, String key) {
        String url = section.getStringOrNull(key);
        if (url == null) { return; }
        // For example, host localhost and registry port 1099 require localhost:1099 somewhere in
        // the URL, compared case-insensitively; a missing key is accepted.
        String expectedOutcome = rmiHost + ":" + rmiRegistryPort;
        if (url.toLowerCase().indexOf(expectedOutcome.toLowerCase()) < 0) {
            throw new SearchRuntimeException("In section " + section.getName() + " key " + key
                    + " the value " + url + " does not contain " + expectedOutcome);
        }
    }

    public void checkRMILookupURL(String msg, String url) {
        if (url == null) { return; }
        String expectedOutcome = rmiHost + ":" + rmiRegistryPort;
        if (url.toLowerCase().indexOf(expectedOutcome.toLowerCase()) < 0) {
            throw new SearchRuntimeException(msg + " value " + url + " does not contain " + expectedOutcome);
        }
    }

    public static int getPartitionMode(String modeStr) {
        // modeStr must not be null, since equalsIgnoreCase is called on it; any unknown text is
        // logged at level 1 and treated as ReadWrite.
        if (modeStr.equalsIgnoreCase("ReadOnly")) { return sPartition_mode_readonly; }
        if (modeStr.equalsIgnoreCase("ReadWrite")) { return sPartition_mode_readwrite; }
        if (modeStr.equalsIgnoreCase("NoAdd")) { return sPartition_mode_noadd; }
        Log.log.write("Unknown partition mode.  Defaulting to ReadWrite.", 1);
        return sPartition_mode_readwrite;
    }

    

    public Registry registry;
    public String logFile;
    public int requestsPerLogFlush;
    public int creationStatus ;
    
    public int debugLevel;
    
    public String rmiPolicy; 
    public String rmiCodebase;
    
    public int rmiRegistryPort;
    public int rmiServerPort;
    public String rmiHost;
    public int adminPort;
    public AdminPortServer adminServer = null;
    protected Boolean stateLock = new Boolean(true);
    protected int state = state_Initial;
}
