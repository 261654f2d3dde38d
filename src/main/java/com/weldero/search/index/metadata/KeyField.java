package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.DeleteMask;
import com.weldero.search.iterators.BitVectorObjectIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.BitVector;
import com.weldero.search.util.ObjectBaseHashSet;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * A record counts as deleted when its bit in defined is clear, which lets this field act as its
 * own delete mask.
 */
public class KeyField extends TextField implements DeleteMask, Serializable{

  private boolean bLoaded = false;

  public KeyField(){
    this((String)null,(KeyField)null);
  }

  public KeyField(String name){
   this(name, (KeyField)null);
  }

  public KeyField(KeyField kf){
    this((String) null,kf);
  }

  protected KeyField(String name,KeyField kf) {
    super(name, null, true);
    idMap = new KeyHashSet();
    defined = new BitVector();
    if(kf != null) {
      // Only the defined bits are copied from kf. Its values and idMap are not.
      int sizeOfInputKeyField = kf.defined.size();
      for(int i=0;i<sizeOfInputKeyField;i++){
        defined.set(i, kf.defined.get(i));
      }
    }
  }

  protected void doPersist(MetadataPersist.Output s, int type) throws IOException {
    if (type != 228)
      throw new SearchRuntimeException("Unknown type specified.");

    // The parent content is written under 226, which doHydrate reads back for type 228.
    super.doPersist(s,226);
    s.writeInt(sizeOfIndexSpace);
    s.doTypeAndObject(102,defined);
    s.doTypeAndObject(211,idMap);

  }

  protected void doHydrate(MetadataPersist.Input s, int type) throws IOException, java.lang.ClassNotFoundException {
    // Type 210 stores no idMap, so the map is rebuilt by re-adding each defined value. Each value
    // must land at the id it is stored under.
    if (type == 210) {
      //old key field: rebuild idMap from the defined entries
      super.doHydrate(s, 203);
      int sizeRead = s.readInt();
      s.doTypeAndObject(102,defined);
      int size = defined.size();
      for (int i = 0; i < size; i++) {
        if (defined.get(i)) {
          // The index space is set to i before each add; the check below throws if the value gets
          // any id other than i.
          sizeOfIndexSpace = i;
          if (i != idMap.add(getInternal(i))) {
            throw new SearchRuntimeException("Unable to hydrate old format.");
          }
        }
      }
      // A stored size larger than the last defined id wins.
      sizeOfIndexSpace = Math.max(sizeOfIndexSpace,sizeRead);
    } else {
      if (type == 228) {
        super.doHydrate(s, 226);
      } else if (type == 214) {
        super.doHydrate(s, 203);
      } else {
        throw new SearchRuntimeException("Unknown type specified.");
      }
      sizeOfIndexSpace = s.readInt();
      // Only a non-empty index space counts as a delete mask loaded from a checkpoint.
      if(sizeOfIndexSpace > 0) {
        bLoaded = true;
      }
      // Read in the same order doPersist writes them.
      s.doTypeAndObject(102, defined);
      s.doTypeAndObject(211,idMap);
    }
  }

  ////////////////
  // ID Mapping //
  ////////////////

  protected KeyHashSet idMap;
  protected BitVector defined;
  protected int sizeOfIndexSpace = 0;

  public int getInternalID(String externalObjectID) {
    return idMap.getIndex(externalObjectID);
  }

  public int addExternalID(String externalObjectID) {
    int internalObjectID = idMap.getIndex(externalObjectID);
    // A duplicate external id returns the existing internal id instead of allocating a new one.
    if(internalObjectID != -1)
      return internalObjectID;
    internalObjectID = idMap.add(externalObjectID);
    // New ids are marked defined, so isDeleted reports them as live.
    defined.set(internalObjectID,true);
    return internalObjectID;
  }

  public int getMaxInternalObjectID() {
    // An empty index space gives -1, meaning there are no ids.
    return sizeOfIndexSpace - 1;
  }

  //////////////////
  // DeleteMask
  //////////////////

  public DeleteMask getDeleteMask() {
    return this;
  }

  public boolean deleteMaskLoadedFromCheckpoint() {
    return bLoaded;
  }

  public final boolean isDeleted(int internalObjectID) {
    return !defined.get(internalObjectID);
  }

  ////////////////
  // ObjectField
  ///////////////

  public ObjectIterator getIterator() {
    return new BitVectorObjectIterator(defined, getMaxInternalObjectID(), true);
  }

  /////////////
  // KeyField
  /////////////

  public void set(int internalObjectID, String externalObjectID) {
    doSet(internalObjectID, externalObjectID);
  }

  protected void doSet(int internalObjectID, String externalObjectID) {
    // This field is single valued; an existing value must match the new one.
    String currentValue = super.get(internalObjectID, 0);
    if(currentValue != null) {
      if(!currentValue.equals(externalObjectID)){
        throw new SearchRuntimeException("Internal error: For id=" + internalObjectID + " the current value is ("
          + currentValue + ") new value is (" + externalObjectID + ").");
      }
    } else {
      super.set(internalObjectID, externalObjectID);
    }
  }

