/*
 * Reads the index engine log files in one directory whose names contain a given log file name,
 * counts engine starts, transactions, accumulator dumps, merges, exceptions and errors, times each
 * phase, and writes a text or HTML summary. A constructor records the start time and, unless told
 * not to, runs doSummary: findLogFiles lists the matching files (accept is the filter), then
 * calcStats reads each file line by line. parseFileFormatter stores each line's timestamp and
 * message in the shared fields time and msg, then hands off to a small handler that updates the
 * counters. Paired handlers such as startMerge/endMerge share a start-time field, so an end line
 * is timed against the latest start seen. Reading stops once 80% of the timeout has passed, and
 * reportStats reads logFiles, so it must run after doSummary.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.LogFormatter;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * This class is basically a quick and dirty utility to pull some statistics out
 * of index engine log files
 */

public class IndexEngineLogAnalyzer implements FileFilter
{
	/**
	 * Ini section the log path came from; null when built from a plain path, in which case
	 * reportStats prints "Unknown Index Directory".
	 */
	private IniSection is;

	/**
	 * Time budget in milliseconds; a timeout of Integer.MAX_VALUE seconds overflows the int range
	 * and the cast clamps it to Integer.MAX_VALUE.
	 */
	private long timeOut;

	private String logFile;

	/**
	 * Lowercased base name of logFile; accept keeps any file whose lowercased name contains it.
	 */
	private String filter;

	private File[] logFiles;

	private long startTime;

	private boolean bTimeOut;

	/**
	 * True once an engine start has been seen in the current file, so that the next start or the
	 * end of the file closes an uptime interval.
	 */
	protected boolean bPreviousStart;

	/**
	 * Timestamp of the last line that parsed, used to close the open uptime interval at the end of
	 * a file.
	 */
	private long lastTime;

	private long mergeStartTime;

	/**
	 * Object id text of the last update line; repeated lines for the same object count as one
	 * update.
	 */
	private String previousObject;

	private long accumulatorStartTime;

	protected long transactionStartTime;

	protected long nObjectUpdatesInTransaction;

	public long sizeOfLogFiles;

	public long numberOfProcessedLogFiles;

	public long ieStarts;

	public long nExceptions;

	public long nErrors;

	public long totalUpTime;

	public long numberOfLinesRead;

	public long ieStartTime;

	public long totalMetadataHydration;

	public long maxMetadataHydration;

	public long totalMetadataLogPlayback;

	public long maxMetadataLogPlayback;

	public long totalAccumulatorLogPlayback;

	public long maxAccumulatorLogPlayback;

	public long maxSuccessfulMerge;

	public long nMerges;

	public long nSuccessfulMerges;

	public int maxIndexes;

	public long totalSuccessfulMerge;

	public long nAccumulatorDumps;

	public long nSuccessfulAccumulatorDumps;

	public long maxAccumulatorDump;

	public long totalAccumulatorDump;

	public long nObjectUpdates;

	public long totalTransactionTime;

	public long maxTransactionTime;

	public long nUpdateTransactions;

	public long nTransactionsRolledBack;

	public long nAccumulatorDiscarding;

	public IndexEngineLogAnalyzer(IniSection is, int timeOut)
	{
		this(is, timeOut, true);
	}

	public IndexEngineLogAnalyzer(IniSection is, int timeOut, boolean doSummary)
	{
		this.is = is;
		this.timeOut = (int) (((float) timeOut) * .8f * 1000f); // 80% of the
																// timeout,
																// rounded
																// down and in
																// milli seconds
		this.logFile = is.getNonNullPath("Logfile");
		// The timeout is measured from here, so finding and reading files both count against it,
		// and reportStats reports elapsed time from this same point.
		startTime = GeneralUtils.getTime();
		bTimeOut = false;
		// With doSummary false, the caller must call doSummary before reportStats, which reads
		// logFiles.
		if (doSummary)
		{
			doSummary();
		}
	}

	public IndexEngineLogAnalyzer(String logFile, int timeOut)
	{
		this(logFile, timeOut, true);
	}

