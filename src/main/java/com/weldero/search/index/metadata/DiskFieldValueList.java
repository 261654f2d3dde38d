package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tokenizer.IndexPartition;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.util.Dictionary;
import com.weldero.util.IntIterator;
import com.weldero.util.StringIterator;
import com.weldero.util.UTF8;
import com.weldero.util.VarLengthInt;

/**
 * A FieldValueList enables you to persist FieldValues, and reconstruct persisted
 * FieldValues. When constructing an instance, you must specify a Dictionary
 * instance, which will be used for to encode field names.
 *
 * <p>To persist FieldValue objects, you must first put them in the
 * PersistableFieldValueList by calling one of the put methods. After that, you
 * call persist to get the bytes for the persistable representation back.</p>
 *
 * <p>To reconstruct the serialized representation, create a FieldValueList and
 * call hydrate with the bytes of the serialized representation.</p>
 */
public class DiskFieldValueList {
  /**
   * Value arrays hold each field's values as a prefix of non-null slots, indexed by dictionary ID;
   * the first null slot ends the field, and a field exists only while slot 0 is non-null.
   */
  private static final byte sVersion1 = 1;
  /**
   * These reader and writer buffers are reused by every hydrate and persist call on this instance.
   */
  ByteBufferWriter fBufferWriter = new ByteBufferWriter();
  ByteBufferReader fBufferReader = new ByteBufferReader();

  Value[][] fValues;
  Dictionary fFieldNameDictionary;

  /**
   * Constructs an instance using the specified Dictionary.
   */
  public DiskFieldValueList(Dictionary fieldNameDictionary) {
    fFieldNameDictionary = fieldNameDictionary;
    // The ten spare slots let a few new field IDs be used before the outer array must grow.
    fValues = new Value[fFieldNameDictionary.size() + 10][];
  }

  /**
   * Rehydrates a persisted FieldValueList, which is represented by an array
   * of bytes. The method clears the current list before reading in the
   * entries.
   */
  public void hydrate(byte[] buffer, int start, int length) {
    clear();
    fBufferReader.reset(buffer, start, length);
    byte version = fBufferReader.readByte();
    if (version != sVersion1) {
      throw new SearchRuntimeException("Unknown PersistableFieldValueList version " + version);
    }
    // Starting at -1 makes every delta at least 1 (field ID 0 is written as 1), so a delta of 0
    // can only be the terminator.
    int currentFieldId = -1;
    while (true) {
      int idDelta = fBufferReader.readInt();
      if (idDelta == 0) {// found terminator
        break;
      }
      currentFieldId += idDelta;
      int valueCount = fBufferReader.readInt();
      // After clear() the field holds no values, so this returns 0 and values are written from
      // slot 0.
      ensureCapacity(currentFieldId, valueCount);
      for (int i = 0; i < valueCount; i++) {
        fValues[currentFieldId][i] = new Value(fBufferReader.readString(), fBufferReader.readByteArray());
      }
    }
  }

  /**
   * Returns the byte-array representation of this PersistableFieldValueList that you can
   * persist and restore later by using the hydrate method.
   */
  public byte[] persist() {
    // Layout: version byte, then for each non-empty field in ascending ID order its ID delta,
    // value count and count pairs of (string, length-prefixed partition bytes), then a 0
    // terminator.
    int lastId = -1;
    fBufferWriter.reset();
    fBufferWriter.write(sVersion1);
    for (int i = 0; i < fValues.length; i++) {
      if (fValues[i] != null && fValues[i].length > 0 && fValues[i][0] != null) {
        // IDs ascend, so the delta is always positive; for fields 3 and 7 the deltas are 4 and 4.
        fBufferWriter.write(i - lastId);
        int count = 0;
        for (count = 0; count < fValues[i].length && fValues[i][count] != null; count++) {
        }
        fBufferWriter.write(count);
        for (int j = 0; j < count; j++) {
          fBufferWriter.write(fValues[i][j].fStringValue);
          fBufferWriter.write(fValues[i][j].fPartitionBytes);
        }
        lastId = i;
      }
    }
    fBufferWriter.write(0);

    // The writer buffer is reused by the next persist, so the caller gets its own copy of exactly
    // the written length.
    byte[] result = new byte[fBufferWriter.getLength()];
    System.arraycopy(fBufferWriter.getBuffer(), 0, result, 0, fBufferWriter.getLength());
    return result;
  }

  /**
   * Gets the values of a field. If the field does not exist, <code>null</code>
   * is returned.
   */
  public String[] getValues(String name) {
    String[] result = null;
    int fieldIndex = fFieldNameDictionary.getID(name);
    int valueCount = getValueCount(fieldIndex);
    if (valueCount > 0) {
      result = new String[valueCount];
      for (int i = 0; i < valueCount; i++) result[i] = fValues[fieldIndex][i].fStringValue;
    }
    return result;
  }

