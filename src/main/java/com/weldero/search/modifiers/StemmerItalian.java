package com.weldero.search.modifiers;

import com.weldero.util.GeneralUtils;

/**
 * Stemmer for the Italian language.
 */
public class StemmerItalian implements StemmerLanguageSpecific {

  /**
   * Internal storage for the word being stemmed
   */
  private char[] word;
  /**
   * Boolean array whose i'th entry is true if word[i] is a vowel
   */
  private boolean[] isVowel;
  /**
   * Start of the R1 region, see algorithm description for the definition
   */
  private int r1;
  /**
   * Start of the R2 region, see algorithm description for the definition
   */
  private int r2;
  /**
   * Start of the RV region, see algorithm description for the definition
   */
  private int rv;
  /**
   * Length of the word being stemmed
   */
  private int wordLength;
  /**
   * Index of the final letter of the stem that is left when the ending
   * matched last by ends() is removed.
   */
  private int stemEnd;
  /**
   * Index of the final letter in the word 
   */
  private int end;

  /**
   * Marks which of the letters a-z are vowels
   */
  private static boolean[] vowelMap = new boolean[26];
  static {
    // Indices are the letter minus 'a', so a, e, i, o and u are vowels; y is not.
    vowelMap[0] = true;
    vowelMap[4] = true;
    vowelMap[8] = true;
    vowelMap[14] = true;
    vowelMap[20] = true;
  }

  /**
   * Checks whether a character is a consonant. The characters a,e,i,o,u are
   * considered vowels and every other character, including upper case letters,
   * is considered a consonant.
   * @param index Index of the character to classify
   * @return true if the character is a consonant
   */
  private final boolean isConsonant(int index) {
    int c = word[index];
    if ((c >= 'a') && (c <= 'z')) {
      return !vowelMap[c - 'a'];
    } else {
      return true;
    }
  }

  /**
   * Checks if the word to stem ends in a given string
   * @param offset A word can't end before this offset
   * @param string The string to check for
   * @return True if the word ends with the given string
   */
  private final boolean ends(int offset, String string) {
    int N = string.length();
    // A match must start at or after offset; only a match updates stemEnd.
    int L = end - N + 1;
    if (L < 0 || L < offset) {
      return false;
    } else {
      for (int i = 0; i < N; i++) {
        if (word[L + i] != string.charAt(i)) {
          return false;
        }
      }
      stemEnd = end - N;
      return true;
    }
  }

  /**
   * Writes the passed string into the word starting at index stemEnd + 1
   * and makes its last character the end of the word.
   * @param s String to place inside the word going from stemEnd+1
   */
  private final void setto(String s) {
    // Writes into the caller's array, so the new text must fit where the removed ending stood.
    // Every call here replaces an ending at least as long, e.g. "logia" (5) by "log" (3), "enza"
    // (4) by "ente" (4).
    int l = s.length();
    int o = stemEnd + 1;
    for (int i = 0; i < l; i++) {
      word[o + i] = s.charAt(i);
    }
    end = stemEnd + l;
    // Vowel flags from o on are recomputed for the new letters; the flag before o is reused as it
    // was.
    identifyVowels(o);
  }

  /**
   * Step 0 of the algorithm. Removes attached pronouns such as "mela", "sene"
   * or "gli" after "ando" or "endo", and replaces them by "e" after "ar", "er"
   * or "ir".
   */
  private final void step0() {
    // Longer pronouns come before the ones they end with, e.g. "gliela" before "la", so the
    // longest ending is found first.
    if (ends(rv, "gliela") || ends(rv, "gliele") || ends(rv, "glieli") || ends(rv, "glielo")
        || ends(rv, "gliene") || ends(rv, "mela") || ends(rv, "mele") || ends(rv, "meli")
        || ends(rv, "melo") || ends(rv, "mene") || ends(rv, "tela") || ends(rv, "tele")
        || ends(rv, "teli") || ends(rv, "telo") || ends(rv, "tene") || ends(rv, "cela")
        || ends(rv, "cele") || ends(rv, "celi") || ends(rv, "celo") || ends(rv, "cene")
        || ends(rv, "sene") || ends(rv, "vela") || ends(rv, "vele") || ends(rv, "veli")
        || ends(rv, "velo") || ends(rv, "vene") || ends(rv, "gli") || ends(rv, "ci")
        || ends(rv, "la") || ends(rv, "le") || ends(rv, "li") || ends(rv, "lo") || ends(rv, "mi")
        || ends(rv, "ne") || ends(rv, "si") || ends(rv, "ti") || ends(rv, "vi")) {
      // These keep the state of the pronoun match, because the following ends() calls overwrite
      // stemEnd.
      int tmpk = end;
      int tmpj = stemEnd;
      // end moves before the pronoun so that the gerund and infinitive tests look at the letters
      // in front of it.
      end = stemEnd;
      // After "ando" or "endo" the pronoun stays removed.
      if (!ends(rv, "ando") && !ends(rv, "endo")) {
        if (ends(rv, "ar") || ends(rv, "er") || ends(rv, "ir")) {
          // Writes "e" over the first letter of the pronoun, so "...arla" becomes "...are".
          stemEnd = tmpj;
          setto("e");
        } else {
          // With no gerund or infinitive in front of it, the pronoun is kept.
          end = tmpk;
        }
      }
    }
  }

