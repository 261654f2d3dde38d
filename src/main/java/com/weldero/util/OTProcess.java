package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.File;
import java.io.IOException;

/**
 * OTProcess can be used in a variety of ways: 
 * 
 * Generic way to execute Process or way to get Process information. 
 * UNIX processes can be accessed directly via /proc/#pid etc...
 * This class provides consistent Windows access through the jniproc
 * native library.
 * 
 * The main items at this time are memory info, cpu info and start/wait/destroy for processes.
 */
public class OTProcess
{
    /**
     * Native exec, wait and kill are used only when this is true and the library loaded. Memory
     * and CPU queries need only the library.
     */
    public static boolean sUseJNIProcess = false;
    
    private static boolean sJNIProcessSupported = true;

    private Process fJavaProcess;

    private String fCommand;

    private String fWorkingDir;

    private int fPID;

    public static void main(String args[])
    {
        // if supported then use (if not, no big deal)
        sUseJNIProcess = true;
    }

    /**
     * The library is loaded only on supported OS names. A load failure is written to Log.log at
     * GuaranteedOutputLevel and disables the native calls instead of failing class initialization.
     */
    static
    {
        if (OTProcess.supportedOS())
        {
            try
            {
                System.loadLibrary("jniproc");
                sJNIProcessSupported = true;
            }
            catch (Throwable e)
            {
                Log.log
                        .write(
                                "System could not load jniproc(.dll/.so/.sl) - check your PATH/LD_LIBRARY_PATH/SHLIB_PATH.",
                                e.getMessage(), Log.GuaranteedOutputLevel);
                sJNIProcessSupported = false;
            }
        }
        else
        {
            sJNIProcessSupported = false;
        }
    }

    private static native String[] getNativeMemoryFieldDescriptions();

    private native long[] getNativeMemoryInfo(int processID);

    private static native String[] getNativeCPUFieldDescriptions();

    private native long[] getNativeCPUInfo(int processID);

    private static native String[] getNativeSystemMemoryFieldDescriptions();

    private static native long[] getNativeSystemMemoryInfo();

    private native int execProcess(String cmd, String workdir);

    private native int waitForProcess(int pid);

    private native int killProcess(int pid);

    /**
     * Case-insensitive. "Windows XP" and "Windows Server 2003" give true; "Windows 10" and "Linux"
     * give false.
     */
    public static final boolean supportedOS()
    {
        boolean retVal = false;

        String osName = System.getProperty("os.name");

        if (osName.toLowerCase().indexOf("windows") >= 0
                && (osName.toLowerCase().indexOf("2003") >= 0 || osName
                        .toLowerCase().indexOf("xp") >= 0))
        {
            retVal = true;
        }

        return retVal;
    }

    public static OTProcess exec(String cmd, String workdir) throws IOException
    {
        OTProcess retVal = new OTProcess(cmd, workdir);
        return retVal;
    }

    /**
     * On the native path, fPID comes from execProcess and fJavaProcess stays null. On the Java
     * path, fPID stays -1, and workdir must not be null because it is wrapped in a File.
     */
    private OTProcess(String cmd, String workdir) throws IOException
    {
        fCommand = cmd;
        fWorkingDir = workdir;
        fPID = -1;

        // Logged at the guaranteed level, so every launch is recorded whatever the configured
        // level.
        Log.log.write("starting process", cmd, Log.GuaranteedOutputLevel);

        if (sJNIProcessSupported && sUseJNIProcess)
        {
            fPID = execProcess(fCommand, fWorkingDir);
        }
        else
        {
            // The command is split at white space, as Runtime.exec splits it. The child's output
            // is discarded, because a pipe that nobody reads fills and blocks the child.
            fJavaProcess = new ProcessBuilder(fCommand.trim().split("\\s+"))
                    .directory(new File(fWorkingDir)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        }
    }

    /**
     * Construct an OTProcess based on a process ID
     * @param processID - an OT implementation specific process ID 
     */
    public OTProcess(int processID)
    {
        fPID = processID;
    }

    /**
     * Returns the process ID given at construction or returned by the native
     * exec; -1 for processes started through the Java runtime.
     *
     * @return process ID (PID) as an integer
     */
    public int getProcessID()
    {
        return fPID;
    }

    /**
     * Return the names of the memory fields as an array, in the order of the
     * values returned by getMemoryInfo; null if the native library is not available.
     */
    public static String[] getMemoryFieldDescriptions()
    {
        String[] retVal = null;
        if (sJNIProcessSupported)
        {
            retVal = getNativeMemoryFieldDescriptions();
        }
        return retVal;
    }

    /**
     * Returns null when the native library is not loaded.
     */
    public long[] getMemoryInfo()
    {
        long[] retVal = null;
        if (sJNIProcessSupported)
        {
            retVal = getNativeMemoryInfo(fPID);
        }
        return retVal;
    }

    /**
     * Returns the exit value. Throws when the process was built from a PID while the native path
     * is off.
     */
    public int waitFor() throws InterruptedException
    {
        int retVal = -1;
        if (sJNIProcessSupported && sUseJNIProcess)
        {
            retVal = waitForProcess(fPID);
        }
        else
        {
            if (fJavaProcess == null)
            {
                throw new SearchRuntimeException(
                        "Cannot waitFor a Java Process via reference to process ID.  Use sUseJNIProcess = true to do this.");
            }

            retVal = fJavaProcess.waitFor();
        }
        return retVal;
    }

    public void destroy()
    {
        if (sJNIProcessSupported && sUseJNIProcess)
        {
            // The native result is ignored.
            killProcess(fPID);
        }
        else
        {
            if (fJavaProcess != null)
            {
                fJavaProcess.destroy();
            }
        }
    }

    /**
     * Return the names of the system memory fields as an array, in the order
     * of the values returned by getSystemMemoryInfo; null if the native library
     * is not available.
     */
    public static String[] getSystemMemoryFieldDescriptions()
    {
        String[] retVal = null;
        if (sJNIProcessSupported)
        {
            retVal = getNativeSystemMemoryFieldDescriptions();
        }
        return retVal;
    }

    public static long[] getSystemMemoryInfo()
    {
        long[] retVal = null;
        if (sJNIProcessSupported)
        {
            retVal = getNativeSystemMemoryInfo();
        }
        return retVal;
    }

    /**
     * Return the names of the cpu fields as an array
     */
    public static String[] getCPUFieldDescriptions()
    {
        String[] retVal = null;
        if (sJNIProcessSupported)
        {
            retVal = getNativeCPUFieldDescriptions();
        }
        return retVal;
    }

    /**
     * Return the cpu values of this process, in the order of getCPUFieldDescriptions
     */
    public long[] getCPUInfo()
    {
        // Returns null when the native library is not loaded.
        long[] retVal = null;
        if (sJNIProcessSupported)
        {
            retVal = getNativeCPUInfo(fPID);
        }
        return retVal;
    }

}
