package com.weldero.search.util;

import com.weldero.util.Log;

import java.nio.ByteBuffer;

/**
 * Wraps the jniipool native library. Each operation records its status in fLastStatus; statuses of
 * 99 or more are thrown as IPoolException, and lower ones are returned.
 */
public class IPool implements IPoolConstants
{
  static {
    try {
      // A load failure ends the process with exit code 129, so this class cannot run without the
      // native library on the library path.
      System.loadLibrary("jniipool");
    } catch (Error e) {
      Log.log.write("System could not load jniipool(.dll/.so/.sl) - check your PATH/LD_LIBRARY_PATH/SHLIB_PATH.", e.getMessage(), 1);
      System.exit(exit_jniLibraryLoadFailure);
    }    
  };

  private long fIPoolHandle = 0;
  private long fTransactionHandle = 0;
  private long fObjectHandle = 0;
  private long fValueLength = 0;
  private String fSubArea = null;
  private String fIPoolURL = null;
  private int fObjectsInTransaction = 0;
  private String fEntryKey = null;
  private String fConfigValue = null;
  private String [] fSubAreas = null;
  private int fLastStatus = 0;
  private byte fData[] = null;
  private ByteBuffer fEntryBuffer = null;
  private int fEntryBufferSize = 0;
  private int fEntryBufferUsed = 0;
  
  private native int OTIPoolAdminCreate(String ipoolURL);
  private native int OTIPoolAdminDestroy(String ipoolURL);
  private native String OTIPoolAdminConfigGet(String ipoolURL, int param);
  private native int OTIPoolAdminConfigSet(String ipoolURL, int param, String configValue);
  private native String [] OTIPoolAdminSubAreaList(String ipoolURL);
  private native int OTIPoolAdminSubAreaDestroy(String ipoolURL, String subArea);
  private native int OTIPoolConnectionInit(String ipoolURL, String subArea);
  private native int OTIPoolTransactionBegin();
  private native int OTIPoolObjectOpen(String subArea, int forRead);
  private native String OTIPoolObjectEntryGet();
  private native int OTIPoolObjectEntryRead(int maxBytes);
  private native int OTIPoolObjectEntryWrite(String key, ByteBuffer value);
  private native int OTIPoolObjectRead(int maxBytes);
  private native int OTIPoolObjectWrite(ByteBuffer value);
  private native int OTIPoolObjectEntrySetMarker();
  private native int OTIPoolObjectEntryBackToMarker();
  private native int OTIPoolObjectClose();
  private native int OTIPoolObjectCloseAndRemove();
  private native int OTIPoolObjectCloseAndMove(String subArea);
  private native int OTIPoolTransactionEnd(boolean commit);
  private native int OTIPoolConnectionTerminate();
  private native String OTIPoolGetStatus(String ipoolURL, int status);
  
  private void log(String message, int severity) 
  {
  }

  private void log(String message) {
    log(message, 5);
  }
  
  /* convenience constructor opens a connection and a subarea when it creates the IPool object */
  public IPool(String ipoolURL, String subArea, int entryTruncationBytes) throws IPoolException {
    // Allocates the entry buffer before connecting.
    this(entryTruncationBytes);
    connect(ipoolURL, subArea);
    log("IPool connection successfully established");
  }
  
  public IPool(int entryTruncationBytes) {
    // Direct buffer that read results are copied from. Its size caps maxBytes in read and
    // readEntry, and a negative size makes allocateDirect throw.
    fEntryBufferSize = entryTruncationBytes;
    fEntryBuffer = ByteBuffer.allocateDirect(fEntryBufferSize);
  }

