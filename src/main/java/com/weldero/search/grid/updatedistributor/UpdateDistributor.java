package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.metadata.FieldMap;
import com.weldero.server.ServerController;
import com.weldero.server.SynchronizedQueue;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.RunningAverage;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Main class for Update Distributor, the indexing request handler in a grid system. */
public class UpdateDistributor extends UnicastRemoteObject
	implements RMIUpdateDistributorInterface,
		ServerController,
		GridStates,
		GridConstants,
		GridReturnCodes{

	// parameters passed by the command line
	protected static String argspec = "-inifile inifilename -updatedistributor udname";
	protected GridProcessBase base;		// provides functionality for all grid processes.

	// process properties
	protected String serverName;		// server name
	
	// controlled partitions
	protected Map partitionList;		// map of partition name to Partition Objects.
	protected Set fReadOnlyPartitionNames;
	protected SynchronizedQueue fReadOnlyIndexEnginesToConvert = new SynchronizedQueue(Integer.MAX_VALUE);

	// Search Agent information
	protected SearchAgentList fSearchAgentList;

	// Thread to check status of the Indexing Pool.
	IPoolReadingThread tpThread = null; 	
		
	// Synchronization objects for commands received through the main command queue
	protected SynchronizedQueue fCmdQueue;	// Synchronized queue for processing commands received
											// from search agents, index engines, or admin
											// clients.
	protected UpDistCommand fCurrentCmd = null; // command currently being executed by the main loop.
	protected boolean fShutDown = false;	// initiates a process shut down
	protected Object fCommitLock = new Object();	// used to hold off admin requests
													// during a commit.
	
	// Synchronization information for IEs that are registering
	protected int IERegistrationNotificationFlag = 0;
	protected Boolean IERegistrationNotification = new Boolean(false);

	// parameter fields
	protected Ini ini;
	
	// statistics
	protected long serverStartTime;		// start time of server
	/**
	 * This count appears as numberOfRequests in getStatistics.
	 */
	protected int requestsProcessed;	// number of requests processed excluding system pings.

    protected int numberOfIEs =0;

        
	// Indexing Object Performance
	public RunningAverage fTransactionTime = new RunningAverage();
	public int fNumberTransactionCommits;

	// Synchronization information for Index Engines, 
	protected Object fTransactionLock = new Object(); // used to block contact with index engines when a transaction
													  // is suspected to be currently underway.
	protected boolean fIsInTransaction = false;
	/**
	 * The constructor replaces both values from the ini file.
	 */
	protected long fSleepWhileWaitingForTransaction = 10000; // time to sleep in between transaction attempts
	protected long fMaxWaitForTransaction = 30*60000; // giveup time, in milliseconds, for trying to communicate a transaction to the IE (30 minutes)



	/** The only public constructor.
	  *
	  * @param serverName the name of this server recognized by the system.
	  * @param rmiServerPort the port number for the external RMI server for this process.
	  * @param ini references <code>Ini</code> file information that contains
	  *        the configuration for this process.
	  * @param base the <code>GridProcessBase</code> object that is handling
	  *        some core functionality for this grid process.
	  */
	public UpdateDistributor(String serverName, int rmiServerPort,
			Ini ini, GridProcessBase base) throws InvalidArgumentsException, RemoteException {
		
		// Exports this object for RMI on the given port. A RemoteException here is reported in
		// main as a possible port conflict.
		super(rmiServerPort);

		// copy some arguments
		this.serverName = serverName;
		this.ini = ini;	
		this.base = base;

		// load some settings from the ini file
		IniSection section = ini.def;
		base.loadNonLogSettings(ini, section);

		// get transaction wait parameters
		fSleepWhileWaitingForTransaction = ini.def.getLongValue("WaitForTransactionMS", 10000L);
		// These override the field initializers. Without ini keys, the values are 10000 ms and
		// 600000 ms (10 minutes).
		fMaxWaitForTransaction = ini.def.getLongValue("MaxWaitForTransactionMS", 600000L);

		// initialize the admin port
		try { 
			try {
				base.adminServer = new AdminPortServer(this, base.adminPort, 2);
			} catch(BindException e) {
				Log.log.write("Unable to bind to admin port.  Possible port conflict on " + base.adminPort, 1);
				// exit() ends the JVM, so start() at line 134 is not reached after a bind failure.
				exit(exit_portInUse);
			}
			base.adminServer.start();
		} catch(IOException e) {
			Log.log.write("IO Exception on the admin port " + base.adminPort, 1);
			exit(exit_unknownError);
		}

		// Create the partition list
		partitionList = Collections.synchronizedMap(new HashMap());
		fReadOnlyPartitionNames = Collections.synchronizedSet(new HashSet());
		loadPartitionList();

		// reset statistics information
		serverStartTime = System.currentTimeMillis();
		requestsProcessed = 0;

		// turn off search logging
		FieldMap.sDoLogging = false;

		fSearchAgentList = new SearchAgentList(ini, section);
	}

	/** Used internally to initialize the RMI Server.
	  */
	protected void initializeRMI() {
		try {
			try {
				base.attachToRegistry();
			} catch (SearchRuntimeException e) {
				Log.log.write("Could not get the RMI Registry.",
					e, 1);
				shutDown(exit_RMIregistryNotFound);
			}
	
			try {
				base.registry.rebind(serverName, this);
			} catch (AccessException e) {
				Log.log.write( "Could not bind the Update Distributor RMI Server.",
					e, 2);
				shutDown(exit_RMIaccessException);
			} catch (RemoteException e) { 
				Log.log.write("Could not start the Update Distributor RMI Server.",
					e, 2);
				shutDown(exit_RMIportConflict);
			}
		} catch (Throwable e) {
			// Socket timeouts up to two cause levels deep exit with 134, everything else with 132.
			if (isSocketTimeoutException(e)) {
				logSocketTimeoutException(e);
				System.exit(exit_SocketTimeOut);
			} else {
				Log.log.write(e);
				System.exit(exit_unknownError);
			}
		}
	}

	/** Loads the partition list from the ini file.
	  */
	protected void loadPartitionList() {
		// The map is never cleared here, so a reload can add partitions but never removes them.
		Iterator iter = ini.def.getKeyIterator();
		while(iter.hasNext()) {
			String t = (String)iter.next();
			// Only keys of the form P<integer>, such as P1 or P12, name partitions. Other keys
			// starting with P are skipped.
			if(t.startsWith("P") && GeneralUtils.isInteger(t.substring(1))) {
				String pName = ini.def.getNonNullString(t);
				IniSection pSection = ini.getSectionOrException("Partition_" + pName);
				String pMode = pSection.getString("PartitionMode", "ReadWrite");
				// No Partition object is ever created for a ReadOnly partition. Only its name is
				// recorded, for use in registerIndexEngine.
				if(pMode.equals("ReadOnly")) {
					// do not create an empty partition.
					fReadOnlyPartitionNames.add(pName);
				} else {
					// Several P keys naming the same partition share one Partition. Each key still
					// adds its Index Engine count.
					Partition partition = (Partition)partitionList.get(pName);
					if(partition == null) {
						partition = new Partition(pName, this);
						partitionList.put(pName, partition);
					}

					// add the index engine to the partition
					numberOfIEs += partition.loadIndexEngineList(ini);
				}
			}
		}
		Log.log.write(
			"Loaded " + partitionList.size() + " partition and " + numberOfIEs + " Index Engine definition(s) from INI file.",
			4);
	}

	/** Returns an IE Proxy from the partition list.
	  *
	  * This method if for convenience, when the document
	  * is unknown.  Always returns the first IE encountered.
	  */
	protected IndexEngineProxy getIndexEngineProxy() {
		// HashMap order is unspecified, so "first" is not necessarily the first partition in the
		// ini file.
		Iterator iter = partitionList.keySet().iterator();
		if(!iter.hasNext())
			throw new SearchRuntimeException("No partitions!");
		String partitionName = (String)iter.next();
		Partition p = (Partition)partitionList.get(partitionName);
		if(p.fIEProxy==null)
			throw new SearchRuntimeException(
				"No index engine on partition " + partitionName + "!");
		return p.fIEProxy;
	}

	/** Retrieves a IEProxy, matching the specified index engine name
	  * supplied as a paramater.  If found update the perfData, null otherwise.
	  */
	public IndexEngineProxy getIndexEngineProxy(String ieName, IndexPerfData perfData) {
		// look through list of partitions looking for the index engine name.
		IndexEngineProxy ie = null;
		Iterator i = partitionList.values().iterator();
		while(i.hasNext()) {
			Partition p = (Partition) i.next();
			// The first partition whose proxy has this server name wins.
			if(p.fIEProxy != null && p.fIEProxy.serverName.equals(ieName)) {
				ie = p.fIEProxy;
				// A null perfData leaves the partition's existing data unchanged.
				if(perfData != null) {
					p.perfData = perfData;
				}
				break;
			}
		}
		return ie;
	}

	/** Called by an Index Engine Thread when IE is restoring indices.
	  *
	  * @return IE index engine that just restored
	  *         <code>null</code> otherwise.
	  */
	public RMIIndexEngineInterface restorePartition(String partitionName,
			String ieName, RMIIndexEngineInterface handle,
			Date lastModifiedDate) {
		Log.log.write("RMI Thread - Restoring partition ["
			+ partitionName + "].", 4);

		// create a restore partition command
		RestorePartitionCmd rpCmd = new RestorePartitionCmd(
			this, partitionName, ieName, handle, lastModifiedDate);
		
		// add to inbound queue
		synchronized (RestorePartitionCmd.pendingRestorePartitionsLock) {
			// The command joins the pending list under its lock before it is queued, so the list
			// already holds it by the time the main loop can run it.
			RestorePartitionCmd.pendingRestoreCommands.add(rpCmd);	
		}
		// Restore requests jump ahead of queued commands. The calling RMI thread then blocks until
		// the command signals completion.
		fCmdQueue.addToFrontWithNotify(rpCmd);

		// RMI wait for all partitions to finish.		
		try {
			synchronized(rpCmd.restorePartitionNotificationLock) {
				// Checking the flag before waiting catches a command that finished before this
				// thread reached wait(). Resetting it afterwards leaves the command ready for the
				// next notification.
				if(rpCmd.restorePartitionNotificationFlag == 0) {
					rpCmd.restorePartitionNotificationLock.wait();
				}
				rpCmd.restorePartitionNotificationFlag = 0;
			}

		} catch(InterruptedException e) {
			Log.log.write("RMI Thread - Interrupted wait for RestorePartitionCmd.", 2);
			throw new SearchRuntimeException("Thread interrupted while waiting to perform RestorePartition operation");
		}

		return rpCmd.getSyncIE();
	}

	/** Receives notification that a partition is ready after a restore.
	  */
	public void restoredPartitionReady(String partitionName,
			String ieName) {
		Log.log.write("Received restoredPartitionReady for ["+partitionName+"] from IndexEngine ["+ieName+"].", 4);
		// The notification is acted on only while a RestorePartitionCmd is executing. At any other
		// time it is dropped.
		if((fCurrentCmd != null) && (fCurrentCmd instanceof RestorePartitionCmd)) {
			RestorePartitionCmd rpCmd = (RestorePartitionCmd)fCurrentCmd;					
			rpCmd.partitionReady(partitionName, ieName);
		}
	}
	
	
	 
	/** Registers an Index Engine with this UD Server. RMI-called method.
	  *
	  * @return registration results
	  */
	public int registerIndexEngine(String codeline, String ieName, String partitionName,
			String partitionModeString, RMIIndexEngineInterface handle) {

		Log.log.write("RMI Thread - RegisterIndexEngine ["
			+ ieName + "] partition [" + partitionName + "] mode ["+partitionModeString+"].", 4);

		// The codeline must equal the string that ping() returns, or registration fails with an
		// exception.
		if(!"10.0.1".equals(codeline)) {
			throw new SearchRuntimeException("Codeline of IndexEngine "+ieName+" on partition " + partitionName +
					" is "+codeline+" but the UpdateDistributor "+serverName+" is "+"10.0.1");
		}
		
		// parse the partition mode
		int partitionMode = GridProcessBase.getPartitionMode(partitionModeString);
		
		// A mode-2 registration for a partition configured ReadOnly skips RegisterCmd. Its handle
		// goes to the conversion threads and the call returns 0 at once.
		if(partitionMode==sPartition_mode_readonly && fReadOnlyPartitionNames.contains(partitionName)) {
			fReadOnlyIndexEnginesToConvert.addWithNotify(handle);
			return 0;
		}

		// create a register command
		RegisterCmd rCmd = new RegisterCmd(this, ieName, partitionName,
				partitionMode, handle);		

		// add to inbound queue
		fCmdQueue.addToFrontWithNotify(rCmd);
			
		// RMI wait for registration to finish.
		try {
			synchronized(rCmd.registerNotificationLock) {
				if(rCmd.registerNotificationFlag == 0) {
					rCmd.registerNotificationLock.wait();
				}
				rCmd.registerNotificationFlag = 0;
			}

		} catch(InterruptedException e) {
			Log.log.write("RMI Thread - Interrupted wait for RegisterCmd.", 2);
			throw new SearchRuntimeException("Thread interrupted while waiting to perform Register operation");
		}

		return rCmd.errCode;
	}


	/** Contacts all index engines.  This upDistributor only listens for IEs being added
	  * to its partitions.  Does not handle Update Distributor Failover.
	  */
	public void contactIndexEngines() {
		// State 137 holds while contacting. It ends as operational only if every Index Engine
		// answered, otherwise as 135.
		base.setServerState(state_ContactingIndexEngines);

		boolean foundAll = true;
		Iterator i = partitionList.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			Partition p = (Partition)me.getValue();
			if(p.fIEProxy != null) {
				IndexEngineProxy ieProxy = p.fIEProxy;
					
				// register with Index Engine
				int nRet = ieProxy.registerIndexEngine(null);

				if(nRet == 0) {
					try {
						nRet = ieProxy.rmiServer.registerUpdateDistributor(this);
						if(nRet == 0) {
							// found an index engine
							Log.log.write("Found IndexEngine [" +
								ieProxy.serverName + "].", 4);
						} else if(nRet == 24) {
							// Clearing rmiServer marks the engine as not contacted, so it has to
							// register later.
							ieProxy.rmiServer = null;
							Log.log.write("IndexEngine [" +
								ieProxy.serverName + "] is busy.", 4);
							foundAll = false;
						} else {
							ieProxy.rmiServer = null;
							Log.log.write("IndexEngine [" +
								ieProxy.serverName + "] returned unknown error [" + nRet + "].", 4);
							foundAll = false;
						}
					} catch (RemoteException e) {
						Log.log.write("Unable to contact Index Engine [" + 
							ieProxy.serverName + "], registration will occur later.",
							3);
						ieProxy.rmiServer = null;
						foundAll = false;
					}
				} else if( nRet == 150 ||
					nRet == 23) {
					// These two return codes end the process and are passed through as its exit
					// code.
					shutDown(nRet);
				} else {
					foundAll = false;
				}
			}
		} 
		
		// Open transactions are aborted only when every engine was reached. The pool thread is
		// resumed only then.
		if(foundAll) {
			// all Index Engines found
			rollBackCurrentTransaction();

			// enable the Indexing Pool listener thread so servers won't ever stall.
			if(tpThread!=null) {
				tpThread.resumeProcessing();
			}

			base.setServerStateToOperational();
		} else {
			base.setServerState(state_WaitingForIndexEngines);
		}
	}


	/** Rolls back the current transaction.  Sends an abort to each IE.
	  */
	protected void rollBackCurrentTransaction() {
		// iterate through all index engines and
		// abort any open transactions.
		Iterator i = partitionList.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			Partition p = (Partition)me.getValue();
			if(p.fIEProxy != null) {
				Log.log.write("Aborting any open transactions on Index Engine [" +
					p.fIEProxy.rmiURL + "]", 4);				
				try {
					// false requests an abort. A failure there ends the process with code 6.
					p.fIEProxy.endTransaction(false, (byte[][]) null, null);
				} catch(SearchRuntimeException sre) {
					Log.log.write("restarting due to failure on end transaction", 1);
					Log.log.write(sre, 5);
					shutDown(exit_transactionStartEndError_Restart);
				}
			}
		}
	}


	/** Exits the Update Distributor Process (does not set the shutdown flag).
	  */
	public void shutDown(int exitCode) {
		// Shutdown takes fCommitLock, so it waits until any holder of that lock, such as a commit,
		// releases it.
		synchronized(fCommitLock) {
			Log.log.write("Update Distributor process ending with exit code: " +
				Integer.toString(exitCode), 4);
			
			try {
				// free up name for someone else
				if(base.registry != null) {
					base.registry.unbind(serverName);
				}
			} catch(Throwable t) {
			}

			try {
				// stop the admin server
				base.stopAdminServer();
			} catch(Throwable t) {
			}
			// exit() ends the JVM, so callers never continue after shutDown.
			exit(exitCode);
		}
	}

	public void shutDownIndexingProcesses(int exitCode) {
		// send a shutdown signal to all index engines
		Log.log.write("Sending shutdown to index engines.", 4);
		Iterator i = partitionList.values().iterator();
		while(i.hasNext()) {
			Partition p = (Partition)i.next();
			if(p.fIEProxy != null) {
				p.fIEProxy.shutDown();
			}
		}

		// shut down the current process
		shutDown(exitCode);
	}

	/** Retrieves statistics for this server in XML format.
	  *
	  * @ret String containing stats in XML format.
	  */
	public String getStatistics() {
		// Uptime is whole seconds, truncated. For example, 90500 ms reports 90.
		String stats =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?><stats>" +
			"<LIVELINK_" + serverName + "_STATUS>" +
				"<upTimeSeconds>" + 
					((GeneralUtils.getTime() - serverStartTime) / 1000) +
				"</upTimeSeconds>" +
				"<requests>" +
					"<numberOfRequests>" + requestsProcessed + "</numberOfRequests>" +
				"</requests>" +

				"<IPoolTransactions>" +
					"<NumberCommitted>" + fNumberTransactionCommits + "</NumberCommitted>" +
					"<AverageTime>" + fTransactionTime.getAverage() +"</AverageTime>" +
					"<RunningStdDev>" + fTransactionTime.getStdDev() +"</RunningStdDev>" +
					"<MaxTime>" + fTransactionTime.getMax() +"</MaxTime>" +
					"<MinTime>" + fTransactionTime.getMin() +"</MinTime>" +
				"</IPoolTransactions>" +

			"</LIVELINK_" + serverName + "_STATUS>" +
			"</stats>";

		return stats;
	}

	/** Registers with the RMI registry.
	  *
	  * @return always <code>true</code>.
	  */
	public boolean registerWithRMIRegistry() { 
		initializeRMI();
		return true;
	}
	
	
	/** Rereads the Update Distributor settings from the ini file.
	  */
	public void reloadSettings() {
		ini = ini.loadAgain();
		
		// reset log settings
		base.reloadSettings(ini,ini.def);
		// recreate the Log with the new settings.
		base.recreateLog();

		// reload the Partition list
		loadPartitionList();
		
		// reload modes for each partition
		if(partitionList!=null) {
			// Modes are reread after the list reload, so partitions added by the reload are
			// covered too. Each partition needs its Partition_<name> section.
			Iterator i = partitionList.values().iterator();
			while(i.hasNext()) {
				Partition p = (Partition)i.next();
				IniSection partSect = ini.getSectionOrException("Partition_"+p.partitionName);
				p.loadPartitionMode(partSect);
			}
		}
	}

	/**
	 * This value must match the codeline that registering Index Engines send.
	 */
	public String ping() throws RemoteException {
		return "10.0.1";
	}

	protected class ReadOnlyConversionThread extends Thread {
		
		public ReadOnlyConversionThread() {
			this.setName("ReadOnlyConversionThread");
		}
		
		@Override
		public void run() {
			Log.log.write("ReadOnlyConversionThread starting", 4);
			rocLoop: while(true) {
				try {
					Object o = fReadOnlyIndexEnginesToConvert.waitForNextObject();
					// the queue itself is used as the stop marker
					if(o==fReadOnlyIndexEnginesToConvert)
						break rocLoop;
										
					RMIIndexEngineInterface ie = (RMIIndexEngineInterface)o;
					try {
						ie.convertReadOnlyIndex();
					} catch(Throwable e) {
						Log.log.write("Got exception when trying to convert a ReadOnly index.", e);
					}
				} catch(InterruptedException e) {
					// keep waiting for the next index engine
				}
			}
		}
	}
	
	/** Starts the Update Distributor and initializes it (initialization tasks
	  * return to this method after completion.)
	  */
	protected void start() {
		Log.log.write("Update Distributor Starting...", 4);

		// This sets the number of conversion threads, default 1. They all consume the same queue,
		// so conversions can run in parallel.
		int readOnlyConvertionBatchSize = ini.def.getNonZeroPositiveInteger("ReadOnlyConvertionBatchSize", 1); 
		for(int i=0; i<readOnlyConvertionBatchSize; i++) {
			new ReadOnlyConversionThread().start();
		}
		
		boolean inTransaction = false;
		try {
			try {
				base.setServerState(state_Initial);

				// Both queues hold at most 100 commands.
				fCmdQueue = new SynchronizedQueue(100);
				initializeRMI();
				SynchronizedQueue noTransCmdQueue = new SynchronizedQueue(100);

				// start the Indexing Pool Reading Thread
				tpThread = new IPoolReadingThread(this);
				tpThread.start();

				// With no partitions in the ini file, the process waits for Index Engines to
				// register and define them.
				if(partitionList.size() > 0) {
					// Contact index engines now if on restart.
					contactIndexEngines();
				} else {
					// wait for a registering Index Engine that defines the case when partition list not defined. 
					base.setServerState(state_WaitingForPartitionsToBeAdded);
					Log.log.write("No partitions defined.  Will wait for Index Engines to add partitions.", 5);
				}

				// Main logic loop.
				Log.log.write("Entering Command Execution Loop", 0);
				// fShutDown is checked only between commands. A command blocked in
				// waitForNextObject keeps the loop waiting.
				while(true && !fShutDown) {
					try {
						// get next command
						fCurrentCmd = (UpDistCommand)fCmdQueue.waitForNextObject();

						// A command runs now if it may run inside an Index Engine transaction or
						// if no transaction is open. Otherwise it is deferred until the next
						// EndTransaction.
						if(fCurrentCmd.runsInTransaction() || !inTransaction) {
							fCurrentCmd.run();
							
							if(fCurrentCmd instanceof UpDistCommand.StartTransaction) {
								inTransaction = true;
							} else if(fCurrentCmd instanceof UpDistCommand.EndTransaction) {
								inTransaction = false;
								// run all scheduled commands
								while(noTransCmdQueue.size() > 0) {
									fCurrentCmd = (UpDistCommand)noTransCmdQueue.waitForNextObject();
									fCurrentCmd.run();
								}
							}
						} else {
							// cannot run during Index Engine transaction			
							noTransCmdQueue.add(fCurrentCmd);
						}

					} catch (InterruptedException e) {
						// no, staying alive
					}
				}  // main command receiving and processing loop

			} catch (Exception e) {
				Log.log.write(e);
				// this shouldn't happen
				if(fCurrentCmd instanceof UpDistCommand.StartTransaction) {
					shutDown(exit_transactionStartEndError_Restart);
				} else {
					shutDown(exit_unknownError);
				}
			}
		} catch (Throwable e) {
			// This path calls System.exit directly, so the log is not closed through exit().
			System.exit(exit_unknownError);
		}
	} // start()

	/** Checks if the Throwable t is, or contains a SocketTimeoutException
	  */
	public static boolean isSocketTimeoutException(Throwable t) {
		/*
		 Makes sure the timeout is the cause of the exception 
		 (either directly, or indirectly with an additional layer of wrapping).
		 */
		return
			t instanceof SocketTimeoutException
			|| t.getCause() instanceof SocketTimeoutException
			|| ( t.getCause() != null && t.getCause().getCause() instanceof SocketTimeoutException );
	}

	/** Logs a SocketTimeoutException
	  */
	static void logSocketTimeoutException(Throwable t) {
		Log.log.write(""
			+ "A SocketTimeoutException was recorded. "
			+ "There is either a network problem, or an overloaded machine."
			, 0);
		Log.log.write(t);
	}

	// used by Index Engine to indicate server is in a state of intaking requests.
	public int getServerState() {
		return base.getServerState();
	}
	
	public static void exit(int code) {
		// A clean exit logs at level 4, an error exit at level 2.
		if(code==0)
			Log.log.write("Update Distributor exiting.", 4);
		else
			Log.log.write("Update Distributor exiting with error code " + code, 2);
		Log.log.close(allowLogFilesToBeOverwritten(code));
		System.exit(code);
	}
	
	public static boolean allowLogFilesToBeOverwritten(int exitcode) {
		// Exit code 0 and codes above 127 let the log files be overwritten; codes 1 to 127 keep
		// them. For example, exit(132) allows overwriting while exit(2) does not.
		return exitcode == 0 || exitcode > 127;
	}

	public static void main(String[] args) {
		GeneralUtils.checkJavaVersion();
		
		try {
			ArgumentUtil autil = null;
			autil = new ArgumentUtil(argspec);
			autil.storeArgs(args);

			// Missing arguments default to "", which gives the section name "UpdateDistributor_".
			String iniFileName = autil.getStringArg("inifile", "");
			String serverName = autil.getStringArg("updatedistributor", "");

			// build the ini section name
			String iniSection = "UpdateDistributor_" + serverName;
			
			// try to make the server wait for a random amount of time to try to avoid any possible synchronization problems
			GeneralUtils.sleep(new Random(System.currentTimeMillis()).nextInt(1000));
			
			Ini ini = new Ini(iniFileName, iniSection);
			
			// Create the grid process base object
			GridProcessBase base = new GridProcessBase();

			// Log File Creation
			base.loadLogSettings(ini.def);
			base.createLog();

			GeneralUtils.logCommandLine(UpdateDistributor.class.getName(), args);

			// The RMI port must be a positive, non-zero ini value.
			UpdateDistributor ud = new UpdateDistributor(serverName,
				ini.def.getNonZeroPositiveInteger("RMIServerPort"),
				ini, base);

			ud.start();

		} catch(RemoteException e) {
			Log.log.write("Possible Port Conflict", e, 1);
			exit(exit_portInUse);
		} catch(InvalidArgumentsException e) {
			Log.log.write("Invalid parameters passed to Update Distributor at startup.", e, 1);
			Log.log.write("Correct usage: " + argspec, 1);
			exit(exit_invalidParameters);
		} catch(SearchRuntimeException e) {
			Log.log.write("Could not initialize the Update Distributor at startup", e, 1);
			exit(exit_intializationError);
		} catch(OutOfMemoryError e) {
    		Log.log.write("Out of memory.", e, 1);
			exit(exit_outOfMemory);
		} catch(Throwable e) {
    		Log.log.write("Caught throwable", e, 1);
			exit(exit_unknownError);
		}
	}
}
