package com.weldero.util.mt.threadpool;

/**
 * Thread implementation for ThreadPool.
 *
 */
public class ThreadPoolThread extends Thread {
    private SynchronizedCounter activeCount;
    private SynchronizedQueue requestQueue;
    
    /**
     * 
     * @param requestQueue the queue the tasks are taken from
     * @param activeCount the number of threads in the pool currently actively working
     * @param threadName the name of the thread (for debugging purposes)
     */
    public ThreadPoolThread(SynchronizedQueue requestQueue, SynchronizedCounter activeCount, String threadName) {
        super(threadName);
        this.activeCount = activeCount;
        this.requestQueue = requestQueue;
    }
    
    
    /**
     * Blocks until it can retrieve a task, increments the amount of active threads handling their
     * own task, executes the task, and then decrements the count of active threads. Repeats forever. 
     */
    public void run() {
        // Never leaves this loop normally: interruption is swallowed, and execRun catches whatever
        // a task throws.
        while(true) {
            AbstractThreadPoolTask task = null;
            try {
                task = (AbstractThreadPoolTask)requestQueue.waitForNextObject();
                // A thread counts as active only once it has taken a task, not while waiting.
                this.activeCount.increment();
                // Task failures reach the result queue as ThreadPoolTaskException instead of
                // ending this thread.
                task.execRun();
            } catch (InterruptedException e) {   
                // keep waiting for the next task
            } finally {
                if (task != null) {
                    this.activeCount.decrement();
                }
            }
        } 
    }
}
