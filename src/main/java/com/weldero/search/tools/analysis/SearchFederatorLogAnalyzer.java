/*
 * Reads search federator log lines and turns them into timing statistics for selects, get-results
 * requests and connections. parseLine dispatches on the compatibility code to parseLine95sp1,
 * which matches lowercased message prefixes and pairs each start with its end by thread name
 * through the fSelectStarts and fGetResultsStarts maps. Each completed pair adds to a running
 * total, a sum of squares, a count and a sorted map of durations, and select durations also go
 * into fixed time buckets. After super.start() returns, start() writes the summary to the output
 * file and then lists selects that never completed to standard output; the summary closes the
 * writer, so it must come last.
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
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SearchFederatorLogAnalyzer extends AbstractLogAnalyzer {

	/**
	 * Either an ini file with a federator name or a log file directly, plus the output file; main
	 * takes the ini form when -inifile is present.
	 */
	public static final String sArgSpec = "(-inifile iniFile -sf SearchFederatorName | -logfile filename) -o outputFile";

	protected File fOutFile = null;

	/**
	 * Opened only when an output file name is given; the constructors create the file if it is
	 * missing, and FileOutputStream truncates any existing content.
	 */
	protected PrintWriter fOut;

	// 0 = work in progress, 1 = 9.5, 2 = 9.5 sp1
	protected int fCodeLine;

	/**
	 * Time of the most recent line handed to parseLine, set whatever the compatibility code is.
	 */
	protected long fLastTime;

	// mapping of thread name with query string
	protected Map fQueries;

	/**
	 * Duration of the last matched select; it can be negative, in which case it is kept here but
	 * left out of every statistic.
	 */
	protected long fLastSelectTime;

	/**
	 * Thread name to start time of a select that was received but not yet completed; entries are
	 * removed on completion, so what remains at the end are still-running selects.
	 */
	protected Map fSelectStarts;

	/**
	 * Sum and sum of squares of counted select durations, from which printSummary derives mean and
	 * standard deviation without keeping every value.
	 */
	protected long fSelectsTotalTime, fSelectsTotalSquaredTime;

	protected int fNumSelects;

    /**
     * Lower bounds of the select-time buckets in ms, in descending order; addToBreakdown relies on
     * that order to pick the first bound reached, and the final 0 catches every non-negative time.
     */
    protected int[] fSelectTimeBreakDownMax = {10000, 5000, 2000, 1000, 750, 500, 250, 0};
    /**
     * Count per bucket, index-aligned with fSelectTimeBreakDownMax.
     */
    protected int[] fSelectTimeBreakDown = new int[fSelectTimeBreakDownMax.length];

	protected long fLastGetResultsTime;

	/**
	 * Same role as fSelectStarts for get-results requests, except that entries are not removed on
	 * completion.
	 */
	protected Map fGetResultsStarts;

	protected long fGetResultsTotalTime, fGetResultsTotalSquaredTime;

	protected int fNumGetResults;

	protected long fLastConnectionTime;

	protected long fConnectionTotalTime, fConnectionTotalSquaredTime;

	protected int fNumConnections;

	/**
	 * Duration maps keyed by zero-padded text so that key order follows duration order; getMedian
	 * reads their middle keys.
	 */
	protected SortedMap fSelectTimes, fGetResultsTimes, fConnectionTimes;

	/**
	 * Formats durations with exactly ten integer digits, padding with leading zeros, so keys of
	 * different magnitudes compare correctly as strings.
	 */
	protected NumberFormat fNF;

	/**
	 * Creates a new analyzer
	 * 
	 * @param is
	 *            the ini section object that is the log section
	 * @throws FileNotFoundException
	 */
	public SearchFederatorLogAnalyzer(IniSection is, String outputFile, int compatability) throws IOException,
			FileNotFoundException {
		super(is);
		if (outputFile != null) {
			fOutFile = new File(outputFile);
			if (!fOutFile.exists())
				fOutFile.createNewFile();
			fOut = new PrintWriter(new FileOutputStream(fOutFile));
		}
		fCodeLine = compatability;

		// commonReset allocates the formatter and every map, so it has to run before any parsing
		// method is used.
		commonReset();
	}

	public SearchFederatorLogAnalyzer(String logFileName, String outputFile, int compatability) throws IOException,
			FileNotFoundException {
		super(logFileName);
		if (outputFile != null) {
			fOutFile = new File(outputFile);
			if (!fOutFile.exists())
				fOutFile.createNewFile();
			fOut = new PrintWriter(new FileOutputStream(fOutFile));
		}
		fCodeLine = compatability;

		commonReset();
	}

	public void prepareToParseLog() {
		appendedLogBegins();
	}

	public void appendedLogBegins() {
		// Only the open start maps and the query map are replaced, so unmatched starts from an
		// earlier log are dropped while totals, counts and duration maps keep accumulating across
		// appended logs.
		fSelectStarts = new HashMap();
		fQueries = new HashMap();
		fGetResultsStarts = new HashMap();
	}

	/**
	 * Run once, from the constructors. Counters, totals and bucket counts are not cleared here.
	 */
	protected void commonReset() {
		fNF = NumberFormat.getInstance();
		fNF.setMaximumIntegerDigits(10);
		fNF.setMinimumIntegerDigits(10);

		fSelectStarts = new HashMap();
		fQueries = new HashMap();
		fGetResultsStarts = new HashMap();
		fSelectTimes = new TreeMap(); 
		fGetResultsTimes = new TreeMap();
		fConnectionTimes = new TreeMap();
	}

	public void parseLine(long time, String threadName, int level, String msg1, String msg2) {
		// Codes 1 and 2 share the same parser, 0 throws, and any other value ignores the line but
		// still updates fLastTime.
		if (fCodeLine == 1)
			parseLine95(time, threadName, level, msg1, msg2);
		else if (fCodeLine == 2)
			parseLine95sp1(time, threadName, level, msg1, msg2);
		else if (fCodeLine == 0)
			parseLineWIP(time, threadName, level, msg1, msg2);

		fLastTime = time;
	}

	protected void parseLine95(long time, String threadName, int level, String msg1, String msg2) {
		// for compatibility right now
		parseLine95sp1(time, threadName, level, msg1, msg2);
	}

	protected void parseLineWIP(long time, String threadName, int level, String msg1, String msg2) {
		throw new SearchRuntimeException("not yet implemented");
	}

	protected void parseLine95sp1(long time, String threadName, int level, String msg1, String msg2) {
		// Lines without a second message field carry no event and are skipped.
		if (msg2 == null || msg2.length() == 0)
			return;
		// Prefixes are matched on a lowercased copy, so case does not matter, while the original
		// text is kept for the query.
		String msg2lower = msg2.toLowerCase();
		if (msg2lower.startsWith("received; select ")) { // input query
			selectStart(time, threadName, msg1, null);
		} else if (msg2lower.startsWith("completed; select ")) {
			// Index 11 skips the text before the select keyword, so the query keeps its original
			// case, e.g. 'Completed; SELECT a' yields 'SELECT a'.
			selectEnd(time, threadName, msg1, msg2.substring(11));
		} else if (msg2lower.startsWith("received; get results ")) { // input query
			getResultsStart(time, threadName, msg1);
		} else if (msg2lower.startsWith("completed; get results ")) {
			getResultsEnd(time, threadName, msg1);
		} else if (msg2lower.equals("connection is closed.")) {
			// Only an exact match, after lowercasing, counts as a closed connection.
			connectionClosed(time, threadName, msg1);
		}
	}

	public void selectStart(long time, String threadName, String msg1, String query) {
		// A new select on the same thread replaces any unmatched earlier start for it.
		fSelectStarts.put(threadName, new Long(time));
		fQueries.put(threadName, query);
	}

	public void selectEnd(long time, String threadName, String msg1, String query) {
		// Without query text from the message, falls back to the text stored at start, which may
		// itself be null.
		if (query == null)
			query = (String) fQueries.get(threadName);

		Long select = (Long) fSelectStarts.get(threadName);
		// An end with no recorded start is reported to standard output and not counted.
		if (select == null) { // warning
			System.out.println("Warning got end without start " + threadName
					+ (query == null ? "" : "\t" + query));
			return;
		}
		// The start is removed before the duration check, so a negative duration also closes the
		// pair.
		fSelectStarts.remove(threadName);
		long lastTime = select.longValue();
		fLastSelectTime = time - lastTime;
		if (fLastSelectTime >= 0) {
			// Each counted select is echoed to standard output as duration, start time and query.
			System.out.println(fLastSelectTime + "\t" + lastTime + (query == null ? "" : "\t" + query));

			fSelectsTotalTime += fLastSelectTime; // getting the mean is easy
			addToBreakdown(fLastSelectTime);
			fSelectsTotalSquaredTime += (fLastSelectTime * fLastSelectTime); // sqrt
			// of this
			// and
			// mean
			// is
			// standard
			// deviation
			fNumSelects++;
			
			// get the median later ...
			Long st = new Long(fLastSelectTime);
			// Key example: a 42 ms select that is the third one counted gets the ten-digit padded
			// 42 followed by 3; the suffix keeps equal durations as separate entries.
			fSelectTimes.put(fNF.format(st.longValue()) + fNumSelects, st);
		}
        
	}

	/**
	 * Walks the bounds from largest to smallest and counts the time in the first bucket whose
	 * bound it reaches; e.g. 600 ms fails 10000 through 750 and lands at index 5, bound 500.
	 */
	private void addToBreakdown(long lastSelectTime) {
		for (int i = 0; i < fSelectTimeBreakDownMax.length; i++)
			if (lastSelectTime >= fSelectTimeBreakDownMax[i]) { // first bucket whose lower bound is reached
				fSelectTimeBreakDown[i]++;
				break;
			}		
	}

	public void getResultsStart(long time, String threadName, String msg1) {
		fGetResultsStarts.put(threadName, new Long(time));
	}

	public void getResultsEnd(long time, String threadName, String msg1) {
		// A completion without a recorded start on that thread is ignored without any message.
		Long start = (Long) fGetResultsStarts.get(threadName);
		if (start == null)
			return;
		// The start entry stays in the map, so a later completion on the same thread without a new
		// start measures from that same start time.
		fLastGetResultsTime = time - start.longValue();

		if (fLastGetResultsTime >= 0) {
			fGetResultsTotalTime += fLastGetResultsTime; // getting the mean is easy
			fGetResultsTotalSquaredTime += (fLastGetResultsTime * fLastGetResultsTime); // sqrt of this
			// and mean is
			// standard deviation
			fNumGetResults++;

			// get the median later ...
			Long grt = new Long(fLastGetResultsTime);
			fGetResultsTimes.put(fNF.format(grt.longValue()) + fNumGetResults, grt);
		}
	}

	public void connectionClosed(long time, String threadName, String msg1) {
		// msg1 must begin with the connection start time followed by '-'; e.g. '1000-x' at time
		// 1500 gives 500 ms. Without a '-', substring throws.
		connectionClosed(time, Long.parseLong(msg1.substring(0, msg1.indexOf('-'))), threadName);
	}

	public void connectionClosed(long time, long start, String threadName) {
		// Every closed connection is counted, negative durations included, unlike selects and
		// get-results requests.
		fNumConnections++;
		fLastConnectionTime = time - start;

		fConnectionTotalTime += fLastConnectionTime;
		fConnectionTotalSquaredTime += (fLastConnectionTime * fLastConnectionTime); // sqrt of this
		// and mean is
		// standard
		// deviation

		// get the median later ...
		Long cgrt = new Long(fLastConnectionTime);
		fConnectionTimes.put(fNF.format(cgrt.longValue()) + fNumConnections, cgrt);
	}

	public void start() {
		// The summary and the open-search listing run only after super.start() returns.
		super.start();
		printSummary();
		outputOpenSearches();
	}

	public void outputOpenSearches() {
		// Remaining entries are selects whose completion was never seen; each is printed as start
		// time, thread name and stored query.
		Iterator iter = fSelectStarts.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry e = (Map.Entry) iter.next();
			if (e.getValue() != null) {
				System.out.println(e.getValue() + "\t" + e.getKey() + "\tStillRunning\t"
						+ fQueries.get(e.getKey()));
			}
		}
	}

	public void printSummary() {
		fOut.println("Total Num Selects: " + fNumSelects);
		if (fNumSelects > 0) {
			// Standard deviation is sqrt(mean of squares minus square of mean); e.g. 10 and 30 ms
			// give mean 20, mean of squares 500 and sqrt(500 - 400) = 10.
			double mean = (double) fSelectsTotalTime / fNumSelects;
            fOut.println("Median Time for a Select (ms): " + Math.round(getMedian(fSelectTimes)));
			fOut.println("Average Time for a Select (ms):  " + Math.round(mean));
			fOut.println("Std Dev. Select Time (ms): "
					+ Math.round(Math.sqrt(((double) fSelectsTotalSquaredTime / fNumSelects) - (mean * mean))));
            
            fOut.println(pad("Time(ms)", 13) + pad("count", 10) 
                    + pad("percentage", 11) + pad("cum_percent", 11));
            float cumulativePercentage = 0, percentage = 0;
            // Buckets are printed from fastest to slowest so the cumulative column rises towards
            // 100; e.g. 5 of 20 selects in the lowest bucket prints 25.0 and 25.0.
            for (int i = fSelectTimeBreakDownMax.length-1; i >= 0; i--) {
                percentage = ((float)fSelectTimeBreakDown[i]/(float)fNumSelects) * 100;
                cumulativePercentage += percentage;
                // Index 0 has no upper bound, so it gets an open-ended label instead of a range.
                if (i != 0)
                    fOut.println(pad("[" + fSelectTimeBreakDownMax[i] + "-" + fSelectTimeBreakDownMax[i-1] + ")", 13) 
                            + pad(fSelectTimeBreakDown[i], 10) 
                            + pad(percentage, 11)
                            + pad(cumulativePercentage, 11));
                else
                    fOut.println(pad("[" + fSelectTimeBreakDownMax[i] + "++]", 13) 
                            + pad(fSelectTimeBreakDown[i], 10) 
                            + pad(percentage, 11)
                            + pad(cumulativePercentage, 11));
            }
		}
		fOut.println("");
		fOut.println("Total Num GetResults: " + fNumGetResults);
		if (fNumGetResults > 0) {
			double mean = (double) fGetResultsTotalTime / fNumGetResults;
			fOut.println("Median Time for a GetResults (ms): " + Math.round(getMedian(fGetResultsTimes)));
			fOut.println("Average Time for a GetResults (ms):  " + Math.round(mean));
			fOut.println("Std Dev. GetResults Time (ms): "
					+ Math.round(Math.sqrt(((double) fGetResultsTotalSquaredTime / fNumGetResults) - (mean * mean))));
		}
		fOut.println("");
		fOut.println("Total Num Connections: " + fNumConnections);
		if (fNumConnections > 0) {
			double mean = (double) fConnectionTotalTime / fNumConnections;
			fOut.println("Median Time connected (ms): " + Math.round(getMedian(fConnectionTimes)));
			fOut.println("Average Time connected (ms): " + Math.round(mean));
			fOut.println("Std Dev. Time connected (ms): "
					+ Math.round(Math.sqrt(((double) fConnectionTotalSquaredTime / fNumConnections) - (mean * mean))));
		}
        
		fOut.flush();
		// Closing here means the summary can be written only once per analyzer.
		fOut.close();
	}
    
    private String pad(int input, int padLength) {
        return pad(String.valueOf(input), padLength);
    }
    
    private String pad(float input, int padLength) {
        return pad(String.valueOf(input), padLength);
    }
    
    private String pad(String input, int padLength) {
        // Short inputs get trailing spaces up to padLength, e.g. pad("count", 10) adds five; input
        // already that long gets one space so columns stay separated.
        if (input.length() >= padLength)
            return input + " ";
        
        int len = padLength - input.length();
        for (int i=0; i<len; i++)
            input += " ";
        return input;
    }
    
    protected double getMedian(SortedMap longKeys) {
    	// Stays -1 for an empty map; the callers here ask only when their count is positive.
    	double retVal = -1;
        Set keys = longKeys.keySet();
    	Object[] k = keys.toArray();
        if (k.length > 0) {
            // The key array is in sorted order, so the middle value, or the mean of the two middle
            // values, is the median; e.g. 10, 20, 30, 40 gives 25.
            if (isOdd(k.length))
                retVal = ((Long) longKeys.get(k[k.length/2])).doubleValue();
            else
                retVal = (((Long) longKeys.get(k[k.length/2-1])).doubleValue() 
                        + ((Long) longKeys.get(k[k.length/2])).doubleValue())/2;
        }
        return retVal;
    }
    
    protected boolean isOdd(int num) {
        return ((num&0x1)==1);
    }

	public static void main(String[] args) {
		try {
			ArgumentUtil autil = new ArgumentUtil(sArgSpec);
			autil.storeArgs(args);
			SearchFederatorLogAnalyzer sf = null;
			// The command line always uses the 9.5 sp1 parser.
			int codeline = 2;

			if (autil.argExists("inifile")) {
				Ini ini = new Ini(autil.getStringArg("inifile"));

				// The section name is 'SearchFederator_' followed by the -sf value.
				IniSection is = ini.getSectionOrException("SearchFederator_" + autil.getStringArg("sf"));
				sf = new SearchFederatorLogAnalyzer(is, autil.getStringArg("o"), codeline);
			} else {
				sf = new SearchFederatorLogAnalyzer(autil.getStringArg("logfile"), autil.getStringArg("o"),
						codeline);
			}

			sf.start();
		} catch (InvalidArgumentsException e) {
			System.out.println("Usage: " + sArgSpec);
		} catch (Throwable e) {
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
		}
	}
}
