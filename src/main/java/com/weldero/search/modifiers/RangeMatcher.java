package com.weldero.search.modifiers;

import com.weldero.util.UTF8;
import com.weldero.util.UTF8StringRange;

/**
 * Matches words against a UTF8 string range; the base class of the
 * modifier matchers.
 */
public class RangeMatcher 
{
    UTF8StringRange fRange;

    /**
     * Subclasses narrow matching by overriding matches and by calling setRange.
     */
    public RangeMatcher()
    {
        this.fRange = UTF8StringRange.create();
    }

    public RangeMatcher(UTF8StringRange range)
    {
        this.fRange = range;
    }

    public UTF8StringRange
    getRange()
    {
        return fRange;
    }
    

    public void
    setRange(UTF8StringRange range)
    {
        this.fRange = range;
    }


    /**
     * Get the lower bound of the match range.
     *
     * @return The lower bound of the match range.
     */
    public String 
    getStart()
    {
        return this.fRange.getLower().toString();
    }
    
    /**
     * Get the upper bound of the match range.
     *
     * @return The upper bound of the match range.
     */
    public String 
    getEnd()
    {
        return this.fRange.getUpper().toString();
    }

    /**
     * The base matcher accepts every non-null word; subclasses override this.
     */
    public boolean
    matches(char[] name)
    {
        return name != null;
    }

     protected boolean
     matchesBounded(String name)
     {
         if (name == null)
            return false;

        byte[] wordBytes = UTF8.convert(name);

        // The byte-range check runs first, and && skips the subclass match for words outside the
        // range.
        return fRange.matches(wordBytes,0,wordBytes.length)
            &&
            matches(name.toCharArray());
     }

}
