/*
 * Compares each region match's object ID with the last ID reported, so a run of matches in one
 * object yields that ID once. Only adjacent duplicates are dropped, which relies on the region
 * iterator moving through objects in order. Scores are always 0.
 */
package com.weldero.search.index.accumulator;

import com.weldero.search.iterators.ObjectIterator;

/**
 * Yields the internal object ID of each accumulator object holding a region match, once.
 */
public class RegionAllIterator extends ObjectIterator.UnaryBase {

    private Accumulator fAcc;
    private RegionLinksIterator.WithObjectIndex fRegionIter;
    private int fCurrentID;
    private int fNextId;
    private boolean bHasCurrent;

    public RegionAllIterator(Accumulator acc, LinksIterator li) {
    	// The LinksIterator passed here must also be a RegionLinksIterator.WithObjectIndex, or the
    	// cast throws ClassCastException.
    	this(acc, (RegionLinksIterator.WithObjectIndex) li);
    }

    public RegionAllIterator(Accumulator acc, RegionLinksIterator.WithObjectIndex regionIter) {
        fAcc = acc;
        fRegionIter = regionIter;
        // Starts at -1, so the first match's ID is reported unless that ID is itself -1.
        fCurrentID = -1;
        bHasCurrent = false;
    }

    public boolean next() {
        while(fRegionIter.next()) {
            fNextId = fAcc.getObjectID(fRegionIter.getCurrentObjectIndex());
            if(fNextId != fCurrentID) {
                fCurrentID=fNextId;
                bHasCurrent=true;
                return bHasCurrent;
            }
        }
        bHasCurrent=false;
        return false;
    }

    public boolean skipToID(int id) {
        assert(fCurrentID < id);
        // A linear skip that steps through next until an ID at or above the target appears.
        while(next()) {
            if(fCurrentID >= id) return bHasCurrent;
        }
        return bHasCurrent = false;
    }

    public boolean hasCurrent() {
        return bHasCurrent;
    }

    public void reset() {
        fRegionIter.reset();
        fCurrentID = -1;
        this.bHasCurrent = false; 
    }

    public int getCurrentID() {
        return fCurrentID;
    }

    public float getCurrentScore() {
        return (float)0.0;
    }

    public void done() {
    }

}
