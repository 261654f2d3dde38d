/*
 * Scores every ID from 0 through end from a byte stored per ID at the cursor position.
 */
package com.weldero.search.iterators;

import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.ByteVector;

public class StoredScoreIterator extends ScoreIterator
{
	protected ByteVector fScores;
	
	public StoredScoreIterator(ByteVector scores, int end)
	{
		super(end);
		fScores = scores;
	}
	
	@Override
	public float getCurrentScore()
	{
		float v = fScores.get(fPos);
		if (v == -1)
			return 0;
		// A stored 50 gives 0.5 on the unweighted path and otherwise gives 50 hundredths of
		// Term.sDefaultIDF.
		if (Query.sPreJan07Rank)
			return  v / 100.0f; 
		else
			return Term.sDefaultIDF / 100.0f * v;
	}

}
