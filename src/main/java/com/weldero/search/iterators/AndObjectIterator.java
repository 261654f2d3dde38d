/*
 * Intersects two children: next advances both, then next2 skips whichever child is behind to the
 * other's ID until they agree, and that shared ID becomes current. Either child running out ends
 * iteration through setDone. Scores are a weighted mean of the child scores, or a probabilistic
 * combination when Query.sPreJan07Rank is set.
 */
package com.weldero.search.iterators;

import com.weldero.search.otsql.Query;

/**
 * An AndObjectIterator returns the intersection of the dataset held by the
 * two iterator children.
 */
public class AndObjectIterator
    extends BinaryObjectIterator
{
    public AndObjectIterator(ObjectIterator left, ObjectIterator right)
    {
        super("And", left, right);
    }

    protected boolean
    next2()
    {
	fLeftID = fLeft.getCurrentID();
	fRightID = fRight.getCurrentID();

	// For example, left at 3 and right at 7 skips left to 7; if left lands on 9, right then skips
	// to 9 and the loop ends.
	while(fLeftID != fRightID) {
	    if(fLeftID < fRightID) {
		if (!fLeft.skipToID(fRightID)) {
                    return setDone();
                }
                fLeftID = fLeft.getCurrentID();
            }
	    else {
	        if (!fRight.skipToID(fLeftID)) {
                    return setDone();
                }
                fRightID = fRight.getCurrentID();
            }
	}

	fCurrentID = fLeftID;

	// Integer.MAX_VALUE is the end marker that setDone uses, so agreeing on it counts as no
	// current ID.
	return fCurrentID != Integer.MAX_VALUE;
    }

    public boolean
    skipToID(int id)
    {
	assert fLeftID < id && fRightID < id;

        if (fLeftID < id && !fLeft.skipToID(id)) {
            return setDone();
        }

        if (fRightID < id && !fRight.skipToID(id)) {
            return setDone();
        }

        return next2();
    }

    public boolean
    next()
    {
        // Short-circuit evaluation means right is not advanced once left is exhausted.
        if (fLeft.next() && fRight.next()) {
            return next2();
        }
        else {
            return setDone();
        }
    }

    public float
    getCurrentScore()
    {
	if (!Query.sPreJan07Rank) {
            if (fCombinedScoreWeight == 0) {
                return 0;
            }

            float leftScore = 0, rightScore = 0;

            // Both IDs match after next2, so both children count and NoScore counts as zero.
            // Weights 1 and 2 with scores 0.6 and 0.3 give (0.6+0.6)/3 = 0.4.
            if (fLeftScoreWeight != 0 && fLeftID <= fRightID) {
                leftScore = fLeft.getCurrentScore();

                if (leftScore == NoScore) {
                    leftScore = 0;
                }
            }

            if (fRightScoreWeight != 0 && fRightID <= fLeftID) {
                rightScore = fRight.getCurrentScore();

                if (rightScore == NoScore) {
                    rightScore = 0;
            }
            }

            float retVal = (
                fLeftScoreWeight * leftScore + fRightScoreWeight * rightScore
                ) / fCombinedScoreWeight;

            return retVal;
        }
	else {
	    // if one score is -1, return the other
	    float leftScore = fLeft.getCurrentScore();
	    float rightScore = fRight.getCurrentScore();

	    if (leftScore == NoScore) {
		return rightScore;
	    } else if (rightScore == NoScore) {
		return leftScore;
	    } else {
		// For example, 0.5 and 0.4 give 1 - 0.5*0.6 = 0.7.
		return 1 - (1-leftScore)*(1-rightScore);
	    }
	}
    }
}
