/*
 * Groups tasks sent to one thread pool and collects their outcomes. startTask points each task at
 * this block's result queue and counts it. waitForAllTasks then takes results until that count is
 * reached.
 */
package com.weldero.util.mt.threadpool;

import java.util.ArrayList;
import java.util.List;

public class ParallelExecutionBlock {
    private IThreadPool pool;
    private SynchronizedQueue resultQueue;
    private int expectedNumResults;
    
    protected ParallelExecutionBlock(IThreadPool threadPool, SynchronizedQueue resultQueue) {
        this.pool = threadPool;
        this.resultQueue = resultQueue;
        this.expectedNumResults = 0;
    }
    
    public void startTask(AbstractThreadPoolTask task) {
        task.setResultQueue(resultQueue);
        pool.assignToThread(task);
        this.expectedNumResults++;
    }
    
    public List waitForAllTasks() throws InterruptedException, ThreadPoolTaskException {
        ArrayList results = new ArrayList();    
        Object result;
        // Results come in completion order, not start order. The first task failure ends the wait
        // by throwing, and any later results stay unread.
        while (results.size() != this.expectedNumResults) {
            result = resultQueue.waitForNextObject();
            if (result instanceof ThreadPoolTaskException) {
                throw (ThreadPoolTaskException)result;
            } 
            results.add(result);
        }
        
        return results;
    }
    
    
}
