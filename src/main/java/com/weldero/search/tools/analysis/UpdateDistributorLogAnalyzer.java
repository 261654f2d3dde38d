/*
 * Turns an update distributor log into transaction statistics written to an output file. parseLine
 * receives each log entry and, for compatibility codes 1 and 2, matches message text to mark
 * transactions starting and ending and to count add, replace, add-or-replace and delete
 * operations. The sizes parsed from each update add up in per-transaction fields. When a
 * transaction closes, recordTransactionTime adds those fields to running totals and sums of
 * squares. start runs the base class's start and then printSummary, which turns the totals into
 * averages and standard deviations.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class UpdateDistributorLogAnalyzer extends AbstractLogAnalyzer {

  /**
   * Either an ini file with an update distributor name or a direct log file is required, and an
   * output file in both cases.
   */
  public static final String sArgSpec =
    "(-inifile iniFile -u UpdateDistributorName | -logFile filename) -o outputFile";
  protected File fOutFile;
  protected PrintWriter fOut;
  protected long fLastTime;
  /**
   * Compatibility code chosen at construction: 1 and 2 both use the 95sp1 parser, 0 throws, and
   * any other value ignores every line.
   */
  protected int fCodeLine;

  /** Start time of last transaction. */
  protected long fLastTransactionStartTime = -1;
  /** Whether next update is the start of a transaction.  To do
      this, we must mark that the next update is the start of
      a transaction and keep track of the time that we see
      that first update. */
  protected boolean fFirstUpdateInTransaction = true;
  /**
   * Each transaction contributes to a running sum and a sum of squares, so a standard deviation
   * can be computed as sqrt(E[x²] − mean²) without keeping the individual values.
   */
  protected long fNumTransactions;
  protected long fTransactionTime;
  protected long fTotalTransactionTime;
  protected long fTotalSquareTransactionTime;
  protected long fTransactionThroughput;
  protected long fTotalTransactionThroughput;
  protected long fTotalSquareTransactionThroughput;
  protected long fNumOperationsInTransaction;
  protected long fTotalNumUpdatesInAllTransactions;
  /** Stores rate self adapt took, but only to the fist update in the transaction. */
  protected long fNumSA;
  protected long fTotalSATime;
  protected long fTotalSquareSATime;
  /** Total size of all updates. */
  protected long fTransactionSize;
  /** Sum of all of the above. */
  protected long fTotalSizeInAllTransactions;
  protected long fTotalSquareTransactionSize;
  /** Total size of all metadata in all updates. */
  protected long fTransactionMetaSize;
  /** Sum of all of the above. */
  protected long fTotalMetaSize;
  protected long fTransactionSquareMetaSize;
  protected long fTotalSquareMetaSize;
  /** Total size of all content in all updates. */
  protected long fTransactionContentSize;
  /** Sum of all of the above. */
  protected long fTotalContentSize;
  protected long fTransactionSquareContentSize;
  protected long fTotalSquareContentSize;

  public UpdateDistributorLogAnalyzer(IniSection is, String outputFile,
                                        int compatability)
    throws IOException, FileNotFoundException {
    super(is);
    init(outputFile, compatability);
  }

  public UpdateDistributorLogAnalyzer(String logFile, String outputFile,
                                        int compatability)
    throws IOException, FileNotFoundException {
    super(logFile);
    init(outputFile, compatability);
  }

  /**
   * The output file is opened with FileOutputStream, which replaces any earlier content, and fOut
   * is left null when outputFile is null.
   */
  private void init(String outputFile, int compatability)
    throws IOException, FileNotFoundException {
    if (outputFile != null) {
      fOutFile = new File(outputFile);
      if (!fOutFile.exists()) {
        fOutFile.createNewFile();
      }
      fOut = new PrintWriter(new FileOutputStream(fOutFile));
    }
    fCodeLine = compatability;
  }

  /**
   * Discards any open transaction so a start time from an earlier parse is never paired with an
   * end in this one.
   */
  protected void prepareToParseLog() {
    fLastTransactionStartTime = -1;
    commonReset();
  }

  protected void appendedLogBegins() {
    fLastTransactionStartTime = -1;
    commonReset();
  }

  /**
   * Clears only per-transaction accumulators; totals across transactions survive.
   */
  protected void commonReset() {
    fFirstUpdateInTransaction = true;
    fTransactionSize = 0;
    fTransactionMetaSize = 0;
    fTransactionContentSize = 0;
    fTransactionSquareMetaSize = 0;
    fTransactionSquareContentSize = 0;
    fNumOperationsInTransaction = 0;
    fTransactionTime = 0;
    fTransactionThroughput = 0;
  }

  public void parseLine(long time, String threadName, int level, String msg1, String msg2) {
    if (fCodeLine == 1) {
      parseLine95(time, threadName, level, msg1, msg2);
    } else if (fCodeLine == 2) {
      parseLine95sp1(time, threadName, level, msg1, msg2);
    } else if (fCodeLine == 0) {
      parseLineWIP(time, threadName, level, msg1, msg2);
    }
    // Recorded after dispatch for every line, whatever the compatibility code.
    fLastTime = time;
  }

  protected void parseLine95sp1(long time, String threadName, int level, String msg1, String msg2) {
    if (msg1.equalsIgnoreCase("Transaction started")) {
      transactionStarted(time);
    } else if (msg1.startsWith("Main Thread - op;AddOrReplace")) {
      addOrReplace(time, msg1);
    } else if (msg1.startsWith("Main Thread - op;Add")) {
      add(time, msg1);
    } else if (msg1.startsWith("Main Thread - op;Replace")) {
      replace(time, msg1);
    } else if (msg1.startsWith("Main Thread - op;Delete")) {
      delete(time, msg1);
    } else if (msg1.indexOf("Transaction rolled") >= 0) {
      transactionRolledBack(time);
    } else if (msg1.equals("Start Transaction") &&
               msg2.startsWith("No pending objects")) {
      transactionEnded(time);
    }
  }

  /**
   * A start while another transaction is open closes the open one at this time, so back-to-back
   * starts still record each transaction.
   */
  protected void transactionStarted(long time) {
    if (fLastTransactionStartTime == -1) {
      commonReset();
    } else transactionEnded(time);
    fLastTransactionStartTime = time;
  }

  protected void transactionEnded(long time) {
    // An end with no open start is not recorded and only resets the accumulators.
    if (fLastTransactionStartTime != -1) {
      recordTransactionTime(time);
    }
    fLastTransactionStartTime = -1;
    commonReset();
  }

  /**
   * Example: a transaction that started at 1000, ended at 1250 and held 5000 bytes gives a time of
   * 250 and a throughput of 5000*1000/250 = 20000 per second, using integer division.
   */
  protected void recordTransactionTime(long time) {
    ++fNumTransactions;
    fTransactionTime = (time - fLastTransactionStartTime);
    fTotalTransactionTime += fTransactionTime;
    fTotalSquareTransactionTime += fTransactionTime * fTransactionTime;
    fTotalSizeInAllTransactions += fTransactionSize;
    fTotalSquareTransactionSize += fTransactionSize * fTransactionSize;
    fTransactionThroughput =
      fTransactionTime == 0 ? 0 : fTransactionSize * 1000 / fTransactionTime;
    fTotalTransactionThroughput += fTransactionThroughput;
    fTotalSquareTransactionThroughput +=
      (fTransactionThroughput * fTransactionThroughput);
    fTotalMetaSize += fTransactionMetaSize;
    fTotalSquareMetaSize += fTransactionSquareMetaSize;
    fTotalContentSize += fTransactionContentSize;
    fTotalSquareContentSize += fTransactionSquareContentSize;
    fTotalNumUpdatesInAllTransactions += fNumOperationsInTransaction;
  }

  protected void update(long time, String msg) {
    // Only the first update after a start adds to the SA statistics, which measure the time from
    // the start to that update.
    if (fFirstUpdateInTransaction) {
      ++fNumSA;
      long delta = time - fLastTransactionStartTime;
      fTotalSATime += delta;
      fTotalSquareSATime += delta * delta;
      fFirstUpdateInTransaction = false;
    }
    // Both markers are 11 characters long. For "… met_length;120 con_length;4000", meta is the
    // text up to the next space (120) and content runs to the end of the message (4000), which
    // adds 4120 to the transaction size.
    int metaIdx = msg.indexOf("met_length;") + 11;
    int contentIdx = msg.indexOf("con_length;") + 11;
    long metaSize = Long.parseLong(msg.substring(metaIdx, msg.indexOf(' ', metaIdx)));
    long contentSize = Long.parseLong(msg.substring(contentIdx));
    fTransactionSize += metaSize + contentSize;
    fTransactionMetaSize += metaSize;
    fTransactionContentSize += contentSize;
    fTransactionSquareMetaSize += metaSize * metaSize;
    fTransactionSquareContentSize += contentSize * contentSize;
    fNumOperationsInTransaction += 1;
  }
  protected void addOrReplace(long time, String msg) {
    update(time, msg);
  }
  protected void add(long time, String msg) {
    update(time, msg);
  }
  protected void replace(long time, String msg) {
    update(time, msg);
  }
  protected void delete(long time, String msg) {
    // Deletes count as operations but add no size, so they lower the per-update size averages.
    fNumOperationsInTransaction += 1;
  }
  /**
   * Leaves fLastTransactionStartTime set, so a later end still records a transaction timed from
   * the original start, with sizes counted only after the rollback.
   */
  protected void transactionRolledBack(long time) {
    commonReset();
  }

  protected void parseLine95(long time, String threadName, int level, String msg1, String msg2) {
    parseLine95sp1(time, threadName, level, msg1, msg2);
  }

  protected void parseLineWIP(long time, String threadName, int level, String msg1, String msg2) {
    throw new SearchRuntimeException("not yet implemented");
  }


  public void printSummary() {
    fOut.println("Total Num Transactions: " + fNumTransactions);
    // Integer division by 1024*1024, so totals under one megabyte print as 0.
    fOut.println("Total Data Size Indexed (Mb): " +
                 (fTotalContentSize + fTotalMetaSize) / (1024 * 1024));
    fOut.println("");
    if (fNumTransactions > 0) {
      double average = (double) fTotalTransactionTime / fNumTransactions;
      fOut.println("Average Num Updates Per Transaction: " +
                   (Math.round((double) fTotalNumUpdatesInAllTransactions / fNumTransactions)));
      fOut.println("Average Latency Per Transaction (ms): " +
                   (Math.round(average)));
      // Example: latencies 100 and 300 give a mean of 200 and E[x²] = 50000, so the result is
      // sqrt(50000 − 40000) = 100.
      fOut.println(
        "Std Dev. Latency Per Transaction (ms): " +
        (Math.round(Math.sqrt(((double) fTotalSquareTransactionTime / fNumTransactions) -
                              (average * average)))));
      // Average updates per transaction divided by the average latency in milliseconds, multiplied
      // by 1000 to give a rate per second.
      fOut.println("Updates Per Second (obj/s): " +
                   ((double) fTotalNumUpdatesInAllTransactions / fNumTransactions
                    / average  * 1000.0d));
      fOut.println("");
      average = (double) fTotalTransactionThroughput / fNumTransactions;
      fOut.println("Average Size of Updates (b/obj): " +
                   (Math.round((double) fTotalSizeInAllTransactions / fTotalNumUpdatesInAllTransactions)));
      // The per-second throughput from recordTransactionTime multiplied by 3600 to give a rate per
      // hour.
      fOut.println("Average Transaction Throughput (b/hr): " +
                   (Math.round(average * 3600.0d)));
      fOut.println(
        "Std Dev. Transaction Throughput (b/hr): " +
        (Math.round(3600.0d * Math.sqrt(((double) fTotalSquareTransactionThroughput / fNumTransactions) -
                                        (average * average)))));
      fOut.println("");
    }

    if (fNumSA > 0) {
      double average = (double) fTotalSATime / fNumSA;
      fOut.println("Average SA Time (ms): " +" " + Math.round(average));
      fOut.println("Std Dev. SA Time (ms): " +
                   (Math.round(Math.sqrt(((double) fTotalSquareSATime / fNumSA) -
                                         (average * average)))));
      fOut.println("");
    }

    if (fTotalNumUpdatesInAllTransactions > 0) {
      double average = (double) fTotalMetaSize / fTotalNumUpdatesInAllTransactions;
      fOut.println("Average MetaData Size (b): " + " " + Math.round(average));
      fOut.println(
        "Std Dev. MetaData Size (b): " +
        (Math.round(Math.sqrt(((double) fTotalSquareMetaSize / fTotalNumUpdatesInAllTransactions) -
                              (average * average)))));
      fOut.println("");
      average = (double) fTotalContentSize / fTotalNumUpdatesInAllTransactions;
      fOut.println("Average Content Size: " + " " + Math.round(average));
      fOut.println(
        "Std Dev. Content Size: " +
        (Math.round(Math.sqrt(((double) fTotalSquareContentSize / fTotalNumUpdatesInAllTransactions) -
                              (average * average)))));
    }
    fOut.flush();
    // Closing the writer means the summary can be printed only once for each analyzer.
    fOut.close();
  }

  /**
   * The summary is written only after the base class's start returns.
   */
  public void start() {
    super.start();
    printSummary();
  }

  public static void main(String[] args) {
    try {
      ArgumentUtil autil = new ArgumentUtil(sArgSpec);
      autil.storeArgs(args);
      String iniFile = autil.getStringArg("inifile");
      int codeline;
      UpdateDistributorLogAnalyzer ua = null;
      if (null != iniFile && !iniFile.equals("")) {
        Ini ini = new Ini(iniFile);
        IniSection is =
          ini.getSectionOrException("UpdateDistributor_" + autil.getStringArg("u"));
        // Both branches use code 2, which selects the 95sp1 parser.
        codeline = 2;
        ua = new UpdateDistributorLogAnalyzer(is, autil.getStringArg("o"),codeline);
        ua.start();
      } else {
        String logFile = autil.getStringArg("logFile");
        codeline = 2;
        ua = new UpdateDistributorLogAnalyzer(logFile, autil.getStringArg("o"),
                                                codeline);
        ua.start();
      }
    } catch (InvalidArgumentsException iae) {
      System.out.println("Usage: "+sArgSpec);
    } catch (Throwable exception) {
      System.out.println(exception.getMessage());
      exception.printStackTrace(System.out);
    }
 }

}
