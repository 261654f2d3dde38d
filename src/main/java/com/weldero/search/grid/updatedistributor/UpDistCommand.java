/*
 * Defines the work items the update distributor runs, each carried out by run(). AddFields pushes
 * new field definitions to every partition and into the shared static parsing rules. The
 * BlockingCommand subclasses report their outcome through notifySuccess, and getResult blocks
 * another thread until that outcome arrives. StartTransaction opens a transaction on every
 * partition's index engine, and EndTransaction closes it on all partitions in parallel threads,
 * hands search-agent results to the SearchAgentList and may force checkpoints. Both guard the
 * distributor's fIsInTransaction flag with fTransactionLock. RunSearchAgents runs the agents'
 * queries partition by partition outside a transaction.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.index.FieldDefn;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents commands that can be run on the update distributor.
 * All commands are meant to run in a separate thread, and should
 * reject any functions of UpDistCommand.  If an exception occurs
 * within the thread running the command and there is a mechanism 
 * for informing the UpdateDistributor of the failure (such as an
 * rpc connection), then this mechanism should be used.  Otherwise,
 * run() should either create its own mechanism or allow a 
 * SearchRuntimeException to be thrown.
 *
 */
public interface UpDistCommand {
  public void run();
  /**
   * StartTransaction and EndTransaction return true; AddFields and RunSearchAgents return false.
   */
  public boolean runsInTransaction();

  /**
   * Partitions receive the fields first, then the parsing rules are extended. Nothing reports
   * completion back to a caller.
   */
  class AddFields implements UpDistCommand {
    protected UpdateDistributor fUpDist;
    protected List fFields;
    
    public AddFields(UpdateDistributor ud, List fields) {
      fUpDist = ud;
      fFields = fields;
    }

    public boolean runsInTransaction() { return false; }
    
    public void run() {
      for (Iterator partIter = fUpDist.partitionList.values().iterator(); partIter.hasNext(); ) {
        Partition p = (Partition)partIter.next();
        p.addFields(fFields);
      }
      for (Iterator fieldIter = fFields.iterator(); fieldIter.hasNext(); ) {
        FieldDefn fieldDefn = (FieldDefn)fieldIter.next();
        addToParsingInfo(fieldDefn);
      }
    }

    /**
     * Only the types "drop" and "nested" change the parsing rules; any other type is ignored here.
     */
    private static void addToParsingInfo(FieldDefn fieldDefn) {
      if (fieldDefn.fType.equals("drop"))
        MetadataFieldValueList.parsingInfo.addDrop(fieldDefn.fArguments);
      else if (fieldDefn.fType.equals("nested"))
        MetadataFieldValueList.parsingInfo.addNested(fieldDefn.fArguments);
    }
  } /*AddFields*/

  /*
  ===============================================================================

    BlockingCommand

  ===============================================================================
  */
  abstract class BlockingCommand implements UpDistCommand {
    boolean fSuccess = false;
    Throwable fThrowable = null;
    
    /**
     * Tells "no result yet" apart from a reported false, since fSuccess starts as false.
     */
    private boolean fSuccessHasBeenSet = false;

    /**
     * Stores the failure before marking the result false, so getResult rethrows it instead of
     * returning false.
     */
    protected void notifySuccess(Throwable t) { 
        synchronized (this) {
            fThrowable = t;
            notifySuccess(false);
        }
    }
    /**
     * notifyAll wakes every thread blocked in getResult.
     */
    protected void notifySuccess(boolean success) {
      synchronized (this) {
        fSuccess = success;
        fSuccessHasBeenSet = true;
        notifyAll();
      }
    }
    
    /**
     * Loops until a result is set; an interrupt or a spurious wakeup just waits again. A
     * RuntimeException is rethrown as is and any other throwable is wrapped. False without a
     * throwable is returned as false, and later calls return the same outcome.
     */
    protected boolean getResult() {
      while (true) {
        synchronized (this) {
        if (!fSuccessHasBeenSet)  {
            try {wait();} catch (InterruptedException e) {}
            continue;
        }
        if (!fSuccess && fThrowable !=null) {
            if (fThrowable instanceof RuntimeException)
                throw (RuntimeException)fThrowable;
            else
                throw new SearchRuntimeException(fThrowable);
            }
        return fSuccess;
        }
      }
    }
  } /*BlockingCommand*/

