/*
 * Talks to one remote search engine on behalf of one SearchExecutionThread, whose session id,
 * client id and locks it uses. executeQuery and doMemoryUsageGuess only enqueue commands; run
 * takes them from the queue one at a time on this proxy's own thread. Each command sets state and
 * then increments the execution thread's resultsReadyNotificationFlag under its lock with
 * notifyAll. getResults, getData, getRegions, expand and dym call the engine directly on the
 * caller's thread, and the first two require state to be resultSetReady. Remote failures go
 * through passTimeoutException, which counts timeouts and, on a generic remote error, marks a
 * connection failure and shuts down the execution thread.
 */
package com.weldero.search.grid.searchfederator;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.searchengine.RMISearchEngineInterface;
import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.tools.profile.PartitionMemoryInformation;
import com.weldero.server.SynchronizedQueue;
import com.weldero.util.Log;

import java.lang.reflect.Array;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class proxies the communication with the search engines for the federator.
 */
public class SearchEngineProxy extends Thread {
    protected SearchExecutionThread	searchThread;

    protected RMISearchEngineInterface searchServer; //remote object reference

    /**
     * Values of state: set by the commands and by the error handling, and read by the execution
     * thread through getProxyState.
     */
    public static class SEState {
        static final int initialized = 1;
        static final int resultSetReady = 2;
        static final int syntaxError = 3;
        static final int otherError = 4;
        static final int timeoutOccured = 5;
        static final int connectionFailure = 6;
        static final int processingQuery = 7;
        static final int fatalError = 8;
    }

    /**
     * Number of hits reported by the engine. It is -1 while a query is pending and 0 after any
     * error.
     */
    protected int resultSetSize = 0;
    protected int resultsRetreived = 0;
    protected int state = SEState.initialized;
    protected boolean fShutDown = false;
    /**
     * Consecutive timeouts: reset to 0 on a successful query and increased on each timeout;
     * noLongerWorking compares it with the configured limit.
     */
    protected int timeoutCount = 0;
    /**
     * Filled in by GuessMemoryUsageCommand; null until the first guess completes.
     */
    protected PartitionMemoryInformation fMemoryInformation = null;

    public SearchEngineProxy(String servName, RMISearchEngineInterface callback, SearchExecutionThread execThread) {
        serverName = servName;
        searchThread = execThread;
        this.searchServer = callback;
        state = SEState.initialized;
        setName("SEProxy-"+servName+"("+execThread.getName()+")");
        timeoutCount = 0;
        // Queue of SearchCommand objects consumed by run; created with size 1.
        queue = new SynchronizedQueue(1);
    }

    /**
     * Resets per-query bookkeeping; -1 marks the result size as not yet known.
     */
    public void startTransaction() {
        state = SEState.initialized;
        resultSetSize = -1;
        resultsRetreived = 0;
    }

    /**
     * state returns to initialized only when endSession does not throw; on failure the exception
     * is classified by passTimeoutException.
     */
    public void endTransaction() {
        try {
            if (searchServer != null) {
                searchServer.endSession(searchThread.sessionId);
            }
            state = SEState.initialized;
        } catch (Exception e) {
            Log.log.write(searchThread.clientId + " Error on end transaction.", e, 2);
            passTimeoutException(e);
        }
    }

    /**
     * endIndex is clamped to the last hit before the range is checked. With resultSetSize 10, a
     * request for 5..20 becomes 5..9 and asks the engine for 5 hits. A startIndex of 10 clamps
     * endIndex to 9, which is below startIndex, so null is returned.
     */
    public SearchResults getResults(int startIndex, int endIndex, int cacheSize) {
        if (state != SEState.resultSetReady) {
            return null;
        }
        if (endIndex >= resultSetSize) {
            endIndex = resultSetSize - 1;
        }

        if (startIndex < 0 || startIndex > resultSetSize || endIndex < startIndex) {
            return null;
        }
        try {
            SearchResults sr = searchServer.getResults(searchThread.sessionId, startIndex, endIndex - startIndex + 1, cacheSize);
            if (sr != null) {
                // The array length is read reflectively, so any array type in sr.data is counted.
                resultsRetreived += Array.getLength(sr.data);
            }
            return sr; 
        } catch (Exception e) {
            Log.log.write(searchThread.clientId + ": Failed to retreive results from Search Engine.", e, 2);
            passTimeoutException(e);
            return null;
        }
    }

