package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.util.Dictionary;
import com.weldero.util.UTF8StringRange;

/**
 * Adapter from Dictionary.UTF8Iterator to WordIter. The iterator assumes that the
 * full dictionary is a sorted list of keys and filters those between initial and
 * last value. The range must be set correspondingly on construction.
 *
 */
public class WordIterFromDictionary implements WordIter {

	/** underlying UTF8Iterator */
	private Dictionary.UTF8Iterator fIterator;
	/** iterate over range [initial,final] */
	private UTF8StringRange fRange;
	/** current word */
	private byte[] fWord;
	/** is there a current word? */
	private boolean fHasCurrentWord;
	/** is the initial phase over? */
	private boolean fFoundLower;
	
	/**
	 * Construct a word iterator wrapping a dictionary iterator. The dictionary iterator is checked if
	 * its keys are within the given range.
	 * 
	 * @param iterator dictionary iterator
	 * @param range range of keys allowed
	 */
	public WordIterFromDictionary(Dictionary.UTF8Iterator iterator, UTF8StringRange range) {
		fIterator = iterator;
		fRange = range;
		fHasCurrentWord = false;
		fFoundLower = false;
	}

	/**
	 * Advance to next word.
	 */
	public boolean nextWord() {
		// After the first call, the keys are taken as sorted, so only the upper bound is checked.
		// The first key above it ends iteration.
		if (fFoundLower && fIterator.next()) {
			if (fRange.matchesUpper(fWord = fIterator.getBuffer())) {
				return (fHasCurrentWord = true);
			}
		} else {
			// Set before scanning, so later calls skip this scan even if no key was in range.
			fFoundLower = true;
			while (fIterator.next()) {
				fWord = fIterator.getBuffer();
				// The first scan checks both bounds and continues to the end of the dictionary if
				// no key matches.
				if(fRange.matchesLower(fWord)&&fRange.matchesUpper(fWord)) return (fHasCurrentWord = true);
			}
		}
		// After the end, fWord still holds the last buffer, but hasCurrentWord reports false.
		return (fHasCurrentWord = false);
	}

	/**
	 * Does word iterator currently have a word?
	 */
	public boolean hasCurrentWord() {
		return fHasCurrentWord;
	}

	/**
	 * Get the current word.
	 */
	public byte[] getCurrentWord() {
		 return fWord;
	}

	/**
	 * Throws exception. Not implemented.
	 */
	public IndexIndexInfo getIndexIndexInfo() {
		// Always throws, so callers of this adapter must not ask for index info.
		throw new SearchRuntimeException("getIndexIndexInfo not implemented for WordIterFromDictionary");
	}

	/**
	 * Clean up resources. Nothing to do here.
	 */
	public void done() {
	}

}
