/*
 * Starts and connects to a separate RMI registry process that the admin server passed in runs.
 * contributeToSearchIni writes the registry's port, policy file, codebase, log and admin-port keys
 * into the General section of search.ini, and keeps the port, policy and codebase in fields.
 * start() then asks the admin server to launch the process, waits, and connects using those
 * fields. stop() asks the admin server to stop it.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.RMIRegistry;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;

public class AdministeredRMIRegistry extends AdministeredProcess
                                     implements GridUtilsConstants,
                                                Serializable {
  
   /**
    * Every method of this class calls this admin server; the constructor passes null to the
    * superclass rather than an admin URL.
    */
   public AbstractAdminServer fAdminServer;

   protected Registry fRegistry;
   protected int fRMIPort;

   protected String fRMIPolicy;
   protected String fCodeBase;

   /**
    * Transient, so a deserialized copy starts with false and takes a new admin port on its next
    * contributeToSearchIni call.
    */
   private transient boolean fAdminPortAssigned;

   public AdministeredRMIRegistry(AbstractAdminServer admin) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      super(null);
      fAdminServer = admin;
      fLastGoodExit = Integer.MAX_VALUE;//normal shutdown
   }

   public String getMainClass() {
      return "com.weldero.search.grid.GridRegistry";
   }

   /**
    * search.ini is fetched from the admin server for this process group, and its file name is the
    * only argument value passed.
    */
   public String[] getCommandLineArguments() {
      String[] retVal = new String[] {
         "-inifile",fAdminServer.getIni(fProcessGroupName,"search.ini").getIniFileName()
      }; 
      return retVal;
   }

   /**
    * Must run before start(). It sets fRMIPort, fRMIPolicy and fCodeBase, which start() connects
    * with. The admin port is taken on the first call and reused on later calls.
    */
   public Ini contributeToSearchIni(Ini ini) throws RemoteException {
      //setup registry
      IniSection g = ini.getSection("General");
      String rootDir = fAdminServer.getRootDirectory();
      fRMIPort = fAdminServer.getRMIRegistryPort();
      g.set("RMIRegistryPort",Integer.toString(fRMIPort));
      g.set("RMIPolicyFile",rootDir + "/" +"otrmi.policy");
      // The path just stored is read back through getURLPath, so fRMIPolicy holds the section's
      // URL form of it; fCodeBase below is derived the same way.
      fRMIPolicy = g.getURLPath("RMIPolicyFile",null);
      g.set("RMICodebase",rootDir + "/" +"otsearch.jar");
      fCodeBase = g.getURLPath("RMICodebase",null);
      g.set("RMILogFile","RMIRegistry.log");
      g.set("RMILogTreatment",Integer.toString(0));
      g.set("RMILogLevel",Integer.toString(5));
      if (!fAdminPortAssigned) {
         fAdminPort = fAdminServer.getNextAvailablePort();
         fAdminPortAssigned = true;
      }
      g.set("RMIAdminPort",Integer.toString(fAdminPort));
      return ini;
   }
      

   protected void start() throws RemoteException {
      // Any Throwable from launching, waiting or connecting is wrapped in a RemoteException, and
      // fRegistry keeps its old value on failure.
      try {
         // Launching comes first; the fixed 3000 ms pause that follows runs before getRegistry
         // connects with the port, policy and codebase from contributeToSearchIni.
         fAdminServer.startProcess(fProcessGroupName,
                                   getUniqueName(),
                                   this);
         
         //wait for registry to start
         GeneralUtils.sleep(3000);
         //connect to registry (start=not used)
         fRegistry = RMIRegistry.getRegistry(fRMIPort,fRMIPolicy,fCodeBase);
      }catch (Throwable e) {
         throw new RemoteException("caught throwable",e);
      }
   }

   protected void stop() throws RemoteException {
      try {
         fAdminServer.stopProcess(fProcessGroupName,this.getClass().getName());
      }catch (Throwable e) {
         throw new RemoteException("caught throwable",e);
      }
   }
}
