package com.weldero.search.tokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

////////////////////////////////////////////////////////////////////////
//
//   FUNCTION  : Highlights all the words in the 'terms' array
//               that match the words in the 'doc' string.  Returns
//               an array of long values which have the "packed"
//		 the following format...
//
//		 bit 63-48: index of terms array (first index is 0)
//		 bit 47-32: length
//		 bit 31-0 : byte offset from the start of the document
//
//  The return array is sorted by ascending offset.  If two
//  terms start with the same prefix, then the array index of
//  "terms" dictates order.
//
//  TODO: This code might benifit from a discussion and redesign.
//
//        LIMIT: The length of a single token can be no more then 255
//               BYTES in length!  If there are tokens which are only
//               128 *characters* in length, the tokenizer will
//               strip out the remaining characters, so you don't
//               have to do anything...
//
//               However... if you are providing a muli-byte string
//               who's character length is < 255 but the byte length
//               is > 255 you are going to have problems. :)
//
////////////////////////////////////////////////////////////////////////

public class HitHighlighter
{

    //+-
    //+- Class Used to for storeing hit locations as 64 bit ints.
    //+-
    //+- <term num> | <length> | <byte offset>
    //+-  16 bit    |  16 bit  |   32 bit
    //+-

    public static class Tok
	{

	    public static long match(int term, int offset, int end)
		{
		    // Example: term 2, offset 10, end 15 gives (2<<48)|(5<<32)|10. offset must be
		    // non-negative, or sign extension fills the upper fields.
		    return (long)term << 48 | (long)(end - offset) << 32 | offset;
		}

	    public static long match(int offset, int end)
		{
		    return (long)(end - offset) << 32 | offset;
		}

	    public static int startOffset(long m)
		{
		    return (int) (m & 0xFFFFFFFFl);
		}

	    public static int endOffset(long m)
		{
		    return startOffset(m) + length(m);
		}

	    public static int length(long m)
		{
		    // Reads only the low 8 bits of the length field, so only lengths up to 255 round-trip.
		    return (int) ((m >> 32) & 0xFFl);
		}
    
	    public static int termNum(long m)
		{
		    // Reads only 8 bits, so only term numbers up to 255 round-trip.
		    return (int) ((m >> 48) & 0xFFl);
		}
    
	    public static long setStartOffset(long m, int newOffset)
		{
		    // Keeps the term and the length and replaces the offset; newOffset must be
		    // non-negative for the same reason as in match.
		    return (m & 0xFFFFFFFF00000000l) | newOffset;
		}

	}

    //
    // We need a class for storing the sorted list of terms...
    // To do this we use an inner class...
    //
    protected class HHTerm 
	implements Comparable
	{
    
	    // This is a set of tokens that represent a single term.
	    // Most of the time it will only be a single token, but
	    // it could span multiple tokens if a character like '_'
	    // is forced to split the token 
	    private String [] fTermTokens;

	    // When the terms are sorted they won't match 1-->1 to
	    // the index's in the source terms array, so that is
	    // why we have to do this...
	    private int [] fTermNumbers;

	    public HHTerm( ArrayList termTokens, int termNumber )
		{
		    fTermTokens = new String[termTokens.size()];
		    for ( int i = 0; i < termTokens.size(); i++ )
			{
			    fTermTokens[i]=(String)termTokens.get(i);
			}
		    fTermNumbers    = new int[1];
		    fTermNumbers[0] = termNumber;
		}
	    /**
	     * Terms with more tokens sort first, and equal counts compare token by token, so first()
	     * in a set is the term with the most tokens.
	     */
	    public int compareTo(Object obj)
		{
		    HHTerm otherTerm = (HHTerm) obj;
		    String [] otherTermTokens = otherTerm.getTermTokens();
		    // bigger strings are less in score...
		    int diff = otherTermTokens.length - fTermTokens.length;
		    if ( 0 == diff )
			{
			    for ( int i=0;i<fTermTokens.length; i++ )
				{
				    diff = fTermTokens[i].compareTo(otherTermTokens[i]);
				    if ( diff != 0 ) return diff;
				}
			    return diff;
			}
		    return diff;
		}
	    public boolean equals(Object obj)
		{
		    return 0 == this.compareTo(obj);
		}
	    public String[] getTermTokens()
		{
		    return fTermTokens;
		}
	    /**
	     * Several input terms that map to the same tokens share one HHTerm and collect all their
	     * term numbers here.
	     */
	    public void addTermNumber(int num)
		{
		    int [] tmp = new int[fTermNumbers.length + 1];
		    for(int i=0;i<fTermNumbers.length;i++)
			tmp[i]=fTermNumbers[i];
		    tmp[fTermNumbers.length] = num;
		    fTermNumbers = tmp;
		}
	    public int [] getTermNumbers()
		{
		    return fTermNumbers;
		}
	}

