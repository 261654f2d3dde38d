/*
 * Stores the non-word token ids of a token block as a packed stream of 4-bit nibbles, with runs of
 * the same id folded into a repeat count, and decodes that stream again through Iterator. Tokens
 * are added one at a time via addToken, or the stream is read back from a serialized block.
 * getBlockIterator exposes the used bytes for storage, and SurfaceIterator turns ids back into
 * strings through the dictionary.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.util.Dictionary;
import com.weldero.util.IntIterator;
import com.weldero.util.StringIterator;

/** Contains the non-word tokens of a tokenblock */
public class NonWordPartition implements Partition
{

    private Dictionary fDict;
    
    /**
     * Nibbles written so far. Nibble n sits in byte n/2, in the low half when n is even and the
     * high half when n is odd.
     */
    private int fNNibbles;
    private byte[] fData;
    
    /** Last token inserted in the partition */
    private int fLastID;
    
    /** Nibble offset into fData of the beginning of current run */
    private int fRunStart;

    /** 1+ count of the run */
    private int fCount;    

    protected NonWordPartition( int maxChars, Dictionary dict )
    {
        fDict = dict;
        // -1 marks that no token has been added yet.
        fLastID = -1;
        fData = new byte[maxChars];
    }
    
    /**
     * Decodes values until nInts tokens are counted, then copies only the bytes used. An even
     * value is one token; an odd value v stands for 1+v/2 repeats, so 3 counts as 2.
     */
    protected NonWordPartition( byte[] block, int offset, int nInts, Dictionary dict )
    {
        fDict = dict;
        int nFound=0;
        while ( nFound<nInts ) {
            int v=0;
            for ( int shift=0, nv = 0; (nv&8)==0; shift+=3 ) {
                nv = block[ offset + fNNibbles/2 ] >> ( 4 * ( fNNibbles & 1 ));
                v += ( nv & 7 ) << shift;
                fNNibbles++;
            }
            if ( ( v & 1 ) == 0 ) nFound++;
            else nFound += 1+v/2;
        }
        int nBytes = (fNNibbles+1)/2;
        fData = new byte[nBytes];
        System.arraycopy( block, offset, fData, 0, nBytes );
    }

    private int appendNibble( int value, int pos )
    {
        int i = pos/2;
        if ( i>=fData.length ) {
            // Doubles capacity when the next nibble falls past the end of the array.
            byte[] data = new byte[ fData.length * 2 ];
            System.arraycopy( fData, 0, data, 0, fData.length );
            fData = data;
        }
        // An even position overwrites the whole byte and leaves the high half 0, which Iterator
        // reads as padding when the nibble count is odd.
        if ( ( pos & 1 ) == 0 ) fData[i] = (byte) value;
        else fData[i] = (byte) ( ( fData[i] & 0x0f ) | ( value << 4 ) );
        return 1+pos;
    }

    /** pos = 1+ position of last token written */
    private int append( int tokenID, int pos )
    {
        // Writes the value as base-8 digits, lowest first, three bits per nibble, with bit 8 set
        // on the last nibble; 10 becomes nibbles 2 then 9.
        if ( tokenID < 8 ) return appendNibble( tokenID|8, pos );
        pos = appendNibble( tokenID&7, pos );
        return append( tokenID>>3, pos );
    }

    public void addToken( int tokenId )
    {
        // If no dictionary, then this is a wordpartition without non-words.     
        if (fDict == null) return;
        
        // Make sure the id exists in dictionary
        if ( fDict.get( tokenId ) == null ) 
            throw new SearchRuntimeException( "cannot add an unknown token to the partition" );
        
        addTokenUnchecked( tokenId );
    }

    public void addToken( String input, int start, int end )
    {
        // If no dictionary, then this is a wordpartition without non-words.     
        if (fDict == null) return;
        
        int tokenID = fDict.add( input.substring( start, end ) );
        addTokenUnchecked( tokenID );
    }

    private void addTokenUnchecked( int tokenId )
    {
        // A repeat rewrites the run count just after the id, at fRunStart, and cuts the stream
        // back to end there. For ids 5,5,5: nibbles 2,9 hold value 10, then count 1 goes at nibble
        // 2, then 3 replaces it, leaving three nibbles.
        if ( tokenId == fLastID ) {
            fNNibbles = append( fCount*2+1, fRunStart );
            fCount++;
        } else {
            fNNibbles = append( tokenId*2, fNNibbles );
            fRunStart = fNNibbles;
            fCount = 0;
            fLastID = tokenId;
        }
    }

    public int getSize() { return (fNNibbles+1)/2; }
    
    public BlockIterator getBlockIterator()
    {
        return new SingleBlockIterator( fData, 0, getSize() );
    }

    public class Iterator implements IntIterator {
        
        private byte[] fData;
        private int fPos;
        private int fEnd;    
        private int fCount;
        private int fLast;
        
        protected Iterator( byte[] data, int nBytes )
        {
            fData = data;
            fEnd = nBytes*2;
            fCount = -1;
            if ( nBytes>0 && (( fData[nBytes-1] ) >> 4)==0 ) {
                fEnd--;
            }
        }
        
        /**
         * Items remain while unread nibbles exist or repeats are still pending (fCount >= 0).
         */
        public boolean hasNext() { return fPos < fEnd || fCount >= 0; }
        
        public int next()
        {
            if ( fCount >= 0 ) fCount--;
            else {
                int v=0, nv = 0;
                for  ( int shift=0; ( nv&8 ) == 0; shift+=3 ) {
                    nv = fData[ fPos/2 ] >> ( 4 * ( fPos & 1 ) );
                    v += ( nv & 7 ) << shift;
                    fPos++;
                }
                nv = v/2;
                // An odd value is a repeat count: fCount = v/2-1 more copies of fLast follow the
                // one returned now.
                if ( ( v & 1 ) != 0 ) 
                    fCount = nv-1;
                else 
                    fLast = nv;
            }
            return fLast;
        }        
    }
    

    public IntIterator getIndexIterator()
    {
        return new Iterator( fData, getSize() );
    }

    /** As a convenience, iterate over the surface forms too */
    public StringIterator getSurfaceTokenIterator()
    {
        // With no dictionary an empty iterator is used, so fDict.get is never called.
        return new SurfaceIterator( ( fDict == null )?IntIterator.gEmpty:getIndexIterator(), fDict );
    }
    
    private static class SurfaceIterator implements StringIterator
    {
        private Dictionary fDict;
        private IntIterator fIDs;
        
        protected SurfaceIterator( IntIterator ids, Dictionary dict )
        {
            fIDs = ids;
            fDict = dict;
        }
        
        public boolean hasNext() { return fIDs.hasNext(); }
        
        public String next() { return fDict.get( fIDs.next() ); }
    }
}
