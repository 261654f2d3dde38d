package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.IndexIndexReader;
import com.weldero.search.index.content.subindex.SearchReader;
import com.weldero.util.UTF8String;
import com.weldero.util.UTF8StringRange;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This concrete implementation of a WordIterator iterates over a list
 * of  IndexIndexReaders using a MyHeap.  
 */

public class PostingsWordIterator implements WordIterForContent{

	

	/** This inner class is used to create the heap. */
	public class MyHeap {
		/**
		 * Slots 1 to fSizeOfHeap hold the heap and slot 0 is never used, so the children of slot i
		 * are 2i and 2i+1 and its parent is i/2.
		 */
		private HeapWordElement fHwes[];
		
		/** The number of elements in the heap. */
		private int fSizeOfHeap;

		public MyHeap(int maxSizeOfHeap) {
			// One extra slot is needed for the 1-based layout. add does not check capacity, so
			// more than maxSizeOfHeap elements at once throws ArrayIndexOutOfBoundsException.
			fHwes = new HeapWordElement[maxSizeOfHeap + 1]; 
			fSizeOfHeap = 0;
		}

		/** Add an element to the heap. */
		public void add(HeapWordElement el) {
			fSizeOfHeap++;
			int i = fSizeOfHeap;
			// Sift up by moving each parent down while it does not have priority over el. With 4
			// elements, a new one starts at slot 5 and is compared with slot 2, then slot 1.
			while (i > 1 && !compareAGreaterThanB(fHwes[i / 2], el)) {
				fHwes[i] = fHwes[i / 2];
				i = i / 2;
			}
			fHwes[i] = el;
		}

		/**
		 * Returns the element at the root of the heap and also removes it
		 * from the heap.
		 */
		public HeapWordElement getAndRemoveNext() {
			// An empty heap gives null; nextWord checks size() before calling.
			if (fSizeOfHeap == 0) {
				return null;
			}
			// The root is the word that sorts first, not the largest one.
			HeapWordElement max = fHwes[1];
			// Move the last element to the root and clear its old slot so the array keeps no stale
			// reference.
			fHwes[1] = fHwes[fSizeOfHeap];
			fHwes[fSizeOfHeap] = null;
			fSizeOfHeap--;
			heapify(1);
			return max;
		}

		/** Returns the number of elements in the heap. */
		public int size() {
			return fSizeOfHeap;
		}