	public IndexEngineLogAnalyzer(String logFile, int timeOut, boolean doSummary)
	{
		this.timeOut = (int) (((float) timeOut) * .8f * 1000f); // 80% of the
																// timeout,
																// rounded down
																// and in milli
																// seconds
		this.logFile = logFile;
		startTime = GeneralUtils.getTime();
		bTimeOut = false;
		if (doSummary)
		{
			doSummary();
		}
	}

	protected void doSummary()
	{
		findLogFiles();
		// With no matching files, no stats are computed and every counter stays zero.
		if (logFiles.length > 0)
			calculateStats();
	}

	private void findLogFiles()
	{
		try
		{
			File log = new File(logFile);
			if (!log.exists())
				throw new SearchRuntimeException("Can't find file " + logFile);
			// Siblings are listed in the canonical parent directory, so a bare name like "ie.log"
			// resolves to the working directory. For example "ie.log" matches "ie.log.1" and
			// "old_ie.log" but not "ie.log.lock".
			File parent = new File(log.getCanonicalFile().getParent());
			filter = log.getName().toLowerCase();
			// filter must be set before listFiles, since accept reads it for each entry.
			logFiles = parent.listFiles(this);
			// Sorting uses File's natural path-name order.
			Arrays.sort(logFiles);
		}
		catch (IOException e)
		{
			throw new SearchRuntimeException(e);
		}
	}

	/**
	 * File 0 is read first, then the rest from last to first. setVals clears the per-file start
	 * state before each file, so no uptime interval spans two files. A file counts as processed
	 * only if it was read to its end without timing out.
	 */
	private void calculateStats()
	{
		this.calcSizeOfFiles();
		setVals();
		calcStats(logFiles[0]);
		if (bTimeOut)
			return;
		numberOfProcessedLogFiles++;
		for (int i = logFiles.length - 1; i > 0; i--)
		{
			setVals();
			calcStats(logFiles[i]);
			if (bTimeOut)
				return;
			numberOfProcessedLogFiles++;
		}
	}

