package com.weldero.search.tokenizer;

////////////////////////////////////////////////////////////////////////
//
// TITLE    : IndexPartitionBuilder
//
// FUNCTION : Builds index-only partitions, suppressing entries in the
//			  splitter and non-word partition.
//
////////////////////////////////////////////////////////////////////////

public class IndexPartitionBuilder
    implements PartitionBuilder
{
    
    //+-
    //+- Attributes
    //+-
    private Mapper fTokenMapper;
    /**
     * Only word IDs are kept; splitter and non-word entries are dropped, so surface text cannot be
     * rebuilt.
     */
    private IndexPartition fIndexWords;    
	

    //+-
    //+- constructor and helpers
    //+-
    public IndexPartitionBuilder(Mapper tokenMapper)
	{
		
		fTokenMapper = tokenMapper;
	}
	
    //+-
    //+- Overrides
    //+-
    public void initialize(int expectedStringLength)
	{

	    // A minimum of 10 chars gives an IndexPartition capacity of at least 3.
	    if (expectedStringLength < 10)
		{
		    expectedStringLength = 10;
		}
		
		// initialize must run before any addWord, or fIndexWords is still null.
		fIndexWords = createIndexPartition(expectedStringLength);
	}
	
	//-----------------
	public void addWord(int tokenId, int mappingIndex) {
        //...Optimized for quick IPF
	//-----------------
		
		fIndexWords.addToken(tokenId);
	}
					
    //-----------------
    public void addWord(String input, int start, int end) {
	//-----------------
        // might not be used, still, it is needed for completeness
		fTokenMapper.map(input, start, end);
        
        // The partition stores the mapped form's dictionary index, not the text.
        int tokenIndex = fTokenMapper.getMappedFormIndex();

		fIndexWords.addToken(tokenIndex);
	}
	
	//-----------------
	public void addNonWord( int aTokenIndex ) { // do nothing -- we are optimized
        //...Optimized for quick IPF
	//-----------------

    }

	//-----------------
	public void addNonWord(String input, int start, int end) {
	//-----------------
	}
	
    //-----------------
    public Partition finalizePartition() {
    //-----------------
        return fIndexWords;
    }
        
    //-----------------
    protected IndexPartition createIndexPartition(int expectedLength) {
    //-----------------
        return new IndexPartition(expectedLength);
    }
}
