/*
 * Merges two ID-ordered child iterators into their union, returning each ID found in either stream
 * once. The children's current IDs are cached in fLeftID and fRightID, and Integer.MAX_VALUE marks
 * a child that has run out. next and skipToID move only the child or children that sit at or below
 * the target, then set fCurrentID to the smaller cached ID. getCurrentScore reads a score only
 * from a child positioned on the current ID, and combines the scores by sum, probabilistic OR or
 * weighted average.
 */
package com.weldero.search.iterators;

import com.weldero.search.otsql.Query;

/*
 * Iterates over all documents containing one or the other
 * argument.
 */
public class OrObjectIterator extends BinaryObjectIterator
{
	/**
	 * When true, the scores of both children at a shared ID are added, and the unweighted branch
	 * of getCurrentScore is used whatever the static Query flag says.
	 */
	private boolean fReturnCount = false;

	public OrObjectIterator(ObjectIterator left, ObjectIterator right)
	{
		this("Or", left, right);
	}

	public OrObjectIterator(ObjectIterator left, ObjectIterator right, boolean bReturnCount)
	{
		this("Or", left, right, bReturnCount);
	}

	public OrObjectIterator(String sQuery, ObjectIterator left, ObjectIterator right)
	{
		super(sQuery, left, right);
	}

	public OrObjectIterator(String sQuery, ObjectIterator left, ObjectIterator right, boolean bReturnCount)
	{
		super(sQuery, left, right);
		fReturnCount = bReturnCount;
	}
	
	@Override
	public boolean next()
	{
		// Only the child holding the current, smaller ID advances, because the other is already
		// past it; e.g. left 3, right 5: left moves on and 5 may become current.
		if (fLeftID < fRightID)
		{
			fLeftID = (fLeft.next()) ? fLeft.getCurrentID() : Integer.MAX_VALUE;
		} 
		else if (fRightID < fLeftID)
		{
			fRightID = (fRight.next()) ? fRight.getCurrentID() : Integer.MAX_VALUE;
		} else // (fLeftID == fRightID)
		{
			// On equal IDs both children advance, so a shared ID is returned only once.
			fLeftID = (fLeft.next()) ? fLeft.getCurrentID() : Integer.MAX_VALUE;
			fRightID = (fRight.next()) ? fRight.getCurrentID() : Integer.MAX_VALUE;
		}
		fCurrentID = (fLeftID < fRightID) ? fLeftID : fRightID;
		// The minimum is MAX_VALUE only when both children are exhausted.
		return fCurrentID < Integer.MAX_VALUE;
	}

	@Override
	public boolean skipToID(int id)
	{
		// A child already at or beyond id stays put, so the result is the first ID not below id in
		// either stream.
		assert fLeftID < id || fRightID < id;
		if (fLeftID < id)
		{
			fLeftID = (fLeft.skipToID(id)) ? fLeft.getCurrentID() : Integer.MAX_VALUE;
		}
		if (fRightID < id)
		{
			fRightID = (fRight.skipToID(id)) ? fRight.getCurrentID() : Integer.MAX_VALUE;
		}
		fCurrentID = (fLeftID < fRightID) ? fLeftID : fRightID;
		return fCurrentID < Integer.MAX_VALUE;
	}
	
	@Override
	public float getCurrentScore()
	{
		if (Query.sPreJan07Rank || fReturnCount)
		{
			if (fLeftID == fRightID)
			{
				float fLeftScore = fLeft.getCurrentScore();
				float fRightScore = fRight.getCurrentScore();
				// A child score of -1 is taken as "no score", so the other child's score is
				// returned unchanged.
				if (fLeftScore == -1f)
					return fRightScore;
				if (fRightScore == -1f)
					return fLeftScore;
				if (fReturnCount)
					return fLeftScore + fRightScore;
				// Probabilistic OR: 0.5 and 0.5 give 1 - 0.5 * 0.5 = 0.75.
				return 1 - (1 - fLeftScore) * (1 - fRightScore);
			} else if (fLeftID < fRightID)
				return fLeft.getCurrentScore();
			else // (fLeftID > fRightID)
				return fRight.getCurrentScore();
		}
		// A zero total weight returns 0 before the division below can divide by zero.
		if (fCombinedScoreWeight == 0)
			return 0.0f;
		float fLeftScore = 0f;
		// A child counts only if it sits on the current ID; e.g. weights 1 and 1 with total 2,
		// left 0.6 on the current ID, right ahead: (0.6 + 0) / 2 = 0.3.
		if (fLeftScoreWeight != 0 && fLeftID <= fRightID)
		{
			fLeftScore = fLeft.getCurrentScore();
			if (fLeftScore == -1f)
				fLeftScore = 0f;
		}
		float fRightScore = 0f;
		if (fRightScoreWeight != 0 && fRightID <= fLeftID)
		{
			fRightScore = fRight.getCurrentScore();
			if (fRightScore == -1f)
				fRightScore = 0f;
		}
		float fCombinedScore = (fLeftScoreWeight * fLeftScore + fRightScoreWeight * fRightScore) / fCombinedScoreWeight;
		return fCombinedScore;
	}
}
