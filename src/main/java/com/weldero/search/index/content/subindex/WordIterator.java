/*
 * Reads a sub-index's word index file in order, one entry at a time, with one entry of lookahead.
 * Each entry is a compressed word followed by delta-coded object, offset and skip file positions
 * and by absolute counts. The constructor preloads the first entry into the next slot, and each
 * next() copies that slot to the current one and reads the entry after it. The lookahead lets
 * callers read where the following word's object and offset data start. done() releases the reader
 * and the cached file channel.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.index.IndexConstants;
import com.weldero.util.UTF8String;

public class WordIterator implements IndexConstants {
	private SearchReader sr;
	private byte[] word=new byte[1024];
	private int wordLength;
	private long objectFilePos;
	private long offsetFilePos;
	private long skipFilePos;
	private long numberOfSkipEntries;
	private long nObjects;
	private long nOccurrences;

	private byte[] nextWord=new byte[1024];
	private int nextWordLength;
	private long nextObjectFilePos;
	private long nextOffsetFilePos;
	private long nextSkipFilePos;
	private long nextNumberOfSkipEntries;
	private long nextNObjects;
	private long nextNOccurrences;

	private boolean bHasCurrent;
	private boolean bHasNext;

	private String wordIndexFileName;

	public WordIterator(String wordIndexFileName,SubIndexCommonInfo sici,String coo) {
		this.wordIndexFileName=wordIndexFileName;
		this.sr=new SearchReader(ResourceCache.rc.getFileChannel(wordIndexFileName),wordIndexFileName,0L);

		// A return of -1 from readCompressedWord means end of file, so an empty file leaves
		// neither a current nor a next entry.
		if (-1==(nextWordLength=sr.readCompressedWord(nextWord))) {
			bHasNext=false;
			bHasCurrent=false;
			return;
		}
		// Nothing is current after construction; the first next() makes the first entry current.
		bHasNext=true;
		readNextValues();
	}  
	public boolean hasCurrent() {
		return bHasCurrent;
	}
	public boolean next() {
		if (!bHasNext) {
			bHasCurrent=false;
			return bHasNext;
		}
		copyNextToCurrent();
		bHasCurrent=true;
		if (-1!=(nextWordLength=sr.readCompressedWord(nextWord))) {
			readNextValues();

			return bHasCurrent;
		} else {
			bHasNext=false;
			return bHasCurrent;
		}
	}

	public byte[] getWord() {
		return word;
	}
	public int getWordLength() {
		// One more than the length readCompressedWord reported.
		return wordLength+1;
	}
	public long getObjectFilePos() {
		return objectFilePos;
	}
	public long getOffsetFilePos() {
		return offsetFilePos;
	}	
	public long getSkipFilePos() {
		return skipFilePos;
	}
	
	public long getNumberOfSkipEntries() {
		return numberOfSkipEntries;
	}
	
	public long getNObjects() {
		return nObjects;
	}

	public long getNOccurrences() {
		return nOccurrences;
	}
	/**
	 * False once the last entry is current; the next positions then still hold the current entry's
	 * values, since no further entry was read.
	 */
	public boolean nextFilePosValid() {
		return bHasNext;
	}
	public long getNextObjectFilePos() {
		return nextObjectFilePos;
	}	
	public long getNextOffsetFilePos() {
		return nextOffsetFilePos;
	}
	public void done() {
		sr.done();
		ResourceCache.rc.closeFileChannel(wordIndexFileName);
	}

	private void readNextValues() {
		// Positions are stored as deltas from the previous entry and so accumulate: deltas 10 then
		// 4 give positions 10 and 14. The skip entry count and the two totals are read as absolute
		// values.
		nextObjectFilePos+=sr.readByteCompressed();
		nextOffsetFilePos+=sr.readByteCompressed();
		nextSkipFilePos+=sr.readByteCompressed();
		nextNumberOfSkipEntries=sr.readByteCompressed();
		nextNObjects=sr.readByteCompressed();
		nextNOccurrences=sr.readByteCompressed();
	}

	private void copyNextToCurrent() {
		// Both word buffers are reused across entries, so the bytes are copied rather than the
		// array swapped.
		UTF8String.nullTermCopy(word,nextWord);
		wordLength=nextWordLength;
		objectFilePos=nextObjectFilePos;
		offsetFilePos=nextOffsetFilePos;
		skipFilePos=nextSkipFilePos;
		numberOfSkipEntries=nextNumberOfSkipEntries;
		nObjects=nextNObjects;
		nOccurrences=nextNOccurrences;
	}
}
