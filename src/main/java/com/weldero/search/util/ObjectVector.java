package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.util.Iterator;

/**
 * Heterogenous Vector.
 */
public class ObjectVector {
	public Object[] array = null;

	public int endOfArray = 0;

	/**
	 * Construct ObjectVector.
	 */
	public ObjectVector() {
		this(0);
	}

	/**
	 * Construct ObjectVector.
	 * 
	 * @param initalSize
	 *            initial size of ObjectVector
	 */
	public ObjectVector(int initalSize) {
		// A zero or negative size falls back to 16 slots.
		array = new Object[initalSize > 0 ? initalSize : 16];
	}

	/**
	 * Create an empty ObjectVector with the same capacity. The elements are
	 * not copied.
	 */
	public Object clone() {
		return new ObjectVector(array.length);
	}

	/**
	 * Convert object vector to string.
	 * 
	 * @return object vector as string
	 */
	public String toString() {
		if (isEmpty())
			return "[]";
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < endOfArray;) {
			sb.append(array[i++]);
			if (i >= endOfArray)
				break;
			sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Grow size of ObjectVector.
	 * 
	 * @param newMaxLength
	 *            new size
	 */
	private void grow(int newMaxLength) {
		// Grows at least to double. From length 16, setting index 16 gives 32 slots, while setting
		// index 40 gives 41.
		int newLength = Math.max(newMaxLength, array.length * 2);
		Object[] newArray = new Object[newLength];
		System.arraycopy(array, 0, newArray, 0, endOfArray);
		array = newArray;
	}

	/**
	 * @return Size of the object vector
	 */
	public int size() {
		return endOfArray;
	}

	/**
	 * @return True if empty, false otherwise.
	 */
	public boolean isEmpty() {
		return endOfArray == 0;
	}

	/**
	 * Add an object to the end of then object vector.
	 */
	public void add(Object item) {
		push(item);
	}

	/**
	 * Set an object at an index in the object vector.
	 * 
	 * @param index
	 *            index at which to set object
	 * @param item
	 *            object to set at index
	 * @return true if the object was set, false otherwise
	 */
	public boolean set(int index, Object item) {
		if (index >= 0) {
			// A null past capacity is accepted without growing and leaves size() unchanged. get
			// past the end returns null anyway.
			if (index >= array.length) {
				if (item == null)
					return true;
				grow(index + 1);
			}
			array[index] = item;
			// Setting below the end never shrinks the vector. Setting past the end leaves null
			// gaps that count toward size().
			if (index >= endOfArray)
				endOfArray = index + 1;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add an array of objects to the end of the object vector.
	 * 
	 * @param array
	 *            of objects to be added to the object vector.
	 */
	public void push(Object[] array) {
		push(array, 0, array.length);
	}

	/**
	 * Push the first objects in the array unto the object vector.
	 * 
	 * @param array
	 *            of objects to be added to the object vector.
	 * @param length
	 *            the number of objects from the array to add to the object
	 *            vector.
	 */
	public void push(Object[] array, int length) {
		push(array, 0, length);
	}

	/**
	 * Push the objects in the array, from offset to length, unto the object
	 * vector.
	 * 
	 * @param array
	 *            of objects to be added to the object vector.
	 * @param offset
	 *            starting location to add objects to the object vector.
	 * @param length
	 *            number of objects to be added to the object vector.
	 */
	public void push(Object[] array, int offset, int length) {
		// offset + length must lie within the array. Each element goes through push, which may
		// grow the vector.
		for (int i = offset, end = offset + length; i < end; ++i)
			push(array[i]);
	}

	/**
	 * Push one object on the end of the ObjectVector (stack).
	 * 
	 * @param item
	 *            object of push unto ObjectVector (stack).
	 */
	public void push(Object item) {
		if (endOfArray >= array.length)
			grow(endOfArray + 1);
		set(endOfArray, item);
	}

	/**
	 * @return object at the end of the ObjectVector, or null if the ObjectVector
	 *         is empty.
	 */
	public Object peek() {
		if (endOfArray > 0)
			return array[endOfArray - 1];
		return null;
	}

	/**
	 * @return object at the end of the ObjectVector, which is also removed from
	 *         the ObjectVector, or null if the ObjectVector is empty.
	 */
	public Object pop() {
		if (endOfArray > 0) {
			return array[--endOfArray];
		} else {
			return null;
		}
	}

	/**
	 * Clear (reset) internal state of ObjectVector. This deallocates and
	 * assigned memmory and then reallocates a base line amount of memmory.
	 */
	public void clear() {
		// Drops the old array, so capacity returns to 16 whatever it was before.
		array = new Object[16];
		endOfArray = 0;
	}

	/**
	 * @return object at the specified index, or null if the index is not below
	 *         size(). A negative index throws ArrayIndexOutOfBoundsException.
	 */
	public Object get(int index) {
		if (index >= endOfArray)
			return null;
		if (index >= 0)
			return array[index];
		throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Return the space used by ObjectVector.
	 * 
	 * @return estimated number of bytes used
	 */
	public long getSpace() {
		// Estimates 4 bytes per slot plus 4. For example, 16 slots give 68.
		return array.length * 4 + 4;
	}

	/**
	 * Local implementation of an iterator to allow access to the elements of the
	 * ObjectVector.
	 * 
	 */
	public class OVIterator implements Iterator {
		int next = 0;

		public boolean hasNext() {
			// Reads endOfArray on every call, so pushes or pops made during iteration change what
			// is visited.
			return next < endOfArray;
		}

		public Object next() {
			// get returns null, rather than throwing, for an index at or past the end.
			return get(next++);
		}

		public void remove() {
			throw new SearchRuntimeException("Unsupported");
		}
	}

	/**
	 * @return an iterator to access the elements in the object vector
	 */
	public Iterator iterator() {
		return new OVIterator();
	}
}
