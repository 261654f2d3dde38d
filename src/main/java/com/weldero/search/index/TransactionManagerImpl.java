/*
 * Runs one index process as a single shared instance: the static create and release methods build
 * and tear it down, and the constructor starts background threads chosen by the mode. Reader modes
 * can poll disk for updates on a timer. Writer modes take an exclusive lock file, may force a dump
 * at start, and in full writer mode run head and tail merge threads, a file cleanup thread and an
 * inactivity dump thread. Searches hold the shared ReadWriteGate as readers and updates hold it as
 * writers, so startSearch/endSearch and startUpdate/endUpdate must be called in pairs. A merge
 * picks candidates under a reader hold, builds the new sub index with no gate held, then commits
 * under a writer hold.
 */
package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.ProblemGenerator;
import com.weldero.search.index.content.subindex.MergeSubIndexIteratorIterator;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.index.content.subindex.SubIndexMaker;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.util.ReadWriteGate;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.CommonReturnCodes;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.TimedExecuteThread;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Iterator;

public class TransactionManagerImpl implements TransactionManager,IndexConstants,CommonReturnCodes
{
	//////////////////////////////////////////////////////////////////////////
	/// class members
	//////////////////////////////////////////////////////////////////////////
	public static final int TM_Reader = 1;
	public static final int TM_ReaderWithoutUpdatePolling = 2;
	public static final int TM_Writer = 3;
	public static final int TM_WriterWithoutMergeCleanup = 4;

	/**
	 * True for both writer modes. The Index constructor and create use this same test to decide
	 * whether field types are imported and the index is opened for writing.
	 */
	public static boolean isWriter(int tm_mode)
	{
		return (tm_mode == TM_Writer) || (tm_mode == TM_WriterWithoutMergeCleanup);
	}

	/// Ensure only one transaction manager is created.
	private static TransactionManagerImpl fTM = null;
	/**
	 * Later calls return the existing instance and ignore all their arguments. The directory
	 * listing is taken before construction so that, if importing field types throws, the files can
	 * be reverted to that snapshot. In that case the instance is released and cleared, and the
	 * original exception is rethrown. The import runs inside a normal startUpdate/endUpdate pair,
	 * so it commits or reloads like any other update.
	 */
	public synchronized static TransactionManager create(Ini ini, IniSection section, int createMethod, int tm_mode, boolean bLoadFieldDefinitionFile)
	{
		if (fTM != null) {
			return fTM;
		}

		File dir = new File (section.getNonNullPath("IndexDirectory"));
		File[] originalFiles = dir.listFiles();
		Throwable t = null;

		fTM = new TransactionManagerImpl(ini, section, createMethod, tm_mode);
		if (isWriter(tm_mode)) {
			boolean bCommit = true;
			UpdateableIndex ui = fTM.startUpdate();
			try {
				WriteThreadAssertor.enterWrite();
				if (bLoadFieldDefinitionFile) {
					ImportFieldTypes.importFieldTypes(
							fTM.DFSection.getNonNullPath("FieldDefinitionFile"), ui);
				} else {
					ImportFieldTypes.importNewFieldTypes(
							fTM.DFSection.getNonNullPath("FieldDefinitionFile"), ui);
				}
			} catch (RuntimeException e) {
				bCommit = false;
				t = e;
				throw e;
			} catch (Error e) {
				bCommit = false;
				t = e;
				throw e;
			} finally {
				fTM.endUpdate(ui, bCommit);
				WriteThreadAssertor.leaveWrite();
				if (!bCommit) {
					release(fTM);
					fTM = null;
					FileUtils.revert(originalFiles, dir, t);
				}
			}
		}
		return fTM;
	}

	/**
	 * Only the instance that create returned may be released; any other instance throws. The
	 * shared reference is cleared in finally, so a failing end() still lets a later create build a
	 * fresh instance.
	 */
	public synchronized static void release(TransactionManager tm_in)
	{
		if (tm_in == null) {
			return;
		}

		if (fTM != tm_in) {
			throw new SearchRuntimeException("Releasing wrong TransactionManager.");
		}

		try {
			fTM.end();
		} finally {
			fTM = null;
		}
	}


	//////////////////////////////////////////////////////////////////////////
	/// class inner classes
	//////////////////////////////////////////////////////////////////////////
	private abstract class SearchTimedExecuteThread extends TimedExecuteThread
	{
		public SearchTimedExecuteThread(String name, long intervalMS)
		{
			super(name, intervalMS);
		}

