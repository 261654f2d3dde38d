/*
 * Wraps one remote index engine reached over RMI and turns each remote call into a local method.
 * Most remote calls return false or null, or do nothing, while no remote handle is held.
 * RemoteExceptions, and in some methods any Throwable, are wrapped in SearchRuntimeException. The
 * handle comes from registerIndexEngine, either from a handle the caller supplies or from a
 * registry lookup of rmiURL, and shutDown clears it. updateState records how an update is going
 * through the IEState values, which shouldTimeout and checkTimeout read. endTransaction copies
 * performance data into the owning Partition.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.util.Ini;
import com.weldero.util.Log;

import java.rmi.Naming;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class IndexEngineProxy
  implements GridReturnCodes, GridConstants
{
  /**
   * Plain int codes stored in updateState; the code only compares them for equality, so each must
   * stay distinct.
   */
  public static class IEState
  {
    static int updatingMetadata = 2;
    static int updatingContent = 3;
    static int worked = 4;
    static int failed = 5;
    static int timeoutOccured = 6;
    static int connectionFailure = 7;
    static int done = 11;
  }


  protected RMIIndexEngineInterface rmiServer;
  protected Ini ini;
  protected Partition partition;

  /**
   * Starts at worked. It is set to updatingMetadata or updatingContent just before a remote
   * update, and to connectionFailure when that call throws RemoteException. Otherwise
   * updateCompleted, setStateDone and checkTimeout set it.
   */
  public int updateState;
  public String serverName;
  public String rmiURL;

  /**
   * server may be null; the remote methods then stay no-ops until registerIndexEngine supplies a
   * handle.
   */
  public IndexEngineProxy( String name, String url, RMIIndexEngineInterface server, Ini ini, Partition partition )
  {
    this.ini = ini;
    rmiServer = server;
    rmiURL = url;
    updateState = IEState.worked;
    serverName = name;

    this.partition = partition;
  }

  /**
   * Returns 0 on success or one GridReturnCodes exit code per kind of lookup failure; on failure
   * rmiServer keeps whatever value it had before.
   */
  public int registerIndexEngine( RMIIndexEngineInterface handle )
  {
    // A null handle means the engine must be looked up in the RMI registry at rmiURL; otherwise
    // the caller's handle is used as is.
    if( handle == null ) {
      try {
        rmiServer = (RMIIndexEngineInterface)Naming.lookup( rmiURL );
      }
      catch( java.rmi.AccessException e ) {
        Log.log.write("Security Policy file for server "+rmiURL+" does not permit RMI connections.",1);
        return exit_RMIaccessException;
      }
      catch( java.rmi.NotBoundException e ) {
        Log.log.write("Index Engine RMI Server ["+rmiURL+"] not registered.",4);
        return exit_RMIcannotFindIEServer;
      }
      catch( java.rmi.RemoteException e ) {
        Log.log.write("Index Engine RMI Registry ["+rmiURL+"] not found.",e,1);
        return exit_RMIcannotFindIERegistry;
      }
      catch( java.net.MalformedURLException e ) {
        Log.log.write("INI file contains invalid URL: "+rmiURL,e,1);
        return exit_RMImalformedURL;
      }
    }
    else
      rmiServer = handle;
    return 0;
  }

  public boolean startTransaction(boolean hasSearchAgentQueries) {
    boolean retVal = false;
    if( rmiServer != null ) {
      try {
        retVal = rmiServer.startTransaction(hasSearchAgentQueries);
      }
      catch( java.rmi.RemoteException e ) {
        throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" failed on startTransaction", e );
      }
    }
    return retVal;
  }


  /**
   * Returns false only when no handle is held; every other path returns true or throws.
   */
  public boolean endTransaction(boolean bCommit, byte[][] searchAgentQueryFileContents, List saResults) {

    if( rmiServer == null ) return false;

    try {
      RMIIndexEngineInterface.EndTransactionResult x =
         rmiServer.endTransaction(bCommit, searchAgentQueryFileContents);
      if( x!=null ) {
        if( x.perfData!=null ) {
          partition.perfData = x.perfData;
        }
        // The add is made under the list's own monitor so that concurrent callers sharing one
        // result list do not interleave their adds.
        if( saResults!=null && x.searchAgentsResults!=null ) {
          synchronized( saResults ) {
            saResults.add( x.searchAgentsResults );
          }
        }
      }
    }
    catch( java.rmi.UnmarshalException e ) {
      // An UnmarshalException is fatal only when committing; otherwise it is just logged and the
      // method still returns true.
      if (bCommit) {
        Log.log.write( "Index Engine Proxy "+serverName+" died on endTransaction", e, 0 );
        throw new SearchRuntimeException( e );
      }

      // for search agents, if server dies exec should finish
      Log.log.write( "Index Engine Proxy "+serverName+" died during unmarshalling on endTransaction", 5 );
    }
    catch( java.lang.Throwable e ) {
      // Any other failure, including errors and runtime exceptions, is logged and rethrown
      // wrapped.
      Log.log.write( "Index Engine Proxy "+serverName+" died on endTransaction", e, 0 );
      throw new SearchRuntimeException( e );
    }

    return true;
  }


  public boolean runSearchAgents(byte[][] searchAgentQueryFileContents, List saResults) {
    if( rmiServer == null ) return false;

    try {
      List [] x = rmiServer.runSearchAgents( searchAgentQueryFileContents );
      // The remote array of result lists is added as one element; a null result or a null
      // saResults adds nothing.
      if( saResults != null && x != null ) {
        saResults.add( x );
      }
    }
    catch( java.lang.Throwable e ) {
      throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" died on runSearchAgents", e );
    }

    return true;
  }


  public void addFields(List fields) {
    if ( rmiServer == null )
      return;
    
    try {
      rmiServer.addFields(fields);
    }
    catch( java.rmi.RemoteException e ) {
      throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" died on addFields", e );
    }

  }

  public LinkedList getFieldDefinitions() {
    if ( rmiServer == null )
      return null;
    
    try {
      return rmiServer.getFieldDefinitions();
    }
    catch( java.rmi.RemoteException e ) {
      throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" died on getFieldDefinitions", e );
    }

  }

  public Collection getGlobalFieldNames() {
    if ( rmiServer == null )
      return null;
    
    try {
      return rmiServer.getGlobalFieldNames();
    }
    catch( java.rmi.RemoteException e ) {
      throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" died on getGlobalFieldNames", e );
    }

  }

  public RMIIndexEngineInterface.GlobalResult performGlobalUpdate( UpdateData.GlobalUpdate info ) {
    if ( rmiServer == null )
      return null;

    // Set before the remote call so that shouldTimeout asks the engine while the update runs.
    updateState = IEState.updatingMetadata;
    
    try {
      return rmiServer.performGlobalUpdate( info );
    }
    catch( java.rmi.RemoteException e ) {
      updateState = IEState.connectionFailure;
      throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" died on performGlobalUpdate", e );
    }
  }

  public void performLocalUpdate( int op, byte[] collectionID, MetadataFieldValueList metadata, byte[] content ) {
    if ( rmiServer == null )
      return;

    // As in performGlobalUpdate, the state marks the call as running so timeout checks go to the
    // engine.
    updateState = IEState.updatingContent;

    try {
      rmiServer.performLocalUpdate( op, collectionID, metadata, content );
    }
    catch( java.rmi.RemoteException e ) {
      updateState = IEState.connectionFailure;
      throw new SearchRuntimeException( "Index Engine "+serverName+" has thrown a remote exception", e );
    }
  }

  public void setStateDone() {
    updateState = IEState.done;
  }

  public void updateCompleted( boolean worked ) {
    if( worked )
      updateState = IEState.worked;
    else
      updateState = IEState.failed;
  }

  /**
   * Returns true at once unless an update call is in progress; while one is running, the engine
   * decides.
   */
  public boolean shouldTimeout( int timeoutSizeInMS ) {
    if( (updateState != IEState.updatingContent) &&  (updateState != IEState.updatingMetadata) )
      return true;

    try {
      return rmiServer.shouldTimeout( timeoutSizeInMS );
    }
    catch( java.rmi.RemoteException e ) {
      throw new SearchRuntimeException( "Index Engine "+serverName+" has thrown a remote exception", e );
    }
  }

  /**
   * Only a running update is marked as timed out; any other state is left unchanged.
   */
  public void checkTimeout() {
    if( (updateState == IEState.updatingContent) ||  (updateState == IEState.updatingMetadata) ) {
      updateState = IEState.timeoutOccured;
      Log.log.write( "Timeout occurred on IndexEngine ["+serverName+"] update execution call.", 2 );
    }
  }

  public void shutDown() {
    try {
      if( rmiServer != null ) rmiServer.shutDown(false);
      // The handle is cleared whether or not the remote shutdown succeeds.
      rmiServer = null;              
    }
    catch( java.rmi.RemoteException e ) {
      rmiServer = null;
      // A RemoteException caused by a SocketException is dropped without logging.
      if (!(e.detail instanceof java.net.SocketException))
        Log.log.write( "Index Engine Proxy "+serverName+" died on shutdown", e, 0 );
    }
  }

  public void forceCheckpoint() {
    if( rmiServer == null ) return;

    try {
      rmiServer.forceCheckpoint();
    }
    catch( java.rmi.RemoteException e ) {
      throw new SearchRuntimeException( "Index Engine Proxy "+serverName+" died on getFieldDefinitions", e );
    }
  }
}
