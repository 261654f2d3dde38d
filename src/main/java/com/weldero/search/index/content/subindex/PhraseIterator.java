package com.weldero.search.index.content.subindex;

import com.weldero.search.index.SimpleRegister;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.otsql.Query;

/** 
 *  This class in a half-assed phrase iterator used during query 
 *  processing.  It's problematic because short circuiting happens well
 *  outside the usual restriction of "the first time you call next, you must 
 *  already have a good ID".  This is not your only problem with phrases and/or
 *  proximity.
 *  <p>
 *  A phrase or proximity iterator is composed of different IDIterators pointing at
 *  different parts of the phrase.  You can't short circuit analysis of phrases unless some
 *  of the parts of the phrase exist within the index, so things aren't as tidy as they would
 *  normally be.  However, this makes the counts very strange indeed.
 */
public class PhraseIterator{
    
	private SubIndexWordIterator[] subWordIters;
    /**
     * Word indexes sorted by ascending nObjectsCWI, so the word found in the fewest objects leads
     * each skip.
     */
    private int[] subWordPerm;
    private boolean bHasCurrentObject = false;
    private boolean bHasCurrentOffset = false;
    
    private boolean bShortCircuit = false;
    private int count;
    private long currentOffset;
    /**
     * This is the caller's array; the constructor adds each word's counts into it at that word's
     * index.
     */
    private long[] nObjectsCWI;
    private boolean bPhraseSearch;
    private long startTime;
    private long fTimeoutTrigger;
    /**
     * Above zero means proximity: the second phrase must start within delta + 1 positions after
     * the first phrase ends, e.g. end 10 and delta 3 allow starts 11 to 14.
     */
    private int delta;
    /**
     * Index of the first word of the second phrase; the words before it form the first phrase.
     */
    private int proxLocation;
    /**
     * Start offsets of second-phrase matches found for the current first-phrase match.
     */
    private SimpleRegister endPhraseOffsets;
    
    /**
     * Next candidate start for the second phrase; it is kept across first-phrase matches in one
     * object.
     */
    private long tailOffset;

    public PhraseIterator(byte[][] searchWords, int delta, int indexOfSecondPhraseIfProx,
                          SubIndex subIndex, long[] nObjectsCWI, long[] nOccurrencesCWI,
                          boolean bPhraseSearch, long startTime, IndexIndexInfo iii )
    {
        this.nObjectsCWI = nObjectsCWI;
        this.bPhraseSearch = bPhraseSearch;
        this.startTime = startTime;
        this.delta = delta;
        this.proxLocation = indexOfSecondPhraseIfProx;

        subWordIters = new SubIndexWordIterator[searchWords.length];
        subWordPerm = new int[searchWords.length];
        endPhraseOffsets = new SimpleRegister(delta);
        
        for(int i = 0; i < searchWords.length; i ++){
            subWordIters[i] = new SubIndexWordIterator(searchWords[i], 
                                                       subIndex, 
                                                       bPhraseSearch,
                                                       false, //never have regions here
                                                       startTime, iii);
            nObjectsCWI[i] += subWordIters[i].getnObjectsCWI();
            nOccurrencesCWI[i] += subWordIters[i].getnOccurrencesCWI();
            
            // If any word is missing from the sub-index, no object can match, and skipToID then
            // always returns false.
            bShortCircuit |= !subWordIters[i].bFoundWord;
            
        }
        
        // With short circuit and no proximity, skipToID returns before the permutation is read.
        if ( !bShortCircuit | delta > 0 ) {
            setSubWordPerm();
        }
    }
    
    /**
     * Exchange sort by object count, e.g. counts {50, 3, 9} give the order {1, 2, 0}.
     */
    private void setSubWordPerm() {
        for (int i = 0; i < subWordPerm.length; i ++) {
            subWordPerm[i] = i;
        }
        for (int i = 0; i < subWordPerm.length - 1; i ++) {
            for (int k = i + 1; k < subWordPerm.length; k ++) {
                if (nObjectsCWI[subWordPerm[i]] > nObjectsCWI[subWordPerm[k]]) {
                    int temp = subWordPerm[i];
                    subWordPerm[i] = subWordPerm[k];
                    subWordPerm[k] = temp;
                }
            }
        }   
    }
    
