/*
 * Writes search-index metadata to a byte stream and reads it back. Output wraps an
 * ObjectOutputStream and writes a format version int first; most objects then go out as an int
 * type tag followed by a body. Input checks the same version, reads tags back and throws when a
 * tag is not one the caller expects. Each side sends a tag through its doObject switch, which
 * either encodes containers (int sets, vectors, bit vectors, dictionaries, stores) itself or hands
 * the stream to the object's doPersist or doHydrate, so nested objects recurse through the same
 * switch. Reads must follow the exact order and tags used when writing.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.postinglist.TokenPostingList;
import com.weldero.search.util.BitVector;
import com.weldero.search.util.IntHashSet;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.Array;
import com.weldero.util.Dictionary;
import com.weldero.util.IntIterator;
import com.weldero.util.Reference;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds the tag constants shared by both directions. Tag values end up inside persisted streams,
 * so changing an existing number stops older data from being read back under its old meaning.
 */
public class MetadataPersist {
	/**
	 * Written as the first int of every stream by Output and compared by Input, so a stream with a
	 * different value is rejected before any tag is read.
	 */
	private static int sFileFormatVersion = 1;

    public static final int sEOF = 0;
    public static final int sIntHashSet = 100;
    public static final int sIntVector = 101;
    public static final int sBitVector = 102;
    /**
     * Only Input has a case for this older dictionary layout; Output writes sDictionary.
     */
    public static final int sDictionary_v1 = 103;
    public static final int sDictionary = 104;
    /**
     * Passed to Input.doTypeAndObject(int[], Object) so a reader accepts either dictionary layout
     * and decodes it by the tag actually found.
     */
    public static final int[] sDictionaries =
        {sDictionary_v1, sDictionary};

    public static final int sMetadataPart = 200;
    public static final int sUserGlobals = 201;
    public static final int sField = 202;
    public static final int sTextField_v1 = 203;
    public static final int sTextIndex = 204;
    public static final int sIntegerField = 205;
    public static final int sEnumField_v1 = 206;
    public static final int sBooleanField = 207;
    public static final int sTextBaseUserField = 208;
    public static final int sLongField = 209;
    public static final int sKeyField_v1 = 210;
    public static final int sKeyHashSet = 211;
    public static final int sMetadataParsingInfo_v1 = 212;
    public static final int sEnumField_v2 = 213;
    public static final int sKeyField_v2 = 214;
    public static final int sDateField = 215;
    public static final int sStringField_HPQ = 216;
    public static final int sDoubleField_HPQ = 217;
    public static final int sLongField_HPQ = 218;
    public static final int sGlobalRankField = 219;
    public static final int sMetadataParsingInfo = 220;
    public static final int sTokenPostingList_v1 = 222;
    public static final int sObjectValueInformation = 223;
    public static final int sStorageStrategyMemory = 224;
    public static final int sStorageStrategyDisk = 225;
    public static final int sTextField = 226;
    public static final int sEnumField_v3 = 227;
    public static final int sKeyField = 228;
    public static final int sMetadataOnDisk = 229;
    public static final int sMetadataFieldModes = 230;
    public static final int sEnumField = 231;
    public static final int sTokenPostingList = 232;

    /**
     * Version lists for the int[] overload of Input.doTypeAndObject; the tag that is found is the
     * one passed to the object's doHydrate, so the object can branch on the layout.
     */
    public static final int[] sTextFieldVersions =
        {sTextField, sTextField_v1};
    public static final int[] sTokenPostingListVersions =
        {sTokenPostingList, sTokenPostingList_v1};
    
    public static final int sFieldDefn_v1 = 300;
    public static final int sLivelinkTokenizer = 301;
    public static final int sBaseStore_v1 = 302;
    public static final int sBaseStore = 303;
    public static final int sFieldDefn = 304;
    public static final int sName = 305;

