package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;

import java.util.Arrays;

/**
 * A bi-directional maps between Strings and uints.  The Strings are stored as
 * \0 terminated UTF8 bytes.
 * 
 * NOTE: This class will never have a getID() that is higher then indexRange().
 * 
 */
public class UTF8Dictionary implements Dictionary {
   
    private int fMaxLength; // max length in bytes of any added string

    private VecInt fIDMap; // to ByteStore
    private VecInt fCounts;
    private ByteStore fBytes;
    private PatTree fTree;
    private boolean fUseCounts;
    
    private static final byte[] highBitPosition = new byte[256];
    static {
        // Fills highBitPosition[x] with the position of the highest set bit of x, counted from the
        // most significant bit. 1 gives 7, 2 and 3 give 6, 4 to 7 give 5, and 0x80 to 0xFF give 0.
        // Entry 0 stays 0 and is never read, because equal bytes return before the lookup.
        for (int i = 1, j = 7, u = 1; i < 256; i++) {
            highBitPosition[i] = (byte) j;
            if (i >= u) {
                j--;
                u = (u << 1) + 1;
            }
        }
    }
    
    /**
     * Creates an empty Dictionary that does not count the number of times a
     * token has been seen.
     */
    public UTF8Dictionary() {
        this(false);
    }
    
    /**
     * Creates an empty Dictionary.
     * 
     * @param countTokens
     *            if this dictionary should count the number of times the tokens
     *            are seen.
     */
    public UTF8Dictionary(boolean countTokens) {
        fUseCounts = countTokens;
        clear();
    }
    
    public long getSpace() {
        return fIDMap.getSpace() + (fUseCounts ? fCounts.getSpace() : 0) + fBytes.getSpace() + fTree.getSpace();
    }

    public void profile(ProfileType type, Profile profile) {
        // The Class object is looked up by name once and cached in a static field.
        profile.setClassId((utf8DictionaryClass == null? utf8DictionaryClass = loadClass("com.weldero.util.UTF8Dictionary") : utf8DictionaryClass).getName());
        
        profile.set("patTree",ProfileLevel.DICTIONARY_DETAILS,fTree); 
        profile.set("id->stringPtr", ProfileLevel.DICTIONARY_DETAILS, fIDMap);
        profile.set("rawStrings", ProfileLevel.DICTIONARY_DETAILS, fBytes);
        if(type.isType(ProfileType.CONTENT)) {
            profile.set("entires", ProfileType.CONTENT, 4, size());
        }
    }
    
    public void clear() {
        // Fresh structures replace the old ones, so all ids and strings are dropped and the next
        // add gets id 0.
        fIDMap = new VecInt(16);
        if (fUseCounts)
			fCounts = new VecInt(16);
        else
			fCounts =null;
        fBytes = new ByteStore();
        fTree = new PatTree();
        fMaxLength = 0;
    }

	public void reset(final byte[][] results, final int[] counts) {
		if (fIDMap.fNSet > 0) {
            clear();
        }
        if (results.length != counts.length) {
            throw new SearchRuntimeException("Internal Error.");
        }
        // Each id must come out equal to the array index. That holds because the dictionary was
        // just emptied and add appends. A duplicate term would get its earlier id and throw.
        for (int i = 0; i < results.length; i++) {
            if (counts[i] <= 0) {
                // A placeholder location keeps the id sequence aligned for entries with no count.
                int newID = fIDMap.add(0);
                if (newID != i)
                    throw new SearchRuntimeException("Empty value was given a id " + newID + " but should have been " + i + ".");
            }
            else {
                byte[] b = results[i];
                int newID = add(b, 0, b.length);
                if (newID != i)
                    throw new SearchRuntimeException("Value "+results[i]+" was given a id " + newID + " but should have been " + i + ".");
                if (fUseCounts)
					fCounts.set(i, counts[i]);
            }
        }
        // mark deleted terms as deleted
        for (int i = 0; i < results.length; i++) {
            // Deletion waits until all adds are done, because a freed slot would be reused by the
            // next add and break the id-equals-index order. When counts are kept, a count of zero
            // or less also makes isIdValid reject the id.
            if (counts[i] <= 0)
				fIDMap.delete(i);
        }
	}

	public void reset(Dictionary entryIn) {
		int sz = entryIn.size();
		byte[][] entryTerms = new byte[sz][];
		int[] entryIDs = new int[sz];
		int[] entryCounts = new int[sz];
		int i=0;
		Dictionary.UTF8Iterator iter = entryIn.getUTF8Iterator();
		while (iter.next()){
			// The extra byte stays 0 and serves as the terminator that reset and buildTrie scan
			// for. The copy is needed because the iterator reuses its buffer on each next().
			entryTerms[i]=new byte[iter.getLength()+1];
			System.arraycopy(iter.getBuffer(), iter.getStart(), entryTerms[i], 0, iter.getLength());
		    entryIDs[i]=iter.getID();
            entryCounts[i]=iter.getCount();
            i++;
		}
		// entryIDs carries the source ids, so this dictionary keeps the same ids and gaps.
		// buildTrie requires entryIn's iterator to yield terms in sorted byte order.
		this.reset(entryTerms, entryIDs, entryCounts);
	}
	
