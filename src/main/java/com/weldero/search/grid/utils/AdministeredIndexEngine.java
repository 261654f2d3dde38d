/*
 * Describes one index engine process of a search grid, numbered by an index that yields its engine
 * name (IEname<n>) and partition name (Pname<n>). contributeToSearchIni writes the engine section
 * and its partition section into the group's search.ini, creating the index directory and
 * allocating ports through the admin server. getJVMArguments later reads that same search.ini back
 * to size the heap. getCommandLineArguments passes the file's name and the engine name. An object
 * built with the no-argument constructor has no admin connection until init is called.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class AdministeredIndexEngine extends AdministeredProcess implements GridUtilsConstants, Serializable
{
    public static String getPartitionName(int idx) {
        return "Pname" + idx;
    }

    public static String getIndexEngineName(int idx) {
        return "IEname" + idx;
    }
    
    /**
     * Slot 0 is a placeholder for the heap flag; the other entries are HotSpot heap-sizing flags
     * passed unchanged to every engine JVM.
     */
    public static String[] sBaseJVMParameters = {null, "-XX:+UseAdaptiveSizePolicy", "-XX:MinHeapFreeRatio=10", "-XX:MaxHeapFreeRatio=20"};

    public boolean fCreateNewIndex = true;
    public int fMaxMetadataMemorySize;
    public int fAccumulatorSize;
    public int fContentTruncSize;
    public int fMaxContentSize;
    public String fIEName;
    public String fPName;
    public int fRMIServerPort;
    
    protected int fIdx;
    
    public AdministeredIndexEngine() throws NotBoundException, RemoteException, MalformedURLException
    {
    }

    public AdministeredIndexEngine(String adminRMIURL, int ieIndex) throws NotBoundException, RemoteException, MalformedURLException
    {
	this();
	init(adminRMIURL, ieIndex);
    }
    
    public void init(String adminRMIURL, int ieIndex)  throws NotBoundException, RemoteException, MalformedURLException
    {
	// Connects to the admin server first, then derives both names from the index, e.g. 2 gives
	// IEname2 and Pname2.
	super.init(adminRMIURL);
	fIdx = ieIndex;
        fIEName = getIndexEngineName(fIdx);
        fPName = getPartitionName(fIdx);
	fMaxMetadataMemorySize = 1000;
	fAccumulatorSize = 30;
	fContentTruncSize = 10;
        fMaxContentSize = 50000;
	fLastGoodExit = 127;
	// 0 : next available port is used
	// otherwise the given port is used
	fRMIServerPort = 0;
    }
    
    public String[] getJVMArguments()
    {
	try
	{
	    String[] retVal = sBaseJVMParameters.clone();
	    // The heap size is read from the group's search.ini. The value is written into slot 0 of
	    // a copy of the static sBaseJVMParameters array.
	    retVal[0] = "-Xmx" + getCommandLineMemorySize(fAdmin.getIni(fProcessGroupName, "search.ini"), fPName) + "M";
	    
	    // The flag is appended after the heap settings, producing a new array.
	    if(fUseNewCode)
	    {
		retVal = GeneralUtils.concatenateStringArrays(new String[][] {retVal, {"-DuseNewCode=true"}});
	    }
	    
	    return retVal;
	}
	catch(RemoteException e)
	{
	    // The RemoteException is wrapped in an unchecked exception, so callers see no checked
	    // exception from this method.
	    throw new SearchRuntimeException("Unable to get Ini from admin server", e, 1);
	}
    }
    
    /*
     * Heap size in MB: the larger of (meta + acc + 200) and
     * (meta + 2.5 * trunc + 200), using the partition's INI values
     * or the defaults meta = 1000, acc = 30, trunc = 10.
     */
    protected static int getCommandLineMemorySize(Ini ini, String partitionName)
    {
	int met = 1000;
	int acc = 30;
	int trunc = 10;
	// When no such section is returned, the defaults below are used unchanged.
	IniSection p = ini.getSection("Partition_" + partitionName);
	if(p != null)
	{
	    met = p.getIntegerValue("MaxMetadataSizeInMBytes", met);
	    acc = p.getIntegerValue("AccumulatorSizeInMBytes", acc);
	    trunc = p.getIntegerValue("ContentTruncSizeInMBytes", trunc);
	}
	// With the defaults: max(1000+30+200 = 1230, 1000+25+200 = 1225.0) gives 1230. With trunc =
	// 100: max(1230, 1450.0) gives 1450. Math.max promotes the int to double, and the result is
	// rounded back to an int number of MB.
	return Math.round((float) Math.max(met + acc + 200,
				   met + 2.5 * trunc + 200.0));
    }
    
    public String getMainClass()
    {
	return "com.weldero.search.grid.indexengine.IndexEngine";
    }
    
    public String[] getCommandLineArguments()
    {
	try
	{
	    // The file name comes from the same search.ini that writeIni stored for this group.
	    String[] retVal = {"-inifile", fAdmin.getIni(fProcessGroupName, "search.ini").getIniFileName(),
			       "-indexengine", fIEName};
	    return retVal;
	}
	catch(RemoteException e)
	{
	    throw new SearchRuntimeException("Unable to get Ini from admin server", e, 1);
	}
    }
    
    public String getUniqueName()
    {
	// This is also the search.ini section name written in contributeToSearchIni, so the admin
	// server and the INI refer to the engine the same way.
	return "IndexEngine_" + fIEName;
    }
    
    public Ini contributeToSearchIni(Ini ini) throws RemoteException
    {
	IniSection ie = ini.getSection(getUniqueName());
	ie.set("DataFlow", "DFname0");
	String wdir = fAdmin.getWorkingDirectory(fProcessGroupName);
	boolean emptyDir = fAdmin.mkdir(fProcessGroupName, fIEName);
	// The createindex.ot marker is created only for a directory the admin server reports as new
	// and empty, and only when fCreateNewIndex is set.
	if(emptyDir && fCreateNewIndex)
	{
	    fAdmin.mkEmptyFile(fProcessGroupName, fIEName + "/" + "createindex.ot");
	}
	ie.set("IndexDirectory", wdir + "/" + fIEName);
	// 0 means allocate one from the admin server; the allocated port is kept in the field, so
	// later contributions reuse it.
	if(fRMIServerPort == 0) {
	    fRMIServerPort = fAdmin.getNextAvailablePort();
	}
	ie.set("RMIServerPort", Integer.toString(fRMIServerPort));
	// getAdminPort allocates the admin port on first use.
	ie.set("AdminPort", Integer.toString(getAdminPort()));
	ie.set("Logfile", "indexengine_" + fIEName + ".log");
	ie.set("CreationStatus", Integer.toString(0));
	ie.set("DebugLevel", Integer.toString(5));
	ie.set("RequestsPerLogFlush", "1");
	
	ie.set("PartitionName", fPName);
	IniSection p = ini.getSection("Partition_" + fPName);
	p.set("MaxContentSizeInMBytes", Integer.toString(fMaxContentSize));
        p.set("MaxMetadataSizeInMBytes", Integer.toString(fMaxMetadataMemorySize));
        p.set("AccumulatorSizeInMBytes", Integer.toString(fAccumulatorSize));
	p.set("IE" + fIdx, fRMIRegistryURL+"/"+fIEName);
	return ini;
    }
}
