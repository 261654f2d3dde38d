package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * To change the selection criteria permanently for process that use this log, override the
 * allowCurrentThreadToLog method
 */
public class Log implements CommonConstants
{

    /**
     * Fallback used when the stdout log cannot be built. Its formatter ignores every call, so
     * anything written to it goes nowhere.
     */
    public static Log nullLog = new Log(-1, LogFormatter.Null.instance);

    public static Log stdoutLogAll;

    /**
     * Global log used by static callers and by LogOutputStream. It starts as stdoutLogAll and init
     * replaces it.
     */
    public static Log log; // at this time you don't know your log level, so
                           // log everything!

    /**
     * use debug or verbose level for operations which may happen thousands or
     * millions of times User is not intended to get these messages. Example
     * debug or verbose messages: function enter and exit statements for
     * commonly-used methods like getters, setters, marshalling, etc -- these
     * methods should not get entry/exit statements, reserve those for especially
     * interesting calls. Constructor entry debuggings statements should specify
     * the class name so they are easily grep'd out
     */
    public static final int InfoLevel = 5;

    /**
     * use status for frequent operations (more than 10 times in a batch)
     */
    public static final int StatusLevel = 4;

    /**
     * use warnings just when something user-visible is either partially failed
     * or should be corrected. Example: Unique ID bad
     */
    public static final int WarningLevel = 3;

    /**
     * use error for fatal record-level problem.
     */
    public static final int ErrorLevel = 2;

    /**
     * use severe error for fatal database-level problem
     */
    public static final int SevereErrorLevel = 1;

    /**
     * use these outputs when you really do want these recorded even in OFF
     * mode: creation info, basic stats, etc...
     */
    public static final int GuaranteedOutputLevel = 0;

    /**
     * lower bound of the valid log levels
     */
    public static final int LogLevelLowValue = 0;

    /**
     * upper bound of the valid log levels
     */
    public static final int LogLevelHighValue = 5;

    /**
     * Values for logCreationStatus in Basic: append to the file, truncate it, rename the old file
     * aside first, or write only to System.out.
     */
    public static final int CreationStatusAppend = 0;

    public static final int CreationStatusReplace = 1;

    public static final int CreationStatusDatedFileName = 2;

    public static final int CreationStatusStdOutOnly = 3;

    /**
     * A non-null saved stream means stdout/stderr are currently redirected. connect and release
     * both rely on this.
     */
    private static PrintStream oldStdout;

    private static PrintStream oldStderr;

    public static boolean sStdoutStderrConnectedToGlobalLog = false;

    /**
     * The PrintStreams have no autoflush, so printed text collects in the LogOutputStream buffer.
     * It reaches the log, at ErrorLevel, only when the stream is flushed, and then as one entry.
     * Calling this twice without releasing in between throws.
     */
    public static synchronized void connectStdoutStderrToGlobalLog()
    {
        if ((oldStdout != null) || (oldStderr != null))
        {
            throw new SearchRuntimeException(
                    "Stdout/Stderr already connected to a log.");
        }

        oldStderr = System.err;
        oldStdout = System.out;
        System.setErr(new PrintStream(new LogOutputStream("stderr",
                                                          ErrorLevel)));
        System.setOut(new PrintStream(new LogOutputStream("stdout",
                ErrorLevel)));
        sStdoutStderrConnectedToGlobalLog = true;
    }

    /**
     * Restores only the streams that were saved, so it does nothing harmful when not connected.
     * Afterwards connect may be called again.
     */
    public static synchronized void releaseStdoutStderr()
    {
        if (oldStderr != null)
        {
            System.setErr(oldStderr);
            oldStderr = null;
        }

        if (oldStdout != null)
        {
            System.setOut(oldStdout);
            oldStdout = null;
        }

        sStdoutStderrConnectedToGlobalLog = false;
    }

    /**
     * howOftenSync 0 flushes on every write, because numberOfWrites is at least 1 after the
     * increment. If construction fails, log still receives nullLog, so Log.log is set once class
     * initialization finishes.
     */
    static
    {
        try
        {
            stdoutLogAll = new Basic(null, CreationStatusStdOutOnly, 0,
                    InfoLevel, LogFormatter.File.instance);
        }
        catch (IOException e)
        {
            stdoutLogAll = nullLog;
            e.printStackTrace();
        }
        log = stdoutLogAll;

    }

