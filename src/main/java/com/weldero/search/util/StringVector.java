package com.weldero.search.util;

/** A resizeable array of strings. */
public class StringVector {

  /** Building area */
  
  private String[] strings;

  /** Number of strings in use */
  
  private int end;

  /** Construct with default size. */
  
  public StringVector() {
    this(16);
  }
  
  /** Construct with initial size */

  public StringVector(int initSize) {
    // A size of 0 still works, because growth adds 32 slots. A negative size throws
    // NegativeArraySizeException.
    strings = new String[initSize];
    end = 0;
  }

  /** Add a string to the vector. Grows vector if necessary. */
  
  public void addString(String string) {
    // Grows by a fixed 32 slots, not by doubling. For example, a full array of 16 becomes 48.
    if (end >= strings.length) {
      
      // grow array
      
      String[] newStrings = new String[end + 32];
      for (int i = 0; i < strings.length; i++) {
        newStrings[i] = strings[i];
      }
      strings = newStrings;
    }
    strings[end++] = string;
  }

  /** Get the array of String */
  
  public String[] getStringArray() {
    // Returns a copy trimmed to the strings in use, so later adds do not affect it.
    String[] temp = new String[end];
    for (int i = 0; i < end; i++) {
      temp[i] = strings[i];
    }
    return temp;
  }
}
