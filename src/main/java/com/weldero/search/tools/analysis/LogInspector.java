/*
 * Merges entries from several log files into a single stream ordered by timestamp, and reports
 * each entry to a list of callbacks together with the registered regexes it fully matches. Logs
 * and patterns are registered first, and each is identified by its insertion index. scan opens
 * each selected log and keeps one parsed LogEntry per open log in a sorted set. It then repeatedly
 * takes the earliest entry, matches it, notifies the callbacks and refills from the same log. An
 * exception entry absorbs the lines that follow it until one looks like a new entry, which is
 * pushed back into its reader.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.StreamUTF8Reader;

import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Utility class for checking the contents of a set of log files.
 * 
 */

public class LogInspector {
  /**
   * The list index of each File is the log id returned by addLog.
   */
  private List /*<File >*/ fLogFiles = new ArrayList(); 
  /**
   * Each element is {int[] logIds, Pattern}. Its index is the pattern id used as a bit position in
   * the BitSet passed to callbacks.
   */
  private List /*<Object[2]>  [ int[] / Pattern ]*/ fInspectionPatterns =  new ArrayList();
  
  private final String fLogDirectory;
  
  /**
   * Compared by reference: only this exact array means all logs. Any other empty array selects no
   * logs.
   */
  public static final int[] LOG_ALL = new int[0];
  
  public LogInspector(String logDirectory) {
    fLogDirectory = logDirectory;
  }

  //
  // Logfile Setup
  
  // Add methods return an index which can be used to identify the log
  // in other LogInspector methods.  Ids are assigned sequentially,
  // starting at 0, for each added log.
  public int addLog(String logFile) {
    return addLog(new File(fLogDirectory, logFile));
  }
  
  /**
   * A missing file is rejected at registration. The same file can be added twice and then gets two
   * ids.
   */
  public int addLog(File logFile) {
    if (!logFile.exists()) {
      throw new SearchRuntimeException("Logfile " + logFile.getAbsolutePath() + " does not exist");
    }
    fLogFiles.add(logFile);
    return fLogFiles.size() - 1;
  }
  
  //
  // Scanning

  public interface LogScanning {
    /** Notification that scanning has begun */
    void beginScan(Pattern[] patterns);
  
    /** Notification of a message seen in the log.
     * 
     * This method should NOT modify the matchingPatterns bitset, which is used
     * by multiple callbacks. 
     * @param matchingPatterns  A list of indices into the array of patterns
     * which the message matches.
     */
    void message(LogEntry message, BitSet matchingPatterns);
    
    /** Notification that scanning has been completed */
    void endScan();
  }
 
  public static abstract class LogScanningAdapter implements LogScanning {
    public void beginScan(Pattern[] patterns) {}
    public void message(LogEntry entry, BitSet matchingPatterns) {}
    public void endScan() {}
  }
  
  /**
   * Log ids are not checked here; an id with no registered log is simply never matched in scan.
   */
  public int addInspectionPattern(int[] logFiles, Pattern regex) {
    fInspectionPatterns.add(new Object[] {logFiles, regex});
    return fInspectionPatterns.size() - 1;
  }
  
