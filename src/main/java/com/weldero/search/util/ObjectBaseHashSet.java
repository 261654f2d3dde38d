package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Reference;

/** A Hash set of objects based on a class extension.
    ObjectBaseHashSet is the base class for all object hash sets.
    Object indexes are ints. */

public class ObjectBaseHashSet extends BaseHashSet {

  /** A value store for an object hash set. */
  public static abstract class ValueStore {

    /** Get value at index.
        @return the value, which may be null. */
    public abstract Object get(int i);
      
    /** Set value at index. */
    public abstract void set(int i, Object value);
      
    /** Remove (invalidate) value at index. */
    public abstract void remove(int i);
      
    /** Return number of entries (defined or not) in the value store */ 
    public abstract int sizeOfIndexSpace();
      
    /** Get number of bytes used by value store. */
    public abstract long getSpace();
      
    /** Check whether two values are equal - which means objects compare 
        equal. */
    public abstract boolean equals(Object a, Object b);
      
    /** Convenience version allows comparison of value with index. */
    public boolean equals(Object a, int indexB) {
      // Both index forms go through get, so a subclass only has to implement the two-value equals.
      return equals(a, get(indexB));
    }

    /** Convenience version allows comparison of value with index. */
    public boolean equals(int indexA, int indexB) {
      return equals(get(indexA), get(indexB));
    }

    /** Hash function for values of specified type. Default
        implementation calls java's hashCode(). */
    public int hash(Object value) {
      // The value is never null here because getBucket filters nulls first. Equal values must hash
      // alike, or lookups miss.
      return value.hashCode();
    }
  }


  public ValueStore vs;

  /**
   * Walks the bucket chain starting at slot i through links, and stops on a match or at -1. On
   * return, last.value holds the slot before the match, or the chain's tail if there is no match.
   * It stays -1 when the match is the chain head. Returns -1 if v is not found.
   */
  protected int scanBucket(Object v, Reference.Int last,
			   int i) {
    
    // Scan hash bucket for v, following the links from i

    for (;;) {

      // Check out this slot

      if (i == -1) break;
      if (vs.equals(v, i)) break;

      // Not a match, try the next

      last.value = i;
      i = links.get(i);
				    
      // A slot that links to itself would make this loop spin forever, so it is reported as an
      // internal error instead.
      if (i == last.value) throw new SearchRuntimeException("Internal error in hash set.");
    }
    return i;
  }

  protected int getBucket(Object v) {

    // Nulls aren't in the hashed set

    if (v == null) return -1;
    // hashMask keeps the bucket inside the table. For example, with a mask of 127, hash 1000 maps
    // to bucket 104.
    int bucket = vs.hash(v) & hashMask;
    return bucket;
  }

  protected int getBucketFromIndex(int index) {
    return getBucket(vs.get(index));
  }

  /** Create a set with the specified ValueStore */

  public ObjectBaseHashSet(ValueStore vs) {
    this(vs, 128);
  }
  

  /** Create a set with the specified ValueStore and hash size. Re-use of index
      space is disabled. */

  public ObjectBaseHashSet(ValueStore vs, int size) {
    this(vs, size, false);
  }
  

  /** Create a set with the specified ValueStore, hash size, and explicit specification of 
      re-use of index space */

  public ObjectBaseHashSet(ValueStore vs, int size, boolean reuseIndexes) {
    super(size, reuseIndexes);
    this.vs = vs;
  }

  /** The value container knows its own size */

  public int sizeOfValues() {
    return vs.sizeOfIndexSpace();
  }

  /** Get Object value associated with specified index */

  public Object get(int id) {
    return vs.get(id);
  }

  /** Get (but don't add) index for given Object value. */

  public int getIndex(Object v) {
    if (v == null) return -1;
    // getIndex does not need the predecessor, but scanBucket requires a holder for it.
    Reference.Int last = new Reference.Int(-1);
    int bucket = getBucket(v);
    int i = hashTab.get(bucket);

    i = scanBucket(v, last, i);
    return i;
  }


  /** Does given Object value exist? */

  public boolean contains(Object v) {
    return getIndex(v) != -1;
  }


  /**
   * A duplicate returns the index it already has, and nothing new is stored. Null is never stored
   * and yields -1.
   */
  public int add(Object v) {

    // Don't put nulls in here

    if (v == null) return -1;

    // First we scan for v in hashTab

    checkResize();
    // The bucket is computed after checkResize, so it belongs to the table that addNewIndex links
    // into.
    int bucket = getBucket(v);
    int i = hashTab.get(bucket);
    Reference.Int last = new Reference.Int(-1);
    int id = scanBucket(v, last, i);

    // If we got a hit, return

    if (id != -1) {
      return id;
    }

    /* Or we'll grab an ID for the new value. Then we set its value
       and add hash link */

    id = addNewIndex(bucket);

    // And we actually set it's value

    vs.set(id, v);
    return id;
  }


  /** Remove index from the hash set. It then becomes available for re-use. */

  public void remove(Object v) {

    // Don't bother with nulls

    if (v == null) return;

    // First we locate the value

    int bucket = getBucket(v);
    int i = hashTab.get(bucket);
    Reference.Int last = new Reference.Int(-1);
    // last.value now holds the predecessor of id in the chain, which removeIndex needs to unlink
    // it.
    int id = scanBucket(v, last, i);
    // A value not in the set has no index to give the value store.
    if (id == -1) return;

    // Now we delete it's index from hash and invalidate it's value.

    removeIndex(id, last.value, bucket);
    vs.remove(id);
  }

  /**
   * Counts every slot in the value store, including removed ones, so not every index up to this
   * one is in use.
   */
  public int maxIndex() {
    return vs.sizeOfIndexSpace() - 1;
  }

  public long getSpace() {
    long s = super.getSpace();
    return s + vs.getSpace();
  }
}
