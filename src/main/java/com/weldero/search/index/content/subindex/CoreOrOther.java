package com.weldero.search.index.content.subindex;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Read-side view of one core-or-other set: the obj, off and skip files plus the idxN.idx index
 * files. Every channel is taken from and returned to ResourceCache.rc by file name, and the
 * in-memory table is loaded during construction.
 */
public class CoreOrOther {
	public String name;
	public SubIndexCommonInfo sici;
	public SubIndexCommonInfo.Cor c;
	public String fullyQualifiedName;

	public FileChannel obj;
	public FileChannel off;
	public FileChannel skip;
	public String objName;
	public String offName;
	public String skipName;
	public long objFileSize;
	public long offFileSize;
	public long skipFileSize;
	/**
	 * Slot d holds file idx(d+1).idx. The length is the same limit that IndexFile enforces while
	 * writing levels.
	 */
	public FileChannel[] indexes = new FileChannel[IndexFile.maximumNumberOfIndexIndexes];
	public String[] indexesName = new String[IndexFile.maximumNumberOfIndexIndexes];
	public int depthOfChosenIndex;
	public boolean bInMemoryIndex = true;
	
	public byte[][] word;
	public int numberOfWords;
	public int[] indexIntoWord;
	public long[] objfileOffset;
	public long[] offsetFileOffset;
	public long[] skipFileOffset;
	public long[] numberOfSkipEntries;
	public long[] nObjects;
	public long[] nOccurrences;
	public long[] prevIndexFileOffset;

	public CoreOrOther(String name,SubIndexCommonInfo sici, SubIndexCommonInfo.Cor c, String fullyQualifiedName) {
		this.name = name;
		this.sici = sici;
		this.c = c;
		this.fullyQualifiedName = fullyQualifiedName;
		openObjOffAndSkipFiles();
		loadInMemoryIndex();
	}
	
	/**
	 * Depth value meaning no index-index level is loaded; indexindexExists compares against -1
	 * directly.
	 */
	public final static int noIndexIndex = -1;

	private void openObjOffAndSkipFiles() {
		// open the object file
		objName = fullyQualifiedName + name + "obj.dat";
		obj = ResourceCache.rc.getFileChannel(objName);
		
		// open the offset file
		offName = fullyQualifiedName + name + "off.dat";
		off = ResourceCache.rc.getFileChannel(offName);
		
		// open the skip index file
		skipName = fullyQualifiedName + name + "skip.idx";
		skip = ResourceCache.rc.getFileChannel(skipName);
		
		// If any size read fails, all three channels are closed and fetched again through the
		// cache once. A second failure ends construction with an exception.
		try
		{
		// get the size of the obj file
			objFileSize = obj.size();

		// get the size of the off file
			offFileSize = off.size();
			
			skipFileSize = skip.size();
		}
		catch(IOException e)
		{
			try {
				// A failure while closing throws before any recovery is attempted.
				obj.close(); off.close(); skip.close();
			} catch(Exception ex) {
				throw new SearchRuntimeException("I/O Error on one of " + objName + " " + offName + " " + skipName + " on close before recovery", ex,1);				
			}
			obj = ResourceCache.rc.tryToRecoverFileChannel(objName,e);
			off = ResourceCache.rc.tryToRecoverFileChannel(offName,e);
			skip = ResourceCache.rc.tryToRecoverFileChannel(skipName,e);
			try
			{
			// get the size of the obj file
				objFileSize = obj.size();

			// get the size of the off file
				offFileSize = off.size();
				
				skipFileSize = skip.size();
			}catch(IOException ex)
			{
				throw new SearchRuntimeException("I/O Error on one of " + objName + " " + offName + " " + skipName + " after recovery", ex,1);				
			}
		}
	}

