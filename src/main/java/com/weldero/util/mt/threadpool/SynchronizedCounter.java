package com.weldero.util.mt.threadpool;

/**
    Counter that many threads may change at once.
*/
class SynchronizedCounter {
    private int count;

    public synchronized void increment() {
        count++;
    }

    public synchronized void decrement() {
        count--;
    }
}
