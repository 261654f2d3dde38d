/*
 * Base for admin servers: it declares the configuration and process-control operations that a
 * concrete server implements. It also provides a static helper that derives the RMI registry URL
 * from an admin server's RMI URL.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;

public abstract class AbstractAdminServer implements GridUtilsConstants
{
    // strips the "/AdminServer..." part that follows the host, leaving the registry URL
    public static String extractRMIRegistryURL(String adminRMIURL)
    {
	if(adminRMIURL == null)
	{
	    return null;
	}
	return adminRMIURL.substring(0, adminRMIURL.indexOf("AdminServer", adminRMIURL.indexOf(':'))-1);
    }
    
    public abstract Ini getIni(String processGroupName, String iniFileName);
    
    public abstract String getRootDirectory();
    public abstract int getRMIRegistryPort();
    public abstract int getNextAvailablePort();
    public abstract void startProcess(String processGroupName, String uniqueName, AdministeredProcess process);
    public abstract void stopProcess(String processGroupName, String uniqueName);
}
