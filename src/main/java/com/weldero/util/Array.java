/*
 * Packs long, int and short values into byte arrays little-endian and reads them back, and
 * provides helpers that print byte, char and String arrays. Byte is a view over a slice (bytes,
 * offset, length) of an array that it does not copy. Its static compare methods report the index
 * of the first differing byte, or -1 when the ranges match, and equals, compareTo and the
 * Comparator method build on that result. indexOf runs Knuth-Morris-Pratt using the table built by
 * initNext. Views made by the copy constructor and by trim share the caller's array, so a write
 * through one view shows in the others.
 */
package com.weldero.util;

import java.io.PrintStream;
import java.util.Comparator;

/**
 * Array routines.
 */
public class Array {

    public Array() {
    }

    /**
     * hashCode for byte arrays.
     */
    public static int hashByteArray(byte[] v) {
        // Multiplies the running code by 17 and adds each signed byte, so {1, 2} gives 0*17+1=1,
        // then 1*17+2=19. Overflow wraps silently, and an empty array gives 0. Byte.hashCode uses
        // the same formula, so a view and a plain array with the same contents hash equally.
        int code = 0;
        for (int i=0; i<v.length; ++i) {
            code = code*17+v[i];
        }
        return code;
    }

    /**
     * Write a long
     */
    public static final void writeLong(byte[] b, int offset, long value) {
        // The least significant byte goes first, so writing 0x0102030405060708L at offset 0 leaves
        // 08 07 06 05 04 03 02 01. The caller must leave eight bytes of room from offset, or an
        // ArrayIndexOutOfBoundsException is thrown after some bytes are already written.
        b[offset++] = (byte)value;
        b[offset++] = (byte)(value >> 8);
        b[offset++] = (byte)(value >> 16);
        b[offset++] = (byte)(value >> 24);
        b[offset++] = (byte)(value >> 32);
        b[offset++] = (byte)(value >> 40);
        b[offset++] = (byte)(value >> 48);
        b[offset] = (byte)(value >> 56);
    }

    /**
     * Write an int
     */
    public static final void writeInt(byte[] b, int offset, int value) {
        // Uses the same little-endian order as writeLong over four bytes, so 0x01020304 becomes 04
        // 03 02 01.
        b[offset++] = (byte)(value);
        b[offset++] = (byte)(value >> 8);
        b[offset++] = (byte)(value >> 16);
        b[offset] = (byte)(value >> 24);
    }

    /**
     * Write a short
     */
    public static final void writeShort(byte[] b, int offset, short value) {
        // Writes two bytes, low byte first; readShort reverses this.
        b[offset++] = (byte)(value);
        b[offset] = (byte)(value >> 8);
    }

    /**
     * Read a long
     */
    public static final long readLong(byte[] b, int offset) {
        // Each byte is masked with a long 0xFF. This keeps a negative byte from sign-extending
        // into the higher bits, and it makes shifts of 32 and more act on a 64-bit value rather
        // than wrapping as an int shift would.
        return (b[offset] & 0xFFl ) | (b[offset+1] & 0xFFl) << 8 |
                (b[offset+2] & 0xFFl) << 16 | (b[offset+3] & 0xFFl ) << 24 |
                (b[offset+4] & 0xFFl) << 32 | (b[offset+5] & 0xFFl ) << 40 |
                (b[offset+6] & 0xFFl) << 48 | (b[offset+7] & 0xFFl ) << 56;
    }

    /**
     * Read an int
     */
    public static final int readInt(byte[] b, int offset) {
        // Masking with 0xFF turns a byte such as -1 into 255 before the shift; without it, sign
        // extension would set every upper bit.
        return (b[offset] & 0xFF ) | (b[offset+1] & 0xFF) << 8 |
                (b[offset+2] & 0xFF) << 16 | (b[offset+3] & 0xFF ) << 24;
    }

    /**
     * Read a short
     */
    public static final short readShort(byte[] b, int offset) {
        // The cast back to short restores the sign held in the high byte, so the bytes FF FF read
        // as -1.
        return (short) ((b[offset] & 0xFF ) | (b[offset+1] & 0xFF) << 8);
    }