  /**
   * Step 1 of the algorithm. This removes the following substrings if 
   * they appear in R2: 
   * <tt>atrice, atrici, mente, ibili, ibile, abili, abile, isti, iste, ista, ismo, ismi,
   * ichi, iche, anze, anza, oso, osi, ose, osa, ico, ici, ice, ica</tt>
   * and handles further noun and adjective endings.
   * Step 2 is done if no ending was removed.
   */
  private final void step1() {
    // These endings must lie in R2, the amento group in RV, and "amente" in R1.
    if (ends(r2, "atrici") || ends(r2, "atrice") || (ends(r2, "mente") && !ends(r1, "amente")) || ends(r2, "ibili")
        || ends(r2, "ibile") || ends(r2, "abili") || ends(r2, "abile") || ends(r2, "isti")
        || ends(r2, "iste") || ends(r2, "ista") || ends(r2, "ismo") || ends(r2, "ismi")
        || ends(r2, "ichi") || ends(r2, "iche") || ends(r2, "anze") || ends(r2, "anza")
        || ends(r2, "oso") || ends(r2, "osi") || ends(r2, "ose") || ends(r2, "osa") || ends(r2, "ico")
        || ends(r2, "ici") || ends(r2, "ice") || ends(r2, "ica")) {
      end = stemEnd;
    } else if (ends(r2, "azione") || ends(r2, "azioni") || ends(r2, "atore") || ends(r2, "atori")) {
      end = stemEnd;
      // "ic" must also lie in R2 and is tested against the shortened word.
      if (ends(r2, "ic")) {
        end = stemEnd;
      }
    } else if (ends(r2, "logia") || ends(r2, "logie")) {
      // Replaces the ending instead of dropping it, so end becomes stemEnd + 3.
      setto("log");
    } else if (ends(r2, "uzione") || ends(r2, "uzioni") || ends(r2, "usione") || ends(r2, "usioni")) {
      setto("u");
    } else if (ends(r2, "enza") || ends(r2, "enze")) {
      setto("ente");
    } else if (ends(rv, "amento") || ends(rv, "amenti") || ends(rv, "imento") || ends(rv, "imenti")) {
      end = stemEnd;
    } else if (ends(r1, "amente")) {
      end = stemEnd;
      if (ends(r2, "iv")) {
        end = stemEnd;
        if (ends(r2, "at")) {
          end = stemEnd;
        }
      } else if (ends(r2, "os") || ends(r2, "ic") || ends(r2, "abil")) {
        end = stemEnd;
      }
    } else if (ends(r2, "ita")) {
      end = stemEnd;
      if (ends(r2, "abil") || ends(r2, "ic") || ends(r2, "iv")) {
        end = stemEnd;
      }
    } else if (ends(r2, "ivo") || ends(r2, "ivi") || ends(r2, "iva") || ends(r2, "ive")) {
      end = stemEnd;
      if (ends(r2, "at")) {
        end = stemEnd;
        if (ends(r2, "ic")) {
          end = stemEnd;
        }
      }
    }
    // A plain removal leaves end equal to stemEnd and skips step2. After setto, end lies past
    // stemEnd.
    if (end != stemEnd) {
      step2();
    }
  }

  /**
   * Step 2 of the algorithm. This removes one verb ending in RV.
   */
  private final void step2() {
    if (ends(rv, "irebbero") || ends(rv, "erebbero") || ends(rv, "issero") || ends(rv, "iscono")
        || ends(rv, "iscano") || ends(rv, "iresti") || ends(rv, "ireste") || ends(rv, "iremmo")
        || ends(rv, "irebbe") || ends(rv, "iranno") || ends(rv, "essero") || ends(rv, "eresti")
        || ends(rv, "ereste") || ends(rv, "eremmo") || ends(rv, "erebbe") || ends(rv, "eranno")
        || ends(rv, "assimo") || ends(rv, "assero") || ends(rv, "ivate") || ends(rv, "ivano")
        || ends(rv, "ivamo") || ends(rv, "irono") || ends(rv, "irete") || ends(rv, "iremo") || ends(rv, "evate")
        || ends(rv, "evano") || ends(rv, "evamo") || ends(rv, "erono") || ends(rv, "erete") || ends(rv, "eremo")
        || ends(rv, "avate") || ends(rv, "avano") || ends(rv, "avamo") || ends(rv, "arono") || ends(rv, "yamo")
        || ends(rv, "isco") || ends(rv, "isci") || ends(rv, "isce") || ends(rv, "isca") || ends(rv, "irei")
        || ends(rv, "irai") || ends(rv, "immo") || ends(rv, "iamo") || ends(rv, "erei") || ends(rv, "erai")
        || ends(rv, "endo") || ends(rv, "endi") || ends(rv, "ende") || ends(rv, "enda") || ends(rv, "emmo")
        || ends(rv, "assi") || ends(rv, "asse") || ends(rv, "ando") || ends(rv, "ammo") || ends(rv, "uto")
        || ends(rv, "uti") || ends(rv, "ute") || ends(rv, "uta") || ends(rv, "ono") || ends(rv, "ivo")
        || ends(rv, "ivi") || ends(rv, "iva") || ends(rv, "ito") || ends(rv, "iti") || ends(rv, "ite")
        || ends(rv, "ita") || ends(rv, "iro") || ends(rv, "ire") || ends(rv, "ira") || ends(rv, "evo")
        || ends(rv, "evi") || ends(rv, "eva") || ends(rv, "ete") || ends(rv, "ero") || ends(rv, "ere")
        || ends(rv, "era") || ends(rv, "avo") || ends(rv, "avi") || ends(rv, "ava") || ends(rv, "ato")
        || ends(rv, "ati") || ends(rv, "ate") || ends(rv, "ata") || ends(rv, "are") || ends(rv, "ano")
        || ends(rv, "ir") || ends(rv, "ar")) {
      end = stemEnd;
    }
  }

