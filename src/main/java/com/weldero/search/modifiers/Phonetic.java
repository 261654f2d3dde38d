package com.weldero.search.modifiers;

import com.weldero.search.otsql.Modifiers;
import com.weldero.util.UTF8StringRange;

/**
 * Phonetic matching of words. Just uses the Soundex algorithm.
 *
 * Matching on this can be inefficient, since it will match on every
 * item in the index range till a match is found. This is because Soundex
 * does not work in order of lexicographical ordering.
 */
public class Phonetic extends Scanning
{
    /**
     * Soundex code per lowercase letter, indexed by letter minus 'a'. '0' marks letters that are
     * skipped.
     */
    private static final char[] charMap = new char[26];
    static
    {
        setMap("aeiouyhw".toCharArray(), '0');
        setMap("bpfv".toCharArray(), '1');
        setMap("cgjkqsxz".toCharArray(), '2');
        setMap("dt".toCharArray(), '3');
        setMap("l".toCharArray(), '4');
        setMap("mn".toCharArray(), '5');
        setMap("r".toCharArray(), '6');
    }
    
    private static void setMap(char[] set, char target)
    {
        for (int i = 0; i < set.length; ++i)
            charMap[set[i] - 'a'] = target;
    }
    
    /**
     * Writes the lowercased first letter, then up to three codes, dropping a code equal to the
     * previous one. Returns the length (1 to 4), 0 for an empty word, or -1 if any character is
     * outside a-z. Example: "Robert" gives r,1,6,3 and returns 4.
     */
    private static int encode(String word, char[] result)
    {
        // Check simple special cases.
        if (word.length() == 0)
        {
            return 0;
        }
        result[0] = Character.toLowerCase(word.charAt(0));
        if (result[0] < 'a' || result[0] > 'z')
        {
            return -1; // special case: first char is not alphabetic. We can still index.
        }
        
        // Now we can encode.
        int j = 1, i = 1;
        while (j < 4 && i < word.length())
        {
            int c = Character.toLowerCase(word.charAt(i)) - 'a';
            if (c >= 0 && c <= 25)
            {
                char v = charMap[c];
                if (v != '0')
                {
                    // result[0] is a letter, never a digit, so the first code is always kept: "pf"
                    // gives p,1.
                    if (v != result[j - 1])
                        result[j++] = v;
                }
            }
            else
                return -1; // Special case. Non-alphabetic char in word. Index ex post facto.
            i++;
        }
        
        // Just test if the rest of the word was alphabetic.
        while (i < word.length())
        {
            int c = Character.toLowerCase(word.charAt(i)) - 'a';
            if (c >= 0 && c <= 25)
            {
            }
            else
                return -1; //Special case. Non-alphabetic char in word. Index post facto.
            i++;
        }
        
        return j;
    }
    
    /**
     * A code equal to the last matched pattern code is a repeat, the next pattern code advances,
     * and anything else fails. Exactly testLength must be matched. Pattern "lee" (l, length 1)
     * matches "leo" but not "lem".
     */
    protected static boolean compare(char[] word, char[] test, int testLength)
    {
        // The word's first character is compared as stored, without lowercasing.
        if (word.length == 0 || word[0] != test[0])
            return false;
        
        int j = 1, i = 1;
        while (j < 4 && i < word.length)
        {
            int c = Character.toLowerCase(word[i]) - 'a';
            if (c >= 0 && c <= 25)
            {
                char v = charMap[c];
                if (v != '0')
                {
                    if (v == test[j - 1])
                        ;
                    else if (v == test[j])
                        j++;
                    else
                        return false;
                }
            }
            else
                return false;
            i++;
        }
        
        if (j != testLength)
            return false;
        
        return true;
    }
    
    public static class SoundexMatcher extends RangeMatcher
    {
        public static RangeMatcher create(String pattern)
        {
            SoundexMatcher m = new SoundexMatcher(pattern);
            // A pattern containing a non-letter falls back to a range holding only the pattern
            // itself.
            if (m.fPatternLength >= 0)
                return m;
            else
                return new RangeMatcher(UTF8StringRange.create(pattern, pattern));
        }
        
        private SoundexMatcher(String pattern)
        {
            super();
            char c = pattern.charAt(0);
            // Limits the scan to the range from the first character c to c+1.
            setRange(UTF8StringRange.create(new String(new char[]{c}),
                                            new String(new char[]{(char)(c + 1)})));
            fPatternLength = encode(pattern, fPattern);
        }
        
        private char[] fPattern = new char[4];
        private int fPatternLength;
        
        public boolean matches(char[] word) { return compare(word, fPattern, fPatternLength); }
    }
    
    public RangeMatcher[] getMatchers(String[] tokens)
    {
        if (tokens == null || tokens.length == 0)
            return null;
        // Just take the longest token. It makes the index iteration faster.
        String word = tokens[0];
        // On a tie in length, the earliest token is kept.
        for (int i = 1; i < tokens.length; ++i)
            if (tokens[i].length() > word.length())
                word = tokens[i];
        
        return new RangeMatcher[]{SoundexMatcher.create(word)};
    }
    
    public String getName() { return Modifiers.myPhonetic; }
    public boolean matchesOriginalWord() { return true; }
}
