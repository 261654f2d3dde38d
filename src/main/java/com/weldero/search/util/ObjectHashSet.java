package com.weldero.search.util;

/** Object hash set support. ObjectHashSet.ObjectVectorStore keeps the
    values of an ObjectBaseHashSet in an ObjectVector. */

public class ObjectHashSet {

  /** A value store that holds each value as an object in an ObjectVector.
      Values compare with equals(). */
  public static class ObjectVectorStore extends ObjectBaseHashSet.ValueStore {

    protected ObjectVector values = new ObjectVector();

    public Object get(int i) {
      return values.get(i);
    }

    public void set(int i, Object value) {
      // ObjectVector grows as needed, and its size is the highest index set + 1.
      values.set(i, value);
    }

    public void remove(int i) {
      // -1 (value not in the set) is ignored. The index space does not shrink.
      if (i >= 0 && i < values.size())
        values.set(i, null);
    }

    public int sizeOfIndexSpace() {
      return values.size();
    }

    public long getSpace() {
      return values.getSpace();
    }

    public boolean equals(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
    }
  }
}
