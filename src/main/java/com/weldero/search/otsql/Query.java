/*
 * Runs a query against a searchable context and collects the matching IDs into one of three
 * bounded top-results buffers: float score, int key or text key. The public evaluate(ISearchable,
 * ObjectIterator) builds an iterator chain from the merged expression or the filter expression,
 * adds an optional ranking wrapper, an optional top-level AND and optional advanced ranking, and
 * drains that chain into the buffer chosen by fOrderType. getResults and getData then turn
 * buffered or named IDs into rows of metadata. getResults re-evaluates with a larger cache when
 * the request runs past the cached hits. During a drain, the static timeout is checked every 500
 * kept hits, measured from fStartTime.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.iterators.AndObjectIterator;
import com.weldero.search.iterators.FilterAndRankObjectIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;

import java.util.Iterator;
import java.util.List;

/**
*
* This class represents a full OTSQL query.
* <p>
*
* Instances of Query have two distinct roles:
* <ol>
* <li> they act as helper objects for transient state during an
* evaluation of an IFilter tree;
* <li> they act as transport objects returning the results of a query
* to a caller.
* </ol>
*
*/
public class Query
    implements IndexConstants
{
    /**
     * Time budget in milliseconds, shared by every Query instance; checkTimeout compares the
     * elapsed time since a start timestamp against it.
     */
    public static long sTimeOutInMS = 2500;
    /**
     * When false, checkTimeout never throws, whatever the elapsed time.
     */
    public static boolean sCheckTimeOut = true;
    public static void setOverAllQueryTimeout(long overAllTimeInMS)
    {
        sTimeOutInMS = overAllTimeInMS;
    }
    /**
     * The comparison is strict: with the default 2500, a check 2600 ms after startTime throws and
     * a check at exactly 2500 ms does not.
     */
    public static void checkTimeout(String msg, long startTime)
    {
        if (sCheckTimeOut && GeneralUtils.getTimeDiff(startTime) > sTimeOutInMS)
            throw new SearchRuntimeException.QueryTimeoutException(msg, sTimeOutInMS, startTime);
    }

    public IFilter fFilterExpression;
    public IFilter fRankingExpression;

    /**
     * When non-null, evaluate(int) builds the base iterator from this expression alone, and
     * fFilterExpression is not used.
     */
    protected IFilter fMergedExpression;

    //projections info
    protected QueryDefn fQueryDefn;
    /**
     * Resolved by IMetadata.getFieldList into field indices; getResults reads index j for result
     * column j, so this array is treated as parallel to fResultsFields.
     */
    protected String[] fMetadataFields;
    protected String[] fResultsFields;

    //SCORE info
    protected int fStart;
    /**
     * fStart + fFor sizes the first cache, which evaluate raises to at least 1000.
     */
    protected int fFor;
    /**
     * Number of hits kept by the last drain, counted by found(); -1 means not yet evaluated and
     * makes getCount throw. With a score threshold, hits below it are not counted.
     */
    protected int fCount;

    //results sort info
    protected int fOrderType = 0;
    /**
     * Taken from a RegionRankingFilter during evaluate, passed only to the text buffer, and copied
     * into SearchResults.
     */
    protected boolean fAscending = false;
    /**
     * Only the buffer matching fOrderType is created on each evaluation; 0 selects float scores, 1
     * int keys and 2 text keys.
     */
    protected TopResultsFloatOrder fResultsFloatOrder;
    protected TopResultsIntOrder fResultsIntOrder;
    protected TopResultsTextOrder fResultsTextOrder;

    //search context
    protected ISearchable fIteratorContext;

    //flags
    protected boolean fReturnScore;
    protected boolean fScoreUsingCWI = true;

    //Ranking specification
    protected AdvancedRankingSpec fAdvancedRankingSpec;

    //timeOuts
    protected long fStartTime;

    /**
     * Reset before each evaluation, so a re-evaluation triggered by getResults walks it again from
     * its start.
     */
    protected ObjectIterator fTopLevelFilter;

    /**
     * -1 disables the threshold. Any other value drops hits whose remapped score is below it, and
     * only for float ordering.
     */
    protected float fMinScoreThreshold = -1;

    /**
     * When true and a context is set, the buffers receive the context's metadata; otherwise they
     * get null.
     */
    public static boolean sUseExternalIDAsSecondarySortKey = false;

    public Query(QueryDefn qd, AdvancedRankingSpec advancedRankingSpec, boolean useCWIScore)
    {
        this(qd);
        fScoreUsingCWI = useCWIScore;
        fAdvancedRankingSpec = advancedRankingSpec;
        fReturnScore = false;
        // -1 here lets getCount reject calls made before any evaluation.
        fCount = -1;
    }

    public Query(QueryDefn qd)
    {
        this();
        fQueryDefn = qd;
    }
    protected Query()
    {
        // Only a provisional start time; evaluate records the real one before draining.
        fStartTime = System.currentTimeMillis();
    }
    public String toString()
    {
        return fQueryDefn.fSelectStatement;
    }
    public void setMinScore(float min)
    {
        fMinScoreThreshold = min;
    }
    private final void found()
    {
        // Pre-increment means the 500th, 1000th and later kept hits each trigger a clock check,
        // rather than every hit.
        if ((++fCount) % 500 == 0)
            checkTimeout("Iterator walking", fStartTime);
    }
    /**
     * While false, which is the default, each float score goes through Term.remapFinalScore before
     * it is buffered or compared with the threshold.
     */
    public static boolean sPreJan07Rank = false;
    protected void evaluate(boolean getStartTime, ObjectIterator i, int nResultsCached)
    {
        if (getStartTime)
            fStartTime = GeneralUtils.getTime();
        try
        {
            IMetadata met = null;
            if (sUseExternalIDAsSecondarySortKey && fIteratorContext != null)
                met = fIteratorContext.getMetadata();
            // RegionRankingFilter sets fFieldType inside its getIterator, so the iterator chain
            // must already be built, as evaluate(int) does, before the order type is read here.
            if (fRankingExpression instanceof RegionRankingFilter)
            {
                fOrderType = ((RegionRankingFilter)fRankingExpression).fFieldType;
                fAscending = ((RegionRankingFilter)fRankingExpression).fAscending;
            }
            switch (fOrderType)
            {
            case 0:
                fResultsFloatOrder = new TopResultsFloatOrder(nResultsCached, met);
                break;
            case 1:
                fResultsIntOrder = new TopResultsIntOrder(nResultsCached, met);
                break;
            case 2:
                fResultsTextOrder = new TopResultsTextOrder(nResultsCached, met, fAscending);
                break;
            default:
                throw new SearchRuntimeException("Internal Error");
            }
            fCount = 0;
            switch (fOrderType)
            {
            case 0:
                // Two separate loops keep the threshold comparison out of the common path where no
                // minimum is set.
                if (fMinScoreThreshold == -1)
                {
                    while (i.next())
                    {
                        float score = i.getCurrentScore();
                        if (!sPreJan07Rank)
                            score = Term.remapFinalScore(score);
                        fResultsFloatOrder.add(i.getCurrentID(), score);
                        found();
                    }
                } else {
                    while (i.next())
                    {
                        float score = i.getCurrentScore();
                        if (!sPreJan07Rank)
                            score = Term.remapFinalScore(score);
                        if (score >= fMinScoreThreshold)
                        {
                            fResultsFloatOrder.add(i.getCurrentID(), score);
                            found();
                        }
                    }
                }
                break;
            case 1:
                while (i.next())
                {
                    fResultsIntOrder.add(i.getCurrentID(), i.getCurrentIntOrder());
                    found();
                }
                break;
            case 2:
                while (i.next())
                {
                    fResultsTextOrder.add(i.getCurrentID(), i.getCurrentTextOrder());
                    found();
                }
                break;
            default:
                throw new SearchRuntimeException("Internal Error");
            }
        } finally {
            // Runs even when checkTimeout or a buffer throws, so the iterator is always released.
            i.done();
        }
        Log.log.write("Evaluation of query and caching "+nResultsCached+" results took "+GeneralUtils.getTimeDiff(fStartTime)+" ms"+
                      (fQueryDefn == null ? "" : " for "+fQueryDefn.fSelectStatement), 4);
    }
    /**
     * Example: with only a filter and a ranking expression set, the chain is FilterAndRank(filter,
     * ranking), then AND with the top-level filter if one is given, then the advanced-ranking
     * wrapper if a spec exists.
     */
    private void evaluate(int nResultsCached)
    {
        fStartTime = GeneralUtils.getTime();
        ObjectIterator i = null;
        boolean doAdvanced = true;
        if (fMergedExpression != null)
        {
            i = fMergedExpression.getIterator(fIteratorContext);
        } else {
            ObjectIterator f;
            f = fFilterExpression.getIterator(fIteratorContext);
            if (fRankingExpression == null)
            {
                i = f;
            } else {
                i = new FilterAndRankObjectIterator(f, fRankingExpression.getIterator(fIteratorContext));
                // Region ranking orders hits by a field value, so advanced ranking is turned off
                // for it.
                if (fRankingExpression instanceof RegionRankingFilter)
                {
                    doAdvanced = false;
                }
            }
        }
        // Apply the top-level filter here.
        if (fTopLevelFilter != null)
        {
            fTopLevelFilter.reset();
            // Keeps only the IDs that both the query iterator and the top-level filter produce.
            i = new AndObjectIterator(i, fTopLevelFilter);
        }
        // In case of Region Ranking, we will not do any advanced ranking.
        if (doAdvanced)
        {
            if (fAdvancedRankingSpec != null)
            {
                // Wraps the whole chain, top-level filter included; fRankingExpression may be null
                // here.
                i = fAdvancedRankingSpec.getIterator(i, fRankingExpression, fIteratorContext);
            }
        }
        evaluate(false, i, nResultsCached);
    }
    /**
     * Only the first non-null context is kept, so later calls reuse it. Example: fStart 10 and
     * fFor 20 give 30, which is raised to 1000; fStart 1500 and fFor 100 cache 1600.
     */
    public void evaluate(ISearchable ic, ObjectIterator topLevelFilter)
    {
        if (fIteratorContext == null)
        {
            fIteratorContext = ic;
        }
        int nResultsCached = fStart + fFor;
        if (nResultsCached < 1000)
            nResultsCached = 1000;
        fTopLevelFilter = topLevelFilter;
        evaluate(nResultsCached);
    }
    public int getCount()
    {
        if (fCount == -1)
            throw new SearchRuntimeException("getCount request before evaluation");
        return fCount;
    }
    /**
     * Shows a score as a percentage: 0.456 gives "46", 1.3 is capped at "100", 0.004 rounds to 0
     * and is raised to "1", and -1 stays "-1".
     */
    protected String formatScoreForDisplay(float score)
    {
        if (score == -1)
            return "-1";
        int x = Math.round(score*100);
        x = Math.min(x, 100);
        if (x == 0)
            x = 1;
        return Integer.toString(x);
    }
    private int getResultsCount()
    {
        switch (fOrderType)
        {
        case 0:
            return fResultsFloatOrder.getCount();
        case 1:
            return fResultsIntOrder.getCount();
        case 2:
            return fResultsTextOrder.getCount();
        default:
            throw new SearchRuntimeException("Internal Error");
        }
    }
    /**
     * The int and text buffers' iterators are returned through the float buffer's iterator type;
     * the caller picks the matching getter by fOrderType.
     */
    protected TopResultsFloatOrder.ScoredOrderObjectIterator getResultsIterator()
    {
        switch (fOrderType)
        {
        case 0:
            return fResultsFloatOrder.getIterator();
        case 1:
            return fResultsIntOrder.getIterator();
        case 2:
            return fResultsTextOrder.getIterator();
        default:
            throw new SearchRuntimeException("Internal Error");
        }
    }
    public SearchResults getResults(IMetadata metadata, int start, int numResults, int maxResults)
    {
        // Example: with 1000 cached hits, start 990, numResults 20 and maxResults 5000, the new
        // size is max(6000, max(6000, 2000)) = 6000. The re-evaluation replaces the buffer and
        // resets fCount.
        if (start + numResults > getResultsCount())
        {
            // Not enough results cached: re-evaluate with a larger cache
            evaluate(Math.max(maxResults + 1000, Math.max((int)((double)maxResults*1.2), getResultsCount()*2)));
        }
        int[] fieldIndices = metadata.getFieldList(fMetadataFields);
        SearchResults results = new SearchResults();
        results.columns = fResultsFields;
        // Rows past the last available hit stay null.
        results.data = new String[numResults][fResultsFields.length];
        results.sortType = fOrderType;
        results.ascending = fAscending;
        switch (fOrderType)
        {
        case 0:
            results.sortFloatKeys = new float[numResults];
            break;
        case 1:
            results.sortIntKeys = new int[numResults];
            break;
        case 2:
            results.sortTextKeys = new String[numResults];
            break;
        default:
            throw new SearchRuntimeException("Internal Error");
        }
        TopResultsFloatOrder.ScoredOrderObjectIterator ids = getResultsIterator();
        int j;
        int id;
        int length = fResultsFields.length;
        int index;
        int i;
        // The iterator is moved with skipToID(start), and rows are written at index - start, so
        // row 0 holds the entry reached there.
        for (i=index=start, ids.skipToID(i); ids.hasCurrent(); ids.next(), i++, index++)
        {
            if (index - start >= numResults) break;
            switch (fOrderType)
            {
            case 0:
                float s1 = ids.getCurrentScore();
                results.sortFloatKeys[index-start] = s1;
                for (j=0, id=ids.getCurrentID(); j<length; j++)
                {
                    // A requested OTScore column with no metadata field gets the sort key instead:
                    // the percentage in float order, the raw int in int order and the raw text in
                    // text order.
                    if (fieldIndices[j] == -1 && fResultsFields[j].equals("OTScore"))
                    {
                        results.data[index-start][j] = formatScoreForDisplay(s1);
                    } else {
                        results.data[index-start][j] = metadata.getFieldValue(id, fieldIndices[j]);
                    }
                }
                break;
            case 1:
                int s2 = ids.getCurrentIntOrder();
                results.sortIntKeys[index-start] = s2;
                for (j=0, id=ids.getCurrentID(); j<length; j++)
                {
                    if (fieldIndices[j] == -1 && fResultsFields[j].equals("OTScore"))
                    {
                        results.data[index-start][j] = Integer.toString(s2);
                    } else {
                        results.data[index-start][j] = metadata.getFieldValue(id, fieldIndices[j]);
                    }
                }
                break;
            case 2:
                String s3 = ids.getCurrentTextOrder();
                results.sortTextKeys[index-start] = s3;
                for (j=0, id=ids.getCurrentID(); j<length; j++)
                {
                    if (fieldIndices[j] == -1 && fResultsFields[j].equals("OTScore"))
                    {
                        results.data[index-start][j] = s3;
                    } else {
                        results.data[index-start][j] = metadata.getFieldValue(id, fieldIndices[j]);
                    }
                }
                break;
            default:
                throw new SearchRuntimeException("Internal Error");
            }
        }
        return results;
    }
    /**
     * Returns rows for the given external IDs, using fMetadataFields as the columns. Each list
     * entry is cast to String. An ID whose internal lookup is negative leaves its row as all
     * nulls, and the row index still advances.
     */
    public SearchResults getData(IMetadata metadata, List ids)
    {
        int[] fieldIndices = metadata.getFieldList(fMetadataFields);
        SearchResults results = new SearchResults();
        results.columns = fMetadataFields;
        results.data = new String[ids.size()][fMetadataFields.length];
        Iterator idi = ids.iterator();
        int index = 0;
        int id;
        int length = fieldIndices.length;
        int j;
        while (idi.hasNext())
        {
            id = metadata.getInternalID((String)idi.next());
            for (j=0; id>=0 && j<length; j++)
            {
                results.data[index][j] = metadata.getFieldValue(id, fieldIndices[j]);
            }
            index++;
        }
        return results;
    }
}
