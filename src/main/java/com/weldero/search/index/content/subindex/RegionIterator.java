/*
 * Joins several region lists so that it stops only on object IDs where all of them have a region.
 * Within such an object it finds occurrences that nest one inside the next, with index 0
 * outermost. skipToID or next must settle on an ID before nextOffset walks the nested occurrences,
 * and the innermost region's bounds are then reported.
 */
package com.weldero.search.index.content.subindex;

/**
 *  RegionIterator gives you an objectId and region within which hits can be found.
 */
public class RegionIterator {
    private SubIndexWordIterator[] regionIterators;
    private long[] leftOffset;
    private long[] rightOffset;
    protected int currentID;
    private int bottom;
    protected boolean bHasCurrent;
    
    private boolean bHasCurrentOffset;

    public RegionIterator() {
    }

    public RegionIterator(byte[][] regions, SubIndex subIndex, long startTime) {
        regionIterators = new SubIndexWordIterator[regions.length];
        leftOffset = new long[regions.length];
        rightOffset = new long[regions.length];
        bottom = regionIterators.length - 1;
        for(int i = 0; i < regions.length; i++) {
            regionIterators[i] = new SubIndexWordIterator(regions[i], subIndex, true, true, startTime, null);
        }
        // Starting at -1 makes the first next() search from ID 0.
        currentID = -1;
    }

    public boolean next() {
        return skipToID(currentID + 1);
    }
  
    // This is the terrifying join algorithm
  
    public boolean skipToID(int id) {
        // Leapfrog join: each list skips to the candidate ID, and any list that lands higher
        // raises the candidate, repeated until a pass changes nothing. For example, lists {2,5,9}
        // and {5,9} searched from 0 give 2, then 5, then a quiet pass, so the result is 5.
        currentID = id;
        resetOffsets();
        bHasCurrent = true;
        while (bHasCurrent) {
            boolean bChanged = false;
            for (int i = 0; bHasCurrent && i < regionIterators.length; i++) {
                bHasCurrent = regionIterators[i].skipToID(currentID);
                if(bHasCurrent && regionIterators[i].getCurrentID() != currentID) {
                    bChanged = true;
                    currentID = regionIterators[i].getCurrentID();
                }
            }
            if (!bChanged) {
                break;
            }
        }
        return bHasCurrent;
    }

    // Advances the innermost region, then moves whichever region breaks the nesting until all nest.
    public boolean nextOffset() {
    	moveIterator(bottom);
    	while(bHasCurrentOffset) {
    		int bad = testChristmasTree();
    		if(bad != -1) {
    			moveIterator(bad);
    		}
    		else {
    			break;
	        }
    	}
    	return bHasCurrentOffset;
    }

    public boolean hasCurrent() {
    	return bHasCurrent;
    }
  
    public int getCurrentScore() {
    	return 0;
    }
  
    public void done() {
        for(int i = 0; i < regionIterators.length; i++) {
            regionIterators[i].done();
        }
    }
  
	public int getCurrentID() {
		return currentID;
	}
  
	public long getCurrentLeftOffset() {
		return leftOffset[bottom];
	}
  
	public long getCurrentRightOffset() {
		return rightOffset[bottom];
	}
	
	public void reset() {
        currentID = -1;
        
        for(int i = 0; i < regionIterators.length; i++) {
            regionIterators[i].reset();
        }
  	}

	/**
	 * A region is two consecutive offsets in a list, its start followed by its end.
	 */
	private void moveIterator(int k) {
		bHasCurrentOffset = regionIterators[k].nextOffset();
        leftOffset[k] = regionIterators[k].getCurrentOffset();
        if(bHasCurrentOffset) {
	        bHasCurrentOffset = regionIterators[k].nextOffset();
	        rightOffset[k] = regionIterators[k].getCurrentOffset();
        }
	}
	
	private int testChristmasTree() {
		// Walks pairs from the innermost up. An outer region ending before the inner starts is
		// advanced, and an inner region ending before the outer starts is advanced. An inner
		// region not strictly inside its outer causes the outer to advance, while for example
		// outer [10,50] with inner [20,30] passes.
		for(int i = bottom; i > 0; i--) {
			if(leftOffset[i-1] < leftOffset[i] && rightOffset[i-1] < leftOffset[i]) {
				return i - 1;
			}
			if(leftOffset[i-1] > rightOffset[i]) {
				return i;
			}
			if(leftOffset[i] <= leftOffset[i-1] || rightOffset[i] >= rightOffset[i-1]) {
				return i - 1;
			}
		}
		// every region nests inside the one above it
		return -1;
	}
	
	private void resetOffsets() {
		for(int i = 0; i < leftOffset.length; i++) {
			leftOffset[i] = -1;
			rightOffset[i] = -1;
		}
	}
}
