/*
 * Writes a word's object-level postings, one word at a time: each object ID with the number of
 * offsets OffsetFile gathered for it, in delta-encoded blocks of up to objectSkip entries. A skip
 * list is written alongside. Each entry gives, for the block after a full one, its first ID and
 * its start positions in the object and offset streams, as deltas. Calls run startWord, then
 * openObjId, the OffsetFile adds and closeObjId for each ID, then endWord. Smallest and largest
 * IDs are tracked across all words, and done() closes both streams and reports their checksums and
 * sizes.
 */
package com.weldero.search.index.content.subindex;

public class ObjectFile 
{
    private long numberOfSkipEntries;
    private long prevSkipId;
    private long prevSkipObjFileOff;
    private long prevSkipOffFileOff;
    private int objectSkip;
    private int numberOfObjIds;
    private long[] objIds;
    private long [] offsetCounts;

    private OffsetFile off;
    private SearchStreamWriter obj;
    private SearchStreamWriter skip;
    private boolean bWriteSkipList;
    private boolean bObjectUseNyble;
    private boolean bObjectUseRLE;

    private long smallestObjectId;
    private long largestObjectId;

    public ObjectFile(String prefix,OffsetFile off,SubIndexCommonInfo sici)
    {
        this.obj = new SearchStreamWriter(prefix+"obj.dat",0);
        this.skip = new SearchStreamWriter(prefix+"skip.idx",0);
        initObject(obj,skip,off,sici.objectSkip,sici.bObjectUseNyble,sici.bObjectUseRLE);
    }

    public ObjectFile(SearchStreamWriter obj,SearchStreamWriter skip,OffsetFile off,
            int objectSkip,boolean bObjectUseNyble,boolean bObjectUseRLE)
    {
        initObject(obj,skip,off,objectSkip,bObjectUseNyble,bObjectUseRLE);
    }

    private void initObject(SearchStreamWriter obj,SearchStreamWriter skip,OffsetFile off,
            int objectSkip,boolean bObjectUseNyble,boolean bObjectUseRLE)
    {
        this.obj = obj;
        this.skip= skip;
        this.off=off;
        this.objectSkip=objectSkip;
        this.bObjectUseNyble=bObjectUseNyble;
        this.bObjectUseRLE=bObjectUseRLE;
        smallestObjectId = Long.MAX_VALUE;
        largestObjectId = 0;
        // Slot 0 of both buffers is never written and stays zero, so writeIds stores each block's
        // first ID as its absolute value.
        objIds=new long[objectSkip+1];
        offsetCounts=new long[objectSkip+1];
    }

    /**
     *  startWord must be called before any other methods.
     */
    public void startWord()
    {
        // Skip-list deltas restart from zero for each word.
        numberOfObjIds   = 0;
        numberOfSkipEntries=0;
        prevSkipId=0;
        prevSkipObjFileOff=0;
        prevSkipOffFileOff=0;
        bWriteSkipList=false;
    }

    // openObjId must be called for the first position of each id
    public void openObjId(long id)
    {
        numberOfObjIds++;
        // IDs fill from slot 1. Right after a full block is flushed this is slot 1 of the new
        // block, and the skip entry is written now so it names this ID, the object position after
        // the flushed block and the offset stream's current position.
        objIds[numberOfObjIds]=id;

        if (bWriteSkipList)
            writeSkipList();
        if (id < smallestObjectId) smallestObjectId = id;
        if (id > largestObjectId) largestObjectId = id;
    }
    // closeObjId must be called after the *last* call to add() for each id
    public void closeObjId()
    {
        // The count is OffsetFile's tally of adds since its openObjId. A full buffer is written at
        // once, and its skip entry waits for the next openObjId; if none follows, startWord clears
        // the flag.
        offsetCounts[numberOfObjIds]=off.getTotalOffsets();
        if (numberOfObjIds == objectSkip)
        {
            writeIds(numberOfObjIds, objIds, offsetCounts,bObjectUseNyble,bObjectUseRLE,obj);
            numberOfObjIds=0;
            bWriteSkipList=true;
        }
    }

