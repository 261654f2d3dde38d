/*
 * Computes edit distance, the number of single-character inserts, deletes or substitutions, with a
 * dynamic-programming matrix that can stop early. getEditDistanceWithMax returns -1 once the
 * distance is sure to exceed maxCost; isSimilar turns that into a boolean. For the fuzzy modifier,
 * getMatchers picks the longest token and wraps it in a FuzzyMatcher. That matcher reuses one
 * matrix across words and accepts distance at most 1.
 */
package com.weldero.search.modifiers;

import com.weldero.search.otsql.Modifiers;

/**
 * Scanning fuzzy (edit distance) modifier.
 */
public class EditDistance extends Scanning {

  /**
   * Min of Three
   */
  public static int minOf3(int a, int b, int c) {
    return Math.min(Math.min(a, b), c);
  }
  /**
   * Get Edit Distance.
   */
  public static int getEditDistance(String s, String t) {
    return getEditDistanceWithMax(s, t, Integer.MAX_VALUE);
  }
  /**
   * Get Edit Distance.
   */
  public static int getEditDistance(String s, String t, int[][] distances) {
    return getEditDistanceWithMax(s, t.toCharArray(), Integer.MAX_VALUE, distances);
  }
  /**
   * Is Similar.
   */
  public static boolean isSimilar(String s, String t, int maxTolerableDifference) {
    int distance = getEditDistanceWithMax(s, t, maxTolerableDifference);
    // A negative result means the distance exceeded the cap.
    if (distance < 0) return false; else return true;
  }
  /**
   * Is Similar.
   */
  public static boolean isSimilar(String s, char[] t, int  maxTolerableDifference, int[][] distances) {
    int distance = getEditDistanceWithMax(s, t, maxTolerableDifference, distances);
    if (distance < 0) return false; else return true;
  }
  /**
   * Get Edit Distance.
   */
  public static int getEditDistanceWithMax(String s, String t, int maxCost) {
    return getEditDistanceWithMax(s, t.toCharArray(), maxCost, (int[][])null);
  }
  /**
   * Get Edit Distance, or -1 if it exceeds maxCost.
   */
  public static int getEditDistanceWithMax(String s, char[] t, int maxCost, int[][] distances) {
    int[][]distanceMatrix;
    int cost;
    // step 1
    int sLen = s.length();
    int tLen = t.length;
    // step 2
    if (0 == sLen) { return (tLen > maxCost) ? -1 : tLen; }
    if (0 == tLen) { return (sLen > maxCost) ? -1 : sLen; }
    if (distances == null) {
      distanceMatrix = new int[sLen+1][tLen+1];
    }
    else {
      distanceMatrix = distances;
      // With a caller-supplied matrix, lengths are clamped to its size, so only prefixes that fit
      // are compared.
      sLen = Math.min(distances.length-1, sLen);
      tLen = Math.min(distances[0].length-1, tLen);
    }

    // Step 3
    distanceMatrix[0][0] = 0;
    for (int i = 1; i <= sLen; i++) {
      distanceMatrix[i][0] = i;
      // Starts from column 0 of this row. The minimum of a row never falls in later rows, so once
      // it exceeds maxCost the final cell must too.
      int minCost = i;
      char sChar = s.charAt (i - 1);
      // Step 4
      for (int j = 1; j <= tLen; j++) {
        // Row 0 is filled during the first outer pass, before row 1 reads it.
        distanceMatrix[0][j] = j;
        char tChar = t[j - 1];
        // Step 5
        cost = ((sChar == tChar) ? 0 : 1);
        // Step 6
        distanceMatrix[i][j] = minOf3(distanceMatrix[i-1][j]+1,
                              distanceMatrix[i][j-1]+1,
                              distanceMatrix[i-1][j-1]+cost);
        // track the minium cost for early pruning
        minCost = Math.min(minCost, distanceMatrix[i][j]);
      }
      // Step 7
      if (minCost > maxCost) { return -1; }
    }

    // Trace "cat" against "cart": the last row is 3,2,1,1,1, so the result is 1, an inserted 'r'.
    if (distanceMatrix[sLen][tLen] > maxCost) { return -1; }
    else { return distanceMatrix[sLen][tLen]; }

  }

  /**
   * Dump this matrix.
   */
  private static void dumpMatrix(int[][] matrix) {
      int n = matrix.length;
      int m = matrix[0].length;
      for (int i = 0; i < n; i++) {
          for (int j = 0; j < m; j++) {
              System.out.print( matrix[i][j] );
              System.out.print('\t');
          }
          System.out.println();
      }
  }

  /**
   * Fuzzy matcher for Edit Distance.
   */
  public static class FuzzyMatcher extends RangeMatcher
  {
    /**
     * Has one more column than rows, so every word passing the length check in matches fits
     * without clamping.
     */
    private int[][] fMatrix = (int[][])null;
    private String fTerm = null;
    public FuzzyMatcher(String term) {
      this.fTerm = term;
      this.fMatrix = new int[term.length()+1][term.length()+1+1];
    }
    public boolean matches(char[] word) {
      // The length difference is a lower bound on edit distance, so such words are rejected
      // without filling the matrix.
      if (Math.abs(word.length - fTerm.length()) > fMaxDistance)
        return false;
      else
        return isSimilar(fTerm, word, fMaxDistance, fMatrix);
    }
  }
  /**
   * @see com.weldero.search.modifiers.Scanning#getMatchers(String[])
   */
  public RangeMatcher[] getMatchers(String[] tokens)
  {
    if (tokens == null || tokens.length == 0) return null;
    // use the longest token
    String word = tokens[0];
    // Keeps the first of equally long tokens.
    for (int i = 1; i < tokens.length; i++)
    {
      if (tokens[i].length() > word.length())
        word = tokens[i];
    }
    return new RangeMatcher[]{new FuzzyMatcher(word)};
  }

  /**
   * @see com.weldero.search.modifiers.Scanning#getName()
   */
  public String getName() {
    return Modifiers.myFuzzy;
  }

  /**
   * @see com.weldero.search.modifiers.Scanning#matchesOriginalWord()
   */
  public boolean matchesOriginalWord(){
    return true;
  }
  /**
   * The maximum edit distance that FuzzyMatcher accepts.
   */
  private static final int fMaxDistance = 1;
}
