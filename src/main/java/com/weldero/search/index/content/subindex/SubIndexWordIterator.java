/*
 * Walks the postings of one word or region name in a single sub-index, shifting its local object
 * IDs by the sub-index base offset to give global IDs. The constructor picks the core, other or
 * regions part of the sub-index. It then locates the word either with its own IndexIndexReader
 * over a range starting at the search word, or through a supplied IndexIndexInfo. In both cases it
 * seeks the object reader, plus the offset reader for phrase searches, to the word's file
 * positions and wraps them with a SkipReader in an ObjectAndOffsetReader. When the word is absent,
 * bFoundWord stays false and next, skipToID, reset and the count getters return early. done()
 * closes only a reader this iterator built itself.
 */
package com.weldero.search.index.content.subindex;

import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.content.CommonUtilsAndSettings;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8StringRange;

public class SubIndexWordIterator extends ObjectIterator.UnaryBase implements IndexConstants {
	private SubIndex subIndex;
	private CoreOrOther coo;
	private IndexIndexReader iir;
	private ObjectAndOffsetReader oor;
	private SearchReader offsetSearchReader;
	private SkipReader skipReader;
	private IndexIndexInfo fiii;
	public boolean bFoundWord=false;
	private boolean bOwnIndexIndexReader;
	
	/**
	 * Upper end of the lookup range: 127 bytes of 0xff and a zero terminator, converted once to a
	 * String in the static block.
	 */
	static byte[] biggestWord=new byte[255];
	static String biggestString;
	
	static {
		for (int i=0;i<127;i++) {
			biggestWord[i]=(byte) 0xff;
		}
		biggestWord[127]=0;
		biggestString=UTF8.convertNullTerminated(biggestWord);
	}

	public SubIndexWordIterator(byte[] searchWord, SubIndex subIndex,boolean bPhraseSearch,boolean bIsRegion,long startTime,IndexIndexInfo iii) {
		this.subIndex=subIndex;
		bFoundWord=false;
		fiii=iii;
		// Region lookups always use the regions part; words go to the other or core part depending
		// on testOtherness.
		if (!bIsRegion) {
			coo=(CommonUtilsAndSettings.testOtherness(searchWord)) ? subIndex.other : subIndex.core;
		} else {
			coo=subIndex.regions;
		}
		if (fiii==null) {
			bOwnIndexIndexReader=true;
			iir=new IndexIndexReader(coo,UTF8StringRange.create(UTF8.convertNullTerminated(searchWord),true,biggestString,true));
			
			// The word is treated as found, and the readers are set up, only when foundStartWord
			// returns true for the first word read.
			if (iir.nextWord()) {
				if (bFoundWord=iir.foundStartWord()) {
					fiii=iir.getIndexIndexInfo();
					fiii.setCurrentInfo(coo.sici.subIndexName);
					SearchReader objectSearchReader=fiii.getObjectSearchReader();
					objectSearchReader.seek(fiii.getObjectFilePos());
					// Offset data is read only for phrase searches; otherwise offsetSearchReader
					// stays null when it is passed to the reader.
					if (bPhraseSearch) {
						offsetSearchReader=fiii.getOffsetSearchReader();
						offsetSearchReader.seek(fiii.getOffsetFilePos());
					}
					this.skipReader=new SkipReader(fiii.getSkipSearchReader(),fiii.getSkipFilePos(),fiii.getNumberOfSkipEntries(),startTime);
					
					oor=new ObjectAndOffsetReader(objectSearchReader,offsetSearchReader,skipReader,fiii.getNextObjectFilePos(),bPhraseSearch,bIsRegion,coo.sici.objectSkip,coo.sici.offsetSkip,coo.sici.bObjectUseNyble,coo.sici.bObjectUseRLE,coo.sici.bOffsetUseNyble,coo.sici.bOffsetUseRLE);
				}
			}
		} else {
			bOwnIndexIndexReader=false;
			// With a supplied IndexIndexInfo, setCurrentInfo selects this sub-index's entry, and
			// its return value decides whether the word exists here.
			if (fiii.setCurrentInfo(coo.sici.subIndexName)) {
				bFoundWord=true;
				SearchReader objectSearchReader=fiii.getObjectSearchReader();
				objectSearchReader.seek(fiii.getObjectFilePos());
				skipReader=new SkipReader(fiii.getSkipSearchReader(),fiii.getSkipFilePos(),fiii.getNumberOfSkipEntries(),startTime);
				if (bPhraseSearch) {
					offsetSearchReader=fiii.getOffsetSearchReader();
					offsetSearchReader.seek(fiii.getOffsetFilePos());
				}
				oor=new ObjectAndOffsetReader(objectSearchReader,offsetSearchReader,skipReader,fiii.getNextObjectFilePos(),bPhraseSearch,bIsRegion,coo.sici.objectSkip,coo.sici.offsetSkip,coo.sici.bObjectUseNyble,coo.sici.bObjectUseRLE,coo.sici.bOffsetUseNyble,coo.sici.bOffsetUseRLE);				
			}
		}
	}

	/**
	 * If the word was found and there is a next element the function returns true;
	 * Otherwise false
	 */
	public boolean next() {
		if (!bFoundWord) {
			return false;
		}
		return oor.next();
	}
	
	/**
	 * Returns first element after or equal to id.
	 */
	public boolean skipToID(int id) {
		if (!bFoundWord) {
			return false;
		}
		// Turns the global ID into this sub-index's local numbering. Example: with baseOffset
		// 1000, skipping to 1005 asks the reader for local ID 5; getCurrentID adds the offset
		// back.
		return oor.skipToID(id-(int)subIndex.sici.baseOffset);
	}
	
	/**
	 * Unlike next and skipToID, these calls pass straight through without checking bFoundWord, so
	 * they need a found word.
	 */
	public boolean nextOffset() {
		return oor.nextOffset();
	}
	
	public boolean skipToOffset(long off) {
		return oor.skipToOffset(off);
	}
	
	public boolean hasCurrent() {
		return oor.hasCurrent();
	}
	
	public int getCurrentID() {
		return (int) (oor.getCurrentID()+subIndex.sici.baseOffset);
	}
	
	public long getCurrentOffset() {
		return oor.getOffset();
	}
	
	/**
	 * Rises toward 1 as the offset count grows: 0 offsets give 0, 1 gives 0.5, 3 give 0.75.
	 */
	public float getCurrentScore() {
		return (float) (1-(1.0/(oor.getOffsetCount()+1)));
	}
	
	public long getOffsetCount() {
		return oor.getOffsetCount();
	}
	
	public void reset() {
		if (bFoundWord) {			
			oor.reset();
		}
	}

	/**
	 * Only a reader created by this iterator is closed; a supplied IndexIndexInfo is not touched.
	 */
	public void done() {
		if (bOwnIndexIndexReader) {			
			iir.done();
		}
	}
	
	/**
	 * Object and occurrence totals for the word in this sub-index, or 0 when the word is absent.
	 */
	public long getnObjectsCWI() {
		if (bFoundWord) {
			return fiii.getNObjects();
		} else {
			return 0;
		}
	}
	
	public long getnOccurrencesCWI() {
		if (bFoundWord) {			
			return fiii.getNOccurrences();
		} else {
			return 0;
		}
	}
}
