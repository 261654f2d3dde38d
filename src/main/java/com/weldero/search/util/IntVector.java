/*
 * Growable int arrays behind one abstract interface, adding stack-style push, pop and peek on top
 * of set and get. There are four concrete forms: Basic (one array that at least doubles), Block
 * (an array of fixed-size blocks), ByteSliced (one byte vector per byte of the value) and
 * BasicOrByteSliced, which moves from Basic to ByteSliced once an index of 512 or more is written.
 * In Basic and Block a read at or past size returns initValue instead of throwing, and slots freed
 * by shrinking are refilled with initValue, so they read as initValue again when the vector grows.
 */
package com.weldero.search.util;

import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.util.IntIterator;

public abstract class IntVector implements Profileable
{
    public void profile( ProfileType pType, Profile pProfile )
    {
        // The Class object is looked up once and cached in intVectorClass; classForName turns a
        // ClassNotFoundException into a NoClassDefFoundError.
        pProfile
                .setClassId( ( intVectorClass == null ) ? ( intVectorClass = IntVector
                        .classForName( "com.weldero.search.util.IntVector" ) )
                        .getName()
                        : intVectorClass.getName() );
        if( pType.isType( ProfileType.MEMORY ) )
            pProfile.set( "memoryAllocated", ProfileType.MEMORY, 2,
                    getSpace() );
    }

    public abstract int size();

    public abstract void setLength( int length );

    public abstract boolean set( int index, int item );

    /**
     * Reads and then writes, so on an empty Basic with initValue -1, incValue(10, 1) reads -1,
     * stores 0 and extends the size to 11.
     */
    public int incValue( int id, int diff )
    {
        int newValue = get( id ) + diff;
        set( id, newValue );
        return newValue;
    }

    public abstract int get( int index );

    public abstract long getSpace();

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public void clear()
    {
        setLength( 0 );
    }

    /**
     * Appending writes at size(), which extends the vector by one.
     */
    public void add( int item )
    {
        set( size(), item );
    }

    public void push( int[] array )
    {
        push( array, 0, array.length );
    }

    public void push( int[] array, int length )
    {
        push( array, 0, length );
    }

    public void push( int[] array, int offset, int length )
    {
        for( int i = offset, end = offset + length; i < end; i++ )
        {
            push( array[ i ] );
        }
    }

    public void push( int item )
    {
        set( size(), item );
    }

    public int peek()
    {
        if( size() <= 0 )
            throw new ArrayIndexOutOfBoundsException();
        return get( size() - 1 );
    }

    /**
     * The value is read before the length shrinks; in Basic and Block the freed slot is then reset
     * to initValue.
     */
    public int pop()
    {
        if( size() <= 0 )
            throw new ArrayIndexOutOfBoundsException();
        int size, result;
        result = get( ( size = size() ) - 1 );
        setLength( size - 1 );
        return result;
    }

    public IntIterator getIterator()
    {
        return new Iterator( this, size() );
    }

    static Class intVectorClass;

    static Class classForName( String pClass )
    {
        try
        {
            return Class.forName( pClass );
        }
        catch( ClassNotFoundException x )
        {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause( x );
            throw error;
        }
    }

    /**
     * initByteBuffer fills the half-open range [start, end) with initValue; getSpace counts 4
     * bytes for that field.
     */
    public static abstract class Initialized extends IntVector
    {
        protected int initValue;

        protected void initByteBuffer( int array[], int start, int end )
        {
            while( start < end )
                array[ start++ ] = initValue;
        }

        @Override
        public long getSpace()
        {
            return 4 /* initValue */;
        }
    }

    public static class Basic extends Initialized
    {
        protected int array[];
        protected int endOfArray;

        public Basic()
        {
            this( 0 );
        }

        public Basic( int initSize )
        {
            this( initSize, 0 );
        }