	/**
	 * Average times divide long totals with integer division before dividing by 1000.0, so
	 * leftover milliseconds are dropped. For example, an uptime of 10001 ms over 2 starts gives
	 * 5000, printed as 5.0 seconds. Hydration and playback averages divide by starts plus
	 * rollbacks, and the ieStarts > 0 guard keeps that divisor nonzero.
	 */
	public void reportStats(StreamUTF8Writer suw)
	{
		suw.write("Date: " + new Date().toString());
		suw.write("Log summary: " + (is == null ? "Unknown Index Directory" : is.getString("IndexDirectory", "No Index Directory")));
		suw.write("Number of log files: " + String.valueOf(logFiles.length));
		if (bTimeOut)
			suw.write("Processing of log files timed out, processed " + String.valueOf(numberOfProcessedLogFiles) + " files ");
		else
			suw.write("Processed all log files");
		suw.write("Total size of log files: " + String.valueOf(sizeOfLogFiles) + " bytes");
		suw.write("Summary generation time: " + myRound(GeneralUtils.getTimeDiff(startTime) / 1000.0) + " seconds");

		suw.write("\n");
		suw.write("Number of index engine starts: " + String.valueOf(ieStarts));

		if (ieStarts > 0)
			suw.write("Average index engine uptime: " + myRound(totalUpTime / ieStarts / 1000.0) + " seconds");

		suw.write("Number of Exceptions: " + String.valueOf(nExceptions));
		suw.write("Number of Errors: " + String.valueOf(nErrors));
		if (ieStarts > 0)
		{
			suw.write("Average metadata hydration time: " + myRound(totalMetadataHydration / (ieStarts + nTransactionsRolledBack) / 1000.0) + " seconds");
			suw.write("Maximum metadata hydration time: " + myRound(maxMetadataHydration / 1000.0) + " seconds");
			suw.write("Average metadata log playback time: " + myRound(totalMetadataLogPlayback / (ieStarts + nTransactionsRolledBack) / 1000.0) + " seconds");
			suw.write("Maximum metadata log playback time: " + myRound(maxMetadataLogPlayback / 1000.0) + " seconds");
			suw.write("Average accumulator log playback time: " + myRound(totalAccumulatorLogPlayback / (ieStarts + nTransactionsRolledBack) / 1000.0) + " seconds");
			suw.write("Maximum accumulator log playback time: " + myRound(maxAccumulatorLogPlayback / 1000.0) + " seconds");
		}

		suw.write("\n");
		suw.write("Number of rolledback transactions: " + String.valueOf(nTransactionsRolledBack));
		suw.write("Number of successful update transactions: " + String.valueOf(nUpdateTransactions));
		if (nUpdateTransactions > 0)
		{
			suw.write("Average transaction time: " + myRound(totalTransactionTime / nUpdateTransactions / 1000.0) + " seconds");
			suw.write("Maxmimum transaction time: " + myRound(maxTransactionTime / 1000.0) + " seconds");
			suw.write("Total number of object updates: " + String.valueOf(nObjectUpdates));
			suw.write("Averge Number of object updates/transaction: " + myRound((double) nObjectUpdates / (double) nUpdateTransactions));
		}

		suw.write("\n");
		suw.write("Number of accumulator dumps: " + String.valueOf(nAccumulatorDumps));
		suw.write("Number of successful accumulator dumps: " + String.valueOf(nSuccessfulAccumulatorDumps));
		if (nSuccessfulAccumulatorDumps > 0)
		{
			suw.write("Average time of successful accumulator dumps: " + myRound(totalAccumulatorDump / nSuccessfulAccumulatorDumps / 1000.0) + " seconds");
			suw.write("Maximum time of successful accumulator dumps: " + myRound(maxAccumulatorDump / 1000.0) + " seconds");
		}

		suw.write("\n");
		suw.write("Number of merges: " + String.valueOf(nMerges));
		suw.write("Number of successful merges: " + String.valueOf(nSuccessfulMerges));
		if (nSuccessfulMerges > 0)
		{
			suw.write("Average time of successful merges: " + myRound(totalSuccessfulMerge / nSuccessfulMerges / 1000.0) + " seconds");
			suw.write("Maximum time of successful merges: " + myRound(maxSuccessfulMerge / 1000.0) + " seconds");
		}

		if (maxIndexes > 0)
		{
			suw.write("Maximum number of subIndexes: " + String.valueOf(maxIndexes));
		}

		suw.write("\n");
	}

	/**
	 * Floors to two decimals rather than rounding: 1.2399 gives "1.23" and -0.005 gives "-0.01".
	 */
	private String myRound(double f)
	{
		return String.valueOf(Math.floor(f * 100.0) / 100.0);
	}

	/**
	 * Adds the sizes of every matched file, including files never read because of a timeout; the
	 * sum is not reset first.
	 */
	protected void calcSizeOfFiles()
	{
		for (int i = 0; i < logFiles.length; i++)
		{
			sizeOfLogFiles += logFiles[i].length();
		}
	}

	/**
	 * Resets only per-file state; every counter carries over between files.
	 */
	protected void setVals()
	{
		bPreviousStart = false;
		ieStartTime = 0;
		previousObject = "";
	}

	/**
	 * Message markers, matched anywhere in the message field with indexOf. numberOfIndexesString
	 * must be at the start of the message.
	 */
	public static String localAddOrReplaceString = "(L)AddOrReplace";

	public static String localDeleteString = "(L)Delete";

	public static String objectIdString = "on Object Id";

	public static String transactionStartedString = "Transaction started";

	public static String transactionString = "Transaction";

	public static String transactionCommittedString = "commited";

	public static String transactionRolledBackString = "rolled back";

	public static String buildStartString = "build start";

	public static String buildEndString = "build end";

	public static String accumulatorString = "Accumulator".intern();

	public static String migrationString = "Migration".intern();

	public static String mergeString = "Merge".intern();

	public static String numberOfIndexesString = "NumberOfSubIndexes".intern();

	public static String indexEngineString = "IndexEngine";

	public static String startedString = "started";

	public static String metaHydrationTookString = "Metadata hydration took";

