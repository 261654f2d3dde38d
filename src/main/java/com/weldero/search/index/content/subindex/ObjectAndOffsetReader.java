/*
 * Walks one word's postings. These are the object IDs that contain the word, each with an offset
 * count, plus, in phrase search, the offsets or region start/end pairs inside each object. Both
 * streams are decoded a block at a time into the objIds/offsetCounts and offsets buffers. Slot 0
 * of each buffer is never written and stays zero, so the first delta of every block is taken from
 * zero. next() and nextOffset() step through a buffer and refill it when it runs out. skipToID()
 * and skipToOffset() use skip entries to seek past whole blocks, then step; both move forward
 * only. Moving to a new ID first passes any unread offsets of the previous one, so the offset
 * stream stays in step with the object stream.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;

public class ObjectAndOffsetReader extends ObjectIterator.UnaryBase 
{
    /**
     * objectSearchReader holds the ID/count blocks and offsetSearchReader the offset blocks with
     * their inline skip entries; reset() allows skipReader to be null.
     */
    private SearchReader objectSearchReader;
    private SearchReader offsetSearchReader;
    private SkipReader skipReader;

    private boolean bPhraseSearch;
    private boolean bRegionPostings;

    /**
     * Filled entries are 1..lastObjectId-1; currentObjectId 0 means no block is loaded, either at
     * the start or after a skip seek.
     */
    private long[] objIds;
    private long [] offsetCounts;
    private int currentObjectId;
    private int lastObjectId;
    private int lastSkipObjectId;
    private long endOfObjectPos;
    private boolean bHasCurrent;

    private long [] offsets;
    private int currentOffset;
    private int lastOffset;
    private int lastSkipOffset;
    /**
     * Count of values of the current ID not yet decoded into the offsets buffer.
     */
    private long numberOfOffsetsRemaining;

    /**
     * Skip entry of the offset block after the current one: nextSkipPos is its file position, 0
     * when no block follows, and nextSkipOffset is its first offset, summed from per-block deltas.
     */
    private long nextSkipPos;
    private long nextSkipOffset;
    private boolean bOffsetHasCurrent;

    private int objectSkip;
    private int offsetSkip;
    private boolean bObjectUseNyble;
    private boolean bObjectUseRLE;
    private boolean bOffsetUseNyble;
    private boolean bOffsetUseRLE;

    /**
     * bReadSkip is set once the skip entry in front of the next offset block has been consumed, so
     * nextOffset must not read it again.
     */
    private boolean bReadSkip;
    private boolean bReadObjectSkips;

    public ObjectAndOffsetReader(SearchReader objectSearchReader, SearchReader offsetSearchReader, SkipReader skipReader,
            long endOfObjectPos, boolean bPhraseSearch,boolean bRegionPostings,
            int objectSkip, int offsetSkip, boolean bObjectUseNyble, boolean bObjectUseRLE,boolean bOffsetUseNyble,
            boolean bOffsetUseRLE)
    {
        this.objectSearchReader=objectSearchReader;
        this.offsetSearchReader=offsetSearchReader;
        this.skipReader=skipReader;
        this.endOfObjectPos=endOfObjectPos;
        this.bPhraseSearch=bPhraseSearch;
        this.bRegionPostings=bRegionPostings;
        this.objectSkip=objectSkip;
        this.offsetSkip=offsetSkip;
        this.bObjectUseNyble=bObjectUseNyble;
        this.bObjectUseRLE=bObjectUseRLE;
        this.bOffsetUseNyble=bOffsetUseNyble;
        this.bOffsetUseRLE=bOffsetUseRLE;
        resetVars();
    }

    public void reset()
    {
        resetVars();
        objectSearchReader.reset();
        if (bPhraseSearch)
            offsetSearchReader.reset();
        if (skipReader!=null)
            skipReader.reset();
    }

    private void resetVars()
    {
        objIds=new long[objectSkip+1];
        offsetCounts=new long[objectSkip+1];
        offsets = new long[offsetSkip+1];
        currentObjectId=0;
        lastObjectId=0;
        // MIN_VALUE lets the first skip request pass the backwards check whatever its value.
        lastSkipObjectId=Integer.MIN_VALUE;
        currentOffset=0;
        lastOffset=0;
        nextSkipPos=0;
        lastSkipOffset=Integer.MIN_VALUE;
        numberOfOffsetsRemaining=0;
        bHasCurrent=false;
        // Phrase search always consults the object skip list; otherwise skipToID switches it on
        // only once a jump of more than one ID is asked for.
        if (bPhraseSearch)
            bReadObjectSkips=true;
        else 
            bReadObjectSkips=false;
        bOffsetHasCurrent=false;
    }

    public boolean hasCurrent() { return bHasCurrent;}
    public int getCurrentID() { return  (int) objIds[currentObjectId];}
    public long getOffsetCount() { return  offsetCounts[currentObjectId];}
    public long getOffset() {return offsets[currentOffset];}

    public void done(){}

    public boolean next()
    {
        // Still inside the loaded block, so just advance; slot 0 or the block's last slot forces a
        // block read instead.
        if (currentObjectId>0  && currentObjectId<lastObjectId-1)
        {
            bHasCurrent=true;
            currentObjectId++;
            offsetNextID();
            return true;
        }
        currentObjectId=1;
        lastObjectId=readNextBlockFromObjectFile(objIds, offsetCounts,objectSkip,
                objectSearchReader,endOfObjectPos,bObjectUseNyble,bObjectUseRLE);
        // lastObjectId is one past the last filled slot, so 1 means the object stream was already
        // at endOfObjectPos.
        if (lastObjectId!=1)
        {
            bHasCurrent=true;
            offsetNextID();
            return true;
        }
        bHasCurrent=false;
        return false;
    }

    public boolean skipToID(int id)
    {
        if (id<lastSkipObjectId)
            throw new SearchRuntimeException("Can't skip backwards in objectId, lastSkipObjectId="+lastSkipObjectId+" id="+id);
        lastSkipObjectId=id;
        // Already at or past id: the first ID >= id is the current one, so nothing moves.
        if (bHasCurrent && objIds[currentObjectId]>=id)
            return true;
        if (!bReadObjectSkips && bHasCurrent && id-objIds[currentObjectId]>1)
            bReadObjectSkips=true;
        // When a skip entry lies between the current ID and id, both streams are repositioned to
        // it; zeroing the indices and the remaining count makes next() load a fresh block there
        // instead of reading stale buffer entries.
        if (bReadObjectSkips && 
            skipReader.skipExistsForId(objIds[currentObjectId],id))
        {
            currentObjectId=0;
            currentOffset=0;
            numberOfOffsetsRemaining=0;
            objectSearchReader.seek(skipReader.getObjFileOff());
            if (bPhraseSearch)
                offsetSearchReader.seek(skipReader.getOffFileOff());
        }
        while ((bHasCurrent = next())&& objIds[currentObjectId]<id);
        return bHasCurrent;
    }


    /**
     * In phrase mode the previous ID's undecoded offsets are skipped first, so the offset stream
     * is positioned at this ID's offsets. Then the per-ID offset state is cleared and this ID's
     * count is loaded.
     */
    private void offsetNextID()
    {
        if (bPhraseSearch)
        {
            if (numberOfOffsetsRemaining>0)
                skipToOffset(Long.MAX_VALUE);
            currentOffset=0;
            nextSkipOffset=0;
            lastSkipOffset=Integer.MIN_VALUE;
            bOffsetHasCurrent=false;
            bReadSkip=false;
            numberOfOffsetsRemaining=offsetCounts[currentObjectId];
        }
    }


    public boolean nextOffset()
    {
        if (currentOffset>0 && currentOffset<lastOffset-1)
        {
            bOffsetHasCurrent=true;
            return (++currentOffset>0);
        }
        if (numberOfOffsetsRemaining==0)
            return false;
        // Every offset block that another block follows is preceded by a skip entry, which must be
        // consumed before the block unless skipToOffset already read it.
        if (!bReadSkip)
            peekAtCurrentOffsetSkip();
        bReadSkip=false;
        currentOffset=1;
        lastOffset=readNextBlockFromOffsetFile(offsets,offsetSkip,
                offsetSearchReader,numberOfOffsetsRemaining,bOffsetUseNyble,bOffsetUseRLE,bRegionPostings);
        // Subtracts the lastOffset-1 values just decoded. With offsetSkip 4 and 10 offsets, the
        // count goes 10, 6, 2, 0 over three blocks, and skip entries are read before only the
        // first two.
        numberOfOffsetsRemaining-=lastOffset-1;
        return (bOffsetHasCurrent=(lastOffset!=1));
    }

    /**
     * Linear variant that never uses skip entries.
     */
    public boolean skipToOffsetOLD(long offset)
    {
        if (bOffsetHasCurrent && offset<=offsets[currentOffset])
            return true;
        while ((bOffsetHasCurrent = nextOffset()) && offsets[currentOffset]<offset);
        return bOffsetHasCurrent;
    }

    public boolean skipToOffset(long offset)
    {
        if (offset<lastSkipOffset)
            throw new SearchRuntimeException("Can't skip backwards in offsets, lastSkipOffset="+lastSkipOffset+" offset="+offset);
        lastSkipOffset=(int)offset;
        if (bOffsetHasCurrent && offset<=offsets[currentOffset])
            return true;
        // Nothing decoded yet for this ID, so the skip entry in front of its first block is read
        // here.
        if (!bOffsetHasCurrent)
            peekAtCurrentOffsetSkip();
        boolean bFirstTime=true;
        // Hops over whole blocks while the target is at or beyond the next block's first offset.
        // The first hop after a decoded block passes only that block's rest, whose count
        // nextOffset already subtracted; every other hop passes an undecoded block of offsetSkip
        // values.
        while (offset >= nextSkipOffset &&
                nextSkipPos!=0 )
        {
            offsetSearchReader.seek(nextSkipPos);
            if (!bOffsetHasCurrent || !bFirstTime)
                numberOfOffsetsRemaining -= offsetSkip;
            bFirstTime=false;
            currentOffset=0;
            peekAtCurrentOffsetSkip();
        }
        while ((bOffsetHasCurrent = nextOffset())&& offsets[currentOffset]<offset);
        return bOffsetHasCurrent;
    }

    private void peekAtCurrentOffsetSkip()
    {
        // A skip entry exists only when more than offsetSkip values remain, that is, when another
        // block follows. It holds that block's first-offset delta and this block's byte length,
        // and adding the position after the read turns the length into an absolute seek target.
        if (numberOfOffsetsRemaining<=offsetSkip)
        {
            nextSkipPos=0;
            nextSkipOffset=0;
        }
        else
        {
            bReadSkip=true;
            nextSkipOffset+=offsetSearchReader.readByteCompressed();
            nextSkipPos=offsetSearchReader.readByteCompressed()+offsetSearchReader.getPosition();
        }
    }

    /**
     * Decodes up to objectSkip (ID delta, offset count) entries and stops early at endOfObjectPos.
     * After two deltas of 1 in a row, a run length follows, then one count per further consecutive
     * ID: IDs 5,6,7,8,9 arrive as deltas 5,1,1 and run 2. Returns one past the last filled slot.
     */
    public static int readNextBlockFromObjectFile(
        long[] objIds,long[] offsetCounts,
        int objectSkip, 
        SearchReader sr,long endOfObjectPos,
        boolean bUseNyble,boolean bUseRLE)
    {
        int lastObjectId = 1;
        long prevDelta = 0;
        while ((lastObjectId<=objectSkip)&&(sr.getPosition()<endOfObjectPos))
        {
            long currentDelta = sr.readCompressed(bUseNyble);
            objIds[lastObjectId]=currentDelta+objIds[lastObjectId-1];
            offsetCounts[lastObjectId]=sr.readCompressed(bUseNyble);
            if (bUseRLE && (currentDelta==1) && (prevDelta == 1))
            {
                for (long count=sr.readCompressed(bUseNyble);count>0;count--)
                {
                    ++lastObjectId;
                    objIds[lastObjectId]=objIds[lastObjectId-1]+1;
                    offsetCounts[lastObjectId]=sr.readCompressed(bUseNyble);
                }
            }
            prevDelta = currentDelta;
            lastObjectId++;
        }
        // Blocks end on an alignment boundary, as ObjectFile.writeIds writes them, so positions
        // recorded in the skip list land on block starts.
        sr.align();
        return lastObjectId;
    }

    /**
     * Uses the same delta and run scheme for plain offsets, without per-entry counts;
     * numberOfOffsetsToRead keeps a block from reading past this ID's last value.
     */
    public static int readNextBlockFromOffsetFile(
        long[] offsets,
        int offsetSkip, 
        SearchReader sr,long numberOfOffsetsToRead,
        boolean bUseNyble,boolean bUseRLE, boolean bRegionPostings)
    {
        int lastOffset = 1;
        long prevDelta = 0;

        if (!bRegionPostings)
        {
            while ((lastOffset<=offsetSkip)&&(lastOffset<=numberOfOffsetsToRead))
            {
                long currentDelta = sr.readCompressed(bUseNyble);
                offsets[lastOffset]=currentDelta+offsets[lastOffset-1];
                if (bUseRLE &&(currentDelta==1)&&(prevDelta==1))
                {
                    for (long count=sr.readCompressed(bUseNyble);count>0;count--)
                    {
                        ++lastOffset;
                        offsets[lastOffset]=offsets[lastOffset-1]+1;
                    }
                }
                prevDelta = currentDelta;
                lastOffset++;
            }
        }
        else
        {
            // regions are stored as pairs: start delta, then length
            while ((lastOffset<=offsetSkip)&&(lastOffset<=numberOfOffsetsToRead))
            {
                long currentDelta = sr.readCompressed(bUseNyble);
                // Each region start is a delta from the previous start two slots back, the first
                // one absolute, and the end is the start plus the stored length. Regions
                // (3,5),(8,9) are stored as 3,2,5,1, and lastOffset rises by 2 per region.
                if (lastOffset!=1)
                    offsets[lastOffset]=currentDelta+offsets[lastOffset-2];
                else
                    offsets[lastOffset]=currentDelta;
                offsets[lastOffset+1]=sr.readCompressed(bUseNyble)+offsets[lastOffset]; 
                prevDelta = currentDelta;
                lastOffset+=2;
            }
        }
        sr.align();
        return lastOffset;
    }

    /**
     * No scoring here; every posting gets -1.
     */
    public float getCurrentScore(){return -1;}


}
