/*
 * Matches exact phrases with one WordLinksIterator per token over the accumulator's links.
 * findPhrase keeps in a PhraseInfo the link where the next token must appear, until consecutive
 * tokens sit on consecutive links in one object. With a positive delta, the tokens before
 * fIndexOfSecondPhraseIfProx form a first phrase and the rest form a second. findNextProx then
 * records starts of nearby second-phrase occurrences in a SimpleRegister, and next returns them
 * one at a time.
 */
package com.weldero.search.index.accumulator;

import com.weldero.search.index.SimpleRegister;

public class PhraseLinksIterator implements LinksIterator {

    private Accumulator fAcc;
    private WordLinksIterator fWordIters[];

    private int fDelta;
    private int fIndexOfSecondPhraseIfProx;

    private class PhraseInfo {
        /**
         * Link where the current token is expected, and after a full match, one past the phrase's
         * last link.
         */
        protected int toFind;
        protected int lastObject;

        public void reset() {
            toFind = 0;
            lastObject = 0;
        }
    }

    private PhraseInfo fFirstPhraseInfo = new PhraseInfo();
    private PhraseInfo fSecondPhraseInfo = new PhraseInfo();
    private SimpleRegister fEndPhraseOffsets;
    private int fSecondPhraseOffset ;
    
    private int fLengthOfSecondPhrase ;
    /**
     * True when the second phrase's current occurrence, found past the window or in a later
     * object, must be kept for the next first-phrase occurrence rather than searched again.
     */
    private boolean fUseSecondPhrase ;
    /**
     * Set once the second phrase is exhausted, after which only already recorded starts are
     * returned.
     */
    private boolean fDontCallFindPhrase ;

    public PhraseLinksIterator(Accumulator acc, int tokenIDs[], int delta, int indexOfSecondPhraseIfProx) {
        fAcc = acc;
        fDelta = delta;
        fIndexOfSecondPhraseIfProx = indexOfSecondPhraseIfProx;
        fWordIters = new WordLinksIterator[tokenIDs.length];
        for(int i=0;i<fWordIters.length;i++) {
            fWordIters[i] = new WordLinksIterator(acc,tokenIDs[i]);
        }
        fFirstPhraseInfo.reset();
        if (fDelta > 0) {
            fSecondPhraseInfo.reset();
            fEndPhraseOffsets = new SimpleRegister(fDelta);
            fUseSecondPhrase = false;
            fLengthOfSecondPhrase = fWordIters.length - fIndexOfSecondPhraseIfProx ;
            fDontCallFindPhrase = false;
        }
    }

    public void reset() {
        for(int i=0;i<fWordIters.length;i++) {
            fWordIters[i].reset();
        }
        fFirstPhraseInfo.reset();

        if (fDelta > 0) {
            fSecondPhraseInfo.reset();
            fEndPhraseOffsets.reset();
            fUseSecondPhrase = false;
            fDontCallFindPhrase = false;
        }
    }

    public boolean next() {
        if (fDelta <= 0)
            return findPhrase(fFirstPhraseInfo,0,fWordIters.length);
        else if (! (fEndPhraseOffsets.hasNextValue() || findNextProx())) {
            return false;
        }
        else {
            // A recorded value is the second phrase's first link. For a two-token second phrase
            // starting at 12, the end is 12 + 2 - 1 = 13.
            fSecondPhraseOffset = (int) fEndPhraseOffsets.getNextValue() + fLengthOfSecondPhrase - 1 ;
            return true ;        
        }        
    }

    private boolean findPhrase(PhraseInfo pi, int startOfPhrase, int endOfPhrase) {
        int i = startOfPhrase;
        while (true) {
            int current = fWordIters[i].getCurrentLinkIndexStart();
            while(current < pi.toFind) {
                if(! fWordIters[i].next()) return false;
                current = fWordIters[i].getCurrentLinkIndexStart();
            }
            if(current == pi.toFind) {
                pi.toFind++;
                i++;
            } else {
                // The first token may sit anywhere, so its link only fixes where the next token is
                // expected.
                if(i==startOfPhrase) {
                    pi.toFind=current+1;
                    i++;
                } else {
                    // The phrase would have to begin i - startOfPhrase links before current. With
                    // tokens A, B, C, A at 10 and B next found at 15, A is next expected at 14.
                    pi.toFind=current-i+startOfPhrase;
                    i=startOfPhrase;
                }
            }
            if (i < endOfPhrase) continue;

            // a match must not span two objects; otherwise restart at the start of the later object
            int firstObject = fAcc.getObjectIndex(pi.toFind-endOfPhrase+startOfPhrase,pi.lastObject);
            pi.lastObject = fAcc.getObjectIndex(pi.toFind-1,firstObject);
            if(firstObject == pi.lastObject) {
                return true;
            } else {
                i=startOfPhrase;
                // This is where the last token's object begins. A phrase at 3, 4, 5 with object 0
                // ending at 5 resumes searching from link 5.
                pi.toFind=fAcc.fObjectEnds[pi.lastObject-1];
            }
        }
    }

