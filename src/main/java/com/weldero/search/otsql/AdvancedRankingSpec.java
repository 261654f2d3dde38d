/*
 * Builds a list of rankers from four spec strings (object rank, enum type, extra-weight field and
 * date) and scales their integer weights together with the expression weight so that all the
 * weights sum to 1. It then wraps a query's result iterator so that each document's score mixes
 * the expression score with each ranker's score for the same ID. Scanner parses the quoted-name
 * and number syntax of the specs, and each Ranker turns its field into an ObjectIterator through a
 * Term. ObjIterator takes all navigation from the expression iterator and moves ranker iterators
 * forward only while scoring. Both weighting and scoring branch on the static flag
 * Query.sPreJan07Rank.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.metadata.DateTimeField;
import com.weldero.search.index.metadata.EnumField;
import com.weldero.search.index.metadata.Field;
import com.weldero.search.index.metadata.GlobalRankField;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ScoreIterator;
import com.weldero.util.IniSection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Implements Advanced Ranking as configured in an ini section.
 * 
 */

public class AdvancedRankingSpec implements IndexConstants {

	/** The weight associated with the expression in the ini.
	 */
	protected float fExpressionWeight;

	/** A list of the ranking sources that will effect ranking.
	 */
	protected Ranker[] fRankers;
	/**
	 * Count of filled slots at the front of fRankers; loops stop here rather than at the array
	 * length.
	 */
	protected int fNRankers;

	protected IMetadata fMetadata;
	/** <code>true</code> when the old-style ranking behaviour
		is to be used
	*/
	protected boolean fOldStyle;

	/**
	 * ExpressionWeight defaults to 1, and a missing ranker key yields null, which the other
	 * constructor skips. MakeQAHappyWithRanking selects old-style bumping.
	 */
	public AdvancedRankingSpec(IMetadata meta, IniSection ini) {
		this(meta, 
				ini.getPositiveInteger("ExpressionWeight", 1), 
				ini.getStringOrNull("ObjectRankRanker"),
				ini.getStringOrNull("ExtraWeightFieldRankers"),
				ini.getStringOrNull("DateFieldRankers"),
				ini.getStringOrNull("TypeFieldRankers"), 
				ini.getBoolean("MakeQAHappyWithRanking", false)
		);
	}


	/**
	 * Rankers are listed in the fixed order object, type, extra-weight and then date, and each
	 * spec string may hold several entries separated by ';'.
	 */
	public AdvancedRankingSpec(IMetadata meta, int exprWeight, 
		String objectRankSpec, String extraWeightFieldSpec,
		String dateSpec, String typeSpec, boolean oldStyle) {

		fMetadata = meta;

		LinkedList list = new LinkedList();
		Scanner scanner;

		if ( objectRankSpec!=null && objectRankSpec.length()>0)
			list.addLast(new ObjectRanker(fMetadata, objectRankSpec) );

		if ( typeSpec!=null && typeSpec.length()>0) {
			// Each EnumFieldRanker consumes one entry from the shared scanner, so the loop makes
			// one ranker per entry until the text is used up.
			scanner = new Scanner("EnumRankers", typeSpec);
			while (scanner.hasMore())
				list.addLast(new EnumFieldRanker(fMetadata, scanner) );
		}

		if (extraWeightFieldSpec!=null && extraWeightFieldSpec.length()>0) {
			scanner = new Scanner("ExtraWeightFieldRankers", extraWeightFieldSpec);
			while (scanner.hasMore())
				list.addLast(new ExtraFieldRanker(fMetadata, scanner) );
		}

		if (dateSpec!=null && dateSpec.length()>0) {
			scanner = new Scanner("DateRankers", dateSpec);
			while (scanner.hasMore())
				list.addLast(new DateFieldRanker(fMetadata, scanner) );
		}

		fRankers = new Ranker[ list.size() ];
		ListIterator i = list.listIterator();
		fNRankers = 0;
		while (i.hasNext()) {
			Ranker r = (Ranker)i.next();
			if (r==null) 
				continue;
			fRankers[fNRankers++] = r;
		}

		fOldStyle = oldStyle;

		// Example: an expression weight of 1 with rankers weighted 2 and 1 gives a total of 4, so
		// the expression gets 0.25 and the rankers later become 0.5 and 0.25.
		int totalWeight = exprWeight;
		for (int i2=0; i2 < fNRankers; i2++)
			totalWeight += fRankers[i2].getWeight();

		if (totalWeight==0)
			fExpressionWeight = 0;
		else
			fExpressionWeight = (float)exprWeight / totalWeight;

		// This must run after the total is known, and it passes the raw expression weight because
		// the pre-Jan07 bump weight uses each ranker's weight before it is divided.
		for (int i2=0; i2 < fNRankers; i2++)
			fRankers[i2].adjustWeight(totalWeight, exprWeight);
	}

