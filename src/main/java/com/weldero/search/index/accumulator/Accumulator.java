package com.weldero.search.index.accumulator;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.index.content.IndexObject;
import com.weldero.search.index.content.subindex.SubIndexIterator;
import com.weldero.search.index.metadata.MetadataPart;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.IDSpaceSearcher;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.OrObjectIterator;
import com.weldero.search.modifiers.Comparator;
import com.weldero.search.modifiers.Expanding;
import com.weldero.search.modifiers.Scanning;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.ISearchable;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.BitVector;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.WordIter;
import com.weldero.util.Dictionary;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.SimpleDictionary;
import com.weldero.util.StringIterator;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8Dictionary;
import com.weldero.util.UTF8StringRange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* The document accumulator.
*
* An Accumulator is a staging area for index-object insertions.
*/

public final class Accumulator implements ISearchable, IndexConstants, Scanning.Callback, Profileable
{
	/** Linked array pointer terminator */
	protected final static int sEndLink = -1;

	/** Linked array index marker */
	protected final static int sDoInit = -2;


	/** The number of bytes allocated to hold accumulator state */
	public long			fSpace;

	/** The IDSpace searched by this accumulator */
	protected IDSpaceSearcher	fIDSpace;

	/** The first occurence of a given token */
	protected IntVector		fWordListHeads = new IntVector.Block(0, -1);

	/** The last occurence of a given token */
	protected IntVector		fWordListTails = new IntVector.Block(0, -1);

	/** The linked list of token occurrences */
	protected int[]			fLinks;

	/** The number of links stored */
	protected int 			fNLinks = 0 ;

	/** The ends for each of the objects stored */
	protected int[]			fObjectEnds;

	/** The internal identifiers for each of the objects stored */
	protected int[]			fObjectIDs;



	/** 
	* Bitmap of whether each object contains extract text
	*/
	protected BitVector		fExtractRegions = new BitVector(false);


	/** The number of objects added */
	protected int 			fNObjects = 0;

	/** The map from words to unique IDs within this accumulator */
	protected Dictionary 	fTokenDict = new SimpleDictionary();

	/** Dictionary of UTF8 region start markers */
	protected Dictionary 	fRegionStarts = new UTF8Dictionary();

	/** Dictionary of UTF8 region end markers */
	protected Dictionary 	fRegionEnds = new UTF8Dictionary();

	/**
	* The tokenizer class to be used by this Accumulator.
	*/
	protected Class			fTokenizerClass = LivelinkTokenizer.class;

	/** The tokenizer used to split words as they are added to the accumulator */
	protected Tokenizer		fTokenizer;

	/** 
	* The metadata part backpointer
	*/
	protected IMetadata	 fMetadata;


	/**

	 * Least number of tokens in a document for the document acceptance
	 * heuristics to be applied to it

	 */
	private int minDocSizeInTokens;


	/**

	 * First accumulator heuristic for assessing whether a document
	 * should be accumulated into the search index. This is the ratio of
	 * the unique tokens to the total tokens in the document. If this
	 * ratio is at least this value and the average token length is greater
	 * than maxAverageTokenLengthHeuristic1, then the accumulator discards
	 * the document

	 */
	private float maxRatioOfUniqueTokensPerObjectHeuristic1;


	/**

	 * Second accumulator heuristic for assessing whether a document
	 * should be accumulated into the search index. This is the ratio of
	 * the unique tokens to the total tokens in the document. If this
	 * ratio is at least this value then the accumulator discards the
	 * document

	 */
	private float maxRatioOfUniqueTokensPerObjectHeuristic2;


	/**

	 * First accumulator heuristic for assessing whether a document
	 * should be accumulated into the search index. This is the mean
	 * token length. If this value is greater than the given value and
	 * the ratio between the unique tokens and the total tokens is
	 * at least maxRatioOfUniqueTokensPerObjectHeuristic1 then the accumulator
	 * discards the document.

	 */
	private float maxAverageTokenLengthHeuristic1;


	/**

	 * Third accumulator heuristic for assessing whether a document
	 * should be accumulated into the search index. This is the mean
	 * token length. If this value is at least the given value then
	 * the accumulator discards the document.

	 */
	private float maxAverageTokenLengthHeuristic2;


	/**
	* Constructor requiring an {@link IniSection} describing
	* indexing.
	* @param space the size of the accumulator in bytes
	* @param dfSection documentfilters section
	*/
	public Accumulator(IDSpaceSearcher idSpace, long space, IniSection dfSection, MetadataPart metadata)
	{
	    Log.log.write(
			  "Creating accumulator of size " + 
			  space + 
			  " bytes." , 4);

	    fIDSpace = idSpace;
	    fSpace = space;
	    fMetadata = metadata;

	    // The storage is allocated in createStorage()

	    fLinks = null;

	    initializeHeuristics(dfSection);
		
	    fTokenizer = new LivelinkTokenizer(null, null, null);
	}



	/**
	 * Initialize the heuristics for deciding whether to accumulate an
	 * object to be added to the search index.
	 * @param dfSection documentfilters section
	 */
	private void initializeHeuristics(IniSection dfSection)
	{
	    // The default is 16,384 tokens.
	    minDocSizeInTokens =			
		dfSection.getPositiveInteger("MinDocSizeInTokens", 
					     16 * 1024);

	    maxRatioOfUniqueTokensPerObjectHeuristic1 =
		dfSection.getPositiveFloatValueInInclusiveRange(
					  "MaxRatioOfUniqueTokensPerObjectHeuristic1",
					  0.0f,
					  1.0f,
					  0.1f);

	    maxRatioOfUniqueTokensPerObjectHeuristic2 =
		dfSection.getPositiveFloatValueInInclusiveRange(
				  "MaxRatioOfUniqueTokensPerObjectHeuristic2",
				  0.0f,
				  1.0f,
				  0.5f);

	    maxAverageTokenLengthHeuristic1 =
		dfSection.getPositiveFloatValueInInclusiveRange(
					  "MaxAverageTokenLengthHeuristic1",
					  5.0f,
					  128.0f,
					  10.0f);

	    maxAverageTokenLengthHeuristic2 =
		dfSection.getPositiveFloatValueInInclusiveRange(
					  "MaxAverageTokenLengthHeuristic2",
					  5.0f,
					  128.0f,
					  15.0f);
	}