        /**
         * A non-positive initSize gives a capacity of 16; a zero initValue skips the fill because
         * new Java int arrays already hold zeros.
         */
        public Basic( int initSize, int initValue )
        {
            array = new int[ initSize > 0 ? initSize : 16 ];
            this.initValue = initValue;
            endOfArray = 0;
            if( initValue != 0 )
                initByteBuffer( 0, array.length );
        }

        protected void initByteBuffer( int start, int end )
        {
            super.initByteBuffer( array, start, end );
        }

        /**
         * Grows to at least double: with capacity 16, a request for 20 gives 32. Only the first
         * endOfArray values are copied, and the rest of the new array is filled with initValue.
         */
        protected void grow( int newMaxLength )
        {
            int newLength = Math.max( newMaxLength, array.length * 2 );
            int newArray[] = new int[ newLength ];
            System.arraycopy( array, 0, newArray, 0, endOfArray );
            array = newArray;
            initByteBuffer( endOfArray, array.length );
        }

        @Override
        public int size()
        {
            return endOfArray;
        }

        /**
         * Growing within capacity exposes slots already holding initValue; shrinking refills
         * [length, old end) so those slots read as initValue if the vector grows again.
         */
        @Override
        public void setLength( int length )
        {
            if( length > endOfArray )
            {
                if( length > array.length )
                    grow( length );
            }
            else
                initByteBuffer( length, endOfArray );
            endOfArray = length;
        }

        @Override
        public boolean set( int index, int item )
        {
            if( index < 0 )
                return false;
            if( index >= array.length )
                grow( index + 1 );
            array[ index ] = item;
            if( index >= endOfArray )
                endOfArray = index + 1;
            return true;
        }

        @Override
        public int get( int index )
        {
            if( index < 0 )
                throw new ArrayIndexOutOfBoundsException();
            if( index >= endOfArray )
                return initValue;
            return array[ index ];
        }

        @Override
        public long getSpace()
        {
            return super.getSpace() + array.length * 4 /* size of int */+ 4 /* endOfArray */;
        }
    }

    public static class Block extends Initialized
    {
        protected int array[][];
        protected int endOfArray;
        protected int blockSizeExp;
        protected int blockSize;
        protected int blockMask;
        protected int space;

        public Block()
        {
            this( 0 );
        }

        public Block( int initSize )
        {
            this( initSize, 0 );
        }

        public Block( int initSize, int initValue )
        {
            this( initSize, initValue, 0 );
        }

        /**
         * The block size defaults to 2^10 = 1024 ints, and the block count rounds up: initSize
         * 2500 gives 3 blocks and space 3072, each block filled with initValue.
         */
        public Block( int initSize, int initValue, int blockSizeExpIn )
        {
            array = null;
            endOfArray = 0;
            this.initValue = initValue;
            blockSizeExp = blockSizeExpIn > 0 ? blockSizeExpIn : 10;
            blockSize = 1 << blockSizeExp;
            blockMask = blockSize - 1;
            int nBlocks = ( initSize + blockSize - 1 ) / blockSize;
            if( nBlocks < 0 )
                nBlocks = 0;
            space = nBlocks << blockSizeExp;
            array = new int[ nBlocks ][];
            for( int i = 0; i < nBlocks; i++ )
            {
                array[ i ] = new int[ blockSize ];
                initByteBuffer( array[ i ], 0, blockSize );
            }

        }

        /**
         * Fills [start, end) across block boundaries. With blockSizeExp 10, start 1000 and end
         * 2100, it fills slots 1000 to 1023 of block 0, all of block 1, and slots 0 to 51 of block
         * 2 (endOffset 2100 - 2048 = 52).
         */
        protected void initArray( int start, int end )
        {
            if( start >= end || start < 0 )
                return;
            int startBlock = start >> blockSizeExp;
            int endBlock = ( end - 1 ) >> blockSizeExp;
            int startOffset = start - ( startBlock << blockSizeExp );
            int endOffset = end - ( endBlock << blockSizeExp );
            if( startBlock == endBlock )
                initByteBuffer( array[ startBlock ], startOffset, endOffset );
            else
            {
                initByteBuffer( array[ startBlock ], startOffset, blockSize );
                for( startBlock++; startBlock < endBlock; startBlock++ )
                    initByteBuffer( array[ startBlock ], 0, blockSize );

                initByteBuffer( array[ endBlock ], 0, endOffset );
            }
        }

