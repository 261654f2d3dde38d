/*
 * Walks a caller-supplied int array from the front, making each entry the current ID. The score is
 * one fixed value for all entries, a parallel per-entry array, or the default -1 from
 * UnaryObjectIterator. The inherited skipToID calls next until it reaches the first entry not
 * below the target, which matches an ID search only when the array is ascending. Inverted wraps
 * such an iterator in NotUnaryObjectIterator to return the other IDs, and sortIDsToOI builds one
 * from an IntVector.
 */
package com.weldero.search.iterators;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.otsql.TopResultsIntOrder;
import com.weldero.search.util.IntVector;

/*
 * Iterates over a fixed array of IDs, optionally with scores.
 */
public class StaticObjectIterator extends UnaryObjectIterator
{
    /**
     * The caller's array is held directly; only its first length entries are read.
     */
    int[] matchValues;

    int length;

    /**
     * Index of the entry that the next call to next will return.
     */
    int currentValueIndex;

    float[] scores;

    public StaticObjectIterator(int[] init)
    {
        this(init, init.length);
    }

    /**
     * length may be below init.length to use only a prefix, but it must not exceed it.
     */
    public StaticObjectIterator(int[] init, int length)
    {
        matchValues = init;
        this.length = length;
        currentValueIndex = 0;
    }

    public StaticObjectIterator(int[] init, float fCurrentScore)
    {
        matchValues = init;
        this.length = init.length;
        this.fCurrentScore = fCurrentScore;
        currentValueIndex = 0;
    }

    public StaticObjectIterator(int[] init, float[] scores)
    {
        // Each score must pair with the ID at the same index.
        if (init.length != scores.length)
            throw new SearchRuntimeException("StaticObjectIterator arrays of different length.");
        matchValues = init;
        this.length = init.length;
        this.scores = scores;
        currentValueIndex = 0;
    }

    @Override
    public void reset()
    {
        super.reset();
        // Rewinds to the first entry after the base class clears the current ID and flag.
        currentValueIndex = 0;
    }

    @Override
    public boolean next()
    {
        // Once the array is used up, fCurrentID keeps the last entry.
        fHasCurrent = currentValueIndex < length;
        if (fHasCurrent)
        {
            fCurrentID = matchValues[currentValueIndex];
            // With no score array, the score set by the constructor or the default -1 stays in
            // place.
            if (scores != null)
                fCurrentScore = scores[currentValueIndex];
            ++currentValueIndex;
        }
        return fHasCurrent;
    }

    /*
     * Iterates over all IDs up to the maximum except the given ones.
     */
    public static class Inverted extends NotUnaryObjectIterator
    {
        public Inverted(int matchValue, int maxInternalObjectID)
        {
            this(matchValue, maxInternalObjectID, -1f);
        }

        public Inverted(int matchValue, int maxInternalObjectID, float score)
        {
            // The single excluded value is wrapped in a one-entry array.
            super(new StaticObjectIterator(new int[] { matchValue }), maxInternalObjectID, score);
        }

        public Inverted(int[] matchValues, int maxInternalObjectID)
        {
            super(new StaticObjectIterator(matchValues), maxInternalObjectID, -1f);
        }

        public Inverted(int[] matchValues, int valuesLength, int maxInternalObjectID)
        {
            super(new StaticObjectIterator(matchValues, valuesLength), maxInternalObjectID, -1f);
        }
    }

    public static ObjectIterator sortIDsToOI(IntVector vect)
    {
        int numIDs = vect.size();
        TopResultsIntOrder tr = new TopResultsIntOrder(numIDs, null);
        for (int i = 0; i < numIDs; i++)
        {
            int v = vect.get(i);
            // Each ID is added with its negation as the score, so TopResultsIntOrder's ordering by
            // score fixes the order of fIDs.
            tr.add(v, -v);
        }

        int[] ids = tr.getIterator().fIDs;

        return new StaticObjectIterator(ids);
    }
}
