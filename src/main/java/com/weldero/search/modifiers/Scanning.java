/*
 * Expands a query term by walking indexed words in sorted order and testing each against range
 * matchers built by a concrete subclass. Each builder merges the postings of every matching word
 * into one score-per-item array held by the inner Iterator. A matcher's lexical range lets the
 * dictionary walks skip words below every range and drop matchers once the walk has passed them;
 * only words inside a range get the full match test. When an extra phrase is set, it must have
 * hits, and it is either joined into each matched phrase or ANDed with the merged result. expand
 * instead collects matching words into a caller's set under a count budget. The builders check the
 * query timeout periodically and log their running time at log level 5.
 */
package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.content.IndexObject;
import com.weldero.search.index.content.PostingIterator;
import com.weldero.search.index.content.PostingsWordIteratorWithIndexIndexInfo;
import com.weldero.search.iterators.AndObjectIterator;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.ISearchable;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.util.WordIter;
import com.weldero.util.BufferedStringConverter;
import com.weldero.util.Dictionary;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;

import java.util.Set;

/**
 * The scanning modifier iterates through the entire Dictionary.
 * 
 * 
 */
public abstract class Scanning implements Modifier
{
    /**
     * Item scores have a minimum valid score of -1, with larger truncated
     * values being higher scores. An empty score value is represented by the
     * value -2.
     */
    final static byte sMinValidScore = -1;

    /**
     * Set when the modifier is created; the inner Iterator declares its own fStartTime, which
     * hides this one inside that class.
     */
    protected long fStartTime = GeneralUtils.getTime();

    /**
     * Extra word paired with the scanned term. When non-null, every builder first requires it to
     * have hits, and then either joins it into each phrase or ANDs its iterator with the result.
     */
    protected String fExtraPhrase;

    /**
     * Interface that is used to allow iterators to be obtained in a generic way
     * from different index iterator types.
     */
    public interface Callback
    {
        /**
         * Returns hits for a whole term; the builders use it for the extra phrase and for two-word
         * phrases, passing their end as max.
         */
        public ObjectIterator getIterator(Term t, int max);

        /**
         * Returns hits for one dictionary word ID; getAccumulatorIterator passes its o and o2
         * through unchanged.
         */
        public ObjectIterator getIterator(int id, Object o, Object o2);
    }

    /**
     * Base modifiers report false; the method is public and non-final, so a subclass can override
     * it.
     */
    public boolean matchesOriginalWord()
    {
        return false;
    }

    /**
     * Tokenizes the phrase with Term.getQueryTokens and hands the tokens to the protected
     * overload, so the matchers come entirely from the subclass version of that overload.
     */
    public RangeMatcher[] getMatchers(Tokenizer tokenizer, String[] phraseArray)
    {
        String[] t = Term.getQueryTokens(tokenizer, phraseArray);
        return getMatchers(t);
    }

    /**
     * Subclasses override this to build matchers from the tokens; if this base version runs, the
     * search fails with a SearchRuntimeException.
     */
    protected RangeMatcher[] getMatchers(String[] t)
    {
        // Throw a RuntimeException if the call gets this far.
        throw new SearchRuntimeException("Should not be called.");
    }

    /**
     * Same as the two-argument form with score weight 1.
     */
    public Iterator getIterator(int end)
    {
        return new Iterator(end);
    }

    /**
     * Creates an inner iterator with slots for IDs 0 through end inclusive, bound to this Scanning
     * instance.
     */
    public Iterator getIterator(int end, int scoreWeight)
    {
        return new Iterator(end, scoreWeight);
    }