        protected void grow( int newMaxLength )
        {
            int oldLength = array.length;
            // Index i lives in block i >> blockSizeExp, so (newMaxLength >> blockSizeExp) + 1
            // blocks cover it; e.g. 3073 with exponent 10 needs 4 blocks.
            int nBlocks = ( newMaxLength >> blockSizeExp ) + 1;
            // The 10% minimum is truncated to an int, so below 10 blocks it adds nothing and the
            // first term alone decides the count.
            nBlocks = Math.max( nBlocks, (int) ( oldLength * 1.1 ) );
            int newArray[][] = new int[ nBlocks ][];
            System.arraycopy( array, 0, newArray, 0, oldLength );
            array = newArray;
            for( int i = oldLength; i < nBlocks; i++ )
            {
                array[ i ] = new int[ blockSize ];
                initByteBuffer( array[ i ], 0, blockSize );
            }

            space = nBlocks << blockSizeExp;
        }

        @Override
        public int size()
        {
            return endOfArray;
        }

        @Override
        public void setLength( int length )
        {
            if( length > endOfArray )
            {
                if( length > space )
                    grow( length );
            }
            else
            {
                // Keeps (length >> blockSizeExp) + 1 blocks and drops the rest. Setting endOfArray
                // to the new capacity first makes initArray clear from length to the end of the
                // last kept block: length 1500 with exponent 10 keeps 2 blocks, sets space to 2048
                // and refills 1500 to 2047.
                int nBlocks = ( length >> blockSizeExp ) + 1;
                if( nBlocks < array.length )
                {
                    int newArray[][] = new int[ nBlocks ][];
                    System.arraycopy( array, 0, newArray, 0, nBlocks );
                    array = newArray;
                    endOfArray = space = nBlocks << blockSizeExp;
                }
                initArray( length, endOfArray );
            }
            endOfArray = length;
        }

        @Override
        public boolean set( int index, int item )
        {
            if( index < 0 )
                return false;
            // Grows when index + 1 reaches space, so one spare slot always remains. The index
            // splits into block index >> blockSizeExp and offset index & blockMask; 1030 goes to
            // block 1, offset 6.
            if( index + 1 >= space )
                grow( index + 1 );
            array[ index >> blockSizeExp ][ index & blockMask ] = item;
            if( index >= endOfArray )
                endOfArray = index + 1;
            return true;
        }

        @Override
        public int get( int index )
        {
            if( index < 0 )
                throw new ArrayIndexOutOfBoundsException();
            if( index >= endOfArray )
                return initValue;
            else
                return array[ index >> blockSizeExp ][ index & blockMask ];
        }

        @Override
        public long getSpace()
        {
            // Counts the full capacity of every allocated block, not just the used length.
            return super.getSpace() + 20 /* endOfArray, blocksize, etc. */
            + array.length * blockSize * 4 /* size of int */;
        }
    }

    /**
     * Stores item + shiftValue as four bytes, least significant first, with bv[i] holding byte i.
     * Vectors for higher bytes are created only when a value needs them: with shiftValue 0, set(0,
     * 300) puts 0x2C in bv[0] and 0x01 in a new bv[1], then returns at i = 2 because the remaining
     * item is 0 and bv[2] does not exist yet.
     */
    public static class ByteSliced extends IntVector
    {
        protected ByteVector bv[];
        protected int blockSizeExp;
        protected int shiftValue;

        public ByteSliced()
        {
            this( 0 );
        }

        public ByteSliced( int shiftValue )
        {
            this( shiftValue, 0 );
        }

