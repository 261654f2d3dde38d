package com.weldero.search.iterators;

/**
 * A NotUnaryObjectIterator returns the inverse of the dataset held by its child iterator.
 * Its called a "unary" iterator because it doesnt have two children.
 */
public class NotUnaryObjectIterator
    extends UnaryObjectIterator
{
    ObjectIterator fIter;
    int fIterCurrent;
    int fMaxInternalObjectID;

    public
    NotUnaryObjectIterator(ObjectIterator iter, int maxInternalObjectID, float score)
    {
	fIter = iter;
	fCurrentScore = score;
	// -1 forces fIter to be advanced on the first next() call.
	fIterCurrent = -1;
	fMaxInternalObjectID = maxInternalObjectID;
    }

    public void
    reset()
    {
	super.reset();
	fIter.reset();
	fIterCurrent = -1;
    }

    public boolean
	next()
    {
	fCurrentID++;

	while(true) {
	    if(fCurrentID > fMaxInternalObjectID ) {
		fHasCurrent = false;
		break;
	    } else if(fIterCurrent < fCurrentID) {
		// fIter is behind; advance it
		if(!fIter.next()) {
		    // Integer.MAX_VALUE exceeds every id, so all remaining ids pass.
		    fIterCurrent = Integer.MAX_VALUE;
		} else {
		    fIterCurrent = fIter.getCurrentID();
		}
		continue; // We need to recheck for limit
	    } else if(fIterCurrent == fCurrentID) {
		// Excluded by fIter; keep going
		fCurrentID++; 
		continue;
	    } else {
		fHasCurrent = true;
		break;
	    }
	}
       
	return fHasCurrent;
    }

    public boolean
	skipToID(int id)
    {
	assert fCurrentID < id;

	// fIter only moves forward, and its skipToID needs a larger id.
	if(fIterCurrent < id) {
	    // We need to update fIterCurrent
	    if(fIter.skipToID(id)) {
		fIterCurrent = fIter.getCurrentID();
	    } else {
		fIterCurrent = Integer.MAX_VALUE;
	    }
	}

	// Starting just before id lets next() test id itself.
	fCurrentID = id - 1;
       
	return next(); // see whether we're good
    }

}