  /* connect to an ipool and open a subarea */
  public int connect(String ipoolURL, String subArea) throws IPoolException {
    // Nulls are rejected before any field is overwritten.
    if (null == ipoolURL || null == subArea) {
      fLastStatus = 180;
      throw new IPoolException(fLastStatus);
    }
    fIPoolURL = ipoolURL;
    fSubArea = subArea;
    log("Connect");
    fLastStatus = OTIPoolConnectionInit(ipoolURL, subArea);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int disconnect() throws IPoolException {
    log("Disconnect");
    // The fields are cleared before the native call, so they stay cleared even if it fails.
    fSubArea = null;
    fIPoolURL = null;
    fLastStatus = OTIPoolConnectionTerminate();
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int startTransaction() throws IPoolException {
    log("Transaction begin");
    fLastStatus = OTIPoolTransactionBegin();
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }  
  
  public int endTransaction(boolean commit) throws IPoolException {
    int status = -1;
    // Closes an open object first. status stays -1 if none was open, and it is only logged when
    // ending the transaction fails.
    if (0L != fObjectHandle) {
      status = closeObject();
    }
    // The counter is reset before ending, whether the transaction commits or rolls back.
    fObjectsInTransaction = 0;
    log("Transaction " + (commit ? "ended successfully" : "rolled back"));
    fLastStatus = OTIPoolTransactionEnd(commit);
    if (fLastStatus >= 99) {
      Log.log.write("closeobject returned status " + status, 0);  
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  } 
  
  /* return the error status from the most recent IPool operation */
  public int getErrorStatus() {
    return fLastStatus;
  }
  
  public int openObject(boolean forRead) throws IPoolException {
    if (0L == fTransactionHandle) {
      fLastStatus = 600;
      throw new IPoolException(fLastStatus);
    }
    log("Object open");
    fLastStatus = OTIPoolObjectOpen(fSubArea, (forRead ? 1 : 0));
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int closeObject() throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 800;
      throw new IPoolException(fLastStatus);
    }
    log("Object close");
    fLastStatus = OTIPoolObjectClose();
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int write(byte [] data) throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 600;
      throw new IPoolException(fLastStatus);
    }
    // Copies into a fresh direct buffer sized exactly to data on every call.
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
    bb.put(data); // copies data to bb
    log("Raw object write");
    fLastStatus = OTIPoolObjectWrite(bb);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }

  /**
   * @param maxBytes - the number of bytes to read from fEntryBuffer
   */
  protected void truncateData(long maxBytes) {
    // Uses the byte count from the last read, so at most that many bytes are copied.
    truncateData(fEntryBuffer, (int)maxBytes, fEntryBufferUsed);
  }
  
  /**
   * @param bb - bytes from the ipool layer
   * @param maxBytes - the maximum number of bytes to read from the ipool buffer
   */
  protected void truncateData(ByteBuffer bb, long maxBytes) {
    // Treats the buffer's limit as the number of valid bytes.
    truncateData(bb, (int)maxBytes, bb.limit());
  }
  
  /**
   * @param bb - bytes from the ipool layer
   * @param maxBytes - the maximum number of bytes to read from the ipool buffer
   * @param byteBufferUsed - the number of bytes that were actually put in the
   * ipool buffer (so we don't read off the end) returned from read operation.
   */
  protected void truncateData(ByteBuffer bb, int maxBytes, int byteBufferUsed) {
    // A maxBytes of -1 overrides the minimum, which would otherwise be -1.
    int len = Math.min(byteBufferUsed, maxBytes);
    
    // -1 means no limit on the number of bytes
    if (-1 == maxBytes)
      len = byteBufferUsed;
    
    /* a UTF-8 multi-byte character is 
     * 110xxxxx, two bytes
     * 1110xxxx, three bytes
     * 0xxxxxxx, ASCII one byte
     * 10xxxxxx, this is the 2nd, 3rd or 4th byte of a multi-byte sequence
     * so if we find the 2nd byte of a multi-byte char as the truncation point
     * back up until we are pointing to the first byte */
    if (len > 0 && len < byteBufferUsed) {
      // For example, bytes 41 E2 82 AC cut at 3 end on continuation 82 after lead E2, so len drops
      // to 1. Cut at 2, they end on lead E2, also giving len 1. C3 A9 cut at 2 is a whole two-byte
      // sequence and stays at 2.
      int b = bb.get(len -1);
      if ((b & 0x80) == 0x80) { //msb set
        if (((b & 0xf0) == 0xe0) || ((b & 0xe0) == 0xc0)) { //this is the beginning of a multi-byte sequence: 2 or 3; want to truncate
          len = len - 1;
        } else if (((b & 0xc0) == 0x80) && (len > 1)) { //subsequent byte; want to truncate
          if ((bb.get(len-2) & 0xf0) == 0xe0) {
            len = len - 2;
          } else if ((bb.get(len-2) & 0xe0) == 0xc0) {
            // complete two byte sequence, nothing to truncate
          }
        }
      }
    }
    // Copies from the buffer's current position while the checks above index from 0, so callers
    // rewind first.
    fData = new byte[len];
    bb.get(fData, 0, len);  //truncate as we're copying data locally
  }
  
  public int read(int maxBytes) throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 600;
      throw new IPoolException(fLastStatus);
    }
    // Resets the buffer position and the used count before the native call.
    rewind();
    // Clamps the request to the entry buffer size.
    maxBytes = maxBytes > fEntryBufferSize ? fEntryBufferSize : maxBytes;
    log("Raw object read");
    fEntryBufferUsed = OTIPoolObjectRead(maxBytes);
    truncateData(maxBytes);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  protected void rewind() {
    fEntryBuffer.rewind();
    fEntryBufferUsed = 0;
  }
  
