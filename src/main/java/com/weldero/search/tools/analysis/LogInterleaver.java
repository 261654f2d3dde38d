package com.weldero.search.tools.analysis;

import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.FileUtils;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.TreeSet;

// begin class LogInterleaver

/**
 * This class will take multiple log files and interleave them by timestamp.
 * <p>An entry is assumed to start with a 14 character timestamp whose last
 * character (index 13) is the first ':' on the line.
 * <p>Lines without such a timestamp are appended to the preceding entry.
 */
public class LogInterleaver {

    // begin class LogLineComparator

    public class LogLineComparator implements Comparator {

        /**
         * Orders entries by timestamp string, then by source log name. A result of 0 would make
         * the TreeSet treat two entries as duplicates and keep only one, so ties must be broken.
         */
        public int compare(Object o1, Object o2) {
            //if timestamps match, do alphabetical string compare
            //else do timestamp compare
            LogLine l1 = (LogLine)o1;
            LogLine l2 = (LogLine)o2;
            // Timestamps compare as plain strings, so they only sort in time order when they are
            // fixed width. An empty timestamp sorts before every other one.
            int retVal = l1.fTimeStamp.compareTo(l2.fTimeStamp);
            if (retVal == 0) {
                return l1.fLogName.compareTo(l2.fLogName);
            } else {
                return retVal;
            }
        }
    }

    // end class LogLineComparator

    // begin class LogLine

    private class LogLine {

        private StringBuffer fData;
        protected String fTimeStamp;
        private Log fLog;
        protected String fLogName;


        /**
         * Every entry starts with its source file name and a ':', so interleaved output shows
         * where each entry came from.
         */
        public LogLine(Log log) {
            fData = new StringBuffer();
            fTimeStamp = "";
            fLog = log;
            fLogName = log.fSur.getFileName();
            fData.append(fLogName).append(':');
        }

        public LogLine getNextLine() {
            return fLog.readNext();
        }

        /**
         * Prints the entry to the stream writer.
         * @param w The writer to dump the entry.
         */
        public void print(com.weldero.search.util.StreamUTF8Writer w) {
            w.write(fData.toString());
        }

        /**
         * Returns the data in the line, with no terminating newline.
         * @return The line.
         */
        public String toString() {
            return fData.toString();
        }
    }

    // end class LogLine

    // begin class Log

    public class Log {
        private com.weldero.search.util.StreamUTF8Reader fSur;
        private String fNextLine;
        protected String fLineSeparator;

        // New log with a given StreamUTF8Reader
        // - line separator is taken from the system properties
        public Log(com.weldero.search.util.StreamUTF8Reader suw) {
            fLineSeparator = System.getProperty("line.separator");
            fSur = suw;
            fNextLine = null;
        }

        /**
         * Returns the next entry, or null once the reader is closed and no lookahead line is left.
         * fNextLine holds the lookahead: the timestamped line that ended the previous entry. On
         * the first call there is no lookahead, so the entry has an empty timestamp and holds only
         * the lines before the first timestamped line.
         */
        public LogLine readNext() {
            LogLine retVal = null;
            if (fSur == null && fNextLine == null) {
                retVal = null;
            } else {
                retVal = new LogLine(this);
                if (fNextLine != null) {//we have a line....
                    retVal.fData.append(fNextLine);
                    // A first ':' at index 13 marks a new entry. substring(0, 14) then takes the
                    // 14 characters up to and including that ':'.
                    if (fNextLine.indexOf(':') == 13) {//i.e., this is a new entry.
                        //so, give it a timestamp
                        retVal.fTimeStamp = fNextLine.substring(0, 14);
                    }
                }
                fNextLine = null;
                if (fSur != null) {
                    // Appends continuation lines until a timestamped line turns up. That line
                    // stays in fNextLine for the next call.
                    while (((fNextLine = fSur.readLine()) != null) && ((fNextLine.indexOf(':') != 13))) { //see if we got one yet...
                        retVal.fData.append(fLineSeparator).append(fNextLine);
                    }
                    // At end of file the reader is closed and dropped. The next call returns only
                    // the remaining lookahead, then null.
                    if (fNextLine == null) {
                        fSur.close();
                        fSur = null;
                    }
                }
            }
            return retVal;

        }
    }

