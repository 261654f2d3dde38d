/*
 * Checks that StemmerEnglish.stem returns a new array holding only the stem and leaves the
 * caller's word array as it was, for lower-case, capitalised and accented words.
 */
package com.weldero.search.modifiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StemmerEnglishTest {

  @Test
  public void stemsACopyToTheStemsExactLengthKeepingTheFirstChar() {
    StemmerLanguageSpecific stemmer = new StemmerEnglish();
    String[][] cases = {
        {"running", "run"},
        {"ponies", "poni"},
        {"generalizations", "gener"},
        {"s", "s"},          // the whole word is a suffix: the first char stays
        {"Yellow", "Yellow"},
        {"Étoiles", "Étoil"},
        {"café", "café"},
    };
    for (String[] c : cases) {
      char[] word = c[0].toCharArray();
      char[] stem = stemmer.stem(word);
      // new String(stem) reads the whole array, so any spare slots after the stem would break this
      // check: the array must be exactly as long as the stem.
      assertEquals(c[0], c[1], new String(stem));
      assertEquals(c[0], c[0], new String(word));
    }
  }
}
