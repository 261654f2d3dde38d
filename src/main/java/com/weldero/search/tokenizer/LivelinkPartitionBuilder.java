package com.weldero.search.tokenizer;

import com.weldero.util.Dictionary;

/** Build a Partition by adding tokens to it */
public class LivelinkPartitionBuilder implements PartitionBuilder
{
    Mapper fTokenMapper;
    Dictionary fNonWordDictionary;
    
    private Splitter fSplitter;
    private WordPartition fWords;
    private NonWordPartition fNonWords;

    public LivelinkPartitionBuilder( Mapper tokenMapper, Dictionary nonWordDictionary )
    {
        fTokenMapper = tokenMapper;
        fNonWordDictionary = nonWordDictionary;
    }

    /** Start build a tokenblock with the given expected token length */
    public void initialize( int expectedStringLength )
    {
        // The floor of 10 keeps the partition buffers non-empty. NonWordPartition grows its array
        // by doubling, and a zero-length array would stay at zero and overflow on the first token.
        if ( expectedStringLength < 10 ) expectedStringLength = 10;
        fWords = createWordPartition( expectedStringLength );
        fNonWords = createNonWordPartition( expectedStringLength );
        fSplitter = createSplitter();
    }


    /** Add a word to the partition */
    public void addWord( int tokenId, int mappingIndex )
    {
        // The splitter records 1 for a word and 0 for a non-word in call order. PartitionWalker
        // uses this sequence to merge the two streams, so every add must append to the splitter
        // and exactly one partition.
        fSplitter.appendPart( 1 );
        fWords.addToken( tokenId, mappingIndex );
    }

    /** Add a word to the partition */
    public void addWord( String input, int start, int end )
    {
        fSplitter.appendPart( 1 );
        fWords.addToken( input, start, end );
    }

    /** Add a non-word to the partition */
    public void addNonWord( int tokenId )
    {
        fSplitter.appendPart( 0 );
        fNonWords.addToken( tokenId );
    }

    /** Add a non-word to the partition */
    public void addNonWord( String input, int start, int end )
    {
        fSplitter.appendPart( 0 );
        fNonWords.addToken( input, start, end );
    }
    
    /**
     * initialize() must have been called first, or the splitter and partitions are null.
     */
    public Partition finalizePartition()
    {
        return new BinaryPartition( fSplitter, fNonWords, fWords );
    }

    protected WordPartition createWordPartition( int expectedLength )
    {
        return new WordPartition( expectedLength, fTokenMapper );
    }

    protected NonWordPartition createNonWordPartition( int expectedLength )
    {
        return new NonWordPartition( expectedLength, fNonWordDictionary );
    }

    protected Splitter createSplitter()
    {
        return new AlphaNumSplitter();
    }
}
