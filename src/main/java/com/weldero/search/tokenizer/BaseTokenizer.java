/*
 * Tokenizer base that turns a string either into a Partition or into a sequence of mapped index
 * words. Subclasses supply the Breaker, the PartitionBuilder and the block factories, and the
 * dictionaries are set through reset. Both run and the word iterator read the breaker segment by
 * segment, treat partition 1 as a word and any other value as a non-word, and cut segments longer
 * than 42 characters into chunks sized by UTF8.getLength. run sends every chunk to the builder,
 * while the iterator skips non-words and maps each word chunk through a Mapper from getMapper.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.util.Dictionary;
import com.weldero.util.StringIterator;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8Dictionary;

import java.io.Serializable;

/////////////////////////////////////////////////////////////////////////////
//
//       FILE  : BaseTokenizer.java
//
//  DESCRIPTION: A really minimal tokenizer base. It only knows about
//               tokens and nontokens.
//
/////////////////////////////////////////////////////////////////////////////

public abstract class BaseTokenizer implements Tokenizer,Serializable,IndexConstants {
    
    //=======================
    // attributes
    //=======================

    protected Dictionary fTokenDict;
    /**
     * Held for subclasses; getMapper passes on only the token and mapping dictionaries, and a
     * subclass may leave these two null.
     */
    protected Dictionary fWSPunctDict;
    protected Dictionary fMappingDict;
    
    
    //=======================
    //constructor and helpers
    //=======================
    public BaseTokenizer() {
        // Three separate empty dictionaries, one per role.
        this( new UTF8Dictionary(), new UTF8Dictionary(), new UTF8Dictionary());
    }

    public BaseTokenizer(Dictionary tokenDict,Dictionary wspunctDict, Dictionary mappingDict) {

        reset(tokenDict,wspunctDict,mappingDict);

    }

    //============================
    // Useful public methods (overriden only if very useful)
    //============================

    //-----------------
    public void reset(Dictionary tokenDict, Dictionary wspunctDict,Dictionary mappingDict) {
    //-----------------

        fTokenDict = tokenDict;
        fWSPunctDict = wspunctDict; 
        fMappingDict = mappingDict;
    }

    //-----------------
    public Partition run(String input) {
    //-----------------
        int start = 0;
        int end = 0;

        int inLength = input.length();
        
        // A new breaker per call; next() returns the end offset of each successive segment and
        // getPartition() the kind of the segment just returned.
        Breaker breaker = getBreaker(input);
        
        // The subclass creates and initializes the builder, with the input length as the size
        // hint.
        PartitionBuilder partitionBuilder = createPartitionBuilder(inLength); //initialize created partition

            // With an empty input the loop never runs and the builder is finalized with nothing
            // added.
            while (end < inLength) {
            end = breaker.next();
            // Each segment [start,end) is emitted as one or more chunks, and the loop repeats
            // until start reaches end.
            do { // shave token to 42 characters
                int length = end - start; // original length
                
                // Only segments over 42 characters are cut; the chunk length then comes from
                // UTF8.getLength with limit 127 over the rest of the segment, and later passes
                // handle the remainder.
                if (length > 42)
                    length = UTF8.getLength(input, start, end, 127); // constrained length
                // All chunks of one segment get the same kind, since getPartition is read again
                // without advancing the breaker.
                if (breaker.getPartition() == 1) {
                    partitionBuilder.addWord(input, start, start + length);
                } else {
                    partitionBuilder.addNonWord(input, start, start + length);
                }
                start += length; // advance to next position
            } while (start != end); // if non zero residual

        }
        
        return partitionBuilder.finalizePartition();

    }

    /**
     * Returns a new array one longer than aArray, with aStr last; null counts as empty.
     */
    private String[] appendString(String []aArray, String aStr) {

        String[] res	;
		if (aArray == null)
			 {
			res = new String[1];
		}
		else {
			res = new String[aArray.length +1];
            int i;
			for( i = 0; i < aArray.length; i++)
				res[i] = aArray[i];
			
		}
		res[res.length - 1] = aStr;
		return res;
        }


    //-----------------
    public String[] getIndexWords(String input) {
    //-----------------
        String[] result = new String[0];
        
        // Collects the iterator's words in order, growing the array by one per word.
        StringIterator i = getIndexWordIterator(input);

        while (i.hasNext()) {

            result = appendString(result, i.next());
		}
		
		return result;
        }


    //-----------------
	public StringIterator getIndexWordIterator(String input) {
    //-----------------
	    
		try{
			// Only construction is guarded; it already reads the first word, so a
			// StackOverflowError raised there becomes a SearchRuntimeException.
			return new Iterator(input,getBreaker(input),getMapper());

		} catch(StackOverflowError e){
			throw new SearchRuntimeException("Stack Overflow in BaseTokenizer.getIndexWordIterator",e,1);
			}

	}

    //=============================
    //sub(objects), protected methods and helpers
    //=============================

    // ** subclass must implement AT LEAST these.


    protected abstract Breaker getBreaker(String input);

    /**
     * Called by run with the input length; it must return a builder that is ready to take words.
     */
    protected abstract PartitionBuilder createPartitionBuilder(int expectedLength);

    //-----------------
    //...iterates over the mapped forms of the words in the input
    private static class Iterator implements StringIterator {
    //-----------------

		//attributes
		String fInput;
		Breaker fBreaker;
		Mapper fMapper;
		/**
		 * [fStart,fEnd) is what remains of the current word segment; fStart == fEnd means a new
		 * segment must be fetched from the breaker.
		 */
		int fLength,fEnd,fStart;
		/**
		 * One word of lookahead: the mapped form the next call returns, or null when no word is
		 * left.
		 */
		String fCurrent;
		
		//consructor
		public Iterator(String aInput,Breaker aBreaker, Mapper aMapper) {
			
			fInput = aInput;
			fBreaker = aBreaker;
			fMapper = aMapper;
			
			fLength = fInput == null ? 0 : aInput.length();
			fStart = 0;
			fEnd = 0;
			// Primes fCurrent; the value this first call returns is the initial null.
			next();
		}
		
		//methods (overridden)
		public boolean hasNext() {
			
			return fCurrent != null;
		}
		
		public String next() {

			String result;
			
			result = fCurrent; // save current string
            int length;
			
			if (fStart == fEnd) { // exhausted partition of words
				
				// Non-word segments are skipped by moving fStart to their end. A null input has
				// length 0, so the loop does not run and iteration ends at once.
				while (fStart < fLength) { // find first word
                    fEnd = fBreaker.next();
					if (fBreaker.getPartition() == 1)
						break;
					fStart = fEnd; // skip non-word
				}
				// Reaching the end, or getting a zero-length segment, ends the iteration.
				if (fStart >= fLength || fStart == fEnd) {
					
					fCurrent = null; //mark end
					return result;
				}
			}

            // A word longer than 42 characters is mapped in chunks; fStart stays inside the
            // segment, so the next call maps the rest without asking the breaker.
            length = fEnd - fStart;
            if (length > 42)
				length = UTF8.getLength(fInput, fStart, fEnd, 127); // constrained length

            // The mapper is reused across calls, so its mapped form is read right after each map.
            fMapper.map(fInput, fStart, (fStart + length));

			//advance to next word
			fStart += length;
			
			fCurrent = fMapper.getMappedForm();
			return result;
		}
	}

    //-----------------
    public Mapper getMapper() {
    //-----------------
        return new TokMapper( fTokenDict,fMappingDict);
    }
    //-----------------
    public abstract BlockFactory getPartitionStringFactory();
    //-----------------
    public abstract BlockFactory getPartitionFactory();
}
