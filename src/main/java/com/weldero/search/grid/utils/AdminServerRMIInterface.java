/*
 * Remote interface through which clients drive an admin server over RMI. It covers creating a
 * process group and files inside its working directory, reading and writing named INI files for
 * each group, and handing out ports. It also starts, stops and restarts processes, each identified
 * by the pair of group name and unique name.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AdminServerRMIInterface extends Remote
{
    /**
     * Returns the INI that AdministeredProcessGroup.writeIni fills with each process's
     * contributions before storing it back as search.ini.
     */
    public Ini newProcessGroup(String processGroupName) throws RemoteException;
    public String getRootDirectory() throws RemoteException;
    public String getWorkingDirectory(String processGroupName) throws RemoteException;
    /**
     * AdministeredIndexEngine treats a true result as a new empty directory, and only then drops a
     * createindex.ot marker into it.
     */
    public boolean mkdir(String processGroupName, String relativeDir) throws RemoteException;
    public void mkEmptyFile(String processGroupName, String relativeFileName) throws RemoteException;
    public int getRMIRegistryPort() throws RemoteException;
    public int getNextAvailablePort() throws RemoteException;
    public void setIni(String processGroupName, Ini ini, String iniFileName) throws RemoteException;
    public Ini getIni(String processGroupName, String iniFileName) throws RemoteException;
    public void startProcess(String processGroupName, String uniqueName, AdministeredProcess process) throws RemoteException;
    public void stopProcess(String processGroupName, String uniqueName) throws RemoteException;
    public void restartProcess(String processGroupName, String uniqueName) throws RemoteException;
    public int getLastExit(String processGroupName, String uniqueName) throws RemoteException;
    public void stop(boolean isEmergency) throws RemoteException;
}