        public ByteSliced( int shiftValue, int blockSizeExp )
        {
            this.blockSizeExp = blockSizeExp;
            this.shiftValue = shiftValue;
            // one byte vector per byte of an int
            bv = new ByteVector[4];
            for( int i = 0; i < 4; i++ )
                bv[ i ] = null;
        }

        @Override
        public int size()
        {
            // bv[0] is created by the first set, so it alone gives the size.
            return bv[ 0 ] == null ? 0 : bv[ 0 ].size();
        }

        @Override
        public void setLength( int length )
        {
            // The loop stops at the first null vector, since vectors are only ever created in
            // order.
            for( int i = 0; i < 4 && bv[ i ] != null; i++ )
                bv[ i ].setLength( length );
        }

        @Override
        public boolean set( int index, int item )
        {
            item += shiftValue;
            for( int i = 0; i < 4; i++ )
            {
                if( bv[ i ] == null )
                {
                    if( item == 0 && i > 0 )
                        return true;
                    bv[ i ] = new ByteVector.Block( 0, (byte) 0, blockSizeExp );
                }
                if( !bv[ i ].set( index, (byte) ( item & 0xff ) ) )
                    return false;
                // The unsigned shift lets a negative value reach zero; -1 becomes 0xFFFFFFFF and
                // fills all four vectors.
                item >>>= 8;
            }

            return true;
        }

        @Override
        public int get( int index )
        {
            int result = 0;
            // ORs the bytes back into place and then removes the shift: 0x2C | 0x01 << 8 gives
            // 300.
            for( int i = 0; i < 4 && bv[ i ] != null; i++ )
                result |= ( bv[ i ].get( index ) & 0xff ) << i * 8;

            result -= shiftValue;
            return result;
        }

        @Override
        public long getSpace()
        {
            long space = 0;
            for( int i = 0; i < 4 && bv[ i ] != null; i++ )
                space += bv[ i ].getSpace();

            return space;
        }
    }

    public static class BasicOrByteSliced extends IntVector
    {
        IntVector fBase;
        boolean fSwitched;

        final static int sSwitchSize = 512;

        public BasicOrByteSliced()
        {
            this( 16 );
        }

        /**
         * An initSize of 512 or more starts directly as ByteSliced.
         */
        public BasicOrByteSliced( int initSize )
        {
            if( initSize < sSwitchSize )
            {
                fBase = new IntVector.Basic( );
                fSwitched = false;
            }
            else
            {
                fBase = new IntVector.ByteSliced( );
                fSwitched = true;
            }
        }

        @Override
        public void setLength( int length )
        {
            fBase.setLength( length );
        }

        @Override
        public boolean set( int index, int item )
        {
            // The first write at index 512 or above copies the first size() values into a new
            // ByteSliced, marks the switch, and re-enters set, which then takes the plain delegate
            // path.
            if( !fSwitched && index >= sSwitchSize )
            {
                IntVector temp = new IntVector.ByteSliced( );
                for( int i = 0, size = size(); i < size; i++ )
                    temp.set( i, fBase.get( i ) );
                fBase = temp;
                fSwitched = true;
                return set( index, item );
            }
            return fBase.set( index, item );
        }

        @Override
        public int get( int index )
        {
            return fBase.get( index );
        }

        @Override
        public long getSpace()
        {
            return fBase.getSpace();
        }

        @Override
        public int size()
        {
            return fBase.size();
        }
    }

    /**
     * The entry count is fixed when the iterator is created, so entries appended afterwards are
     * not visited.
     */
    protected class Iterator implements IntIterator
    {
        private int pos;
        private int nEntries;
        private IntVector data;

        Iterator( IntVector data, int nEntries )
        {
            this.data = data;
            this.nEntries = nEntries;
            pos = 0;
        }

        public boolean hasNext()
        {
            return pos < nEntries;
        }

        public int next()
        {
            return data.get( pos++ );
        }
    }
}
