package com.weldero.search.iterators;

import java.io.PrintStream;

public class
    ObjectIteratorUtils
    extends UnaryObjectIterator
{

    //////////////////////////////////////////////////////////////////////
    // ObjectIterator generators
    //////////////////////////////////////////////////////////////////////
    /**
     * Create an <code>ObjectIterator</code> that returns no object IDs,
     * or all object IDs if the invert flag is set.
     */
    public static final ObjectIterator
	getEmpty(
		boolean invert, int maxInternalObjectID, boolean computeScore)
    {
	// Empty is the inverse of all: with invert false this yields EmptyIterator.instance, with
	// invert true every id.
	return getAll(!invert, maxInternalObjectID, computeScore);
    }

    /**
     * Create an <code>ObjectIterator</code> that returns all object IDs.
     */
    public static final ObjectIterator
	getAll(int maxInternalObjectID, boolean computeScore)
    {
	// With computeScore each match scores FoundScore (0.5); otherwise NoScore (-1), which
	// AndObjectIterator treats as no score.
	return
	    new AllObjectIterator(
		    maxInternalObjectID, computeScore ? ObjectIterator.FoundScore
               : ObjectIterator.NoScore);
    }

    /**
     * Create an <code>ObjectIterator</code> that returns all object IDs,
     * or none if the invert flag is set.
     */
    public static final ObjectIterator
	getAll(boolean invert, int maxInternalObjectID, boolean computeScore)
    {
	if (invert) {
	    return EmptyIterator.instance;
	} else {
	    return getAll(maxInternalObjectID, computeScore);
	}
    }

    // Invert /////////////////////////////////////////////////////////////
    /**
     * Constructs an <code>ObjectIterator</code> returning the object IDs
     * not returned by the given iterator.
     */
    public static final ObjectIterator
    invert(ObjectIterator oi, int maxInternalObjectID, boolean computeScore)
    {
	// Identity comparison with the singleton: the inverse of nothing is every id, so no
	// NotUnaryObjectIterator is needed.
	if(oi == EmptyIterator.instance) {
	    return new AllObjectIterator(
                maxInternalObjectID,
                computeScore ? ObjectIterator.FoundScore : ObjectIterator.NoScore
            );
	} else {
	    // Matched ids get a flat score, since excluded ids carry no term score to pass on.
	    return new NotUnaryObjectIterator(
		    oi, maxInternalObjectID, computeScore ?
            ObjectIterator.FoundScore : ObjectIterator.NoScore
	    );
	}
    }

    // Supported transformations /////////////////////////////////////////////
    /**
     * If not invert, returns original, otherwise constructs an inverted
     * <code>ObjectIterator</code>.
     */
    public static final ObjectIterator
    transform(
		boolean invert, ObjectIterator oi, int maxInternalObjectID, boolean computeScore)
    {
	if(invert) {
	    return invert(oi, maxInternalObjectID, computeScore);
	} else {
	    return oi;
	}
    }

    // Various info and debugging ////////////////////////////////////////////
    /**
     * Return a string representing the object IDs contained within the
     * <code>ObjectIterator</code>.
     *
     * Iterates through the object IDs contained within the iterator.
     * Iteration is from the beginning, in sequential order. The
     * ObjectIterator will be <code>reset()</code> when done.
     */
    public static String toString(ObjectIterator oi)
    {
	StringBuffer buf = new StringBuffer();

	buf.append("[");

	// Consumes the iterator from its current position, so reset it first to see every id. Output
	// looks like "[2 4 6]", or "[]" when empty.
	for(oi.next();
		oi.hasCurrent();
		)
	{
	    buf.append(Integer.toString(oi.getCurrentID()));
	    // A space is added only when another id follows, so there is no trailing separator.
	    if(oi.next()) {
		buf.append(" ");
	    }
	}

	buf.append("]");

	// Leaves the iterator reset for reuse; any position it held before is lost.
	oi.reset();

	return buf.toString();
    }

    /**
     * Write a short description of the ObjectIterator to System.out.
     */
    public static void
    dump(ObjectIterator oi)
    {
	dump(null, oi, System.out);
    }

    /**
     * Write a short description of the ObjectIterator to System.out.
     */
    public static void
    dump(String prefix, ObjectIterator oi)
    {
	dump(prefix, oi, System.out);
    }

    /**
     * Write a short description of the ObjectIterator to a PrintStream.
     */
    public static void
    dump(ObjectIterator oi, PrintStream out)
    {
	dump(null, oi, out);
    }

    /**
     * Write a short description of the ObjectIterator to a PrintStream.
     */
    public static void
    dump(String prefix, ObjectIterator oi,
	    PrintStream out)
    {
	// A null prefix prints nothing before the list.
	if(prefix != null) {
	    out.print(prefix);
	}

	out.println(toString(oi));
    }

    /**
     * Generate a synopsis of an iterator tree.
     */
    public static String toStringAsIteratorTree(ObjectIterator oi)
    {
	StringBuffer buf = new StringBuffer();

	// Shows tree structure only; unlike toString, it does not advance the iterator.
	oi.dumpTree(buf);

	return buf.toString();
    }
}