    /**
     * Dedicated extra-searching routine that doesn't look at words that don't
     * begin/end as appropriate.
     */
    public static ObjectIterator getTextFieldIterator(String name,
            Scanning scanning, Dictionary dictionary, Tokenizer tokenizer,
            Term term, int end, Callback callback, Object o, Object o2)
    {
        // Start time for the log line in the finally block, which runs on every return path and on
        // exceptions.
        long startTime = GeneralUtils.getTime();
        try
        {
            // Chooses the word order in the phrase built below: for a left truncation the matched
            // word comes first and the extra phrase second; otherwise the extra phrase comes
            // first.
            final boolean leftTrunc = scanning instanceof LeftTruncation;
            RangeMatcher[] matchers = scanning.getMatchers(tokenizer,
                            term.fPhrase);
            // Null or empty matchers mean no word can match, so the else branch returns the shared
            // empty iterator.
            if (null != matchers && 0 < matchers.length)
            {
                // The bitwise | binds tighter than &&, so this requires an extra phrase and either
                // a left or a right truncation; every other case falls through to
                // getAccumulatorIterator.
                if ((null != scanning.fExtraPhrase)
                        && scanning instanceof LeftTruncation
                                | scanning instanceof RightTruncation)
                {
                    if (null != scanning.fExtraPhrase)
                    {
                        // Probes the extra phrase on its own; if the callback returns an empty
                        // iterator, the method returns empty without walking the dictionary.
                        Term t = new Term(null, null, null, new String[] {scanning.fExtraPhrase});
                        ObjectIterator temp = callback.getIterator(t, end);
                        if (temp instanceof EmptyIterator)
                        {
                            return EmptyIterator.instance;
                        }
                        // The probe is used only for the emptiness test, so it is released at
                        // once.
                        temp.done();
                    }

                    // Receives the merged scores, one per item ID from 0 to end, across all
                    // matched phrases.
                    Scanning.Iterator soi = scanning.getIterator(end);

                    // find out minimum match value
                    UTF8String minStart = matchers[0].getRange().getLower();
                    // Picks the smallest lower bound. For example, ranges starting at car and cat
                    // give car, so the skip loop below stops at the first word that any matcher
                    // could accept.
                    for (int i = 1; i < matchers.length; ++i)
                    {
                        UTF8String s = matchers[i].getRange().getLower();
                        if (minStart.compare(s) > 0)
                        {
                            minStart = s;
                        }
                    }

                    // Number of live matchers; a matcher whose range the walk has passed is
                    // swapped past this count and never tested again.
                    int length = matchers.length;
                    // Walks words in dictionary order; the pruning below treats that order as the
                    // one UTF8String.compare and the range tests use.
                    Dictionary.UTF8Iterator iter = dictionary.getUTF8Iterator();
                    byte[] b;
                    int s;
                    int l;
                    // skip dictionary words that are less than the minimum
                    // to be matched
                    do
                    {
                        // If the dictionary runs out before reaching minStart, no word falls in
                        // any range.
                        if (!iter.next())
                        {
                            return EmptyIterator.instance;
                        }
                        b = iter.getBuffer();
                        s = iter.getStart();
                        l = iter.getLength();
                    } while (minStart.compare(b, s, l) > 0);

                    // One-element phrase array reused for every match and rewritten before each
                    // Term is built from it.
                    final String[] phrase = new String[1];

                    // reusable extra buffer to safely pass converted strings
                    // to user code
                    BufferedStringConverter stringConverter = new BufferedStringConverter(
                                    dictionary.getMaximumUTF8Length());
                    ObjectIterator poi;

                    // b,s,l tuple contains current word to be examined ,
                    // position of word in inverted index etc
                    int fTimeoutTrigger = 0;
                    // Each pass tests the current word, the bytes b from s for length l, against
                    // the live matchers and then advances. The loop ends when the dictionary runs
                    // out or every matcher has been passed.
                    while (true)
                    {
                        // At most one iterator is added per word, because the break after a match
                        // skips the remaining matchers.
                        for (int j = 0; j < length; ++j)
                        {
                            // test if found letters come before range
                            if (!matchers[j].getRange().matchesLower(b, s, l))
                            {
                                // The word sorts below this range, but a later word may still fall
                                // inside it, so the matcher stays live.
                                continue;
                            }

                            // test if found letters come after range
                            if (!matchers[j].getRange().matchesUpper(b, s, l))
                            {
                                // total ordering means that no remaining words
                                // can fall in this range
                                // so cut down on examined
                                // expressions
                                matchers[j] = matchers[length - 1];
                                // Once no matchers remain, no later word can match, so the results
                                // so far are returned without reading the rest of the dictionary.
                                if (0 == --length)
                                {
                                    return soi;
                                }
                                // Re-tests slot j, which now holds the matcher moved from the end;
                                // without this step that matcher would be skipped for the current
                                // word.
                                --j;
                                continue;
                            }
                            // The post-increment fires when the counter reads 100, so the timeout
                            // is checked on every 101st in-range word, measured from the result
                            // iterator's start time.
                            if (fTimeoutTrigger++ == 100)
                            {
                                Query.checkTimeout("Scanning modifier",
                                                soi.fStartTime);
                                fTimeoutTrigger = 0;
                            }
                            // Full match on the decoded word, since the range tests only bound it.
                            // The converter reuses one buffer sized to the longest dictionary
                            // word.
                            if (matchers[j].matches(stringConverter.convert(b,
                                            s, l)))
                            {
                                if (leftTrunc)
                                {
                                    // Matched word first: word ab with extra phrase cd gives the
                                    // phrase ab cd.
                                    phrase[0] = new StringBuffer()
                                                    .append(
                                                                    UTF8.convert(
                                                                                    iter.getBuffer(),
                                                                                    iter.getStart(),
                                                                                    iter.getLength()))
                                                    .append(" ").append(
                                                                    scanning.fExtraPhrase).toString();
                                }
                                else
                                {
                                    // Extra phrase first: word ab with extra phrase cd gives the
                                    // phrase cd ab.
                                    phrase[0] = new StringBuffer()
                                                    .append(
                                                                    scanning.fExtraPhrase)
                                                    .append(" ")
                                                    .append(
                                                                    UTF8.convert(
                                                                                    iter.getBuffer(),
                                                                                    iter.getStart(),
                                                                                    iter.getLength()))
                                                    .toString();
                                }
                                Term t = new Term(null, null, null, phrase);
                                // Gets hits for the two-word phrase. Its scores are merged into
                                // soi and the iterator is released before the next word.
                                poi = callback.getIterator(t, end);
                                // add iterator then
                                // close to reclaim memory
                                soi.addIterator(poi);
                                poi.done();
                                break;
                            }
                        }

                        // Moves to the next dictionary word; running out ends the scan with
                        // whatever has been merged so far.
                        if (!iter.next())
                        {
                            return soi;
                        }
                        b = iter.getBuffer();
                        s = iter.getStart();
                        l = iter.getLength();
                    }
                }
                // Reached when there is no extra phrase or the modifier is neither truncation
                // type; the accumulator path rebuilds the matchers itself.
                return getAccumulatorIterator(name, scanning, dictionary,
                                tokenizer, term, end, callback, o, o2);
            }
            else
            {
                return EmptyIterator.instance;
            }
        }
        finally
        {
            // Logs only at level 5 or above, naming the term by its first phrase element, or by an
            // empty string if there is none.
            if (Log.log.getLogLevel() >= 5)
            {
                Log.log
                                .write(
                                                new StringBuffer().append(
                                                                "Content scanning for ").append(
                                                                scanning.getName()).append(
                                                                " \"").append(
                                                                (term.fPhrase == null || term.fPhrase.length == 0) ? ""
                                                                                : term.fPhrase[0]).append(
                                                                "\"").append(
                                                                " took ").append(
                                                                GeneralUtils.getTimeDiff(startTime)).append(
                                                                " ms").toString(),
                                                5);
            }
        }
    }

