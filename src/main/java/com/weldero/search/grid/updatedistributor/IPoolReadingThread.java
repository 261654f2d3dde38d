package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.util.IPoolException;
import com.weldero.search.util.IPoolReader;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

/**
 * Object responsible for checking for updates in the intermediate pool and
 * forwarding them on to the "Index Engines".
 *
 * @see UpdateDistributor
 */
public class IPoolReadingThread
        extends Thread
        implements GridStates, GridConstants, GridReturnCodes
{

    /**
     * The <code>UpdateDistributor</code> this thread reads updates for.
     */
    protected UpdateDistributor fUpDist;

    /**
     * Set to <code>true</code> to halt processing.
     */
    protected boolean fShutDown = false;

    /**
     * The amount of time (in milliseconds) to allow transactions with the
     * Index Engines to take.
     * When this elapses, we perform an endTransaction with the IE, commiting
     * the update transaction and initiating a new transaction.
     */
    private int updateTransactionTimeDeltaInMS;

    /**
     * The ID of the IPool to read.
     */
    protected String ipoolid;

    /**
     * The ID of the ReadArea of the IPool to read.
     */
    protected String ipoolreadarea;

    /**
     * The number of times polled so far for a transaction.
     */
    protected long ipoolTransactionPollCount = 0;

    /**
     * IPool's TruncationSize, in bytes.
     */
    public int ipoolTruncationSize;
    
    /**
     * Maximum number of update requests to process as a block.
     * See "MaxItemsInUpdateBatch" in the config file. 
     */
    protected int fMaxBatchSize;

    /**
     * The merged "ini" file.
     */
    protected Ini ini;

    /**
     * Lock object to keep IPool reads and server state changes from
     * happening at the same time.
     */
    private Boolean stateLock = new Boolean(true);

    /**
     * Index of batch (<i>update command</i>) to execute.
     * Valid values are 0, 1 or 2.
     */
    private int fBatchToExecute;

    /**
     * Construct the <code>IPoolReadingThread</code>.
     *
     * @param upDist
     *            the <code>UpdateDistributor</code> to read updates for.
     */
    public IPoolReadingThread(UpdateDistributor upDist)
    {

        fUpDist = upDist;

        // Read the ini file parameters locally
        //
        ini = fUpDist.ini;
        IniSection section = ini.def;
        IniSection DFSection = ini.getSectionOrException(
                "DataFlow_" + (section.getNonNullString("DataFlow")));

        updateTransactionTimeDeltaInMS = ini.def.getNonZeroPositiveInteger(
                "UpdateTransactionTimeDeltaInMS", 6000);
        ipoolid = ini.def.getNonNullString("IPoolId", "");
        ipoolreadarea = ini.def.getNonNullString("IPoolReadArea", "");

        // configured in megabytes
        ipoolTruncationSize = DFSection.getIntegerValue("ContentTruncSizeInMBytes",
                10) << 20;
        
        fMaxBatchSize = section.getIntegerValue("MaxItemsInUpdateBatch", 100);

        setName("IPoolReadingThread");
    }

    /**
     * Start an IPool transaction.
     * Waits for one to become available (sleeping 1 second
     * between checks).
     *
     * @return <code>true</code> once a transaction is started,
     *         <code>false</code> if interrupted.
     */
    private boolean startTransaction(IPoolReader reader) throws Exception
    {
        ipoolTransactionPollCount = 0;
        boolean inTrans = false;
        try
        {
            while (true)
            {
                // Don't let non-transactions happen at the same
                // time as transactions or server state change
                //
                synchronized (stateLock)
                {
                    inTrans = reader.startTransaction(ipoolTransactionPollCount);
                    if (inTrans)
                        fUpDist.base.setServerStateToOperational();
                    else
                        fUpDist.base.setServerState(state_PollingForTransaction);
                }

                // If we initiated a transaction...
                //
                if (inTrans)
                {
                    ipoolTransactionPollCount = 0;
                    return true;
                }

                ipoolTransactionPollCount++;

                // Wait a sec before trying again
                //
                Thread.sleep(1000);
            } // end while
        } catch (InterruptedException ex)
        {
            if (inTrans) {
                reader.endTransaction(false);
            }            
            return false;
        }
    }

    /**
     * Attempt to get the next update request from IPool.
     * Blocks server state changes while reading.
     *
     * @return <code>true</code> if an update request is available,
     *         <code>false</code> otherwise.
     */
    private boolean getNextUpdateRequest(IPoolReader reader)
            throws IPoolException
    {
        boolean ret;
        synchronized (stateLock)
        {
            ret = reader.getNextUpdateRequest();
            if (ret)
                fUpDist.base.setServerStateToOperational();
        }
        return ret;
    }

    /**
     * Whether processing of IPool updates can proceed.
     *
     * Part of making the processing of the thread suspendable.  There is a
     * processUpdatesNotificationFlag flag, that if turned off, will cause
     * this method to block.
     *
     * @return <code>true</code>, or if interrupted while waiting, whether
     *         the thread is shutting down.
     */
    public boolean waitUntilProcessingEnabled()
    {

        try
        {
            synchronized (processUpdatesNotificationLock)
            {

                if (processUpdatesNotificationFlag == 0)
                {
                    processUpdatesNotificationLock.wait();
                }
            }
            return true;
        } catch (InterruptedException e)
        {
            return fShutDown;
        }
    }

    /**
     * Object used to synchronize between this thread and admin port thread.
     * Used in conjunction with the counter <code>processUpdatesNotificationFlag</code>.
     * Block iff <code>processUpdatesNotificationFlag</code> = 0.
     *
     * @see  #processUpdatesNotificationFlag
     * @see  #haltProcessing()
     * @see  #resumeProcessing()
     */
    public Object processUpdatesNotificationLock = new Object();

    /** 
     * Counter.  Incremented by resume requests and reset to 0 by halt
     * requests.  Monitored by this thread in <code>waitUntilProcessingEnabled()</code> 
     * to determine whether processing can proceed.
     */
    public int processUpdatesNotificationFlag = 0;

    /**
     * Cause IPool processing to be suspended.  Note: halting
     * does not take place until the end of any current IPool 
     * transaction.<p>
     *
     * Resets the counter <code>processUpdatesNotificationFlag</code> to 0.
     */
    public void haltProcessing()
    {
        synchronized (processUpdatesNotificationLock)
        {
            processUpdatesNotificationFlag = 0;
        }
    }

    /**
     * Cause IPool processing to resume.  Increments the counter
     * <code>processUpdatesNotificationFlag</code> and wakes up waiting threads.
     */
    public void resumeProcessing()
    {
        synchronized (processUpdatesNotificationLock)
        {
            processUpdatesNotificationFlag++;
            processUpdatesNotificationLock.notifyAll();
        }
    }

    /**
     * Check the other batches, starting after the current batch to execute,
     * to see if an item has been requested to be updated there.
     * If so, return the index of that batch; otherwise return the index
     * of the current batch.
     */
    private int itemPreviouslyPutInOtherBatch(UpdateData.Multiple[] batches,
            int batchToExecute, String id)
    {
        int nextBatch = (batchToExecute + 1) % batches.length;
        for (int i = 0; i < batches.length - 1; i++)
        {
            if (batches[nextBatch].contains(id))
            {
                return nextBatch;
            }
            nextBatch = (nextBatch + 1) % batches.length;
        }
        return batchToExecute;
    }

    /**
     * Package the first non-empty batch, starting at the current batch to
     * execute, into an {@link UpdateCmd}.
     *
     * @return the command, or <code>null</code> if all batches are empty.
     */
    private UpdateCmd createNewUpdateCmd(
            UpdateData.Multiple[] batches)
    {
        UpdateCmd uc = null;
        for (int i = 0; i < batches.length; i++)
        {
            if (batches[fBatchToExecute].size() > 0)
            {
                uc = new UpdateCmd(fUpDist, this, batches[fBatchToExecute]);
                break;
            } else
            {
                fBatchToExecute = (fBatchToExecute + 1) % batches.length;
            }
        }
        return uc;
    }

    public static class IEFailure
            extends SearchRuntimeException
    {
        public IEFailure()
        {
        }

        public IEFailure(String msg)
        {
            super(msg);
        }

        public IEFailure(Throwable e)
        {
            super(e);
        }
    }

    private void doStartIETransaction()
    {
        UpDistCommand.StartTransaction st =
                new UpDistCommand.StartTransaction(fUpDist);
        fUpDist.fCmdQueue.addWithNotify(st);
        if (!st.getResult())
            throw new IEFailure();
    }

    private void doEndIETransaction(boolean commit)
    {
        UpDistCommand.EndTransaction et =
                new UpDistCommand.EndTransaction(fUpDist, commit);
        fUpDist.fCmdQueue.addWithNotify(et);
        if (!et.getResult())
            throw new IEFailure();
    }

    UpdateData.Single savedData = null;

    /**
     * Create a full {@link UpdateCmd} that will batch multiple
     * update/delete requests together.
     * Batches will be created for updates, deletes and metaDataOnly updates
     * and grouped individually.
     */
    private UpdateCmd getUpdateCmd(IPoolReader reader,
            UpdateData.Multiple[] batches) throws IPoolException
    {
        while (true)
        {
            UpdateData.Single data = null;
            if (savedData == null)
            {
                if (batches[0].fMetaAndContentSize +
                        batches[1].fMetaAndContentSize +
                        batches[2].fMetaAndContentSize >=
                        ipoolTruncationSize / 2)
                    break;
                if (!getNextUpdateRequest(reader))
                    break;

                fUpDist.requestsProcessed++;
                try
                {
                    data = new UpdateData.Single(
                            reader.getUpdateOperation(),
                            reader.getUpdateObjectId(),
                            reader.getUpdateMetadata(),
                            reader.getUpdateContent());
                } catch (Exception ex)
                {
                    Log.log.write("Invalid IPool data", ex, 3);
                    continue;
                }
            } else
            {
                data = savedData;
            }
            if (batches[0].contains(data.fIDString)
                    || batches[1].contains(data.fIDString)
                    || batches[2].contains(data.fIDString))
            {
                savedData = data;
                break;
            } else
                savedData = null;

            if (data.fType == UpdateData.AddOrReplaceType)
            {
                fBatchToExecute = 0;
            } else if (data.fType == UpdateData.DeleteType)
            {
                fBatchToExecute = 1;
            } else if (data.fType == UpdateData.AddOrModifyType)
            {
                fBatchToExecute = 2;
            } else
            {
                throw new SearchRuntimeException("Got unknown operation (" +
                        data.fType + "), this is not currently handled.");
            }
            if (!batches[fBatchToExecute].add(data))
                throw new SearchRuntimeException("Internal Error");

            // Check another batch to see if this item has been in there
            int previousBatch = itemPreviouslyPutInOtherBatch(batches,
                    fBatchToExecute, data.fIDString);
            if (previousBatch != fBatchToExecute)
            { // Set execute variable so that createNewUpdateCmd works
                fBatchToExecute = previousBatch;
                break;
            }
            
            // If any batch is full, go ahead and return it as its own command
            //
            if (batches[0].size() >= fMaxBatchSize
                 || batches[1].size() >= fMaxBatchSize
                 || batches[2].size() >= fMaxBatchSize)
                break;
        }
        UpdateCmd cmd = createNewUpdateCmd(batches);
        batches[fBatchToExecute] = new UpdateData.Multiple();
        fBatchToExecute = (fBatchToExecute + 1) % batches.length;
        return cmd;
    }

    /**
     * Periodically check for index updates ("IUDocuments"),
     * and forward them on to the "Index Engines" for processing.
     * <p>
     * Opens up a connection to IPool and looks for new IUDocuments to be
     * indexed.  Forwards these for indexing.  When IE reports the indexing as
     * successful, the IPool transaction is committed.
     *
     * A separate transaction is started with IE every <code>UpdateTransactionTimeDeltaInMS</code> 
     * milliseconds.
     */
    public void run()
    {
        IPoolReader reader = null;
        try
        {
            // Prepare to talk to IPool
            //
            reader = new IPoolReader(ipoolTruncationSize);
            reader.startConnection(ipoolid, ipoolreadarea);

            // Main "wait for work" loop
            //    Starts and finishes an IPool transaction
            //
            long lastTransactionTime = 0;
            boolean failedLastIPoolTransaction = false;
            while (waitUntilProcessingEnabled() && startTransaction(reader) && !fShutDown)
            {
                savedData = null;
                try
                {

                    // Record how long it was between transactions
                    //
                    long transactionTime = GeneralUtils.getTime();
                    if (lastTransactionTime != 0)
                    {
                        fUpDist.fTransactionTime.record(transactionTime - lastTransactionTime);
                    }
                    fBatchToExecute = 0;
                    lastTransactionTime = transactionTime;

                    boolean doneIPoolTransaction = false;
                    UpdateData.Multiple[] batches = new UpdateData.Multiple[]
                    {
                        new UpdateData.Multiple(),
                        new UpdateData.Multiple(),
                        new UpdateData.Multiple()
                    };
                    while (!doneIPoolTransaction)
                    {
                        // Compute the (next) time for this transaction with IE

                        long endIETransactionTime = GeneralUtils.getTime() + updateTransactionTimeDeltaInMS;
                        doStartIETransaction();
                        while (true)
                        {
                            UpdateCmd uc;
                            if ((uc = getUpdateCmd(reader, batches)) == null)
                            {
                                doneIPoolTransaction = true;
                                break;
                            }

                            fUpDist.fCmdQueue.addWithNotify(uc);
                            if (!uc.waitUntilFinished())
                                throw new IEFailure();
                            if (GeneralUtils.getTime() >= endIETransactionTime)
                            {
                                break;
                            }
                        }
                        doEndIETransaction(true);
                    }
                    reader.endTransaction(true);
                    fUpDist.fNumberTransactionCommits++;
                    failedLastIPoolTransaction = false;
                } catch (RuntimeException ex)
                {
                    if (failedLastIPoolTransaction)
                        throw ex;
                    Log.log.write("Retrying transaction", ex, 5);
                    failedLastIPoolTransaction = true;
                    reader.endTransaction(false);
                    GeneralUtils.sleep(10000);
                    doEndIETransaction(false);
                }
            }
            fUpDist.base.setServerState(state_Done);
            reader.endConnection();
            reader = null;
            if (fShutDown)
                throw new IEFailure();
        } catch (IEFailure ex)
        {
            Log.log.write("Update Distributor is exiting due to Index Engine failure", ex, 1);
            fUpDist.shutDown(exit_IEfailure);
        } catch (IPoolException ex)
        {
            Log.log.write("IPool error " + ex.errorCode, ex, 1);
            if (ex.isFatalError())
            {
                Log.log.write("UpdateDistributor using IPool " + ipoolid + " and IPoolReadArea " + ipoolreadarea, 1);
                fUpDist.shutDown(exit_ipoolError);
            }
        } catch (Throwable t)
        {
            if (UpdateDistributor.isSocketTimeoutException(t))
            {
                UpdateDistributor.logSocketTimeoutException(t);
                fUpDist.shutDown(exit_SocketTimeOut);
            } else
            {
                Log.log.write(t);
                fUpDist.shutDown(exit_unknownError);
            }
        } finally
        {
            if (reader != null)
            {
                try
                {
                    reader.endConnection();
                } catch (Exception ex)
                {
                    Log.log.write(ex);
                }
            }
        }
    }

} // end of class IPoolReadingThread
