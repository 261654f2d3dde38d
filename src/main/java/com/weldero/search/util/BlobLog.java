package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Log;
import com.weldero.util.RandomAccessFileWithReadRecovery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Layout: a 4-byte version header, then records. Each record is an int type followed by two
 * entries, each an int length plus that many bytes. Positions taken and returned by commit and
 * read exclude the header.
 */
public class BlobLog {
  public static final int sReadableVersion = 1;
  /**
   * Versions 2 to 4 store bytes XORed with 255, and version 1 stores them plain. All four can be
   * read.
   */
  public static final int sUnreadableVersion = 2;
  public static final int sUnreadableVersion2 = 3;
  public static final int sUnreadableVersion3 = 4;
  public static final int sSizeOfVersion = 4;

  protected static final int sSizeOfInteger = 4;
  protected static final int sBufferExponent = 13;
  /**
   * The buffer holds 8192 bytes, so the mask is 8191.
   */
  protected static final int sBufferMask = (1 << sBufferExponent) - 1;
  public static final int sBufferLength = (1 << sBufferExponent);

//Set the version of new log files. While the version of opened existing
// files is taken from the files themselves.
  public int fVersion = sUnreadableVersion3;

  private long fCommitPos, fCurrentPos;
  private RandomAccessFileWithReadRecovery fRAF;
  private String fFilename;
  private boolean fWriter;
  private byte[] fBuffer = new byte[sBufferLength];

  /**
   * Open the blob log for reading or writing.
   *
   * Write the new information, and commit the changes with a call
   * to commit. If you call done without calling commit then the
   * changes are lost. After calling done this instance
   * will be invalid.
   *
   * @param commitPos
   *            the position from last call to commit or 0 if it's a
   *            new log file.
   */
  public BlobLog(String filename, long commitPos, boolean bWriter) {
    try {
      fFilename = filename;
      fWriter = bWriter;
      // A positive commitPos requires an existing file at least commitPos+4 bytes long.
      if (commitPos > 0) {
        File f = new File(fFilename);
        if (!f.exists()) throw new SearchRuntimeException("File does not exist " + fFilename + ".");
        if (f.length() < commitPos + sSizeOfVersion) throw new SearchRuntimeException("File is too small " + fFilename + ".");
      }
      fRAF = new RandomAccessFileWithReadRecovery(fFilename, (fWriter)?"rw":"r",2000);
      fRAF.seek(0);
      if (commitPos > 0) {
        fVersion = fRAF.readInt();
        switch(fVersion) {
        case sReadableVersion:
        case sUnreadableVersion:
        case sUnreadableVersion2:
        case sUnreadableVersion3:
          break;
        default:
          throw new SearchRuntimeException("Incorrect blob log version " + fFilename);
        }
      } else if (commitPos == 0) {
        if (fWriter) {
          fRAF.writeInt(fVersion);
          fRAF.getFD().sync();
        }
      } else {
        throw new SearchRuntimeException("Negative commit position is not allowed (" + commitPos + ").");
      }
      // Caller positions exclude the header. commitPos 100 becomes file offset 104.
      commitPos += sSizeOfVersion;
      fCommitPos = commitPos;
      fCurrentPos = commitPos;
      fRAF.seek(fCommitPos);
    } catch (IOException e) {
      if (fRAF != null) fRAF.close();
      throw new SearchRuntimeException(e);
    } catch (RuntimeException e) {
      if (fRAF != null) fRAF.close();
      throw e;
    }
  }

  public long getMaxPos() {
    long length = fRAF.length();
    if (length < sSizeOfVersion) throw new SearchRuntimeException("Log file too small " + fFilename);
    return length - sSizeOfVersion;
  }

  public boolean isSameFile(String filename) {
    return fFilename.equals(filename);
  }

  /**
   * Write out an unreadable (but reversible) stream of bytes to a file.
   * The current file location is wherever the seek command along
   * with current writes might have location it.
   *
   * @param out
   *            the Stream to write to
   * @param b
   *            byte array to write to the file
   */
  public static final void writeUnreadableToFile(RandomAccessFileWithReadRecovery out, byte[] b, byte[] buffer)
    throws IOException
  {
    for (int start=0; start < b.length; start += sBufferLength) {
      int end = Math.min(b.length, start+sBufferLength);
      // Each chunk starts at a multiple of 8192, so i&sBufferMask is the offset in the chunk.
      // i=8200 maps to index 8. buffer must hold at least sBufferLength bytes.
      for (int i=start; i<end; i++) buffer[i&sBufferMask] = (byte)(b[i] ^ 255);
      out.write(buffer, 0, end-start);
    }
  }

  /**
   * Write out an unreadable (but reversible) stream of bytes to a file.
   * The current file location is wherever the seek command along
   * with current writes might have location it.
   *
   * @param out
   *            the Stream to write to
   * @param b
   *            byte array to write to the file
   */
  public static final void writeUnreadableToFile(FileOutputStream out, byte[] b, byte[] buffer)
    throws IOException
  {
    for (int start=0; start < b.length; start += sBufferLength) {
      int end = Math.min(b.length, start+sBufferLength);
      for (int i=start; i<end; i++) buffer[i&sBufferMask] = (byte)(b[i] ^ 255);
      out.write(buffer, 0, end-start);
    }
  }