    // endWord must be called after the last openObjId/closeObjId for each word
    public void endWord()
    {
        // Flushes the partial last block; an empty buffer writes no entries and only aligns.
        writeIds(numberOfObjIds, objIds, offsetCounts,bObjectUseNyble,bObjectUseRLE,obj);
        numberOfObjIds=0;
    }

    public void done(SubIndexCommonInfo.Cor c)
    {

        obj.done();
        skip.done();
        // Null c skips the reporting.
        if (c != null) {
            c.objCheckSum = obj.getCheckSum();
            c.objFileSize = obj.currentPos();

            c.skipCheckSum = skip.getCheckSum();
            c.skipFileSize = skip.currentPos();
        }
    }

    /**
     * Writes entries 1..numberOfObjIds as (ID delta, offset count). When a delta of 1 follows
     * another delta of 1, the rest of the run is collapsed into its length plus just the offset
     * counts of those IDs. For 5,6,7,8,9 that gives 5,1,1, run 2, then the counts for 8 and 9, and
     * i jumps to the run's end. prevObjId starts at -1 so the first entry never opens a run.
     */
    public static void writeIds(int numberOfObjIds, 
                                long[] objIds, 
                                long[] offsetCounts,
                                boolean bUseNyble,
                                boolean bUseRle,
                                SearchStreamWriter obj)
    {
        // the first entry is an (temporarily) empty place holder
        long prevObjId = -1;
        for(int i=1;i<=numberOfObjIds;i++)
        {
            long objId =objIds[i]-objIds[i-1];
            obj.writeCompressed(objId,bUseNyble);
            obj.writeCompressed(offsetCounts[i],bUseNyble);
            // run of consecutive ids: write the run length, then the offset counts
            if (bUseRle && (objId==1)&&(prevObjId == 1))
            {
                int j=i;
                int count=0;
                while ((++j<=numberOfObjIds)&&objIds[j]-objIds[j-1]==1)
                    count++;
                obj.writeCompressed(count,bUseNyble);
                // write out the offset counts of each of the id's in the run
                j = i + 1;
                while (j<=i+count)
                {
                    obj.writeCompressed(offsetCounts[j++],bUseNyble);
                }
                i = j-1;
            }
            prevObjId = objId;
        }

        numberOfObjIds = 0;
        obj.align();
    }

    private void writeSkipList()
    {
        // Each value is a delta from this word's previous skip entry, or from zero for its first
        // one.
        writeSkipValues(skip,
                        objIds[numberOfObjIds]-prevSkipId,
                        obj.currentPos()-prevSkipObjFileOff,
                        off.getCurrentPosition()-prevSkipOffFileOff);
        prevSkipId=objIds[numberOfObjIds];
        prevSkipObjFileOff=obj.currentPos();
        prevSkipOffFileOff=off.getCurrentPosition();
        numberOfSkipEntries++;
        bWriteSkipList=false;
    }

    public static void writeSkipValues(SearchStreamWriter skip, 
                                       long deltaObjId,
                                       long deltaObjFilePosition,
                                       long deltaOffsetFilePosition)
    {
        // The order is ID, object position, offset position; readers must decode in the same
        // order.
        skip.writeByteCompressed(deltaObjId);
        skip.writeByteCompressed(deltaObjFilePosition);
        skip.writeByteCompressed(deltaOffsetFilePosition);
    }

    public long getCurrentPositionObj()
    {
        return obj.currentPos();
    }

    public long getCurrentPositionSkip()
    {
        return skip.currentPos();
    }

    public long getNumberOfSkipEntries()
    {
        return numberOfSkipEntries;
    }

    /**
     * These span every word since construction, as startWord does not reset them; the smallest
     * stays Long.MAX_VALUE until an ID is opened.
     */
    public long getSmallestObjId() {return smallestObjectId; }
    public long getLargestObjId() { return largestObjectId; }

}
