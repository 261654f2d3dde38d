/*
 * Overrides RandomAccessFile's array read and write methods so that an array of 8192 bytes or more
 * is moved through a private 8192-byte buffer, with at most 8192 bytes per superclass call.
 * Smaller arrays go straight to the superclass. All four public methods delegate to
 * readBufferInChunks or writeBufferInChunks.
 */
package com.weldero.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An extension of RandomAccessFile that reads and writes buffers
 * of 8K or more in 8K chunks through an internal buffer.
 */
public class RandomAccessFileWithChunking extends RandomAccessFile
{
    /**
     * Allocated once in each constructor and reused by every chunked read and write on this
     * instance.
     */
    private byte[] chunkBuffer;

    public RandomAccessFileWithChunking(File file, String mode)
        throws FileNotFoundException
    {
        super(file, mode);
        chunkBuffer = new byte[8192];
    }

    public RandomAccessFileWithChunking(String name, String mode)
        throws FileNotFoundException
    {
        super(name, mode);
        chunkBuffer = new byte[8192];
    }

    public int read(byte b[])
        throws IOException
    {
        return readBufferInChunks(b, 0, b.length);
    }

    public int read(byte b[], int off, int len)
        throws IOException
    {
        return readBufferInChunks(b, off, len);
    }

    public void write(byte b[])
        throws IOException
    {
        writeBufferInChunks(b, 0, b.length);
    }

    public void write(byte b[], int off, int len)
        throws IOException
    {
        writeBufferInChunks(b, off, len);
    }

    private int readBufferInChunks(byte bufferToReadInto[], int offset, int length)
        throws IOException
    {
        if(bufferToReadInto.length < 8192)
        {
            return super.read(bufferToReadInto, offset, length);
        } else
        {
            int start  = offset;
            int length_to_read = 0;
            int bytes_read = 0;
            int end = offset + length;
            int start_pos = offset;
            // Each pass asks for at most 8192 bytes and advances by what was actually read; for
            // length 20000 with full reads, the passes take 8192, 8192 and 3616 bytes.
            for ( ; start_pos < end; start_pos += bytes_read)
            {
                length_to_read = end - start_pos > 8192 ?
                    8192 :
                    end - start_pos;
                bytes_read = super.read(chunkBuffer, 0, length_to_read);
                // End of file stops the loop, keeping whatever was already copied into the
                // caller's array.
                if(-1 == bytes_read)
                    break;
                System.arraycopy(chunkBuffer, 0,
                    bufferToReadInto, start_pos, bytes_read);
            }

            // end of file before anything was read
            if(-1 == bytes_read && start_pos == start)
                return -1;
            // Returns the count copied, which is less than length when end of file came first.
            return start_pos-start;
        }
    }

    private void writeBufferInChunks(byte bufferToWrite[], int offset, int length)
        throws IOException
    {
        if(bufferToWrite.length < 8192)
        {
            super.write(bufferToWrite, offset, length);
        } else
        {
            int length_to_write = 0;
            int end = offset + length;
            // Each slice of up to 8192 bytes is copied into chunkBuffer and then written, so 20000
            // bytes from offset 0 become writes of 8192, 8192 and 3616.
            for ( int start_pos = offset; start_pos < end; start_pos += length_to_write)
            {
                length_to_write = end - start_pos > 8192 ?
                    8192 :
                    end - start_pos;
                System.arraycopy(bufferToWrite, start_pos,
                    chunkBuffer, 0, length_to_write);

                super.write(chunkBuffer, 0, length_to_write);
            }
        }
    }
}