	/**
	 * Without rankers or a ranking expression, the caller gets the expression iterator's own,
	 * unweighted scores.
	 */
	public ObjectIterator getIterator(ObjectIterator exprIter, IFilter expr, ISearchable metadata) {
		if ( fNRankers == 0 || expr == null) 
			return exprIter;
		return new ObjIterator(exprIter, expr, fExpressionWeight, fRankers, metadata, fOldStyle);
	}

	/**
	 * Wraps the expression iterator and adds weighted ranker scores to each document it visits,
	 * using cached ranker positions.
	 */
	private static class ObjIterator extends ObjectIterator.UnaryBase {

		private float fExpressionWeight;
		private ObjectIterator fExpressionIterator;
		private ObjectIterator fExtraRankers[];
		private int fExtraRankerIDs[];
		private float[] fWeights;
		private float[] fBumpScoreWeights;
		private int fNIterators;
		private boolean fOldStyle;

		public ObjIterator(	ObjectIterator filterAndRankExprIterator,
							IFilter rankingExpr,
							float exprWeight,
							Ranker[] rankers,
							ISearchable metadata,
							boolean oldStyleRanking) {

			fOldStyle = oldStyleRanking;

			fExpressionWeight = exprWeight;

			fExpressionIterator = filterAndRankExprIterator;
			fExtraRankers = new ObjectIterator[ rankers.length ];
			fExtraRankerIDs = new int[ fExtraRankers.length ];
			fWeights = new float[ rankers.length ];
			// The bump weights are only allocated in pre-Jan07 mode, and getCurrentScore only
			// reads them under the same flag.
			if( Query.sPreJan07Rank) {
				fBumpScoreWeights = new float[rankers.length];
			}
			else{
				fBumpScoreWeights = null;
			}
			fNIterators = rankers.length;

			// These leaf terms are what ExtraFieldRanker matches against its field; other rankers
			// ignore them.
			LinkedList leaves = (LinkedList)rankingExpr.getTerms(new LinkedList());
			ObjectIterator iter;

			for (int i=0; i<fExtraRankers.length; i++) {
				if( rankers[i]==null )
					continue;

				fWeights[i] = rankers[i].getWeight();
				if( Query.sPreJan07Rank) {
					fBumpScoreWeights[i] = rankers[i].getBumpScoreWeight();
				}
				iter = rankers[i].getIterator(leaves, metadata);
				// A ranker with no usable iterator keeps a null slot and is treated as having no
				// entry for any document.
				if( iter==null || iter instanceof EmptyIterator )
					continue;
				fExtraRankers[i] = iter;
				// Caching each ranker's current ID lets scoring skip the skipToID call when the
				// ranker is already at or past the document.
				fExtraRankerIDs[i] = fExtraRankers[i].getCurrentID();
			}

		}

		/**
		 * Matching and navigation come only from the expression iterator, so rankers change scores
		 * but never add or drop documents.
		 */
		public boolean hasCurrent() {
			return fExpressionIterator.hasCurrent();
		}

		public void reset() {
			fExpressionIterator.reset();
			for (int i=0; i<fNIterators; i++) {
				if( fExtraRankers[i]!=null ) {
					fExtraRankers[i].reset();
					fExtraRankerIDs[i] = fExtraRankers[i].getCurrentID();
				}
			}
		}

		public void done() {
			fExpressionIterator.done();
			for (int i=0; i<fNIterators; i++) {
				if( fExtraRankers[i]!=null )
					fExtraRankers[i].done();
			}
		}

		public boolean next() {
			return fExpressionIterator.next();
		}
		public boolean skipToID(int ID) {
			return fExpressionIterator.skipToID(ID);
		}