    /**
     * Dedicated extra-searching routine that doesn't look at words that don't
     * begin/end as appropriate.
     */
    public static ObjectIterator getAccumulatorIterator(String name,
            Scanning scanning, Dictionary dictionary, Tokenizer tokenizer,
            Term term, int end, Callback callback, Object o, Object o2)
    {
        // Works like getTextFieldIterator, but fetches postings by dictionary word ID and ANDs the
        // extra phrase with the result instead of joining it into phrases.
        long startTime = GeneralUtils.getTime();
        try
        {
            RangeMatcher[] matchers = scanning.getMatchers(tokenizer,
                            term.fPhrase);
            if (null != matchers && 0 < matchers.length)
            {
                ObjectIterator andIter = null;
                // If the extra phrase has no hits, the AND would be empty, so the walk is skipped.
                // Otherwise its iterator is kept and ANDed with the scan result on each non-empty
                // return.
                if (null != scanning.fExtraPhrase)
                {
                    Term t = new Term(null, null, null, new String[] {scanning.fExtraPhrase});
                    andIter = callback.getIterator(t, end);
                    if (andIter instanceof EmptyIterator)
                        return EmptyIterator.instance;
                }

                // Scoreable terms get weight 1 and others 0; under pre-Jan07 ranking the iterator
                // ignores this and reports 1.
                int scoreWeight = term.fIsScoreable ? 1 : 0;
                Scanning.Iterator soi = scanning.getIterator(end, scoreWeight);

                // find out minimum match value
                UTF8String minStart = matchers[0].getRange().getLower();
                for (int i = 1; i < matchers.length; ++i)
                {
                    UTF8String s = matchers[i].getRange().getLower();
                    if (minStart.compare(s) > 0)
                    {
                        minStart = s;
                    }
                }

                int length = matchers.length;
                Dictionary.UTF8Iterator iter = dictionary
                                .getUTF8Iterator();
                byte[] b;
                int s;
                int l;
                // skip dictionary words that are less than range
                do
                {
                    if (!iter.next())
                    {
                        // The dictionary ran out before reaching minStart, so the extra-phrase
                        // iterator is released because it will not be returned.
                        if (null != andIter)
                            andIter.done();
                        return EmptyIterator.instance;
                    }
                    b = iter.getBuffer();
                    s = iter.getStart();
                    l = iter.getLength();
                } while (minStart.compare(b, s, l) > 0);

                ObjectIterator poi;

                // reusable extra buffer to safely pass converted strings to
                // user code
                BufferedStringConverter stringConverter = new BufferedStringConverter(
                                dictionary.getMaximumUTF8Length());

                // b,s,l tuple contains current word to be examined , position
                // of word in inverted index etc
                int fTimeoutTrigger = 0;

                while (true)
                {

                    for (int j = 0; j < length; ++j)
                    {

                        // test if found letters come before range
                        if (!matchers[j].getRange().matchesLower(b, s, l))
                        {
                            continue;
                        }

                        // test if found letters come after range
                        if (!matchers[j].getRange().matchesUpper(b, s, l))
                        {
                            // total ordering means that no remaining words can
                            // fall in this range
                            // so cut down on examined
                            // expressions
                            matchers[j] = matchers[length - 1];
                            // All matchers have been passed: the merged results are returned,
                            // ANDed with the extra phrase when one was given.
                            if (0 == --length)
                                return andIter == null ? (ObjectIterator)soi
                                                : new AndObjectIterator(andIter,
                                                                soi);
                            --j;
                            continue;
                        }

                        if (fTimeoutTrigger++ == 100)
                        {
                            Query
                                            .checkTimeout("Scanning modifier",
                                                            soi.fStartTime);
                            fTimeoutTrigger = 0;
                        }
                        if (matchers[j].matches(stringConverter.convert(b, s, l)))
                        {
                            // Looks up postings by the current word's dictionary ID rather than by
                            // a term.
                            poi = callback.getIterator(iter.getID(), o, o2);
                            // add iterator then
                            // close to reclaim memory
                            soi.addIterator(poi);
                            // Keeps the lowest IDF among the matched words' iterators, read before
                            // poi is released.
                            soi.setStemIDFIfLower(poi.getIteratorIDF());
                            poi.done();
                            break;
                        }
                    }

                    // The dictionary is exhausted: the same AND-or-plain result as when all
                    // matchers are passed.
                    if (!iter.next())
                    {
                        return null == andIter ? (ObjectIterator)soi
                                        : new AndObjectIterator(andIter, soi);
                    }
                    b = iter.getBuffer();
                    s = iter.getStart();
                    l = iter.getLength();
                }
            }
            else
            {
                return EmptyIterator.instance;
            }
        }
        finally
        {
            if (Log.log.getLogLevel() >= 5)
            {
                Log.log
                                .write(
                                                new StringBuffer().append(
                                                                name).append(
                                                                " scanning for ").append(
                                                                scanning.getName()).append(
                                                                " \"").append(
                                                                (term.fPhrase == null || term.fPhrase.length == 0) ? ""
                                                                                : term.fPhrase[0]).append(
                                                                "\"").append(
                                                                " took ").append(
                                                                GeneralUtils.getTimeDiff(startTime)).append(
                                                                " ms").toString(),
                                                5);
            }
        }
    }

