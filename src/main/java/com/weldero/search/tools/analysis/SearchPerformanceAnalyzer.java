/*
 * Measures query timings against search federators under several thread counts. main reads lines
 * of host, ports, thread counts and query file; for each, doPerformanceAnalysis builds an analyzer
 * that parses the query file and calls runAnalyzer once per thread count. runAnalyzer allocates
 * per-query result arrays and hands a SearchTest to PerformanceTestUtils, whose threads pull
 * queries from the shared currentQuery counter under a lock on queries and record times by query
 * number. Afterwards it prints one line per query, one per thread and a summary of the slowest
 * thread, then releases the arrays.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.grid.SFClient;
import com.weldero.util.GeneralUtils;
import com.weldero.util.PerformanceTestUtils;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

/**
 * Measures select and get results times of queries run against search federators.
 */
public class SearchPerformanceAnalyzer
{
    String host;
    /**
     * Kept as given for the output prefix; ports holds the parsed values.
     */
    String portsCSL;
    int [] ports;
    String queryfile;
    /**
     * Can have trailing null slots because parseQueries grows the array by doubling; every loop
     * over it stops at the first null.
     */
    Query [] queries;
    
    /**
     * Next query to hand out; read and advanced only while holding the lock on queries, and reset
     * to 0 for each run.
     */
    int currentQuery;
    /**
     * Per-query results indexed by Query.queryNumber, allocated at the start of runAnalyzer and
     * set to null when it ends.
     */
    long [] selectClient;
    long [] selectTimes;
    long [] getResultsTimes;
    int [] docSetSize;
    /**
     * Number of the thread that ran each query, used to charge the slowest thread with its own
     * queries.
     */
    int [] queryThread;
    
    public static final String sArgSpec = "[-inputfile inputfile] [-outputfile outputfile]";

    public class SearchTest implements PerformanceTestUtils.PerformanceTest {
        
        /**
         * Each thread keeps taking queries until none are left and returns its total elapsed time,
         * which includes opening and ending a client for every query.
         */
        public long run(PerformanceTestUtils.PerformanceThread thread, int repeatNumber) {
            long start = GeneralUtils.getTime();
            while (true)
            {
                Query q;
                synchronized(queries)
                {
                    // Both the end of the array and a null slot mean no queries remain.
                    if (currentQuery >= queries.length)
                        break;
                    q = queries[currentQuery++];
                    if (q == null)
                        break;
                }
                long startClient = GeneralUtils.getTime();
                // Port index is thread number plus repeat number, modulo the port count; e.g. with
                // three ports, thread 4 and repeat 0 use ports[1].
                SFClient sfc = new SFClient(host, ports[(thread.fThreadNumber+repeatNumber)%(ports.length)]);
                // Client construction time is recorded apart from the select time.
                selectClient[q.queryNumber] = GeneralUtils.getTimeDiff(startClient);
                queryThread[q.queryNumber] = thread.fThreadNumber;
                try
                {
                    long startSelect = GeneralUtils.getTime();
                    // The first line is the select; its second result line must start with
                    // DocSetSize, or the query counts as failed and the exception leaves run.
                    String [] results = sfc.execute(q.inputLines[0]);
                    selectTimes[q.queryNumber] = GeneralUtils.getTimeDiff(startSelect);
                    if (results == null || results.length < 2 || results[1] == null || !results[1].startsWith("DocSetSize"))
                        throw new RuntimeException("query failed "+q.inputLines[0]);
                    // Index 11 skips 'DocSetSize' and the one character after it, e.g. 'DocSetSize
                    // 42' gives 42.
                    docSetSize[q.queryNumber] = Integer.parseInt(results[1].substring(11));
                    long startGetResults = GeneralUtils.getTime();
                    // Every remaining line is sent in order and timed together as the get-results
                    // time.
                    for (int j = 1; j < q.size; j++)
                        sfc.execute(q.inputLines[j]);
                    getResultsTimes[q.queryNumber] = GeneralUtils.getTimeDiff(startGetResults);
                }
                finally
                {
                    // The client is ended even when the select fails.
                    sfc.end();
                }
            }
            long diff = GeneralUtils.getTimeDiff(start);
            return diff;
        }        
    }
    
