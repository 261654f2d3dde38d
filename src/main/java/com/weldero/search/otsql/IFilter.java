package com.weldero.search.otsql;

import com.weldero.search.iterators.ObjectIterator;

import java.util.List;

/** filters and other objects that can be put in query syntax tree 
implement this interface. */
public interface IFilter {

   String getName();
   
   int getDepth();

   ObjectIterator getIterator(ISearchable container);

   /** Matches trees and returns matching subset subtree of 
    template tree tpl. */
   IFilter getMatchingSubtree(IFilter tpl);
   
    /**get a list of all applicable terms that are used in scoring a document*/
    List getTerms(List list);

    /**
     * getTerms above must return the list it is given, because AdvancedRankingSpec passes a
     * LinkedList and casts the result back.
     */
    void setScoreable();
}
