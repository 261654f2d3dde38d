/*
 * Merges the words of two word sources, core and other, into one ascending word stream, and
 * exposes a third source, region, as the region list. nextWord primes both word sources on its
 * first call and afterwards advances only the source last picked. setSmallest then chooses
 * whichever current word is lower, and every word and posting getter delegates to that choice.
 * Region calls read region on its own, and each region offset is built from a pair of its
 * postings.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.index.DeleteMask;
import com.weldero.util.UTF8String;

public class MergeSubIndexIterator implements SubIndexIterator
{

    private SubIndexCommonInfo sici;
    private OtherCoreOrRegion core;
    private OtherCoreOrRegion other;
    private OtherCoreOrRegion region;

    /**
     * Source whose current word is the lowest; it stays null until the first nextWord, so the word
     * and posting getters need that call first.
     */
    private OtherCoreOrRegion smallest;

    /**
     * Filled by nextRegionOffset from the last pair of region postings, and returned unchanged
     * until the next successful call.
     */
    private long regionIdDelta;
    private long regionOffsetStart;
    private long regionOffsetEnd;

    private boolean bFirstTime;

    public MergeSubIndexIterator( SubIndexCommonInfo sici )
    {
        this.sici = sici;
        sici.readfromMapFile();
        core = new OtherCoreOrRegion( sici, "core", false );
        other = new OtherCoreOrRegion( sici, "other", false );
        region = new OtherCoreOrRegion( sici, "region", true );

        bFirstTime = true;
    }

    public void done()
    {
        core.done();
        other.done();
        region.done();
    }

    public long getBaseId()
    {

        return sici.baseOffset;
    }

    public long getNextBaseId()
    {
        return sici.nextBaseOffset;
    }

    public boolean nextWord()
    {
        if( bFirstTime )
        {
            bFirstTime = false;
            // move both word sources to their first word
            core.nextWord();
            other.nextWord();
            return setSmallest();
        }
        else
        {
            // Only the source just consumed moves on; the other keeps its current word for the
            // next comparison.
            smallest.nextWord();
            return setSmallest();
        }
    }

    public boolean nextPosting()
    {
        return smallest.nextPosting();
    }

    public byte[] getCurrentWord()
    {
        return smallest.getCurrentWord();
    }

    public int getCurrentWordLength()
    {
        return smallest.getCurrentWordLength();
    }

    public void skipCurrentWord( String reason )
    {
        while( nextPosting() );
    }

    public long getCurrentIdDelta()
    {
        return smallest.getCurrentIdDelta();
    }

    public long getCurrentOffset()
    {
        return smallest.getCurrentOffset();
    }

    public boolean nextRegion()
    {
        return region.nextWord();
    }

    public byte[] getCurrentRegionName()
    {
        return region.getCurrentWord();
    }

    public int getCurrentRegionNameLength()
    {
        return region.getCurrentWordLength();
    }

    public void skipCurrentRegion( String reason )
    {
        while( nextRegionOffset() );
    }

    public boolean nextRegionOffset()
    {
        // Each region offset takes two postings: the first gives the id delta and the start
        // offset, the second gives the end offset.
        if( region.nextPosting() )
        {
            regionIdDelta = region.getCurrentIdDelta();
            regionOffsetStart = region.getCurrentOffset();
            region.nextPosting();
            regionOffsetEnd = region.getCurrentOffset();
            return true;
        }
        else
        {
            return false;
        }
    }

    public long getCurrentRegionIdDelta()
    {
        return regionIdDelta;
    }

    public long getCurrentRegionOffsetStart()
    {
        return regionOffsetStart;
    }

    public long getCurrentRegionOffsetEnd()
    {
        return regionOffsetEnd;
    }

    public DeleteMask getDeleteMask()
    {
        return null;
    }

    private boolean setSmallest()
    {
        if( core.hasCurrentWord() && other.hasCurrentWord() )
        {
            // Ties go to other: with core and other both at "cat", other is picked first, and
            // after it advances, core's "cat" comes next, so a shared word is returned once per
            // source.
            if( UTF8String.compare( core.getCurrentWord(), other.getCurrentWord() ) < 0 )
            {
                smallest = core;
            }
            else
            {
                smallest = other;
            }
            return true;
        }
        else if( core.hasCurrentWord() )
        {
            smallest = core;
            return true;
        }
        else if( other.hasCurrentWord() )
        {
            smallest = other;
            return true;
        }
        // Reached only when both word sources are exhausted.
        return false;
    }

    
}
