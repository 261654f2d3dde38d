package com.weldero.search.iterators;

/**
 * An <code>AndNotObjectIterator</code> returns only those objects present
 * in <code>left</code> and not in <code>right</code>. This is used to
 * represent a query of type <code>left AndNot right</code>.
 */
public class AndNotObjectIterator
    extends BinaryObjectIterator
{
    public AndNotObjectIterator(ObjectIterator left, ObjectIterator right)
    {
        super("AndNot", left, right);

        /*
         * Override base class combined score weight, which was initialized
         * to the sum of the weight of the children, and set it equal to
         * the weight of the left child because the right side is only
         * being used for exclusion.
         */
        fCombinedScoreWeight = fLeftScoreWeight;
    }

    public boolean
    next()
    {
	while(fLeft.next()) {
	    fLeftID = fLeft.getCurrentID();

	    // fRightID starts at -1, so the first left id is never wrongly excluded here.
	    if(fLeftID == fRightID) {
		// At the same element, so skip to the next one
		continue;
            }

	    // Bring the right side up to at least the left id so the two can be compared for
	    // exclusion.
	    if(fLeftID > fRightID) {
                if (fRight.skipToID(fLeftID)) {
                    fRightID = fRight.getCurrentID();
                }
                else {
                    // Integer.MAX_VALUE marks the right side as exhausted, so every later left id
                    // is returned.
                    fRightID = Integer.MAX_VALUE;
                }
            }

            if (fLeftID < fRightID) {
                fCurrentID = fLeftID;

                // A left id of Integer.MAX_VALUE is the exhausted marker, not a real object.
                return fCurrentID < Integer.MAX_VALUE;
            }
	}

        return setDone();
    }

    public boolean
    skipToID(int id)
    {
	assert fLeftID < id;

	if(!fLeft.skipToID(id)) {
            return setDone();
        }

        fLeftID = fLeft.getCurrentID();

        if (fLeftID < fRightID) {
            fCurrentID = fLeftID;
            return true;
        }

        if(fLeftID > fRightID) {
            if(fRight.skipToID(fLeftID)) {
                fRightID = fRight.getCurrentID();
            }
            else {
                fRightID = Integer.MAX_VALUE;
            }
        }

        // The new left id is excluded, so next() continues from the following left id.
        if (fLeftID == fRightID) {
            // Current id is excluded, so skip forward
            return next();
        }
        else {
            fCurrentID = fLeftID;
            return true;
        }

    }

    public float
    getCurrentScore()
    {
        // Only the left-hand iterator contributes to the score.
        return fLeft.getCurrentScore();
    }
}
