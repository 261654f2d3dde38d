package com.weldero.search.iterators;

import com.weldero.search.otsql.Term;

/**
 * An <code>EmptyIterator</code> returns no object id's.
 * There is single instance of this class readily available
 * as <code>EmptyIterator.instance</code>
 */
public class	
    EmptyIterator
    extends ObjectIterator.UnaryBase
{
    /** There is single instance of this class
    readily available as <code>EmptyIterator.instance</code>.*/
    public static EmptyIterator instance = new EmptyIterator();

    /**
     * Private so that instance stays the only one; invert relies on identity comparison with it.
     */
    private
	EmptyIterator() { }

    public boolean
	hasCurrent() { return false; }

    public boolean
	next() { return false; }

    public void
	reset() {  }

    public boolean
	skipToID(int id) { return false; }

    /**
     * Matches the Integer.MAX_VALUE exhausted marker used by other iterators.
     */
    public int
	getCurrentID() { return Integer.MAX_VALUE; }

    public float
	getCurrentScore() { return 0; }

    public int getScoreWeight() { return 0; }

    public void done() {;}

    public float getIteratorIDF()
    {
        // Maximum IDF means a Math.min over children always picks the other child's IDF.
        return Term.sMaxIDF;
    }
}
