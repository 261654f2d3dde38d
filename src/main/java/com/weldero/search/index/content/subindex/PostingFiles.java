/*
 * Writes one sub-index's postings, word by word, from a SubIndexIterator into object, offset and
 * index files that share a file-name prefix. For each word, processSII registers the word with the
 * index file and streams its postings into the object and offset files. It then closes the word
 * with its object and occurrence counts. Region postings store a start and end offset per entry,
 * and other postings store a single offset. Words arrive one processSII call at a time, and done
 * closes all three files.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;

public class PostingFiles {
    private SubIndexIterator sII;
    private ObjectFile obj;
    private OffsetFile off;
    private IndexFile index;
    private SubIndexCommonInfo.Cor c;
    
    private boolean bRegionPostings;
    private long objId;
    private long offset;
    private long startOffset;
    private long endOffset;
    private long prevObjId;
    private long prevOffset;
    private long nObjects;
    private long nOccurrences;
    private long numberOfPostings;
    
    public PostingFiles(String postingFilesPrefix, SubIndexIterator sII, SubIndexCommonInfo sici, SubIndexCommonInfo.Cor c, boolean bRegionPostings) {
        this.sII = sII;
        this.c = c;
        this.bRegionPostings = bRegionPostings;
        
        // The offset file is built first because the object file takes it, and the index file
        // takes both.
        off = new OffsetFile(postingFilesPrefix, sici, bRegionPostings);
        obj = new ObjectFile(postingFilesPrefix, off, sici);
        index = new IndexFile(postingFilesPrefix, obj, off, sici, c); 
    }
    
    public void processSII(byte[] word) {  
        index.addWord(word, bRegionPostings ? sII.getCurrentRegionNameLength() : sII.getCurrentWordLength());
        processPostings();
        // numberOfPostings keeps a running total over every word processed, not just the current
        // one.
        numberOfPostings += nOccurrences;
        index.doneWord(nObjects, nOccurrences);
    }

    public void done() {
        obj.done(c);
        off.done(c);
        index.done();
    }
    
    public void makeIndexIndexes() {
        index.makeIndexIndexes();
    }

    /**
     * Example: postings (3,10), (3,15), (7,2) open object 3 and add 10 and 15, then close it and
     * open object 7 and add 2. Object 7 is closed after the loop, which leaves nObjects at 2 and
     * nOccurrences at 3.
     */
    private void processPostings(){
        prevObjId = -1;
        prevOffset = -1;
        nObjects = 0;
        nOccurrences = 0;
        
        obj.startWord();
        off.startWord();
        
        while(bRegionPostings ? sII.nextRegionOffset() : sII.nextPosting()) {
        
            if(!bRegionPostings) {
                objId = sII.getCurrentIdDelta();
                offset = sII.getCurrentOffset();
            } else {
                objId = sII.getCurrentRegionIdDelta();
                startOffset = sII.getCurrentRegionOffsetStart();
                endOffset = sII.getCurrentRegionOffsetEnd();
            }
            
            checkobjIdAndOffset();
            
            // A new object block opens only when the ID changes, and -1 marks that no block is
            // open yet, so nothing is closed before the first one.
            if(objId != prevObjId){
                if(prevObjId != -1){
                    off.closeObjId();
                    obj.closeObjId();
                }
                off.openObjId();
                obj.openObjId(objId);
                nObjects++;
                prevObjId = objId;
            }
            
            if(!bRegionPostings) {
                off.add(offset);
                
            } else {
                off.add(startOffset);
                off.add(endOffset);
            }
            
            nOccurrences++;
            if (!bRegionPostings) {
                prevOffset = offset;
            } else {
                prevOffset = startOffset;
            }
        }

        
        off.closeObjId();
        obj.closeObjId();

        off.endWord();
        obj.endWord();
    }

    public long getSmallestObjId() {
        return obj.getSmallestObjId();
    }
    
    public long getLargestObjId() {
        return obj.getLargestObjId();
    }

    public long getNumberOfPostings() {
        return numberOfPostings;
    }
    
    /**
     * IDs must not go down across a word's postings, and outside regions offsets must rise
     * strictly within one object; any break throws SearchRuntimeException.
     */
    private void checkobjIdAndOffset() {
        if (prevObjId > objId) {
            throw new SearchRuntimeException ("ObjectId is not increasing while writing PostingFiles", 1);
        } else if (!bRegionPostings && prevObjId == objId && prevOffset >= offset) {
            throw new SearchRuntimeException ("Offset is not increasing while writing PostingFiles", 1);
        } else if (objId < 0) {
            throw new SearchRuntimeException ("Object delta less than 0 while writing PostingFiles", 1);
        } else if (offset < 0) {
            throw new SearchRuntimeException ("Offset less than 0 while writing PostingFiles", 1);
        } else if (bRegionPostings && startOffset >= endOffset) {
            throw new SearchRuntimeException ("Region offset pair is out of order", 1);
        }
    }
}