    public static class Output {
        ObjectOutputStream s;
        public int fMaxInternalObjectID;
        /**
         * The 16384-byte buffer batches the many small int writes; the version int is written at
         * once, so it always precedes every tag. fMaxInternalObjectID is only stored here, for
         * persisting objects to read.
         */
        public Output(OutputStream os, int maxInternalObjectID)
            throws IOException {
            s = new ObjectOutputStream(new BufferedOutputStream(os, 16384));
            s.writeInt(sFileFormatVersion);
            fMaxInternalObjectID = maxInternalObjectID;
        }
        /**
         * Closing nulls the stream, so a second done or a later flush does nothing, but the write
         * methods must not be called after done.
         */
        public void done() throws IOException {
        	if ( s != null ) {
        		s.close();
        		s = null;
        	}
        }
        public void flush() throws IOException {
        	if ( s != null )
        		s.flush();
        }       
        public void writeBoolean(boolean b) throws IOException {
        	s.writeBoolean(b);
        }
        public void writeByte(byte i) throws IOException {
            s.writeByte(i);
        }
        public void writeInt(int i) throws IOException {
            s.writeInt(i);
        }
        public void writeLong(long i) throws IOException {
            s.writeLong(i);
        }
        /**
         * A null array is written as length -1, so an empty array (length 0) and null stay
         * distinct; Input.readByteArray maps -1 back to null.
         */
        public void writeByteArray(byte[] b) throws IOException {
            if(b == null) {
                s.writeInt(-1);
            } else {
                s.writeInt(b.length);
                s.write(b);
            }
        }
        // Writes object ids as even numbers and value piece lengths as odd numbers.
        private static class PersistVisitor implements Store.ValueVisitor {
            ObjectOutputStream fOut;
            int fId;
            public PersistVisitor(ObjectOutputStream s) {
                fOut = s;
            }
            /**
             * Object ids are written doubled, so id 5 becomes 10; an even value tells the reader a
             * new object starts.
             */
            public void nextObject(int id) {
                fId = id;
                try {
                    fOut.writeInt(fId * 2);
                } catch (IOException e) {
                    throw new SearchRuntimeException(
                        "IO exception in persistence ", e);
                }
            }
            /**
             * Deltas accumulate on the last id written, so after id 5 a delta of 3 writes 16 for
             * id 8.
             */
            public void nextObjectDelta(int idDelta) {
                fId += idDelta;
                try {
                    fOut.writeInt(fId * 2);
                } catch (IOException e) {
                    throw new SearchRuntimeException(
                        "IO exception in persistence ", e);
                }
            }
            public void handleNextValuePiece(byte[] buffer, int offset,
                int length) {
                try {
                    // Lengths are written as 2 * length + 1, so a 10-byte piece writes 21; the odd
                    // value tells the reader that raw bytes follow.
                    fOut.writeInt(length * 2 + 1);
                    fOut.write(buffer, offset, length);
                } catch (IOException e) {
                    throw new SearchRuntimeException(
                        "IO exception in persistence ", e);
                }
            }
            public void done() {
                try {
                    // A final -1 ends the stream; it is negative, unlike the even id values and
                    // odd length values written for non-negative ids and lengths.
                    fOut.writeInt(-1);
                } catch (IOException e) {
                    throw new SearchRuntimeException(
                        "IO exception in persistence ", e);
                }
            }
        }
        /**
         * Totals the byte length of every value piece a store hands out, ignoring object ids.
         */
        private static class PersistSizeVisitor implements Store.ValueVisitor {
            int size = 0;
            public PersistSizeVisitor() {
            }
            public void nextObject(int id) {
            }
            public void nextObjectDelta(int idDelta) {
            }
            public void handleNextValuePiece(byte[] buffer, int offset,
                int length) {
                size += length;
            }
            public void done() {
            }
        }
        /**
         * Streams the whole store through PersistVisitor; the -1 that Input's sBaseStore case
         * stops at is written by that visitor's done callback.
         */
        protected void writeBaseStore(Store store, int size) throws IOException {
        	PersistVisitor visitor = new PersistVisitor(s);
            store.scan(visitor);
        }
        protected void doType(int type) throws IOException {
        	s.writeInt(type);
        }
        /**
         * Tag first, then body; Input.doTypeAndObject reads the tag back and checks it before
         * reading the body.
         */
        public void doTypeAndObject(int type, Object o) throws IOException {
        	doType(type);
        	doObject(type, o);
        }
        /**
         * Writes only the body for an already-written tag; the cases that call doPersist let the
         * object write its own members, which may in turn call doTypeAndObject for nested parts.
         */
        protected void doObject(int type, Object o) throws IOException  {
        	switch ( type ) {
        	case sIntHashSet: {
        		IntHashSet set = (IntHashSet) o;
        		// Layout is the slot count, then an index and value pair for each used slot, then
        		// -1; the reader treats every slot whose index never appears as free.
        		int size = set.sizeOfValues();
        		writeInt(size);
        		BitVector notUsedIndexes = new BitVector(size, true);
        		IntIterator iter = set.indexIterator();
        		while ( iter.hasNext() ) {
        			int index = iter.next();
        			writeInt(index);
        			writeInt(set.get(index));
        			notUsedIndexes.set(index, false);
        		}
        		writeInt(-1);
        		break;
        	}
        	case sIntVector: {
        		IntVector v = (IntVector) o;
        		int size = v.size();
        		writeInt(size);
        		for ( int i = 0; i < size; i++ )
        			writeInt(v.get(i));
        		break;
        	}
        	case sBitVector: {
        		BitVector bv = (BitVector) o;
        		// Order is init value, backing int vector, logical size; Input's sBitVector case
        		// reads the three in this same order.
        		writeBoolean(bv.getInitValue());
        		doObject(sIntVector, bv.getArray());
        		writeInt(bv.size());
        		break;
        	}
        	case sDictionary: {
        		Dictionary d = (Dictionary) o;
        		// The index range is written first so the reader can size its arrays; each token
        		// then gives id, count, byte length and the raw UTF-8 bytes, and -1 ends the list.
        		writeInt(d.indexRange());
                Dictionary.UTF8Iterator iterator = d.getUTF8Iterator();
                while(iterator.next()) {
                	writeInt(iterator.getID());
                	writeInt(iterator.getCount());
                	writeInt(iterator.getLength());
                    s.write(iterator.getBuffer(), iterator.getStart(),
                    	iterator.getLength());
                }
                writeInt(-1);
        		break;
        	}
        	case sBaseStore: {
        		Store store = (Store) o;
        		writeBaseStore(store, -1);
        		break;
            }       
        	// These cases delegate to the object's own doPersist and pass the tag, so one class
        	// can write more than one layout.
        	case sMetadataPart: {
        		((MetadataPart) o).doPersist(this, type);
        		break;
        	}
        	case sTokenPostingList_v1:
        	case sTokenPostingList: {
        		((TokenPostingList) o).doPersist(this, type);
        		break;
        	}
        	case sTextIndex: {
        		((TextIndex) o).doPersist(this, type);
        		break;
        	}
        	case sUserGlobals: {
        		((UserGlobals) o).doPersist(this, type);
        		break;
        	}
        	case sTextField: {
        		((TextField) o).doPersist(this, type);
        		break;
        	}
        	case sEnumField: {
        		((EnumField) o).doPersist(this, type);
        		break;
        	}
        	case sKeyField: {
        		((KeyField) o).doPersist(this, type);
        		break;
        	}
        	case sKeyHashSet: {
        		KeyField.KeyHashSet set = (KeyField.KeyHashSet) o;
        		// Like sIntHashSet but only the used indices are written, with no values; the
        		// reader rebuilds just the free-slot map.
        		int size = set.sizeOfValues();
        		writeInt(size);
        		BitVector notUsedIndexes = new BitVector(size, true);
        		IntIterator iter = set.indexIterator();
        		while ( iter.hasNext() ) {
        			int index = iter.next();
        			writeInt(index);
        			notUsedIndexes.set(index, false);
        		}
        		writeInt(-1);
        		break;
        	}
			case sField: {
				// Writes a second tag naming the concrete field class before its body; Input's
				// sField case reads that inner tag. The checks run in order and the first match
				// wins, so an object matching several classes is written under the earliest tag.
				if (o instanceof KeyField)
					doTypeAndObject(sKeyField, o);
				else if (o instanceof DateTimeField.DateField)
					doTypeAndObject(sDateField, o);
				else if (o instanceof EnumField)
					doTypeAndObject(sEnumField, o);
				else if (o instanceof TextField)
					doTypeAndObject(sTextField, o);
				else if (o instanceof IntegerField)
					doTypeAndObject(sIntegerField, o);
				else if (o instanceof BooleanField)
					doTypeAndObject(sBooleanField, o);
				else if (o instanceof UserField.TextBaseUserField)
					doTypeAndObject(sTextBaseUserField, o);
				else if (o instanceof LongField)
					doTypeAndObject(sLongField, o);
				else if (o instanceof GlobalRankField)
					doTypeAndObject(sGlobalRankField, o);
				else
					throw new SearchRuntimeException("Unknown field type "
							+ o.getClass().getName());
				break;
			}
        	case sIntegerField: {
        		((IntegerField) o).doPersist(this, type);
        		break;
        	}
        	case sLongField: {
        		((LongField) o).doPersist(this, type);
        		break;
        	}
        	case sBooleanField: {
        		((BooleanField) o).doPersist(this, type);
        		break;
        	}
        	case sTextBaseUserField: {
        		((UserField.TextBaseUserField) o).doPersist(this, type);
        		break;
        	}
        	case sDateField: {
        		((DateTimeField.DateField) o).doPersist(this, type);
        		break;
        	}
        	case sMetadataParsingInfo: {
        		((MetadataParsingInfo) o).doPersist(this, type);
        		break;
        	}
        	case sGlobalRankField: {
        		((GlobalRankField) o).doPersist(this, type);
        		break;
        	}        		
        	// Any other tag is accepted only for objects that implement Persistable; anything else
        	// throws.
        	default: {
        		if ( o instanceof Persistable )
        			((Persistable) o).doPersist(this, type);
        		else 
        			throw new SearchRuntimeException("Unknown type " + type + ".");
        	}
        	}
        }
    }
    
