/*
 * Turns a comparison modifier into range matchers that the scanning search uses to pick words. The
 * modifier name is mapped once, in the constructor, to one of six type codes. getMatchers then
 * looks only at the first token. If it parses as a number, it builds numeric matchers that compare
 * each word's value, limited to Range.n1, Range.n2 or both. Otherwise it builds a single matcher
 * whose string range is bounded by the token.
 */
package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.otsql.Comparators;
import com.weldero.util.UTF8StringRange;

/**
 * Scanning User Defined Comparator modifier <br>
 */
public class Comparator extends Scanning {

  /**
   * Accepts a word only if it lies in its assigned range and is numeric, and its value compares to
   * fValue under the operator in fType.
   */
  private static class NumericComparatorRangeMatcher extends RangeMatcher {

    double fValue;
    int fType;

    /**
     *  Constructor for NumericComparatorRangeMatcher.
     */
    NumericComparatorRangeMatcher(int type, String token, double value,
      UTF8StringRange range) {
      super();
      fValue = value;
      this.setRange(range);
      fType = type;
    }

    /**
     * Returns true if the specified number matches the
     * matcher.
     */
    private boolean matches(double v) {
      // The codes come from the constants below; any other value, such as the 0 left by an
      // unrecognised name, throws.
      switch (fType) {
        case eq:
          return v == fValue;
        case neq:
          return v != fValue;
        case lt:
          return v < fValue;
        case lteq:
          return v <= fValue;
        case gt:
          return v > fValue;
        case gteq:
          return v >= fValue;
        default:
          throw new SearchRuntimeException("Internal Error");
      }
    }

    /**
     * Matches numeric words only.
     */
    public boolean matches(char[] word) {
      // Non-numeric words never satisfy a numeric comparison, even for neq.
      if (Range.isNumeric(word)) {
        return matches(Range.getDouble(word));
      }
      return false;
    }
  }

  static RangeMatcher[] createRangeMatchers(int type, String token,
    double value, UTF8StringRange[] ranges) {
    RangeMatcher[] result = new RangeMatcher[ranges.length];

    // Builds one matcher per range, each sharing the same operator and value.
    for (int i = 0; i < ranges.length; i++) {
      result[i] = new NumericComparatorRangeMatcher(type, token, value, ranges[i]);
    }
    return result;
  }

  private static class ComparatorRangeMatcher extends RangeMatcher {

    ComparatorRangeMatcher(int type, String token) {
      super();
      // Equality and inequality are rejected here because a single contiguous range cannot express
      // them. A null bound is open, so lt "m" yields [open, "m") and gteq "m" yields ["m", open].
      switch (type) {
        case eq:
        case neq:
          throw new SearchRuntimeException("Internal Error");
        case lt:
          this.setRange(UTF8StringRange.create(null, true, token, false));
          break;
        case lteq:
          this.setRange(UTF8StringRange.create(null, true, token, true));
          break;
        case gt:
          this.setRange(UTF8StringRange.create(token, false, null, true));
          break;
        case gteq:
          this.setRange(UTF8StringRange.create(token, true, null, true));
          break;
      }
    }
  }

  /**
   * Operator codes shared by the constructor, both matcher classes and getMatchers.
   */
  static final int eq = 1;
  static final int neq = 2;
  static final int lt = 3;
  static final int lteq = 4;
  static final int gt = 5;
  static final int gteq = 6;

  String fName;
  int fType;

  /**
   * Create a comparator modifier for the given comparator name.
   */
  public static Scanning create(String comp) {
    return new Comparator(comp);
  }

  /**
   * Constructor for Comparator.
   */
  private Comparator(String name) {
    super();
    fName = name;
    // Names are compared by reference (==) against the Comparators constants, and a null name
    // defaults to equality.
    if (name == null || name == Comparators.myEqual) {
      fType = eq;
    }
    else if (name == Comparators.myNotEqual) {
      fType = neq;
    }
    else if (name == Comparators.myLess) {
      fType = lt;
    }
    else if (name == Comparators.myLessOrEqual) {
      fType = lteq;
    }
    else if (name == Comparators.myGreater) {
      fType = gt;
    }
    else if (name == Comparators.myGreaterOrEqual) {
      fType = gteq;
    }
  }

  /**
   * @see com.weldero.search.modifiers.Scanning#getMatchers(String[])
   */
  public RangeMatcher[] getMatchers(String[] tokens) {
    if (tokens == null || tokens.length == 0) {
      return null;
    }
    else {
      // do a numeric comparison if possible otherwise
      // do a string comparison.
      String t = tokens[0];
      // Only the first token is used; any further tokens are ignored.
      if (Range.isNumeric(t.toCharArray())) {
        double value = Range.getDouble(t.toCharArray());
        // A value of zero skips both branches and gets both ranges. For example, "> 5" uses only
        // Range.n1, "= -3" only Range.n2, and "< 5" both.
        if (value > 0) {
          if (fType == gt || fType == gteq || fType == eq) {
            return createRangeMatchers(fType, t, value, new UTF8StringRange[] {
                Range.n1 });
          }
        }
        else if (value < 0) {
          if (fType == lt || fType == lteq || fType == eq) {
            return createRangeMatchers(fType, t, value, new UTF8StringRange[] {
                Range.n2 });
          }
        }
        return createRangeMatchers(fType, t, value, new UTF8StringRange[] {
            Range.n1, Range.n2 });
      }
      else {
        // A non-numeric token with eq or neq reaches the ComparatorRangeMatcher constructor, which
        // throws.
        return new RangeMatcher[] { new ComparatorRangeMatcher(fType, t) };
      }
    }
  }

  /**
   * @see com.weldero.search.modifiers.Scanning#getName()
   */
  public String getName() {
    return fName;
  }

}
