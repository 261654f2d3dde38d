/*
 * Opens a named file as a buffered UTF-8 character stream and reads it line by line, turning each
 * IOException from opening, reading or closing into a SearchRuntimeException that names the file.
 * Callers construct it, call readLine until it returns null at end of file, then call close, which
 * closes the whole reader chain.
 */
package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class StreamUTF8Reader {

  private FileInputStream fis;
  private InputStreamReader isr;
  private BufferedReader br;
  private String fileName;

  public StreamUTF8Reader(String fileName) {
    
    this.fileName = fileName;
    try {
      fis = new FileInputStream(fileName);
      isr = new InputStreamReader(fis, "UTF-8");
      br = new BufferedReader(isr);
    } catch (IOException e) {
      throw new SearchRuntimeException("Can't open " + fileName + " for reading", e,
				       1);
    }

  }
  
  public String readLine() {
    try {
      return br.readLine();
    } catch (IOException e) {
      throw new SearchRuntimeException("Couldn't read from " + fileName, e,
				       1);
    }
  }
  
  public String getFileName() {
    return fileName;
  }
  
  /**
   * The channel comes from the same FileInputStream, so moving its position also affects what the
   * buffered reader sees next.
   */
  public FileChannel getChannel() {
    return fis.getChannel();
  }
  
  public void close() {
    try {      
      br.close();
    } catch (IOException e) {
      throw new SearchRuntimeException("I/O error closing file " + fileName, e,
                                       1);
    }
    
  }
}