    // this should only be used for initialization, otherwise it may mess up
    // log file data; if the global log already writes to the same file name,
    // only its settings are changed
    public static synchronized boolean init( String log_filename,
                                             int log_creation_status,
                                             int howOftenSync, int log_level )
    {
        // Uses the same File formatter as the static stdout log.
        return init(  log_filename,
                      log_creation_status,
                      howOftenSync,  log_level, LogFormatter.File.instance);
      
    }
    
    /**
     * Filenames are compared as given, not as canonical paths. A matching name only updates sync
     * count, level and formatter, so no second lock is taken on the same file. The previous global
     * log is neither synced nor closed when a new one replaces it.
     */
    public static synchronized boolean init( String log_filename,
            int log_creation_status,
            int howOftenSync, int log_level, LogFormatter fmt)
    {

        // Kept so that a failed open leaves the global log unchanged.
        Log start_log = log;
        boolean success = false;

        if (log instanceof Basic && log != null
                && log_filename != null)
        {
            // in this case, if same filename then you can change values
            Basic l = (Basic) log;
            if (l.logFileName != null
                    && l.logFileName.equals(log_filename))
            {
                l.howOftenSync = howOftenSync;
                l.logLevel = log_level;
                l.formatter = fmt;
                return true; // modified existing log with same filename
            }
        }

        try
        {

            // An IOException is written to the previous log and false is returned. Unchecked
            // failures, such as a lock that cannot be taken, propagate to the caller.
            log = new Basic(log_filename, log_creation_status, howOftenSync,
                    log_level, fmt);
            success = true;
        }
        catch (IOException e)
        {
            log = start_log;
            log.write(e);
        }
        finally
        {
            if (!success)
            {
                log = start_log;
            }
        }

        return success;
    }

    /**
     * Writes to System.out, or to a file guarded by a lock file beside it. For example,
     * /logs/app.log is guarded by /logs/.app.log.lock. The FileLock is held for the life of the
     * log, so another process opening the same file fails.
     */
    public static class Basic extends Log
    {

        protected FileOutputStream fos;

        protected String lockFileName;

        protected FileOutputStream lockFOS;

        protected FileLock lock;

        protected OutputStreamWriter osw;

        protected PrintWriter out;

        protected FileDescriptor fd;

        /**
         * Number of entries between flushes of the writer chain. Only sync() and close() force
         * data to disk.
         */
        protected int howOftenSync;

        protected int numberOfWrites;

        protected String logFileName;

        protected boolean logToFile = false;

