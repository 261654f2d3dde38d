/*
 * Reads the words and postings stored in another core's or region's index files under the index
 * directory, the sub-index name and the given name. A WordIterator walks the word list in
 * idx1.idx. Each successful nextWord builds a fresh ObjectAndOffsetReader over the obj.dat and
 * off.dat readers, bounded by where the next word's object data begins. Callers must get true from
 * nextWord before calling nextPosting or the getters, and must call done at the end to release the
 * files.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Walks the words and postings stored in the index files of another core or region.
 */
public class OtherCoreOrRegion {
    
    /////////////////////////////////////////////////////////////
    //initialized at construction
    private SubIndexCommonInfo sici;
    private String name;
    private boolean bIsRegion;
    private WordIterator wi;
    private String objName;
    private String offName;
    private FileChannel objFc;
    private ObjectAndOffsetReader objOffReader;
    private SearchReader objsr;
    private SearchReader offsr;
    
    ////////////////////////////////////////////////////////////
    private boolean bFirstPosting;
     
    public OtherCoreOrRegion(SubIndexCommonInfo sici, String name, boolean bIsRegion){
        
        this.sici = sici;
        this.name = name;
        this.bIsRegion = bIsRegion;
        
        openFilesAndReaders();
    }
    
    private void openFilesAndReaders() {
        
        // File names are appended to name with no separator, so with indexDir "/d", fs "/",
        // subIndexName "s" and name "c1" the word file is "/d/s/c1idx1.idx".
        String fullyQualifiedName = new StringBuffer().append(sici.indexDir).append(sici.fs)
                                                      .append(sici.subIndexName).append(sici.fs)
                                                      .append(name).toString();
        
        wi = new WordIterator(new StringBuffer().append(fullyQualifiedName)
                                                     .append("idx1.idx").toString(), sici, name);
        
        objName = new StringBuffer().append(fullyQualifiedName).append("obj.dat").toString();
        offName = new StringBuffer().append(fullyQualifiedName).append("off.dat").toString();
        
        // objFc serves only to read obj.dat's size for the last word's bound; objName is requested
        // again for objsr, and done releases it twice.
        objFc = ResourceCache.rc.getFileChannel(objName);
        
        objsr = new SearchReader(ResourceCache.rc.getFileChannel(objName), new StringBuffer().append(fullyQualifiedName)
                                                                        .append("obj.dat").toString(), 0);
        
        offsr = new SearchReader(ResourceCache.rc.getFileChannel(offName), new StringBuffer().append(fullyQualifiedName)
                                                                        .append("off.dat").toString(), 0);
    }
    
    public boolean nextWord() {
    	wi.next();
        
    	if(!wi.hasCurrent()) { return false; }
        
        if(null != objOffReader) { objOffReader.done(); }
        
        // The end position keeps the reader from running into the next word's object data.
        objOffReader = new ObjectAndOffsetReader(objsr, offsr, null, getEndOfObjectPos(), true,
                                                 bIsRegion, sici.objectSkip, sici.offsetSkip, 
                                                 sici.bObjectUseNyble, sici.bObjectUseRLE, 
                                                 sici.bOffsetUseNyble, sici.bOffsetUseRLE);
        
        bFirstPosting = true;
        
    	return true;
    }
    
    public boolean hasCurrentWord() {
    	return wi.hasCurrent();
    }
    
    public byte[] getCurrentWord() {
    	return wi.getWord();
    }
    
    public int getCurrentWordLength() {
    	return wi.getWordLength();
    }  
    
    public boolean nextPosting() {
    	
        // Right after nextWord the reader sits before its first object, so the first call moves to
        // the first object and its first offset.
        if(bFirstPosting) {
            bFirstPosting = false;
            objOffReader.next();
            objOffReader.nextOffset();
            
            return true;
        } 
        
        // Later calls take the next offset of the current object, and move on to the next object's
        // first offset only when that runs out; false once both are used up.
        if(objOffReader.nextOffset()) { return true; }
        
        if(objOffReader.next() && objOffReader.nextOffset()) { return true; }
        
        return false;
    }
    
    public long getCurrentIdDelta() { return objOffReader.getCurrentID(); }
    
    public long getCurrentOffset() { return objOffReader.getOffset(); }
    
    public void done() {
        
        wi.done();
        
        if(null != objOffReader) { objOffReader.done(); }
        
        ResourceCache.rc.closeFileChannel(objName);
        ResourceCache.rc.closeFileChannel(objName);
        ResourceCache.rc.closeFileChannel(offName);
        
        objsr.done();
        offsr.done();
    }
    
    private long getEndOfObjectPos() {
        
        // A word's object data ends where the next word's begins, and the last word's data runs to
        // the end of obj.dat.
        if(wi.nextFilePosValid()) { return wi.getNextObjectFilePos(); }
        
        try { return objFc.size(); } 
        catch (IOException e) {
            
            try { objFc.close(); } 
            catch (Exception e3) { throw new SearchRuntimeException("Can't close objFc for recovery", e3); }
            
            objFc = ResourceCache.rc.tryToRecoverFileChannel(objName, e);
            
            try { return objFc.size(); } 
            catch (IOException e2) { throw new SearchRuntimeException("Can't get the size of file after recovery", e2); }
        }
    }
}