	/**
	* Allocate arrays needed for the Accumulator.
	*/
	private void createStorage()
	{
	    // The budget fSpace is counted in 4-byte ints, and three quarters of them go to fLinks.
	    // Example: fSpace 4,194,304 gives 1,048,576 ints and 786,432 links. Object slots are one
	    // per 1024 bytes with a minimum of 100, so the same budget allows 4096 objects.
	    int 	nInts 	= (int) (fSpace / 4), 
		t	= 0;

	    fLinks	= new int [3 * nInts / 4];

	    t 		= Math.max(100, (int) (fSpace / 1024)); // allow one object per K
	    fObjectEnds	= new int [t];
	    fObjectIDs	= new int [t];
	}


	/**
	* Wipe out this Accumulator.
	*/
	public void reset()
	{
	    // The link and object arrays are kept for reuse. Zeroing the counters makes their old
	    // contents unreachable. The tokenizer and the metadata part are kept as well.
	    fTokenDict			= new SimpleDictionary();
	    fRegionStarts  		= new UTF8Dictionary();
	    fRegionEnds 		= new UTF8Dictionary();
	    fWordListHeads		= new IntVector.Block(0, -1);
	    fWordListTails		= new IntVector.Block(0, -1);
	    fExtractRegions     = new BitVector(false);
	    fNLinks			= 0;
	    fNObjects		= 0;
	}


	/**
	 * Our best guess at the space used by this object. 
	 */
	public long getSpace()
	{
	    long x = 0;

	    // The three arrays count 4 bytes per int, and only once they have been allocated.
	    if (fLinks != null)
	      x += (long) (4 * 
			   (fLinks.length + 
			    fObjectEnds.length +
			    fObjectIDs.length));

	    x += fWordListHeads.getSpace();
	    x += fWordListTails.getSpace();
	    x+= fExtractRegions.getSpace();

	    x += fTokenDict.getSpace();
	    x += fRegionStarts.getSpace();
	    x += fRegionEnds.getSpace();
		
	    return x;
	}



	/**
	 * How many objects are currently added to the search index ?
	 * @return the number of objects stored in this accumulator.
	 */
	public int getNumberOfObjects()
	{
	    return fNObjects;
	}


	/**
	* Get as a sane int the maximum internal object ID.
	*/
	public int getMaxInternalObjectID()
	{
	    return fIDSpace.getMaxInternalObjectID();
	}


	/**
	* Get this Accumulator's tokenizer.
	*/
	public Tokenizer getTokenizer()
	{
	    return fTokenizer;
	}


	/**
	* An iterator over indexed data.
	*/
	public SubIndexIterator getIndexingIterator()
	{
	    return new IndexIterator(this);
	}


	/**
	* A string-taking set method.
	*
	* This method will fail if out of space.
	*
	* @param id the new object's ID
	* @param value the new object's value
	* @param bFindRegions if true then region boundaries are resolved
	* @return true if the set can complete
	*/
	public boolean set(int id, String value, boolean bFindRegions)
	{
		ContentAddOperation yield = createAddOperation(id, value);
		return this.set(id, yield, bFindRegions);
	}


	public ContentAddOperation createAddOperation(int id, String value)
	{
		return new ContentAddOperation(id, value);
	}


	public ContentAddOperation createAddOperation(byte[] serialized)
	{
		return new ContentAddOperation(serialized);
	}


    public boolean set(int id, ContentAddOperation yield, boolean bFindRegions)
    {
		try
		{
			return this.doSet(id, yield, bFindRegions);
		}
		catch (java.lang.StackOverflowError t)
		{
			throw new SearchRuntimeException("Stack Overflow in Accumulator.set", t, 1);
		}
    }

