/*
 * Holds the SubIndex list for one config and turns query Terms into ObjectIterators over postings.
 * The single-term getPostingsIterator handles terms with no phrase, applies comparators and
 * modifiers, resolves field names into region byte arrays, and requires one subindex to hold every
 * region. It then returns a plain PostingIterator, an OR over expansions, a scanning iterator or
 * an empty one. The two-term overload builds proximity iterators from joined word lists. Most
 * results pass through ObjectIteratorUtils.transform to apply negation and scoring.
 */
package com.weldero.search.index.content;

import com.weldero.search.index.Config;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.content.subindex.SubIndex;
import com.weldero.search.index.content.subindex.SubIndexWordIterator;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.OrObjectIterator;
import com.weldero.search.modifiers.Comparator;
import com.weldero.search.modifiers.Expanding;
import com.weldero.search.modifiers.Modifier;
import com.weldero.search.modifiers.Scanning;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8StringRange;

public class IndexObject implements IndexConstants {
    public Config cfg;
    public Tokenizer contentTokenizer;
    public SubIndex[] subIndexes;
    public int numberOfSubIndexes;

    public IndexObject(Config cfg,Tokenizer contentTokenizer) {
        this.cfg = cfg;
        this.contentTokenizer = contentTokenizer;
        // The array is sized from the config's subindex count; add fills it in order, and
        // IndexManager adds one SubIndex per config entry.
        subIndexes = new SubIndex[cfg.numberOfSubIndexes()];
    }

    public void add(SubIndex si) {
        subIndexes[numberOfSubIndexes++] = si;
    }


    static ObjectIterator empty(Term t,int iMaxInternalObjectID) {
        // The term's negation and scoreable flags are passed on, so the empty result matches how
        // the term would have combined.
        return ObjectIteratorUtils.getEmpty(t.isNegative(),iMaxInternalObjectID,t.fIsScoreable);
    }

    //nothing applies, so just get the simple thing
    private ObjectIterator getNonModifiedIterator(Term t,int iMaxInternalObjectID,byte[][] regions) {
        byte[][] searchWords = t.getQueryWords(contentTokenizer,true);
        if(searchWords == null)
            return ObjectIteratorUtils.getAll(t.isNegative(),iMaxInternalObjectID,t.fIsScoreable);
        // dist -1 is a value the proximity overload rejects, so this path never asks for a
        // distance check.
        return new PostingIterator(searchWords,-1,0,regions,this,iMaxInternalObjectID,t,null);
    }

    private boolean regionsExist(byte[][] regions) {
        // A null or empty region list means no field filter, so the check passes.
        if(regions == null || regions.length == 0) //no regions term makes sense
            return true;
        // For each subindex, every region is looked up until one is missing, and then the next
        // subindex is tried. For example, with regions {a,b}, subindex 0 holding only a and
        // subindex 1 holding both, the loop returns true at i=1, j=1.
        for(int i=0; i<numberOfSubIndexes; i++) {
            for(int j=0; j < regions.length; j++) {
                SubIndexWordIterator siwi = new SubIndexWordIterator(regions[j],subIndexes[i],true,true,0,null);
                // The word iterator is closed at once; only its bFoundWord flag is used.
                siwi.done();
                if(!siwi.bFoundWord)
                    //then there's an invalid region
                    break;
                else if(j == regions.length - 1)
                    //then, to have gotten here, all regions have been found
                    return true;
            }
        }
        //here, none of the subindexes has all of the regions
        return false;
    }

    public ObjectIterator getPostingsIterator(Term t,int iMaxInternalObjectID) {
        Modifier m = t.fModifier;
        byte[][] regions = null;

        // A term with no phrase matches every object when it has no fields, or otherwise matches
        // through a RegionPostingIterator over those fields.
        if(t.fRealPhrase.length == 0) {
            if(t.fRealFields == null)
                return ObjectIteratorUtils.getAll(t.isNegative(),iMaxInternalObjectID,t.fIsScoreable);
            else {
                if(null == (regions = getRegions(t.fRealFields)))
                    return empty(t,iMaxInternalObjectID);
                //a PostingIterator just won't cut it, we need a RegionPostingIterator
                ObjectIterator oi = new RegionPostingIterator(regions,this);
                return ObjectIteratorUtils.transform(t.isNegative(),oi,iMaxInternalObjectID,t.fIsScoreable);
            }
        }

        String comp = null;
        if(t.fComparator != null) {
            comp = t.fComparator.getName();
            // Equality and inequality comparators leave m as it is. Any other comparator yields an
            // empty result if the term also has a modifier; otherwise Comparator.create turns it
            // into the modifier used below.
            if(comp == Comparators.myEqual || comp == Comparators.myNotEqual) {
            } else if(m != null) //lt gt etc combined with a modifier gives null
                return empty(t,iMaxInternalObjectID);
            else if(null == (m = Comparator.create(comp))) {
                return empty(t,iMaxInternalObjectID);
            }
        }

        if(t.fRealFields != null && (regions = getRegions(t.fRealFields)) == null)
            //no regions, therefore none found
            return empty(t,iMaxInternalObjectID);

        //to this point, regions is either a list of regions or null (no filter)
        //now check to see that each word is in each subindex
        if(!regionsExist(regions))
            return empty(t,iMaxInternalObjectID);

        ObjectIterator oi;
        if(m == null)
            oi = getNonModifiedIterator(t,iMaxInternalObjectID,regions);
        else if(m instanceof Expanding) {
            // Each expansion becomes its own Term with the same fields and scoring flags and is
            // resolved recursively; the results are joined with mySOr.
            String[] expansions = ((Expanding)m).getPhrases(contentTokenizer,t.fRealPhrase);
            ObjectIterator[] subs = new ObjectIterator[expansions.length];
            for(int i=0; i<subs.length; i++) {
                Term t1 = new Term(t.fRealFields,null,null,new String[] { expansions[i]},t.fScoreUsingCWI,t.fIsScoreable);
                subs[i] = getPostingsIterator(t1,iMaxInternalObjectID);
            }
            oi = Operators.createIterator(Operators.mySOr,subs);
        } else if(m instanceof Scanning) {
            // This path returns without the transform below, so Scanning.getContentIterator itself
            // receives the term and its flags.
            return Scanning.getContentIterator(
                (Scanning) m,
                contentTokenizer,
                t,
                this,
                regions,
                iMaxInternalObjectID
            );
        } else //modifier not currently supported for content queries
            oi = EmptyIterator.instance;

        return ObjectIteratorUtils.transform(t.isNegative(),oi,iMaxInternalObjectID,t.fIsScoreable);
    }