		public int getCurrentID() {
			return fExpressionIterator.getCurrentID();
		}
		/**
		* <p>PRE JAN 07 RANKING:</p>
		*
		* <p>Computes the 'bumped' score given the original score and
		* the 'bump score'.
		*</p>
		* @param toBeBumped The original score to be bumped.
		* @param toInfluenceBump The 'bump score' which does the 'bumping'.
		* @param weight The weight of the Field Ranker which 'owns' this bump score.*/
		protected float bumpScore( float toBeBumped, float toInfluenceBump, float weight){
			// In new style, example values 0.5 bumped by 0.4 with weight 0.5 give 0.5 +
			// 0.5*0.4*0.5 = 0.6; inputs in [0,1] keep the result at most 1.
			if( fOldStyle){
				return toInfluenceBump;
			}
			else{
				return toBeBumped + weight*toInfluenceBump*(1-toBeBumped);
			}
		}

		public float getCurrentScore() {
			// Ranker iterators only move forward, so documents must be scored in ascending ID
			// order for ranker matches to be found.
			int id = fExpressionIterator.getCurrentID();

			float expScore = fExpressionIterator.getCurrentScore();
			float score = expScore * fExpressionWeight;

			for (int i=0; i<fNIterators; i++) {
				// Zero-weight rankers add nothing in either mode.
				if( fWeights[i]==0 )
					continue;

				ObjectIterator iter = fExtraRankers[i];
				// The ranker is absent or already beyond this document. In pre-Jan07 mode its
				// share is filled with the expression score; otherwise it adds nothing.
				if( iter==null || fExtraRankerIDs[i]>id  ) {
					if( Query.sPreJan07Rank) {
						score += expScore*fWeights[i];
					}
					continue;
				}
			
				if( fExtraRankerIDs[i]!=id) {
					// Integer.MAX_VALUE marks an exhausted ranker, so every later document takes
					// the branch above.
					fExtraRankerIDs[i] = iter.skipToID(id)?iter.getCurrentID():Integer.MAX_VALUE;
				}

				if( fExtraRankerIDs[i] != id ) {
					if( Query.sPreJan07Rank) {
						score += expScore*fWeights[i];
					}
					continue;
				}

				if( Query.sPreJan07Rank) {
					score += bumpScore(expScore, iter.getCurrentScore(), fBumpScoreWeights[i]) * fWeights[i];
				}
				else{
					// Example: an expression weight of 0.25 with score 0.8 and a ranker weight of
					// 0.75 with score 0.4 give 0.2 + 0.3 = 0.5.
					score += iter.getCurrentScore()*fWeights[i];
				}
			}

			return score;
		}

		/**
		 * Appends a representation of this iterator to sb.
		 */
		public void dumpTree(StringBuffer sb) {
			sb.append("(");
			// Only the expression iterator is written out; ranker iterators do not appear in the
			// dump.
			super.dumpTree(sb);
			sb.append(", ");
			fExpressionIterator.dumpTree(sb);
			sb.append(")");
		}

	} // end of inner class

	/**
	 * Base ranker: it parses a field name and an integer weight, checks the field's metadata type
	 * through isValidClass, and by default scores documents through an OTMeta term on that field.
	 */
	protected abstract static class Ranker {
		protected String fName;
		protected float fWeight;
		/**
		* <p>PRE JAN 07 RANKING:</p>
		*
		* <p>This field is computed in adjustWeight(float, float)
		* and used when bumping the expression score.</p>
		*/
		protected float fWeightForBumpScore;

		public float getWeight() {
			return fWeight;
		}

		/**
		* <p>PRE JAN 07 RANKING:</p>
		*
		* <p>This method returns fWeightForBumpScore which is calculated in
		* adjustWeight(float, float)</p>
		*
		*@return fWeightForBumpScore.
		*/
		public float getBumpScoreWeight(){
			return fWeightForBumpScore;
		}

		/**
		* <p>Scale and normalize the weight.</p>
		*
		* <p>PRE JAN 07 RANKING:</p>
		*
		* <p>When scaling and normalizing the weight, it is then used to
		* determine fWeightForBumpScore.
		*
		*@param scale The value to scale by and preserve.
		*@param exprWeight The value to be preserved.
		*/
		public void adjustWeight(float scale, float exprWeight) {
			if( Query.sPreJan07Rank) {
				//Share of this ranker's weight relative to the
				//expression weight, used for the bump score.
				float denominator = fWeight + exprWeight;
				if( denominator == 0 ) {
					fWeightForBumpScore = 0;
				} else {
					fWeightForBumpScore = fWeight/denominator;
				}
			}

			// A zero total gives a zero weight instead of dividing by zero.
			if (scale==0)
				fWeight = 0;
			else
				fWeight /= scale;
		}

