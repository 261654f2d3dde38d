/*
 * Keeps one byte per internal object id holding a rank clamped to 0..100, and turns query terms
 * into iterators over those bytes. set parses and clamps text into the vector. doPersist and
 * doHydrate write and read the vector as a count followed by one byte per id. getIterator picks a
 * Matcher from the term's modifier and comparator and wraps it in a SearchIterator that scans ids
 * 0..maxInternalObjectID. Scores are the stored byte divided by 100, with -1 treated as no rank.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.StoredScoreIterator;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.ByteVector;
import com.weldero.util.Log;

import java.io.IOException;

/**
 * Implementation of a per-record global rank. The value ranges between 0 and
 * 100; unset entries hold -1.
 */
public class GlobalRankField extends Field {

  /**
   * The only state: doHydrate replaces this vector, so iterators built earlier keep reading the
   * old one.
   */
  private ByteVector           fData;

  public GlobalRankField(String name) {
    super(name, "GlobalRankField");
    fData = new ByteVector.Block(0, (byte) -1);
  }

  protected void doPersist(MetadataPersist.Output s, int type) throws IOException {
    if (type != 219) {
      throw new SearchRuntimeException("Unknown type specified.");
    }
    // The layout is an int count, then that many bytes in id order, which is exactly what
    // doHydrate reads back.
    int size = fData.size();
    s.writeInt(size);
    for (int i = 0; i < size; i++) {
      s.writeByte(fData.get(i));
    }
  }

  protected void doHydrate(MetadataPersist.Input s, int type) throws IOException, java.lang.ClassNotFoundException {
    if (type != 219) {
      throw new SearchRuntimeException("Unknown type specified.");
    }
    // A new vector is made before reading, so ids past the persisted count hold the constructor's
    // fill value rather than earlier data.
    fData = new ByteVector.Block(0, (byte) -1);
    int size = s.readInt();
    for (int i = 0; i < size; i++) {
      fData.set(i, s.readByte());
    }
  }

  public void set(int internalObjectID, String value) {
    // Input "250" is stored as 100 and "-7" as 0. Unparsable text such as "high" is logged and
    // stored as 50. After clamping, the value always fits a byte without wrapping.
    int v = 0;
    try {
      // Parse and normalize.
      v = Integer.parseInt(value);
      if (v < 0) {
        v = 0;
      } else if (v > 100) {
        v = 100;
      }
    }catch (NumberFormatException e){
      Log.log.write("Global rank field (" + fName + ") value '" + value + "' could not be parsed into a byte.",
        0);
      v = 50;
    }
    fData.set(internalObjectID, (byte) v);
  }

  public String get(int internalObjectID) {
    // Reads the raw byte, so an id never set returns "-1".
    return Integer.toString(fData.get(internalObjectID));
  }

  public void delete(int internalObjectID) {
    fData.delete(internalObjectID);
  }

  public long getSpace() {
    return fData.getSpace();
  }

  public ObjectIterator getIterator(Term term, int maxInternalObjectID) {
    // Without a phrase, iterate over the stored scores.
    if (term.fPhrase == null || term.fPhrase.length == 0) {
      return new StoredScoreIterator(fData, fData.size());
    }
    // A null comparator is treated as equality below.
    String op = (term.fComparator == null) ? null : term.fComparator.getName();
    if (term.fModifier != null) {
      String mod = term.fModifier.getName();
      // The modifier name is compared by reference, so getName must return the same String
      // instance as the Modifiers constant.
      if (mod == Modifiers.myRange) {
        // Remove trailing '$' if present.
        String t = term.fPhrase[0];
        if (t.endsWith("$")) {
          t = t.substring(0, t.length() - 1);
        }
        int splitPoint = t.indexOf('~');
        if (splitPoint < 0) {
          throw new SearchRuntimeException("Range argument malformed, no '~' found in '" + t + "'.");
        }
        try {
          int low = IntegerField.parseInt(t.substring(0, splitPoint));
          int high = IntegerField.parseInt(t.substring(splitPoint + 1));
          if (low > high) {
            return ObjectIteratorUtils.getEmpty(term.isNegative(), maxInternalObjectID, term.fIsScoreable);
          }
          // Only equal and not-equal are handled for ranges; any other comparator falls through to
          // the empty iterator at the end.
          if (op == null || op == Comparators.myEqual) {
            return new SearchIterator(fData, maxInternalObjectID, new InteriorInclusiveRangeMatcher(low, high));
          } else if (op == Comparators.myNotEqual) {
            return new SearchIterator(fData, maxInternalObjectID, new ExteriorInclusiveRangeMatcher(low, high));
          }
        }catch (NumberFormatException e){
          return ObjectIteratorUtils.getEmpty(term.isNegative(), maxInternalObjectID, term.fIsScoreable);
        }
      }
    }else{
      byte v = -1;
      try {
        // Byte parsing rejects "200" with NumberFormatException; values 101..127 parse but fail
        // the range check below.
        v = Byte.parseByte(term.fPhrase[0]);
      }catch (NumberFormatException e){
        return ObjectIteratorUtils.getEmpty(term.isNegative(), maxInternalObjectID, term.fIsScoreable);
      }
      if (v < 0 || v > 100) {
        return ObjectIteratorUtils.getEmpty(term.isNegative(), maxInternalObjectID, term.fIsScoreable);
      }
      // Any comparator not listed here ends in the not-equal branch.
      if (op == null || op == Comparators.myEqual) {
        return new SearchIterator(fData, maxInternalObjectID, new EqualMatcher(v));
      } else if (op == Comparators.myLess) {
        return new SearchIterator(fData, maxInternalObjectID, new LessThanMatcher(v));
      } else if (op == Comparators.myLessOrEqual) {
        return new SearchIterator(fData, maxInternalObjectID, new LessThanOrEqualMatcher(v));
      } else if (op == Comparators.myGreater) {
        return new SearchIterator(fData, maxInternalObjectID, new GreaterThanMatcher(v));
      } else if (op == Comparators.myGreaterOrEqual) {
        return new SearchIterator(fData, maxInternalObjectID, new GreaterThanOrEqualMatcher(v));
      } else {
        // Not Equal
        return new SearchIterator(fData, maxInternalObjectID, new NotEqualMatcher(v));
      }
    }
    // Reached only for a modifier other than the range one, or a range with an unsupported
    // comparator.
    return ObjectIteratorUtils.getEmpty(term.isNegative(), maxInternalObjectID, term.fIsScoreable);
  }

