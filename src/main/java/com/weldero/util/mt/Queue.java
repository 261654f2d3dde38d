package com.weldero.util.mt;

/**
 * Shared contract for request and result queues. In BaseQueue, the timed waitForNext returns null
 * when the timeout passes with nothing queued.
 */
public interface Queue {

    /** Add an object to the queue. */
    public void add(Object o) throws InterruptedException;
    
    /** Read an object from the queue.
        Blocks until an object (request to be serviced) becomes available
        or the timeout expires. */
    public Object waitForNext(long maxWaitMilliSeconds) throws InterruptedException;

    /** Read an object from the queue.
        Blocks until an object (request to be serviced) becomes available. */
    public Object waitForNext() throws InterruptedException;
    
    /** Read and return the current size of the queue.
        Threads may be waiting for requests. */
    public int size();

    /** Clear the contents of the queue. */
    public void clear();

}