  /*
  ===============================================================================

    StartTransaction

  ===============================================================================
  */
  class StartTransaction 
      extends BlockingCommand
  {
    UpdateDistributor fUpDist;
    
    public StartTransaction(UpdateDistributor upDist) { 
      fUpDist = upDist;
    }
    
    public boolean runsInTransaction() { return true; }
    
    public void run() {
      try {
        // Parsing rules are rebuilt before the transaction lock is taken.
        reloadParsingInfo(fUpDist);
        synchronized (fUpDist.fTransactionLock) {
            // A second start without an end fails here, and the caller receives the exception
            // through getResult.
            if (fUpDist.fIsInTransaction) throw new SearchRuntimeException("Trying to start a transaction when one is already started!");
            UpdateData.initGlobalFieldNames(fUpDist.getIndexEngineProxy().getGlobalFieldNames());
            // Computed once and passed to every partition's startTransaction.
            boolean hasQuery = fUpDist.fSearchAgentList.hasQuery();
            for (Iterator partIter = fUpDist.partitionList.values().iterator(); partIter.hasNext(); ) {
              Partition p = (Partition)partIter.next();
              long startTime = GeneralUtils.getTime();
              boolean first = true;
              // Polls each partition in turn until its index engine accepts, sleeping between
              // tries and logging only the first refusal.
              while (!p.fIEProxy.startTransaction(hasQuery)) {
                  if (first) {
                      Log.log.write("waiting for transaction from "+
                          p.fIEProxy.serverName, 4);
                      first = false;
                  }
                  GeneralUtils.sleep(fUpDist.fSleepWhileWaitingForTransaction);
                  // Once the total wait for this partition exceeds fMaxWaitForTransaction, the
                  // distributor is shut down with a dedicated exit code.
                  if (GeneralUtils.getTimeDiff(startTime) > fUpDist.fMaxWaitForTransaction) {
                      Log.log.write("waited too long for transaction. Exiting.", 4);
                      fUpDist.shutDown(GridReturnCodes.exit_waitedTooLongForNewTransaction);
                  }
              }
            }
            // Set only after every partition has started its transaction.
            fUpDist.fIsInTransaction = true;
        }
        notifySuccess(true);
      } catch (Throwable t) {
          // Catches any throwable, including ones from reloadParsingInfo, so a waiting getResult
          // never blocks forever.
          notifySuccess(t);
      }
    }

    /**
     * Clears the shared static parsing rules and rebuilds them from the index engine's field
     * definitions, using the same rules as AddFields.
     */
    public static void reloadParsingInfo(UpdateDistributor upDist) {

        // just to be sure caching the parsing rules
        MetadataFieldValueList.parsingInfo.clear();

        // getting fresh ones from index engine
        for (Iterator iter = upDist.getIndexEngineProxy().getFieldDefinitions().iterator(); iter.hasNext(); )
          AddFields.addToParsingInfo((FieldDefn)iter.next());
    }
    
  } /*StartTransaction*/

