package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.MultiBlockIterator;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.util.IntIterator;
import com.weldero.util.VarLengthInt;

/**
	Provides storage for a list of non-negative integers with an upper bound
	Integer.MAX_VALUE. Integers are encoded using VarLengthInt, so smaller
	integers require fewer bytes.

	@invariants:
		- 	 fNInts >= 0
		-    fNBytes >= 0
		-    if (fMaxSize < 0) the list wraps an existing block and is not grown
		-    if (fMaxSize >= 0) fMaxSize >= fNBytes = byte length of the list
		-    all ints in list are non-negative
*/
public class VariableLengthIntegerList {
	/**
	 * Capacity of fData when growable; -1 marks a wrapped list, whose block is shared and whose
	 * length is not tracked here.
	 */
	private             byte[]                     fData;
	private             int                        fNInts;           // Number of encoded values.
	private             int                        fStart;           // Offset of the first value in fData.
	private             int                        fMaxSize;
	private             int                        fNBytes;          // Bytes used in fData.

	/**
		Constructs new empty growable list with an initial buffer of
		2n bytes.
		    {pre: n > 0}
		    {post: fNInts = 0, fNBytes = 0, fMaxSize = 2n, fStart = 0,
		           fData = new byte[2n]}
	*/
	public VariableLengthIntegerList (int n) {
		// Two bytes per expected integer; e.g. n = 10 gives a 20-byte buffer, which append doubles
		// as needed.
		fMaxSize = n * 2;
		fNInts = 0;
		fNBytes = 0;
		fStart = 0;
		fData = new byte[fMaxSize];
	}

	/**
		Creates an empty list to be filled by contstructSized or
		constructUnsized.
	 */
	protected VariableLengthIntegerList() {
	}

	/**
		Wraps an existing block as an immutable list. The block holds the
		VarLengthInt encoded number of values followed by the encoded values,
		exactly as written by getBlockIterator.
		 @param block: a byte array, containing the data to be wrapped
		 @param offset: the offset of the list inside the block
		 @param len: the length accounted to the list, including the count
		 @return (VariableLengthIntegerList): this wrapped block
	 */
	public VariableLengthIntegerList contstructSized(byte[] block, int offset, int len){
		fData = block;
		// The count comes first; e.g. with a 1-byte count and len = 7, fStart = offset + 1 and
		// fNBytes = 6.
		fNInts = VarLengthInt.decode(block, offset);
		int nIntPartSize = VarLengthInt.getEncodedSize(fNInts);
		fNBytes = len - nIntPartSize;
		fStart = offset + nIntPartSize;
		fMaxSize = -1; // Do not use this field as array length.
		// The rest is identical with an unsized list
		return this;
	}

	/**
		Wraps an existing block as an immutable list. The block holds only the
		VarLengthInt encoded values, exactly as written by
		getUnsizedBlockIterator; the number of values is counted.
	 @param block: a byte array, containing the data to be wrapped
	 @param offset: the offset of the list inside the block
	 @param len: the actual length (to be used)
	 @return (VariableLengthIntegerList): this wrapped block
	*/
	public VariableLengthIntegerList constructUnsized (byte[] block, int offset,
	                                               int len) {
		fData = block;
		fNBytes = len;
		fStart = offset;
		fMaxSize = -1;

		// Skip through the encoded values to count fNInts.
		int nBytes = offset + len;

		fNInts = 0;
		// Each pass skips one encoded value, so fNInts ends as the number of values in the len
		// bytes; len = 0 gives an empty list.
		while (offset < nBytes) {
			offset = VarLengthInt.skipValues(block, offset, 1);
			fNInts += 1;
		}
		return this;
	}

	/**
		Constructs a block iterator for this list to support writing.
			{pre: -}
			{post: gets block iterator over the VarLengthInt encoding of fNInts
			       followed by a oneblock "iterator" over the data}
	*/
	public BlockIterator getBlockIterator () {
		// Count first, then data: the layout contstructSized reads back.
		BlockIterator nInts = BlockUtils.getVarIntBlock (fNInts);
		BlockIterator data = new SingleBlockIterator (fData, fStart, fNBytes);
		BlockIterator[] store = new BlockIterator[] {nInts, data};
		return new MultiBlockIterator (store);
	}

