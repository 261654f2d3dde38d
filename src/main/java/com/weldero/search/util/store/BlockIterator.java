package com.weldero.search.util.store;

/**
 * A value may span several byte arrays. Each step exposes one range (block, offset, nBytes), and
 * reset rewinds to the first range.
 */
public interface BlockIterator
{
	/**
	 * Return the total size of all the blocks in this BlockIterator
	 */
	public int getSize();
	
	/** 
	 * Return true if the iterator is currently pointing to valid data
	 */
	public boolean hasCurrent();

	/**
	 * Advance the iterator to the next block of data
	 */
	public void next();

	/**
	 * Return the number of valid bytes in the current block.
	 */
	public int nBytes();

	/**
	 * Return the offset into the current block at which to start reading.
	 */
	public int offset();

	/**
	 * Return a reference to the array containing the data for the current
	 * block.
	 */
	public byte[] block();

	/**
	 * Reset the iterator back to its first block.
	 */
	public void reset();
}
