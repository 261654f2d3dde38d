/*
 * Cuts suffixes off the end of a lowercase Spanish word, in place in its char array, and returns
 * the shortened word. stem finds the start indices of the RV, R1 and R2 regions, then runs step0
 * for attached pronouns, step1 for standard suffixes, and step3 for a residual final vowel; step1
 * hands over to step2, the verb endings, when its last action did not leave lastIndex on stemEnd.
 * All steps share two cursors: lastIndex marks the current last letter, and each successful ends
 * call sets stemEnd to the index just before the matched suffix, so a deletion is simply lastIndex
 * = stemEnd. The result is the buffer cut to lastIndex + 1 characters.
 */
package com.weldero.search.modifiers;

import com.weldero.util.GeneralUtils;

public class SpanishStemmer implements StemmerLanguageSpecific
{
	/**
	 * The word being stemmed; it is the very array passed to stem, so setto writes into the
	 * caller's array.
	 */
	private char[] buffer;
	/**
	 * This and the next two fields are the start indices of RV, R1 and R2; a suffix counts as
	 * inside a region only if it starts at or after that index, and a value past lastIndex makes
	 * the region empty.
	 */
	private int regionRv;
	private int regionR1;
	private int regionR2;
	private int length;
	/**
	 * Index of the letter just before the suffix matched by the latest successful ends call;
	 * failed calls leave it alone, so in each chain of || the first match decides.
	 */
	private int stemEnd;
	/**
	 * Index of the current last letter; lowering it cuts the word, and it is -1 for an empty word.
	 */
	private int lastIndex;
	/**
	 * Marks a, e, i, o and u by their offset from 'a'; y and accented letters count as consonants.
	 * It is filled once in the static block and only read afterwards.
	 */
	private static boolean [] vowelMap = new boolean [26];
	static
	{
		//a e i o u = 0 4 8 14 20
		vowelMap[0] = true;
		vowelMap[4] = true;
		vowelMap[8] = true;
		vowelMap[14] = true;
		vowelMap[20] = true;
	}
	
	private final boolean isConsonant(int index)
	{
		int x = buffer[index];
		//only a vowel in the a-z range is not a consonant
		if ((x >= 'a') && (x <= 'z') && vowelMap[x - 'a']) 
			return false;
		return true;
	}
	
	private final boolean ends(String s)
	{
		return ends(0, s);
	}
	
	/**
	 * Tests whether s ends the live word (up to lastIndex) and starts no earlier than offset.
	 * Example: in "comerlas" lastIndex is 7, so "las" starts at o = 5; with offset at most 5 it
	 * matches and stemEnd becomes 4.
	 */
	private final boolean ends(int offset, String s) 
	{
		int l = s.length();
		int o = lastIndex-l+1; 
		// A suffix longer than the word gives a negative start and fails here, before any array
		// access.
		if (o < 0 || o < offset) return false;

		for (int i = 0; i < l; i++)
		    if (buffer[o+i] != s.charAt(i)) 
				return false;

		stemEnd = lastIndex-l; 
		return true;
	}

	/**
	 * Writes s right after stemEnd and makes it the new ending; callers use it straight after a
	 * successful ends, so it replaces the matched suffix. Each replacement in step1 is no longer
	 * than the suffix it replaces, so the writes stay inside the array.
	 */
	private final void setto(String s) 
	{
		int l = s.length();
		int o = stemEnd+1;
		for (int i = 0; i < l; i++)
		    buffer[o+i] = s.charAt(i);
		lastIndex = stemEnd+l;
	}
	
							
	/**
	 * Removes an attached pronoun only when a gerund or infinitive ending sits right before it
	 * inside RV; otherwise the word is restored. Example: "comerlo" has RV from 3; "lo" matches,
	 * lastIndex drops to 4 giving "comer", "er" starts at 3, so "comer" is kept.
	 */
	private final void step0()
	{
		if (ends(regionRv, "selas") || ends(regionRv, "selos") || ends(regionRv, "sela") || ends(regionRv, "selo") ||
			 ends(regionRv, "las") || ends(regionRv, "les") || ends(regionRv, "los") || ends("nos")       ||
			 ends(regionRv, "me") || ends(regionRv, "se")  || ends(regionRv, "la")  || ends(regionRv, "le") ||
			 ends(regionRv, "lo"))
		{
			// Saves the full length so the cut can be undone when no verb ending precedes the
			// pronoun.
			int tmpk = lastIndex;
			lastIndex = stemEnd;
			// On a match the verb ending itself stays and only the pronoun is gone; the "yendo"
			// form also needs a u right before it.
			if (ends(regionRv, "iendo") || ends(regionRv, "ando") || ends(regionRv, "ar") ||
				ends(regionRv, "er") || ends(regionRv, "ir") || (ends(regionRv, "yendo") && (lastIndex - 5 > 0 && buffer[lastIndex-5] == 'u') ))
			{
				//ok, do nothing	
			}
			else
			{
				lastIndex = tmpk;
			}
		}
	}
	
