package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.BitVector;
import com.weldero.search.util.IntVector;

import java.io.IOException;

/**
 * Integer metadata field kept in a bit vector and an int vector: "defined" marks IDs that hold a
 * value and "values" holds that value. A "values" entry means nothing unless the matching
 * "defined" bit is set.
 */
public class IntegerField extends Field.SingleValue
{
    protected BitVector defined = new BitVector();
    protected IntVector values = new IntVector.Block();

    /**
     * Thrown by parseInt for an empty or blank string, so callers can tell "no number given" from
     * bad input.
     */
    public static class NumberIsWhitespace extends NumberFormatException
    {
        public NumberIsWhitespace(String s)
        {
            super(s);
        }
    }

    /**
     * Surrounding whitespace is ignored; for example, " 42 " parses to 42. A blank string throws
     * NumberIsWhitespace, other bad input NumberFormatException.
     */
    public static int parseInt(String s)
    {
        String t = s.trim();
        if (t.length() == 0)
        {
            throw new NumberIsWhitespace("Blank value '" + s + "' is not an integer.");
        }
        return Integer.parseInt(t);
    }

    /**
     * Only record type 205 is written. "defined" goes before "values", and doHydrate must read
     * them back in that same order.
     */
    protected void doPersist(MetadataPersist.Output s, int type) throws IOException
    {
        if (type == MetadataPersist.sIntegerField)
        {
            s.doTypeAndObject(MetadataPersist.sBitVector, defined);
            s.doTypeAndObject(MetadataPersist.sIntVector, values);
        }
        else
        {
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }

    /**
     * Reads the two vectors in the order doPersist wrote them, and returns the highest ID holding
     * a value, or -1 if there is none.
     */
    protected int doHydrate(MetadataPersist.Input s, int type) throws IOException, ClassNotFoundException
    {
        if (type == MetadataPersist.sIntegerField)
        {
            s.doTypeAndObject(MetadataPersist.sBitVector, defined);
            s.doTypeAndObject(MetadataPersist.sIntVector, values);
        }
        else
        {
            throw new SearchRuntimeException("Unknown type specified.");
        }
        int maxID = defined.size() - 1;
        while (maxID >= 0 && !defined.get(maxID))
        {
            maxID--;
        }
        return maxID;
    }

    public IntegerField(String tagName)
    {
        this(tagName, "Integer");
    }

    public IntegerField(String name, String type)
    {
        super(name, type);
    }

    public boolean trims()
    {
        return true;
    }

    /**
     * Comparators and modifiers are matched by reference. An empty or blank phrase matches every
     * ID with a value; "!=" also matches IDs without one. The range modifier takes "low~high"
     * (both ends included, optional trailing '$'). Other modifiers, several words and unparsable
     * numbers match nothing.
     */
    public ObjectIterator getIterator(Term term, int maxInternalObjectID)
    {
        boolean negative = term.isNegative();
        boolean score = term.fIsScoreable;
        if (term.fPhrase.length > 1)
        {
            return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
        }
        String op = null;
        if (term.fComparator != null)
        {
            op = term.fComparator.getName();
        }
        if (term.fModifier != null)
        {
            if (term.fModifier.getName() != Modifiers.myRange || term.fPhrase.length == 0
                || (op != null && op != Comparators.myEqual && op != Comparators.myNotEqual))
            {
                return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
            }
            return getRangeIterator(term.fPhrase[0], negative, maxInternalObjectID, score);
        }
        if (term.fPhrase.length == 0)
        {
            return ObjectIteratorUtils.transform(negative, new definedObjectIterator().init(0, maxInternalObjectID, score), maxInternalObjectID, score);
        }
        try
        {
            int value = parseInt(term.fPhrase[0]);
            if (op == null || op == Comparators.myEqual)
            {
                return new eqObjectIterator().init(value, maxInternalObjectID, score);
            }
            else if (op == Comparators.myNotEqual)
            {
                // "Not equal" also matches IDs with no value.
                return new neqObjectIterator().init(value, maxInternalObjectID, score);
            }
            else if (op == Comparators.myLess)
            {
                if (value == Integer.MIN_VALUE)
                    return ObjectIteratorUtils.getEmpty(false, maxInternalObjectID, score);
                return new rangeObjectIterator().init(Integer.MIN_VALUE, value - 1, false, maxInternalObjectID, score);
            }
            else if (op == Comparators.myLessOrEqual)
            {
                return new rangeObjectIterator().init(Integer.MIN_VALUE, value, false, maxInternalObjectID, score);
            }
            else if (op == Comparators.myGreater)
            {
                if (value == Integer.MAX_VALUE)
                    return ObjectIteratorUtils.getEmpty(false, maxInternalObjectID, score);
                return new rangeObjectIterator().init(value + 1, Integer.MAX_VALUE, false, maxInternalObjectID, score);
            }
            else if (op == Comparators.myGreaterOrEqual)
            {
                return new rangeObjectIterator().init(value, Integer.MAX_VALUE, false, maxInternalObjectID, score);
            }
            return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
        }
        catch (NumberIsWhitespace ex)
        {
            // A blank phrase is treated like an empty one.
            return ObjectIteratorUtils.transform(negative, new definedObjectIterator().init(0, maxInternalObjectID, score), maxInternalObjectID, score);
        }
        catch (NumberFormatException ex)
        {
            return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
        }
    }

    /**
     * "low~high" with an optional trailing '$'. The negative form matches values outside the
     * range and IDs with no value. Malformed or inverted ranges match nothing.
     */
    private ObjectIterator getRangeIterator(String phrase, boolean negative, int maxInternalObjectID, boolean score)
    {
        String t = phrase.trim();
        if (t.endsWith("$"))
        {
            t = t.substring(0, t.length() - 1);
        }
        int splitPoint = t.indexOf('~');
        if (splitPoint < 0)
        {
            return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
        }
        try
        {
            int low = parseInt(t.substring(0, splitPoint));
            int high = parseInt(t.substring(splitPoint + 1));
            if (low > high)
            {
                return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
            }
            return new rangeObjectIterator().init(low, high, negative, maxInternalObjectID, score);
        }
        catch (NumberFormatException ex)
        {
            return ObjectIteratorUtils.getEmpty(negative, maxInternalObjectID, score);
        }
    }

    /**
     * IDs whose value v has bit v set in valueBits. Negative values never match.
     */
    public ObjectIterator getIterator(BitVector valueBits, int maxInternalObjectID, boolean computeScore)
    {
        return new bitsObjectIterator(valueBits).init(0, maxInternalObjectID, computeScore);
    }

    /**
     * IDs whose value is one of the IDs returned by valueIDs, which lie in 0..valueCount-1.
     * valueIDs is consumed.
     */
    public ObjectIterator getIterator(ObjectIterator valueIDs, int valueCount, int maxInternalObjectID, boolean computeScore)
    {
        BitVector valueBits = new BitVector(valueCount > 0 ? valueCount : 0);
        while (valueIDs.next())
        {
            valueBits.set(valueIDs.getCurrentID(), true);
        }
        valueIDs.done();
        return getIterator(valueBits, maxInternalObjectID, computeScore);
    }

    /**
     * An unparsable value raises a SearchRuntimeException.
     */
    public void set(int internalObjectID, String value)
    {
        try
        {
            setInt(internalObjectID, parseInt(value));
        }
        catch (NumberFormatException e)
        {
            throw new SearchRuntimeException("Integer field (" + fName + ") value '" + value + "' could not be parsed into an integer.");
        }
    }

    public void setInt(int internalObjectID, int value)
    {
        values.set(internalObjectID, value);
        defined.set(internalObjectID, true);
    }

    /**
     * Only the defined bit is cleared; get() and the iterators ignore the old value.
     */
    public void delete(int internalObjectID)
    {
        defined.set(internalObjectID, false);
    }

    public String get(int internalObjectID)
    {
        if (defined.get(internalObjectID))
        {
            return Integer.toString(values.get(internalObjectID));
        }
        return null;
    }

    /**
     * Returns dflt when the ID holds no value.
     */
    public int getInt(int internalObjectID, int dflt)
    {
        if (defined.get(internalObjectID))
        {
            return values.get(internalObjectID);
        }
        return dflt;
    }

    public long getSpace()
    {
        return defined.getSpace() + values.getSpace();
    }

    public ValueIterator getValueIterator()
    {
        return new ValueIterator();
    }

    public SetIterator getSetIterator()
    {
        return new SetIterator();
    }

    /**
     * Walks the IDs holding a value in ascending order.
     */
    public class ValueIterator extends UnaryObjectIterator
    {
        public boolean next()
        {
            int last = defined.size() - 1;
            while (fCurrentID < last)
            {
                fCurrentID++;
                if (defined.get(fCurrentID))
                {
                    fHasCurrent = true;
                    return true;
                }
            }
            fHasCurrent = false;
            return false;
        }

        public boolean skipToID(int id)
        {
            if (fHasCurrent && fCurrentID >= id)
                return true;
            fCurrentID = id - 1;
            return next();
        }

        /**
         * Same as get() for the current ID.
         */
        public String getCurrentValue()
        {
            return get(fCurrentID);
        }

        public int getCurrentValueInt()
        {
            return values.get(fCurrentID);
        }
    }

    /**
     * Bulk setter used while loading; done() ends the load.
     */
    public class SetIterator
    {
        public void set(int internalObjectID, int value)
        {
            setInt(internalObjectID, value);
        }

        public void done()
        {
        }
    }

    protected class eqObjectIterator extends BaseObjectIterator
    {
        protected eqObjectIterator()
        {
            super();
        }

        protected boolean matches(int id)
        {
            return defined.get(id) && values.get(id) == parm;
        }
    }

    protected class neqObjectIterator extends BaseObjectIterator
    {
        protected neqObjectIterator()
        {
            super();
        }

        protected int lastCandidate()
        {
            return maxInternalObjectID;
        }

        protected boolean matches(int id)
        {
            return !defined.get(id) || values.get(id) != parm;
        }
    }

    protected class definedObjectIterator extends BaseObjectIterator implements ObjectIterator.AllType
    {
        protected definedObjectIterator()
        {
            super();
        }

        protected boolean matches(int id)
        {
            return defined.get(id);
        }
    }

    /**
     * Values in parm..high, both ends included; with outside set, every other ID up to the
     * maximum, including IDs with no value.
     */
    protected class rangeObjectIterator extends BaseObjectIterator
    {
        int high;
        boolean outside;

        protected rangeObjectIterator()
        {
            super();
        }

        public BaseObjectIterator init(int low, int high, boolean outside, int maxInternalObjectID, boolean computeScore)
        {
            this.high = high;
            this.outside = outside;
            return init(low, maxInternalObjectID, computeScore);
        }

        protected int lastCandidate()
        {
            return outside ? maxInternalObjectID : super.lastCandidate();
        }

        protected boolean matches(int id)
        {
            boolean inside = defined.get(id) && values.get(id) >= parm && values.get(id) <= high;
            return inside != outside;
        }
    }

    protected class bitsObjectIterator extends BaseObjectIterator
    {
        BitVector valueBits;

        protected bitsObjectIterator(BitVector valueBits)
        {
            super();
            this.valueBits = valueBits;
        }

        protected boolean matches(int id)
        {
            if (!defined.get(id))
                return false;
            int v = values.get(id);
            return v >= 0 && valueBits.get(v);
        }
    }

    /**
     * Scans IDs upwards to lastCandidate() and stops on those matching. Every hit gets the same
     * fixed score, because an integer match carries no relevance weight.
     */
    protected abstract class BaseObjectIterator extends UnaryObjectIterator
    {
        int parm;
        int maxInternalObjectID;

        public BaseObjectIterator init(int value, int maxInternalObjectID, boolean computeScore)
        {
            parm = value;
            this.maxInternalObjectID = maxInternalObjectID;
            if (computeScore)
                fCurrentScore = FoundScore;
            return this;
        }

        /**
         * IDs past the end of the stored values cannot hold a value, so most iterators stop there.
         */
        protected int lastCandidate()
        {
            return Math.min(maxInternalObjectID, defined.size() - 1);
        }

        protected abstract boolean matches(int id);

        public boolean next()
        {
            int last = lastCandidate();
            while (fCurrentID < last)
            {
                fCurrentID++;
                if (matches(fCurrentID))
                {
                    fHasCurrent = true;
                    return true;
                }
            }
            fHasCurrent = false;
            return false;
        }

        public boolean skipToID(int id)
        {
            if (fHasCurrent && fCurrentID >= id)
                return true;
            // Steps back one so that next() tests id itself first.
            fCurrentID = id - 1;
            return next();
        }
    }
}
