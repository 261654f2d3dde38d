/*
 * Runs a k-way merge over an array of sub-index iterators, presenting their words and then their
 * regions as one sorted stream whose ids are rebased to a common base. Each iterator sits in at
 * most one of two ordered sets at a time: the word set while it still has words, then the region
 * set. nextWord and nextRegion pop the lowest entry, and nextPosting and nextRegionOffset drain
 * that iterator, push it back with its next entry and hand over to the next iterator holding the
 * same name. A caller must therefore drain each word's postings, or skip the word, before asking
 * for the next word, since only the draining calls return the iterator to a set.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.index.DeleteMask;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.UTF8String;

import java.util.Comparator;
import java.util.TreeSet;

/** iterates over subindexiterators
    to use in
    mergeindexer**/

public class MergeSubIndexIteratorIterator implements SubIndexIterator
{
    /**
     * Ordered sets used as heaps: first() is the lowest pair of word and index number.
     */
    private TreeSet tsWords;
    private TreeSet tsRegions;
    private SubIndexIterator[] sIIArray;
    /**
     * Per-iterator flags, cleared once that iterator has no more words or regions, so
     * addHeapElement stops asking it for them.
     */
    private boolean[] bsIIWords;
    private boolean[] bsIIRegions;
    private SubIndexIterator currentsii;
    private int currentIndexNumber;
    private long baseId;
    private boolean bDone;

    /**
     * Heap entry pairing an iterator with its current word or region name. The name is copied into
     * its own buffer of the input's length, so the key stays fixed whatever the iterator later
     * does to its buffer.
     */
    public class HeapElement
    {
        public byte[] word;
        public int indexNumber;
        public SubIndexIterator sii;

        public HeapElement( byte[] inWord, int indexNumber, SubIndexIterator sii )
        {
            word = new byte[inWord.length];
            UTF8String.nullTermCopy( word, inWord );
            this.indexNumber = indexNumber;
            this.sii = sii;
        }
    }

    public class MergeComparator implements  Comparator
    {
        public int compare( Object o1, Object o2 )
        {
            // order by word, then by index number
            int comparison = UTF8String.compare(
                    ((HeapElement)o1).word, ((HeapElement)o2).word);
            if( comparison < 0 || comparison > 0) return comparison;
            // The index-number tie-break keeps entries from different iterators with the same word
            // distinct; TreeSet treats a compare result of 0 as a duplicate and would drop one.
            if ( ((HeapElement)o1).indexNumber
                    > ((HeapElement)o2).indexNumber )
                return 1;
            if ( ((HeapElement)o1).indexNumber
                    < ((HeapElement)o2).indexNumber )
                return -1;
            return 0;
        }
    }

    public MergeSubIndexIteratorIterator( IniSection indexMakerSection, Ini ini, SubIndexIterator[] sIIArray )
    {
        tsWords = new TreeSet( new MergeComparator() );
        tsRegions = new TreeSet( new MergeComparator() );
        this.sIIArray = sIIArray;
        bDone = false;
        bsIIWords = new boolean[sIIArray.length];
        bsIIRegions = new boolean[sIIArray.length];

        // init global resource cache
        ResourceCache.initGlobalResourceCache( indexMakerSection );

        calculateNewBaseId();
        // prefill both heaps
        for ( int i = 0; i < sIIArray.length; i++ )
        {
            bsIIWords[i] = true;
            bsIIRegions[i] = true;
            // Places iterator i into the word set, or into the region set if it has no words, or
            // into neither.
            addHeapElement( sIIArray[i], i);
        }
    }

    public boolean nextWord()
    {
        // An empty word set means every iterator has moved on to its regions or run out.
        if( tsWords.size() == 0 )
        {
            return false;
        }
        else
        {
            // The popped iterator stays out of both sets until nextPosting or skipCurrentWord
            // drains it and re-adds it.
            HeapElement he = (HeapElement)tsWords.first();
            removeWordHeapElement( he );
            currentsii = he.sii;
            currentIndexNumber = he.indexNumber;
            return true;
        }
    }

    public byte[] getCurrentWord()
    {
        return currentsii.getCurrentWord();
    }

    public int getCurrentWordLength()
    {
        return currentsii.getCurrentWordLength();
    }

    public void skipCurrentWord( String reason )
    {
        String currentWord = getWordAsString( getCurrentWord() );
        Log.log.write( "Skipping word during merge " + currentWord + " " + reason , 5 );
        while( nextPosting());
    }

    private String getWordAsString( byte [] word )
    {
        StringBuffer buff = new StringBuffer();
        for( int i = 0; i < word.length && word[i] != 0; i++ )
        {
            // Appends each byte's signed decimal value rather than a character, so the bytes 97
            // and 98 give "97,98,".
            buff.append( word[i] );
            buff.append( "," );
        }
        return buff.toString();
    }