    SearchPerformanceAnalyzer(String host, String portsCSL, String queryfile) throws Exception
    {
		this.host = host;
		this.portsCSL = portsCSL;
		// Comma-separated port text becomes the int array; a non-number throws
		// NumberFormatException.
		this.ports = getInts(GeneralUtils.cutString(portsCSL, ','));
		this.queryfile = queryfile;
		// The query file is read once per analyzer and replayed for each thread count.
		queries = parseQueries(queryfile);
    }
    
    void runAnalyzer(int numOfThreads, PrintStream out)
    {
        // Arrays are sized to the query array's capacity, null slots included.
        selectClient = new long [queries.length];
        selectTimes = new long [queries.length];
        getResultsTimes = new long[queries.length];
        docSetSize = new int [queries.length];
        queryThread = new int [queries.length];
        try
        {
            // Resetting makes every run replay the full query list.
            currentQuery = 0;
            PerformanceTestUtils.PerformanceResults r = PerformanceTestUtils.runPerformanceTest(new SearchTest(), numOfThreads, 1, false);
            // Leading columns shared by the query, thread and maxthread lines.
            String prefix = host+"\t"+portsCSL+"\t"+queryfile+"\t"+numOfThreads+"\t"+queries.length+"\t";
            for (int i = 0; i < queries.length; i++)
            {
                if (queries[i] == null)
                    break;
                out.print("query\t");
                out.print(prefix);
                out.print(i+"\t"+selectTimes[i]+"\t"+getResultsTimes[i]+"\t"+docSetSize[i]+"\t");
                out.print(queries[i].inputLines[0]);
                out.println();
            }
            for (int i = 0; i < r.fThreadTotalTime.length; i++)
            {
                out.print("thread\t");
                out.print(prefix);
                out.print(i+"\t"+r.fThreadTotalTime[i]);
                out.println();
            }
            // The strict comparison keeps the lowest-numbered thread when totals tie.
            int maxThread = 0;
            for (int i = 0; i < r.fThreadTotalTime.length; i++)
               if (r.fThreadTotalTime[i] > r.fThreadTotalTime[maxThread])
                   maxThread = i;
            out.print("maxthread\t");
            out.print(prefix);
            out.print(maxThread+"\t"+r.fThreadTotalTime[maxThread]+"\t");
            long maxThreadClient = 0;
            long maxThreadSelect = 0;
            long maxThreadGetResults = 0;
            int queryCount = 0;
            // Charges the slowest thread with the queries that it ran, as recorded in queryThread.
            for (int i = 0; i < queries.length; i++)
            {
                if (queries[i] == null)
                    break;
                queryCount++;
                if (queryThread[i] != maxThread)
                    continue;
                maxThreadClient += selectClient[i];
                maxThreadSelect += selectTimes[i];
                maxThreadGetResults += getResultsTimes[i];
            }
            // Throughput is the query count divided by the slowest thread's time, times 1000. For
            // example, 20 queries in 4000 gives 5.0.
            out.print(maxThreadClient+"\t"+maxThreadSelect+"\t"+maxThreadGetResults+"\t"+(queryCount/(double)r.fThreadTotalTime[maxThread] * 1000));
            out.println();
            out.flush();
        }
        finally
        {
            selectClient = null;
            selectTimes = null;
            getResultsTimes = null;
            docSetSize = null;
            queryThread = null;
        }
    }
    
    static class Query
    {
        int queryNumber;
        String [] inputLines;
        int size;
        Query(int queryNumber)
        {
            // Starts with room for two lines and doubles when full, e.g. the third line grows it
            // to four; size counts the slots in use.
            this.inputLines = new String[2];
            this.queryNumber = queryNumber;
            this.size = 0;
        }
        void addLine(String line)
        {
            if (size >= inputLines.length)
            {
                String [] newLines = new String[inputLines.length*2];
                System.arraycopy(inputLines, 0, newLines, 0, inputLines.length);
                inputLines = newLines;
            }
            inputLines[size++] = line;
        }
    }
    
