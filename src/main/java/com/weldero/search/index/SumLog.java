package com.weldero.search.index;

import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;

/** Prints a summary of an Index Engine log file
*/
public class SumLog {
    public static void main(String args[]) {
        System.out.println("SumLog has moved to com.weldero.search.tools.analysis.IndexEngineLogAnalyzer");
        // Arguments pass through unchanged to IndexEngineLogAnalyzer after the notice.
        IndexEngineLogAnalyzer.main(args);
    }
}