    /**
     * Byte arrays.
     */
    public static class Byte implements Comparable, Comparator {

        /**
         * This is the default trim set: space, newline, carriage return and tab.
         */
        public static byte[] whitespace = " \n\r\t".getBytes();

        public static boolean[] whitespaceTrimMap =
            CreateTrimMap( whitespace );

        /**
         * Builds a 256-entry lookup table indexed by unsigned byte value, where masking with 0xff
         * puts a negative byte such as -1 at index 255. A value that appears twice in trimValues
         * just sets the same entry again.
         */
        public static boolean[] CreateTrimMap( byte[] trimValues ) {
            final int length = 256;
            boolean[] result = new boolean[ length ];
            for (int i = 0; i < length; i++) {
                result[i] = false;
            }
            for (int i = 0; i < trimValues.length; i++) {
                result[ trimValues[i] & 0xff ] = true;
            }
            return result;
        }

        /**
         * A view covers bytes[offset] through bytes[offset+length-1], and nothing here checks that
         * this range lies inside the array.
         */
        public byte[] bytes;
        public int offset;
        public int length;

        /**
         * Copies only the three fields, so the new view shares the same backing array.
         */
        public Byte(Byte x) {
            bytes = x.bytes;
            offset = x.offset;
            length = x.length;
        }
        /**
         * Constructor.
         */
        public Byte(byte[] bytes) {
            this(bytes, 0, bytes.length);
        }

        public Byte(byte[] bytes, int offset, int length) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        /**
         * Returns the backing array itself when the view covers all of it, so changes to the
         * result also change this view. Otherwise it returns a fresh copy of just the slice.
         */
        public byte[] getBytes() {
            if (0 == offset && length == bytes.length)
                return bytes;

            byte[] result = new byte[length];
            System.arraycopy(bytes, offset, result, 0, length);
            return result;
        }

        /**
         * @return a new Byte object which has trimmed off the leading
         *         and trailing white space from this string.
         */
        public Byte trim() {
            return trim(whitespaceTrimMap);
        }

        public Byte trim( boolean[] trimMap ) {
            // If neither end byte is in the trim set, no trimming can happen, so this same object
            // is returned; an empty view also returns itself.
            if (length == 0 || (!trimMap[ bytes[offset] & 0xff ] && !trimMap[ bytes[offset + length - 1] & 0xff ])) {
                return this;
            }

            // Trims a copy so that this view keeps its bounds, though the copy still shares the
            // array. For example, " ab\n" at offset 0 with length 4 becomes offset 1 with length
            // 2.
            Byte x = new Byte(this);

            while (x.length > 0 && trimMap[ x.bytes[x.offset] & 0xff ]) {
                x.offset++;
                x.length--;
            }
            // The length check ends this loop when the first loop has already consumed everything,
            // as it does for an all-blank view.
            while (x.length > 0 && trimMap[ x.bytes[x.offset + x.length - 1] & 0xff ] ) {
                --x.length;
            }
            return x;
        }

        /**
         * Generate a hash code for a Byte object.
         */
        public int hashCode() {
            int code = 0;
            for (int i=0; i<length; ++i) {
                code = code*17+bytes[offset+i];
            }
            return code;
        }

        /**
         * Check equality with another Byte object.
         */
        public boolean equals(Object o) {
            if (o == null)
                return false;
            // An argument that is not a Byte throws ClassCastException rather than returning
            // false.
            Byte x = (Byte) o;
            return equals(bytes, offset, length, x.bytes, x.offset, x.length);
        }

        /**
         * Check by byte array.
         */
        public static final boolean equals(Byte a, byte[] b) {
            return equals(a.bytes, a.offset, a.length, b, 0, b.length);
        }

        /**
         * Check by Byte object.
         */
        public static final boolean equals( byte[] a, int offsetA, int lengthA,
                                            byte [] b, int offsetB, int lengthB ) {
            // Ranges of different lengths return false before any byte is read.
            if (lengthA != lengthB)
                return false;
            return equals(a, offsetA, b, offsetB, lengthA);
        }

