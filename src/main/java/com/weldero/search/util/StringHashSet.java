package com.weldero.search.util;

import com.weldero.util.IntIterator;
import com.weldero.util.UTF8;

import java.io.Serializable;

/** A Hash set of strings. StringHashSet.Basic is implemented atop
    ByteArrayHashSet. */

// Explicitly serializable

public interface StringHashSet extends Serializable {

  /** See ObjectBaseHashSet.get. */
  public String get(int id);

  /** See ObjectBaseHashSet.getIndex. */
  public int getIndex(String v);

  /** See ObjectBaseHashSet.contains. */
  public boolean contains(String v);

  /** See ObjectBaseHashSet.add. */
  public int add(String v);

  /** See ObjectBaseHashSet.remove. */
  public void remove(String v);

  /** Iterate over the indexes in use. */
  public IntIterator indexIterator();

  /** See ObjectBaseHashSet.getSpace. */
  public long getSpace();

  /** Number of strings in the set. */
  public int size();

  /** Basic string hash class, which is implemented via ByteArrayHashSet. */
  
  public static class Basic implements StringHashSet {

    /**
     * Strings live in the set as UTF-8 bytes, and their indexes are those of the byte set.
     */
    protected ByteArrayHashSet set;

    /** Create a set using default ByteArrayHashSet. */
    
    public Basic() {
      this(new ByteArrayHashSet.Basic());
    }

    public Basic(boolean reuseIDsIn) {
      // Uses a hash size of 128. reuseIDsIn controls whether removed indexes are handed out again.
      this(new ByteArrayHashSet.Basic(128, reuseIDsIn));
    }

    public Basic(ByteArrayHashSet set) {
      this.set = set;
    }

    public String get(int id) {
      return UTF8.convert(set.get(id));
    }

    public int getIndex(String v) {
      if (v == null) return -1;
      // The string is encoded on every call, so each lookup costs one UTF-8 conversion.
      return set.getIndex(UTF8.convert(v));
    }

    public boolean contains(String v) {
      return getIndex(v) != -1;
    }

    public int add(String v) {
      // Null is never stored and yields -1, the same as "not found".
      if (v == null) return -1;
      return set.add(UTF8.convert(v));
    }

    public void remove(String v) {
      // Null is ignored, and removal is delegated with the encoded bytes.
      if (v == null) return;
      set.remove(UTF8.convert(v));
    }

    public IntIterator indexIterator() {
      return set.indexIterator();
    }

    public long getSpace() {
      return set.getSpace();
    }

    public int size() {
      return set.size();
    }
  }
}
