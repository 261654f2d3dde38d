package com.weldero.search.otsql;

import com.weldero.search.index.IMetadata;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.util.WordIter;
import com.weldero.util.UTF8StringRange;

/** All the capabilities that filters/rankers/modifiers
    may use have to be exposed via this interface.
*/
public interface ISearchable {
    /**
     * Callers in AdvancedRankingSpec treat both a null result and an EmptyIterator as no matches.
     */
    ObjectIterator getIterator(Term t);
    ObjectIterator getProxIterator(Term t1, Term t2, int d, boolean ordered);
    /**
     * This is passed as the upper ID bound when building a NaryOrScoreIterator.
     */
    int getMaxInternalObjectID();
    Tokenizer getTokenizer();    
    WordIter getWordIterator(UTF8StringRange wi);
    IMetadata getMetadata();
}