	// Loads the in memory index for the core or other file
	private void loadInMemoryIndex() {
		// On false no table is built, so word and the offset arrays stay null.
		if(!choseDepthAndPrimeIndexChannels())
			return;
		initializeInMemoryStruct();

		SearchReader sr = new SearchReader(indexes[depthOfChosenIndex],indexesName[depthOfChosenIndex], 0);
		try
		{
			// The checksum covers every byte read below and must equal the value the writer stored
			// for this depth.
			sr.startCheckSum();

			int counter = 0; // counter will be used to count the words
			byte[] tempWord = new byte[256];
			int length = 0;
			// read word
			length = sr.readCompressedWord(tempWord);
			// store word
			word[0] = newByteArray(tempWord, length + 1);
			// update indexintoword
			updateIndexIntoWord(word[0], counter, indexIntoWord);
			// store objectfilestart
			objfileOffset[0] = sr.readByteCompressed();
			// store offsetfilestart
			offsetFileOffset[0] = sr.readByteCompressed();
			// store skipFilestart
			skipFileOffset[0] = sr.readByteCompressed();
			// store number of skip entries
			numberOfSkipEntries[0] = sr.readByteCompressed();
			// store number of objects
			nObjects[0] = sr.readByteCompressed();
			// store number of occurrences
			nOccurrences[0] = sr.readByteCompressed();
			// store index file offset
			if (depthOfChosenIndex > 0)
				prevIndexFileOffset[0] = sr.readByteCompressed();

			for (counter = 1; counter < numberOfWords; counter++) {
				// read word
				length = sr.readCompressedWord(tempWord);
				// store word
				word[counter] = newByteArray(tempWord, length + 1);
				// update indexintoword
				updateIndexIntoWord(word[counter], counter, indexIntoWord);
				// store objectfilestart
				objfileOffset[counter] = objfileOffset[counter - 1]
						+ sr.readByteCompressed();
				// store offsetfilestart
				offsetFileOffset[counter] = offsetFileOffset[counter - 1]
						+ sr.readByteCompressed();
				// store skipFilestart
				skipFileOffset[counter] = skipFileOffset[counter - 1]
						+ sr.readByteCompressed();
				// store number of skip entries
				numberOfSkipEntries[counter] = sr.readByteCompressed();
				// store number of objects
				nObjects[counter] = sr.readByteCompressed();
				// store number of occurrences
				nOccurrences[counter] = sr.readByteCompressed();
				// store index file offset
				if (depthOfChosenIndex > 0)
					prevIndexFileOffset[counter] = sr.readByteCompressed();
			}
			
			// A mismatch throws, and sr.done still runs in the finally block.
			if(sr.getChecksum() != c.indexIndexCheckSum[depthOfChosenIndex])
			{
				throw new SearchRuntimeException("Checksum failure on index index " + indexesName[depthOfChosenIndex],1);
			}		
		} finally{sr.done();}	
	}

	public void close() {
		ResourceCache.rc.closeFileChannel(objName);
		ResourceCache.rc.closeFileChannel(offName);
		ResourceCache.rc.closeFileChannel(skipName);
		// Closes files 0 through depth by name. At depth -1 the loop is skipped, so file 0 is
		// closed separately below.
		for(int i = 0; i <= depthOfChosenIndex; i++)
		{
			ResourceCache.rc.closeFileChannel(indexesName[i]);
		}
		// for no index indexes just one file is open
		if (depthOfChosenIndex == -1) {
			ResourceCache.rc.closeFileChannel(indexesName[0]);
		}
	}

	public int depthOfInMemoryIndex() {
		return depthOfChosenIndex;
	}

	public boolean indexindexExists() {
		return (depthOfChosenIndex != -1);
	}

	public boolean useInMemoryIndexAsBaseIndex() {
		return (depthOfChosenIndex == 0);
	}

	public boolean isInMemoryIndex() {
		return bInMemoryIndex;
	}
	
	public static void updateIndexIntoWord(byte[] inWord, int index,
			int[] indexIntoWord) {
		// Keeps only the first position seen for each leading byte, so -1 means no word starts
		// with that byte. The & 0xFF maps a signed byte to 0..255, and inWord must hold at least
		// one byte.
		if (indexIntoWord[inWord[0] & 0xFF] == -1)
			indexIntoWord[inWord[0] & 0xFF] = index;
	}

	//chooses depth based on in memory index or not
	//opens index files needed
	private boolean choseDepthAndPrimeIndexChannels() {
		// default depth chosen
		depthOfChosenIndex = c.numberOfIndexIndexes - 1;

		// if no in memory index then update flag, open index, update depth
		// and return false

		if (c.realInMemorySize[0] == 0) {
			// A recorded size of zero at slot 0 means no table is loaded. Every index file is
			// opened and depth drops by one, so with a single index file depth ends at -1.
			bInMemoryIndex = false;
			openIndexIndexFiles(c.numberOfIndexIndexes - 1);
			depthOfChosenIndex--;
			return false;
		} else // open needed indexes return true
		{
			// open the needed indexes
			openIndexIndexFiles(depthOfChosenIndex);
			return true;
		}
	}

	private void initializeInMemoryStruct() {
		// Word count the writer recorded for this level, narrowed to int.
		numberOfWords = (int) c.numberOfWords[depthOfChosenIndex];
		word = new byte[numberOfWords][];
		objfileOffset = new long[numberOfWords];
		offsetFileOffset = new long[numberOfWords];
		skipFileOffset = new long[numberOfWords];
		numberOfSkipEntries = new long[numberOfWords];
		nObjects = new long[numberOfWords];
		nOccurrences = new long[numberOfWords];
		prevIndexFileOffset = new long[numberOfWords];
		indexIntoWord = new int[256];
		int i;
		// initialize index into word for all first letters
		for (i = 0; i < 256; i++) {
			indexIntoWord[i] = -1;
		}
	}

	//open index files used for loadinmemoryindex
	private void openIndexIndexFiles(int lastNeededIndex) {
		int counter = 0;
		for (counter = 0; counter <= lastNeededIndex; counter++) {
			indexesName[counter] = fullyQualifiedName  + name
					+ "idx" + String.valueOf(counter + 1) + ".idx";
			indexes[counter] = ResourceCache.rc.getFileChannel(indexesName[counter]);
		}
	}

	private byte[] newByteArray(byte[] ba, int length) {
		byte[] cp = new byte[length];
		System.arraycopy(ba, 0, cp, 0, length);
		return cp;
	}

}