    public SearchResults getData(ArrayList docIDs) {
        if (state != SEState.resultSetReady) {
            return null;
        }
        try {
            return searchServer.getData(searchThread.sessionId, docIDs);
        } catch (Exception e) {
            Log.log.write(searchThread.clientId + ": Failed to retreive data from Search Engine.", e, 2);
            passTimeoutException(e);
            return null;
        }
    }

    /**
     * Unlike getResults and getData, there is no state check, so this can be called between
     * queries.
     */
    public Collection getRegions(boolean bInsertOnly) {
        try {
            return searchServer.getRegions(bInsertOnly);
        } catch (Exception e) {
            Log.log.write(searchThread.clientId + ": Failed to retreive regions or fields from Search Engine.", e, 2);
            passTimeoutException(e);
            return null;
        }

    }

    /**
     * Failures are classified but not logged here; the caller only sees null.
     */
    public Collection executeExpand(int maxMatches, QueryDefn clause) {
        Collection solutions;
        try {
            solutions = searchServer.expand(maxMatches, clause);
            return solutions;
        } catch (Exception e) {
            passTimeoutException(e);
            return null;
        }
    }

    /**
     * Unlike the other calls, failures are rethrown after classification: runtime exceptions
     * unchanged, checked ones wrapped in SearchRuntimeException.
     */
    public List executeDYM(String word) {
        List solutions;
        try {
            solutions = searchServer.dym(word);
            return solutions;
        } catch (Exception e) {
            passTimeoutException(e);
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            else
                throw new SearchRuntimeException(e);
        }
    }

    /**
     * The interrupt wakes run from its queue wait so the loop sees fShutDown.
     */
    public void stopThread() {
        Log.log.write("Stopping thread " + getName(), 5);
        fShutDown = true;
        interrupt();
    }

    /**
     * If the remote shutdown fails, the method returns early and the local thread keeps running.
     */
    public void stopThreadAndSearchEngine(boolean fRestart) {
        try {
            Log.log.write("Sending shutdown to search engine " + serverName, 5);
            searchServer.shutDown(fRestart);
        } catch (RemoteException e) {
            Log.log.write(searchThread.clientId + "Error stopping search engine.", e, 2);
            return;
        }
        //now stop our local thread
        stopThread();
    }

