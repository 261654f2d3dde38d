package com.weldero.search.modifiers;

/**
 * Interface for language specific stemmers.
 */
public interface StemmerLanguageSpecific {

  /**
   * Uses the implementing class language specific stemming rules to stem the 
   * passed word.
   * @param word The char array containing a (lowercased) word to stem 
   * @return Returns the stemmed word
   */
  public char[] stem(char[] word);

}
