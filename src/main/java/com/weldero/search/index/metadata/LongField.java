/*
 * Keeps a 64-bit integer per internal object id, split across two int vectors: lowBits holds the
 * low 32 bits and highBits the high 32. setLong splits a value and getLong rejoins it. set, get,
 * delete and persistence all go through those two methods. Searching always yields an empty
 * iterator.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.IntVector;

import java.io.IOException;

public class LongField extends Field.SingleValue {
  IntVector lowBits = new IntVector.Block();
  IntVector highBits = new IntVector.Block();

  /**
   * Surrounding whitespace is removed first, so " 42 " parses as 42.
   */
  public static long parseLong(String s) {
    return Long.parseLong(s.trim());
  }

  protected void doPersist(MetadataPersist.Output s, int type) throws IOException {
    if (type != 209)
      throw new SearchRuntimeException("Unknown type specified.");
    // The count comes from lowBits; setLong writes both vectors at the same id.
    int size = lowBits.size();
    s.writeInt(size);
    for (int i = 0; i < size; i++) {
      s.writeLong(getLong(i));
    }
  }

  protected void doHydrate(MetadataPersist.Input s, int type) throws IOException, java.lang.ClassNotFoundException {
    if (type != 209)
      throw new SearchRuntimeException("Unknown type specified.");
    // Values are written into the existing vectors, which are not cleared first.
    int size = s.readInt();
    for (int i = 0; i < size; i++) {
      setLong(i, s.readLong());
    }
  }

  public LongField(String tagName) {
    super(tagName, "Long");
  }

  public boolean trims() {
    return true;
  }

  public ObjectIterator getIterator(Term term, int maxInternalObjectID) {
    // Searching is not supported on this field.
    return ObjectIteratorUtils.getEmpty(term.isNegative(), maxInternalObjectID, term.fIsScoreable);
  }

  public void set(int internalObjectID, String value) {
    try {
      setLong(internalObjectID, parseLong(value));
    } catch (NumberFormatException e) {
      // Unlike GlobalRankField, bad text throws instead of storing a default.
      throw new SearchRuntimeException("Integer field (" + fName + ") value '" + value + "' could not be parsed into an integer.");
    }
  }

  public void setLong(int internalObjectID, long value) {
    // The cast keeps the low 32 bits; the arithmetic shift keeps the high 32, so -1 becomes -1 in
    // both halves.
    lowBits.set(internalObjectID, (int) value);
    highBits.set(internalObjectID, (int) (value >> 32));
  }

  public void delete(int internalObjectID) {
    // A deleted id then reads "0", the same as a stored zero.
    setLong(internalObjectID, 0);
  }

  public String get(int internalObjectID) {
    return Long.toString(getLong(internalObjectID));
  }

  public long getLong(int internalObjectID) {
    // The masks stop the low int from sign-extending: for 0x00000001FFFFFFFF, the low half -1
    // would otherwise set every high bit.
    return ((long) lowBits.get(internalObjectID) & 0xFFFFFFFFL) |
      (((long) highBits.get(internalObjectID) & 0xFFFFFFFFL) << 32);
  }

  public long getSpace() {
    return lowBits.getSpace() + highBits.getSpace();
  }
}
