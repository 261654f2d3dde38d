package com.weldero.search.iterators;

/*
 * Iterates over all documents containing one or the other
 * argument.  Returns the greater score if documents appear in both
 * input streams.
 */
public class SOrObjectIterator extends OrObjectIterator
{
	public SOrObjectIterator(ObjectIterator left, ObjectIterator right)
	{
		super("SOr", left, right);
		fCombinedScoreWeight = fLeftScoreWeight;
	}
	
	@Override
	public float getCurrentScore()
	{
		if (fLeftID < fRightID)
			return fLeft.getCurrentScore();
		if (fLeftID > fRightID)
			return fRight.getCurrentScore();
		// Both sides hold the current ID. The higher score wins, so a -1 on one side loses to any
		// larger score.
		return Math.max(fLeft.getCurrentScore(), fRight.getCurrentScore());
	}
}
