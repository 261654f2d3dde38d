package com.weldero.util.mt.threadpool;

/**
 * Ensures a single entry point to create a new ParallelExecutionBlock for a given Threadpool.
 *
 */
public class ThreadPoolManager {
    private IThreadPool threadPool;
    
    public ThreadPoolManager(IThreadPool pool) {
        this.threadPool = pool;
    }
    
    public ParallelExecutionBlock newParallelExecutionBlock() {
        // Each block gets its own result queue, so results from different blocks never mix. The
        // Integer.MAX_VALUE bound leaves result adds practically unlimited.
        return new ParallelExecutionBlock(threadPool, new SynchronizedQueue(Integer.MAX_VALUE));
    }
}