  private static class Matcher {
    protected int fValue;

    public boolean matches(int v) {
      return false;
    }
  }

  private static class EqualMatcher extends Matcher {
    EqualMatcher(int v) {
      fValue = v;
    }

    public boolean matches(int v) {
      return v == fValue;
    }
  }

  private static class LessThanMatcher extends Matcher {
    LessThanMatcher(int v) {
      fValue = v;
    }

    public boolean matches(int v) {
      // The v >= 0 test keeps unset ids (-1) out of "< 10"; the greater-than matchers exclude them
      // anyway.
      return (v < fValue) && (v >= 0);
    }
  }

  private static class LessThanOrEqualMatcher extends Matcher {
    LessThanOrEqualMatcher(int v) {
      fValue = v;
    }

    public boolean matches(int v) {
      return (v <= fValue) && (v >= 0);
    }
  }

  private static class NotEqualMatcher extends Matcher {
    NotEqualMatcher(int v) {
      fValue = v;
    }

    public boolean matches(int v) {
      // Unlike the ordered matchers, this one and the exterior range match unset ids holding -1.
      return v != fValue;
    }
  }

  private static class GreaterThanMatcher extends Matcher {
    GreaterThanMatcher(int v) {
      fValue = v;
    }

    public boolean matches(int v) {
      return v > fValue;
    }
  }

  private static class GreaterThanOrEqualMatcher extends Matcher {
    GreaterThanOrEqualMatcher(int v) {
      fValue = v;
    }

    public boolean matches(int v) {
      return v >= fValue;
    }
  }

  private static class InteriorInclusiveRangeMatcher extends Matcher {
    int fHigh;

    InteriorInclusiveRangeMatcher(int low, int high) {
      fValue = low;
      fHigh = high;
    }

    public boolean matches(int v) {
      return (v >= fValue) && (v <= fHigh);
    }
  }

  private static class ExteriorInclusiveRangeMatcher extends Matcher {
    int fHigh;

    ExteriorInclusiveRangeMatcher(int low, int high) {
      fValue = low;
      fHigh = high;
    }

    public boolean matches(int v) {
      return (v < fValue) || (v > fHigh);
    }
  }

  private static class SearchIterator extends ObjectIterator.UnaryBase {
    SearchIterator(ByteVector data, int maxValue, Matcher matcher) {
      fData = data;
      // fEnd is exclusive, so ids 0..maxValue inclusive are scanned.
      fEnd = maxValue + 1;
      fMatcher = matcher;
      reset();
    }

    public boolean hasCurrent() {
      return fPos < fEnd;
    }

    public void done() {
    }

    public void reset() {
      // Starting at -1 makes the first next() examine id 0.
      fPos = -1;
    }

    public boolean next() {
      while (++fPos < fEnd) {
        byte v = fData.get(fPos);
        if (fMatcher.matches(v))
          return true;
      }
      // After the loop fPos equals fEnd, so this returns false and hasCurrent turns false.
      return fPos < fEnd;
    }

    public boolean skipToID(int id) {
      // Moves forward only; placing fPos at id - 1 makes next() test id itself first.
      assert(fPos < id);
      fPos = id - 1;
      return next();
    }

    public int getCurrentID() {
      return fPos;
    }

    public float getCurrentScore() {
      if(fPos < 0)
        return -1.0f;
      
      // A stored 75 scores 0.75; -1 scores 0; before the first next() the score is -1.
      float v = (float) fData.get(fPos);
      if(v == -1.0f)
        return 0.0f;
      
      return v / 100.0f;
    }

    ByteVector fData;
    Matcher fMatcher;
    int fPos;
    int fEnd;
  }
}
