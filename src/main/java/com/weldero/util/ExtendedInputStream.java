package com.weldero.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * ExtendedInputStream is a DataInputStream with some new features added.  
 * <p>
 * Features include:
 * <ul>
 * <li>ExtendedInputStream will read lines and interpret them using a UTF-8 string 
 * representation.
 * </ul>
 *  
 */
public class ExtendedInputStream extends DataInputStream
    {
    /**
     * Passes a null stream, so any read on an instance built this way fails; keeping it private
     * leaves only the stream-taking constructor usable.
     */
    private ExtendedInputStream() { super(null); }
    
    /**
     * Given an inputStream, create this data input stream.
     *  
     * @param in
     */
    public ExtendedInputStream(InputStream in) { super(in); }
    
    /**
     * Read a line using UTF-8 conversion.  A line ends with LF, CR or CRLF.
     * <p>
     * Only one, two and three byte UTF-8 sequences are decoded; other
     * lead bytes are skipped.  Strings read will be standard java strings.
     * 
     * Null is returned if an end of file occurs with no buffer, even if
     * no EOL terminator came before.
     *  
     * @return String of characters for this line of the file.
     * @throws IOException
     * @throws UTFDataFormatException
     */
    public String readUTF8Line()
    throws IOException, UTFDataFormatException
        {
        byte  b;
        StringBuffer s = new StringBuffer();
        
        // Keep reading bytes until this flow gets terminated with an
        // eof or an LF or CRLF.
        try {
            // keep looping through bytes until we hit eof or a terminator of 
            // any kind is found.
            while (true)
                {
                // readByte throws EOFException at end of stream, which ends this loop through the
                // catch below.
                b = readByte();
                if (b == 13)  // CR
                    {
                    // Look one byte ahead for the LF of a CRLF. If it is something else, reset so
                    // the next call reads it. This needs the wrapped stream to support mark.
                    mark(1);
                    if (read() != 10) // lf
                        reset();
                    break;
                    }
                else if (b == 10) // LF
                    break;
                else if (b > 0)    // common case, single-byte character
                    s.append((char)b);
                else // multi-byte sequence
                    {
                    if ((b & 0xE0) == 0xC0)  // 2 byte set -- 110x xxxx
                        {
                        char c;
                        // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                        c = (char)((b & 0x1F) << 6);
                        b = readByte();
                        if ((b & 0xC0) != 0x80) // bytes 2+ must start 10xx xxxx
                            throw new UTFDataFormatException();
                        c |= (b & 0x3F);
                        s.append(c);
                        }
                    else if ((b & 0xF0) == 0xE0)  // 3 byte set -- 1110 xxxx
                        {
                        char c;
                        // The three-byte form fills all 16 bits of the char. Example: E2 82 AC
                        // gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                        c = (char)((b & 0x0F) << 12);
                        b = readByte();
                        if ((b & 0xC0) != 0x80) // start 10xx xxxx
                            throw new UTFDataFormatException();
                        c |= (b & 0x3F) <<6;
                        b = readByte();
                        if ((b & 0xC0) != 0x80) // start 10xx xxxx 
                            throw new UTFDataFormatException();
                        c |= (b & 0x3F);
                        s.append(c);
                        }
                    }
                }
            }
        catch (EOFException eof)
            { // if nothing was read, just return no line.
            // An end of file partway through a line returns the text read so far. A multi-byte
            // sequence cut off by the end is lost. An empty line ended by a terminator still
            // returns "", not null.
            if (s.length() == 0) 
                return null;
            }
        return s.toString();
        }
    }
// end ExtendedInputStream
///////////////////////////////////////////////////////////////////////////////////////////