  /*
  ===============================================================================

    EndTransaction

  ===============================================================================
  */
  class EndTransaction 
      extends BlockingCommand
  {
    UpdateDistributor fUpDist;
    boolean fCommit;
    
    public EndTransaction(UpdateDistributor upDist, boolean commit) { 
        fUpDist = upDist;
        fCommit = commit;
    }
    public boolean runsInTransaction() { return true; }
    
    public void run() {
      synchronized (fUpDist.fTransactionLock) {
       try {
        // Only a commit needs an open transaction; a rollback (fCommit false) is let through even
        // when none was started.
        if (!fUpDist.fIsInTransaction && fCommit) throw new SearchRuntimeException("Trying to commit a transaction when none has been started!");
        // fCommitLock is always taken inside fTransactionLock here.
        synchronized (fUpDist.fCommitLock)
         {
            boolean success = true;
            // Synchronized because each partition's thread receives this same list and they run at
            // once.
            List saResults = Collections.synchronizedList(new LinkedList());
            // Query files are read only when committing; a rollback passes null.
            byte[][] saQueryFileContents = (fCommit) ? fUpDist.fSearchAgentList.getQueryFileContents(null) : (byte[][])null;
            LinkedList etThreads = new LinkedList();
            // All threads are started before any join, so partitions end their transactions in
            // parallel.
            for (Iterator partIter = fUpDist.partitionList.values().iterator(); partIter.hasNext(); ) {
              Partition p = (Partition)partIter.next();
              EndTransactionThread t = new EndTransactionThread(p, fCommit, saQueryFileContents, saResults);
              t.start();
              etThreads.add(t);
            }
            for (Iterator joinIter = etThreads.iterator(); joinIter.hasNext(); ) {
                EndTransactionThread t = (EndTransactionThread)joinIter.next();
                // An interrupted join is ignored and the loop moves on to the next thread.
                try {t.join();} catch (InterruptedException e) {}
            }
            for (Iterator checkIter = etThreads.iterator(); checkIter.hasNext(); ) {
                EndTransactionThread t = (EndTransactionThread)checkIter.next();
                // A throwable from any partition leads to a shutdown requesting a restart;
                // otherwise success is the AND of all partition results.
                if (t.fThrowable !=null) {
                    Log.log.write("restarting due to failure on end transaction", 1);
                    Log.log.write(t.fThrowable, 5);
                    fUpDist.shutDown(GridReturnCodes.exit_transactionStartEndError_Restart);
                }
                success &= t.fSuccess;
            }
            // Runs only after every thread has joined, so the shared list is complete.
            fUpDist.fSearchAgentList.processResultsFromIndexEngines(saResults);
            
            // If any partition is close to a forced checkpoint, checkpoint
            //   every partition past half its dump point in parallel so
            //   that they miss the next forced checkpoint.
            boolean shouldCheckpoint = false;
            for (Iterator ratioIter = fUpDist.partitionList.values().iterator(); ratioIter.hasNext(); ) {
                Partition p = (Partition)ratioIter.next();
                if (p.perfData ==null) continue;
              // The float cast avoids integer division: 900/1000 gives 0.9 and triggers
              // checkpointing, while 899/1000 does not.
              if ((float)p.perfData.fCurrentMetaLogSize/p.perfData.fMetaLogSizeDumpPoint >= 0.9) {
                  shouldCheckpoint = true;
                  break;
              }
            }
            if (shouldCheckpoint) {
                LinkedList l = new LinkedList();
                
                for (Iterator checkpointIter = fUpDist.partitionList.values().iterator(); checkpointIter.hasNext(); ) {
                    Partition p = (Partition)checkpointIter.next();
                    if (p.perfData ==null) continue;
                  // With a dump point of 1000, partitions at 500 or more are checkpointed and one
                  // at 499 is skipped.
                  if ((float)p.perfData.fCurrentMetaLogSize/p.perfData.fMetaLogSizeDumpPoint >= 0.50) {
                      Thread t = new ForceCheckpointThread(p);
                      l.add(t);
                      Log.log.write(
                          "Added partition " + p.partitionName + " to parallel checkpointing list with ratio of "+
                            p.perfData.fCurrentMetaLogSize+"/"+p.perfData.fMetaLogSizeDumpPoint+"="
                            +((float)p.perfData.fCurrentMetaLogSize/p.perfData.fMetaLogSizeDumpPoint), 
                            5);
                  }
                }
              Log.log.write("Starting parallel checkpointing on " + l.size() + " partitions.", 4);
              // All checkpoint threads start before any join, so checkpoints run in parallel.
              for (Iterator startIter = l.iterator(); startIter.hasNext(); ) {
                  Thread t = (Thread)startIter.next();
                  t.start();
              }
              for (Iterator joinCheckpointIter = l.iterator(); joinCheckpointIter.hasNext(); ) {
                  Thread t = (Thread)joinCheckpointIter.next();
                  try {t.join();} catch (InterruptedException e) {}
              }
              for (Iterator resetIter = l.iterator(); resetIter.hasNext(); ) {
                  ForceCheckpointThread t = (ForceCheckpointThread)resetIter.next();
                  // Sets the counted log size to zero after the checkpoint, so the ratio checks
                  // start again from zero.
                  t.fPartition.perfData.fCurrentMetaLogSize = 0;
              }
              Log.log.write("Finished parallel checkpointing.", 4);
            }
            
            // Success is reported only after checkpointing, so a waiting caller also waits for the
            // checkpoints.
            notifySuccess(success);
         }
       } catch (Throwable t) {
         notifySuccess(t);
       } finally {
         // Clears the flag after a commit, a rollback or a failure, while fTransactionLock is
         // still held.
         fUpDist.fIsInTransaction = false;
       }
      }
    }
    
  } /*EndTransaction*/

