package com.weldero.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*******************************************************************************
 *is a FileInputStream with Chunking added
 * 
 */
public class FileInputStreamWithChunking extends FileInputStream {
	
	// buffer to be used when reading chunks
	private byte [] chunkBuffer = new byte[8192]; 
		
   /**
    * Creates a file input stream to read from a file.  
    * 
    * @throws FileNotFoundException
    */
	public FileInputStreamWithChunking(File file)
			throws FileNotFoundException {
		super(file);
	}

   /**
    * Creates a FileInputStream by using the file descriptor fdObj,
    * which represents an existing connection to an actual file in the 
    * file system.  
    * 
    * @throws FileNotFoundException
    */
	public FileInputStreamWithChunking(FileDescriptor fdObj)
			throws FileNotFoundException {
		super(fdObj);
	}

   /**
    * Creates a file input stream to read from a file.  
    * 
    * @throws FileNotFoundException
    */
	public FileInputStreamWithChunking(String name)
			throws FileNotFoundException {
		super(name);
	}
	
   /**
    * Reads bytes from the file input stream.  
    * 
    * @param b array of bytes to be copied to 
    */
	public int read(byte[] b) throws IOException {
		return readBufferInChunks(b,0,b.length);
	}

   /**
   * Reads bytes from the file input stream.  
   *  
   * @param b array of bytes to be copied to
   * @param off specifies the offset in the array of bytes to be written 
   * @param len specifies the length of bytes to be read from the file and written to the array
   */
	public int read(byte[] b, int off, int len) throws IOException {
		return readBufferInChunks(b,off,len);
	}
	
	/**
	 * Read the buffer in chunks if the buffer is at least 8k
	 * 
	 * @param bufferToReadInto is the buffer to have the chunked data
	 * @param offset is the array offset to write the buffer
	 * @param length is the length to be read into the buffer
	 * @return number of bytes read, or -1 at end of file
	 * @throws IOException
	 */
	private int readBufferInChunks(byte[] bufferToReadInto, int offset, int length) throws IOException
    {
    	// The choice depends on the array's length, not on len. Arrays under 8192 bytes go
    	// straight through.
    	if (bufferToReadInto.length < 8192) return super.read(bufferToReadInto, offset, length);
    	int start = offset;
		int end = offset + length;
    	for (;offset<end;offset+=length) 
    	{
    		// Each pass reads at most 8192 bytes into the shared chunkBuffer. Example: len 20000
    		// takes passes of 8192, 8192 and 3616.
    		length = (end-offset>8192?8192:end-offset);
    		// length now holds the count actually read, and offset advances by it. A short read
    		// just starts the next pass further on.
    		if (-1 == (length = super.read(chunkBuffer, 0, length)))
    			break;
    		System.arraycopy(chunkBuffer,0,bufferToReadInto,offset,length);
    	}
    	// -1 is returned only when nothing was read. An end of file after some data returns the
    	// byte count, and len 0 returns 0.
    	if (offset == start && length == -1)
    		return -1;
    	return offset-start;
    }
}