        public Basic(String filename, int logCreationStatus, int howOftenSync,
                int log_level, LogFormatter fmt) throws IOException
        {

            super(log_level, fmt);

            String fullpath = null;

            this.howOftenSync = howOftenSync;

            logFileName = filename;

            if (logCreationStatus == CreationStatusStdOutOnly)
            {
                osw = new OutputStreamWriter(System.out);
                
                logToFile = false;
            }
            else
            {

                // The lock file is built from the canonical path, so relative names and ".." still
                // put it in the real directory.
                File testFile = new File(filename).getCanonicalFile();

                fullpath = testFile.getCanonicalPath();

                String directory = testFile.getParent();
                lockFileName = (directory == null ? "" : directory + "/")
                        + "." + testFile.getName() + ".lock";

                File lockFile = new File(lockFileName);

                // if creating but log file & lock file already exists, then
                // append!
                if (logCreationStatus == CreationStatusReplace
                        && testFile.exists() && lockFile.exists())
                {
                    // A leftover lock file, as kept by close(false), turns Replace into Append.
                    // The old content is then preserved and the append marker is written below.
                    logCreationStatus = CreationStatusAppend;
                }

                if (logCreationStatus == CreationStatusAppend)
                    fos = new FileOutputStream(filename, true);
                else if (logCreationStatus == CreationStatusReplace)
                    fos = new FileOutputStream(filename, false);
                else if (logCreationStatus == CreationStatusDatedFileName)
                {
                    // The old file becomes "<filename>-<milliseconds>". The rename result is
                    // ignored, so when no old file exists a fresh file is still created.
                    Date d = new Date();
                    String lfNew = filename + "-" + Long.toString(d.getTime());
                    File f = new File(filename);
                    File fnew = new File(lfNew);
                    f.renameTo(fnew);
                    fos = new FileOutputStream(filename, false);
                }
                
                logToFile = true;
               
                // File output is UTF-8, while the stdout branch uses the platform default charset.
                // fd is kept for sync().
                osw = new OutputStreamWriter(fos, "UTF-8");
                fd = fos.getFD();
                lockFOS = new FileOutputStream(lockFileName, false);
                // tryLock returns null when another process holds the lock. Within this JVM an
                // overlapping lock throws OverlappingFileLockException instead.
                try
                {
                    lock = lockFOS.getChannel().tryLock();
                }
                catch (RuntimeException e)
                {
                    osw.close();
                    lockFOS.close();
                    throw e;
                }
                if (lock == null)
                {
                    osw.close();
                    lockFOS.close();
                    System.err
                            .println("Basic Log could not lock file "
                                    + filename);
                    throw new SearchRuntimeException("Could not lock file "
                            + filename);
                }
            }

            out = new PrintWriter(new BufferedWriter(osw));

            // The header is written for files only. Every header line is "<time>:<text>", so
            // readers can split on the first ':'.
            if (logCreationStatus != CreationStatusStdOutOnly)
            {
                // write out basic info !!!!!
                long time = GeneralUtils.getTime();

                // Separates the previous content from this run's entries.
                if (logCreationStatus == CreationStatusAppend)
                    out.println(time + ":" + appendLogString);

                // date without ':'s so splitting the line on ':' works
                out.println(time
                        + ":"
                        + DateFormat.getDateTimeInstance().format(new Date())
                                .replace(':', ';'));

                // Written first so that the formatter's parseVersion can identify the file layout.
                fmt.writeVersion(out);

                out.println(time + ":Codeline=" + "10.0.1");

                if (fullpath != null)
                {
                    out.println(time + ":LogFile=" + fullpath);
                }
                out.println(time + ":LogLevel=" + log_level);
                out.println(time + ":HowOftenSync=" + howOftenSync);

                // write OS info...
                Properties p = System.getProperties();
                outputProperty(out, time, p, "java.vm.version");
                outputProperty(out, time, p, "java.vm.vendor");
                outputProperty(out, time, p, "java.vm.name");
                // Includes every property whose name starts with "os." or contains ".os.", in
                // Properties enumeration order.
                for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    if (name.startsWith("os.") || name.indexOf(".os.") >= 0)
                    {
                        outputProperty(out, time, p, name);
                    }
                }
                outputProperty(out, time, p, "user.name");
                outputProperty(out, time, p, "user.language");
                outputProperty(out, time, p, "user.country");

                out.println(time + ":Runtime.maxMemory="
                        + Runtime.getRuntime().maxMemory());

                // Forces the header to disk before any entry is written.
                sync();

            }

            // Header lines do not count toward howOftenSync.
            numberOfWrites = 0;

        }

        static final void outputProperty(PrintWriter out, long time,
                Properties p, String name)
        {
            out.println(time + ":" + name + "=" + p.getProperty(name));
        }