  /*
  ===============================================================================

    EndTransactionThread

  ===============================================================================
  */
  class EndTransactionThread
      extends Thread
  {
      Partition fPartition;
      boolean fCommit;
      byte[][] fSAQueryFileContents;
      List fSAResults;
      /**
       * EndTransaction reads these fields only after join, which makes the thread's writes
       * visible.
       */
      boolean fSuccess;
      Throwable fThrowable = null;
      
      EndTransactionThread(Partition p, boolean commit,
          byte[][] saQueryFileContents, List saResults)
      {
          fPartition = p;
          fCommit = commit;
          fSAQueryFileContents = saQueryFileContents;
          fSAResults = saResults;
      }

    public void run() {
        try {
            // Anything thrown is kept in fThrowable for EndTransaction instead of ending the
            // thread unseen.
            fSuccess = fPartition.fIEProxy.endTransaction(fCommit, fSAQueryFileContents, fSAResults);
        } catch (Throwable e) {
            fThrowable = e;
        }
    }
  } /*EndTransactionThread*/
  
  /*
  ===============================================================================

    ForceCheckpointThread

  ===============================================================================
  */
  class ForceCheckpointThread
      extends Thread
  {
      Partition fPartition;
      
      /**
       * Keeps the partition so EndTransaction can reset its log size after the join.
       */
      ForceCheckpointThread(Partition p) { fPartition = p; }

    public void run() {
        fPartition.fIEProxy.forceCheckpoint();
    }
  } /*ForceCheckpointThread*/
  
  /*
  ===============================================================================

    RunSearchAgents

  ===============================================================================
  */
  class RunSearchAgents 
      extends BlockingCommand
  {
    UpdateDistributor fUpDist; 
    String fSAName;
    public RunSearchAgents(UpdateDistributor upDist) { fUpDist = upDist; }
    /**
     * A null fSAName, as from the one-argument constructor, selects every search agent.
     */
    public RunSearchAgents(UpdateDistributor upDist, String saName) {
        this(upDist);
        fSAName = saName;
    }
    public boolean runsInTransaction() { return false; }

    public void run() {
      boolean success = true;
      // Reports true without touching any partition when no agent has a query.
      if (fUpDist.fSearchAgentList.hasQuery()) {
        for (Iterator partIter = fUpDist.partitionList.values().iterator(); partIter.hasNext(); ) {
          Partition p = (Partition)partIter.next();
          List saResults = new LinkedList();
          try {
              // Query contents are fetched again for each partition, so a .new file that appears
              // between partitions is picked up.
              success &=
                p.fIEProxy.runSearchAgents(fUpDist.fSearchAgentList.getQueryFileContents(fSAName), saResults);
          } catch (Throwable e) {
              // The first failure reports false and skips the remaining partitions; results from
              // earlier partitions have already been written.
              Log.log.write("Running search agents failed", e);
              notifySuccess(false);
              return;
          }
          // Results are handed over per partition, so each partition's results go through a
          // separate startIpool and doneIpool per agent.
          fUpDist.fSearchAgentList.processResultsFromIndexEngines(saResults);
        }
      }

      notifySuccess(success);
    }
    
  } /*RunSearchAgents*/
} /*UpDistCommand*/
