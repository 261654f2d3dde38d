/*
 * Groups administered processes under one name and brings them up together. start first stamps the
 * group name on every process. writeIni then builds search.ini once for each distinct admin server
 * from all processes' contributions, or stores a given override instead, and writes each process's
 * own INI file. Only after that are the processes started, in the order they were added. stop
 * stops them in that same order.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;
import com.weldero.util.Reference;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdministeredProcessGroup
{
    protected List fAllProcesses = new ArrayList();
    protected String fProcessGroupName;
    protected Ini fOverRideIni;
    
    public AdministeredProcessGroup(String processGroupName, AdministeredProcess[] processes)
    {
	fProcessGroupName = processGroupName;
	if(processes != null)
	{
	    for(int i = 0; i < processes.length; i++)
	    {
		this.add(processes[i]);
	    }
	}
    }
    
    public void add(AdministeredProcess p)
    {
	fAllProcesses.add(p);
    }
    
    public void start() throws RemoteException
    {
	start(null);
    }

    public void start(Ini overRideIni) throws RemoteException
    {
	fOverRideIni = overRideIni;
	// Group names must be set first, because contributions and working-directory lookups use each
	// process's fProcessGroupName.
	setProcessGroupNames();
	writeIni(overRideIni);
	
	Iterator processIter = fAllProcesses.iterator();
	while(processIter.hasNext())
	{
	    AdministeredProcess p = (AdministeredProcess) processIter.next();
	    p.start();
	}
    }
    
    protected void writeIni(Ini overRideIni) throws RemoteException
    {
	Map adminServers = getUniqueAdminServers();
	Iterator adminIter = adminServers.keySet().iterator();
	while(adminIter.hasNext())
	{
	    AdminServerRMIInterface admin = (AdminServerRMIInterface) adminServers.get(adminIter.next());
	    
	    // every process contributes its settings to the group's search.ini
	    Ini searchIni = admin.newProcessGroup(fProcessGroupName);
	    
	    Iterator processIter = fAllProcesses.iterator();
	    while(processIter.hasNext())
	    {
		AdministeredProcess p = (AdministeredProcess) processIter.next();
		searchIni = p.contributeToSearchIni(searchIni);
	    }
	    // With an override, the contributions have still run, so directories and ports have been
	    // allocated, but their INI content is discarded.
	    if(overRideIni == null)
	    {
		admin.setIni(fProcessGroupName, searchIni, "search.ini");
	    }
	    else
	    {
		admin.setIni(fProcessGroupName, overRideIni, "search.ini");
	    }
	}
	
	Iterator processIter = fAllProcesses.iterator();
	// One reference is reused; each getProcessSpecificIni call overwrites its value, with null
	// from the base class, so no stale name carries over.
	Reference.Object iniName = new Reference.Object();
	while(processIter.hasNext())
	{
	    AdministeredProcess p = (AdministeredProcess) processIter.next();
	    Ini ini = p.getProcessSpecificIni(iniName);
	    if (ini != null && iniName.value != null)
	    {
		// Written through the process's own admin server, not the one chosen in the loop above.
		p.fAdmin.setIni(fProcessGroupName, ini, (String) iniName.value);
	    }
	}
    }
    
    public void stop() throws RemoteException
    {
	Iterator processIter = fAllProcesses.iterator();
	while(processIter.hasNext())
	{
	    AdministeredProcess p = (AdministeredProcess) processIter.next();
	    p.stop();
	}
    }
    
    public Map getUniqueAdminServers()
    {
	HashMap retVal = new HashMap();
	
	Iterator processIter = fAllProcesses.iterator();
	while(processIter.hasNext())
	{
	    AdministeredProcess p = (AdministeredProcess) processIter.next();
	    // Keyed by URL, so processes sharing a URL collapse into one entry that keeps the last
	    // stub.
	    retVal.put(p.fAdminRMIURL, p.fAdmin);
	}
	return retVal;
    }
    
    public Iterator getProcessIterator()
    {
	return fAllProcesses.iterator();
    }
    
    protected void setProcessGroupNames()
    {
	Iterator iter = fAllProcesses.iterator();
	while(iter.hasNext())
	{
	    AdministeredProcess p = (AdministeredProcess) iter.next();
	    p.setProcessGroupName(fProcessGroupName);
	}
    }
}
