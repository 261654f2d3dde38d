/*
 * Stores one optional boolean per internal object ID in two bit vectors: one marks which IDs have
 * a value, the other holds the value. set and delete update the vectors, and get reads them back
 * as text. getIterator reads a query term's phrase and comparator and picks an iterator that walks
 * IDs in ascending order up to a caller-given maximum. Persist and hydrate handle the two vectors
 * in the same order, defined before values, and that order must stay matched between them.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.BitVector;

import java.io.IOException;

public class BooleanField extends Field.SingleValue
{
    /**
     * Bit i is set after a successful set for ID i and cleared by delete; the bit in values is
     * only meaningful where this bit is set.
     */
    protected BitVector defined = new BitVector();
    protected BitVector values = new BitVector();
    protected void doPersist(MetadataPersist.Output s, int type) throws IOException
    {
        // Only this one type code is accepted; any other code throws instead of writing a partial
        // record.
        if (type == 207)
        {
            s.doTypeAndObject(102, defined);
            s.doTypeAndObject(102, values);
        }
        else
        {
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }
    protected void doHydrate(MetadataPersist.Input s, int type) throws IOException, ClassNotFoundException
    {
        if (type == 207)
        {
            s.doTypeAndObject(102, defined);
            s.doTypeAndObject(102, values);
        }
        else
        {
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }
    public BooleanField(String tagName)
    {
        super(tagName,"Boolean");
    }
    public boolean trims()
    {
        return true;
    }
    public ObjectIterator getIterator(Term term, int maxInternalObjectID)
    {
        // A term with a modifier or with more than one phrase word can never match a boolean, so
        // it gets an empty result, negated when the term is negative.
        if (term.fModifier == null && term.fPhrase.length <= 1)
        {
            String op = null;
            if (term.fComparator != null)
            {
                op = term.fComparator.getName();
            }
            // An empty phrase, like a phrase that trims to nothing further down, means "has any
            // value". It uses the defined iterator, which transform inverts for a negative term.
            if (term.fPhrase.length == 0)
            {
                return ObjectIteratorUtils.transform(term.isNegative(),new definedObjectIterator().init(true,maxInternalObjectID,term.fIsScoreable),maxInternalObjectID,term.fIsScoreable);
            }
            else
            {
                String s = term.fPhrase[0].trim();
                if (s.length() > 0)
                {
                    Boolean b = parseBoolean(s);
                    if (b == null)
                    {
                        // Text that is not true or false in any case, such as "yes", matches
                        // nothing.
                        return ObjectIteratorUtils.getEmpty(term.isNegative(),maxInternalObjectID,term.fIsScoreable);
                    }
                    // Comparing by reference is enough here because parseBoolean only returns the
                    // two Boolean constants or null.
                    boolean value = b == Boolean.TRUE;
                    // Comparator names are compared by reference against the Comparators
                    // constants, and a missing comparator counts as equality.
                    if (op == null || op == Comparators.myEqual)
                    {
                        return new eqObjectIterator().init(value,maxInternalObjectID,term.fIsScoreable);
                    }
                    else if (op == Comparators.myNotEqual)
                    {
                        // Not-equal also matches IDs that have no value: with value=true it yields
                        // IDs whose bit is false as well as IDs that were never set or were
                        // deleted.
                        return new neqObjectIterator().init(value,maxInternalObjectID,term.fIsScoreable);
                    }
                    else
                    {
                        // Any other comparator, such as an ordering one, has no meaning for
                        // booleans and matches nothing.
                        return ObjectIteratorUtils.getEmpty(term.isNegative(),maxInternalObjectID,term.fIsScoreable);
                    }
                }
                else
                {
                    return ObjectIteratorUtils.transform(term.isNegative(),new definedObjectIterator().init(true,maxInternalObjectID,term.fIsScoreable),maxInternalObjectID,term.fIsScoreable);
                }
            }
        }
        else
        {
            return ObjectIteratorUtils.getEmpty(term.isNegative(),maxInternalObjectID,term.fIsScoreable);
        }
    }
    public void set(int internalObjectID, String value)
    {
        // Parsing comes first, so an invalid string throws before either vector is touched.
        Boolean b = parseBoolean(value);
        if (b == null)
        {
            throw new SearchRuntimeException("Could not convert '"+value+"' to a boolean value (true,false).");
        }
        else
        {
            values.set(internalObjectID,b == Boolean.TRUE);
        }
        defined.set(internalObjectID,true);
    }
    public void delete(int internalObjectID)
    {
        // Only the defined bit is cleared; the stale value bit is ignored because the readers here
        // check defined first.
        defined.set(internalObjectID,false);
    }
    public String get(int internalObjectID)
    {
        if (defined.get(internalObjectID))
        {
            return values.get(internalObjectID) ? "true" : "false";
        }
        return null;
    }
    public long getSpace()
    {
        return defined.getSpace() + values.getSpace();
    }
    protected boolean getBoolean(int index)
    {
        return values.get(index);
    }
    protected boolean defined(int index)
    {
        return defined.get(index);
    }
    protected class eqObjectIterator extends BaseObjectIterator
    {
        protected eqObjectIterator()
        {
            super();
        }
        public boolean next()
        {
            for(;;)
            {
                // The pre-increment stops the current ID from being returned twice; getNextDefined
                // skips IDs without a value, and -1 means the scan is exhausted.
                fCurrentID = getNextDefined(++fCurrentID,maxInternalObjectID);
                if (fCurrentID == -1)
                {
                    fHasCurrent = false;
                    return false;
                }
                if (getBoolean(fCurrentID) == parm)
                {
                    fHasCurrent = true;
                    return true;
                }
            }
        }
    }
    protected class neqObjectIterator extends BaseObjectIterator
    {
        protected neqObjectIterator()
        {
            super();
        }
        public boolean next()
        {
            for(;;)
            {
                fCurrentID++;
                if (fCurrentID > maxInternalObjectID)
                {
                    fHasCurrent = false;
                    return false;
                }
                // A missing value counts as "not equal", so undefined IDs are returned before the
                // value is examined.
                if (!defined(fCurrentID))
                {
                    fHasCurrent = true;
                    return true;
                }
                if (getBoolean(fCurrentID) != parm)
                {
                    fHasCurrent = true;
                    return true;
                }
            }
        }
    }
    protected class definedObjectIterator extends BaseObjectIterator   implements ObjectIterator.AllType
    {
        protected definedObjectIterator()
        {
            super();
        }
        public boolean next()
        {
            for(;;)
            {
                fCurrentID++;
                if (fCurrentID > maxInternalObjectID)
                {
                    fHasCurrent = false;
                    return false;
                }
                if (defined(fCurrentID))
                {
                    fHasCurrent = true;
                    return true;
                }
            }
        }
    }
    /**
     * Scans linearly from fromID, inclusive, up to maxInternalObjectID, inclusive. It returns the
     * first ID with a value, or -1 if there is none; for example, with values only at 4 and 9,
     * fromID 5 gives 9.
     */
    public int getNextDefined(int fromID,int maxInternalObjectID)
    {
        while (fromID <= maxInternalObjectID)
        {
            if (defined(fromID))
                return fromID;
            fromID++;
        }
        return -1;
    }
    protected abstract class BaseObjectIterator extends UnaryObjectIterator
    {
        boolean parm;
        int maxInternalObjectID;
        /**
         * Records the value to match and the inclusive upper ID bound. When scoring is requested,
         * every match carries the fixed score 0.5. It returns this so creation and init can be
         * chained.
         */
        public BaseObjectIterator init(boolean value, int maxInternalObjectID, boolean computeScore)
        {
            parm = value;
            this.maxInternalObjectID = maxInternalObjectID;
            if (computeScore)
                fCurrentScore = 0.5f;
            return this;
        }
        public boolean skipToID(int id)
        {
            // only scan forwards
            assert( fCurrentID < id);
            // Setting the current ID to id-1 makes next(), which increments first, examine id
            // itself, so the result is the first match at or after id.
            fCurrentID = id -1;
            return next();
        }
    }

    /***
     * parseBoolean
     *
     * If the string is unrecognized, a null is returned.
     */
    protected static Boolean parseBoolean(String s)
    {
        // Trims and lowercases, so " TRUE " gives Boolean.TRUE; every other string gives null.
        final String l = s.trim().toLowerCase();
        if (l.equals("true"))
            return Boolean.TRUE;
        if (l.equals("false"))
            return Boolean.FALSE;
        return null;
    }

}
