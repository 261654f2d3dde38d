package com.weldero.search.util;

import java.util.Arrays;

/** This class maps an array of IDs to byte values. */
public abstract class ByteVector
{
  //--- query
  /** @returns the size of the idarray. */
  public int size()
    { return endOfArray; }
  /** @returns true if the array is empty. */
  public boolean isEmpty()
    { return endOfArray == 0; }
  /** Returns the value at index. */
  public abstract byte get(int index);
  /** @returns the approximate amount of space used by this vector. */
  public abstract long getSpace();

  //--- modifiers
  protected int endOfArray = 0;
  /**
   * The value that unset, deleted and cleared positions read as.
   */
  protected byte initValue;
  /** Clears the array. */
  public void clear()
    { setLength(0); }
  /** Sets the value at index to x.
      Grows the array if necessary. */
  public abstract boolean set(int index, byte x);
  /** Sets the value at index to the initial value.
      Does not change the length. */
  public void delete(int index)
    { set(index, initValue); }
  /** Sets the value at the end of the active region.
      Grows the array if necessary. */
  public void add(byte x)
    { set(endOfArray, x); }
  /** Sets the value at the end of the active region. */
  public void push(byte x)
    { set(endOfArray, x); }
  /** Sets the values of buf at the end of this array. */
  public void push(byte[] buf)
    { push(buf, 0, buf.length); }
  /** Sets the values of buf at the end of this array.
      @param length The number of bytes in buf to copy. */
  public void push(byte[] buf, int length)
    { push(buf, 0, length); }
  /** Sets the values of buf at the end of this array.
      @param offset The first index in buf to copy
      @param length The number of bytes in buf to copy. */
  public void push(byte[] buf, int offset, int length)
    {
      // Pushes one byte at a time, so each push may grow the vector. A length of 0 pushes nothing.
      int end = offset + length;
      for (int i = offset; i < end; ++i)
	push(buf[i]);
    }
  /** @returns the value at the end of the active region. */
  public byte peek()
    { return get(endOfArray-1); }
  /** Removes and returns the value at the end of the active region. */
  public byte pop()
    {
      // An empty vector throws here rather than returning initValue.
      if (endOfArray == 0)
	throw new ArrayIndexOutOfBoundsException();
      return get(--endOfArray);
    }
  /** Sets the length of this vector to n. Changes the allocated size. */
  public abstract void setLength(int n);

  //--- initialization
  protected void initByteBuffer(byte[] array, int start, int end)
    { Arrays.fill(array, start, end, initValue); }

  /**
   * Uses one contiguous array and grows by copying.
   */
  public static class Basic extends ByteVector
    {
      protected byte[] array = null;
      /** Constructor. The initial array size is 0. */
      public Basic()
	{
	  this(0);
	}
      /** Constructor. The initial array size=initSize. Bytes are initialized to 0. */
      public Basic(int initSize)
	{
	  this(initSize, (byte)0);
	}
      /** Constructor. The initial array size=initSize. Bytes are initialized to
	  initValue. */
      public Basic(int initSize, byte initValue)
	{
	  // A non-positive size still allocates 16 bytes.
	  array = new byte[initSize > 0 ? initSize : 16];
	  this.initValue = initValue;
	  initByteBuffer(0, array.length);
	}
      /** Sets the values of array[i] to initValue for
	  i between start inclusive to end exclusive. */
      protected void initByteBuffer(int start, int end)
	{ initByteBuffer(array, start, end); }
      protected void grow(int newMaxLength)
	{
	  // at least double the size of the old array
	  int newLength = Math.max(newMaxLength, array.length * 2);
	  // For example, a length of 16 that needs 20 grows to 32, and one that needs 40 grows to 40.
	  // Only [0, endOfArray) is copied.
	  byte[] newArray = new byte[newLength];
	  System.arraycopy(array, 0, newArray, 0, endOfArray);
	  array = newArray;
	  // Fills the new tail so that positions past the old end read as initValue once they are
	  // exposed.
	  initByteBuffer(endOfArray, array.length);
	}
      /** Sets the length of this vector to n. Changes the allocated size. */
      public void setLength(int n)
	{
	  if (n > endOfArray)
	    {
	      if (n > array.length)
		grow(n);
	    }
	  else // n <= endOfArray
	    {
	      // Shrinking resets the dropped range to initValue, so a later setLength or set beyond n
	      // exposes initValue rather than old data.
	      initByteBuffer(n, endOfArray);
	    }
	  endOfArray = n;
	}
      public boolean set(int index, byte x)
	{
	  if (index < 0) return false;
	  if (index >= array.length)
	    grow(index+1);
	  array[index] = x;
	  // Writing past the end extends the length. Positions between the old end and index keep
	  // initValue.
	  if (index >= endOfArray) endOfArray = index+1;
	  return true;
	}
      public byte get(int index)
	{
	  if (index < 0)
	    throw new ArrayIndexOutOfBoundsException();
	  // Reads past the length return initValue, even beyond the allocated array.
	  if (index >= endOfArray)
	    return initValue;
	  return array[index];
	}
      public long getSpace()
	{ return array.length; }
    }

