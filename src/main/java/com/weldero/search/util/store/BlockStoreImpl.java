/*
 * Implements a growable pool of 128-byte slots as a tree. A Leaf owns one 16384-byte array and a
 * 128-bit free map. An Internal holds up to 128 children and splits an id into child number and
 * child-local id by dividing by fBlocksPerSub. Allocation uses the current child, then a child on
 * the chain of recycled ones, then a new child; once all 128 children are in use, a level is added
 * above. Root adds a WriteThreadAssertor check before allocate and recycleBlock.
 */
package com.weldero.search.util.store;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.WriteThreadAssertor;

class BlockStoreImpl
{
	private BlockStoreImpl()
	{
	}

	/**
	 * A set bit means the slot is free, and all 128 bits start set.
	 */
	protected static class FreeList
	{
		protected int		fNFree = 128;
		public static final int	fNBytes	= BlockStore.allocsPerBlock/8;
		protected byte		fFrees[] = new byte[fNBytes];
	
		protected FreeList()
		{
			int count;
			for(count=0; count<fNBytes; count++)
			{
				fFrees[count] = (byte)0xff;
			}
		}
		
		public int getNumberFree()
		{
			return fNFree;
		}
	
		public int getNextFree()
		{
			if (fNFree <= 0)
			{
				throw new SearchRuntimeException("Store : attempt to allocate from a completely allocated block");
			}
			int i = 0;
			int j = 0;
			int mask = 1;
			while(i < fNBytes && fFrees[i] == 0)
				i++;
			// Finds the lowest set bit: with fFrees[0]==0 and fFrees[1]==0b100, i is 1, j is 2 and
			// slot 10 is returned.
			while((fFrees[i] & mask) == 0)
			{
				mask <<= 1; 
				j++;
			}
			fFrees[i] ^= mask;
			--fNFree;
			return i*8+j;
		}
		
		public void recycle(int value)
		{
			int i = value / 8;
			int j = value % 8;
	
			if ((fFrees[i] & (1 << j))!= 0)	// already free !!!
			{
				throw new SearchRuntimeException("Store : attempt to recycle free block : "+value);
			}
			else
			{
				fFrees[i] |= 1 << j;
				fNFree++;
			}
		}
	};
	
	private static class Leaf implements BlockStore
	{
		protected byte[] fData = new byte[blockSize];
		protected FreeList fFrees = new FreeList();

		public int spaceUsed()
		{
			return (allocsPerBlock - fFrees.getNumberFree())*allocSize;
		}
		
		public int allocate()
		{
			int result = fFrees.getNextFree();
			// Only the first byte of the slot is set, to 0xff; the rest keeps whatever it last
			// held.
			fData[result*allocSize] =(byte)0xff;
			return result;
		}

		public byte[] getBaseArray(int blockNum)
		{
			return fData;
		}
		
		public int getBlockOffset(int blockNum)
		{
			return blockNum*allocSize;
		}
		
		public void recycleBlock(int blockNum)
		{
			fFrees.recycle(blockNum);
		}
		
		public boolean hasFree()
		{
			return fFrees.getNumberFree() > 0;
		}

	};

	private static class Internal implements BlockStore
	{
		protected BlockStore[]	fData;
		/**
		 * Linked chain of child numbers that have recycled slots, headed by fNextFree and ended by
		 * -1; child numbers fit in a byte since there are at most 128.
		 */
		protected byte[]	fFreeList;
		protected int		fNextFree; //or -1
		protected int		fCurrent;
		protected int		fNSubs;
		protected int		fBlocksPerSub;
	
		protected static BlockStore getSubblock(int nBlocks)
		{
			if (nBlocks == allocsPerBlock)
			{
				return new  Leaf();
			}
			else
			{
				return  new Internal(nBlocks);
			}
		}
	
		private void initialize(int nBlocks)
		{
			fData = new BlockStore[allocsPerBlock];
			fFreeList = new byte[allocsPerBlock];
			fNextFree = -1;
			fCurrent = 0;
			fNSubs = 1;
			// With nBlocks 16384, each child holds 128 slots, so the children are Leaf nodes.
			fBlocksPerSub = nBlocks / allocsPerBlock;
			fData[0] = getSubblock(fBlocksPerSub);
		}
	
