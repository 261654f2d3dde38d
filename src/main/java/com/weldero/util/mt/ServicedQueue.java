package com.weldero.util.mt;

import com.weldero.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
    A Queue that allows a number of threads, or no threads, to service
    requests placied in the Queue by other threads.  For example, a server
    might use a ServicedQueue to put incoming sockets in to be handled by
    a number of worker threads (servicing threads).

    This object is extended from BaseQueue, but maintains a reference to
    the servicing thread objects and allows termination of all threads at once.
*/
public class ServicedQueue extends BaseQueue
{
    public String fName;
    /**
     * Every started ServiceThread, in creation order. stopProcessing walks this list.
     */
    protected List fThreadPool;
    protected int fThreadPoolSize;
    protected Queue fDefaultResultCollector;

    /**
        Creates a new ServicedQueue with a name, an initial queue size, and 
        an initial thread pool size.  The queue has no size limit.
        Override the createThread() method to 
        create non-default servicing threads (e.g. a different type of thread
        or a thread that requires a different constructor or references
        to static objects).
        
        @param  name            name of the queue, used to name its threads
        @param  queueSize       initial capacity of queue
        @param  numThreads      number of threads to start
    */
    public ServicedQueue(String name, int queueSize, int numThreads)
    {
        // The default result collector is an unbounded BaseQueue. 100 is only its recorded initial
        // size.
        this(name, queueSize, numThreads, new BaseQueue(100));
    }
    
    /**
        Creates a new ServicedQueue with a name, an initial queue size, and 
        an initial thread pool size.  The queue has no size limit.
        This constructor allows the Queue that is the default destination
        of results from this ServicedQueue to be specified.  Override the
        createThread() method to create non-default servicing threads
        (e.g. a different type of thread or a thread that requires a
        different constructor or references to static objects).
        
        @param  name            name of the queue, used to name its threads
        @param  queueSize       initial capacity of queue
        @param  numThreads      number of threads to start
        @param  defaultResultCollector  queue for results of requests without their own
    */
    public ServicedQueue(String name, int queueSize, int numThreads, Queue defaultResultCollector)
    {
        super(queueSize);
        fName = name;
        fThreadPoolSize = numThreads;
        fThreadPool = new ArrayList(numThreads);
        for (int i = 0; i < numThreads; i++) {
            // createThread runs inside this constructor, so an override runs before the subclass's
            // own fields are set. Threads are named name_index, e.g. "jobs_0", "jobs_1".
            ServiceThread t = createThread(fName + "_" + i);
            // Each thread is started as soon as it is created, and may already be blocked on this
            // queue before the constructor returns.
            t.start();
            fThreadPool.add(t);
        }
        fDefaultResultCollector = defaultResultCollector;
    }
    
    /**
        Used by the ServicedQueue to start a ServiceThread.  Override this
        method to use ServiceThreads that take different constructor arguments
        or references to static objects, or that are indeed objects of different
        classes.
    */
    protected ServiceThread createThread(String name)
    {
        return new ServiceThread(name);
    }
    
    /**
        Method called by ServicedQueue creator to halt processing of requests on
        the ServicedQueue.  Each servicing thread stops after its current request;
        the threads are only interrupted if interruptThreads is true.

        @param message      useful for logging
        @param interruptThreads     if true, call interrupt() on the thread pool
    */
    public void stopProcessing(String message, boolean interruptThreads)
    {
        Log.log.write("ServicedQueue " + fName + " received stopProcessing request.",
                            message, 3);
        Iterator i = fThreadPool.iterator();
        ServiceThread t;
        while (i.hasNext())
        {
            t = (ServiceThread)i.next();
            // The flag is read only between requests. A thread blocked in waitForNext on an empty
            // queue keeps waiting until a request arrives or it is interrupted.
            t.fContinue = false;
            if (interruptThreads) {
                // Interruption wakes a thread blocked on the queue. run() catches the
                // InterruptedException and then sees the cleared flag.
                t.interrupt();
            }
        }
    }

