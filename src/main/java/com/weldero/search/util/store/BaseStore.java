/*
 * Stores byte values keyed by integer id in a tree of 128-byte blocks taken from a BlockStore.
 * Values too large for a block go to variable-length blocks in an ArbitaryLengthBlockStore.
 * Internal blocks hold varint (id, pointer) pairs, where the pointer is twice a block number with
 * the low bit set for a leaf child. Leaf blocks hold value pieces, each behind a preamble packing
 * idAndFlag (twice the id gap from the previous piece, plus 1 when the stored bytes are a pointer)
 * and the byte size. Each keyed operation starts an InternalBlockScanner at top with base id 0 and
 * descends one level per call to a LeafBlockScanner; an overflowing block returns (separator id,
 * pointer) pairs that each level absorbs with handleSplit, and splitTop turns a split reaching the
 * root into a new root. Scanning, space counting, freeing and both iterators walk the same layout,
 * and blocks are obtained and released through the protected doAllocate, doRecycle and remote
 * counterparts.
 */
package com.weldero.search.util.store;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.ObjectVector;
import com.weldero.util.Array;
import com.weldero.util.Reference;
import com.weldero.util.VarLengthInt;

class BaseStore
    implements Store
    {
    /**
     * Layout choices for the constructor: they only decide how many spare bytes a remote value
     * block gets when first allocated and when regrown; any other value is handled like
     * TYPE_EDIT_OCCASIONALY.
     */
    public static final int TYPE_SUCCINCT = 0;
    public static final int TYPE_EDIT_FREQUENT = 1;
    public static final int TYPE_EDIT_OCCASIONALY = 2;

    // ID/Size packing constants
    protected static final int IDSIZEBYTE_IDSHIFT = 5;
    /**
     * A compact preamble byte holds idAndFlag in its top three bits and the piece size in its low
     * five bits, so idAndFlag 3 with size 10 packs as (3<<5)+10 = 106.
     */
    protected static final int IDSIZEBYTE_SIZEMASK = 31;
    /**
     * A preamble byte of 0 marks the escape form, where varint idAndFlag and varint size follow;
     * encodePreamble never writes 0 as a compact byte.
     */
    protected static final int IDSIZEBYTE_ESCAPE = 0;// maybe its silly to
                                                     // use 0 since its
                                                     // always 1 byte? Its
                                                     // just clearer.
    protected static final int IDSIZEBYTE_MAXID = 7;
    /**
     * Largest idAndFlag and size that fit the compact byte; since idAndFlag is twice the id gap
     * plus the pointer flag, only gaps up to 3 stay compact.
     */
    protected static final int IDSIZEBYTE_MAXSIZE = 31;

    //
    // The first byte of a block holds the space used in the block minus one.
    //

    protected static int getSpaceUsedInBlock(byte[] block, int offset)
        {
        // The header is read as a signed byte, so a stored 127 gives 128 and a stored -1 gives 0;
        // the count includes the header byte itself, so an empty block reads 1.
        return block[offset]+1;
        }

    /**
     * Writes the header of the block starting at offset; the range check keeps newSpace-1 inside a
     * signed byte, and the alignment check depends on every block starting at a multiple of 128 in
     * its base array.
     */
    protected static void setSpaceUsed(byte[] block, int offset, int newSpace)
        {
        if (newSpace<0 || newSpace>128)
            throw new SearchRuntimeException("Store : setting block space not in valid range = "+newSpace);
        if (offset%128!=0)
            throw new SearchRuntimeException("Store : setting block space at non-block boundary");
        block[offset]=(byte)(newSpace-1);
        }

    /**
     * Adds a signed change to the current count, e.g. a header byte of 39 (40 used) with change -6
     * stores 33; the sum passes through the same range check.
     */
    protected static void modifySpaceUsed(byte[] block, int offset, int newSpace)
        {
        setSpaceUsed(block,offset,block[offset]+1+newSpace);
        }

    /**
     * Resolves a block number to its base array and offset before writing the header.
     */
    protected void setSpaceUsed(int blockNum, int newSpace)
        {
        setSpaceUsed(fBlockStore.getBaseArray(blockNum),
                    fBlockStore.getBlockOffset(blockNum),
                    newSpace);
        }


    /**
     * Block number of the root internal block; free sets it to -1.
     */
    protected int top;
    /**
     * Spare bytes added when a remote value block is first allocated (addRemoteIterator) and when
     * it must grow (editRemoteValue); both are set from the constructor's type.
     */
    protected int fBlockExcessLengthInitial = 0;
    protected int fBlockExcessLengthGrow = 32;
    /**
     * Supplies the fixed 128-byte internal blocks, leaf blocks and recursive tables.
     */
    protected BlockStore fBlockStore;
    /**
     * Each remote block starts with a 4-byte data length followed by the value bytes.
     */
    protected ArbitaryLengthBlockStore fRemoteBlockStore = new ArbitaryLengthBlockStore();

    public BaseStore(BlockStore bs)
        {
        this(bs, TYPE_EDIT_OCCASIONALY);
        }
 
    /**
     * Builds an empty tree: a root with one entry, id 0, whose pointer 2*firstLeaf+1 has its low
     * bit set so the child is read as a leaf.
     */
    public BaseStore(BlockStore bs, int type)
        {
        if (TYPE_SUCCINCT == type)
            {
            fBlockExcessLengthInitial = 0;
            fBlockExcessLengthGrow = 0;
            }
        else if (TYPE_EDIT_FREQUENT == type)
            {
            fBlockExcessLengthInitial = 32;
            fBlockExcessLengthGrow = 64;
            }
        else // TYPE_EDIT_OCCASIONALY
            {
            fBlockExcessLengthInitial = 0;
            fBlockExcessLengthGrow = 32;
            }

        fBlockStore = bs;
        top = doAllocate();
        int firstLeaf = doAllocate();
        byte[] block = fBlockStore.getBaseArray(top);
        int blockStart = fBlockStore.getBlockOffset(top);
        // Entries start after the header byte.
        int offset = blockStart + 1;
        offset = VarLengthInt.encode(0, block, offset);
        offset = VarLengthInt.encode(2 * firstLeaf + 1, block, offset);
        // The count spans the header byte plus both encoded varints.
        setSpaceUsed(block, blockStart, offset - blockStart);
        }

    //
    // This is called if a value is stored as blocks.
    // It reads the header and calls handleNextValuePiece on the visitor.
    //
    protected void getRemoteValue(int blockNum, Store.ValueVisitor visitor)
        {
        // Reads the data length stored in the block's first four bytes and hands that many bytes
        // to the visitor as a single piece.
        byte[] block = fRemoteBlockStore.getBaseArray(blockNum);
        int baseOffset = fRemoteBlockStore.getBlockOffset(blockNum);
        int nDataBytes = Array.readInt(block,baseOffset);
        visitor.handleNextValuePiece(block, 4, nDataBytes);
        }

    //
    // Visits every value piece between offset and maxOffset, following values stored elsewhere.
    //
    protected void getValue(byte[] block, int offset, int maxOffset, Store.ValueVisitor visitor)
        {
        while (offset<maxOffset)
            {
            // Each piece opens with either a compact preamble byte or the escape byte followed by
            // varint idAndFlag and size.
            int succinctDeltaFlagSize = block[offset++]&0xff;
            int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                {
                idAndFlag = VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                valueSize = VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                }
            // idAndFlag/2 is the id gap from the previous piece; further values for the same id
            // carry a gap of 0.
            visitor.nextObjectDelta(idAndFlag/2);
            // An odd idAndFlag means the stored bytes are a pointer: a varint locationAndFlag
            // whose low bit selects a remote block (odd) or a recursive table in fBlockStore
            // (even), the latter followed by the table's byte length.
            if (idAndFlag%2==1)
                {
                // Recurse for values stored as blocks.
                int locationAndFlag = VarLengthInt.decode(block,offset);
                int newOffset = VarLengthInt.skipValues(block,offset,1);
                int location = locationAndFlag/2;
                if (locationAndFlag%2==1)
                    getRemoteValue(location, visitor);
                else
                    {
                    // Recursive tables have no header byte, so their pieces are read from the
                    // block start for remoteSize bytes.
                    int remoteSize = VarLengthInt.decode(block,newOffset);
                    int remoteStart = fBlockStore.getBlockOffset(location);
                    getValue(fBlockStore.getBaseArray(location), remoteStart, remoteStart+remoteSize, visitor);
                    }
                }
            else // value stored in place.
                visitor.handleNextValuePiece(block,offset,valueSize);
            // valueSize counts the stored bytes whether they hold data or a pointer, so this lands
            // on the next preamble.
            offset+=valueSize;
            }
        }

    /**
     * Reports the leaf's base id taken from its parent entry, then walks the pieces after the
     * header; visitors add each gap to that base to recover ids.
     */
    private void scanLeafBlock(int blockNum, int baseBlockID, Store.ValueVisitor visitor)
        {
        byte[] block = fBlockStore.getBaseArray(blockNum);
        int offset = fBlockStore.getBlockOffset(blockNum);
        int spaceUsedInBlock = getSpaceUsedInBlock(block,offset);
        int endOfBlock=offset++ + spaceUsedInBlock;
        visitor.nextObject(baseBlockID);
        getValue(block,offset,endOfBlock,visitor);
        }

    /**
     * Depth-first in entry order, so ids reach the visitor ascending; recursion depth grows with
     * tree height.
     */
    private void scanInternalBlock(int blockNum, Store.ValueVisitor visitor)
        {
        byte[] block = fBlockStore.getBaseArray(blockNum);
        int offset = fBlockStore.getBlockOffset(blockNum);
        int baseOffset=offset++;
        int spaceUsedInBlock = getSpaceUsedInBlock(block,baseOffset);
        int endOfBlock=baseOffset+ spaceUsedInBlock;
        while (offset<endOfBlock)
            {
            int nextID = VarLengthInt.decode(block,offset);
            offset=VarLengthInt.skipValues(block,offset,1);
            int blockPtr = VarLengthInt.decode(block,offset);
            blockNum=blockPtr/2;
            offset=VarLengthInt.skipValues(block,offset,1);
            if (blockPtr%2==1)
                scanLeafBlock(blockNum, nextID, visitor);
            else
                scanInternalBlock(blockNum, visitor);
            }
        }

    /**
     * done runs once, after the whole tree has been visited.
     */
    public void scan(Store.ValueVisitor visitor)
        {
        scanInternalBlock(top, visitor);
        visitor.done();
        }

    /**
     * Counts the longest chain of internal blocks below blockNum plus one for the leaf level: a
     * root whose entries all point to leaves gives 2, and each extra internal level adds one.
     */
    protected int getHeight(int blockNum)
        {
        byte[] block = fBlockStore.getBaseArray(blockNum);
        int endOfBlock = fBlockStore.getBlockOffset(blockNum);
        int offset = endOfBlock+1;
        endOfBlock+=getSpaceUsedInBlock(block,endOfBlock);
        int height=1;
        // Each entry's id is skipped; only pointers with the low bit clear lead to further
        // internal blocks.
        while (offset<endOfBlock)
            {
            offset=VarLengthInt.skipValues(block,offset,1);
            int location = VarLengthInt.decode(block,offset);
            offset=VarLengthInt.skipValues(block,offset,1);
            if (location%2==1)
                continue;
            location/=2;
            int childHeight = getHeight(location);
            if (childHeight>height)
                height=childHeight;
            }
        return height+1;
        }

    // A remote block counts with the full length of its array.
    protected long getRemoteSpace(int blockNum)
        {
        byte[] block = fRemoteBlockStore.getBaseArray(blockNum);
        return block.length;
        }

    //
    // Memory is always the number of blocks allocated * 128
    //
    protected long getLeafSpace(byte[] block, int offset, int maxOffset)
        {
        // Starts with 128 for the leaf itself and adds, for each pointer piece in [offset,
        // maxOffset), the remote array length or, recursively, the 128 plus nested space of a
        // recursive table.
        long space = 128; // sizeOf(block)
        while (offset<maxOffset)
            {
            int succinctDeltaFlagSize = block[offset++]&0xff;
            int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                {
                idAndFlag=VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                valueSize=VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                }
            if (idAndFlag%2==1)
                {
                // Recurse for values stored as remote blocks
                int locationAndFlag = VarLengthInt.decode(block,offset);
                int location = locationAndFlag/2;
                if (locationAndFlag%2==1)
                    {
                    space+=getRemoteSpace(location);
                    }
                else
                    {
                    int newOffset = VarLengthInt.skipValues(block,offset,1);
                    int remoteSize = VarLengthInt.decode(block,newOffset);
                    byte[] remoteBlock = fBlockStore.getBaseArray(location);
                    int remoteStart = fBlockStore.getBlockOffset(location);
                    space+=getLeafSpace(remoteBlock, remoteStart, remoteStart+remoteSize);
                    }
                }
            offset+=valueSize;
            }
        return space;
        }

    //
    // Counts 128 bytes for every block reachable from firstBlock.
    //
    protected long getSpace(int firstBlock)
        {
        // An explicit stack holds internal blocks so that only leaf-level recursion remains; each
        // popped block is charged 128 before its entries are read.
        IntVector v = new IntVector.Block();
        v.push(firstBlock);
        long space = 0;
        while (!v.isEmpty())
            {
            int blockNum = v.pop();
            checkBlockIsOwned(blockNum);
            byte[] block = fBlockStore.getBaseArray(blockNum);
            int endOfBlock = fBlockStore.getBlockOffset(blockNum);
            int offset = endOfBlock+1;
            endOfBlock+=getSpaceUsedInBlock(block,endOfBlock);
            space+=128;
            while (offset<endOfBlock)
                {
                offset=VarLengthInt.skipValues(block,offset,1);
                int location = VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                // Leaf children are measured from just after their header byte up to their used
                // length.
                if (location%2==1)
                    {
                    int leafBlockNum = location/2;
                    checkBlockIsOwned(leafBlockNum);
                    byte[] leafBlock = fBlockStore.getBaseArray(leafBlockNum);
                    int leafOffset = fBlockStore.getBlockOffset(leafBlockNum);
                    int spaceUsedInLeafBlock = getSpaceUsedInBlock(leafBlock,leafOffset);
                    int endOfLeafBlock=leafOffset+spaceUsedInLeafBlock;
                    space+=getLeafSpace(leafBlock, leafOffset+1, endOfLeafBlock);
                    }
                else
                    v.push(location/2);
                }
            }
        return space;
        }

    /**
     * Receives the split array left over after the root handled its child's split; null means the
     * root absorbed the change. The new root lists the old root under id 0 with an even pointer,
     * then the one or two (id, pointer) pairs; e.g. {500, 2*7+1} registers leaf 7 for ids from 500
     * on, and the tree gains a level.
     */
    protected void splitTop(int[] splitSpec)
        {
        if (splitSpec==null)
            return;
        int newBlock = doAllocate();
        byte[] block = fBlockStore.getBaseArray(newBlock);
        int blockOffset = fBlockStore.getBlockOffset(newBlock);
        int offset=blockOffset+1;
        offset=VarLengthInt.encode(0,block,offset);
        offset=VarLengthInt.encode(2*top,block,offset);
        offset=VarLengthInt.encode(splitSpec[0],block,offset);
        offset=VarLengthInt.encode(splitSpec[1],block,offset);
        if (splitSpec.length>2)
            {
            offset=VarLengthInt.encode(splitSpec[2],block,offset);
            offset=VarLengthInt.encode(splitSpec[3],block,offset);
            }
        setSpaceUsed(block,blockOffset,offset-blockOffset);
        top = newBlock;
        }

    protected int getHeight()
        {
        return getHeight(top);
        }

    public Store.StoreIterator getIterator(BlockFactory factory)
        {
        // A null factory falls back to BlockUtils.blockIteratorFactory inside the iterator.
        return new StoreIteratorImpl(factory);
        }

    public long getSpace()
        {
        try
            {
            // Walking nested tables recurses, so stack exhaustion is reported as a
            // SearchRuntimeException, as in the other entry points below.
            return getSpace(top);
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.getSpace", e, 1);
            }
        }

    public void profile(ProfileType type, Profile profile)
        {
        profile.setClassId(BaseStore.class.getName());
        // The tree is only walked for memory when MEMORY profiling is requested, since getSpace
        // visits every block.
        if (type.isType(ProfileType.MEMORY))
            profile.set("memoryAllocated", ProfileType.MEMORY, 2, getSpace());
        }

    /**
     * Releases the tree from the root down and sets top to -1, so a second call skips the walk;
     * checkAllFreed runs either way.
     */
    public synchronized void free()
        {
        try
            {
            if (top!=-1)
                {
                freeBlock(top);
                top = -1;
                }
            checkAllFreed();
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.free", e, 1);
            }
        }

    /**
     * Releases the remote blocks and recursive tables named by pieces in [offset, maxOffset)
     * before recycling blockNum; for a recursive table blockNum is the table and the range is its
     * whole content.
     */
    protected void freeLeafBlock(int blockNum, byte[] block, int offset, int maxOffset)
        {
        checkBlockIsOwned(blockNum);
        while (offset<maxOffset)
            {
            int succinctDeltaFlagSize = block[offset++]&0xff;
            int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                {
                idAndFlag=VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                valueSize=VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                }
            if (idAndFlag%2==1)
                {
                // Free values stored as remote blocks
                int locationAndFlag = VarLengthInt.decode(block,offset);
                int location = locationAndFlag/2;
                if (locationAndFlag%2==1)
                    {
                    doRecycleRemote(location);
                    }
                else
                    {
                    int newOffset = VarLengthInt.skipValues(block,offset,1);
                    int remoteSize = VarLengthInt.decode(block,newOffset);
                    byte[] remoteBlock = fBlockStore.getBaseArray(location);
                    int remoteStart = fBlockStore.getBlockOffset(location);
                    freeLeafBlock(location, remoteBlock, remoteStart, remoteStart+remoteSize);
                    }
                }
            offset+=valueSize;
            }
        doRecycle(blockNum);
        }

    /**
     * Post-order: children are released before the internal block so its entries can still be
     * read.
     */
    protected void freeBlock(int blockNum)
        {
        byte[] block = fBlockStore.getBaseArray(blockNum);
        int endOfBlock = fBlockStore.getBlockOffset(blockNum);
        int offset = endOfBlock+1;
        endOfBlock+=getSpaceUsedInBlock(block,endOfBlock);
        while (offset<endOfBlock)
            {
            offset=VarLengthInt.skipValues(block,offset,1);
            int location = VarLengthInt.decode(block,offset);
            offset=VarLengthInt.skipValues(block,offset,1);
            if (location%2==1)
                {
                int leafBlockNum = location/2;
                byte[] leafBlock = fBlockStore.getBaseArray(leafBlockNum);
                int leafOffset = fBlockStore.getBlockOffset(leafBlockNum);
                int spaceUsedInLeafBlock = getSpaceUsedInBlock(leafBlock,leafOffset);
                int endOfLeafBlock=leafOffset+spaceUsedInLeafBlock;
                freeLeafBlock(leafBlockNum, leafBlock, leafOffset+1, endOfLeafBlock);
                }
            else
                freeBlock(location/2);
            }
        doRecycle(blockNum);
        }

    public boolean hasValue(int id)
        {
        // Goes through get, which yields the first stored piece for id, or null when the leaf
        // holds nothing for it.
        return get(id)!=null;
        }

    public void delete(int id)
        {
        try
            {
            // Every keyed call starts at top with base id 0; each scanner descends one more level.
            new InternalBlockScanner(this,top,0,id).doDelete();
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.delete", e, 1);
            }
        }

    public Store.SetIterator getSetIterator()
        {
        return new SetIteratorImpl();
        }

    public void set(int id, BlockIterator value)
        {
        try
            {
            // Adds a value after any values already stored for id; a split that reaches the root
            // comes back here and becomes a new root.
            splitTop(new InternalBlockScanner(this,top,0,id).doAdd(value));
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.set", e, 1);
            }
        }

    public void replace(int id, BlockIterator value)
        {
        try
            {
            // Replaces all values stored for id by a single one, or adds it when there are none.
            splitTop(new InternalBlockScanner(this,top,0,id).doReplace(value));
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.replace", e, 1);
            }
        }

    public void edit(int id, BlockIterator editValue, int editPoint, int editLength)
        {
        // editPoint -1 appends; otherwise editLength bytes from editPoint are replaced by
        // editValue. Only an id holding one value can be edited.
        assert editLength>=0;
        try
            {
            splitTop(new InternalBlockScanner(this,top,0,id).doEdit(editValue,editPoint,editLength));
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.edit", e, 1);
            }
        }

    /**
     * Returns an iterator over the first value stored for id, or null.
     */
    protected BlockIterator get(int id)
        {
        try
            {
            return new InternalBlockScanner(this,top,0,id).doGet();
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.get", e, 1);
            }
        }

    public Object get(int id, BlockFactory factory)
        {
        BlockIterator bi = get(id);
        if (bi==null)
            return null;
        return factory.create(bi);
        }

    public ObjectVector getAll(int id, BlockFactory factory)
        {
        try
            {
            // Returns every value stored for id, in order, built by factory, or null when there is
            // none.
            return new InternalBlockScanner(this,top,0,id).doGetAll(factory);
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.getAll", e, 1);
            }
        }

    public int getMaxID()
        {
        try
            {
            // Follow the rightmost path down to a leaf.
            InternalBlockScanner ibs = new InternalBlockScanner(this,top,0,Integer.MAX_VALUE);
            while (!ibs.fIsLeaf)
                ibs = new InternalBlockScanner(this,ibs.fSubblock,ibs.fLastID,ibs.fID);
            // A target of Integer.MAX_VALUE makes each scanner pick its last entry, and in the
            // leaf every piece counts as less than the target, so fLessID is the highest id stored
            // there; an empty leaf yields its base id.
            return new LeafBlockScanner(this,ibs.fSubblock,ibs.fLastID,ibs.fID).fLessID;
            }
        catch (StackOverflowError e)
            {
            throw new SearchRuntimeException("Stack Overflow in BaseStore.getMaxID", e, 1);
            }
        }

    public int getEntryCount()
        {
        // A one-element array lets the anonymous visitor hand its total back out; if done never
        // ran the result is 0.
        final Integer[] count = {null};
        scan(new Store.ValueVisitor()
            {
            int fValueCount = 0;
            boolean fIsNewId = false;

            public void nextObject(int id)
                {
                fIsNewId = true;
                }

            public void nextObjectDelta(int idDelta)
                {
                fIsNewId = true;
                }

            public void done()
                {
                count[0] = new Integer(fValueCount);
                }

            // Because getValue calls nextObjectDelta before every piece, including those with gap
            // 0 and those inside a recursive table, the flag is raised again before each piece, so
            // the total equals the number of pieces scan hands to this method.
            public void handleNextValuePiece(byte[] buffer, int offset, int length)
                {
                // Count an id once, on its first value piece.
                if (fIsNewId)
                    {
                    fIsNewId = false;
                    fValueCount++;
                    }
                }
            });
        return count[0]!=null? count[0].intValue() : 0;
        }

    /**
     * Does nothing in this class; free calls it after releasing the tree.
     */
    protected void checkAllFreed()
        {
        }

    protected void addBlockUsed(int blockNum)
        {
        }

    /**
     * Every allocation, growth and recycling of blocks in this class passes through these five
     * methods.
     */
    protected int doAllocate()
        {
        return fBlockStore.allocate();
        }

    protected void doRecycle(int blockNum)
        {
        fBlockStore.recycleBlock(blockNum);
        }

    protected int doAllocateRemote(int size)
        {
        return fRemoteBlockStore.allocate(size);
        }

    protected void doGrowRemote(int blockNum, int size)
        {
        fRemoteBlockStore.grow(blockNum, size);
        }

    protected void doRecycleRemote(int blockNum)
        {
        fRemoteBlockStore.recycleBlock(blockNum);
        }

    /**
     * Does nothing in this class; getSpace and freeLeafBlock call it for each block they visit.
     */
    protected void checkBlockIsOwned(int blockNum)
        {
        }

    //
    // Position within one block on the iteration stack of StoreIteratorImpl.
    //
    private static class BlockDescriptor
        {
        boolean fIsLeaf;
        byte[] fBuffer;
        int fBufferStart;
        int fEndOfBlock;
        int fOffset;
        int fMaxId;

        /**
         * start is the block's base offset; offset is 1 to skip the header of a tree block and 0
         * for a recursive table, which has none. maxId bounds the ids the iterator may find under
         * this block.
         */
        public void init(boolean isLeaf, byte[] buffer, int start, int size, int offset, int maxId)
            {
            fIsLeaf = isLeaf;
            fBuffer = buffer;
            fBufferStart = start;
            fEndOfBlock = start+size;
            fOffset = start+offset;
            fMaxId = maxId;
            }
        }

    /**
     * Walks the tree with an explicit stack of BlockDescriptors instead of recursion, producing
     * values in id order and resetting one SingleBlockIterator for every value held in a block or
     * remote block.
     */
    private class StoreIteratorImpl implements StoreIterator
        {
        private BlockFactory fFactory;
        /**
         * Doubled by allocateNextBlock when the tree plus nested tables is deeper than the array.
         */
        private BlockDescriptor[] fBlocks = new BlockDescriptor[10];
        private int fNextFreeBlock = 0;
        /**
         * Running id: set from an internal entry when a child is pushed, then raised by each leaf
         * piece's gap.
         */
        private int fCurrentId = 0;
        private SingleBlockIterator fReusableBlockIterator = new SingleBlockIterator();
        private Object fCurrentValue = null;

        // adding to prevent thousands of object creations
        private Reference.Int offset=new Reference.Int();
           
        public StoreIteratorImpl(BlockFactory factory)
            {
            fFactory = factory!=null? factory: BlockUtils.blockIteratorFactory;
            // Only the root is pushed; next or skipToId must run before a current value exists.
            addInternal(top, Integer.MAX_VALUE);
            }

        public boolean hasCurrent()
            {
            return fCurrentValue != null;
            }

        /**
         * Moves forward to the first value with id at least id; positions already passed are never
         * revisited.
         */
        public boolean skipToId(int id)
            {
            return advance(id);
            }

        /**
         * Passing the current id rather than one past it lets further values with the same id (gap
         * 0) be returned; the block offset has already moved past the value just produced.
         */
        public boolean next()
            {
            return advance(fCurrentId);
            }

        /**
         * Loops until a value with id at least minId is produced or the stack empties. A block
         * whose fMaxId is below minId, or that is exhausted, is popped; an internal block pushes
         * the child whose range covers minId; a leaf advances through its preambles.
         */
        private boolean advance(int minId)
            {
            fCurrentValue = null;
            while (fCurrentValue==null)
                {
                BlockDescriptor topBlock = getTopBlock();
                if (topBlock==null)
                    return false;
                if (minId>topBlock.fMaxId)
                    {
                    popTop();
                    continue;
                    }
                if (topBlock.fOffset<topBlock.fEndOfBlock)
                    {
                    if (topBlock.fIsLeaf)
                        {
                        // Decode value preambles inline until reaching minId.
                        int idAndFlag=0;
                        int valueSize=0;
                        offset.value = topBlock.fOffset;
                        // Decodes preambles inline, adding each gap to fCurrentId; at the first
                        // piece reaching minId, offset.value is left just past that piece's
                        // preamble.
                        while (offset.value < topBlock.fEndOfBlock)
                            {
                            int succinctDeltaFlagSize = topBlock.fBuffer[offset.value++]&0xff;
                            idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
                            valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
                            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                                {
                                // The Reference.Int form of decode moves offset.value past each
                                // varint it reads.
                                idAndFlag=VarLengthInt.decode(topBlock.fBuffer,offset);
                                valueSize=VarLengthInt.decode(topBlock.fBuffer,offset);
                                }
                            fCurrentId+=idAndFlag/2;
                            if (fCurrentId>=minId)
                                break;
                            offset.value+=valueSize;
                            }
                        topBlock.fOffset = offset.value;
                        // The leaf ran out before minId: the next pass finds fOffset at the end
                        // and pops it.
                        if (fCurrentId<minId)
                            continue;
                        // For a pointer piece, a remote block becomes the current value at once,
                        // while a recursive table is pushed with maxId equal to this id, because
                        // every piece inside it has gap 0.
                        if (idAndFlag%2==1)
                            {
                            int locationAndFlag = VarLengthInt.decode(topBlock.fBuffer,offset);
                            int location = locationAndFlag/2;
                            if (locationAndFlag%2==1)
                                {
                                byte[] remoteBlock = fRemoteBlockStore.getBaseArray(location);
                                int remoteOffset = fRemoteBlockStore.getBlockOffset(location);
                                int nDataBytes = Array.readInt(remoteBlock,remoteOffset);
                                fReusableBlockIterator.reset(remoteBlock,remoteOffset+4,nDataBytes);
                                fCurrentValue = fFactory.create(fReusableBlockIterator);
                                }
                            else
                                {
                                int remoteSize = VarLengthInt.decode(topBlock.fBuffer,offset);
                                addLeaf(location, remoteSize, fCurrentId);
                                }
                            }
                        else
                            {
                            fReusableBlockIterator.reset(topBlock.fBuffer,topBlock.fOffset,valueSize);
                            fCurrentValue = fFactory.create(fReusableBlockIterator);
                            }
                        // Skips the stored bytes, data or pointer, so the next call starts at the
                        // following preamble.
                        topBlock.fOffset+=valueSize;
                        }
                    else
                        {
                        // Walks entries, giving each child the range from its own id to the next
                        // entry's id minus one (the last child inherits this block's fMaxId),
                        // until the range reaches minId. fOffset is saved before the look-ahead id
                        // is read so the next visit resumes there. E.g. entries (0,L1),(100,L2)
                        // with minId 150: L1 covers 0..99, so L2 is pushed with fCurrentId 100.
                        int subtreeMaxId = 0;
                        int blockPtr = 0;
                        offset.value = topBlock.fOffset;
                        int nextId = VarLengthInt.decode(topBlock.fBuffer,offset);
                        do
                            {
                            assert offset.value<topBlock.fEndOfBlock;
                            fCurrentId = nextId;
                            blockPtr=VarLengthInt.decode(topBlock.fBuffer,offset);
                            topBlock.fOffset = offset.value;
                            if (topBlock.fOffset<topBlock.fEndOfBlock)
                                {
                                nextId = VarLengthInt.decode(topBlock.fBuffer,offset);
                                subtreeMaxId = nextId - 1;
                                }
                            else
                                subtreeMaxId = topBlock.fMaxId;
                            }
                        while (minId>subtreeMaxId);
                        assert minId<=subtreeMaxId;
                        if (blockPtr%2==1)
                            addLeaf(blockPtr/2,subtreeMaxId);
                        else
                            addInternal(blockPtr/2,subtreeMaxId);
                        }
                    }
                else
                    {
                    popTop();
                    continue;
                    }
                }
            return true;
            }

        public int getCurrentId()
            {
            return fCurrentId;
            }

        public Object getCurrentValue()
            {
            return fCurrentValue;
            }

        private BlockDescriptor getTopBlock()
            {
            return fNextFreeBlock>0? fBlocks[fNextFreeBlock-1] : null;
            }

        private void addInternal(int block, int maxId)
            {
            byte[] buffer = fBlockStore.getBaseArray(block);
            int start = fBlockStore.getBlockOffset(block);
            // Tree blocks are read from after their header byte, with the length taken from that
            // header.
            allocateNextBlock().init(false, buffer, start, BaseStore.getSpaceUsedInBlock(buffer,start), 1, maxId);
            }

        private void addLeaf(int block, int maxId)
            {
            byte[] buffer = fBlockStore.getBaseArray(block);
            int start = fBlockStore.getBlockOffset(block);
            allocateNextBlock().init(true, buffer, start, BaseStore.getSpaceUsedInBlock(buffer,start), 1, maxId);
            }

        private void addLeaf(int block, int size, int maxId)
            {
            byte[] buffer = fBlockStore.getBaseArray(block);
            int start = fBlockStore.getBlockOffset(block);
            // A recursive table has no header; its length comes from the pointer piece.
            allocateNextBlock().init(true, buffer, start, size, 0, maxId);
            }

        private void popTop()
            {
            assert fNextFreeBlock>0;
            --fNextFreeBlock;
            }

        /**
         * Descriptor objects are kept and reinitialised when the stack grows again, so deep walks
         * do not allocate per level.
         */
        private BlockDescriptor allocateNextBlock()
            {
            if (fNextFreeBlock==fBlocks.length)
                {
                BlockDescriptor[] tmp = new BlockDescriptor[fBlocks.length*2];
                System.arraycopy(fBlocks,0,tmp,0,fBlocks.length);
                fBlocks = tmp;
                }
            if (fBlocks[fNextFreeBlock]==null)
                fBlocks[fNextFreeBlock]=new BlockDescriptor();
            return fBlocks[fNextFreeBlock++];
            }
        }

    /**
     * Speeds up runs of set calls with rising ids by keeping the descent path of
     * InternalBlockScanners on stack and the leaf scanner lbs, appending to that leaf while no
     * split occurs.
     */
    public class SetIteratorImpl implements SetIterator
        {
        ObjectVector stack = new ObjectVector();
        LeafBlockScanner lbs = null;
        /**
         * Highest id seen since the last reset; a smaller id drops the cached path and the next
         * descent starts from the root.
         */
        int maxID = -1;

        protected SetIteratorImpl()
            {
            }

        public void set(int id, BlockIterator value)
            {
            InternalBlockScanner ibs;

            if (id<maxID)
                {
                lbs=null;
                stack.clear();
                }
            else
                maxID = id;
            if (lbs==null)
            {
            // With no cached leaf, the descent restarts from the deepest scanner left on the
            // stack, or from the root, pushing each level so a later split can be handed back up.
            if (stack.isEmpty())
                ibs=new InternalBlockScanner(BaseStore.this,top,0,id);
            else
                ibs=(InternalBlockScanner)stack.pop();
            while (true)
                {
                stack.push(ibs);
                if (ibs.fIsLeaf)
                    {
                    lbs=new LeafBlockScanner(BaseStore.this,ibs.fSubblock,ibs.fLastID,id);
                    break;
                    }
                ibs=new InternalBlockScanner(BaseStore.this,ibs.fSubblock,ibs.fLastID,id);
                }
            }
           else
            {
            // Same leaf: advanceToAppendID re-reads the header and positions after everything
            // stored so the new value lands at the end.
            lbs.advanceToAppendID(id);
            }
            // A split makes the cached leaf stale; each popped level absorbs the split with
            // handleSplit, and a split still pending once the stack is empty becomes a new root.
            int[] splitCode = lbs.doAdd(value);
            if (splitCode!=null)
                lbs=null;
            while (splitCode!=null)
                {
                if (stack.isEmpty())
                    {
                    splitTop(splitCode);
                    break;
                    }
                ibs=(InternalBlockScanner)stack.pop();
                splitCode = ibs.handleSplit(splitCode);
                }
            }

        /**
         * Drops the cached path.
         */
        public void done()
            {
            stack = null;
            }
        }

    protected class InternalBlockScanner
        {
        private BaseStore fBS;
        public byte[] fBlock;
        public int fID;
        public int fBaseOffset;
        public int fOffset;
        public int fLastOffset;
        public int fSpaceUsedInBlock;
        public int fEndOfBlock;
        public int fBaseBlockID;
        /**
         * fLastID and fLastOffset describe the chosen entry, the last whose id does not exceed
         * fID; fOffset points just past it, where split pairs are inserted, and fNextID is the
         * first id above fID when one was read.
         */
        public int fLastID;
        public int fNextID;
        public int fSubblock;
        public boolean fIsLeaf;

        public InternalBlockScanner(BaseStore bs,int blockNum, int baseBlockID,int id)
            {
            fBS=bs;
            fBlock = fBlockStore.getBaseArray(blockNum);
            fOffset = fBlockStore.getBlockOffset(blockNum);
            fBaseOffset=fOffset++;
            fSpaceUsedInBlock = getSpaceUsedInBlock(fBlock,fBaseOffset);
            fEndOfBlock=fBaseOffset+fSpaceUsedInBlock;
            fLastOffset = fOffset;
            fLastID=baseBlockID;
            fNextID=baseBlockID;
            fID = id;
            int blockPtr=0;
            if (fOffset>=fEndOfBlock)
                blockPtr=1; // empty block: treat as a leaf
            int refOffset = fOffset;
            // E.g. entries (0,2*5+1),(100,2*9+1) with fID 150 choose leaf 9 and fLastID 100; fID
            // 50 stops at id 100 and chooses leaf 5 with fLastID 0. fLastID is then passed down as
            // the child's base id.
            while (fOffset<fEndOfBlock)
                {
                fNextID=VarLengthInt.decode(fBlock,refOffset);
                // refOffset reads ahead; fOffset only moves once a whole entry at or below fID has
                // been taken.
                refOffset+=VarLengthInt.getEncodedSize(fNextID);
                if (fNextID>fID)
                    break;
                fLastID=fNextID;
                fLastOffset=fOffset;
                blockPtr = VarLengthInt.decode(fBlock,refOffset);
                refOffset+=VarLengthInt.getEncodedSize(blockPtr);
                fOffset=refOffset;
                if (fNextID==fID)
                    break;
                }
            fSubblock=blockPtr/2;
            fIsLeaf=(blockPtr%2==1);
            }

        protected void setSpaceUsed(int newSpace)
            {
            BaseStore.this.setSpaceUsed(fBlock,fBaseOffset,newSpace);
            }

        protected void modifySpaceUsed(int deltaSpace)
            {
            BaseStore.this.modifySpaceUsed(fBlock,fBaseOffset,deltaSpace);
            }

        /**
         * Bytes the split pairs take once varint-encoded; a split holds one or two pairs.
         */
        protected int getSplitEncodedSize(int[] splitResult)
            {
            int newSize = 0;
            for (int i=0;i<splitResult.length;i+=2)
                {
                newSize+=VarLengthInt.getEncodedSize(splitResult[i]);
                newSize+=VarLengthInt.getEncodedSize(splitResult[i+1]);
                }
            return newSize;
            }

        protected int insertSplit(int[] splitResult, byte[] block, int offset)
            {
            for (int j=0;j<splitResult.length;j+=2)
                {
                offset=VarLengthInt.encode(splitResult[j],block,offset);
                offset=VarLengthInt.encode(splitResult[j+1],block,offset);
                }
            return offset;
            }
        
        /**
         * Split ids exceed the id of the entry just descended into, so writing right after it
         * keeps entries ascending.
         */
        protected void insertSplit(int[] splitResult)
            {
            fOffset = insertSplit(splitResult,fBlock,fOffset);
            }

        /**
         * Keeps whole entries covering about three quarters of the used space here and moves the
         * rest to a new internal block, placing the split pairs in whichever part keeps ids
         * ascending. The first id of the new block, or the split id when the pairs open it,
         * becomes the separator, and the even pointer marks an internal child. E.g. with 120 bytes
         * used, entries are kept up to the first boundary 90 bytes past the header.
         */
        protected int[] splitThisBlock(int[] splitResult, int splitSize)
            {
            int offset = fBaseOffset+1;
            int end = offset+(fSpaceUsedInBlock*3)/4;
            int insertPoint = -1;
            // insertPoint holds the first kept entry whose id exceeds the split id; -1 means none
            // yet, -2 means the pairs were already written to the new block.
            while (offset<end)
                {
                int id = VarLengthInt.decode(fBlock,offset);
                if (insertPoint==-1 && id>splitResult[0])
                    insertPoint=offset;
                offset=VarLengthInt.skipValues(fBlock,offset,2);
                }
            int endOfOriginal=offset;
            int newBlock = fBS.doAllocate();
            byte[] block = fBlockStore.getBaseArray(newBlock);
            int blockOffset = fBlockStore.getBlockOffset(newBlock);
            int dest=blockOffset+1;
            int nextBlockID = VarLengthInt.decode(fBlock,offset);
            // Split id below the first moved id: the pairs open the new block and their id becomes
            // the separator.
            if (insertPoint==-1 && nextBlockID>splitResult[0])
                {
                nextBlockID=splitResult[0];
                dest=insertSplit(splitResult,block,dest);
                insertPoint=-2;
                }
            while (offset<fEndOfBlock)
                {
                int id = VarLengthInt.decode(fBlock,offset);
                if (insertPoint==-1 && id>splitResult[0])
                    {
                    dest=insertSplit(splitResult,block,dest);
                    insertPoint=-2;
                    }
                int newOffset=VarLengthInt.skipValues(fBlock,offset,2);
                while (offset<newOffset)
                    block[dest++]=fBlock[offset++];
                }
            if (insertPoint==-1)
                {
                dest=insertSplit(splitResult,block,dest);
                }
            else if (insertPoint>0)
                {
                // Opens a gap of splitSize bytes at insertPoint in the kept part and writes the
                // pairs there.
                if (endOfOriginal>insertPoint)
                    {
                    System.arraycopy(fBlock,insertPoint,fBlock,insertPoint+splitSize,endOfOriginal-insertPoint);
                    }
                endOfOriginal+=splitSize;
                insertSplit(splitResult,fBlock,insertPoint);
                }
            BaseStore.setSpaceUsed(fBlock,fBaseOffset,endOfOriginal-fBaseOffset);
            BaseStore.setSpaceUsed(block,blockOffset,dest-blockOffset);
            return new int[] {nextBlockID,newBlock*2};
            }

        /**
         * Inserts a child's split pairs after the entry that was descended into. Reaching 128
         * bytes hands off to splitThisBlock and its result goes to the parent; otherwise the pairs
         * are written at the end or after shifting the tail up by their size, and null tells the
         * parent nothing changed.
         */
        protected int[] handleSplit(int[] splitResult)
            {
            if (splitResult==null)
                return null;
            int newSize = getSplitEncodedSize(splitResult);
            if (fSpaceUsedInBlock+newSize>=128)
                return splitThisBlock(splitResult,newSize);
            if (fOffset==fEndOfBlock)
                {
                insertSplit(splitResult);
                setSpaceUsed(fOffset-fBaseOffset);
                }
            else
                {
                int dest = fOffset+newSize;
                int amountToCopy = fBaseOffset+fSpaceUsedInBlock-fOffset;
                System.arraycopy(fBlock,fOffset,fBlock,dest,amountToCopy);
                insertSplit(splitResult);
                modifySpaceUsed(newSize);
                }
            return null;
            }

        /**
         * Each keyed operation descends one level with fLastID as the child's base id and absorbs
         * any split the child returns.
         */
        public int[] doAdd(BlockIterator i)
            {
            int[] splitResult;
            if (fIsLeaf)
                {
                splitResult = new LeafBlockScanner(fBS,fSubblock,fLastID,fID).doAdd(i);
                return handleSplit(splitResult);
                }
            splitResult = new InternalBlockScanner(fBS,fSubblock,fLastID,fID).doAdd(i);
            return handleSplit(splitResult);
            }

        public int[] doReplace(BlockIterator i)
            {
            int[] splitResult;
            if (fIsLeaf)
                {
                splitResult = new LeafBlockScanner(fBS,fSubblock,fLastID,fID).doReplace(i);
                return handleSplit(splitResult);
                }
            splitResult = new InternalBlockScanner(fBS,fSubblock,fLastID,fID).doReplace(i);
            return handleSplit(splitResult);
            }

        /**
         * Read-only, so no split handling.
         */
        public BlockIterator doGet()
            {
            if (fIsLeaf)
                {
                return new LeafBlockScanner(fBS,fSubblock,fLastID,fID).doGet();
                }
            return new InternalBlockScanner(fBS,fSubblock,fLastID,fID).doGet();
            }

        public ObjectVector doGetAll(BlockFactory factory)
            {
            if (fIsLeaf)
                {
                return new LeafBlockScanner(fBS,fSubblock,fLastID,fID).doGetAll(factory);
                }
            return new InternalBlockScanner(fBS,fSubblock,fLastID,fID).doGetAll(factory);
            }

        /**
         * Only the parent of a leaf removes an emptied leaf; internal blocks emptied this way are
         * not removed.
         */
        public void doDelete()
            {
            boolean isEmpty;
            if (fIsLeaf)
                {
                isEmpty = new LeafBlockScanner(fBS,fSubblock,fLastID,fID).doDelete();
                // An emptied leaf is only removed if it is not the first entry of this block.
                if (isEmpty && fLastID>0 && fLastOffset>fBaseOffset+1)
                    {
                    fBS.doRecycle(fSubblock);
                    // Drops the leaf's (id, pointer) entry by sliding later entries over it, or by
                    // truncating when it was the last entry.
                    int src = VarLengthInt.skipValues(fBlock,fLastOffset,2);
                    if (src>=fEndOfBlock)
                        setSpaceUsed(fLastOffset-fBaseOffset);
                    else
                        {
                        System.arraycopy(fBlock,src,fBlock,fLastOffset,fEndOfBlock-src);
                        modifySpaceUsed(fLastOffset-src);
                        }
                    }
                return;
                }
            new InternalBlockScanner(fBS,fSubblock,fLastID,fID).doDelete();
            }
        
        public int[] doEdit(BlockIterator editValue, int editPoint, int editLength)
            {
            // A null edit value is treated as empty, so the edit only removes editLength bytes.
            if (editValue==null)
                editValue=new SingleBlockIterator(new byte[0]);
            int[] splitResult;
            if (fIsLeaf)
                {
                splitResult = new LeafBlockScanner(fBS,fSubblock,fLastID,fID).doEdit(editValue,editPoint,editLength);
                return handleSplit(splitResult);
                }
            splitResult = new InternalBlockScanner(fBS,fSubblock,fLastID,fID).doEdit(editValue,editPoint,editLength);
            return handleSplit(splitResult);
            }
        }

    //
    // Locates the values before, equal to and after an id within a leaf block.
    //
    protected class LeafBlockScanner
        {
        private BaseStore fBS;
        public byte[] fBlock;
        public int fID;
        public int fBaseOffset;
        public int fOffset;
        public int fSpaceUsedInBlock;
        public int fEndOfBlock;
        /**
         * fLessID is the id of the last piece below fID (fBaseID if none) and fLessSize the bytes
         * after the header up to the end of those pieces; fEqualPos and fEqualSize span all pieces
         * with id fID; fGreaterPos and fGreaterSize run from the first larger piece to the end,
         * and fGreaterDeltaFlag holds that piece's idAndFlag.
         */
        public int fBaseID;
        public int fLessID;
        public int fLessSize;
        public int fEqualSize;
        public int fEqualPos;
        public int fGreaterID;
        public int fGreaterSize;
        public int fGreaterPos;
        public int fGreaterDeltaFlag;
        /**
         * Whether the first equal piece is a pointer (odd idAndFlag).
         */
        public boolean fIsRemote;

        public LeafBlockScanner(BaseStore bs,int blockNum, int baseBlockID,int id)
            {
            fBS=bs;
            fBlock = fBlockStore.getBaseArray(blockNum);
            fOffset = fBlockStore.getBlockOffset(blockNum);
            fBaseOffset=fOffset++;
            fSpaceUsedInBlock = getSpaceUsedInBlock(fBlock,fBaseOffset);
            fEndOfBlock=fBaseOffset+fSpaceUsedInBlock;
            fBaseID=baseBlockID;
            fID = id;
            fLessID=fBaseID;
            fLessSize=0;
            fEqualSize=0;
            fEqualPos=fBaseOffset+1;
            fGreaterID=fID;
            fGreaterDeltaFlag=0;
            // offset holds the id of the value being scanned
            int offset;
            offset=fBaseID;
            int valueStartOffset = fBaseOffset+1;
            int refOffset = valueStartOffset;
            // E.g. base id 10, pieces at ids 10, 13, 13 and 20, fID 13: the 10 is less (fLessID
            // 10), both 13s form the equal run from the second piece, and 20 starts the greater
            // run with fGreaterID 20 and fGreaterDeltaFlag 14 for a data piece.
            while (valueStartOffset<fEndOfBlock)
                {
                int succinctDeltaFlagSize = fBlock[refOffset++]&0xff;
                fGreaterDeltaFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
                int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
                if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                    {
                    fGreaterDeltaFlag=VarLengthInt.decode(fBlock,refOffset);
                    refOffset+=VarLengthInt.getEncodedSize(fGreaterDeltaFlag);
                    valueSize=VarLengthInt.decode(fBlock,refOffset);
                    refOffset+=VarLengthInt.getEncodedSize(valueSize);
                    }
                offset+=fGreaterDeltaFlag/2;
                if (offset<fID)
                    {
                    fLessID=offset;
                    valueStartOffset=refOffset+valueSize;
                    fLessSize=refOffset-fBaseOffset-1+valueSize;
                    }
                else if (offset>fID)
                    break;
                else
                    {
                    if (fEqualSize==0)
                        {
                        fEqualPos=valueStartOffset;
                        fIsRemote=fGreaterDeltaFlag%2==1;
                        }
                    valueStartOffset=refOffset+valueSize;
                    fEqualSize=valueStartOffset-fEqualPos;
                    }
                refOffset+=valueSize;
                }
            fGreaterPos = valueStartOffset;
            // When no piece exceeds fID, offset ends at the last id, not above fID, so fGreaterID
            // stays fID and fGreaterDeltaFlag holds the last piece's value.
            if (fGreaterID<offset)
                fGreaterID=offset; //fixes bug when offset<fID in code above.
            fGreaterSize=fEndOfBlock-fGreaterPos;
            // Without an equal run, the insertion point is where the greater run begins.
            if (fEqualSize==0)
            {
                fEqualPos = valueStartOffset;
                fIsRemote=false;
            }
            fOffset=fEqualPos;
            }

        /**
         * Reuses this scanner for a following id no smaller than fID: the header is re-read
         * because the previous add changed it, then either the equal run is extended to the block
         * end (same id) or all used space becomes less (new id), leaving the greater run empty so
         * the next add appends.
         */
        protected void advanceToAppendID(int id)
            {
            fSpaceUsedInBlock = getSpaceUsedInBlock(fBlock,fBaseOffset);
            fEndOfBlock=fBaseOffset+fSpaceUsedInBlock;

            if (fID==id)
                {
                int succinctDeltaFlagSize = fBlock[fEqualPos]&0xff;
                if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                    fIsRemote=VarLengthInt.decode(fBlock,fEqualPos+1)%2==1;
                else
                    fIsRemote=(succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT)%2==1;
                fEqualSize=fEndOfBlock-fEqualPos;
                }
            else
                {
                fIsRemote=false;
                fEqualSize=0;
                fEqualPos=fEndOfBlock;
                fLessID=fID;
                fLessSize=fEndOfBlock-fBaseOffset-1;
                }
            fID=id;
            fGreaterID=fID;
            fGreaterPos=fEndOfBlock;
            fGreaterSize=0;
            fGreaterDeltaFlag=0;
            fOffset=fEqualPos;
            }

        protected int encodePreamble(byte[] block, int offset, int idDelta, int size)
            {
            // The compact byte is used only when both parts fit and the byte is not 0, the escape
            // value; e.g. gap 0 with size 0, an empty value for the same id, must take the escape
            // form.
            if (idDelta<=IDSIZEBYTE_MAXID  &&  size<=IDSIZEBYTE_MAXSIZE && !(size==0 && idDelta==0))
                block[offset++] = (byte)((idDelta<<IDSIZEBYTE_IDSHIFT)+size);
            else
                {
                block[offset++]=IDSIZEBYTE_ESCAPE;
                offset = VarLengthInt.encode(idDelta,block,offset);
                offset = VarLengthInt.encode(size,block,offset);
                }
            return offset;
            }

        protected int insertValue(byte[] block, int offset, int idDelta, BlockIterator i)
            {
            offset = encodePreamble(block, offset, idDelta, i.getSize());
            return BlockUtils.copyBytes(i,block,offset);
            }

        // Number of bytes the preamble for idDelta and size takes.
        protected int getPreambleSpace(int idDelta, int size)
            {
            int preambleSize = 1;
            // Mirrors the test in encodePreamble so space estimates match the bytes written.
            if (idDelta>IDSIZEBYTE_MAXID  ||  size>IDSIZEBYTE_MAXSIZE || (size==0 && idDelta==0))
                preambleSize += VarLengthInt.getEncodedSize(idDelta)+VarLengthInt.getEncodedSize(size);
            return preambleSize;
            }

        // Number of bytes a value takes together with its preamble.
        protected int getValueSpace(int id, BlockIterator i)
            {
            int size = i.getSize();
            return size+getPreambleSpace(id, size);
            }

        protected int getSpaceUsedInBlock(byte[] block, int offset)
            {
            return block[offset]+1;
            }

        /**
         * Assumes the value goes at the end of the used space, so the header becomes the new end
         * minus the block base.
         */
        protected int appendValue(byte[] block, int offset, int blockBase, int delta, BlockIterator i)
            {
            offset = insertValue(block, offset, delta, i);
            BaseStore.this.setSpaceUsed(block,blockBase,offset-blockBase);
            return offset;
            }

        protected int appendValue(byte[] block, int offset, int delta, BlockIterator i)
            {
            // Rounds down to a multiple of 128 to find the header, which setSpaceUsed only accepts
            // at block-aligned offsets.
            int blockBase = offset-(offset%128);
            offset = insertValue(block, offset, delta, i);
            BaseStore.this.setSpaceUsed(block,blockBase,offset-blockBase);
            return offset;
            }

        protected void setSpaceUsed(int newSpace)
            {
            BaseStore.this.setSpaceUsed(fBlock,fBaseOffset,newSpace);
            }

        protected void modifySpaceUsed(int newSpace)
            {
            BaseStore.this.modifySpaceUsed(fBlock,fBaseOffset,newSpace);
            }

        protected void appendValue(int delta, BlockIterator i)
            {
            appendValue(fBlock, fOffset, fBaseOffset, delta, i);
            }

        /**
         * Moves a run of pieces, rewriting only the first preamble: its gap becomes destDelta plus
         * the first piece's pointer flag, while later pieces stay relative to their predecessor.
         * The data goes first because source and destination can overlap in one block and writing
         * the preamble first could overwrite source bytes not yet moved. Returns the end of the
         * moved run.
         */
        protected int copyRange(byte[] srcBlock, int srcOffset, byte[] destBlock, int destOffset, int destDelta, int amountToMove)
            {
            int succinctDeltaFlagSize = srcBlock[srcOffset]&0xff;
            int firstIdDelta = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int firstSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            int newSrc = srcOffset+1;
            if (succinctDeltaFlagSize==0)
                {
                firstIdDelta=VarLengthInt.decode(srcBlock,newSrc);
                newSrc=VarLengthInt.skipValues(srcBlock,newSrc,1);
                firstSize=VarLengthInt.decode(srcBlock,newSrc);
                newSrc=VarLengthInt.skipValues(srcBlock,newSrc,1);
                }
            destDelta+=firstIdDelta%2;
            int newPreambleSize = getPreambleSpace(destDelta, firstSize);
            // amountToMove included the old preamble; only the bytes after it are copied.
            amountToMove-=(newSrc-srcOffset);
            // The moved data must not cross a 128-byte boundary in the destination array.
            if ((destOffset+newPreambleSize)/128 != (destOffset+newPreambleSize+amountToMove-1)/128)
                throw new SearchRuntimeException("Store : copy spans blocks");
            System.arraycopy(srcBlock,newSrc,destBlock,destOffset+newPreambleSize,amountToMove);
            destOffset = encodePreamble(destBlock,destOffset,destDelta,firstSize);
            return destOffset+amountToMove;
            }

        protected void insertInPlace(int newDelta, BlockIterator i)
            {
            // The new value goes after the equal run, at fGreaterPos. A following greater run is
            // shifted up by the new value's size and its first gap recomputed from fID, since the
            // new piece now precedes it; e.g. fID 13 and greater id 20 give modDelta 14.
            if (fGreaterPos>=fEndOfBlock)
                {
                appendValue(fBlock, fGreaterPos, fBaseOffset, newDelta, i);
                }
            else
                {
                int valueSpace = getValueSpace(newDelta, i);
                int modDelta = (fGreaterID-fID)*2;
                int end = copyRange(fBlock,fGreaterPos,fBlock,fGreaterPos+valueSpace,modDelta,fEndOfBlock-fGreaterPos);
                insertValue(fBlock,fGreaterPos,newDelta, i);
                setSpaceUsed(end-fBaseOffset);
                }
            }

        protected int[] copyGreaterToNewBlock()
            {
            // The greater run opens the new leaf with gap 0, so its base id is fGreaterID, under
            // which the odd pointer is returned; the caller must cut this leaf back.
            int newLocation = fBS.doAllocate();

            byte[] block = fBlockStore.getBaseArray(newLocation);
            int blockOffset = fBlockStore.getBlockOffset(newLocation);
            int offset = copyRange(fBlock,fGreaterPos,block,blockOffset+1,0,fEndOfBlock-fGreaterPos);
            BaseStore.setSpaceUsed(block,blockOffset,offset-blockOffset);
            return new int[] {fGreaterID, newLocation*2+1};
            }

        /**
         * Places the existing equal run (first gap rebased to 0), then the new value with gap 0
         * plus the flag isLocal, so every piece in the new block has id fID.
         */
        protected int moveEqualUpToNewBlock(byte[] block, int offset, int isLocal, BlockIterator i)
            {
            if (fEqualSize>0)
                {
                offset = copyRange(fBlock,fEqualPos,block,offset,0,fGreaterPos-fEqualPos);
                }
            return appendValue(block,offset,isLocal,i);
            }

        /**
         * New leaf under id fID holding the equal run, the new value and the greater run with its
         * first gap made relative to fID; this leaf keeps only the less part.
         */
        protected int[] copyEqualUpToNewBlock(int isLocal, BlockIterator i)
            {
            int newLocation = fBS.doAllocate();

            byte[] block = fBlockStore.getBaseArray(newLocation);
            int blockOffset = fBlockStore.getBlockOffset(newLocation);
            int offset = blockOffset+1;
            offset = moveEqualUpToNewBlock(block,offset,isLocal,i);
            if (fGreaterPos<fEndOfBlock)
                {
                int newGreaterDelta = (fGreaterID-fID)*2;
                offset = copyRange(fBlock,fGreaterPos,block,offset,newGreaterDelta,fEndOfBlock-fGreaterPos);
                }
            BaseStore.setSpaceUsed(block,blockOffset,offset-blockOffset);
            return new int[] {fID, newLocation*2+1};
            }

        /**
         * Like copyEqualUpToNewBlock, but the greater run gets a second leaf based at fGreaterID,
         * giving two pairs in ascending id order.
         */
        protected int[] copyEqualAndGreaterToNewBlocks(int isLocal, BlockIterator i)
            {
            int newLocation = fBS.doAllocate();

            byte[] block = fBlockStore.getBaseArray(newLocation);
            int blockOffset = fBlockStore.getBlockOffset(newLocation);
            int offset = blockOffset+1;
            offset = moveEqualUpToNewBlock(block,offset,isLocal,i);
            BaseStore.setSpaceUsed(block,blockOffset,offset-blockOffset);
            
            int newLocation2 = fBS.doAllocate();

            block = fBlockStore.getBaseArray(newLocation2);
            blockOffset = fBlockStore.getBlockOffset(newLocation2);
            offset = blockOffset+1;
            if (fGreaterPos<fEndOfBlock)
                {
                offset = copyRange(fBlock,fGreaterPos,block,offset,0,fEndOfBlock-fGreaterPos);
                }
            BaseStore.setSpaceUsed(block,blockOffset,offset-blockOffset);
            return new int[] {fID, newLocation*2+1, fGreaterID, newLocation2*2+1};
            }

        /**
         * Copies the value into a new remote block behind a 4-byte length, with
         * fBlockExcessLengthInitial spare bytes, and returns an iterator over the varint
         * blockNumber*2+1 that stands in for the value in the leaf; the odd low bit marks a remote
         * block. A value split over buffers is copied out with BlockUtils.getBytes and that array
         * then holds the pointer.
         */
        protected BlockIterator addRemoteIterator(BlockIterator i)
            {
            int totalSize = i.getSize();
            
            byte[] srcBytes = null;
            int srcOffset = 0;
            boolean srcIsCopy;
            // getSize equal to nBytes means the whole value sits in the iterator's current buffer
            // and can be read directly.
            if (totalSize==i.nBytes())
                {
                srcOffset=i.offset();
                srcBytes=i.block();
                srcIsCopy=false;
                }
            else
                {
                srcBytes = BlockUtils.getBytes(i);
                srcIsCopy=true;
                }
            int blockNumber = fBS.doAllocateRemote(totalSize+fBlockExcessLengthInitial+4);

            byte[] block = fRemoteBlockStore.getBaseArray(blockNumber);
            int baseOffset = fRemoteBlockStore.getBlockOffset(blockNumber);
            Array.writeInt(block,baseOffset,totalSize);
            System.arraycopy(srcBytes,srcOffset,block,baseOffset+4,totalSize);

            if (!srcIsCopy)
                srcBytes = new byte[5]; // Don't overwrite the caller's buffer.
            int offset = VarLengthInt.encode(blockNumber*2+1,srcBytes,0);

            return new SingleBlockIterator(srcBytes,0,offset);
            }

        /**
         * Iterator over the data following the 4-byte length, read in place from the remote block.
         */
        protected BlockIterator getRemoteValue(int blockNum)
            {
            byte[] block = fRemoteBlockStore.getBaseArray(blockNum);
            int baseOffset = fRemoteBlockStore.getBlockOffset(blockNum);
            int length = Array.readInt(block,baseOffset);
            return new SingleBlockIterator(block,baseOffset+4,length);
            }

        /**
         * Edits a remote value in its own block. editPoint -1 or equal to the data length appends,
         * and then editLength must be 0; otherwise the edited range must lie within the data. E.g.
         * 10 bytes, editPoint 3, editLength 2, 5 new bytes: newSize 13, the 5 bytes after the
         * range move up by 3 and the new bytes go at position 3.
         */
        protected void editRemoteValue(int blockNum, BlockIterator editValue, int editPoint, int editLength)
            {
            int size = editValue.getSize();
            byte[] block = fRemoteBlockStore.getBaseArray(blockNum);
            int baseOffset = fRemoteBlockStore.getBlockOffset(blockNum);
            int nDataBytes = Array.readInt(block,baseOffset);
            boolean append=editPoint==nDataBytes || editPoint==-1;
            if (editPoint<-1 || editPoint>nDataBytes || (append && editLength!=0) || (editPoint!=-1 && editPoint+editLength>nDataBytes))
                throw new SearchRuntimeException("Edit spec past end of value");
            int newSize = nDataBytes + size - editLength;
            // block.length counts the whole array; when it is too short the block is grown with
            // fBlockExcessLengthGrow spare bytes, and array and offset are fetched again.
            if (newSize+4 > block.length)
                {
                int newBlockSize = newSize+4+fBlockExcessLengthGrow;
                fBS.doGrowRemote(blockNum,newBlockSize);
                block=fRemoteBlockStore.getBaseArray(blockNum);
                baseOffset = fRemoteBlockStore.getBlockOffset(blockNum);
                }
            if (editPoint==nDataBytes || editPoint==-1)
                {
                BlockUtils.copyBytes(editValue,block,nDataBytes+4);
                }
            else
                {
                System.arraycopy(block,editPoint+4+editLength,block,editPoint+4+size,nDataBytes-(editPoint+editLength));
                BlockUtils.copyBytes(editValue,block,editPoint+4);
                }
            Array.writeInt(block,baseOffset,newSize);
            }

        // Convert this block to a remote and add entry to remote block.
        protected int[] addRecursiveRemote(int isLocal, BlockIterator i)
            {
            int location = fBS.doAllocate();
            byte[] block = fBlockStore.getBaseArray(location);
            int offset = fBlockStore.getBlockOffset(location);

            int succinctDeltaFlagSize = fBlock[fEqualPos]&0xff;
            int firstIdDelta = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int firstSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            int firstValueStart = fEqualPos+1;
            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                {
                firstIdDelta=VarLengthInt.decode(fBlock,firstValueStart);
                firstValueStart=VarLengthInt.skipValues(fBlock,firstValueStart,1);
                firstSize=VarLengthInt.decode(fBlock,firstValueStart);
                firstValueStart=VarLengthInt.skipValues(fBlock,firstValueStart,1);
                }
            int firstPreambleSize = firstValueStart-fEqualPos;
            // The run is copied to the start of a fresh fBlockStore block, which gets no header;
            // its first preamble is re-encoded with gap 0, keeping its pointer flag.
            int firstRemotePreambleSize = encodePreamble(block,offset,firstIdDelta%2,firstSize)-offset;

            System.arraycopy(fBlock,firstValueStart,block,offset+firstRemotePreambleSize,fEqualSize-firstPreambleSize);
            
            // locSize is the length of the pointer piece: varint location*2 (even, so a recursive
            // table rather than a remote block) plus the varint table length.
            int locSize=VarLengthInt.getEncodedSize(location*2);
            locSize+=VarLengthInt.getEncodedSize(fEqualSize-firstPreambleSize+firstRemotePreambleSize);
            
            // The equal run here is replaced by that one pointer piece with flag 1 and gap from
            // fLessID, and the greater run is pulled in right behind it.
            int newEnd=fEqualPos;
            newEnd=encodePreamble(fBlock,newEnd,(fID-fLessID)*2+1,locSize);
            newEnd=VarLengthInt.encode(location*2,fBlock,newEnd);
            newEnd=VarLengthInt.encode(fEqualSize-firstPreambleSize+firstRemotePreambleSize,fBlock,newEnd);

            if (fGreaterSize>0)
                System.arraycopy(fBlock,fGreaterPos,fBlock,newEnd,fGreaterSize);
            
            fEqualSize=newEnd-fEqualPos;// We need to lie about some of our state infos since we really want to recall doAdd
            fEndOfBlock = newEnd+fGreaterSize;
            fSpaceUsedInBlock = fEndOfBlock-fBaseOffset;
            fGreaterPos=newEnd; 

            // With the state now describing the shrunken leaf, doAdd re-runs its placement
            // decision for the new value.
            return doAdd(isLocal,i);
            }

        /**
         * Places a new value after any values already stored for fID, trying layouts in order: in
         * place; greater run to a new leaf; equal run, new value and greater run to a new leaf;
         * equal and greater in separate new leaves; equal run into a recursive table; otherwise
         * the value itself stored remote and added as a pointer. Returns split pairs for the
         * parent, or null.
         */
        public int[] doAdd(int isLocal, BlockIterator i)
            {
            // With an equal run the new piece follows it at gap 0; otherwise its gap is from
            // fLessID, e.g. fID 13 and fLessID 10 give 6, plus 1 when the piece is a pointer.
            int newDelta = (fEqualSize>0? 0 : (fID-fLessID)*2)+isLocal;
            // Two bytes beyond the one for a preamble: a run moved to a new leaf has its first
            // delta rebased to 0, and an empty value then needs the 3-byte escape form.
            int newValueSpace = getValueSpace(newDelta,i)+3; // AddPreamble.
            int[] result = null;
            if (newValueSpace+fSpaceUsedInBlock<=128)
                {
                insertInPlace(newDelta,i);
                }
            else if (fLessSize+fEqualSize+newValueSpace<128)//move gtr to new blk and let doAdd at it.
                {
                result = copyGreaterToNewBlock();
                int newEnd = appendValue(fBlock,fGreaterPos,newDelta,i);
                setSpaceUsed(newEnd-fBaseOffset);
                }
            else if (fEqualSize+newValueSpace+fGreaterSize<128)//move eq+gtr to new blk and let doAdd at it.
                {
                result = copyEqualUpToNewBlock(isLocal,i);
                setSpaceUsed(fLessSize+1);
                }
            else if (fEqualSize+newValueSpace<128)//move eq and gtr to two new blks and let doAdd at it.
                {
                result = copyEqualAndGreaterToNewBlocks(isLocal,i);
                setSpaceUsed(fLessSize+1);
                }
            else if (fEqualSize>newValueSpace)//move to recursive table, doAdd to copy of table.
                {
                // Chosen only when the equal run is larger than the new value, since the run
                // shrinks to one pointer piece.
                result = addRecursiveRemote(isLocal,i);
                }
            else
                result = doAdd(1,addRemoteIterator(i));//pretend it is a remote table and we recursively add to it
            return result;
            }

        public int[] doAdd(BlockIterator i)
            {
            return doAdd(0,i);
            }

        /**
         * Overwrites the whole equal run with one piece whose gap is from fLessID. Remote blocks
         * of the old run are released only when isLocal is 0, so the retry with isLocal 1, after
         * the value was stored remote, does not release them again.
         */
        public int[] doReplace(int isLocal, BlockIterator i)
            {
            int newDelta=(fID-fLessID)*2+isLocal;
            int newValueSpace = getValueSpace(newDelta,i);
            int[] result = null;
            if (isLocal==0)
            {
                recycleRemoteBlocks(fBlock,fEqualPos,fGreaterPos);
            }
            int deltaSpace = newValueSpace-fEqualSize;
            // Shrinking: the greater run slides down unchanged, as its first gap is still measured
            // from fID.
            if (deltaSpace<0)
                {
                int dest=insertValue(fBlock,fEqualPos,newDelta,i);
                // remove subsequent values, the new value is now shorter need to fill in. (potentially multiple items)
                if (fGreaterSize>0)
                    System.arraycopy(fBlock,fGreaterPos,fBlock,dest,fGreaterSize);
                modifySpaceUsed(deltaSpace);
                }
            else if (deltaSpace==0)
                {
                insertValue(fBlock,fEqualPos,newDelta,i);
                }
            else if (deltaSpace+fSpaceUsedInBlock<=128)
                {// old value is too small, move tail and update size.
                if (fGreaterSize>0)
                    System.arraycopy(fBlock,fGreaterPos,fBlock,fGreaterPos+deltaSpace,fGreaterSize);
                insertValue(fBlock,fEqualPos,newDelta,i);
                modifySpaceUsed(deltaSpace);
                }
            else if (fLessSize+newValueSpace<128)//move gtr to new blk and let doAdd at it.
                {
                // The change counts the greater run leaving: e.g. less 40, equal 30, greater 50
                // and new 60 give deltaSpace 30 and a change of -20, taking the used space from
                // 121 to 101.
                result = copyGreaterToNewBlock();
                insertValue(fBlock,fEqualPos,newDelta,i);
                modifySpaceUsed(deltaSpace-fGreaterSize);
                }
            else if (newValueSpace+fGreaterSize<128)
                {//append the modified equal block before the existing GtrBlock.
                // The replacement opens a new leaf at gap 0 plus flag, and the greater run follows
                // verbatim because its first gap is still relative to fID.
                int location = fBS.doAllocate();
                byte[] block = fBlockStore.getBaseArray(location);
                int blockOffset = fBlockStore.getBlockOffset(location);
                int offset=insertValue(block, blockOffset+1, isLocal, i);
                if (fGreaterSize>0)
                    System.arraycopy(fBlock,fGreaterPos,block,offset,fGreaterSize);
                BaseStore.setSpaceUsed(block,blockOffset,offset-blockOffset+fGreaterSize);
                setSpaceUsed(fLessSize+1);
                result = new int[] {fID,location*2+1};
                }
            else if (newValueSpace<128)
                {// put eq in its own table and greater in its own table
                int location = fBS.doAllocate();
                byte[] block = fBlockStore.getBaseArray(location);
                int blockOffset = fBlockStore.getBlockOffset(location);
                int offset=insertValue(block, blockOffset+1, isLocal, i);
                BaseStore.setSpaceUsed(block,blockOffset,offset-blockOffset);
                int[] greaterSplit = copyGreaterToNewBlock();
                setSpaceUsed(fLessSize+1);
                result = new int[] {fID,location*2+1,greaterSplit[0],greaterSplit[1]};
                }
            else// too big so make it recursive
                result = doReplace(1,addRemoteIterator(i));
            return result;
            }

        public int[] doReplace(BlockIterator i)
            {
            // With no current value, replacing is the same as adding.
            if (fEqualSize==0)
                return doAdd(0,i);
            return doReplace(0,i);
            }


        protected int getSize(int v)
            {
            return VarLengthInt.getEncodedSize(v);
            }

        /**
         * Returns only the first piece at offset; for a recursive table it follows to that table's
         * first piece.
         */
        protected BlockIterator getValue(byte[] block, int offset)
            {
            int succinctDeltaFlagSize = block[offset++]&0xff;
            int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                {
                idAndFlag = VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                valueSize = VarLengthInt.decode(block,offset);
                offset=VarLengthInt.skipValues(block,offset,1);
                }
            if (idAndFlag%2==1)
                {
                int locationAndFlag = VarLengthInt.decode(block,offset);
                int location = locationAndFlag/2;
                if (locationAndFlag%2==1)
                    {
                    return getRemoteValue(location);
                    }
                return getValue(fBlockStore.getBaseArray(location), fBlockStore.getBlockOffset(location));
                }
            return new SingleBlockIterator(block, offset, valueSize);
            }

        protected BlockIterator doGet()
            {
            // fOffset equals fEqualPos, so this is the first value for fID.
            return fEqualSize==0? null : getValue(fBlock, fOffset);
            }

        /**
         * Processes one piece before testing maxOffset, so the range passed in must hold at least
         * one piece.
         */
        protected void getAll(ObjectVector result, BlockFactory factory, byte[] block, int offset, int maxOffset)
            {
            while (true)
                {
                int succinctDeltaFlagSize = block[offset++]&0xff;
                int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
                int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
                if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                    {
                    idAndFlag = VarLengthInt.decode(block,offset);
                    offset=VarLengthInt.skipValues(block,offset,1);
                    valueSize = VarLengthInt.decode(block,offset);
                    offset=VarLengthInt.skipValues(block,offset,1);
                    }
                if (idAndFlag%2==1)
                    {
                    // Recurse for values stored as blocks
                    int locationAndFlag = VarLengthInt.decode(block,offset);
                    int newOffset = VarLengthInt.skipValues(block,offset,1);
                    int location = locationAndFlag/2;
                    if (locationAndFlag%2==1)
                        {
                        // A remote value yields one object; a recursive table contributes every
                        // piece it holds.
                        result.add(factory.create(getRemoteValue(location)));
                        }
                    else
                        {
                        int remoteSize = VarLengthInt.decode(block,newOffset);
                        int remoteStart = fBlockStore.getBlockOffset(location);
                        getAll(result, factory, fBlockStore.getBaseArray(location), remoteStart, remoteStart+remoteSize);
                        }
                    }
                else
                    result.add(factory.create(new SingleBlockIterator(block, offset, valueSize)));
                offset+=valueSize;
                if (offset>=maxOffset)
                    break;
                }
            }

        /** Recursively traverses the leaf blocks getting every value. */
        protected ObjectVector doGetAll(BlockFactory factory)
            {
            if (fEqualSize==0)
                return null;
            ObjectVector result = new ObjectVector(1);
            getAll(result, factory, fBlock, fEqualPos, fGreaterPos);
            return result;
            }
        /**
         * Releases the remote blocks referenced by pieces in [offset, maxOffset), descending into
         * recursive tables to find theirs.
         */
        protected void recycleRemoteBlocks(byte[] block, int offset, int maxOffset)
            {
            while (offset<maxOffset)
                {
                int succinctDeltaFlagSize = block[offset++]&0xff;
                int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
                int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
                if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                    {
                    idAndFlag = VarLengthInt.decode(block,offset);
                    offset=VarLengthInt.skipValues(block,offset,1);
                    valueSize = VarLengthInt.decode(block,offset);
                    offset=VarLengthInt.skipValues(block,offset,1);
                    }
                if (idAndFlag%2==1)
                    {
                    // Recurse for values stored as blocks
                    int locationAndFlag = VarLengthInt.decode(block,offset);
                    int newOffset = VarLengthInt.skipValues(block,offset,1);
                    int location = locationAndFlag/2;
                    if (locationAndFlag%2==1)
                        {
                        BaseStore.this.doRecycleRemote(location);
                        }
                    else
                        {
                        int remoteSize = VarLengthInt.decode(block,newOffset);
                        int remoteStart = fBlockStore.getBlockOffset(location);
                        recycleRemoteBlocks(fBlockStore.getBaseArray(location), remoteStart, remoteStart+remoteSize);
                        }
                    }
                offset+=valueSize;
                }
            }

        /**
         * Removes the whole equal run. The greater run slides down with its first gap rebased to
         * fLessID, e.g. fLessID 10, fID 13 and a piece at 20 (idAndFlag 14) give 6 + 14 = 20, a
         * gap of 10; copyRange adds the pointer flag back. Returns true when only the header
         * remains, letting the parent drop the leaf.
         */
        protected boolean doDelete()
            {
            if (fEqualSize!=0)
                {
                recycleRemoteBlocks(fBlock,fEqualPos,fGreaterPos);
                if (fGreaterPos>=fEndOfBlock)
                    setSpaceUsed(fEqualPos-fBaseOffset);
                else
                    {
                    int newDelta = (fID-fLessID)*2+(fGreaterDeltaFlag/2)*2;
                    int newEnd = copyRange(fBlock,fGreaterPos,fBlock,fEqualPos,newDelta,fEndOfBlock-fGreaterPos);
                    setSpaceUsed(newEnd-fBaseOffset);
                    }
                }
            return fBlock[fBaseOffset]<1;
            }
        
        /**
         * Edits the single value stored for fID; editPoint -1 appends. With no value only -1 or 0
         * is accepted and the edit becomes an add. A remote value is edited in its remote block,
         * while a pointer to a recursive table means several values and is refused.
         */
        public int[] doEdit(BlockIterator editValue, int editPoint, int editLength)
            {
            if (editPoint<-1)
                throw new SearchRuntimeException("Invalid edit point");
            if (fEqualSize==0)
                {
                if (editPoint!=-1 && editPoint!=0)
                    throw new SearchRuntimeException("Attempt to edit object with no value");
                return doAdd(0,editValue);
                }
            int[] result = null;
            int succinctDeltaFlagSize = fBlock[fEqualPos]&0xff;
            int idAndFlag = succinctDeltaFlagSize>>IDSIZEBYTE_IDSHIFT;
            int valueSize = succinctDeltaFlagSize&IDSIZEBYTE_SIZEMASK;
            int valueOffset = fEqualPos+1;
            if (succinctDeltaFlagSize==IDSIZEBYTE_ESCAPE)
                {
                idAndFlag = VarLengthInt.decode(fBlock,valueOffset);
                valueOffset=VarLengthInt.skipValues(fBlock,valueOffset,1);
                valueSize = VarLengthInt.decode(fBlock,valueOffset);
                valueOffset=VarLengthInt.skipValues(fBlock,valueOffset,1);
                }
            // A first piece ending before fGreaterPos means more than one piece for this id.
            if (valueSize+valueOffset<fGreaterPos)
                throw new SearchRuntimeException("Attempt to edit object with multiple values");
            if (fIsRemote)
                {
                int locationAndFlag = VarLengthInt.decode(fBlock,valueOffset);
                if (locationAndFlag%2==0)
                    throw new SearchRuntimeException("Attempt to edit object with multiple values");
                editRemoteValue(locationAndFlag/2,editValue,editPoint,editLength);
                }
            else
                {
                if (editPoint!=-1 && editPoint+editLength>valueSize)
                    throw new SearchRuntimeException("Edit spec outside of range of current value");
                
                int editSize = editValue!=null? editValue.getSize() : 0;
                int deltaSize = editSize - editLength;// may be -ve

                // An append starts at fGreaterPos, the end of the single piece.
                int editStart = editPoint==-1? fGreaterPos : valueOffset+editPoint;

                if (deltaSize==0)
                    {
                    BlockUtils.copyBytes(editValue,fBlock,editStart);
                    }
                else
                    {
                    // The size change can move the preamble between compact and escape forms, e.g.
                    // a 30-byte value growing by 3 passes the 31-byte limit and needs the escape
                    // form.
                    int oldPreambleSize = valueOffset-fEqualPos;
                    int newPreambleSize = getPreambleSpace(idAndFlag, valueSize+deltaSize);
                    int preambleDelta = newPreambleSize-oldPreambleSize;

                    // fSpaceUsedInBlock+preambleDelta is the size after preamble processing
                    // so peak size is (preamble)+(appropriate value space)
                    int peakSize = Math.max(preambleDelta+fSpaceUsedInBlock,preambleDelta+deltaSize+fSpaceUsedInBlock);

                    // It fits: the value is shifted to suit the new preamble size, the bytes after
                    // the edited range are moved, the edit is copied in and the preamble
                    // rewritten.
                    if (peakSize<128)
                        {
                        // First resize preamble into place if necessary
                        if (preambleDelta!=0)
                            System.arraycopy(fBlock, valueOffset, fBlock,valueOffset+preambleDelta, fEndOfBlock-valueOffset);
                        // move data after the edit point up/down
                        int shiftStart=editStart+editLength+preambleDelta;
                        int amountToShift = fEndOfBlock - shiftStart + preambleDelta;
                        if (amountToShift>0)
                            System.arraycopy(fBlock, shiftStart, fBlock, editStart+editSize+preambleDelta, amountToShift);
                        if (editValue!=null)
                            BlockUtils.copyBytes(editValue, fBlock, editStart+preambleDelta);
                        encodePreamble(fBlock, fEqualPos, idAndFlag, valueSize+deltaSize);
                        modifySpaceUsed(deltaSize+preambleDelta);
                        }
                    else
                        {
                        // Too big for the leaf: the edited value is built in a fresh array and
                        // handed to doReplace, which may split the leaf or store the value remote.
                        int newSize=valueSize+deltaSize;
                        byte[] newValue=new byte[newSize];
                        // copy start part of value
                        int amountToCopy = editPoint==-1? valueSize : editPoint;
                        if (amountToCopy>0)
                            System.arraycopy(fBlock,valueOffset,newValue,0,amountToCopy);
                        // copy edit value
                        BlockUtils.copyBytes(editValue,newValue,amountToCopy);
                        if (editPoint!=-1)
                            {
                            int am2c = valueSize-editPoint-editLength;
                            if (am2c>0)
                                {
                                int appendStart = amountToCopy+editSize;
                                int src = valueOffset+editPoint+editLength;
                                System.arraycopy(fBlock, src, newValue, appendStart, am2c);
                                }
                            }
                        result = doReplace(0,new SingleBlockIterator(newValue,0,newSize));
                        }
                    }
                }
            return result;
            }
        }
    }
