package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.util.IntIterator;
import com.weldero.util.StringIterator;

/**
	A partition implementation using VariableLengthIntegerList to store the
	data and a Mapper to manage token mappings and meta data.<p>
	Once we have added tokens to the list using the addToken methods, we have
	a partition. We can get iterators of the token indices or surface tokens
	using the corresponding methods.<p>
*/
class WordPartition implements Partition {

	// Elements

	protected int fNChars = 0;                        // Number of characters
	/**
	 * Holds tokenID * 4 + subcode, or the pair (subcode * 4 + 3, tokenID); see addTokenUnchecked.
	 */
	protected VariableLengthIntegerList fTokenIDs;    // The tokens incl. subcode
	protected Mapper              fMapper;            // The current mapper object.
	
	//Constructors
	
	/**
		Returns initialized WordPartition by allocating the underlying
		VariableLengthIntegerList with the correct size. We estimate the
		required size using a heuristic average word length (the constant 5
		used below).
	*/
	protected WordPartition (int maxNumberChars, Mapper mapper) {
		fMapper = mapper;
		// About one integer per 5 characters; e.g. 100 characters reserve 21 ints, i.e. 42 bytes.
		// The list grows if the estimate is short.
		fTokenIDs = new VariableLengthIntegerList (maxNumberChars / 5 + 1);
	}

	/**
		Returns a Partition from an unsized block opened at offset by
	  	size bytes of the block storing the tokenIDs of the partition.
	*/
	protected WordPartition (byte[] block, int offset, int size, Mapper mapper){
		// Must be the unsized form, matching what getBlockIterator writes.
		fTokenIDs = new VariableLengthIntegerList().constructUnsized(block,
		                                                             offset,
		                                                             size);
		fMapper = mapper;
	}

	// Methods

	/**
		Returns block iterator for writing this WordPartition object. We
		always use the unsized form.
		              {pre: -}
		              {post: gets fTokenIDs unsized block iterator}
	*/
	public BlockIterator getBlockIterator () {
		return fTokenIDs.getUnsizedBlockIterator ();
	}

	/**
		Returns indexIterator for reading the WordPartition object. The iterator
		gets access to all index term ids.
		              {pre: -}
		              {post: gets fTokenIDs index iterator}
	*/
	public IntIterator getIndexIterator () {
		return new IndexIterator (this);
	}

	/**
		Returns iterator over all surface tokens, resolved through the mapper.
	*/
	public StringIterator getSurfaceTokenIterator () {
		return new SurfaceIterator (this);
	}

	// Iterators

	/**
		Iterator over index token IDs created by WordPartition's getIndexIterator.
	*/
	private static class IndexIterator implements IntIterator {
		private IntIterator fIDs;

		// Makes iterator over IDs of words in partition.

		protected IndexIterator (WordPartition partition) {
			fIDs =  partition.fTokenIDs.getIterator ();
		}

		// Determines whether we have not extracted all terms of the document.

		public boolean hasNext () {
			return fIDs.hasNext ();
		}

		// Gets the next id.
		public int next () {
			int flag = fIDs.next ();
			// Low bits 3 mark a two-entry token whose ID is the next value; otherwise the ID is
			// the upper bits.
			if ((flag & 0x03) == 0x03)
				return fIDs.next ();
			else
				return flag / 4;
		}
	}

	/**
		Iterator over surface token created by WordPartition's
		getSurfaceTokenIterator.
	*/
	private static class SurfaceIterator implements StringIterator {

		private IntIterator fIDs;
		private Mapper fMapper;

		/**
			Makes iterator over surface form of tokens for WordPartition.
			{pre:}
		*/
		protected SurfaceIterator (WordPartition partition) {
			fIDs =  partition.fTokenIDs.getIterator ();
			fMapper = partition.fMapper;
		}

		// Determines whether we have not extracted all terms of the document.

		public boolean hasNext () {
			return fIDs.hasNext ();
		}

		/**
			Gets the next surface token.<p>
			{pre: -}
			{post: returns next surface token included this WordPartition}
		*/
		public String next () {
			int flag = fIDs.next ();
			// For the two-entry form flag / 4 is the subcode, e.g. flag 23 gives subcode 5.
			if ((flag & 0x03) == 0x03)
				return fMapper.getSurfaceForm (fIDs.next (), flag / 4);
			else
				return fMapper.getSurfaceForm (flag / 4, flag & 0x03);
		}
	}

	// Operations needed for building the WordPartition with addToken methods.
	/**
		Adds a new term with surface from. The term is given as a tokenID, plus a
		subcode. If the subcode is smaller than 3, the subcode is encoded together
		with the token id in one number, otherwise the subcode/capitalization is
		added as a separate entry before the token ID.
		This method validates the input by looking up the surface form in the
		mapper and throws if the token is unknown.
	    {pre: - }
	*/
	public void addToken (int tokenID, int subcode) {
		// Looked up before appending so an unknown token leaves the list unchanged.
		String surface = fMapper.getSurfaceForm (tokenID, subcode);
		if (surface == null)
			throw new SearchRuntimeException
				("cannot add an unknown token to the partitions");
		addTokenUnchecked (tokenID, subcode);
		fNChars += surface.length ();
	}

	/**
		Adds a new term with surface from the given string
		consisting of characters from start till (excluding) end.
	    {pre: - }
	*/
	public void addToken (String source, int start, int end) {
		// map must run first; the two index getters read the mapper state it leaves.
		fMapper.map (source, start, end);
		addTokenUnchecked (fMapper.getMappedFormIndex(),
								 fMapper.getMappingIndex());
		fNChars += end - start;
	}

	/*
		Internal addToken version that does not check the validity of the surface
		form. Look inside for the memory saving encoding scheme.
	    {pre: - }
	*/
	private void addTokenUnchecked (int tokenID, int subcode) {
		// Determine subcode.
		if (subcode < 3) {
			// Write ID & lowercase code
			fTokenIDs.append ((tokenID * 4 + subcode));
		} else {
			// Write uppercode / mixedcode flag and additional code.
			fTokenIDs.append ((subcode * 4 + 0x03));
			// Example: tokenID 10 with subcode 1 is stored as 41; with subcode 5 as 23 then 10.
			// Single entries keep subcodes 0 to 2 in the low bits, leaving 3 free as the flag.
			// tokenID must stay below Integer.MAX_VALUE / 4 so the product is non-negative; append
			// ignores negative values.
			fTokenIDs.append (tokenID);
		}
	}
}
