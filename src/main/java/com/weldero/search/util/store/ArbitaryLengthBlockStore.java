/*
 * Hands out integer ids for byte arrays of any requested length, each id indexing its own array in
 * fBlocks. fFreeList also serves as a linked chain of unused ids starting at fNextFree. allocate
 * sets an id's entry to -1 while the id is in use, and grow and recycleBlock check that entry
 * before acting. When the chain runs out, both arrays are enlarged together and the new ids are
 * linked onto it. Callers read data through getBaseArray plus getBlockOffset, which is always 0
 * here because each id has its own array.
 */
package com.weldero.search.util.store;

import com.weldero.search.exceptions.SearchRuntimeException;

public class ArbitaryLengthBlockStore
{
	private static final int sInitialBlockCount = 128;
	private static final int sExpGrowthLimit = 16*1024;

	protected ArbitaryLengthBlockStore()
	{	
		// Ids 0 to 126 each link to the next and 127 ends the chain with -1, so the first allocate
		// returns 0.
		fBlocks = new byte[sInitialBlockCount][];
		fFreeList = new int[sInitialBlockCount];
		int count;
		for(count=0; count<(sInitialBlockCount-1); count++)
			fFreeList[count] = count+1;
		fFreeList[sInitialBlockCount-1] = -1;
		fNextFree = 0;
	}	
	
	private byte[][] fBlocks;
	private int[] fFreeList;
	private int fNextFree;

	//This should allocate a block which is size bytes and make sure
	//it is zeroed out.  This CAN end up using id 0.
	public int allocate(int size)
	{
		if(fNextFree == -1) //grow arrays
		{
			int oldSize = fBlocks.length;
			// Doubles up to and including 16384 slots, then adds 16384 each time: 16384 becomes
			// 32768, then 49152.
			int newSize = oldSize>sExpGrowthLimit ?
							oldSize+sExpGrowthLimit :
							oldSize*2;
			byte[][] tempBlocks = new byte[newSize][];
			System.arraycopy(fBlocks, 0, tempBlocks, 0, oldSize);
			fBlocks = tempBlocks;
			
			int[] tempFreeList = new int[newSize];
			System.arraycopy(fFreeList, 0, tempFreeList, 0, oldSize);
			fFreeList = tempFreeList;
			
			int count;
			for(count=oldSize; count<(newSize-1); count++)
				fFreeList[count] = count+1;
			fFreeList[newSize-1] = -1;
			fNextFree = oldSize;
		}
			
		int id = fNextFree;
		fNextFree = fFreeList[fNextFree];
		fFreeList[id] = -1;
		// Java zero-fills a new array, which gives the zeroed block promised above; a recycled id
		// gets a fresh array rather than its old one.
		fBlocks[id] = new byte[size];
		
		return id;
	}
	
	public void grow(int blockNum, int size)
	{
		if(fFreeList[blockNum] != -1)
			throw new SearchRuntimeException("Store : attempt to resize a free block : "+blockNum);
		if(size <= fBlocks[blockNum].length)
			throw new SearchRuntimeException("Store : attempt to shrink a block : "+blockNum);
		byte[] resizedBlock = new byte[size];
		System.arraycopy(fBlocks[blockNum], 0, resizedBlock, 0, fBlocks[blockNum].length);
		fBlocks[blockNum] = resizedBlock;
	}
	
	public byte[] getBaseArray(int blockNum)
	{
		return fBlocks[blockNum];
	}
	
	public int getBlockOffset(int blockNum)
	{
		return 0;
	}
	
	public void recycleBlock(int blockNum)
	{
		if(fFreeList[blockNum] != -1)
			throw new SearchRuntimeException("Store : attempt to recycle free block : "+blockNum);
		fFreeList[blockNum] = fNextFree;
		fBlocks[blockNum] = null;
		fNextFree = blockNum;
	}
	
	public int spaceUsed()
	{
		int space = 0;
		
		for(int count=0; count<fBlocks.length; count++)
			if(fBlocks[count] != null)
				space += fBlocks[count].length;
		
		return space;
	}
}