	public void reset(final byte[][] tokens, final int[] tokenIDs, final int[] counts) {
        if (fIDMap.fNSet > 0) {
            clear();
        }
        if (tokens.length != counts.length) {
            throw new SearchRuntimeException("Internal Error.");
        }
        if (tokens.length == 0 || tokens[0] == null) {
            return;
        }
        // Ids from tokenIDs are written in place rather than appended, so gaps stay unset.
        // endRandomFill then chains the gaps onto the free list, where add reuses them.
        int idRange = counts.length;
        for (int k = 0; k < tokens.length && tokens[k] != null; k++)
            if (tokenIDs[k] >= idRange)
                idRange = tokenIDs[k] + 1;
        fIDMap.beginRandomFill(idRange);
        if (fUseCounts)
			fCounts.beginRandomFill(idRange);
        int last = 0;
        // The array may be longer than the data; the first null ends it. Each token must be zero
        // terminated, since its length is found by scanning for the 0.
        for (; last < tokens.length && tokens[last] != null; last++) {
            int end = 0;
            while (tokens[last][end] != 0)
				end++;
            if (end > fMaxLength)
				fMaxLength = end;
            int tokenID = tokenIDs[last];
            int location = fBytes.addBlock(tokens[last], 0);
            fIDMap.set(tokenID, location);
            if (fUseCounts)
				fCounts.set(tokenID, counts[last]);
        }
        fIDMap.endRandomFill();
        if (fUseCounts)
			fCounts.endRandomFill();
        // last is at least 1 here because tokens[0] was checked. The trie is built from array
        // order, so the tokens must be sorted and distinct.
        fTree.fRoot = buildTrie(tokens, tokenIDs, 0, last - 1, 0, 0);
    }

    // assumes that i1 and i3 are sorted and map directly to the sorted tokens
    // array
    private int buildTrie(byte[][] tokens,int[]tokenIDs, int i1, int i3, int bndx, int matchedLen) {
        // Tokens i1..i3 share their first bndx bits. They must be distinct and sorted by unsigned
        // byte value, with tokenIDs in the same order. matchedLen is the delta the next branch
        // node gets relative to its parent. Children start at 1 because they test from bndx+1.
        // "a\0" and "b\0" agree up to bit 6, which yields the same delta-6 root that insert
        // builds.
        if (i1 == i3) {
            return fTree.makeLeaf(tokenIDs[i1]);
        } else {
            int byteNumber = bndx >> 3;
            int mask = 1 << (7 - (bndx & 7));
            // The range is sorted and shares a prefix, so if the first and last tokens agree at
            // this bit, every token between them does too.
            boolean match = (tokens[i1][byteNumber] & mask) == (tokens[i3][byteNumber] & mask);
            if (match)
				return buildTrie(tokens, tokenIDs, i1, i3, bndx + 1, matchedLen + 1);
            else {
                // Throughout the search, tokens[i1t] has 0 and tokens[i3t] has 1 at this bit. It
                // stops at the i2 where tokens i2 and i2+1 differ, which separates the 0 group
                // from the 1 group.
                int i2, i1t = i1, i3t = i3;
                // binary search for the split
                i2 = i1t + (i3t - i1t) / 2;
                while ((tokens[i2][byteNumber] & mask) == (tokens[i2 + 1][byteNumber] & mask)) {
                    if ((tokens[i2][byteNumber] & mask) != 0)
						i3t = i2;
                    else
						i1t = i2;
                    i2 = i1t + (i3t - i1t) / 2;
                }
                int t1 = buildTrie(tokens, tokenIDs, i1, i2, bndx + 1, 1);
                int t2 = buildTrie(tokens, tokenIDs, i2 + 1, i3, bndx + 1, 1);
                return fTree.doCreateNode(matchedLen, t1, t2);
            }
        }
    }
    public int add(String token) {
        byte[] eb = UTF8.convertZeroAppend(token);
        if (eb.length > fMaxLength)
			fMaxLength = eb.length;
        return fTree.insert(eb, 0);
    }   

    public int add(byte[] buffer, int start, int l) {
        if (l > fMaxLength)
			fMaxLength = l;
        // When a 0 already follows the token, the token is inserted in place without copying. The
        // length test keeps that check from reading past the array.
        if (start + l != buffer.length && buffer[start + l] == 0)
			return fTree.insert(buffer, start);
        byte[] eb = new byte[l + 1];
        System.arraycopy(buffer, start, eb, 0, l);
        eb[l] = 0;
        return fTree.insert(eb, 0);
    }

    /**
     * Add the all the elements of the given dictionary to this set of elements.
     */
    public int[] add(Dictionary toAdd) {
        // Maps each id of toAdd to the id it gets here. Slots for ids that toAdd does not use stay
        // 0.
        int[] ret = new int[toAdd.indexRange()];
        UTF8Iterator i = toAdd.getUTF8Iterator();
        while (i.next()) {
            ret[i.getID()] = add(i.getBuffer(), i.getStart(), i.getLength());
        }
        return ret;
    }

    private boolean isIdValid(int index) {
        // When counts are kept, an id whose count is not positive is treated as absent.
        return index < fIDMap.getIndexMax() && fIDMap.get(index) >= 0 && (!fUseCounts || fCounts.get(index) > 0);
    }

    public String get(int index) {
        return isIdValid(index) ? fBytes.getString(fIDMap.get(index)) : null;
    }

    public int getID(String toFind) {
        byte[] eb = UTF8.convertZeroAppend(toFind);//Zero-appended string.
        return eb == null ? -1 : fTree.getID(eb,0);
    }