	private boolean doSet(int id, ContentAddOperation yield, boolean bFindRegions)
	{
		if (null == yield)
		{
			// A null operation or empty content is reported as success, but no object slot is
			// recorded, so the ID never appears in fObjectIDs.
			return true;
		}

		Dictionary tempDictionary = yield.getTokenDictionary();
		IntVector tokenids = yield.getTokenIds();
		int totalTokenCount = yield.getTotalTokenCount();

		if(tempDictionary == null || tokenids == null || totalTokenCount == 0)
		{
			return true;
		}

		boolean fMayHaveRegions = false;

		if(fLinks == null)
		{
			this.createStorage();
		}

		// Each token occurrence takes one slot in fLinks, so an object needs up to totalTokenCount
		// free slots. An object that does not fit is refused whole, never truncated, and nothing
		// has been written yet when this returns false.
		int maxWords = fLinks.length - fNLinks;

	    if (fNLinks >= fLinks.length || fNObjects >= fObjectIDs.length)
		/*not enough space*/
	    {
			return false;
	    }
			
	    if (totalTokenCount > maxWords)
	    {
			/* our document is larger than the remaining space */
			return false;
	    }

		// Merging the object's dictionary happens only after the space checks, so a refused object
		// adds no tokens to fTokenDict. idmap translates the object's local token IDs into
		// accumulator-wide IDs, and a negative entry means that occurrence is skipped and takes no
		// link.
		int[] idmap = fTokenDict.add(tempDictionary);
		// Occurrences of a token form a singly linked chain through fLinks. fWordListHeads holds
		// the first position, fWordListTails the last, and fLinks[p] holds the next position of
		// the same token or sEndLink. Positions run across objects, so object k owns positions
		// fObjectEnds[k-1] up to but not including fObjectEnds[k].
		for (int i = 0; i < totalTokenCount; ++i)
		{
			int tokenID = idmap[tokenids.get(i)];
	
			if (tokenID >= 0)
			{
				int lastOccur = fWordListTails.get(tokenID);
		
				// A token never seen before reads as sEndLink in fWordListTails, which is what
				// marks the start of a new chain.
				if (lastOccur == sEndLink)
				/* a new word */
				{
					fWordListHeads.set(tokenID, fNLinks);
					
					// Region markers are registered only when the token first enters the
					// accumulator. If a later object carries the same token with bFindRegions set,
					// it does not register it again.
					if (bFindRegions)
					{
						String token = tempDictionary.get(tokenids.get(i));
			
						if (token.startsWith("</"))
						{
							fRegionEnds.add(token);
						}
						else if (token.startsWith("<") && !token.endsWith("/>"))
						{
							fRegionStarts.add(token);	
						}
					} /*if bfindregions*/
				}
				else
				{
					// This links the previous tail to the new occurrence before the new slot is
					// terminated, which keeps the chain in position order.
					fLinks[lastOccur] = fNLinks;
				}

				fLinks[fNLinks] = sEndLink;
				
				fWordListTails.set(tokenID, fNLinks);
				
				fNLinks++;
			}
		} /* for i < totalTokenCount */


		fMayHaveRegions = bFindRegions;

	    fObjectIDs[fNObjects] = id;
	    fExtractRegions.set(fNObjects, fMayHaveRegions);


	    // The end is recorded after the loop, so it also counts the tokens skipped above. Example:
	    // an object whose 5 tokens all map, added at fNLinks 10, gets end 15.
	    fObjectEnds[fNObjects++] = fNLinks;

	    if (null != fMetadata)
	    {
			// This is the full token count of the object, including occurrences skipped because of
			// a negative idmap entry.
			fMetadata.setTokenCount(id, totalTokenCount);
	    }
	    return true;
	}




	/**

	 * Determine whether we should accumulate this document into the
	 * search index. The heuristics are determined from the
	 * documentfilters section.

	 * @param nUniqueWords the length of the tokenizes document's
	 * dictionary of tokens used to add it to the search index
	 * @param nWords the length of the tokenizes document's token list
	 * used to add it to the search index
	 * @param lengthOfWords the length of the tokenizes document's
	 * tokens (sum of all the lengths of this document's tokens)
	 *
	 * @return 1 if this object fails the first document acceptance
	 * heuristic, failing to return if
	 * the unique / total token size ratio is at least
	 * maxRatioOfUniqueTokensPerObjectHeuristic1 and the total
	 * length of the tokens / total tokens is greater than
	 * maxAverageTokenLengthHeuristic1. Else return 0

	 * @return 2 if this object fails the second document acceptance
	 * heuristic, failing to return if
	 * the unique / total token size ratio is at least
	 * maxRatioOfUniqueTokensPerObjectHeuristic2. Else return 0

	 * @return 3 if this object fails the third document acceptance
	 * heuristic, failing to return if
	 * the total length of the tokens / total tokens is at least
	 * maxAverageTokenLengthHeuristic2. Else return 0

	 * @return 0 if this object passes all the document acceptance
	 * heuristics and should be accumulated
	*/
	public int badObject(int nUniqueWords, int nWords, long lengthOfWords)
	{
	    // Documents below minDocSizeInTokens are always accepted, and so are empty ones. This also
	    // keeps the divisions below away from zero.
	    if (nWords < minDocSizeInTokens || nUniqueWords == 0 || nWords == 0)
	    {
		return 0;
	    }
				
	    float uniqueRatio = ((float) nUniqueWords) / ((float) nWords);
	    float aveLength = ((float) lengthOfWords) / ((float) nWords);

	    // The checks run in this order, so a document failing both 1 and 2 reports 1. Example with
	    // the defaults 0.1, 10, 0.5 and 15: 20,000 tokens, 3,000 of them unique, with 220,000
	    // bytes in total give ratio 0.15 and average 11, so the result is 1. With 12,000 unique
	    // tokens the ratio is 0.6 and the result is 2.
	    if (
		(uniqueRatio >= maxRatioOfUniqueTokensPerObjectHeuristic1)
		&&
		(aveLength > maxAverageTokenLengthHeuristic1)
		)
	    {
		return 1;
	    }

	    if (uniqueRatio >=
		maxRatioOfUniqueTokensPerObjectHeuristic2)
	    {
		return 2;
	    }


	    if (aveLength >= maxAverageTokenLengthHeuristic2)
	    {
		return 3;
	    }

	    return 0;
	}

	/**
	* Instantiate the LinksIterator for a Word.
	* @param regionIter the region iterator or null
	* @param term the term
	* @return an iterator
	*/
	private ObjectIterator getIterator(LinksIterator regionIter, Term term, int tokenID)
	{
		LinksIterator iter = regionIter == null 
			? new WordLinksIterator(this, tokenID)
			: new RegionOverLinksIterator(regionIter, new WordLinksIterator(this, tokenID));

		return new LinksObjectIterator(this, term, iter);
	}

	/**
	* Instantiate the LinksIterator for a Phrase.
	* @param regionIter the region iterator or null
	* @param term the term
	* @return an iterator
	*/
	private ObjectIterator getIterator(LinksIterator regionIter, Term term, 
		String[] indexTokens, int delta, int indexOfSecondPhraseIfProx)
	{
	    int[]			tokenIDs = new int[indexTokens.length];
		ObjectIterator		result = null;
		
		
	    // If any phrase token is absent, the phrase cannot occur here. The empty result is not
	    // negated at this level, because the caller applies negation.
	    for (int i = 0; i < indexTokens.length; i++)
		{
			tokenIDs[i] = fTokenDict.getID(indexTokens[i]);
			if(tokenIDs[i] == -1)
			{
				return EmptyIterator.instance;
			}
		}

		if(tokenIDs.length == 1)
		{
			result = getIterator(regionIter, term, tokenIDs[0]);
		}
		else
		{
			LinksIterator li = regionIter == null 
				? new PhraseLinksIterator(this, tokenIDs, delta, indexOfSecondPhraseIfProx)
				: new RegionOverLinksIterator(regionIter, new PhraseLinksIterator(this, tokenIDs, delta, indexOfSecondPhraseIfProx));

			result = new LinksObjectIterator(this, term, li);
		}

		return result;
	}


