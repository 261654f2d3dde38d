/*
 * Wraps run so that its outcome, a value or a wrapped throwable, lands on the result queue.
 */
package com.weldero.util.mt.threadpool;

public abstract class AbstractThreadPoolTask {
    private SynchronizedQueue resultQueue;
    
    protected void setResultQueue(SynchronizedQueue resultQueue) {
        this.resultQueue = resultQueue;
    }
    
    protected void execRun() {
        try {
            resultQueue.add(run());
        } catch (Throwable t) {
            // A failure also becomes a queue entry, so each task still yields one result.
            resultQueue.add(new ThreadPoolTaskException(t));
        }
    }
    
    public abstract Object run();

}