		Ranker() {}
		Ranker(IMetadata meta, Scanner scanner) {
			parse(scanner);
			// A field missing from the metadata reaches isValidClass as null, and the subclasses
			// shown accept null.
			if (!isValidClass( meta.getField(fName) ) )
				throw new SearchRuntimeException("Advanced Field Ranker misconfigured - innappropriate type.", 1 );
		}
		Ranker(IMetadata meta, String spec, String name) {
			if( spec==null )
				return;

			Scanner scanner = new Scanner(name, spec);
			parse(scanner);
			if (!isValidClass( meta.getField(fName) ) )
				throw new SearchRuntimeException("Advanced Field Ranker misconfigured - innappropriate type.", 1 );
		}

		protected boolean isValidClass(Field f) {
			return true;
		}

		protected void parse(Scanner scanner) {
			// Expects entries of the form "name", digits; with the ';' consumed, leaving the
			// scanner at the next entry.
			fName = scanner.getQuotedString(',');
			fWeight = scanner.getInt(';');
		}

		protected ObjectIterator getIterator(LinkedList leaves, ISearchable metadata) {
			return metadata.getIterator(getTerm());
		}

		protected Term getTerm() {
			Term t = new Term( new String[]{"OTMeta", fName},
				null, null, new String[0], true, true);
			return t;
		}
	}

	private static class ObjectRanker extends Ranker {
		ObjectRanker(IMetadata meta, String spec) {
			super(meta, spec, "ObjectRanker");
		}
		protected boolean isValidClass(Field f) {
			// Accepts only a global-rank field, or a name with no field in the metadata.
			return f==null || (f instanceof GlobalRankField);
		}
	}

	private static class ExtraFieldRanker extends Ranker {
		/**
		 * Field initializers run after the super constructor returns, so fName has already been
		 * parsed here.
		 */
		String[] fFieldSpec = { "OTMeta", fName };
		boolean fIsDefaultField;

		ExtraFieldRanker(IMetadata meta, Scanner scanner) {
			super(meta, scanner);
			fIsDefaultField = meta.getDefaultFields().contains(fName);
		}

		/**
		 * Re-issues each positive, non-empty, scoreable leaf phrase against this field when the
		 * term names this field last, or names no field while this field is a default field and
		 * fCM is 2 or 0. No match gives null, one gives its iterator, and several are combined.
		 */
		protected ObjectIterator getIterator(LinkedList leaves, ISearchable metadata) {
			int maxID = metadata.getMaxInternalObjectID();

			LinkedList iters = new LinkedList();
			ListIterator i = leaves.listIterator();
			while( i.hasNext() ) {
				Term t = (Term)i.next();
				if( t.isNegative() || t.fPhrase==null || t.fPhrase.length==0 )
					continue;

				boolean bUseTerm = false;
				if( !t.fIsScoreable )
					continue;
				if( t.fFields != null) {
					if ( t.fFields[t.fFields.length - 1].equals(fName) )
						bUseTerm = true;
				}
				else if( fIsDefaultField && (t.fCM == 2 || t.fCM == 0) )
					bUseTerm = true;

				if( !bUseTerm )
					continue;

				Term newTerm = new Term(fFieldSpec, t.fComparator, t.fModifier, t.fPhrase, t.fScoreUsingCWI, true);
				ObjectIterator iter = metadata.getIterator(newTerm);
				// Empty and AllType iterators are dropped, so they never take part in this
				// ranker's scores.
				if( iter!=null && !(iter instanceof EmptyIterator) && !(iter instanceof ObjectIterator.AllType) ) {
					iters.add(iter);
				}
			}

			if( iters.size() == 0 )
				return null;
			if( iters.size() == 1 )
				return (ObjectIterator)iters.get(0);
			return new NaryOrScoreIterator( iters, maxID);
		}

		/**
		 * ORs several phrase iterators over this field; fPos is the document position kept by
		 * ScoreIterator, and each child's current ID is cached in fIterIDs.
		 */
		private static class NaryOrScoreIterator extends ScoreIterator
		{
			ObjectIterator[] fIters;
			int[] fIterIDs;

			NaryOrScoreIterator( LinkedList iters, int maxID ) {
				super( maxID );
				fIters = new ObjectIterator[ iters.size() ];
				fIterIDs = new int[ fIters.length ];
				ListIterator i = iters.listIterator();
				int j=0;
				while( i.hasNext() ) {
					fIters[j] = (ObjectIterator)i.next();
					fIterIDs[j] = fIters[j].getCurrentID();
					j++;
				}
			}

