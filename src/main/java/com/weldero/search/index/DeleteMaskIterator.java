/*
 * Filters a sub-index iterator so callers never see postings or region offsets whose document id,
 * the base id plus the entry's delta, is marked deleted in the mask. nextWord and nextRegion look
 * ahead to the first surviving entry, skipping words or regions whose entries are all deleted, and
 * the following nextPosting or nextRegionOffset call reports that pre-read entry without
 * advancing. The other calls pass straight through to the wrapped iterator.
 */
package com.weldero.search.index;

import com.weldero.search.index.content.subindex.SubIndexIterator;

/**
 * This class wraps SubIndexIterator to skip any postings refering to deleted documents.
 */
public class DeleteMaskIterator
    implements SubIndexIterator
{
    private DeleteMask fDeleteMask;
    private SubIndexIterator fIter;
    private long fBaseId;
    private boolean fIsFirstPosting;
    private boolean fReturnFirstPosting;
    private long fFirstIdDelta;
    private boolean fIsFirstRegion;
    private long fFirstRegionIdDelta;

    public DeleteMaskIterator(DeleteMask deleteMask, SubIndexIterator iter)
    {
        this.fDeleteMask = deleteMask;
        this.fIter = iter;
        // The base id is read once here and used for every deletion check.
        this.fBaseId = fIter.getBaseId();
    }
    public long getBaseId() {return this.fIter.getBaseId();}
    public long getNextBaseId() {return this.fIter.getNextBaseId();}

    /**
     * With base 1000, deltas 3, 5 and 8 and ids 1003 and 1005 deleted, the word is kept with delta
     * 8 saved; the first nextPosting returns true for it and the next returns false.
     */
    public boolean nextWord()
    {
        this.fIsFirstPosting = true;
        this.fReturnFirstPosting = true;
        while ( this.fIter.nextWord() )
        {
            while ( this.fIter.nextPosting() )
            {
                this.fFirstIdDelta = this.fIter.getCurrentIdDelta();
                // The mask takes int ids, so the long sum is narrowed.
                if ( !this.fDeleteMask.isDeleted((int)(this.fBaseId+this.fFirstIdDelta)) )
                {
                    return true;
                }
            }
        }
        return false;
    }
    public byte[] getCurrentWord() { return this.fIter.getCurrentWord(); }
    public int getCurrentWordLength() { return this.fIter.getCurrentWordLength(); }
    public void skipCurrentWord(String reason) { this.fIter.skipCurrentWord(reason); }
    /**
     * The first call after nextWord only confirms the posting nextWord already reached; later
     * calls advance and skip deleted ids.
     */
    public boolean nextPosting() 
    { 
        if ( this.fIsFirstPosting )
        {
            this.fIsFirstPosting = false;
            return true;
        }
        // From the second posting on, getCurrentIdDelta reads the wrapped iterator instead of the
        // saved delta.
        if ( this.fReturnFirstPosting )
        {
            this.fReturnFirstPosting = false;
        }
        while ( this.fIter.nextPosting() )
        {
            if ( !this.fDeleteMask.isDeleted((int)(this.fIter.getCurrentIdDelta()+this.fBaseId)) )
            {
                return true;
            }
        }
        return false;
    }
    public long getCurrentIdDelta() 
    { 
        // The saved delta equals the wrapped iterator's own, since that iterator stays on the
        // pre-read posting.
        if ( this.fReturnFirstPosting )
        {
            return this.fFirstIdDelta;
        }
        return this.fIter.getCurrentIdDelta(); 
    }
    public long getCurrentOffset() { return this.fIter.getCurrentOffset(); }
    /**
     * Same look-ahead as nextWord over regions and their offsets; fIsFirstRegion makes the next
     * nextRegionOffset report the pre-read offset.
     */
    public boolean nextRegion() 
    { 
        this.fIsFirstRegion = true;
        while ( this.fIter.nextRegion() )
        {
            while ( this.fIter.nextRegionOffset() )
            {
                this.fFirstRegionIdDelta = this.fIter.getCurrentRegionIdDelta();
                if ( !this.fDeleteMask.isDeleted((int)(this.fBaseId+this.fFirstRegionIdDelta)) )
                {
                    return true;
                }
            }
        }
        return false;
    }
    public byte[] getCurrentRegionName() { return this.fIter.getCurrentRegionName(); }
    public int getCurrentRegionNameLength() { return this.fIter.getCurrentRegionNameLength(); }
    public boolean nextRegionOffset() 
    { 
        if ( this.fIsFirstRegion )
        {
            this.fIsFirstRegion = false;
            return true;
        }
        while ( this.fIter.nextRegionOffset() )
        {
            if ( !this.fDeleteMask.isDeleted((int)(this.fIter.getCurrentRegionIdDelta()+this.fBaseId)) )
            {
                return true;
            }
        }
        return false;
    }
    /**
     * The wrapped iterator stays on the current offset, so no saved value is needed.
     */
    public long getCurrentRegionIdDelta() { return this.fIter.getCurrentRegionIdDelta(); }
    public long getCurrentRegionOffsetStart() { return this.fIter.getCurrentRegionOffsetStart(); }
    public long getCurrentRegionOffsetEnd() { return this.fIter.getCurrentRegionOffsetEnd(); }
    public void skipCurrentRegion(String reason) { this.fIter.skipCurrentRegion(reason); }
    public void done() { this.fIter.done(); }

    public DeleteMask getDeleteMask()
    {
        return this.fDeleteMask;
    }
}
