package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockIterator;
import com.weldero.util.IntIterator;

/**
 * The <CODE>Splitter</CODE> interface provides access to a compressed form
 * of a split document.
 */
public interface Splitter {
    
    /** Adds the contents of the given buffer to the splitter result. */
    public void appendPart(int partition);
    
    /** Gets the <code>count</code>th token from the object. */
    public int get(int count);
    
    /** Gets an <code>int</code> iterator over the tokens..*/
    public IntIterator getIterator();

    /**
     * Returns a <CODE>String</CODE>-based iterator over the already split
     * text, restricted to words.
     *
     * @see BlockIterator
     */
    public com.weldero.search.util.store.BlockIterator getBlockIterator();
    
    /**
     * Partition codes reported by ScanningBreaker.getPartition. Runs of non-words and words
     * alternate, starting with non-words.
     */
    public static final int PART_NONWORDS = 0;

    public static final int PART_WORDS = 1;
}
