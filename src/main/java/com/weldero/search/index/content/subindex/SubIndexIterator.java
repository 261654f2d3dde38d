package com.weldero.search.index.content.subindex;

import com.weldero.search.index.DeleteMask;

/**
 * SubIndexMaker walks all words with their postings first, then all regions, then calls done().
 * Word and region names must each come in strictly increasing byte order, or the build throws.
 */
public interface SubIndexIterator 
{
  long getBaseId();             // returns the base id of the subindex
  
  boolean nextWord(); 
  byte[] getCurrentWord();  
  int getCurrentWordLength();  
  void skipCurrentWord(String reason);
  
  boolean nextPosting();
  long getCurrentIdDelta();
  long getCurrentOffset();
  
  boolean nextRegion();
  byte[] getCurrentRegionName();  
  int getCurrentRegionNameLength();  
  void skipCurrentRegion(String reason);
 
  boolean nextRegionOffset();
  long getCurrentRegionIdDelta();
  long getCurrentRegionOffsetStart();
  long getCurrentRegionOffsetEnd();
  
  void done();

  /**
   * Get the next base offset of the subIndex.
   * @return the next baseoffset
   */
  long getNextBaseId();

  /**
   * gets the internal delete mask
   * @return the delete mask
   * @see <code>getNextBaseId()</code>
   */
  DeleteMask getDeleteMask();
}
