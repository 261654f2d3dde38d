package com.weldero.util;

import java.util.Date;

/**
 *  The DateUtil is a central repository from which other
 *  components can access the date which is being used as
 *  the current application time. The date can be fixed
 *  with setDate(Date d), for example for testing.
 */
public class DateUtil {

    /**
     * A value of null indicates to use the system clock.
     * Non-null values will be used to get the fake programmatic
     * clock value for testing and user events, etc.
     */
    protected static Date fNow = null;
    
    /**
     * If not overriden by setDate(Date d),
     * getDate() will be equivalent to creating
     * a new Date object.
     */
    public static Date getDate() {
        if (fNow==null) {
            return( new Date() );
        } else {
            return( fNow );
        }
    }

    /**
     * If not overriden by setDate(Date d),
     * getDate(long) will be equivalent to creating
     * a new Date object from the given milliseconds.
     * @param date the milliseconds to set this time to.
     */
    public static Date getDate(long date) {
        if (fNow==null) {
            return( new Date(date) );
        } else {
            return( fNow );
        }
    }
    
    /**
     * Set the date so that getDate() returns it;
     * null restores the system clock.
     */
    public static void setDate(Date d) {
        fNow = d; 
    }
}
