package com.weldero.search.tools.profile;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.index.Index;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.LogFormatter;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;

/**
 * A class that profiles an Index based on an Ini and a IniSection.
 *
 * @see com.weldero.search.index.Index
 * @see DefaultProfiler
 * @see ConsoleReport
 */
public class IndexProfiler implements GridConstants {

    ///////////////////////
    /// Static Methods ///
    ////////////////////

    
    /**
     * Profiles an index.
     *
     * @param iniFile Ini file to retrieve the index path from.
     * @param ieSection index engine section of the ini file.
     */
    public static void profile (Ini iniFile, IniSection ieSection) throws FileNotFoundException {
        // The lock file sits in the configured IndexDirectory. createNewFile leaves an existing
        // file in place.
        File presumablyTheLockFileForTheIndex = new File (ieSection.getNonNullString ("IndexDirectory") + File.separator + "index.lck");
        RandomAccessFile lockFile;
        try {
            // tryLock returns null when another process holds the lock. The channel is not closed
            // here, and the fence at the end keeps it reachable, so the lock stays held through
            // profiling.
            presumablyTheLockFileForTheIndex.createNewFile();
            // grab an exclusive lock
            lockFile = new RandomAccessFile (presumablyTheLockFileForTheIndex, "rw");
            if (null == lockFile.getChannel().tryLock ()) {
                lockFile.close ();
                throw new SearchRuntimeException ("Index is already locked.");
            }
        }
        catch (IOException ex) {
            throw new SearchRuntimeException (ex);
        }


        Index index = new Index (iniFile, ieSection, 1, true);

        // Profiles memory at FIELDS_COMPONENTS level and prints the tree to System.out.
        Profiler profiler = new DefaultProfiler (ProfileType.MEMORY, ProfileLevel.FIELDS_COMPONENTS);
        profiler.profile(index);
        profiler.report (new ConsoleReport());
        Reference.reachabilityFence (lockFile);
    }


    /////////////////////////////////
    /// Static Fields (Arguments) ///
    ///////////////////////////////

    public static String fArguments = "-iniFile iniFile -indexengine iename [-verbose false] [-outfile out]";

    /**
     * This is the main entry point for running an IndexProfiler.
     */
    public static void main(String[] args) {

        // Exits with 0 on success. It exits with 1 on a failed profile or on bad arguments, after
        // printing the usage line.
        try {
            if (profile(args))
                System.exit(0);
            else
                System.exit(1);
        } catch (InvalidArgumentsException e) {
            System.err.println("Usage: IndexProfiler " + fArguments);
            System.exit(1);
        }
    }

    /* 
     * Profiles the index using the Arguments.
     *
     * @param argv Arguments to parse using ArgumentUtil.
     *
     * @see com.weldero.util.usage.ArgumentUtil
     *
     * @return true if successful, otherwise false.
     */
    public static boolean profile(String[] argv) throws InvalidArgumentsException {
        ArgumentUtil au = new ArgumentUtil(fArguments);
        au.storeArgs(argv);
        
        // The output file is optional, and the log creation mode depends on whether one was given.
        String logFileName = au.getStringArg("outfile", null);
        boolean verbose = au.getBoolArg("verbose", false);

        Ini iniFile = new Ini(au.getStringArg("iniFile"));
        // For example, "-indexengine ie1" selects the section "IndexEngine_ie1".
        IniSection ieSection = iniFile.getSectionOrException("IndexEngine_" + au.getStringArg("indexengine"));

        try {
            int logCreationStatus = logFileName != null ? 1 : 3;
            Log.log = new Log.Basic(logFileName, logCreationStatus, 0, verbose ? 5 : 4, new OutputLogFormatter());

            profile(iniFile, ieSection);
            return true;
        } catch (Exception e) {
            Log.log.write("Maintenance failed!", e, 2);
            return false;
        }
    }

    ////////////////////////
    /// Internal Classes ///
    //////////////////////

    /**
     * A Simple Log Formatter that does not print any headers.
     */
    private static class OutputLogFormatter implements LogFormatter {

        public void writeVersion(PrintWriter out) throws IOException {
        }

        public int parseVersion(String line) {
            return -1;
        }

        /**
         * An empty action writes nothing. Each written line is flushed at once.
         */
        public void write(PrintWriter out, String action, String extra, int logLevel) throws IOException {
            if (action.length() > 0) {
                out.write(action);
                if (extra.length() > 0) {
                    out.write(" - ");
                    out.write(extra);
                }
                out.println();
                out.flush();
            }
        }

        public void write(PrintWriter out, String extraDesc, Throwable e, int logLevel) throws IOException {
            out.println(extraDesc);
            e.printStackTrace(out);
        }
    }
}
