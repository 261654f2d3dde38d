/*
 * Keeps values in memory in a three-level array, indexed first by object id and then by value
 * slot. Each slot is a byte block that starts with a 4-byte length header, followed by the data
 * and spare room. set appends a block at the first free slot for an id, growing the id table
 * through ensureIdRange and the slot array as needed, while edit rewrites only the first block in
 * place. get, getAll, scan, the counters and the store iterator all walk this same layout and
 * treat the first null slot as the end of an id's values.
 */
package com.weldero.search.util.store;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.ObjectVector;
import com.weldero.util.Array;

/**
 * In memory implementation of memory store.  Used in unit tests and places
 * where an object id uniquely identifies an object.
 */
public class SimpleStore implements Store {

  // Fields
  protected int fBlockExcessLengthInitial = 64;  
  /**
   * Entry is null when the id has no value; otherwise the non-null slots form a prefix, each laid
   * out as [int data length][data][unused bytes].
   */
  byte[][][] fByteStore; // object_id => excess array of blocks
  
  public SimpleStore() {
    // Covers ids 0 to 1023 at first; set grows the table for larger ids.
    this(1024);
  }
  
  public SimpleStore(int idRange) {
    // idRange is only the starting table length, not a limit on ids.
    fByteStore = new byte[idRange][][];
  }

  // Methods
  public void free() {
    // Drops every value but keeps the current table length, so capacity grown by earlier sets
    // remains.
    fByteStore = new byte[fByteStore.length][][];
  }
  
  public boolean hasValue(int id) {
    // Ids outside the table report no value instead of throwing.
    return id >= 0 && id < fByteStore.length && fByteStore[id] != null;
  }

  public void delete(int id) {
    if (id >= 0 && id < fByteStore.length) {
      // Out-of-range ids are ignored; clearing the top-level entry drops all blocks for the id at
      // once.
      fByteStore[id] = null;
    }
  }

  public SetIterator getSetIterator() {
    return new SetIteratorImpl();
  }

  public void set(int id, BlockIterator value) {
    // Negative ids are silently ignored.
    if (id < 0) return;
    ensureIdRange(id);
    // Figure out where to put value
    int valueSize = value.getSize();
    // Block holds the 4 header bytes, the value and fBlockExcessLengthInitial spare bytes so later
    // appends by edit can often fit without reallocating; a 10-byte value gets a 78-byte block.
    byte[] valueBytes = new byte[valueSize+4+fBlockExcessLengthInitial];
    // Header records the data length, not the block length, so readers stop before the spare
    // bytes.
    Array.writeInt(valueBytes, 0, valueSize);
    System.arraycopy(BlockUtils.getBytes(value), 0, valueBytes, 4, valueSize);
    if (fByteStore[id] == null) {
      fByteStore[id] = new byte[][] { valueBytes };
    } else {
      // Slots fill as a prefix, so the first null slot is the append position.
      int pos = 0;
      while (pos < fByteStore[id].length && fByteStore[id][pos] != null) pos++;
      if (pos == fByteStore[id].length) {
        // A full slot array grows by eight slots.
        byte[][] tmp = new byte[fByteStore[id].length+8][];
        System.arraycopy(fByteStore[id], 0, tmp, 0, pos);
        fByteStore[id] = tmp;
      }
      fByteStore[id][pos] = valueBytes;
    }
  }
  
  public void replace(int id, BlockIterator value) {
    // Deleting first makes set start a fresh slot array, leaving the new value as the id's only
    // block.
    delete(id);
    set(id, value);
  }