		/**
		 * Returning false keeps the timer running. A SearchRuntimeException that is not keepGoing
		 * stops the whole process with this thread's fExitCode. Any other throwable only ends this
		 * thread.
		 */
		protected boolean handleThrowableAndEnd(Throwable e)
		{
			Log.log.write("Exception in " + getName(), e);
			if (e instanceof SearchRuntimeException) {
				if (((SearchRuntimeException) e).keepGoing()) {
					return false; // don't end
				} else {
					Log.log.write("Thread " + getName() + " is shutting down this process.", 1);
					Log.log.sync();
					System.exit(fExitCode);
				}
			}
			return true; // end
		}
	}

	/**
	 * Only TM_Reader mode starts this thread. The interval defaults to 10 seconds, that is 10000
	 * ms.
	 */
	private class UpdatePollingThread extends TimedExecuteThread
	{
		static final int secondsToSleep = 10;

		public UpdatePollingThread()
		{
			super("UpdatePollingThread",
					DFSection.getLongValue("UpdatePollIntervalInMS", 1000 * secondsToSleep));
			// Both exits in this class use this code, because a failed update leaves the in-memory
			// index unreliable.
			fExitCode = exit_restart;
		}

		protected void doWork()
		{
			// Lets a configured problem generator inject a failure here.
			ProblemGenerator.sProblemGenerator.generateProblem(
				"com.weldero.search.grid.GenericProblemGenerator", 
				"throwExceptionInUpdatePollingThread",this);
			// Takes the writer gate once per batch until the index reports that nothing is left.
			readUpdatesFromDisk();
		}
		
		/**
		 * Every throwable, whether keepGoing or not, stops the process here, unlike
		 * SearchTimedExecuteThread.
		 */
		protected boolean handleThrowableAndEnd(Throwable e)
		{
			Log.log.write(e, 1);
			Log.log.write("Exception during update means index is in an unreliable state. Shutting down this process for restart.", 1);
			Log.log.sync();
			System.exit(fExitCode);
			return true; // end
		}

		/**
		 * Reaching the end of this thread is treated as an error and also stops the process.
		 */
		protected void isEnding()
		{
			Log.log.write("UpdatePollingThread is ending, but it should never do that.", 0);
			System.exit(exit_unknownError);
		}
		
	}
	
	/**
	 * Two instances run, a head thread and a tail thread. The tail thread only starts a merge
	 * while the head thread reports that it is merging. The fixed arrays below are reused as the
	 * bag's storage on every pass, one slot per configured sub index, up to 512.
	 */
	private class MergeThread extends SearchTimedExecuteThread
	{
		private MergeSubIndexIteratorIterator fMergeIterator,fMergeIteratorVerify;
		private SubIndexMaker fSubIndexMaker;
		public String[] fMergingIndexes;
		/**
		 * Written by populateBag: size, modification time, name and migrated flag per sub index. A
		 * size of -1 marks a sub index this thread did not lock.
		 */
		private long[] fMergeSizes = new long[512];
		private long[] fMergeModifiedTime = new long[512];
		private String[] fMergeIndexNames = new String[512];
		private boolean[] fBMigratedIndex = new boolean[512];
		/**
		 * Lower sizes are passed to candidate selection after a failed merge. The value goes back
		 * to Long.MAX_VALUE after five commits or after a day with no merge.
		 */
		private long fLockoutSize = Long.MAX_VALUE;
		private Bag bag = new Bag();
		private int mergeCount;
		private long lastMergeTime;
		private boolean tail;

		// Flag to indicate whether currently merging
		private boolean doingMerge = false;

		// used to record sub index that merge merges into so that it isn't used again for later merge
		private String fNewMergeSubIndexNumber = null;

		/**
		 * The merge attempt interval defaults to 10000 ms.
		 */
		public MergeThread(boolean isTail)
		{
			super(isTail ? "TailMergeThread" : "MergeThread",
							DFSection.getLongValue("AttemptMergeIntervalInMS",
											10000L));
			tail = isTail;
			Log.log.write(tail ? "Created Tail MergeThread" : "Created Head MergeThread", 4);
		}

		protected void doWork()
		{
			if (DFSection.getBoolean("WantMerges",true))
			{
				doMerges();
			}
		}

		/**
		 * return true if the thread is currently merging
		 * @return whether a merge is in progress
		 */
		protected boolean isMerging()
		{
			return doingMerge;
		}

		/**
		 * Set whether or not this thread is merging
		 * @param merge the new merging state
		 */
		protected void setMerging(boolean merge)
		{
			doingMerge = merge;
		}

		/**
		 * Skips -1 entries, because those were never locked by this thread in populateBag.
		 */
		private void unlockSubIndexesInBag()
		{
			for (int i = 0; i < bag.numberOfSubIndexes; ++i) {
				if (bag.sizes[i] != -1) {
					index.unlockMergeSubIndexNumber(bag.indexNames[i]);
				}
			}
		}

