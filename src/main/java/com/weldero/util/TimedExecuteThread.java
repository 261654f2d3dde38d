package com.weldero.util;

/**
Generic thread for timed execution of tasks. The main loop 
calls a user defined function and then waits for specified
time interval. 
 **/
public abstract class TimedExecuteThread
extends Thread {

/**
 * Sets up internals of <code>TimedExecuteThread</code>.
 * @param name Name of running thread. This will also be used in logging.
 * @param intervalMS Amount of time thread will wait between calling
 * <code>doWork()</code>.
 */
public TimedExecuteThread(String name, long intervalMS) {
	this.intervalMS = intervalMS;
	setName(name);
}

protected abstract void doWork();

protected void isEnding() {}
/**
Handle unhandled exceptions from doWork(). 
@param t Any exception thrown.
@return If true, thread ends loop. If false, thread keeps running.
 **/
protected abstract boolean handleThrowableAndEnd(Throwable t); 


/**
 * Each cycle runs under this object's lock. wait releases that lock, so the stop methods get in
 * only while the thread waits or between cycles.
 */
public final void run()
{
	Log.log.write(getName() + " thread started with polling interval " + intervalMS + " ms.", 4);
	try {
		while(true) {
			synchronized(this) {
				if(bExit) break;
				try {
					doWork();
				} catch(Throwable t) {
                    if(handleThrowableAndEnd(t)) {
                        break;
                    }
				}
				if(bExit) break;
				try {
					// An interval of 0 waits until notified or interrupted; a negative interval
					// throws and is passed to handleThrowableAndEnd.
					wait(intervalMS);
				} catch(InterruptedException ex) {
					// An interrupt while bExit is unset just starts the next cycle early.
					if(bExit) break;
				} catch(Throwable t) {
                    if(handleThrowableAndEnd(t)) {
                        break;
                    }
                }
			}
		}
	}
	catch(Throwable t) {
		Log.log.write("TimedExecuteThread caught throwable", t, 1);
	}
	finally {
		Log.log.write(getName() + " thread is ending.", 4);
	}
    // Runs after the loop ends by any route, outside the lock.
    isEnding();
}

/**
Normal shutdown of this thread. This method waits until started thread
is finished its looping. As a result this can be considered a
blocking method.
 **/
public void doStopCleanly()
{
	synchronized(this) {
		bExit = true;
		interrupt();
	}
    try {
        // Called from within doWork, this would wait for its own thread and never return.
        join();
    }
    catch(InterruptedException e) {
        Thread.currentThread().interrupt();
    }
}

/**
Stop this thread without interrupting it, then wait for it to end.
The flag is set while holding the thread lock, so it is only set
while the thread is waiting or between work cycles.
 **/
public void doStopWhenFinishedWork()
{
	synchronized(this) {
		// There is no interrupt or notify here, so a waiting thread ends only once its current
		// interval runs out.
		bExit = true;
	}
    try {
        join();
    }
    catch(InterruptedException e) {
        Thread.currentThread().interrupt();
    }
}



protected boolean bExit = false;
protected long intervalMS;	// Time interval between doWork();
protected int fExitCode = CommonReturnCodes.exit_ProblemInTimedExecuteThread;
}