	public static String metaLogTookString = "Metadata log playback took";

	public static String accumulatorLogTookString = "Accumulator log playback took";

	public static String millisecondString = "ms";

	public static String accumulatorDiscarding = "Discarding content of object";

	/**
	 * Timestamp and message of the line now being parsed; parseFileFormatter sets them before
	 * calling any handler, and the handlers read them.
	 */
	public long time;

	public String msg;

	/**
	 * Lines count toward a total that runs across all files, so the elapsed-time check fires on
	 * every 1000th line overall. A line that parseVersion accepts (any result but -1) switches the
	 * format for the following lines. Each file starts at version 0, and an unknown version
	 * throws. The method always returns false.
	 */
	protected boolean calcStats(File f)
	{
		StreamUTF8Reader sur = new StreamUTF8Reader(f.getAbsolutePath());
		try
		{
			int v;
			String line;
			int version = 0;
			while (null != (line = sur.readLine()))
			{
				numberOfLinesRead++;
				if (((numberOfLinesRead % 1000) == 0) && (GeneralUtils.getTimeDiff(startTime) > timeOut))
				{
					bTimeOut = true;
					break;
				}

				if ((v = LogFormatter.File.instance.parseVersion(line)) != -1)
				{
					version = v;
					continue;
				}

				switch (version)
				{
				case 0:
					this.parseFileFormatterVersion0(line);
					break;
				case 1:
					this.parseFileFormatterVersion1(line);
					break;
				default:
					throw new SearchRuntimeException("Unknown log version " + version + ".");
				}
			}
			// Closes the engine's last uptime interval at the last timestamp in the file, but only
			// if the file was read to its end.
			if (!bTimeOut && bPreviousStart)
				totalUpTime += (lastTime - ieStartTime);
			return false;
		}
		finally
		{
			// Closes the reader on every exit, including a timeout break and a thrown exception.
			sur.close();
		}
	}

	protected void startTransaction()
	{
		nObjectUpdatesInTransaction = 0;
		transactionStartTime = time;

	}

	/**
	 * Times the commit against the latest "Transaction started" line; a commit with no start line
	 * is timed from the previous start, or from 0.
	 */
	protected void endTransaction()
	{
		nUpdateTransactions++;
		nObjectUpdates += nObjectUpdatesInTransaction;
		nObjectUpdatesInTransaction = 0;
		long mTime = time - transactionStartTime;
		totalTransactionTime += mTime;
		if (mTime > maxTransactionTime)
			maxTransactionTime = mTime;
	}

	protected void objectUpdate()
	{
		// The message must contain objectIdString; otherwise indexOf returns -1 and substring
		// throws StringIndexOutOfBoundsException. The text taken runs from the marker to the end
		// of the message field.
		String temp = msg.substring(msg.indexOf(objectIdString));
		// previousObject is reset only per file, not per transaction, so the same object updated
		// at the end of one transaction and the start of the next counts once.
		if (previousObject.compareTo(temp) != 0)
			nObjectUpdatesInTransaction++;
		previousObject = temp;

	}

	protected void startAccumDump()
	{
		nAccumulatorDumps++;
		accumulatorStartTime = time;
	}

	protected void endAccumDump()
	{
		// An end line with no start in this run is timed from 0, that is, against the raw
		// timestamp.
		long mTime = time - accumulatorStartTime;
		nSuccessfulAccumulatorDumps++;
		totalAccumulatorDump += mTime;
		if (mTime > maxAccumulatorDump)
			maxAccumulatorDump = mTime;

	}

	protected void startMerge()
	{
		nMerges++;
		mergeStartTime = time;
	}

	protected void endMerge()
	{
		long mTime = time - mergeStartTime;
		nSuccessfulMerges++;
		totalSuccessfulMerge += mTime;
		if (mTime > maxSuccessfulMerge)
			maxSuccessfulMerge = mTime;
	}

