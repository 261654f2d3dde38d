/*
 * Chains one SubIndexPostingIterator per subindex into a single iterator, walking them in subindex
 * order through currentIndex. The constructor builds all the sub-iterators, which fill per-word
 * object and occurrence counts, then passes those counts to the Term when it scores by CWI and
 * caches the term's IDF. next and skipToID move within the current sub-iterator and step to the
 * following one when it runs out. reset rewinds all of them to index 0, and done closes each one.
 */
package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.SubIndexPostingIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.Term;
import com.weldero.util.UTF8;

public class PostingIterator extends ObjectIterator.UnaryBase {
    private SubIndexPostingIterator[] subIndexIterators;

    private IndexObject io;
    private int currentIndex = 0;
    private byte[][] searchWords;
    private int scoreWeight;
    private float fIteratorIDF;

    public PostingIterator(byte[][] searchWords,int dist,int indexOfSecondPhraseIfProx,byte[][] regions,IndexObject io,int iMaxInternalObjectID,Term t,IndexIndexInfo iii) {
        this.io = io;
        this.searchWords = searchWords;
        subIndexIterators = new SubIndexPostingIterator[io.numberOfSubIndexes];
        // One start time is shared by every sub-iterator built below.
        long startTime = System.currentTimeMillis();

        // need this for term-weighting CWI retrieval
        long[] nObjectsCWI = new long[searchWords.length];
        long[] nOccurrencesCWI = new long[searchWords.length];

        // A scoreable three-word phrase gets weight 3; a term that isn't scoreable gets 0.
        if(t.fIsScoreable)
            scoreWeight = searchWords.length;
        else
            scoreWeight = 0;

        for(int i=0;i<io.numberOfSubIndexes;i++) {
            subIndexIterators[i] = new SubIndexPostingIterator(searchWords,dist,indexOfSecondPhraseIfProx,regions,io.subIndexes[i],nObjectsCWI,nOccurrencesCWI,iMaxInternalObjectID,t,startTime,iii);
        }
        //the sub-iterators filled nObjectsCWI and nOccurrencesCWI, so now pass them to the Term
        if(t.fScoreUsingCWI)
            t.addCWIFromContent(iMaxInternalObjectID,nObjectsCWI,nOccurrencesCWI);
        // The IDF is read after the optional CWI update, so it reflects whatever that call set on
        // the term.
        fIteratorIDF = t.fIDF;
    }


    public boolean hasCurrent() {
        // Once currentIndex equals the subindex count, every sub-iterator is exhausted; the
        // getters below index subIndexIterators[currentIndex], so callers must check hasCurrent
        // first.
        if(currentIndex == io.numberOfSubIndexes)
            return false;
        return subIndexIterators[currentIndex].hasCurrent();
    }

    public void reset() {
        for(int i=0;i<io.numberOfSubIndexes;i++)
            subIndexIterators[i].reset();
        currentIndex = 0;
    }

    public boolean next() {
        while(currentIndex < io.numberOfSubIndexes) {
            if(subIndexIterators[currentIndex].next()) {
                return true;
            }
            ++currentIndex;
        }
        return false;
    }

    public boolean skipToID(int id) {
        //use this opportunity to catch up the currentIndex
        while(currentIndex + 1 < io.numberOfSubIndexes &&
              id > io.subIndexes[currentIndex + 1].sici.baseOffset)
            ++currentIndex;
        while(currentIndex < io.numberOfSubIndexes) {
            if(subIndexIterators[currentIndex].skipToID(id))
                return true;
            ++currentIndex;
        }
        return false;
    }

    public int getCurrentID() {
        return subIndexIterators[currentIndex].getCurrentID();
    }

    public float getCurrentScore() {
        return subIndexIterators[currentIndex].getCurrentScore();
    }
    public float getFieldScorePreIDF() {
        return subIndexIterators[currentIndex].getFieldScorePreIDF();
    }

    public int getScoreWeight() {
        return scoreWeight;
    }

    public float getIteratorIDF() {
        return fIteratorIDF;
    }

    public void done() {
        for(int i=0;i<io.numberOfSubIndexes;i++)
            subIndexIterators[i].done();
    }

    public void dumpTree(StringBuffer sb) {
        super.dumpTree(sb);
        sb.append("(");
        // The first word is written unconditionally and each later word gets a leading space,
        // giving, for example, "(a b c)".
        for(int i=0;;) {
            sb.append(UTF8.convertNullTerminated(searchWords[i]));
            if(++i < searchWords.length)
                sb.append(" ");
            else
                break;
        }
        sb.append(")");
    }
}