        /**
         * A higher number is more verbose. With logLevel 3 (WarningLevel), levels 0 to 3 are
         * written and Status (4) and Info (5) are dropped.
         */
        public synchronized void write(String action, String extra, int logLevel)
        {
            if (logLevel > this.logLevel
                    || !allowCurrentThreadToLog(logLevel))
            {
                return;
            }

            try
            {
                formatter.write(this.out, action, extra, logLevel);

                numberOfWrites++;

                if (numberOfWrites >= howOftenSync)
                {
                    out.flush();
                    numberOfWrites = 0;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Formatter IOExceptions are printed and rethrown unchecked, so callers do not
                // need to declare them.
                throw new SearchRuntimeException(e,
                        1);
            }
        }

        /**
         * this method can be used to write out a description (extraDesc)
         * followed by the stacktrace of the exception for debug purposes 
         * 
         * @param extraDesc
         * @param e
         * @param logLevel
         */
        public synchronized void write(String extraDesc, Throwable e, int logLevel)
        {
            if (logLevel > this.logLevel
                    || !allowCurrentThreadToLog(logLevel))
            {
                return;
            }

            try
            {

                formatter.write(this.out, extraDesc, e, logLevel);
                numberOfWrites++;

                if (numberOfWrites >= howOftenSync)
                {
                    out.flush();
                    numberOfWrites = 0;
                }
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                throw new SearchRuntimeException(e2,
                        1);
            }
        }

        public synchronized void sync()
        {

            try
            {
                out.flush();
                if (logToFile)
                    fd.sync();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new SearchRuntimeException(e,
                        1);

            }
        }

        public synchronized void close()
        {

            close(true);

        }

        /**
         * The order is flush, sync, close the streams, release the lock, then delete the lock
         * file. close(false) leaves the lock file, and a later Replace open of the same name then
         * appends. For the stdout log this only flushes; System.out stays open.
         */
        public synchronized void close(boolean removeLockFile)
        {

            try
            {
                out.flush();
                if (logToFile)
                {
                    fd.sync();
                    osw.close();
                    fos.close();

                    lock.release();
                    lockFOS.close();

                    if (removeLockFile)
                    {
                        FileUtils.deletePath(lockFileName);
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new SearchRuntimeException(e,
                        1);
            }

        }

    }

    /**
     * Intended range is LogLevelLowValue to LogLevelHighValue. It is not checked here, and nullLog
     * uses -1.
     */
    protected int logLevel;

    protected LogFormatter formatter;

    /**
     * Marker line written when an existing log file is appended to
     */
    public static String appendLogString = "------- appended log begins -------";

    /**
     * The base class write methods never compare levels; only Basic does. Thread filtering starts
     * off.
     */
    public Log(int log_level, LogFormatter fmt)
    {
        logLevel = log_level;
        formatter = fmt;
        
        //Threads to filter is by default empty, so every thread logs unless it is explicitly excluded from logging
        fLogThreadFilteringOn = false;
        fThreadsToFilter = new HashMap();
    }

    /**
     * Get the log level that was configured for the log file ( ex: 5 )
     * 
     * @return the log level
     */
    public int getLogLevel()
    {
        return logLevel;
    }

    /**
     * Turn logging on or off for the current thread.
     */
    public synchronized void toggleLoggingForCurrentThread( boolean bAllowLogging )
    {
        if ( bAllowLogging )
        {
            fThreadsToFilter.remove( Thread.currentThread().getName() );
        }
        else
        {
            fThreadsToFilter.put( Thread.currentThread().getName(), null );
        }
        // When the map is empty, allowCurrentThreadToLog can return without taking the lock.
        fLogThreadFilteringOn = fThreadsToFilter.size() > 0 ? true : false;
    }
    
    /**
     * Only levels above WarningLevel (Status, Info) can be filtered. Warnings, errors and
     * guaranteed output always pass. The flag is read without holding the lock.
     */
    protected boolean allowCurrentThreadToLog(int log_level)
    {
        if ( fLogThreadFilteringOn && log_level > Log.WarningLevel )
        {
            synchronized( this )
            {
                return !fThreadsToFilter.containsKey( Thread.currentThread().getName() );
            }
        }
        return true;
    }

    /**
     * The constructor body runs after this initializer and sets the flag to false.
     */
    private boolean fLogThreadFilteringOn = true;

    private Map fThreadsToFilter = null;
    
    /**
     * The formatter receives a null writer, so only a formatter that does not touch it, such as
     * Null, works here.
     */
    public synchronized void write(String action, String extra, int logLevel)
    {
        try
        {
            if (allowCurrentThreadToLog(logLevel))
            {
                formatter.write(null, action, extra, logLevel);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new SearchRuntimeException(e,
                    1);
        }

    }

    /**
     * this method can be used to write out a description (extraDesc)
     * followed by the stacktrace of the exception for debug purposes 
     * 
     * @param extraDesc
     * @param e
     * @param logLevel
     */
    public synchronized void write(String extraDesc, Throwable e, int logLevel)
    {
        try
        {
            if (allowCurrentThreadToLog(logLevel))
            {
                formatter.write(null, extraDesc, e, logLevel);
            }
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
            throw new SearchRuntimeException(e2,
                    1);
        }
    }

    /**
     * An empty extra leaves the last File field empty; Readable omits the " - ".
     */
    public synchronized void write(String action, int logLevel)
    {
        write(action, "", logLevel);
    }

    public synchronized void write(String desc, Throwable e)
    {
        write(desc, e, Log.ErrorLevel);
    }

    public synchronized void write(Throwable e, int logLevel)
    {
        write("", e, logLevel);
    }

    public synchronized void write(Throwable e)
    {
        if (this.logLevel > this.logLevel)
            return;
        write(e, Log.ErrorLevel);

    }

    /**
     * No-ops in the base class; Basic overrides sync and close.
     */
    public synchronized void sync()
    {

    }

    public synchronized void close()
    {
    }

    public synchronized void close(boolean removeLockFile)
    {
    }

}
