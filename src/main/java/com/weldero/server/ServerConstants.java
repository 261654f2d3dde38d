package com.weldero.server;

/**
 * Commands understood by the administrative port.
 */
public interface ServerConstants {
    
    /**
     * Stops (shuts down) the server.
     */    
    String sAdminPortCommand_Stop = "stop";
    
    /**
     * Gets a status text description from the
     * server.
     */
    String sAdminPortCommand_GetStatusText = "getstatustext";
    
    /**
     * Callers to the administrative port can
     * obtain the numeric state of the server.
     */
    String sAdminPortCommand_GetStatusCode = "getstatuscode";
    
    /**
     * This causes the server to register a
     * given set of service objects with the
     * RMI registry.
     */
     String sAdminPortCommand_RegisterWithRMIRegistry = "registerWithRMIRegistry";

    
    /**
     * This causes the server to reload settings.
     */
    String sAdminPortCommand_ReloadSettings = "reloadSettings";
    
}