  /**
   * Gets a specific single value of a field, specified by the field's name and the
   * multivalue index. If the field does not exist or does not have enough values,
   * <code>null</code>is returned.
   */
  public String getValue(String fieldName, int multivalueIndex) {
    String result = null;
    int fieldIndex = fFieldNameDictionary.getID(fieldName);
    int valueCount = getValueCount(fieldIndex);
    // Indexes outside the dictionary or array give a count of 0, so unknown names return null
    // here.
    if (valueCount > multivalueIndex) {
      result = fValues[fieldIndex][multivalueIndex].fStringValue;
    }
    return result;
  }

  /**
   * Returns the Partition instances that correspond to the values of a field.
   * The Partition of the first returned String is at index 0, and so on.
   * If the field does not exist, <code>null</code> is returned.
   *
   * @see #getValues
   */
  public Partition[] getPartitions(String fieldName) {
    Partition[] partitions = null;
    int fieldIndex = fFieldNameDictionary.getID(fieldName);
    int valueCount = getValueCount(fieldIndex);
    if (valueCount > 0) {
      partitions = new Partition[valueCount];
      for (int i = 0; i < valueCount; i++) {
        partitions[i] = (Partition) new IndexPartition(fValues[fieldIndex][i].fPartitionBytes);
      }
    }
    return partitions;
  }

  /**
   * Adds values to a field. If the field does not exist, a new one is created,
   * and the values are added. Each value is assigned the corresponding Partition.
   *
   * @see #getPartitions
   */
  public void put(String fieldName, String[] values, Partition[] partitions) {
    assert values.length == partitions.length : "The count of strings does not match the count of partitions";
    int fieldIndex = fFieldNameDictionary.add(fieldName);
    int valueCount = values.length;
    // New values are appended after any the field already holds.
    int existingValueCount = ensureCapacity(fieldIndex, valueCount);
    for (int i = 0; i < valueCount; i++) {
      fValues[fieldIndex][existingValueCount+i] = new Value(values[i], convertPartition(partitions[i]));
    }
  }

  /**
   * Adds a value to a field. If the field does not exist, a new one is created,
   * and the value is added. The value is assigned the provided Partition.
   * When getPartitions is called for fieldName, the index positions of the
   * Partition object that corresponds to the specified value is added to
   * the values of fieldName.
   *
   * @see #getPartitions
   */
  public void put(String fieldName, String value, Partition partition) {
    int fieldIndex = fFieldNameDictionary.add(fieldName);
    // The returned count of existing values is the first free slot.
    int valueCount = ensureCapacity(fieldIndex, 1);
    fValues[fieldIndex][valueCount] = new Value(value, convertPartition(partition));
  }

  /**
   * Returns an iterator of all the fieldNames in the List.
   */
  public StringIterator getFieldNameIterator() {
    // Walks the live value array, skipping fields whose slot 0 is null; once exhausted, next
    // returns null.
    return new StringIterator() {
      int fIndex = -1;
      String fNext = null;
      {
        // Fetches ahead so hasNext is correct before the first next call.
        doFetchNext();
      }

      public boolean hasNext() {return fNext != null;}

      public String next() {
         String next = fNext;
         doFetchNext();
         return next;
      }

      private void doFetchNext() {
        fNext = null;
        while (fNext == null && ++fIndex < fValues.length)
          if (fValues[fIndex] != null && fValues[fIndex].length > 0 && fValues[fIndex][0] != null)    {
            fNext = fFieldNameDictionary.get(fIndex);
          }
      }
    };
  }

  private byte[] convertPartition(Partition partition) {
    // Any other Partition is rebuilt token by token as an IndexPartition so that all stored bytes
    // come from the same block format.
    if (!(partition instanceof IndexPartition)) {
      IndexPartition tmp = new IndexPartition(64);
      IntIterator indexIterator = partition.getIndexIterator();
      while (indexIterator.hasNext()) {
        tmp.addToken(indexIterator.next());
      }
      partition = tmp;
    }
    return BlockUtils.getBytes(partition.getBlockIterator());
  }

  /**
   * Removes a field and all its values. If the field does not exist,
   * calling this method does nothing.
   */
  public void remove(String fieldName) {
    int fieldIndex = fFieldNameDictionary.getID(fieldName);
    if (fieldIndex >= 0 && fieldIndex < fValues.length &&
        fValues[fieldIndex] != null && fValues[fieldIndex].length > 0 && fValues[fieldIndex][0] != null) {
      // Slots are nulled instead of dropping the array, so the field's array is reused by later
      // puts.
      for (int j = 0; j < fValues[fieldIndex].length && fValues[fieldIndex][j] != null; j++) {
        fValues[fieldIndex][j] = null;
      }
    }
  }

  /**
   * Returns <code>true</code> if the field list is empty or <code>false</code>
   * if it contains field entries.
   */
  public boolean isEmpty() {
    return size() == 0;
  }

  /**
   * Removes all fields and values from the FieldValue list.
   *
   * @see #remove
   */
  public void clear() {
    for (int i = 0; i < fValues.length; i++) {
      if (fValues[i] != null && fValues[i].length > 0 && fValues[i][0] != null) {
        for (int j = 0; j < fValues[i].length && fValues[i][j] != null; j++) {
          fValues[i][j] = null;
        }
      }
    }
  }

