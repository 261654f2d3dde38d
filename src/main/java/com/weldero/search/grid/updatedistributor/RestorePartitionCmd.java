/*
 * Coordinates the restore of one partition between an RMI thread and the main command thread,
 * using counter-and-lock pairs. The RMI thread calls getSyncIE to pick an index engine to sync
 * from, and partitionReady when syncing ends. The main thread's run signals
 * restorePartitionNotificationLock and then blocks until syncCompletedNotificationFlag is raised
 * by partitionReady or by one of getSyncIE's no-sync or failure exits. Afterwards it removes
 * itself from the static pendingRestoreCommands list. Once the list holds numberOfIEs commands,
 * the command with the latest modification date is told not to sync.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class RestorePartitionCmd
  implements UpDistCommand
{
  /**
   * Static, so all commands share one lock and one list; run removes entries while holding the
   * lock.
   */
  public static Object pendingRestorePartitionsLock  = new Object();
  public static Vector pendingRestoreCommands = new Vector(10);

  protected UpdateDistributor fUpDist;
  protected String fPartitionName;
  protected Date fLastModifiedDate;

  /**
   * Set by another command's getSyncIE when this command has the latest date; it ends this
   * command's wait loop.
   */
  public boolean returnNoSync = false;
  protected int syncCompletedNotificationFlag = 0;
  protected Object syncCompletedNotificationLock = new Object();
  public int restorePartitionNotificationFlag = 0;
  public Object restorePartitionNotificationLock = new Object();

  public RestorePartitionCmd( UpdateDistributor updist, String partitionName, String ieName,
     RMIIndexEngineInterface handle, Date lastModifiedDate )
  {
    fUpDist = updist;
    fPartitionName = partitionName;
    fLastModifiedDate = lastModifiedDate;
  }


  public boolean runsInTransaction()
  {
    return false;
  }

  public RMIIndexEngineInterface getSyncIE()
  {
    Log.log.write( "RMI Thread - restore-get IE to sync with for partition ["+fPartitionName+"].", 2 );

    // Reloads the INI file and the partition list so the checks below use the current
    // configuration.
    fUpDist.ini = fUpDist.ini.loadAgain();
    fUpDist.loadPartitionList();
    if( !fUpDist.partitionList.containsKey( fPartitionName ) ) {
      Log.log.write( "INI file does not contain information about the partition ["+fPartitionName+"[", 2 );
      // Each early exit raises syncCompletedNotificationFlag first, so the wait in run ends.
      synchronized( syncCompletedNotificationLock ) {
        syncCompletedNotificationFlag++;
        syncCompletedNotificationLock.notifyAll();
      }
      throw new SearchRuntimeException( "Partition information not defined in the INI file." );
    }

    // If it is the only partition there is no one to sync with:
    // send the confirmation and return null.
    if( fUpDist.partitionList.size() == 1 ) {
      Log.log.write( "RMI Thread - Restoring the only partition - no sync required: ["+fPartitionName+"]", 4 );
      synchronized( syncCompletedNotificationLock ) {
        syncCompletedNotificationFlag++;
        syncCompletedNotificationLock.notifyAll();
      }
      return null;
    }

    // already got restore calls from all the IEs - the most recently modified one does not sync
    if( pendingRestoreCommands.size() == fUpDist.numberOfIEs ) {
      Iterator i = pendingRestoreCommands.iterator();

      // Starting from Date(0) means the first date after it wins, and ties keep the earlier entry.
      // With dates t1 < t3 < t2 the t2 command is chosen; if no date is after Date(0), none is.
      Date latestDate = new Date(0);
      RestorePartitionCmd bestPartition = null;
      while( i.hasNext() ) {
        RestorePartitionCmd rCmd = (RestorePartitionCmd)i.next();
        if( rCmd.fLastModifiedDate.after(latestDate) ) {
          latestDate = rCmd.fLastModifiedDate;
          bestPartition = rCmd;
        }
      }

      if( bestPartition!=null ) {
        bestPartition.returnNoSync = true;  // this partition will simply confirm restoration
        // wake the threads waiting for an Index Engine to register
        synchronized( fUpDist.IERegistrationNotification ) {
          // Wakes every waiting getSyncIE so that each checks its returnNoSync flag again.
          fUpDist.IERegistrationNotificationFlag++;
          fUpDist.IERegistrationNotification.notifyAll();
        }
      }
    }
    
    IndexEngineProxy ie = null;
    RMIIndexEngineInterface rmiIE = null;
    // Loops until a handle is found, shutdown starts or this command is told not to sync.
    while( rmiIE==null && !fUpDist.fShutDown && !returnNoSync ) {
      Iterator i = fUpDist.partitionList.values().iterator();
      while( i.hasNext() && rmiIE==null ) {
        Partition p = (Partition)i.next();
        // skip read only partitions (mode 2)
        if( (p.fPartition_Mode != GridConstants.sPartition_mode_readonly) ) {
          // we found index engine partition which we can sync with
          if( (p.fIEProxy!=null) && (rmiIE==null) ) {
            ie = p.fIEProxy;
            // A proxy whose handle is still null leaves rmiIE null, so the scan moves on to the
            // next partition.
            rmiIE = ie.rmiServer;
          }
        }
      }
  
      if( rmiIE == null ) {
        Log.log.write( "Could not find an Index Engine to use for sync process. Waiting until one registers.", 4 );
        // wait for an Index Engine to register
        try {
          synchronized( fUpDist.IERegistrationNotification ) {
            // Waits only if no registration has been signalled since the flag was last cleared;
            // resetting it to 0 uses up all pending signals.
            if( fUpDist.IERegistrationNotificationFlag==0 ) fUpDist.IERegistrationNotification.wait();
            fUpDist.IERegistrationNotificationFlag=0;
          }
        }
        catch( InterruptedException e ) {
          // Outside shutdown an interrupt just repeats the search.
          if( fUpDist.fShutDown ) {
            synchronized( syncCompletedNotificationLock ) {
              syncCompletedNotificationFlag++;
              syncCompletedNotificationLock.notifyAll();
            }
            throw new SearchRuntimeException( "Shutdown in progress" );
          }
        }
      }
    }

    if( returnNoSync ) {
      Log.log.write( "RMI Thread - partition ["+fPartitionName+"] is NOT going to sync.", 4 );
      synchronized( syncCompletedNotificationLock ) {
        syncCompletedNotificationFlag++;
        syncCompletedNotificationLock.notifyAll();
      }
      return null;
    }

    // Reaching here with no handle means the loop ended because of shutdown.
    if( rmiIE == null ) {
      synchronized( syncCompletedNotificationLock ) {
        syncCompletedNotificationFlag++;
        syncCompletedNotificationLock.notifyAll();
      }
      throw new SearchRuntimeException( "Shutdown in progress" );
    }

    Log.log.write( "RMI Thread - Found Index Engine ["+ie.serverName+"] to use for restore sync process for partition ["+fPartitionName+"].", 4 );
    return rmiIE;
  }


  /**
   * The arguments are used only for logging; the signal wakes run.
   */
  public void partitionReady( String partitionName, String ieName )
  {
    Log.log.write( "Restore synchronization for partition ["+partitionName+"] by IndexEngine ["+ieName+"] completed.", 4 );
    
    synchronized( syncCompletedNotificationLock ) {
      syncCompletedNotificationFlag++;
      syncCompletedNotificationLock.notifyAll();
    }
  }


  public void run()
  {
    Log.log.write( "Main Thread - RestorePartition command started.["+fPartitionName+"]", 5 );

    synchronized( restorePartitionNotificationLock ) {
      restorePartitionNotificationFlag++;
      restorePartitionNotificationLock.notifyAll();
    }

    try {
      synchronized( syncCompletedNotificationLock ) {
        Log.log.write( "Main Thread - Waiting for restore synchronization to complete.["+fPartitionName+"]", 5 );
        // A signal already raised before run gets here is seen through the flag, so run does not
        // wait in that case.
        if( syncCompletedNotificationFlag==0 ) syncCompletedNotificationLock.wait();
        syncCompletedNotificationFlag = 0;
      }
    }
    catch( InterruptedException e ) {
      // An interrupt is only logged; the command still removes itself below.
      Log.log.write("Interrupted while waiting for restore partition synchronization to complete. ["+
         fPartitionName+"]", 2);
    }
    synchronized( pendingRestorePartitionsLock ) {
      pendingRestoreCommands.remove( this );
    }
  }
}
