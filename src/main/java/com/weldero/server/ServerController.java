package com.weldero.server;

/**
 * Gives other services control over the server.
 */
public interface ServerController {

    /*
     * Shuts down the server, exiting the JVM in which
     * the server is running.
     */
    void shutDown( int exitCode );
    
    /*
     * Obtains server status in XML format (short form).
     */
    String getStatistics();

    /*
     * Reloads server settings.
     */
    void reloadSettings();

    /*
     * Returns the numeric server state.
     */
    int getServerState();
    
    /**
     * Call the server instance to register services
     * at a known rmi registry.
     */
    boolean registerWithRMIRegistry();
    
    /**
     * Default controller; shutting down exits the JVM.
     */
    class NullController implements ServerController {
        
        public void shutDown( int exitCode ) {
            System.exit(exitCode);
        }
        
        public String getStatistics() {
            String stats = "<LIVELINK_NULL_CONTROLLER_STATUS></LIVELINK_NULL_CONTROLLER_STATUS>";
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stats>" + stats + "</stats>";    
        }
        
        public void reloadSettings() {}
            
        public int getServerState() {
            return 0;
        }
        
        public boolean registerWithRMIRegistry() { return(false); }
    }
}