    /**
     * Leapfrog join: each word skips to the candidate ID, and a word landing on a later ID makes
     * that the candidate and restarts from the rarest word. It ends true once every word sits on
     * the same ID, and false as soon as any word runs out.
     */
    public boolean skipToID(int id) {
        if(bShortCircuit) { return false; }
        
        // Offsets begin again at zero for the newly reached object.
        currentOffset = 0;
        
        if(subWordIters.length == 1) { 
            return bHasCurrentObject = subWordIters[subWordPerm[0]].skipToID(id); 
        }
        
        int currentID = id;
        int startID = id;
        int i = 0;
        
        bHasCurrentObject = true; //makes the doc freq goofy
        
        if(delta > 0) { endPhraseOffsets.reset(); } //make sure your phrase for proximity list is empty
        
        while(i < subWordIters.length) {
            bHasCurrentObject = subWordIters[subWordPerm[i]].skipToID(currentID);
            if (!bHasCurrentObject) { return bHasCurrentObject; }
            // Query.checkTimeout runs once every 501 skips rather than on each one.
            if(fTimeoutTrigger++ == 500) {
                Query.checkTimeout("High occurrence word or phrase iter walking", startTime);
                fTimeoutTrigger = 0;
            }
            
            currentID = subWordIters[subWordPerm[i]].getCurrentID();
            
            // The rarest word sets the candidate ID, and any later word that moved past it sends
            // the scan back to i = 0.
            if(i == 0) { startID = currentID; }
            i++;
            if(startID != currentID) {
                startID = currentID;
                i = 0;
            }
        }
        return bHasCurrentObject;
    }
    
    public boolean hasCurrentObject() {
        return bHasCurrentObject;
    }
    
    public boolean hasCurrentOffset() {
        return bHasCurrentOffset;
    }

    public void reset() {
        bHasCurrentObject = false;
        bHasCurrentOffset = false;
        for(int i = 0; i < subWordIters.length; i++) {
            subWordIters[i].reset();
        }
        endPhraseOffsets.reset();
    }
    
    public void done() {
        for(int i = 0; i < subWordIters.length; i++){
            subWordIters[i].done();
        }
    }
    
    /**
     * Meaningful only after skipToID returned true, when every word is on the same ID.
     */
    public int getCurrentID() {
        return subWordIters[0].getCurrentID();
    }
    
    public boolean getShortCircuit(){
        return bShortCircuit;
    }

    public int getPhraseCount(long leftOffset, long rightOffset) {
        // Without phrase matching and without region limits, the count is simply the first word's
        // offset count in this object.
        if (!bPhraseSearch && leftOffset == NoRegionIterator.leftBoundary && rightOffset == NoRegionIterator.rightBoundary) {
            return count = (int) subWordIters[0].getOffsetCount();
        }
        
        // Offsets only move forward within an object, so a left bound behind the current position
        // is ignored.
        if (leftOffset > currentOffset) { currentOffset = leftOffset; }
        
        if(delta > 0) {
            bHasCurrentOffset = findProxesInObjectWithinBoundary(rightOffset);
        } else {
            bHasCurrentOffset = findPhrasesInObjectWithinBoundary(rightOffset);
        }
        return count;
    }
    
    /** 
     *  Computes all offsets that match this proximity, in this object, between leftOffset and 
     *  rightOffset, inclusive.
     *  
     *  @param rightOffset           -- The right boundary for this search
     */
    
