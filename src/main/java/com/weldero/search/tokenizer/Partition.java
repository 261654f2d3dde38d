package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockIterator;
import com.weldero.util.IntIterator;
import com.weldero.util.StringIterator;

/**
    Represents a sequence of tokens.  Use for either words, nonwords, or a
    combination of word and nonwords.
    typically, the class will have streaming construct that takes some kind of 
    iterator as input, so that tokens are added to the partition without 
    keeping several partitions in memory.
 */
public interface Partition 
{
    /** Normal iteration */
    public IntIterator getIndexIterator();

    /** For convenience (mostly debugging, testing).  Returns surface forms of individual tokens */
    public StringIterator getSurfaceTokenIterator();

    /** returns a BlockIterator that "contains" the tokenIDs followed by mapping information */
    public BlockIterator getBlockIterator();
}
