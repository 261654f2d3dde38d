package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.RegionIterator;
import com.weldero.search.iterators.ObjectIterator;

/**
 *  RegionPostingIterator is an object iterator over the regions of all
 *  subindexes, using one RegionIterator per subindex.
 */

public class RegionPostingIterator extends ObjectIterator.UnaryBase {
	private RegionIterator[] subIndexRegionIterators;
	private IndexObject io;
    /**
     * currentIndex equal to numberOfSubIndexes means every subindex is exhausted.
     */
    private int currentIndex = 0;

    /**
     * The Region Posting Iterator constructor.
     */
    public RegionPostingIterator(byte[][] regions, IndexObject io) {
        this.io = io;
        subIndexRegionIterators = new RegionIterator[io.numberOfSubIndexes];
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < io.numberOfSubIndexes; i++) {
            subIndexRegionIterators[i] = new RegionIterator(regions, io.subIndexes[i], startTime);
        }
	}

	/**
	 * Returns true if the current subindex iterator has a current element.
	 * 
	 */
    public boolean hasCurrent() {
        if (currentIndex == io.numberOfSubIndexes) {
            return false;
        }
        return subIndexRegionIterators[currentIndex].hasCurrent();
	}

	/**
	 * Resets all subindex iterators and starts again at the first subindex.
	 * 
	 */
	public void reset() {
        for (int i = 0; i < io.numberOfSubIndexes; i++) {
            subIndexRegionIterators[i].reset();
        }
        currentIndex = 0;
	}

	/**
	 * Advances to the next element, moving on to the following subindexes as needed. 
	 * 
	 */
	public boolean next() {
        while (currentIndex < io.numberOfSubIndexes) {
            // Objects for which nextOffset fails are passed over. Only an object that has an
            // offset is reported.
            while (subIndexRegionIterators[currentIndex].next()) {
                if (subIndexRegionIterators[currentIndex].nextOffset()) {
                    return true;
                }
            }
            currentIndex++;
        }
        return false;
	}
	
	/**
	 * Method used to implement the skip
	 * 
	 */
	public boolean skipToID(int id) {
        // Move to a later subindex while id is above that subindex's baseOffset. The index never
        // moves back, and an id equal to the next base stays in the current subindex.
        while (currentIndex + 1 < io.numberOfSubIndexes && id > io.subIndexes[currentIndex + 1].sici.baseOffset) {
            currentIndex++;
        }
        if (currentIndex < io.numberOfSubIndexes && subIndexRegionIterators[currentIndex].skipToID(id) && subIndexRegionIterators[currentIndex].nextOffset()){
			return true;
		}
		else
		{
			// If the target is not found here, keep scanning forward, possibly into later
			// subindexes.
			return next();
		}
		}


	/**
	 * Returns the current id of the current subindex iterator.
	 *  
	 */
	public int getCurrentID(){
        // Valid only while hasCurrent is true. Once every subindex is exhausted, currentIndex is
        // past the end of the array.
        return subIndexRegionIterators[currentIndex].getCurrentID();
	}

	/**
	 * Returns the current score of the current subindex iterator.
	 * 
	 */
	public float getCurrentScore() {
        return subIndexRegionIterators[currentIndex].getCurrentScore();
	}

	/**
	 *Used to call done on all the regionIterators of the subindexes 
	 * 
	 */
	public void done() {
        for (int i = 0; i < io.numberOfSubIndexes; i++) {
            subIndexRegionIterators[i].done();
        }
	}
}