  /* returns the data retrieved in the last read operation */
  public byte [] getData() {
    return fData;
  }
  
  public int mark() throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 600;
      throw new IPoolException(fLastStatus);
    }
    log("Mark");
    fLastStatus = OTIPoolObjectEntrySetMarker();
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int reset() throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 600;
      throw new IPoolException(fLastStatus);
    }
    log("Reset");
    fLastStatus = OTIPoolObjectEntryBackToMarker();
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int writeEntry(String key, byte [] value) throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 350;
      throw new IPoolException(fLastStatus);
    }
    ByteBuffer bb = ByteBuffer.allocateDirect(value.length);
    bb.put(value); // copies bytes to bb
    log("Entry write");
    fLastStatus = OTIPoolObjectEntryWrite(key, bb);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int readEntry(int maxBytes) throws IPoolException {
    if (0L == fObjectHandle) {
      fLastStatus = 300;
      throw new IPoolException(fLastStatus);
    }
    rewind();
    maxBytes = maxBytes > fEntryBufferSize ? fEntryBufferSize : maxBytes;
    log("Entry get");
    // The key is fetched before the value bytes. getKey and getValue then return this pair.
    fEntryKey = OTIPoolObjectEntryGet();
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    log("Entry read");
    fEntryBufferUsed = OTIPoolObjectEntryRead(maxBytes);
    truncateData(maxBytes);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  /* returns the key for the object retrieved in a successful read entry call */
  public String getKey() {
    return fEntryKey;
  }
  
  /* returns the value for the object retrieved in a successful read entry call */
  public byte [] getValue() {
    // Returns the same array as getData.
    return fData;
  }
  
  public int createIPool(String ipoolURL) throws IPoolException {
    log("Create IPool [" + ipoolURL + "]");
    fLastStatus = OTIPoolAdminCreate(ipoolURL);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int destroyIPool(String ipoolURL) throws IPoolException {
    log("Destroy IPool [" + ipoolURL + "]");
    fLastStatus = OTIPoolAdminDestroy(ipoolURL);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int getConfig(String ipoolURL, int param) throws IPoolException {
    log("Get IPool [" + ipoolURL + "] config param [" + Integer.toString(param) + "]");
    // The value is kept for getConfigValue.
    fConfigValue = OTIPoolAdminConfigGet(ipoolURL, param);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public String getConfigValue() {
    return fConfigValue;
  }
  
  public int setConfig(String ipoolURL, int param, String configValue) throws IPoolException {
    log("Set IPool [" + ipoolURL + "] config param [" + Integer.toString(param) + "] to [" + configValue + "]");
    fLastStatus = OTIPoolAdminConfigSet(ipoolURL, param, configValue);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public int listSubAreas(String ipoolURL) throws IPoolException {
    log("List subareas in IPool [" + ipoolURL + "]");
    // The list is kept for getSubAreas.
    fSubAreas = OTIPoolAdminSubAreaList(ipoolURL);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }

  public String [] getSubAreas() {
    return fSubAreas;
  }
  
  public int destroySubArea(String ipoolURL, String subArea) throws IPoolException {
    log("Destroy subarea [" + subArea + "] of IPool [" + ipoolURL + "]");
    fLastStatus = OTIPoolAdminSubAreaDestroy(ipoolURL, subArea);
    if (fLastStatus >= 99) {
      throw new IPoolException(fLastStatus);
    } 
    return fLastStatus;
  }
  
  public String getIPoolURL() {
    return fIPoolURL;
  }
  
  public String getSubArea() {
    return fSubArea;
  }
}