    /**
     * Builds the scan result from an index object's postings instead of a dictionary walk. Each
     * matcher opens its own word iterator limited to its range, so no skipping or matcher pruning
     * is needed. Matchers come from fRealPhrase here, while the log line reports fPhrase.
     */
    public static ObjectIterator getContentIterator(Scanning scanning,
            Tokenizer tokenizer, Term term, IndexObject io, byte[][] regions,
            int end)
    {
        long startTime = GeneralUtils.getTime();
        try
        {
            RangeMatcher[] matchers = scanning.getMatchers(tokenizer,
                            term.fRealPhrase);
            if (null == matchers || 0 >= matchers.length)
                return EmptyIterator.instance;

            ObjectIterator andIter = null;
            if (null != scanning.fExtraPhrase)
            {
                Term t = new Term(null, null, null, new String[] {scanning.fExtraPhrase});
                // Postings for the extra phrase alone; an empty result would make the AND empty,
                // so the method returns early.
                andIter = io.getPostingsIterator(t, end);
                if (andIter instanceof EmptyIterator)
                    return EmptyIterator.instance;
            }

            int scoreWeight = term.fIsScoreable ? 1 : 0;
            Scanning.Iterator soi = scanning.getIterator(end, scoreWeight);
            // One-element word array reused for each PostingIterator and holding the word just
            // matched.
            byte[][] words = new byte[1][];
            PostingsWordIteratorWithIndexIndexInfo wi = null;
            /**
             * reusable extra buffer to safely pass converted strings to user
             * code
             */
            BufferedStringConverter stringConverter = new BufferedStringConverter(
                            127);
            // A query timeout during the scan releases the open word iterator and the extra-phrase
            // iterator and then rethrows.
            try
            {

                ObjectIterator poi;
                for (int i = 0; i < matchers.length; ++i)
                {
                    wi = io.getPostingsWordIterator(matchers[i].getRange(),
                                    true);
                    // Positions the iterator on the first word in the range; for an empty range
                    // hasCurrentWord is false at once.
                    wi.nextWord();
                    while (wi.hasCurrentWord())
                    {
                        final byte[] word = wi.getCurrentWord();

                        // Words are null-terminated byte arrays, so their length comes from
                        // nullTermLength and not from the array length. The converter buffer holds
                        // 127 chars.
                        if (matchers[i].matches(stringConverter.convert(word,
                                        0, UTF8String.nullTermLength(word))))
                        {
                            /* matches */
                            words[0] = word;
                            // Builds postings for the one matched word, using the caller's regions
                            // and the index info at the word iterator's current position.
                            poi = new PostingIterator(words, -1, 0, regions,
                                            io, end, term,
                                            wi.getIndexIndexInfo());
                            // done runs even if addIterator throws, as it does on a timeout.
                            try
                            {
                                soi.addIterator(poi);
                            }
                            finally
                            {
                                poi.done();
                            }
                        }
                        wi.nextWord();
                    }
                    // repeated setting of stem IDF only done if lower than
                    // previous value
                    soi.setStemIDFIfLower(term.getStemIDF());
                    // Each matcher's word iterator is released before the next one is opened.
                    wi.done();
                }
            }
            catch (SearchRuntimeException.QueryTimeoutException e)
            {
                if (wi != null)
                {
                    wi.done();
                }
                if (andIter != null)
                {
                    andIter.done();
                }
                throw e;
            }

            // The extra phrase, when set, is ANDed with the merged results, so an item needs both.
            return andIter == null ? (ObjectIterator)soi : new AndObjectIterator(
                            andIter, soi);
        }
        finally
        {
            if (Log.log.getLogLevel() >= 5)
            {
                // Logs the time, with the term named by fPhrase[0] or an empty string.
                Log.log.write(new StringBuffer().append("Content scanning for ")
                                .append(scanning.getName()).append(" \"")
                                .append(
                                                (term.fPhrase == null || term.fPhrase.length == 0) ? ""
                                                                : term.fPhrase[0])
                                .append("\"").append(" took ").append(
                                                GeneralUtils
                                                                .getTimeDiff(startTime))
                                .append(" ms").toString(), 5);
            }
        }

    }

