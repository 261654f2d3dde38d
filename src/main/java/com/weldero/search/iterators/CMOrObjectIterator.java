package com.weldero.search.iterators;

/* ----------------------------------------------------------------------
 * Heuristic OR for Search
 *
 * The CMOrObjectIterator returns weighted results using the formula
 *
 *    Min(leftIDF, rightIDF) * Max(leftTF, rightTF)
 */

public class CMOrObjectIterator
    extends OrObjectIterator
{
    protected float fLeftIDF;
    protected float fRightIDF;
    protected float fIteratorIDF;

    public
    CMOrObjectIterator(ObjectIterator left, ObjectIterator right)
    {
	super("CMOr", left, right);

	fLeftIDF = left.getIteratorIDF();
	fRightIDF = right.getIteratorIDF();
	// Fixed at construction: the rarer of the two terms bounds the combined IDF.
	fIteratorIDF = Math.min(fLeftIDF, fRightIDF);

        // Max instead of sum, so weights 1 and 1 give 1, not 2, matching the single-term formula.
        fCombinedScoreWeight = Math.max(fLeftScoreWeight, fRightScoreWeight);
    }

    public float
    getCurrentScore()
    {
	// Use the field score of the child on the current id, or the
	// larger of both when both children are on it.

	if(fLeftID < fRightID) {
	    // Only one child is on the current id, so only its field score is used.
	    return fIteratorIDF * fLeft.getFieldScorePreIDF();
	}
	else if(fLeftID > fRightID) {
	    return fIteratorIDF * fRight.getFieldScorePreIDF();
	}
	else {
	    return fIteratorIDF * Math.max(
				    fLeft.getFieldScorePreIDF(),
					fRight.getFieldScorePreIDF());
	}
    }
}
