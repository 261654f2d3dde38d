package com.weldero.util;

/**
 * A simple class to implement {@link CharSequence} around existing data.
 *
 * Internally: this possesses a reference to a buffer of data, which
 * becomes the data held by this.  We can be made to find a new reference
 * to point to instead, so we don't need to collect things.
 **/
public class SimpleCharSequence implements CharSequence {
		
	/** The index in the buffer where we start */
	private int fStart;
	
	/** The length of the portion of the buffer we cover */
	private int fLength;
	
	/** The buffer which holds the data we cover */
	private char[] fBuffer;
	
	/** An empty buffer used as default filler */
	private static char[] sEmptyBuffer = new char[0];

    /**
     * Create a simple char sequence that covers no data
     */
    public SimpleCharSequence() {
        // Covers the shared empty array until reset points it at real data.
        reset(sEmptyBuffer, 0, 0);
    }
    
	/**
	 * Create a simple char sequence 
	 * @param buffer the backing char array
	 */
	public SimpleCharSequence(char[] buffer) {
		// The array is shared, not copied, so later changes to it show through this sequence.
		reset(buffer, 0, buffer.length);
	}

	/**
	 * Create a new SimpleCharSequence
	 * @param buffer the backing char array
	 * @param start the index in the backing array where we start 
	 * @param length the length of this object
	 */
	public SimpleCharSequence(char[] buffer, int start, int length) {
		reset(buffer, start, length);
	}

	/**
	 * Reset the contents of this object
     * @param buffer the backing char array
	 * @param start the index in the backing array where we start 
	 * @param length the length of this object
	 */
	public void reset(char[] buffer, int start, int length) {
		// Start and length are not checked here. A bad range only surfaces later, from charAt or
		// as an IndexOutOfBoundsException from toString.
		fBuffer = buffer;
		fStart = start;
		fLength = length;
	}

	/**
	 * Get the length of this sequence
	 */
	public int length() {
		return fLength;
	}
	
	/**
	 * Get a character at an index from the start of us
	 * 
	 * @param index the index in us of the character to get - this
	 *        will be offset by our starting point before the get
	 *        is done
	 */
	public char charAt(int index) {
		// The index is relative to fStart; only the array's own bounds are enforced.
		return fBuffer[fStart + index];
	}
	
	/**
	 * Return a new CharSequence covering start to end; note that if the area
	 * covered by us is the entire area covered by this, <b>that</b> will
	 * be returned; otherwise a new SimpleCharSequence is created.
	 */
	public CharSequence subSequence(int start, int end) {
		if (start < 0) throw new StringIndexOutOfBoundsException(start);
		if (end > fLength) throw new StringIndexOutOfBoundsException(end);
		if (start > end) throw new StringIndexOutOfBoundsException(end - start);
		// A full-range request returns this object itself, so a later reset changes what the
		// caller holds. Over "hello world" with start 6 and length 5, subSequence(1,3) covers
		// buffer 7 for 2 chars, giving "or".
		return (start == 0 && end == fLength) ? this :
		  new SimpleCharSequence(fBuffer, fStart + start, end - start);
	}
	
    /**
     * Return a String that covers the portion of the buffer we cover
     */
    public String toString() {
        // The String is a copy, unaffected by a later reset or by changes to the buffer.
        return new String(fBuffer, fStart, fLength);
    }

    /**
     * Does this CharSequence start with given prefix
     * @param prefix the prefix to check
     * @return true if this starts with the prefix
     */
    public boolean startsWith(String prefix, int start) {
        int toffset = fStart + start;
        int ooffset = 0;
        int count = prefix.length();
        // With fLength 5 and a 3-char prefix, start may be 0 to 2. A negative start, including the
        // one endsWith passes for an overlong suffix, gives false.
        if (start < 0 || start > fLength - count) {
            return false;
        }
        while(--count>=0) {
            if (fBuffer[toffset++] != prefix.charAt(ooffset++)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Does this CharSequence start with given prefix
     * @param prefix the prefix to check
     * @return true if this starts with the prefix
     */
    public boolean startsWith(String prefix) {
        return startsWith(prefix, 0);
    }

    /**
     * Does this CharSequence end with given suffix
     * @param suffix the suffix to check
     * @return true if this ends with the suffix
     */
    public boolean endsWith(String suffix) {
        // With fLength 5, the suffix "ld" is checked from start 3.
        return startsWith(suffix, fLength - suffix.length());
    }
}
