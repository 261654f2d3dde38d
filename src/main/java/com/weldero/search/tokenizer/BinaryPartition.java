/*
 * Partition that stores word and non-word tokens in two separate partitions and records their
 * interleaving in a Splitter, one part per token. addToken takes each token's kind from the
 * breaker set through setBreaker, which must happen before tokens are added; 1 means a word.
 * toString replays the splitter to rebuild the text. Index and surface iterators come from the
 * word partition alone, while getBlockIterator writes the splitter, non-word and word blocks in
 * that order.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.MultiBlockIterator;
import com.weldero.util.IntIterator;
import com.weldero.util.StringIterator;

/////////////////////////////////////////////////////////////////////////////
//
//       FILE  : BinaryPartition.java
//
//  DESCRIPTION: Deals with word/nonword mixtures
//
//       NOTES : words are tokens when possible, it should be possible
//                      to wrap noninteprable tokens by subclass.
//
///////////////////////////////////////////////////////////////////////////
class BinaryPartition implements Partition
{
    //-----------------
    // attributes
    //-----------------
    private Breaker fBreaker;
    private Splitter fSplitter;
    private NonWordPartition fNonWords;
    private WordPartition fWords;
    
    //-----------------
    // constructor and helpers
    //-----------------
    protected BinaryPartition(Splitter splitter, NonWordPartition nonWords, WordPartition words) {
        
        fSplitter = splitter;
        fNonWords = nonWords;
        fWords = words;
    }
    
    //-----------------
    // methods
    //-----------------
    public void setBreaker(Breaker breaker) { // hook up a breaker
        
        fBreaker = breaker;
    }
    
    //-----------------
    public void addToken(String input,int start,int end) {
    //-----------------
		
        //... decide on what kind of token this is
        
        int whichPart;
        
        // Reads the kind of the segment the breaker returned last, so tokens must be added in step
        // with the breaker.
        whichPart = fBreaker.getPartition();
        
        // The splitter gets one entry per token, in the same order the tokens enter the two
        // partitions; toString relies on this.
        fSplitter.appendPart(whichPart);
        
        if (whichPart == 1)
        {
            fWords.addToken(input, start, end);
        }
        else
        {
            fNonWords.addToken(input, start, end);
        }
        
    }
    
    //-----------------
    // return words partition
    public WordPartition getWordPartition() {
        
        return fWords;
    }
    
    //-----------------
    // return non-words partition
    public NonWordPartition getNonWordPartition() {
        
        return fNonWords;
    }

    
    //-----------------
    public Splitter getSplitter() {
    //-----------------
        return fSplitter;
    }

    //-----------------
    public IntIterator getIndexIterator() {
    //-----------------
        return fWords.getIndexIterator();
    }
    
    //-----------------
    public StringIterator getSurfaceTokenIterator() {
    //-----------------
        return fWords.getSurfaceTokenIterator();
    }
    
    //-----------------
    public String toString() {
    //-----------------
        IntIterator parts = fSplitter.getIterator();
        // Each splitter value chooses which surface iterator supplies the next token, which
        // restores the original order of words and non-words.
        StringIterator s0 = fNonWords.getSurfaceTokenIterator();
        StringIterator s1 = fWords.getSurfaceTokenIterator();
        StringBuffer buffer = new StringBuffer(1024);
            
        while (parts.hasNext()) {
            
            try{
                // An exception from either iterator drops that token, and the loop moves on to the
                // next part.
                if (parts.next() == 1) buffer.append(s1.next());
                else buffer.append(s0.next());
            }
            catch(Exception e) {

            }
        }
        return buffer.toString();
	}
                
	
	//-----------------
	public BlockIterator getBlockIterator() {
	//-----------------
		return new MultiBlockIterator(new BlockIterator[] {
			fSplitter.getBlockIterator(), fNonWords.getBlockIterator(),
			fWords.getBlockIterator() });
	}
					
}
