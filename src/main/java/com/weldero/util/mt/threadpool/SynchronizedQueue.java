package com.weldero.util.mt.threadpool;

import java.util.ArrayList;
import java.util.List;

/**
    Bounded queue whose readers block until an object is available.
*/
class SynchronizedQueue {
    private int maxSize;
    private List sq = new ArrayList();
    
    public SynchronizedQueue(int maxSize) {
        this.maxSize = maxSize;
    }
    
    /** Throws QueueFullException if max size already reached.. */    
    public void add(Object o) {
        synchronized (sq) {
            // Only items still queued count, not ones being processed. When full, add throws
            // instead of waiting.
            if (sq.size() >= maxSize) {
                throw new QueueFullException();
            }
            sq.add(o);
            // Wakes at most one reader per added item.
            sq.notify();
        }
    }
    
    /**
    Blocks until an object (request to be serviced) becomes available.  */
    public Object waitForNextObject() throws InterruptedException {
        Object o;
        while (true)
        {
            synchronized(sq) {
                if (sq.size() == 0) {
                    sq.wait();
                }
                // If woken with nothing to take (a spurious wake, or another reader took it
                // first), wait again. This method never returns empty-handed and has no timeout.
                if (sq.size() == 0) {
                    continue;
                }
                // Taking index 0 keeps first-in, first-out order.
                o = sq.remove(0);
            }
            // outside synchronized:
            break;
        }
        return o;
    }
    
    public int size() {
        synchronized (sq) {
            return sq.size();
        }
    }
    
    public void clear() {
        synchronized (sq) {
            sq.clear();
        }
    }
    
}
