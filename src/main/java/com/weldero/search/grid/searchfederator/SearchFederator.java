/*
 * Runs the search federator process: it reads its INI section, builds a table of search engines
 * from the SE<n> keys, opens an admin port and a socket search server, starts a controller thread,
 * binds itself in the RMI registry, and polls until each listed engine has a live RMI handle
 * before it marks itself operational. Engines can also register themselves through an RMI
 * callback; unknown names trigger a reload of the INI file. A restart request from a search proxy
 * is queued to the controller thread. That thread closes sockets, interrupts the search threads,
 * shuts the engine down and waits for the engines again. Statistics combine uptime, request count
 * and merged partition memory data into one XML string.
 */
package com.weldero.search.grid.searchfederator;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.searchengine.RMISearchEngineInterface;
import com.weldero.search.modifiers.Thesaurus;
import com.weldero.search.tools.profile.PartitionMemoryInformation;
import com.weldero.server.ServerController;
import com.weldero.server.SynchronizedQueue;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SearchFederator extends UnicastRemoteObject 
implements RMISearchFederatorInterface, ServerController, GridStates, GridConstants, GridReturnCodes {
  /**
   * Option spec for ArgumentUtil; create reads the two values under the keys "inifile" and
   * "searchfederator".
   */
  protected static String argspec =
    "-inifile inifilename "
    + "-searchfederator sfname";

  private GridProcessBase base = new GridProcessBase();
  protected FederatorServer federatorServer = null;
  /**
   * Maps each engine name (the last path segment of its RMI URL) to its SEData; the map is passed
   * to FederatorServer, and it is locked while it is reloaded or copied for iteration.
   */
  protected HashMap seList;
  
  public String serverName;
  protected long serverStartTime;
  protected int requestsReceived = 0;
  /**
   * Only main sets this; while it is false, shutDown just sets the flag and logs, and leaves the
   * JVM running.
   */
  protected static boolean fUseSystemExit = false;
  protected boolean fServerStarted = false;
  /**
   * Set by shutDown; the polling loop in waitForSearchEngines checks it so that it stops waiting
   * once a shutdown begins.
   */
  protected boolean fShutDown = false;
  protected GeneralUtils.IDGenerator fSessionIDGenerator = new GeneralUtils.IDGenerator();

  public Ini ini;

  protected int rmiServerPort;
  public int listeningPort;
  protected int workerThreads;
  protected int queueSize;
  protected String resultEncoding;
  public int fMergeSortChunkSize;
  public long fSEQueryTimeout;

  public boolean fLogSocket = false;
  
  protected Object operationalLock = new Object();

	/**
	 * Holds ControllerCommand objects for the controller thread; its capacity is set once the
	 * engine list is loaded.
	 */
	protected SynchronizedQueue fControllerQueue;
	
	protected ControllerThread fControllerThread;

  protected Object fRestartingAnEngineLock = new Object();
  /**
   * True from the moment a restart is requested until the next waitForSearchEngines finishes
   * polling, including when that wait ends because of a shutdown.
   */
  protected boolean fRestartingAnEngine = false;

  public SearchFederator(Ini inTheIni, String sfname, boolean bCreateLog, String[] argsForLogging) 
  throws InvalidArgumentsException, RemoteException {
    // The export port comes from the section the Ini was opened with, because the default section
    // is only switched below.
    super(inTheIni.def.getNonZeroPositiveInteger("RMIServerPort"));
    ini = inTheIni;
    serverName = sfname;
    String iniSection = "SearchFederator_" + serverName;
    // Every later ini.def lookup, including the ones in initializeSearchFederator, reads from this
    // federator's own section.
    ini.setDefaultSection(iniSection);
    initializeSearchFederator(bCreateLog, argsForLogging);
    Thread.currentThread().setName("SF");
    serverStartTime = System.currentTimeMillis();
  }

  protected void initializeSearchFederator(boolean bCreateLog, String[] argsForLogging) {
    IniSection section = ini.def;
    // Log settings load and the log is created before the other settings, so that failures while
    // parsing them can be logged.
    base.loadLogSettings(section);

    if (bCreateLog) base.createLog();

    GeneralUtils.logCommandLine(SearchFederator.class.getName(), argsForLogging);

    try {
      base.loadNonLogSettings(ini, section);
      listeningPort = section.getNonZeroPositiveInteger("SearchPort");
      workerThreads = section.getNonZeroPositiveInteger(
                        "WorkerThreads", 10);
      queueSize = section.getNonZeroPositiveInteger(
                        "QueueSize", 25);
      resultEncoding = section.getNonNullString(
                        "ResultEncoding", "UTF-8");
      rmiServerPort = section.getNonZeroPositiveInteger("RMIServerPort");

      fMergeSortChunkSize = section.getIntegerValue("MergeSortChunkSize",500);

      fLogSocket = section.getBoolean("WantSocketLogging",false);

      String df = section.getNonNullString("DataFlow");
      IniSection dfsec = ini.getSectionOrException("DataFlow_"+df);
      // Multiplying before dividing keeps the truncation below one millisecond: the default 120000
      // gives 150000 ms, and 1001 gives 1251.
      fSEQueryTimeout = dfsec.getNonZeroPositiveInteger("QueryTimeOutInMS",120000) * 5 / 4;
    } catch (SearchRuntimeException e) {
      // Any missing or invalid key becomes a single SearchRuntimeException that carries the
      // original message.
      throw new SearchRuntimeException("Missing INI setting:" + e);
    }

    seList = new HashMap();
    loadSearchEnginesList();

    // Sized only after loadSearchEnginesList, so the count covers the INI engines; for example, 10
    // worker threads and 3 engines give room for 30 commands.
    fControllerQueue = new SynchronizedQueue(workerThreads*seList.size());

    // Mappings are cleared first and then rebuilt from sThesaurusList, which is read as
    // consecutive name, filename pairs.
    Thesaurus.resetThesaurusNameMappings(ini.def.getRelativePath());
    for (int i = 0; i < sThesaurusList.length; i += 2) {
      Thesaurus.addThesaurusNameToFilenameMapping(sThesaurusList[i], sThesaurusList[i + 1]);
    }
  }

	/**
	 * Collects the values of keys made of "SE" followed by text that GeneralUtils.isInteger
	 * accepts; for example, SE1 and SE12 match and SEARCH does not. The order follows the
	 * section's key iterator.
	 */
	public static List getSearchEnginesList(IniSection sfSection) {
		List results = new LinkedList();
		Iterator iter = sfSection.getKeyIterator();
		while (iter.hasNext()) {
			String t = (String) iter.next();
			if ((t.startsWith("SE")) && (GeneralUtils.isInteger(t.substring(2)))) {
				results.add(sfSection.getNonNullString(t));
			}
		}
		return results;
	}

  protected void loadSearchEnginesList() {
    List l = SearchFederator.getSearchEnginesList(ini.def);

    for (Iterator iter=l.iterator(); iter.hasNext();) {
      String seURL = (String) iter.next();
      // A URL such as //host/SE_A gives SE_A; a URL with no '/' yields the whole string because
      // lastIndexOf returns -1.
      String seName = seURL.substring(seURL.lastIndexOf('/')+1);
      // Existing entries are kept, so a reload does not discard an engine's stored RMI handle; new
      // entries start with no handle.
      if (!seList.containsKey(seName)) {
        SEData se = new SEData(seName, seURL, null);
        seList.put(seName, se);
      }
      IniSection seSection = ini.getSection("SearchEngine_"+seName);
      // This runs for every listed URL, including engines that were already known, so a reload
      // checks every engine section again.
      base.checkRMILookupURL(seSection, "RMISearchFederatorServerName");
    }
    Log.log.write("Loaded "+seList.size()+" SE definition(s) from INI file.",4);
  }

  /**
   * Called remotely by an engine. A codeline other than 10.0.1 throws. A known name stores the
   * callback and passes it to FederatorServer if that server exists. An unknown name reloads the
   * INI file and engine list and tries once more, returning return_unknownServerRegistration if
   * the name is still missing; otherwise it returns 0.
   */
  public int registerSearchEngine(String codeline, String seName, RMISearchEngineInterface callback) {
    Log.log.write("RMI Thread - RegisterSearchEngine [" + seName + "].", 4);
    if (!"10.0.1".equals(codeline)) {
      throw new SearchRuntimeException("Codeline of SearchEngine " + seName + " is " + codeline + 
          " but the SearchFederator " + serverName + " is " + 
          "10.0.1");
    }
    SEData se = (SEData) seList.get(seName);
    if (se != null) {
      if (se.rmiServer == null) {
        Log.log.write("Search Engine [" + seName + "] registered.", 4);
      } else {
        Log.log.write("Search Engine [" + seName + "] registered AGAIN.", 4);
      }

      se.rmiServer = callback;

      if (federatorServer != null)
        federatorServer.addSearchEngine(seName, callback);
    } else {
      synchronized (seList) {
        // The reload happens under the seList lock, so snapshots taken in waitForSearchEngines
        // never copy a half-updated map.
        ini = ini.loadAgain(); // reload no matter what if we don't recognize the server name
        loadSearchEnginesList(); // reload no matter what if we don't recognize the server name
        se = (SEData) seList.get(seName); // see if we get a better handle on it?
      }
      if (se == null) {
        Log.log.write("Received registration for unknown Search Engine [" + seName + "]", 2);
        return return_unknownServerRegistration;
      } else {
        Log.log.write("NEW Search Engine [" + seName + "] registered.", 4);
        se.rmiServer = callback;

        // New engines are passed on only after start has set fServerStarted; before that they are
        // only recorded in seList.
        if ((federatorServer != null) && fServerStarted) {
          federatorServer.addSearchEngine(seName, callback);
        }
      }
    }
    return 0;
  }

  /**
   * Locks on this instance so that concurrent worker threads do not lose increments.
   */
  public void incrementRequestsReceived() {
    synchronized(this) {
      requestsReceived++;
    }
  }

  /**
   * Uptime is whole seconds, so 90500 ms reports 90. This calls into federatorServer, so it needs
   * start to have created it.
   */
  public String getStatistics() {
    String stats = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
          + "<stats>"
          + "<LIVELINK_"+serverName+"_STATUS>"
          + "<upTimeSeconds>"+((GeneralUtils.getTime() - serverStartTime)/1000)+"</upTimeSeconds>"
          + "<numberOfRequests>"+requestsReceived+"</numberOfRequests>"
          + "</LIVELINK_"+serverName+"_STATUS>"
          + getConversionGuess()
          + "</stats>";
    return stats;
  }

  private String getConversionGuess() {
    PartitionMemoryInformation[] memInfo = federatorServer.getPartitionMemoryInformation();
    return getConversionGuess(memInfo);
  }

  /**
   * Emits the moveable section and then one element per mode, in the order ReadWrite, NoAdd,
   * ReadOnly; a mode with no partitions still produces an empty element.
   */
  protected static String getConversionGuess(PartitionMemoryInformation[] memInfo) {
    StringBuffer fragmentString = new StringBuffer();

    fragmentString.append("<partitionMemInfo>");
    
    fragmentString.append(getMoveable(memInfo));
    fragmentString.append(getMergedInfoForPartitionType(memInfo, "ReadWrite"));
    fragmentString.append(getMergedInfoForPartitionType(memInfo, "NoAdd"));
    fragmentString.append(getMergedInfoForPartitionType(memInfo, "ReadOnly"));
    
    fragmentString.append("</partitionMemInfo>");
    
    return fragmentString.toString();
  }

  /**
   * Collects one moveable flag per field name across all partitions. The first value seen is kept,
   * and any later disagreement forces TRUE and logs a warning; for example, false in one partition
   * and true in another gives true.
   */
  protected static String getMoveable(PartitionMemoryInformation[] memInfo) {
    StringBuffer sb = new StringBuffer();
    HashMap moveableOutput = new HashMap();
    sb.append("<moveable>");
    for (int i=0; i<memInfo.length; i++) {
      PartitionMemoryInformation.FieldInfo[] fieldInfos = memInfo[i].getFieldInfo();
      for (int j=0; j<fieldInfos.length; j++) {
        String name = fieldInfos[j].getFieldName();
        boolean b = fieldInfos[j].isMoveableToDisk();
        if (!moveableOutput.containsKey(name)) {
          moveableOutput.put(name, b ? Boolean.TRUE : Boolean.FALSE);
        } else {
          // Comparing by reference works because only the Boolean.TRUE and Boolean.FALSE constants
          // are ever stored and compared.
          if (moveableOutput.get(name) != (b ? Boolean.TRUE : Boolean.FALSE)) {
            moveableOutput.put(name, Boolean.TRUE);
            Log.log.write("Field "+name+" does not have a consistent \"moveable\" setting.", 3);
          }
        }
      }
    }
    // HashMap iteration order is unspecified, so the order of the field elements can differ
    // between calls.
    Iterator iter = moveableOutput.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e = (Map.Entry) iter.next();
      String name = (String) e.getKey();
      sb.append("<").append(name).append(">")
        .append(e.getValue())
        .append("</").append(name).append(">");
    }
    sb.append("</moveable>");

    return sb.toString();
  }
  
  /**
   * Only partitions whose mode string equals partitionMode count. Repeated field names are folded
   * together by calling merge on the newer FieldInfo with the running total, and the result is
   * written out as sizeInMemory and sizeOnDisk per field.
   */
  protected static String getMergedInfoForPartitionType(PartitionMemoryInformation[] memInfo, String partitionMode) {
    Map accumulatedFieldInfos = new HashMap();
    
    for (int i=0; i<memInfo.length; i++) {
      if (partitionMode.equals(memInfo[i].getPartitionMode())) {
        PartitionMemoryInformation.FieldInfo[] fieldInfos = memInfo[i].getFieldInfo();
        for (int j=0; j<fieldInfos.length; j++) {
          PartitionMemoryInformation.FieldInfo accumulatedFieldInfo = (PartitionMemoryInformation.FieldInfo) accumulatedFieldInfos.get(fieldInfos[j].getFieldName());
          if (accumulatedFieldInfo == null) {
            accumulatedFieldInfo = fieldInfos[j];
          } else {
            accumulatedFieldInfo = fieldInfos[j].merge(accumulatedFieldInfo);
          }
          accumulatedFieldInfos.put(fieldInfos[j].getFieldName(), accumulatedFieldInfo);
        }
      }
    }
    
    StringBuffer sb = new StringBuffer();
    sb.append("<").append(partitionMode).append(">");
    
    Iterator fieldIterator = accumulatedFieldInfos.values().iterator();
    
    while (fieldIterator.hasNext()) {
      PartitionMemoryInformation.FieldInfo fieldInfo = (PartitionMemoryInformation.FieldInfo) fieldIterator.next();
      sb.append("<").append(fieldInfo.getFieldName()).append(">");
      sb.append("<sizeInMemory>").append(fieldInfo.getSizeInMemory()).append("</sizeInMemory>");
      sb.append("<sizeOnDisk>").append(fieldInfo.getSizeOnDisk()).append("</sizeOnDisk>");
      sb.append("</").append(fieldInfo.getFieldName()).append(">");
    }
    sb.append("</").append(partitionMode).append(">");

    return sb.toString();    
  }
  
  /**
   * Each failure logs and calls shutDown with its own exit code; the method returns true whenever
   * it returns.
   */
  public boolean registerWithRMIRegistry() {
    try {
      base.attachToRegistry();
    } catch (SearchRuntimeException e) {
      Log.log.write("Could not get the RMI Registry.", 1);
      shutDown(exit_RMIregistryNotFound);
    }
    try {
      base.registry.rebind(serverName, this);
    } catch (AccessException e) {
      Log.log.write("Could not bind the Search Federator RMI Server.", 1);
      shutDown(exit_RMIaccessException);
    } catch (RemoteException e) {
      Log.log.write("Could not start the Search Federator RMI Server. Possible port conflict.", e.getMessage(), 2);
      shutDown(exit_RMIportConflict);
    }
    return true;
  }
  
  /**
   * Reloads the INI file and reapplies base settings, then rebuilds the log; the ports, thread
   * counts and engine list loaded at construction are left as they were.
   */
  public void reloadSettings() {
    ini = ini.loadAgain();
    base.reloadSettings(ini, ini.def);
    base.recreateLog();
  }
  
  /**
   * Resets the per-engine failure counters, then polls in passes. Each pass pings the stored
   * handles and connects any engine that lacks one. A pass stops at the first engine still
   * unavailable and sleeps 3 s before the next. Once a full pass succeeds, it resets transactions
   * on every engine; a RemoteException there becomes a SearchRuntimeException.
   */
  protected void waitForSearchEngines() throws InterruptedException {
    // Send a hello world to all the Search Engines
    base.setServerState(state_WaitForSearchEngines);
    Log.log.write("Waiting for Search Engines to start...", 4);

    {
	    Iterator i;
	    synchronized (seList) {
	      // The iteration runs over a copy taken under the lock, so a reload triggered by
	      // registerSearchEngine cannot disturb it.
	      i = new LinkedList(seList.entrySet()).iterator();
	    }
	    while (i.hasNext()) {
	      Map.Entry me = (Map.Entry) i.next();
	      SEData se = (SEData) me.getValue();
        // The counters are zeroed so that the first failure of each kind during this wait is
        // logged once.
        se.notBoundExceptionCount = 0;
        se.remoteExceptionCount = 0;
	    }
    }

    while (!fShutDown) {
    	boolean ready = false;
	    Iterator i;
	    synchronized (seList) {
	      i = new LinkedList(seList.entrySet()).iterator();
	    }
	    while (i.hasNext()) {
	    	// Set for each engine and cleared on any failure, so it stays true only when the pass
	    	// reaches the end without breaking.
	    	ready = true;
	      Map.Entry me = (Map.Entry) i.next();
	      SEData se = (SEData) me.getValue();

	      // Make sure we can ping the remote object
	      if (se.rmiServer != null) {
	        try {
	          se.rmiServer.ping();
	        }
	        catch (Exception e) {
	          // A failed ping drops the handle so that the engine is looked up again below.
	          se.rmiServer = null;
	        }
	      }

	      if (se.rmiServer != null) continue;

	      try {
          RMISearchEngineInterface rmiSEServer = (RMISearchEngineInterface) Naming.lookup(se.rmiURL);
          try {
            // The engine is told about this federator before its handle is added to the search
            // server and stored.
            rmiSEServer.registerSearchFederator();
	          federatorServer.addSearchEngine(se.serverName, rmiSEServer);
            se.rmiServer = rmiSEServer;
            continue;
          } catch (ConnectException e) {
            Log.log.write("Could not connect to server [" + se.serverName + "].  Will sleep now and try again.", 4);
          } catch (RemoteException e) {
            Log.log.write("Error from server [" + se.serverName + "].  Will sleep now and try again.", e, 4);
          }
	      }
	      catch (AccessException e) {
	        Log.log.write("Security Policy file for server "+se.rmiURL+" does not permit RMI connections.", 1);
	        // shutDown sets fShutDown, so the outer loop ends after the current sleep.
	        shutDown(exit_RMIaccessException);
	      }
	      catch (MalformedURLException e) {
	        Log.log.write("INI file contains invalid URL: " + se.rmiURL, 1);
	        shutDown(exit_RMImalformedURL);
	      }
	      catch (NotBoundException e) {
          // Logs only the first miss per wait, which avoids a message every 3 seconds while an
          // engine is still starting.
          if (se.notBoundExceptionCount == 0) {
  	       Log.log.write("Search Engine [" + se.serverName + "] not yet bound to registry.  Will sleep now and try again.", 4);
          }
          se.notBoundExceptionCount++;
	      }
	      catch (RemoteException e) {
          if (se.remoteExceptionCount == 0) {
  	       Log.log.write("Registry not found for server [" + se.serverName + "].   Will sleep now and try again.", 4);
          }
          se.remoteExceptionCount++;
	      }
	      ready = false;
	      break;
	    }
    	if (ready) break;
	    Thread.sleep(3000L);
	  }
    synchronized(fRestartingAnEngineLock) {
      fRestartingAnEngine = false;
    }

	  // The restart flag is already cleared at this point, so a shutdown during a restart does not
	  // leave it set.
	  if (fShutDown) throw new InterruptedException();

    Log.log.write("Search Engines started.", 4);

    List seEntries;
    synchronized (seList) {
      seEntries = new LinkedList(seList.entrySet());
    }
    for (Iterator iter=seEntries.iterator(); iter.hasNext();) {
      Map.Entry me = (Map.Entry) iter.next();
      SEData se = (SEData) me.getValue();

      try {
        se.rmiServer.resetAllTransactions();
      } catch (RemoteException e) {
        throw new SearchRuntimeException(e);
      }
    }
  }

  /**
   * Sets the state before waking the waiters, so anything that wakes up sees operational.
   */
  public void setOperational() {
    base.setServerStateToOperational();
    synchronized(operationalLock) {
      operationalLock.notifyAll();
    }
  }
  
  public static boolean isOperational(int currentState) {
    return GridProcessBase.isOperational(currentState);
  }

  /**
   * Waits only for the next setOperational notify; a call made after the last notify blocks until
   * another one comes.
   */
  public void waitForOperational() throws InterruptedException {
    synchronized(operationalLock) {
      operationalLock.wait();
    }
    // keep it simple by allowing spurious return without checking state
  }

  public boolean restartingAnEngine() {
    synchronized(fRestartingAnEngineLock) { 
      return fRestartingAnEngine;
    }
  }

	/**
	 * Restarts one engine in a fixed order: force sockets closed, leave operational state,
	 * interrupt every proxy and search thread, ask the engine to shut down, drop queued commands,
	 * pause, wait for the engines, then clear the socket flags and go operational again.
	 */
	public class ShutDownSECommand implements ControllerCommand {
		protected SearchEngineProxy fSEP;
		public ShutDownSECommand(SearchEngineProxy sep) {
			fSEP = sep;
		}
		public void run() throws InterruptedException {
		  Log.log.write("Attempting to shutdown and restart search engine "+fSEP.serverName+" on thread "+fSEP.getName(),1);
		  
		  {
		    Log.log.write("force socket close",1);
        Iterator iter = federatorServer.threadList.iterator();
        while (iter.hasNext()) {
          SearchExecutionThread st = (SearchExecutionThread) iter.next();
          // Each thread's flag is written under its own lock, the same lock used later to clear
          // it.
          synchronized(st.forceSocketCloseLock) {
            st.forceSocketClose = true;
          }
        }
		  }
		  {
		    Log.log.write("set state non operational",1);
        base.setServerState(state_WaitForSearchEngines);
		  }
      {
        Log.log.write("interrupt threads",1);
        Iterator iter = federatorServer.threadList.iterator();
        while (iter.hasNext()) {
          SearchExecutionThread st = (SearchExecutionThread) iter.next();
          Iterator ses = st.listOfProxies.values().iterator();
          while (ses.hasNext()) {
            SearchEngineProxy se = (SearchEngineProxy) ses.next();
            se.interrupt();
          }
          st.interrupt();
        }
      }

      {
        Log.log.write("send shutdown to "+fSEP.serverName+" on thread "+fSEP.getName(),1);
        try {
          // A RemoteException here is only logged; the command still goes on to wait for the
          // engines.
          fSEP.searchServer.shutDown(true);
        } catch (RemoteException e) {
          Log.log.write("Unable to shutdown search engine "+fSEP.serverName,1);
        }
      }

		  {
		    // Drops commands queued while this one ran, such as restart requests from other
		    // threads for the same failure.
		    fControllerQueue.clear();
		  }

      GeneralUtils.sleep(5000);

		  {
        Log.log.write("wait for engines",1);
        try {
          waitForSearchEngines();
        } catch (SearchRuntimeException e) {
          Log.log.write(e);
          shutDownSearchEngineForRestart(fSEP);
          return;
        }
		  }

		  {
        Log.log.write("setting operational",1);
		    Iterator iter = federatorServer.threadList.iterator();
		    while (iter.hasNext()) {
		      SearchExecutionThread st = (SearchExecutionThread) iter.next();
		      synchronized(st.forceSocketCloseLock) {
		        st.forceSocketClose = false;
		      }
        }
		    setOperational();
		  }
		}
	}

	public interface ControllerCommand {
	  void run() throws InterruptedException;
	}

	/**
	 * Runs queued commands one at a time, so restarts never overlap. An InterruptedException from
	 * waiting or from a command is discarded and the loop goes on.
	 */
	public class ControllerThread extends Thread {
	  public ControllerThread() {
	    setName("Controller");
	  }
	  public void run() {
	    while (true) {
	      try {
	        ControllerCommand cmd = (ControllerCommand) fControllerQueue.waitForNextObject();
	        cmd.run();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * The flag is set before queueing, so restartingAnEngine reports true as soon as this returns.
   */
  public void shutDownSearchEngineForRestart(SearchEngineProxy sep) {
    synchronized(fRestartingAnEngineLock) {
      fRestartingAnEngine = true;
    }
  	fControllerQueue.addWithNotify(new ShutDownSECommand(sep));
  }

  /**
   * With fUseSystemExit it waits 2 s and then ends the JVM through exit; without it, only the flag
   * and the log record the shutdown.
   */
  public void shutDown(int exitCode) {
    fShutDown = true;
    Log.log.write("SF process ending ("+exitCode+").",4);
    if (fUseSystemExit) {
      GeneralUtils.sleep(2*1000);
      exit(exitCode);
      System.out.println("ExitCode: " + exitCode);
    }
  }

  /**
   * Startup order: initial state, admin server, socket server, controller thread, RMI binding, and
   * then waiting for engines. Port or initialization failures shut down and return. An
   * InterruptedException that is not caused by a shutdown falls through to the operational step.
   */
  public void start() {
    try {
      base.setServerState(state_Initial);
      // Startup the admin server.
      try {
        base.startAdminServer(this,2);
      } catch (IOException e) {
        Log.log.write("Could not access admin port "+base.adminPort, e, 1);
        shutDown(exit_portInUse);
        return;
      }

      // Startup the server that listens on the search port
      try {
        federatorServer = new FederatorServer(listeningPort, workerThreads, queueSize, this, seList);
      }
      catch (IOException e) {
        Log.log.write("Server Federator server port could not be opened: " + listeningPort, e, 1);
        shutDown(exit_portInUse);
        return;
      }
      federatorServer.start();
      Log.log.write("Search Port Bound", 4);
      fServerStarted = true;

	    fControllerThread = new ControllerThread();
      fControllerThread.start();
      
      registerWithRMIRegistry();
      waitForSearchEngines();
    } catch (SearchRuntimeException e) {
      Log.log.write(e);
      shutDown(exit_intializationError);
      return;
    } catch (InterruptedException e) {
      if (fShutDown) return;
    } catch (Throwable e) {
      Log.log.write("SearchFederator caught throwable", e, 1);
      shutDown(exit_intializationError);
      return;
    }

    Log.log.write("Search Federator Started", 4);
    setOperational();
  }

  public int getServerState() {
    return base.getServerState();
  }

  public String ping() throws RemoteException {
    return "10.0.1";
  }

  /**
   * The log is closed with overwrite permission decided by the exit code before the JVM stops.
   */
  public static void exit(int code) {
    if (code == 0) {
      Log.log.write("Search Federator exiting.", 4);
    } else {
      Log.log.write("Search Federator exiting with error code " + code, 2);
    }
    Log.log.close(allowLogFilesToBeOverwritten(code));
    System.exit(code);
  }

  /**
   * True for success or for codes above 127; for example, 149 gives true and 2 gives false.
   */
  public static boolean allowLogFilesToBeOverwritten(int exitcode){
    return ((exitcode == 0)||(exitcode > 127));
  }

  /**
   * Missing options default to an empty string. A random 0 to 999 ms delay, seeded from the clock,
   * comes before the INI file is read.
   */
  public static SearchFederator create(String[] args, boolean bCreateLog) throws InvalidArgumentsException, RemoteException {
    ArgumentUtil autil = null;
    autil = new ArgumentUtil(argspec);
    autil.storeArgs(args);
    String iniFileName = autil.getStringArg("inifile", "");
    String serverName = autil.getStringArg("searchfederator", "");

    String iniSection = "SearchFederator_" + serverName;

    Random r = new Random(System.currentTimeMillis());
    GeneralUtils.sleep(r.nextInt(1000));

    Ini ini = new Ini(iniFileName, iniSection);

    SearchFederator sf = new SearchFederator(ini, serverName, bCreateLog, args);
    return sf;
  }

  /**
   * The flag is set before create so that any shutDown during startup ends the JVM.
   */
  public static void main(String argv[]) {
   GeneralUtils.checkJavaVersion();
   try {
     fUseSystemExit = true;
     SearchFederator sf = SearchFederator.create(argv, true);
     sf.start();
   } catch (com.weldero.util.usage.InvalidArgumentsException e) {
     System.out.println("Invalid parameters passed to Search Federator at startup.");
     System.out.println("Correct usage: -inifile filepath/filename.ini -searchfederator sfname");
     exit(exit_invalidParameters);
     System.out.println("ExitCode: " + 149);
   } catch (Throwable e) {
     Log.log.write("SearchFederator caught throwable", e, 1);
     exit(exit_unknownError);
   }
 }

  /**
   * Per-engine record: its name, its RMI URL, its live handle (null until connected or after a
   * failed ping), and failure counters that waitForSearchEngines uses to limit logging.
   */
  public class SEData {
		public String serverName;
		public String rmiURL;
		public com.weldero.search.grid.searchengine.RMISearchEngineInterface rmiServer;
    public int remoteExceptionCount,notBoundExceptionCount;
		public SEData(String sn, String url, com.weldero.search.grid.searchengine.RMISearchEngineInterface rmi) {
			serverName = sn;
			rmiURL = url;
			rmiServer = rmi;
		}
	}
}