  /**
   * Step 3:
   * Deletes a final vowel other than u in RV and an i before it,
   * then turns a final ch or gh into c or g.
   */
  private final void step3() {
    if ((end >= rv) && isVowel[end] && (word[end] != 'u')) {
      end--;
      // The i before the dropped vowel goes only if it also lies in RV and counts as a vowel.
      if ((end >= rv) && (word[end] == 'i') && isVowel[end]) {
        end--;
      }
    }
    // Drops the h of a final "ch" or "gh" in RV.
    if (ends(rv, "ch") || ends(rv, "gh")) {
      end--;
    }
  }

  /**
   * <tt>RV</tt> starts after the next vowel if the second letter is a consonant,
   * or after the next consonant if the word begins with two vowels.
   * Otherwise it starts at the fourth letter.
   */
  private final void identifyrv() {
    // N stays 2 for words of one or two letters and for words starting consonant-vowel, so rv is
    // 3, e.g. for "casa".
    int N = 2;
    if ((end >= 2) && !isVowel[1]) {
      // When the second letter is a consonant, RV starts after the next vowel from index 2.
      // "strada" gives rv 4.
      while ((N <= end) && !isVowel[N]) {
        N++;
      }
    } else if ((end >= 2) && (isVowel[0] && isVowel[1])) {
      // When the word opens with two vowels, RV starts after the next consonant. If there is none,
      // rv passes the end and RV is empty.
      while ((N <= end) && isVowel[N]) {
        N++;
      }
    }
    rv = N + 1;
  }

  /**
   * Vowels in the Italian language are a, e, i, o, and u
   *  The u preceded by q is considered a consonant
   *  The u or i between two vowels is considered a consonant
   * @param N The index of the starting character
   */
  private final void identifyVowels(int N) {
    // Reads isVowel[i - 1] from the previous pass, or from an earlier call when setto starts at o
    // > 0.
    for (int i = N; i <= end; i++) {
      if (!isConsonant(i)) {
        isVowel[i] = true;
        if (i > 0 && (word[i] == 'u') && (word[i - 1] == 'q')) {
          isVowel[i] = false;
        } else if ((word[i] == 'u') || (word[i] == 'i')) {
          // A u or i between two vowels is a consonant; the first and last letters keep their
          // vowel status.
          isVowel[i] = (i <= 0) || !isVowel[i - 1] || (i >= end) || isConsonant(i + 1);
        }
      } else {
        isVowel[i] = false;
      }
    }
  }

  /**
   * Determines RV, R1 and R2 in the word. See algorithm description for definition
   */
  private final void identifyRegions() {
    if (end < 0) {
      return;
    }
    // rv needs the vowel flags set by identifyVowels(0) beforehand.
    identifyrv();
    int pos = 0;
    for (; pos <= end; pos++) {
      if (isVowel[pos]) {
        break;
      }
    }
    for (pos += 1; pos <= end; pos++) {
      if (!isVowel[pos]) {
        break;
      }
    }
    r1 = pos + 1;
    for (pos = r1; pos <= end; pos++) {
      if (isVowel[pos]) {
        break;
      }
    }
    for (pos += 1; pos <= end; pos++) {
      if (!isVowel[pos]) {
        break;
      }
    }
    r2 = pos + 1;
  }

  /**
   * Applies the stemming algorithm to the passed word.
   * @param input Word to perform stemming on
   * @return Stemmed word
   */
  public char[] stem(char[] input) {
    // Every call rewrites these fields, so one instance cannot stem two words at the same time.
    word = input;
    wordLength = word.length;
    stemEnd = 0;
    end = wordLength - 1;
    isVowel = null;
    r1 = 0;
    r2 = 0;
    rv = 0;
    isVowel = new boolean[word.length];
    identifyVowels(0);
    identifyRegions();
    step0();
    // step2 runs only from inside step1.
    step1();
    step3();
    // setto may have overwritten letters, so the caller's input array can differ after the call;
    // end + 1 is the stem length.
    return GeneralUtils.changeCharArraySize(word, end + 1);
  }

}