		/**
		 * Releases only the candidate range, startCandidate up to startCandidate + length, which
		 * commitMerge and failMerge call once the merge ends.
		 */
		private void unlockMergedSubIndexes() {
			for (int i = bag.candidateStart; i < bag.candidateStart + bag.candidateLength; i++) {
				index.unlockMergeSubIndexNumber(bag.indexNames[i]);
			}
		}

		/**
		 * Called before the long merge build so that sub indexes outside the candidate range
		 * become free for the other merge thread. The candidate range stays locked until commit or
		 * failure.
		 */
		private void unlockNotMergingSubIndexes()
		{
			for (int i = 0; i < bag.candidateStart; ++i) {
				if (bag.sizes[i] != -1) {
					index.unlockMergeSubIndexNumber(bag.indexNames[i]);
				}
			}
			for (int i = bag.candidateStart + bag.candidateLength; 
										i < bag.numberOfSubIndexes; ++i)
			{
				if (bag.sizes[i] != -1) {
					index.unlockMergeSubIndexNumber(bag.indexNames[i]);
				}
			}
		}

		/**
		 * Loops until startMerge finds nothing to do. Picking candidates needs only a reader hold,
		 * and building the merged index holds no gate, so searches and updates keep running during
		 * the build. Only commitMerge takes the writer gate. After a failure the loop tries again
		 * at once, using the lockout size that failMerge set.
		 */
		protected void doMerges()
		{
			boolean bIsMerging;
			while (true)
			{

				bIsMerging = false;
				rwGate.startReader();
				try
				{
					bIsMerging = startMerge(index.getVerifyIndexing());
				}
				finally
				{
					rwGate.endReader();
				}
				if (!bIsMerging)
				{
					return;
				}

				try
				{
					doingMerge = true;
					doMerge();
				}
				catch (Throwable e)
				{
					Log.log.write("Merge Failed", e, 2);
					failMerge();
					doingMerge = false;
					continue;
				}

				rwGate.startWriter();
				try
				{
					commitMerge();
				}
				finally
				{
					rwGate.endWriter();
					// Make sure doingMerge is only turned off when writer lock has been
					// correctly obtained and released - else the tail merge may
					// see a merge in progress before head merge has had a chance
					// to commit its data
					doingMerge = false;
				}
			}
		}

		/**
		 * check to see if the thread can start running
		 */
		protected boolean canThreadRun()
		{
			// The tail thread reads the outer mergeThread field, so it depends on whichever head
			// thread is currently stored there.
			return !tail || mergeThread.isMerging();
		}

		/**
		 * Returns true only after the merge iterator is built and a new sub index number is
		 * reserved. On each false return after populateBag, the locks taken in the bag are
		 * released first.
		 */
		protected boolean startMerge(int verifyIndexing)
		{
			if (fMergeIterator != null)
			{
				throw new SearchRuntimeException("Merging in Progress, this should be impossible since there is only one iterator in each merge thread.");
			}

			if (!canThreadRun())
			{
				return false;
			}

			//Determine whether there are sufficient numbers of subindexes
			//on which to perform a tail merge
			if (tail && index.getConfigNumberOfSubIndexes() < index.getTailMergeMinimumNumberOfSubIndexes())
			{
				return false;
			}

			if (!getMergeCandidates())
			{
				unlockSubIndexesInBag();
				return false;
			}

			// Candidates chosen for the "OldIndex" reason are left to the head thread.
			if (tail && bag.reason.equals("OldIndex"))
			{
				unlockSubIndexesInBag();
				return false;
			}

			DeleteMask dm;
			// With verifyIndexing equal to 3, a copy of the delete mask is used and a second
			// iterator is built over the same candidates and passed to makeIndex.
			if (verifyIndexing == 3)
			{
				dm = index.fMetadata.getCopyOfDeleteMask();
			}
			else
			{
				dm = index.fMetadata.getDeleteMask();
			}

			fMergeIterator = index.getMergeIterator(bag.candidateStart, bag.candidateLength, dm);
			if (verifyIndexing == 3)
			{
				fMergeIteratorVerify = index.getMergeIterator(bag.candidateStart, bag.candidateLength, dm);
			}
			else
			{
				fMergeIteratorVerify = null;
			}

			//pull the list of merging subindexes out of the bag
			fMergingIndexes = new String[bag.candidateLength];
			// Copies the names in the range startCandidate up to startCandidate + length, in
			// order.
			for (int i = 0; i < bag.candidateLength; i ++) {
				fMergingIndexes[i] = bag.indexNames[bag.candidateStart + i];
			}

			// reserve a Merge sub index number so that nothing else uses it.
			fNewMergeSubIndexNumber = index.lockNewSubIndexNumber();

			return true;
		}