  public void edit(int id, BlockIterator editValue, int editPoint, int editLength) {
    // -1 means append at the end of the current value.
    if (editPoint < -1) throw new SearchRuntimeException("Invalid edit point");
    if (editValue == null) editValue = new SingleBlockIterator(new byte[0]);
    
    if (!hasValue(id)) {
      // With no existing value only append (-1) or position 0 make sense, and both reduce to
      // storing the edit value as the first block.
      if (editPoint != -1 && editPoint != 0) throw new SearchRuntimeException("Attempt to edit object with no value");
      set(id, editValue);
    } else {
      // Performs a simple edit to field contents on the first (only) block of data for the object.
      int size = editValue.getSize();
      // Only the first block is edited; further blocks added by set are left untouched.
      byte[] block = fByteStore[id][0];
      int nDataBytes = Array.readInt(block, 0);
      if (editPoint > nDataBytes) throw new SearchRuntimeException("Edit spec past end of value");

      // New length is old length plus inserted bytes minus removed bytes: 20 bytes, inserting 5
      // while removing 3, gives 22.
      int newSize = nDataBytes + size - editLength;
      if (newSize + 4 > block.length) {
        // Grows by up to the current data length, capped at 256K, but at least enough for the new
        // data plus 64 spare: nDataBytes 100 and newSize 150 give max(200, 218) = 218.
        int newBlockSize = Math.max(nDataBytes+Math.min(nDataBytes, 256*1024), newSize+4+64);
        byte[] tmp = new byte[newBlockSize];
        // The header is not copied because it is rewritten after the edit.
        System.arraycopy(block, 4, tmp, 4, nDataBytes);
        block = fByteStore[id][0] = tmp;
      }
      
      if (editPoint == nDataBytes || editPoint == -1) {
        // editing at end of value
        BlockUtils.copyBytes(editValue, block, nDataBytes+4);
      } else {
        // Shifts the tail after the replaced range so it starts right after the inserted bytes;
        // arraycopy copies overlapping ranges within one array correctly.
        System.arraycopy(block, editPoint+4+editLength, block, editPoint+4+size, nDataBytes-(editPoint+editLength));
        BlockUtils.copyBytes(editValue, block, editPoint+4);
      }

      // Length is written last because the steps above read the old length.
      Array.writeInt(block, 0, newSize);
    }
  }
  
  public Object get(int id, BlockFactory factory) {
    Object result = null;
    if (id >= 0 && id < fByteStore.length && fByteStore[id] != null) {
      // Returns only the first block, or null when the id has none; the factory sees just the data
      // bytes, without header or spare room.
      result = factory.create(new SingleBlockIterator(fByteStore[id][0], 4, Array.readInt(fByteStore[id][0],0)));
    }
    return result;
  }

  public ObjectVector getAll(int id, BlockFactory factory) {
    // Returns null, not an empty vector, when the id has no value.
    ObjectVector results = null;
    if (id >= 0 && id < fByteStore.length && fByteStore[id] != null) {
      results = new ObjectVector();
      for(int i=0; i < fByteStore[id].length && fByteStore[id][i] != null; i++) {
        results.add(factory.create(new SingleBlockIterator(fByteStore[id][i], 4, Array.readInt(fByteStore[id][i],0))));
      }
    }
    return results;
  }
  
  public void profile(ProfileType type, Profile profile) {
    profile.setClassId(SimpleStore.class.getName());
    // Memory use is reported only when the requested profile type includes MEMORY.
    if (type.isType(ProfileType.MEMORY)) profile.set("memoryAllocated", ProfileType.MEMORY, 2, getSpace());
  }
    
  public long getSpace() {
    // Estimate counts 4 bytes per reference slot plus each block's full length, header and spare
    // bytes included, so it reflects allocation rather than data size.
    long size = fByteStore.length * 4;
    for(int i=0; i < fByteStore.length; i++) {
      if (fByteStore[i] != null) {
        size += (fByteStore[i].length * 4);
        for (int j=0; j < fByteStore[i].length; j++) {
          if (fByteStore[i][j] == null) break;
          size += fByteStore[i][j].length;
        }
      }
    }
    return size;
  }
  
  public void scan(ValueVisitor visitor) {
    for (int i=0; i < fByteStore.length; i++) {
      if (fByteStore[i] != null) {
        // The visitor gets one nextObject call per id with a value, then for each block a zero
        // delta followed by that block's data range.
        visitor.nextObject(i);
        for (int j=0; j < fByteStore[i].length; j++) {
          if (fByteStore[i][j] == null) break;
          visitor.nextObjectDelta(0);
          visitor.handleNextValuePiece(fByteStore[i][j], 4, Array.readInt(fByteStore[i][j],0));
        }
      }
    }
    // done is called once even when the store is empty.
    visitor.done();
  }
  