  protected String getInternal(int internalObjectID) {
    return super.get(internalObjectID);
  }

  public String get(int internalObjectID) {
    String value = super.get(internalObjectID);
    if(value == null) {
      return null;
    }
    //Perform sanity check between KeyField and the IdMap
    //if KeyField value does not have a reverse mapping into idMap that indicates catastrophic failure
    int id = idMap.getIndex(value);
    if(id != internalObjectID) {
      throw new SearchRuntimeException("Key value of " + value + " does not match idMap, got=" + id + " expected="
        + internalObjectID);
    }
    return value;
  }

  /* Removes value associated with internalObjectID from idMap
     and marks the id as no longer defined. */
  public void delete(int internalObjectID) {
    // get() performs the idMap consistency check, so a mismatched key throws before anything
    // changes. The parent delete runs even when there is no value.
    String externalObjectID = get(internalObjectID);
    if(externalObjectID != null) {
      idMap.remove(externalObjectID);
      defined.set(internalObjectID,false);
    }
    super.delete(internalObjectID);
  }

  public void clear(int internalObjectID) {
    // Intentionally does nothing: clearing must not modify this field's data.
  }

////////////
// Profile
////////////

  public void profile(ProfileType type, Profile profile) {
    profile.setClassId(KeyField.class.getName());
    profile.setName(fName);
    if (type.isType(ProfileType.MEMORY))
      profile.set("memoryAllocated", ProfileType.MEMORY, 2, getSpace());
  }


  public long getSpace() {
    return super.getSpace() + idMap.getSpace() + defined.getSpace();
  }

  public void dump(PrintStream out) {
    int length = sizeOfIndexSpace;
    for (int i = 0; i < length; i++) {
      out.print(i + " " + get(i));
      if (i + 1 < length)
        out.print(", ");
    }
  }


  /*
   * Maps external key values to internal object ids, using this field's
   * values as the backing store. Its reset method rebuilds the map by
   * scanning the stored field content and assigning each value to the
   * object id it is stored under.
   */
  public class KeyHashSet extends ObjectBaseHashSet {
    public KeyHashSet() {
      super(new FieldValueStore());
    }

    /*
     *  Handles the loading of the map by scanning through the content
     *  and setting the values of the map according to the object ID's
     */
    private class TokenResetVisitor implements Store.ValueVisitor {
      int fCurrentId = 0;
      BlockFactory fPartitionStringFactory;
      SingleBlockIterator fReusableBlockIterator = new SingleBlockIterator();

      public TokenResetVisitor(BlockFactory partitionStringFactory) {
        this.fPartitionStringFactory = partitionStringFactory;
      }

      public void nextObject(int id) {
        fCurrentId = id;
      }

      public void nextObjectDelta(int idDelta) {
        // Ids arrive either as absolute values or as deltas from the previous id.
        fCurrentId += idDelta;
      }

      public void handleNextValuePiece(byte[] buffer, int offset, int length) {
        // Create a String and load it into the map.
        fReusableBlockIterator.reset(buffer, offset, length);
        String value = (String) fPartitionStringFactory.create(fReusableBlockIterator);
        // The value is put in its bucket under the id it is already stored at; no new id is
        // allocated.
        addToBucket(getBucket(value), fCurrentId);
      }

      public void done() {
      }
    }

    public void reset(int size, boolean reuseIDs, BitVector notUsedIndexes) {
      super.reset(size, reuseIDs, notUsedIndexes);
      // This check runs after super.reset, and the scan below needs in-memory content.
      if(!(KeyField.this.fStorage instanceof TextFieldStorageMemory)) {
        throw new SearchRuntimeException("Internal Error: KeyFields must use a memory based TextFieldStorageStrategy");
      }
      TextFieldStorageMemory memoryStorage = (TextFieldStorageMemory) KeyField.this.fStorage;
      memoryStorage.fContent.scan( new TokenResetVisitor(memoryStorage.fPartitionStringFactory));
    }
  }

  /*
    Value store for the idMap that simply wraps this field's values.
   */
  protected class FieldValueStore extends ObjectBaseHashSet.ValueStore {

    public Object get(int index) {
      return getInternal(index);
    }

    public void set(int index, Object value) {
      doSet(index,(String) value);
      // The index space grows to cover the highest id written and never shrinks here.
      if(index >= sizeOfIndexSpace) {
        sizeOfIndexSpace = index + 1;
      }
    }

    public void remove(int index) {
      // do nothing
    }

    public int sizeOfIndexSpace() {
      return sizeOfIndexSpace;
    }

    public long getSpace() {
      //The values themselves are accounted for by the field's own space
      return 4;
    }

    public int hash(Object value) {
      return value.hashCode();
    }

    public boolean equals(Object a, Object b) {
      return a.equals(b);
    }
  }
}