		protected void doMerge()
		{
			try
			{
				// The iterator is closed and cleared in finally whether or not makeIndex succeeds,
				// which keeps the invariant that startMerge checks.
				unlockNotMergingSubIndexes();
				fSubIndexMaker = index.makeIndex(
								fNewMergeSubIndexNumber,
								IndexEngineLogAnalyzer.mergeString,
								"IndexMaker",
								fMergeIterator,
								fMergingIndexes,
								bag.reason,
								fMergeIteratorVerify);
			}
			finally
			{
				fMergeIterator.done();
				fMergeIterator = null;
			}
		}

		/**
		 * Example: after a failure mergeCount is 5, so the fifth later commit brings it to 0 and
		 * clears the lockout. The merged sub indexes are unlocked and the reserved number is freed
		 * even when index.commitMerge throws.
		 */
		protected synchronized void commitMerge()
		{
			lastMergeTime = (new Date()).getTime();
			if (mergeCount > 0)
			{
				if (--mergeCount == 0)
				{
					fLockoutSize = Long.MAX_VALUE;
				}
			}
			try
			{
				index.commitMerge(fSubIndexMaker);
			}
			finally
			{
				unlockMergedSubIndexes();
				cleanupMergeVariables();
			}
		}

		private void cleanupMergeVariables()
		{
			fMergingIndexes = null;
			fSubIndexMaker = null;
			index.unlockSubIndexNumber(fNewMergeSubIndexNumber);
			fNewMergeSubIndexNumber = null;
		}

		/**
		 * Example: if the failed candidates total 300 MB, then until the lockout clears, candidate
		 * selection receives 300 MB as lockOutSize.
		 */
		protected void failMerge()
		{
			mergeCount = 5;
			fLockoutSize = bag.candidateCombinedSize;
			unlockMergedSubIndexes();
			cleanupMergeVariables();
		}

		protected boolean getMergeCandidates()
		{
			populateBag();
			return Index.getMergeCandidates(bag);
		}

		/**
		 * Synchronizing on index stops the head and tail threads from filling bags and locking sub
		 * indexes at the same time. Each sub index is marked -1 when the other thread is merging
		 * it or when it cannot be locked; otherwise it keeps its locked size and modification
		 * time.
		 */
		protected void populateBag()
		{
			synchronized (index)			// only one thread fills its bag and locks
											// sub indexes at a time
			{
				bag.sizes = fMergeSizes;
				bag.modTime = fMergeModifiedTime;
				bag.indexNames = fMergeIndexNames;
				bag.bMigratedIndex = fBMigratedIndex;
				bag.desiredMaximumNumberOfSubIndexes = index.getDesiredMaximumNumberOfSubIndexes();
				int i = 0;
				SubIndexCommonInfo sici;
				Iterator it = index.getConfigSubIndexIterator();
				while (it.hasNext())
				{
					sici = (SubIndexCommonInfo) it.next();
					if (index.isMergingSubIndexNumber(sici.subIndexName))
					{
						// don't merge candidates which are being merged by the other thread
						bag.modTime[i] = -1;
						bag.sizes[i] = -1;
					}
					else if (index.lockMergeSubIndexNumber(sici.subIndexName))
					{
						// got reference to sub index number
						File tempFile = new File(
							sici.indexDir + sici.fs + sici.subIndexName);
						// The modification time comes from the sub index's path on disk: indexDir,
						// separator and sub index name.
						bag.modTime[i] = tempFile.lastModified();
						bag.sizes[i] = sici.subIndexSize;
					}
					else
					{
						// don't merge indexes that could not be locked
						bag.modTime[i] = -1;
						bag.sizes[i] = -1;
					}
					bag.indexNames[i] = sici.subIndexName;
					bag.bMigratedIndex[i] = sici.bMigratedIndex;
					++i;
				}
				bag.compactEveryNDays = index.getCompactEveryNDays();
				bag.neighbouringIndexRatio = index.getNeighbouringIndexRatio();
				bag.numberOfSubIndexes = i;
				// 86400000 ms is 24 hours, so a lockout left by a failed merge never lasts past a
				// day without merges.
				if ((new Date()).getTime() - lastMergeTime > 86400000L)
				{
					fLockoutSize = Long.MAX_VALUE;
				}
				bag.lockOutSize = fLockoutSize;
				bag.currentContentSizeInMBytes = index.getCurrentContentSizeInMBytes();
				bag.maxContentSizeInMBytes = index.getMaxContentSizeInMBytes();
				// Converts MB to bytes. For example, 64 << 20 gives 67108864. The cast to long
				// happens before the shift, so large caps do not overflow int.
				bag.subIndexCapSizeInBytes = (long) index.getSubIndexCapSizeInMBytes() << 20;
			}
		}
	}
	
