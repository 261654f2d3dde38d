/*
 * Tokenizer whose partitions hold only the ids of word tokens. createPartitionBuilder hands out an
 * IndexPartitionBuilder built on the token-dictionary mapper, the breaker is a RegExBreaker, and
 * getPartitionFactory rebuilds IndexPartitions from stored bytes. Only the token dictionary is
 * set; the other two dictionaries are null, and partition strings are not supported.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.util.Dictionary;
import com.weldero.util.UTF8Dictionary;

////////////////////////////////////////////////////////////////////////
//
// TITLE    : IndexTokenizer
//
// FUNCTION : This tokenizer only returns the tokened ID portion of a token.
//                        It needs to be optimized for performance. Still it works :).
//
////////////////////////////////////////////////////////////////////////
									 
public class IndexTokenizer extends BaseTokenizer
{

    //=============================
    //     initialize tables and other constants
    //=============================

    public IndexTokenizer() {

        // Defaults to an empty UTF8Dictionary for tokens.
        this( new UTF8Dictionary() );
        
    }

    //-----------------
	public IndexTokenizer(Dictionary tokenDict) {
    //-----------------

        super( tokenDict,null,null);
        
	}
		    
    //-----------------
    public BlockFactory getPartitionStringFactory() {
    //-----------------

        throw new SearchRuntimeException("getPartitionStringFactory() is not supported for IndexTokenizer");
    }
    //-----------------
    public BlockFactory getPartitionFactory() { // creates index partitions
    //-----------------
		return new BlockFactory()
			{
			public Object create(BlockIterator bytes)
				{
				int nBytes=bytes.getSize();
				int nBytesPtr=0;
				byte [] blks=null;
				// An empty block gives an empty partition.
				if (nBytes==0) {blks=new byte[0]; }
				else
					if (nBytes==bytes.nBytes()) 
						{
						// When getSize() equals nBytes(), the bytes are read in place from block()
						// at offset() without a copy; otherwise BlockUtils.getBytes gathers them
						// into an array that is read from offset 0.
						blks=bytes.block();
						nBytesPtr=bytes.offset();
						}
					else 
						blks=BlockUtils.getBytes(bytes);

				return new IndexPartition(blks,nBytesPtr,nBytes);
				}
			};
    }
						
    //-----------------
    public Breaker getBreaker(String aText) {
	//-----------------
	
        return LivelinkTokenizer.sRegExTokenizerFile == null ? 
            RegExBreaker.create(aText) :  RegExBreaker.create(aText, LivelinkTokenizer.sRegExTokenizerFile);
    }

    //-----------------
    public PartitionBuilder createPartitionBuilder(int expectedLength)
	{
    //-----------------
		
		PartitionBuilder partitionBuilder = new IndexPartitionBuilder(getMapper());
		// initialize creates the IndexPartition that words are added to, so it must run before the
		// builder is used; hints below 10 are raised to 10.
		partitionBuilder.initialize(expectedLength);
        return partitionBuilder;
	}

}
