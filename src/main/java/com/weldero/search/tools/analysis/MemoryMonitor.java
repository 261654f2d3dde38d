/*
 * Runs as a thread that writes one header row and then repeatedly samples memory and CPU figures
 * for a fixed set of process ids, plus system memory, writing them as comma separated rows through
 * Log and sleeping the polling interval between samples. Both constructors end in
 * constructorCommonality, which pairs each readable id with an OTProcess and caches the field
 * descriptions and blank placeholders. poll uses those placeholders to keep every row aligned with
 * the header. The pidfile constructor first pairs name and process id entries by their order in
 * the file. Nothing is sampled until start() runs the thread.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.OTProcess;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>This Class will monitor the memory and CPU usage of a set of processes, along with the
 * system memory, and periodically log the values to an output file.
 * <p>The processes are given either by an otadmin pid file or as a list of name:pid pairs (see sArgSpec).
 */
public class MemoryMonitor extends Thread{

    /**
     * main takes the pidfile route whenever that argument exists; -p and -r default there to 60
     * and 600 seconds.
     */
    public static final String sArgSpec = "-o outputfile (-pidfile otadmin_pidfile | -processes name:pid/name:pid/name:pid_ad_infinitum) [-p pollingIntervalSeconds] [-r runningTimeSeconds]";
    public static final String sThreadName = "MemMon";

    static {OTProcess.sUseJNIProcess = true;}

    /**
     * Label written in the first column of each system memory row.
     */
    protected static String sSystemIdentifier = "System";

    protected int fPollingSeconds;
    protected int fRunningTimeSeconds; //if < 1, forever
    protected String fOutputFile;
    protected IdentifiableProcess[] fProcesses;
    /**
     * Description arrays are fetched from OTProcess once, so the header and the placeholders built
     * from them agree.
     */
    protected String[] fProcessMemoryFields = null;
    protected String[] fSystemMemoryFields = null;
    protected String[] fProcessCPUFields = null;
    /**
     * Runs of commas standing for empty columns, so that a row can leave one group of fields
     * blank; see getPlaceHolder.
     */
    protected String fProcessMemPlaceHolder;
    protected String fProcessCPUPlaceHolder;
    protected String fSystemMemPlaceHolder;

