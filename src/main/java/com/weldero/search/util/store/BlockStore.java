/*
 * Contract for stores of fixed 128-byte slots, 128 per 16384-byte block, where an id resolves to a
 * base array plus offset.
 */
package com.weldero.search.util.store;

interface BlockStore 
{
	public final int blockSize		=		16*1024;
	public final int allocSize		=		128;
	public final int allocsPerBlock	=		128;

	public boolean hasFree();
	public int	allocate();
	public byte	[]getBaseArray(int blockNum);
	public int getBlockOffset(int blockNum);
	public void recycleBlock(int blockNum);
	public int spaceUsed();
}
