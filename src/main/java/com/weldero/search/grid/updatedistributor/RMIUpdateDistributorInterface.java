/*
 * Remote interface through which index engines call the update distributor over RMI. Engines use
 * it to register for a partition, get an index engine handle when restoring a partition, and
 * report when a restored partition is ready.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.util.IRMIRemoteBase;

import java.rmi.RemoteException;
import java.util.Date;

public interface RMIUpdateDistributorInterface
  extends IRMIRemoteBase
{
  int registerIndexEngine( String partitionName, String IEName, String IEURL, String partitionMode, RMIIndexEngineInterface handle ) throws RemoteException;

  RMIIndexEngineInterface restorePartition( String IEName, String partitionName, RMIIndexEngineInterface handle, Date lastModifiedDate ) throws RemoteException,SearchRuntimeException;

  void restoredPartitionReady( String IEName, String PartitionName ) throws RemoteException;
}