        /**
         * Check by array and offsets.
         */
        public static final boolean equals(byte[] a, int offsetA, byte[] b, int offsetB, int length) {
            while (length > 0) {
                if (a[offsetA] != b[offsetB])
                    return false;
                ++offsetA;
                ++offsetB;
                --length;
            }
            return true;
        }

        /**
         * Check by array and length.
         */
        public static final boolean equals(byte[] a, byte[] b, int length) {
            return equals(a, 0, b, 0, length);
        }

        /**
         * Check equality with another byte array.
         */
        public static final boolean equals(byte[] a, byte[] b) {
            if (a.length != b.length)
                return false;
            // compare returns -1 only when no position differs, so -1 here means the two arrays
            // match.
            return compare(a, 0, b, 0, a.length) == -1;
        }

        /**
         * Compare with another Array.Byte object.
         */
        public int compare(Byte x) {
            if (x == null)
                return 0;
            // Returns what the static compare returns: the index of the first differing byte,
            // minLength when one range is a proper prefix of the other, or -1 when they are equal.
            return compare(bytes, offset, length, x.bytes, x.offset, x.length);
        }

        /**
         * @see Comparable
         */
        public int compareTo(Object x) {
            if(x == null && bytes == null)
                return 0;
            else if(x == null || bytes == null)
                throw new ClassCastException("comparing null to nonnull");
            Byte b = (Byte) x;
            // Orders by length first, so a shorter view sorts before a longer one whatever their
            // contents.
            if (b.length > length)
                return -1;
            if (b.length < length)
                return 1;
            if (equals(x))
                return 0;
            // With equal lengths and unequal contents, which is the first differing index, and the
            // signed byte values there decide the order. So 0x7F sorts after 0x80, which reads as
            // -128.
            int which = compare(bytes, offset, length, b.bytes, b.offset, b.length);
            return bytes[offset + which] > b.bytes[b.offset + which] ? 1 : -1;
        }

        /**
         * @see Comparator
         */
        public int compare(Object o1, Object o2) {
            if(o1 == null && o2 == null)
                return 0;
            else if(o1 == null || o2 == null)
                throw new ClassCastException("comparing null to nonnull");
            Byte a = (Byte) o1;
            // Delegates to o1's compareTo; the fields of the Comparator instance itself are never
            // used.
            return a.compareTo(o2);
        }

        /**
         * Compare with another array.
         */
        public static final int compare(byte[] a, int offsetA, int lengthA,
                                        byte[] b, int offsetB, int lengthB) {
            // When the lengths differ, a difference inside the shared prefix decides the result;
            // otherwise the result is minLength, where the shorter range ends. Comparing {1,2}
            // with {1,2,3} gives 2, and {1,5} with {1,2,3} gives 1.
            if (lengthA != lengthB) {
                final int minLength = Math.min(lengthA, lengthB);
                final int result = compare(a, offsetA, b, offsetB, minLength);
                if (result != -1)
                    return result;
                return minLength;
            }
            return compare(a, offsetA, b, offsetB, lengthA);
        }

        /**
         * Compare with another array.
         */
        public static final int compare(byte[] a, int offsetA, byte[] b, int offsetB, int length) {
            // Returns the position of the first mismatch relative to the start, counted as
            // originalLength minus the remaining length. It returns -1 if all length bytes match,
            // which includes a length of 0.
            int originalLength = length;
            while (length > 0) {
                if (a[offsetA] != b[offsetB])
                    return originalLength - length;
                ++offsetA;
                ++offsetB;
                --length;
            }
            return -1;
        }

        /**
         * Compare with another byte array.
         */
        public static final int compare(byte[] a, byte[] b) {
            if (b == null) {
                if (a != null)
                    return 0;
                return -1;
            }
            if (a == null)
                return 0;
            return compare(a, 0, a.length, b, 0, b.length);
        }

