/*
 * Holds one query term (fields, comparator, modifier and phrase) and turns it into index lookup
 * input and per-hit text scores. The main constructor first copies the raw phrase and fields into
 * fRealPhrase and fRealFields. It then strips tag markup from fPhrase in fixPhrase, and strips a
 * leading "OTMeta"/"OTData" region name from fFields in decideIfContentOrMetadata. getIterator
 * stores the searchable's metadata in fMetadata, settles fCM for terms without an explicit region,
 * and delegates iteration. Collection statistics arrive through addCWIFromContent or
 * addCWIFromAccumulator, which call getScoreFactors to set fIDF, fTextScoreWeight, fStemIDF or the
 * fMinAverageFrequency thresholds; calculateTextScore then combines those with each object's token
 * count.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.modifiers.Modifier;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.UTF8;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link IFilter} that represents a simple term.
 */
public class Term implements IFilter, IndexConstants {

   /**
    * Starts as the caller's array, is extended by a tag name found in fixPhrase, and then loses a
    * leading region name in decideIfContentOrMetadata, so it may end up null.
    */
   public String[] fFields;
   /**
    * Copied before fixPhrase runs, so it never holds a tag-derived field; a leading "OTData" is
    * dropped, while a leading "OTMeta" is kept.
    */
   public String[] fRealFields;

   public Modifier fModifier;

   public Comparators.Comparator fComparator;
   /**
    * The caller's array itself; fixPhrase edits its entries in place before any empty entries are
    * removed into a new array.
    */
   public String[] fPhrase;
   /**
    * Copies taken before fixPhrase, so tag markup is still present; getQueryTokens uses these for
    * content lookups.
    */
   public String[] fRealPhrase;

   /**
    * Set by an Equal comparator in the constructor, or by a start tag (left) or end tag (right)
    * found in fixPhrase.
    */
   public boolean fAnchorLeft = false;
   public boolean fAnchorRight = false;

   public boolean fReturnCount = false;

   //--scoring--
   public Object fExtraArgs;
   public boolean fIsScoreable; //true iff present in a scoreable clause
   public IMetadata fMetadata;

   public boolean fStemTerm;
   public boolean fScoreUsingCWI;

   /**
    * Per-component object counts, parallel to fNOccurrencesCWI; the array length is the number of
    * components and drives fTextScoreWeight.
    */
   public long[] fNObjectsCWI;
   public long[] fNOccurrencesCWI;
   /**
    * Total object count, used as the collection size for IDF and for object-frequency ratios.
    */
   public float fNObjects;
   public float fIDF;
   public int fTextScoreWeight;

   /**
    * Serves as avdl in calculateNormTF; because sDefaultFieldScorePreIDF is computed from it at
    * class load, later changes do not update that value.
    */
   public static int sAvgDocLength = 1000;
   public float fStemIDF;
   public boolean fStemIDFSet;

   public static float sIDFScale = 20.0f;
   /**
    * ln(20)/20, about 0.1498, used as the IDF whenever no component statistics have been supplied.
    */
   public static float sDefaultIDF = (float) (Math.log(20.0f)) / sIDFScale;
   public static float sMaxIDF = 1.0f;
   /**
    * Equals calculateNormTF(1, 1000) = 1 / (1.2 * (0.75 + 0.25) + 1) = 1/2.2, about 0.4545.
    */
   public static float sDefaultFieldScorePreIDF = calculateNormTF(1, sAvgDocLength);

   /**
    * Four ascending count thresholds filled by setMinAverageFrequency; they stay zero until
    * getScoreFactors runs with Query.sPreJan07Rank set.
    */
   public float fMinAverageFrequency[] = new float[4];

   // 0 = unrestricted, 1 = content (OTData), 2 = metadata (OTMeta)
   public int fCM;

   /** 
    *  set this flag for special usage when no separate meta/content
    *  region spec is provided since query has only one term or one
    *  modifier and so the term has only one field and no meta/content
    *  info.  The normal algorithm will fail in this context since all
    *  the fields will appear in the metadata regardless
    */
   public boolean fRegionSpecWithoutMetaOrContentRestriction = false;