		protected Internal()
		{
			initialize(blockSize);
		}
	
		protected Internal(int nBlocks)
		{
			initialize(nBlocks);
		}
	
		/**
		 * Takes the other node's arrays by reference; getNewFree then gives the original node
		 * fresh arrays, so the copy alone holds the old ones.
		 */
		protected Internal(Internal clone)
		{
			fData = clone.fData;
			fFreeList = clone.fFreeList;
			fNextFree = clone.fNextFree;
			fCurrent = clone.fCurrent;
			fNSubs = clone.fNSubs;
			fBlocksPerSub = clone.fBlocksPerSub;
		}
	
		public int spaceUsed()
		{
			int space = 0; //no need to account for fFreeList size
		
			int count;
			for(count=0; count<fNSubs; count++)
				space += fData[count].spaceUsed();
			
			return space;
		}

		private void getNewFree()
		{
			if (fNextFree != -1)	// Reuse from my free list
			{
				fCurrent = fNextFree;
				fNextFree = fFreeList[fNextFree];
			}
			else
			{
				if (fNSubs < allocsPerBlock)
				{
					fData[fNSubs] = getSubblock(fBlocksPerSub);
					fCurrent = fNSubs++;
				}
				else
				{
					// my current capacity has been exhausted! -- prepend a new level to the tree
					BlockStore newStore = new Internal(this);
					fData = new BlockStore[allocsPerBlock];
					fFreeList = new byte[allocsPerBlock];
	
					fData[0] = newStore;
					fCurrent = 1;
					// Old ids stay valid, because the old capacity, 128 times fBlocksPerSub,
					// equals the new fBlocksPerSub. With Leaf children, id 500 was child 3, slot
					// 116; now it maps to child 0, local 500, which resolves it as before.
					fBlocksPerSub *= allocsPerBlock;
					fNSubs = 2;
					fNextFree = -1;
					fData[fCurrent] = getSubblock(fBlocksPerSub);
				}
			}
		}

		public int allocate()
		{
			if (!fData[fCurrent].hasFree())
			{
				getNewFree();
			}
			// Example: fBlocksPerSub 128, fCurrent 2 and child-local slot 5 give id 261.
			int result = fBlocksPerSub * fCurrent + fData[fCurrent].allocate();
			return result;
		}
	
		private int getChildNumber(int blockNum)
		{
			return blockNum/fBlocksPerSub;
		}
	
		private int getChildBlock(int blockNum)
		{
			return blockNum % fBlocksPerSub;
		}

		public byte[] getBaseArray(int blockNum)
		{
			return fData[getChildNumber(blockNum)].getBaseArray(getChildBlock(blockNum));
		}
	
		/**
		 * Only the slot within its leaf matters: id 300 gives 38400 % 16384 = 5632, which is slot
		 * 44 times 128.
		 */
		public int getBlockOffset(int blockNum)
		{
			//need to calc offset from THIS block
			return (blockNum*allocSize)%blockSize;
		}

		public void recycleBlock(int blockNum)
		{
			int childNumber = getChildNumber(blockNum);
			int childOffset = getChildBlock(blockNum);
			fData[childNumber].recycleBlock(childOffset);
			// The current child is kept off the chain because allocate keeps using it while it has
			// room.
			if (childNumber != fCurrent) 
			{
				// put the child on our own free list unless it is already there
				int i;
				for(i = fNextFree; i >= 0 && i != childNumber; i=fFreeList[i]);
				if (i < 0)
				{
					fFreeList[childNumber] = (byte)fNextFree;
					fNextFree = childNumber;
				}
			}
		}

		public boolean hasFree()
		{
			return (fData[fCurrent].hasFree() || (fNextFree!=-1 && fFreeList[fNextFree]!= -1) || (fNSubs < allocsPerBlock));
		}
	};

	protected static class Root extends Internal
	{
		public int allocate()
		{
			WriteThreadAssertor.assertWriteAllowed();
			return super.allocate();
		}

		public void recycleBlock(int blockNum)
		{
			WriteThreadAssertor.assertWriteAllowed();
			super.recycleBlock(blockNum);
		}
	};
};
