package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.util.Dictionary;

import java.io.Serializable;

/**
    Class to factor Partitions for TokenBlocks.
    @see TokenLoader
    The output can be cast to Partition.
*/
class PartitionFactory implements BlockFactory, Serializable
{
    /** non-word interface */
    protected Dictionary fWSPunctDict;

    /** word interface */
    protected Mapper fMapper;

    public PartitionFactory( Dictionary wspunctDict, Mapper mapper )
    {
        fWSPunctDict = wspunctDict;
        fMapper = mapper;
    }
    
    /**
        Create a Partition from two chunks of data.
        @param bytes contains a serialized token block, minus its header and trailer.
        @return a {@link Partition}.
    */
    public Object create( BlockIterator bytes )
    {
        int size = bytes.getSize();
        byte[] block;
        int offset = 0;
        // A contiguous block is used in place without copying. Otherwise the bytes are gathered
        // into a new array, and offset stays 0.
        if ( size == 0 ) block = new byte[0];
        else if ( size == bytes.nBytes() ) {
            block = bytes.block();
            offset = bytes.offset();
        } else block = BlockUtils.getBytes( bytes );

        // Block layout is the splitter, then the non-word partition, then the word partition. Each
        // part's start depends on the size of the one before it.
        AlphaNumSplitter splitter = new AlphaNumSplitter( block, offset );
        
        // the partitions start past the Splitter
        int partOffset = offset + splitter.getSpaceUsed();
        int x=partOffset;
        int nWSPunct = splitter.getNumberOf0s();
        NonWordPartition nonAlphanums;
        // With no non-words, nothing is read, so x stays at the end of the splitter.
        if ( nWSPunct == 0 ) nonAlphanums = new NonWordPartition( block, partOffset, 0, fWSPunctDict );
        else {
            nonAlphanums = new NonWordPartition( block, partOffset, 
                                                 nWSPunct, fWSPunctDict );
            // advance offset past the NonWordPartition
            x += nonAlphanums.getSize();
        }
        
        int nTokens = splitter.getNumberOf1s();
        WordPartition alphanums;
        if ( nTokens == 0 ) alphanums = new WordPartition( block, x, 0, fMapper );
        else {
            // The word partition gets every byte left after the splitter and non-word partition.
            int space = size-(x-offset);
            alphanums = new WordPartition( block, x, space, fMapper );
        }

        // in the constructor the mappings are built up by 'sucking' them out
        // of the byte-block, and eats a few more bytes, which we dont copy.
        return new BinaryPartition( splitter, nonAlphanums, alphanums );
    }
}
