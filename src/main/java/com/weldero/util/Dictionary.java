package com.weldero.util;

import com.weldero.search.tools.profile.Profileable;

/**
 * An interface for all dictionaries.
 */
public interface Dictionary extends Profileable {

    // public: methods


    public void clear();

    public void reset(Dictionary dictionary);

    public void reset(byte[][] strings, int[] ids);

    public void reset(byte[][] strings, int[] ids, int[] counts);

    /**
     * Adds the specified string to the dictionary.
     *
     * @param string The string to add to the dictionary.
     *
     * @return The new identifier of the object.
     */
    public int add(String string);

    /**
     * Adds an encoded string in the specified buffer to the dictionary.
     *
     * @param buffer The buffer containing the encoded string.
     * @param offset The offset into the buffer of the encoded string.
     * @param length The length of the encoded string in the buffer.
     *
     * @return The new identifier of the object.
     */
    public int add(byte[] buffer, int offset, int length);

    /**
     * Adds a dictionary's elements to this dictionary.
     */
    public int[] add(Dictionary dictionary);

    /**
     * Returns the identifier of the specified string.
     *
     * @param string the string to lookup.
     */
    public int getID(String string);

    /**
     * Returns the identifier of the specified UTF-8 string.
     *
     * @param buffer the buffer containing the UTF-8 string.
     * @param offset the offset of the UTF-8 string in the buffer.
     * @param length the length of the UTF-8 string in the buffer.
     */
    public int getID(byte[] buffer, int offset, int length);

    /** Returns true if the specified string is in the dictionary. */
    public boolean contains(String string);

    /** Returns true if the specified UTF-8 string is in the dictionary. */
    public boolean contains(byte[] buffer, int offset, int length);

    /** Retrieves the count for the specified string. */
    public int getCount(String string);

    /** Retrieves the count for the specified UTF-8 string. */
    public int getCount(byte[] buffer, int offset, int length);

    /** Retrieves the count for the specified ID. */
    public int getCount(int id);

    /**
     * Get the element with the specified ID.
     *
     * @param id The element identifier.
     * @return The element as a String.
     */
    public String get(int id);

    /**
     * Get the element with the specified ID.
     *
     * @param ID The element identifier.
     * @param buffer A byte buffer to fill with element information.
     */
    public int fillBufferWithContent(int ID, byte[] buffer, boolean truncate);


    /**
     * Get the element with the specified ID.
     *
     * @param ID The element identifier.
     * @param buffer A char buffer to fill with element information.
     */

    public int fillBufferWithContent(int ID, char[] buffer, boolean truncate);

    /**
     * Get the element with the specified ID.
     *
     * @param id The element identifier.
     */
    public byte[] getUTF8(int id);

    /**
     * The index range of the dictionary (i.e. the largest element
     * identifier + 1.
     */
    public int indexRange();

    /**
     * The size of the dictionary (i.e. the number of elements in the
     * dictionary).
     */
    public int size();

    /** Returns the maximum length of a UTF-8 string in the dictionary. */
    public int getMaximumUTF8Length();

    /** Returns an iterator over the UTF-8 strings in the dictionary. */
    public UTF8Iterator getUTF8Iterator();

    public long getSpace();


    // public: interfaces

    public interface UTF8Iterator
        extends ElementIterator {

        public byte[] getBuffer();

        public int getStart();

        public int getLength();

    }

    public interface ElementIterator {

        /**
         * Advances the iterator to the next element. The {@link
         * #getID} and {@link #getCount} methods represent the
         * identifier and frequency count, respectively, of the next
         * element upon successful return from this method.
         *
         * @return True if there is a next element accessible using
         *         this iterator.
         */
        public boolean next();

        /**
         * The last read element frequency count.
         */
        public int getCount();

        /**
         * The last read element identifier.
         */
        public int getID();

    }

}
