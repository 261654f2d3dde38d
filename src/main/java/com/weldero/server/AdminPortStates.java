/*
 * Integer state codes shared by the admin port client and server; the client returns state_Error
 * when a status request fails.
 */
package com.weldero.server;

/**
 * states for the AdminPort.
 */
public interface AdminPortStates {

    public static final int state_Initial = 10;

    public static final int state_Error = -11;
    
    public static final int state_Operational = 12;
}
