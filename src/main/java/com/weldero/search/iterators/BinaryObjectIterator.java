package com.weldero.search.iterators;

/**
 * This is the base class for object iterators that combine two child
 * iterators, <code>left</code> and <code>right</code>. The methods
 * <code>next</code> and <code>getCurrentScore</code> must be implemented
 * in any derived class.
 *
 * <p> Intersection operations such as <code>And</code> only return IDs
 * present in both children, so they may skip each child forward to the
 * other's current ID.
 *
 * <p> Union operations such as <code>Or</code> produce a single sorted
 * set of IDs without duplicates. An example <code>Or</code> of two simple
 * sets is illustrated below:
 * <pre>
 * Left iterator:   (2, 4, 6, 7, 15)
 * Right iterator:  (6, 11, 13, 17, 18)
 * Output iterator: (2, 4, 6, 7, 11, 13, 15, 17, 18)
 * </pre>
 * Notice that <code>6</code> occurs in both <code>left</code> and
 * <code>right</code>, but only once in the output iterator.
 *
 * <p> For union operations, do not assume that both iterators contain the
 * object id you skip to: <code>skipToID(id)</code> will produce either id
 * or a value larger than id, so skipping one child to the other's ID may
 * lose IDs that are only present in one of them.
 */
public abstract class BinaryObjectIterator
    implements ObjectIterator
{
    protected String fName;
    protected ObjectIterator fLeft, fRight;
    protected int fCurrentID, fLeftID, fRightID;

    protected int fLeftScoreWeight;
    protected int fRightScoreWeight;
    protected int fCombinedScoreWeight;

    public
    BinaryObjectIterator(String name, ObjectIterator left, ObjectIterator right)
    {
	fName = name;

	fLeft = left;
	fRight = right;

	// -1 means before the first id, so any real id passes the skipToID assertions.
	fLeftID = -1;
	fRightID = -1;
	fCurrentID = -1;

        fLeftScoreWeight = left.getScoreWeight();
        fRightScoreWeight = right.getScoreWeight();
        // Subclasses may replace this sum, e.g. AndNot keeps only the left weight.
        fCombinedScoreWeight = fLeftScoreWeight + fRightScoreWeight;
    }

    public boolean
    hasCurrent()
    {
	// Integer.MAX_VALUE is the exhausted marker that setDone stores.
	return fCurrentID < Integer.MAX_VALUE;
    }

    protected boolean
    setDone()
    {
	fCurrentID = Integer.MAX_VALUE;

	return false;
    }

    public abstract boolean
    next();

    public void
    reset()
    {
	fLeft.reset();
	fRight.reset();

	fLeftID = -1;
	fRightID = -1;
	fCurrentID = -1;
    }

    public boolean
    skipToID(int id)
    {
	// Generic skip by repeated next(); cost grows with the number of ids passed. Subclasses with a
	// direct seek override this.
	assert fCurrentID < id;

	while(hasCurrent() && fCurrentID < id) next();

	return hasCurrent();
    }

    public int getCurrentID() { return fCurrentID; }

    public abstract float getCurrentScore();
    public int getScoreWeight() { return fCombinedScoreWeight; }

    public float getIteratorIDF()
    {
	return Math.min(fLeft.getIteratorIDF(), fRight.getIteratorIDF());
    }

    public float getFieldScorePreIDF()
    {
	// For a union the child with the smaller id is the one on the current object; on a tie both
	// are, and the larger score wins.
	if (fLeftID < fRightID) {
	    return fLeft.getFieldScorePreIDF();
	} else if (fLeftID > fRightID) {
	    return fRight.getFieldScorePreIDF();
	} else {
	    return Math.max(
				    fLeft.getFieldScorePreIDF(),
				    fRight.getFieldScorePreIDF());
	}
    }

    public int getCurrentIntOrder()
    {
	// Children's int orders add, and the UnaryBase default of 0 leaves the other child's value
	// unchanged.
	return fLeft.getCurrentIntOrder() + fRight.getCurrentIntOrder();
    }

    public String getCurrentTextOrder()
    {
	// The left value wins when both children supply one; null means no value.
	String leftValue = fLeft.getCurrentTextOrder();
	if (leftValue != null) {
	    return leftValue;
	}

	String rightValue = fRight.getCurrentTextOrder();
	if (rightValue != null) {
	    return rightValue;
	}

	return null;
    }

    public void
    done()
    {
	fLeft.done();
	fRight.done();
    }

    public void dumpTree(StringBuffer dst)
    {
        dst.append("(");
        fLeft.dumpTree(dst);
        dst.append(" ");
        dst.append(fName);
        dst.append(" ");
        fRight.dumpTree(dst);
        dst.append(")");
    }
}
