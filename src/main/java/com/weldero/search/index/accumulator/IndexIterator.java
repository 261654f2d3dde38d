/*
 * Adapts an Accumulator to the SubIndexIterator protocol. It yields each dictionary word with its
 * postings as an (object ID delta, in-object offset) pair, and each region name with its matches.
 * Callers step with nextWord and then nextPosting, or with nextRegion and then nextRegionOffset,
 * and the getters read the state those calls leave behind. Positions are global link indices that
 * fObjectEnds cuts into consecutive objects, so offsets are made object-relative and IDs are made
 * relative to fBaseOffset.
 */
package com.weldero.search.index.accumulator;

import com.weldero.search.index.DeleteMask;
import com.weldero.search.index.content.subindex.SubIndexIterator;
import com.weldero.util.Dictionary;
import com.weldero.util.Log;

public class IndexIterator implements SubIndexIterator {

    final static boolean sDebug = false;

    private Accumulator fAcc;
    private Dictionary.UTF8Iterator fWordIterator;
    private Dictionary.UTF8Iterator fRegionStartIterator;
    private RegionLinksIterator.WithObjectIndex fCurrentRegionIter;
    /**
     * Cursor for nextPosting: the object holding fCurrentLink, with its start link (inclusive) and
     * end link (exclusive) below.
     */
    private int fCurrentObjectID;
    /**
     * -2 means a word is selected but its list is not started, and -1 means the list is exhausted.
     * Any other value is a link index.
     */
    private int fCurrentLink;
    private int fObjectStart;
    private int fObjectEnd;
    /**
     * ID of the first accumulated object, or 0 when there are no object IDs. Every ID delta is
     * measured from it.
     */
    private int fBaseOffset;
    private int fCurrentObjectIndex;
    private int fCurrentRegionNameLength;
    private byte[] fRegionNameBuffer;
    private byte[] fRegionEndNameBuffer;

    public IndexIterator(Accumulator acc) {
        fAcc = acc;
        fWordIterator = fAcc.fTokenDict.getUTF8Iterator();
        fRegionStartIterator = fAcc.fRegionStarts.getUTF8Iterator();
        fBaseOffset = ((fAcc.fObjectIDs == null) ? 0 : fAcc.fObjectIDs[0]);
        int l = fAcc.fRegionStarts.getMaximumUTF8Length();
        fRegionNameBuffer = new byte[l+2];
        fRegionEndNameBuffer = new byte[l+4];
    }		

    public long getBaseId() { return fBaseOffset; }

    public long getNextBaseId() { return fBaseOffset; }

    public boolean nextWord() {
        // Reset to -2 so that the next nextPosting call loads this word's list head instead of
        // following the previous word's chain.
        fCurrentLink = -2;
        return fWordIterator.next();
    }

    public byte[] getCurrentWord() {
        return fWordIterator.getBuffer();
    }

    public int getCurrentWordLength() {
        return fWordIterator.getLength() + 1;
    }


    public void skipCurrentWord(String reason) {
        fCurrentLink = -2;
        Log.log.write(
                      new StringBuffer()
                      .append("SubIndexMaker is skipping word dumped from accumulator: ")
                      .append(reason)
                      .toString(), 5
                      );
    }

    public boolean nextPosting() {
        if(fCurrentLink == -1) return false;
        if(fCurrentLink == -2) {
            // On the first posting, rewind the object cursor to object 0, since the previous word
            // may have left it at a later object.
            fCurrentLink = fAcc.fWordListHeads.get(fWordIterator.getID());
            fCurrentObjectIndex=0;
            fObjectStart=0;
            fObjectEnd=fAcc.fObjectEnds[0];
            fCurrentObjectID=fAcc.fObjectIDs[0];
        } else {
            // The object cursor below only moves forward, so it stays correct only while a word's
            // chain visits links in ascending order.
            fCurrentLink=fAcc.fLinks[fCurrentLink];
        }
        if(fCurrentLink == -1) return false;
        // Take fObjectEnds {5, 12, 20} and link 13. The loop moves to index 1 (end 12, still not
        // past 13) and then to index 2 (start 12, end 20). getCurrentOffset then gives 13 - 12 =
        // 1.
        if(fCurrentLink >= fObjectEnd) {
            do {
                fCurrentObjectIndex++;
                fObjectStart = fObjectEnd;
                fObjectEnd = fAcc.fObjectEnds[fCurrentObjectIndex];
            } while (fObjectEnd <= fCurrentLink);
            fCurrentObjectID=fAcc.fObjectIDs[fCurrentObjectIndex];
        }
        return true;
    }

