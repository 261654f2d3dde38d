/*
 * Runs a supervisor for child JVM processes that is controlled over RMI. The constructor checks
 * the root directory, creates the AdminServer_Processes group, starts logging and opens the pid
 * file there, and registers a shutdown hook. start() then starts an AdministeredRMIRegistry and
 * binds the inner AdminServerRMIImpl as "AdminServer"; that inner class forwards every remote call
 * to the outer server. Each startProcess creates a Shepherd thread, stored in fShepherdThreads
 * under the group name plus the unique name. The Shepherd launches the command, appends the
 * child's PID to the pid file, waits for it to exit, and decides whether to restart. Ini objects
 * are cached in fInis under "group/iniName".
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.clients.AdminPortClient;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.Log;
import com.weldero.util.OTProcess;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.channels.ClosedChannelException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdminServer extends AbstractAdminServer
{
    /**
     * Argument spec used both to parse main's arguments and to print the usage line.
     */
    public static String sArgspec = "-p port -d workingdirectory [-log (append|overwrite|new)] [-useShippedJRE]";
    /** if true, 
     * subprocesses are started in the jre/bin directory below the root directory,
     * otherwise in the root directory itself
     */
    public boolean fUseShippedJRE;

    /**
     * Base for every group directory, the jar path and the working directory of child processes.
     */
    protected String fRootDirectory;
    
    /**
     * Shepherd threads keyed by getKey; the map is synchronized because RMI calls, Shepherd
     * threads and the shutdown hook all reach it.
     */
    protected Map fShepherdThreads;
    /**
     * Ini objects keyed "groupName/iniName", filled by setIni and newProcessGroup.
     */
    protected Map fInis;
    
    /**
     * Port on which the RMI object is exported; the registry port is reported as this value plus
     * one.
     */
    protected int fRMIServerPort;
    protected AdminServerRMIImpl fRMIServer;
    
    /**
     * Guards fLastPort, so concurrent callers of getNextAvailablePort never receive the same port.
     */
    protected Object fPortLock = new Object();
    protected int fLastPort;
    
    protected AdministeredRMIRegistry fRMIReg;
    
    /**
     * One pid file shared by all Shepherd threads; each record is written while holding its lock.
     */
    protected PrintWriter fPIDFile;
    /**
     * Set by the shutdown hook so that stop() does not call System.exit while the JVM is already
     * shutting down.
     */
    protected volatile boolean fShuttingDown;
    
    /**
     * Looks up a remote admin server by its RMI URL and casts the result to the remote interface.
     */
    public static AdminServerRMIInterface getAdminServer(String rmiURL)
	    throws MalformedURLException, NotBoundException, RemoteException
    {
	return (AdminServerRMIInterface) Naming.lookup(rmiURL);
    }

    public static AdminServerRMIInterface getDefaultLocalAdminServer()
	    throws MalformedURLException, NotBoundException, RemoteException
    {
	return (AdminServerRMIInterface) Naming.lookup(getDefaultLocalAdminServerRMIURL());
    }

    /**
     * With the default port 12345, the registry port is 12346, which is the port this URL uses.
     */
    public static String getDefaultLocalAdminServerRMIURL()
    {
	return "//localhost:12346/AdminServer";
    }

    /**
     * constructor
     * <p>fRootDirectory must be a directory that contains 
     * <br>- otrmi.policy
     * <br>- otsearch.jar
     * <br>- LLFieldDefinitions.txt
     * 
     * @param port
     * @param directory
     * @param logCreationBehaviour
     * @param useShippedJRE
     */
    public AdminServer(int port, String directory, int logCreationBehaviour, boolean useShippedJRE)
	    throws ClosedChannelException, IOException
    {
	fUseShippedJRE = useShippedJRE;
	
	// Both maps are wrapped synchronized before any other step, because later steps such as
	// newProcessGroup already write to fInis.
	fShepherdThreads = Collections.synchronizedMap(new HashMap());
	fInis = Collections.synchronizedMap(new HashMap());

	fRMIServerPort = port;
	// Example: port 12345 sets fLastPort to 12346, the registry port; getNextAvailablePort
	// increments before returning, so it first hands out 12347 and never the registry port.
	fLastPort = fRMIServerPort+1;

	fRootDirectory = directory;

	File d = new File(fRootDirectory);
	// Only an existing non-directory is rejected; a missing root is created by the mkdirs of
	// jre/bin below.
	if(d.exists() && !d.isDirectory())
	{
	    throw new SearchRuntimeException("Invalid directory specification "+directory,1);
	}
	d =new File(fRootDirectory+"/jre/bin");
	if(!d.exists())
	{
	    d.mkdirs();
	}

	/* - otrmi.policy
	 * - otsearch.jar
	 * - LLFieldDefinitions.txt
	 */
	File l = new File(fRootDirectory+File.separator+"LLFieldDefinitions.txt");
	// The three required files are checked one at a time, and the first one missing stops
	// construction with SearchRuntimeException.
	if(!l.exists())
	{
	    throw new SearchRuntimeException(l.getAbsolutePath()+" does not exist",1);
	}

	File r = new File(fRootDirectory+File.separator+"otrmi.policy");
	if(!r.exists())
	{
	    throw new SearchRuntimeException(r.getAbsolutePath()+" does not exist",1);
	}

	File j = new File(fRootDirectory+File.separator+"otsearch.jar");
	if(!j.exists())
	{
	    throw new SearchRuntimeException(j.getAbsolutePath()+" does not exist",1);
	}

	// The group is created before Log.init because the log file lives inside its directory.
	newProcessGroup("AdminServer_Processes");

	Log.init(getProcessGroupDirectory("AdminServer_Processes")+ File.separator +"Admin.log",logCreationBehaviour,1,5);
	
	// Opened without append, so each start truncates the pid file kept from the previous run.
	fPIDFile=new PrintWriter(new FileOutputStream(new File(fRootDirectory+File.separator+"AdminServer_Processes"+File.separator+"otadmin.pid")));

	//system property useJNIProcess sets OTProcess.sUseJNIProcess; unset means false
	String useJNIProcess = System.getProperty("useJNIProcess");
	// Any value other than true or false, in any case, leaves OTProcess.sUseJNIProcess as it was.
	if(useJNIProcess==null)
	{
	    OTProcess.sUseJNIProcess=false;
	}
	else if(useJNIProcess.equalsIgnoreCase("true"))
	{
	    OTProcess.sUseJNIProcess=true;
	}
	else if(useJNIProcess.equalsIgnoreCase("false"))
	{
	    OTProcess.sUseJNIProcess=false;
	}
	// On JVM exit the hook marks shutdown, then asks every Shepherd to stop its process.
	Runtime.getRuntime().addShutdownHook(new Thread()
	{
	   public void run()
	   {
	      fShuttingDown=true;
	      stopAllProcesses();
	   };
	});	
    }

    public String getRootDirectory() 
    {
	return fRootDirectory;
    }

    public String getProcessGroupDirectory(String processGroupName)
    {
	// Example: root "/opt/r" and group "my group" give "/opt/r/my%20group"; on Windows,
	// backslashes are turned into forward slashes as well.
	return (fRootDirectory+File.separator+processGroupName).replace(File.separatorChar,'/').replaceAll(" ","%20");
    }
    
    protected String getIniName(String processGroupName, String baseIniName)
    {
	return getProcessGroupDirectory(processGroupName)+"/"+baseIniName;
    }
    
    public void setIni(String processGroupName, Ini inifile, String iniName)
    {
	// The Ini is written under the group directory before being cached, so getIni only ever
	// returns an Ini that has gone through this write.
	inifile.writeToFileAndSwitchIniFileName(getIniName(processGroupName, iniName));
	fInis.put(processGroupName+"/"+iniName,inifile);
    }
    
    public Ini getIni(String processGroupName, String iniName)
    {
	// Reads only the in-memory cache and returns null for any key not set in this run.
	return (Ini)fInis.get(processGroupName+"/"+iniName);
    }
    
    /**
     * Loads the group's search.ini if the file exists; otherwise it creates the directory and
     * writes a new ini. Either way it copies the field definitions file in when absent and
     * replaces the cached entry, so repeated calls reload from disk.
     */
    public Ini newProcessGroup(String processGroupName)
	    throws ClosedChannelException, IOException
    {
	Ini retVal = null;

	String dirName = getProcessGroupDirectory(processGroupName);
	String iniFile = dirName+File.separator+"search.ini";
        File i = new File(iniFile);
        if(i.exists())
        {
            retVal = new Ini(iniFile);
        }
	else
	{
	    File d = new File(dirName);
	    d.mkdirs();
	    // When the constructor first creates the admin group nothing is cached yet, so it gets an
	    // empty Ini; groups created later start from a copy of the admin group's ini.
	    if(fInis.containsKey("AdminServer_Processes/search.ini"))
	    {
		retVal = copyIni((Ini)fInis.get("AdminServer_Processes/search.ini"));
	    }
	    else
	    {
		retVal = new Ini();
	    }
	    retVal.writeToFile(iniFile);
	}
	
	File ll = new File(dirName+File.separator+"LLFieldDefinitions.txt");
	if(!ll.exists())
	{
	    FileUtils.copyFile(new File(fRootDirectory+File.separator+"LLFieldDefinitions.txt"), ll);
	}
	
	fInis.put(processGroupName+"/search.ini",retVal);

	return retVal;
    }

    protected Ini copyIni(Ini src)
    {
	// Returns src.clone() cast to Ini; how deep the copy goes is decided by Ini.clone.
	return (Ini) src.clone();
    }

    /**
     * create the rmi server
     * @throws RemoteException
     */
    public void startRMIServer(Registry reg)
	    throws RemoteException
    {
	// Exports on fRMIServerPort; rebind replaces any object already bound as "AdminServer".
	fRMIServer = new AdminServerRMIImpl(fRMIServerPort);
	reg.rebind("AdminServer",fRMIServer);
    }
    
    public int getRMIRegistryPort()
    {
	return fRMIServerPort+1;
    }
    
    public int getNextAvailablePort()
    {
	// The increment and the read happen under one lock, so the value returned is always unique
	// within this run.
	synchronized(fPortLock)
	{
	    fLastPort++;
	    return fLastPort;
	}
    }

    public void startProcess(String processGroupName, String uniqueName, AdministeredProcess processToStart)
    {
	// The map entry is replaced before the thread starts; a second start under the same key leaves
	// the earlier Shepherd running but no longer reachable through the map.
	Shepherd thread = new Shepherd(processGroupName,uniqueName,processToStart);	
	fShepherdThreads.put(getKey(processGroupName,uniqueName),thread);	
	thread.start();
    }
    public void stopProcess(String processGroupName, String uniqueName)
    {
	stopProcess(getKey(processGroupName,uniqueName));
    }

    public void restartProcess(String processGroupName, String uniqueName)
    {
	restartProcess(getKey(processGroupName,uniqueName));
    }        

    private void stopProcess(String key)
    {
	// An unknown key does nothing.
	Shepherd thread = (Shepherd) fShepherdThreads.get(key);
	if(thread!=null)
	{
	    thread.stopProcess();
	}
    }
    
    private void restartProcess(String key)
    {
	Shepherd thread = (Shepherd) fShepherdThreads.get(key);
	if(thread!=null)
	{
	    thread.restartProcess();
	}
    }
    
    public void removeProcess(String processGroupName, String uniqueName)
    {
	String key = getKey(processGroupName,uniqueName);
	// Stopping before removing lets the Shepherd still be reached by key while it shuts its
	// process down.
	stopProcess(key);
	fShepherdThreads.remove(key);
    }

    protected String getKey(String processGroupName, String uniqueName)
    {
	// Concatenated with no separator, so ("ab","c") and ("a","bc") give the same key "abc".
	return processGroupName+uniqueName;
    }

    public int getLastExit(String processGroupName, String uniqueName)
    {
	// Returns -2 until the first process has exited; a key with no Shepherd makes the cast value
	// null and throws NullPointerException.
	return ((Shepherd)fShepherdThreads.get(getKey(processGroupName,uniqueName))).fLastExit;
    }

    /**
     * mkdir
     * @param processGroupName String
     * @param subDirSpecification String
     * @return boolean - if the directory exists it does not mkdir it and returns false
     */
    public boolean mkdir(String processGroupName, String subDirSpecification) 
    {
	// Forward slashes become the platform separator and spaces become %20, so the names match
	// directories built by getProcessGroupDirectory; it returns true after mkdirs whether or not
	// mkdirs succeeded.
	String dirName = fRootDirectory+File.separator+processGroupName+File.separator+subDirSpecification;
	File f = new File(dirName.replace('/',File.separatorChar).replaceAll(" ","%20"));
	if(f.exists() && f.isDirectory())
	{
	    return false;
	}
	else
	{
	    f.mkdirs();
	    return true;
	}
    }
    
    public void mkEmptyFile(String processGroupName, String fileSpecification)
	    throws IOException
    {
	String fileName = fRootDirectory+File.separator+processGroupName+File.separator+fileSpecification;
	File f = new File(fileName.replace('/',File.separatorChar).replaceAll(" ","%20"));
	// Does nothing if the file already exists; createNewFile throws IOException if the parent
	// directory is missing.
	f.createNewFile();
    }

    public void start()
	    throws Exception
    {
	// Order matters: the registry adds its settings to the admin ini, which is saved, then the
	// registry is started, and only then is the RMI object bound into its fRegistry.
	Ini i = newProcessGroup("AdminServer_Processes");
	fRMIReg = new AdministeredRMIRegistry(this);
        fRMIReg.fProcessGroupName="AdminServer_Processes";
	i = fRMIReg.contributeToSearchIni(i);
	setIni("AdminServer_Processes", i, "search.ini");
	fRMIReg.start();
	startRMIServer(fRMIReg.fRegistry);
    }

    public void stop(boolean useSystemExit)
    {
        Log.log.write("Stopping "+(useSystemExit?" with ":"without")+" system exit",5);
	stopAllProcesses();
	// Calling System.exit from within a shutdown hook would block, so the exit is skipped while
	// shutting down.
	if(useSystemExit && !fShuttingDown)
	{
	    System.exit(0);
	}
    }
    protected void finalize()
    {
	stopAllProcesses();
    }
    public void stopAllProcesses()
    {
        Log.log.write("stopping all processes",0);
	// Keys are copied while holding the map's lock, as iterating a synchronized map's views
	// requires; each process is then stopped outside the lock so that slow shutdowns do not block
	// other map users.
	ArrayList keys = new ArrayList();
	Iterator i;
	synchronized(fShepherdThreads)
	{
	    i = fShepherdThreads.keySet().iterator();
	    while(i.hasNext())
	    {
	        keys.add(i.next());
	    }
	}
	i = keys.iterator();
	while(i.hasNext())
	{
	    stopProcess((String)i.next());
	}
    }

    /**
     * Remote face of the server: each method forwards to the outer instance, and checked
     * exceptions thrown there are turned into RemoteException.
     */
    public class AdminServerRMIImpl extends java.rmi.server.UnicastRemoteObject
	    implements AdminServerRMIInterface
    {
	public static final long serialVersionUID = 1L;
        /**
         * constructor
         * @throws java.rmi.RemoteException
         */
        public AdminServerRMIImpl(int port)
                throws java.rmi.RemoteException
	{
	    // Exported on the given port as soon as it is constructed.
	    super(port);
	}

        public Ini newProcessGroup(String processGroupName)
                throws java.rmi.RemoteException
	{
	    try
	    {
                return AdminServer.this.newProcessGroup(processGroupName);
	    }
	    catch(FileNotFoundException e)
	    {
                throw new RemoteException("file not found",e);
	    }
	    catch(IOException e)
	    {
                throw new RemoteException("io exception",e);
	    }
	}

	public void setIni(String processGroupName, Ini inifile, String iniName)
	        throws java.rmi.RemoteException
	{
                AdminServer.this.setIni(processGroupName, inifile, iniName);
	}
	
	public Ini getIni(String processGroupName, String iniName)
	        throws java.rmi.RemoteException
	{
                return AdminServer.this.getIni(processGroupName,iniName);
	}

	public String getRootDirectory() 
	        throws java.rmi.RemoteException
	{
                return AdminServer.this.getRootDirectory();
	}
	public String getWorkingDirectory(String processGroupName) 
	        throws java.rmi.RemoteException
	{
                return AdminServer.this.getProcessGroupDirectory(processGroupName);
	}
	
	public int getRMIRegistryPort()
	        throws java.rmi.RemoteException
	{
                return AdminServer.this.getRMIRegistryPort();
	}
	
	public int getNextAvailablePort()
	        throws java.rmi.RemoteException	
	{
                return AdminServer.this.getNextAvailablePort();
	}

        public void startProcess(String processGroupName, String uniqueName, AdministeredProcess processToStart)
                throws java.rmi.RemoteException
	{
	    try
	    {
                // Any Throwable, Errors included, is logged and rethrown as RemoteException so
                // that the remote caller sees the failure.
                AdminServer.this.startProcess(processGroupName, uniqueName, processToStart);
	    }
	    catch(Throwable e)
	    {
                Log.log.write(e,0);
		throw new RemoteException("Admin Server does not recognize class",e);
	    }
	}

	public void stopProcess(String processGroupName, String uniqueName)
	        throws java.rmi.RemoteException	
	{
                AdminServer.this.stopProcess(processGroupName, uniqueName);
	}

	public void restartProcess(String processGroupName, String uniqueName)
	{
                AdminServer.this.restartProcess(processGroupName, uniqueName);
	}

	public int getLastExit(String processGroupName, String uniqueName)
	        throws java.rmi.RemoteException	
	{
                return AdminServer.this.getLastExit(processGroupName, uniqueName);
	}

	public boolean mkdir(String processGroupName, String subDirSpecification)
	        throws java.rmi.RemoteException
	{
                return AdminServer.this.mkdir(processGroupName,subDirSpecification);
	}

	public void mkEmptyFile(String processGroupName, String fileSpecification)
	        throws java.rmi.RemoteException
	{
	    try
	    {
                AdminServer.this.mkEmptyFile(processGroupName, fileSpecification);
	    }
	    catch(IOException e)
	    {
                Log.log.write(e,0);
		throw new RemoteException("mkEmptyFile Failed",e);
	    }
	}

	public void stop(boolean useSystemExit)
	        throws java.rmi.RemoteException
	{
                AdminServer.this.stop(useSystemExit);
	}
    }

    /**
     * One thread per supervised process: it starts the command, waits for it to exit and decides
     * whether to run it again, while stopProcess and restartProcess are called from other threads.
     */
    protected class Shepherd extends Thread
    {
	protected AdministeredProcess fAdministeredProcess;
	protected String fProcessGroupName;
	protected String fUniqueName;
	protected int fProcessAdminPort;
	/**
	 * Loop condition for run; cleared by stopProcess, by an exit that is not restartable, or by a
	 * failed launch.
	 */
	protected boolean fRestartProcess;
	/**
	 * Highest non-zero exit code that still counts as restartable.
	 */
	protected int fLastGoodExit;
	protected int fLastExit;
	protected OTProcess fCurrentProcess;
	protected String []fJVMArgs;
	protected String fJarFile;
	protected String []fCmdArgs;
        protected String fMainClassName;
	protected String fExecutableName;
	/**
	 * Remaining restart budget; run continues while it is zero or more, so a value N allows N
	 * restarts after the first start.
	 */
	protected int fNumRestarts;
	/**
	 * Count of pending restart requests, changed only while holding this Shepherd's monitor.
	 */
	protected int fDoRestart;
	protected Shepherd(String processGroupName, String uniqueName, AdministeredProcess processToStart)
	{
	    fAdministeredProcess = processToStart;
	    fProcessGroupName = processGroupName;
	    fUniqueName = uniqueName;
	    fProcessAdminPort = fAdministeredProcess.getAdminPort();
	    fRestartProcess = true;
	    fLastGoodExit = fAdministeredProcess.getLastGoodExit();
            fMainClassName = fAdministeredProcess.getMainClass();
	    fExecutableName = fAdministeredProcess.getExecutableName();
	    fCmdArgs = fAdministeredProcess.getCommandLineArguments();
	    fJVMArgs = fAdministeredProcess.getJVMArguments();
	    fJarFile = fAdministeredProcess.getJARFile();
	    fNumRestarts=fAdministeredProcess.fMaxNumRestarts;
            setName("Shepherd_"+processGroupName+"_"+uniqueName);
	    
	    // -2 stays until the first child process has exited.
	    fLastExit = -2;// startProcess has not executed
	}
	protected void stopProcess()
	{
	    // Clearing the flag makes run's loop end after the current child exits.
	    if(fRestartProcess)
	    {
		fRestartProcess=false;
	    }
	    // The interrupt wakes run out of waitFor; run logs it and rechecks the loop condition.
	    interrupt();
	    try
	    {
	 	// Asks the child to shut down through its admin port on localhost; if that fails for any
	 	// reason, the process is killed directly.
	 	AdminPortClient apc = new AdminPortClient("localhost",fProcessAdminPort);
		Log.log.write("Sending shutdown to port "+fProcessAdminPort,4);
		apc.shutDown();
	    }
	    catch(Throwable e)
	    {
	        Log.log.write("Problems speaking to adminport during shutdown for "+fUniqueName,e,0);
	        if(fCurrentProcess!=null)
	    	{
	    	    fCurrentProcess.destroy();
	    	}
	    }
	    try
	    {
		// -1 tells the callback that the admin stopped the process rather than it exiting by
		// itself.
		fAdministeredProcess.processExitCallBack(-1);
	    }
	    catch(Exception e)
	    {
	        Log.log.write("Exception during processExitCallBack for "+fUniqueName,e,0);
	    }
	}
	
	public void restartProcess()
	{
	    Log.log.write("Trying to restart process "+fUniqueName,4);
	    synchronized(this)
	    {
		// Counted before the shutdown request, so that when run sees exit code 0 it finds the
		// request and loops once more.
		fDoRestart++;
	    }
	    try
	    {
	 	AdminPortClient apc = new AdminPortClient("localhost",fProcessAdminPort);
		Log.log.write("Sending shutdown to port "+fProcessAdminPort,4);
		apc.shutDown();
	    }
	    catch(Throwable e)
	    {
	        Log.log.write("Problems speaking to adminport during shutdown for "+fUniqueName,e,0);
	        if(fCurrentProcess!=null)
	    	{
	    	    fCurrentProcess.destroy();
	    	}
	    }
	    try
	    {
		// A local copy is used because run may replace fCurrentProcess; waiting means this call
		// returns only after the old child has exited.
		OTProcess current = fCurrentProcess;
		if(current!=null)
		{
		    current.waitFor();
		}
	    }
	    catch(InterruptedException e)
	    {
	        Log.log.write("Problems while restarting "+fUniqueName,e,0);
	    }
	}
	/**
	 * Consumes one pending request atomically; it returns false, changing nothing, when none is
	 * pending.
	 */
	private synchronized boolean takeRequestedRestart()
	{
	    if(fDoRestart>0)
	    {
		fDoRestart--;
		return true;
	    }
	    return false;
	}
	public void run()
	{
	    try
	    {
    		File workdir =null;
    		if(fUseShippedJRE)
    		{
    		    // With the shipped JRE, children run inside jre/bin below the root, which the
    		    // constructor created.
    		    workdir =new File(fRootDirectory+"/jre/bin");
    		}
    		else
    		{
    		    workdir = new File(fRootDirectory);
    		}
    
    		String jarfile = getRootDirectory()+"/"+fJarFile;
    		
    		boolean executeRequestedRestart=false;
    		
    		// Either a pending requested restart or a live restart flag with budget left keeps the
    		// supervisor looping.
    		while(executeRequestedRestart || (fRestartProcess && fNumRestarts>=0) )
    		{
    		    executeRequestedRestart=false;
    		    try
    		    {
        		// Builds the command as: executable, JVM arguments, "-classpath", the jar path,
        		// the main class, then the program arguments.
        		String [] cmd = GeneralUtils.concatenateStringArrays(
        			new String [][]{{fExecutableName},fJVMArgs, {"-classpath",jarfile,fMainClassName},fCmdArgs});
        		
        		// OTProcess.exec receives one space-joined string, ending with a trailing space.
        		String cmdLine="";
        		for(int i=0;i<cmd.length;i++)
        		{
        		    cmdLine += cmd[i]+" ";
        		}
        
        		Log.log.write("Starting Process in working directory "+workdir, cmdLine, 0);
        		fCurrentProcess = OTProcess.exec(cmdLine,workdir.getAbsolutePath());
        
                        
        		// now send the pid to the pid file
        		Log.log.write("ProcessId",String.valueOf(fCurrentProcess.getProcessID()),0);
        		// Each four-line record is written under the pid file's lock so that records from
        		// different Shepherds do not interleave.
        		synchronized(fPIDFile)
        		{
        		    fPIDFile.println("<Process>");
        		    fPIDFile.println("<Name>"+fUniqueName+"</Name>");
        		    fPIDFile.println("<ProcessID>"+fCurrentProcess.getProcessID()+"</ProcessID>");
        		    fPIDFile.println("</Process>");
        		    fPIDFile.flush();
        		}
        		
        		// Blocks until the child exits; an interrupt from stopProcess ends this wait with
        		// InterruptedException.
        		int exitCode = fCurrentProcess.waitFor();
        		fLastExit=exitCode;
        		Log.log.write("Process exited with value "+exitCode+" while the lastgoodexit is "+fLastGoodExit,cmdLine,0);
        		
        		// a requested restart follows a clean exit; otherwise non-zero
        		// exit codes up to fLastGoodExit use up one of the allowed restarts
        		if(exitCode==0 && takeRequestedRestart())
        		{
        		    Log.log.write("executing restart",5);
        		    // Runs the loop once more even when the restart flag is off or the budget is
        		    // spent, and without using up the budget.
        		    executeRequestedRestart=true;
        		}
        		else if(exitCode <= fLastGoodExit && exitCode!=0)
        		{
        		    Log.log.write("restarting",5);
        		    // Example with fLastGoodExit 5 and budget 1: exit 3 lowers the budget to 0 and
        		    // restarts, exit 3 again lowers it to -1 and stops, while exit 7 stops at
        		    // once.
        		    fNumRestarts--;
        		}
        		else
        		{
        		    fRestartProcess=false;
        		    Log.log.write("not restarting",5);
        		}
        		
        		// Ok, I'm calling this with exit value -1 when someone
        		// shuts down the admin server
        		fAdministeredProcess.processExitCallBack(exitCode);
        
                    }
                    catch(InterruptedException e)
        	    {
                        // The exit callback is skipped on this path; the loop continues only if
                        // the restart flag and budget still allow it.
                        Log.log.write("received interrupt",0);
        	    }
        	    catch(IOException e)
        	    {
                        // A failed launch ends supervision instead of retrying.
                        Log.log.write("could not start process.  Sheppard ending",e,0);
        		fRestartProcess=false;
        	    }
                }
	    }
	    catch(Throwable e)
	    {
	        // Any other failure ends the thread after it is logged.
	        Log.log.write("Caught throwable",e,0);
	    }
	    Log.log.write("thread exiting",0);
	}
    }

    public static void main(String []args)
    {
	// Checks the running Java version before any argument is parsed.
	GeneralUtils.checkJavaVersion();

	ArgumentUtil autil = new ArgumentUtil(sArgspec);
	try
	{
	    autil.storeArgs(args); 
	    
	    String logcreation = autil.getStringArg("log", "append");
	    // Any value other than the three known words keeps 3, which is passed through to Log.init.
	    int logcreationbehaviour = 3;
	    if(logcreation.equals("append"))
	    {
		logcreationbehaviour = 0;
	    }
	    else if(logcreation.equals("overwrite"))
	    {
		logcreationbehaviour = 1;
	    }
	    else if(logcreation.equals("new"))
	    {
		logcreationbehaviour = 2;
	    }

	    // The -p option defaults to 12345, which matches the registry port used by
	    // getDefaultLocalAdminServerRMIURL.
	    AdminServer as = new AdminServer(autil.getIntArg("p",12345),
		    			     autil.getStringArg("d"),
		    			     logcreationbehaviour,
		    			     autil.argExists("useShippedJRE"));
	    as.start();
	}
	catch(InvalidArgumentsException e)
	{
	    System.out.println("Usage: "+sArgspec);
	    // Bad arguments print the usage line and exit with status 128.
	    System.exit(128);
	}
	catch(Throwable e)
	{
	    // Any other startup failure is only logged.
	    Log.log.write("Top level catch",e,0);
	}
    }
}
