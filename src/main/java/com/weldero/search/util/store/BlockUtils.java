/*
 * Helpers over BlockIterator: stepping through its bytes one at a time, finding where two byte
 * sequences first differ, and copying bytes into another iterator or a flat array. compareBytes
 * walks both inputs with BlockByteIterator. getBytes sizes its array from getSize and fills it
 * with copyBytes. The three BlockFactory implementations turn an iterator into a byte array, the
 * iterator itself, or a single-block iterator.
 */
package com.weldero.search.util.store;

import com.weldero.util.VarLengthInt;

public class BlockUtils
{
	public static class BlockByteIterator
	{
		BlockIterator		iter;	
		byte[]	block	= null;
		int		curr;
		int		max;
		
		public BlockByteIterator(BlockIterator iter)
		{
			this.iter = iter;
			
			if (iter.hasCurrent())
			{
				block = iter.block();
				// Starting one before the first byte lets the first nextByte land on offset, and
				// max works out to offset plus nBytes.
				curr = iter.offset() - 1;		// starts one before the first byte
				max = curr + iter.nBytes() + 1;
			}
					
		}
		
		private boolean nextBlock()
		{
			iter.next();
		
			if(!iter.hasCurrent())
				return false;
		
			block = iter.block();
			curr = iter.offset();
			max = curr + iter.nBytes();
		
			return true;
		}
		
		public boolean nextByte()
		{
			if(block == null)
				return false;
		
			curr++;
			if(curr >= max)
			{
				if(!nextBlock())
					return false;
				// A block with zero bytes leaves curr at max, so the call repeats to skip it.
				if(curr >= max)
					return nextByte();
		
			}
		
			return true;
		}
	}
	
	
	public static final int compareBytes(BlockIterator i1, BlockIterator i2) 
	{
		if ((i1==null) || (i2 == null))
		{
			return (i1 == null) && (i2 == null) ? -1 : 0;
		}
		else
		{
			// Returns the index of the first differing byte, or the length of the shorter input if
			// it is a prefix of the other, or -1 if they are equal: abc against abd gives 2, and
			// ab against abc gives 2.
			i1.reset();
			i2.reset();
			BlockByteIterator bIter1 = new BlockByteIterator(i1);
			BlockByteIterator bIter2 = new BlockByteIterator(i2);
			for(int index = 0;; index++)
			{
				boolean b1 = bIter1.nextByte();
				boolean b2 = bIter2.nextByte();
		
				if(!b1 && !b2)
					return -1;	// both iterators had the same bytes
				else if(!b1 || !b2)
					return index;	// one iterator was out of bytes
				else if(bIter1.block[bIter1.curr] != bIter2.block[bIter2.curr])
					return index;	// found a different byte
			}
		}
	}

	
	public static final void copyBytes(BlockIterator src, BlockIterator dest)
	{
		// Copies from both iterators' current positions, chunk by chunk, until src runs out.
		// dest.next() is never followed by a hasCurrent check, so dest must hold at least as many
		// bytes. Example: src chunks of 5 and 5 into dest chunks of 8 and 2 copy 5, then 3, then
		// the last 2.
		byte[] destBlock = dest.block();
		int destOffset = dest.offset();
		int destSize = dest.nBytes();
		byte[] srcBlock = src.block();
		int srcOffset = src.offset();
		int srcSize = src.nBytes();	// can't assume that its size is less than the corresponding dest field
		while(true)
		{
			if(srcSize<destSize)
			{
				System.arraycopy(srcBlock, srcOffset, destBlock, destOffset, srcSize);
				destSize -= srcSize;
				destOffset += srcSize;
				src.next();
				if(!src.hasCurrent())
					return;
				srcBlock = src.block();
				srcOffset = src.offset();
				srcSize = src.nBytes();
			}
			else if(srcSize>destSize)
			{
				System.arraycopy(srcBlock, srcOffset, destBlock, destOffset, destSize);
				srcSize -= destSize;
				srcOffset += destSize;
				dest.next();
				destBlock = dest.block();
				destOffset = dest.offset();
				destSize = dest.nBytes();
			}
			else
			{
				System.arraycopy(srcBlock, srcOffset, destBlock, destOffset, destSize);
				src.next();
				if(!src.hasCurrent())
					return;
				srcBlock = src.block();
				srcOffset = src.offset();
				srcSize = src.nBytes();
				dest.next();
				destBlock = dest.block();
				destOffset = dest.offset();
				destSize = dest.nBytes();
			}
		}
	}
	
	public static final int copyBytes(BlockIterator blocks, byte[] dest, int offset)
	{
		// Resets first and returns the offset just past the last byte written; dest must have room
		// for every byte.
		blocks.reset();
	
		while(blocks.hasCurrent())
		{
			int size = blocks.nBytes();
			System.arraycopy(blocks.block(), blocks.offset(), dest, offset, size);
			offset += size;
			blocks.next();
		}
	
		return offset;
	}
	
	public final static byte[] getBytes(BlockIterator blocks)
	{
		byte[]	data = new byte[blocks.getSize()];
		copyBytes(blocks, data, 0);
	
		return data;
	}
	
	public static final BlockIterator getVarIntBlock(int value)
	{
		int size = VarLengthInt.getEncodedSize(value);
		byte[] data = new byte[size];
		VarLengthInt.encode(value, data, 0);
		return new SingleBlockIterator(data, 0, size);
	}
	
	public static class ByteFactory
			implements BlockFactory
	{
		public Object create(BlockIterator block)
		{
			return getBytes(block);
		}
	};
	public final static ByteFactory byteFactory = new ByteFactory();
	
	public static class BlockIteratorFactory
			implements BlockFactory
	{
		public Object create(BlockIterator block)
		{
			return block;
		}
	};
	public final static BlockIteratorFactory blockIteratorFactory = new BlockIteratorFactory();
	
	public static class SingleBlockIteratorFactory
			implements BlockFactory
	{
		public Object create(BlockIterator block)
		{
			// An iterator that is already a SingleBlockIterator is returned as is, and any other
			// is flattened into one array.
			if (block instanceof SingleBlockIterator)
			{
				return block;
			}
			else
			{
				byte[] buffer = getBytes(block);
				return new SingleBlockIterator(buffer, 0, buffer.length);
			}
		}
	};
	public final static SingleBlockIteratorFactory singleBlockIteratorFactory = new SingleBlockIteratorFactory();
}
