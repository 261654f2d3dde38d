/*
 * Base description of a process that an admin server launches and supervises. init connects it to
 * the admin server by RMI URL and derives the registry URL and host from that URL. Subclasses
 * supply the main class, the arguments and their contributions to the group's search.ini. start,
 * stop, restart and getLastExit forward to the admin server using the group name plus the unique
 * name. The object itself is passed by value to startProcess, which RMI requires to be
 * Serializable.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.tools.clients.AdminPortClient;
import com.weldero.util.Ini;
import com.weldero.util.Log;
import com.weldero.util.Reference;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class AdministeredProcess implements Serializable
{
    public int fLastGoodExit = -1;
    protected String fProcessGroupName = "DefaultAdministeredProcessGroup";
    
    /**
     * Stays null when init gets a null URL, since no lookup is done then.
     */
    protected AdminServerRMIInterface fAdmin;
    protected String fAdminRMIURL;
    protected String fRMIRegistryURL;
    protected String fHost;
    protected int fAdminPort;
    // when set, the index engine JVM is started with -DuseNewCode=true
    public boolean fUseNewCode = false;
    
    public int fMaxNumRestarts = 10;
    
    public AdministeredProcess(String adminRMIURL) throws NotBoundException, RemoteException, MalformedURLException 
    {
	this();
	init(adminRMIURL);
    }
    
    public AdministeredProcess() throws NotBoundException, RemoteException, MalformedURLException 
    {
    }
    
    public void init(String adminRMIURL) throws NotBoundException, RemoteException, MalformedURLException
    {
	fAdminRMIURL = adminRMIURL;
	fAdminPort = 0;
	fRMIRegistryURL = AbstractAdminServer.extractRMIRegistryURL(adminRMIURL);
	fHost = extractHost(fRMIRegistryURL);
	fAdmin = getAdminServerInterface(adminRMIURL);
    }

    protected AdminServerRMIInterface getAdminServerInterface(String adminRMIURL) throws MalformedURLException, RemoteException, NotBoundException {
	Log.log.write("Naming look up on " + adminRMIURL, 5);
	return (adminRMIURL != null) ?
	    (AdminServerRMIInterface) Naming.lookup(adminRMIURL) :
	    null;
    }
    
    protected String extractHost(String uri) throws MalformedURLException {
	if (uri == null) {
	    return null;
	}
	try {
	    URI u = new URI(uri);
	    return u.getHost();
	} catch (URISyntaxException e) {
	    // The parse error is reported as a MalformedURLException with no message or cause.
	    throw new MalformedURLException();
	}
    }

    public AdminPortClient getAdminPortClient() {
	// May allocate the admin port as a side effect, through getAdminPort.
	return new AdminPortClient(fHost, getAdminPort());
    }

    public abstract String getMainClass();
    
    public void processExitCallBack(int exitCode)
    {
	// nothing
    }
    
    public String getExecutableName()
    {
	return "java";
    }
    
    public String[] getJVMArguments()
    {
	return null;
    }
    
    public String getJARFile()
    {
	// hard coded
	return "otsearch.jar";
    }
    
    public abstract String[] getCommandLineArguments();
    
    // lazily fetched from the admin server on first use
    public int getAdminPort()
    {
	try
	{
	    // 0 means not yet allocated; a failed remote call resets it to 0, so the next call tries
	    // again.
	    if(fAdminPort == 0 && fAdmin != null)
	    {
		fAdminPort = fAdmin.getNextAvailablePort();
	    }
	}
	catch(RemoteException e)
	{
	    fAdminPort = 0;
	}
	return fAdminPort;
    }

    public abstract Ini contributeToSearchIni(Ini ini) throws RemoteException;

    public Ini getProcessSpecificIni(Reference.Object iniNameForReturn) throws RemoteException
    {
	// nothing
	iniNameForReturn.value = null;
	// The null name tells AdministeredProcessGroup.writeIni to skip this process.
	return null;
    }
    
    public String getUniqueName()
    {
	// Both subclasses here override this, because instances of one class would otherwise share a
	// name within a group.
	return this.getClass().getName();
    }

    public int getLastGoodExit() {
	return fLastGoodExit;
    }

    public int getLastExit() throws RemoteException {
	// Queries the admin server, unlike getLastGoodExit, which only reads the local field.
	return fAdmin.getLastExit(fProcessGroupName, getUniqueName());
    }
    
    public void setProcessGroupName(String processGroupName)
    {
	fProcessGroupName = processGroupName;
    }
    
    protected void start() throws RemoteException
    {
	fAdmin.startProcess(fProcessGroupName, getUniqueName(), this);
    }
    
    protected void stop() throws RemoteException
    {
	fAdmin.stopProcess(fProcessGroupName, getUniqueName());
    }

    public void restart() throws RemoteException {
	fAdmin.restartProcess(fProcessGroupName, getUniqueName());
    }
}
