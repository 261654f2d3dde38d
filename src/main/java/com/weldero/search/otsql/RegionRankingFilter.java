/*
 * An IFilter whose only role is to order hits by one metadata field. getIterator looks up the
 * field's type and returns an int-keyed or text-keyed iterator. It records in fFieldType which
 * buffer Query.evaluate should use: 1 for int, 2 for text. A missing field or an unlisted type
 * yields an iterator whose score is always -1 and leaves fFieldType unchanged, which is 0 (float
 * ordering) by default. fAscending is passed to the iterators as their invert flag.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ScoreIterator;
import com.weldero.util.GeneralUtils;

import java.util.List;

/**
 *   This is a "fake" IFilter that implements Region Ranking.
 */
public class RegionRankingFilter
    implements IFilter
{
    String fFieldName;
    public boolean fAscending;
    /**
     * Only valid after getIterator has run, because Query.evaluate reads it after the chain is
     * built.
     */
    public int fFieldType = 0; //default
    RegionRankingFilter(String fieldName, boolean ascending)
    {
        fFieldName = fieldName;
        fAscending = ascending;
    }
    public String getName() { return null; }
    public int getDepth() { return 1; }
    /**
     * Returns -1 for every hit, which formatScoreForDisplay in Query shows as "-1".
     */
    public static class NoScoreObjectIterator
        extends ScoreIterator
    {
        NoScoreObjectIterator(int maxInternalObjectID)
        {
            super(maxInternalObjectID);
        }
        public float getCurrentScore()
        {
            return -1f;
        }
    }
    public ObjectIterator getIterator(ISearchable ic)
    {
        IMetadata m = ic.getMetadata();
        int fieldIndex = m.getFieldIndex(fFieldName);
        if (fieldIndex >= 0)
        {
            // Metadata type 0 is ordered as text; types 1, 2 and 3 are all ordered by int key.
            switch (m.getFieldType(fieldIndex))
            {
            case 0:
                fFieldType = 2;
                return new TextRegionRankingObjectIterator(m, fieldIndex, m.getMaxInternalObjectID(), fAscending);
            case 1:
            case 2:
            case 3:
                // TODO : support float type fields as well
                fFieldType = 1;
                return new IntRegionRankingObjectIterator(m, fieldIndex, m.getMaxInternalObjectID(), fAscending);
            }
        }
        return new NoScoreObjectIterator(m.getMaxInternalObjectID());
    }
    public IFilter getMatchingSubtree(IFilter test) { return null; }
    public List getTerms(List original)
    {
        return original;
    }
    public void setScoreable() {}

    // Orders by the integer value of the field; the value is clamped so that negation cannot overflow.
    public static class IntRegionRankingObjectIterator
        extends ScoreIterator
    {
        /**
         * Clamping to MIN_VALUE + 1 keeps negation in range, since -Integer.MIN_VALUE overflows
         * back to MIN_VALUE.
         */
        static final int sMinInvertableValue = Integer.MIN_VALUE + 1;
        IMetadata fMetadata;
        int fFieldIndex;
        boolean fInvert;
        IntRegionRankingObjectIterator(IMetadata m, int fieldIndex, int maxInternalObjectID, boolean invert)
        {
            super(maxInternalObjectID);
            fMetadata = m;
            fFieldIndex = fieldIndex;
            fInvert = invert;
        }
        public float getCurrentScore()
        {
            // Query reads the int or text key for fFieldType 1 or 2, never the float score.
            throw new SearchRuntimeException("Should never be called");
        }
        public int getCurrentIntOrder()
        {
            // fPos is the current internal ID; when inverting, the key is negated, which reverses
            // its order.
            String x = fMetadata.getFieldValue(fPos, fFieldIndex);
            return fInvert ? -getInt(x) : getInt(x);
        }
        /**
         * A null value sorts at the floor. A non-numeric value makes parseInt throw
         * NumberFormatException. Example: "-2147483648" is clamped to -2147483647.
         */
        public final static int getInt(String x)
        {
            if (x == null)
                return sMinInvertableValue;
            int t = Integer.parseInt(x);
            return t < sMinInvertableValue ? sMinInvertableValue : t;
        }
    }
    public static class TextRegionRankingObjectIterator
        extends ScoreIterator
    {
        static final int sMinInvertableValue = Integer.MIN_VALUE + 1;
        IMetadata fMetadata;
        int fFieldIndex;
        boolean fInvert;
        TextRegionRankingObjectIterator(IMetadata m, int fieldIndex, int maxInternalObjectID, boolean invert)
        {
            super(maxInternalObjectID);
            fMetadata = m;
            fFieldIndex = fieldIndex;
            fInvert = invert;
        }
        public float getCurrentScore()
        {
            throw new SearchRuntimeException("Should never be called");
        }
        /**
         * Query reads getCurrentTextOrder for text ordering; this int key is derived through the
         * lenient getInt below.
         */
        public int getCurrentIntOrder()
        {
            String x = fMetadata.getFieldValue(fPos, fFieldIndex);
            return fInvert ? -getInt(x) : getInt(x);
        }
        /**
         * Example: "42" gives 42 and "abc" gives -97. A digit string too large for int makes
         * parseInt throw, and the value falls back to the first-character rule, for instance -49
         * for a leading '1'. An empty or null string gives the floor.
         */
        public final static int getInt(String x)
        {
            if (x == null)
                return sMinInvertableValue;
            int length = x.length();
            if (x.length() == 0)
                return sMinInvertableValue;
            int t;
            // Only strings of up to 11 characters can hold a signed int
            if (length <= 11 && GeneralUtils.isInteger(x))
            {
                try
                {
                    t = Integer.parseInt(x);
                } catch (NumberFormatException ne) {
                    t = - (int)x.charAt(0);
                }
            }
            else
            {
                // Non-numeric values order by their first character
                t = - (int)x.charAt(0);
            }
            return t < sMinInvertableValue ? sMinInvertableValue : t;
        }
        public String getCurrentTextOrder()
        {
            // Returns the raw field value without inverting; Query passes the ascending flag
            // directly to the text buffer.
            return fMetadata.getFieldValue(fPos, fFieldIndex);
        }
    }
}