    /**
     * Requires a modifier, term and word set, and extracts unique words that
     * match a modifier-processed term and adds them to the word set. Returns
     * the remaining number of items that may still be added. Expansion stops
     * as soon as this number reaches zero.
     */
    public static int expand(Scanning scanning, Term term, ISearchable search,
            Set words, int maxExpansion)
    {
        // An empty matcher array skips the loop below, so only the extra phrase can be added.
        RangeMatcher[] matchers = scanning.getMatchers(search.getTokenizer(),
                        term.fPhrase);

        // The extra phrase uses the budget only if the set did not already hold it. For example, a
        // budget of 1 drops to 0 and returns 0 without scanning.
        if ((null != scanning.fExtraPhrase) && words.add(scanning.fExtraPhrase))
        {
            if (0 >= --maxExpansion)
                return maxExpansion;
        }

        /**
         * reusable extra buffer to safely pass converted strings to user code
         */
        BufferedStringConverter stringConverter = new BufferedStringConverter(
                        127);

        WordIter wi;

        // Each matcher reads only the words inside its own range, and a word matched by two
        // matchers is counted once because the set rejects the repeat.
        for (int k = 0; k < matchers.length; ++k)
        {
            wi = search.getWordIterator(matchers[k].getRange());
            wi.nextWord();
            while (wi.hasCurrentWord())
            {
                final byte[] word = wi.getCurrentWord();
                // The converter buffer is reused for every word; the String built below copies the
                // chars out of it.
                char[] unicodeWord = stringConverter.convert(word, 0, UTF8String
                                .nullTermLength(word));
                // stemmers write into the array they get, and unicodeWord is kept below
                if (matchers[k].matches(unicodeWord.clone()))
                {
                    /* matches */
                    if (words.add(new String(unicodeWord)))
                    {
                        // Only new words use the budget: starting at 3, two fresh words and one
                        // repeat leave 1. The test comes after the decrement, so a starting budget
                        // of 0 still adds one word and returns -1.
                        if (0 >= --maxExpansion)
                        {
                            // Releases the word iterator before the early return.
                            wi.done();
                            return maxExpansion;
                        }
                    }
                }
                wi.nextWord();
            }

            wi.done();
        }

        // A positive result means the ranges ran out before the budget did.
        return maxExpansion;
    }

