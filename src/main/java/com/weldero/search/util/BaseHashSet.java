/*
 * Keeps a chained hash set of integer indexes whose values and bucket choice live in a subclass.
 * hashTab holds the head index of each bucket, or -1, and links holds for each index the next
 * index in its chain, or, for removed indexes, the next free index. Subclasses pick a bucket and
 * then call addNewIndex or addToBucket to prepend an index, removeIndex to unlink one, and
 * checkResize to double the bucket count as the set fills.
 */
package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.IntIterator;
import com.weldero.util.Reference;

abstract class BaseHashSet {
  protected int hashMask;
  protected IntVector hashTab;
  protected IntVector links;
  /**
   * Head of the free list of removed indexes, or -1 when it is empty; nFree counts its entries.
   */
  protected int free;
  protected int nFree;
  protected boolean reuseIDs;
  /**
   * Number of checkResize calls still to skip before the load is checked again.
   */
  protected int checkResizeCountdown;

  protected abstract int getBucketFromIndex(int index);

  protected abstract int sizeOfValues();

  protected int getInsertPos() {
    if (!reuseIDs || nFree==0) {
      // Place next new entry (not a deleted entry that is being recycled) at end
      return sizeOfValues();
    }
    int result = free;
    // Pops the free-list head, since the link of a freed index points at the next free one.
    free = links.get(free);
    nFree--;
    return result;
  }

  protected void checkResize() {
    // Post-decrement: the check runs only when the countdown is 0, then resets it to hashSize/4,
    // so with 128 buckets the check runs on every 33rd call.
    if (checkResizeCountdown-->0) {
      return;
    }
    int hashSize = hashMask+1;
    checkResizeCountdown = hashSize/4;
    // Grows only once the entries reach twice the bucket count: with 128 buckets, at 256 entries
    // hashMask goes from 127 to 255.
    if (size() < (hashSize << 1)) return;
    hashMask = (hashMask << 1) | 1;

    IntVector inBucket = new IntVector.Basic();
    IntVector outBucket = new IntVector.Basic();
    int bucket;
    for(bucket=0; bucket<hashSize; bucket++)
    {
      int curr;
      for(curr=hashTab.get(bucket); curr!=-1; curr=links.get(curr))
      {
        int realBucket;
        // Read after hashMask is widened, and every entry that leaves bucket is put in
        // bucket+hashSize.
        realBucket = getBucketFromIndex(curr);

        if (realBucket == bucket) {
          // Keep in entry in this bucket
          inBucket.add(curr);
        } else {
          // Move entry to "bucket+hashSize"
          outBucket.add(curr);
        }
      }
      // Relinks the kept entries in their old order and ends the chain with -1.
      int size = inBucket.size();
      if (size == 0) { // No entries to keep, empty the link chain
        hashTab.set(bucket, -1);
      } else {
        hashTab.set(bucket, inBucket.get(0));
        int i;
        for (i = 1; i < size; i++) {
          links.set(inBucket.get(i - 1), inBucket.get(i));
        }
        links.set(inBucket.get(i - 1), -1);
      }
      inBucket.clear();
      size = outBucket.size();
      if (size == 0) { // No entries to move to "bucket + hashSize"
        hashTab.set(bucket+hashSize, -1);
      } else {
        hashTab.set(bucket+hashSize, outBucket.get(0));
        int i;
        for(i=1; i<size; i++) {
          links.set(outBucket.get(i-1), outBucket.get(i));
        }
        links.set(outBucket.get(i-1), -1);
      }
      outBucket.clear();
    }
  };

  public static int getExp2Size(int size, Reference.Int exp) {
    // Gives the smallest power of two not below size, at least 2, with its exponent: size 100
    // gives 128 and exp 7.
    int result = 2;
    exp.value = 1;
    while (result < size) {
      result <<= 1;
      exp.value++;
    }
    return result;
  }

  protected BaseHashSet() {
    this(128, false);
  }

  protected BaseHashSet(int size) {
    this(size, false);
  }

  protected BaseHashSet(int size, boolean reuseIDs) {
    reset(size, reuseIDs);
  }

  protected void reset() {
    hashTab.clear();
    links.clear();
    free = -1;
    nFree = 0;
  }

  protected void reset(int size, boolean reuseIDs) {
    Reference.Int exp = new Reference.Int();
    int exp2Size = getExp2Size(size, exp);
    // Gives a mask of the low exp bits, which is 127 for 128 buckets.
    hashMask = (1 << exp.value) - 1;
    hashTab = new IntVector.Basic(exp2Size, -1);
    links = new IntVector.ByteSliced(1);
    free = -1;
    nFree = 0;
    this.reuseIDs = reuseIDs;
    checkResizeCountdown = 0;
  }

  protected void reset(int size, boolean reuseIDs, BitVector notUsedIndexes) {
    reset(size, reuseIDs);

    // Pushes each unused index below size onto the free list, so the highest one ends up at the
    // head.
    for (int i = 0; i < size; i++) {
      if (notUsedIndexes.get(i)) {
        if (free >= 0) links.set(i, free);
        free = i;
        nFree++;
      }
    }
  }

  public int size() {
    return sizeOfValues()-nFree;
  }

  protected void addToBucket(int bucket, int index) {
    int i = hashTab.get(bucket);
    // Prepending an index that already heads the chain would link it to itself.
    if (i==index)
      throw new SearchRuntimeException("Internal error in hash set.");
    hashTab.set(bucket, index);
    links.set(index, i);
  }

  protected int addNewIndex(int bucket) {
    int i = hashTab.get(bucket);
    int insertPoint = getInsertPos();
    if (i==insertPoint)
      throw new SearchRuntimeException("Internal error in hash set.");
    hashTab.set(bucket, insertPoint);
    links.set(insertPoint, i);

    return insertPoint;
  }

  /**
   * lastLink is the chain predecessor of id, or -1 when id heads the bucket, and id -1 means
   * nothing to remove. The freed index joins the free list even when reuseIDs is false, and size()
   * drops by one.
   */
  protected void removeIndex(int id, int lastLink, int bucket) {
    if (id == -1) return;

    if (lastLink == -1) {
      hashTab.set(bucket, links.get(id));
    } else {
      links.set(lastLink, links.get(id));
    }
    links.set(id, free);
    free = id;
    nFree++;
  }

  protected class IndexIterator implements IntIterator {
    protected int nextBucket = 0;
    protected int curr = -1;
    protected int next = -1;

    public boolean hasNext() {
      // Only advance when the next entry has not been looked up yet
      if (curr != -1 && next == -1) next = links.get(curr);

      // Skips empty buckets and reports the end after the last bucket.
      while (next == -1) {
        if (nextBucket == hashMask + 1) return false;
        next = hashTab.get(nextBucket++);
      }

      return true;
    }

    public int next() {
      // next() looks ahead itself when hasNext was not called, and returns -1 once the set is
      // exhausted.
      if (next == -1) {
        hasNext();
      }
      curr = next;
      next = -1;

      return curr;
    }
  }

  public boolean reuseIDs() {
    return reuseIDs;
  }
  
  public IntIterator indexIterator() {
    return new IndexIterator();
  }

  public long getSpace() {
    long result = 0;
    result += hashTab.getSpace();
    result += links.getSpace();
    // hashMask, free, nFree, checkResizeCountdown, reuseIDs
    result += 4 * 4 + 1;
    return result;
  }
}
