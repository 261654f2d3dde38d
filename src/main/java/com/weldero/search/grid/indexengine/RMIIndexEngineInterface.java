package com.weldero.search.grid.indexengine;

import com.weldero.search.grid.updatedistributor.RMIUpdateDistributorInterface;
import com.weldero.search.grid.updatedistributor.UpdateData;
import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.util.IRMIRemoteBase;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Remote calls that the update distributor makes on an index engine. IndexEngine_Stub computes
 * its method hashes from these exact signatures, so a change here must be reflected there.
 */
public interface RMIIndexEngineInterface extends IRMIRemoteBase {

  /**
   * Reply of endTransaction.
   */
  public class EndTransactionResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The engine's performance data at the end of the transaction, or null.
     */
    public IndexPerfData perfData;
    /**
     * One slot per search agent, in the order of the query file contents sent; each non-null
     * slot is a List of byte[] MetaData entries. Null when no agents were run.
     */
    public List[] searchAgentsResults;
  }

  /**
   * Reply of performGlobalUpdate.
   */
  public class GlobalResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One flag per object of the global update, true when this engine holds the object.
     */
    public boolean[] objectIsMine;
    public IndexPerfData perfData;
    /**
     * The name of the answering index engine.
     */
    public String ieName;

    public GlobalResult(int length) {
      objectIsMine = new boolean[length];
    }
  }

  public void addFields(List fields) throws RemoteException;

  /**
   * Initializes the index of a read-only partition; the engine then exits with the status.
   */
  public void convertReadOnlyIndex() throws RemoteException;

  /**
   * Commits (or rolls back) the current transaction. On commit, the search agent queries are run
   * first against the objects changed in the transaction.
   */
  public EndTransactionResult endTransaction(boolean bCommit, byte[][] searchAgentQueryFileContents) throws RemoteException;

  public void forceCheckpoint() throws RemoteException;

  public byte[] getDumpedGlobal() throws RemoteException;

  public LinkedList getFieldDefinitions() throws RemoteException;

  public Collection getGlobalFieldNames() throws RemoteException;

  public GlobalResult performGlobalUpdate(UpdateData.GlobalUpdate info) throws RemoteException;

  public void performLocalUpdate(int op, byte[] id, MetadataFieldValueList metadata, byte[] content) throws RemoteException;

  public int registerUpdateDistributor(RMIUpdateDistributorInterface handle) throws RemoteException;

  /**
   * Runs the search agent queries against the whole index, outside a transaction. The result has
   * one slot per query file, as in EndTransactionResult.
   */
  public List[] runSearchAgents(byte[][] searchAgentQueryFileContents) throws RemoteException;

  public boolean shouldTimeout(int timeoutSizeInMS) throws RemoteException;

  public void shutDown(boolean restart) throws RemoteException;

  /**
   * Returns false when no transaction could be started.
   */
  public boolean startTransaction(boolean hasSearchAgentQueries) throws RemoteException;
}