    // end class Log

     public static String sArgSpec = "-d logDir -o outputFile";

    public static String sAlternateArgSpec = "outputFile logfile1 logfile2 logfile3 logfile4 logfile5...";

    private Log[] fLogs;

    private com.weldero.search.util.StreamUTF8Writer fSuw;

    /**
     * Used as a priority queue ordered by LogLineComparator.
     */
    private TreeSet heap  = new TreeSet(new LogLineComparator());

    /**
     * The whole job runs in the constructor: read, interleave, then finish the writer.
     */
    public LogInterleaver(com.weldero.search.util.StreamUTF8Reader[] surs, com.weldero.search.util.StreamUTF8Writer suw) {
        fSuw = suw;
        init(surs);
        interleave();
        fSuw.done();
    }

    /**
     * Primes the heap with the first entry of each log. A log that returns null adds nothing.
     */
    private void init(com.weldero.search.util.StreamUTF8Reader[] surs) {
        fLogs = new Log[surs.length];
        for (int i = 0; i < surs.length; i++) {
            fLogs[i] = new Log(surs[i]);
            LogLine line = fLogs[i].readNext();
            if (line != null) {
                heap.add(line);
            }
        }

    }

    /**
     * Takes the smallest entry, then prints it and the following entries from the same log while
     * their timestamps do not pass the next-smallest head. The log's next pending entry then goes
     * back into the heap.
     */
    private void interleave() {
        while (!heap.isEmpty()) {
            LogLine min = (LogLine) heap.first();
            LogLine next;
            heap.remove(min);
            //heap is now either empty or min+1 is heap.first().
            if (heap.isEmpty()) {
                // min's log is the only one left, so the rest of it follows in its own order.
                for (; min != null; min = min.getNextLine()) {
                    min.print(fSuw);
                }
                return;
            }
            next = (LogLine) heap.first();
            // Using <= keeps runs of equal timestamps from one log together rather than switching
            // logs between them.
            while (min != null && min.fTimeStamp.compareTo(next.fTimeStamp) <= 0) {
                min.print(fSuw);
                min = min.getNextLine();
            }
            if (min != null)
                heap.add(min);
        }
    }

    /**
     * Exits the process, so main never goes on after a usage message.
     */
    private static void usage() {
        System.out.println("Usage: LogInterleaver " + sArgSpec);
        System.out.println("  where every file in the directory will be treated as a log file, and the dir should match the working dir");
        System.out.println("OR");
        System.out.println("Usage: LogInterleaver outputFile logfile1 logfile2 logfile...");
        System.exit(0);
    }

    public static void main(String[] args) {

        String outputFile = null;

        String[] logFiles = null;

        ArgumentUtil autil = new ArgumentUtil(sArgSpec);
        try {
            autil.storeArgs(args);

            outputFile = autil.getStringArg("o");

            String dir = autil.getStringArg("d");
            File d = new File(dir);
            File[] files = d.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    return f.isFile();
                }
            });
            if (files == null) {
                usage();
            }
            logFiles = new String[files.length];
            for (int i = 0; i < logFiles.length; i++) {
                logFiles[i] = files[i].getAbsolutePath();
            }
        } catch (InvalidArgumentsException e) {
            // Falls back to the positional form: outputFile followed by log files. An existing
            // output file stops the run rather than being overwritten.
            if (args.length < 2) {
                usage();
            } else {
                //if out-file exists then say so

                if (FileUtils.fileExists(args[0])) {
                    System.out.println("Log file exists: " + args[0]);
                    System.exit(0);
                }
            }
            outputFile = args[0];
            logFiles = new String[args.length - 1];

            for (int i = 0; i < logFiles.length; i++) {
                logFiles[i] = args[i + 1];
            }
        }

        StreamUTF8Writer suw = new StreamUTF8Writer(outputFile);

        StreamUTF8Reader[] surs = new StreamUTF8Reader[logFiles.length];

        // All readers are opened before interleaving. Each Log closes its own reader when it
        // reaches end of file.
        for (int i = 0; i < logFiles.length; i++) {
            surs[i] = new StreamUTF8Reader(logFiles[i]);
        }
        new LogInterleaver(surs, suw);
    }
}
// end class LogInterleaver
