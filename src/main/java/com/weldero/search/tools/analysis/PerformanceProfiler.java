package com.weldero.search.tools.analysis;

/**
 * Placeholder for a performance profiling tool; not implemented yet.
 */
public class PerformanceProfiler {

    public PerformanceProfiler() {
    }

    /**
     * Prints a notice only; no profiling of any kind takes place here.
     */
    public static void main(String[] args) {
        System.out.println("Not implemented yet");
    }

}