        /**
         * Initialize "next" table for string search.
         */
        private static int[] initNext(byte[] pattern, int offset, int length) {
            // next[i] is where matching resumes in the pattern after a mismatch at pattern
            // position i, and -1 means move past the current text byte. For the pattern "aab" the
            // table is [-1, 0, 1].
            int[] next = new int[length];
            int i=0, j=-1;
            while(i < length) {
                next[i] = j;
                while(j >= 0 && pattern[offset+i] != pattern[offset+j])
                    j = next[j];
                ++i; ++j;
            }
            return next;
        }

        /**
         * Find a pattern in another array.
         * @return The index into "a" at which "pattern" appears or -1.
         */
        public static final int indexOf(byte[] a, int offset, byte[] pattern, int patternOffset, int patternLength) {
            // Searches from offset to the end of a.
            return indexOf(a, offset, a.length - offset, pattern, patternOffset, patternLength);
        }

        /**
         * Find a pattern using the Knuth-Morris-Pratt algorithm:
         * @return The index into "a" at which "pattern" appears or -1.
         */
        public static final int indexOf(byte[] a, int offset, int length, byte[] pattern, int patternOffset, int patternLength) {
            // The returned index is absolute within a, not relative to offset, so finding "aab" in
            // "xaab" from offset 0 gives 1. An empty pattern matches at offset.
            int[] next = initNext(pattern, patternOffset, patternLength);
            int i = 0, j = 0;
            while(j < patternLength && i < length) {
                // On a mismatch, falls back through next until the bytes match or j reaches -1;
                // the text index i never moves backwards.
                while(j >= 0 && a[offset+i] != pattern[patternOffset+j])
                    j = next[j];
                ++i; ++j;
            }
            if(j == patternLength)
                return i + offset - patternLength;
            else
                return -1;
        }

        /**
         * Get a String representation of a byte array.
         */
        public static String toString(byte[] b) {
            if (b == null)
                return "null";
            return toString(b, 0, b.length);
        }

        /**
         * Get a String representation of a byte array.
         */
        public static String toString(byte[] b, int offset, int length) {
            // Bytes print as signed decimals, so {-1, 65} gives "[-1, 65]". The capacity is only a
            // first estimate, and StringBuffer grows as needed.
            StringBuffer sb = new StringBuffer(length*3+16);
            sb.append('[');
            for (int i=0; i<length; ++i) {
                if (i != 0)
                    sb.append(", ");
                sb.append((int)b[offset+i]);
            }
            sb.append(']');
            return sb.toString();
        }

        /**
         * Dump a string.
         */
        public static void dump(PrintStream out, byte[] b) {
            // Prints with no trailing newline; a null array prints "null".
            out.print(toString(b));
        }
    }

    /**
     * Char arrays.
     */
    public static class Char {

        /**
         * Get a String representation of a char array.
         */
        public static String toString(char[] b) {
            if (b == null)
                return "null";
            return toString(b, 0, b.length);
        }

        /**
         * Get a String representation of a char array.
         */
        public static String toString(char[] b, int offset, int length) {
            StringBuffer sb = new StringBuffer(length*3+16);
            sb.append('[');
            for (int i=0; i<length; ++i) {
                if (i != 0)
                    sb.append(", ");
                // Appends each char itself rather than its numeric code, so {'a','b'} gives "[a,
                // b]".
                sb.append(b[offset+i]);
            }
            sb.append(']');
            return sb.toString();
        }

        /**
         * Dump a string.
         */
        public static void dump(PrintStream out, char[] b) {
            out.print(toString(b));
        }
    }

    /**
     * String arrays.
     */
    public static class StringArray {

        /**
         * Get a String representation of a String array.
         */
        public static String toString(String[] b) {
            if (b == null)
                return "null";
            return toString(b, 0, b.length);
        }

        /**
         * Get a String representation of a String array.
         */
        public static String toString(String[] b, int offset, int length) {
            StringBuffer sb = new StringBuffer(length*3+16);
            sb.append('[');
            for (int i=0; i<length; ++i) {
                if (i != 0)
                    sb.append(", ");
                // A null element prints as "null".
                sb.append(b[offset+i]);
            }
            sb.append(']');
            return sb.toString();
        }

        /**
         * Dump a string.
         */
        public static void dump(PrintStream out, String[] b) {
            out.print(toString(b));
        }
    }
}
