/*
 * Describes a backup job run as an administered process, launched with -inifile pointing at
 * backup.ini in the group's working directory. getProcessSpecificIni builds that backup.ini. It
 * chooses full or differential type and sets the destination to the working directory plus the
 * backup subdirectory, also recording that path in fBackupDir. start creates that directory before
 * asking the admin server to launch the process. getProcessSpecificIni therefore has to run first,
 * as AdministeredProcessGroup.start does through writeIni.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.Reference;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class AdministeredBackupProcess extends AdministeredProcess implements GridUtilsConstants, Serializable
{    
    public boolean fFullBackup = true;
    public String fIndexDir;
    public String fBackupDir;
    public String fBackupSubDir;
    
    public AdministeredBackupProcess(String adminRMIURL, String indexDir, String backupSubDir, boolean fullBackup) throws NotBoundException, RemoteException, MalformedURLException
    {
	super(adminRMIURL);
	fLastGoodExit = -1;
	fFullBackup = fullBackup;
	fIndexDir = indexDir;
	fBackupSubDir = backupSubDir;
    }
    
    public String getMainClass()
    {
	return "com.weldero.search.backup.Backup";
    }
    
    public String[] getCommandLineArguments()
    {
	try
	{
	    // When the admin server cannot be reached the error is logged and null is returned, so the
	    // caller gets no argument array.
	    String[] retVal = {"-inifile", fAdmin.getWorkingDirectory(fProcessGroupName) + "/" + "backup.ini"};
	    return retVal;
	}
	catch(RemoteException e)
	{
	    Log.log.write("Caught remote exception", e, 0);
	    return null;
	}
    }
    
    public String getUniqueName()
    {
	// Two backups in one group with the same subdirectory would share a unique name at the admin
	// server.
	return fBackupSubDir;
    }
    
    public Ini contributeToSearchIni(Ini ini) throws RemoteException
    {
	// nothing to add
	return ini;
    }
    
    public Ini getProcessSpecificIni(Reference.Object iniNameForReturn) throws RemoteException
    {
	Ini ini = new Ini();
	
	// The name is passed back through the reference so writeIni stores this INI under backup.ini.
	iniNameForReturn.value = "backup.ini";
	IniSection sect = ini.getSection("Backup");
	
	sect.set("Type", fFullBackup ? "full" : "diff");
	sect.set("ScriptFileName", "");
	sect.set("OTBinPath", "");
	sect.set("Option", "COPY");
	sect.set("LogLevel", "10");
	sect.set("LogFileName", "indexbackup.log");
	sect.set("LangFile", "config/backuplabel.xml");
	sect.set("Label", "Enterprise_%m_%d_%Y_%T_20436");
	sect.set("IndexTimeTag", "OTCreateTime");
	sect.set("IndexDateTag", "OTCreateDate");
	sect.set("Index", fIndexDir);
	sect.set("FullString", "Full");
	sect.set("DiffString", "Differential");
	String workingdir = fAdmin.getWorkingDirectory(fProcessGroupName);
	// fBackupDir is set here as a side effect; start relies on it, so it stays null until this
	// method has run.
	fBackupDir = workingdir + "/" + getUniqueName();
	
	sect.set("DestDir", fBackupDir);
	sect.set("DelConfig", Boolean.toString(false));
	sect.set("AutoNewDir", Boolean.toString(true));
	
	return ini;
    }
    
    protected void start() throws RemoteException
    {
	// create the output directory
	File d = new File(fBackupDir);
	// Missing parent directories are created too; an existing directory is left as is.
	if(d.exists() == false)
	{
	    d.mkdirs();
	}
	super.start();
    }
}
