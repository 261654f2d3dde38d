package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.otsql.Query;
import com.weldero.search.tokenizer.Mapper;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.SimpleCharSequence;
import com.weldero.util.UTF8StringRange;

/** 
  * Represents the regex modifier of OTSQL. Detects redundant patterns and compiles
  * the rest into a java.util.regex.Pattern. Chooses the UTF8StringRange to be as
  * restrictive as possible.
  */
public class Regex extends com.weldero.search.modifiers.Scanning
{
    /**
     * The query timeout is checked once every 1000 match attempts.
     */
    static final int sCountMod = 1000;
    /**
     * Regex metacharacters. Scanning for a literal prefix or suffix stops at the first of these.
     */
    protected static boolean isSpecial(char c)
    {
        switch (c)
        {
            case '$': case '(':  case ')':  case '*':
            case '+': case '.':  case '?':  case ']':
            case '[': case '\\': case '|':  case '^':
            case '{': case '}':
            return true;
        } 

        return false;
    }

    // Used to check for timeouts
    protected int fMatchAttemptCount = 0;
    

    /**
     * Uses a literal prefix after '^' to narrow the scanned range and literal prefix/suffix checks
     * to reject words early. The regex runs only for what lies between them.
     */
    public class RegexMatcher extends RangeMatcher
    {
        protected boolean fRunPattern = false;
        protected java.util.regex.Pattern fPattern;

        protected boolean fHasStartsWith = false;
        protected String  fStartsWith;
        protected int     fStartsWithLength = 0;

        protected boolean fHasEndsWith = false;
        protected String  fEndsWith;
        protected int     fEndsWithLength = 0;

        protected SimpleCharSequence fPrecreatedCharSequence =
            new SimpleCharSequence();

        public RegexMatcher(String pattern)
        {
            // We get to ignore these guys
            if (pattern.startsWith("^.*"))
                pattern = pattern.substring(3);
            if (pattern.startsWith(".*"))
                pattern = pattern.substring(2);
            if (pattern.endsWith(".*$"))
                pattern = pattern.substring(0, pattern.length() - 3);
            if (pattern.endsWith(".*"))
                pattern = pattern.substring(0, pattern.length() - 2);

            try
            {
                fPattern = java.util.regex.Pattern.compile(pattern);
                fRunPattern = true;
            }
            catch(java.util.regex.PatternSyntaxException e)
            {
                throw new SearchRuntimeException("Invalid regex", e);
            }

            int length = pattern.length();
            int startWith = 0;

            // Walk through the starts with characters once.
            if (pattern.startsWith("^") && pattern.indexOf('|') < 0)
            {
                // Find the index just past the last "startsWith" character.
                for (startWith = 1; startWith < length && !isSpecial(pattern.charAt(startWith)); ++startWith)
                    ;
                // A quantifier ('?', '*', '{') makes the character before it optional.
                if (startWith > 1 && startWith < length && "?*{".indexOf(pattern.charAt(startWith)) >= 0)
                    --startWith;

                // Example: "^abc[0-9]" gives prefix "abc" and range ["abc", "abd").
                if (startWith > 1)
                {
                    fStartsWith = pattern.substring(1, startWith);
                    fHasStartsWith = true;
                    fStartsWithLength = fStartsWith.length();

                    // Now I need to create a range that starts at fStartsWith and ends just before
                    // the next character.  This will be done by concatonatting the characters between
                    // 0 and startWith - 1 and then adding the next character in the ascii chart.
                    String end = new StringBuffer().append(pattern.substring(1, startWith - 1)).
                        append((char)(pattern.charAt(startWith-1) + 1)).toString();
                    setRange(UTF8StringRange.create(fStartsWith, true, end, false));
                }
            }

            int endWith = length;

            // Walk through the ends with characters once.
            if (pattern.endsWith("$") && pattern.indexOf('|') < 0)
            {
                --endWith;
                // Scans back from just before '$' over literal characters but never past
                // startWith, so the prefix and suffix do not overlap. "^ab.*cd$" gives suffix
                // "cd".
                for ( ; endWith > startWith && endWith > 0 && (!isSpecial(pattern.charAt(endWith - 1))); 
                        --endWith)
                    ;

                // Equal would mean no literal character sits before '$'.
                if (endWith != length - 1)
                {
                    fHasEndsWith = true;
                    fEndsWith = pattern.substring(endWith, length - 1);
                    fEndsWithLength = fEndsWith.length();
                }
            }

            String middle = pattern.substring(startWith, endWith);

            // When nothing lies between the prefix and suffix, or only ".*", and any closing '$'
            // is covered by the suffix, the regex is skipped and the prefix and suffix checks
            // alone decide the result.
            if ((middle.length() == 0 || middle.equals(".*")) && (fHasEndsWith || !pattern.endsWith("$")))
                fRunPattern = false;
        }

        public boolean 
        matches(char[] word)
        {
            // One sequence is reused for each word, so a matcher handles one word at a time.
            fPrecreatedCharSequence.reset(word, 0, word.length);

    	    // The counter belongs to the enclosing Regex, so it is shared by all of its matchers.
    	    if (++fMatchAttemptCount % sCountMod == 0)
                // Now, check for a query timeout
                Query.checkTimeout("Timeout during Regex matching", fStartTime);
            
            if (fHasStartsWith && ! fPrecreatedCharSequence.startsWith(fStartsWith))
                return false;

            if (fHasEndsWith && ! fPrecreatedCharSequence.endsWith(fEndsWith))
                return false;

            // A word can pass both checks with the prefix and suffix overlapping. For "^ab.*ba$",
            // "aba" is rejected here because 3 < 4.
            if (fHasStartsWith && fHasEndsWith && word.length < fStartsWithLength + fEndsWithLength)
                return false;
                
            if (fRunPattern)
            {
                // find() is used, so the pattern is unanchored except where it has '^' or '$'
                // itself.
                return fPattern.matcher(fPrecreatedCharSequence).find();
            }
            else
                return true;
        }
    }

    /**
   * Returns the matcher for this data structure.
   *
   * @param pattern  The pattern to search for.
   * @return RangeMatcher[]
   */
    public RangeMatcher[]
    getMatchers(String pattern)
    {
        RangeMatcher matcher = new RegexMatcher(pattern);
        RangeMatcher[] resultSet = {matcher};
    
        return resultSet;
    }

    /**
    * Returns matchers for a regex modifier
    */
    public RangeMatcher[]
    getMatchers(Tokenizer tokenizer,String[] phrase)
    {
        if (phrase == null || phrase.length == 0) return null;
        // The pattern is mapped the same way as index words before compiling. Only phrase[0] is
        // used.
        Mapper mapper = tokenizer.getMapper();
        mapper.map(phrase[0],0,phrase[0].length());
        String mappedPhrase = mapper.getMappedForm();

        return getMatchers(mappedPhrase);
    }

    /**
    * Returns the name of this modifier
    */
    public String
    getName(){return Modifiers.myRegex;}
}
