package com.weldero.util;

/**
 * Process exit codes.
 */
public interface CommonReturnCodes {

    /**
     * Normal return mode of the server.
     */
    int exit_success = 0;
    
    /**
     * Returned when the Admin port cannot be bound.
     */
    int exit_portInUse = 2;
    
    /**
     * Returned when a shutdown with restart is received.
     */
    int exit_adminPortShutdownWithRestart = 3;
    
    /**
     * Returned when a RemoteException is received.
     */
    int exit_remoteException = 4;

   /**
     * Defined to provide a semantic meaning to an 
     * integer value and, meant to be used as a return
     * from the Main() method, when the intention is
     * that the out-of-memory condition is going to
     * be restarted.
     */
    int exit_outOfMemory_restart = 5;
    

    /**
     * Defined to provide a semantic meaning to an
     * integer value. Returned when a start or end 
     * of an importer transaction fails during pre-process.
     */
    int exit_transactionStartEndError_Restart = 6;

    /**
     * Defined to provide a semantic meaning to an
     * integer value. Returned when an error occurs
     * and a restart is required.
     */
    int exit_restart = 7;
    
    /**
     * Defined to provide a semantic meaning to an 
     * integer value and, meant to be used as a return
     * from the Main() method.
     */
    int exit_invalidArguments = 128;
    
    /**
     * Defined to provide a semantic meaning to an 
     * integer value and, meant to be used as a return
     * from the Main() method.
     */
    int exit_jniLibraryLoadFailure = 129;

    /**
     * Defined to provide a semantic meaning for an 
     * integer value and, meant to be used as a return
     * from the Main() method.
     */
    int exit_adminPortShutdown = 130;

    /**
     * Defined to provide a semantic meaning to an 
     * integer value and, meant to be used as a return
     * from the Main() method.
     */

    int exit_outOfMemory = 131;

    /**
     * Defined to provide a semantic meaning for 
     * integer values for the Timer thread class
     */
    int exit_unknownError = 132;
    
    /**
     * Defined to provide a semantic meaning for 
     * integer values for the Timer thread class
     */
    int exit_ProblemInTimedExecuteThread = 133;
    
    /**
     * Defined to provide a semantic meaning for 
     * integer values for the Bad JVM case.
     */
    int exit_badJVMError = exit_unknownError;
    
    /**
     * Defined to provide a semantic meaning for 
     * integer values for the Socket-TimeOut class
     */
    int exit_SocketTimeOut = 134;
    
    /**
     * Designates that the process was unexpectedly 
     * killed.
     */
    int exit_ProcessError143Bug1925805 = 143;
    
    /**
     * The STILL_ACTIVE exit value on Windows.
     */
    int exit_WindowsProcessStillRunning = 259;
}