			public void reset() {
				super.reset();
				for (int i=0; i<fIters.length; i++) {
					fIters[i].reset();
					fIterIDs[i] = fIters[i].getCurrentID();
				}
			}

			/**
			* <h2>For Version Pre-January 2007</h2>
			*
			* <p>Calculates the score over the child ObjectIterator's as
			* one minus the product of (1 - child score).</p>
			*
			* <h2>For Version Post-January 2007 (if set correctly)</h2>
			*
			* <p>The sum of the scores from the child items is
			* divided by the number of children.</p>
			*
			*/
			public float getCurrentScore() {
				float score = 1;
				float scoreSum = 0;
				for(int i=0; i<fIters.length; i++) {
					// Children already past this document are skipped without moving them.
					if( fIterIDs[i]>fPos )
						continue;
					if( fIterIDs[i]!=fPos )
						fIterIDs[i] = fIters[i].skipToID(fPos)?fIters[i].getCurrentID():Integer.MAX_VALUE;
					if( fIterIDs[i]==fPos ) {
						float s = fIters[i].getCurrentScore();
						if( Query.sPreJan07Rank ){
							// Pre-Jan07 example: child scores 0.5 and 0.5 give 1 - 0.25 = 0.75.
							score *= (1-s);
						}
						else{
							//normal calculation.
							scoreSum+=s;
						}
					}
				}

				if( Query.sPreJan07Rank ){
					//pre Jan 07 - get the complement of the product.
					return 1-score;
				}
				else{
					//Post Jan 07 Ranking. Divide by the number of children in the sum.
					float s;
					if( fIters.length>1 ){
						// The divisor counts all children, including those not at this document:
						// 0.6 plus one absent child gives 0.3.
						s = scoreSum/fIters.length;
					}
					else{
						s = scoreSum;
					}
					return s;
				}
			}
		}
	}

	/**
	 * Parses its own entry of the form "name", decay, weight; and the decay sets the DateScorer
	 * used for scoring.
	 */
	private static class DateFieldRanker extends Ranker {
		int fDecay;

		DateFieldRanker(IMetadata meta, Scanner scanner) {
			// Uses the no-argument base constructor, so the base parse is bypassed in favour of
			// these three reads.
			fName = scanner.getQuotedString(',');				
			fDecay = scanner.getInt(',');
			fWeight = scanner.getInt(';');
			if (!isValidClass( meta.getField(fName) ) )
				throw new SearchRuntimeException("Advanced Field Ranker misconfigured - innappropriate type.", 1 );
		}
		protected boolean isValidClass(Field f) {
			return f==null || f instanceof DateTimeField.DateField;
		}

		protected Term getTerm() {
			return new Term( new String[]{"OTMeta", fName}, null, null, new String[0],
				new DateTimeField.DateScorer(fDecay) );
		}
	}

	private static class EnumFieldRanker extends Ranker {
		Map fTypes;

		/**
		 * Entries look like "field", 5: "typeA", 3: "typeB", 1; where ':' separates type pairs and
		 * ';' ends the entry.
		 */
		EnumFieldRanker(IMetadata meta, Scanner scanner) {
			super(meta, scanner);
		}
		protected boolean isValidClass(Field f) {
			return f==null || f instanceof EnumField;
		}

		protected void parse(Scanner scanner) {
			fName = scanner.getQuotedString(',');
			if ( !scanner.hasMore() )
				throw new SearchRuntimeException( "Invalid TypeRank field spec" );
			fWeight = scanner.getInt(':');
			fTypes = new HashMap();

			float totalWeight=0.0f;
			float maxWeight=0.0f;

			// The loop stops when a type weight ends at ';' (the alternate terminator) or at the
			// end of the text.
			while ( !scanner.alternateTerminatorFound() ) {
				String name =scanner.getQuotedString(',');
				int weight = scanner.getInt(':', ';');
				totalWeight+=weight;
				if( weight>maxWeight )
					maxWeight=weight;
				fTypes.put(name, new Float(weight));
			}

			// All-zero or missing type weights are rejected, which also keeps the divisions below
			// from using zero.
			if( totalWeight==0.0f || maxWeight==0.0f )
				throw new SearchRuntimeException("Invalid TypeRank field spec");

			Iterator i = fTypes.keySet().iterator();
			while( i.hasNext() ) {
				String name = (String)i.next();
				float weight = ((Float)fTypes.get(name)).floatValue();
				if( Query.sPreJan07Rank ){
					//Normalize each type weight by the total.
					fTypes.put(name, new Float( weight/totalWeight ) );
				}
				else{
					//Post Jan 07 Code.  Scale relative to the highest
					//type weight.
					float typeWeight = (Term.sDefaultIDF*weight)/maxWeight;
					//if it is very low and isn't zero put it at the smallest possible value.
					if(typeWeight < 0.01001F && weight != 0.0F){
						typeWeight = 0.01001F;
					}
					fTypes.put(name,new Float(typeWeight));
				}
			}
		}