    /**
     * Called when the wait for this engine has ended. Any state other than resultSetReady,
     * including error states, is overwritten with timeoutOccured and reported as a timeout.
     */
    public boolean checkTimeoutOccurred() {
        if (state != SEState.resultSetReady) {
            state = SEState.timeoutOccured;
            Log.log.write(
                    searchThread.clientId,
                    "Timeout occurred on Search Block [" + serverName + "] query execution call.",
                    3);
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * The limit comes from the NumberOfSETimeoutsAllowed setting with 3 as default, so with the
     * default the engine counts as no longer working after three timeouts without a success in
     * between.
     */
    public boolean noLongerWorking() {
        return (
            timeoutCount
                >= searchThread.cntrl.ini.def.getNonZeroPositiveInteger(
                    "NumberOfSETimeoutsAllowed",
                    3));
    }

    public int getProxyState() {
        return state;
    }
    public int getResultSetSize() {
        return resultSetSize;
    }
    public int getResultsRetreived() {
        return resultsRetreived;
    }


    /**
     * A timeout is recognised when the exception itself is a QueryTimeoutException, or when it is
     * a RemoteException with one as its cause or its cause's cause.
     */
    protected void passTimeoutException(Exception e) {
        Throwable c = e.getCause(), cc = c;
        if (c != null) {
            cc = c.getCause();
        }

        // A recognised timeout counts toward noLongerWorking and zeroes the result size.
        if (e instanceof SearchRuntimeException.QueryTimeoutException
            || (e instanceof RemoteException
                && (c instanceof SearchRuntimeException.QueryTimeoutException
                    || cc instanceof SearchRuntimeException.QueryTimeoutException))) {
            timeoutCount++;
            resultSetSize = 0;
            state = SEState.timeoutOccured;
            Log.log.write(searchThread.clientId + ": Search Engine Proxy received a time out.", e, 2);
        } else if (e instanceof NoSuchObjectException) {
            Log.log.write(searchThread.clientId + ": threw NoSuchObjectException", e, 3);
        } else if (e instanceof InterruptedException) {
            Log.log.write("SearchEngineProxy was interrupted", e, 3);
        } else if (e instanceof RemoteException) {
            Log.log.write(
                searchThread.clientId + ": Search Engine failed on remote call.",
                e,
                2);
            state = SEState.connectionFailure;
            searchThread.shutdownProcess();
        }
    }

	//*************************************************************************************
	//Command Q handling
	//*************************************************************************************
    public static interface SearchCommand {
        public void run();
    }
    
    /**
     * Static class, so the proxy is held explicitly in fSEP instead of through an enclosing
     * instance.
     */
    public static class ExecuteQueryCommand implements SearchCommand {
    	////////////////////
    	SearchQuery fQuery;
    	SearchEngineProxy fSEP;
    	////////////////////
    	public ExecuteQueryCommand(SearchEngineProxy sep, SearchQuery q) {
    		fQuery = q; fSEP = sep;
    	}
   	    public void run() {
            try {
            	//QUERY
	            fSEP.startTransaction();
	            // processingQuery stays in place until the engine answers; a checkTimeoutOccurred
	            // call in the meantime turns it into a timeout.
	            fSEP.state = SEState.processingQuery;
	
	                RMISearchEngineInterface.ReturnValue ret = fSEP.searchServer.executeQuery(fSEP.searchThread.sessionId, fQuery.defn);
	                // A null reply returns without changing state or notifying, so the waiting
	                // side can only end its wait by timing out.
	                if (ret == null)
	                    return;
	
	                //Acquire state change lock then message send.
	                synchronized (fSEP.searchThread.SEstateChangeLock) {
	                    switch (ret.error) {
	                        case RMISearchEngineInterface.searchengine_success: //No error
	                            fSEP.timeoutCount = 0;
	                            fSEP.resultSetSize = ret.numResults;
	                            fSEP.state = SEState.resultSetReady;
	                            Log.log.write( fSEP.searchThread.clientId, "SearchEngineProxy [" + fSEP.serverName + "] received result ready size: " + ret.numResults, 4);
	                            break;
	                        case RMISearchEngineInterface.searchengine_invalidquery: //Syntax error
	                            fSEP.resultSetSize = 0;
	                            fSEP.state = SEState.syntaxError;
	                            Log.log.write(fSEP.searchThread.clientId, "SearchEngineProxy received query syntax error.", 3);
	                            Log.log.write(fSEP.searchThread.clientId, ret.errMsg, 3);
	                            break;
	                        // A nonfatal error keeps timeoutCount unchanged, while a timeout
	                        // increases it and a success resets it.
	                        case RMISearchEngineInterface.searchengine_nonfatalerror: //Other nonfatal error
	                            fSEP.resultSetSize = 0;
	                            fSEP.state = SEState.otherError;
	                            Log.log.write(fSEP.searchThread.clientId, "SearchEngineProxy received unknown nonfatal error.", 3);
	                            Log.log.write(fSEP.searchThread.clientId, ret.errMsg, 3);
	                            break;
	                        case RMISearchEngineInterface.searchengine_querytimeout: //Search time out
	                            fSEP.timeoutCount += 1;
	                            fSEP.resultSetSize = 0;
	                            fSEP.state = SEState.timeoutOccured;
	                            Log.log.write(fSEP.searchThread.clientId, "SearchEngineProxy received a query timeout error.", 5);
	                            Log.log.write(fSEP.searchThread.clientId, ret.errMsg, 3);
	                            break;
	                        // Any error code not listed above is treated as fatal.
	                        default: //FATAL
	                            fSEP.resultSetSize = 0;
	                            fSEP.state = SEState.fatalError;
	                            Log.log.write(fSEP.searchThread.clientId, "SearchEngineProxy received query fatal error. ", 1);
	                            Log.log.write(fSEP.searchThread.clientId, ret.errMsg, 1);
	                            break;
	                    }
	                }
	
	                //notify caller's thread that results are ready
	                synchronized (fSEP.searchThread.resultsReadyNotificationLock) {
	                    fSEP.searchThread.resultsReadyNotificationFlag++;
	                    fSEP.searchThread.resultsReadyNotificationLock.notifyAll();
	                }
	                
	                
            } catch (NoSuchObjectException e) {
                Log.log.write(fSEP.searchThread.clientId + "executeQuery caught NoSuchObjectException", e, 3);
            } catch (RemoteException e) {
                Log.log.write(fSEP.searchThread.clientId + ":SearchFederator could not execute query", e, 2);
                fSEP.state = SEState.connectionFailure;
                fSEP.searchThread.shutdownProcess();
            } catch (Throwable t) {
                Log.log.write("SearchEngineProxy caught throwable", t, 1);
                Log.log.write(fSEP.searchThread.clientId + ":SearchFederator could not execute query", 2);
                fSEP.state = SEState.connectionFailure;
                fSEP.searchThread.shutdownProcess();
            }
   	    } 
    }
    
    public void executeQuery(SearchQuery query) {
        queue.addWithNotify(new ExecuteQueryCommand(this, query));
    }
    
	/**
	 * Inner class, so it acts on the enclosing proxy without an explicit reference.
	 */
	public class GuessMemoryUsageCommand implements SearchCommand {
	    public void run() {
	        try {
	            SearchEngineProxy.this.startTransaction();
	            SearchEngineProxy.this.state = SEState.processingQuery;

	            SearchEngineProxy.this.fMemoryInformation = SearchEngineProxy.this.searchServer.getMemoryInformation();
	            // resultSetReady is reused here to signal that memory information is available.
	            SearchEngineProxy.this.state = SEState.resultSetReady;	        	
	            //notify caller's thread that results are ready
	            synchronized (searchThread.resultsReadyNotificationLock) {
	                searchThread.resultsReadyNotificationFlag++;
	                searchThread.resultsReadyNotificationLock.notifyAll();
	            }
	        } catch (NoSuchObjectException e) {
	            Log.log.write(searchThread.clientId + "executeQuery caught NoSuchObjectException", e, 3);
	        } catch (RemoteException e) {
	            Log.log.write(searchThread.clientId + ":SearchFederator could not execute query", e, 2);
	            state = SEState.connectionFailure;
	            searchThread.shutdownProcess();
	        }
	        catch (Throwable t) {
				Log.log.write("SearchEngineProxy caught throwable", t, 1);
	            Log.log.write( searchThread.clientId + ":SearchFederator could not execute query", 2);
	            state = SEState.connectionFailure;
	            searchThread.shutdownProcess();
	        }
	    }
	}
    
	public void doMemoryUsageGuess() {
		queue.addWithNotify(new GuessMemoryUsageCommand());
	}

	/**
	 * Returns the value from the latest completed guess, or null if none has finished.
	 */
	public PartitionMemoryInformation getPartitionMemoryInformation() {
		return fMemoryInformation;
	}

	/**
	 * Runtime exceptions pass through unchanged; checked ones, including RemoteException, are
	 * wrapped in SearchRuntimeException.
	 */
	public IndexPerfData getPerformanceData() {
		try {
			return this.searchServer.getPerformanceData();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new SearchRuntimeException(e);
		}
	}

    protected String serverName;
    protected SynchronizedQueue queue;

	/**
	 * Runs commands strictly one after another, so a slow query delays any later command for this
	 * proxy.
	 */
	public final void run ()
	{
		Log.log.write( searchThread.clientId,"OTSearchEngineProxy for server [" + serverName + "] started.", 4 );
		
		while (!fShutDown) {			
			try {
				// Blocks until a command arrives. An interrupt from stopThread is swallowed, and
				// the loop then ends because fShutDown is set.
				SearchCommand cmd = (SearchCommand)queue.waitForNextObject();
				cmd.run();
			} catch (InterruptedException e) {
				//ignored; the loop rechecks the shutdown flag
			}
		}
	}
}
