package com.weldero.search.modifiers;

import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Stems English words with the Porter algorithm.
 */
public class StemmerEnglish implements StemmerLanguageSpecific {

  private final PorterStemmer fPorter = new PorterStemmer();

  /**
   * Stems a copy of word; the caller's array is left as it is. The stem keeps at least the
   * word's first character.
   */
  public synchronized char[] stem(char[] word) {
    fPorter.setCurrent(new String(word));
    fPorter.stem();
    int length = Math.max(fPorter.getCurrentBufferLength(), Math.min(word.length, 1));
    char[] stem = new char[length];
    System.arraycopy(fPorter.getCurrentBuffer(), 0, stem, 0, length);
    return stem;
  }

}