    public int getID(byte[] buffer, int start, int len) {
        if (start + len != buffer.length && buffer[start + len] == 0)
			return fTree.getID(buffer, start);
        byte[] eb = new byte[len + 1];
        System.arraycopy(buffer, start, eb, 0, len);
        eb[len] = 0;
        return fTree.getID(eb, 0);
    }

    public boolean contains(String term) {
        byte[] eb = UTF8.convertZeroAppend(term);//Zero-appended string.
        return eb == null ? false : fTree.getID(eb,0) >= 0;
    }

    public boolean contains(byte[] buffer, int start, int len) {
        return getID(buffer, start, len) >= 0;
    }

    public int getCount(String st) {
    	byte[] eb = UTF8.convertZeroAppend(st);//Zero-appended string.
        // Passing the length without the appended 0 lets getID find the terminator and search in
        // place.
        return eb == null ? 0 : getCount(eb,0,eb.length-1);//eb should be \0 appended
    }

	public int getCount(byte[] buffer, int start, int len) {
        int id = getID(buffer, start, len);
        // Returns 0 when the term is absent and -1 when counts are not kept.
        return (id == -1 ? 0 : fUseCounts ? fCounts.get(id) : -1);
    }

    public int getCount(int index) {
        return index < fIDMap.getIndexMax() ? (fUseCounts ? fCounts.get(index) : -1) : 0;
    }
    
    public int fillBufferWithContent(int id , byte[] b, boolean termNull) {
        if(!isIdValid(id))
			return 0;
        //Assume these aren't garbage collected.
        int l = fIDMap.get(id);
        byte[] bytes = fBytes.getBufferContaining(l);
        int start = fBytes.getBufferStart(l);
        int length = fBytes.getBufferLength(l);
        // Copies the bytes without their terminator. With termNull set, b needs room for length+1
        // bytes.
        System.arraycopy(bytes, start, b, 0, length);
        if(termNull) b[length]=0;
        return length;
    }
    
    public int fillBufferWithContent(int id , char[] b, boolean termNull) {
        if(!isIdValid(id))
			return 0;
        int l = fIDMap.get(id);
        if(l<0) return 0;//Assume this termRecord hasn't been garbage collected.
        byte[] bytes = fBytes.getBufferContaining(l);
        int start = fBytes.getBufferStart(l);
        int clen, blen=fBytes.getBufferLength(l);
        
        clen = UTF8.convert(bytes, start, blen, b);

        if(termNull) b[clen]=0;
        return clen;
    }
    
    public byte[] getUTF8(int index) {
        if(!isIdValid(index)) return null;
        //Assume this termRecord hasn't been garbage collected.
        int l = fIDMap.get(index);
        int len = fBytes.getBufferLength(l);
        byte[] b = new byte[len];
        fillBufferWithContent(index, b, false);
        return b;
    }

    public int indexRange() {
        return fIDMap.getIndexMax();
    }

    public int size() {
        return fIDMap.getNumberValuesSet();
    }

    public int getMaximumUTF8Length() {
        return fMaxLength;
    }

    public UTF8Iterator getUTF8Iterator() {
        return new UTF8LexOrderIterator();
    }

    /**
     * Create a new node in the dictionary and return its ID.
     */
    private int createNode(byte[] nd, int start) {
        int location = fBytes.addBlock(nd, start);
        int newID = fIDMap.add(location);
        // The count starts at 1. insert increments it for each repeated add, and reset overwrites
        // it.
        if (fUseCounts)
			fCounts.set(newID, 1);
        return newID;
    }

    /**
     * Returns length of matching prefix in bits, or -1 if both strings are equal.
     * Can't use byte[] equals here as nd2 may extend beyond the \0 appended to nd1
     * @param nd1 byte array terminated with 0. 
     * @param nd2 byte array terminated with 0, possibly with trailing bytes/chars.
     */
    protected static int getMatchingPrefixLength(byte[] nd1, int i1, byte[] nd2,int i2) {
        int z;
        for (z = 0; nd1[i1 + z] != 0 && nd1[i1 + z] == nd2[i2 + z]; z++);
        if (nd1[i1 + z] == nd2[i2 + z])
			return -1;
        // The first differing bit sits 8 bits per equal byte in, plus the position of the highest
        // differing bit. For "ab\0" against "ac\0", z is 1 and 0x62 ^ 0x63 is 1.
        // highBitPosition[1] is 7, so 15 is returned.
        int x = (nd1[i1 + z] ^ nd2[i2 + z]) & 0xFF;
        return z * 8 + highBitPosition[x];
    }

    protected int getMatchingPrefixLength(int id, byte[] eb, int start) {
        int l = fIDMap.get(id);
        byte[] buffer = fBytes.getBufferContaining(l);
        int bstart = fBytes.getBufferStart(l);
        return getMatchingPrefixLength(eb, start, buffer, bstart);
    }


    static Class utf8DictionaryClass;
    static Class vecIntClass;
    static Class byteStoreClass;
    static Class patTreeClass;
    
    /**
     * The checked exception becomes a NoClassDefFoundError with the cause kept, so profile needs
     * no throws clause.
     */
    static Class loadClass(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error =  new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
        
    }
    
    private class UTF8LexOrderIterator implements UTF8Iterator {
        private PatTree.TreeIterator fTreeIterator;
        private int fID;
        private int fLocation;
        private int fLength;
        private byte[] fBuffer;