    /**
     * Holds one signed score byte per item ID from 0 to end, where -2 marks an empty slot and -1
     * or more marks a hit. addIterator merges sources into the array, and next, skipToID and the
     * score getters then read it in ID order.
     */
    public class Iterator extends ObjectIterator.UnaryBase
    {
        /**
         * Indexed by item ID; each value is a score times 100 stored as a byte, or defaultScore
         * when empty.
         */
        byte[] fScores; // one score byte for each item
        /**
         * Current ID, -1 before the first next call.
         */
        int fPos;
        /**
         * Exclusive bound, one past the highest ID.
         */
        int fEnd;
        /**
         * Counts addIterator calls between timeout checks.
         */
        int fTimeoutTrigger;

        /**
         * Start time used by this iterator's own timeout checks and by the scan loops.
         */
        long fStartTime;

        int fMaxInternalObjectID;

        /**
         * Equals sMinValidScore - 1, which is -2, the empty marker.
         */
        byte defaultScore = sMinValidScore - 1;

        /*
         * Score weight reported to callers: the given weight, or always 1
         * under pre-Jan07 ranking (where fStemIDF is fixed at 1).
         */
        int fScoreWeight;
        /**
         * IDF multiplied into getCurrentScore; fixed at 1 under pre-Jan07 ranking.
         */
        float fStemIDF;
        /**
         * False until the first setStemIDFIfLower call, so the first IDF replaces the default
         * outright instead of being compared with it.
         */
        boolean fStemIDFSet;

        public Iterator(int end, int scoreWeight)
        {
            fEnd = end + 1; // new end
            fPos = -1; // start at beginning
            fMaxInternalObjectID = end;
            // The ranking flag is read here for weight and IDF, and again on every addIterator and
            // setStemIDFIfLower call.
            if (Query.sPreJan07Rank)
            {
                fScoreWeight = 1;
                fStemIDF = 1.0f;
            }
            else
            {
                fScoreWeight = scoreWeight;
                fStemIDF = Term.sDefaultIDF;
                fStemIDFSet = false;
            }
            // end + 1 slots cover IDs 0 to end; all start empty, so next skips IDs that no source
            // reported.
            fScores = new byte[end + 1];

            for (int i = 0; i < fScores.length; i++)
            {
                fScores[i] = defaultScore;
            }
            fStartTime = System.currentTimeMillis();
        }

        public Iterator(int end)
        {
            this(end, 1);
        }

