package com.weldero.server;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a queue wherein a thread will block until the next
 * item is ready to arrive, whereupon the waiting thread is
 * then signalled.
 */
public class SynchronizedQueue {

    protected int maxSize;
    protected List sq;
    protected ChokeMe chokeMe;
    protected boolean startedChoke;

    public SynchronizedQueue( int maxSize ) {
        sq = new ArrayList();
        this.maxSize = maxSize;
        chokeMe = new ChokeMe();
        startedChoke = false;
    }
    
    /**
     * Used by the producer:
     */
    public void addWithNotify( Object data ) {
        synchronized (sq) {
            if (sq.size()>maxSize && !startedChoke) {
                startedChoke = true;
                chokeMe.startChoking();
            }
            sq.add(data);
            sq.notify();
        }
    }

    /**
     * Used by the producer:
     */
    public void addToFrontWithNotify( Object data ) {
        synchronized (sq) {
            if (sq.size()>maxSize && !startedChoke) {
                startedChoke = true;
                chokeMe.startChoking();
            }
            sq.add(0,data);
            sq.notify();
        }
    }

    /**
     * Used by the producer:
     */
    public void add( Object data ) {
        synchronized (sq) {
            if (sq.size()>maxSize && !startedChoke) {
                startedChoke = true;
                chokeMe.startChoking();
            }
            sq.add(data);
        }
    }

    /**
     * Used by the consumer:
     */
    public Object waitForNextObject() throws InterruptedException {
        while (true) {
            synchronized (sq) {
                if ( 0 == sq.size() ) {
                    // we must wait for the container to be notified by the
                    // producer thread.
                    sq.wait();
                }

                // when it awakes it may be spurious or may be that
                // failure occurred on the producer:
                if (0==sq.size()) {
                    // go back to the top.
                    continue;
                }

                if (startedChoke) {
                    chokeMe.stopChoking();
                    if (!chokeMe.currentlyChoking()) {
                        startedChoke = false;
                    }
                }
                return sq.remove(0);
            }
        }
    }
    
    /**
     * How many elements the consumer has
     * outstanding in it's queue?
     */
    public int size() {
        synchronized (sq) {
           return sq.size();
        }
    }
    
    /**
     * Empties out the array carefully.
     */
    public void clear() {
        synchronized (sq){
            sq.clear();
        }
    }
    
    /**
     * A utility class for implementing a simple
     * choking solution
     */
    public static class ChokeMe {
        
        private int choking;
        
        public ChokeMe() {
            choking = 0;
        }
        
        public synchronized boolean currentlyChoking() {
            return(0!=choking);
        }
        
        public synchronized void startChoking() {
            choking++;
        }
        
        public synchronized void stopChoking() {
            if (0==choking) {
                throw new RuntimeException("Error in implementation of choking algorithm.");
            }
            choking--;
        }
    }
}
