package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.Tokenizer;

import java.util.Iterator;
import java.util.List;

/**
 * Superclass for modifiers which expand portions of a query by using an external resource,
 * like a thesaurus.
 */
public abstract class Expanding implements Modifier
{
    /**
     * We use an external mechanism called getPhrases to
     * take care of the non-matching word for us.
     */
    public boolean matchesOriginalWord() { return false; }
    
    /**
     * Tokenizes the phrases and delegates to getPhrases(String[]).
     */
    public String[] getPhrases(Tokenizer tokenizer, String[] phrases)
    {
        return getPhrases(Term.getQueryTokens(tokenizer, phrases));
    }
    
    /**
     * This method is called to determine the extra phrases to
     * add to the original phrase. For example,
     * a synonym modifier might return all the synonyms of a given
     * non-stop word, or a removal modifier might return an empty array.
     */
    public String[] getPhrases(String[] tokens)
    {
        // Subclasses reached through getPhrases(Tokenizer, String[]) must override this, because
        // the base version always throws.
        throw new SearchRuntimeException("Should not be called.");
    }
    
    public static ObjectIterator getIterator(List subIterators)
    {
        // Copies the list into an array in list order. Every element must be an ObjectIterator or
        // the cast throws. An empty list gives a zero-length array to Operators.createIterator.
        ObjectIterator subs[] = new ObjectIterator[subIterators.size()];
        
        Iterator i = subIterators.iterator();
        int j = 0;
        while (i.hasNext()) {
            subs[j] = (ObjectIterator)i.next();
            ++j;
        }
        return Operators.createIterator(Operators.mySOr, subs);
    }
}