	/**
	 * Each list puts longer forms ahead of their shorter ones, so the first match wins. Some
	 * deletions then peel off one more suffix, such as "ic" after "acion".
	 */
	private final void step1()
	{
		if (ends(regionR2, "imientos") || ends(regionR2, "amientos") || ends(regionR2, "imiento") || ends(regionR2, "amiento") ||
			ends(regionR2, "istas")    || ends(regionR2, "ibles") || ends(regionR2, "ables") || ends(regionR2, "ismos") ||
			ends(regionR2, "anzas") || ends(regionR2, "osas") || ends(regionR2, "osos") || ends(regionR2, "ista") ||
			ends(regionR2, "ible") || ends(regionR2, "able") || ends(regionR2, "ismo") || ends(regionR2, "icas") ||
			ends(regionR2, "icos") || ends(regionR2, "anza") || ends(regionR2, "osa") || ends(regionR2, "ica") ||
			ends(regionR2, "ico") || ends(regionR2, "oso"))
		{
			//delete code
			lastIndex = stemEnd;
		}
		else
		{
			if (ends(regionR2, "aciones") || ends(regionR2, "adores")  || ends(regionR2, "adoras") || ends(regionR2, "acion") ||
				ends(regionR2, "adora") || ends(regionR2, "ador"))
			{
				//delete code
				lastIndex = stemEnd;
				if (ends(regionR2, "ic"))  
				{
					//delete code
					lastIndex = stemEnd;
				}
			}
			else if (ends(regionR2, "logias") || ends(regionR2, "logia"))
			{
				setto("log");
			}
			else if (ends(regionR2, "uciones")|| ends(regionR2, "ucion"))
			{
				setto("u");
			}
			else if (ends(regionR2, "encias") || ends(regionR2, "encia"))
			{
				setto("ente");
			}
			else
			{
				// "amente" only has to lie in R1, while the suffixes stripped after it must be in
				// R2.
				if (ends(regionR1, "amente"))
				{
					//delete code
					lastIndex = stemEnd;
					if (ends(regionR2, "iv"))
					{
						//delete code
						lastIndex = stemEnd;
						if (ends(regionR2, "at"))
						{
							//delete code
							lastIndex = stemEnd;
						}
					}
					else if (ends(regionR2, "os") || ends(regionR2, "ic") || ends(regionR2, "ad"))
					{
						//delete code
						lastIndex = stemEnd;
					}
				}
				else if (ends(regionR2, "mente"))
				{
					//delete code
					lastIndex = stemEnd;
					if (ends(regionR2, "able") || ends(regionR2, "ible"))
					{
						//delete code
						lastIndex = stemEnd;
					}
				}
				else if (ends(regionR2, "idades") || ends(regionR2, "idad"))
				{
					//delete code
					lastIndex = stemEnd;
					if (ends(regionR2, "abil")) 
					{
						//delete code
						lastIndex = stemEnd;
					}
					else if (ends(regionR2, "ic")) 
					{
						//delete code
						lastIndex = stemEnd;
					}
					else if (ends(regionR2, "iv")) 
					{
						//delete code
						lastIndex = stemEnd;
					}
				}
				else if (ends(regionR2, "ivos") || ends(regionR2, "ivas") || ends(regionR2, "ivo") || ends(regionR2, "iva"))
				{
					//delete code
					lastIndex = stemEnd;
					if (ends(regionR2, "at"))
					{
						//delete code
						lastIndex = stemEnd;
					}
				}
			}
		}
		
		// A deletion sets lastIndex to stemEnd and so skips step2; a setto replacement, or a word
		// where nothing matched, normally leaves the two apart and goes on to the verb endings.
		if (lastIndex != stemEnd)
		{
			step2();
		}
	}
	
