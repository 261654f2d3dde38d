/*
 * Implements the OTSQL range modifier, written as "start~end". getMatchers splits the first phrase
 * at '~' and runs each side through the tokenizer. If both bounds are numbers, it builds
 * NumericComparatorRangeMatcher objects. Their UTF8 ranges limit which words are scanned, and each
 * matcher parses a word and compares it with inclusive numeric bounds. Otherwise the bounds become
 * an inclusive lexical string range. The static isNumeric/getDouble pairs are meant to be called
 * in that order.
 */
package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8StringRange;

/** 
  * Represents the range modifier of OTSQL.
  */
public class Range extends Scanning
{
    /**
     * Covers non-negative numbers: from "0" inclusive up to ":" exclusive. ':' is the character
     * right after '9', so every word whose first character is a digit falls inside.
     */
    public static final UTF8StringRange n1 = UTF8StringRange.create("0", true, ":", false);
    /**
     * The same span with a leading '-', covering words that begin with '-' and a digit, i.e.
     * negative numbers.
     */
    public static final UTF8StringRange n2 = UTF8StringRange.create("-0", true, "-:", false);

    /** 
    * Determines if an array of chars represents a number
    */
    public static boolean isNumeric(char[] token)
    {
        // Accepts an optional leading '-', digits, and at most one '.'. A leading zero followed by
        // more digits before the point is rejected: "007" and "-01" fail, while "0.5", "10", ".5"
        // and "5." pass. A second '.' or any other character returns false.
        boolean hasDecimal      = false;
        boolean processedFirstNumber = false;
        boolean hasFirstZero    = false;

        for (int i=0, length=token.length; i<length; ++i)
        {
            char c = token[i];

            if (c >= '1' && c <= '9')
            {
                if (hasFirstZero && !hasDecimal)
                {
                    return false;
                }

                if (!processedFirstNumber)
                    processedFirstNumber = true;
            }
            else if (c == '0')
            {
                if (hasFirstZero && !hasDecimal)
                {
                    return false;
                }

                // hasFirstZero is set only when the zero is the first digit, so the zero in "10"
                // never triggers the leading-zero rejection.
                if (!processedFirstNumber)
                {
                    processedFirstNumber = true;
                    hasFirstZero         = true;
                }
            }
            else if (c == '-' && i == 0)
            {
                // allowed
            }
            else if (c == '.' && !hasDecimal)
            {
                hasDecimal = true;
            }
            else
            {
                return false;
            }
        }

        // True only if at least one digit was seen, so "", "-" and "." are not numeric.
        return processedFirstNumber;
    }

    /** 
    * Determines if an array of bytes in UTF8 represents a number
    */
    public static boolean isNumeric(byte[] bytes,int offset,int length)
    {
        // Same rules as the char version, reading length bytes from offset, with '-' allowed only
        // at offset. All accepted characters are single-byte in UTF8, so the byte comparisons
        // match the char ones.
        boolean hasDecimal      = false;
        boolean processedFirstNumber = false;
        boolean hasFirstZero    = false;

        for (int i=offset, len=offset+length; i<len; ++i)
        {
            byte c = bytes[i];

            if (c >= '1' && c <= '9')
            {
                if (hasFirstZero && !hasDecimal)
                    return false;

                if (!processedFirstNumber)
                    processedFirstNumber = true;
            }
            else if (c == '0')
            {
                if (hasFirstZero && !hasDecimal)
                    return false;

                if (!processedFirstNumber)
                {
                    processedFirstNumber = true;
                    hasFirstZero         = true;
                }
            }
            else if (c == '-' && i == offset)
            {
                // allowed
            }
            else if (c == '.' && !hasDecimal)
            {
                hasDecimal = true;
            }
            else
                return false;
        }

        return processedFirstNumber;
    }

    /** 
    * Assumes @isNumeric was called first
    */
    public static double getDouble(char[] value)
    {
        // Text that fails isNumeric, such as "" or "-", makes Double.parseDouble throw
        // NumberFormatException.
        return Double.parseDouble(new String(value));
    }

    /** 
    * Assumes @isNumeric was called first
    */
    public static double getDouble(byte[] bytes,int offset,int length)
    {
        // The bytes are decoded to a String first; the same precondition applies.
        return Double.parseDouble(UTF8.convert(bytes,offset,length));
    }

    /**
     * Matches words whose numeric value lies within a range
     */
    private static class NumericComparatorRangeMatcher extends RangeMatcher
    {
        //constants for type
        static final int nSnE = 1, iSnE = 2, nSiE = 3, iSiE = 4;

        // Type can be n < x < n, i < x < n, n < x < i, i < x < i
        int type;
        double fStart = 0;
        double fEnd   = 0;

