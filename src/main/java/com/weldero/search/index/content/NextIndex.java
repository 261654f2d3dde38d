/*
 * getNextIndex is synchronized and pre-increments, so the first call returns maxIndex + 1.
 */
package com.weldero.search.index.content;

public class NextIndex {
	private long nextIndex;

	public NextIndex(long maxIndex) {
		nextIndex = maxIndex;
	}
    
	public synchronized long getNextIndex() {
		return ++nextIndex;
	}
}
