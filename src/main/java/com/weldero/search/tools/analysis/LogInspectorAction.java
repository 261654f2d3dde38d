/*
 * Ready-made callbacks for LogInspector.scan that collect exception entries, count pattern
 * matches, check the order in which patterns appear, and print each entry. The asserting variants
 * call JUnit's Assert in message or endScan, so a mismatch aborts the scan with an
 * AssertionFailedError.
 */
package com.weldero.search.tools.analysis;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Defines a set of standard log message analsis commands.
 * 
 */

public abstract class LogInspectorAction {

  
  public static class ExceptionFinder extends LogInspector.LogScanningAdapter {
    /**
     * Holds entries from every scan this instance sees. Nothing clears it, so a reused instance
     * accumulates results.
     */
    ArrayList fExceptions = new ArrayList();

    public void message(LogInspector.LogEntry entry, BitSet matchingPatterns) {
      if (entry.fEntryType == LogInspector.LogEntry.TYPE_EXCEPTION) {
        fExceptions.add(entry);
      }
    }
    
    public boolean hasExceptions() {
      return !fExceptions.isEmpty();
    }
    
    public LogInspector.LogEntry[] getExceptionEntires() {
      return (LogInspector.LogEntry[])fExceptions.toArray(new LogInspector.LogEntry[fExceptions.size()]);
    }
  };
  
  public static class AssertingExceptionFinder extends ExceptionFinder {
    public void endScan() {
      super.endScan();
      Assert.assertFalse("The log should not contain any exceptions", hasExceptions());
    }
  };
  
  public static class PatternCounter extends LogInspector.LogScanningAdapter {
    /**
     * Null until beginScan sizes it to the pattern count, so getPatternCount only works once a
     * scan has begun.
     */
    protected int[] fCounts = null;
    
    public void beginScan(Pattern[] patterns) {
      fCounts = new int[patterns.length];
    }
    
    public void message(LogInspector.LogEntry entry, BitSet matchingPatterns) {
      // Walks only the set bits; an entry that matches patterns 0 and 2 increments just those two
      // counts.
      for (int i = matchingPatterns.nextSetBit(0); i >= 0; i = matchingPatterns.nextSetBit(i+1)) {
        fCounts[i]++;
      }
    }
    
    public int getPatternCount(int pattern) {
      return fCounts[pattern];
    }
  }

  public static class AssertingPatternCounter extends PatternCounter {
    /**
     * Each row is {patternId, expectedCount}. For example, {{0,3},{1,0}} requires pattern 0
     * exactly three times and pattern 1 never.
     */
    private final int[][] fExpectedCounts;
    
    public AssertingPatternCounter(int[][] expectedCounts) {
      fExpectedCounts = expectedCounts;
    }
    
    public void endScan() {
      super.endScan();
      for (int i = 0; i < fExpectedCounts.length; i++) {
        Assert.assertEquals(fExpectedCounts[i][1], getPatternCount(fExpectedCounts[i][0]));
      }
    }
  };

  public static class AssertingSequence extends LogInspector.LogScanningAdapter {
    private final int[] fLogs;
    private final int[] fExpectedSequence;
    /**
     * Next position in fExpectedSequence; reset at each beginScan so an instance can be reused.
     */
    private int fSequencePointer = 0;
    
    public AssertingSequence(int[] logs, int[] expectedSequence) {
      fLogs = logs;
      fExpectedSequence = expectedSequence;
    }
    
    public void beginScan(Pattern[] patterns) {
      fSequencePointer = 0;
    }
    
    public void message(LogInspector.LogEntry entry, BitSet matchingPatterns) {
      boolean includeLog = fLogs == LogInspector.LOG_ALL;
      for (int j = 0; !includeLog && j < fLogs.length; j++) {
        if (fLogs[j] == entry.fLog) {
          includeLog = true;
        }
      }
      // Entries from other logs, or matching no pattern, are ignored. A counted entry must match
      // exactly one pattern whose id equals the next expected one. With the sequence {1,0}, the
      // first matching entry must hit only pattern 1.
      if (includeLog && matchingPatterns.cardinality() > 0) {
        Assert.assertTrue(fSequencePointer < fExpectedSequence.length);
        Assert.assertEquals(1, matchingPatterns.cardinality());
        Assert.assertEquals(fExpectedSequence[fSequencePointer++], matchingPatterns.nextSetBit(0));
      }
    }
    
    public void endScan() {
      // Fails when fewer matching entries arrived than the sequence lists.
      Assert.assertEquals(fExpectedSequence.length, fSequencePointer);
    }
  }

  public static class DebugOutputScanner extends LogInspector.LogScanningAdapter {
    public void message(LogInspector.LogEntry entry, BitSet matchingPatterns) {
      if (matchingPatterns.cardinality() >= 0) {

        // Each printed line is the comma-separated matching pattern ids, a tab, the log id, a
        // colon and the entry text.
        String seperator = "";
        for (int i = matchingPatterns.nextSetBit(0); i >= 0; i = matchingPatterns.nextSetBit(i+1)) {
          System.out.print(seperator);
          System.out.print(i);
          seperator = ",";
        }
        
        System.out.println("\t" + entry.fLog + ":" + entry.toString());
      }
    }
  }
  
  
}
