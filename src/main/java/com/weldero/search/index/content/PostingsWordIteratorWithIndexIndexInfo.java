package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.SearchReader;
import com.weldero.search.util.WordIter;
import com.weldero.util.UTF8String;
import com.weldero.util.UTF8StringRange;

/**
 * This class is used to merge the info from multiple subindexes into a 
 * single IndexIndexInfo
 */
public class PostingsWordIteratorWithIndexIndexInfo implements WordIter {	

	
	/**
	 * Merged stream from all subindexes. Equal words arrive next to each other, in subindex order.
	 */
	private PostingsWordIterator pwi;

	/**Current word. */
	private byte[] currentWord = new byte[255];

	/** file pointers. */
	private long objectFilePos;
	private long nextObjectFilePos;
	private long offsetFilePos;
	private long skipFilePos;
	private long numberOfSkipEntries;
	
	/** nObjects and NOccurrences of the current word */
	private long nObjects;
	private long nOccurrences;
	private String subIndexNumber;
	private SearchReader objectSearchReader;
	private SearchReader skipSearchReader;
	private SearchReader offsetSearchReader;

	/** State flags: current word present, next word present, duplicates already consumed.  */
	private boolean bHasCurrent,bHasNext, bMovedForward;

	/** The next word. */
	private byte[] nextWord = new byte[255];
	
	/** Copy of the file pointers. */
	private long next2ObjectFilePos, nextNextObjectFilePos;
	private long nextOffsetFilePos, nextSkipFilePos, nextNumberOfSkipEntries;

	/** nObjects and nOccurrences for the word in *nextWord*. */
	private long nextNOccurrences,nextNObjects;
	private String nextSubIndexNumber;
	private SearchReader nextObjectSearchReader;
	private SearchReader nextSkipSearchReader;
	private SearchReader nextOffsetSearchReader;

	
	/**
	 * Construct a word iterator for the particular index.
	 * 
	 * @param range The range of words
	 * @param index The index object to iterate over
	 * @param bAllWords Flag specifying if iterator is for AllWords iterator
	 */
	public PostingsWordIteratorWithIndexIndexInfo(UTF8StringRange range, IndexObject index, boolean bAllWords) {
		bHasCurrent = false;
		bHasNext = false;
		bMovedForward = false;
		pwi = new PostingsWordIterator(range, index, bAllWords);

		// Fill the one-word lookahead. There is no current word until the first nextWord call.
		getNextWord();
	}
	

	/** Advances to the next distinct word. 
	 */
	public boolean nextWord() {
	
		// Skip entries equal to the current word, unless getIndexIndexInfo
		// has already consumed them.
		while (!(bMovedForward) && bHasNext && UTF8String.compare(currentWord, nextWord) == 0)
			getNextWord();

		// Clear the flag so the skip runs again for the word about to become current.
		bMovedForward = false;
		if (bHasNext == false) {
			bHasCurrent = false;
			return false;
		}
		else {
			// If getIndexIndexInfo is not called, only the first entry of each word is kept and
			// the skip loop drops the others.
			bHasCurrent = true;
			moveNextWordToCurrent();
			getNextWord();
		}
		return true;
	}

	/** Returns true if an element exists for this iterator.
	 */
	public boolean hasCurrentWord() {
		return bHasCurrent;
	}

	/**Gets the current word.
	 */
	public byte[] getCurrentWord() {
		return currentWord;
	}

	/** calls the done method of the PostingsWordIterator.
	 */
	public void done() {
		pwi.done();
	}
	
	/** Fetch all index-index info for every subindex for this word. 
	 */
	public IndexIndexInfo getIndexIndexInfo() {
		// set flag so that nextWord does not skip again past entries
		// already consumed here.
		bMovedForward = true;

		// Start with the current entry, then add every following entry with the same word.
		IndexIndexInfo iii = new IndexIndexInfo();
		iii.addIndexIndexInfo(
								currentWord,  
								objectFilePos,   
								nextObjectFilePos,
								offsetFilePos,
								skipFilePos,
								numberOfSkipEntries,
								nObjects,
								nOccurrences,
								subIndexNumber,
								objectSearchReader,
								skipSearchReader,
								offsetSearchReader); 

		while (bHasNext && UTF8String.compare(currentWord, nextWord) == 0) {
			// Each duplicate replaces the current values, so after the loop they hold the last
			// merged entry. A second call for the same word returns only that entry.
			moveNextWordToCurrent();
			iii.addIndexIndexInfo(
									currentWord,  
									objectFilePos,   
									nextObjectFilePos,
									offsetFilePos,
									skipFilePos,
									numberOfSkipEntries,
									nObjects,
									nOccurrences,
									subIndexNumber,
									objectSearchReader,
									skipSearchReader,
									offsetSearchReader); 
	
			// Refill the lookahead before comparing again.
			getNextWord();
		}
		return iii;
	}

	/**
	 * Reads the next word and its info from the underlying iterator into
	 * the next values. 
	 */
	private void getNextWord() {
		// When pwi is exhausted the next values keep their old contents, and only bHasNext marks
		// them as invalid.
		if( (bHasNext = pwi.nextWord()) ) {
			//A next word exists, so copy its values. 
			UTF8String.nullTermCopy(nextWord, pwi.getCurrentWord());
			next2ObjectFilePos = pwi.getObjectFilePos();
			nextNextObjectFilePos = pwi.getNextObjectFilePos();
			nextOffsetFilePos = pwi.getOffsetFilePos();
			nextSkipFilePos = pwi.getSkipFilePos();
			nextNumberOfSkipEntries = pwi.getNumberOfSkipEntries();
			nextNObjects = pwi.getNObjects();
			nextNOccurrences = pwi.getNOccurrences();
			nextSubIndexNumber = pwi.getSubIndexNumber();
			nextObjectSearchReader = pwi.getObjectSearchReader();
			nextSkipSearchReader = pwi.getSkipSearchReader();
 	        nextOffsetSearchReader = pwi.getOffsetSearchReader();
			}
		}
	


	/** Move next values to current values.
	 */
	private void moveNextWordToCurrent() {
		UTF8String.nullTermCopy(currentWord, nextWord);
		objectFilePos = next2ObjectFilePos;
		nextObjectFilePos = nextNextObjectFilePos;
		offsetFilePos = nextOffsetFilePos;
		skipFilePos = nextSkipFilePos;
		numberOfSkipEntries = nextNumberOfSkipEntries;
		nObjects =  nextNObjects;
		nOccurrences =  nextNOccurrences;
		subIndexNumber = nextSubIndexNumber;
		objectSearchReader = nextObjectSearchReader;
		skipSearchReader = nextSkipSearchReader;
		offsetSearchReader = nextOffsetSearchReader;
	}

}