	/**
		Constructs a block iterator for this list to support writing, not producing
		the size i.e. the length of the list in numbers.
		{pre:}
		{post: returns a BlockIterator wrapping exactly the fData portion of
		       this list containing the VarLengthInt encoded values.
	*/
	public BlockIterator getUnsizedBlockIterator (){
		return new SingleBlockIterator (fData, fStart, fNBytes);
	}

	/**
		Returns the number of bytes used by the list.
			{pre: -}
			{post: returns fNBytes}
	*/
	public int getSpace () {
		return fNBytes;
	}

	/**
		Returns the number integers (entries) of the list.
			{pre: -}
			{post: returns fNInts}
	*/
	public int getSize () {
		return fNInts;
	}

	/**
		Appends new entry to the list, doubling the buffer when fewer than
		5 bytes are free. Negative values are ignored.
		Returns the number of bytes used afterwards.
	*/
	public int append (int i) {
		if (i < 0)
			return fNBytes;
		// Keeps 5 bytes of room before encoding so encode writes inside fData; doubling a 20-byte
		// buffer gives 40, copying only the fNBytes in use. Appending writes from index 0, so it
		// assumes fStart = 0 as set by the public constructor.
		if (fNBytes + 5 > fMaxSize) {
			byte[] nb = new byte[fMaxSize + fMaxSize];
			System.arraycopy (fData, 0, nb, 0, fNBytes);
			fData = nb;
			fMaxSize = fMaxSize + fMaxSize;
		}
		fNBytes = VarLengthInt.encode (i, fData, fNBytes);
		fNInts += 1;
		return fNBytes;
	}

	/*
		Creates iterator over the decoded values of the list.
	*/
	public Iterator getIterator () {
		return new Iterator (fData, fStart, fNBytes);
	}

	public class Iterator implements IntIterator {

		public int fStart;
		public int fPos;

		private int fEnd;     // End of data portion.
		private byte[] fData; // Encoded values.

		protected Iterator (byte[] data, int pos, int nBytes) {
			fData = data;
			fStart = pos;
			fEnd = pos + nBytes;
			fPos = pos;
		}

		/**
			Determines whether we have not read all available bytes in iterator.
			    {pre: -}
			    {post: returns true if fPos < fEnd}
		*/
		public boolean hasNext () {
			if (fPos < fEnd)
				return true;
			else
				return false;
		}

		/**
			Returns decoded VarInt at start-position pos and updates pos to the next
			VarInt
			    {pre: fData must set}
			    {post: returns VarLengthInt.decode(fData, pos) and updates fPos by
			           number of bytes the decoded VarInt used}
		*/
		public int next () {
			int result = VarLengthInt.decode (fData, fPos);
			// The step is recomputed from the decoded value, so each stored value must occupy
			// exactly its encoded size. next does not check hasNext.
			fPos = fPos + VarLengthInt.getEncodedSize (result);
			return result;
		}
	}

	public static class UnsizedFactory implements BlockFactory {
		public Object create (BlockIterator bytes) {
			int n = bytes.getSize ();
			// If getSize and nBytes differ, the bytes are gathered into a new array; otherwise the
			// list shares bytes.block() in place, so that block must stay unchanged while the list
			// is used.
			if (n != bytes.nBytes ()) {
				byte[] b = BlockUtils.getBytes (bytes);
				return new VariableLengthIntegerList ().constructUnsized (b, 0, b.length);
			} else
				return new VariableLengthIntegerList ().constructUnsized (
					bytes.block (), bytes.offset (), bytes.nBytes ()
				);
		}
	}

	/**
	 * One shared instance; the factory keeps no state.
	 */
	public static final UnsizedFactory gUnsizedFactory = new UnsizedFactory ();
}
