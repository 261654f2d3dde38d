package com.weldero.search.iterators;

import com.weldero.search.otsql.Term;

/**
 * An <code>ObjectIterator</code> represents a dataset
 * as a sorted sequence of integer <i>internal</i> object IDs.
 * In addition, an <code>ObjectIterator</code> also allows the seek to be
 * advanced towards arbitrary IDs through a <code>skipToID</code>
 * operation, as well as providing rank weights for the returned answers.
 *
 * <p>Logical operations like <code>AndObjectIterator</code>
 * take generic <code>ObjectIterator</code>s as input and are
 * <code>ObjectIterator</code>s themselves.
 *
 * <p>An empty data set is represented by <code>EmptyIterator</code>,
 * and iterators returning all object ids or inverting predicates are
 * provided through static methods in the class
 * <code>ObjectIteratorUtils</code>.
 *
 * <p>The following is implemented by <code>ObjectIterator</code>:
 * <ul>
 *   	<li> Iteration (next, hasCurrent, getCurrentID)
 *   	<li> Skipping (skipToID, reset)
 *   	<li> Context-based ranking (getScoreWeight, getFieldScorePreIDF)
 *   	<li> Term-based ranking (getIteratorIDF, getCurrentScore)
 * </ul>
 */
public interface ObjectIterator
{
    /**
     * Score used for an object that matched without being ranked.
     */
    float FoundScore = 0.5f;

    /**
     * Score meaning that no score is available.
     */
    float NoScore = -1f;

    /**
     * Return a <code>boolean</code> value denoting whether the
     * <code>ObjectIterator</code> has a valid current object ID.
     */
    boolean hasCurrent();

    /**
     * Resets the ObjectIterator to a state where the current ID is not
     * defined, prompting another call to either <code>next()</code> or
     * <code>skipToID()</code> to be used.
     */
    void reset();

    /**
     * Advance to the next object ID matching the predicate.
     *
     * @return <code>true</code> if there is a current object ID
     */
    boolean next();

    /**
     * Advance to the next object ID matching the predicate which is
     * &gt;= id.
     *
     * @param id The object ID to skip to
     * @return <code>true</code> if there is a current object ID
     */
    boolean skipToID(int id);

    /**
     * Return the current object ID.
     */
    int getCurrentID();

    /**
     * Return the score of the current object ID.
     */
    float getCurrentScore();

    /**
     * Return the weight of this predicate when combining scores.
     */
    int getScoreWeight();

    /**
     * Return the raw tf score for the current object, before it is
     * multiplied by the idf.
     */
    float getFieldScorePreIDF();

    /**
     * Return the idf that may be applied to this iterator.
     */
    float getIteratorIDF();

    /**
     * Return an int order value for the current object.
     */
    int getCurrentIntOrder();

    /**
     * Return a String order value for the current object, or null.
     */
    String getCurrentTextOrder();

    /**
     * Declare that an ObjectIterator is done providing useful information.
     */
    void done();
    
    
    /**
     * For debugging, dump this iterator tree into a string
     */
    void dumpTree(StringBuffer outputString);

    /**
     * Marker interface for iterators returning all object IDs.
     */
    interface AllType {}

    // Utility Implementations ////////////////////////////////////////////////
    /**
     * Base class for iterators without child iterators.
     */
    public abstract static class
    UnaryBase
	implements ObjectIterator
    {
	/**
	 * Iterators without children print only their class name.
	 */
	public void dumpTree(StringBuffer dst)
	{
	    dst.append(getClass().getName());
	}

	/**
	 * Produces e.g. "Name(extra)" with the class name and the given detail.
	 */
	public void dumpTree(StringBuffer dst, String extra)
	{
	    dst.append(getClass().getName());
	    dst.append("(");
	    dst.append(extra);
	    dst.append(")");
	}

    /**
     * Each leaf weighs 1, so a binary node's default weight counts its weighted leaves.
     */
    public int getScoreWeight() { return 1; }
    /**
     * Without term statistics a leaf falls back to the shared defaults in Term.
     */
    public float getFieldScorePreIDF() {
        return Term.sDefaultFieldScorePreIDF;
    }
    public float getIteratorIDF() {
        return Term.sDefaultIDF;
    }
    /**
     * 0 is neutral when binary iterators add int orders.
     */
    public int getCurrentIntOrder() { return 0; }
    /**
     * Null means no text order, so a binary parent falls through to its other child.
     */
    public String getCurrentTextOrder() { return null; }
    }
}
