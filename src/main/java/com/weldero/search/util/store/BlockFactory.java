/*
 * Builds some object from a value's bytes, supplied as a BlockIterator.
 */
package com.weldero.search.util.store;

public interface BlockFactory
{
    public Object create(BlockIterator block);
}