    public ObjectIterator getPostingsIterator(Term t1,Term t2,int dist,int iMaxInternalObjectID,boolean bHasDirection) {
        byte[][] searchWordsT1 = t1.getQueryWords(contentTokenizer,true);
        byte[][] searchWordsT2 = t2.getQueryWords(contentTokenizer,true);

        // Proximity needs a non-negative distance, no comparator or modifier on either term, and
        // non-empty word lists for both.
        if(dist < 0 || t1.fComparator != null || t2.fComparator != null || t1.fModifier != null || t2.fModifier != null
           || t1.fPhrase == null || t2.fPhrase == null || searchWordsT1 == null || searchWordsT2 == null || searchWordsT1.length == 0
           || searchWordsT2.length == 0)
            return empty(t1,iMaxInternalObjectID);
        byte[][] regions1 = getRegions(t1.fRealFields);
        byte[][] regions2 = getRegions(t2.fRealFields);

        // Both terms must have the same fields: either neither has any, or both convert to lists
        // of equal length whose byte arrays match byte for byte. One term with fields and one
        // without gives an empty result.
        if(t1.fRealFields == null && t2.fRealFields == null) {
            //nothing to do
        } else if(regions1 == null || regions2 == null || regions1.length != regions2.length)
            return empty(t1,iMaxInternalObjectID);
        else { //do a deep equality
            for(int i=0; i < regions1.length; i++) {
                if(regions1[i].length != regions2[i].length)
                    return empty(t1,iMaxInternalObjectID);
                for(int k=0; k < regions1[i].length; k++)
                    if(regions1[i][k] != regions2[i][k])
                        return empty(t1,iMaxInternalObjectID);
            }
        }

        //here regions1 serves both
        if(!regionsExist(regions1)) //do it for just one, since we compared them against each other above
            return empty(t1,iMaxInternalObjectID);

        int t1Length = searchWordsT1.length;
        int t2Length = searchWordsT2.length;

        // A holds the words of t1 followed by t2, B those of t2 followed by t1
        byte[][] A = new byte[t1Length + t2Length][];
        byte[][] B = new byte[t1Length + t2Length][];
        // With t1 words [x,y] and t2 words [z], A becomes [x,y,z] with split index 2, and B
        // becomes [z,x,y] with split index 1.
        for(int i=0; i < t1Length; i++) {
            A[i] = searchWordsT1[i];
            B[i+t2Length] = searchWordsT1[i];
        }

        for(int i=0; i<t2Length; i++) {
            A[i + t1Length] = searchWordsT2[i];
            B[i] = searchWordsT2[i];
        }

        // A directional search tries only the t1-then-t2 order, while an undirected one ORs both
        // orders using t1's return count.
        if(bHasDirection)
            return new PostingIterator(A,dist,t1Length,regions1,this,iMaxInternalObjectID,t1,null);
        else
            return new OrObjectIterator(
                new PostingIterator(A,dist,t1Length,regions1,this,iMaxInternalObjectID,t1,null),
                new PostingIterator(B,dist,t2Length,regions2,this,iMaxInternalObjectID,t2,null),
                t1.fReturnCount
            );
    }

    /**
     * Each name is UTF-8 encoded into its own 1024-byte buffer. ["OTData"] yields an empty array,
     * which regionsExist treats as no filter, and a null input yields null.
     */
    public static byte[][] getRegions(String[] regions) {
        if(regions == null)
            return null;
        int skip = 0;
        //OTData must match all fields, so we should never use it as a region
        if(regions.length > 0 && regions[0].equals("OTData"))
            ++skip;
        byte[][] regs = new byte[regions.length - skip][];
        for(int i=skip;i<regions.length;i++) {
            byte[] ba = new byte[1024];
            UTF8.convert(regions[i],ba);
            regs[i-skip] = ba;
        }
        return regs;
    }

    public PostingsWordIteratorWithIndexIndexInfo getPostingsWordIterator(UTF8StringRange range,boolean bAllWords) {
        return new PostingsWordIteratorWithIndexIndexInfo(range,this,bAllWords);
    }
}