    //
    // Note: This is the "normal" 'Livelink' tokenizer.
    //
    LivelinkTokenizer fLLTokenizer;
    Mapper fMapper;

    //
    // TODO: This will not be memory efficient for large
    // data sets...
    //
    public HitHighlighter()
	{
	    fLLTokenizer = new LivelinkTokenizer();
	    fMapper = fLLTokenizer.getMapper();
	}

    //
    // Returns the term's mapped tokens as an "HHTerm"
    //
    private HHTerm termToHHTerm(String term,int termNum)
	{
		
	    int start = 0;
	    int end = 0;    
	    int maxEnd = 0;
	    int len = term.length();
			
	    ArrayList termTokens = new ArrayList();
	    Breaker breaker = fLLTokenizer.getBreaker(term);
			
	    // This little bit is taken from the 'index' operation...
	    while (end < len)
		{	
		    // A new token is fetched only once the previous one has been fully consumed in
		    // 128-char pieces, matching the walk in getHits.
		    if (start == end)
			{
			    end = breaker.next();
			    maxEnd = end;
			}
		    else
			maxEnd = start + Math.min(128,end-start);
		    if (maxEnd > start + 128) {maxEnd = start + 128;}

		    // Only word pieces become term tokens; a term with no words gets zero tokens.
		    if (1 == breaker.getPartition())
			{
			    fMapper.map(term, start, maxEnd);
			    termTokens.add(fMapper.getMappedForm());
			} 		
		    start = maxEnd;
		}
	
	    return new HHTerm( termTokens, termNum );

	}

    private void addOrUpdateSet(TreeSet termsSet,String term,int termNum)
	{

	    HHTerm hhterm = termToHHTerm(term,termNum);

	    // contains and tailSet use compareTo, so tailSet(hhterm).first() is the equal element
	    // already in the set.
	    if ( termsSet.contains(hhterm) )
		{ 
		    // find an exisiting HHTerm and update
		    SortedSet subset = termsSet.tailSet(hhterm);
		    hhterm = (HHTerm) subset.first();
		    hhterm.addTermNumber(termNum);
		}
	    else
		{
		    // Create a new one and add
		    termsSet.add(termToHHTerm(term,termNum));
		}

	}

    private TreeSet termsToSortedSet(String [] terms)
	{

	    TreeSet termsSet = new TreeSet();

	    // The array index is kept as the term number, so hits refer to the caller's positions;
	    // null entries are skipped.
	    for (int i = 0; i < terms.length; i++)
		{	
		    // dont process null's
		    if ( null != terms[i] )
			{
			    addOrUpdateSet(termsSet,terms[i],i);
			}
		}			
	    return termsSet;
	}

