/*
 * Keeps a set of distinct ints, giving each value an integer id that is its slot in the values
 * vector, so get(id) maps an id back to its value. Buckets are chains of ids: the chain for a
 * bucket starts at hashTab's entry for it, follows links and ends at -1. add returns the existing
 * id for a value already present, or a new slot from addNewIndex.
 */
package com.weldero.search.util;

import com.weldero.util.Reference;

public class IntHashSet extends BaseHashSet
{
    protected IntVector values;
    
    /**
     * Walks a chain from index i, comparing stored values, and returns the matching index or -1;
     * last is left holding the index visited just before the match, or -1 when the match is the
     * chain head, which remove hands on to removeIndex.
     */
    protected int scanBucket( int v, Reference.Int last, int i )
    {
        while( i != -1 )
        {
            if( values.get( i ) == v )
                return i;
            last.value = i;
            i = links.get( i );
        }
        return -1;
    }

    /**
     * Identity hash, masked by getBucket: with hashMask 127, the values 5 and 133 both land in
     * bucket 5.
     */
    protected int hash( int v )
    {
        return v;
    }

    protected int getBucket( int v )
    {
        return hash( v ) & hashMask;
    }

    protected int getBucketFromIndex( int index )
    {
        return getBucket( values.get( index ) );
    }

    public IntHashSet()
    {
        this( 128, false );
    }
    
    public IntHashSet( int size )
    {
        this( size, false );
    }

    public IntHashSet( int size, boolean reuseIDs )
    {
        this( size, reuseIDs, -1 );
    }

    /**
     * By default the values live in a Block vector whose unset slots read as -1.
     */
    public IntHashSet( int size, boolean reuseIDs, int initValue )
    {
        this( size, reuseIDs, new IntVector.Block( size, initValue ) );
    }

    public IntHashSet( int size, boolean reuseIDs, IntVector values )
    {
        super( size, reuseIDs );
        this.values = values;
    }

    public void reset()
    {
        super.reset();
        values.clear();
    }

    /**
     * Rebuilds the buckets around an existing values vector: every index not marked in
     * notUsedIndexes is linked back into the bucket of its current value, in index order.
     */
    public void reset( int sizeOfValues, boolean reuseIDs, IntVector values,
                       BitVector notUsedIndexes )
    {
        this.values = values;
        values.setLength( sizeOfValues );
        super.reset( sizeOfValues, reuseIDs, notUsedIndexes );
        for( int i = 0; i < sizeOfValues; i++ )
        {
            if( !notUsedIndexes.get( i ) )
                super.addToBucket( getBucket( values.get( i ) ), i );
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        int maxIndex = values.size();
        // Lists every slot below values.size(), in id order, each followed by a comma.
        for( int i = 0; i < maxIndex; i++ )
            buffer.append( get( i ) ).append( ',' );
        return buffer.toString();
    }

    public IntVector getValues()
    {
        return values;
    }

    public int sizeOfValues()
    {
        return values.size();
    }
    
    public int get( int id )
    {
        return values.get( id );
    }

    public int getIndex( int v )
    {
        Reference.Int last = new Reference.Int( -1 );
        return scanBucket( v, last, hashTab.get( getBucket( v ) ) );
    }
    
    public boolean contains( int v )
    {
        return getIndex( v ) != -1;
    }

    public int add( int v )
    {
        // checkResize runs before the bucket is computed, so the bucket comes from the mask in
        // force after any resize.
        checkResize();
        int bucket = getBucket( v ), i;
        i = hashTab.get( bucket );
        Reference.Int last = new Reference.Int( -1 );
        int id = scanBucket( v, last, i );
        if( id != -1 )
            return id;
        int insertPoint = addNewIndex( bucket );
        values.set( insertPoint, v );
        return insertPoint;
    }

    public void remove( int v )
    {
        int bucket = getBucket( v ), i;
        i = hashTab.get( bucket );
        Reference.Int last = new Reference.Int( -1 );
        int id = scanBucket( v, last, i );
        removeIndex( id, last.value, bucket );
    }

    public long getSpace()
    {
        return super.getSpace() + values.getSpace();
    }
}
