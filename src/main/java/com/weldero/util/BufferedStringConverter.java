package com.weldero.util;

/**
 * The BufferedStringConverter class is used to efficiently convert strings in the utf-8
 * encoding. The utf-8 encoding uses Unicode and can store extended characters, such
 * as &#00E3; whereas ASCII can not.
 *
 */
public class BufferedStringConverter {

    /**
     * One more than the maximum length of a buffered string.
     */
    int fMaxBufferedLength;

    /**
     * Each index contains a char array which is used for buffering
     */
    char[][] fCharArrayBuffers = null;

    /**
     * Constructs a new BufferedStringConverter, allowing buffered conversion for
     * strings up to a specified maximum length.
     * @param maxBufferedLength the maximum length of a string which is converted into a
     *        buffer owned by the converter
     */
    public BufferedStringConverter(int maxBufferedLength) {
        maxBufferedLength++;
 
        // create an array for each length up to and including maxBufferedLength
        fCharArrayBuffers = new char[maxBufferedLength][];
        for (int count = 0; count < maxBufferedLength; count++) {
            fCharArrayBuffers[count] = new char[count];
        }

        // save maximum length
        fMaxBufferedLength = maxBufferedLength;
    }

    /**
     * Converts a byte array read according to UTF-8 to a char array.
     */
    public char[] convert(byte[] utf8, int offset, int size) {
        // try buffered first
        if (size < fMaxBufferedLength) {
            int length;

            length = UTF8.convert(utf8, offset, size,
                                  fCharArrayBuffers[size]);
            if (length == -1) {
                return null;
            }

            if (length != size) {
                System.arraycopy(fCharArrayBuffers[size], 0,
                                 fCharArrayBuffers[length], 0, length);
            }
            return fCharArrayBuffers[length];
        }

        // return unbuffered array
        char[] target;
        int length;

        length = UTF8.getCharacterCount(utf8, offset, size);
        if (length == -1) {
            return null;
        }

        if (length < fMaxBufferedLength) {
            target = fCharArrayBuffers[length];
        }
        else {
            target = new char[length];
        }

        if (UTF8.convert(utf8, offset, size, target) != length) {
            return null;
        }

        return target;
    }

}
