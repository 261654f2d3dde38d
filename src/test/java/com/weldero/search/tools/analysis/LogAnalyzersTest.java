/*
 * Builds a small grid on disk and checks what the analysis tools report about it. gridIni gives
 * the ini lines, and writeGridLogs writes that ini with four process logs, each line through
 * Log.Basic on a thread named like the process's own. Each test then runs one tool on those files:
 * a child JVM through ChildJvm or runAsXP, or an analyzer object called in place. It then matches
 * the report text against counts, averages and medians that follow from the lines written. Some
 * tests write log lines by hand in the file format, with exact timestamps, so the expected
 * averages and medians can be worked out from them.
 */
package com.weldero.search.tools.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.Log;
import com.weldero.util.LogFormatter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log analyzers, MemoryMonitor and DiagnosisOfFileCleanupProblems, started as the README
 * says, on logs written through com.weldero.util.Log with the lines the grid's processes write.
 */
public class LogAnalyzersTest {

  /**
   * The package prefix that, joined with a class name, gives the main class started in the child
   * JVMs.
   */
  static final String A = "com.weldero.search.tools.analysis.";

  /**
   * Every test writes its ini, logs and reports under this folder's root, so runs do not see each
   * other's files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The grid ini the analyzers read their sections' Logfile from (relative to the ini). */
  static List<String> gridIni() {
    // A fresh ArrayList on each call, so IniViewerTest can replace, insert and remove lines; the
    // list that Arrays.asList returns alone is fixed in size and would fail on add.
    return new ArrayList<>(Arrays.asList(
        "[General]",
        "RMIRegistryPort=15099",
        "RMIAdminPort=15098",
        "AdminServerHostName=localhost",
        "[DataFlow_df1]",
        "QueryTimeOutInMS=120000",
        "[Partition_p1]",
        "PartitionMode=ReadWrite",
        "IE0=//localhost:15099/ie1",
        "[UpdateDistributor_ud1]",
        "DataFlow=df1",
        "RMIServerPort=15101",
        "AdminPort=15102",
        "Logfile=updatedistributor.log",
        "P0=p1",
        "[IndexEngine_ie1]",
        "DataFlow=df1",
        "RMIServerPort=15103",
        "AdminPort=15104",
        "Logfile=indexengine_ie1.log",
        "IndexDirectory=index1",
        "PartitionName=p1",
        "RMIUpdateDistributorURL=//localhost:15099/ud1",
        "[SearchFederator_sf1]",
        "DataFlow=df1",
        "RMIServerPort=15105",
        "AdminPort=15106",
        "SearchPort=15107",
        "Logfile=searchfederator_sf1.log",
        "SE0=//localhost:15099/se1",
        "[SearchEngine_se1]",
        "DataFlow=df1",
        "RMIServerPort=15108",
        "AdminPort=15109",
        "Logfile=searchengine_se1.log",
        "IndexDirectory=index1",
        "PartitionName=p1",
        "RMISearchFederatorServerName=//localhost:15099/sf1"));
  }

  /**
   * Each process log is opened as a Log.Basic file in dir, written with the file formatter, so
   * lines take the time:thread:level:message form the analyzers parse.
   */
  static Log log(File dir, String name) throws Exception {
    return new Log.Basic(new File(dir, name).getPath(), Log.CreationStatusReplace, 0, 5,
        LogFormatter.File.instance);
  }

  /** Runs the writes on a thread of the given name, as the process's own thread would log. */
  static void on(String thread, Runnable r) throws Exception {
    // The thread's name becomes the thread field of every line it writes, and the analyzers tell
    // the processes' threads apart by that field.
    Thread t = new Thread(r, thread);
    t.start();
    // Joining before return keeps the writes of consecutive calls in call order across the logs,
    // which the interleaved federator and engine lines depend on.
    t.join();
  }

