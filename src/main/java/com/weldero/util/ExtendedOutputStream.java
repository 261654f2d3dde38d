package com.weldero.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ExtendedOutputStream is a DataOutputStream with some new features added.  
 * <p>
 * Features include:
 * <ul>
 * <li>print a string in the encoding given at construction, UTF-8 by default.
 * </ul>
 *  
 */
public class ExtendedOutputStream extends DataOutputStream 
    {
    /**
     * Interned so print can test for the default with ==.
     */
    static String sUTF8 = "UTF-8".intern();
    
    private String fEncoding = sUTF8;
    
    private ExtendedOutputStream() { super(null); }
    
    /**
     * Given an output stream, create this extended data out stream.
     *  
     * @param out
     */
    public ExtendedOutputStream(OutputStream out) 
        { 
        super(out);
        }
    
    /**
     * Given an output stream and an encoding type, create this extended data out stream.
     *  
     * @param out
     * @param encoding
     */
    public ExtendedOutputStream(OutputStream out, String encoding)
        { 
        super(out);
        // Interning lets an explicit "UTF-8" take the same UTF8.convert path as the default. A
        // null encoding throws here. An unknown name only fails later, when print calls getBytes.
        fEncoding = encoding.intern();
        }

    /**
     * Print this unicode string to the stream.  Encoding is according
     * to the encoding passed in the constructor.
     * 
     * @param data
     * @throws IOException
     */
    public void print(String data)
    throws IOException        
        {
        byte[] buf;
        // Identity comparison only works because both strings are interned.
        if (fEncoding == sUTF8) // default
            buf = UTF8.convert(data);
        else
            {
            buf = data.getBytes(fEncoding); 
            }
        int len = buf.length;
        this.write(buf, 0, len);
        }
    }
// end ExtendedOutputStream
///////////////////////////////////////////////////////////////////////////////////////////