		/**
		 * Comparison function.  Returns true if a has priority over b in
		 * the heap: its word sorts first, or the words are equal and a has
		 * the lower index number.
		 */
		private boolean compareAGreaterThanB(HeapWordElement a,
				HeapWordElement b) {
			int temp = UTF8String.compare(a.word, b.word);
			if (temp > 0) {
				return false;
			}
			else {
				if (temp < 0) {
					return true;
				}
				else {
					// For equal words the lower index number wins, so entries for one word come
					// out in subindex order. The core and other readers of one subindex share a
					// number, so their order between themselves is not fixed.
					if (a.indexNumber < b.indexNumber) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		}

		/** Restores the heap property downwards from position i. */
		private void heapify(int i) {
			int left = 2 * i;
			int right = 2 * i + 1;
			int largest;
			// Pick whichever of i and its two children has priority. If it is a child, swap it up
			// and continue down that branch.
			if (left <= fSizeOfHeap
					&& compareAGreaterThanB(fHwes[left], fHwes[i])) {
				largest = left;
			}
			else {
				largest = i;
			}
			if (right <= fSizeOfHeap
					&& compareAGreaterThanB(fHwes[right], fHwes[largest])) {
				largest = right;
			}
			if (largest != i) {
				HeapWordElement el = fHwes[i];
				fHwes[i] = fHwes[largest];
				fHwes[largest] = el;
				heapify(largest);
			}
		}
	}

	/** This LinkedList contains the iterators over subindexes. */
	private LinkedList iterators = new LinkedList ();
	
	/** This LinkedList contains the heap elements which we have used. */
    private LinkedList freeList = new LinkedList ();

	/** Whether the iterator has a current word.  */
	private boolean bHasNext;

	/** The heap used to determine which word is next. */
	private MyHeap myHeap;

	/** The MyHeap element of last word. */
	private HeapWordElement he;

	/** The current word. */
	private byte[] currentWord = new byte[256];
	
	/** Copy of the file pointers and postings data of the current word. */
	private long objectFilePos;
	private long nextObjectFilePos;
	private long offsetFilePos;
	private long skipFilePos;
	private long numberOfSkipEntries;
	private long nObjects;
	private long nOccurrences;
	/**
	 * These are snapshots taken in nextWord, so they still describe the returned word after its
	 * reader has moved on.
	 */
	private String subIndexNumber;
	private SearchReader objectSearchReader;
	private SearchReader skipSearchReader;
	private SearchReader offsetSearchReader;

	/**
	 * Construct a word iterator for the particular index.
	 * 
	 * @param range The range of words
	 * @param index The index object to iterate over
	 * @param bAllWords Flag specifying if iterator is for AllWords iterator
	 */
	public PostingsWordIterator(UTF8StringRange range, IndexObject index, boolean bAllWords) {
		// Each reader holds at most one element in the heap at a time, and each subindex has at
		// most two readers (core and other).
		myHeap = new MyHeap(index.numberOfSubIndexes * 2);
		for (int i = 0; i < index.numberOfSubIndexes; i++) {
			 IndexIndexReader iicore = new IndexIndexReader( index.subIndexes[i].core, range);
			 iterators.add(iicore);
			 // The loop index becomes the element's index number used for tie-breaking. A reader
			 // with no words in range adds nothing.
			 addNextHeapElement(iicore, i);
			 
			 if (bAllWords) {
				 IndexIndexReader iiother = new IndexIndexReader( index.subIndexes[i].other, range);
				 iterators.add(iiother);
				 addNextHeapElement(iiother, i);
			 }
		}
	}

	/**
	 * Returns true if an element exists for this iterator.
	 */
	public boolean hasCurrentWord() {
		return bHasNext;
	}

	/**
	 * Increments to the next word in the iterator.
	 */
	public boolean nextWord () { 
		
		bHasNext = true;
		if (myHeap.size() != 0){
			he = myHeap.getAndRemoveNext();
			//Copy the file pointers.
			IndexIndexReader iir = he.iir;

			// Read these before addNextHeapElement below, because it advances iir and its getters
			// would then report the following word.
			objectFilePos = iir.getObjectFilePos();
			nextObjectFilePos = iir.getNextObjectFilePos();
			offsetFilePos = iir.getOffsetFilePos();
			skipFilePos = iir.getSkipFilePos();
			numberOfSkipEntries = iir.getNumberOfSkipEntries();
			
			//Copy nObjects and nOccurrences.
			nObjects = iir.getNObjects();
			nOccurrences = iir.getNOccurrences();
			subIndexNumber = iir.getSubIndexNumber();
			objectSearchReader = iir.getObjectSearchReader();
			skipSearchReader = iir.getSkipSearchReader();
			offsetSearchReader = iir.getOffsetSearchReader();
	
			//Copy the nextElement in this subindex into MyHeap
			addNextHeapElement(iir, he.indexNumber);

			//Copy the word from the heap element to currentWord.  
			UTF8String.nullTermCopy(currentWord, he.word);
			// Return he for reuse only after its word has been copied, since setValues overwrites
			// it.
			freeList.addFirst(he);
		return true;
		}
		else{
		bHasNext = false;
		return false;	
		}
	}

	/**
	 * Gets the current word.
	 */
	public byte[] getCurrentWord() {
		return currentWord;
	}

	/**
	 * This method gets the next element from a particular subindex.
	 */
	private void addNextHeapElement(IndexIndexReader iir, int indexNumber) {
		// An exhausted reader adds nothing, so the heap shrinks as subindexes run out.
		if (iir.nextWord()) {
			//Reuse a free heap element if one is available.
        	HeapWordElement el;
			// Reusing elements from freeList avoids allocating a new one for every word.
			if (freeList.size() > 0) {
				el = HeapWordElement.setValues((HeapWordElement)freeList.removeFirst(), iir.getCurrentWord(), iir, indexNumber);
			}
			else {
				el = new HeapWordElement(iir.getCurrentWord(), iir, indexNumber);
			}
			myHeap.add(el);
	    }
	}



	/**
	 * Call done on all iterators. 
	 */
	public void done() {

		// Each entry is cast to WordIterForContent, so every reader added to iterators must
		// implement it.
		Iterator it = iterators.iterator();
		while(it.hasNext())
		{
			((WordIterForContent)it.next()).done();
		}
	}

	/**
	 * A method to get the object file pointer. 
	 */
	public long getObjectFilePos(){
		return objectFilePos;
	}


	/**
	 * A method to get the offset file pointer. 
	 */
	public long getOffsetFilePos(){
		return offsetFilePos;
	}


	/**
	 * A method to get the skip file pointer. 
	 */
	public long getSkipFilePos(){
		return skipFilePos;
	}


	/**
	 * A method to get the number of skip entries. 
	 */
	public long getNumberOfSkipEntries(){
		return numberOfSkipEntries;
	}
	

	/**
	 * A method to get the next object file pointer. 
	 */
	public long getNextObjectFilePos() {
		return nextObjectFilePos;
	}
	
	/**
	 * Method to get the number of occurrences. 
	 */
	public long getNOccurrences(){
		return nOccurrences;
	}
	
	/**
	 * Method to get the number of Objects. 
	 */
	public long getNObjects(){
		return nObjects;
	}
	
	/**
	 * Method to get the subIndexNumber. 
	 */
	public String getSubIndexNumber(){
		return subIndexNumber;
	}
	

	/**
	 * A method to get the object SearchReader. 
	 */
	public SearchReader getObjectSearchReader(){
		return objectSearchReader;
	}


	/**
	 * A method to get the skip SearchReader. 
	 */
	public SearchReader getSkipSearchReader(){
		return skipSearchReader;
	}


	/**
	 * A method to get the offset SearchReader. 
	 */
	public SearchReader getOffsetSearchReader(){
		return offsetSearchReader;
	}

	public IndexIndexInfo getIndexIndexInfo() {
		return null;
	}
	

}
