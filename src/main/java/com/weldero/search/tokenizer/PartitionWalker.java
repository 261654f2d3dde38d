package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.IntIterator;

/**
    Combine multiple data-members into one object.  What is iterated by
    TokenLoader.nextToken(). For speed, must read TokenId and MappingType
    together because they are stored together.
*/

public class PartitionWalker
{
    /** next word token */
    IntIterator fWordIterator;

    /** next non-word token */
    IntIterator fNonWordIterator;

    /** next word-ness */
    IntIterator fSplitterIterator;

    /** Iteration step method sets this as a side-effect, so public methods don't have to split */
    boolean fIsWord;
    
    /* Iteration step method sets this as a side-effect, so public methods don't have to split */
    int fTokenId;
    
    /* Iteration step method sets this as a side-effect, so public methods don't have to split */
    int fMappingIndex;
    
    /**
        The word count of the current Partition is roughly twice the number of
        words. Here, the count is a bit less because repeat runs are combined to
        save 4 bits.
    */
    int fGuessedWordCount;

    /**
     * Until reset() is called, next() returns false.
     */
    public PartitionWalker() { }

    public PartitionWalker( Partition partition )
    {
        reset( partition );
    }

    public void reset( Partition partition )
    {
        // Only BinaryPartition can be walked. Any other type throws, and a null partition fails on
        // getClass().
        if ( partition instanceof BinaryPartition ) {
            BinaryPartition binaryPartition = (BinaryPartition) partition;
            fWordIterator = binaryPartition.getWordPartition().fTokenIDs.getIterator();
            fNonWordIterator = binaryPartition.getNonWordPartition().getIndexIterator();
            fSplitterIterator = binaryPartition.getSplitter().getIterator();
            fGuessedWordCount = binaryPartition.getWordPartition().fTokenIDs.getSize();
        } else throw new SearchRuntimeException( "Unable to iterate over partition of type "
                                                 + partition.getClass().getName() );
    }

    public int guessWordCount() { return fGuessedWordCount; }
    
    /**
        Step to next word or next non-word.  Tokens from Words and NonWords are
        accessed using separate interfaces, and must be be merged based on the
        contents of a splitter byte-stream.
    */
    public boolean next()
    {
        // Guards a walker built with the no-argument constructor and never reset.
        if ( fSplitterIterator == null ||
             fWordIterator == null ||
             fNonWordIterator ==null ) return false;
        
        if ( ! fSplitterIterator.hasNext() ) return false;
        
        // The splitter decides which stream advances, so the word and non-word streams stay
        // aligned only if built in the same order.
        fIsWord = fSplitterIterator.next() == 1;
        if ( fIsWord ) {
            // Because fWordIterator is iterating over a single stream 
            // containing both tokenId and mappingIndex, compose the
            // fields from the values that are returned:
            //   value = tokenId*4 + mappingIndex, or, if the low two bits are 3,
            //   value = mappingIndex*4 + 3 followed by a separate tokenId.
            fMappingIndex = fTokenId = fWordIterator.next();
            // Worked values: tokenId 5 with mapping 2 is the single value 22. Mapping 3 cannot sit
            // in the low bits, so it is stored as 15 followed by 5.
            if ( ( fMappingIndex & 3 ) == 3 ) {
                fTokenId = fWordIterator.next();
                fMappingIndex /= 4;
            } else {
                fTokenId = fMappingIndex / 4;
                fMappingIndex &= 3;
            }
        } else {
            // Non-words carry no mapping, so they report -1.
            fMappingIndex = -1;
            fTokenId = fNonWordIterator.next();
        }
        return true;
    }
    
    /** Is current token a word or non-word. true == word. */
    public boolean isWord() { return fIsWord; }
    
    /** current tokenid */
    public int getTokenId() { return fTokenId; }
    
    /**
     * Ranges 0..3 for words and is -1 for non-words.
     */
    public int getMappingIndex() { return fMappingIndex; }
}
