package com.weldero.util;

/**
 *************************************************************************
 *************************************************************************
 Interface to iterating over some set of strings. Do not modify the set
 during iteration.
 *************************************************************************
 *************************************************************************
 **/
public interface StringIterator
{
	/**
	 * Call hasNext before each next, in the manner of java.util.Iterator.
	 */
	public boolean hasNext();
	public String next();
}