    static Query [] parseQueries(String queryfile) throws Exception
    {
        // The reader is closed in finally, even when the file turns out invalid.
        BufferedReader in = new BufferedReader(new FileReader(queryfile));
        try
        {
        Query [] results = new Query[10];
        int i = -1;
        while (true)
        {
            String line = in.readLine();
            if (line == null)
                break;
            if (line.length() == 0)
                continue;
            // A line beginning with 'select' in any case starts a new query; every other non-blank
            // line is appended to the current one.
            if (line.length() >= 6 && line.substring(0, 6).toLowerCase().equals("select"))
            {
                i++;
                if (i >= results.length)
                {
                    // Doubling leaves unused null slots at the end, e.g. 11 queries sit in an
                    // array of 20.
                    Query [] t = new Query[results.length*2];
                    System.arraycopy(results, 0, t, 0, results.length);
                    results = t;
                }
                results[i] = new Query(i);
                results[i].addLine(line);
            }
            else
            {
                // Lines before the first select make the whole file invalid.
                if (i < 0)
                    throw new RuntimeException("Invalid query file : "+queryfile);
                results[i].addLine(line);
            }
        }
        return results;
        }
        finally
        {
            in.close();
        }
    }
    
    static int [] getInts(String [] s)
    {
        // Parses each string as a decimal int in order; an empty input gives an empty result.
        int [] result = new int[s.length];
        for (int i = 0; i < s.length; i++)
        {
            result[i] = Integer.parseInt(s[i]);
        }
        return result;
    }
    
    static void doPerformanceAnalysis(BufferedReader in, PrintStream out) throws Exception
    {
        while (true)
        {
            String line = in.readLine();
            if (line == null)
                break;
            if (line.length() == 0)
                continue;
            // Lines starting with '#' are comments.
            if (line.length() > 0 && line.charAt(0) == '#')
                continue;
            // Four space-separated fields: host, comma-separated ports, comma-separated thread
            // counts and query file.
            String [] cut = GeneralUtils.cutString(line, ' ', 4);
            int [] threads = getInts(GeneralUtils.cutString(cut[2], ','));
            SearchPerformanceAnalyzer spa = new SearchPerformanceAnalyzer(cut[0], cut[1], cut[3]);
            // Each thread count replays the same query list and produces its own set of output
            // lines.
            for (int i = 0; i < threads.length; i++)
                spa.runAnalyzer(threads[i], out);
        }
    }
    
    /**
     * Analyze a set of servers given the description on stdin or in the input file.
     */
    public static void main(String[] args) throws Exception
    {
        ArgumentUtil autil = new ArgumentUtil(sArgSpec);
        try
        {
            autil.storeArgs(args);
            // Standard input and output are used when the options are absent.
            Reader in = new InputStreamReader(System.in);
            if (autil.argExists("inputfile"))
                in = new FileReader(autil.getStringArg("inputfile"));
            PrintStream out = System.out;
            if (autil.argExists("outputfile"))
                out = new PrintStream(new BufferedOutputStream(new FileOutputStream(autil.getStringArg("outputfile"))));
            doPerformanceAnalysis(new BufferedReader(in), out);
            // Closing flushes buffered file output; without an output file it closes standard
            // output.
            out.flush();
            out.close();
        }
        catch(InvalidArgumentsException e)
        {
            // Bad arguments print usage and the expected input format to standard error; other
            // exceptions leave main.
            System.err.println("Usage: "+ sArgSpec);
            System.err.println("   when not specified stdin is the input and stdout is the output");
            System.err.println("   the input must have lines of the form:");
            System.err.println("      host ports threads queryfile");
            System.err.println("   where ports and threads can be comma separated integers"); 
        }
    }
}