        public UTF8LexOrderIterator() {
            fBuffer = new byte[fMaxLength * 2];
            fTreeIterator = fTree.getIterator();
        }

        public boolean next() {
            // Ids come out in tree order with the 0 branch first, which is the unsigned byte order
            // of the terms. A term sorts before any longer term it prefixes, because its
            // terminator bit is 0.
            fID = fTreeIterator.next();
            if (fID == -1)
				return false;
            fLocation = fIDMap.get(fID);
            byte[] bb = fBytes.getBufferContaining(fLocation);

            int offset = fBytes.getBufferStart(fLocation);
            fLength = fBytes.getBufferLength(fLocation);
            // fBuffer is shared and overwritten by each next(), so callers must copy what they
            // keep. The copy includes the terminator.
            System.arraycopy(bb, offset, fBuffer, 0, fLength + 1);
            return true;
        }

        public int getID() {
            return fID;
        }

        public int getCount() {
            return UTF8Dictionary.this.getCount(fID);
        }

        public byte[] getBuffer() {
            return fBuffer;
        }

        public int getStart() {
            return 0;
        }

        public int getLength() {
            return fLength;
        }

    }

    private class PatTree implements Profileable {
        private VecInt3 fData;
        private int fRoot;

        public PatTree() {
            fData = new UTF8Dictionary.VecInt3(16);
            fRoot = -1;
        }
        
        public void clear() {
            fData.clear();
            fRoot = -1;
        }
        public long getSpace() {
            return fData.getSpace() + 16;
        }

        
        public void profile(ProfileType type, Profile profile) {
            profile.setClassId((patTreeClass == null? patTreeClass = loadClass("com.weldero.util.UTF8Dictionary$PatTree") : patTreeClass).getName());
            if(type.isType(ProfileType.MEMORY)) {
                profile.set("memoryAllocated",ProfileType.MEMORY,2,getSpace());
            }
        }


        public int insert(byte [] eb, int eb_start) {
            if(fRoot == -1) {
                int node = makeLeaf(createNode(eb,eb_start));
                fRoot = node;
                return getLeafID(fRoot);
            }
            int [] stack = new int[32];
            stack[0] = fRoot;
            int [] headStack = new int[32];
            headStack[0] = 0;
            int num = 0;
            // Walk down to a leaf. headStack[k] holds the absolute bit position tested by
            // stack[k-1], or 0 for the root. Each node's delta is relative to that, so the bit a
            // node tests is its delta plus its headStack entry.
            while (!isLeaf(stack[num])) {
                int n = stack[num];
                int total = getOffsetDelta(n) + headStack[num];
                if (num + 1 >= headStack.length) {
                    headStack = GeneralUtils.changeIntArraySize(headStack, headStack.length * 2);
                    stack = GeneralUtils.changeIntArraySize(stack, stack.length * 2);
                }
                num = num + 1;
                headStack[num] = total;
                // Bits past the end of eb read as 0, like the terminator, so a short key follows
                // the left branch instead of indexing out of range.
                int bit = (eb_start+(total / 8) >= eb.length) ? 0 : getBit(eb, eb_start, headStack[num]);
                stack[num] = (bit == 0) ? getLeftChild(n) : getRightChild(n);
            }

            int leaf = getLeafID(stack[num]);

            // A Patricia walk tests only selected bits, so the leaf it reaches must be compared in
            // full. -1 means the key is already stored.
            int len = UTF8Dictionary.this.getMatchingPrefixLength(leaf, eb, eb_start);
            if (len >= 0) {
                leaf = createNode(eb, eb_start);

                int leaf2F = UTF8Dictionary.PatTree.this.makeLeaf(leaf);
                // Back up to the deepest node whose parent tested a bit at or before len; the new
                // branch node goes above it. With only "a" stored, adding "b" gives len 6 (0x61 ^
                // 0x62 is 3, and highBitPosition[3] is 6). That makes a root with delta 6, with
                // "a" on the left and "b" on the right.
                while (num > 0 && headStack[num] > len)
					num--;
                int n = stack[num];
                int delta = len - headStack[num];
                int branch = getBit(eb, eb_start, len);
                int n2f = (branch == 0) ? doCreateNode(delta, leaf2F, n) : doCreateNode(delta, n, leaf2F);
                if (num == 0)
					fRoot = n2f;
                else {
                    int bit = getBit(eb, eb_start, headStack[num]);
                    resetChild(stack[num - 1], bit, n2f);
                }
                // The node pushed down now hangs under the new node. Its delta shrinks by the new
                // node's delta so the absolute bit it tests stays the same.
                if (!isLeaf(n))
					decrementDelta(n, delta);
            }
            else {
                    if (fUseCounts)
						fCounts.incValue(leaf, 1);
            }
            return leaf;
        }

        /** 
         * create a term record numbered n.  This is NOT the id.  This is a 
         * possibly odd number representing a possiblely UNREACHABLE node.
         */
        private int makeLeaf(int n) {
            // Handles carry their kind in the low bit: a leaf is id*2+1 and an internal node is
            // its fData index*2. The empty root -1 is odd as well, so an empty tree must be
            // checked before isLeaf is trusted.
            return n * 2 + 1;
        }

        private int makeInternal(int n) {
            return n * 2;
        }

