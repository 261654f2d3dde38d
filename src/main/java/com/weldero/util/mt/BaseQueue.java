package com.weldero.util.mt;

import java.util.ArrayList;
import java.util.List;

/**
 * Unbounded first-in, first-out queue. Every operation locks the backing list fQ, not this object,
 * so code that synchronizes on the queue object does not exclude these operations.
 */
public class BaseQueue implements Queue {
    protected List fQ = new ArrayList();
    protected int fInitialSize;
    
    /**
        Constructor that marks the initial size of the queue.
    */
    public BaseQueue(int queueSize) {
        // Only recorded for getInitialSize. The list is neither presized nor limited by it.
        fInitialSize = queueSize;
    }

    /**
        Add an object to the queue.  Synchronized, so that multiple threads
        may place jobs in the queue.  Not having a size limit allows 
        requests to be queued even though all threads are busy.
    */
    public void add(Object r) {
        synchronized (fQ) {
            fQ.add(r);
            // One notify per added item wakes at most one waiting reader.
            fQ.notify();
        }
    }       

    /**
        Any number of (or no) worker threads may read from the queue when a
        request is available.
        Blocks until an object (request to be serviced) becomes available or 
        the timeout expires.  Use 0 for no timeout.

        @param  maxWaitMilliSeconds  max wait time in milliseconds, or zero
                                     for no timeout
    */
    public Object waitForNext(long maxWaitMilliSeconds) throws InterruptedException {
        // Start time for the timeout, kept across repeated waits.
        long t0 = System.currentTimeMillis();
        
        while (true)
        {
            synchronized(fQ) {
                // With a zero timeout, Object.wait blocks until notified.
                if (fQ.size() == 0)
                    fQ.wait(maxWaitMilliSeconds == 0 ? 0 : Math.max(1, maxWaitMilliSeconds - (System.currentTimeMillis() - t0)));
                // The queue can still be empty after waking: a spurious wake, another reader took
                // the item, or the wait timed out. Null is returned only once maxWaitMilliSeconds
                // have passed since t0; otherwise the loop waits again.
                if (fQ.size() == 0) {
                    // if it was a timeout, return: the request was never serviced
                    if (maxWaitMilliSeconds != 0 &&
                        System.currentTimeMillis() - t0 >= maxWaitMilliSeconds)
                        return null;
                    else
                        continue;
                }
                // Taking index 0 keeps first-in, first-out order.
                return fQ.remove(0);
            }
        }
    }
    
    /**
        Any number of (or no) worker threads may read from the queue when a
        request is available.  Blocks until an object (request to be serviced)
        becomes available.
    */
    public Object waitForNext() throws InterruptedException {
        return waitForNext(0); // 0 means no timeout
    }
    
    
    /**
        Returns the size of the backing queue (synchronized
        on the queue object to guarantee correct results).
    */
    public int size() {
        synchronized (fQ) {
            return fQ.size();
        }
    }
    
    /**
        Empties the queue.
    */
    public void clear() {
        synchronized (fQ) {
            fQ.clear();
        }
    }   
    
    /**
        Returns the size this object was initialized with.
    */
    public int getInitialSize() {
        return fInitialSize;
    }
}
