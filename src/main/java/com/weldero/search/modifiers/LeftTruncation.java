/*
 * Matches index words that end with the first token: its regex metacharacters are escaped and "$"
 * anchors the pattern, so "c++" becomes c\+\+$.
 */
package com.weldero.search.modifiers;

import com.weldero.search.otsql.Modifiers;

public class LeftTruncation extends Scanning
{
    private Regex fRegex = new Regex();

    public RangeMatcher[] getMatchers(String[] tokens)
    {
        if (tokens == null || tokens.length == 0)
            return null;

        if (tokens.length > 1) {
            StringBuffer sb = new StringBuffer();
            // Later tokens are joined with single spaces, so ["ing","a","b"] gives "a b"; a lone
            // token leaves fExtraPhrase unchanged.
            for (int i = 1;; ++i) {
                sb.append(tokens[i]);
                if (i >= tokens.length - 1)
                    break;
                sb.append(' ');
            }
            fExtraPhrase = sb.toString();
        }

        // The regex metacharacters of the word are escaped, so the word is a literal suffix.
        return new RangeMatcher[]{fRegex.new RegexMatcher(tokens[0].replaceAll("[$()*+.?\\[\\]\\\\|^{}]", "\\\\$0") + '$')};
    }

    public String getName() { return Modifiers.myLeftTruncation; }
}
