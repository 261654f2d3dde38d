/*
 * Collects the bytes written to it as text and, on each flush, sends everything collected so far
 * to a log as one entry. The first constructor targets whatever Log.log is at flush time, so a log
 * later swapped in by Log.init is used. The second constructor targets the given log.
 */
package com.weldero.util;

import java.io.OutputStream;

public class LogOutputStream extends OutputStream
{
    Log fLog;
    boolean fIsGlobalLog;
    String fName;
    int fLogLevel;
    StringBuffer buffer;

    
    public LogOutputStream(String name, int logLevel)
    {
        fIsGlobalLog = true;
        fName = name;
        fLogLevel = logLevel;
        buffer = new StringBuffer();
    }
    
    public LogOutputStream(String name, Log log)
    {
        fLog = log;
        fIsGlobalLog = false;
        fName = name;
        buffer = new StringBuffer();
    }
    
    public void write(int b)
    {
        // Each byte becomes one char, so a multi-byte UTF-8 character written byte by byte is not
        // decoded.
        buffer.append((char)b);
    }
    
    public void write(byte[] b, int off, int len)
    {
        // bytes that are not valid UTF-8 are logged as raw byte values
        String s = UTF8.convert(b, off, len);
        if (s == null)
        {
            buffer.append("write of byte[] = ");
            buffer.append(Array.Byte.toString(b, off, len));
        }
        else
        {
            buffer.append(s);
        }
    }
    
    public void flush()
    {
        if (buffer.length() > 0)
        {
            getLog().write(buffer.toString(), fLogLevel);
            buffer.setLength(0);
        }
    }
    
    private Log getLog()
    {
        if (fIsGlobalLog)
        {
            return Log.log;
        }
        else
        {
            return fLog;
        }
    }
}
