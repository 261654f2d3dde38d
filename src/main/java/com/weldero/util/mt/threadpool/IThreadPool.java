package com.weldero.util.mt.threadpool;

/**
 * Interface between ParallelExecutionBlock and ThreadPool implementation.   Adds a task to the threadpool.
 *
 */
/* package */ interface IThreadPool { 
    /**
     * SimpleThreadPool only queues the task here, and may throw QueueFullException.
     */
    public void assignToThread(AbstractThreadPoolTask task);
}
