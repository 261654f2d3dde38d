/*
 * Groups a LinksIterator's matches by accumulator object, counting the match starts in each object
 * and scoring that count through the Term. Each next consumes matches until one starts in a later
 * object. It keeps that match in fNextLink as the first match of the following call, which needs
 * ascending starts.
 */
package com.weldero.search.index.accumulator;

import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Term;

public class LinksObjectIterator extends UnaryObjectIterator {

    private Accumulator fAcc;
    private LinksIterator fIter;
    private int fNextLink;
    private int fCurrentIDIndex;
    private int fCount;
    private Term fTerm;
    private boolean fHasMore;

    LinksObjectIterator(Accumulator acc, Term term, LinksIterator iter) {
        fAcc = acc;
        fTerm = term;
        fIter = iter;
        reset();
    }

    public void reset() {
        super.reset();
        fIter.reset();
        if(! fIter.next()) {
            fHasMore=false;
        } else {
            fHasMore=true;
            fNextLink = fIter.getCurrentLinkIndexStart();
            fCurrentIDIndex=fAcc.getObjectIndex(fNextLink,-1);
        }
    }

    public boolean next() {
        if(! fHasMore) {
            fHasCurrent=false;
            return false;
        }

        fCurrentID=fAcc.fObjectIDs[fCurrentIDIndex];
        int objectEnd = fAcc.fObjectEnds[fCurrentIDIndex];

        fCount=1;
        while(true) {
            if(! fIter.next()) {
                fHasMore=false;
                break;
            }
            fNextLink = fIter.getCurrentLinkIndexStart();
            if(fNextLink >= objectEnd) break;
            fCount ++;
        } 
        // With object ends {5, 12} and starts 1, 3, 7, the first call reports object 0 with a
        // count of 2 and stops on 7, which moves to object 1. The second call reports object 1
        // with a count of 1.
        fCurrentIDIndex=fAcc.getObjectIndex(fNextLink,fCurrentIDIndex);
        return true;
    }

    public float getCurrentScore() {
        // fReturnCount gives the raw count, and a term that is neither counting nor scoreable
        // scores -1.
        if (fTerm.fReturnCount) {
            return fCount ;
        } else if(fTerm.fIsScoreable) {
            return fTerm.calculateTextScore(fCount, fCurrentID);
        } else {
            return (float)-1.0;
        }
    }

    public float getFieldScorePreIDF() {
        if(fTerm.fIsScoreable) {
            return fTerm.calculateTextScorePreIDF(fCount, fCurrentID);
        } else {
            return (float)0.0;
        }
    }

    public float getIteratorIDF() {
        return fTerm.fStemIDF;
    }



}
