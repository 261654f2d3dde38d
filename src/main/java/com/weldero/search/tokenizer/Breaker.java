package com.weldero.search.tokenizer;

/////////////////////////////////////////////////////////////////////////////
//
//  DESCRIPTION: Unique interface to breakers for CSD and Modem implementations
//
//       NOTES : It would be good to be able to unify this interface with
//               UnicodeTokenizer's
//
/////////////////////////////////////////////////////////////////////////////
interface Breaker
{
    /**
     * Returns the end offset of the next token.
     */
    int next();
    int getTokenEnd(); // should go in favor of partition
    /**
     * Returns 1 when the token last returned by next() is a word.
     */
    int getPartition(); // i.e. should have partition instead of token
}
