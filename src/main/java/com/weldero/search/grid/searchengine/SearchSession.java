/*
 * Holds one search against an index checked out from a TransactionManager at construction:
 * executeQuery runs the query, getResults and getData read from the same index, and end returns
 * the index with endSearch. Synchronized methods serialize concurrent calls on one session, and
 * end clears the index, so calling it a second time does nothing.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.search.grid.ProblemGenerator;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.index.SearchableIndex;
import com.weldero.search.index.TransactionManager;
import com.weldero.util.Log;

import java.util.ArrayList;

public class SearchSession
{
  protected TransactionManager tm;
  protected SearchableIndex index;
  protected QueryDefn query;

  protected Integer numResults;

  protected long startTime;

  public SearchSession( TransactionManager tm, QueryDefn query )
  {
    this.tm = tm;
    index = tm.startSearch();
    this.query = query;

    // Start time of the session, exposed through startTimeMillis.
    startTime = System.currentTimeMillis();
  }

  public synchronized void executeQuery()
  {

	  // Gives ProblemGenerator a chance to act on this select statement before the query runs.
	  ProblemGenerator.sProblemGenerator.generateProblem(
		  "com.weldero.search.grid.GenericProblemGenerator",
			"throwQueryTimeoutException", query.fSelectStatement);


    int n = index.executeQuery( query );
    // A negative count is reported as zero: -3 becomes 0 and is logged.
    if ( n < 0 )
    {
      n = 0;
      Log.log.write("A negative number of results found... returning zero results to search federator.", 1 );
    }

    numResults = new Integer( n );
  }

  public synchronized SearchResults getResults( int startOffset , int numResults, int maxResults)
  {
    return index.getResults(startOffset,numResults, maxResults);
  }

  public synchronized SearchResults getData( ArrayList ids  )
  {
    return index.getData( ids );
  }

  public long startTimeMillis()
  {
    return startTime;
  }

  public synchronized void end()
  {
	  // The null check keeps endSearch from being called twice for the same index.
	  if( null != index ){
		  tm.endSearch( index );
		  index = null;		  
	  }
  }

}