  /**
   * Splits storage into blocks of 2^blockSizeExp bytes, so growing copies only the block
   * references, not the data.
   */
  public static class Block extends ByteVector
    {
      /** Vector of byte arrays. */
      protected byte[][] array = (byte[][])null;
      protected int space; // the allocated space for this vector (not active region)
      protected int blockSizeExp; // the block size exponent
      protected int blockSize; // the block size
      protected int blockMask; // the block mask
      /** Constructor. The initial array size is 0. */
      public Block()
	{ this(0); }
      /** Constructor. */
      public Block(int initSize)
	{ this(initSize, (byte)0); }
      /** Constructor. */
      public Block(int initSize, byte initValue)
	{ this(initSize, initValue, 0); }
      /** Constructor. */
      public Block(int initSize, byte initValue, int blockSizeExpIn)
	{
	  this.initValue = initValue;
	  // A non-positive exponent defaults to 10, which gives 1024-byte blocks.
	  blockSizeExp = (blockSizeExpIn > 0 ? blockSizeExpIn : 10);
	  blockSize = 1 << blockSizeExp;
	  blockMask = blockSize - 1;

	  // initial growth policy
	  int nBlocks = (initSize + blockSize - 1) / blockSize;
	  // Rounds up to whole blocks. A negative initSize such as -3000 gives -1 from the truncating
	  // division, which is clamped to 0.
	  if (nBlocks < 0) nBlocks = 0;
	  space = nBlocks * blockSize;
	  array = new byte[nBlocks][];
	  for (int i = 0; i < nBlocks; ++i)
	    {
	      array[i] = new byte[blockSize];
	      initByteBuffer(array[i], 0, blockSize);
	    }
	}
      protected void initArray(int start, int end)
	{
	  if (start >= end || start < 0) return;
	  // For example, with exponent 10, start 1000 and end 2100 span blocks 0 to 2, from offset
	  // 1000 in block 0 to end offset 52 in block 2.
	  int startBlock = start >> blockSizeExp;
	  int endBlock = (end-1) >> blockSizeExp;
	  int startIndex = start & blockMask;
	  int endIndex = ((end-1) & blockMask)+1;
	  if (startBlock == endBlock)
	    {
	      initByteBuffer(array[startBlock], startIndex, endIndex);
	    }
	  else
	    {
	      initByteBuffer(array[startBlock], startIndex, blockSize);
	      for (++startBlock; startBlock < endBlock; ++startBlock)
		initByteBuffer(array[startBlock], 0, blockSize);
	      initByteBuffer(array[endBlock], 0, endIndex);
	    }
	}
      protected void grow(int newMaxLength)
	{
	  int oldLength = array.length;
	  // determine how many blocks this needs
	  int nBlocks = (newMaxLength >> blockSizeExp) + 1;
	  // For example, with exponent 10, newMaxLength 5000 needs 5 blocks, and 20 existing blocks
	  // grow to 22 (10% growth).
	  nBlocks = Math.max(nBlocks, (int)(oldLength * 1.1));
	  byte[][] newArray = new byte[nBlocks][];
	  System.arraycopy(array, 0, newArray, 0, oldLength);
	  array = newArray;
	  for (int i = oldLength; i < nBlocks; ++i)
	    {
	      array[i] = new byte[blockSize];
	      initByteBuffer(array[i], 0, blockSize);
	    }
	  space = nBlocks * blockSize;
	}
      /** Sets the length of this vector to n. Changes the allocated size. */
      public void setLength(int n)
	{
	  if (n > endOfArray)
	    {
	      if (n > space)
		grow(n);
	    }
	  else
	    {
	      // free blocks after the last block
	      int nBlocks = (n >> blockSizeExp) + 1;
	      // Keeps (n >> blockSizeExp) + 1 blocks, so n 2048 with exponent 10 keeps 3. endOfArray
	      // becomes the new space so that initArray resets the tail of the last kept block.
	      if (nBlocks < array.length)
		{
		  byte[][] newArray = new byte[nBlocks][];
		  System.arraycopy(array, 0, newArray, 0, nBlocks);
		  array = newArray;
		  space = nBlocks * blockSize;
		  endOfArray = space;
		}
	      initArray(n, endOfArray);
	    }
	  endOfArray = n;
	}
      public boolean set(int index, byte x)
	{
	  if (index < 0) return false;
	  // Grows once index reaches the last allocated position, not only when it passes it.
	  if (index+1 >= space)
	    grow(index+1);
	  // The high bits select the block and the low bits the offset. Index 2050 with exponent 10 is
	  // block 2, offset 2.
	  array[index >> blockSizeExp][index & blockMask] = x;
	  if (index >= endOfArray)
	    endOfArray = index+1;
	  return true;
	}
      public byte get(int index)
	{
	  if (index < 0)
	    throw new ArrayIndexOutOfBoundsException();
	  if (index >= endOfArray)
	    return initValue;
	  return array[index >> blockSizeExp][index & blockMask];
	}
      /**
       * Counts the allocated blocks plus a fixed 16.
       */
      public long getSpace()
	{ return array.length * blockSize + 16; }
    }
}