    public MemoryMonitor(int secondsPerPoll, int secondsToRun, String pidfile, String outputfile) {
        //need to parse out the pidfile here and give it to the "ctor commonality"
        String readableIds[] = null;
        int[] pids = null;
        BufferedReader r = null;

        try {
            File f = new File(pidfile);
            r = new BufferedReader(new FileReader(f));
            String line = null;
            ArrayList ps = new ArrayList();
            ArrayList names = new ArrayList();
            int idx = -1;
            // Each <ProcessID> line adds a pid and each <Name> line adds a name, and they are
            // paired by position. For example, <ProcessID>1234</ProcessID> gives idx 15, the
            // closing tag's '<' found by searching from the '>' at 10, and substring(11, 15) is
            // 1234.
            while ((line = r.readLine()) != null) {
                if (line.startsWith("<ProcessID>")) {
                    idx = line.indexOf('<', 10);
                    ps.add(new Integer(Integer.parseInt(line.substring(11, idx))));
                } else if (line.startsWith("<Name>")) {
                    // The same scheme with the 6 character opening tag: <Name>abc</Name> gives idx
                    // 9 and the name abc.
                    idx = line.indexOf('<', 5);
                    names.add(line.substring(6, idx));
                }
            }
            // Unequal counts mean the pairing by position cannot hold, so construction stops here.
            if (names.size() != ps.size()) {
                throw new SearchRuntimeException("problem parsing the pids file.  Found " + names.size() + " names and " + ps.size() + " processs ids.");
            }
            readableIds = new String[names.size()];
            pids = new int[ps.size()];

            for (int i = 0; i < names.size(); i++) {
                readableIds[i] = (String) names.get(i);
                pids[i] = ((Integer) ps.get(i)).intValue();
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked; the finally block still closes the reader and
            // ignores a failure to close.
            throw new SearchRuntimeException(e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
        constructorCommonality(secondsPerPoll, secondsToRun, readableIds, pids, outputfile);
    }

    /**
     * This is a convenience constructor.
     * @param secondsPerPoll The number of seconds to wait between each poll.
     * @param secondsToRun The number of seconds to run.  If < 1, run forever.
     * @param identifiers An array of readable identifiers, one for each pid, parallel with the pids array.
     * @param pids An array of process ids to monitor.
     * @param outputfile The log file to write to, or null to use the current log.
     */
    public MemoryMonitor(int secondsPerPoll, int secondsToRun, String[] identifiers, int[] pids, String outputfile) {
        constructorCommonality(secondsPerPoll, secondsToRun, identifiers, pids, outputfile);
    }

    /**
     * This method does the initialization common to all constructors.
     */
    protected void constructorCommonality(int secondsPerPoll, int secondsToRun, String[] identifiers, int[] pids, String outputfile) {
        fPollingSeconds = secondsPerPoll;
        fRunningTimeSeconds = secondsToRun;
        fOutputFile = outputfile;
        // Checked before anything is built, so the loop below can read both arrays with one index.
        if (pids.length != identifiers.length) {
            throw new SearchRuntimeException("pids length is not equal to process identifiers length");
        }
        // With no output file, Log is left as it is and rows go to whatever log is current.
        if (fOutputFile != null) {
            Log.init(fOutputFile, 0, 1, 5);
        }
        setName(sThreadName);
        fProcesses = new IdentifiableProcess[pids.length];
        for (int i = 0; i < pids.length; i++) {
            fProcesses[i] = new IdentifiableProcess();
            fProcesses[i].fID = identifiers[i];
            fProcesses[i].fProcess = new OTProcess(pids[i]);
        }
        // Fetched once here; getFieldDescriptions fetches them again on each call.
        fProcessMemoryFields = OTProcess.getMemoryFieldDescriptions();
        fProcessMemPlaceHolder = getPlaceHolder(fProcessMemoryFields);
        fProcessCPUFields = OTProcess.getCPUFieldDescriptions();
        fProcessCPUPlaceHolder = getPlaceHolder(fProcessCPUFields);
        fSystemMemoryFields = OTProcess.getSystemMemoryFieldDescriptions();
        fSystemMemPlaceHolder = getPlaceHolder(fSystemMemoryFields);
    }

    /**
     * Returns fields.length - 1 commas, the separators between that many empty columns: three
     * fields give ",," and an empty array gives "". Joined between other groups by concatenate, it
     * yields empty values in those columns.
     */
    protected String getPlaceHolder(String[] fields) {
        String retVal = "";
        for (int i = 0; i < fields.length - 1; i++) {
            retVal = retVal + ",";
        }
        return retVal;
    }

    protected class IdentifiableProcess {
        public String fID;
        public OTProcess fProcess;
    }

    /**
     * Returns the comma separated descriptions of all logged fields.
     * @return a well formed string.
     */
    public static String getFieldDescriptions(){
        return concatenate(OTProcess.getMemoryFieldDescriptions(), OTProcess.getCPUFieldDescriptions(), OTProcess.getSystemMemoryFieldDescriptions());
    }

    public void run() {
        // Checked before each poll, so with -r 600 and -p 60 polls start at about 0, 60, ... 540
        // seconds. With fRunningTimeSeconds of 0 or less the loop never ends.
        long start = GeneralUtils.getTime();
        long runningTimeMillis = fRunningTimeSeconds * 1000;
        //log headers
        log("ProcessIdentifier", concatenate(fProcessMemoryFields, fProcessCPUFields, fSystemMemoryFields));
        while (fRunningTimeSeconds <= 0 || com.weldero.util.GeneralUtils.getTimeDiff(start) < runningTimeMillis) {
            poll();
            GeneralUtils.sleep(1000 * fPollingSeconds);
        }
    }

    /**
     * Every row has the header's column count. With two process memory fields, one CPU field and
     * two system fields, the system row's values are ",,,s1,s2": the "," placeholder, the empty
     * CPU placeholder, then the system values. Each process row is "m1,m2,c1,,", leaving the two
     * system columns empty.
     */
    protected void poll() {
        log(sSystemIdentifier, concatenate(fProcessMemPlaceHolder, fProcessCPUPlaceHolder, OTProcess.getSystemMemoryInfo()));
        for (int i = 0; i < fProcesses.length; i++) {
            log(fProcesses[i].fID, concatenate(fProcesses[i].fProcess.getMemoryInfo(), fProcesses[i].fProcess.getCPUInfo(), fSystemMemPlaceHolder));
        }
    }

    /**
     * msg1 becomes the row label and msg2 the comma separated values, written through the shared
     * Log.log at level 5.
     */
    protected void log(String msg1, String msg2) {
        Log.log.write(msg1, msg2, 5);
    }

    protected String concatenate(String one, String two, long[] three){
        return one + "," + two + "," + concatenate(three);
    }

    protected String concatenate(long[] one, long[] two, String three) {
        return concatenate(one) + "," + concatenate(two) + "," + three;
    }

    protected static String concatenate(String[] one, String[] two, String[] three) {
        return concatenate(one) + "," + concatenate(two) + "," + concatenate(three);
    }

    /**
     * Appends each value with a trailing comma, then cuts the last one: {3, 7} gives "3,7", while
     * null or an empty array gives "".
     */
    protected static String concatenate(long[] array) {
        String msg = "";
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                msg = msg + array[i] + ",";
            }
            if (msg.length() > 0) {
                msg = msg.substring(0, msg.length() - 1);
            }
        }
        return msg;
    }

    /**
     * Same joining for strings; used for the header descriptions.
     */
    protected static String concatenate(String[] array) {
        String msg = "";
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                msg = msg + array[i] + ",";
            }
            if (msg.length() > 0) {
                msg = msg.substring(0, msg.length() - 1);
            }
        }
        return msg;
    }

    public static void main(String[] args) {
        ArgumentUtil autil = new ArgumentUtil(sArgSpec);
        try {
            autil.storeArgs(args);
            MemoryMonitor m = null;
            if (autil.argExists("pidfile")) {
                m = new MemoryMonitor(autil.getIntArg("p", 60), autil.getIntArg("r", 600), autil.getStringArg("pidfile"), autil.getStringArg("o"));
            } else {
                String processes = autil.getStringArg("processes");
                // For example, web:1234/idx:5678 gives ids web and idx with pids 1234 and 5678. An
                // entry without ':' or with a non-numeric pid throws, and the Throwable catch
                // below rethrows it as SearchRuntimeException.
                String[] id_pid = processes.split("/");
                String[] ids = new String[id_pid.length];
                int[] pids = new int[id_pid.length];
                for (int i = 0; i < id_pid.length; i++) {
                    String[] i_p = id_pid[i].split(":");
                    ids[i] = i_p[0];
                    pids[i] = Integer.parseInt(i_p[1]);
                }
                m = new MemoryMonitor(autil.getIntArg("p", 60), autil.getIntArg("r", 600), ids, pids, autil.getStringArg("o"));
            }
            // start returns at once, so main ends while the monitor thread keeps polling.
            m.start();
        }
        catch (InvalidArgumentsException e){
            // Usage goes to standard output and no thread is started.
            System.out.println("Usage: "+sArgSpec);
        }
        catch (Throwable e){
            throw new SearchRuntimeException(e);
        }
    }
}
