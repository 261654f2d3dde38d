package com.weldero.search.tokenizer;

/**
    Class to accumulate tokens from a tokenizer.
*/
public interface PartitionBuilder
{
    /** Initilize to the given expected length */
    void initialize( int expectedLength );

    /**
        Add a word to a partition. 
        @param tokenId the surface form id of the token
        @param mappingIndex the mapping index of the token.  See Mapper. 
    */
    void addWord( int tokenId, int mappingIndex );

    /** Add a word to a partition. The partition must be associated with a Mapper to be used 
        for mapping. */
    void addWord( String surfaceForm, int start, int end );

    /** Add a non-word to a partition */
    void addNonWord( int tokenId );

    /** Add a non-word to a partition */
    void addNonWord( String surfaceForm, int start, int end );

    /** Return the partition that was built */
    Partition finalizePartition();
}
