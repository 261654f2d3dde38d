package com.weldero.search.index;

import com.weldero.search.index.content.subindex.SearchCheckSum;
import com.weldero.util.FileOutputStreamWithChunking;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File Output Stream with the ability to compute and report on the checksum
 * of all bytes written to the stream.
 */
public class FileOutputStreamWithCRC
    extends FileOutputStreamWithChunking
{
    private SearchCheckSum ccs;

    public FileOutputStreamWithCRC( String name )
        throws FileNotFoundException
    {
        super(name);
        this.ccs = new SearchCheckSum();
    }

    /**
     * Each overload updates the checksum only after the write returns, so bytes from a failed
     * write are not counted.
     */
    public void write(int b) 
        throws IOException
    {
        super.write(b);
        this.ccs.update(b);
    }

    public void write(byte[] b) 
        throws IOException
    {
        super.write(b);
        this.ccs.update(b,0,b.length);
    }

    public void write(byte[] b, int off, int length) 
        throws IOException
    {
        super.write(b, off, length);
        this.ccs.update(b, off, length);
    }

    /**
     * return the CRC value for all of the data written to the stream
     */
    public long getCheckSum()
    {
        return this.ccs.getValue();
    }
}