        private int doCreateNode(int delta, int l, int r) {
            int n = fData.add(delta, l, r);
            return makeInternal(n);
        }

        private int getLeafID(int n) {
            return n / 2;
        }

        private boolean isLeaf(int n) {
            return (n & 1) == 1;
        }

        private int getBit(byte[] eb, int eb_start, int bitnr) {
            return (eb[eb_start+bitnr / 8] >> (7 - (bitnr & 7))) & 1;
        }

        private int getOffsetDelta(int n) {
            return fData.get(n / 2, 0);
        }

        private void decrementDelta(int n, int delta) {
            fData.set(n / 2, 0, getOffsetDelta(n) - delta);
        }

        private void resetChild(int n, int bit, int n2) {
            fData.set(n / 2, 1 + bit, n2);
        }

        private int getLeftChild(int n) {
            return fData.get(n / 2, 1);
        }

        private int getRightChild(int n) {
            return fData.get(n / 2, 2);
        }

        /**
         * TODO this contains advanced string handeleing code to deal with the
         * case where eb is longer then the string it represents. If we cannot
         * assume this then we could get rid of a lot of it. a lot being all the
         * places we use eb.length.
         */
        public int getID(byte[] eb, int eb_start) {
            if (fRoot == -1)
				return -1;
            int n = fRoot;
            int total = 0;
            while (!isLeaf(n)) {
                total += getOffsetDelta(n);
                if (eb_start+(total / 8) >= eb.length)
					return -1; // the string is LONGER then the one requested.
                int bit = getBit(eb, eb_start, total);
                n = (bit == 0) ? getLeftChild(n) : getRightChild(n);
            }
            int leaf = getLeafID(n);
            // Only selected bits were tested on the way down, so a full compare confirms the
            // match.
            int len = UTF8Dictionary.this.getMatchingPrefixLength(leaf, eb,eb_start);
            if (len < 0)
				return leaf;
            return -1;
        }

        public void delete(byte[] eb, int eb_start) {
            int n = fRoot;
            int parent = -1, grandParent = -1;
            int bitPa = 0, bitGr = 0; 
            int total = 0;
            while (!isLeaf(n)) {
                total += getOffsetDelta(n);
                bitGr=bitPa;
                bitPa=getBit(eb, eb_start, total);
                grandParent = parent;
                parent = n;

                n = (bitPa == 0) ? getLeftChild(n) : getRightChild(n);
            }
            if (grandParent == -1) {
                if(parent == -1)
					//We're deleting the root.
					fRoot = -1;
                else {
                    fRoot = (bitPa == 1) ? (getLeftChild(parent)) : getRightChild(parent);
                    if(!isLeaf(fRoot))
						decrementDelta(fRoot, -getOffsetDelta(parent));
                }
            }
            else {
                // The sibling replaces the parent under the grandparent and takes over the
                // parent's delta, so the bits it tests stay the same. Only tree links change;
                // fIDMap and fBytes are left as they are.
                n = (bitPa == 1) ? (getLeftChild(parent)) : getRightChild(parent);
                resetChild(grandParent, bitGr, n);
                if(!isLeaf(n))
					decrementDelta(n, -getOffsetDelta(parent));
            }
        }

        public TreeIterator getIterator() {
            return new TreeIterator();
        }

        public class TreeIterator {
            private int fStackPos;

            private VecInt fStack;

            protected TreeIterator() {
                fStack = new VecInt(32);
                int n = fTree.fRoot;
                if (n == -1) {
                    fStackPos = -1;
                } else {
                    fStackPos = 0;
                    fStack.set(0, fTree.fRoot);
                    while (!isLeaf(n))
                        fStack.set(++fStackPos, n = fTree.getLeftChild(n));
                }
            }

            /**
             * @return an id.
             */
            public int next() {
                if (fStackPos < 0) {
                    return -1;
                }

                // The stack holds the path from the root. An internal entry becomes -1 once its
                // right subtree has been entered, so such entries are popped here.
                int res = getLeafID(fStack.get(fStackPos));
                fStackPos--;
                while (fStackPos >= 0)
                    if (fStack.get(fStackPos) < 0)
                        fStackPos--;
                    else
                        break;
                if (fStackPos < 0)
					return res;
                int n = fStack.get(fStackPos);
            
                // Mark this node as finished, then descend the left spine of its right child so
                // the next leaf ends up on top.
                fStack.set(fStackPos, -1);
                fStack.set(++fStackPos, n = fTree.getRightChild(n));
                
                while (!isLeaf(n)) {
                    fStack.set(++fStackPos, n = fTree.getLeftChild(n));
                }
                return res;

            }

        }

    }

    private static class ByteStore implements Profileable{
        private Block[] fBlocks;
        private int fTopBlock;

        public ByteStore() {
            fBlocks = new Block[1];
            fBlocks[0] = new Block(64);
            fTopBlock = 0;
        }

        public long getSpace() {
            int space = fBlocks.length * 4 + 4;
            for (int i = 0; i <= fTopBlock; i++) {
                space += fBlocks[i].getSpace();
            }
            return space;
        }

        public void profile(ProfileType type, Profile profile) {
            profile.setClassId((byteStoreClass == null? byteStoreClass = loadClass("com.weldero.util.UTF8Dictionary$ByteStore") : byteStoreClass).getName());
            if(type.isType(ProfileType.MEMORY))
                profile.set("memoryAllocated",ProfileType.MEMORY,2,getSpace());
        }
        
