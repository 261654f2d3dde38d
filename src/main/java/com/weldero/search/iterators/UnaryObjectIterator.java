/*
 * Base single-stream iterator that keeps the current ID, the has-current flag and the score in
 * fields that subclasses update in next. Its own next leaves the position unchanged.
 */
package com.weldero.search.iterators;

public class UnaryObjectIterator extends ObjectIterator.UnaryBase
{
    protected boolean fHasCurrent = true;

    /**
     * Starts at -1 before the first next, so any non-negative target passes the assertion in
     * skipToID.
     */
    protected int fCurrentID = -1;

    protected float fCurrentScore = -1f;

    public UnaryObjectIterator()
    {
    }

    public UnaryObjectIterator(float scoreToReturn)
    {
        this.fCurrentScore = scoreToReturn;
    }

    @Override
    public boolean hasCurrent()
    {
        return fHasCurrent;
    }

    @Override
    public void reset()
    {
        fCurrentID = -1;
        fHasCurrent = true;
    }

    @Override
    public boolean next()
    {
        return fHasCurrent;
    }

    @Override
    public boolean skipToID(int id)
    {
        assert fCurrentID < id;
        // Subclass next calls must either raise fCurrentID or clear fHasCurrent, or this loop
        // never ends.
        while (hasCurrent() && fCurrentID < id)
        {
            next();
        }
        return hasCurrent();
    }

    @Override
    public int getCurrentID()
    {
        return fCurrentID;
    }

    @Override
    public float getCurrentScore()
    {
        return fCurrentScore;
    }

    @Override
    public void done()
    {
    }

    /**
     * Returns false so that callers can write return setDone().
     */
    public boolean setDone()
    {
        fHasCurrent = false;
        return false;
    }
}