        /**
         * Maps a float score to a byte percentage, for example 0.5 to 50 and 1.0 to 100. A score
         * of exactly -1 stays -1 rather than becoming -100, so it still counts as valid.
         */
        private byte normalizeScore(float score)
        {
            if (score == (float)sMinValidScore)
                return (byte)score;
            return (byte)(score * 100);
        }

        /**
         * Merge the scores of the given iterator into this one.
         * 
         * @param source -
         *        iterator whose items are added
         */
        public void addIterator(ObjectIterator source)
        {
            // Fires when the counter reads 10, so every 11th call checks the timeout before
            // merging.
            if (fTimeoutTrigger++ == 10)
            {
                Query.checkTimeout("Scanning modifier", fStartTime);
                fTimeoutTrigger = 0;
            }
            /**
             * Loop through iterator, recording a score for each matching ID.
             */
            while (source.next())
            {
                byte byteScore;
                int k;
                if (Query.sPreJan07Rank)
                {
                    /*
                     * Keep the first score recorded for each item.
                     */
                    k = source.getCurrentID();
                    // Only an empty slot is filled, so the first source to report an ID wins;
                    // scores 0.3 then 0.8 leave 30.
                    if (fScores[k] < sMinValidScore)
                    {
                        fScores[k] = normalizeScore(source.getCurrentScore());
                    }
                }
                else
                {
                    /*
                     * Set score to max of pre-IDF scores.
                     */
                    k = source.getCurrentID();
                    // Keeps the highest pre-IDF score across sources; scores 0.3 then 0.8 leave
                    // 80.
                    byteScore = normalizeScore(source.getFieldScorePreIDF());
                    if (fScores[k] < byteScore)
                    {
                        fScores[k] = byteScore;
                    }
                }
            }
        }

        /*
         * Checks the stored normalized score directly rather than calling
         * getCurrentScore().
         */
        public boolean hasCurrent()
        {
            // Reports true at position -1, before any next call, whenever fEnd is positive.
            return fPos < fEnd
                            && (fPos == -1 || fScores[fPos] >= sMinValidScore);
        }

        public void reset()
        {
            // Only rewinds the position; the merged scores stay in place.
            fPos = -1;
        }

        /**
         * The iterator holds only its array, so done has nothing to release.
         */
        public void done()
        {}

        public boolean next()
        {
            /*
             * Go to the next item with a valid score
             */
            for (++fPos; fPos < fEnd && fScores[fPos] < sMinValidScore; fPos++);
            // Moves forward from the next ID past empty slots and returns false once fEnd is
            // reached.
            return fPos < fEnd && fScores[fPos] >= sMinValidScore;
        }

        public boolean skipToID(int id)
        {
            // Requires a forward move; with assertions disabled, a smaller id is still accepted
            // and the scan starts from there.
            assert fPos < id;
            // Starts at id itself, so the result is the first ID at or after id that has a score.
            for (fPos = id; fPos < fEnd && fScores[fPos] < sMinValidScore; fPos++);
            return fPos < fEnd && fScores[fPos] >= sMinValidScore;
        }

        public int getCurrentID()
        {
            return fPos;
        }

        public void setStemIDFIfLower(float idf)
        {
            /*
             * Nothing is tracked under pre-Jan07 ranking; otherwise keep the
             * lowest IDF seen.
             */
            if (!Query.sPreJan07Rank)
            {
                if (!fStemIDFSet)
                {
                    // The first call replaces the constructor default outright.
                    fStemIDF = idf;
                    fStemIDFSet = true;
                }
                else
                {
                    // Later calls keep the minimum: 3.0, then 2.0, then 2.5 leaves 2.0.
                    if (idf < fStemIDF)
                    {
                        fStemIDF = idf;
                    }
                }
            }
        }

        public float getCurrentScore()
        {
            // Turns the stored percentage back into a fraction and applies the IDF; a stored 80
            // with IDF 2.5 gives 2.0.
            return fStemIDF * fScores[fPos] / 100.0f;
        }

        public float getFieldScorePreIDF()
        {
            // The same fraction without the IDF; a stored 80 gives 0.8.
            return fScores[fPos] / 100.0f;
        }

        public float getIteratorIDF()
        {
            // The lowest IDF kept by setStemIDFIfLower, or the constructor default if it was never
            // called.
            return fStemIDF;
        }

        public int getScoreWeight()
        {
            // The constructor's scoreWeight, or 1 under pre-Jan07 ranking.
            return fScoreWeight;
        }
    }
}