	/** 
	* Get the head of a region.
	* @param ht the region dictionary to use
	* @param region the word to look up in the dictionary
	*/
	protected int getRegionHead(Dictionary ht, String region)
	{
	    if (!ht.contains(region))
	    {
	    	return -1;
		}

	    return getStartPos(region);
	}
	
	/**
	 * This walks the whole occurrence chain, so the cost grows with the number of occurrences of
	 * the token.
	 */
	private int getObjectCount(int tokenID, Term term)
	{
		LinksIterator i = new WordLinksIterator(this, tokenID);
		LinksObjectIterator iter = new LinksObjectIterator(this, term, i);
		
		int count = 0;
		while(iter.next()){
			count++;
		}
		
		return count;
	}
	
	public int getTokenCount(String token)
	{
		int id = fTokenDict.getID(token);
		if(id < 0)
		{
			return 0;
		}
		return fTokenDict.getCount(id);
	}

	/**
	* Top level call-in from the iterator merge system.
	*/
	public ObjectIterator getIterator(int indexToken, Object cb1, Object cb2)
	{
	    // cb1 may be null, which means no region restriction.
	    return getIterator((LinksIterator) cb1 ,(Term) cb2, indexToken);
	}
	
	
	/** Create an empty object iterator */
	static ObjectIterator empty(Term term, int maxInternalObjectID)
	{
		return ObjectIteratorUtils.getEmpty(
			term.isNegative(), 
			maxInternalObjectID, 
			term.fIsScoreable);
	}



    /**
	 * A method to generate and ObjectIterator for a term taking into account
	 * modifiers
	 *
	 * @param term The query statement that we are acting on
	 * @return an <code>ObjectIterator</code> value
	 */
	public ObjectIterator getIterator(Term term)
	{
      int maxInternalObjectID = fIDSpace.getMaxInternalObjectID();

      return getIterator(term, maxInternalObjectID);
  	}
	
	
	
    public ObjectIterator getIterator(Term term, int maxInternalObjectID)
    {
        ObjectIterator oi;
        Object modifier = term.fModifier;

        // Comparators. If the comparator is not myEqual or myNotEqual
        // then we need to add it on as a modifier if it is not already
        // specified as such.
        String comp = null;
		// Comparators other than equal and not-equal become the modifier. A term that already has
		// a modifier cannot also carry one of these, so it matches nothing.
		if(term.fComparator != null)
		{
			comp = term.fComparator.getName();
			if(comp != Comparators.myEqual && comp != Comparators.myNotEqual)
			{
				// A comparator cannot be combined with another modifier
				if(modifier != null)
				{
					return empty(term, maxInternalObjectID);
				}

				modifier = Comparator.create(comp);
				if(modifier == null)
				{
					return empty(term, maxInternalObjectID);
				}
			}
		}


		LinksIterator regionIter = null;
		// Every field needs both its start marker and its end marker somewhere in the accumulator.
		// If either is missing, no object can match and the result is empty.
		if(term.fRealFields != null && term.fRealFields.length > 0)
		{
			int startRegionTokens[] = new int[term.fRealFields.length];
			int endRegionTokens[] = new int[term.fRealFields.length];
			
			for(int i = 0; i < term.fRealFields.length; i++)
			{
				startRegionTokens[i] = getRegionHead(
					fRegionStarts,
					'<' + term.fRealFields[i]);
				
				endRegionTokens[i] = getRegionHead(
					fRegionEnds,
					"</" + term.fRealFields[i] + '>');
				
				if(startRegionTokens[i] < 0 || endRegionTokens[i] < 0)
				{
					return empty(term, maxInternalObjectID);
				}
			}

			regionIter = RegionLinksIterator.create(this, 
						startRegionTokens, 
						endRegionTokens);

		} // if fields


		if(modifier == null)
		{
			// With no phrase, a field-only term matches every object that has the region. A term
			// with neither phrase nor fields matches nothing.
			if(term.fRealPhrase.length == 0)
			{
				if(term.fRealFields == null)
				{
					return empty(term, maxInternalObjectID);
				}
				
				ObjectIterator oi1;
				if(regionIter == null )
				{
					oi1 = ObjectIteratorUtils.getAll(maxInternalObjectID, term.fIsScoreable);
				}
				else
				{
					oi1 = new RegionAllIterator(this, regionIter);
				}
				
				
				return term.isNegative() 
					? fIDSpace.getInverseIterator(oi1, term.fIsScoreable)
					: oi1;
			}
					
			// Phrase
			String[] indexTokens = term.getQueryTokens(fTokenizer, true);

			if( indexTokens.length <= 0 )
			{
				oi = ( regionIter == null )
					? ObjectIteratorUtils.getAll(maxInternalObjectID, term.fIsScoreable)
					: new RegionAllIterator(this, regionIter);
			}
			else
			{
				// Tokens absent from this accumulator leave zeros in both arrays.
				// maxInternalObjectID + 1 is passed as the object total.
				if(term.fScoreUsingCWI){
				long[] occurrencesCWI = new long[indexTokens.length];
				long[] objectCWI = new long[indexTokens.length];
				for(int i = 0; i < indexTokens.length; i++){
					int id = fTokenDict.getID(indexTokens[i]);
					if(id >= 0){
						occurrencesCWI[i] = fTokenDict.getCount(id);
						objectCWI[i] = getObjectCount(id, term);
					}
				}
				term.addCWIFromAccumulator(maxInternalObjectID + 1, objectCWI, occurrencesCWI);
				}
				
				oi = getIterator(regionIter, term, indexTokens, -1, 0);
			}
		}
		else if (modifier instanceof Expanding)
		{
		    // Expanding modifiers

		    String[] 		  expansions = ((Expanding) modifier).getPhrases(fTokenizer, term.fRealPhrase);
		    ObjectIterator[] 	  subs = new ObjectIterator[expansions.length];
		    String[] 		  tokenizedExpansion;

		    for (int i = 0; i < subs.length; i++)
		    {
				tokenizedExpansion = fTokenizer.getIndexWords(expansions[i]);
				subs[i] = getIterator(regionIter, term, tokenizedExpansion, -1, 0);
		    }

		    oi = Operators.createIterator(Operators.mySOr, subs);
		}
		else if (modifier instanceof Scanning)
		{
		    try {
				oi = Scanning.getAccumulatorIterator(
			     	"Accumulator",
			     	(Scanning) modifier,
			     	fTokenDict, 
			     	fTokenizer, 
				    term, 
				    maxInternalObjectID,
				    this,
				    regionIter,
				    term);
		    } catch (SearchRuntimeException.QueryTimeoutException qTe) {
				throw qTe;
		    }
		}
		else
		{
		    throw new SearchRuntimeException("Unknown modifier.");
		}

	// Negation is applied once here, after the positive iterator is built, including for the
	// expanding and scanning branches.
	return term.isNegative() 
			? fIDSpace.getInverseIterator(oi, term.fIsScoreable)
			: oi;
	}