  private long doWrite(byte[] b)
    throws IOException
  {
    if (!fWriter) throw new SearchRuntimeException("Internal error");
    if (b!=null) {
      // null is written as length 0, and so is an empty array; both read back as null.
      fRAF.writeInt(b.length);
      switch(fVersion) {
      case sReadableVersion:
        fRAF.write(b);
        break;
      case sUnreadableVersion:
      case sUnreadableVersion2:
      case sUnreadableVersion3:
        writeUnreadableToFile(fRAF, b, fBuffer);
        break;
      default:
        throw new SearchRuntimeException("Unknown version" + fVersion);
      }
      return sSizeOfInteger+b.length;
    } else {
      fRAF.writeInt(0);
      return sSizeOfInteger;
    }
  }

  public synchronized long write(int type, byte[] aBytes, byte[] bBytes) {
    if (!fWriter) throw new SearchRuntimeException("Internal error");

    try {
      fRAF.writeInt(type);
      fCurrentPos += sSizeOfInteger;
      // A raw file offset, header included, pointing at the bytes of the first array past its
      // length int.
      long location = fRAF.getFilePointer() + sSizeOfInteger;

      // Each entry adds 4 plus its length.
      fCurrentPos += doWrite(aBytes) + doWrite(bBytes);
      return location; // The offset of the byte array with the location in the file.
    } catch(IOException e) {
      throw new SearchRuntimeException(e);
    }
  }

  public synchronized long commit() {
    if (!fWriter) throw new SearchRuntimeException("Internal error");

    // Syncs only when something was written since the last commit. The returned position excludes
    // the header and can be passed back to the constructor.
    if (fCommitPos != fCurrentPos) {
      try {
        fRAF.getFD().sync();
        fCommitPos = fCurrentPos;
        // If the file got longer somehow then set its length to what is expected
        if (fWriter) {
          Log.log.write("Ensuring log file " + fFilename + " has length=" + fCommitPos, 4);
          // Truncates anything beyond the committed position.
          fRAF.setLength(fCommitPos);
        }
      } catch(IOException e) {
        throw new SearchRuntimeException(e);
      }
    }
    return fCommitPos - sSizeOfVersion;
  }

  public synchronized void rollback() {
    if (!fWriter) throw new SearchRuntimeException("Internal error");

    // Discards uncommitted records.
    fRAF.setLength(fCommitPos);
    fRAF.seek(fCommitPos);
    fCurrentPos = fCommitPos;
  }

  /**
   * XOR with 255 is its own inverse, so one transform serves both directions.
   */
  public static final void convertToUnreadable(byte[] b) {
    convertToReadable(b);
  }

  public static final void convertToReadable(byte[] b) {
    for (int i=0; i<b.length; i++)
      b[i] = (byte)(b[i] ^ 255);
  }

  // Returns null for a zero length entry; a negative length is an error
  private byte[] doReadByteArray()
    throws IOException
  {
    int length = fRAF.readInt();
    // Zero length gives null.
    if (length==0) return null;
    if (length > 0) {
      byte[] b = new byte[length];
      fRAF.readFully(b);
      switch(fVersion) {
      case sReadableVersion:
        break;
      case sUnreadableVersion:
      case sUnreadableVersion2:
      case sUnreadableVersion3:
        convertToReadable(b);
        break;
      default:
        throw new SearchRuntimeException("Unknown version" + fVersion);
      }
      return b;
    }
    throw new SearchRuntimeException("Internal error length=" + length);
  }

  long calcLength(byte[] b) {
    if (b == null) return sSizeOfInteger;
    return sSizeOfInteger + b.length;
  }

  public interface Callback {
    public void process(int type, long aLocation, byte[] a, long bLocation, byte[] b);
  }

  public synchronized void read(long fromPos, long toPos, Callback cb) {
    // Positions exclude the header, like the value returned by commit.
    if (toPos < fromPos) // Note that it is OK to have the same position with nothing to read.
      throw new SearchRuntimeException("Error in parameters to read fromPos=" + fromPos + " is larger than toPos=" + toPos + ".");

    try {
      fromPos += sSizeOfVersion;
      toPos += sSizeOfVersion;

      fRAF.seek(fromPos);
      while (fromPos < toPos) {
        int type;
        byte[] aBytes, bBytes;
        long aLocation, bLocation;

        type = fRAF.readInt();
        aLocation = fRAF.getFilePointer() + sSizeOfInteger;
        aBytes = doReadByteArray();
        bLocation = fRAF.getFilePointer() + sSizeOfInteger;
        bBytes = doReadByteArray();
        fromPos += sSizeOfInteger + calcLength(aBytes) + calcLength(bBytes);
        // Checked before the callback, so a record crossing toPos is never delivered.
        if (fromPos > toPos) throw new SearchRuntimeException("Playback error read past last position.");

        cb.process(type, aLocation, aBytes, bLocation, bBytes);
      }

      // A writer treats everything read as committed, so later writes follow it.
      if (fWriter) {
        if (toPos > fCurrentPos) fCurrentPos = toPos;
        if (toPos > fCommitPos) fCommitPos = toPos;
      }

      // Restores the write position so later writes append.
      fRAF.seek(fCurrentPos);
    } catch(IOException e) {
      throw new SearchRuntimeException(e);
    }
  }

  public synchronized void done() {
    // A second call does nothing.
    if (fRAF==null) return;

    if (fWriter) {
      Log.log.write("Ensuring log file " + fFilename + " has length=" + fCommitPos, 4);
      // Uncommitted writes are dropped.
      fRAF.setLength(fCommitPos);
    }

    fRAF.close();
    fRAF = null;
    fFilename = null;
  }
}