  public void scan(int[] logs, LogScanning[] callbacks) {
    // A TreeSet used as a priority queue, holding at most one pending entry per open log. It
    // orders by timestamp, then by sequence number, which is unique per entry, so no two entries
    // compare equal and none is dropped as a duplicate.
    SortedSet heap = new TreeSet(new Comparator() {
      public int compare(Object o1, Object o2) {
        LogEntry e1 = (LogEntry) o1;
        LogEntry e2 = (LogEntry) o2;
        
        return (e1.fTimestamp != e2.fTimestamp) 
          ? Long.compare(e1.fTimestamp, e2.fTimestamp) 
          : Long.compare(e1.fSequenceNumber, e2.fSequenceNumber);
      }
    });
    
    // Indexed by log id. A slot stays null for logs that were not selected, and is set back to
    // null once its file is exhausted.
    PushbackStreamUTF8Reader[] streams = new PushbackStreamUTF8Reader[fLogFiles.size()];
    for (int i = 0; i < fLogFiles.size(); i++) {
      boolean includeLog = logs == LOG_ALL;
      for (int j = 0; !includeLog && j < logs.length; j++) {
        if (logs[j] == i) {
          includeLog = true;
        }
      }
      
      if (includeLog) {
        streams[i] = new PushbackStreamUTF8Reader(((File)fLogFiles.get(i)).getAbsolutePath());
        addNextLogEntry(heap, streams, i);
      }
    }
    
    Pattern[] patterns = new Pattern[fInspectionPatterns.size()];
    // Built once per scan: logsToApplyPattern[i][j] is true when pattern i applies to log j, so
    // the entry loop only needs an array lookup.
    boolean[][] logsToApplyPattern = new boolean[fInspectionPatterns.size()][fLogFiles.size()];
    
    for (int i = 0; i < fInspectionPatterns.size(); i++) {
      Object[] patternData = (Object[]) fInspectionPatterns.get(i);
      int[] logsToApplyPatternList = (int[]) patternData[0];
      
      for (int j = 0; j < logsToApplyPattern[i].length; j++) {
        boolean includeLog = logsToApplyPatternList == LOG_ALL;
        for (int k = 0; !includeLog && k < logsToApplyPatternList.length; k++) {
          if (logsToApplyPatternList[k] == j) {
            includeLog = true;
          }
        }
        logsToApplyPattern[i][j] = includeLog;
      }
      patterns[i] = (Pattern)patternData[1];
    }
    
    for (int i = 0; i < callbacks.length; i++) {
      callbacks[i].beginScan(patterns);
    }
    
    // One BitSet is reused for every entry and shared by all callbacks, which is why callbacks
    // must not change or keep it.
    BitSet matchingPatterns = new BitSet(fInspectionPatterns.size());
    while (!heap.isEmpty()) {
      LogEntry nextEntry = (LogEntry) heap.first();
      // Removed before refilling, so the set again holds exactly one entry from each log that is
      // still open.
      heap.remove(nextEntry);
      
      matchingPatterns.clear();
      for (int i = 0; i < patterns.length; i++) {
        if (logsToApplyPattern[i][nextEntry.fLog]) {
          // matches() requires the whole message to match, not just part of it. Patterns not
          // assigned to this entry's log leave their bit clear. With patterns {.*error.*, start},
          // the message disk error sets only bit 0.
          matchingPatterns.set(i, patterns[i].matcher(nextEntry.fMessage).matches());
        }
      }
      
      for (int i = 0; i < callbacks.length; i++) {
        callbacks[i].message(nextEntry, matchingPatterns);
      }
      
      // Only the log just consumed is refilled, because the other open logs already have an entry
      // waiting. If each file is itself in time order, the output stays in global timestamp order.
      addNextLogEntry(heap, streams, nextEntry.fLog);
    }
    
    for (int i = 0; i < callbacks.length; i++) {
      callbacks[i].endScan();
    }
  }
  
  /**
   * A line that fails to parse has already been consumed, so the loop just tries the next line. At
   * end of file the reader is closed and its slot nulled, and later calls for that log return
   * immediately.
   */
  private void addNextLogEntry(SortedSet heap, PushbackStreamUTF8Reader[] streams, int streamNumber) {
    PushbackStreamUTF8Reader logStream = streams[streamNumber];
    if (logStream == null) {
      return;
    }
    
    while (true) {
      try {
        heap.add(new LogEntry(streamNumber, logStream));
        break;
      }
      catch (EOFException e) {
        streams[streamNumber].close();
        streams[streamNumber] = null;
        break;
      }
      catch (Exception e) {
        // Ignore exception - if it occurs because of a badly formed log entry, there 
        // may be a new entry we can use
      }
    }
  }
  
  // Reader with a one line push back buffer
  private static class PushbackStreamUTF8Reader extends StreamUTF8Reader {
    /**
     * Holds one line that was read too far; null means the buffer is empty.
     */
    String fNextLine;
    
    public PushbackStreamUTF8Reader(String fileName) {
      super(fileName);
    }

    public String readLine() {
      String result;
      if (fNextLine == null) {
        result = super.readLine();
      }
      else {
        result = fNextLine;
        fNextLine = null;
      }
      return result;
    }
    /**
     * Only one line can be held. A second push before a read trips the assert when assertions are
     * enabled.
     */
    public void pushBack(String line) {
      assert fNextLine == null;
      fNextLine = line;
    }
  }

  public static class LogEntry {
    public static final int TYPE_INVALID = 0;
    public static final int TYPE_VERSION = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_EXCEPTION = 3;
    
    public final int  fEntryType;
    public final int  fLog;
    public final long fTimestamp;
    public final String fThreadName;
    public final int fSeverity;
    public final String fMessage;
    public final String fExtra;
    