   public Term(String[] fields, Comparators.Comparator comparator, Modifier modifier, String[] phrase, Object extraArgs) {
      this(fields, comparator, modifier, phrase);
      fExtraArgs = extraArgs;
   }

   /**
    * Interned so the identity comparisons against names elsewhere in this class match the same
    * instance.
    */
   public static final String myAll = "all".intern();
   public static final String myTerm = "term".intern();

   /**
    * Runs after the four-argument constructor has set fScoreUsingCWI to true, so the passed value
    * overrides that default.
    */
   public Term(String[] fields, Comparators.Comparator comparator, Modifier modifier, String[] phrase, boolean scoreUsingCWI) {
      this(fields, comparator, modifier, phrase);
      fScoreUsingCWI = scoreUsingCWI;
   }

   /**
    * fIsScoreable is assigned after delegation because the main constructor resets it to false.
    */
   public Term(String[] fields, Comparators.Comparator comparator, Modifier modifier, String[] phrase, boolean scoreUsingCWI, boolean isScoreable) {
      this(fields, comparator, modifier, phrase, scoreUsingCWI);
      fIsScoreable = isScoreable;
   }

   /**
    * A null phrase is rejected outright; fields, comparator and modifier may be null.
    */
   public Term(String[] fields, Comparators.Comparator comparator, Modifier modifier, String[] phrase) {
      if (phrase == null)
         throw new SearchRuntimeException("Terms must have phrases attached.");

      fFields = fields;
      fComparator = comparator;
      fModifier = modifier;

      if (fModifier != null) {
         String x = fModifier.getName();
         // Identity comparison, so a stem modifier is recognised only if getName returns the same
         // instance as Modifiers.myStem.
         if (x == Modifiers.myStem) {
            fStemTerm = true;
         }
      }

      if (fComparator != null) {
         String x = fComparator.getName();
         if (x == Comparators.myEqual) {
            fAnchorLeft = true;
            fAnchorRight = true;
         }
      }

      // Order matters here: both "real" copies must be taken before fixPhrase and
      // decideIfContentOrMetadata rewrite fPhrase and fFields.
      fPhrase = phrase;
      fRealPhrase = getRealPhrases(fPhrase);
      fRealFields = getRealFields(fFields);
      fixPhrase();
      fCM = decideIfContentOrMetadata();
      fIsScoreable = false;
      fScoreUsingCWI = true;
      fStemIDFSet = false;
      fStemIDF = sDefaultIDF;
      fIDF = sDefaultIDF;
      fTextScoreWeight = 1;
   }

   /**
    * Copies every entry, so a null entry in phrases would throw.
    */
   protected String[] getRealPhrases(String[] phrases) {
      String[] retVal = new String[phrases.length];
      for (int i = 0; i < phrases.length; i++) {
         retVal[i] = new String(phrases[i]);
      }
      return retVal;
   }

   /**
    * Examples: ["OTData","title"] gives ["title"], ["OTData"] gives null, ["OTMeta","x"] is copied
    * unchanged, [] gives an empty array, and null stays null.
    */
   protected String[] getRealFields(String[] fields) {
      String[] retVal = null;

      if (fields != null) {
         int offset = -1;
         if (fields.length == 0) {
            offset = 0;
         } else if (fields.length == 1) {
            if (!(fields[0].equals("OTData"))) {
               offset = 0;
            } else {
               offset = -1;
            }
         } else if (fields.length > 1) {
            if (fields[0].equals("OTData")) {
               offset = 1;
            } else {
               offset = 0;
            }
         }

         if (offset >= 0) {
            retVal = new String[fields.length - offset];
            for (int i = offset; i < fields.length; i++) {
               retVal[i - offset] = new String(fields[i]);
            }
         }
      }

      return retVal;

   }