        /**
         * The given UTF8 range becomes fRange, which RangeMatcher.matchesBounded checks before
         * calling matches. As a result, only words inside n1 or n2 reach the numeric parse. The
         * two inclusive flags are folded into one of the four type codes that matches(double)
         * reads.
         */
        NumericComparatorRangeMatcher(double start, boolean startInclusive,
                                      double end, boolean endInclusive,
                                      UTF8StringRange range)
        {
            fStart = start;
            fEnd   = end;
            // With equal bounds and an inclusive start, an exclusive end would make "5~5" match
            // nothing; forcing the end inclusive makes it match exactly 5.
            if (fStart == end)
                endInclusive = true;
            setRange(range);

            if (startInclusive)
            {
                if (endInclusive)
                    type = iSiE;
                else
                    type = iSnE;
            }
            else
            {
                if (endInclusive)
                    type = nSiE;
                else
                    type = nSnE;
            }
        }

        private boolean matches(double v)
        {
            switch (type)
            {
                case nSnE: return fStart < v && v < fEnd;
                case iSnE: return fStart <= v && v < fEnd;
                case nSiE: return fStart < v && v <= fEnd;
                case iSiE: return fStart <= v && v <= fEnd;
            }

            throw new SearchRuntimeException("Internal Error");
        }

        public boolean matches(char[] word)
        {
            // Non-numeric words inside the digit span, such as "12a", return false instead of
            // making parseDouble throw.
            if (Range.isNumeric(word))
            {
                return matches(getDouble(word));
            }

            return false;
        }
    }

    static RangeMatcher[]
         createRangeMatchers(double start,
                             boolean startInclusive,
                             double end,
                             boolean endInclusive,
                             UTF8StringRange[] ranges)
    {
        // One matcher per candidate span, all sharing the same numeric bounds and flags.
        RangeMatcher[] result = new RangeMatcher[ranges.length ];

        for (int i=0; i<ranges.length; ++i)
        {
            result[i] = new NumericComparatorRangeMatcher(start, startInclusive,
                                                          end, endInclusive, ranges[i]);
        }

        return result;
    }

    
    /**
    * Returns matchers for a range modifier
    */
    public RangeMatcher[]
    getMatchers(Tokenizer tokenizer,String[] phrase)
    {
        if (phrase == null || phrase.length == 0) return null;

        // phrase[0] holds the whole "start~end" text, e.g. "5~10$"; a trailing '$' is dropped
        // before splitting at '~'.
        String t = phrase[0];
        if (t.endsWith("$"))
            t = t.substring(0,t.length()-1);
        int breakPos = t.indexOf('~');

        if (breakPos == -1)
            throw new SearchRuntimeException("Invalid range : "+t);

        // Only the first index word of each side is kept. A side that yields no words, as in
        // "~10", raises the invalid range error.
        String[] x = tokenizer.getIndexWords(phrase[0].substring(0,breakPos));
    
        if (x.length == 0)
            throw new SearchRuntimeException("Invalid range : "+t);
    
        String start = x[0];
    
        x = tokenizer.getIndexWords(t.substring(breakPos+1));
        if (x.length == 0)
            throw new SearchRuntimeException("Invalid range : "+t);
        String end = x[0];
        if (end == null) end = "\uFFFF";

        // If either bound is not a number, the result is a lexical string range from start to end,
        // both inclusive, e.g. "apple~banana".
        if (Range.isNumeric(start.toCharArray()) && Range.isNumeric(end.toCharArray()))
        {
            double dstart = Range.getDouble(start.toCharArray());
            double dend   = Range.getDouble(end.toCharArray());

            // A reversed numeric range such as "10~5" yields no matchers rather than an error.
            if (dstart > dend) {
                //return empty array
                return new RangeMatcher[0];
            }

            // The signs of the bounds pick which spans to scan. "3~7" uses only n1 and "-7~-3"
            // only n2, while "-5~2" and "0~5" use both, since zero does not count as positive.
            if (dstart > 0 && dend > 0)
                return createRangeMatchers(dstart, true, dend, true, new UTF8StringRange[] { n1 });
            else if (dstart < 0 && dend < 0)
                return createRangeMatchers(dstart, true, dend, true, new UTF8StringRange[] { n2 });
            else
                return createRangeMatchers(dstart, true, dend, true, new UTF8StringRange[] { n1, n2 });
        }
        else
            return new RangeMatcher[] { new RangeMatcher(UTF8StringRange.create(start, true, end, true)) };
    }

    /**
    * Returns the name of this modifier
    */
    public String
    getName(){return Modifiers.myRange;}
}