  /**
   * Keeps the start and end lines of a step apart in time, so the durations the analyzers compute
   * are above zero.
   */
  static void pause() {
    try {
      Thread.sleep(15);
    } catch (InterruptedException e) {
      // Runnable cannot throw the checked InterruptedException, so it is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes dir/grid.ini and the four process logs, with the lines of IndexEngine, IPoolReader,
   * UpdateCmd, SearchExecutionThread/OTSQLParser and RMISearchEngineServer: two transactions and
   * one accumulator dump, and two federator connections each with one select and one get results,
   * the engine's sessions beside them, and one exception in the engine log.
   */
  static File writeGridLogs(File dir) throws Exception {
    // The Logfile entries in the ini name these files, and the analyzers find them next to
    // grid.ini.
    Files.write(new File(dir, "grid.ini").toPath(), gridIni());
    Log ie = log(dir, "indexengine_ie1.log");
    Log ud = log(dir, "updatedistributor.log");
    Log sf = log(dir, "searchfederator_sf1.log");
    Log se = log(dir, "searchengine_se1.log");
    on("main", () -> {
      // The start line is built from the analyzer's own constants, so it matches the text the
      // analyzer looks for; it gives "Number of index engine starts: 1".
      ie.write(IndexEngineLogAnalyzer.indexEngineString + " [ie1] " + IndexEngineLogAnalyzer.startedString
          + " for partition: [p1].", 4);
      ie.write("NumberOfSubIndexes=1", 5);
      ie.write("Metadata hydration took 12 ms", 5);
    });
    // Two transactions with one AddOrReplace and one Delete each give 4 updates and 2 per
    // transaction, metadata (120 + 0) / 2 = 60 and content (4096 + 0) / 2 = 2048, as the update
    // distributor test expects.
    for (int t = 0; t < 2; t++) {
      // doc is a new local on each pass so the lambda can capture it.
      String doc = "doc" + t;
      on("IPoolReadingThread", () -> {
        ud.write("Transaction started", 5);
        pause();
        ud.write("Main Thread - op:AddOrReplace id:" + doc + " met_length:120 con_length:4096", 5);
        ud.write("Main Thread - op:Delete id:old" + doc + " met_length:0 con_length:0", 5);
        ie.write("Transaction started", 4);
        ie.write("Performing (L)AddOrReplace on Object Id [" + doc + "]", 4);
        ie.write("Performing (L)Delete on Object Id [old" + doc + "]", 4);
        pause();
        ie.write("Transaction commited", 4);
        // The two-argument write puts its first string as a field before the message, as the
        // memory rows below also use it.
        ud.write("Start Transaction", "No pending objects in ipool:file:///ipool and readarea: 1000_1", 5);
      });
    }
    // One accumulator dump, start and end 15 ms apart, gives "Number of successful accumulator
    // dumps: 1".
    on("RMI TCP Connection(2)-127.0.0.1", () -> {
      ie.write("Accumulator", "SubIndex 1 build start", 5);
      pause();
      ie.write("Accumulator", "SubIndex 1 build end: Elapsed time is 15", 5);
    });
    for (int s = 1; s <= 2; s++) {
      String cid = System.currentTimeMillis() + "-/127.0.0.1-4100" + s + "-" + s;
      String query = "select \"OTObject\" where \"OTName\" : \"report\"";
      // sid, set and rmi are copies the lambdas can capture; the federator thread is SET-0 for the
      // first connection and SET-1 for the second.
      int sid = s;
      String set = "SET-" + (s - 1);
      String rmi = "RMI TCP Connection(3)-127.0.0.1";
      // Federator and engine steps alternate, each joined before the next, so the two logs
      // interleave in time: select received, query run, select completed, then get results, then
      // the session end and the connection close.
      on(set, () -> {
        sf.write(cid, "connection established", 4);
        sf.write("Read command " + query, 5);
        sf.write(cid, "received: " + query, 4);
      });
      on(rmi, () -> {
        se.write("Received Query request.", 4);
        se.write("ClientId: " + cid + ", SessionId: " + sid + ", Query: " + query, 5);
        pause();
        se.write("ClientId: " + cid + ", SessionId: " + sid + ", NumResults: 3", 5);
      });
      on(set, () -> {
        sf.write(cid, "completed: " + query, 4);
        sf.write(cid, "received: get results 10", 4);
      });
      on(rmi, () -> {
        se.write("SessionId: " + sid + ". Get Results start=0 numResults=10 maxResults=10", 5);
        pause();
      });
      on(set, () -> sf.write(cid, "completed: get results 10", 4));
      // The End Session line closes the engine session, bringing the open session count back to 0
      // in the diagnosis output.
      on(rmi, () -> se.write("SessionId: " + sid + ". End Session.", 5));
      on(set, () -> sf.write(cid, "connection is closed.", 4));
    }
    // The only exception written, found by LogInspector's ExceptionFinder and printed as the
    // "Exception or Error" line in the diagnosis.
    on("RMI TCP Connection(3)-127.0.0.1", () -> se.write(new IllegalStateException("index gone")));
    // The logs are closed before the files are read by the analyzers.
    ie.close();
    ud.close();
    sf.close();
    se.close();
    return new File(dir, "grid.ini");
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /** A child JVM whose os.name names a system OTProcess loads jniproc on, as the README runs it. */
  static String runAsXP(File dir, String main, String... args) throws Exception {
    ProcessBuilder pb = ChildJvm.builder(dir, main, args);
    // The property goes in at position 1 of the command list, ahead of the arguments that follow
    // it.
    pb.command().add(1, "-Dos.name=Windows XP");
    Process p = pb.start();
    // The output is read to its end before waiting, so the child cannot stall on a full pipe; the
    // output becomes the assertion message if it does not exit within 60 seconds.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
    return out;
  }

  @Test
  public void indexEngineLogAnalyzerAndSumLog() throws Exception {
    File dir = tmp.getRoot();
    writeGridLogs(dir);
    ChildJvm.run(dir, null, A + "IndexEngineLogAnalyzer", "-iniFile", "grid.ini", "-indexEngine", "ie1",
        "-outputFile", "ie.txt", "-timeout", "60");
    String out = read(new File(dir, "ie.txt"));
    assertTrue(out, out.contains("Log summary: index1"));
    assertTrue(out, out.contains("Number of index engine starts: 1"));
    assertTrue(out, out.contains("Number of successful update transactions: 2"));
    // Two transactions times an AddOrReplace and a Delete each.
    assertTrue(out, out.contains("Total number of object updates: 4"));
    assertTrue(out, out.contains("Number of successful accumulator dumps: 1"));
    assertTrue(out, out.contains("Maximum number of subIndexes: 1"));

    String said = ChildJvm.run(dir, null, "com.weldero.search.index.SumLog", "-logFile",
        "indexengine_ie1.log", "-outputFile", "ie.html", "-html", "true");
    // SumLog, run as a child JVM, says on its console that it has moved, and it still writes the
    // report as HTML with a <BR> after each line.
    assertTrue(said, said.contains("SumLog has moved"));
    String html = read(new File(dir, "ie.html"));
    assertTrue(html, html.contains("Number of successful update transactions: 2<BR>"));
  }

  /**
   * A rotated file without a start line adds no uptime, and a dump that never ended does not
   * count in the average of the successful ones.
   */
  @Test
  public void indexEngineAveragesOverRotatedLogsAndEndedDumps() throws Exception {
    File dir = tmp.getRoot();
    long t = 1000000000000L;
    // Lines are written by hand in the time:thread:level:message form, with ';' inside messages
    // where the Log writes above had ':'.
    String v = ":Open Text Log File Format. Version 1";
    // This rotated file has no start line, so it adds no uptime.
    Files.write(new File(dir, "ie.log-1000").toPath(), List.of(t + v, (t + 5000) + ":main:5:NumberOfSubIndexes=1:"));
    // The current file runs from the start at t + 10000 to its last line at t + 20000, an uptime
    // of 10 s. The dump from 11000 to 13000 takes 2 s, and the dump started at 14000 never ends,
    // so the average is 2.0 and not taken over two dumps.
    Files.write(new File(dir, "ie.log").toPath(), List.of((t + 10000) + v,
        (t + 10000) + ":main:4:IndexEngine [ie1] started for partition; [p1].:",
        (t + 11000) + ":RMI:5:Accumulator:SubIndex 1 build start",
        (t + 13000) + ":RMI:5:Accumulator:SubIndex 1 build end; Elapsed time is 2000",
        (t + 14000) + ":RMI:5:Accumulator:SubIndex 2 build start",
        (t + 20000) + ":main:5:NumberOfSubIndexes=2:"));
    File out = new File(dir, "ie.txt");
    StreamUTF8Writer suw = new StreamUTF8Writer(out.getPath());
    new IndexEngineLogAnalyzer(new File(dir, "ie.log").getPath(), 60).reportStats(suw);
    // done() ends the writer before the report is read back.
    suw.done();
    String s = read(out);
    assertTrue(s, s.contains("Average index engine uptime: 10.0 seconds\n"));
    assertTrue(s, s.contains("Average time of successful accumulator dumps: 2.0 seconds\n"));
  }

  @Test
  public void updateDistributorLogAnalyzer() throws Exception {
    File dir = tmp.getRoot();
    writeGridLogs(dir);
    ChildJvm.run(dir, null, A + "UpdateDistributorLogAnalyzer", "-inifile", "grid.ini", "-u", "ud1",
        "-o", "ud.txt");
    String out = read(new File(dir, "ud.txt"));
    assertTrue(out, out.contains("Total Num Transactions: 2"));
    assertTrue(out, out.contains("Average Num Updates Per Transaction: 2"));
    assertTrue(out, out.contains("Average MetaData Size (b):  60"));
    assertTrue(out, out.contains("Average Content Size:  2048"));
  }

  /** The deviations are over the updates: metadata of 10 and 30 bytes, content of 20 each. */
  @Test
  public void updateDistributorSizeDeviationsAreOverTheUpdates() throws Exception {
    // Per update the metadata sizes are 10, 30, 10 and 30, with mean 20 and deviation 10.
    // Per-transaction averages would both be 20 and give 0, so the expected 10 shows the deviation
    // is taken over updates.
    File dir = tmp.getRoot();
    Log ud = log(dir, "ud.log");
    on("IPoolReadingThread", () -> {
      for (int t = 0; t < 2; t++) {
        ud.write("Transaction started", 5);
        pause();
        ud.write("Main Thread - op:AddOrReplace id:a" + t + " met_length:10 con_length:20", 5);
        ud.write("Main Thread - op:AddOrReplace id:b" + t + " met_length:30 con_length:20", 5);
        ud.write("Start Transaction", "No pending objects in ipool:file:///ipool and readarea: 1000_1", 5);
      }
    });
    ud.close();
    ChildJvm.run(dir, null, A + "UpdateDistributorLogAnalyzer", "-logFile", "ud.log", "-o", "ud.txt");
    String out = read(new File(dir, "ud.txt"));
    assertTrue(out, out.contains("Std Dev. MetaData Size (b): 10\n"));
    assertTrue(out, out.contains("Std Dev. Content Size: 0\n"));
  }

  /** Transactions of 0 and 25 ms, each with its first update at its end: averages of 12.5. */
  @Test
  public void updateDistributorAveragesTransactionsOfNoTime() throws Exception {
    File dir = tmp.getRoot();
    long t = 1000000000000L;
    List<String> lines = new ArrayList<>(List.of(t + ":Open Text Log File Format. Version 1"));
    for (long end : new long[] {t, t + 1025}) {
      // The first transaction starts and ends at t (0 ms); the second starts at t + 1000 and ends
      // at t + 1025 (25 ms). The mean of 12.5 is printed as 13 for both averages.
      long start = end == t ? t : t + 1000;
      lines.add(start + ":IPoolReadingThread:5:Transaction started:");
      lines.add(end + ":IPoolReadingThread:5:Main Thread - op;AddOrReplace id;a met_length;10 con_length;20:");
      lines.add(end + ":IPoolReadingThread:5:Start Transaction:No pending objects in ipool");
    }
    Files.write(new File(dir, "ud.log").toPath(), lines);
    File out = new File(dir, "ud.txt");
    new UpdateDistributorLogAnalyzer(new File(dir, "ud.log").getPath(), out.getPath(), 2).start();
    String s = read(out);
    assertTrue(s, s.contains("Average Latency Per Transaction (ms): 13\n"));
    assertTrue(s, s.contains("Average SA Time (ms):  13\n"));
  }

  @Test
  public void searchFederatorLogAnalyzerReportsNoEndedSelectAsRunning() throws Exception {
    File dir = tmp.getRoot();
    writeGridLogs(dir);
    String said = ChildJvm.run(dir, null, A + "SearchFederatorLogAnalyzer", "-logfile",
        "searchfederator_sf1.log", "-o", "sf.txt");
    String out = read(new File(dir, "sf.txt"));
    assertTrue(out, out.contains("Total Num Selects: 2"));
    assertTrue(out, out.contains("Total Num GetResults: 2"));
    assertTrue(out, out.contains("Total Num Connections: 2"));
    // said is the child's console output; each select has its completed line, so no select is
    // listed as still running.
    assertFalse(said, said.contains("StillRunning"));
  }

  @Test
  public void searchEngineLogAnalyzerCountsOneSelectAndOneGetResultsPerSession() throws Exception {
    File dir = tmp.getRoot();
    writeGridLogs(dir);
    ChildJvm.run(dir, null, A + "SearchEngineLogAnalyzer", "-inifile", "grid.ini", "-se", "se1",
        "-o", "se.txt");
    String out = read(new File(dir, "se.txt"));
    // Each session has one query and one Get Results line, giving two of each over the two
    // sessions.
    assertTrue(out, out.contains("Total Num Selects: 2\n"));
    assertTrue(out, out.contains("Total Num GetResults: 2\n"));
    assertTrue(out, out.contains("Total Num Connections: 2\n"));
  }

  /** Medians come from the selects of every log file, as the totals do. */
  @Test
  public void federatorMediansSpanRotatedLogs() throws Exception {
    File dir = tmp.getRoot();
    // selects of 100 and 300 ms in the older file, 500, 700 and 900 ms in the current one:
    // all five give 500, the older file alone 200, the current alone 700
    Files.write(new File(dir, "sf.log-1000").toPath(), selects(1000000000000L, 100, 300));
    Files.write(new File(dir, "sf.log").toPath(), selects(1000000100000L, 500, 700, 900));
    File out = new File(dir, "sf.txt");
    new SearchFederatorLogAnalyzer(new File(dir, "sf.log").getPath(), out.getPath(), 2).start();
    String s = read(out);
    assertTrue(s, s.contains("Total Num Selects: 5"));
    assertTrue(s, s.contains("Median Time for a Select (ms): 500\n"));
  }

  /**
   * Each select is received at t and completed at t + m on SET-0, under one client id; t steps
   * 1000 ms per select, so selects do not overlap.
   */
  private static List<String> selects(long t, int... millis) {
    List<String> lines = new ArrayList<>();
    lines.add(t + ":Open Text Log File Format. Version 1");
    for (int m : millis) {
      lines.add(t + ":SET-0:4:" + t + "-/127.0.0.1-41001-1:received; select \"OTObject\"");
      lines.add((t + m) + ":SET-0:4:" + t + "-/127.0.0.1-41001-1:completed; select \"OTObject\"");
      t += 1000;
    }
    return lines;
  }

  @Test
  public void gridPerformanceLogAnalyzerWritesACsvPerProcessSection() throws Exception {
    File dir = tmp.getRoot();
    writeGridLogs(dir);
    // memory rows as MemoryMonitor writes them: identifier, then the comma separated values
    Log mem = log(dir, "mem.log");
    // The rows come from a thread with MemoryMonitor's own thread name, so they look like the
    // monitor's rows.
    on(MemoryMonitor.sThreadName, () -> {
      mem.write("ProcessIdentifier", "VmRSS(KB),UserTime(ms),MemFree(KB)", 5);
      mem.write("System", ",,1000", 5);
      mem.write("SearchEngine_se1", "400,20,", 5);
    });
    mem.close();
    runAsXP(dir, A + "GridPerformanceLogAnalyzer", "-inifile", "grid.ini", "-memfile", "mem.log",
        "-o", "perf");
    File perf = new File(dir, "perf");
    for (String n : new String[] {"indexengine_ie1", "updatedistributor", "searchfederator_sf1"}) {
      assertTrue(n, new File(perf, n + ".log.csv").exists());
    }
    List<String> se = Files.readAllLines(new File(perf, "searchengine_se1.log.csv").toPath());
    assertTrue(se.toString(), se.get(0).startsWith("Time(ms),DeltaTime(s),Event,Select Time (ms),"));
    assertTrue(se.toString(), se.get(0).contains("VmRSS(KB)"));
    // two ended sessions: select, get results and session times filled
    assertEquals(se.toString(), 2, se.stream().filter(l -> l.matches("\\d+,\\d+,,\\d+,\\d+,\\d+,.*")).count());
    // The System row has only its MemFree of 1000, after the empty columns.
    assertTrue(se.toString(), se.stream().anyMatch(l -> l.endsWith(",,,,,,1000")));
    assertTrue(se.toString(), se.stream().anyMatch(l -> l.endsWith(",,,,400,20,")));
  }

  /** config/search.ini names, in each process section, the log that process writes. */
  @Test
  public void gridPerformanceLogAnalyzerReadsTheShippedSettings() throws Exception {
    File dir = tmp.getRoot();
    writeGridLogs(dir);
    // config/search.ini is read from the working directory; the renames give each log the name
    // that file's sections use.
    Files.copy(new File("config/search.ini").toPath(), new File(dir, "search.ini").toPath());
    String[][] logs = {{"indexengine_ie1", "IndexEngine_IE1"}, {"updatedistributor", "UpdateDistributor_UD1"},
        {"searchfederator_sf1", "SearchFederator_SF1"}, {"searchengine_se1", "SearchEngine_SE1"}};
    for (String[] l : logs) {
      assertTrue(new File(dir, l[0] + ".log").renameTo(new File(dir, l[1] + ".log")));
    }
    runAsXP(dir, A + "GridPerformanceLogAnalyzer", "-inifile", "search.ini", "-memfile", "mem.log",
        "-o", "perf");
    for (String[] l : logs) {
      File csv = new File(dir, "perf/" + l[1] + ".log.csv");
      // Each CSV needs more than its header line.
      assertTrue(l[1], csv.exists() && Files.readAllLines(csv.toPath()).size() > 1);
    }
  }

  @Test
  public void memoryMonitorLogsTheProcessesOfAPidFile() throws Exception {
    File dir = tmp.getRoot();
    // The test JVM's own pid, so the monitor reads a live process.
    long pid = ProcessHandle.current().pid();
    // the lines AdminServer writes to otadmin.pid
    Files.write(new File(dir, "otadmin.pid").toPath(), List.of(
        "<Process>", "<Name>SearchEngine_se1</Name>", "<ProcessID>" + pid + "</ProcessID>", "</Process>"));
    runAsXP(dir, A + "MemoryMonitor", "-o", "mem.log", "-pidfile", "otadmin.pid", "-p", "1", "-r", "1");
    String out = read(new File(dir, "mem.log"));
    assertTrue(out, out.contains(":MemMon:5:ProcessIdentifier:VmPeak(KB),"));
    // a process row has its memory and CPU values, a system row its memory values
    assertTrue(out, out.matches("(?s).*:MemMon:5:SearchEngine_se1:[1-9]\\d*,\\d+,[1-9]\\d*,[1-9]\\d*,\\d+,\\d+,\\d+,[1-9]\\d*,,,,,\n.*"));
    assertTrue(out, out.matches("(?s).*:MemMon:5:System:,,,,,,,,[1-9]\\d*,\\d+,\\d+,\\d+,\\d+\n.*"));
  }

  @Test
  public void diagnosisOfFileCleanupProblemsFollowsSessionsAndConnections() throws Exception {
    File logs = tmp.newFolder("logs");
    writeGridLogs(logs);
    String out = ChildJvm.run(tmp.getRoot(), null, A + "DiagnosisOfFileCleanupProblems", logs.getPath());
    // The engine part runs from its file name: two session starts with ids 1 and 2, each followed
    // by its end, then the exception.
    String se = out.substring(out.indexOf("searchengine_se1.log"));
    // line, open sessions, config updates and session id at each start; line and open sessions at
    // each end
    assertTrue(out, se.matches("(?s)[^\n]*\n\\d+\t\t1\t\t0\t\t1\n\\d+\t\t0\t\t0\n\\d+\t\t1\t\t0\t\t2\n\\d+\t\t0\t\t0\n"
        + "\\d+\\*+ Exception or Error\n.*"));
    String sf = out.substring(out.indexOf("searchfederator_sf1.log"));
    // The federator part shows connection 41001-1 opened and closed, then 41002-2 opened.
    assertTrue(out, sf.matches("(?s)[^\n]*\n\\d+\t\t1\t\t\\d+-/127.0.0.1-41001-1\n\\d+\t\t0\t\t\\d+-/127.0.0.1-41001-1\n"
        + "\\d+\t\t1\t\t\\d+-/127.0.0.1-41002-2\n.*"));
  }
}
