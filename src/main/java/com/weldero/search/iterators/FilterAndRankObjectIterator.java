/*
 * Iterates the filter child's IDs and looks up ranking data for each one in the rank child.
 * Navigation goes only to the filter. The score and order getters lazily skip the rank child up to
 * the filter's current ID, and read its values only when it lands exactly there. fRankDone records
 * that rank ran out so it is not skipped again; reset clears it along with both children.
 */
package com.weldero.search.iterators;

import com.weldero.search.exceptions.SearchRuntimeException;

public class FilterAndRankObjectIterator
    extends ObjectIterator.UnaryBase
{
    ObjectIterator fFilter;
    ObjectIterator fRank;
    boolean fRankDone;

    public FilterAndRankObjectIterator(
	ObjectIterator filter, ObjectIterator rank)
    {
	fRank = rank;
	fFilter = filter;
    }

    public boolean hasCurrent()
    {
	return fFilter.hasCurrent();
    }

    public void reset()
    {
	fRank.reset();
	fFilter.reset();
	fRankDone = false;
    }

    public boolean next()
    {
	return fFilter.next();
    }

    public boolean skipToID(int id)
    {
	return fFilter.skipToID(id);
    }

    public int getCurrentID()
    {
	return fFilter.getCurrentID();
    }

    public float getCurrentScore()
    {
	{
	    int id = fFilter.getCurrentID();
	    // Skipping only when rank is behind keeps each skipToID target ahead of its current ID.
	    // Rank only moves forward, so a filter ID it has already passed scores 0.
	    if (!fRankDone && (!fRank.hasCurrent() || fRank.getCurrentID() < id)) {
		fRankDone = !fRank.skipToID(id);
	    }

	    if (fRank.hasCurrent() && fRank.getCurrentID() == id) {
		return fRank.getCurrentScore();
	    }
	}

	return 0.0f;
    }

    public int getCurrentIntOrder() {
	{
	    int id = fFilter.getCurrentID();
	    if (!fRankDone && (!fRank.hasCurrent() || fRank.getCurrentID() < id)) {
		fRankDone = !fRank.skipToID(id);
	    }

	    if (fRank.hasCurrent() && fRank.getCurrentID() == id) {
		return fRank.getCurrentIntOrder();
	    }
	}

	throw new SearchRuntimeException("Should never happen");
    }

  public String getCurrentTextOrder() {
	{
	    int id = fFilter.getCurrentID();
	    if (!fRankDone && (!fRank.hasCurrent() || fRank.getCurrentID() < id)) {
		fRankDone = !fRank.skipToID(id);
	    }

	    if (fRank.hasCurrent() && fRank.getCurrentID() == id) {
		return fRank.getCurrentTextOrder();
	    }
	}

	throw new SearchRuntimeException("Should never happen");
    }

    public void done() 
    { 
	fFilter.done();
	fRank.done();
    }
}