    public int getCurrentLinkIndexStart() {
        // For a phrase at links 3, 4, 5, toFind is 6, giving start 3 and end 5. In proximity mode,
        // the span runs from the first phrase's first link to the second phrase's last link.
        if (fDelta <= 0)
            return fFirstPhraseInfo.toFind - fWordIters.length;
        else
            return fFirstPhraseInfo.toFind - fIndexOfSecondPhraseIfProx;
    }
    
    public int getCurrentLinkIndexEnd() {
        if (fDelta <= 0) {
        	return fFirstPhraseInfo.toFind-1;
        }
        else
            return fSecondPhraseOffset ;
    }

    public boolean findNextProx() {


        while (true) { // retry fFirstPhraseInfo
            int oldFirstObject = fFirstPhraseInfo.lastObject;
            if (! findPhrase(fFirstPhraseInfo,0,fIndexOfSecondPhraseIfProx) ) {
                return false;
            }
    
            // Recorded starts pair only with a first phrase in the same object, so moving to a new
            // object clears them.
            if (fFirstPhraseInfo.lastObject != oldFirstObject) {
                fEndPhraseOffsets.reset();
            } else {
                fEndPhraseOffsets.shiftLeft(fFirstPhraseInfo.toFind);
            }

            if (! fUseSecondPhrase) {
                fSecondPhraseInfo.toFind = fFirstPhraseInfo.toFind;
            }

            while (true) { // retry fSecondPhraseInfo
            	
                if (! fUseSecondPhrase) {
                	if (fDontCallFindPhrase) {
                		if (fEndPhraseOffsets.hasNextValue()) {
                			return true;
                		}
                		else {
                			return false;
                		}
                	}

                    if (! findPhrase(fSecondPhraseInfo,fIndexOfSecondPhraseIfProx,fWordIters.length) ) {
                        fDontCallFindPhrase = true;
                        if (fEndPhraseOffsets.hasNextValue()) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
                // An occurrence in an earlier object cannot pair, so search again from the first
                // phrase's end.
                if (fSecondPhraseInfo.lastObject < fFirstPhraseInfo.lastObject) {
                    fSecondPhraseInfo.toFind = fFirstPhraseInfo.toFind;
                    fUseSecondPhrase = false;
                    continue; // retry fSecondPhraseInfo 
                }
                else if (fSecondPhraseInfo.lastObject > fFirstPhraseInfo.lastObject) {
                    fUseSecondPhrase = true;
                    if (fEndPhraseOffsets.hasNextValue())
                        return true;
                    else
                        break; // retry fFirstPhraseInfo
                }
                else { // lastobjects equal
                    // Within one object, a second phrase is accepted when it ends after the first
                    // phrase and starts no later than the first phrase's toFind plus delta. With
                    // delta 3, a two-token second phrase and first toFind 10, an occurrence at 12,
                    // 13 has toFind 14 ≤ 15, so 12 is recorded.
                    if (fSecondPhraseInfo.toFind <= fFirstPhraseInfo.toFind) {
                        fUseSecondPhrase = false;
                        continue; // retry fSecondPhraseInfo
                    }
                    else if (fSecondPhraseInfo.toFind <= fFirstPhraseInfo.toFind + fDelta + fLengthOfSecondPhrase) {
                        // set next position
                        fEndPhraseOffsets.setNextValue(fSecondPhraseInfo.toFind - fLengthOfSecondPhrase);
                        fUseSecondPhrase = false;
                        continue; // retry fSecondPhraseInfo
                    }
                    else {
                        // Past the window: keep this occurrence and return any starts already
                        // recorded, or else find the next first phrase.
                        fUseSecondPhrase = true;
                        if (fEndPhraseOffsets.hasNextValue())
                            return true;
                        else
                            break; // retry fFirstPhraseInfo
                    }
                }
            }
        }
    }

}
