/*
 * Defines stores that hold, for each integer object id, an ordered list of byte blocks. Values are
 * written through set, replace and edit, and read by id, by forward iteration or by a visitor
 * scan. Factory hands out stores that share one BlockStore per store number, creating it on first
 * use and caching it in a static table until resetGlobals.
 */
package com.weldero.search.util.store;

import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.ObjectVector;

/**
 * A store of values keyed by object id.
 * The store contains an array of values for a given entry point (object id), 
 * which in turn are byte arrays (blocks).
 */
public interface Store extends Profileable {

  void set(int id, BlockIterator value);
  void replace(int id, BlockIterator value);
  /**
   * In SimpleStore, editPoint -1 appends, and editLength bytes at editPoint are replaced by
   * editValue.
   */
  void edit(int id, BlockIterator editValue, int editPoint, int editLength);
  void delete(int id);

  Object get(int id, BlockFactory factory);
  ObjectVector getAll(int id, BlockFactory factory);
  boolean hasValue(int id);
  
  StoreIterator getIterator(BlockFactory factory);
  SetIterator getSetIterator(); 
  
  void free();

  // Scannable
  public static interface ValueVisitor {
    void nextObject(int id);
    void nextObjectDelta(int delta);
    void handleNextValuePiece(byte[] block, int offset, int length);
    void done();    
  }
  /**
   * SimpleStore calls nextObject(id), then for each value nextObjectDelta and
   * handleNextValuePiece, with done last.
   */
  void scan(ValueVisitor visitor);

  int getMaxID();
  
  public static interface SetIterator {
    void set(int id, BlockIterator value);
    void done();    
  }
  
  public static interface StoreIterator {
    boolean next();
    boolean skipToId(int id);
    boolean hasCurrent();
    int getCurrentId();
    Object getCurrentValue();
  }
  
  int getEntryCount();

  long getSpace();
  
  public static class Factory {
    public static final int sBlockStore_TextFieldContent = 0;
    public static final int sBlockStore_TextIndex = 1;
    public static final int sBlockStore_Other = 2;
    
    static ObjectVector fBlockStores = new ObjectVector();
  
    public static Store create(int blockStoreNumber) {
      int bsType;
      // A null result means no BlockStore is cached yet for this number.
      BlockStore bs = (BlockStore)fBlockStores.get(blockStoreNumber);
      if(bs == null) {
        bs = new BlockStoreImpl.Root();
        fBlockStores.set(blockStoreNumber, bs);
      }      
      // Numbers 0 and 1 map to their own types; any other number, sBlockStore_Other included, uses
      // type 2 but still gets its own cached BlockStore.
      switch(blockStoreNumber) {
        case sBlockStore_TextFieldContent:
          bsType = 0;
          break;
        case sBlockStore_TextIndex:
          bsType = 1;
          break;
        default:
          bsType = 2;
          break;
      }
      return new BaseStore(bs, bsType);
    }
    
    public static void resetGlobals() {
      // Later create calls build fresh BlockStores instead of reusing the earlier ones.
      fBlockStores = new ObjectVector();
    }
  }
  
}
