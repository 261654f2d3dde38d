package com.weldero.search.iterators;

/**
 * The <code>IDSpaceSearcher</code> interface is implemented by classes
 * able to return iterators over their ID space.
 */
public interface IDSpaceSearcher
{
    /* Returns the maximum internal object ID present in the data set.
     */
    public int getMaxInternalObjectID();

    /* Returns an iterator over the ID space.
     * @param computeScore - If set, then computes score, otherwise not
     */
    public ObjectIterator getAllIterator(boolean computeScore);

    /**
     * Counterpart of getAllIterator taking a source iterator; computeScore has the same meaning.
     */
    public ObjectIterator getInverseIterator(
         ObjectIterator source, boolean computeScore);
}
