package com.weldero.search.index.content.subindex;

/**
A NoRegionIterator iterates implicity over the elements of the text,
i.e. it is equivalent to a set of implicitly defined regions of the form
[0,0],[1,1]...[n,n].

Instead of supplying an infinite container class with
containsInternalObjectID always true, this class implicitly generates
the regions for every object ID up to maxInternalObjectID.
*/

public class NoRegionIterator extends RegionIterator 
{
    /* Boundaries of the implicit regions; configurable so that
     * special tokens at the edges can be excluded */
    public static long leftBoundary = 0;
    public static long rightBoundary = Long.MAX_VALUE - 1;

    // The range of current region
    private long rightOffset;
    private long leftOffset;
    // Highest internal object ID that can become current
    private int maxInternalObjectID;
    
    /***********************************************************
     * NoRegionIterator
     **********************************************************/
    public NoRegionIterator(int maxInternalObjectID) 
    {
        this.maxInternalObjectID = maxInternalObjectID;
        currentID = -1;
        rightOffset = rightBoundary;
        // Starts one below leftBoundary so the first nextOffset() lands on leftBoundary itself.
        leftOffset = leftBoundary - 1;
    }
    
    // Skip forward to id; moving to a new id restarts the regions
    public boolean skipToID(int id) 
    {
        // An id at or below the current one leaves both the current ID and the left offset
        // unchanged.
        if (id > currentID) 
        {
            currentID = id;
            leftOffset = leftBoundary - 1;
        }

        // maxInternalObjectID is still a valid current ID; only IDs above it end the iteration.
        if (currentID > maxInternalObjectID) 
        {
            bHasCurrent = false;
            return false;
        } else {
            bHasCurrent = true;
            return true;
        }
    }
    
    /**
     * Always returns true: each call moves the left offset right by one, while the right offset
     * stays at rightBoundary.
     */
    public boolean nextOffset() 
    {
        leftOffset++;
        return true;
    }
    
    public void done() {}
    public long getCurrentLeftOffset() { return leftOffset;}
    public long getCurrentRightOffset() { return rightOffset;}
    public void reset() 
    {
        currentID = -1;
        rightOffset = rightBoundary;
        leftOffset = leftBoundary - 1;
    }
}