	/**
	 * The cleanup interval defaults to 600000 ms, which is 10 minutes.
	 */
	private class CleanupThread extends SearchTimedExecuteThread
	{
		public CleanupThread()
		{
			super("CleanupThread", DFSection.getLongValue("FileCleanupIntervalInMS",
											600000L));
		}
		
		protected void doWork()
		{
			doCleanupWork(true);
		}
	}
	
	/**
	 * Checks ten times per inactivity period. With the default of 3600000 ms, it checks every
	 * 360000 ms and dumps once an hour has passed with no activity.
	 */
	private class DumpOnInactiveThread extends SearchTimedExecuteThread
	{
		long fMinIntervalInMS;
		
		public DumpOnInactiveThread()
		{
			super("DumpOnInactiveThread", -1);
			fMinIntervalInMS = DFSection.getLongValue("DumpOnInactiveIntervalInMS", 3600000);
			intervalMS = fMinIntervalInMS/10;
		}
		
		protected void doWork()
		{
			doDumpOnInactiveWork(fMinIntervalInMS);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	/// class instance members
	//////////////////////////////////////////////////////////////////////////
	private boolean fAllowUpdateThrottling = false;
	/**
	 * The gate shared by searches, updates, polling, merges and cleanup.
	 */
	protected ReadWriteGate rwGate;
	public Index index;
	protected UpdatePollingThread updatePollingThread;
	protected MergeThread mergeThread;
	protected MergeThread tailMergeThread;
	protected CleanupThread cleanupThread;
	protected DumpOnInactiveThread dumpOnInactiveThread;
	protected IniSection DFSection;
	protected IniSection partSection;
	protected int fTM_Mode;
	protected File lockFile;
	protected FileChannel lockFileChannel;
	protected FileLock indexFileLock;
	
	/**
	 * Set by every start and end of a search or update. doDumpOnInactiveWork compares the current
	 * time against it.
	 */
	protected long fLastActivity;
	
	/**
	 * A count of index files in the directory that throttles updates. A value of 0 or less turns
	 * throttling off.
	 */
	private int fAllowedNumConfigs;
	
	/**
	 * Unknown modes throw after the Index has been created. TM_Writer starts all background
	 * threads. TM_WriterWithoutMergeCleanup starts none, so merges then run only through doMerges.
	 */
	private TransactionManagerImpl(Ini ini, IniSection section, int createMethod, int tm_mode)
	{
		Log.log.write("Creating TransactionManager", 4);
		
		fLastActivity = GeneralUtils.getTime();
		
		rwGate = ReadWriteGate.getReadWriteGate();
		index = new Index(ini, section,
											createMethod, tm_mode == TM_WriterWithoutMergeCleanup || tm_mode == TM_Writer);

		DFSection = ini.getSectionOrException("DataFlow_" + section.getNonNullString("DataFlow"));
		partSection = ini.getSectionOrException("Partition_" + section.getNonNullString("PartitionName"));
		fAllowedNumConfigs = partSection.getIntegerValue("AllowedNumConfigs", 200);
		fAllowUpdateThrottling = (fAllowedNumConfigs > 0);
		fTM_Mode = tm_mode;
		switch (tm_mode)
		{
			case TM_Reader:
				updatePollingThread = new UpdatePollingThread();
				updatePollingThread.start();
				break;
			case TM_ReaderWithoutUpdatePolling:
				break;
			case TM_Writer:
				createLockFile ();
				doForceDumpAndLoadFromMeta();
				startMergeCleanupThreads();
				break;
			case TM_WriterWithoutMergeCleanup:
				createLockFile ();
				doForceDumpAndLoadFromMeta();
				break;
			default:
				throw new SearchRuntimeException ("Unknown TM mode " + tm_mode);
		}
	}
	
	private void createLockFile ()
	{
		lockFile = new File (index.getIndexDirectory() + File.separator + "index.lck");
		try
		{
			lockFile.createNewFile();
			lockFileChannel = new RandomAccessFile (lockFile, "rw").getChannel();
			// tryLock returns null when another process holds the lock, which leads to
			// IndexAlreadyLocked. On both failure paths the channel is closed before throwing.
			indexFileLock = lockFileChannel.tryLock ();
		}
		catch (IOException e)
		{
			closeLockFileChannelQuietly();
			throw new SearchRuntimeException (e);
		}
		if (indexFileLock == null)
		{
			closeLockFileChannelQuietly();
			throw new SearchRuntimeException.IndexAlreadyLocked();
		}
	}
	
	private void closeLockFileChannelQuietly()
	{
		if (lockFileChannel != null)
		{
			try
			{
				lockFileChannel.close();
			}
			catch (IOException e)
			{
				Log.log.write("Unable to close index lock file channel", e, 3);
			}
			lockFileChannel = null;
		}
	}
	
	/**
	 * A dump is forced when DumpToDiskOnStart is set or when the partition mode is NoAdd.
	 */
	private void doForceDumpAndLoadFromMeta()
	{
		if (DFSection.getBoolean("DumpToDiskOnStart", false)
					|| partSection.getString("PartitionMode", "ReadWrite").equals("NoAdd"))
		{
			index.forceDumpToDisk();
			index.commitUpdate("forced dump to disk on startup");
		}
	}
	
	private void startMergeCleanupThreads()
	{
		// Runs one cleanup pass in this thread, passing false because no update threads are
		// running yet, before any merge thread starts.
		doCleanupWork(false);
		
		mergeThread = new MergeThread(false);
		mergeThread.start();
		tailMergeThread = new MergeThread(true);
		tailMergeThread.start();
		
		cleanupThread = new CleanupThread();
		cleanupThread.start();
		
		dumpOnInactiveThread = new DumpOnInactiveThread();
		dumpOnInactiveThread.start();
	}
	
	public void reloadSettings(Ini ini, IniSection section)
	{
		index.reloadSettings(ini, section);
	}

	/**
	 * Stops the gate first, then every background thread, then the Index. The file lock is
	 * released, the channel closed and the lock file deleted last, and any failure there throws.
	 */
	protected void end()
	{
		Log.log.write("Ending TransactionManager", 4);

		rwGate.end();
		rwGate = null;

		if (updatePollingThread != null)
		{
			updatePollingThread.doStopCleanly();
			updatePollingThread = null;
		}
		if (mergeThread != null)
		{
			mergeThread.doStopCleanly();
			mergeThread = null;
		}
		if (tailMergeThread != null)
		{
			tailMergeThread.doStopCleanly();
			tailMergeThread = null;
		}
		if (cleanupThread != null)
		{
			cleanupThread.doStopCleanly();
			cleanupThread = null;
		}
		if (dumpOnInactiveThread != null)
		{
			dumpOnInactiveThread.doStopCleanly();
			dumpOnInactiveThread = null;
		}
		
		index.done();
		index = null;
		
		if (indexFileLock != null)
		{
			try
			{
				indexFileLock.release ();
			}
			catch (IOException e)
			{
				throw new SearchRuntimeException ("Unable to release index lock file", e);
			}
			indexFileLock = null;
		}
		if (lockFileChannel != null)
		{
			try
			{
				lockFileChannel.close ();
			}
			catch (IOException e)
			{
				throw new SearchRuntimeException ("Unable to release index lock file channel", e);
			}
			lockFileChannel = null;
		}
		if (lockFile != null)
		{
			if (!lockFile.delete ())
			{
				throw new SearchRuntimeException ("Unable to delete lock file " + lockFile.getAbsolutePath ());
			}
			lockFile = null;
		}
	}

	/**
	 * Each call takes a reader hold that only endSearch releases. The hold blocks writers,
	 * including merge commits and update polling, until then.
	 */
	public SearchableIndex startSearch()
	{
		if (fTM != this)
		{
			throw new SearchRuntimeException("TransactionManager already released.");
		}
		Log.log.write("Search starting : " + rwGate.getState(), 4);
		rwGate.startReader();
		fLastActivity = GeneralUtils.getTime();
		return new SearchableIndexImpl(index);
	}
	
	public void endSearch(SearchableIndex si_in)
	{
		if (fTM != this)
		{
			throw new SearchRuntimeException("TransactionManager already released.");
		}
		rwGate.endReader();
		Log.log.write("Search finished : " + rwGate.getState(), 4);
		fLastActivity = GeneralUtils.getTime();
	}

	/**
	 * Returns null when updates are throttled or when no index exists; callers must check before
	 * calling endUpdate. A non-null result holds the writer gate until endUpdate.
	 */
	public UpdateableIndex startUpdate()
	{
	UpdateableIndex retVal = null;
		
		if (fTM != this)
		{
			throw new SearchRuntimeException("TransactionManager already released.");
		}
		if (fTM_Mode == TM_Reader || fTM_Mode == TM_ReaderWithoutUpdatePolling)
		{
			throw new SearchRuntimeException("This transaction manager is a reader not a writer.");
		}
		
		if (shouldThrottleUpdates())
		{
			Log.log.write("Update start request being throttled : " + rwGate.getState(), 4);
			retVal = null;
		}
		else if (index != null)
		{
			Log.log.write("Update starting : " + rwGate.getState(), 4);
			rwGate.startWriter();
			retVal = index;
		}
		fLastActivity = GeneralUtils.getTime();
		return retVal;
	}
	
	/**
	** This method will examine the number of configuration files present in the directory
	** and return true if this number reaches the allowed number from the config file.
	*/
	private boolean shouldThrottleUpdates()
	{
		// With the default of 200, once the index directory holds 200 files whose names start with
		// the index name and do not end in ".ctl", every startUpdate returns null until cleanup
		// lowers the count.
		boolean retVal = false;
		String cleanupOption = DFSection.getString("WantFileCleanup", "all").toLowerCase();
		if (cleanupOption.equals("none"))
		{
			// If the merge process is not being run, don't throttle updates.
			retVal = false;
		}
		else if (fAllowUpdateThrottling)
		{
		String cfgs[];
		File   cfgDir;
		String directory;
		String indexname;
			
			if (index != null)
			{
				directory = index.getIndexDirectory();
				indexname = index.getIndexName();
				cfgDir = new File(directory);
					FilenameFilter fileFilter = new FilenameFilter() 
					{
						public boolean accept(File f, String n)
						{
							return n.startsWith (indexname) && !n.endsWith (".ctl"); 
						}
					};
				cfgs = cfgDir.list(fileFilter);
				// At the moment we just throttle all updates if the number of config files exceeds
				// a set threshold.
				if (cfgs.length >= fAllowedNumConfigs)
				{
					Log.log.write("throttling updates.  Num configs = " +  cfgs.length, 5);
					retVal = true;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * The argument must be the same object that startUpdate returned. Committing writes the
	 * update. Not committing reloads the index from disk to drop changes in memory. The writer
	 * gate is released even if either step throws.
	 */
	public void endUpdate(UpdateableIndex ui, boolean bCommit)
	{
		if (fTM != this)
		{
			throw new SearchRuntimeException("TransactionManager already released.");
		}
		if (ui != index)
		{
			throw new SearchRuntimeException("Internal error in Transaction manager", 1);
		}
		try
		{
			WriteThreadAssertor.enterWrite();
			if (bCommit)
			{
				index.commitUpdate("updated imported field types");
			}
			else
			{
				index.reloadFromDisk();
			}
		}
		finally
		{
			WriteThreadAssertor.leaveWrite();
			rwGate.endWriter();
		}
		Log.log.write("Update finished : " + rwGate.getState(), 4);
		fLastActivity = GeneralUtils.getTime();
	}

	/**
	 * Taking and releasing the writer gate for each batch lets waiting searches run between
	 * batches.
	 */
	protected void readUpdatesFromDisk()
	{
		while (true)
		{
			rwGate.startWriter();
			try
			{
				WriteThreadAssertor.enterWrite();
				if (!index.readUpdatesFromDisk())
				{
					return;
				}
			}
			finally
			{
				WriteThreadAssertor.leaveWrite();
				rwGate.endWriter();
			}
		}
	}

	/**
	 * Perform the merges using the existing merge thread if a merge thread exists
	 */
	public synchronized void doMerges()
	{
		// With no running merge thread, temporary head and tail threads are started, given 100 ms
		// to begin, then told to stop after their current work. With running threads, both merge
		// loops run in the calling thread instead, head first.
		if (mergeThread == null)
		{
			if (DFSection.getBoolean("DumpToDiskOnStart", false)
						|| partSection.getString("PartitionMode", "ReadWrite").equals("NoAdd"))
			{
				index.forceDumpToDisk();
				index.commitUpdate("forced dump to disk on startup");
			}
			doCleanupWork(false);
			mergeThread = new MergeThread(false);
			mergeThread.start();
			tailMergeThread = new MergeThread(true);
			tailMergeThread.start();
			
			GeneralUtils.sleep(100);
			
			mergeThread.doStopWhenFinishedWork();
			tailMergeThread.doStopWhenFinishedWork();
			
			mergeThread = null;
			tailMergeThread = null;
		}
		else
		{
			mergeThread.doMerges();
			tailMergeThread.doMerges();
		}
	}

	/**
	 * check to see if the tail merge thread could run, without starting any threads
	 */
	public boolean doTailMergeWithoutHead()
	{
		boolean result;
		
		// The tail check reads the outer mergeThread field, so a temporary head thread is stored
		// there first. A new head is not merging, so this branch returns false. Neither temporary
		// thread is started.
		if (mergeThread == null || tailMergeThread == null)
		{
			// create a head merge thread to get the state correctly set up for the tail merge thread
			// don't need to start this thread, just run in the current thread
			mergeThread = new MergeThread(false);
			
			// create the tail merge thread
			tailMergeThread = new MergeThread(true);
			
			result = tailMergeThread.canThreadRun();
			
			mergeThread = null;
			tailMergeThread = null;
		}
		else
		{
			result = tailMergeThread.canThreadRun();
		}
		
		return result;
		
	}

	/**
	 * check to see if there is a tail merge to perform
	 */
	public boolean doTailMergeWithHead()
	{
		// Marks the head as merging so the tail check passes. The existing head's flag is put back
		// afterwards.
		boolean result;
		
		if (mergeThread == null || tailMergeThread == null)
		{
			// create a head merge thread to get the state correctly set up for the tail merge thread
			// don't need to start this thread, just run in the current thread
			mergeThread = new MergeThread(false);
			
			// create the tail merge thread
			tailMergeThread = new MergeThread(true);
			
			//set merge to true
			mergeThread.setMerging(true);
			
			result = tailMergeThread.canThreadRun();
			
			mergeThread = null;
			tailMergeThread = null;
		}
		else
		{
			boolean merge = mergeThread.isMerging();
			
			//set merge to true
			mergeThread.setMerging(true);

			result = tailMergeThread.canThreadRun();

			//reset merge to current
			mergeThread.setMerging(merge);
		}
		
		return result;
	}

	/**
	 * check to see if there is a head merge to perform
	 */
	public boolean doHeadMerge()
	{
		boolean result;
		
		// A head thread's canThreadRun does not depend on any state and returns true.
		if (mergeThread == null)
		{
			// create a head merge thread just to check it;
			// don't need to start this thread, just run in the current thread
			mergeThread = new MergeThread(false);
			
			result = mergeThread.canThreadRun();
			
			mergeThread = null;
		}
		else
		{
			result = mergeThread.canThreadRun();
		}
		
		return result;
	}

	
	/**
	 * The option is matched after lowercasing. Only "all" and "none" are accepted, other values
	 * throw, and "none" skips cleanup.
	 */
	private void doCleanupWork(boolean updateThreadsAreRunning)
	{
		String option = DFSection.getString("WantFileCleanup", "all").toLowerCase();
		// Check the cleanup option is valid.
		if (!option.equals("all") && !option.equals("none"))
		{
			throw new SearchRuntimeException("Invalid setting in ini file, WantFileCleanup="
									+ option +" should be one of "  +
									"all" +", "+
									"none");
		}
		if (!option.equals("none"))
		{
			doCleanup(option, updateThreadsAreRunning);
		}
	}
	
	/**
	 * Holds a reader hold on the gate, so cleanup waits for any update or merge commit in progress
	 * and blocks new ones while it runs.
	 */
	public void doCleanup(String cleanUpOption, boolean updateThreadsAreRunning)
	{
		rwGate.startReader();
		try
		{
			index.cleanup(cleanUpOption, updateThreadsAreRunning);
		}
		finally
		{
			rwGate.endReader();
		}
	}

	public void doCleanup(String cleanUpOption)
	{
		doCleanup(cleanUpOption,true);
	}

	
	public void doDumpOnInactiveWork(long minInactiveInMS)
	{
		long time = GeneralUtils.getTime();
		
		// Runs only after the full inactive period and when no one holds the gate. startUpdate and
		// endUpdate reset fLastActivity, so the next dump waits another full period.
		if ((time - fLastActivity) >= minInactiveInMS && !rwGate.isActive())
		{
			UpdateableIndex ui = startUpdate();
			if (ui == null)
			{
				// We are currently being throttled, avoid doing the forced dump.
				Log.log.write("Dump to disk on inactive postponed because indexing is being throttled.", 4);
				return;
			}
			
			boolean bCommit = false;
			
			// If forceDumpToDisk throws, bCommit stays false, so endUpdate reloads from disk and
			// the exception then propagates to the thread handler.
			try
			{
				ui.forceDumpToDisk();
				bCommit = true;
			}
			finally
			{
				endUpdate(ui, bCommit);
			}
			if (!bCommit)
			{
				Log.log.write("Dump to disk failed.", 3);
			}
		}
	}
	
	public IndexPerfData getPerformanceData()
	{
		return index.getPerformanceData();
	}
}
