/*
 * Holds the query and tokenizing logic shared by the text field storage kinds, leaving raw
 * storage, per-id values and id-list searches to subclasses. A query term is split into index
 * tokens by the tokenizer, each token becomes a dictionary id, and the abstract int-array
 * getIterator performs the search. Comparators, expanding and scanning modifiers, and proximity
 * pairs each take a different route into that same method. getPartitionsToStore tokenizes incoming
 * values and reports whether they differ from what is stored. BufferedIntIterator gives subclasses
 * a sliding window over a stream of ids.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.OrObjectIterator;
import com.weldero.search.modifiers.Comparator;
import com.weldero.search.modifiers.Expanding;
import com.weldero.search.modifiers.Scanning;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.WordIter;
import com.weldero.search.util.WordIterFromDictionary;
import com.weldero.util.Dictionary;
import com.weldero.util.IntIterator;
import com.weldero.util.UTF8StringRange;

abstract public class TextFieldStorageStrategy implements MetadataPersist.Persistable, Profileable, Scanning.Callback
{
	/**
	 * The owning field; its name labels scanning queries.
	 */
	protected final TextField fField;
	/**
	 * Maps index tokens to ids; phrase lookups, the word iterator and dictionaryContains all read
	 * it.
	 */
	protected Dictionary fTokenDict;
	/**
	 * Not assigned by this class; the query and store paths call it without a null check.
	 */
	protected Tokenizer fTokenizer;
	
	public TextFieldStorageStrategy (TextField field, Dictionary tokenDict ) {
		fField = field;
		fTokenDict = tokenDict;
	}
	
	protected abstract void convert (TextFieldStorageStrategy newStrategy, int maxid);
	
	public abstract long getSpace();
	public abstract String getStorageStrategyName();
	
	public abstract void set (int id, String value);
	public abstract void set(int id, String[] values);
	public abstract void delete (int id);
	public void clear (int id) {
		delete (id);
	}
	public abstract ObjectVector getAll(int id);
	public abstract String get(int id, int multiValueIndex);
	public abstract int getMaxID();
	public abstract ObjectIterator getHasValueIterator (boolean computeScore);
	public abstract Field.FieldService getVerifyService (boolean throwException);
	public abstract Field.FieldService getRebuildService(MetadataPart metadata);	

	// ObjectIterator of all objects that are within scopePhrase1 * x scopephrase2
	// This is phrase based proximity, no modifiers for now.
	public ObjectIterator getProxIterator(Term t1, Term t2, int scope, int maxInternalObjectId, boolean hasDirection) {
		// Any negative scope, comparator, modifier, missing phrase or empty token list yields the
		// empty result for t1.
		String[] indexTokens1 = t1.getQueryTokens (fTokenizer, false);
		String[] indexTokens2 = t2.getQueryTokens (fTokenizer, false);
		// don't do modifiers or ',' '*' '<' '>' yet
		if (scope < 0 || t1.fComparator != null || t2.fComparator != null ||
			t1.fModifier != null || t2.fModifier != null || t1.fPhrase == null ||
			t2.fPhrase == null || indexTokens1 == null || indexTokens2 == null ||
			indexTokens1.length == 0 || indexTokens2.length == 0)
			return empty(t1, maxInternalObjectId);

		// build up the concatenated arrays for AB and BA orderings
		int termDelta1 = indexTokens1.length;
		int termDelta2 = indexTokens2.length;
		int size = termDelta1 + termDelta2;
		// Example: tokens [a b] and [c] give A = [a b c] and B = [c a b]; the second phrase starts
		// at index 2 in A and at index 1 in B.
		String[] A = new String[size];
		String[] B = new String[size];
		for (int i = 0; i < termDelta1; i++) {
			A[i] = indexTokens1[i];
			B[termDelta2 + i] = indexTokens1[i];
		}
		for (int i = 0; i < termDelta2; i++) {
			A[termDelta1 + i] = indexTokens2[i];
			B[i] = indexTokens2[i];
		}

		// Without a direction either order may match, so both searches are ORed, the B order using
		// t2 as its term.
		if (hasDirection) // only A then B order
			return getIterator(t1, A, scope, termDelta1);
		else
			return new OrObjectIterator (getIterator(t1, A, scope, termDelta1), 
										 getIterator(t2, B, scope, termDelta2));
	}

	/**
	 * Passes the term's negation and scoring flags, so an empty result still reflects a negative
	 * term over ids up to maxid.
	 */
	static ObjectIterator empty (Term term, int maxid)
	{
		return ObjectIteratorUtils.getEmpty (term.isNegative(), maxid, term.fIsScoreable);
	}

	/**
	 * Subclasses run the search itself on the ids of one phrase, or of two joined phrases with the
	 * index where the second starts. Plain phrase calls pass distance 0 and the token count as
	 * that index.
	 */
	abstract protected ObjectIterator getIterator(Term term, int[] indexTokens, int distance, int indexOfSecondPhraseIfProx);
    
	protected ObjectIterator getIterator(Term term, String[] indexTokens, int distance, int indexOfSecondPhraseIfProx) {
		int [] tokenIDs = new int [indexTokens.length];
		for (int i = 0; i < indexTokens.length; i++)
			tokenIDs[i] = fTokenDict.getID (indexTokens[i]);

		return getIterator(term, tokenIDs, distance, indexOfSecondPhraseIfProx);
	}
	
	// Return the iterator associated with tokenID, ignore argument of cb2
	// Method to comply with Scanning.Callback interface
	public ObjectIterator getIterator(int tokenID, Object cb1, Object cb2) {
		Term term = (Term)cb1;
		return this.getIterator(term, new int[] {tokenID}, 0, 0);
	}



	/**
	 * Chooses the search from the term. An empty phrase asks for every id with a value, no
	 * modifier runs a phrase search, an expanding modifier combines one phrase search per
	 * expansion, and a scanning modifier walks the dictionary.
	 */
	public ObjectIterator getIterator (Term term, int maxid)
	{
		Object modifier = term.fModifier;
		String comp = null;
		if (term.fComparator != null)
		{
			comp = term.fComparator.getName();
	        // Equality and inequality stay on the plain phrase path, and other comparators become
	        // modifiers. A term that already has a modifier, or a comparator with no modifier
	        // form, gets the empty result.
	        if ((comp != Comparators.myEqual) &&
	            (comp != Comparators.myNotEqual)) {
	        		if (modifier != null)
					return empty (term, maxid);
	        		modifier = Comparator.create (comp);
	        		if (modifier == null)
				      	return empty (term, maxid);
	        }
		}
		ObjectIterator result;
	    // Checked before tokenizing, so an empty phrase matches any object that has a value in
	    // this field.
	    if ((term.fPhrase.length == 0)) {
	    		result = getHasValueIterator(term.fIsScoreable);
	    } else if (modifier == null) {
	    		String[] indexTokens = term.getQueryTokens (fTokenizer, false);
	    		// Passing the token count as the second-phrase index marks a plain phrase with no
	    		// second part.
	    		result = getIterator (term, indexTokens, 0, indexTokens.length);
	    } else if (modifier instanceof Expanding) {
	    		String[] expansions = ((Expanding)modifier).getPhrases(fTokenizer, term.fPhrase);
	    		ObjectIterator[] subs = new ObjectIterator [expansions.length];
	    		for (int i = 0; i < subs.length; i++) {
	    			String[] tokenizedExpansion = fTokenizer.getIndexWords (expansions[i]);
				subs[i] = getIterator (term, tokenizedExpansion, 0, tokenizedExpansion.length);
	    		}
			result = Operators.createIterator(Operators.mySOr, subs);
	    } else if (modifier instanceof Scanning) {
	    		try {
				// This object and the term are passed as the callback and its first argument,
				// matching what the three-argument getIterator expects.
				result = Scanning.getTextFieldIterator("TextField "+fField.fName,(Scanning) modifier, fTokenDict, fTokenizer, term, maxid, this, term,null);
			} catch (SearchRuntimeException.QueryTimeoutException e) {
				throw e;
			}
	    } else {
	    		return empty (term, maxid);
	    }
	    
	    // Negation and scoring are applied once here; the empty returns above bypass this and
	    // build their own result.
	    return ObjectIteratorUtils.transform (term.isNegative(), result, maxid, term.fIsScoreable);
	}

	/**
	 * Tokenizes every value and returns the new partitions, or null when both the texts and their
	 * index ids match what is stored.
	 */
	protected Partition[] getPartitionsToStore (String[] values, String[] storedValues, 
													Partition[] storedPartitions)
	{
		assert (storedValues != null) == (storedPartitions != null);
		assert (storedValues == null ||  storedValues.length == storedPartitions.length);

		Partition[] result = new Partition[values.length];

		// A missing stored copy or a different value count marks a change at once, after which the
		// per-value checks stop, but every value is still tokenized.
		boolean foundDifference = 
				(storedPartitions == null || storedPartitions.length != values.length);
		for (int count = 0; count < values.length; count++)
		{
			result[count] = fTokenizer.run(values[count]);
		
			if (!foundDifference)
			{
				// Values are compared as text first, then their index id streams are walked in
				// step; any differing id, or one stream ending before the other, marks a change.
				foundDifference |= !values[count].equals (storedValues[count]);
				IntIterator it = result[count].getIndexIterator();
				IntIterator sit = storedPartitions[count].getIndexIterator();
				for (; !foundDifference; foundDifference |= sit.next() != it.next())
				{
					boolean hasNext = sit.hasNext();
					foundDifference |= it.hasNext() != hasNext;
					if (!hasNext) break;
				}
			}
		}

		return foundDifference ? result : null;
	}

	public boolean dictionaryContains(String string) {
		return fTokenDict.contains(string);
	}
	
	public WordIter getWordIterator(UTF8StringRange range) {
		return new WordIterFromDictionary (this.fTokenDict.getUTF8Iterator(), range);
	}

	///////////////////////////////////////////////////////////////////////
	//	Buffers ids read from an IntIterator in a circular array
	///////////////////////////////////////////////////////////////////////
	protected static class BufferedIntIterator {
		/**
		 * fTokenIds is the caller's array, used as a ring. start is the window's first position,
		 * currentLocation the read position and insertPoint the next write position. These
		 * positions only grow and are reduced modulo the array length when indexing.
		 */
		private int [] fTokenIds;
		private IntIterator fIr;
		private boolean bIrHasNext;
		private int start, currentLocation, insertPoint;
		
		/**
		 * The buffer is filled at once, so the caller's array is overwritten during construction.
		 */
		public BufferedIntIterator(int [] tokens, IntIterator ir) {
			fTokenIds = tokens;
			fIr = ir;
			bIrHasNext = true;
			fillbuffer();
		}
		
		private void fillbuffer() {
			start = 0;
			currentLocation = 0;
			insertPoint = 0;
			// Reads until the array is full or the source ends; bIrHasNext records whether more
			// ids remain.
			while ((bIrHasNext = fIr.hasNext()) && insertPoint < fTokenIds.length) {
				fTokenIds[insertPoint++] = fIr.next();
			}
		}
		
		public boolean hasNext() {
			// Ids remain while the read position has not reached the write position; once start
			// equals insertPoint the window is empty.
			if (currentLocation != insertPoint && insertPoint != start) return true;
			else
				return false;
		}
		
		/**
		 * Reads at currentLocation and advances without checking hasNext.
		 */
		public int next() {
			// Does "insertPoint" pan out to the right fast enough
			int result = fTokenIds[currentLocation++ % fTokenIds.length];
			return result;
		}
		
		/**
		 * Slides the window forward by one: reading restarts at the new start, and one more source
		 * id fills the freed slot. With a full 3-slot array the next id goes to position 3, slot
		 * 0; once the source is exhausted the window only shrinks.
		 */
		public void leftShift() {
			currentLocation = ++start;
			if (bIrHasNext && (bIrHasNext = fIr.hasNext())) 
				fTokenIds[insertPoint++ % fTokenIds.length] = fIr.next();
		}
		
		/**
		 * Lets a caller rewind to a position saved earlier from getCurrentLocation.
		 */
		public void setCurrentLocation(int tempCurrentLocation) {
			currentLocation = tempCurrentLocation;
		}
		
		public int getCurrentLocation() {
			return currentLocation;
		}
	}
	
}