	protected void numberOfIndexes()
	{
		// Skips the marker and one separator character, then parses the rest: "NumberOfSubIndexes
		// 7" gives 7. Any trailing text makes parseInt throw.
		int nIndexes = Integer.parseInt(msg.substring(numberOfIndexesString.length() + 1));
		if (nIndexes > maxIndexes)
			maxIndexes = nIndexes;
	}

	protected void startIndexEngine()
	{
		// A new start closes the previous interval: starts at 1000 and 6000 add 5000 ms of uptime.
		if (bPreviousStart)
		{
			totalUpTime += (time - ieStartTime);
		}
		ieStarts++;
		ieStartTime = time;
		bPreviousStart = true;
	}

	protected void metaHydration()
	{
		// Takes the text between "took " and the character before the first "ms". " Metadata
		// hydration took 250 ms" gives "250". Values must fit in an int.
		long mTime = Integer.parseInt(msg.substring(msg.indexOf("took ") + 5, msg.indexOf(millisecondString) - 1));
		totalMetadataHydration += mTime;
		if (mTime > maxMetadataHydration)
			maxMetadataHydration = mTime;
	}

	protected void metaLog()
	{
		long mTime = Integer.parseInt(msg.substring(msg.indexOf("took ") + 5, msg.indexOf(millisecondString) - 1));
		totalMetadataLogPlayback += mTime;
		if (mTime > maxMetadataLogPlayback)
			maxMetadataLogPlayback = mTime;
	}

	protected void accumLog()
	{
		long mTime = Integer.parseInt(msg.substring(msg.indexOf("took ") + 5, msg.indexOf(millisecondString) - 1));
		totalAccumulatorLogPlayback += mTime;
		if (mTime > maxAccumulatorLogPlayback)
			maxAccumulatorLogPlayback = mTime;
	}

	protected void transactionRolledBack()
	{
		nTransactionsRolledBack++;
	}

	private void parseFileFormatter(String line, int msgIndex)
	{
		// Splitting the whole line on ':' means a message that contains a colon is cut off at it.
		// The field after the message (msgIndex + 1) tells build start from build end for
		// accumulator and merge lines.
		String[] split = line.split(":");
		// The first field must be all digits to be taken as the timestamp. Other lines are ignored
		// and leave lastTime unchanged.
		if (split.length > msgIndex && split[0].matches("^[0-9]+$"))
		{
			msg = split[msgIndex];
			time = Long.parseLong(split[0]);

			// The first branch that matches wins, so order matters. A line with an update marker
			// and "Exception" counts only as an update, and a committed transaction is checked
			// before a rolled-back one.
			if ((msg.indexOf(localAddOrReplaceString) >= 0) || (msg.indexOf(localDeleteString) >= 0))
			{
				objectUpdate();
			}
			else if (msg.indexOf(transactionStartedString) >= 0)
			{
				startTransaction();
			}
			else if ((msg.indexOf(transactionString) >= 0) && (msg.indexOf(transactionCommittedString) >= 0))
			{
				endTransaction();
			}
			else if ((msg.indexOf(accumulatorString) >= 0) && (split.length >= msgIndex + 2) && (split[msgIndex + 1].indexOf(buildStartString) >= 0))
			{
				startAccumDump();
			}
			else if ((msg.indexOf(accumulatorString) >= 0) && (split.length >= msgIndex + 2) && (split[msgIndex + 1].indexOf(buildEndString) >= 0))
			{
				endAccumDump();
			}
			else if ((msg.indexOf(mergeString) >= 0) && (split.length >= msgIndex + 2) && (split[msgIndex + 1].indexOf(buildStartString) >= 0))
			{
				startMerge();
			}
			else if ((msg.indexOf(mergeString) >= 0) && (split.length >= msgIndex + 2) && (split[msgIndex + 1].indexOf(buildEndString) >= 0))
			{
				endMerge();
			}
			else if (msg.indexOf(numberOfIndexesString) == 0)
			{
				numberOfIndexes();
			}
			else if ((msg.indexOf(indexEngineString) >= 0) && (msg.indexOf(startedString) >= 0))
			{
				startIndexEngine();
			}
			else if ((msg.indexOf(metaHydrationTookString) >= 0))
			{
				metaHydration();
			}
			else if ((msg.indexOf(metaLogTookString) >= 0))
			{
				metaLog();
			}
			else if ((msg.indexOf(accumulatorLogTookString) >= 0))
			{
				accumLog();
			}
			else if ((msg.indexOf(transactionString) >= 0) && (msg.indexOf(transactionRolledBackString) >= 0))
			{
				transactionRolledBack();
			}
			else if (msg.indexOf("Exception") >= 0)
			{
				this.nExceptions++;
			}
			else if ((msg.indexOf(" error ") >= 0) && (msg.indexOf("; 0") == -1))
			{
				this.nErrors++;
			}
			else if (msg.indexOf(accumulatorDiscarding) >= 0)
			{
				this.nAccumulatorDiscarding++;
			}

			lastTime = time;
		}
	}