    // when the current iterator runs out of postings, continue with the
    // next iterator holding the same word, if any
    public boolean nextPosting() {
        if( currentsii.nextPosting() )
        {
            return true;
        }
        else if (tsWords.size() == 0)
        {
            // only was our last word
            addHeapElement( currentsii, currentIndexNumber );
            return false;
        }
        else
        {
            HeapElement he = (HeapElement)tsWords.first();
            // The comparison must come before addHeapElement, which advances currentsii and so
            // changes its current word. Example: iterators 0 and 2 both hold "cat"; when 0 runs
            // dry, it is pushed back with its next word, 2's entry is taken and its first posting
            // is returned, so the postings of "cat" continue without a new nextWord.
            if( UTF8String.compare( currentsii.getCurrentWord(), he.word ) == 0 )
            {
                // prefill this word
                addHeapElement( currentsii, currentIndexNumber );
                removeWordHeapElement( he );
                currentsii = he.sii;
                currentIndexNumber = he.indexNumber;
                // go to first posting
                return currentsii.nextPosting();
            }
            else
            {
                // The next heap word differs, so this word is finished; this iterator goes back
                // with its next word.
                addHeapElement( currentsii, currentIndexNumber );
                return false;
            }

        }
    }


    /**
     * Ids are rebased: a sub-iterator base of 1000, a delta of 5 and a merged base of 800 give
     * 1000 + 5 - 800 = 205.
     */
    public long getCurrentIdDelta()
    {
        // translate to delta relative to the merged base id
        return currentsii.getBaseId() + currentsii.getCurrentIdDelta() - baseId ;
    }

    public long getCurrentOffset()
    {
        return currentsii.getCurrentOffset();
    }


    public boolean nextRegion()
    {
        if( tsRegions.size() == 0 )
        {
            return false;
        }
        else
        {
            HeapElement he = (HeapElement)tsRegions.first();
            tsRegions.remove( he );
            currentsii = he.sii;
            currentIndexNumber = he.indexNumber;
            return true;
        }
    }

    public byte[] getCurrentRegionName()
    {
        return currentsii.getCurrentRegionName();
    }

    public int getCurrentRegionNameLength()
    {
        return currentsii.getCurrentRegionNameLength();
    }

    public void skipCurrentRegion( String reason )
    {
        String currentRegion = getWordAsString( getCurrentRegionName()  );
        Log.log.write( "Skipping word during merge " + currentRegion + " " + reason , 5 );
        while( nextRegionOffset() );
    }

    /**
     * Same hand-over as nextPosting, applied to region names and the region set.
     */
    public boolean nextRegionOffset() {
        if( currentsii.nextRegionOffset() )
        {
            return true;
        }
        else if (tsRegions.size() == 0)
        {
            // only was our last word
            addHeapElement( currentsii, currentIndexNumber );
            return false;
        }
        else
        {
            HeapElement he = (HeapElement)tsRegions.first();
            if (UTF8String.compare(currentsii.getCurrentRegionName(), he.word) == 0) {
                // prefill this word
                addHeapElement( currentsii, currentIndexNumber );
                tsRegions.remove( he );
                currentsii = he.sii;
                currentIndexNumber = he.indexNumber;
                return currentsii.nextRegionOffset();
            }
            else
            {
                addHeapElement( currentsii, currentIndexNumber );
                return false;
            }

        }
    }

    public long getCurrentRegionIdDelta()
    {
        return currentsii.getBaseId() + currentsii.getCurrentRegionIdDelta() - baseId;
    }

    public long getCurrentRegionOffsetStart()
    {
        return currentsii.getCurrentRegionOffsetStart();
    }

    public long getCurrentRegionOffsetEnd()
    {
        return currentsii.getCurrentRegionOffsetEnd();
    }

    public void done()
    {
        // Guarded so that a second done does not call done on the sub-iterators again.
        if( !bDone )
        {
            for ( int i = 0; i < sIIArray.length; i++ )
            {
                sIIArray[i].done();
            }
        }
        bDone = true;
    }


    public long getBaseId()
    {
        return baseId;
    }

    public DeleteMask getDeleteMask()
    {
        return null;
    }

    /**
     * The merged base is the lowest getNextBaseId among the iterators; with an empty array it
     * stays Long.MAX_VALUE.
     */
    private void calculateNewBaseId()
    {
        baseId = Long.MAX_VALUE;
        for ( int i = 0; i < sIIArray.length; i++ )
        {
            if ( sIIArray[i].getNextBaseId() < baseId)
            {
                baseId = sIIArray[i].getNextBaseId();
            }
        }
    }

    // advances the iterator to its next word and pushes it onto the word heap;
    // once its words are exhausted, its regions are pushed onto the region heap

    private void addHeapElement( SubIndexIterator sii, int indexNumber )
    {
        // The word flag is tested first, so an iterator that has run out of words is never asked
        // for nextWord again.
        if( bsIIWords[indexNumber] && sii.nextWord() )
        {
            // store to heap the first word of this iterator, paired
            // with the iterator
            HeapElement he = new HeapElement( sii.getCurrentWord(), indexNumber, sii );
            tsWords.add( he );
            return;
        }
        bsIIWords[indexNumber] = false;
        // Only after its words are exhausted does an iterator move on to regions; once both are
        // gone, it is left out of both sets for good.
        if( bsIIRegions[indexNumber] && sii.nextRegion() )
        {
            HeapElement he = new HeapElement( sii.getCurrentRegionName(), indexNumber, sii );
            tsRegions.add( he );
            return;
        }
        bsIIRegions[indexNumber] = false;
    }

    private void removeWordHeapElement( HeapElement he )
    {
        tsWords.remove( he );
    }

    public long getNextBaseId()
    {
        return baseId;
    }
}
