/*
 * Walks the union of two children the same way as its parent, but drops any ID present in both,
 * which gives the symmetric difference. next keeps stepping until the children sit on different
 * IDs or both have run out. skipToID hands over to next when a skip leaves both children on one
 * ID. Scoring is inherited.
 */
package com.weldero.search.iterators;

/*
 * Iterates over all documents containing one or the other
 * argument but not both.
 */
public class XOrObjectIterator extends OrObjectIterator
{
	public XOrObjectIterator(ObjectIterator left, ObjectIterator right)
	{
		super("XOr", left, right);
	}
	
	@Override
	public boolean next()
	{
		while (true)
		{
			if (fLeftID < fRightID)
			{
				fLeftID = (fLeft.next()) ? fLeft.getCurrentID() : Integer.MAX_VALUE;
			} 
			else if (fRightID < fLeftID)
			{
				fRightID = (fRight.next()) ? fRight.getCurrentID() : Integer.MAX_VALUE;
			} else // (fLeftID == fRightID)
			{
				fLeftID = (fLeft.next()) ? fLeft.getCurrentID() : Integer.MAX_VALUE;
				fRightID = (fRight.next()) ? fRight.getCurrentID() : Integer.MAX_VALUE;
			}
			// E.g. if a step leaves both children on 4, the loop runs again and moves both past 4,
			// so 4 is never returned.
			if (fLeftID != fRightID || fLeftID == Integer.MAX_VALUE)
				break;
		}
		fCurrentID = (fLeftID < fRightID) ? fLeftID : fRightID;
		return fCurrentID < Integer.MAX_VALUE;
	}

	@Override
	public boolean skipToID(int id)
	{
		assert fLeftID < id || fRightID < id;
		if (fLeftID < id)
		{
			fLeftID = (fLeft.skipToID(id)) ? fLeft.getCurrentID() : Integer.MAX_VALUE;
		}
		if (fRightID < id)
		{
			fRightID = (fRight.skipToID(id)) ? fRight.getCurrentID() : Integer.MAX_VALUE;
		}
		// Both children landed on the same real ID, so next moves both past it and keeps
		// searching.
		if (fLeftID == fRightID && fLeftID != Integer.MAX_VALUE)
		{
			return next();
		}
		fCurrentID = (fLeftID < fRightID) ? fLeftID : fRightID;
		return fCurrentID < Integer.MAX_VALUE;
	}
}
