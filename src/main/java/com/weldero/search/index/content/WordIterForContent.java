package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.SearchReader;
import com.weldero.search.util.WordIter;

/**
 *	Interface used by the PostingsWordIterator to get the file 
 * pointers.
 */

public interface WordIterForContent extends WordIter {



	/**
	 * This function returns the offset file pointer for the current word. 
	 */
	long getOffsetFilePos();

	/**
	 * This functions returns the skip file pointer for the current word.
	 */
	long getSkipFilePos();

	/**
	 * This functions returns the object file pointer for the current word.
	 */
	long getObjectFilePos();


	/**
	 * Functions returns the number of skip values.
	 */
	long getNumberOfSkipEntries();

	/**
	 * This function returns the next object file pointer.
	 */
	long getNextObjectFilePos();
    /**
     * This function gets the number of occurrences for the current word
     */
    long getNOccurrences();

	/**
	 * This function gets the number of objects for the current word
	 */
	long getNObjects();

	/**
	 * This function gets the number of the subindex.
	 */
	String getSubIndexNumber();

    /**
	 * This function gets the object searchreader.
	 */
	SearchReader getObjectSearchReader();


	/**
	 * This function gets the skip searchreader.
	 */
	SearchReader getSkipSearchReader();

	
}
