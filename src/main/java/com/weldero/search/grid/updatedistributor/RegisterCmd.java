/*
 * A command, run outside a transaction, that registers an index engine with its partition. run
 * looks up the partition, checks the reported mode, hands the handle to
 * Partition.registerIndexEngine and stores the result in errCode. It then raises
 * registerNotificationFlag under registerNotificationLock so a waiting thread can read errCode.
 * When every partition's proxy holds a handle, it rolls back the current transaction, resumes the
 * processing thread and marks the server operational; otherwise the server is set to wait for
 * index engines.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.util.Log;

import java.util.Iterator;
import java.util.Map;

public class RegisterCmd
  implements UpDistCommand, GridReturnCodes
{
  protected UpdateDistributor fUpDist;
  protected String fPartitionName;
  protected int fPartitionMode;
  protected String fIEName;
  protected RMIIndexEngineInterface fHandle;

  public int errCode;
  /**
   * A counter so that a notification sent before anyone waits can still be seen by checking the
   * flag.
   */
  public int registerNotificationFlag = 0;
  public Object registerNotificationLock = new Object();

  public RegisterCmd( UpdateDistributor updist, String IEName, String partitionName,
     int partitionMode, RMIIndexEngineInterface handle )
  {
    fUpDist = updist;
    fPartitionName = partitionName;
    fPartitionMode = partitionMode;
    fIEName = IEName;
    fHandle = handle;
  }


  public boolean runsInTransaction()
  {
    return false;
  }


  public void run()
  {
    Log.log.write( "Main Thread - Register command started.["+fIEName+"]", 5 );
    errCode = 0;

    Partition partition = (Partition)fUpDist.partitionList.get( fPartitionName );
    if( partition==null ) {
      Log.log.write( "Registration for unknown partition ["+fPartitionName+"] by IndexEngine ["+fIEName+"].", 2 );
      errCode = 152;
    }
    else {
      // On a mode mismatch the waiter is notified before the exception is thrown, so it is not
      // left blocked; errCode is 152 at that point.
      if( partition.fPartition_Mode != fPartitionMode ) {
        errCode = 152;
        synchronized( registerNotificationLock ) {
          registerNotificationFlag++;
          registerNotificationLock.notifyAll();
        }
        throw new SearchRuntimeException( "Partition mode missmatch for "+fPartitionName+"." );
      }
      errCode = partition.registerIndexEngine( fIEName,fHandle );

      if( errCode==0 ) {
        // Wakes threads in RestorePartitionCmd.getSyncIE that are waiting for an engine to sync
        // with.
        synchronized( fUpDist.IERegistrationNotification ) {
          fUpDist.IERegistrationNotificationFlag++;
          fUpDist.IERegistrationNotification.notifyAll();
        }
      }
      else {
        // invalid URL or access denied
        if( errCode==150 || errCode==23 ) {
          fUpDist.shutDown( errCode );
        }
      }
    }

    synchronized( registerNotificationLock ) {
      registerNotificationFlag++;
      registerNotificationLock.notifyAll();
    }

    // For an unknown partition the server state is left unchanged.
    if( partition!=null ) {
      boolean allRegistered = true;
      Iterator i = fUpDist.partitionList.entrySet().iterator();
      while( i.hasNext() && allRegistered ) {
        Map.Entry me = (Map.Entry)i.next();
        Partition p = (Partition)me.getValue();
        // Partitions without a proxy do not count; only a loaded proxy still lacking a handle
        // holds the server back.
        if( p.fIEProxy!=null && p.fIEProxy.rmiServer==null ) {
          allRegistered = false;
        }
      }
      if( allRegistered ) {
        fUpDist.rollBackCurrentTransaction();
  
        if (fUpDist.tpThread != null)
          fUpDist.tpThread.resumeProcessing();
  
        fUpDist.base.setServerStateToOperational();
      }
      else
        fUpDist.base.setServerState(GridStates.state_WaitingForIndexEngines);
    }
  }

}