    /**
     * docTerms and docMatches form a ring of n tokens, with the oldest at start. Terms are tried
     * longest first and the first match wins. Returns the number of tokens consumed, or 1 when
     * nothing matched.
     */
    private int findAndAddHit(String doc,TreeSet sortedTerms,String [] docTerms, long [] docMatches,int start,int tmcount, ArrayList hits)
	{

	    int n= docTerms.length;
	    Iterator iter = sortedTerms.iterator();
	    int suffix = 0;
	    int used   = 1;
	    boolean haveMatch = false;
						
	    while ( iter.hasNext() && !haveMatch ) 
		{	    
		    boolean beq;
		    HHTerm term = (HHTerm) iter.next();
		    String [] termTokens = term.getTermTokens();
		    // A term without words matches nothing, and such terms sort last.
		    if (termTokens.length == 0) break;
										
		    int tokenCount  = Math.min(termTokens.length,tmcount);
		    // Number of extra start positions in the window: a window of 3 and a 1-token term
		    // tries offsets 0, 1 and 2.
		    suffix =tmcount - termTokens.length;

		    beq = true;
		    for (int j = 0; j<=suffix; j++)
			{
			    int i;
			    for (i=j;i<tokenCount+j;i++)
				{
				    if (!docTerms[(start + i) % n].equals(termTokens[i-j])) 
					{
					    beq = false;
					    break;
					}
				}
			    if (beq)
				{
				    haveMatch = true;
				    int [] termNumbers = term.getTermNumbers();
				    int astart = Tok.startOffset(docMatches[(start + j) % n]);
				    int aend=Tok.endOffset(docMatches[(start + tokenCount+j-1) % n]);
				    // TODO: compute aend but faster...
				    int realEnd = astart;
				    // Turns the match length into bytes while the offset stays in chars: a start
				    // of 4 with "éa" gives realEnd 7 and length 3.
				    for(i=astart;i<aend;i++)
					{
					    realEnd += byteCount( doc.charAt(i) );
					}
				    
				    for (i=0; i<termNumbers.length; i++)
					{
					    long hit   = Tok.match(termNumbers[i],astart,realEnd);
					    hits.add( new Long(hit) );
					}
				    // We consume what ever came first...
				    used = termTokens.length;
				    break;
				}
			}

		}

	    return used;
	}

    private long [] hitsToArray(ArrayList hitsArray)
	{
	    long [] hits=new long[hitsArray.size()];

	    for (int i=0; i<hitsArray.size(); i++)
		{
		    hits[i]=((Long) hitsArray.get(i)).longValue();
		}
	    return hits;
	}
	