    /**
        Submit a request to the ServicedQueue and wait for the results.  The request
        places its result in the Queue returned by request.getResultCollector().
    */
    public Object performBlockingRequest(ServiceableRequest r) 
        throws InterruptedException
    {
        // Each call gets its own result queue, so the caller reads only this request's result.
        Queue res = new BaseQueue(1);
        // Replaces any collector already set on the request.
        r.setResultCollector(res);
        
        // This locks res itself, while BaseQueue locks its inner list, so the worker's add to res
        // is not held up by this lock.
        synchronized(res) {
            add(r);
            // Waits with no timeout until the request's work adds to res. A request that never
            // adds a result leaves this caller waiting.
            return res.waitForNext();
        }
    }
    
    /**
        Submit a request to the ServicedQueue and return immediately.  The request
        places its result in the Queue returned by request.getResultCollector().
        If this is null, then the default Queue (fDefaultResultCollector, 
        set in the ServicedQueue constructor) is used.
    */
    public void enqueueNonBlockingRequest(ServiceableRequest r)
    {
        // Only a missing collector is filled in; a collector set by the caller is kept.
        if (r.getResultCollector() == null)
            r.setResultCollector(fDefaultResultCollector);
        add(r);
    }
    
    
    /**
        Threads in the thread pool that wait for requests on this queue
        to service.  Note, this is an inner class,
        allowing the thread to keep track of what instance of ServicedQueue it was
        created from.
    */
    public class ServiceThread extends Thread {
        /**
         * Always the enclosing ServicedQueue.
         */
        protected ServicedQueue fRequestQueue;
        
        /**
         * Cleared by stopProcessing and read through continueRunning() before each wait.
         */
        protected boolean fContinue = true;
        
        public ServiceThread(String name) {
            super(name);
            fRequestQueue = ServicedQueue.this;
        }
        
        /**
        * Called when the service thread is interrupted.  Subclasses
        * should override this if they do not want to simply log the
        * event in the default log.
        */
        protected void interruptHandler(InterruptedException e) {
            Log.log.write("Service thread interrupted", e, 3);
        }
        
        /**
        * Called when the service thread catches a throwable.  subclasses
        * should override this if they do not want to simply log the
        * event in the default log.
        */
        protected void throwableHandler(Throwable e) {
            Log.log.write("Service thread caught throwable", e, 0);
        }
        
        /**
        * Decides whether the thread keeps servicing requests.  Sub-classes
        * may override this to change the stop condition.
        */
        protected boolean continueRunning() {
            return fContinue;
        }
        
        /**
        * performs the action on the element retrieved from the waitForNext method.
        * subclasses should override this if they require custom handling of
        * a request.
        */
        protected void actOnRequest(ServiceableRequest r) throws InterruptedException {
            r.doRequestWork(ServicedQueue.this);
        }
        
        /**
        * Runs the thread.  This will sit on waitForNext until a new element
        * (request) appears and then retrieve it and perform the
        * actOnRequest method.
        */
        public void run() {
            ServiceableRequest r;
            // Checked only between requests, so a request already taken runs to completion or
            // failure.
            while (continueRunning()) {
                try {
                    r = (ServiceableRequest)fRequestQueue.waitForNext();
                    
                    // A null element, if one was added, is skipped.
                    if (r == null)
                        continue;
                    // otherwise:
                    actOnRequest(r);
                } catch (InterruptedException e) {
                    // Interruption alone does not end the loop. The thread keeps servicing unless
                    // continueRunning() is also false.
                    interruptHandler(e);
                } catch (Throwable e ) {
                    // Any other failure, including a ClassCastException for an element that is not
                    // a ServiceableRequest, is logged and the thread moves on to the next request.
                    throwableHandler(e);
                }
            }
        }
    }
}