	/**
	 * Get the position of the end of an object.
	 * @param objectIndex the object index
	*/
	protected int getObjectEnd(int objectIndex)
	{
		// Any index past the last object maps to fNLinks, so callers can treat it as the end of
		// all links.
		return objectIndex >= fNObjects ? fNLinks : fObjectEnds[objectIndex];
	}


	/**
	 * Get the ID of an object.
	 * @param objectIndex the object index
	*/
	protected int getObjectID(int objectIndex)
	{
		return objectIndex >= fNObjects ? fNObjects : fObjectIDs[objectIndex];
	}


	/**
	 * Get the object for a position.
	 * Note that this method uses a binary search to locate the correct object,
	 * but performs an interpolated search and so does not do badly for small objects.
	 * @param pos the position to look for
	 * @param baseIndex the lowest object index to consider
	 * @return the index of the object, NumberOfObjects if baseIndex is past
	 * the last object, -1 if the position is out of range
	*/

	protected int getObjectIndex(int pos, int baseIndex)
	{
	    if (pos < 0 || pos >= fNLinks)
	    {
	    	return -1;
	    }

	    if (baseIndex >= fNObjects)
	    {
			return fNObjects;
	    }

	    // The highest position
	    int highPos = fNLinks;
	    // The possible low position
	    int lowPos = baseIndex <= 0 ? 0 : fObjectEnds[baseIndex-1];

	    // Callers must pass a baseIndex whose object starts at or before pos.
	    if (pos < lowPos) {
	    	throw new SearchRuntimeException("Position is smaller than low position " + pos + " " + lowPos + ".");
		}

	    // The highest possible object
	    int highObj = fNObjects - 1;
	    // The lowest possible object
	    int lowObj = baseIndex <= 0 ? 0 : baseIndex;

	    // This is an interpolation search over fObjectEnds, which must be non-decreasing. The +1
	    // in the divisor keeps the ratio below 1, so guessIndex never passes highObj. Example:
	    // ends {10,25,40}, pos 30, base 0. The first guess is index 1 with end 25, which is too
	    // low, so lowPos becomes 25. The next guess is (30-25)/16 applied to a span of 0, which
	    // gives index 2, and that object covers positions 25 to 39.
	    while (true)
	    {
			float guessRatio = ((float)(pos - lowPos)) / ((float)(highPos - lowPos + 1));

			int guessIndex = lowObj + ( (int)( ((float)(highObj - lowObj)) * guessRatio ) ); 

			int guessEnd = fObjectEnds[guessIndex];
			// The start of the guess object
			int guessStart = guessIndex <= 0 ? 0 : fObjectEnds[guessIndex-1];

			if (pos >= guessEnd)
			{
				// The guess is too low
				lowObj = guessIndex + 1;

				// now we know a lower bound for position
				lowPos = guessEnd;

				continue;
			}
			if (pos >= guessStart)
			{
				// Its between the start and the end
				return guessIndex;
			}

			// Its below
			highObj = guessIndex - 1;
			// now we know an upper bound for position
			highPos = guessStart;
	    }
	}
	
	
	
	/**
	 * Get the chain base index for this word.
	 * @param word	the word to look up
	 * @param start where to start in the word
	 * @param length how long the word is
	*/
	protected int getStartPos(byte[] word, int start, int length)
	{
	    int	tokenID = fTokenDict.getID(word, start, length);
		
	    return tokenID == -1 ? -1 : fWordListHeads.get(tokenID);
	}
	
	
	/**
	 * Get the chain base index for this word.
	 * @param word the word to look for
	 * @return the index of link chain base position, or -1 if not found
	*/
	protected int getStartPos(String word)
	{
	    int	tokenID = fTokenDict.getID(word);
		
	    return tokenID == -1 ? -1 : fWordListHeads.get(tokenID);
	}


	/**
	 * Get the chain base index from a word.
	 * @param words the indexable words making up the string
	 * @return the index of the link chain base.
	*/
	protected int getStartPos(String words[])
	{
	    if (words == null || words.length == 0)
	    	return -1;
			
	    // Only the first word's chain is used.
	    return getStartPos(words[0]);
	}


