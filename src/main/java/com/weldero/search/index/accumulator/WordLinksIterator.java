/*
 * Steps through one token's occurrences by following the link chain from its list head. Each match
 * is a single link, so start and end are equal.
 */
package com.weldero.search.index.accumulator;

public class WordLinksIterator implements LinksIterator {

    private Accumulator fAcc;
    private int fTokenID;
    private int fCurrent;


    public WordLinksIterator(Accumulator acc, int tokenID) {
        fAcc = acc;
        fTokenID = tokenID;
        reset();
    }

    public void reset() {
        fCurrent=-2;
    }

    public boolean next() {
        if (fCurrent == -2) {
            fCurrent = fAcc.fWordListHeads.get(fTokenID);
        } else {
            fCurrent=fAcc.fLinks[fCurrent];
        }
        // Stops at the chain's -1 terminator and also at any link at or beyond fNLinks.
        if(fCurrent == -1 || fCurrent >= fAcc.fNLinks) return false;
        return true;
    }

    public int getCurrentLinkIndexStart() {
        return fCurrent;
    }

    public int getCurrentLinkIndexEnd() {
        return fCurrent;
    }

}
