/*
 * Writes text as UTF-8 through a buffered writer, either to a named file or to standard output
 * when the file name is null. write appends a line ending, which is "<BR>\n" when HTML mode was
 * chosen at construction and "\n" otherwise; writeNoNL appends nothing. sync flushes and, for
 * files, forces the bytes to storage through the file descriptor; done does the same and then
 * closes files but leaves stdout open. Each I/O failure becomes a SearchRuntimeException.
 */
package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.FileOutputStreamWithChunking;
import com.weldero.util.UTF8;

import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class StreamUTF8Writer {
  
  private FileOutputStream fos;
  private OutputStreamWriter osr;
  private BufferedWriter bw;
  private FileDescriptor fd;
  private String fileName;
  private String tempString; // UTF-8 conversion temporary

  /** Convert end-of-lines to HTML tags? */
  private boolean bWantHTML = false;
  
  public StreamUTF8Writer(String fileName) {
    init(fileName);
  }

  public StreamUTF8Writer(String fileName, boolean bWantHTML) {
    this.bWantHTML = bWantHTML;
    init(fileName);
  }

  /** Initialize the writer */

  private void init(String fileName) {

    this.fileName = fileName;
    try {

      // Check if we're writing to stdout

      if (fileName == null) {
	// For stdout, fos and fd stay null, and sync and done check fd before forcing data to the
	// device.
	fos = null;
	osr = new OutputStreamWriter(System.out, "UTF-8");
	fd = null;
      } else {

	// Use chunking output stream for the file
	
	fos = new FileOutputStreamWithChunking(fileName, false);
	osr = new OutputStreamWriter(fos, "UTF-8");
	// The descriptor is kept so sync and done can force written bytes to storage, not just flush
	// the buffer.
	fd = fos.getFD();
      }
      bw = new BufferedWriter(osr);
    } catch (IOException e) {
      throw new SearchRuntimeException("Can't open file " + fileName + " for writing", e,
				       1);
    }
  }
  
  public void write(String str) {
    try {
      bw.write(str);
      if (bWantHTML) {
        bw.write("<BR>\n");
      } else {
        bw.write("\n");
      }
    } catch (IOException e) {
      throw new SearchRuntimeException("Can't write to file " + fileName, e,
				       1);
    }
  }
  
  public void writeNoNL(String str) {
    try {
        bw.write(str);
    } catch (IOException e) {
      throw new SearchRuntimeException("Can't write to file " + fileName, e,
				       1);
    }
  }  

  public void write(byte[] myString, int stringLength) {

    // convert from UTF-8 to Unicode first
    
    tempString = UTF8.convert(myString, 0, stringLength);
    // Only the first stringLength bytes are decoded, and the text gets the same line ending as any
    // other write.
    write(tempString);
  }
  
  public void write(long l) {
    write(String.valueOf(l));
  }
  
  public void sync() {
    try {
      bw.flush();
      if (fd != null)
	fd.sync();
    } catch (IOException e) {
      if (fileName == null) 
        throw new SearchRuntimeException("Can't flush stdout", e,
                                         1);
      else 
        throw new SearchRuntimeException("Can't flush and sync file " + fileName, e,
                                         1);
    }
  } 
  
  public void done() {
    try {
      try {
        bw.flush();
        if (fd != null)
	  fd.sync();
      } finally {
        // Close is skipped for stdout so System.out stays usable, and it sits in finally so the
        // file is still closed when flush or sync fails.
        if (fileName != null)
	  bw.close();
      }
    } catch (IOException e) {
      if (fileName == null) 
        throw new SearchRuntimeException("Can't flush and close stdout", e,
                                         1);
      else 
        throw new SearchRuntimeException("Can't sync and close file " + fileName, e,
                                         1);
    }
    
  }
}
