/*
 * Fixed-size pool. The constructor starts numThreads threads that all take tasks from one shared
 * bounded request queue. assignToThread only enqueues the task.
 */
package com.weldero.util.mt.threadpool;

import java.util.ArrayList;
import java.util.List;

/**
 * Very simple thread pool implementation.
 */
public class SimpleThreadPool implements IThreadPool {
    private SynchronizedQueue requestQueue;
    private List threads;
    private SynchronizedCounter activeThreadCount;
    
    public SimpleThreadPool() {
        this(20);
    }
    
    public SimpleThreadPool(int numThreads) {
        // With 20 threads the queue holds up to 40 pending tasks. One more add throws
        // QueueFullException out through assignToThread to its caller.
        this.requestQueue = new SynchronizedQueue(numThreads*2); //allow up to twice as many tasks as threads.
        this.threads = new ArrayList();
        this.activeThreadCount = new SynchronizedCounter();
        ThreadPoolThread t;
        for (int i=0; i<numThreads; i++) {
            t = new ThreadPoolThread(requestQueue, activeThreadCount, "ThreadPoolThread " + i);
            threads.add(t);
            t.start();
        }   
    }
    
    public void assignToThread(AbstractThreadPoolTask task) {        
        this.requestQueue.add(task);        
    }
    
    
}
