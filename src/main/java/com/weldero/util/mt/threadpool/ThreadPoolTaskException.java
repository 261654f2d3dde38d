package com.weldero.util.mt.threadpool;

/**
 * Exception that is thrown by waitForAllTasks when a task throws a Throwable.    
 *
 */
public class ThreadPoolTaskException extends Exception {
    public static final long serialVersionUID = 1L;
    
    /**
     * The task's Throwable is kept as the cause.
     */
    public ThreadPoolTaskException(Throwable e) {
        super(e);
    }
}
