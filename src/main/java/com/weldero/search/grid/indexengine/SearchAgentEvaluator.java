package com.weldero.search.grid.indexengine;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.index.metadata.MetadataPart;
import com.weldero.search.iterators.AndObjectIterator;
import com.weldero.search.iterators.BitVectorObjectIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.ISearchable;
import com.weldero.search.otsql.OTStartsParser;
import com.weldero.search.otsql.Query;
import com.weldero.search.util.BitVector;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs the queries of a search agent against an index. A query file holds one OTSQL select
 * statement per line. Each hit becomes one byte[] holding the selected fields in the MetaData
 * form, e.g. "&lt;OTName&gt;report&lt;/OTName&gt;", which SearchAgent writes to the agent's
 * ipool.
 *
 * In transaction mode only the objects handed to addInternalID during the transaction are
 * searched; otherwise the whole index is.
 */
public class SearchAgentEvaluator
{
  /**
   * True when only the objects changed in the current transaction are searched.
   */
  protected boolean fInTransaction;

  /**
   * Internal ids of the objects changed in the transaction, set by addInternalID.
   */
  protected BitVector fChangedIDs = new BitVector();

  /**
   * @param inTransaction true to restrict every query to the ids given to addInternalID
   */
  public SearchAgentEvaluator(boolean inTransaction)
  {
    fInTransaction = inTransaction;
  }

  /**
   * Records an object changed in the transaction. A negative id (unknown object) is ignored.
   */
  public void addInternalID(int internalID)
  {
    if (internalID >= 0)
      fChangedIDs.set(internalID, true);
  }

  /**
   * Evaluates every statement of the query file against searchable. A statement that fails to
   * parse or times out is logged and skipped.
   *
   * @return one byte[] MetaData entry per hit, or null when nothing matched
   */
  public List execute(byte[] queryFileContents, ISearchable searchable)
  {
    if (queryFileContents == null)
      return null;
    // Nothing changed in this transaction, so no agent can fire.
    if (fInTransaction && fChangedIDs.isEmpty())
      return null;

    String contents = UTF8.interpret(queryFileContents);
    if (contents == null)
      return null;

    List results = new LinkedList();
    StringTokenizer lines = new StringTokenizer(contents, "\r\n");
    while (lines.hasMoreTokens()) {
      String statement = lines.nextToken().trim();
      if (statement.length() == 0)
        continue;
      try {
        executeStatement(statement, searchable, results);
      }
      catch (SearchRuntimeException e) {
        Log.log.write("Search agent query failed: " + statement, e, 1);
      }
    }
    return results.isEmpty() ? null : results;
  }

  /**
   * Parses and evaluates one select statement the way Index.execute does, and appends one entry
   * per hit to results.
   */
  protected void executeStatement(String statement, ISearchable searchable, List results)
  {
    Query q = OTStartsParser.parse(new QueryDefn(statement), null, true, null);
    q.evaluate(searchable, getFilter(searchable));
    int count = q.getCount();
    if (count <= 0)
      return;

    // The selected field values of the hits come from the usual results path.
    SearchResults sr = q.getResults(searchable.getMetadata(), 0, count, count);
    for (int row = 0; row < sr.data.length; row++) {
      String[] values = sr.data[row];
      if (values == null)
        continue;
      StringBuffer sb = new StringBuffer();
      for (int col = 0; col < sr.columns.length; col++) {
        if (values[col] == null)
          continue;
        sb.append('<').append(sr.columns[col]).append('>')
          .append(values[col])
          .append("</").append(sr.columns[col]).append('>');
      }
      results.add(UTF8.convert(sb.toString()));
    }
  }

  /**
   * The top level filter for a query: the live (non deleted) objects, and in transaction mode
   * only those changed in the transaction. Null means no restriction.
   */
  protected ObjectIterator getFilter(ISearchable searchable)
  {
    ObjectIterator filter = null;
    IMetadata metadata = searchable.getMetadata();
    if (metadata instanceof MetadataPart)
      filter = ((MetadataPart) metadata).getDeleteMask().getIterator();
    if (fInTransaction) {
      ObjectIterator changed = new BitVectorObjectIterator(fChangedIDs, fChangedIDs.size() - 1, true);
      filter = (filter == null) ? changed : new AndObjectIterator(filter, changed);
    }
    return filter;
  }
}