    public long getCurrentIdDelta() {
        return fCurrentObjectID-fBaseOffset;
    }

    public long getCurrentOffset() {
        return fCurrentLink-fObjectStart;
    }

    public boolean nextRegion() {
        if(! fRegionStartIterator.next()) return false;
        byte buf[] = fRegionStartIterator.getBuffer();
        fCurrentRegionNameLength = fRegionStartIterator.getLength();

        // make a start tag name
        System.arraycopy(buf,1,fRegionNameBuffer,0,fCurrentRegionNameLength);

        // make an end tag name
        fRegionEndNameBuffer[0]='<';
        fRegionEndNameBuffer[1]='/';
        System.arraycopy(buf,1,fRegionEndNameBuffer,2,fCurrentRegionNameLength);
        fRegionEndNameBuffer[fCurrentRegionNameLength+1]='>';
        fRegionEndNameBuffer[fCurrentRegionNameLength+2]=0;

        // getStartPos gives a link position for the opening-tag bytes and for the closing-tag
        // bytes. RegionLinksIterator pairs the two chains into this name's regions.
        int lastOpenTokenStart=fAcc.getStartPos(buf,0,fRegionStartIterator.getLength());
        int lastCloseTokenStart=fAcc.getStartPos(fRegionEndNameBuffer,0,fCurrentRegionNameLength+2);
        
        fCurrentRegionIter = RegionLinksIterator.create(fAcc,lastOpenTokenStart, lastCloseTokenStart);
        return true;
    }

    public byte[] getCurrentRegionName() {
        return fRegionNameBuffer;
    }
    
    public int getCurrentRegionNameLength() {
    	   return fCurrentRegionNameLength;
    }

    public boolean nextRegionOffset() {
        return fCurrentRegionIter.next();
    }

    public long getCurrentRegionIdDelta() {
        return (fAcc.fObjectIDs[fCurrentRegionIter.getCurrentObjectIndex()] - fBaseOffset);
    }

    public long getCurrentRegionOffsetStart() {
        int i = fCurrentRegionIter.getCurrentObjectIndex();
        long l;
        // Object i begins where object i-1 ends, and object 0 begins at link 0. With object ends
        // {5, 12}, a start at link 8 in object 1 gives 8 - 5 = 3.
        if(i == 0) {
            l= fCurrentRegionIter.getCurrentLinkIndexStart();
        } else {
            l= fCurrentRegionIter.getCurrentLinkIndexStart() - fAcc.getObjectEnd(i-1);
        }
        return l;
    }

    public long getCurrentRegionOffsetEnd() {
        int i = fCurrentRegionIter.getCurrentObjectIndex();
        long l;
        if(i == 0) {
            l=fCurrentRegionIter.getCurrentLinkIndexEnd();
        } else {
            l=fCurrentRegionIter.getCurrentLinkIndexEnd() - fAcc.getObjectEnd(i-1);
        }
        return l;
    }

    public void skipCurrentRegion(String reason) {
        Log.log.write(
                      new StringBuffer()
                      .append("SubIndexMaker is skipping region dumped from accumulator: ")
                      .append(reason)
                      .toString(), 5
                      );
    }

    public void done() {

    }

    public DeleteMask getDeleteMask() {
        return null;
    }
}
