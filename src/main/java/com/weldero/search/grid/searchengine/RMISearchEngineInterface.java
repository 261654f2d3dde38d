/*
 * Declares the remote contract of a search engine: query sessions keyed by a caller-chosen Integer
 * id, index lookups that need no session (regions, expansion, suggestions, memory and performance
 * data), and control calls for shutdown and federator registration. The int constants are the
 * codes put into ReturnValue.error.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.tools.profile.PartitionMemoryInformation;
import com.weldero.util.IRMIRemoteBase;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface RMISearchEngineInterface extends IRMIRemoteBase {
  public static final int searchengine_success= 0;
  public static final int searchengine_invalidquery= 1;
  public static final int searchengine_nonfatalerror= 2;
  public static final int searchengine_fatalerror= 3;
  public static final int searchengine_querytimeout= 4;

  public class ReturnValue implements Serializable{
    public Integer numResults;
    /**
     * -1 matches none of the searchengine_ codes, so it marks a result whose error was never set.
     */
    public int error= -1;
	public String errMsg = "";
  }

  public void resetAllTransactions() throws RemoteException;

  /**
   * Opens a session under sessionId; getResults and getData read from that session, and endSession
   * releases it.
   */
  public ReturnValue executeQuery(Integer sessionId, QueryDefn queryDesc) throws RemoteException;

  public SearchResults getResults(Integer sessionId, int startOffset, int numResults, int maxResults) throws RemoteException;

  public SearchResults getData(Integer sessionId, ArrayList internalIds) throws RemoteException;

  public Collection getRegions(boolean allRegionsAndFields) throws RemoteException;

  public Collection expand(int type, QueryDefn qd)  throws RemoteException;

  public List dym(String q)  throws RemoteException;

  public void endSession(Integer sessionId) throws RemoteException;

  public void shutDown(boolean bRestart) throws RemoteException;

  public int registerSearchFederator()  throws RemoteException;

  public PartitionMemoryInformation getMemoryInformation() throws RemoteException;
  
  public IndexPerfData getPerformanceData() throws RemoteException;
}
