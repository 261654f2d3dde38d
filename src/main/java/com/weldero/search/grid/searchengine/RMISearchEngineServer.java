/*
 * Serves RMISearchEngineInterface over RMI on a fixed port for a SearchEngine controller. Each
 * executeQuery creates a SearchSession stored in a SessionContainer under the caller's id, and
 * later getResults, getData and endSession find it there. Calls that need no session borrow a
 * SearchableIndex from the TransactionManager with startSearch and return it with endSearch in a
 * finally block. Query errors come back as codes in ReturnValue; other failures are wrapped in
 * RemoteException.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.index.SearchableIndex;
import com.weldero.search.index.TransactionManager;
import com.weldero.search.index.TransactionManagerImpl;
import com.weldero.search.otsql.OTStartsParser;
import com.weldero.search.tools.profile.PartitionMemoryInformation;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RMISearchEngineServer extends UnicastRemoteObject implements RMISearchEngineInterface, GridStates, GridConstants, GridReturnCodes
{   
  //Hold all active session
  protected SessionContainer activeSessions;
  protected TransactionManager tm = null;
  protected String seName;
  protected SearchEngine cntrl = null;
  
  //bind to particular port number
  public RMISearchEngineServer(String seName, SearchEngine cntrl, Ini ini, int tm_mode, int port)  throws RemoteException,SearchRuntimeException {
    // Exports this object on the given port before any other setup runs.
    super(port);    
    // The session container is built first, from the query timeout read out of the ini.
    activeSessions = new SessionContainer(getQueryTimeOut(ini));
    this.seName = seName;
    this.cntrl = cntrl;
    Log.log.write("Creating TransactionManager", 5);
    // The server state reports index initialization while the transaction manager is being
    // created.
    cntrl.base.setServerState(state_InitializingSEIndex);   
    tm = TransactionManagerImpl.create(ini, ini.def, 1, tm_mode, false);    
  }
  
  /**
   * Reads QueryTimeOutInMS from the section named "DataFlow_" plus the default section's DataFlow
   * value, defaulting to 120000, and scales it by 3/2. Example: 120000 gives 180000; 1001 gives
   * 3003/2 = 1501, since the multiply runs before the integer division.
   */
  private long getQueryTimeOut(Ini ini)  throws SearchRuntimeException  {
   long retVal = 0;
    String df= ini.def.getNonNullString("DataFlow");
    IniSection dfsec= ini.getSectionOrException("DataFlow_"+df);
    retVal = (dfsec.getNonZeroPositiveInteger("QueryTimeOutInMS", 120000));  // set server timeout to 1.5 queryTimeOut
    retVal = retVal * 3 / 2;
    return retVal;
  }
   
  /**
   * Ends every stored session, not only the caller's.
   */
  public void resetAllTransactions() throws RemoteException {
    activeSessions.endAllSessions();
  }

  public ReturnValue executeQuery(Integer sessionId, QueryDefn queryDefn) throws RemoteException {
    try {
      ReturnValue ret = new ReturnValue();

      // The session is stored before the query runs, so it stays registered even if the query
      // fails, until endSession or endAllSessions removes it.
      SearchSession session = new SearchSession(tm, queryDefn);
      activeSessions.put(sessionId, session);

      Log.log.write("Received Query request.", 4);
      cntrl.requestsProcessed++;

      Log.log.write("ClientId: " + queryDefn.fClientId + ", SessionId: " + sessionId + ", Query: " + queryDefn.fSelectStatement, 5);
            
      // Invalid-statement and timeout failures set numResults to zero; the other two branches
      // leave it null.
      try {
        session.executeQuery();
        ret.error = searchengine_success;   
		ret.numResults = session.numResults;
        Log.log.write("ClientId: " + queryDefn.fClientId + ", SessionId: " + sessionId + ", NumResults: " + ret.numResults, 5);
      } catch (OTStartsParser.InvalidStatementException e) {
        ret.numResults = GeneralUtils.sZero;
        ret.error = searchengine_invalidquery;
        ret.errMsg = e.getMessage();
        Log.log.write(e, 3);
      }
      catch (com.weldero.search.exceptions.SearchRuntimeException.QueryTimeoutException e) {
        ret.numResults = GeneralUtils.sZero;
        ret.error = searchengine_querytimeout;
        ret.errMsg = e.getMessage();
      }
      catch (SearchRuntimeException e) {
        // Level 1 maps to a fatal error; any other level maps to a non-fatal one.
        ret.error = e.getLevel()==1 ? searchengine_fatalerror : searchengine_nonfatalerror;
        ret.errMsg = e.getMessage();
        Log.log.write(e);
      }
      catch (Exception e) {
        ret.error = searchengine_fatalerror;
        ret.errMsg = "General Exception caught in SearchEngine. " + GeneralUtils.toString(e);
        Log.log.write(e);
      }
      return ret;
    }
    catch(Exception x) {
      throw new RemoteException("exception caught in RMISearchEngineServer", x);
    }
  }
  

  public void endSession(Integer sessionId) throws RemoteException {
    try{
      Log.log.write("SessionId: " + sessionId + ". End Session.", 5);
      activeSessions.endSession(sessionId);
    }
    catch(Exception e) {
      throw new RemoteException("endSession caught exception",e);
    }
  }

  public SearchResults getResults(Integer sessionId, int startOffset, int numResults, int maxResults) throws RemoteException
  {
	try {
	Log.log.write("SessionId: " + sessionId + ". Get Results start=" + startOffset + " numResults=" + numResults + " maxResults=" + maxResults, 5);
	SearchSession s = activeSessions.get(sessionId);
	// An unknown or already ended session returns null instead of throwing.
	if (s == null) return null;
	SearchResults retVal = s.getResults(startOffset, 
										numResults, 
										maxResults);
    return retVal;
	}catch(Exception x) {
	  throw new RemoteException("Exception in getResults", x);
	}
  }


  public SearchResults getData(Integer sessionId, ArrayList internalIds) throws RemoteException
  {
	try {
	Log.log.write("SessionId: " + sessionId + ". Get Data " + internalIds.size(), 5);
	SearchSession s = activeSessions.get(sessionId);
	if (s == null) return null;
    SearchResults retVal = s.getData(internalIds);
	return retVal;
	} catch(Exception x) {
		throw new RemoteException("exception in getData", x);
	}
  }


  public Collection getRegions(boolean allRegionsAndFields) throws RemoteException
  {
	try {
	Log.log.write("Get Regions received.", 5);
    // The finally block returns the borrowed index even when getRegions throws.
    SearchableIndex index=tm.startSearch();
    try {
      return index.getRegions(allRegionsAndFields);
    }
	finally {
	  tm.endSearch(index);
	}
    }catch(Exception x) {
	  throw new RemoteException("exception in getRegions", x);
	}
  }
  
  /**
   * Unlike the other index calls, a null query or null transaction manager is only logged and
   * returns null; real failures are logged at level 2 before being wrapped.
   */
  public Collection expand(int limit, QueryDefn qd) throws RemoteException
  {
    Collection retVal = null;
    if(qd == null) {
      Log.log.write("Expand called with null query", 5);
    } else if (tm==null) {
      Log.log.write("Expand called with null transaction manager", 5);
    } else {
      try {
        Log.log.write("Expand[" + limit + "] " + qd.fSelectStatement + " received.", 5);
        SearchableIndex index=tm.startSearch();
        try {
          retVal=index.expandQuery(limit,qd);
        }
        finally {
          tm.endSearch(index);
        }
      } catch(Exception x) {
        Log.log.write("Expand failure", x, 2);
        throw new RemoteException("exception in expand", x);
      }
    }
    return retVal;
  }

  public List dym(String q) throws RemoteException
  {
	try {
	  Log.log.write("DYM " + q, 5);
      SearchableIndex index=tm.startSearch();
      try {
        return index.expandDYM(q);
      }
      finally {
        tm.endSearch(index);
      }
	} catch(Exception x) {
	  throw new RemoteException("exception in dym", x);
	}
  }


  public void shutDown(boolean bRestart) throws RemoteException
  {
	// The restart flag only selects which exit code the controller's shutDown receives.
	if (bRestart)
	  cntrl.shutDown(exit_RMIrequestedShutDownWithRestart);
	else
	  cntrl.shutDown(exit_RMIrequestedShutDown);
  }

  public int registerSearchFederator() throws RemoteException
  {
  	// Registering a federator first ends all existing sessions.
  	activeSessions.endAllSessions();
    return cntrl.registerSearchFederator();
  }

  /**
   * Requires tm to be a TransactionManagerImpl; the skeleton has no operation for it, so only
   * local callers reach it.
   */
  public void reloadSettings(Ini ini)
  {
    ((TransactionManagerImpl)tm).reloadSettings(ini,ini.def);
  }
  
  /**
   * Returns a constant string without touching sessions or the index.
   */
  public String ping() throws RemoteException {
    return "10.0.1";
  }
  
  /**
   * Uses the same borrow-and-return pattern as getRegions.
   */
  public PartitionMemoryInformation getMemoryInformation() throws RemoteException
  {
	try {
	Log.log.write("getMemoryInformation received.", 5);
    SearchableIndex index=tm.startSearch();
    try {
      return PartitionMemoryInformation.getMemoryInformation(index);
    }
	finally {
	  tm.endSearch(index);
	}
    }catch(Exception x) {
	  throw new RemoteException("exception in getMemoryInformation", x);
	}
  }

  public IndexPerfData getPerformanceData() throws RemoteException {
    try {
      SearchableIndex index=tm.startSearch();
      try {
        return index.getPerformanceData();
      }
      finally {
        tm.endSearch(index);
      }
    } catch (Exception e) {
      throw new RemoteException("exception in getPerformanceData", e);
    }  
  }
}