	//per {@link ISearchable#getProxIterator(Term,Term,int,boolean)}
    public ObjectIterator getProxIterator(Term term1, Term term2, int delta, boolean bHasDirection)
	{
		int maxInternalObjectID = fIDSpace.getMaxInternalObjectID();

	String[] indexTokens1 = term1.getQueryTokens(fTokenizer, true);
	String[] indexTokens2 = term2.getQueryTokens(fTokenizer, true);

	//Terms need to be plain words
	if(delta < 0 || term1.fComparator != null || term2.fComparator != null ||
			term1.fModifier != null || term2.fModifier != null ||
			term1.fPhrase == null || term2.fPhrase == null ||
			indexTokens1 == null || indexTokens2 == null ||
			indexTokens1.length == 0 || indexTokens2.length == 0 )
	{
		return empty(term1, maxInternalObjectID);
	}

	byte regions1[][] = IndexObject.getRegions(term1.fRealFields);
	byte regions2[][] = IndexObject.getRegions(term2.fRealFields);

	//Regions need to match
	if(term1.fRealFields != null || term2.fRealFields != null)
	{
		if(regions1 == null || regions2 == null || regions1.length != regions2 .length)
		{
		return empty(term1, maxInternalObjectID);
		}
		for(int i = 0; i < regions1.length; i++)
		{
		if(regions1[i].length != regions2[i].length)
		{
			return empty(term1, maxInternalObjectID);
		}
		for(int k = 0; k < regions1[i].length; k++)
		{
			if(regions1[i][k] != regions2[i][k])
			{
			return empty(term1, maxInternalObjectID);
			}
		}
		}
	}
	
	LinksIterator regionIter1 = null;
	LinksIterator regionIter2 = null;
	if (regions1 != null)
	{
		int startRegionTokens[] = new int[term1.fRealFields.length];
		int endRegionTokens[] = new int[term1.fRealFields.length];
		
		for(int i = 0; i < term1.fRealFields.length; i++)
		{
			startRegionTokens[i] = getRegionHead(
					fRegionStarts,
					'<' + term1.fRealFields[i]);
			endRegionTokens[i] = getRegionHead(
					fRegionEnds,
					"</" + term2.fRealFields[i] + '>');
			
			if (startRegionTokens[i] < 0 || endRegionTokens[i] < 0)
			{
				return empty(term1, maxInternalObjectID);
			}
			
			if (term1.fRealFields[i].compareTo(term2.fRealFields[i]) != 0)
			{
				return empty(term1, maxInternalObjectID);
			}
		}
		
		regionIter1 = RegionLinksIterator.create(this, 
				startRegionTokens, 
				endRegionTokens);
		
		// A second region iterator is built so the two orderings do not share iterator position.
		regionIter2 = RegionLinksIterator.create(this, 
				startRegionTokens, 
				endRegionTokens);

	} // if fields
	
	if(term1.fScoreUsingCWI){
		long[] occurrencesCWI = new long[indexTokens1.length + indexTokens2.length];
		long[] objectCWI = new long[indexTokens1.length + indexTokens2.length];
		for(int i = 0; i < indexTokens1.length; i++){
			int id = fTokenDict.getID(indexTokens1[i]);
			if(id >= 0){
				occurrencesCWI[i] = fTokenDict.getCount(id);
				objectCWI[i] = getObjectCount(id, term1);
			}
		}
		for(int i = indexTokens1.length; i < indexTokens1.length + indexTokens2.length; i++){
			int id = fTokenDict.getID(indexTokens2[i-indexTokens1.length]);
			if(id >= 0){
				occurrencesCWI[i] = fTokenDict.getCount(id);
				// Object counts for both terms are taken through term1, and both sets feed the CWI
				// data of term1.
				objectCWI[i] = getObjectCount(id, term1);
			}
		}
		term1.addCWIFromAccumulator(maxInternalObjectID + 1, objectCWI,occurrencesCWI);
		} 
	// A holds the term1 tokens followed by the term2 tokens, and B1 holds the reverse order. The
	// last argument is where the second phrase starts. Example: term1 "a b" and term2 "c" give A =
	// [a,b,c] with index 2 and B1 = [c,a,b] with index 1.
	int termDelta1 = indexTokens1.length;
	int termDelta2 = indexTokens2.length;
	int size = termDelta1 + termDelta2;
	String A[] = new String[size];
	String B1[] = new String[size];
	for (int i = 0; i < termDelta1; i++)
	{
		A[i] = indexTokens1[i];
		B1[termDelta2 + i] = indexTokens1[i];
	}
	for (int i = 0; i < termDelta2; i++)
	{
		A[termDelta1 + i] = indexTokens2[i];
		B1[i] = indexTokens2[i];
	}
		
	// With direction only the term1-then-term2 order matches. Without it, both orders are ORed.
	if(bHasDirection)
	{
		return getIterator(regionIter1, term1, A, delta, termDelta1);
	}
	else
	{
		return new OrObjectIterator(
				getIterator(regionIter1, term1, A, delta, termDelta1),
				getIterator(regionIter2, term2, B1, delta, termDelta2),
				term1.fReturnCount);
	}
	}


	/**
	* Fetch an iterator over words in this Accumulator.
	*/
	public WordIter getWordIterator(UTF8StringRange range)
	{
	    return new AccumWordIter(range);
	}


	/**
	 * Returns the metadata part to which this object is bound
	 * @return the metadata part associated to this object
	*/
	public IMetadata getMetadata()
	{
	    return fMetadata;
	}

	/**
	 * Assigns a new metadata part to this object.
	 * All calls to getMetadata() will return the metadata part passed as argument.
	 * @param metadata will be returned in the future on calls to getMetadata() 
	*/
	public void setMetadataPart(MetadataPart metadata)
	{
	    fMetadata = metadata;
	}


