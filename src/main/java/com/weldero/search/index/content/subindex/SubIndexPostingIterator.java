/*
 * Yields the IDs of objects that contain a word or phrase inside the requested regions. It does
 * this by moving a region iterator and a phrase iterator forward to each other's ID until both
 * agree, and then checking that the object has at least one phrase hit inside a region. If the
 * phrase iterator reports a short circuit at construction, no region iterator is built and every
 * move returns false. The hit count for the current object is kept and turned into a score through
 * the term. Callers move with next() or skipToID(), then read getCurrentID() and the score
 * methods.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;

public class SubIndexPostingIterator extends ObjectIterator.UnaryBase {
	private PhraseIterator phraseIter;
	
	private Term t;
	
	private RegionIterator regionIter;
	
	private boolean bHasCurrent=false;
	private int currentID;
	private int count;
	private boolean bShortCircuit=false;
	
	private long startTime;

	/**
	 * Counts loop passes across calls, so the query timeout is checked once every 500 passes
	 * rather than on every one.
	 */
	private long fTimeoutTrigger;

	public SubIndexPostingIterator(byte[][] searchWords,int delta,int indexOfSecondPhraseIfProx,byte[][] regions,SubIndex subIndex,long[] nObjectsCWI,long[] nOccurrencesCWI,int maxInternalObjectID,Term t,long startTime,IndexIndexInfo iii) {
		this.t=t;
		this.startTime=startTime;
		// Offsets are needed when several words must match in sequence or when hits must fall
		// inside regions; a single word with no regions needs only object IDs.
		boolean bPhraseSearch=searchWords.length>1 || regions!=null;
		phraseIter=new PhraseIterator(searchWords,delta,indexOfSecondPhraseIfProx,subIndex,nObjectsCWI,nOccurrencesCWI,bPhraseSearch,startTime,iii);
		bShortCircuit=phraseIter.getShortCircuit();
		if (!bShortCircuit) {
			
			// With no regions, a NoRegionIterator bounded by the highest internal object ID is
			// used, so the same alignment loop serves plain searches.
			if (regions==null) {
				regionIter=new NoRegionIterator(maxInternalObjectID);
			} else {
				regionIter=new RegionIterator(regions, subIndex,startTime);
			}
		}
		// Starting at -1 makes the first next() call skip to ID 0.
		currentID=-1;
	}

	/**
	 * Initially, we are on an empty current stage so next() positions us on the first element
	 * After, our current element at position i is checked
	 */
	public boolean next() {
		if (bShortCircuit) {
			return false;
		}
		return skipToID(currentID+1);
	}
	/**
	 * Returns first element after or equal to id. id is expected to be greater than the current element
	 */
	public boolean skipToID(int id) {
		assert currentID<id;
		if (bShortCircuit) return false;
		if (id<currentID) {
			return bHasCurrent;
		}
		currentID=id;
		bHasCurrent=true;
		count=0;
		// Each iterator is skipped to the other's ID until both sit on the same object. Example:
		// the region iterator is on 5 and the phrase iterator skips to 7, so currentID becomes 7
		// and the next pass skips the region iterator to 7. If both then sit on 7 but no phrase
		// hit lies inside a region, currentID moves to 8.
		while (bHasCurrent) {
			bHasCurrent=regionIter.skipToID(currentID);
			if (!bHasCurrent) return bHasCurrent;
			currentID=regionIter.getCurrentID();
			bHasCurrent=phraseIter.skipToID(currentID);
			if (!bHasCurrent) {
				return bHasCurrent;
			}
			if (++fTimeoutTrigger==500L) {
				Query.checkTimeout("High occurrence word or phrase walking",startTime);
				fTimeoutTrigger=0;
			}
			if (phraseIter.getCurrentID()!=currentID) {
				currentID=phraseIter.getCurrentID();
			} else {				
				// count was set to zero above, and the helper adds to it.
				count=objectContainsPhrasesInRegions();
				if (count>0) {
					return bHasCurrent;
				}
				currentID++;
			}
		} 
		return bHasCurrent;
	}

	/**
	 * Adds up the phrase hits within each region span of the current object, stopping early once
	 * the phrase iterator has no offsets left.
	 */
	private int objectContainsPhrasesInRegions() {
		while (regionIter.nextOffset()) {
			count+=phraseIter.getPhraseCount(regionIter.getCurrentLeftOffset(),regionIter.getCurrentRightOffset());
			if (!phraseIter.hasCurrentOffset()) {
				return count;
			}
		}
		return count;
	}
	
	public boolean hasCurrent() {
		return bHasCurrent;
	}
	public void reset() {
		bHasCurrent=false;
		currentID=-1;
		if (phraseIter!=null) {			
			phraseIter.reset();
		}
		if (regionIter!=null) {
			regionIter.reset();
		}
	}
	
	public void done() {
		phraseIter.done();
		if (!bShortCircuit) {
			regionIter.reset(); //reset the region iterator to leave a clean state behind
		}
	}
	
	public int getCurrentID() {
		return currentID;
	}
	
	/**
	 * With fReturnCount the raw hit count is the score; otherwise a scoreable term scores the
	 * count, and -1 marks an unscored term.
	 */
	public float getCurrentScore() {
		if (t.fReturnCount) {
			return count;
		}
		if (t.fIsScoreable) {			
			return t.calculateTextScore(count,currentID);
		}
		return -1;
	}

	/**
	 * Returns 0 rather than -1 for terms that are not scoreable.
	 */
	public float getFieldScorePreIDF() {
		if (t.fIsScoreable) {			
			return t.calculateTextScorePreIDF(count,currentID);
		}
		return 0;
	}
}
