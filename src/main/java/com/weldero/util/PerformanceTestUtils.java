package com.weldero.util;

import java.io.PrintStream;

/** Tests performance from multiple threads */
public class PerformanceTestUtils
    {

    /** The interface PerformanceTest needs to implement.
     */
    public interface PerformanceTest
        {
        /** Run the test and return the time in msec it takes
         * @param parentThread the thread that called us
         * @param repeatNumber the repeat we are on
         */
        public long run(PerformanceThread parentThread, int repeatNumber);

        }


    // Helper class for the PerformanceTester
    public static class PerformanceThread extends Thread
        {
        public String fPrefix;
        public String fName;
        public int fThreadNumber;
        public int fNumOfThreads;
        public int fRepeats;
        public PerformanceTest fTest;
        public PerformanceResults fResults;
        protected boolean debugOutput;

        /**
         * Built only by runPerformanceTest, which gives every thread the same results object and
         * its own threadNumber.
         */
        protected PerformanceThread(String name,
                                    int threadNumber,
                                    int numOfThreads,
                                    int repeats,
                                    PerformanceTest test,
                                    PerformanceResults results,
                                    boolean debugOutput )
            {
            this.setName(name);
            fName = name;
            fPrefix = name + ": ";
            fThreadNumber = threadNumber;
            fNumOfThreads = numOfThreads;
            fRepeats = repeats;
            fTest = test;
            fResults = results;
            this.debugOutput = debugOutput;
            }
        public void run()
            {
            if (debugOutput) System.out.println(fPrefix + "Start");

            for (int i=0;i<fRepeats;i++)
                {
                // Each thread writes only its own row of fThreadTimings, so threads share the
                // results object without locking. The row holds one slot per repeat.
                fResults.fThreadTimings[fThreadNumber][i] = fTest.run(this,i);
                }
            if (debugOutput) System.out.println(fPrefix + "Finish");
            }
        }

    public static class PerformanceResults
        {
        /** The timings for each thread */
        protected long[][] fThreadTimings;
        public long[] fThreadTotalTime;
        public long fAverageTime;
        /** Overall time it took to do the total test, if this is 0 throughput isn't calculated */
        protected long fTestExecutionTime;
        /** The throughput in requests per second
         *
         */
        public double fThroughput;
        protected int fNumThreads;

        protected
        PerformanceResults(int numThreads, int repeats)
            {
            fThreadTimings = new long[numThreads][repeats];
            fThreadTotalTime = new long[numThreads];
            fNumThreads = numThreads;
            }

        protected void
        calculateStats()
            {
            long total = 0;
            int countOfRequests = 0;

            for (int i=0;i<fThreadTimings.length;i++)
                {
                for (int j=0;j<fThreadTimings[i].length;j++)
                    {
                    // Totals are added onto fThreadTotalTime, so this runs once per results
                    // object, as runPerformanceTest does.
                    fThreadTotalTime[i] += fThreadTimings[i][j];
                    countOfRequests++;
                    }
                total += fThreadTotalTime[i];
                }

            // Integer division truncates. With 2 threads of 3 repeats totalling 30 and 61 ms, 91/6
            // gives 15. With no threads or no repeats, the average stays 0.
            if (countOfRequests != 0)
                fAverageTime = total/countOfRequests;

            // The time is read as milliseconds. Six requests over 2000 give 1000*6/2000 = 3.0 per
            // second.
            if (fTestExecutionTime != 0)
                fThroughput = (1000.0 * countOfRequests) / fTestExecutionTime;
            }

        public void
        printSummary(PrintStream out)
            {
            out.println("NumThreads: " + fNumThreads + " Average: " + fAverageTime +
                " ms.\t\tThroughput: " + fThroughput);
            out.println("");
            }
        }

    /**
     * Run the test from several threads, each repeating it, with debug output.
     *
     * @param test which test to apply
     * @param numOfThreads the number of threads to do the test with
     * @param repeats the number of repeats
     * @return the timings and statistics of the run
     */
    static public PerformanceResults
    runPerformanceTest
        (
        PerformanceTest test,
        final int numOfThreads,
        final int repeats
        )
        {
        // Same as the four-argument form with debug output switched on.
        return runPerformanceTest(test,numOfThreads,repeats,true);
        }

    /**
     * Run the test from several threads, each repeating it.
     *
     * @param test which test to apply
     * @param numOfThreads the number of threads to do the test with
     * @param repeats the number of repeats
     * @param debugOutput if true debug messages about the threads will be printed
     * @return the timings and statistics of the run
     */
    static public PerformanceResults
    runPerformanceTest
        (
        PerformanceTest test,
        final int numOfThreads,
        final int repeats,
        final boolean debugOutput
        )
        {
        if (debugOutput)
            System.out.println("start performance test");
        PerformanceThread[] threads = new PerformanceThread[numOfThreads];
        PerformanceResults results = new PerformanceResults(numOfThreads,repeats);

        for (int i=0;i<numOfThreads;i++)
            threads[i] = new PerformanceThread("T" + i,i,numOfThreads,repeats,test,results,debugOutput);

        // The start time is taken after the threads are built but before any start, so thread
        // start-up counts toward the execution time.
        long testStartTime = GeneralUtils.getTime();

        // start em
        for (int i=0;i<numOfThreads;i++)
            threads[i].start();

        // now wait till they're all done
        try {
            // All threads are joined before the elapsed time and the statistics are read. The join
            // also makes the timings written by the other threads visible here.
            for (int i=0;i<numOfThreads;i++)
                threads[i].join();
        } catch(InterruptedException e) { throw new RuntimeException(e); }

        results.fTestExecutionTime = GeneralUtils.getTimeDiff(testStartTime);

        results.calculateStats();

        if (debugOutput)
            System.out.println("done performance test");
        return results;
        }

    }