    /**
     * Implementations must read in doHydrate exactly the sequence of values and tags they write in
     * doPersist for the same tag.
     */
    public interface Persistable {
        public void doPersist(Output s, int type) throws IOException; 
        public void doHydrate(Input s, int type) throws IOException, ClassNotFoundException;
    }
        
    /**
     * Mirrors Output: the constructor reads and checks the version, and each doObject case reads
     * the same sequence its Output case writes.
     */
    public static class Input {
        ObjectInputStream s;
        byte[] buffer = new byte[1024];
        public Input(InputStream is) throws IOException {
            s = new ObjectInputStream(new BufferedInputStream(is, 16384));
            // Any mismatch, including a stream written by another format version, stops reading
            // before any object is touched.
            if ( s.readInt() != sFileFormatVersion )
            	throw new SearchRuntimeException("Incorrect version.");
        }
        public void done() throws IOException {s.close();}
        public boolean readBoolean() throws IOException {
            return s.readBoolean();
        }
        public byte readByte() throws IOException {
            return s.readByte();
        }
        public int readInt() throws IOException {
            return s.readInt();
        }
        public long readLong() throws IOException {
            return s.readLong();
        }
        /**
         * Reads a Java-serialized object and casts it, so a non-String object in that position
         * throws ClassCastException.
         */
        public String readString() throws IOException, ClassNotFoundException {
            return (String) s.readObject();
        }
        public byte[] readByteArray() throws IOException {
            int size = s.readInt();
            if(size == -1)
                return null;
            byte[] b = new byte[size];
            s.readFully(b);
            return b;
        }
        /**
         * Reuses the caller's buffer when it is large enough, otherwise allocates size + 1024
         * bytes; the caller must use the returned array and size.value, not its own buffer.
         * Returns null when the stored length is -1.
         */
        public byte[] readByteArray(byte[] buffer, Reference.Int size)
            throws IOException, ClassNotFoundException {
            size.value = s.readInt();
            if(size.value == -1)
                return null;
            if(buffer.length < size.value)
                buffer = new byte[size.value + 1024];
            s.readFully(buffer, 0, size.value);
            return buffer;
        }
        protected int  doType() throws IOException {
        	return s.readInt();
        }
        /**
         * Throws when the next tag differs from the one expected, naming both values.
         */
        protected void  doType(int type) throws IOException {
        	int got = doType();
        	if ( got != type )
        		throw new SearchRuntimeException(
        			"Unexpected type, expected " + type
        				+ " got " + got);
        }
        /**
         * Accepts any tag in the list and decodes with the tag actually read, so an object
         * hydrates whichever listed layout was stored.
         */
        public void doTypeAndObject(int[] type, Object o) throws IOException, ClassNotFoundException {
        	int got = doType();
        	for ( int i = 0; i < type.length; i++ )
        		if ( got == type[i] ) {
	        		doObject(got, o);
	        		return;
        		}
        	
    		throw new SearchRuntimeException(
					"Unexpected type, got " + got
							+ " is not in expected list.");
        }
        
