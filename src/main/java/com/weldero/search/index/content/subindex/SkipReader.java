package com.weldero.search.index.content.subindex;

import com.weldero.search.otsql.Query;

import java.nio.channels.FileChannel;

/**
* A class to read the skip files for a segment
* Each skip entry holds the deltas of the skip id, the object file offset
* and the offset file offset, read one after the other
*/
public class SkipReader {

	/** This is the stream reader of the file */
	private SearchReader sr;
	
	/** Number of skip entries in the file total*/
	private long numberOfSkipEntries;
	/** Number of skip entries remaining in the file */
	private long numberOfSkipEntriesRemaining;
    
    /** initial time we instantiated, used in case we are walking the stream for 
     *  a high occuring word 
     */
    private long startTime;
    /** counts number of times it has been called 
     *  only does timeout exceeded check every 1000 times 
     */
    private int fTimeoutTrigger;
	
	
	/**
	 * True only when this SkipReader created its SearchReader, and so must return that reader's
	 * buffer in done().
	 */
	private boolean bOwnSearchReader=false;
	
	/** Previous skip id in the current skip record*/
	private long prevSkipId;
	/** Previous object file offset in the current skip record */
	private long prevObjFileOff;
	/** Previous offset file offset in the current skip record */
	private long prevOffFileOff;
	
	/** Next skip id */
	private long nextSkipId;
	/** Next object file offset in the current skip record */
	private long nextObjFileOff;
	/** Next offset file offset in the current skip record */
	private long nextOffFileOff;
	
	public SkipReader(SearchReader sr, long skipFilePos, long numberOfSkipEntries, long startTime) {
		
		// A shared reader is repositioned only when there are entries. With none, it is left alone
		// and never read.
		if (numberOfSkipEntries>0) sr.reset(skipFilePos);
		initObject(sr,numberOfSkipEntries,startTime);
	}
	
	/**
	 * makes a skip reader from a file channel, with its own SearchReader
	 */
	public SkipReader(FileChannel cooskip, String name, long numberOfSkipEntries) {
	
	// The reader starts at file position 0 and is made only when there are entries, so sr stays
	// null otherwise.
	bOwnSearchReader=true;
	
	this.numberOfSkipEntries=numberOfSkipEntries;
	this.startTime=System.currentTimeMillis();
	
	// no reader is needed if there are no skip entries
	if (numberOfSkipEntries>0) sr=new SearchReader(cooskip, name, 0);
	
	resetValues();
	}		
	 

	
	
	/**
	 * Sets up this SkipReader on the given, shared SearchReader
	 */	
	private void initObject(SearchReader sr, long numberOfSkipEntries, long startTime) {
		this.sr=sr;
		this.numberOfSkipEntries=numberOfSkipEntries;
		this.startTime=startTime;
		resetValues();
	}
	
	/**
	 * Advances through the skip entries up to the target id and tells
	 * whether a skip should be used to get there.
	 * 
	 * @param currentId the last docid read.
	 * @param targetId the target doc id to read to
	 * @return false if there are no skip entries or both ids lie within the same
	 *         skip range, true otherwise
	 */
	public boolean skipExistsForId(long currentId, long targetId) {
		// Returning here keeps a null sr from being read when there are no entries.
		if (numberOfSkipEntries==0) return false;

		// search for skip to the right section of the file
		while(nextSkipId<=targetId && numberOfSkipEntriesRemaining>0) {
			// move to the next skip
			prevSkipId=nextSkipId;
			prevObjFileOff=nextObjFileOff;
			prevOffFileOff=nextOffFileOff;
			
			// get the next values from the sr from the last id
			nextSkipId = prevSkipId + sr.readByteCompressed();
			// Each entry holds deltas from the previous entry, so the three reads must stay in the
			// order id, object offset, offset-file offset.
			nextObjFileOff = prevObjFileOff + sr.readByteCompressed();
			nextOffFileOff = prevOffFileOff + sr.readByteCompressed();
			
			// record that we've read one more from the array
			numberOfSkipEntriesRemaining--;
			
			// check timeout every 1000 entries while walking
				if (fTimeoutTrigger++ == 1000) { 
					// The counter runs from 0 to 1000 before the check, so the check happens once
					// every 1001 entries.
					Query.checkTimeout("High occurrence word walking", startTime);
					fTimeoutTrigger = 0;
				}
		}
		// After the last entry, the upper boundary becomes Long.MAX_VALUE, so every later target
		// falls in the final range.
		if (nextSkipId<=targetId) {
			prevSkipId=nextSkipId;
			prevObjFileOff=nextObjFileOff;
			prevOffFileOff=nextOffFileOff;
			nextSkipId=Long.MAX_VALUE;
		}
		
		// Example: with entries at ids 100 and 200 and targetId 150, prevSkipId becomes 100.
		// currentId 50 then gives true, while currentId 120 gives false.
		return (currentId<prevSkipId || targetId>=nextSkipId);
	}
	
	
	/**
	 * Offsets of the entry at prevSkipId, valid after skipExistsForId. Both are 0 before any entry
	 * has been read.
	 */
	public long getObjFileOff() {
		return prevObjFileOff;
	}
	
	
	public long getOffFileOff() {
		return prevOffFileOff;
	}
	
	
	public void done() {
		if (bOwnSearchReader && sr!=null) sr.done();
	}
	
	/**
	 * A shared reader is rewound too, to the skip position last given to its reset.
	 */
	public void reset() {
		resetValues();
		if (sr!=null) sr.reset();
	}
	
	private void resetValues() {
		numberOfSkipEntriesRemaining=numberOfSkipEntries;
		prevSkipId=0;
		prevObjFileOff=0;
		prevOffFileOff=0;
		nextSkipId=0;
		nextObjFileOff=0;
		nextOffFileOff=0;
	}
}
