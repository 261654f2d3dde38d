/*
 * Presents one byte range as a block iterator with exactly one block: hasCurrent is true until
 * next is called. reset rewinds or retargets it, so one instance can be reused, and getSize and
 * nBytes both report the range length.
 */
package com.weldero.search.util.store;

/**
 * Iterator over a single blob of bytes.
 */
public class SingleBlockIterator implements BlockIterator {
  private byte[] fBlock;
  private int fSize;
  private int fOffset;
  private boolean fAccessed;
  
  /**
   * Starts with no array; it must be retargeted with reset before use.
   */
  public SingleBlockIterator() {
    this(null, 0, 0);
  }
  
  /**
   * Covers the whole array, so block must be non-null because its length is read.
   */
  public SingleBlockIterator(byte[] block) {
    this(block, 0, block.length);
  }

  public SingleBlockIterator(byte[] block, int offset, int size) {
    fBlock = block;
    fSize = size;
    fOffset = offset;
    fAccessed = false;
  }
  
  public int getSize() {
    return fSize;
  }
  
  public boolean hasCurrent() {
    return !fAccessed;
  }

  public void next() {
    fAccessed = true;
  }

  public int nBytes() {
    return fSize;
  }

  public int offset() {
    return fOffset;
  }

  public byte[] block() {
    return fBlock;
  }

  public void reset() {
    fAccessed = false;
  }

  public void reset(byte[] block, int offset, int size) {
    fBlock = block;
    fSize = size;
    fOffset = offset;
    fAccessed = false;
  }
}
