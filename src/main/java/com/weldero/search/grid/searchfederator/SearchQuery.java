package com.weldero.search.grid.searchfederator;

import com.weldero.search.index.QueryDefn;

/**
 * Holds the state of a search.
 */
public class SearchQuery
{

    /** the search query definition parameters */
    public QueryDefn            defn = new QueryDefn();;

    /** this search transaction state */
    protected int               transaction;
    /**
     * transaction value used when no transaction has been started.
     */
    public static final int     transaction_not_initialized = 0;
    /** transaction value for a begun transaction */
    public static final int     transaction_begin = 1;
    /** transaction value for an ended transaction */
    public static final int     transaction_end = 2;

    /** the search result cursor position */
    protected int               cursor;

    /** the search hits count */
    public int                  numberOfResults;

    /**
     * the count of columns in the result records
     */
    public int                  numberOfColumns;
    /** the search hit result records descriptions of columns */
    public String[]             columns;

    /** the query result iterator */
    protected SearchExecutionThread.MergeableIterator fMergeIterator;
    /**
     * the next position of the merge iterator.
     */
    protected int               fMergeIteratorNext;

    /** the display columns array. */
    protected String[]          fColumnsToPrint;

    public SearchQuery()
    {
        reset(false);
    }

    public void reset(boolean backToSetCommandDefaults)
    {
        if (backToSetCommandDefaults)
        {
            defn.reset();
        } else
        {
            defn.resetSelectStatement();
        }
        cursor = 0;
        columns = null;
        numberOfColumns = 0;
        numberOfResults = 0;
        transaction = transaction_not_initialized;
        fMergeIterator = null;
        fMergeIteratorNext = 0;
        fColumnsToPrint = null;
    }

    public int getTransaction()
    {
        return transaction;
    }

    public String getTransactionString()
    {
        switch (transaction)
        {
        case transaction_begin:
            return "begin";
        case transaction_end:
            return "end";
        default:
            return null;
        }
    }

    public void setTransaction(int state)
    {
        transaction = (state == transaction_begin || state == transaction_end) ? state
                : transaction_not_initialized;
        columns = null;
        numberOfColumns = 0;
        numberOfResults = 0;
        fMergeIterator = null;
        fMergeIteratorNext = 0;
        fColumnsToPrint = null;
    }

    public int getCursor()
    {
        return cursor;
    }

    public boolean setCursor(int position)
    {
        if (position < 0)
        {
            return false;
        } else
        {
            cursor = position;
            return true;
        }
    }

    public boolean incCursor()
    {
        if (cursor < numberOfResults - 1)
        {
            cursor = cursor + 1;
            return true;
        } else
        {
            return false;
        }
    }

    public boolean decCursor()
    {
        if (cursor > 0)
        {
            cursor = cursor - 1;
            return true;
        } else
        {
            return false;
        }
    }

};
