/*
 * Partition that holds only a list of integer token ids in a VariableLengthIntegerList, filled
 * through addToken or read back from a byte block. It serves index iteration and block export.
 * Surface tokens are not kept, so getSurfaceTokenIterator throws.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.util.IntIterator;
import com.weldero.util.StringIterator;

/////////////////////////////////////////////////////////////////////////////
//
//       FILE  : IndexPartition.java
//
//  DESCRIPTION: This is simply a list of 32-bit tokens, stored
//               as variable length integers.
//
/////////////////////////////////////////////////////////////////////////////

public class IndexPartition implements Partition {
    protected VariableLengthIntegerList fTokenIDs;

    //-----------------
	// constructors
	//-----------------
    public IndexPartition(int maxChars) { // initialization
        // The capacity hint is one entry per five characters plus one, so a hint below 5 still
        // gives a nonzero size; 12 characters give 3.
        fTokenIDs = new VariableLengthIntegerList(maxChars / 5 + 1); //+1 to prevent zero size
    }

    public IndexPartition(byte[] block) {
        // Uses the whole array as the list's bytes.
        this(block, 0, block.length);
    }


    protected IndexPartition(byte[] block, int offset, int size) {
        // Reads size bytes from offset as an unsized list, the same form getBlockIterator writes.
        fTokenIDs = (new VariableLengthIntegerList()).constructUnsized(block, offset, size);
    }
    
	//-----------------
	// methods
	//-----------------

    //-----------------
    public BlockIterator getBlockIterator() {
	//-----------------

        return fTokenIDs.getUnsizedBlockIterator();
    }

    //-----------------
    public IntIterator getIndexIterator() {
    //-----------------

        return fTokenIDs.getIterator();
    }

    //-----------------
    public StringIterator getSurfaceTokenIterator() {
    //-----------------

        throw new SearchRuntimeException("getSurfaceTokenIterator() not implemented for IndexPartition");       
    }

	//-----------------
    public void addToken(int tokenId) {
	//-----------------

        fTokenIDs.append(tokenId);
    }
}