  public StoreIterator getIterator(BlockFactory factory) {
    return new StoreIteratorImpl(factory);
  }

  public int getMaxID() {
    // Scans down from the top because the table can be longer than the highest id used; an empty
    // store returns 0, the same as when only id 0 has a value.
    for (int i=fByteStore.length-1; i >= 0; i--) {
      if (fByteStore[i] != null && fByteStore[i].length > 0 && fByteStore[i][0] != null) return i;
    }
    return 0;
  }

  public int getEntryCount() {
    int entryCount = 0;
    for (int i=0; i < fByteStore.length; i++) {
      if (fByteStore[i] != null) {
        for (int j=0; j < fByteStore[i].length; j++) {
          if (fByteStore[i][j] == null) break;
          // Counts blocks, not ids.
          entryCount++;
        }
      }
    }
    return entryCount;
  }

  // Helpers
  private void ensureIdRange(int id) {
    if (id >= fByteStore.length) {
      // Grows by the table length, capped at 256K, or to exactly id+1 if that is not enough: with
      // length 1024, id 1500 gives 2048 and id 5000 gives 5001.
      int growBy = Math.min(fByteStore.length, 256*1024);
      if (fByteStore.length + growBy > id) id = fByteStore.length + growBy;
      else id += 1;
      byte[][][] tmp = new byte[id][][];
      System.arraycopy(fByteStore, 0, tmp, 0, fByteStore.length);
      fByteStore = tmp;
    }
  }
  
  private class SetIteratorImpl implements SetIterator {
    protected SetIteratorImpl() {
    }
    public void set(int id, BlockIterator value) {
      // Writes go straight to the store, so done has nothing to flush.
      SimpleStore.this.set(id, value);
    }
    public void done() {
      return;
    }
  }

  private class StoreIteratorImpl implements StoreIterator {
    private BlockFactory fFactory;
    /**
     * fId and fValue mark the next slot to visit; after a hit fValue points past the returned
     * block while fId stays on its id, which is what getCurrentId reports.
     */
    private int fId = 0;
    private int fValue = 0;
    /**
     * The same iterator is repointed on every step, so a factory that keeps it would see it
     * change.
     */
    private SingleBlockIterator fReusableBlockIterator = new SingleBlockIterator();
    private Object fCurrentValue = null;
    
    public StoreIteratorImpl(BlockFactory factory) {
      // A null factory falls back to the default from BlockUtils.
      fFactory = (factory != null ? factory : BlockUtils.blockIteratorFactory);
    }
    public boolean hasCurrent() {
      return fCurrentValue != null;
    }
    public boolean skipToId(int id) {
      // Only moves forward; a target below the current position is ignored and iteration continues
      // from there.
      return advance(id);
    }
    public boolean next() {
      return advance(fId);
    }
    private boolean advance(int minId) {
      fCurrentValue = null;
      // Once past the end the iterator stays exhausted, and hasCurrent turns false because
      // fCurrentValue was just cleared.
      if (fId >= fByteStore.length) return false;
      if (minId > fId) {
        // Clamping means a target beyond the table ends iteration instead of indexing out of
        // bounds.
        fId = Math.min(minId, fByteStore.length);
        fValue = 0;
      }
      while (fId < fByteStore.length) {
        if (fByteStore[fId] == null) {
          fId++;
          continue;
        }
        // The end of this id's slots moves on to the next id's first slot.
        if (fValue >= fByteStore[fId].length || fByteStore[fId][fValue] == null) {
          fId++;
          fValue = 0;
        } else {
          fReusableBlockIterator.reset(fByteStore[fId][fValue], 4, Array.readInt(fByteStore[fId][fValue], 0));
          fCurrentValue = fFactory.create(fReusableBlockIterator);
          fValue++;
          return true;
        }
      }
      return false;
    }
    public int getCurrentId() {
      return fId;
    }
    public Object getCurrentValue() {
      return fCurrentValue;
    }
  }
}
