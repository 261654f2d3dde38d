package com.weldero.search.util;

import com.weldero.util.Log;

/** 
* 
* Provides for the containment and throw-ability of all IPool level exceptions. 
* 
 */
public class IPoolException extends Exception implements IPoolConstants
{
    public int errorCode;
    
    public IPoolException() 
    {
       this( 0 );
    }

    /** 
    * 
    * Calls this(int) with converted equivalent integer value.
    * 
     */
    public IPoolException(String errorNumber)
    {
       this( Integer.parseInt(errorNumber) );
    }

    /** 
    * 
    * Constructs an IPool exception object, which wraps the supplied IPOOL error number
    *   
    * 
    * @param errorNumber (int) 
    *                        the IPool error number
    *
     */
    public IPoolException(int errorNumber)
    {
      super("Error code: " + errorNumber);
      errorCode = errorNumber;
      if ( Log.log != null )
         Log.log.write( "IPoolException with IPool error number:" + errorNumber, 5);

    }

    /** 
    * 
    * Returns the severity of the error code encountered by the exception, 
    *         eg will return True if the error code was a fatal error not 
    *                     an IPool warning.
    *
     */
     public boolean isFatalError()
     {
         return errorCode > ETOTIPoolStatusWarningRoutineNotImplementedYet;
     }

 }