        /**
         * Adds a block of memory to the store.
         * @param bytes \0 terminated UTF8 bytes.
         * @return a location value that is usable for getBufferXX and getString.
         */
        public int addBlock(byte[] bytes, int start) {
            int len = 0;
            while (bytes[start + len] != 0)
				len++;
            int pos = fBlocks[fTopBlock].addBlock(bytes, start, len + 1);
            if (pos < 0) {
                fTopBlock++;
                if (fTopBlock >= fBlocks.length) {
                    // extend fBlocks
                    Block nb[] = new Block[fBlocks.length * 2];
                    System.arraycopy(fBlocks, 0, nb, 0, fBlocks.length);
                    fBlocks = nb;
                }
                // Blocks after the first start at full size, so they never grow.
                fBlocks[fTopBlock] = new Block(1 << Block.LOG_MAX_BLOCK_SIZE);
                pos = fBlocks[fTopBlock].addBlock(bytes, start, len + 1);
            }
            // A location packs the block number and the offset: block 2, offset 100 is 2*16384+100
            // = 32868. A term plus its terminator must fit in one block of MAX_BLOCK_SIZE bytes.
            return (fTopBlock << Block.LOG_MAX_BLOCK_SIZE) + pos;
        }
        
        /**
         * This isn't supported at the moment.
         * @param location
         */
        public void deleteBlock(int location) {
           // bytestore doesn't handle deleteing blocks yet.
        }

        private static final int getBlockNumber(int location) {
            return location >> Block.LOG_MAX_BLOCK_SIZE;
        }

        private static final int getBlockOffset(int location) {
            return location & ((1 << Block.LOG_MAX_BLOCK_SIZE) - 1);
        }
        
        public String getString(int location) {
            if (location < 0) return null;
            return fBlocks[getBlockNumber(location)].getString(getBlockOffset(location));
        }

        public byte[] getBufferContaining(int location) {
            return fBlocks[getBlockNumber(location)].getBufferContaining(getBlockOffset(location));
        }

        public int getBufferStart(int location) {
            return fBlocks[getBlockNumber(location)].getBufferStart(getBlockOffset(location));
        }

        public int getBufferLength(int location) {
            return fBlocks[getBlockNumber(location)].getBufferLength(getBlockOffset(location));
        }

        public void clear() {
            for (int x = 0; x <= fTopBlock; x++) {
                fBlocks[x].clear();
            }
            fTopBlock = 0;
        }
    }

    /**
     * A byte [] store, at the moment it never recovers space.
     * 
     */
    protected static class Block {
        public static final int LOG_MAX_BLOCK_SIZE = 14;
        public static final int MAX_BLOCK_SIZE = (1<<LOG_MAX_BLOCK_SIZE); 
        private byte[] fBytes;
        private int fNBytesUsed;

        public Block(int size) {
            fBytes = new byte[size];
        }

        public long getSpace() {
            return fBytes.length + 8;
        }

        /**
         * Allocate len bytes to use.
         * @param len
         * @return -1 when MAX_BLOCK_SIZE would be passed, or the location to use.
         */
        public int allocateSpace(int len) {
            int oldLen = fNBytesUsed;
            int endOfNew = fNBytesUsed + len;
            if (endOfNew > fBytes.length) {
				// The first block doubles from 64 bytes as needed; 60 used plus 10 more grows it
				// to 128. A request whose end would reach MAX_BLOCK_SIZE returns -1 instead, and
				// the caller opens a new block.
				if(endOfNew >= MAX_BLOCK_SIZE)
					return -1;
                // resize
                int newlen = fBytes.length * 2;
                while (newlen < endOfNew)
					newlen = newlen * 2;
                byte[] nb = new byte[newlen];
                System.arraycopy(fBytes, 0, nb, 0, fBytes.length);
                fBytes = nb;
            }
            fNBytesUsed = oldLen+len;
            return oldLen;
        }

        public int addBlock(byte[] buffer, int start, int len) {
            int location = allocateSpace(len);
            if (location < 0) 
				return location;
            System.arraycopy(buffer, start, fBytes, location, len);
            return location;
        }

        public String getString(int l) {
            return UTF8.convert(fBytes, l, getBufferLength(l));
        }

        public byte[] getBufferContaining(int l) {
            return fBytes;
        }

        public int getBufferStart(int l) {
            return l;
        }

        public static int getBufferLength(byte[] bytes, int start) {
            int l = 0;
            while (bytes[start+l] != 0) {
				l++;
            }
            return l;
        }

        public int getBufferLength(int l) {
            return getBufferLength(fBytes, l);
        }

        public void clear() {
            Arrays.fill(fBytes, (byte) 0);
            fNBytesUsed = 0;
        }
    }
    
    /**
     * Implements a class with an 32 bit (signed) int index, and stores triple int values.
     * 
     */
    private static class VecInt3{
        private static final int blockSize=4096;
        
        /**
         * NOTE: since these arrays are allocated in power of 2 sizes, if an array 
         * of size n is referenced, then the next largest array is at least n*2
         * in size, AND in fact quite likely more then that as compared to if an array
         * is of size n - 1 then the next largerest array is 2^x >= n*3/2.
         */
        int[][] fValues = new int[1][];
        int fNextFree; // index of next free element or-1 if none free
        int fNAllocated; // number of elements allocated
        int fNSet; // index of last element set
        int fNFree; // number of free elements
        