	/**
	 * Verb endings inside RV, in three groups tried in order; the else-if chain lets at most one
	 * group remove its suffix.
	 */
	private final void step2()
	{
		//y endings are only removed when preceded by u
		if ((ends(regionRv, "yamos") || ends(regionRv, "yendo") || ends(regionRv, "yeron") || ends(regionRv, "yais") ||
			ends(regionRv, "yen")   || ends(regionRv, "yan")   || ends(regionRv, "yes")   || ends(regionRv, "yas") ||
			ends(regionRv, "yo")    || ends(regionRv, "ye")    || ends(regionRv, "ya"))
			&& (stemEnd > 0) && (buffer[stemEnd] == 'u'))
        {
		    //delete code
		    lastIndex = stemEnd;
        }
		else if (!(ends(regionRv, "iesemos") || ends(regionRv, "aremos") || ends(regionRv, "eremos") || ends(regionRv, "iremos") ||
				 ends(regionRv, "asemos") || ends(regionRv, "isteis") || ends(regionRv, "asteis") || ends(regionRv, "ieseis") ||
				 ends(regionRv, "areis") || ends(regionRv, "ereis") || ends(regionRv, "ireis") || ends(regionRv, "aseis") ||
				 ends(regionRv, "ieses") || ends(regionRv, "iesen") || ends(regionRv, "ases") || ends(regionRv, "asen")) &&
				 (ends(regionRv, "emos") || ends(regionRv, "eis")  || ends(regionRv, "es") || ends(regionRv, "en")))
		{
			// "emos", "eis", "es" and "en" are cut only when none of the longer listed forms ends
			// the word; those fall through to the next branch, which removes them whole. Example:
			// "ases" is excluded here, so its "es" is not cut alone.
			lastIndex = stemEnd;
			// This "gu" test is made on the already shortened word and is not limited to RV.
			if (ends("gu"))
			{
				//delete the u of gu
				--lastIndex;
			}
		}
		else if (ends(regionRv, "iriamos") || ends(regionRv, "iesemos") || ends(regionRv, "ieramos") || ends(regionRv, "eriamos")||
				 ends(regionRv, "ariamos")  || ends(regionRv, "isteis")  || ends(regionRv, "iriais")  || ends(regionRv, "iremos") ||
				 ends(regionRv, "ieseis")   || ends(regionRv, "ierais")  || ends(regionRv, "eriais")  || ends(regionRv, "eremos") ||
				 ends(regionRv, "asteis")   || ends(regionRv, "asemos")  || ends(regionRv, "ariais")  || ends(regionRv, "aremos") ||
				 ends(regionRv, "aramos")   || ends(regionRv, "abamos")  || ends(regionRv, "irias")   || ends(regionRv, "irian") ||
				 ends(regionRv, "ireis")    || ends(regionRv, "ieses")   || ends(regionRv, "iesen")   || ends(regionRv, "ieron") ||
				 ends(regionRv, "ieras")    || ends(regionRv, "ieran")   || ends(regionRv, "iendo")   || ends(regionRv, "iamos") ||
				 ends(regionRv, "erias")    || ends(regionRv, "erian")   || ends(regionRv, "ereis")   || ends(regionRv, "aseis") ||
				 ends(regionRv, "arias")    || ends(regionRv, "arian")   || ends(regionRv, "areis")   || ends(regionRv, "arais") ||
				 ends(regionRv, "abais")    || ends(regionRv, "iste")    || ends(regionRv, "iria")    || ends(regionRv, "iras")  ||
				 ends(regionRv, "iran")     || ends(regionRv, "imos")    || ends(regionRv, "iese")    || ends(regionRv, "iera")  ||
				 ends(regionRv, "idos")     || ends(regionRv, "idas")    || ends(regionRv, "iais")    || ends(regionRv, "eria")  ||
				 ends(regionRv, "eras")     || ends(regionRv, "eran")    || ends(regionRv, "aste")    || ends(regionRv, "ases")  ||
				 ends(regionRv, "asen")     || ends(regionRv, "aron")    || ends(regionRv, "aria")    || ends(regionRv, "aras")  ||
				 ends(regionRv, "aran")     || ends(regionRv, "ando")    || ends(regionRv, "amos")    || ends(regionRv, "ados")  ||
				 ends(regionRv, "adas")     || ends(regionRv, "abas")    || ends(regionRv, "aban")    || ends(regionRv, "ire")   ||
				 ends(regionRv, "ira")      || ends(regionRv, "ido")     || ends(regionRv, "ida")     || ends(regionRv, "ias")   ||
				 ends(regionRv, "ian")      || ends(regionRv, "ere")     || ends(regionRv, "era")     || ends(regionRv, "ase")   ||
				 ends(regionRv, "are")      || ends(regionRv, "ara")     || ends(regionRv, "ais")     || ends(regionRv, "ado")   ||
				 ends(regionRv, "ada")      || ends(regionRv, "aba")     || ends(regionRv, "is")      || ends(regionRv, "ir")    ||
				 ends(regionRv, "io")       || ends(regionRv, "id")      || ends(regionRv, "ia")      || ends(regionRv, "er")    ||
				 ends(regionRv, "ed")       || ends(regionRv, "as")      || ends(regionRv, "ar")      || ends(regionRv, "an")    ||
				 ends(regionRv, "ad") )
		{
			// The first match in the chain sets stemEnd, and that suffix is removed.
			lastIndex = stemEnd;
		}
		
	}

