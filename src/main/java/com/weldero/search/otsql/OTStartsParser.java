/*
 * Parses a text query of the form select fields where filter, optionally followed by orderedby
 * ranking and startingat N for M, into a Query holding a filter expression tree, an optional
 * ranking expression, result fields and paging numbers. All work happens in a constructor.
 * tokenize splits the text into interned keyword and symbol tokens plus quoted phrases, which it
 * also collects in fWords. parseSelect then walks the token array and hands slices to parseFields,
 * parseFilter and parseRank, and optimize finally decides which expression carries scoring. Filter
 * slices are split at operator tokens into atoms by doParseFilter2, each atom becoming a Term
 * through parseTerm, and combine folds the atoms into a tree; expand reuses the filter-only parse
 * to list query words, adding modifier expansions when an ISearchable is given.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.modifiers.Comparator;
import com.weldero.search.modifiers.Expanding;
import com.weldero.search.modifiers.Modifier;
import com.weldero.search.modifiers.Range;
import com.weldero.search.modifiers.Scanning;
import com.weldero.search.util.StringVector;
import com.weldero.util.GeneralUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class OTStartsParser
    implements IndexConstants
{
    /**
     * The Query being filled in; both static parse methods build a parser and return this field.
     */
    private Query     q;

    /**
     * Text that was tokenized; the error builders quote it in their messages.
     */
    private String    fStatement;

    /**
     * Tokens in statement order, indexed by every position argument of the parse methods and error
     * builders. Keywords and symbols are interned so they can be compared with ==; quoted phrases
     * are not, so a quoted keyword never equals the keyword constant by identity.
     */
    private String[]  fTokens;

    /**
     * Contents of every quoted phrase in the statement. Membership here is how the parser tells a
     * quoted value (field name or search word) from a bare keyword, operator, number or symbol;
     * only the quote branch of tokenize adds to it.
     */
    private Set       fWords;

    /**
     * Keyword and symbol constants, set in the static block at the end and interned there so they
     * are the same objects as matching tokens from tokenize.
     */
    private static final String mySelect;

    private static final String myWhere;

    private static final String myOrderedby;

    private static final String myDefault;

    private static final String myNothing;

    private static final String myRelevancy;

    private static final String myRankingExpr;

    private static final String myExistence;

    private static final String myRawCount;

    private static final String myStartingat;

    private static final String myFor;

    private static final String myRegion;

    private static final String myComma;

    private static final String myColon;

    private static final String myLeftRound;

    private static final String myRightRound;

    private static final String myLeftSquare;

    private static final String myRightSquare;

    private static final String myAscending;

    private static final String myDescending;


    /**
     * Unchecked error raised through the builder classes below; the message carries the statement
     * text and, where known, a position.
     */
    public static class InvalidStatementException extends SearchRuntimeException
    {
        public InvalidStatementException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Subtype produced only by StatementTooShort.create(OTStartsParser), for statements whose
     * tokens run out or whose filter ends in an operator.
     */
    public static class StatementTooShortException extends InvalidStatementException
    {
        public StatementTooShortException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Base of the error builders: each subclass only changes fName and adds positions, and create
     * turns them into an exception whose message quotes the statement, e.g. InvalidStatement
     * 'select x'.
     */
    protected static class InvalidStatement
    {
        String fName = "InvalidStatement";


        public InvalidStatement()
        {
        }


        public InvalidStatementException create(String statement)
        {
            return new InvalidStatementException(new StringBuffer().append(fName).append(" '").append(statement).append(
                "'.").toString());
        }
    }

    protected static class StatementTooShort extends InvalidStatement
    {
        public StatementTooShort()
        {
            fName = "StatementTooShort";
        }


        /**
         * An overload, not an override, of create: taking the parser lets it read fStatement and
         * yields the StatementTooShortException subtype, while the inherited create(String) still
         * gives the plain base exception.
         */
        public InvalidStatementException create(OTStartsParser p)
        {
            return new StatementTooShortException(new StringBuffer().append(fName).append(" '").append(p.fStatement)
                .append("'.").toString());
        }
    }

    /**
     * Character-level error; in tokenize fPos is a character index, while doParseFilter2 reuses
     * these builders with token indices.
     */
    protected static class InvalidCharSequence extends InvalidStatement
    {
        public int fPos;


        public InvalidCharSequence(int pos)
        {
            fName = "InvalidCharSequence";
            fPos = pos;
        }


        @Override
        public InvalidStatementException create(String statement)
        {
            return new InvalidStatementException(new StringBuffer().append(fName).append(" in '").append(statement)
                .append("' at position ").append(fPos).append(".").toString());
        }
    }

    /**
     * fPos is the index of the opening quote.
     */
    protected static class UnterminatedQuote extends InvalidCharSequence
    {
        public UnterminatedQuote(int pos)
        {
            super(pos);

            fName = "UnterminatedQuote";
        }
    }

    /**
     * Reports a proximity distance that failed to parse or was negative; the offending token text
     * becomes part of the name, giving a message such as NonPositiveInteger abc in '...' at
     * position 7.
     */
    protected static class NonPositiveNumber extends InvalidCharSequence
    {
        public NonPositiveNumber(int pos, String number)
        {
            super(pos);

            fName = new StringBuffer().append("NonPositiveInteger ").append(number).toString();
        }
    }

    /**
     * Raised for a backslash that ends the text or is followed by a character outside the accepted
     * escape set; fPos is the backslash.
     */
    protected static class InvalidEscape extends InvalidCharSequence
    {
        public InvalidEscape(int pos)
        {
            super(pos);

            fName = "InvalidEscape";
        }
    }

    /**
     * Raised when '!', '<' or '>' is the last character of the statement.
     */
    protected static class UnexpectedEnd extends InvalidCharSequence
    {
        public UnexpectedEnd(int pos)
        {
            super(pos);

            fName = "UnexpectedEnd";
        }
    }

    /**
     * Raised for a character that starts no token kind, such as '@' or a lone '.'.
     */
    protected static class UnexpectedCharacter extends InvalidCharSequence
    {
        public UnexpectedCharacter(int pos)
        {
            super(pos);

            fName = "UnexpectedCharacter";
        }
    }

    /**
     * Token-level error: fPos indexes fTokens and create quotes that token, so fPos must be a
     * valid token index.
     */
    protected static class InvalidToken extends InvalidStatement
    {
        public int fPos;


        public InvalidToken(int pos)
        {
            fName = "InvalidToken (or improperly located)";
            fPos = pos;
        }


        public InvalidStatementException create(OTStartsParser p)
        {
            return new InvalidStatementException(new StringBuffer().append(fName).append(" '").append(p.fTokens[fPos])
                .append("' in '").append(p.fStatement).append("' at token ").append(fPos).append(".").toString());
        }
    }

    /**
     * Adds the text that should have appeared at fPos; parseRank passes a '|'-joined list of the
     * accepted choices.
     */
    protected static class UnexpectedToken extends InvalidToken
    {
        public String fExpected;


        public UnexpectedToken(int pos, String expected)
        {
            super(pos);

            fName = "UnexpectedToken";

            fExpected = expected;
        }


        @Override
        public InvalidStatementException create(OTStartsParser p)
        {
            return new InvalidStatementException(new StringBuffer().append(fName).append(" in '").append(p.fStatement)
                .append("' found token '").append(p.fTokens[fPos]).append("' expected '").append(fExpected).append("'.")
                .toString());
        }
    }

    /**
     * fPos names the token after which fExpected was searched for, e.g. token 0 (select) when
     * where is missing.
     */
    protected static class TokenNotFound extends UnexpectedToken
    {
        public TokenNotFound(int pos, String expected)
        {
            super(pos, expected);

            fName = "TokenNotFound";
        }


        @Override
        public InvalidStatementException create(OTStartsParser p)
        {
            return new InvalidStatementException(new StringBuffer().append(fName).append(" in '").append(p.fStatement)
                .append("' after token '").append(p.fTokens[fPos]).append("' couldn't find '").append(fExpected).append(
                    "'.").toString());
        }
    }

    /**
     * Reports a token slice [fStartPos, fEndPos) that failed to parse; fTypeOfSubExpression is a
     * label such as Term, Filter or Integer.
     */
    protected static class SubExpression extends InvalidStatement
    {
        int    fStartPos;

        int    fEndPos;

        String fTypeOfSubExpression;


        public SubExpression(int startPos, int endPos, String typeOfSubExpression)
        {
            fStartPos = startPos;
            fEndPos = endPos;
            fTypeOfSubExpression = typeOfSubExpression;
        }


        public InvalidStatementException create(OTStartsParser p)
        {
            // Equal bounds mean the slice held no tokens, as when startingat is directly followed
            // by for.
            if (fStartPos >= fEndPos)
            {
                return new InvalidStatementException(new StringBuffer().append("Found empty sub expression in '")
                    .append(p.fStatement).append("' at '").append(p.fTokens[fStartPos]).append("' of type ").append(
                        fTypeOfSubExpression).append(".").toString());
            }
            else
            {
                return new InvalidStatementException(new StringBuffer().append(
                    "Error interpreting sub expression in '").append(p.fStatement).append("' at '").append(
                    p.fTokens[fStartPos]).append("' length ").append(fEndPos - fStartPos).append(" of type ").append(
                    fTypeOfSubExpression).append(".").toString());
            }
        }
    }


    /**
     * Lists up to limit distinct strings for the words of a query's filter: first the plain words
     * of each term, then expansions produced by the terms' modifiers. Each string newly added to
     * the set lowers limit by one, and the method returns as soon as limit reaches zero, so a
     * limit of 1 or less still yields one string; duplicates cost nothing. With ic null no
     * modifier is applied and only plain words are gathered.
     */
    public static Collection expand(int limit, QueryDefn qd, ISearchable ic)
    {
        // The query definition's select statement text goes to the filter-only constructor, so the
        // whole text is parsed as a filter expression.
        Query q = parse(qd, qd.fSelectStatement);

        // Sorted by GeneralUtils.StringComparator.g, which as the TreeSet comparator also decides
        // which strings count as duplicates.
        Set set = new TreeSet(GeneralUtils.StringComparator.g);

        // Terms kept for the second, slower pass; it is filled only when ic is non-null.
        List termsWithModifier = new LinkedList();

        Iterator iter = q.fFilterExpression.getTerms(new LinkedList()).iterator();

        Term t;

        while (iter.hasNext())
        {
            t = (Term) iter.next();

            // Terms whose fCM is 2 contribute nothing.
            if (t.fCM == 2)
                continue;

            if (t.fRegionSpecWithoutMetaOrContentRestriction)
                continue;

            // A term without its own modifier gets one from its comparator name, unless the
            // comparator is equal or not-equal; these checks compare references, not string
            // contents.
            Modifier modifier = t.fModifier;
            String comp = (t.fComparator == null ? null : t.fComparator.getName());

            if (modifier == null && comp != null && comp != Comparators.myEqual && comp != Comparators.myNotEqual)
            {
                modifier = Comparator.create(comp);
            }

            // No modifier, or nothing to expand against: only the term's own words are added.
            if (modifier == null || ic == null)
            {
                if (set.add(t.getWords()))
                {
                    limit--;
                    if (limit <= 0)
                    {
                        return set;
                    }
                }
                continue;
            }

            termsWithModifier.add(t);

            // Terms kept for the second pass add their own words only when the modifier reports
            // that the original word matches too.
            if (modifier.matchesOriginalWord() && set.add(t.getWords()))
            {
                limit--;
                if (limit <= 0)
                {
                    return set;
                }
            }
        }

        // Now do the other, possibly slower expansions
        iter = termsWithModifier.iterator();

        // Second pass: the modifier is derived again exactly as above, and only Expanding and
        // Scanning modifiers add strings; any other modifier adds nothing here.
        while (iter.hasNext())
        {
            t = (Term) iter.next();

            Modifier modifier = t.fModifier;
            String comp = (t.fComparator == null ? null : t.fComparator.getName());

            if (modifier == null && comp != null && comp != Comparators.myEqual && comp != Comparators.myNotEqual)
            {
                modifier = Comparator.create(comp);
            }

            if (modifier instanceof Expanding)
            {
                // internal method expand an Expanding modifier.
                final String ret[] = ((Expanding) modifier).getPhrases(ic.getTokenizer(), t.fPhrase);
                // Phrases come from the modifier applied to the term's phrase with the
                // searchable's tokenizer; each new one counts against limit.
                for (int k = 0; k < ret.length; k++)
                {
                    if (set.add(ret[k]))
                    {
                        limit--;
                        if (limit <= 0)
                        {
                            return set;
                        }
                    }
                }
            }
            else if (modifier instanceof Scanning)
            {
                // Scanning.expand adds into the same set and returns the remaining limit, which
                // becomes limit for the following terms.
                limit = Scanning.expand((Scanning) modifier, t, ic, set, limit);
            }
        }

        // Reached when the terms run out before limit hits zero.
        return set;
    }


    /**
     * Full-statement entry point: the constructor does all parsing and optimizing, and the
     * resulting Query is returned.
     */
    public static Query parse(QueryDefn qd, AdvancedRankingSpec advancedRankingSpec, boolean useCWIScore,
        Query extraFilterQuery)
    {
        return new OTStartsParser(qd, advancedRankingSpec, useCWIScore, extraFilterQuery).q;
    }


    /**
     * Filter-only entry point: the text is parsed as a bare filter expression, with no select,
     * where or ordering clauses and no optimize step, so this parser sets only the filter
     * expression.
     */
    public static Query parse(QueryDefn qd, String whereClauseForExpand)
    {
        return new OTStartsParser(qd, whereClauseForExpand).q;
    }


    /**
     * Order matters: tokenize must fill fTokens and fWords before parseSelect reads them, and
     * optimize runs last so it sees the ranking expression and the filter after the extra filter
     * has been joined on.
     */
    private OTStartsParser(QueryDefn qd, AdvancedRankingSpec advancedRankingSpec, boolean useCWIScore,
        Query extraFilterQuery)
    {
        q = new Query(qd, advancedRankingSpec, useCWIScore);

        fStatement = qd.fSelectStatement;

        fWords = new HashSet(10);

        fTokens = tokenize(fStatement, fWords);

        parseSelect();

        if (null != extraFilterQuery)
        {
            // The extra query's filter is joined to this one with AND; 0 and false fill the
            // distance and direction slots that combine fills for proximity operators.
            q.fFilterExpression = Operators.create(Operators.myAnd, q.fFilterExpression,
                extraFilterQuery.fFilterExpression, 0, false);
        }

        optimize();
    }


    private OTStartsParser(QueryDefn qd, String whereClauseForExpand)
    {
        q = new Query(qd);

        fStatement = whereClauseForExpand;

        fWords = new HashSet(10);

        fTokens = tokenize(fStatement, fWords);

        parseFilter(0, fTokens.length);
    }


    /**
     * Splits the statement into tokens in one left-to-right scan. Letter runs, with hyphens
     * allowed after the first letter, become lowercase words; digit runs become numbers;
     * double-quoted text becomes a phrase with escapes resolved and is added to words when words
     * is non-null; '!=', '<', '<=', '>', '>=' and the single characters , ( ) [ ] = : are symbols.
     * Example: Select [ "A b" ] >=12 gives select, [, A b, ], >=, 12, and abc12 gives abc and 12.
     */
    public static String[] tokenize(String statement, Set words) throws InvalidStatementException
    {
        final int len = statement.length();

        // No token can be longer than the statement, so this buffer is large enough; j restarts at
        // 0 for each token in the loop update.
        char[] buffer = new char[len]; // Conservative estimate of size

        StringVector strings = new StringVector(64);

        for (int i = 0, j = 0; i < len; i++, j = 0)
        {
            char c = statement.charAt(i);

            if (Character.isWhitespace(c))
                continue;

            if (Character.isLetter(c))
            {
                while (i < len && (Character.isLetter(c) || c == '-'))
                {
                    buffer[j] = Character.toLowerCase(c);

                    if (++i < len)
                    {
                        c = statement.charAt(i);
                    }

                    j++;
                }

                // Steps back so the for loop's i++ lands on the first character after the word,
                // whether the word ended at a non-letter or at the end of the text.
                i--;
            }
            else if (c == '\"') // Get a phrase
            {
                // start records the opening quote for the unterminated-quote error.
                int start = i;

                i++;

                while (true)
                {
                    if (i >= len)
                    {
                        throw new OTStartsParser.UnterminatedQuote(start).create(statement);
                    }

                    c = statement.charAt(i++);

                    // A backslash must be followed by one of b f n r t " ' or a backslash, which
                    // is stored as the matching character; anything else, or nothing, is an
                    // InvalidEscape at the backslash.
                    if (c == '\\') // Escaped something
                    {
                        int startEscape = i - 1;

                        if (i >= len)
                        {
                            throw new OTStartsParser.InvalidEscape(startEscape).create(statement);
                        }

                        final char d = statement.charAt(i++);

                        switch (d)
                        {
                            case 'b':
                                c = '\b';
                                break;

                            case 'f':
                                c = '\f';
                                break;

                            case 'n':
                                c = '\n';
                                break;

                            case 'r':
                                c = '\r';
                                break;

                            case 't':
                                c = '\t';
                                break;

                            case '\"':
                                c = '\"';
                                break;

                            case '\'':
                                c = '\'';
                                break;

                            case '\\':
                                c = '\\';
                                break;

                            default:
                                throw new OTStartsParser.InvalidEscape(startEscape).create(statement);
                        }
                    }
                    else if (c == '\"')
                    {
                        // On the closing quote i is stepped back onto it so the for loop's
                        // increment moves past it; the phrase keeps its case and is not interned.
                        i--;

                        String newString = new String(buffer, 0, j);

                        if (null != words)
                        {
                            words.add(newString);
                        }

                        strings.addString(newString);
                        break;
                    }

                    buffer[j] = c;

                    j++;
                }

                // continue skips the interning add at the end of the loop, so the phrase is added
                // only once, above.
                continue;
            }
            else if (Character.isDigit(c)) // Get a number
            {
                // Digits only; numbers are neither interned nor put in words, so parseTerm never
                // accepts a bare number as a search word and values must be quoted.
                while (i < len && Character.isDigit(c))
                {
                    buffer[j] = c;

                    if (++i < len)
                    {
                        c = statement.charAt(i);
                    }

                    j++;
                }

                i--;

                strings.addString(new String(buffer, 0, j));

                continue;
            }
            else if (c == '!') // Get a notequal
            {
                // '!' is accepted only as the first half of '!='; at the end of the text it is
                // UnexpectedEnd, and before any other character it is InvalidCharSequence at that
                // character.
                buffer[j++] = c;

                if (++i >= len)
                {
                    throw new OTStartsParser.UnexpectedEnd(i).create(statement);
                }

                c = statement.charAt(i);

                if (c != '=')
                {
                    throw new OTStartsParser.InvalidCharSequence(i).create(statement);
                }

                buffer[j++] = '=';
            }
            else if (c == '<' || c == '>') // Get a comparison
            {
                // '<' or '>' takes a following '=' if present; otherwise i steps back so that
                // character is read as the next token, e.g. <5 gives < and 5.
                buffer[j++] = c;

                if (++i >= len)
                {
                    throw new OTStartsParser.UnexpectedEnd(i).create(statement);
                }

                c = statement.charAt(i);

                if (c != '=')
                {
                    i--;
                }
                else
                {
                    buffer[j++] = c;
                }
            }
            else
            // Get one of the single characters.
            {
                // Any character outside the listed symbols is rejected with its index.
                if (c != ',' && c != '(' && c != ')' && c != '[' && c != ']' && c != '=' && c != ':')
                    throw new OTStartsParser.UnexpectedCharacter(i).create(statement);

                buffer[j++] = c;
            }

            // Words and symbols are interned so the parse methods can compare them with the static
            // constants by reference.
            strings.addString((new String(buffer, 0, j)).intern());
        }

        return strings.getStringArray();
    }


    /**
     * Decides fMergedExpression, the expression that carries scoring. Without a ranking expression
     * it is the filter itself. With one, a lone-term filter equal to the ranking expression is
     * replaced by the ranking expression; otherwise the filter is handled as a binary operator
     * tree and, if the ranking expression matches one of its subtrees, that subtree is marked
     * scoreable and the filter becomes the merged expression. When neither match holds,
     * fMergedExpression is not set here.
     */
    private void optimize()
    {
        if (q.fRankingExpression != null)
            q.fRankingExpression.setScoreable();

        if (q.fRankingExpression == null)
        {
            // If there is no ranking expression, copy the boolean
            // expression into the merged expression
            q.fMergedExpression = q.fFilterExpression;
        }
        else
        {
            if (q.fFilterExpression instanceof Term)
            {
                // If the filter expression is a lone term, check whether or not
                // it's the same as the ranking expression. If it is, use it.
                if (q.fFilterExpression.equals(q.fRankingExpression))
                {
                    q.fMergedExpression = q.fRankingExpression;
                    q.fMergedExpression.setScoreable();
                }
            }
            else
            {
                // Otherwise, check whether or not the ranking expression occurs
                // as a subtree in the filter expression
                IFilter matched;

                Operators.BinaryOperator filter = (Operators.BinaryOperator) q.fFilterExpression;

                if (q.fRankingExpression != null)
                {
                    if (null != (matched = filter.getMatchingSubtree(q.fRankingExpression)))
                    {
                        matched.setScoreable();
                        q.fMergedExpression = q.fFilterExpression;
                    }
                }
            }
        }
    }


    /*
     * select terms_and_fields where expr [ ORDEREDBY ranking [STARTINGAT start
     * FOR count]]
     */
    private void parseSelect() throws InvalidStatementException
    {
        // Token 0 must be the interned select keyword; a quoted "select" fails this identity test.
        if (mySelect != fTokens[0])
            throw new OTStartsParser.UnexpectedToken(0, mySelect).create(this);

        int last = 1;

        int i;

        // Scans for where; the tokens between select and where are the comma-separated field list,
        // used both as metadata and as result fields.
        for (i = 1; i < fTokens.length && myWhere != fTokens[i]; i++);

        if (i >= fTokens.length)
            throw new OTStartsParser.TokenNotFound(0, myWhere).create(this);

        q.fMetadataFields = parseFields(1, i, myComma);
        q.fResultsFields = q.fMetadataFields;

        i++;
        last = i;

        // The filter runs up to orderedby or startingat, whichever comes first, or to the end;
        // orderedby is recognised only before startingat.
        for (; i < fTokens.length && myOrderedby != fTokens[i] && myStartingat != fTokens[i]; i++);

        parseFilter(last, i);

        if (i >= fTokens.length)
            return;

        if (myOrderedby == fTokens[i])
        {
            i++;
            last = i;

            // The ranking clause runs to startingat or to the end.
            for (; i < fTokens.length && myStartingat != fTokens[i]; i++);

            parseRank(last, i);
        }

        if (i >= fTokens.length)
            return;

        // Here fTokens[i] is startingat: the start number is the single token before for and the
        // count is the single token after it, e.g. startingat 20 for 10 sets fStart 20 and fFor
        // 10.
        i++;
        last = i;

        for (; i < fTokens.length && myFor != fTokens[i]; i++);

        q.fStart = parseInt(last, i);

        if (i >= fTokens.length)
            throw new OTStartsParser.TokenNotFound(last, myFor).create(this);

        i++;
        last = i;

        // Everything after for belongs to the count, which parseInt requires to be exactly one
        // token.
        for (; i < fTokens.length; i++);

        q.fFor = parseInt(last, i);
    }


    // Fields are separated by sep; a lone Term.myAll expands
    // to all metadata field names of the advanced ranking spec.
    private String[] parseFields(int start, int end, String sep) throws InvalidStatementException
    {
        // The all-fields shortcut applies only when the slice is that one token and the ranking
        // spec has metadata; otherwise the token goes through the normal checks below.
        if (end == start + 1 && fTokens[start] != null && fTokens[start].equals(Term.myAll)
            && q.fAdvancedRankingSpec != null && q.fAdvancedRankingSpec.fMetadata != null)
        {
            final Collection c = q.fAdvancedRankingSpec.fMetadata.getFieldNames();

            final int size = c.size();

            final String fields[] = new String[size];

            Iterator iter = c.iterator();

            int i = 0;

            while (iter.hasNext())
            {
                fields[i++] = (String) iter.next();
            }

            // Fails if the collection yielded a different count than its size reported.
            if (i != size)
            {
                throw new SearchRuntimeException(new StringBuffer().append("Should have processed ").append(size).append(
                    " fields, but only did ").append(i).append(" fields.").toString());
            }

            return fields;
        }

        // Names alternate with sep, e.g. "title" , "author" over tokens 1 to 4 gives (4 - 1 + 1) /
        // 2 = 2 names; an empty slice gives an empty array.
        String fields[] = new String[(end - start + 1) / 2];

        int k = 0;

        for (int i = start; i < end; i += 2)
        {
            // Each name must be followed by sep unless it is the last token of the slice.
            if (i < end - 1 && fTokens[i + 1] != sep)
                throw new OTStartsParser.UnexpectedToken(i + 1, sep).create(this);

            // Names must be quoted; a bare word or symbol here is an InvalidToken.
            if (!fWords.contains(fTokens[i]))
                throw new OTStartsParser.InvalidToken(i).create(this);

            // A quoted field named OTScore also makes the query return scores.
            if (fTokens[i].equals("OTScore"))
            {
                q.fReturnScore = true;
            }

            if (k >= fields.length)
            {
                String s[] = fields;
                fields = new String[s.length + 1];
                System.arraycopy(s, 0, fields, 0, s.length);
            }

            fields[k] = fTokens[i];

            k++;
        }

        return fields;
    }


    // region fields expr
    private String[] parseFieldRestriction(int start, int end) throws InvalidStatementException
    {
        // The slice after [ must open with region; the rest is a colon-separated quoted field
        // list, e.g. [ region "title" : "body" ].
        if (fTokens[start++] != myRegion)
            throw new OTStartsParser.UnexpectedToken(start - 1, myRegion).create(this);

        return parseFields(start, end, myColon);
    }


    /**
     * Builds a term for a range value in phrase[0] of the form low~high. A value without '~'
     * becomes a plain term and the modifier is dropped. When the two halves are equal and not
     * numeric, such as driver~driver, the result is a plain term for driver and phrase[0] is
     * overwritten in the caller's array; 5~5 stays a range.
     */
    private static Term makeRangeTerm(final String[] fields, final Comparators.Comparator comp, final Modifier mod,
        final String[] phrase, boolean scoreUsingCWI)
    {
        int tilda;
        String s;

        if ((tilda = phrase[0].indexOf('~')) >= 0)
        {
            // The length test checks that the '~' is exactly central, e.g. ab~ab has length 5 = 2
            // * 2 + 1 with the '~' at 2, before the halves are compared.
            if (phrase[0].length() == 2 * tilda + 1
                && (s = phrase[0].substring(0, tilda)).equals(phrase[0].substring(tilda + 1)))
            {
                if (!Range.isNumeric(s.toCharArray()))
                {
                    // We have a case like driver~driver, treat as driver
                    phrase[0] = s;
                    return new Term(fields, comp, null, phrase, scoreUsingCWI);
                }
            }

            return new Term(fields, comp, mod, phrase, scoreUsingCWI);
        }
        else
        {
            // No specified range, so treat as a plain term
            return new Term(fields, comp, null, phrase, scoreUsingCWI);
        }
    }


    // Either []field[] expr or field [] expr
    private IFilter parseTerm(int start, int end) throws InvalidStatementException
    {
        // A term is read in stages: optional [ region fields ], optional comparator and modifier
        // keywords, an optional quoted "<field>" followed by a comparator or modifier, an optional
        // bare Term.myAll token, then the quoted search words. start advances past each stage that
        // matched.
        String fields[] = null;
        Comparators.Comparator comp = null;
        Modifier mod = null;
        String phrase[] = null;

        // Past the end of the tokens, as for nothing after where, the result is a term with no
        // words.
        if (start >= fTokens.length)
        {
            return new Term(fields, comp, mod, new String[0], q.fScoreUsingCWI);
        }

        // Fields inside square brackets: the ] is found by scanning up to end, and start moves
        // past it.
        if (start < fTokens.length && fTokens[start] == myLeftSquare)
        {
            int i;
            for (i = start++; i < end && fTokens[i] != myRightSquare; i++);

            fields = parseFieldRestriction(start, i);
            start = i + 1;
        }

        // A bare token here is tried as a comparator; if it is one, the next token may be a
        // modifier, otherwise the same token is tried as a modifier. Unrecognised bare tokens are
        // left for the word checks below.
        if (start < fTokens.length && !fWords.contains(fTokens[start]))
        {
            comp = Comparators.parse(fTokens[start]);

            if (comp != null)
            {
                mod = Modifiers.parse(q.fQueryDefn, fTokens[++start]);

                if (mod != null)
                    start++;
            }
            else
            {
                mod = Modifiers.parse(q.fQueryDefn, fTokens[start]);

                if (mod != null)
                    start++;
            }

            // start beyond end means a modifier was taken from past the slice's last token.
            if (start > end)
                throw new OTStartsParser.SubExpression(start, end, "Term").create(this);
        }

        // A "<field>" token followed by a comparator or modifier adds that field
        if (start < fTokens.length && end - start >= 3 && fWords.contains(fTokens[start])
            && !fWords.contains(fTokens[start + 1]))
        {
            // Example: "<title>" followed by a comparator and then "web" adds title to the field
            // list and leaves "web" as the phrase; the trailing '>' is optional. A quoted token
            // followed by a bare one in a slice of three or more tokens must fit this pattern or
            // the term is rejected, and mod and comp are replaced by what the bare token parses
            // to.
            mod = Modifiers.parse(q.fQueryDefn, fTokens[start + 1]);
            comp = Comparators.parse(fTokens[start + 1]);

            if ((mod != null || comp != null) && fTokens[start].charAt(0) == '<')
            {
                int i = 0;

                int t = (fields == null ? 0 : fields.length);

                String f[] = new String[t + 1];

                for (; i < t; i++)
                {
                    f[i] = fields[i];
                }

                f[t] = fTokens[start].substring(1);

                if (f[t].endsWith(">"))
                {
                    f[t] = f[t].substring(0, f[t].length() - 1);
                }

                fields = f;

                start += 2;
            }
            else
                throw new OTStartsParser.SubExpression(start, end, "Term").create(this);
        }

        // A bare Term.myAll token must be the last token of the term, leaving an empty phrase.
        if (start < fTokens.length && !fWords.contains(fTokens[start]) && fTokens[start].equals(Term.myAll))
        {
            start++;

            if (start != end)
            {
                throw new OTStartsParser.InvalidToken(start).create(this);
            }
        }

        // Every remaining token must be quoted; each becomes one phrase word.
        phrase = new String[end - start];

        for (int i = 0; start < end; start++, i++)
        {
            if (!fWords.contains(fTokens[start]))
            {
                throw new OTStartsParser.InvalidToken(start).create(this);
            }

            phrase[i] = fTokens[start];
        }

        // Range modifier: a '|' in the first word gives one range term per alternative, each
        // keeping the other words, e.g. 1~5|10~20 gives two terms. They are joined with AND when
        // the first term reports itself negative, otherwise with OR.
        if (mod != null && mod.getName() == Modifiers.myRange)
        {
            final String r = phrase[0];

            if (r.indexOf('|') >= 0)
            {
                final StringTokenizer st = new StringTokenizer(r, "|");
                final int length = st.countTokens();
                final Term[] terms = new Term[length];

                for (int i = 0; i < length; i++)
                {
                    String newPhrase[] = new String[phrase.length];

                    for (int j = 1; j < phrase.length; j++)
                        newPhrase[j] = phrase[j];

                    newPhrase[0] = st.nextToken();

                    terms[i] = makeRangeTerm(fields, comp, mod, newPhrase, q.fScoreUsingCWI);
                }

                return Operators.create(terms[0].isNegative() ? Operators.myAnd : Operators.myOr, terms);
            }
            else
            {
                return makeRangeTerm(fields, comp, mod, phrase, q.fScoreUsingCWI);
            }

        }
        else
        {
            // Any other modifier, or none, goes to the term unchanged.
            return new Term(fields, comp, mod, phrase, q.fScoreUsingCWI);
        }
    }

    /**
     * An operator token found between atoms; fDistance and fHasDirection are filled only for
     * proximity operators, from their bracketed arguments.
     */
    protected static class OperatorDefn
    {
        String  fName;

        int     fDistance;

        boolean fHasDirection;


        OperatorDefn(String name)
        {
            fName = name;
        }
    }


    /**
     * Parses the slice [start, end) as a flat sequence atom op atom ... atom, then folds it into a
     * tree. An atom is a parenthesised group, parsed recursively, or the run of tokens up to the
     * next operator. filters[k] and operators[k] run in parallel, operators[k] joining filters[k]
     * and filters[k+1], and both arrays double when full.
     */
    private IFilter doParseFilter2(int start, int end) throws InvalidStatementException
    {
        // start equal to the token count means an empty slice at the end of the statement, which
        // becomes an empty term.
        if (start == fTokens.length)
            return parseTerm(start, end);

        if (start > fTokens.length)
            throw new OTStartsParser.StatementTooShort().create(this);

        IFilter[] filters = new IFilter[4];

        OperatorDefn[] operators = new OperatorDefn[filters.length];

        int currentFilter = 0;

        int currentToken = start;

        IFilter filter;

        int startFilterToken, endFilterToken;

        do
        {
            // This loop parses between operators.

            startFilterToken = currentToken;

            // Parenthesised atom: count rises on ( and falls on ), and the scan stops where it
            // returns to zero, so nested groups stay inside. The atom is the tokens strictly
            // between the outer pair, and currentToken ends just after the ).
            if (fTokens[currentToken] == myLeftRound)
            {
                startFilterToken++;

                int count = 0;

                for (; currentToken < end; currentToken++)
                {
                    if (fTokens[currentToken] == myRightRound)
                    {
                        count--;
                    }
                    else if (fTokens[currentToken] == myLeftRound)
                    {
                        count++;
                    }

                    if (count == 0)
                        break;
                }

                // Running out of the slice before the count returns to zero means the ( is
                // unclosed; the error names that ( token.
                if (currentToken >= end)
                    throw new OTStartsParser.TokenNotFound(startFilterToken - 1, myRightRound).create(this);

                endFilterToken = currentToken++;
            }
            else
            {
                // Plain atom: all tokens up to the next operator or end; an operator at the atom's
                // start leaves it empty, which is an error.
                for (; currentToken < end && !Operators.isOperator(fTokens[currentToken]); currentToken++);
                endFilterToken = currentToken;

                if (startFilterToken == endFilterToken)
                    throw new OTStartsParser.SubExpression(start, end, "Filter").create(this);
            }

            if (currentFilter >= filters.length)
            {
                IFilter[] tFilters = new IFilter[filters.length * 2];

                System.arraycopy(filters, 0, tFilters, 0, filters.length);

                filters = tFilters;

                OperatorDefn[] tOperators = new OperatorDefn[operators.length * 2];

                System.arraycopy(operators, 0, tOperators, 0, operators.length);

                operators = tOperators;
            }

            // endFilterToken differs from currentToken only for a parenthesised atom, and an empty
            // group () is handed to parseTerm with an empty slice. For a plain atom followed by an
            // operator, the recursive call finds no operator in its slice and ends in parseTerm as
            // well.
            if (endFilterToken != currentToken)
            {
                filter = (startFilterToken != endFilterToken ? doParseFilter2(startFilterToken, endFilterToken)
                    : parseTerm(startFilterToken, endFilterToken));
            }
            else
            {
                filter = (currentToken < end ? doParseFilter2(startFilterToken, endFilterToken) : parseTerm(
                    startFilterToken, endFilterToken));
            }

            filters[currentFilter++] = filter;

            // The slice ends after an atom, so the last operator slot stays null.
            if (currentToken >= end)
                break;

            // A plain atom always stops at an operator or at end, so this check can only fail for
            // a token following a parenthesised group.
            if (!Operators.isOperator(fTokens[currentToken]))
                throw new Operators.InvalidOperatorException(fTokens[currentToken]);

            final OperatorDefn operator = new OperatorDefn(fTokens[currentToken]);

            // Proximity operators take bracketed arguments, [ n ] or [ n x d ], where n is a
            // non-negative distance, x is any token and d is t or f for direction; e.g. [ 3 , t ]
            // sets distance 3 with direction. currentToken then moves past the ].
            if (currentToken < end && Operators.myProx.compareTo(fTokens[currentToken]) == 0)
            {
                // Get proximity distance

                if (currentToken + 1 >= end || fTokens[currentToken + 1] == myLeftSquare)
                {
                    int j;
                    for (j = currentToken + 2; j < end && fTokens[j] != myRightSquare; j++);

                    if (j < end && (j == currentToken + 3 || j == currentToken + 5))
                    {
                        try
                        {
                            operator.fDistance = Integer.parseInt(fTokens[currentToken + 2]);

                            if (operator.fDistance < 0)
                            {
                                throw new OTStartsParser.NonPositiveNumber(currentToken + 2, fTokens[currentToken + 2])
                                    .create(fStatement);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            throw new OTStartsParser.NonPositiveNumber(currentToken + 2, fTokens[currentToken + 2])
                                .create(fStatement);
                        }

                        if (j == currentToken + 5)
                        {
                            if (fTokens[j - 1].compareTo("F") == 0 || fTokens[j - 1].compareTo("f") == 0)
                            {
                                operator.fHasDirection = false;
                            }
                            else if (fTokens[j - 1].compareTo("T") == 0 || fTokens[j - 1].compareTo("t") == 0)
                            {
                                operator.fHasDirection = true;
                            }
                            else
                            {
                                throw new OTStartsParser.UnexpectedCharacter(j - 1).create(fStatement);
                            }
                        }

                        currentToken = j + 1;
                    }
                    else
                    {
                        throw new OTStartsParser.UnexpectedCharacter(currentToken + 2).create(fStatement);
                    }
                }
                else
                {
                    throw new OTStartsParser.UnexpectedCharacter(currentToken + 1).create(fStatement);
                }
            }
            else
            {
                currentToken++;
            }

            // The operator is stored at the index of the atom before it.
            operators[currentFilter - 1] = operator;
        }
        while (currentToken < end);

        // The statement ended right after an operator
        if (operators[currentFilter - 1] != null)
            throw new OTStartsParser.StatementTooShort().create(this);

        // We've got all our atoms.
        // Now we start creating the tree by precendence of operators,
        // but where two operators have the same precendence,
        // assign from left to right.

        // Do proximities first
        for (int i = 0; i < filters.length && operators[i] != null; i++)
        {
            // Proximity operators bind first: each is folded with its two neighbours, and i is
            // decremented because combine shifts the following operator into slot i.
            if (operators[i].fName == Operators.myProx)
            {
                combine(filters, operators, Operators.myProx, i, 2);
                i--;
            }
        }

        // Now and, or, /or

        while (operators[0] != null)
        {
            // The rest fold strictly left to right with no precedence among them: a run of the
            // same AND, OR or SOr operator is folded at once into one n-ary node, any other
            // operator pairwise. So A AND B OR C gives (A AND B) OR C, and A OR B AND C gives (A
            // OR B) AND C.
            String op = operators[0].fName;

            if (op == Operators.myAnd || op == Operators.myOr || op == Operators.mySOr)
            {
                int i;
                // i counts the consecutive operators equal to op from slot 0, so i + 1 filters are
                // folded.
                for (i = 1; i < filters.length && operators[i] != null && operators[i].fName == op; i++);

                combine(filters, operators, op, 0, i + 1);
            }
            else
            {
                combine(filters, operators, op, 0, 2);
            }
        }

        return filters[0];
    }


    /**
     * Replaces filters[start] to filters[start + length - 1] and the operators between them with
     * one node at filters[start], then shifts later filters and operators left to close the gap.
     * Example: filters a b c with operators AND OR, combined at 0 with length 2, leave filters (a
     * AND b) c and operators OR.
     */
    protected static void combine(IFilter[] filters, OperatorDefn[] operators, String op, int start, int length)
    {
        if (op == Operators.myProx)
        {
            // Proximities are specifically binary
            filters[start] = Operators.create(operators[start].fName, filters[start], filters[start + 1],
                operators[start].fDistance, operators[start].fHasDirection);
        }
        else
        {
            filters[start] = Operators.create(op, filters, start, length);
        }

        final int end = start + length;

        // The shifts copy to the array end, then one vacated trailing slot of each array is set to
        // null; the parse loops stop at the first null operator.
        System.arraycopy(filters, end, filters, start + 1, filters.length - end);

        filters[filters.length - length + 1] = null;

        System.arraycopy(operators, end - 1, operators, start, filters.length - end);

        operators[filters.length - length] = null;
    }


    // Helper method
    private IFilter doParseFilter(int start, int end)
    {
        // An empty slice, such as where directly followed by orderedby, is handed to parseTerm
        // instead of reaching the SubExpression error that doParseFilter2 raises for an empty
        // atom.
        if (start == end)
            return parseTerm(start, end);

        return (doParseFilter2(start, end));
    }


    // boolean expression
    private void parseFilter(int start, int end)
    {
        q.fFilterExpression = doParseFilter(start, end);
    }


    /**
     * The first token picks the ranking: rankingexpression is followed by a filter-style
     * expression; region takes one quoted field and an optional ascending or descending,
     * descending when omitted; relevancy, existence and rawcount reuse the filter expression
     * object itself, which optimize then finds equal; default and nothing leave no ranking
     * expression.
     */
    private void parseRank(int start, int end) throws InvalidStatementException
    {
        if (start >= fTokens.length)
            throw new OTStartsParser.StatementTooShort().create(this);

        String t = fTokens[start++];

        if (t == myRankingExpr)
        {
            q.fRankingExpression = doParseFilter(start, end);
        }
        else if (t == myRegion)
        {
            boolean ascending = false;

            if (start >= end)
                throw new OTStartsParser.StatementTooShort().create(this);

            if (!fWords.contains(fTokens[start]))
                throw new OTStartsParser.InvalidToken(start).create(this);

            // Tokens after the direction word are not examined.
            if (start + 1 < end)
            {
                if (fTokens[start + 1] == myAscending)
                {
                    ascending = true;
                }
                else if (fTokens[start + 1] != myDescending)
                {
                    throw new OTStartsParser.InvalidToken(start + 1).create(this);
                }
            }

            q.fRankingExpression = new RegionRankingFilter(fTokens[start], ascending);

        }
        else if (t == myRelevancy || t == myExistence || t == myRawCount)
        {
            q.fRankingExpression = q.fFilterExpression;
        }
        else if (t != myDefault && t != myNothing)
        {
            String expected = new StringBuffer().append(myDefault).append("|").append(myNothing).append("|").append(
                myRelevancy).append("|").append(myRankingExpr).append("|").append(myExistence).append("|").append(
                myRawCount).append("|").append(myRegion).toString();

            throw new OTStartsParser.UnexpectedToken(start - 1, expected).create(this);
        }
    }


    /**
     * The slice must be exactly one all-digit token; a value too large for int makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int parseInt(int start, int end) throws InvalidStatementException
    {
        if (end - start != 1 || !fTokens[start].matches("^[0-9]+$"))
            throw new OTStartsParser.SubExpression(start, end, "Integer").create(this);

        return (Integer.parseInt(fTokens[start]));
    }

    /**
     * Interning makes each constant the same object as an equal word or symbol token from
     * tokenize, which the == tests in the parse methods depend on.
     */
    static
    {
        mySelect = "select".intern();

        myWhere = "where".intern();

        myOrderedby = "orderedby".intern();

        myDefault = "default".intern();

        myNothing = "nothing".intern();

        myRelevancy = "relevancy".intern();

        myRankingExpr = "rankingexpression".intern();

        myExistence = "existence".intern();

        myRawCount = "rawcount".intern();

        myStartingat = "startingat".intern();

        myFor = "for".intern();

        myRegion = "region".intern();

        myComma = ",".intern();

        myColon = ":".intern();

        myLeftRound = "(".intern();

        myRightRound = ")".intern();

        myLeftSquare = "[".intern();

        myRightSquare = "]".intern();

        myAscending = "ascending".intern();

        myDescending = "descending".intern();
    }
}
