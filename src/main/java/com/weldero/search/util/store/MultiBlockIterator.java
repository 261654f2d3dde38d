/*
 * Presents several BlockIterators as one sequence, with fI indexing the sub-iterator being read.
 * hasCurrent and next skip sub-iterators that have no data. nBytes, offset and block delegate to
 * the one at fI, so they need hasCurrent to be true.
 */
package com.weldero.search.util.store;

public class MultiBlockIterator
		implements BlockIterator
{
	private BlockIterator[]	fIterators;
	private int		nAllocated;
	private int		nUsed;
	private int		fI	= 0;
	private int size = -1;

	public MultiBlockIterator(BlockIterator[] inputs)
	{
		// The caller's array is used directly, not copied.
		fIterators = inputs;
		nAllocated = inputs.length;
		nUsed = nAllocated;
	}

	public MultiBlockIterator(int nBlocks)
	{
		nAllocated = nBlocks;
		nUsed = 0;
		fIterators = new BlockIterator[nBlocks];
	}
	
	public void appendSub(BlockIterator sub)
	{
		if (nUsed >= nAllocated)
		{
			// Capacity doubles when full, for example from 4 to 8.
			nAllocated = 2 * nAllocated;
			BlockIterator[] newBlocks = new BlockIterator[nAllocated];
			System.arraycopy(fIterators, 0, newBlocks, 0, nUsed);
			fIterators = newBlocks;
		}
		fIterators[nUsed++] = sub;
	}
	public int getSize()
	{
		// Summed from the sub-iterators on the first call and cached afterwards.
		if (size == -1)
		{
			size = 0;
			for (int i = 0; i < nUsed; i++)
			{
				size += fIterators[i].getSize();
			}
		}
		return size;
	}

	public boolean hasCurrent()
	{
		while (fI < nUsed)
		{
			if (fIterators[fI].hasCurrent())
			{
				return true;
			}
			fI++;
		}
		return false;
	}

	public void next()
	{
		fIterators[fI].next();
		if (!fIterators[fI].hasCurrent())
		{
			fI++;
			while ((fI<nUsed) && !fIterators[fI].hasCurrent())
				fI++;
		}		
	}
	
	public int nBytes()
	{
		return fIterators[fI].nBytes();
	}

	public int offset()
	{
		return fIterators[fI].offset();
	}

	public byte[] block()
	{
		return fIterators[fI].block();
	}

	public void reset()
	{
		for (int i=0; i<nUsed; i++)
			fIterators[i].reset();
		fI = 0;
	}
}
