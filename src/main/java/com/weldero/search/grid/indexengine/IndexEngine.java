package com.weldero.search.grid.indexengine;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.ProblemGenerator;
import com.weldero.search.grid.updatedistributor.RMIUpdateDistributorInterface;
import com.weldero.search.grid.updatedistributor.UpdateData;
import com.weldero.search.index.FieldDefn;
import com.weldero.search.index.Index;
import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.SearchableIndex;
import com.weldero.search.index.TransactionManager;
import com.weldero.search.index.TransactionManagerImpl;
import com.weldero.search.index.UpdateableIndex;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.search.otsql.Query;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.server.ServerController;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * This class represents an IndexEngine server in the Livelink Search Grid.  When
 * run, the index engine is responsible for maintaining an index that is searchable
 * via Livelink Search.  Methods are exported allowing the index engine to
 * contact searchServers and updateDistributors, and for the updateDistributor
 * to contact the index engine to perform updates against the index.
 * 
 * On startup, the engine reads the index engine's ini file, and determines whether
 * it should start normally, create an empty index, or restore the index. 
 * In the latter case, the engine starts - then waits for a "restore complete" message
 * from the updateDistributor.
 * 
 * Once the server has started, it registers with the update distributor.
 */
public class IndexEngine extends UnicastRemoteObject
implements RMIIndexEngineInterface, ServerController, GridStates, GridConstants, GridReturnCodes {
	private static boolean single_instance = false;
	private static Object singleInstanceLock = new Object();

	/**
	 *  Defines the usage for command line arguments.
	 */
	public static String usageArgs = "-inifile inifile -indexengine iename";
	/**
	 *  Legal starting modes.
	 */
	public final static int 	start_readIndex		= 0;
	public final static int 	start_newIndex		= 2;
	public final static int 	start_restoreIndex	= 3;

	/**
	 *  The name of this Index Engine.
	 */
	public String serverName;
	/**
	 *  The entire INI file.
	 */
	protected Ini ini;
	/**
	 *  Maintains the Index Engine state.
	 */	
	public GridProcessBase base;
	/**
	 *  Reference to the Update Distributor.
	 */
	protected RMIUpdateDistributorInterface rmiUpDist;	
	/**
	 *  The URL to use to contact the Update Distributor.
	 */
	protected String rmiUpDistURL;
	/**
	 *  The partition this engine is handling.
	 */
	public String partitionName;
	/**
	 *  The name of the index directory.
	 */
	public String indexDirectory;
	/**
	 *  True if the index has been initialized.
	 */	
	protected boolean fIndexHasBeenInitialized = false;
	/**
	 *  A reference to a transaction manager for the index.
	 */
	protected TransactionManager tm;
	/**
	 *  A reference to the index if an update is in progress, null otherwise.
	 *  Access to this is controlled by way of the indexUpdateLock;
	 */
	protected UpdateableIndex index;
	/**
	 *  A lock object to protect creation/destruction times from timeouts.
	 */
	protected Object indexCreateDestroyTimoutLock = new Object();
	/**
	 *  A lock object to protect updates.
	 */
	protected Object indexUpdateLock = new Object();
	/**
	 *  The mode with which the indexEngine was started (read from the index, 
	 *  create a new index, or restore the index).
	 */
	protected int startMode=start_readIndex;

	/**
	 *  The time when the server started.  Used for server status reporting.
	 */
	protected long serverStartTime;
	/**
	 *  The number of requests that have been processed.  Used for server
	 *  status reporting.
	 */
	public int requestsProcessed;
	/**
	 * Is the server currently in the process of shutting down, or already down?
	 */
	public boolean fShutDown = false;
	/**
	 *  The time when the last update finished, used when estimating when to timeout.
	 */
	protected long fLastUpdateFinishTime;

	/**
	 * Partition mode stays -1 until readIni runs. Code 2 is treated as read-only and code 1 as
	 * no-add by the checks below.
	 */
	protected String fPartitionModeString;
	protected int fPartitionMode = -1;
	/**
	 * -1 means no conversion has finished yet. convertReadOnlyIndex replaces it with 0 or 132.
	 */
	protected int fConvertionFinished = -1;

	/**
	 * If this is true, then registerWithRMIRegistry adds the index engine
	 * to the RMI Registry.
	 */
	protected boolean fAllowRMIRegistration = false;

	/**
	 *  This SearchAgentEvaluator is created and destroyed by
	 *  calls to startTransaction and endTransaction.
	 */
	protected SearchAgentEvaluator fSAE;

	/**
	 *  This method parses the ini files for information specific to this server.
	 */
	protected void readIni() {
		IniSection section = ini.def;
		this.base.loadNonLogSettings(this.ini, section);
		// This sets a static field on Query, so it affects every query in the process, not just
		// this engine.
		Query.sUseExternalIDAsSecondarySortKey = section.getBoolean("UseExternalIDAsSecondarySortKey", false);
		this.partitionName = section.getNonNullString("PartitionName");

		// A missing Partition_<name> section makes construction fail.
		IniSection partitionSection = this.ini.getSectionOrException("Partition_"+ this.partitionName);
		this.fPartitionModeString = partitionSection.getString("PartitionMode", "ReadWrite");
		this.fPartitionMode = GridProcessBase.getPartitionMode(this.fPartitionModeString);
		
		this.indexDirectory = section.getNonNullString("IndexDirectory"); 
		this.rmiUpDistURL 	= section.getNonNullString("RMIUpdateDistributorURL");

		base.checkRMILookupURL(partitionSection, "IE0");
	}

	/**
	 *  Construct an IndexEngine server.
	 */
	public IndexEngine(Ini ini, String serverName, int startMode, int rmiServerPort, GridProcessBase base) 
	throws InvalidArgumentsException, InterruptedException, 
	RemoteException, IOException, FileNotFoundException {
		super(rmiServerPort);

		this.serverName = serverName;
		this.startMode = startMode;
		this.ini = ini;
		this.base = base;
		index = null;

		// The flag is never cleared, so a second construction in the same process always throws,
		// even if the first one failed later. The RMI export in super() has already happened by
		// this point.
		synchronized(singleInstanceLock) {
			if(IndexEngine.single_instance) {
				throw new SearchRuntimeException("Attempted to create two instances of the IndexEngine in one process.", 1);
			}
			IndexEngine.single_instance = true;
		}
		readIni();
		this.serverStartTime = GeneralUtils.getTime();
		this.fLastUpdateFinishTime = this.serverStartTime;
		this.requestsProcessed = 0;
	}

	/**
	 *  Initializes the index.  This method handles the possible initialization
	 *  modes listed above, and then makes sure the exit code matches the error
	 *  that occured during this process.
	 */
	protected boolean initIndex() {
		if (fIndexHasBeenInitialized) {
			throw new SearchRuntimeException("Can't initialize index more than once!");
		}
		boolean registerWithUpdateDistributor = true;		
		// 132 covers failures before a start mode is chosen. Each case then sets its own code
		// before doing work: read 175, new 174, restore 176.
		int exitCode = exit_unknownError; //so we can catch other exceptions
		try {
			Log.log.write("Initializing index with startMode " + this.startMode, 5);
			/**
			 *  Checks to see that a rollforward restore is not in progress.
			 *  If one is in progress, the index will exit.
			 */
			File oscriptRestoreLock = new File(this.indexDirectory + File.separator + "otidxrip.lck");
			// shutDown ends the process, so no index mode runs while this lock file exists.
			if (oscriptRestoreLock.exists()) {
				Log.log.write("A restore file exists.  Shutting down.", oscriptRestoreLock.getAbsolutePath(), 1);
				shutDown(exit_restoreInProgress);
			}
			try {
				int createModeFlags = 0;
				// The extra flag is only used by the read mode. The new mode opens with createMode 0,
				// the restore mode loads the restored index with createMode 1.
				if (this.fPartitionMode == sPartition_mode_readonly) createModeFlags |= 0x1000;
				switch (this.startMode) {
				case start_readIndex:
					/**
					 *  In this mode, the index attempts to read in the indexes that
					 *  it has.
					 */
					exitCode = exit_readExistingIndexFailed;
					createTransactionManager(1 | createModeFlags, false);
					break;
				case start_newIndex:
					/**
					 *  In this mode, the index will create an empty index.
					 */
					exitCode = exit_createEmptyIndexFailed;
					this.base.setServerState(state_CreatingEmptyIndex);
					createEmptyIndex();
					break;
				case start_restoreIndex:
					/**
					 * In this mode, the index is restored by way of the Update Distributor.
					 */
					exitCode = exit_restoreIndexFailed;
					this.base.setServerState(state_RestoringIndex);
					restoreIndex();
					break;
				default:
					throw new SearchRuntimeException("Unknown start mode.");
					}
			} catch (SearchRuntimeException.NoPendingConversionException ex) {
				assert this.fPartitionMode == sPartition_mode_readonly;
			} catch (RemoteException e) {
				Log.log.write("Failed to connect to the Update Distributor.", e, 1);
				shutDown(exitCode);	
			} catch (SearchRuntimeException e) {
				Log.log.write("Index Engine Initialization Failed.  Mode: " + this.startMode + ".", e, 1);
				shutDown(exitCode);				
			}
		}
		catch (Throwable e) {
			//any exception is fatal
			try {
				Log.log.write(e, 1);
			} catch (Throwable e2) {
				//If we can't write to the log, we're really screwed
			}
			shutDown(exitCode);
		}
		// This is reached only after success or a swallowed NoPendingConversionException; every
		// other path has exited through shutDown.
		this.fIndexHasBeenInitialized = true;
		// The value is always true here, so start always registers with the Update Distributor
		// after initialization.
		return registerWithUpdateDistributor;
	}

	/** 
	 * Returns the FieldDefinitions
	 */
	public java.util.LinkedList getFieldDefinitions() {
		LinkedList retVal = null;
		SearchableIndex si = null;
		try {
			try {
				si = this.tm.startSearch();
				retVal = (java.util.LinkedList)si.getFieldDefinitions();
			}
			//we've got no memory left; so we need to do this before anything else
			catch (OutOfMemoryError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			}	
			catch (StackOverflowError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			} catch (Throwable e) {
				Log.log.write("Exception in getFieldDefinitions", e, 1);
				shutDown(exit_unknownError);
			} finally {
				// si is still null here if startSearch threw.
				this.tm.endSearch(si);
			}
		} catch (Throwable e_) { 
			// If logging, shutDown or endSearch throws, the process exits with 132, so nothing
			// propagates to the RMI caller.
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
		return retVal;
	}

	public java.util.Collection getGlobalFieldNames() {
		Collection retVal = null;
		SearchableIndex si = null;

		try { //makes sure the code never crashes
			try {
				si = this.tm.startSearch();
				// A result that is not a LinkedList fails the cast and ends the process with code
				// 132.
				retVal = (java.util.LinkedList)si.getGlobalFieldNames();
			}
			//we've got no memory left; so we need to do this before anything else
			catch (OutOfMemoryError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			}	
			catch (StackOverflowError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			} catch (Throwable e) {
				Log.log.write("Exception in getGlobalFieldNames", e, 1);
				shutDown(exit_unknownError);
			} finally {
				this.tm.endSearch(si);
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
		return retVal;
	}

	/*
	Methods for keeping index alive
	*/
	public boolean shouldTimeout(int timeoutSizeInMS) {
		boolean retVal = false;
		try { //makes sure the code never crashes
			try {
				synchronized (this.indexCreateDestroyTimoutLock) {
					if (this.index == null) {
						//if we're not in the middle of an update, and the idle index engine is old
						// lets shut it down
						retVal = (GeneralUtils.getTime() > this.fLastUpdateFinishTime + timeoutSizeInMS);
					} else {
						retVal = this.index.shouldTimeout(timeoutSizeInMS);
					}
				}
			} catch (Throwable e) {
				shutDown(exit_unknownError);
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception
		}
		return retVal;
	}

	/*
	Methods for starting index
	*/
	/**
	 *  Creates a brand new, empty index in the directory specified by IndexDirectory.
	 *  When the index is created, the file createindex.ot is deleted.
	 */
	protected void createEmptyIndex()
	throws RemoteException {
		Log.log.write("Creating an Empty Index in partition [" + this.partitionName + "].", 4);
		File dir = new File(getIndexDir());
		// Files are recorded before creation so that a failure can revert the directory.
		// File.listFiles returns null if the path is not a readable directory.
		File[] originalFiles = dir.listFiles();
		try {
			createTransactionManager(0, true);
			deleteStartFile("createindex.ot");
			// After a successful creation, the engine behaves as though it was started in read
			// mode.
			this.startMode = start_readIndex;
		} catch(RuntimeException e) {
			//on exception, references to the index are no longer valid.
			TransactionManagerImpl.release(this.tm);
			this.tm = null;
			//put back the original files of the index directory
			FileUtils.revert(originalFiles, dir, e);
			throw e;
		} catch(Error e) {
			//on exception, references to the index are no longer valid.
			TransactionManagerImpl.release(this.tm);
			this.tm = null;
			//put back the original files of the index directory
			FileUtils.revert(originalFiles, dir, e);
			throw e;
		}
	}

	/**
	 * Restores the partition by way of the Update Distributor.
	 * When the index is restored, the file restoreindex.ot is deleted.
	 */
	protected void restoreIndex() 
	throws RemoteException {
		Log.log.write("Adding new partition [" + this.partitionName +"].", 4);
		File dir = new File(getIndexDir());
		File[] originalFiles = dir.listFiles();
		try {
			RMIIndexEngineInterface  syncServer = null;
			// The Update Distributor restore call comes first. The restored index is loaded
			// afterwards, with no field definition file.
			syncServer = rmiUpDist.restorePartition(this.partitionName, this.serverName, this, new Date());
			createTransactionManager(1, false);
			//if there is another index engine to sync with, tell the Update Distributor
			//that the restored partition is ready
			if (syncServer != null) {
				Log.log.write("Performing sync with another index engine.", 4);		
				this.rmiUpDist.restoredPartitionReady(this.partitionName, this.serverName);
				Log.log.write("Sync process completed for restored index.", 4);		
			}
			deleteStartFile("restoreindex.ot");
			this.startMode = start_readIndex;
		} catch(RuntimeException e) {
			//on exception, references to the index are no longer valid.
			TransactionManagerImpl.release(this.tm);
			this.tm = null;
			//put back the original files of the index directory
			FileUtils.revert(originalFiles, dir, e);
			throw e;
		} catch(Error e) {
			//on exception, references to the index are no longer valid.
			TransactionManagerImpl.release(this.tm);
			this.tm = null;
			//put back the original files of the index directory
			FileUtils.revert(originalFiles, dir, e);
			throw e;
		}
	}

	/**
	 * Code common to all modes that open an index
	 * @param createMode
	 */
	protected void createTransactionManager(int createMode, boolean bLoadFieldDefinitionFile) {
		this.tm = TransactionManagerImpl.create(this.ini, this.ini.def, createMode, 3, bLoadFieldDefinitionFile);
	}

	/**
	 * @return The name of the index directory specified in an ini file.
	 */
	protected String getIndexDir() {
		return this.ini.def.getNonNullPath("IndexDirectory");
	}

	/**
	 *  Utility that deletes start files.
	 *  @param fileName The name of the file to be deleted, no path is needed. 
	 */
	protected void deleteStartFile(String fileName) {
		File startFile = new File(getIndexDir() + File.separator + fileName);
		//in case we couldn't delete the file, take another try
		int numtries=3;
		// The delete is tried up to three times, with a 245 ms sleep after each failure, so about
		// 735 ms at most. If the third try fails, that is not reported.
		while(numtries>0 && !FileUtils.deleteFile(startFile)) {
			GeneralUtils.sleep(245);
			numtries--;
		}
	}

	///////////////////////
	//////////////////////
	//////////////////////
	////
	// Remotely-callable methods
	////
	//////////////////////
	//////////////////////
	//////////////////////		

	/**
	 *  Gets the dumped copy of the global index
	 *
	 * @return	A byte stream representing the global index
	 */
	public byte[] getDumpedGlobal() throws RemoteException {
		SearchableIndex si = null;
		byte[] globalMetadata = null;
		try { //makes sure the code never crashes
			try {
				Log.log.write("getDumpedGlobal operation is started.", 4);
				si = this.tm.startSearch();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				si.dumpGlobal(out);
				globalMetadata = out.toByteArray();
			} catch (Throwable e) {
				Log.log.write("Exception in getDumpedGlobal", e, 1);
				shutDown(exit_unknownError);
			} finally {
				this.tm.endSearch(si);
			}
		} catch (Throwable e1) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
		Log.log.write("getDumpedGlobal operation is finished.", 4);
		return globalMetadata;
	}

	/**
	 * Registers a handle to an update distributor on this object.
	 * @param handle a reference to an update distributor.
	 */
	public int registerUpdateDistributor(RMIUpdateDistributorInterface handle)	throws RemoteException {
		try { //makes sure the code never crashes
			Log.log.write("Update Distributor re-connected.", 4);
			this.rmiUpDist = handle;
		} catch (Throwable e1) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
		return 0;
	}

	/**
	 * Tells the index engine to begin shutting down.
	 * @param restart
	 * @throws RemoteException
	 */
	public void shutDown(boolean restart) throws RemoteException {
		try { //makes sure the code never crashes
			// A restart request exits with code 24, which keeps the logs. A plain shutdown exits
			// with 151, which allows them to be overwritten.
			shutDown(restart ? exit_RMIrequestedShutDownWithRestart : exit_RMIrequestedShutDown);
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
	}

	/*
	 Shut down the index engine
	 */
	public void shutDown(int exitCode) {
		try { //makes sure the code never crashes
			// This is set first so the retry loops in getUpdateDistributorHandle and
			// doRegisterWithUpdateDistributor stop.
			this.fShutDown = true; //kill the other threads
			Log.log.write("IE process ending with error code: " + Integer.toString(exitCode), 0);			
			//stop the admin server
			this.base.stopAdminServer();
			//exit the process
			exit(exitCode);
		} catch (Throwable e) {
			// If shutdown itself fails, a requested code 0 becomes 132, so a failed shutdown never
			// reports success.
			if (exitCode == 0) {
				exitCode = exit_unknownError;
			}
			//This could occur if we have run out of memory or we get another unchecked exception.
			System.exit(exitCode);
		}
	} 

	public String getStatistics() {
		try { //makes sure the code never crashes
			String stats;
			int metadataUsage = -1;
			int contentUsage = -1;
			// Without a transaction manager, both usage figures are reported as -1.
			if (this.tm != null) { //we could end up restarting
				IndexPerfData pd = this.tm.getPerformanceData();
				metadataUsage = pd.getMetadataUsagePercentage();
				contentUsage = pd.getContentUsagePercentage();
			}
			stats =
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<stats>" +
				"<LIVELINK_" + this.serverName+ "_STATUS>" +
				"<upTimeSeconds>" + ((GeneralUtils.getTime() - this.serverStartTime)/1000) + "</upTimeSeconds>" +
				"<numberOfRequests>" + this.requestsProcessed + "</numberOfRequests>" +
				"</LIVELINK_" + this.serverName+ "_STATUS>" +
				"<MetadataUsagePercentage>" + metadataUsage + "</MetadataUsagePercentage>" +
				"<ContentUsagePercentage>" + contentUsage + "</ContentUsagePercentage>" +
				"</stats>";
			return stats;
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception	
			return null;
		}
	}

	/**
	 * Attempts to register the Index Server with a local RMI registry.  This
	 * method should not retry, but it will kill the server (via shutdown) if 
	 * it fails.
	 */
	public boolean registerWithRMIRegistry() {
		// Binding happens only after start sets the flag, once the index is initialized. Earlier
		// calls do nothing. The method always returns true.
		if (this.fAllowRMIRegistration) {
			try { //makes sure the code never crashes
				getRegistry();
				/*
				now bind the local static server object to the RMI registry
				*/
				try {
					// rebind replaces any existing binding under this server name.
					this.base.registry.rebind(this.serverName, this);
				} catch(AccessException e) {
					Log.log.write("Could not bind the IndexEngine RMI Server.", e, 2);
					shutDown(exit_RMIaccessException);
				} catch(java.rmi.RemoteException e) {
					Log.log.write("Could not start the IndexEngine RMI Server possibly due to port conflict.", e, 2);
					shutDown(exit_RMIportConflict);
				}
			} catch (Throwable e_) {
				System.exit(exit_unknownError); //make sure this never throws an exception		
			}
		}
		return true;
	}

	/**
	 * Gets a reference to the server's RMI registry.
	 * If this method throws an exception, it immediately shuts down the server.
	 */
	protected void getRegistry() {
		try {
			this.base.attachToRegistry();
		} catch(com.weldero.search.exceptions.SearchRuntimeException e) {
			Log.log.write("Could not get the RMI Registry.", 1);
			shutDown(exit_RMIregistryNotFound);
		}
	}

	/**
	 * Reloads this server's settings and reapplies any settings that could be
	 * different.
	 */
	public void reloadSettings() {
		try { //makes sure the code never crashes
			this.ini = this.ini.loadAgain();
			this.base.reloadSettings(this.ini, this.ini.def);
			this.base.recreateLog();
		} catch (Throwable e) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
	}

	/**
	 * Returns a version number.
	 */
	public String ping()
	throws java.rmi.RemoteException {
		/**
		 * Grid version update needs to be done to this version number
		 */
		String retVal = "10.0.1";
		return retVal;
	}


	/**
	 *  Starts a transaction.  This method is called by the update distributor
	 *  on the index engine, when it wants this index engine to start a transaction.
	 */
	public boolean startTransaction(boolean hasSearchAgentQueries)
	throws java.rmi.RemoteException {
		boolean retVal = false;
		ProblemGenerator.sProblemGenerator.generateProblem("com.weldero.search.grid.GenericProblemGenerator", "startIETransactionTwice", this);
		try { //makes sure the code never crashes
			try {
				Log.log.write(IndexEngineLogAnalyzer.transactionStartedString, 4);
				// Locks are always taken in this order: indexCreateDestroyTimoutLock, then
				// indexUpdateLock. endTransaction uses the same order. shouldTimeout takes only
				// the outer lock. Keep this order in any new code that needs both locks, or
				// threads can deadlock.
				synchronized (this.indexCreateDestroyTimoutLock) {
					synchronized (this.indexUpdateLock) {
						if (this.index != null) {
							//We can't start a transaction while another is running
							Log.log.write("Trying to performUpdate twice.", 0);
							//this is not safe to recover from
							shutDown(exit_transactionStartEndError_Restart);
						}	
						// If startUpdate returns null, the method returns false and no evaluator
						// is created.
						this.index = this.tm.startUpdate();
						if (this.index != null) {
							retVal = true;
							if (hasSearchAgentQueries) {
								// The evaluator exists only when the caller announced search-agent
								// queries. endTransaction runs agents only if it is non-null.
								this.fSAE = new SearchAgentEvaluator(true);
							}
						}
					}
				}
			}
			//we've got no memory left; so we need to do this before anything else
			catch (OutOfMemoryError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			}	
			catch (StackOverflowError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			} catch (Throwable e) {
				Log.log.write("Exception in startTransaction", e, 1);
				shutDown(exit_unknownError);
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
		return retVal;
	}

	/**
	 *  This method is provided to start a transaction from the testing code.
	 */
	public void startTransactionForTestingOnly() {
		Log.log.write("startTransactionForTestingOnly", 0);
		if (this.index == null) {
			Log.log.write("startTransactionForTestingOnly - calling startUpdate", 0);
			this.index = this.tm.startUpdate();
		}
	}

	/**
	 *  Ends a transaction.  This is called by the update distributor on the index
	 *  engine when it wants this index engine to end a transaction.
	 */
	public RMIIndexEngineInterface.EndTransactionResult endTransaction(boolean bCommit, byte[][] searchAgentQueryFileContents)
	throws java.rmi.RemoteException {
		RMIIndexEngineInterface.EndTransactionResult result = new RMIIndexEngineInterface.EndTransactionResult();
		try { //makes sure the code never crashes
			try {
				List[] searchAgentsResults = null;
				// This first block holds only the update lock. It runs the search agents against
				// the still-uncommitted index, before the commit decision in the second block.
				synchronized (this.indexUpdateLock) {
					if (this.index == null) {
						//If there was a failed atomic operation then there is nothing committed to be rolled back
					} else {
						//If we are about to commit and the search agents and SAE have been initialized then run the agents
						if (bCommit && (searchAgentQueryFileContents != null) && (this.fSAE != null)) {
							//Run the agents and return the results
							searchAgentsResults = new List[searchAgentQueryFileContents.length];
							result.searchAgentsResults = searchAgentsResults;
							for (int i=0; i< searchAgentQueryFileContents.length; i++) {
								byte[] x = searchAgentQueryFileContents[i];
								if (x != null && x.length != 0) {
									searchAgentsResults[i] = this.fSAE.execute(searchAgentQueryFileContents[i], this.index);
								}
							}
						}
					}
				}
				Log.log.write(IndexEngineLogAnalyzer.transactionString + " " + (bCommit ? IndexEngineLogAnalyzer.transactionCommittedString : IndexEngineLogAnalyzer.transactionRolledBackString), 4);
				synchronized (this.indexCreateDestroyTimoutLock) {
					synchronized (this.indexUpdateLock) {
						//If there was a failed atomic operation then there is nothing committed to be rolled back
						if (this.index != null) {
							ProblemGenerator.sProblemGenerator.generateProblem("com.weldero.search.grid.GenericProblemGenerator", "throwExceptionOnEndTransaction", this);
							result.perfData = this.index.getPerformanceData();
							// A rollback is never passed to endUpdate. Instead the process exits
							// with code 7, which keeps the logs because 7 is at most 127.
							if (bCommit)
							{
								this.tm.endUpdate(this.index, bCommit);
							}
							else
							{
								Log.log.write("shutting down with restart for transaction rollback", 3);
								shutDown(exit_restart);
							}
						}
						//method for monitoring process
						this.fLastUpdateFinishTime = GeneralUtils.getTime();
					}
				}	
			} catch (OutOfMemoryError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			} catch (StackOverflowError e) {
				Log.log.write(e, 0);
				shutDown(exit_IEoutOfMemory);
			} catch (Throwable e) {
				Log.log.write("Exception in endTransaction", e, 1);
				shutDown(exit_transactionStartEndError_Restart);
			} finally {
				// Index and evaluator are cleared on every path, so the next startTransaction does
				// not see a stale index and shut down with code 6.
				this.index = null;
				this.fSAE = null;
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
		return result;
	}

	/**
	 * Run a list of search agents against the data.
	 */
	public List[] runSearchAgents(final byte[][] searchAgentQueryFileContents)
	throws java.rmi.RemoteException {
		// A null input returns null. Unlike the other remote methods, exceptions here reach the
		// caller instead of ending the process.
		if (searchAgentQueryFileContents == null) {
			return null;
		}
		List[] result = null;
		synchronized (this.indexUpdateLock) {
			// Agents cannot run while a transaction holds the index, because the same fSAE field
			// is used by the transaction.
			if (this.index != null) {
				throw new SearchRuntimeException("Can't run search agents if already in a transaction.");
			}		

			SearchableIndex si = this.tm.startSearch();
			try {
				this.fSAE = new SearchAgentEvaluator(false);
				result = new List[searchAgentQueryFileContents.length];
				for (int i=0; i< searchAgentQueryFileContents.length; i++) {
					byte[] x = searchAgentQueryFileContents[i];
					if (x != null && x.length != 0) {
						result[i] = this.fSAE.execute(searchAgentQueryFileContents[i], si.getSearchable());
					}
				}				
			} finally {
				this.tm.endSearch(si);
				this.fSAE = null;
			}
		}
		return result;
	}	

	/**
	 *  Performs a global update.  This is called by the update distributor on
	 *  this index engine, when it wants this server to update the global portions
	 *  of the metadata index.
	 *
	 * @param info The update information that should be updated.
	 */
	public RMIIndexEngineInterface.GlobalResult performGlobalUpdate(UpdateData.GlobalUpdate info)
	throws java.rmi.RemoteException {
		try { //makes sure the code never crashes
			try {
				// A rejected update goes to the catch below, so any update sent to partition mode
				// 2 ends the process with 132.
				if (this.fPartitionMode == sPartition_mode_readonly) {
					throw new SearchRuntimeException("Can't do global update on a read only partition.");
				}

				int length = info.size();
				RMIIndexEngineInterface.GlobalResult gr = new RMIIndexEngineInterface.GlobalResult(length);

				/**
				 *  First get a lock on the update index.  This makes sure that we're in an
				 *  in an update transaction.
				 */
				synchronized (this.indexUpdateLock) {
					//If there was a failed atomic operation then there is nothing committed to be rolled back
					if (this.index == null) {
						throw new SearchRuntimeException("Trying to perform an update outside of a transaction.");
					}
					gr.perfData = this.index.getPerformanceData();
					gr.ieName = this.serverName;
					for (int i = 0; i < length; i++) {
						String externalObjectID = Index.convertToExternalID(info.id[i]);
						// Entries with null metadata are skipped, but their ownership is still
						// reported.
						if (info.metadata [i] != null) {
							UpdateRequest r = new UpdateRequest(this.index, externalObjectID, info.op[i], info.metadata[i], null, false);
							r.performUpdate(this);
						}
						// Ownership is checked after the update, so it reflects the update's
						// result.
						gr.objectIsMine[i] = this.index.containsObject(externalObjectID);
					}
				}
				return gr;
			} catch (Throwable e) {
				Log.log.write("Exception in performGlobalUpdate", e, 1);
				shutDown(exit_unknownError);
				return null;
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
			return null;
		}
	}

	/**
	 *  Performs a local update.  This is called by the update distributor on this
	 *  index engine, when it wants this server to update the local portions of the
	 *  metadata index, and update the content index.
	 */
	public void performLocalUpdate(int op, byte[] id, MetadataFieldValueList metadata, byte[] content)
	throws java.rmi.RemoteException {
		try { //makes sure the code never crashes
			try {
				if (this.fPartitionMode == sPartition_mode_readonly) {
					throw new SearchRuntimeException("Can't do local update on a read only partition.");
				}

				ProblemGenerator.sProblemGenerator.generateProblem("com.weldero.search.grid.GenericProblemGenerator", "tenSecondSleep", this);
				ProblemGenerator.sProblemGenerator.generateProblem("com.weldero.search.grid.GenericProblemGenerator", "throwException", this);

				/**
				 *  First get a lock on the update index.  This makes sure that we're
				 *  in an update transaction.
				 */
				synchronized (this.indexUpdateLock) {
					//If there was a failed atomic operation then there is nothing committed to be rolled back
					if (this.index == null) {
						throw new SearchRuntimeException("Trying to perform an update outside of a transaction.");
					}
					String externalObjectID = Index.convertToExternalID(id);
					// In partition mode 1, only objects already in the index may be updated; an
					// unknown ID is refused.
					if (this.fPartitionMode == sPartition_mode_noadd) {
						if (!this.index.containsObject(externalObjectID)) throw new SearchRuntimeException("Trying to add an object to a no add partition.");
					}
					UpdateRequest r = new UpdateRequest(this.index, externalObjectID, op, metadata, content, true);
					r.performUpdate(this);
					// The internal ID is looked up after the update, so a newly added object
					// already has one.
					if ((this.fSAE != null) && isSubjectToChangeAgents(op, id, metadata, content)) {
						this.fSAE.addInternalID(this.index.getMetadata().getInternalID(externalObjectID));
					}
				}

			} catch (Throwable e) {
				Log.log.write("Exception in performLocalUpdate", e, 1);
				shutDown(exit_unknownError);
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
	}


	/**
	 *  Small helper method for performLocalUpdate.
	 *  returns true if we need to search the search agent query
	 *  after doing this update.
	 */
	private boolean isSubjectToChangeAgents(int op, byte[] id, MetadataFieldValueList metadata, byte[] content) {
		boolean retVal = true;

		// An op 3 with no content and fewer than 3 metadata values does not trigger agents. For
		// example, 2 values give false and 3 values give true.
		if ((op == 3) && ((content == null) || (content.length == 0))) {
			if (metadata.size() < 3) {
				retVal = false;
			}
		}

		return retVal;
	}


	/**
	 * Forces a checkpoint to occur.  If no update is in progress, one is
	 * started for the checkpoint.
	 */
	public void forceCheckpoint() {
		// This reuses an open transaction, or opens its own. It commits only if the checkpoint
		// returned normally, and index is cleared even if endUpdate throws.
		synchronized (this.indexUpdateLock) {
			if (this.index != null) {
				this.index.forceCheckpoint();
			} else {
				boolean bCommit = false;
				this.index = this.tm.startUpdate();
				try {
					index.forceCheckpoint();
					bCommit = true;
				} finally {
					try {
						this.tm.endUpdate(this.index, bCommit);
					} finally {
						this.index = null;
					}
				}
			}
		}
	}

	/**
	 * Adds the given field definitions to the index.
	 */
	public void addFields(java.util.List regions) throws java.rmi.RemoteException {
		try { //makes sure the code never crashes
			boolean bCommit = false;
			UpdateableIndex ui = null;
			try {
				try {
					ui = this.tm.startUpdate();
					WriteThreadAssertor.enterWrite();
					Iterator iter = regions.iterator();
					while(iter.hasNext()) {
						ui.addField((FieldDefn)iter.next());
					}
					// The commit is requested only after every field has been added.
					bCommit = true;
				}
				//we've got no memory left; so we need to do this before anything else
				catch (OutOfMemoryError e) {
					Log.log.write(e, 0);
					shutDown(exit_IEoutOfMemory);
				}	
				catch (StackOverflowError e) {
					Log.log.write(e, 0);
					shutDown(exit_IEoutOfMemory);
				} catch (Throwable e) {
					Log.log.write("Exception in addFields", e, 1);
					shutDown(exit_unknownError);
				}
			} finally {
				this.tm.endUpdate(ui, bCommit);
				WriteThreadAssertor.leaveWrite();
			}
		} catch (Throwable e_) {
			System.exit(exit_unknownError); //make sure this never throws an exception		
		}
	}

	/**
	 *  getUpdateDistributorHandle gets a handle to the update distributor.
	 *  The method keeps trying until it gets the handle or the server shuts down.
	 */
	protected void getUpdateDistributorHandle() {
		// Only NotBoundException and RemoteException are retried. Access and URL errors end the
		// process, which sets fShutDown and stops this loop.
		while(!this.fShutDown) {
			try {
				Log.log.write("Looking up Update Distributor [" + rmiUpDistURL + "].", 5);
				this.rmiUpDist = (RMIUpdateDistributorInterface)Naming.lookup(this.rmiUpDistURL);
				//if lookup succeeded... return
				return;
			} catch (AccessException e) {
				Log.log.write("Security Policy file for server " + this.rmiUpDistURL + " does not permit RMI connections.", 1);
				shutDown(exit_RMIaccessException);
			} catch (MalformedURLException e) {
				Log.log.write("INI file contains invalid URL: " + this.rmiUpDistURL, 1);
				shutDown(exit_RMImalformedURL);
			} catch (NotBoundException e) {
				Log.log.write("Could not find the Update Distributor server.  Will sleep now and try again later.", 5);
			} catch (java.rmi.RemoteException e) {
				Log.log.write("Could not find the Update Distributor registry.  Will sleep now and try again later.", 5);
			}
			GeneralUtils.sleep(3000);
		}
	}

	protected void doRegisterWithUpdateDistributor() {
		//registers with the Update Distributor
		this.base.setServerState(state_ContactingUpdateDistributor);
		int printException = 0;

		while(!this.fShutDown) {
			try {
				Log.log.write("Registering with the Update Distributor", 5);
				// A non-zero reply from the Update Distributor ends the process with that same
				// code.
				int ret = this.rmiUpDist.registerIndexEngine("10.0.1", this.serverName, this.partitionName, this.fPartitionModeString, this);
				if (ret != 0)
					exit(ret);
				break;
			} catch (RemoteException e) {
				String msg = "Could not connect to the Update Distributor. Will try again later.";
				//print every 10th exception
				if (printException % 10 == 1) {	
					Log.log.write(msg, e, 5);
				} else {
					Log.log.write(msg, 5);
				}
			} catch (Throwable e) {
				String msg = "Could not connect to the Update Distributor! Will try again later.";
				//print every 10th exception
				if (printException % 10 == 1) {	
					Log.log.write(msg, e, 1);
				} else {
					Log.log.write(msg, 1);
				}
			}
			//something went wrong... try again in two seconds
			GeneralUtils.sleep(2000);
			getUpdateDistributorHandle();
			printException++;
		}

		Log.log.write("Connected to UpdateDistributor [" + this.rmiUpDistURL + "].", 0);
	}

	protected boolean doInitIndex() {
		this.base.setServerState(state_InitializingIEIndex);
		try {
			try {
				return initIndex();
			} catch (Exception e) {
				Log.log.write("Error initializing index", e);
				shutDown(exit_intializationError);
				return true;
			}
		}
		//lets catch Exceptions as well as Errors.
		catch(Throwable e) {
			Log.log.write("Error initializing index", e);
			System.exit(exit_unknownError);
			return true;
		}
	}

	/**
	 *  start Index Engine
	 */
	public void start()
	throws RemoteException, MalformedURLException, IOException, InterruptedException {

		Log.log.write(IndexEngineLogAnalyzer.indexEngineString + " [" + this.serverName + "] " + IndexEngineLogAnalyzer.startedString + " for partition: [" + this.partitionName + "].", 4);
		this.base.setServerState(state_Initial);
		/**
		 * start admin server so getServerState calls are possible
		 */
		this.base.startAdminServer(this, 50);
		this.base.registry = null;
		getRegistry();
		this.base.setServerState(state_LookingForUpdateDistributor);

		getUpdateDistributorHandle();

		// A read-only partition registers with the Update Distributor before any index work. The
		// index is initialized only when convertReadOnlyIndex is called.
		if (this.fPartitionMode == sPartition_mode_readonly) {
			doRegisterWithUpdateDistributor();
			this.base.setServerState(state_WaitingToConvertIndex);
			Log.log.write("Waiting for convertReadOnlyIndex call.", 4);
			// A read-only partition never initializes its index here and never becomes
			// operational. This thread blocks until convertReadOnlyIndex stores a status and calls
			// notify. The -1 check skips the wait when the conversion has already finished, so a
			// notify sent before this point is not lost.
			synchronized (this) {
				if (this.fConvertionFinished == -1) {
					//wait for convertReadOnlyIndex call to finish.
					this.wait();
				}				
			}
			//wait two seconds before shutting down
			GeneralUtils.sleep(2000);
			//shut down with the status of the conversion
			shutDown(this.fConvertionFinished);
			return;
		}

		boolean registerWithUpdateDistributor = doInitIndex();
		// The flag is set just before binding, so the engine is reachable by name only after
		// doInitIndex. RMI binding also precedes Update Distributor registration.
		this.fAllowRMIRegistration = true;
		registerWithRMIRegistry();
		if (registerWithUpdateDistributor) {
			doRegisterWithUpdateDistributor();
		}
		/**
		 * We are now in the response loop.  Set our status to be
		 * operational.
		 */
		this.base.setServerStateToOperational();
	}


	public synchronized void convertReadOnlyIndex() {
		if (this.fPartitionMode != sPartition_mode_readonly) {
			throw new SearchRuntimeException("Error: covertReadOnlyIndex was called on a non-readonly partition.");
		}

		// The status starts at 132, so any throwable from doInitIndex leaves a non-zero status for
		// the thread waiting in start.
		int status = 132;
		try {
			Log.log.write("Starting convertReadOnlyIndex call.", 4);
			doInitIndex();
			Log.log.write("Finished convertReadOnlyIndex call.", 4);
			status = 0;
		} catch (Throwable e) {
			Log.log.write(e);
		} finally {
			synchronized (this) {
				this.fConvertionFinished = status;
				this.notify();
			}			
		}
	}

	/**
	 * Returns the current server state as defined in GridStates.
	 * @return
	 */
	public int getServerState() {
		try { //makes sure the code never crashes
			return this.base.getServerState();
		} catch (Throwable e) {
			System.exit(exit_unknownError); //make sure this never throws an exception			
			return 0;
		}
	}


	/**
	 *  Logs the exit code, closes the log and exits the process.
	 */
	public static void exit(int code) {
		//these go in log files
		if (code == 0) {
			Log.log.write("Index Engine exiting.", 4);
		} else {
			Log.log.write("Index Engine exiting with error code " + code, 2);
		}

		// The log is closed with the overwrite decision for this code before the process exits.
		Log.log.close(allowLogFilesToBeOverwritten(code));
		System.exit(code);
	}

	/**
	 * Utility method to test if an error code is recoverable.
	 * If it is then we can allow the old log file to be overwritten.
	 */
	public static boolean allowLogFilesToBeOverwritten(int exitcode) {
		// Exit code 0 and codes above 127 allow the old log files to be overwritten; codes 1 to
		// 127 keep them. For example, 132 and 151 return true, while 24, 7 and 6 return false.
		return (exitcode == 0) ||
		(exitcode > 127);
	}

	//////////////////////
	////
	// Main
	////
	//////////////////////

	public static IndexEngine ie;
	/**
	 *
	 * command line arguments passed
	 */
	public static void main(String[] args) {
		GeneralUtils.checkJavaVersion();
		try {
			try {
				ArgumentUtil autil = new ArgumentUtil(usageArgs);
				autil.storeArgs(args);
				String iniFileName = autil.getStringArg("inifile", null);
				String serverName = autil.getStringArg("indexengine", null);
				String iniSection = "IndexEngine_"+serverName;

				//random startup delay of up to one second
				GeneralUtils.sleep(new Random(System.currentTimeMillis()).nextInt(1000));

				/**
				 *  Create the index engine server.
				 */

				Ini ini = new Ini(iniFileName, iniSection);
				GridProcessBase base = new GridProcessBase();
				base.loadLogSettings(ini.def);
				base.createLog();
				GeneralUtils.logCommandLine(IndexEngine.class.getName(), args);
				String indexDir = ini.def.getNonNullPath("IndexDirectory");
				java.io.File createIndexFile = new java.io.File(indexDir + File.separator + "createindex.ot");
				java.io.File restoreIndexFile = new java.io.File(indexDir + File.separator + "restoreindex.ot");
				int startMode = IndexEngine.start_readIndex;
				if (createIndexFile.exists()) {
					startMode = IndexEngine.start_newIndex;
				}
				// This is checked after createindex.ot, so when both start files exist the restore
				// mode wins.
				if (restoreIndexFile.exists()) {
					startMode = IndexEngine.start_restoreIndex;
				}
				ie = new IndexEngine(ini, serverName, startMode,
					ini.getSectionOrException(iniSection).getNonZeroPositiveInteger("RMIServerPort"),
					base);
				ie.start();
				//at this point, the start method returns.   
				//Anything keeping the VM alive runs as a thread. 
				//This method returns, signifying the end of the main thread.
			} catch (InvalidArgumentsException e) {
				System.out.println("Invalid parameters passed to Index Engine at startup.");
				System.out.println("Correct usage: " + usageArgs);
				IndexEngine.exit(exit_invalidParameters);
			} catch (SearchRuntimeException.IndexAlreadyLocked e) {
				Log.log.write(e, 1);
				IndexEngine.exit(exit_secondIndexEngine);			
			} catch (BindException e) {			
				Log.log.write(e, 1);
				IndexEngine.exit(exit_portInUse);			
			} catch(Throwable t) {
				Log.log.write(t, 1);
				IndexEngine.exit(exit_intializationError);
			}
		} catch (Throwable t) {
			// This is reached if logging itself fails; the process then exits with 132.
			IndexEngine.exit(exit_unknownError);
		}
	}
}
