package com.weldero.search.modifiers;

import com.weldero.search.otsql.Modifiers;
import com.weldero.util.UTF8StringRange;

/**      
 * driver class for stemmer; picks the language specific stemmer by name
 */

public class Stem extends Scanning
{
        
	protected StemmerLanguageSpecific fStemmer;
		
	/**
	 * language must not be null, and its case is ignored. Any name other than the five listed
	 * leaves fStemmer null.
	 */
	public Stem(String language)
	{
		language = language.toLowerCase();
		if(language.equals("english"))
		{
			fStemmer = new StemmerEnglish();
		}
		else if(language.equals("french"))
		{
			fStemmer = new StemmerFrench();
		}
		else if(language.equals("german"))
		{
			fStemmer = new StemmerGerman();
		}
		else if(language.equals("spanish"))
		{
			fStemmer = new SpanishStemmer();
		}
		else if(language.equals("italian"))
		{
			fStemmer = new StemmerItalian();
		}
	}
	
	public static class PorterMatcher extends RangeMatcher
	{
		private StemmerLanguageSpecific fStemmer;
		private char[] fStem;
		/**
		 * The range covers every string that starts with the common prefix of word and stem. Its
		 * end bound is that prefix with the last char raised by one. E.g. "chevaux" stemmed to
		 * "cheval" gives "cheva" to "chevb". word and stem must agree on at least their first
		 * char.
		 */
		public PorterMatcher(StemmerLanguageSpecific stemmer, String word, char[] stem)
		{				
			fStem = stem; 
			//we parallel walk thorugh the characters of the stemmed word and the characters
			//of its origins until we find a difference and that is the range that we return.
			//Words have to start with the stem that was returned.
			int common = 0;
			while(common < stem.length && word.charAt(common) == stem[common])
			{
				++common;
			}
			String stemWord = new String(stem, 0, common);
			String end = stemWord.substring(0,common - 1) + (char) (stem[common - 1] + 1);
			setRange(UTF8StringRange.create(stemWord, end));
			fStemmer = stemmer;
		}
		
		public boolean matches(char[] word)
		{
			//don't stem words containing non-letters
			for(int i = 0; i < word.length; ++i)
			{
				// Character.isLetter also accepts accented and uppercase letters, unlike the a-z
				// test in getMatchers.
				if (!Character.isLetter(word[i]))
				{
					return false;
				}
			}
			// The stemmer writes into word, so the caller's array may change.
			char[] stem = fStemmer.stem(word);
			if(fStem.length != stem.length)
			{
				return false;
			}
			for(int i = 0; i < stem.length; ++i)
			{
				if(stem[i] != fStem[i])
				{
					return false;
				}
			}
			return true;
		}
	}
	
    public RangeMatcher[] getMatchers(String[] tokens)
	{
		if(tokens == null || tokens.length == 0 || tokens[0] == null) 
		{
			return null;
		}
		else 
		{
			//Take the longest token. If it is not lower case alphabet only,
			//we don't stem it.
			String word = tokens[0];
			// The longest token wins; on equal length the earlier one is kept.
			for(int i=1; i<tokens.length; i++)
			{
				if (tokens[i].length() > word.length())
				{
					word = tokens[i];
				}
			}
			//if one character is not, say, a-z, assume the whole is not, search for that
			//and don't stem
			char c = 0;
			for(int i = 0; i < word.length(); ++i)
			{
				c = word.charAt(i);
				if(c < 'a' || c > 'z')
				{
					// A word with any char outside a-z is matched exactly, with the word itself as
					// both range bounds.
					return new RangeMatcher[] {
						new RangeMatcher(UTF8StringRange.create(word, word))
					};
				}
			}
			// With no stemmer for the language, the word is matched exactly.
			if(fStemmer == null)
			{
				return new RangeMatcher[] {
					new RangeMatcher(UTF8StringRange.create(word, word))
				};
			}
			// toCharArray gives a fresh array, so the stemmer's in-place writes leave word intact
			// for PorterMatcher.
			char[] stem = fStemmer.stem(word.toCharArray());
			return new RangeMatcher[] {new PorterMatcher(fStemmer, word, stem)};
		}
	}
    
    public String getName()
    {
    	return Modifiers.myStem;
    }
    
    public boolean matchesOriginalWord()
    {
    	return true;
    }
	
	
}