    // Important for entries with the same timestamp.  Most likely, 
    // they are from the same thread, so this allows them to be 
    // scanned in the original order.
    private static int fSequenceCounter = 0;
    /**
     * Taken from a static counter at construction, so the numbers follow parse order across all
     * logs and all scans.
     */
    protected final long fSequenceNumber = fSequenceCounter++;
    
    private static final String fLineSeparator = System.getProperty("line.separator");
    
    public LogEntry(int log, PushbackStreamUTF8Reader lineReader) throws EOFException {
      fLog = log;
      
      String line = lineReader.readLine();
      if (line == null) {
        throw new EOFException();
      }
      
      // Fields are split on colons as timestamp, thread, severity, message and extra. split drops
      // trailing empty fields, and a colon inside the text adds a field: 1000:main:2:a:b gives
      // message a and extra b.
      String[] parts = line.split(":");
      
      int type = TYPE_INVALID;
      long timestamp = -1;
      String threadName = null;
      // A line without any colon keeps these defaults and is returned as TYPE_INVALID with
      // timestamp -1, so it sorts ahead of real entries.
      int severity = 5;
      String message = "";
      StringBuffer extra = new StringBuffer();
      
      try {
        // 1000:LogFile=x has two parts and becomes TYPE_VERSION with message LogFile=x.
        // 1000:main:2:hi becomes TYPE_MESSAGE from thread main with severity 2. Seven or more
        // parts leave the type INVALID, although thread and severity are filled in. A non-numeric
        // timestamp or severity throws, and addNextLogEntry then skips the line.
        if (parts.length >= 2) {
          timestamp = Long.parseLong(parts[0]);
          if (parts.length == 2 || parts[1].startsWith("LogFile=")) {
            type = TYPE_VERSION;
            message += parts[1];
            for (int i = 2; i < parts.length; i++) {
              message += ":" + parts[i];
            }
          }
          else if (parts.length >= 3) {
            threadName = parts[1];
            severity = Integer.parseInt(parts[2]);
            
            if (parts.length <= 5) {
              type = TYPE_MESSAGE;
              if (parts.length > 3) {
                message = parts[3];
              }
              if (parts.length == 5) {
                extra.append(parts[4]);
              }
            }
            else if (parts.length == 6) {
              type = TYPE_EXCEPTION;
              
              assert "Exception".equals(parts[3]);
              
              message = parts[4];
              // toString writes colons in the exception text as semicolons so the header splits
              // into six parts. They are turned back into colons here.
              extra.append(parts[5].replace(';', ':')).append(fLineSeparator);
              
              // Continuation lines are collected until end of file, or until a line whose 14th
              // character is a colon, the position just after a 13-digit timestamp. That line
              // belongs to the next entry and is pushed back for the next LogEntry to read.
              while (true) {
                line = lineReader.readLine();
                if (line == null) {
                  break;
                }                
                else if (line.length() > 13 && line.charAt(13) == ':') {
                  // maybe this should also check for completely correct structure?
                  
                  // We've hit the next log message
                  lineReader.pushBack(line);
                  break;
                }
                extra.append(line.replace(';', ':')).append(fLineSeparator);
              }
            }
            
          }
        }
        
      }
      finally {
        // Assigned in finally so every final field is set on each path. If parsing threw, the
        // exception still propagates and no entry is produced.
        fEntryType = type;
        fTimestamp = timestamp;
        fThreadName = threadName;
        fSeverity = severity;
        fMessage = message;
        fExtra = extra.toString();
      }
    }
    
    public String toString() {
      StringBuffer result = new StringBuffer();
      // Rebuilds the line layout that the constructor parses; TYPE_INVALID produces an empty
      // string.
      switch (fEntryType) {
      case TYPE_VERSION:  
        result.append(fTimestamp).append(':').append(fMessage);
        break;
      case TYPE_MESSAGE:  
        result.append(fTimestamp)
          .append(':').append(fThreadName)
          .append(':').append(fSeverity)
          .append(':').append(fMessage)
          .append(':').append(fExtra);
        break;
      case TYPE_EXCEPTION: 
        result.append(fTimestamp)
          .append(':').append(fThreadName)
          .append(':').append(fSeverity)
          .append(':').append("Exception")
          .append(':').append(fMessage)
          .append(':').append(fExtra.replace(':', ';'));
        break;
      }
      return result.toString();
    }
  }
}