	/**
	 * Residual suffixes: "os", or a single final a, o, i or e inside RV. After an e, a preceding
	 * "gu" also loses its u when that u lies in RV.
	 */
	private final void step3()
	{
		if (ends(regionRv, "os"))
		{
			//delete code
			lastIndex = stemEnd;
		}
		else
		{
	        // The lastIndex > 0 tests keep a word from being cut below one letter.
	        if ((lastIndex >= regionRv) && (lastIndex > 0) && (buffer[lastIndex] == 'a' || buffer[lastIndex] == 'o' || buffer[lastIndex] == 'i' ) )
	        {
	        	//delete code (a o i)
	        	--lastIndex;
	        }
	        else if ((lastIndex >= regionRv) && (lastIndex > 0) && (buffer[lastIndex] == 'e'))
	        {
	        	//delete code (e)
	        	--lastIndex;
                // lastIndex > 1 keeps at least the g and one letter before it.
                if ((lastIndex >= regionRv) && (lastIndex > 1) && ((buffer[lastIndex] == 'u') && buffer[lastIndex - 1] == 'g'))
                {
                	//delete the u of gu
                	--lastIndex;
                }
	        }
		}
	}

	/**
	 * If the second letter is a consonant, RV begins after the next vowel; if the first two
	 * letters are vowels, it begins after the next consonant; otherwise it starts at index 3,
	 * which also leaves words under three letters with an empty RV. Example: "trabajar" has r at 1
	 * and the vowel a at 2, so RV = 3.
	 */
	private final void identifyrv()
	{	//called from identifyRegions
		int v;
		if ((lastIndex >= 2) && isConsonant(1))  // second character is a consonant
		{
			for (v = 2; v <= lastIndex; v++) //find first vowel or end of string, then assign rv to v+1
			{
				if (!isConsonant(v))
		            break;
			}
		}
		else if ((lastIndex >= 2) && (!isConsonant(0)) && (!isConsonant(1))) //first two characters are not cons
		{
			for (v = 2; v <= lastIndex; v++) // find first consonant, assign rv to v+1
			{
				if (isConsonant(v))
				break;
			}
		}
		else
		{
			v = 2;
		} 
		
		// If a search loop ran off the end, v is lastIndex + 1 and RV starts past the word, so no
		// suffix can match inside it.
		regionRv = v + 1; //position after the found character
		
	}
	
	/**
	 * R1 starts after the first consonant that follows a vowel, and R2 the same way counted from
	 * R1. Example: "comerlo" has o at 1 and m at 2, so R1 = 3; from there e at 3 and r at 4 give
	 * R2 = 5.
	 */
	private final void identifyRegions()
	{
		int v; 
		// An empty word keeps all three regions at 0.
		if (lastIndex < 0) return; 
		
		identifyrv();
		
		for (v = 0; v <= lastIndex; v++) // find first vowel
		{
			if (!isConsonant(v))
				break;
		}
		for (v++; v <= lastIndex; v++) //find first consonant
		{
			if (isConsonant(v))
				break;
		}
		regionR1 = v + 1;
		for (v = regionR1; v <= lastIndex; v++) //find first vowel
		{
			if (!isConsonant(v))
				break;
		}
		for (v++; v <= lastIndex; v++) //find first consonant
		{
			if (isConsonant(v))
				break;
		}
		regionR2 = v + 1;
		
	}
	
	/**
	 * Example with an empty array: lastIndex is -1, every ends call fails on its negative start,
	 * step3's lastIndex >= regionRv test fails, and an empty result is returned.
	 */
	public char[] stem(char[] word) 
	{
		    
		buffer = word;
		length = buffer.length;
		stemEnd = 0; 
		lastIndex = length - 1;
		
		// Reset because the fields still hold the previous word's values and identifyRegions
		// returns early for an empty word.
		regionR1 = 0; //need to init these three
		regionR2 = 0;
		regionRv = 0; 

		identifyRegions();
		
		// Pronouns are removed before any suffix is tested, and step3 only trims what the earlier
		// steps left.
		step0();
		step1();
		step3();
		return GeneralUtils.changeCharArraySize(buffer, lastIndex + 1);
	}		     

}