  /**
   * Returns the number of distinct fields in the list.
   */
  public int size() {
    int size = 0;
    for (int i = 0; i < fValues.length; i++) {
      if (fValues[i] != null && fValues[i].length > 0 && fValues[i][0] != null) {
        size++;
      }
    }
    return size;
  }

  // Makes room for valueCount more values of the field; returns how many values it already holds.
  private int ensureCapacity(int fieldIndex, int valueCount) {
    if (fieldIndex >= fValues.length) {
      // Grows with 32 spare IDs, e.g. ID 40 gives a length of 72.
      Value[][] tmp = new Value[fieldIndex + 32][];
      System.arraycopy(fValues, 0, tmp, 0, fValues.length);
      fValues = tmp;
    }
    int usedSlots = 0;
    if (fValues[fieldIndex] == null) {
      fValues[fieldIndex] = new Value[valueCount];
    } else {
      usedSlots = getValueCount(fieldIndex);
      if (fValues[fieldIndex].length < valueCount + usedSlots) {
        // Four spare slots: with 2 values in a 2-slot array, adding 1 gives 7 slots.
        Value[] tmp = new Value[valueCount + usedSlots + 4];
        System.arraycopy(fValues[fieldIndex], 0, tmp, 0, fValues[fieldIndex].length);
        fValues[fieldIndex] = tmp;
      }
    }
    return usedSlots;
  }

  private int getValueCount(int fieldIndex) {
    int valueCount = 0;
    if (fieldIndex >= 0 && fieldIndex < fValues.length && fValues[fieldIndex] != null) {
      for (valueCount = 0; valueCount < fValues[fieldIndex].length && fValues[fieldIndex][valueCount] != null; valueCount++) {
      }
    }
    return valueCount;
  }

  private static class ByteBufferReader {
    byte[] fBuffer = null;
    int fOffset, fEnd;

    public void reset(byte[] buffer, int start, int length) {
      fBuffer = buffer;
      fOffset = start;
      fEnd = fOffset + length;
    }

    public String readString() {
      int start = fOffset;
      int length = 0;
      // A string ends at a zero byte or at the end of the array; the offset then steps past that
      // byte.
      while (fOffset < fBuffer.length && fBuffer[fOffset] != 0) {
        length++;
        fOffset++;
      }
      fOffset++;
      return UTF8.convert(fBuffer, start, length);
    }

    public int readInt() {
      int value = VarLengthInt.decode(fBuffer, fOffset);
      fOffset = VarLengthInt.skipValues(fBuffer, fOffset, 1);
      return value;
    }

    public byte readByte() {
      return fBuffer[fOffset++];
    }

    public byte[] readByteArray() {
      int size = VarLengthInt.decode(fBuffer, fOffset);
      fOffset = VarLengthInt.skipValues(fBuffer, fOffset, 1);
      byte[] result = new byte[size];
      System.arraycopy(fBuffer, fOffset, result, 0, size);
      fOffset += size;
      return result;
    }
  }

  private static class ByteBufferWriter {
    byte[] fBuffer = new byte[256];
    int fOffset;

    public void reset() {
      fOffset = 0;
    }

    public byte[] getBuffer() {
      return fBuffer;
    }

    public int getLength() {
      return fOffset;
    }

    public void write(String value) {
      // Reserves up to three bytes per char plus one, e.g. 10 bytes for "abc".
      ensureBufferCapacity(value.length() * 3 + 1);
      fOffset += UTF8.convert(value, fBuffer, fOffset);
    }

    public void write(int value) {
      ensureBufferCapacity(VarLengthInt.getEncodedSize(value));
      fOffset = VarLengthInt.encode(value, fBuffer, fOffset);
    }

    public void write(byte value) {
      ensureBufferCapacity(1);
      fBuffer[fOffset++] = value;
    }

    public void write(byte[] value) {
      int size = value.length;
      // Arrays are written as a var-length size followed by the raw bytes, matching readByteArray.
      ensureBufferCapacity(VarLengthInt.getEncodedSize(size) + size);
      fOffset = VarLengthInt.encode(size, fBuffer, fOffset);
      System.arraycopy(value, 0, fBuffer, fOffset, size);
      fOffset += size;
    }

    private void ensureBufferCapacity(int requiredCapacity) {
      if (fOffset + requiredCapacity > fBuffer.length) {
        // Doubling is capped at 64 KB, but the new size always covers the request plus 64; at
        // length 256, offset 250 and a 10-byte need, this gives 512.
        int newSize = Math.max(fOffset + requiredCapacity + 64, Math.min(fBuffer.length * 2, 64 * 1024));
        byte[] tmp = new byte[newSize];
        System.arraycopy(fBuffer, 0, tmp, 0, fOffset);
        fBuffer = tmp;
      }
    }
  }

  private static class Value {
    String fStringValue;
    byte[] fPartitionBytes;

    public Value(String stringValue, byte[] partitionBytes) {
      fStringValue = stringValue;
      fPartitionBytes = partitionBytes;
    }
  }
}