        public void doTypeAndObject(int type, Object o) throws IOException, ClassNotFoundException {
        	doType(type);
        	doObject(type, o);
        }
        
        protected void doObject(int type, Object o)
            throws IOException, ClassNotFoundException {
            
        	switch(type) {
        	case sIntHashSet: {
        		IntHashSet set = (IntHashSet) o;
        		int size = readInt();
        		// The slot count comes from the stream; values are written into the set's own
        		// value vector by index and every listed index is marked used.
        		BitVector notUsedIndexes = new BitVector(size, true);
        		IntVector values = set.getValues();
        		while ( true ) {
        			int index = readInt();
        			if ( index == -1 )
        				break;
        			values.set(index, readInt());
        			notUsedIndexes.set(index, false);
        		}
        		// Rebuilds the set from the read size, its current reuseIDs setting, the filled
        		// values and the free-slot map.
        		set.reset(size, set.reuseIDs(), values, notUsedIndexes);
        		break;
        	}
        	case sIntVector: {
        		IntVector v = (IntVector) o;
        		int size = readInt();
        		for ( int i = 0; i < size; i++ )
        			v.set(i, readInt());
        		break;
        	}
        	case sBitVector: {
        		BitVector bv = (BitVector) o;
        		boolean initValue = readBoolean();
        		IntVector.Initialized iv = bv.getArray();
        		doObject(sIntVector, iv);
        		int size = readInt();
        		bv.reset(iv, initValue, size);
        		break;
        	}
        	case sDictionary_v1: {
        		Dictionary d = (Dictionary) o;
                // Older layout: each entry is an index, a count and a serialized string, converted
                // to UTF-8 bytes and stored at that index.
                int size = readInt();
                int[] counts = new int[size];
                byte[][] byteValues = new byte[size][];
                while ( true ) {
                	int index = readInt();
                	if ( index == -1 )
                		break;
                	counts[index] = readInt();                   
                	byteValues[index] = UTF8.convert(readString());
                }
                d.reset(byteValues, counts);
        		break;
        	}
        	case sDictionary: {
        		Dictionary d = (Dictionary) o;
                int size = readInt();
                // All three arrays are sized by the persisted index range; entries are filled in
                // stream order, and slots after the last entry stay null with count 0.
                int[] tokenIds = new int[size];
                int[] counts = new int[size];
                byte[][] byteValues = new byte[size][];
                boolean presorted = true;
                for ( int index = 0; ; index++ ) {
                	int tokenId = readInt();
                	if ( tokenId == -1 )
                		break;
                	tokenIds[index] = tokenId;
                	counts[index] = readInt();
                	int tokenSize = readInt();
                	// A token length of -1 leaves the slot null.
                	if ( tokenSize == -1 )
                		byteValues[index] = null;
                	else {
	                	// Each token image gets 5 spare bytes: a 0 byte after the text, then the
	                	// entry's position written as a 4-byte int at the end, so the position
	                	// survives sorting.
	                	byte[] tokenImage = byteValues[index] = 
	                		new byte[tokenSize + 5];                	
	                    s.readFully(tokenImage, 0, tokenSize);
	                    tokenImage[tokenSize] = 0;
	                    Array.writeInt(tokenImage, tokenSize + 1, index);
	                    // Checks each token against the one before it; a single descending pair
	                    // marks the list as not presorted and forces the sort below.
	                    if ( index > 0 && presorted ) {
	                    	if ( UTF8String.compare(byteValues[index - 1], tokenImage) > 0 )
	                    		presorted = false;
	                    }                        
                	}
                }
               	// Tokens are sorted only if they were not persisted in sorted order.
               	if ( ! presorted ) {
               		// Orders by unsigned byte value with nulls last; a shorter array that is a
               		// prefix of a longer one sorts first. The 0xff mask makes byte 0xC3 count as
               		// 195 rather than -61, so it sorts after 0x61. The appended 0 byte and
               		// position bytes take part in the comparison.
               		Arrays.sort(byteValues, new Comparator() {
               			public int compare(Object v1, Object v2) {
               				if ( v1 == null || v2 == null )
               					return v1 == null ? 1 : -1;
               				
               				int len1 = ((byte[]) v1).length;
               				int len2 = ((byte[]) v2).length;
               				int n = len1 < len2 ? len1 : len2;
               				
               				for ( int index = 0; index < n; index++ ) {
               					if ( ((byte[]) v1)[index] != ((byte[]) v2)[index] ) {
               						return (((byte[]) v1)[index] & 0xff)
               								- (((byte[]) v2)[index] & 0xff);
               					}
               				}
               				return len1 - len2;
               			}
               		});
               		// Reads the 4-byte position from the end of each sorted image to move its
               		// count and token id into sorted order; the loop stops at the first null, as
               		// nulls sorted to the end.
               		int[] tempCount = new int[size];
               		int[] tempTokenIds = new int[size];
               		int count;
               		for ( count = 0; count < byteValues.length; count++ ) {
               			if ( byteValues[count] == null )
               				break;
               			int index = Array.readInt(byteValues[count],
               				byteValues[count].length - 4);
               			tempCount[count] = counts[index];
               			tempTokenIds[count] = tokenIds[index];
               		}
               		// Slots without a token get count 0 and token id -1.
               		for ( ; count < byteValues.length; count++ ) {
               			tempCount[count] = 0;
               			tempTokenIds[count] = -1;
               		}
               		counts = tempCount;
               		tokenIds = tempTokenIds;
               	}
                d.reset(byteValues, tokenIds, counts);
        		break;
        	}
        	// Older store layout: an object id, a value count, then that many byte arrays, each
        	// set for that id; -1 in place of an id ends the list.
        	case sBaseStore_v1: {
        		Store store = (Store) o;
                Store.SetIterator i = store.getSetIterator();
                while(true) {
                    int id = readInt();
                    if(id == -1)
                        break;
                    int size = readInt();
                    for(int j = 0; j < size; j++) {
                        byte[] val = readByteArray();
                        i.set(id, new SingleBlockIterator(val));
                    }
                }        		
                break;
        	}
        	// Decodes PersistVisitor's stream: even values start a new object id, odd values give
        	// a piece length followed by that many bytes, and -1 ends the stream. The pieces of
        	// one object are joined in the shared buffer before being set.
        	case sBaseStore: {
        		int id = -1;
                int pos = -1;
        		Store store = (Store) o;
                Store.SetIterator i = store.getSetIterator();
                SingleBlockIterator sourceIterator = new SingleBlockIterator();
                while(true) {
                	int idOrSize = readInt();
                	if ( idOrSize == -1 )
                		break;
	                if ((idOrSize & 1) == 0) {
	                	// A new id first stores the pieces collected for the previous id; pos is
	                	// -1 while no piece has been read, so an id with no pieces is never set.
	                	if ( id >= 0 && pos >= 0 ) {
	                		sourceIterator.reset(buffer, 0, pos);
							i.set(id, sourceIterator);
	                	}
	                    id = idOrSize/2;
	                    pos = -1;
	                    continue;
	                }
	                if(pos == -1)
	                	pos = 0;
	                // Halving recovers the length, since integer division of 2 * length + 1 drops
	                // the added 1; 21 gives 10.
	                int length = idOrSize/2;
	                // The buffer grows in 1024-byte steps from its current size until the piece
	                // fits, keeping bytes already read; with a 1024-byte buffer, pos 1000 and
	                // length 100, it grows to 2048.
	                if(pos + length > buffer.length) {
	                	int newSize = buffer.length + 1024;
	                	while ( newSize < pos + length )
	                		newSize += 1024;
	                    byte[] temp = new byte[newSize];
	                    System.arraycopy(buffer, 0, temp, 0, pos);
	                    buffer = temp;
	                }
	                s.readFully(buffer, pos, length);
	                pos += length;
	            }
                // Stores the pieces of the last object, which no following id triggered.
                if ( id >= 0 && pos >= 0 ) {
            		sourceIterator.reset(buffer, 0, pos);
					i.set(id, sourceIterator);
            	}
                break;
            }
            
        	case sUserGlobals: {
        		((UserGlobals) o).doHydrate(this, type);
        		break;
        	}
        	case sField: {
        		// Reads the inner tag written by Output's sField case and decodes the body under
        		// that tag.
        		int fieldType = doType();
        		doObject(fieldType, o);
        		break;
        	}
    		case sIntegerField: {
    			((IntegerField) o).doHydrate(this, type);
    			break;
    		}
    		case sBooleanField: {
    			((BooleanField) o).doHydrate(this, type);
    			break;
    		}
    		case sTextBaseUserField: {
    			((UserField.TextBaseUserField) o).doHydrate(this, type);
    			break;
    		}
    		case sLongField: {
    			((LongField) o).doHydrate(this, type);
    			break;
    		}
    		case sEnumField_v1:
    		case sEnumField_v2:
    		case sEnumField_v3:
    		case sEnumField: {
    			// Objects that are not EnumField instances go through the static
    			// EnumField.doHydrate, which receives the object as a plain Field.
    			if ( o instanceof EnumField )
    				((EnumField) o).doHydrate(this, type);
    			else
    				EnumField.doHydrate(this, type, (Field) o);
    			break;
    		}
    		case sKeyField_v1:
    		case sKeyField_v2: {
    			((KeyField) o).doHydrate(this, type);
    			break;
    		}
    		case sTokenPostingList_v1:
    		case sTokenPostingList: {
    			((TokenPostingList) o).doHydrate(this, type);
    			break;
    		}
    		case sTextField_v1:
    		case sTextField: {
    			// DateField objects are sent to their own doHydrate even when the stored tag is a
    			// text-field tag.
    			if ( o instanceof DateTimeField.DateField )
    				((DateTimeField.DateField) o).doHydrate(this, type);
    			else
    				((TextField) o).doHydrate(this, type);
    			break;
    		}
    		case sMetadataParsingInfo_v1:
    		case sMetadataParsingInfo: {
    			((MetadataParsingInfo) o).doHydrate(this, type);
    			break;
    		}
    		case sKeyField: {
    			((KeyField) o).doHydrate(this, type);
    			break;
    		}
        	case sKeyHashSet: {
        		KeyField.KeyHashSet set = (KeyField.KeyHashSet) o;
        		int size = readInt();
        		// Only indices are stored, so the set is reset with its size, its reuseIDs setting
        		// and the rebuilt free-slot map, and no values.
        		BitVector notUsedIndexes = new BitVector(size, true);
        		while ( true ) {
        			int index = readInt();
        			if ( index == -1 )
        				break;
        			notUsedIndexes.set(index, false);
        		}
        		set.reset(size, set.reuseIDs(), notUsedIndexes);
        		break;
        	}
        	case sTextIndex: {
        		((TextIndex) o).doHydrate(this, type);
        		break;
        	}
        	case sDateField: {
        		((DateTimeField.DateField) o).doHydrate(this, type);
        		break;
        	}
        	case sGlobalRankField: {
        		((GlobalRankField) o).doHydrate(this, type);
        		break;
        	}        		
        	// As in Output, any other tag is accepted only for Persistable objects; anything else
        	// throws.
        	default: {
        		if ( o instanceof Persistable )
        			((Persistable) o).doHydrate(this, type);
        		else 
        			throw new SearchRuntimeException("Unknown type " + type + ".");
        	}
        	}
        }
    }
}