		protected Term getTerm() {
			return new Term( new String[]{"OTMeta", fName}, null, null, new String[0], fTypes);
		}
	}
	/**
	 * Left-to-right cursor over a spec string. fAlternateTerminatorFound reports whether the last
	 * read stopped at the alternate terminator, and every read clears it first.
	 */
	private static class Scanner {
		String fName;
		String fText;
		int fPos;
		int fEnd;
		boolean fAlternateTerminatorFound;

		Scanner(String name, String text) {
			fName = name;
			fText = text;
			fPos = 0;
			fEnd = text.length();
			fAlternateTerminatorFound = false;
		}

		boolean hasMore() {
			return fPos < fEnd;
		}

		boolean alternateTerminatorFound() {
			// Also true at the end of the text, so an enum entry without a final ';' still ends
			// the type loop.
			return fAlternateTerminatorFound | !hasMore();
		}	  

		String getQuotedString(char terminator) {
			return getQuotedString(terminator, terminator);
		}	  

		/**
		 * Skips whitespace, requires an opening quote, reads up to the closing quote, and then
		 * skips whitespace up to the terminator, which it consumes. Any other character, or
		 * reaching the end before a terminator, throws.
		 */
		String getQuotedString(char terminator, char alternateTerminator) {
			fAlternateTerminatorFound = false;
			while (fPos < fEnd) {
				char c = fText.charAt(fPos);
				if (Character.isWhitespace(c))
					fPos++;
				else if (c=='"')
					break;
				else
					throw new SearchRuntimeException("Incorrect advanced ranking spec.  Expected Quoted String. " + fText, 1);
			}

			if (fPos >= fEnd)
				throw new SearchRuntimeException("Incorrect advanced ranking spec.  Expected Quoted String. " + fText, 1);
			fPos++;
			String ret = getString('"');

			while (fPos < fEnd) {
				char c = fText.charAt(fPos);
				if (c!=terminator) {
					if (c==alternateTerminator) {
						fPos++;
						fAlternateTerminatorFound = true;
						return ret;
					} else if (Character.isWhitespace(c))
						fPos++;
					else					
						break;
				}
				else {
					fPos++;
					return ret;
				}
			}

			throw new SearchRuntimeException("Incorrect advanced ranking spec.  Expected Quoted String. " + fText, 1);
		}	  

		String getString(char terminator) {
			fAlternateTerminatorFound = false;
			int start = fPos;                           
			while (fPos < fEnd)
				if (fText.charAt(fPos)==terminator)	            
					break;
				else
					fPos++;	            
			// The post-increment steps over the terminator, or one past the end when the
			// terminator is missing, which makes hasMore false.
			return fText.substring(start, fPos++);
		}	  

		String getString(char terminator, char alternateTerminator) {
			fAlternateTerminatorFound = false;
			int start = fPos;                           
			while (fPos < fEnd)
				if (fText.charAt(fPos)==terminator)	            
					break;
				else if (fText.charAt(fPos)==alternateTerminator) {
					fAlternateTerminatorFound = true;
					break;
				}
				else
					fPos++;
			return fText.substring(start, fPos++);
		}	  

		int getInt(char terminator) {
			return getInt(terminator, terminator);
		}

		/**
		 * Accumulates decimal digits and ignores whitespace, so " 1 2" gives 12. Any other
		 * character, including '-', throws. An empty field gives 0, and the terminator is consumed
		 * if present.
		 */
		int getInt(char terminator, char alternateTerminator) {
			fAlternateTerminatorFound = false;
			int result = 0;
			while (fPos < fEnd) {
				char c = fText.charAt(fPos);
				if (c==terminator)
					break;
				else if (c==alternateTerminator) {
					fAlternateTerminatorFound = true;
					break;
				}
				else if (Character.isWhitespace(c))
					;
				else if (Character.isDigit(c))
					result = 10 * result + (c-'0');
				else
					throw new SearchRuntimeException("Invalid "+ fName + " field spec");                
				fPos++;
			}
			if (fPos < fEnd)
				fPos++;
			return result;
		}	  
	}  
}
