/*
 * Cuts suffixes off the end of a lowercase French word in its char array and returns the shortened
 * word. stem first marks in isVowel which positions act as vowels, uses those marks to find the
 * RV, R1 and R2 start indices, then runs step1, which passes the word on to step2 (which itself
 * goes on to step3 or step4) or to step3, and finally step5. The steps share two cursors:
 * lastIndex is the current last letter, and each successful match sets stemEnd to the index before
 * the suffix, so a deletion is lastIndex = stemEnd. setto writes a replacement and refreshes the
 * vowel marks after stemEnd.
 */
package com.weldero.search.modifiers;

import com.weldero.util.GeneralUtils;

/** French stemming algorithm
 */

public class StemmerFrench implements StemmerLanguageSpecific
{
        private char[] buffer;
        /**
         * Per-position vowel flags for the current word, rebuilt on each stem call; unlike
         * vowelMap they depend on the neighbouring letters, so u, i and y may be marked as
         * consonants.
         */
        private boolean [] isVowel;
        private int regionRv;
        private int regionR1;
        private int regionR2;
        private int length;
        private int stemEnd;
        private int lastIndex;
        /**
         * Set by setto whenever a replacement was written; cleared at the start of each stem call.
         */
        private boolean stringModified;
        /**
         * Says which raw letters can be vowels, y included; identifyVowels then refines that by
         * context.
         */
        private static boolean [] vowelMap = new boolean [26];
		static
		{
			//a e i o u y = 0 4 8 14 20 24
			vowelMap[0] = true;
			vowelMap[4] = true;
			vowelMap[8] = true;
			vowelMap[14] = true;
			vowelMap[20] = true;
			vowelMap[24] = true;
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
         * Matches s at the end of the live word with its start at or after offset; only a match
         * moves stemEnd, to the index just before s.
         */
        private final boolean ends(int offset, String s)
        {
            int l = s.length();
            int o = lastIndex-l+1;
            if (o < 0 || o < offset)
                return false;
            for (int i = 0; i < l; i++)
                if (buffer[o+i] != s.charAt(i))
                    return false;
            stemEnd = lastIndex-l;
            return true;
        }

        /**
         * Works like ends, but the letter just before s must exist, lie at or after offset and not
         * be marked as a vowel. Example: in "finir", "ir" starts at 3 and the n at 2 is not a
         * vowel, so with offset at most 2 it matches and stemEnd becomes 2.
         */
        private final boolean endsAfterNonVowel(int offset, String s)
        {
            int l = s.length();
            int o = lastIndex-l+1;
            if ( (o < 1) || o - 1 < offset || isVowel[o - 1])
                return false;
            for (int i = 0; i < l; i++)
                if (buffer[o+i] != s.charAt(i))
                    return false;
            stemEnd = lastIndex-l;
            return true;
        }

        /**
         * Writes s after stemEnd and makes it the new ending, then recomputes the vowel marks from
         * the first written position, since those letters changed.
         */
        private final void setto(String s)
        {
            int l = s.length();
            int o = stemEnd+1;
            for (int i = 0; i < l; i++)
                buffer[o+i] = s.charAt(i);
         	lastIndex = stemEnd+l;
            identifyVowels(o);
            stringModified = true;
        }

        
         
        /**
         * Standard suffixes, tried in three blocks: R2 suffixes, then R1 suffixes, then RV
         * suffixes around "ment". Each block tests the word as the earlier blocks left it and is
         * skipped when its region is empty. A final "eaux" in R2 becomes "eau" and skips all three
         * blocks.
         */
        private final void step1()
        {
		boolean foundSpecialEnding = false;
		/* step 1 */

		if (ends(regionR2, "eaux"))
		{
			setto("eau");
		}
		else
		{
			if (regionR2 <= lastIndex)
			{
				if (ends(regionR2, "ances") || ends(regionR2, "ables") || ends(regionR2, "ance") || ends(regionR2, "able") ||
					ends(regionR2, "eux")   || ends(regionR2, "euses") || ends(regionR2, "euse")  || ends(regionR2, "iques") ||
					ends(regionR2, "ismes") || ends(regionR2, "istes")  || ends(regionR2, "ique")  || ends(regionR2, "isme")  ||
					ends(regionR2, "iste"))
				{
					//delete code
					lastIndex = stemEnd;
				}
				else
				{
					if (ends(regionR2, "atrices") || ends(regionR2, "atrice") || ends(regionR2, "ateurs") ||
						ends(regionR2, "ations") || ends(regionR2, "ateur") || ends(regionR2, "ation"))
					{
						//delete code
						lastIndex = stemEnd;
						// After "ation" and similar forms are deleted, a preceding "ic" is removed
						// if it lies in R2, or is otherwise rewritten to "iqu" wherever it sits.
						if (ends(regionR2, "ic"))	
						{	
							//delete code
							lastIndex = stemEnd;
						}
						else if (ends("ic"))
						{
							//replace with "iqu"
							setto("iqu");
						}
					}
					else if (ends(regionR2, "ences") || ends(regionR2, "ence"))
					{
						//replace with "ent"
						setto("ent");
					}
					else if (ends(regionR2, "ites") || ends(regionR2, "ite"))
					{
						//delete code
						lastIndex = stemEnd;
						// "abil", "ic" and "iv" in R2 are deleted; outside R2, "abil" becomes
						// "abl" and "ic" becomes "iqu".
						if (ends(regionR2, "abil") ||ends(regionR2, "ic") || ends(regionR2, "iv"))
						{
							//delete code
							lastIndex = stemEnd;
						}
						else if(ends("abil"))
						{
							//replace with "abl"
							setto("abl");
						}
						else if(ends("ic"))
						{
							//replace with "iqu"
							setto("iqu");
						}
					}
					else if (ends(regionR2, "ives") || ends(regionR2, "ive") || ends(regionR2, "ifs") || ends(regionR2, "if"))
					{
						//delete code
						lastIndex = stemEnd;
						if (ends(regionR2, "at"))
						{
							//delete code
							lastIndex = stemEnd;
							if (ends(regionR2, "ic"))
							{
								//delete code
								lastIndex = stemEnd;
							}
							else if (ends("ic"))
							{
								//replace with "iqu"
								setto("iqu");
							}
						}
					}

				}

				// These two checks are separate ifs, so they also run after the chain above
				// changed the word, against its new ending.
				if (ends(regionR2, "usions") || ends(regionR2, "utions") || ends(regionR2, "usion") || ends(regionR2, "ution"))
				{
					//replace with "u"
					setto("u");
				}
				if (ends(regionR2, "logies") || ends(regionR2, "logie"))
				{
					//replace with "log"
					setto("log");
				}
			}

			// The R1 block runs on whatever the R2 block left.
			if (regionR1 <= lastIndex)
			{
				if (ends(regionR1, "aux"))
				{
					//replace with "al"
					setto("al");
				}
				else if (ends(regionR1, "euses") || ends(regionR1, "euse"))
				{
					//replace with "eux"
					setto("eux");
				}
				else if (endsAfterNonVowel(regionR1, "issements") || endsAfterNonVowel(regionR1, "issement"))
				{
					//delete code
					lastIndex = stemEnd;
				}
			}

			if (regionRv <= lastIndex)
			{
			    // After "ement(s)" goes, at most one more suffix is taken: "iv" (then "at") or
			    // "eus", "abl" or "iqu" in R2; "eus" found in R1 but not in R2 becomes "eux", and
			    // "ier" in RV becomes "i".
			    if (ends(regionRv, "ements") || ends(regionRv, "ement"))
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
		            else if (ends(regionR2, "eus"))
		            {
		                //delete code
		                lastIndex = stemEnd;
		            }
		            else if (ends(regionR1, "eus"))
            		{
                    	//replace with "eux"
                    	setto("eux");
            		}
		            else if (ends(regionR2, "abl") || ends(regionR2, "iqu"))
		            {
		                //delete code
		                lastIndex = stemEnd;
		            }
	
		            else if (ends(regionRv, "ier"))
		            {
		                //replace with "i"
		                setto("i");
		            }
		        }
		        else if (ends(regionRv, "amment"))
		        {
                	//replace with "ant"
	                setto("ant");
		            // Records that one of the three adverb endings was handled, which routes the
		            // word to step2 below.
		            foundSpecialEnding = true;
		        }
		        else if (ends(regionRv, "emment"))
		        {
                	//replace with "ent"
		            setto("ent");
		            foundSpecialEnding = true;
		        }
	
		        else if ((ends(regionRv, "ments") || ends(regionRv, "ment")) && isVowel[stemEnd])
		        {
                	//delete code
				    lastIndex = stemEnd;
		            // isVowel[stemEnd] is the mark of the letter just before the matched
		            // "ment(s)", so the ending goes only after a vowel; when neither ending
		            // matches, the && skips that read.
		            foundSpecialEnding = true;
			    }

			}


		}

		// A deletion leaves lastIndex on stemEnd; if that was step1's last action and no adverb
		// ending was found, the code reaches step3. A replacement, or no match at all, normally
		// leaves the two apart and sends the word to step2.
		if ( (!foundSpecialEnding) && (lastIndex == stemEnd) )
		{
				if ((lastIndex != stemEnd) && !stringModified)
				{
					step4();
				}
				else
				{
					step3();
				}
		}
		else
		{
			step2();
		}
        }

        
        /**
         * Verb endings in RV, in order: i-verb forms after a non-vowel, then "ions" also in R2,
         * then e-forms that are not part of a listed a-form, then a-forms, with longer spellings
         * before shorter ones. Example: "finir" has RV = 2 and the n at 2 is not a vowel, so "ir"
         * goes and "fin" is left.
         */
        private final void step2()
        {

                if (endsAfterNonVowel(regionRv, "issaient") || endsAfterNonVowel(regionRv, "issantes") || endsAfterNonVowel(regionRv, "iraient") ||
                    endsAfterNonVowel(regionRv, "issante")  || endsAfterNonVowel(regionRv, "issants") || endsAfterNonVowel(regionRv, "issions") ||
                    endsAfterNonVowel(regionRv, "irions")    || endsAfterNonVowel(regionRv, "issais")   || endsAfterNonVowel(regionRv, "issait") ||
                    endsAfterNonVowel(regionRv, "issant") || endsAfterNonVowel(regionRv, "issent") || endsAfterNonVowel(regionRv, "issiez") ||
                    endsAfterNonVowel(regionRv, "issons") || endsAfterNonVowel(regionRv, "irais") || endsAfterNonVowel(regionRv, "irait") ||
                    endsAfterNonVowel(regionRv, "irent")   || endsAfterNonVowel(regionRv, "iriez")  || endsAfterNonVowel(regionRv, "irons") ||
                    endsAfterNonVowel(regionRv, "iront")  || endsAfterNonVowel(regionRv, "isses")   || endsAfterNonVowel(regionRv, "issez") ||
                    endsAfterNonVowel(regionRv, "imes") || endsAfterNonVowel(regionRv, "iras") || endsAfterNonVowel(regionRv, "irai") ||
                    endsAfterNonVowel(regionRv, "irez") || endsAfterNonVowel(regionRv, "isse") || endsAfterNonVowel(regionRv, "ites") ||
                    endsAfterNonVowel(regionRv, "ira") || endsAfterNonVowel(regionRv, "ies") || endsAfterNonVowel(regionRv, "ir") ||
                    endsAfterNonVowel(regionRv, "is") || endsAfterNonVowel(regionRv, "it") || endsAfterNonVowel(regionRv, "ie") ||
                    endsAfterNonVowel(regionRv, "i"))
                {
                    //delete code
                    lastIndex = stemEnd;
                }
		else if(ends(regionRv, "ions") && ends(regionR2, "ions") && !ends(regionRv, "erions") && !ends(regionRv, "assions"))
		{
			//delete code
			lastIndex = stemEnd;
		}
                else if (!(ends(regionRv, "asse") || ends(regionRv, "asses") || ends(regionRv, "assiez") ||
                    ends(regionRv, "ante") || ends(regionRv, "antes") || ends(regionRv, "ames") || ends(regionRv, "ates")) &&
                    (ends(regionRv, "eraient") || ends(regionRv, "erions") || ends(regionRv, "erais") ||
                    ends(regionRv, "erait") || ends(regionRv, "erent") || ends(regionRv, "eriez") ||
                    ends(regionRv, "erons") || ends(regionRv, "eront") || ends(regionRv, "erai") ||
                    ends(regionRv, "eras") || ends(regionRv, "erez") || ends(regionRv, "ees") ||
                    ends(regionRv, "era")  || ends(regionRv, "iez")   || ends(regionRv, "ee") ||
                    ends(regionRv, "er")   || ends(regionRv, "es")    ||  ends(regionRv, "ez") ||
                    ends(regionRv, "e")))
                {
                    //delete code
                    lastIndex = stemEnd;
                }
                else if (ends(regionRv, "eassions") || ends(regionRv, "eassiez") || ends(regionRv, "eassent") || ends(regionRv, "eaient") ||
                    ends(regionRv, "eantes") || ends(regionRv, "easses") || ends(regionRv, "easse") || ends(regionRv, "eames") ||
                    ends(regionRv, "eante") || ends(regionRv, "eates") || ends(regionRv, "eants") || ends(regionRv, "eais") ||
                    ends(regionRv, "eait") || ends(regionRv, "eant") || ends(regionRv, "eai") ||
                    ends(regionRv, "eas")  || ends(regionRv, "eat")   || ends(regionRv, "ea") ||
                    ends(regionRv, "assions")  || ends(regionRv, "assiez") || ends(regionRv, "assent") || ends(regionRv, "aient") ||
                    ends(regionRv, "antes")  || ends(regionRv, "asses")   || ends(regionRv, "asse") || ends(regionRv, "ames") ||
                    ends(regionRv, "ante") || ends(regionRv, "ates") || ends(regionRv, "ants") || ends(regionRv, "ais") ||
                    ends(regionRv, "ait") || ends(regionRv, "ant") || ends(regionRv, "ai") ||
                    ends(regionRv, "as") || ends(regionRv, "at") || ends(regionRv, "a"))
                {
                    //delete code
                    lastIndex = stemEnd;
                }

		// A deletion here leaves lastIndex on stemEnd and sends the word to step3; otherwise step4
		// tries the residual suffixes.
		if (lastIndex == stemEnd)
		{
			step3();
		}
		else
		{
			step4();
		}
        }

        
        /**
         * ends("y") has just set stemEnd to lastIndex - 1, so stemEnd + 1 is that final y; if it
         * is not marked as a vowel it becomes i, and its mark is updated to match.
         */
        private final void step3()
        {
                if (ends("y") && !(isVowel[stemEnd + 1]))
                {
                    //replace with "i"
                    buffer[stemEnd + 1] = 'i';
                    isVowel[stemEnd + 1] = true;
                }

        }
        
        
        /**
         * Residual suffixes: a final s first, then "ion" in RV and R2 after s or t lying past the
         * RV start, or "ier"/"iere" in R2 becoming "i", or a final e in R2 being dropped.
         */
        private final void step4()
        {
                //drop a final s unless it follows a, i, o, u, e or s
                if (ends("s")
                    && (stemEnd > 0) && buffer[stemEnd] != 'a' && buffer[stemEnd] != 'i' && buffer[stemEnd] != 'o' &&
                    buffer[stemEnd] != 'u'  && buffer[stemEnd] != 'e' && buffer[stemEnd] != 's' )
                {
                    //delete code, erase s
                    lastIndex = stemEnd;
                }

                // This chain tests the word after any s was dropped above.
                if (ends(regionRv, "ion") && ends(regionR2, "ion") && (stemEnd > regionRv) &&
                   (buffer[stemEnd] == 's'  || buffer[stemEnd] == 't') )
                {
                   // delete code
                   lastIndex = stemEnd;
                }
                else if (ends(regionR2, "iere") ||  ends(regionR2, "ier"))
                {
                    //replace with i
                    setto("i");
                }
                else if (ends(regionR2, "e"))
                {
                    //delete code
                	lastIndex = stemEnd;
                }

        }

        
        /**
         * Drops the last letter of a final "enn", "onn", "ett", "ell" or "eill" wherever it sits,
         * with no region check. Example: "ancienn" becomes "ancien".
         */
        private final void step5()
        {
                if (ends("enn") || ends("onn") || ends("ett") || ends("ell") || ends("eill"))
                {
                    //delete last character
                    --lastIndex;
                }

        }
        
        
        private final void step6()
        {
        }
        