   /**
    * Strips a leading region name and returns its code, for example ["OTMeta","a"] becomes ["a"]
    * with 2. Any other first field returns 0 and sets the flag that getIterator resolves later.
    * Null or empty fields return 0 without setting it.
    */
   protected int decideIfContentOrMetadata() {
      if (fFields != null && fFields.length > 0) {
         if (fFields[0].equals("OTMeta")) {
            if (fFields.length == 1) {
               fFields = null;
            } else {
               String[] x = new String[fFields.length - 1];
               System.arraycopy(fFields, 1, x, 0, fFields.length - 1);
               fFields = x;
            }
            return 2;
         } else if (fFields[0].equals("OTData")) {
            if (fFields.length == 1) {
               fFields = null;
            } else {
               String[] x = new String[fFields.length - 1];
               System.arraycopy(fFields, 1, x, 0, fFields.length - 1);
               fFields = x;
            }
            return 1;
         } else {
            fRegionSpecWithoutMetaOrContentRestriction = true;
         }
      }

      return 0;
   }

   /**
    * Only called when the flag above is set, which guarantees fFields is non-null and non-empty.
    */
   protected boolean allFieldsExistInMetadata(IMetadata meta) {
      for (int i = 0; i < fFields.length; i++) {
         if (meta.getFieldIndex(fFields[i]) < 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * Adds all of the <code>Term</code>s contained underneath
    * this <code>Term</code>, but not inside a <code>Not</code> branch
    * to the original list, and returns the new list.
    */
   public List getTerms(List original) {
      if (!isNegative())
         original.add(this);
      return original;
   }

   /**
    * Grows fFields by one slot and appends the name at the end, after any caller-supplied fields.
    */
   private void addField(String newField) {
      if (fFields == null) {
         fFields = new String[1];
         fFields[0] = newField;
      } else {
         String[] newFields = new String[fFields.length + 1];
         for (int i = 0; i < fFields.length; i++)
            newFields[i] = fFields[i];
         newFields[fFields.length] = newField;
         fFields = newFields;
      }
   }

   /** START/END tag detection and removal
    */
   protected void fixPhrase() {
      if (fPhrase == null || fPhrase.length <= 0)
         return;

      // stage 1: detect for START tags..
      // we break from here if we find anything that's not empty string
      int l = fPhrase.length;
      String startTagName = null;

      // Skips leading empty entries. The first entry opening with "<" (not "</") and containing
      // '>' yields the start tag, keeping the text after '>'. An entry starting with "<" but
      // lacking '>' does not stop the scan.
      for (int i = 0; i < l; i++) {
         if (fPhrase[i].startsWith("<")) {
            if (fPhrase[i].length() > 1 && fPhrase[i].charAt(1) == '/') {
               break;
            }
            int end = fPhrase[i].indexOf('>');
            if (end != -1) {
               startTagName = fPhrase[i].substring(1, end);
               fPhrase[i] = fPhrase[i].substring(end + 1);
               fAnchorLeft = true;
               break;
            }
         } else if (!fPhrase[i].equals("")) {
            break;
         }
      } // for i 

      // stage 2: detect for END_TAGs
      String endTagName = null;
      // Mirrors the start-tag scan from the end. Example: the single entry "<t>foo</t>" becomes
      // "foo</t>" in stage 1 and "foo" here, with both anchors set and field "t" added.
      for (int i = l - 1; i >= 0; i--) {
         if (fPhrase[i].endsWith(">")) {
            int start = fPhrase[i].lastIndexOf("</");
            if (start != -1) {
               endTagName = fPhrase[i].substring(start + 2, fPhrase[i].length() - 1);
               // On a mismatch the end entry is left untouched and fAnchorRight stays false, but
               // endTagName keeps its value; stage 3 still prefers the start tag.
               if (startTagName != null && !endTagName.equals(startTagName)) {

                  // unbalancing END/START
                  break;
               }
               fPhrase[i] = fPhrase[i].substring(0, start);
               fAnchorRight = true;
               break;
            }
         } else if (!fPhrase[i].equals("")) {
            break;
         }
      }

      if (startTagName == null && endTagName == null)
         return;

      // stage 3: process field name.  If both start and end tags
      // are present, we only consider the start tag; this helps
      // whan client submits <a> aword </b>
      addField(startTagName == null ? endTagName : startTagName);

      // we can now clean the fPhrase array by deleting empty strings
      for (int i = 0; i < l;) {
         if (fPhrase[i].equals("")) {
            l--;
            String[] x = new String[l];
            System.arraycopy(fPhrase, 0, x, 0, i);
            System.arraycopy(fPhrase, i + 1, x, i, l - i);
            fPhrase = x;
         } else {
            i++;
         }
      }

   } // fixPhrase

   /**
    * Overrides equals to compare to another <code>Term</code>.  Returns
    * true only if modifier, comparator, fields and phrase all match.
    */
   public boolean equals(Object test) {
      // Compares the normalised fFields and fPhrase; fCM, the anchors and the scoring fields do
      // not take part.
      if (!(test instanceof Term)) {
         return false;
      }
      Term t = (Term) test;
      return Modifiers.equals(fModifier, t.fModifier) && Comparators.equals(fComparator, t.fComparator) && Arrays.equals(fFields, t.fFields) && Arrays.equals(fPhrase, t.fPhrase);
   }

   /** 
    * Returns this if this <code>Term</code> is equal to test, otherwise null.
    */
   public IFilter getMatchingSubtree(IFilter test) {
      return equals(test) ? this : null;
   }

   /**
    * Marks the <code>Term</code> as scoreable.
    */
   public void setScoreable() {
      fIsScoreable = true;
   }

   /**
    * Return 1. always.
    */
   public int getDepth() {
      return 1;
   }

   public String getName() {
      return myTerm;
   }

   /**
    * Tells whether <code>Term</code> is positive or negative; returns
    * <code>true</code> if fComparator is equals to the <code>notEquals</code>
    * type. 
    */

   public boolean isNegative() {
      // Identity comparison of the comparator name, so only the interned myNotEqual instance
      // counts as negative.
      return fComparator != null && fComparator.getName() == Comparators.myNotEqual;
   }

   /**
    * Change to a positive form.
    */
   public void makePositive() {
      if (isNegative())
         fComparator = Comparators.parse(Comparators.myEqual);
   }

   /**
    * Change to a negative form.
    */
   public void makeNegative() {
      // Only an Equal comparator is flipped; a null or any other comparator leaves the term
      // unchanged.
      if (fComparator != null && fComparator.getName() == Comparators.myEqual) {
         fComparator = Comparators.parse(Comparators.myNotEqual);
      }
   }

   /**
    * Must run before scoring, because calculateTextScore reads token counts from the fMetadata
    * stored here. Terms whose fields all have a metadata field index are treated as metadata (2);
    * otherwise they are treated as content (1).
    */
   public ObjectIterator getIterator(ISearchable ic) {
      fMetadata = ic.getMetadata();
      if (fRegionSpecWithoutMetaOrContentRestriction) {
         if (allFieldsExistInMetadata(fMetadata)) {
            fCM = 2;
         } else {
            fCM = 1;
         }
      }
      return ic.getIterator(this);
   }

   /**
    * A single phrase returns the tokenizer's array directly. Several phrases are concatenated: the
    * buffer starts at one slot per phrase, is resized whenever a phrase's tokens would overflow
    * it, and is trimmed to nTokens at the end.
    */
   public static String[] getQueryTokens(Tokenizer tokenizer, String[] phrases) {
      if (phrases.length == 1) {
         return tokenizer.getIndexWords(phrases[0]);
      } else {
         String[] tokens = new String[phrases.length];
         int nTokens = 0;
         for (int i = 0; i < phrases.length; ++i) {
            String[] phraseTokens = tokenizer.getIndexWords(phrases[i]);
            if (nTokens + phraseTokens.length > tokens.length)
               tokens = GeneralUtils.changeStringArraySize(tokens, nTokens + phraseTokens.length);
            System.arraycopy(phraseTokens, 0, tokens, nTokens, phraseTokens.length);
            nTokens += phraseTokens.length;
         }
         return (nTokens == tokens.length ? tokens : GeneralUtils.changeStringArraySize(tokens, nTokens));
      }
   }

   /**
    * Content lookups tokenize the untouched copies in fRealPhrase, while other lookups tokenize
    * the tag-stripped fPhrase.
    */
   public String[] getQueryTokens(Tokenizer tokenizer, boolean bIsContent) {
      if (bIsContent)
         return getQueryTokens(tokenizer, fRealPhrase);
      else
         return getQueryTokens(tokenizer, fPhrase);
   }

   /**
    * Returns null rather than an empty array when no tokens result. Each word is converted into
    * its own 1024-byte buffer, so the array length does not reflect the word length.
    */
   public byte[][] getQueryWords(Tokenizer tokenizer, boolean bIsContent) {
      String[] words = getQueryTokens(tokenizer, bIsContent);
      if (words.length == 0)
         return (byte[][]) null;
      byte retArray[][] = new byte[words.length][];
      for (int i = 0; i < words.length; ++i) {
         byte[] ba = new byte[1024];
         UTF8.convert(words[i], ba);
         retArray[i] = ba;
      }
      return retArray;
   }

   /**
    * Appends an external representation of the <code>Term</code> to a
    * <code>StringBuffer</code>.
    */
   public void appendToString(StringBuffer string) {
      // Example: fCM 2 with fields ["a","b"] and phrase ["x"] appends [ region "OTMeta":"a":"b"]
      // "x". With fCM 0 and no fields, no region part is written.
      if (fFields == null || fFields.length == 0) {
         if (fCM == 1) {
            string.append("[ region \"").append("OTData").append("\"] ");
         } else if (fCM == 2) {
            string.append("[ region \"").append("OTMeta").append("\"] ");
         }
      } else {
         string.append("[ region \"");
         if (fCM == 1) {
            string.append("OTData").append("\":\"");
         } else if (fCM == 2) {
            string.append("OTMeta").append("\":\"");
         }

         string.append(fFields[0]).append('\"');
         for (int i = 1; i < fFields.length; i++)
            string.append(":\"").append(fFields[i]).append('\"');
         string.append("] ");
      }

      if (fComparator != null) {
         string.append(fComparator.getName()).append(' ');
      }
      if (fModifier != null) {
         string.append(fModifier.getName()).append(' ');
      }

      for (int i = 0; i < fPhrase.length; i++) {
         string.append('\"').append(fPhrase[i]).append('\"');
         if (i + 1 < fPhrase.length) {
            string.append(' ');
         }
      }
   }

   /**
    * Returns a String representation of the <code>Term</code>.
    */
   public String toString() {
      StringBuffer string = new StringBuffer(32);
      appendToString(string);
      return string.toString();
   }

   /**
    * Returns the components of the <code>Term</code> without any
    * Modifiers, Fields, or special characters.
    */
   public String getWords() {
      // Entries are joined with no separator, so ["foo","bar"] returns "foobar".
      if (fPhrase == null || fPhrase.length == 0)
         return null;

      if (fPhrase.length == 1)
         return fPhrase[0];

      StringBuffer string = new StringBuffer(32);
      for (int i = 0; i < fPhrase.length; i++) {
         string.append(fPhrase[i]);
      }
      return string.toString();
   }

   static public int sMidpointFrequencyPower = 7;
   /**
    * Index 7 (sMidpointFrequencyPower) holds 0.5. Lower indexes halve down to 0.5/2^7 at index 0,
    * and higher indexes climb 0.75, 0.875 and so on toward 1. The table is filled once at class
    * load, so later changes to sMidpointFrequencyPower do not refill it.
    */
   static private final float sTotalFrequencyScores[] = new float[32];

   static {
      float score = 0.5f;
      for (int index = sMidpointFrequencyPower; index >= 0; index--) {
         sTotalFrequencyScores[index] = score;
         score /= 2.0f;
      }

      score = 0.5f;
      for (int k = sMidpointFrequencyPower; k < 32; k++) {
         sTotalFrequencyScores[k] = 1.0f - score;
         score /= 2.0f;
      }

   }

   /**
    *  code to bump rank curve up or down given an input and a bump factor
    */
   protected float bumpScore(float score, int bumpfactor) {
      // Positive factors push the score toward 1, negative factors toward 0, and the magnitude is
      // capped at 5.
      if (bumpfactor == 0) {
         return score;
      }

      boolean bumpup = true;

      if (bumpfactor < 0) {
         bumpup = false;
         bumpfactor = -1 * bumpfactor;
      }

      bumpfactor = bumpfactor > 5 ? 5 : bumpfactor;

      // Up: returns 1 - ((1-s)^(b+1) + (1-s)) / 2, so s=0.5 with b=1 gives 1 - (0.25+0.5)/2 =
      // 0.625. Down mirrors this: (s^(b+1) + s) / 2 gives 0.375.
      if (bumpup) {
         float modscore = 1.0f - score;
         for (int i = 0; i < bumpfactor; i++) {
            modscore = modscore * (1.0f - score);
         }
         // now the value can range from score to 1.0f
         // we will take the average of 1.0f and "ourselves"

         return 1.0f - (modscore + (1.0f - score)) / 2;
      } else {
         // we make it lower
         float modscore = score;
         for (int i = 0; i < bumpfactor; i++) {
            modscore = modscore * score;
         }
         return (modscore + score) / 2;
      }

   } // bumpScore

   /**
    * A count above the token count (for example when no metadata gave a token count of 0) raises
    * the length to the count, so the TF denominator never uses a shorter document than the hits.
    */
   private float getWordScore(int count, int totalTokenCount, boolean useCWI) {
      if (count <= 0) {
         return 0.0f;
      }

      if (count > totalTokenCount) {
         totalTokenCount = count;
      }
      if (!Query.sPreJan07Rank) {
         float termScore = calculateNormTF(count, totalTokenCount);
         if (useCWI) {
            termScore *= fIDF;
         }
         return termScore;
      }

      // this can range from 0.0 to 1.0 (not including)
      float s = 1.0f - 1.0f / (Math.min(count, 24) + 1);

      // first we see which bucket we fall into
      int bump = -4;
      // Shorter objects get a larger upward bump; above 100000 tokens the initial -4 is kept.
      if (totalTokenCount <= 100) {
         bump = 5;
      } else if (totalTokenCount <= 500) {
         bump = 3;
      } else if (totalTokenCount <= 1000) {
         bump = 1;
      } else if (totalTokenCount <= 10000) {
         bump = 0;
      } else if (totalTokenCount <= 100000) {
         bump = -2;
      }

      // Example: a minimum average frequency of 2 makes thresholds 1, 2, 3 and 4. Count 3 falls
      // below 4, adding 3; with a 400-token object the bump becomes 6, which bumpScore caps at 5.
      if (useCWI) {
         if (count < fMinAverageFrequency[0]) {
            bump = bump - 2;
         } else if (count < fMinAverageFrequency[1]) {
            bump = bump - 1;
         } else if (count < fMinAverageFrequency[2]) {
            bump = bump + 2;
         } else if (count < fMinAverageFrequency[3]) {
            bump = bump + 3;
         } else {
            bump = bump + 4;
         }
      }

      return bumpScore(s, bump);
   }

   /**
    * Called during scoring hits from the index.
    */
   public float calculateTextScore(int count, int internalObjectID) {
      // Zero hits short-circuit before any metadata lookup.
      if (count == 0) {
         return 0;
      }

      int tokenCount = (fMetadata == null ? 0 : fMetadata.getTokenCount(internalObjectID));

      if (fScoreUsingCWI && fNObjectsCWI != null && fNOccurrencesCWI != null) {
         // With several components the base score is bumped again by the component count, capped
         // at 5 inside bumpScore.
         if (Query.sPreJan07Rank) {
            if (fNObjectsCWI.length == 1) {
               return getWordScore(count, tokenCount, true);
            }
            float score = getWordScore(count, tokenCount, true);
            return bumpScore(score, fNObjectsCWI.length);
         } else {
            // Stemmed terms skip the per-term fIDF factor in the current ranking; other terms have
            // fIDF applied inside getWordScore.
            if (fStemTerm) {
               return getWordScore(count, tokenCount, false);
            } else {
               return getWordScore(count, tokenCount, true);
            }
         }
      } else if (Query.sPreJan07Rank) {
         return getWordScore(count, tokenCount, false);
      } else {
         // Without component statistics the fixed default IDF is applied outside getWordScore.
         return sDefaultIDF * getWordScore(count, tokenCount, false);
      }
   }

   /**
    * Returns the TF-norm part of the score, without the IDF factor.
    */
   public float calculateTextScorePreIDF(int count, int internalObjectID) {
      if (count == 0) {
         return 0;
      }

      int tokenCount = (fMetadata == null ? 0 : fMetadata.getTokenCount(internalObjectID));
      // Always passes useCWI false, so neither fIDF nor the frequency thresholds affect this
      // value.
      return getWordScore(count, tokenCount, false);
   }

   /**
    * Returns the weight of this term's text score, or 0 if the term
    * is not scoreable.
    */
   public int getTextScoreWeight() {
      if (fIsScoreable) {
         return fTextScoreWeight;
      } else {
         return 0;
      }
   }

   public float getStemIDF() {
      return fStemIDF;
   }

   /**
    * Halves i from 0.5 while it stays above count/fNObjects, capped at index 31. Example: 100 of
    * 1000 objects passes 0.5, 0.25 and 0.125, giving index 3, which holds 0.03125.
    */
   private float getTotalFrequencyScore(long objectCount) {
      if (objectCount == 0) {
         return 0.0f;
      } else {
         float objectFrequency = (float) objectCount / fNObjects;
         int j = 0;
         for (float i = 0.5f; i > objectFrequency && j < sTotalFrequencyScores.length - 1; i = i / 2.0f, j++)
            ;

         return sTotalFrequencyScores[j];
      }

   }

   /**
    * Example: 2 gives thresholds 1, 2, 3 and 4.
    */
   private void setMinAverageFrequency(float minAverageFrequency) {
      fMinAverageFrequency[0] = minAverageFrequency / 2.0f;
      fMinAverageFrequency[1] = minAverageFrequency;
      fMinAverageFrequency[2] = minAverageFrequency * 1.5f;
      fMinAverageFrequency[3] = minAverageFrequency * 2.0f;
   }

   /**
    * With Query.sPreJan07Rank unset, fIDF is the mean normalised IDF across components. Example:
    * 1000 objects with components [10, 100] gives about (0.2303 + 0.1152) / 2 = 0.1727 and weight
    * 2.
    */
   private void getScoreFactors() {
      if (!Query.sPreJan07Rank) {
         if (fNObjectsCWI == null) {
            fIDF = sDefaultIDF;
            fTextScoreWeight = 1;
            return;
         }

         float idfSum = 0.0f;
         for (int i = 0; i < fNObjectsCWI.length; i++) {
            idfSum += calculateNormIDF(fNObjects, fNObjectsCWI[i]);
         }

         if (fNObjectsCWI.length > 1) {
            fIDF = idfSum / fNObjectsCWI.length;
            fTextScoreWeight = fNObjectsCWI.length;
         } else {
            fIDF = idfSum;
            fTextScoreWeight = 1;
         }

         // fStemIDF keeps the lowest fIDF seen across calls, starting from the first computed
         // value.
         if (!fStemIDFSet) {
            fStemIDF = fIDF;
            fStemIDFSet = true;
         } else {
            if (fIDF < fStemIDF) {
               fStemIDF = fIDF;
            }
         }
         return;
      }

      float minAverageFrequency = 1.0f;
      // Without statistics the minimum defaults to 1, giving thresholds 0.5, 1, 1.5 and 2.
      if (fNObjectsCWI == null || fNObjectsCWI.length == 0 || fNObjects == 0) {

         minAverageFrequency = 1.0f;
      } else {
         // The quotient is taken in floating point: 7 / 2 gives 3.5.
         // fNOccurrencesCWI must be at least as long as fNObjectsCWI.
         minAverageFrequency = (fNOccurrencesCWI[0] != 0 && fNObjectsCWI[0] != 0) ? (float) fNOccurrencesCWI[0] / fNObjectsCWI[0] : 0.0f;

         if (fNObjectsCWI.length > 1) {
            for (int i = 1; i < fNObjectsCWI.length; i++) {
               float averageFrequency = (fNOccurrencesCWI[i] != 0 && fNObjectsCWI[i] != 0) ? (float) fNOccurrencesCWI[i] / fNObjectsCWI[i] : 0.0f;

               if (minAverageFrequency > averageFrequency) {
                  minAverageFrequency = averageFrequency;
               }
            }
         }
      }

      setMinAverageFrequency(minAverageFrequency);

   } 
   
   /**
    * utility for generating correct Tf-norm contribution given doc length and count
    */

   static public float calculateNormTF(int count, int totalTokenCount) {
      // BM25 term-frequency normalisation with k1 1.2 and b 0.25. Example: count 2 in a 2000-token
      // object gives 2 / (1.2 * (0.75 + 0.5) + 2) = 2/3.5, about 0.571.
      float b = 0.25f;
      float avdl = (float) sAvgDocLength;
      float k1 = 1.2f;
      float normtf = (float) count / (k1 * ((1.0f - b) + b * ((float) totalTokenCount) / avdl) + (float) count);
      return normtf;
   }

   /** 
    * utility method for canonical computation of componentwise the BM25 Idf normalized value maps the typical idf domain onto (0,1]
    */
   static public float calculateNormIDF(float nObjects, long nObjectsCWI) {
      float minidf = 0.001f;
      float idf;
      // A non-positive component count, or one larger than the total, falls back to the floor of
      // 0.001. Otherwise ln((n+1)/df)/20 is clamped to [0.001, 1], and the cap of 1 is reached
      // only when the ratio reaches e^20.
      if (nObjectsCWI <= 0 || nObjects < nObjectsCWI) {
         idf = minidf;
      } else {
         idf = (float) Math.log((nObjects + 1.0d) / nObjectsCWI) / sIDFScale;
         if (idf > sMaxIDF) {
            idf = sMaxIDF;
         } else if (idf < minidf) {
            idf = minidf;
         }
      }
      return idf;
   }

   /**
    * remaps scores onto (0,1) map is simply f(s) = s/(s+.01)
    */
   static public float remapFinalScore(float s) {
      // Example: 0.01 maps to 0.5 and 0.09 maps to 0.9.
      float remapped_s = (s / (s + 0.01f));
      return remapped_s;
   }

   /**
    * Stores the given arrays by reference, replacing any earlier statistics, then recomputes the
    * factors.
    */
   public void addCWIFromContent(int nObjects, long[] objectsCWI, long[] occurrencesCWI) {
      fNObjects = nObjects;
      fNObjectsCWI = objectsCWI;
      fNOccurrencesCWI = occurrencesCWI;
      getScoreFactors();
   }

   /**
    * The first call allocates zeroed arrays; each call adds element-wise. The incoming arrays must
    * not be longer than the stored ones. fNObjects is overwritten, not summed.
    */
   public void addCWIFromAccumulator(int nObjects, long[] objectsCWI, long[] occurrencesCWI) {
      fNObjects = nObjects;
      if (null == fNObjectsCWI) {
         fNObjectsCWI = new long[objectsCWI.length];
         fNOccurrencesCWI = new long[occurrencesCWI.length];
      }
      for (int i = 0; i < objectsCWI.length; i++) {
         fNObjectsCWI[i] += objectsCWI[i];
         fNOccurrencesCWI[i] += occurrencesCWI[i];
      }
      getScoreFactors();
   }

   /**
    * Only raises fNObjects; it does not recompute fIDF or the thresholds.
    */
   public void updateNObjectsIfHigher(float numObjects) {
      if (numObjects > fNObjects) {
         fNObjects = numObjects;
      }
   } 
   
   public void setReturnCount() {
      fReturnCount = true;
   }

} // Term
