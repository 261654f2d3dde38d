package com.weldero.search.index.content.subindex;

/**
 * Writes each id's offsets in blocks of offsetSkip values. Every block that has a successor is
 * preceded by a skip entry holding the next block's first offset and this block's byte length.
 */
public class OffsetFile {

    private long[] offsets;                    // offsets of word under considerations
    private int offsetsIndex;             // index of the last offset stored
    private long totalOffsets;              // Number of offsets associated with current object id
    private int offsetSkip;              // number of offsets per skip-list entry
    private long prevOffset;               // previous absolute offset written
    private boolean bOffsetUseNyble;
    private boolean bOffsetUseRLE;
    private boolean bRegionPostings;

    private SearchStreamWriter off;

   
    public OffsetFile(String prefix,SubIndexCommonInfo sici,boolean bRegionPostings)
    {
        off = new SearchStreamWriter(prefix+"off.dat",sici.offsetSkip);
        initObject(off,sici.offsetSkip,sici.bOffsetUseNyble,sici.bOffsetUseRLE,bRegionPostings);
    }

    public OffsetFile(SearchStreamWriter off,int offsetSkip,boolean bOffsetUseNyble,boolean bOffsetUseRLE)
    {
        initObject(off,offsetSkip,bOffsetUseNyble,bOffsetUseRLE,false);
    }

    private void initObject(SearchStreamWriter off,int offsetSkip,boolean bOffsetUseNyble,boolean bOffsetUseRLE,
        boolean bRegionPostings)
    {
        this.off = off;
        this.offsetSkip= offsetSkip;
        this.bOffsetUseNyble=bOffsetUseNyble;
        this.bOffsetUseRLE=bOffsetUseRLE;
        this.bRegionPostings=bRegionPostings;
        offsets = new long[offsetSkip+1];
    }

    /**
     *  startWord must be called before any other methods.
     */
    public void startWord()
    {
        totalOffsets=0;
        offsetsIndex=0;
    }

    // openObjId must be called for the first position of each id
    public void openObjId()
    {
        // prevOffset restarts for each id, matching the reader's reset of nextSkipOffset to 0 in
        // offsetNextID.
        prevOffset=0;
        offsetsIndex=0;
        totalOffsets=0;
    }

    // closeObjId must be called after the *last* call to add() for each id
    public void closeObjId()
    {
        if (offsetsIndex==0)
            return;
        processOffsets(false,0);
    }

    // add must be called for each offset for the current objectId
    public void add(long offset)
    {
        // A full buffer is flushed only once another offset arrives, so a skip entry is written
        // only when a further block follows, and it carries that offset.
        if (offsetsIndex == offsetSkip)
            processOffsets(true,offset);
        offsets[++offsetsIndex] = offset;
        totalOffsets++;
    }

    // endWord must be called after the last openObjId/closeObjId for each word
    public void endWord()
    {

        // nothing to do here
    }

    public void done(SubIndexCommonInfo.Cor c)
    {
        off.done();
        if (null != c) {
            c.offCheckSum = off.getCheckSum();
            c.offFileSize = off.currentPos();
        }
    }

    public long getCurrentPosition()
    {
        return off.currentPos();
    }

    public long getTotalOffsets() { return totalOffsets; }

    // writes the buffered offsets, preceded by a skip entry when bSkip is set
    private void processOffsets(boolean bSkip,long nextOffset)
    {
        // The block goes to the pre-write buffer first so its byte length is known; the skip entry
        // is written ahead of it and the buffer flushed after.
        processOffsets(offsets,offsetsIndex,off,bOffsetUseNyble,bOffsetUseRLE,bRegionPostings);
        offsetsIndex=0;
        if (bSkip)
        {
            off.writeByteCompressed(nextOffset - prevOffset);
            prevOffset = nextOffset;
            off.writeByteCompressed(off.getPreWriteBufferSize());
        }
        off.flushPreWrite();
    }

    public static void processOffsets(long[] offsets,
                                      int offsetsIndex, 
                                      SearchStreamWriter off,
                                      boolean bOffsetUseNyble,
                                      boolean bOffsetUseRLE,
                                      boolean bRegionPostings)
    {
        int i=1;
        long currentDelta=-1;
        long previousDelta=-1;
        if (!bRegionPostings)
        {
            while (i<=offsetsIndex)
            {
                currentDelta = offsets[i]-offsets[i-1];
                off.writeCompressedWithBuffer(currentDelta,bOffsetUseNyble);
                if (bOffsetUseRLE && currentDelta==1 && previousDelta==1)
                {
                    int j=i;
                    int count=0;                        
                    // The post-increment leaves j one past the run's last index, so i=j-1 then i++
                    // resumes right after the run. Offsets 3,4,5,6,7 are written as 3,1,1,2.
                    while (j++<offsetsIndex && offsets[j]-offsets[j-1]==1)
                        count++;
                    off.writeCompressedWithBuffer(count,bOffsetUseNyble);
                    i=j-1;
                }
                previousDelta=currentDelta;
                i++;
            }                
        }
        else
        {
            while (i<=offsetsIndex)
            {
                // Entries are start then end: add() must supply both, and offsetSkip must be even
                // so a block never splits a pair.
                if (i==1)
                    currentDelta=offsets[i];
                else
                    currentDelta=offsets[i]-offsets[i-2];
                off.writeCompressedWithBuffer(currentDelta,bOffsetUseNyble);
                // regions are not run-length encoded
                off.writeCompressedWithBuffer(offsets[i+1]-offsets[i],bOffsetUseNyble);
                previousDelta=currentDelta;
                i+=2;
            }
        }
        off.alignPreWrite();
    }
}
