/*
 * Wraps a RandomAccessFile so that, when opened in "r" mode, a failed call is retried after
 * closing the file, reopening it and seeking back to the last good position. Each public method
 * stores its argument in a field and calls operation with an op code, then reads any result back
 * from a field. operation runs operations, the switch that touches the file, and handles recovery.
 * Files in other modes get any failure at once as a SearchRuntimeException. test lets callers
 * inject failures.
 */
package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;

public class RandomAccessFileWithReadRecovery
{
    //Keep read and write state information

    private RandomAccessFile fRAF;
    private FileDescriptor fFD;
    private String fName;
    private String fMode;
    private int fSleepInMsec;
    private int fInt;
    private int fOffset;
    private int fByteArrayLength;
    private long fPos;
    /**
     * File pointer after the last successful reader operation; recovery seeks here before
     * repeating an operation.
     */
    private long fLastReadPos;
    private long fLength;
    private boolean fIsAReader;
    private byte[] fByteArray;

     //Values for calls to method operation

    private final int op_openFile = 0; //constructor
    /**
     * The op codes are compile-time constants, which the switch in operations needs for its case
     * labels.
     */
    private final int op_seek = 1; //seek
    private final int op_readInt = 2; //readInt
    private final int op_getFD = 3; //getFileDescriptor
    private final int op_getLength = 4; //length
    private final int op_writeByteArray = 5; //write
    private final int op_getFilePointer = 6; //getFilePointer
    private final int op_setLength = 7; //setLength
    private final int op_readByteArrayFully = 8; //readByteArrayFully
    private final int op_writeInt = 9; //writeInt
    private final int op_closeFile = 10; //closeFile
    private final int op_writeByteArrayWithOffsetAndLength = 11; //write

    //Values for test_Case, which causes method operations() to throw an exception

    public static int test_ok = 0;
    public static int test_alwaysThrowException = 1;
    public static int test_throwExceptionAndRecover = 2;
    /**
     * Holds one of the test_ values; operations throws while it is positive.
     */
    private int fTestException;

    public RandomAccessFileWithReadRecovery(String fileName, String mode, int sleepInMsec)
    {
        fName = fileName;
        fMode = mode;
        // Only the exact mode "r" enables recovery; "rw" and every other mode fail on the first
        // error.
        fIsAReader = fMode.equals("r");
        fSleepInMsec = sleepInMsec;
        fRAF = null;
        fPos = 0L;
        fLastReadPos = 0L;
        fTestException = test_ok;
        // Opening also goes through operation, so a reader whose open fails gets the same retries.
        operation(op_openFile);
    }

    public void seek(long pos)
    {
        fPos = pos;
        operation(op_seek);
    }

    public int readInt()
    {
        operation(op_readInt);
        return fInt;
    }

    public void writeInt(int v)
    {
        fInt = v;
        operation(op_writeInt);
    }

    public FileDescriptor getFD()
    {
        operation(op_getFD);
        return fFD;
    }

    public long length()
    {
        operation(op_getLength);
        return fLength;
    }

    public void write(byte[] b)
    {
        fByteArray = b;
        operation(op_writeByteArray);
    }

    public long getFilePointer()
    {
        operation(op_getFilePointer);
        return fPos;
    }

    public void setLength(long len)
    {
        fLength = len;
        operation(op_setLength);
    }

    public void readFully(byte b[])
    {
        fByteArray = b;
        operation(op_readByteArrayFully);
    }

    public void close()
    {
        operation(op_closeFile);
    }

    public void write(byte b[], int off, int len)
    {
        fByteArray = b;
        fOffset = off;
        fByteArrayLength = len;
        operation(op_writeByteArrayWithOffsetAndLength);
    }

    public void test(int exception_type)
    {
        fTestException = exception_type;
    }

    //Operation handler

    private void operation(int op)
    {
        try
        { //no exceptions
            operations(op);
            // Not recorded after close, because the file is closed by then. Recording after other
            // ops lets a retry resume where the last good call ended.
            if(fIsAReader == true && op != op_closeFile)
                fLastReadPos = fRAF.getFilePointer();
            return;
        } catch(Exception e1)
        {
            if(fIsAReader == false)
                throw new SearchRuntimeException(e1);
            // Each of up to five attempts sleeps fSleepInMsec, reopens the file and seeks to
            // fLastReadPos before repeating op. An exception in any of these steps moves on to the
            // next attempt.
            for(int i = 0; i < 5; i++) //re-try after an exception
            {
                sleep();
                try
                {
                    if(fRAF != null)
                        fRAF.close();
                    fRAF = new RandomAccessFile(fName, fMode);
                    // Because this is the position from before the failed call, a retried readInt
                    // or readFully starts its read again from the same place.
                    fRAF.seek(fLastReadPos);
                    // An open needs no repeat, since the RandomAccessFile just created is the
                    // open.
                    if(op != op_openFile)
                        operations(op);
                    if(op != op_closeFile)
                        fLastReadPos = fRAF.getFilePointer();
                    return; //no exception
                } catch(Exception e2)
                {
                    continue; //another exception
                }
            }
            
            // After five failed attempts, the first exception is kept as the cause.
            throw new SearchRuntimeException("Unrecoverable I/O error", e1);
        }
    }
    
    // Performs the requested operation on the underlying file,
    // or throws if a test exception has been set.

    private void operations(int op)
        throws Exception
    {
        // Any positive value other than test_alwaysThrowException throws once and clears itself,
        // so a reader's first retry can succeed. With test_alwaysThrowException every retry throws
        // too, and operation ends in the unrecoverable error.
        if(fTestException > test_ok) //If testing, throw exception
        {
            if(fTestException == test_alwaysThrowException)
                throw new SearchRuntimeException("Always throw exception");
            fTestException = test_ok; //If not always, throw it just once
            throw new SearchRuntimeException("Throw exception once");
        }
        switch(op)
        {
        case op_openFile: // RandomAccessFileWithReadRecovery
            fRAF = new RandomAccessFile(fName, fMode);
            break;

        case op_seek: // seek
            fRAF.seek(fPos);
            break;

        case op_readInt: // readInt
            fInt = fRAF.readInt();
            break;

        case op_getFD: // getFileDescriptor
            fFD = fRAF.getFD();
            break;

        case op_getLength: // length
            fLength = fRAF.length();
            break;

        case op_writeByteArray: // write
            fRAF.write(fByteArray);
            break;

        case op_getFilePointer:  // getFilePointer
            fPos = fRAF.getFilePointer();
            break;

        case op_setLength:  // setLength
            fRAF.setLength(fLength);
            break;

        case op_readByteArrayFully: // readFully
            fRAF.readFully(fByteArray);
            break;

        case op_writeInt: // writeInt
            fRAF.writeInt(fInt);
            break;

        case op_closeFile: // close
            if(fRAF != null)
                fRAF.close();
            break;

        case op_writeByteArrayWithOffsetAndLength: // write
            fRAF.write(fByteArray, fOffset, fByteArrayLength);
            break;

        default:
            throw new SearchRuntimeException("Unknown case in RandomAccessFileWithReadRecovery");
        }
    }

    // Sleep for fSleepInMsec milli-seconds

    private void sleep()
    {
        try
        {
            // An interrupt or other exception only ends the wait early; the retry still goes
            // ahead.
            Thread.sleep(fSleepInMsec);
        } catch(Exception ignore) { }
    }
}
