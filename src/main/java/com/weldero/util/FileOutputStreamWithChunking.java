package com.weldero.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*******************************************************************************
 *is a FileOutputStream with Chunking added
 * 
 */
public class FileOutputStreamWithChunking extends FileOutputStream {

	// buffer to be used when writing chunks
	private byte[] chunkBuffer = new byte[8192];

	/**
	 * Creates a file output stream to write to the file represented by the
	 * specified File object.
	 * 
	 * @throws FileNotFoundException
	 */
	public FileOutputStreamWithChunking(File file)
			throws FileNotFoundException {
		super(file);
	}

	/**
	 * Creates a file output stream to write to the file descriptor
	 */
	public FileOutputStreamWithChunking(FileDescriptor fdObj) {
		super(fdObj);
	}

	/**
	 * Creates a file output stream to write to the file with the
	 * specified name.
	 * 
	 * @throws FileNotFoundException
	 */
	public FileOutputStreamWithChunking(String name)
			throws FileNotFoundException {
		super(name);
	}

	/**
	 * Creates a file output stream to write to the specified file with an
	 * append boolean
	 * 
	 * @throws FileNotFoundException
	 */
	public FileOutputStreamWithChunking(File file, boolean append)
			throws FileNotFoundException {
		super(file, append);
	}

	/**
	 * Creates a file output stream to write to the specified file with an
	 * append boolean
	 * 
	 * @throws FileNotFoundException
	 */
	public FileOutputStreamWithChunking(String name, boolean append)
			throws FileNotFoundException {
		super(name, append);
	}

	/**
	 * Writes bytes from the specified byte array to the file output stream.
	 * 
	 * @param b buffer to be written to file 
	 */
	public void write(byte[] b) throws IOException {
		writeBufferInChunks(b, 0, b.length);
	}

	/**
	 * Writes bytes from the specified byte array to the file output stream.
	 * 
	 * @param b buffer to be written to file 
	 * @param offset specifies the offset in the array of bytes to be written 
	 * @param length specifies the length of bytes to be written to the file
	 */
	public void write(byte[] b, int offset, int length) throws IOException {
		writeBufferInChunks(b, offset, length);
	}

	/**
	 * Write the buffer in chunks if the buffer is at least 8k
	 * 
	 * @param bufferToWrite is the buffer to have the chunked data
	 * @param offset is the array offset to write the buffer
	 * @param length is the length to be written to the buffer
	 * @throws IOException
	 */
	private void writeBufferInChunks(byte[] bufferToWrite, int offset, int length) throws IOException
    {
    	// Arrays under 8192 bytes are written directly. The test is on the array's length, not on
    	// length.
    	if (bufferToWrite.length < 8192) 
    	{
    		super.write(bufferToWrite,offset,length);
    		return;
    	}
     	// Each pass copies at most 8192 bytes into the instance's chunkBuffer and writes them.
     	// Example: length 20000 writes 8192, 8192 and 3616. A length of 0 writes nothing.
     	int end = offset + length;
    	for (;offset<end;offset+=length) 
    	{
    		length = (end-offset>8192?8192:end-offset);
    		// chunkBuffer belongs to the instance, so one stream must not be written from two
    		// threads at once.
    		System.arraycopy(bufferToWrite,offset,chunkBuffer,0,length);
    		super.write(chunkBuffer,0,length);
    	}
    }
}
