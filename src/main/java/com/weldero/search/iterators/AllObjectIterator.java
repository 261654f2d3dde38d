/*
 * Walks all internal object IDs in order up to and including maxInternalObjectID, and clears
 * fHasCurrent once the counter passes that bound.
 */
package com.weldero.search.iterators;

/**
 * An <code>AllObjectIterator</code> returns all object id's up to and
 * including maxInternalObjectID.
 */
public class AllObjectIterator extends UnaryObjectIterator implements ObjectIterator.AllType
{
    int maxInternalObjectID;

    public
    AllObjectIterator(int maxInternalObjectID, float scoreToReturn)
    {
	super(scoreToReturn);

	this.maxInternalObjectID = maxInternalObjectID;
    }

    public boolean
    next()
    {
	fCurrentID++;

	if(fCurrentID > maxInternalObjectID) {
	    fHasCurrent = false;
	} else {
	    fHasCurrent = true;
	}

	return fHasCurrent;
    }

    public boolean
    skipToID(int id)
    {
	assert fCurrentID < id;

	// No scan is needed because every ID is a member; with a bound of 10, skipToID(11) leaves no
	// current ID.
	fCurrentID = id;

	if(fCurrentID > maxInternalObjectID) {
	    fHasCurrent = false;
	} else {
	    fHasCurrent = true;
	}

	return fHasCurrent;
    }
}