	/**
	 * Internal consistency check method.
	*/
	public void verify()
	{
	    if (fLinks == null)
	    	return;

		BitVector	usedLink;
		int offset = 0, tail = 0, i = 0, nTokens = 0;

	    // objects should have value and go in sequence
	    for (i = 0; i < fNObjects; i++)
	    {
			if (fObjectIDs[i] < 0)
		    {
				throw new SearchRuntimeException(
					"Invalid index " + 
					i + 
					" has id " + 
					fObjectIDs[i]);
		    }

	    	if (i > 0 && fObjectEnds[i] < fObjectEnds[i - 1])
		    {
				throw new SearchRuntimeException(
					"Invalid index " + 
					i +
					" has end " + 
					fObjectEnds[i] +
					" while " + 
					(i - 1) +
					" has " +
					fObjectEnds[i - 1]);
		    }
	    }

	    // make sure that each item is consistent
	    usedLink = new BitVector(fNLinks);

	    nTokens = fTokenDict.size();
	    for (i = 0; i < nTokens; i++)
	    {
			offset = fWordListHeads.get(i);
			if (offset < 0)
		    {
				throw new SearchRuntimeException("Invalid wordlist head " + i);
			}
	
			tail = fWordListTails.get(i);
			if (tail < 0)
		    {
				throw new SearchRuntimeException("Invalid wordlist tail " + i);
			}
	
			// Every chain must end at its tail with sEndLink. The final loop requires that the
			// chains together cover every used link exactly once.
			while (true)
		    {
				if (usedLink.get(offset))
		    	{
					throw new SearchRuntimeException("Link in token " + i + " already used " + offset);
				}
		
				usedLink.set(offset, true);
		
				if (offset == tail)
		    	{
					if (fLinks[offset] == sEndLink)
		    		{
						break;
					}
					else
					{
						throw new SearchRuntimeException("Last link in token " + i + " is not 0");
					}
		    	}
		
				// go to the next
				offset = fLinks[offset];
			
				if (offset >= fNLinks)
		    	{
					throw new SearchRuntimeException("Link past end for token " + i);
				}
		
				if (offset < 0)
		    	{
					throw new SearchRuntimeException("Link to negative for token " + i);
				}
		    }
	    }


	    for (int j = 0; j < fNLinks; j++)
	    {
			if (!usedLink.get(j))
		    {
				throw new SearchRuntimeException("Link " + j + " is not being used.");
			}
	    }
	}


	public void profile(ProfileType type, Profile profile)
	{
	    profile.setClassId(Accumulator.class.getName());

	    if (type.isType(ProfileType.MEMORY))
	    {
			profile.set("memoryAllocated", ProfileType.MEMORY, 2, fSpace);
	    }
	}


	class AccumWordIter implements WordIter
	{
	    UTF8StringRange		fRange;

	    byte[]				fBuffer = new byte[128];

	    boolean				fHasCurrent;
	    byte[]				fCurrentWord;
	    Dictionary.UTF8Iterator	fIter;
	    boolean				fFirst;

	    /**
	     * The constructor primes the iterator. It skips words below the lower bound and then marks
	     * the first word current only if it is within the upper bound.
	     */
	    AccumWordIter(UTF8StringRange range)
	    {
			fRange = range;
			fIter = fTokenDict.getUTF8Iterator();
	
	    	fFirst = true;
	
			do 
	    	{
				if (!doNext())
			    {
					fHasCurrent = false;
					return;
				}
			}
			while (!fRange.matchesLower(fCurrentWord));
	
			if (fRange.matchesUpper(fCurrentWord))
			{
				fHasCurrent = true;
			}
			else
			{
				fHasCurrent = false;
			}
	    }
	
	    
	    boolean doNext()
	    {
	    	if(!fIter.next()) 
	    	{
				return false;
			}

			byte[] b = fIter.getBuffer();
			int start = fIter.getStart();

			// A word at offset 0 is returned as the iterator's own buffer, and any other word is
			// copied into fBuffer. Either way the returned array may be overwritten by the next
			// advance, so callers must copy what they keep.
			if(start == 0)
			{
		    		fCurrentWord = b;
			}
			else
			{
				System.arraycopy(
			     			b, 
			     			start,
			     			fBuffer,
			     			0,
			     			fIter.getLength() + 1); // includes one byte past the word
			
	    			fCurrentWord = fBuffer;
			}
			return true;
	    }

	    public boolean nextWord()
	    {
	    	// The first call returns the word primed by the constructor instead of advancing.
	    	if (fFirst)
			{
			    fFirst = false;
			    return fHasCurrent;
			}
	
			if (!doNext())
			{
				return (fHasCurrent = false);
		    }
	
			return (fHasCurrent = fRange.matchesUpper(fCurrentWord));
	    }

	    public boolean hasCurrentWord()
	    {
	    	return fHasCurrent;
		}
	
	    public byte[] getCurrentWord()
	    {
	    	return fCurrentWord;
		}
	    
	    public void done() {}
	
	    public IndexIndexInfo getIndexIndexInfo()
	    {
	    	return null;
		}
	}

	/** A target for content addition to the accumulator */
	public class ContentAddOperation
	{
		/** The token dictionary */
		protected Dictionary fTokenDictionary = null;

		/** The ordered list of token IDs from the tokenized document content */
		protected IntVector fTokenIds = null;

		public ContentAddOperation(
			int id,
			String value) 
		{
			if (null != value) 
			{
				this.doParse(id, value);
			}
		}

		public ContentAddOperation(byte[] serialized) 
		{
			if (null != serialized) 
			{
				this.doHydrate(serialized);
			}
		}


		public Dictionary getTokenDictionary()
		{
			return this.fTokenDictionary;
		}


		public IntVector getTokenIds()
		{
			return this.fTokenIds;
		}


		public int getTotalTokenCount()
		{
			return (this.fTokenIds != null) 
				? this.fTokenIds.size() 
				: 0;
		}


