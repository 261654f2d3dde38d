package com.weldero.search.util;

import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.Array;
import com.weldero.util.IntIterator;

/** Maps byte arrays to IDs. */
public abstract class ByteArrayHashSet
{
  /**
   * Element-wise comparison used by both stores. A null a matches only a null b.
   */
  protected static boolean equals(byte[] a, byte[] b)
    {
      if (a == null)
	{
	  if (b == null)
	    return true;
	  else
	    return false;
	}
      else
	{
	  if (a.length != b.length)
	    return false;
	  for (int i = 0; i < a.length; ++i)
	    if (a[i] != b[i])
	      return false;
	  return true;
	}
    }

  //--- creation & transformation

  protected ObjectBaseHashSet base;
  /**
   * All lookups, ID assignment and removal go through base. vs supplies the hashing, the equality
   * and the per-ID storage of the arrays.
   */
  public ByteArrayHashSet(ObjectBaseHashSet.ValueStore vs, int size, boolean reuseIDs)
    {
      base = new ObjectBaseHashSet(vs, size, reuseIDs);
    }

  //--- queries
  /** @returns true if v is present in this. */
  public boolean contains(Array.Byte v)
    {
      // Copies the slice [offset, offset+length) into its own array, because hashing and equality
      // in the stores work on whole byte[] values.
      byte[] temp = new byte[v.length];
      System.arraycopy(v.bytes, v.offset, temp, 0, v.length);
      return contains(temp);
    }
  /**
   * Compares against the value stored for id through the value store, not through a hash lookup.
   */
  public boolean equals(int id, byte[] v)
    {
      return base.vs.equals(v, id);
    }
  /** Returns the byte[] element with ID id. */
  public byte[] get(int id)
    { return (byte[])base.vs.get(id); }
  /** Sets the element with id to hold value v. */
  public void set(int id, byte[] v)
    { base.vs.set(id, v); }
  /** @returns true if v is present in this. */
  public boolean contains(byte[] v)
    { return base.getIndex(v) != -1; }

  //--- modifiers
  /** Adds a byte[] to this.
      @returns the byte[]'s index. */
  public int add(byte[] v)
    {
      return base.add(v);
    }
  /** Removes v from this. */
  public void remove(byte[] v)
    { base.remove(v); }

  //--- index enumerator
  /** @returns the index corresponding to v, -1 if v cannot be found. */
  public int getIndex(byte[] v)
    { return base.getIndex(v); }
  /** @returns an int iterator for this. */
  public IntIterator indexIterator()
    { return base.indexIterator(); }

  //--- statistics
  /** @returns the number of byte arrays in this. */
  public int size()
    { return base.size(); }
  /** @return the largest index for byte arrays in this. */
  public int maxIndex()
    { return base.maxIndex(); }
  /** @returns the approximate space for this in bytes. */
  public long getSpace()
    { return base.getSpace(); }

  //--- static classes
  public static class Basic extends ByteArrayHashSet
    {
      /**
       * Keeps each stored array as a separate object.
       */
      protected static class BasicStore extends ObjectHashSet.ObjectVectorStore
	{
	  public int hash(Object value)
	    { return Array.hashByteArray((byte[])value); }
	  public boolean equals(Object a, Object b)
	    { return ByteArrayHashSet.equals((byte[])a, (byte[])b); }
	}
      public Basic()
	{
	  // Defaults are an initial size of 128, with IDs not reused.
	  this(128);
	}
      public Basic(int size)
	{
	  this(size, false);
	}
      public Basic(int size, boolean reuseIDs)
	{
	  super(new BasicStore(), size, reuseIDs);
	}
    }
  public static class Compact extends ByteArrayHashSet
    {
      /**
       * Holds the arrays in a Store keyed by ID instead of as separate objects.
       */
      protected static class CompactStore extends ObjectBaseHashSet.ValueStore
	{
	  /**
	   * Highest ID ever set plus one. remove does not lower it.
	   */
	  protected int sizeOfIndexSpace = 0;
	  protected Store store = Store.Factory.create(2);
	  public Object get(int index)
	    { return store.get(index, BlockUtils.byteFactory); }
	  public void set(int index, Object value)
	    {
	      // set the high water mark
	      if (index >= sizeOfIndexSpace) sizeOfIndexSpace = index+1;
	      // Replaces whatever is already stored under index.
	      store.replace(index, new SingleBlockIterator((byte[])value));
	    }
	  public void remove(int index)
	    {
	      // delete again if the value is still present after the first delete
	      store.delete(index);
	      if (store.get(index, BlockUtils.byteFactory) != null)
		store.delete(index);
	    }
	  public int sizeOfIndexSpace()
	    { return sizeOfIndexSpace; }
	  /**
	   * Adds four bytes on top of the store's own count.
	   */
	  public long getSpace()
	    { return (4+store.getSpace()); }
	  public int hash(Object value)
	    { return Array.hashByteArray((byte[])value); }
	  public boolean equals(Object a, Object b)
	    { return ByteArrayHashSet.equals((byte[]) a, (byte[]) b); }
	}
      public Compact()
	{
	  this(128, false);
	}
      public Compact(int size)
	{
	  this(size, false);
	}
      public Compact(int size, boolean reuseIDs)
	{
	  super(new CompactStore(), size, reuseIDs);
	}
    }
}
