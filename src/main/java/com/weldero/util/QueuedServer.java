/*
 * Runs submitted Command objects on a pool of worker threads that share one queue: add puts a
 * command on the queue, and each QueuedServerThread waits for the next command and runs it.
 * Threads exist only after setNumberOfThreads has been called.
 */
package com.weldero.util;

import com.weldero.server.SynchronizedQueue;

public class QueuedServer
    {

    SynchronizedQueue fQueue = new SynchronizedQueue(Integer.MAX_VALUE);
    Thread[] fThreads;

    public
    QueuedServer()
        {}

    public void
    setNumberOfThreads(int numOfThreads)
        {
        // A request for no more threads than already exist is ignored, so the pool only ever
        // grows.
        if ((fThreads != null) && (fThreads.length >= numOfThreads))
            return;

        Thread[] threads = new Thread[numOfThreads];
        int i = fThreads == null ? 0 : fThreads.length;
        if (fThreads != null)
            System.arraycopy(fThreads,0,threads,0,fThreads.length);
        // start any new threads
        for (;i<numOfThreads;i++)
            {
            threads[i] = new QueuedServerThread();
            threads[i].start();
            }

        fThreads = threads;
        }

    public void
    add(Command cmd)
        {
        fQueue.addWithNotify(cmd);
        }

    private class QueuedServerThread extends Thread
        {
        public void
        run()
            {
            // The loop has no exit: an interrupt while waiting, or any Throwable from a command,
            // is swallowed and the worker goes on to the next command.
            while (true)
                {
                Command c;

                try {c = (Command) fQueue.waitForNextObject(); }
                catch(InterruptedException e) { continue; }

                try { c.run(); }
                catch(Throwable e) { continue; }
                }
            }
        }

    public static interface Command
        { public void run();
        }
    }