    //+-
    //+- The main event...
    //+-
    public long[] getHits(String doc, String [] terms, boolean ignoreXML)
	{

	    // A null doc, or null or empty terms, gives an empty array.
	    if ( null != doc && null != terms && terms.length != 0 )
		{

		    //
		    // get a sterted list of terms
		    TreeSet sortedTerms = termsToSortedSet(terms);

		    int start = 0;
		    int end   = 0;    
		    int maxEnd= 0;
		    int len   = doc.length();

		    //
		    // Input document 'state' vars...
		    int i     = 0;
		    int start_i = 0;
		    int n     = 0;

		    // first() is the term with the most tokens, and its count sets the window size; at
		    // least one non-null term is needed.
		    int tmcount = ((HHTerm) sortedTerms.first()).getTermTokens().length;
		    long [] docMatches = new long[tmcount];

		    // If even the longest term has no word tokens, nothing can match.
		    if ( 0 == tmcount ) return docMatches;

		    String [] docTerms = new String[tmcount];

		    ArrayList hits = new ArrayList();

		    Breaker breaker = fLLTokenizer.getBreaker(doc);

		    boolean inXML = false;

		    while (end < len) 
			{	

			    if (start == end)
				{
				    end = breaker.next();
				    maxEnd = end;
				}
			    else
				maxEnd = start + Math.min(128,end-start);
			    if (maxEnd > start + 128) {maxEnd = start + 128;}
																				
			    // Need to deal with issues arrising from the
			    // contents of labeled XML being split and
			    // getting added to the array.
			    if ( inXML &&                                  // We've started ignoring XML and...
				 0 == breaker.getPartition() &&            // This is ignorable stuff and...
				 -1 != doc.substring(start,maxEnd).indexOf('>') ) // We found the end of the XML
				{
				    // Words inside a tag are skipped until a non-word piece containing '>'
				    // appears.
				    inXML = false;
				}
			    else			
				if ( 1 == breaker.getPartition() &&
				     ignoreXML &&
				     '<' == doc.charAt(start) )
				    {
					// We detect the start on an XML block and need
					// to set 'inXML' to true unless we can find
					// the end
					if ( -1 == doc.substring(start,maxEnd).indexOf('>') )
					    {
						// With ignoreXML, a word starting with '<' is never indexed; when it has
						// no '>', the words after it are skipped as well.
						inXML = true;
					    }
				    }
				else
				    // Normal processing...
				    if ( 1 == breaker.getPartition() && !inXML)
					{
					    fMapper.map(doc, start, maxEnd);
					    // i is the ring write position and n is the number of tokens held.
					    docMatches[i % tmcount] = Tok.match(start,maxEnd);
					    docTerms[i % tmcount]   = fMapper.getMappedForm();

					    i=((i+1) % tmcount);
					    if ( n < tmcount ) n++;
								
					    if ( n >= tmcount )
						{
						    // Consumed tokens leave the window; the remaining ones are tried again
						    // once it refills.
						    n-= findAndAddHit(doc, sortedTerms,docTerms,docMatches,i,tmcount,hits);
						    // With the ring full, i was the oldest token; the n tokens left are the
						    // newest ones, and the tail pass starts at the first of them.
						    start_i=(i+tmcount-n)%tmcount;
						}

					} // endif add stuff to the stream...

			    start = maxEnd;

			} // while stuff in the 'doc' to process...

		    // In this case, the tail's shorter then the 'window' size, so we
		    // want to s till process it...
		    while ( n > 0 && end > 0 )
			{
			    int used = findAndAddHit(doc,sortedTerms,docTerms,docMatches,start_i,n,hits);
			    start_i = (start_i+used)%tmcount;
			    n -= used;
			}

		    // Hits carry char offsets up to this point; the conversion expects them in ascending
		    // start order.
		    return charOffsetsToByteOffsets(doc,hitsToArray(hits));

		}


	    return new long[0];

	}


    //
    // A big 'switch' was just to much, so here's a simple
    // little utility function.  The assumption is that
    // 7 bit is going to have a byte count of 1, so we optimize
    // for that case...
    //
    protected int byteCount(char c)
	{
	    // TODO: this */whole* thing should be tinkered with...
	    if (c<128) return 1;
	    // These are UTF-8 byte lengths of a UTF-16 char: below 0x80 one byte, below 0x800 two,
	    // each half of a surrogate pair two (four for the pair), otherwise three.
	    if (c<2048) return 2;
	    if (c >= 0xD800 && c <= 0xDFFF) return 2;
	    return 3;
	}

    // This is inherently *VERY* slow...
    // TODO: Find a way to optimize this...
    public long [] charOffsetsToByteOffsets(String doc,long [] hits)
	{

	    long [] results = new long[hits.length];
	    if ( hits.length==0 )
		{
		    return results;
		}
	    int hitNum          = 0;
	    int thisHitOffset   = Tok.startOffset(hits[hitNum]);
	    int adjustedOffset  = 0;

	    // itterate though all of the characters and compute
	    // the byte number from the start of the string
	    for (int i=0; i<doc.length(); i++)
		{
		    // if the hit is here, do all the ones
		    // that have the same start...
		    if ( i == thisHitOffset )
			{
			    int j = hitNum;
			    // All hits sharing this start get the same byte offset; their lengths were already
			    // converted in findAndAddHit.
			    while ( j < hits.length && i == Tok.startOffset(hits[j]))
				{
				    results[j]=Tok.setStartOffset(hits[j],adjustedOffset);
				    j++;
				}
			    hitNum = j;
			    // Returns as soon as every hit has been placed.
			    if ( hitNum < hits.length )
				{
				    thisHitOffset = Tok.startOffset(hits[hitNum]);
				} else return results;
			} 

		    adjustedOffset += byteCount( doc.charAt(i) );

		}

	    return results;
	}

}