    private boolean findProxesInObjectWithinBoundary(long rightOffset) {
        count = 0;
        bHasCurrentOffset = true;
        tailOffset = 0;
        
        // Each first-phrase match adds every second-phrase start held in endPhraseOffsets, so one
        // second phrase can count toward several first-phrase matches.
        while (        bHasCurrentOffset 
               && currentOffset <= rightOffset - subWordIters.length + 1 )
        {
            
            // find next occurrence of the first phrase
            boolean bFoundPhrase1 = false;
            while ( !bFoundPhrase1 
                    && bHasCurrentOffset
                    && currentOffset <= rightOffset - subWordIters.length + 1 )
            {
                int i;
                loop1:
                for (i = 0; i < proxLocation; i++) {
                    // Word i must sit exactly at currentOffset + i; if it lands later, the
                    // candidate start moves to line it up, e.g. word 1 found at 20 gives start 19.
                    bHasCurrentOffset = subWordIters[i].skipToOffset(currentOffset + i);
                    if (!bHasCurrentOffset) { return bHasCurrentOffset; }

                    if (subWordIters[i].getCurrentOffset() != currentOffset + i) {
                        currentOffset = subWordIters[i].getCurrentOffset() - i;
                        break loop1;
                    }
                }
                if (i == proxLocation) { 
                    bFoundPhrase1 = true;
                }
            }

            if(!bFoundPhrase1) { return bHasCurrentOffset; }
               
            //we've found the first phrase, complete with the proper delta, now find all possible
            //ends to the second phrase that start considerably later than the end of the first

            currentOffset += proxLocation - 1; // refers to END of first phrase now

            // scan for matching phrase 2 occurrences
            // move to correct point in list of new offsets
                
            endPhraseOffsets.shiftLeft(currentOffset + 1);

            // The second phrase must start after the first ends; progress already made past that
            // point is kept.
            if (tailOffset <= currentOffset) { tailOffset = currentOffset + 1; }

            boolean bHasOffsets = true;
            // search for phrase 2           

            while ( bHasOffsets 
                    && tailOffset <= currentOffset + delta + 1
                    && tailOffset < rightOffset - subWordIters.length + proxLocation + 1)
            {
                boolean bFoundPhrase2 = false;
                
                while ( !bFoundPhrase2 
                        && bHasOffsets
                        && tailOffset <= currentOffset + delta + 1
                        && tailOffset < rightOffset - subWordIters.length + proxLocation + 1)
                {
                    int i;
                    loop2:
                    for (i = proxLocation; i < subWordIters.length; i++) {
                        // This is the same alignment test for the second phrase, measured from
                        // tailOffset.
                        boolean rb = subWordIters[i].skipToOffset(tailOffset + i - proxLocation);
                        if (!rb) {
                            bHasOffsets = false;
                            break loop2;
                        }

                        // this is no good, mark it and go searching for the next possible
                        if (subWordIters[i].getCurrentOffset() != tailOffset + i - proxLocation) {
                            tailOffset = subWordIters[i].getCurrentOffset() - i + proxLocation;
                            break loop2;
                        }
                    }
                    if(i == subWordIters.length) { bFoundPhrase2 = true; }
                }
                if(bFoundPhrase2) {   
                    endPhraseOffsets.setNextValue(tailOffset);
                    // The next search starts after this match, so second-phrase matches never
                    // overlap.
                    tailOffset += subWordIters.length - proxLocation;  // skip all the way to the end of the second phrase match
                }
            }
      
            // Stops only when nothing was held for this match and the second phrase's words have
            // run out of offsets.
            if(!endPhraseOffsets.hasNextValue() && !bHasOffsets) {
                bHasCurrentOffset = false;
                return false;
            }
            
            count += endPhraseOffsets.size();
            currentOffset++; // move to next occurrence
        }
    
        return bHasCurrentOffset;
    }

    /**
     * Counts non-overlapping phrase matches from currentOffset onward, probing words rarest first.
     */
    private boolean findPhrasesInObjectWithinBoundary(long rightOffset) {  
        count = 0;
        bHasCurrentOffset = true;

        // traverse ID and offsets cache and find everything that matches 

        while (     bHasCurrentOffset 
                && currentOffset < rightOffset - subWordIters.length + 1) {
            // try to find all words of phrase
            int i;
            loop:
              for (i = 0; i < subWordIters.length; i++) {

                // try to go out and get the next word in the phrase
                final int wordIndex = subWordPerm[i];
                // The word at phrase position wordIndex must be at currentOffset + wordIndex.
                bHasCurrentOffset = subWordIters[wordIndex].skipToOffset(currentOffset + wordIndex);
                if(!bHasCurrentOffset) { /*we're done*/ return bHasCurrentOffset; }
                final long offset = subWordIters[wordIndex].getCurrentOffset();  

                // check to see if the phrase even has a possibility to occur
                if (i == 0) {
                    // The rarest word fixes the candidate start, e.g. phrase word 2 found at 40
                    // puts the start at 38.
                    currentOffset = offset - wordIndex;

                    // check that we're still inside the boundary
                    if( currentOffset > rightOffset )
                    {
                        return bHasCurrentOffset;
                    }
                    // it does, move on

                } else {
                    // consider things that dont occur like phrase does as a jump
                    if ( offset > currentOffset + wordIndex || offset >= rightOffset ) { // not a part of our phrase, jump to there 
                      // Advances at least one position, so the outer loop always makes progress.
                      currentOffset = Math.max( offset - wordIndex, currentOffset + 1 );
                      break loop;
                      
                    }
                }
            }

            if (i == subWordIters.length) {
                // phrase works, add one
                count++;
                // Matches do not overlap: the search resumes after the last word of this one.
                currentOffset += subWordIters.length;  // skip all the way to the end of the match
            }
        }

        return bHasCurrentOffset;
    }
}
