/*
 * Runs one batch of update operations against all partitions in two phases on a thread pool shared
 * by every instance. In the first phase each partition reports which batch entries it already
 * holds. In the second phase one local operation is queued per chosen partition and entry. run()
 * marks the command running, arms a timer and drives performUpdate; waitUntilFinished blocks on
 * stateLock until run or the timer sets a final state, then marks every partition proxy done.
 * Sub-commands share the exception slot, the running counter and the processed array, and any
 * stored failure is rethrown after each phase's wait.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.Log;
import com.weldero.util.QueuedServer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateCmd implements UpDistCommand, GridReturnCodes, GridConstants {

	/**
	 * Created by the first constructor call with NumberOfUpdateThreads threads (default 10); later
	 * instances reuse it whatever their own ini says.
	 */
	private static QueuedServer fSubCommandServer = null;

	protected Timer timeout = null;
	private int fTimeoutInMS;

	/**
	 * States run from waiting to running, then to done, timeout or exception; waitUntilFinished
	 * keeps waiting while the state is waiting or running.
	 */
	static final int sWaitingState = 1;

	static final int sRunningState = 2;

	static final int sDoneUpdateState = 3;

	static final int sTimeoutState = 4;

	static final int sExceptionState = 5;

	protected int state = sWaitingState;

	/**
	 * Guards state and is the monitor that waitUntilFinished waits on and that run and
	 * timeoutOccurred notify.
	 */
	protected Object stateLock = new Object();

	protected UpdateDistributor fUpDist;

	/**
	 * Serializes index engine proxy state changes: updateCompleted, checkTimeout and result
	 * handling in the global phase.
	 */
	protected Object IEstateChangeLock = new Object();

	protected Partition[] fPartitions;

	/**
	 * The batch of update operations contained in this execution
	 */
	UpdateData.Multiple fBatch;

	/**
	 * Queued sub-commands not yet finished, guarded by fSubCommandLock; addToQueue increments it
	 * before handing the job to the pool, so a waiter cannot see zero too early.
	 */
	int fSubCommandsRunning = 0;

	Object fSubCommandLock = new Object();

	/**
	 * Round-robin cursor into fPartitions for placing adds; performUpdate seeds it per batch from
	 * GeneralUtils.rand.
	 */
	private int nextPartitionIndex;

	/**
	 * The following must be synchronized on <tt>fExceptionLock</tt>.
	 */
	private Object fExceptionLock = new Object();

	/**
	 * The most recent throwable from run or any sub-command; a later failure overwrites an earlier
	 * one.
	 */
	private Throwable fException;

	/**
	 * Constructs an update command, to be performed on the given batch of update
	 * data.
	 */
	public UpdateCmd(UpdateDistributor upDist, IPoolReadingThread iprt,
		UpdateData.Multiple batch) {
		super();
		fUpDist = upDist;
		Ini ini = fUpDist.ini;
		if (fSubCommandServer == null) {
			fSubCommandServer = new QueuedServer();
			fSubCommandServer.setNumberOfThreads(ini.def.getNonZeroPositiveInteger(
				"NumberOfUpdateThreads", 10));
		}

		fBatch = batch;
		fTimeoutInMS = ini.def.getNonZeroPositiveInteger(
			"IEUpdateTimeoutMilliSecs", 3600000);
		// Example: with the default 3600000 ms and batch content three times ipoolTruncationSize,
		// the timeout becomes 10800000 ms; content below that size keeps the factor at 1.
		long contentSizeInBatch = 0;
		Iterator iter = fBatch.iterator();
		while (iter.hasNext()) {
			UpdateData.Single s = (UpdateData.Single) iter.next();
			if (s.fContent != null) {
				contentSizeInBatch += s.fContent.length;
			}
		}

		// scale the timeout with the amount of content in the batch
		fTimeoutInMS = (int) (fTimeoutInMS * Math.max(1.0, (double) contentSizeInBatch
			/ (double) iprt.ipoolTruncationSize));
	}

	/**
	 * Update commands run within a transaction.
	 */
	public boolean runsInTransaction() {
		return true;
	}

	public void run() {
		Log.log.write("Start batch", 5);
		Iterator iter = fBatch.iterator();
		while (iter.hasNext()) {
			UpdateData.Single s = (UpdateData.Single) iter.next();
			Log.log.write("Main Thread - op:" + UpdateData.getOperationString(s.fOp)
				+ " id:" + s.fIDString + " met_length:" + s.getMetadataLength()
				+ " con_length:" + s.getContentLength(), 5);
		}

		// Throws before the state changes, so a command run outside a transaction stays in the
		// waiting state.
		synchronized (fUpDist.fTransactionLock) {
			if (!fUpDist.fIsInTransaction) {
				throw new SearchRuntimeException(
					"Trying to perform an update outside of a transaction!");
			}
		}

		synchronized (stateLock) {
			state = sRunningState;
		}

		// The timer is armed before the work starts so that timeoutOccurred can end a long
		// performUpdate.
		startTimeout();
		try {
			performUpdate();
		}
		catch (Throwable e) {
			synchronized (fExceptionLock) {
				fException = e;
			}

			synchronized (stateLock) {
				state = sExceptionState;
				stateLock.notifyAll();
			}
		}

		// Moves to done only if still running, so an exception or timeout set earlier is kept.
		synchronized (stateLock) {
			if (state == sRunningState) {
				state = sDoneUpdateState;
				stateLock.notifyAll();
			}
		}
	}

	/**
	 * Waits until update finishes. Returns true if update is successful. Returns
	 * false on timeout. Throws an exception if the update failed with one.
	 */
	public boolean waitUntilFinished() {

		boolean worked = false;

		// During shutdown there is no wait; only the timer is stopped, and false is returned.
		if (!fUpDist.fShutDown) {

			synchronized (stateLock) {

				// Interrupts are swallowed and the wait resumes, so only a state change ends this
				// loop.
				while (state == sRunningState || state == sWaitingState) {
					try {
						stateLock.wait();
					}
					catch (InterruptedException e) {
					}
				}

				stopTimeout();
				if (state == sDoneUpdateState) {
					worked = true;
				}
				else if (state == sExceptionState) {
					// RuntimeExceptions are rethrown unchanged and others are wrapped; this path
					// leaves before proxies are marked done and before the batch is released.
					synchronized (fExceptionLock) {
						if (fException instanceof RuntimeException) {
							throw (RuntimeException) fException;
						}
						throw new SearchRuntimeException(fException);
					}
				}
				else {
					worked = false;
				}
			}
		}
		else {
			synchronized (stateLock) {
				stopTimeout();
			}
		}

		// Reached on success, timeout or shutdown; every partition proxy is told the batch is
		// over.
		Iterator i = fUpDist.partitionList.values().iterator();
		while (i.hasNext()) {
			Partition p = (Partition) i.next();
			p.fIEProxy.setStateDone();
		}

		/*
		 * Release the content to prevent the memory from potentially filling up for
		 * everyone.
		 */
		fBatch = null;
		Log.log.write("End batch", 5);

		return worked;
	}

	private void performUpdate() {

		// Only run calls this, right after setting the running state.
		if (state != sRunningState) {
			throw new SearchRuntimeException("State not as expected " + state);
		}
		fBatch.parseMetadata();

		// Snapshot of the partitions in the map's iteration order; indexes into this array are
		// used by every sub-command and the add cursor.
		fPartitions = new Partition[fUpDist.partitionList.size()];
		Iterator iter = fUpDist.partitionList.values().iterator();
		int i = 0;
		while (iter.hasNext()) {
			fPartitions[i++] = (Partition) iter.next();
		}

		nextPartitionIndex = GeneralUtils.rand(fPartitions.length);

		// All three valid batch types take the same global path, and the partitions decide per
		// entry; any other type throws.
		switch (fBatch.fType) {

			case UpdateData.AddOrModifyType:
			case UpdateData.AddOrReplaceType:
			case UpdateData.DeleteType:

				doGlobalUpdate(fBatch.getGlobalUpdate());
				return;

			default:
				throw new SearchRuntimeException("Received invalid Ipool operation "
					+ fBatch.fType + ".");
		}
	}

	private void checkThreadedException() {
		synchronized (fExceptionLock) {
			if (fException != null) {
				if (fException instanceof RuntimeException) {
					throw (RuntimeException) fException;
				}
				else {
					throw new SearchRuntimeException(fException);
				}
			}
		}
	}

	/**
	 * Returns when every sub-command has decremented the counter, or when timeoutOccurred forces
	 * it to zero.
	 */
	private void waitUntilSubCommandsFinish() {
		synchronized (fSubCommandLock) {
			while (fSubCommandsRunning > 0) {
				try {
					fSubCommandLock.wait();
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Pool job base: run stores any throwable, decrements the shared counter even on failure so
	 * phase waits cannot hang, then sets bIsFinished and wakes waitUntilFinished.
	 */
	abstract class SubCommand implements QueuedServer.Command {

		boolean bIsFinished;

		abstract void doUpdate();

		public String dump() {
			return "SubCommand";
		}

		public void addToQueue() {
			synchronized (fSubCommandLock) {
				fSubCommandsRunning++;
			}

			fSubCommandServer.add(this);
		}

		public boolean isFinished() {
			return bIsFinished;
		}

		public void waitUntilFinished() throws InterruptedException {
			synchronized (this) {
				while (!bIsFinished) {
					wait();
				}
			}
		}

		public void run() {
			try {
				doUpdate();
			}
			catch (Throwable e) {
				synchronized (fExceptionLock) {
					fException = e;
				}
			}

			synchronized (fSubCommandLock) {
				fSubCommandsRunning--;
				if (fSubCommandsRunning <= 0) {
					fSubCommandLock.notifyAll();
				}
			}

			synchronized (this) {
				bIsFinished = true;
				notify();
			}
		}
	}

	/*
	 * Global update / check
	 */
	private void doGlobalUpdate(UpdateData.GlobalUpdate info) {
		int size = fBatch.size();

		if (size <= 0) {
			throw new SearchRuntimeException("Batch is empty!");
		}

		List commands = new LinkedList();

		// processed[i] is shared by all global sub-commands: the first partition claiming entry i
		// gets the update and later claimants get a delete.
		boolean[] processed = new boolean[size];

		GlobalUpdateSubCommand gu[] = new GlobalUpdateSubCommand[fPartitions.length];
		for (int instance = 0; instance < fPartitions.length; instance++) {
			gu[instance] = new GlobalUpdateSubCommand(fPartitions[instance], info,
				processed, commands);
		}

		for (int instance = 0; instance < fPartitions.length; instance++) {
			gu[instance].addToQueue();
		}
		// Phase one must complete before unclaimed entries are scanned, since sub-commands still
		// write processed until then.
		waitUntilSubCommandsFinish();
		checkThreadedException();

		// Example: batch of 3 where A claims 0 and B claims 0 and 2: if A's result is handled
		// first, A modifies 0, B deletes 0, B modifies 2 and entry 1 becomes an add.
		for (int i = 0; i < processed.length; i++) {
			if (!processed[i]) {
				createAddOperation(commands, i);
			}
		}

		// Every local operation is queued at once and runs concurrently on the shared pool.
		Iterator iter = commands.iterator();
		while (iter.hasNext()) {
			LocalUpdateSubCommand lu = (LocalUpdateSubCommand) iter.next();
			lu.addToQueue();
		}

		waitUntilSubCommandsFinish();
		checkThreadedException();
	}

	class GlobalUpdateSubCommand extends SubCommand {
		Partition p;

		UpdateData.GlobalUpdate info;

		boolean[] processed;

		List commands;

		GlobalUpdateSubCommand(Partition p, UpdateData.GlobalUpdate info,
			boolean[] processed, List commands) {
			super();
			this.p = p;
			this.info = info;
			this.processed = processed;
			this.commands = commands;
		}

		public String dump() {
			return "GlobalUpdate: " + p.partitionName;
		}

		public void doUpdate() {
			// The remote call runs outside any lock so all partitions are queried in parallel.
			RMIIndexEngineInterface.GlobalResult gr = p.processGlobalUpdate(info);
			if (gr == null) {
				throw new SearchRuntimeException("Partition " + p.partitionName
					+ " returned null for global update call.");
			}

			// Locking commands serializes result handling across partitions, so the processed
			// check-and-set and the list additions stay consistent.
			synchronized (commands) {
				// Operations go to the partition of the proxy named in the result, not necessarily
				// to p.
				IndexEngineProxy ie = UpdateCmd.this.fUpDist.getIndexEngineProxy(
					gr.ieName, gr.perfData);
				for (int i = 0; i < gr.objectIsMine.length; i++) {
					synchronized (IEstateChangeLock) {

						if (ie == null) {
							throw new SearchRuntimeException(
								"Unregistered IE called handleGlobalResult method ("
									+ gr.ieName + ").");
						}

						if (gr.objectIsMine[i]) {
							if (processed[i]) {
								createDeleteOperation(commands, ie.partition, i);
							}
							else {
								createModifyOperation(commands, ie.partition, i);
								processed[i] = true;
							}
						}
					}
				}

				// Tells the reporting engine's proxy that its global step is complete.
				ie.updateCompleted(true);
			}
		}
	}

	/**
	 * Tries each partition at most once from the cursor, e.g. with 3 partitions and cursor 2 it
	 * checks 2, 0, 1. It takes the first read-write partition with perf data at no more than 99%
	 * usage.
	 */
	private Partition getAddPartition() {
		for (int i = 0; i < fPartitions.length; i++) {
			Partition p = fPartitions[nextPartitionIndex];
			nextPartitionIndex = (nextPartitionIndex + 1) % fPartitions.length;

			if (p.fPartition_Mode == sPartition_mode_readwrite
				&& p.perfData != null && p.perfData.getUsagePercentage() <= 99) {
				return p;
			}
		}

		// When no partition qualifies the distributor shuts down with exit_allPartitionsFull and
		// null is passed on as the target partition.
		fUpDist.shutDown(exit_allPartitionsFull);
		return null;
	}

	private void createAddOperation(List commands, int batchIndex) {
		UpdateData.Single s = fBatch.get(batchIndex);
		commands.add(new LocalUpdateSubCommand(getAddPartition(), s));
	}

	private void createModifyOperation(List commands, Partition p, int batchIndex) {
		UpdateData.Single s = fBatch.get(batchIndex);
		// An AddOrReplace on a read-write partition above 100% usage is split into a delete there
		// and an add elsewhere; every other case updates in place.
		if (s.fOp == UpdateData.AddOrReplaceType) {
			if (p.fPartition_Mode == sPartition_mode_readwrite
				&& p.perfData.getUsagePercentage() > 100) {

				UpdateData.Single sd = new UpdateData.Single("Delete", s.fID, null,
					null);
				commands.add(new LocalUpdateSubCommand(p, sd));
				commands.add(new LocalUpdateSubCommand(getAddPartition(), s));
			}
			else {
				commands.add(new LocalUpdateSubCommand(p, s));
			}
		}
		else {
			commands.add(new LocalUpdateSubCommand(p, s));
		}
	}

	private void createDeleteOperation(List commands, Partition p, int batchIndex) {
		UpdateData.Single s = fBatch.get(batchIndex);

		Log.log.write("Object " + s.fIDString
			+ " found in multiple partitions (updated in " + p.partitionName
			+ " and deleted in " + p.partitionName + ").", 3);
		// The delete carries only the ID, with no metadata or content.
		UpdateData.Single sd = new UpdateData.Single("Delete", s.fID, null, null);
		commands.add(new LocalUpdateSubCommand(p, sd));
	}

	class LocalUpdateSubCommand extends SubCommand {

		Partition p;

		UpdateData.Single s;

		LocalUpdateSubCommand(Partition p, UpdateData.Single s) {
			super();
			this.p = p;
			this.s = s;
		}

		public String dump() {
			return "LocalUpdate: id=" + s.fIDString + " " + s.fOp + " on "
				+ p.partitionName;
		}

		public void doUpdate() {
			// A false result from processLocalUpdate skips the completion report to the proxy.
			if (!p.processLocalUpdate(s)) {
				return;
			}
			synchronized (IEstateChangeLock) {
				p.fIEProxy.updateCompleted(true);
			}
		}
	}

	/**
	 * Timer task that calls timeoutOccurred on the timer's own thread.
	 */
	protected class ExecuteQueryTimeout extends TimerTask {
		UpdateCmd uc;

		public ExecuteQueryTimeout(UpdateCmd updCmd) {
			uc = updCmd;
		}

		public void run() {
			uc.timeoutOccurred();
		}
	}

	void stopTimeout() {
		if (timeout != null) {
			timeout.cancel();
			timeout = null;
		}
	}

	void startTimeout() {

		try {
			// Cancelling first keeps at most one pending timer per command.
			stopTimeout();
			timeout = new Timer();
			timeout.schedule(new ExecuteQueryTimeout(this), fTimeoutInMS);
		}
		catch (Exception e) {
			Log.log.write("Timeout timer could not be started.", e, 2);
		}
	}

	/**
	 * True only when every partition proxy agrees to time out after fTimeoutInMS; a single refusal
	 * re-arms the timer.
	 */
	boolean shouldTimeout() {
		for (int i = 0; i < fPartitions.length; i++) {

			if (!fPartitions[i].fIEProxy.shouldTimeout(fTimeoutInMS)) {
				return false;
			}
		}
		return true;
	}

	protected void timeoutOccurred() {

		synchronized (stateLock) {

			if (!shouldTimeout()) {
				// Re-arms for another full period and leaves the state untouched.
				startTimeout();
				return;
			}

			synchronized (IEstateChangeLock) {

				for (int i = 0; i < fPartitions.length; i++) {
					fPartitions[i].fIEProxy.checkTimeout();
				}
			}

			synchronized (fSubCommandLock) {
				// Forcing the counter to zero releases the phase wait even though jobs may still
				// run; their later decrements go negative, which the <= 0 test tolerates.
				fSubCommandsRunning = 0;
				fSubCommandLock.notify();
			}

			// Final timeout state; run's closing check keeps it from being replaced by done.
			state = sTimeoutState;
			stateLock.notify();
		}
	}

}