        public VecInt3(int initialSize) {
            if (initialSize > blockSize) initialSize = blockSize; 
            fNAllocated = initialSize;
            fValues[0] = new int[initialSize*3];
            fNextFree = -1;
        }
        // unlike VecInt, VecInt3 does not offer an option should someone want to fill VecInt3 randomly.
        
        private void grow (int size) {
            int minCapacity = 32;
            while (minCapacity < size) {
                minCapacity <<= 1;
            }
            //Need to check we haven't gone too large for a single block.
            if(minCapacity <= blockSize) {
                int [] newBlock = new int [minCapacity*3];
                System.arraycopy(fValues[0], 0, newBlock, 0, 3*fNAllocated);
                fValues[0] =  newBlock;
                fNAllocated = minCapacity;
            } else {
                int nBlocksNeeded = (size/blockSize)+1;
                int[][] newBlocks = new int[nBlocksNeeded][]; 
                //Copy across old blocks. 
                System.arraycopy(fValues,0,newBlocks,0,fValues.length);
                // Fill in with new blocks.
                for(int i = fValues.length; i < nBlocksNeeded; i++)
                    newBlocks[i] = new int [blockSize * 3];
                
                fNAllocated = nBlocksNeeded * blockSize;
                fValues = newBlocks;
            }
        }

        public int add(int v1, int v2, int v3) {
            int idx;
            // Free slots are chained through their first int, which holds the raw next index; -1
            // ends the chain.
            if ((idx = fNextFree) >= 0) {
                fNextFree = get(fNextFree, 0);
                fNFree--;
            } else {
                if (fNSet >= fNAllocated)
					grow(fNSet + 1);
                idx = fNSet;
                fNSet++;
            }
            // Each index uses three ints in block idx/4096, starting at (idx%4096)*3. Index 5000
            // lands in block 1 at ints 2712 to 2714.
            fValues[idx/ blockSize][(idx % blockSize)*3 + 0] = v1;
            if (((idx % blockSize)*3 +1 ) >= fValues[idx/blockSize].length)
            	fValues[idx/ blockSize][(idx % blockSize)*3 + 1] = v2;
            fValues[idx/ blockSize][(idx % blockSize)*3 + 1] = v2;
            fValues[idx/ blockSize][(idx % blockSize)*3 + 2] = v3;
            return idx;
        }
        
        public void set(int index, int offset, int value){
            if(index > fNAllocated)
				grow(index +1);
            fValues[index/ blockSize][(index % blockSize)*3 + offset] = value;
        }

        public int get(int index, int offset) {
            if (index > fNAllocated)
				throw new SearchRuntimeException("Array index out of range");
            return fValues[index/ blockSize][(index % blockSize)*3 + offset];
        }

        public void delete(int index) {
            if (index > fNAllocated)
				throw new SearchRuntimeException("Array index out of range");
            fValues[index/ blockSize][(index % blockSize)*3+0] = fNextFree;
            fNextFree = index;
            fNFree++;
        }

        /**
         * The max index ever set.
         */
        public int getIndexMax() {
            return fNSet;
        }
        
        /**
         * Number of values set.
         */
        public int getNumberValuesSet(){
            return fNSet - fNFree;
        }

        public void clear() {
            for (int i = 0; i < fValues.length; i++)
				if (fValues[i] != null)
					Arrays.fill(fValues[i],0);//Zero fill rather then -1;
            fNSet = 0;
            fNextFree = -1;
        }

        public long getSpace() {
            return fNAllocated * 12 + 32;
        }
    }
    
    private static class VecInt implements Profileable{
        private static final int blockSize=4096;
        
        /**
         * NOTE: since these arrays are allocated in power of 2 sizes, if an array 
         * of size n is referenced, then the next largest array is at least n*2
         * in size, AND in fact quite likely more then that as compared to if an array
         * is of size n - 1 then the next largerest array is 2^x >= n*3/2.
         */
        int[][] fValues = new int[1][];
        int fNextFree; // index of next free element or-1 if none free
        int fNAllocated; // number of elements allocated
        int fNSet; // index of last element set
        int fNFree; // number of free elements
        
        public VecInt(int initialSize) {
        	if (initialSize > blockSize) 
				initialSize = blockSize; 
            fNAllocated = initialSize;
            fValues[0] = new int[initialSize];
            fNextFree = -1;
        }

