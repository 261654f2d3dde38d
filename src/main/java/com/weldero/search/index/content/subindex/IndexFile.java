/*
 * Writes a word index file and then sparser index-of-index files over it, recording each level's
 * statistics in the shared Cor record. Per word, addWord must come before doneWord: addWord writes
 * the word and its object, offset and skip file positions as deltas from the previous word, and
 * doneWord completes the entry with the skip-entry, object and occurrence counts. done closes the
 * first level. makeIndexIndexes then reads the newest level and writes a level that keeps every
 * indexIndexPartitionFactor-th entry, repeating until the estimated size fits
 * sici.targetIndexIndexSize.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;

public class IndexFile implements IndexConstants{
	// maximum number of index index files
	public static int maximumNumberOfIndexIndexes = 32; // maximum number of index index files

	private SearchStreamWriter idx;		// the index file
	private String prefix;				//prefix  for index path and name for index file
	private ObjectFile obj;				//object file
	private OffsetFile off;				//offset file
	private SubIndexCommonInfo sici;	//sici
	private SearchReader sr;			//used for making index indexes

	private String tempFileName;
	private long lastObjFileOffset, lastOffFileOffset, lastSkipFileOffset;
	private byte[] newWord = new byte[1024];
	private int wordLength;
	private long sizeOfIndex;
	private long numberOfWords;
	private long currentIndex;
	private int count;
	private int numberOfIndexes;
	
	private long prevObjFileOffset, prevOffFileOffset, prevSkipFileOffset;
	private long indexOffset;
	private long numberOfEntries;
	private long lastIndexOffset;
	private long nOccurrences;
	private long nObjects;
	private SubIndexCommonInfo.Cor c;

	public IndexFile(String prefix, ObjectFile obj, OffsetFile off, SubIndexCommonInfo sici, SubIndexCommonInfo.Cor c) {
		this.prefix = prefix;	
		this.obj = obj;
		this.off = off;
		this.sici = sici;
		this.c = c;

		sizeOfIndex = 0;
		numberOfWords = 0;
		currentIndex = 1;		
		idx = new SearchStreamWriter(prefix + "idx" + String.valueOf(currentIndex) + ".idx",0);
	}

	/**
	 * sizeOfIndex grows by the word length plus 32 per entry as a size estimate. Positions are
	 * stored as deltas: if the object file is at 500 and the last word's position was 420, 80 is
	 * written.
	 */
	public void addWord(byte[] word, long wordLength) {
		sizeOfIndex += wordLength + 32;
		numberOfWords++;
		idx.writeCompressedWord(word);
		idx.writeByteCompressed(obj.getCurrentPositionObj() - lastObjFileOffset);
		idx.writeByteCompressed(off.getCurrentPosition() - lastOffFileOffset);
		idx.writeByteCompressed(obj.getCurrentPositionSkip() - lastSkipFileOffset);
		lastObjFileOffset = obj.getCurrentPositionObj();
		lastOffFileOffset = off.getCurrentPosition();
		lastSkipFileOffset = obj.getCurrentPositionSkip();
	}

	public void doneWord(long nObjects, long nOccurrences) {
		idx.writeByteCompressed(obj.getNumberOfSkipEntries());
		idx.writeByteCompressed(nObjects);
		idx.writeByteCompressed(nOccurrences);
	}
	
	public void done() {
		idx.done();
		addInfoToMapFile();
	}	

	private void addInfoToMapFile() {
		// Entries go into the slot numbered by the current level count, which is then increased,
		// so slot i describes file idx(i+1).idx.
		c.realInMemorySize[c.numberOfIndexIndexes] = sizeOfIndex;
		c.numberOfWords[c.numberOfIndexIndexes] = numberOfWords;
		c.indexIndexCheckSum[c.numberOfIndexIndexes] = idx.getCheckSum();
		c.indexIndexFileSize[c.numberOfIndexIndexes] = idx.currentPos(); 
		c.numberOfIndexIndexes++;
	}

	public void makeIndexIndexes() {
		numberOfIndexes = 1;
		writeIndexIndexes();
	}
	
	private void writeIndexIndexes() {
		// Each pass reads file idx{currentIndex} and writes idx{currentIndex+1}, resetting the
		// size estimate to measure only the new level.
		while (sizeOfIndex > sici.targetIndexIndexSize) {
			sizeOfIndex = 0;
			numberOfWords = 0;
			// open the previous index file
			tempFileName = prefix + "idx"
			+ String.valueOf(currentIndex++) + ".idx";
			sr = new SearchReader(ResourceCache.rc.getFileChannel(tempFileName),tempFileName,0); // open index
											// of smaller size
			idx = new SearchStreamWriter(prefix + "idx"
					+ String.valueOf(currentIndex) + ".idx",0);
			makeOneIndexIndex();
			// The writer is finished before addInfoToMapFile records its checksum and size.
			idx.done();
			sr.done();
			ResourceCache.rc.closeFileChannel(tempFileName);
			addInfoToMapFile();
			// if too many indexindexes are involved
		if(++numberOfIndexes > maximumNumberOfIndexIndexes -1)
		{
			throw new SearchRuntimeException("Indexing is producing an unreasonable number of index indexes.",1);
		}
		}
	}

	private void makeOneIndexIndex() 
	{
		prevObjFileOffset = 0;
		prevOffFileOffset = 0;
		prevSkipFileOffset = 0;
		lastObjFileOffset = 0;
		lastOffFileOffset = 0;
		lastSkipFileOffset = 0;
		count = 0;

		indexOffset = sr.getPosition();

		// Deltas in the file being read are summed back into absolute positions here.
		while ( (wordLength = sr.readCompressedWord(newWord)) != -1) {
			// read rest of the information
			lastObjFileOffset += sr.readByteCompressed();
			lastOffFileOffset += sr.readByteCompressed();
			lastSkipFileOffset += sr.readByteCompressed();
			numberOfEntries = sr.readByteCompressed();
			nObjects = sr.readByteCompressed();
			nOccurrences = sr.readByteCompressed();
			// After the increment above, currentIndex > 2 means the file being read is itself an
			// index index, whose entries carry one extra offset field.
			if (currentIndex > 2)
				lastIndexOffset = sr.readByteCompressed();

			// Only every factor-th entry is kept; with a factor of 4, entries 0, 4, 8 and so on
			// are written, and their deltas are taken from the previous kept entry.
			if (count % sici.indexIndexPartitionFactor == 0) 
			{
				// The extra 16 allows for the back offset written below.
				sizeOfIndex += wordLength + 32 + 16;
				numberOfWords++;
				// write the basic information
				idx.writeCompressedWord(newWord);
				idx.writeByteCompressed(lastObjFileOffset - prevObjFileOffset);
				idx.writeByteCompressed(lastOffFileOffset - prevOffFileOffset);
				idx.writeByteCompressed(lastSkipFileOffset - prevSkipFileOffset);
				// write the rest of the information read from the index
				idx.writeByteCompressed(numberOfEntries);
				idx.writeByteCompressed(nObjects);
				idx.writeByteCompressed(nOccurrences);
				// write the offset of where this entry was read from
				idx.writeByteCompressed(indexOffset);
				prevObjFileOffset = lastObjFileOffset;
				prevOffFileOffset = lastOffFileOffset;
				prevSkipFileOffset = lastSkipFileOffset;
			}
			count++;
			indexOffset = sr.getPosition();
		}
	}
}
