/*
 * Abstract iterator that visits every ID from 0 through maxIntObjID in order. fPos is both the
 * cursor and the current ID, and subclasses supply only the score at fPos.
 */
package com.weldero.search.iterators;

public abstract class ScoreIterator extends ObjectIterator.UnaryBase
{
	protected int fPos = -1;
	protected int fEnd;

	public ScoreIterator(int maxIntObjID)
	{
		// fEnd is exclusive: maxIntObjID 9 gives IDs 0 through 9.
		fEnd = maxIntObjID + 1;
	}

	@Override
	public boolean hasCurrent()
	{
		return fPos < fEnd;
	}

	@Override
	public void done()
	{
	}

	@Override
	public void reset()
	{
		fPos = -1;
	}

	@Override
	public boolean next()
	{
		++fPos;
		return (fPos < fEnd);
	}

	@Override
	public boolean skipToID(int id)
	{
		assert fPos < id;
		// Every ID is present, so a skip jumps straight to id.
		fPos = id;
		return (fPos < fEnd);
	}

	@Override
	public int getCurrentID()
	{
		return fPos;
	}

	abstract public float getCurrentScore();

	@Override
	public int getScoreWeight()
	{
		return 1;
	}
}