        /**
         * Grow to be enough to fill the range 0 ... size
         * @param size
         */
        private void beginRandomFill(int size) {
            // Any earlier contents are replaced. Every slot starts as Integer.MIN_VALUE, so values
            // written during the fill must differ from it.
            int minCapacity = 32;
            while (minCapacity < size) {
                minCapacity <<= 1;
            }
            //First fill the arrays with special value for not set.
            if (minCapacity <= blockSize) {
                fValues[0] = new int[minCapacity];
                Arrays.fill(fValues[0], Integer.MIN_VALUE);//Integer.MIN_VALUE marks an unset element.
                fNAllocated = minCapacity;
            } else {
                int nBlocksNeeded = (size / blockSize) + 1;
                fValues = new int[nBlocksNeeded][];
                for (int i = 0; i < nBlocksNeeded; i++) {
                    fValues[i] = new int[blockSize];
                    Arrays.fill(fValues[i],Integer.MIN_VALUE);
                }
                fNAllocated = nBlocksNeeded * blockSize;
            }
        }
        /**
         * This must be called to put the structure into an internally consisted state.
         * NOTE: while this is being called and up to exiting, NO other public methods
         * may be called on this.
         */
        private void endRandomFill() {
            //Now scan the array and put all the ones still MIN_VALUE on the 'free' list.
            fNSet = 0;
            fNFree = 0;
            int index = -1;
            int lastFree = index;
            // Scans from the highest index down. fNSet becomes one past the highest set slot, and
            // each unset slot below it is pushed onto the free list, which therefore runs in
            // ascending index order.
            index = fValues.length == 1 ? fValues[0].length -1: fValues.length * blockSize - 1;
            for(int i = fValues.length - 1; i >= 0; i--){
                int[] innerValues = fValues[i];
                for(int j = innerValues.length -1; j >= 0; j--){
                    if (fNSet == 0){
                        //We've not yet found the largest index that's set.
                        if(innerValues[j] != Integer.MIN_VALUE) {
                            fNSet = index +1;
                        }
                    } else {
                        if(innerValues[j] == Integer.MIN_VALUE){
                            //point forward to all the ones that come after in index order.
                            fNFree++;
                            innerValues[j] = lastFree;
                            lastFree = NEG_OFFSET(index);
                        }
                    }
                    index--;
                }
            }
            fNextFree = lastFree;
        }

        /**
         * Encodes a free-list index as a negative value and decodes it back, since -(-v-2)-2 == v.
         * Index 3 is stored as -5, and -5 decodes to 3. -1 maps to itself and means the list is
         * empty, so add appends when idx comes out negative.
         */
        private static final int NEG_OFFSET(int v){
            return -v-2;//Make all the free ones nagitive.
        }
        private void grow (int size) {
            int minCapacity = 32;
            while (minCapacity < size) {
                minCapacity <<= 1;
            }
            //Need to check we haven't gone too large for a single block.
            if(minCapacity <= blockSize) {
                int [] newBlock = new int[minCapacity];
                System.arraycopy(fValues[0], 0, newBlock, 0, fNAllocated);
                fValues[0] =  newBlock;
                fNAllocated = minCapacity;
            } else {
                // Block 0 is grown to full size before more blocks are added, because
                // index/blockSize addressing assumes every earlier block holds blockSize entries.
                if (fValues[0].length < blockSize) { //If we're the single block, expand it to full size. 
					int[] newBlock = new int[blockSize];
					System.arraycopy(fValues[0], 0, newBlock, 0, fValues[0].length);
					fValues[0] = newBlock;
				}
                int nBlocksNeeded = (size/blockSize)+1;
                int[][] newBlocks = new int[nBlocksNeeded][];
                //Copy across old blocks. 
                System.arraycopy(fValues,0,newBlocks,0,fValues.length);
                // Fill in with new blocks.
                for (int i = fValues.length; i < nBlocksNeeded; i++)
					newBlocks[i] = new int [blockSize];
                fNAllocated = nBlocksNeeded * blockSize;
				fValues = newBlocks;
            }
        }

        public int add(int v) {
            // Reuses the head of the free list before appending at fNSet.
            int idx= NEG_OFFSET(fNextFree);
            if (idx >= 0) {
                fNextFree = get(idx);
                fNFree--;
            } else {
                if (fNSet >= fNAllocated) 
					grow(fNSet + 1);
                idx = fNSet;
                fNSet++;
            }
            fValues[idx/ blockSize][(idx % blockSize)] = v;
            return idx;
        }
        
        /**
         * set moves neither fNSet nor the free list; only add, delete and endRandomFill do.
         */
        public void set(int index, int value){
            if(index >= fNAllocated)
				grow(index +1);
            fValues[index/ blockSize][(index % blockSize)] = value;
        }

        public int incValue(int index, int val) {
            if(index > fNAllocated)
				grow(index +1);
            return fValues[index/ blockSize][(index % blockSize)] += val;
        }

        public int get(int index) {
            if (index > fNAllocated)
				throw new SearchRuntimeException("Array index out of range");
            return fValues[index/ blockSize][(index % blockSize)];
        }

        public void delete(int index) {
            if (index > fNAllocated)
				throw new SearchRuntimeException("Array index out of range");
            // A freed slot holds the encoded next link, a negative value, so it is never a valid
            // byte store location.
            fValues[index/ blockSize][(index % blockSize)] = fNextFree;
            fNextFree = NEG_OFFSET(index);
            fNFree++;
        }

        /**
         * The max index ever set.
         */
        public int getIndexMax() {
            return fNSet;
        }

        /**
         * numnber of values set.
         */
        public int getNumberValuesSet(){
            return fNSet - fNFree;
        }

        public void clear() {
            for (int i = 0; i < fValues.length; i++) {
				if (fValues[i] != null) {
					Arrays.fill(fValues[i], 0);//Zero fill rather then -1;
				}
			}
            fNSet = 0;
            fNextFree = -1;
        }

        public long getSpace() {
            return fNAllocated * 4 + 32;
        }

        public void profile(ProfileType type, Profile profile) {
            profile.setClassId((vecIntClass == null? vecIntClass = loadClass("com.weldero.util.UTF8Dictionary$VecInt") : vecIntClass).getName());
            if(type.isType(ProfileType.MEMORY))
                profile.set("memoryAllocated",ProfileType.MEMORY,2,getSpace());
        }
    }
}
