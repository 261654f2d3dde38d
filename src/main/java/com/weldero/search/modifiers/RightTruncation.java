package com.weldero.search.modifiers;

import com.weldero.search.otsql.Modifiers;
import com.weldero.util.UTF8StringRange;

/** 
  * Represents the right truncation modifier of OTSQL.
  */
public class RightTruncation extends Scanning
{
    private Regex fRegex = new Regex();

   /**
    * Returns a prefix matcher for the last token; the earlier tokens
    * are kept as the extra phrase.
    */
   public RangeMatcher[]
   getMatchers(String[] phrases)
   {
       if (phrases == null || phrases.length == 0) return null;

       // Joins every phrase except the last with single spaces. {"a","b","c"} gives "a b", and
       // {"a","b"} gives "a".
       if (phrases.length > 1)
       {
           StringBuffer sb = new StringBuffer();
           for (int i=0;;)
           {
               sb.append(phrases[i++]);
               if (i >= phrases.length-1) break;
               sb.append(" ");
           }
           fExtraPhrase = sb.toString();
       }

       String w = phrases[phrases.length-1];

       // The regex metacharacters of the word are escaped, so the word is a literal prefix.
       RangeMatcher patternMatcher =
           fRegex.new RegexMatcher(new StringBuffer().append("^").append(w.replaceAll("[$()*+.?\\[\\]\\\\|^{}]", "\\\\$0")).toString());

       String end = null;
       int len = w.length() - 1;
       // The range ends at w with its last character incremented, so "abc" gives end "abd". When
       // the last character is U+FFFF, the end is w itself.
       int newChar = w.charAt(len) + 1;

       if (newChar > 0xFFFF)
           end = w;
       else
           end = new StringBuffer().append(w.substring(0, len)).
               append((char)newChar).toString();

       patternMatcher.setRange(UTF8StringRange.create(w, end));
       RangeMatcher[] resultSet = {patternMatcher};
       return resultSet;
   }

    /**
    * Returns the name of this modifier
    */
    public String
    getName(){return Modifiers.myRightTruncation;}
}