		public byte[] doPersist() 
		{
			ByteArrayOutputStream byteOutputStream = null;
			ObjectOutputStream objectOutputStream = null;

			byteOutputStream = new ByteArrayOutputStream(2048);
			try
			{
				objectOutputStream = new ObjectOutputStream(byteOutputStream);
		
				// The dictionary is written before the token IDs, and readers must consume them in
				// the same order.
				this.writeDictionary(objectOutputStream, this.fTokenDictionary);
				this.writeIntVector(objectOutputStream, this.fTokenIds);
		
				objectOutputStream.flush();
				byteOutputStream.flush();

			}
			catch (IOException e) 
			{
				/* should not really happen */
				throw new SearchRuntimeException("Unable to serialize accumulator content addition tracker");
			}

			return byteOutputStream.toByteArray();
		}


		private void doHydrate(byte[] byteStream) 
		{
			ByteArrayInputStream byteInputStream = null;
			ObjectInputStream objectInputStream = null;

			byteInputStream = new ByteArrayInputStream(byteStream);
			
			try 
			{
		    	objectInputStream = new ObjectInputStream(byteInputStream);
		
		    	this.fTokenDictionary = this.readDictionary(objectInputStream);
		    	this.fTokenIds = this.readIntVector(objectInputStream);

			}
			catch (IOException e) 
			{
				/* should not really happen */
				throw new SearchRuntimeException("Unable to reconstruct accumulator content addition tracker");
			}
  	}


		private void doParse(
			int id,
			String value) 
		{

			if(fLinks == null)
			{
				Accumulator.this.createStorage();
			}

			this.fTokenDictionary = new SimpleDictionary();
		    this.fTokenIds = new IntVector.Block(
		    	Math.min((value.length() / 3), 1024), -1);

			int totalTokenCount = 0;
		    long totalTokenLength = 0;

			StringIterator words = Accumulator.this.fTokenizer.getIndexWordIterator(value);
			while(words.hasNext())
		    {
				// doParse can run before any set, so it allocates storage itself. Capping the
				// token list at fLinks.length keeps an operation from exceeding what an empty
				// accumulator could hold, and longer content is cut and logged.
				if(this.fTokenIds.size() >= Accumulator.this.fLinks.length)
				{
					Log.log.write("Truncating object inside ContentAddOperation.", 3);
					break;
				}
		
				String token = words.next();

				// Null and empty tokens are dropped, as are tokens starting with "<!". They count
				// toward neither the token total nor the byte length.
				if(token != null && token.length() != 0 && !token.startsWith("<!"))
				{
					byte[] tokenBytes = UTF8.convert(token);
					totalTokenLength += tokenBytes.length;
					this.fTokenIds.set(totalTokenCount++, this.fTokenDictionary.add(tokenBytes, 0, tokenBytes.length));
				}	
		    }
		
			int result;
			// A failed heuristic throws from the constructor, so no operation exists for a
			// discarded document. The message carries the heuristic number and the counts.
			if((result = Accumulator.this.badObject(this.fTokenDictionary.size(), totalTokenCount, totalTokenLength)) != 0)
			{
				throw new SearchRuntimeException.AccumulatorDiscarding(
					IndexEngineLogAnalyzer.accumulatorDiscarding +
						" " + 
						(Accumulator.this.fMetadata == null
							? Integer.toString(id)
							: Accumulator.this.fMetadata.getExternalID(id)) +
						" as it fails the accumulator's good object heuristic " +
						String.valueOf(result) +
						" nWords " +
						String.valueOf(totalTokenCount) +
						" nLengthOfWords " + 
						String.valueOf(totalTokenLength) + 
						" " +
						(Accumulator.this.fMetadata == null 
							? "unknown"
							: Accumulator.this.fMetadata.getFieldValue(id, "OTFilterMIMEType")));
			}

			return;
		}


		protected void writeIntVector(ObjectOutputStream out, IntVector vector) throws IOException 
		{
			int count;
			int size;

			size = vector.size();
			out.writeInt(size);
			for(count = 0; count < size; ++count)
		    {
				out.writeInt(vector.get(count));
		    }
		}


		/**
		 * The format is the index range, then index, count and bytes for each entry with a
		 * positive count, then -1 as a terminator. Entries with zero count are not written and
		 * come back as null with count 0.
		 */
		protected void writeDictionary(ObjectOutputStream out, Dictionary dictionary) throws IOException 
		{
		    int length = dictionary.indexRange();
		    out.writeInt(length);
		    
		    for(int i = 0; i < length; ++i)
		    {
				int count = dictionary.getCount(i);

				if(count > 0)
				{
					out.writeInt(i);
					out.writeInt(count);
		
					this.writeByteArray(out, dictionary.getUTF8(i));
			    }
		    }
		    out.writeInt(-1); // end
		}
	
	
		protected void writeByteArray(ObjectOutputStream out, byte[] byteArray) throws IOException 
		{
			// A length of -1 stands for a null array and must match the check in readByteArray.
			if(byteArray == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(byteArray.length);
				out.write(byteArray);
			}
		}


		protected IntVector readIntVector(ObjectInputStream in) throws IOException
		{
		    int count;
			int size;

			size = in.readInt();
			IntVector vector = new IntVector.Basic(size);
			for(count = 0; count < size; ++count)
		    {
				vector.set(count, in.readInt());
		    }
			return vector;	
		}

		protected Dictionary readDictionary(ObjectInputStream in) throws IOException
		{
			int size = in.readInt();
			Dictionary dictionary = new SimpleDictionary();

			// The arrays are sized by the stored index range, so each entry returns to its
			// original index and the token IDs stay valid.
			int[] counts = new int[size];
			byte[][] byteValues = new byte[size][];

			for(;;)
			{
				int index;
	
				index = in.readInt();
				if(index == -1)
				{
					break;
			    }
	
				counts[index] = in.readInt();
				byteValues[index] = this.readByteArray(in);
		    }
	
			dictionary.reset(byteValues, counts);

			return dictionary;
		}


		protected byte[] readByteArray(ObjectInputStream in) throws IOException
		{
			int size = in.readInt();

		    if(size == -1)
			{
				return null;
		    }
			else
			{
				byte[] byteArray = new byte[size];
				in.readFully(byteArray);
				return byteArray;
		    }
		}
	}

}