        /**
         * Marks are built left to right, so each reads its left neighbour's final mark; when
         * called from setto, the mark before start is the one kept from earlier. An i or u (other
         * than u after q) is a consonant only when the previous mark is a vowel and the next
         * letter is a vowel. A y is a vowel only when the previous mark and the next letter are
         * both non-vowels or absent. Example: in "jouer" the u sits between o and e, so it is
         * marked as a consonant.
         */
        private final void identifyVowels(int start)
        {
	    for (int v = start; v <= lastIndex; v++)
	    {
			if (!isConsonant(v))
			{
				isVowel[v] = true;
                if ( ((buffer[v] == 'u') || (buffer[v] == 'i')) && !(v > 0 && buffer[v] == 'u' && buffer[v - 1] == 'q')) //i or u
                {
                	isVowel[v] = ((v <= 0) || (!(isVowel[v-1])) ) || ( (v >= lastIndex) || isConsonant(v + 1));
                }
                else if (buffer[v] == 'y') //y
                {
                	isVowel[v] = ( ((v <= 0) || (!isVowel[v-1])) && ((v >= lastIndex) || isConsonant(v + 1) ) );
                }
                else if (v > 0 && buffer[v] == 'u' && buffer[v - 1] == 'q') //u after q
                {
                	isVowel[v] = false;
                }
            }
            else
            {
                isVowel[v] = false;
            }
        }
       }
       
        
	/**
	 * RV starts at 3 when the first two marks are vowels; otherwise it starts after the first
	 * vowel mark past index 0. Example: "jouer" starts with j, and the next vowel mark is the o at
	 * 1, so RV = 2.
	 */
	private final void identifyrv()
	{
		if ((lastIndex >= 2) && isVowel[0] && isVowel[1])
		{
			regionRv = 2 + 1;
			return;
		}
		int v = 0;
		if (isVowel[v])
			v++;
		for (; v <= lastIndex; v++)
		{
			if(isVowel[v])
				break;
		}
		// A word with no later vowel leaves v at lastIndex + 1, so RV starts past the end and is
		// empty.
		regionRv = v + 1;
	}

