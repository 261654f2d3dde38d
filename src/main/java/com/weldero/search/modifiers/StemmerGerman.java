package com.weldero.search.modifiers;

import com.weldero.util.GeneralUtils;

/**
 * Stemmer for the German language.
 */
public class StemmerGerman implements StemmerLanguageSpecific {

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
    // Indices are the letter minus 'a', so a, e, i, o, u and y are marked as vowels.
    vowelMap[0] = true;
    vowelMap[4] = true;
    vowelMap[8] = true;
    vowelMap[14] = true;
    vowelMap[20] = true;
    vowelMap[24] = true;
  }

  /**
   * Checks whether a character is a consonant. The characters a,e,i,o,u,y are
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
    // L is the index where the ending would start. For an 8-letter word (end 7) and "ern", L is 5
    // and stemEnd becomes 4. The whole ending must lie at or after offset, so a region starting
    // past the end rejects every ending.
    int L = end - N + 1;
    if (L < 0 || L < offset) {
      return false;
    } else {
      for (int i = 0; i < N; i++) {
        if (word[L + i] != string.charAt(i)) {
          return false;
        }
      }
      // Only a match updates stemEnd; end is left for the caller to move.
      stemEnd = end - N;
      return true;
    }
  }

  /**
   * Characters that may stand right before an "s" which is chopped off
   * by stemming step 1
   */
  private String validSEnding = "bdfghklmnrt";

  /**
   * Checks if the current word is valid for step 1 of the stemming algorithm
   * @param offset Start of the R1 substring, see algorithm documentation
   * @return True if the current word ends with "bs", "ds", "fs", "gs", "hs", "ks", "ls", "ms", "ns", "rs" or "ts."
   */
  private final boolean isValidSEnding(int offset) {
    // end > 0 guarantees that word[end - 1] exists. Only the final "s" has to lie in R1.
    if (end <= 0 || end < offset) {
      return false;
    }
    if (word[end] != 's') {
      return false;
    }
    if (validSEnding.indexOf(word[end - 1]) < 0) {
      return false;
    }
    return true;
  }

  /**
   * Characters that may stand right before an "st" which is chopped off
   * by stemming step 2
   */
  private String validSTEnding = "bdfghklmnt";

  /**
   * Checks if the current word is valid for step 2 of the stemming algorithm
   * @param offset Start of the R1 substring, see algorithm documentation
   * @return True if the current word ends with "bst", "dst", "fst", "gst", "hst", "kst", "lst", "mst", "nst" or "tst."
   */
  private final boolean isValidSTEnding(int offset) {
    // An end of at least 5 means six letters or more, so the letter before "st" has at least three
    // letters ahead of it and word[end - 2] exists.
    if (end < 5 || end < offset) {
      return false;
    }
    if (word[end] != 't') {
      return false;
    }
    if (word[end - 1] != 's') {
      return false;
    }
    if (validSTEnding.indexOf(word[end - 2]) < 0) {
      return false;
    }
    return true;
  }

  /**
   * Stemming step 1 
   * Removes the ending ern, em, en, er, es or e, or else an s that follows
   * one of the valid s-endings.
   */
  private final void step1() {
    // Search for ern, em, er, en, es, e or s endings in the R1 region
    if (ends(r1, "ern") || ends(r1, "em") || ends(r1, "en") || ends(r1, "er") || ends(r1, "es")
        || ends(r1, "e")) {
      end = stemEnd;
    } else if (isValidSEnding(r1)) {
      // Only the final s goes; the letter before it stays.
      end--;
    }
  }

  /**
   * Stemming step 2 
   * Removes the ending en, er or est, or else an st that follows one of the
   * valid st-endings.
   */
  private final void step2() {
    // Search for en, er, est or st endings in the R1 region
    if (ends(r1, "en") || ends(r1, "er") || ends(r1, "est")) {
      // "est" is tested here, so a word ending in "est" in R1 loses all three letters; the bare
      // "st" is considered only otherwise.
      end = stemEnd;
    } else if (isValidSTEnding(r1)) {
      // Drops "st" and keeps the letter in front of it.
      end -= 2;
    }
  }

  /**
   * Stemming step 3 
   * Removes the endings end, ung, isch, ig, ik, lich, heit and keit in R2,
   * together with some endings standing in front of them.
   */
  private final void step3() {
    if (ends(r2, "end") || ends(r2, "ung")) {
      // end moves first, so the nested ends() call tests for "ig" just before the removed ending.
      end = stemEnd;
      // stemEnd now indexes the letter before "ig", which must not be e. If "ig" does not match,
      // short-circuiting skips the array read.
      if (ends(r2, "ig") && stemEnd >= 0 && word[stemEnd] != 'e') {
        end = stemEnd;
      }
    } else if ((ends(r2, "isch") || ends(r2, "ig") || ends(r2, "ik")) 
               && stemEnd >= 0 && word[stemEnd] != 'e') {
      // If "isch", "ig" or "ik" matches but follows an e, the whole test fails and the lich, heit
      // and keit branches are tried instead.
      end = stemEnd;
    } else if (ends(r2, "lich") || ends(r2, "heit")) {
      end = stemEnd;
      // An "er" or "en" before lich or heit only has to lie in R1, not R2.
      if (ends(r1, "er") || ends(r1, "en")) {
        end = stemEnd;
      }
    } else if (ends(r2, "keit")) {
      end = stemEnd;
      // A "lich" or "ig" before keit must lie in R2.
      if (ends(r2, "lich") || ends(r2, "ig")) {
        end = stemEnd;
      }
    }
  }

  /**
   * Vowels in the German language are a, e, i, o, u and y.
   *  The u or y between two vowels is considered a consonant
   * @param N The index of the starting character
   */
  private final void identifyVowels(int N) {
    // Runs left to right, because the u/y test reads isVowel[i - 1] from the previous pass but the
    // raw letter at i + 1.
    for (int i = N; i <= end; i++) {
      if (!isConsonant(i)) {
        isVowel[i] = true;
        if (word[i] == 'u' || word[i] == 'y') {
          // A u or y stays a vowel at the start or end of the word, or next to a consonant. In
          // "bauer" the u sits between a and e and counts as a consonant.
          isVowel[i] = (i <= 0) || !isVowel[i - 1] || (i >= end) || isConsonant(i + 1);
        }
      } else {
        isVowel[i] = false;
      }
    }
  }

  /**
   * Determines R1 and R2 in the word. See algorithm description for definition
   */
  private final void identifyRegions() {
    // For an empty word r1 and r2 stay 0, and every ending test fails because end is -1.
    if (end < 0) {
      return;
    }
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
    // R1 starts after the first non-vowel that follows a vowel. "kindern" gives r1 3 and r2 6. If
    // a loop runs off the word, the region starts past the end and matches nothing.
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
    // r1 must be at least 3 characters at the start
    if (r1 < 3) {
      // This is raised only after r2 is computed, so r2 is measured from the unraised r1.
      r1 = 3;
    }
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
    isVowel = new boolean[word.length];
    identifyVowels(0);
    identifyRegions();
    step1();
    step2();
    step3();
    // The steps only lower end and never change the letters in word; end + 1 is the stem length.
    return GeneralUtils.changeCharArraySize(word, end + 1);
  }

}