	protected void parseFileFormatterVersion1(String line)
	{
		parseFileFormatter(line, 3);
	}

	protected void parseFileFormatterVersion0(String line)
	{
		parseFileFormatter(line, 2);
	}

	/**
	 * The usage string that ArgumentUtil parses: either -logFile alone, or -iniFile with
	 * -indexEngine to find the log path through the ini file.
	 */
	public static String argspec = "(-iniFile iniFile -indexEngine ieName | -logFile filename) -outputFile out [-html true] [-timeout 120]";

	public static void main(String[] args)
	{
		GeneralUtils.checkJavaVersion();

		// just parse args
		String iniFile = null;
		String ieName = null;
		String outFile = null;
		String logFile = null;
		boolean bWantHTML = false;
		int timeOut = 0;
		try
		{
			ArgumentUtil au = new ArgumentUtil(argspec);
			au.storeArgs(args);
			if (au.argExists("logFile"))
			{
				logFile = au.getStringArg("logFile");
			}
			else
			{
				iniFile = au.getStringArg("iniFile");
				ieName = au.getStringArg("indexEngine");
			}

			outFile = au.getStringArg("outputFile");
			bWantHTML = au.getBoolArg("html", false);
			// With no -timeout, Integer.MAX_VALUE seconds is passed, and the constructor's cast
			// clamps the budget to Integer.MAX_VALUE ms.
			timeOut = au.getIntArg("timeout", Integer.MAX_VALUE);
		}
		catch (InvalidArgumentsException e)
		{
			System.err.println("Usage: IndexEngineLogAnalyzer " + argspec);
			System.err.println("       where timeout is in seconds");
			System.err.println("       iniFile/indexEngine must have a value or logFile must have a value (but not both)");
			// Exits here, so the code below never runs with arguments that failed to parse.
			System.exit(1);
		}

		try
		{
			StreamUTF8Writer suw = new StreamUTF8Writer(outFile, bWantHTML);
			try
			{
				IndexEngineLogAnalyzer sl;
				if (logFile != null)
				{
					sl = new IndexEngineLogAnalyzer(logFile, timeOut);
				}
				else
				{
					Ini ini = new Ini(iniFile);
					// The section is named "IndexEngine_" plus the engine name, and its "Logfile"
					// key gives the log path.
					IniSection is = ini.getSectionOrException("IndexEngine_" + ieName);
					sl = new IndexEngineLogAnalyzer(is, timeOut);
				}
				sl.reportStats(suw);
				suw.done();
			}
			catch (Throwable e)
			{
				// A failure after the writer opens is also written into the output file before the
				// process exits with status 1.
				suw.write("Error running log analyzer : " + e.getClass().getName() + " : " + e.getMessage());
				suw.done();
				doError(e);
			}
		}
		catch (Throwable e)
		{
			doError(e);
		}
	}

	private static void doError(Throwable e)
	{
		System.err.println("Error running IndexEngineLogAnalyzer: " + e.getMessage());
		System.exit(1);
	}

	public boolean accept(File pathname)
	{
		// The match ignores case, and any ".lock" file is rejected even if it contains the filter.
		String lower = pathname.getName().toLowerCase();
		if (!lower.endsWith(".lock") && (lower.indexOf(filter) != -1))
			return true;
		return false;
	}
}