       /**
        * R1 starts after the first non-vowel that follows a vowel mark, and R2 after the next such
        * pair counted from R1. Example: "jouer" is marked j-, o+, u-, e+, r-, giving R1 = 3 and R2
        * = 5, which is past the end, so R2 is empty.
        */
       private final void identifyRegions()
	{
		if (lastIndex < 0) return;
		identifyrv();
		int v;
		for (v = 0; v <= lastIndex; v++)
		{
			if(isVowel[v])
				break;
		}
		for (v++; v <= lastIndex; v++)
		{
			if (!isVowel[v])
				break;
		}
		regionR1 = v + 1;
		for (v = regionR1; v <= lastIndex; v++)
		{
			if(isVowel[v])
				break;
		}
		for (v++; v <= lastIndex; v++)
		{
			if (!isVowel[v])
				break;
		}
		regionR2 = v + 1;
	}

        /**
         * Order matters: the vowel marks must exist before the regions are found, and the regions
         * before any step runs. An empty array leaves lastIndex at -1, so every match fails and an
         * empty result comes back.
         */
        public char[] stem(char[] word)
        {
                buffer = word;
                length = buffer.length;
                stemEnd = 0;
				lastIndex = length - 1;
                isVowel = null;
                regionR1 = 0; //need to init these three
                regionR2 = 0;
                regionRv = 0;
                
                // A fresh array for each call, sized to this word, so no marks carry over from the
                // previous word.
                isVowel = new boolean[buffer.length];
                stringModified = false;
                
                //set up the array of bools that mark if that corresponds
                //to a vowel.
                identifyVowels(0);
                //now that we know the tokens we can find the regions
                identifyRegions();
                // step1 itself calls the later suffix steps, and step5's undoubling runs on
                // whatever they leave.
                step1();
                step5();
                step6();
                return GeneralUtils.changeCharArraySize(buffer, lastIndex+1);
        }

}
