/*
 * Read-side contract for an index: report field definitions, run a query that returns a hit count,
 * then page results or fetch data for that query, and expand queries or spelling suggestions;
 * SearchableIndexImpl keeps the executed query for the paging calls.
 */
package com.weldero.search.index;

import com.weldero.search.otsql.ISearchable;
import com.weldero.search.tools.profile.Profileable;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

public interface SearchableIndex extends Profileable {

   public List getFieldDefinitions();

   public Collection getGlobalFieldNames();

   public void dumpGlobal(OutputStream out);

   public int executeQuery(QueryDefn query);

   public SearchResults getResults(int offset, int count, int maxObjScore);

   public SearchResults getData(List formatPairs);

   public Collection getRegions(boolean internal);

   public Collection expandQuery(int limit, QueryDefn qd);

   public List expandDYM(String cmd);

   public ISearchable getSearchable();

   public IndexPerfData getPerformanceData();

}
