/*
 * Configures one search federator process for the admin server. contributeToSearchIni writes the
 * federator's section with its RMI server, admin and search ports and fixed tuning values. It then
 * puts the federator's registry name into the sections of engines 0 to numSearchEngines-1, named
 * as AdministeredSearchEngine names them. Each engine in turn adds itself to this federator's
 * section as SE<index>.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class AdministeredSearchFederator extends AdministeredProcess
                                         implements GridUtilsConstants,
                                                    Serializable {

   /**
    * Public port fields where 0 means not yet assigned; init resets both to 0.
    */
   public int fSearchPort;
   public int fRMIServerPort;

   protected int fNumSEs;
   protected int fSFIdx;
   protected String fSFName;
   
   public static String getSearchFederatorName(int idx) {
      return "SFName" + idx;
   }

   public AdministeredSearchFederator() throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
   }

   /**
    * Unlike the search engine class, this constructor calls init directly without this(); the
    * superclass's no-argument constructor still runs first.
    */
   public AdministeredSearchFederator(String adminRMIURL,int sfIndex,
                                      int numSearchEngines) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      init(adminRMIURL,sfIndex,numSearchEngines);
   }

   
   public void init(String adminRMIURL,int sfIndex,int numSearchEngines) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      super.init(adminRMIURL);
      fNumSEs = numSearchEngines;
      fSFIdx = sfIndex;
      fSFName = getSearchFederatorName(fSFIdx);
      fLastGoodExit = 127;
      fSearchPort = 0;
      fRMIServerPort = 0;
   }

   public String getMainClass() {
      return "com.weldero.search.grid.searchfederator.SearchFederator";
   }

   public String[] getCommandLineArguments() {
      try {
         String[] retVal = new String[] {
            "-inifile",fAdmin.getIni(fProcessGroupName,"search.ini").getIniFileName(),
            "-searchfederator",fSFName,
         }; 
         return retVal;
      }catch (RemoteException e) {
         throw new SearchRuntimeException("Unable to get Ini from admin server",
                                          e,1);
      }
   }

   /**
    * For example, index 1 gives "SearchFederator_SFName1", the section that
    * AdministeredSearchEngine writes its SE keys into.
    */
   public String getUniqueName() {
      return "SearchFederator_"+fSFName;
   }

   public Ini contributeToSearchIni(Ini ini) throws RemoteException {
      IniSection sf = ini.getSection(getUniqueName());
      sf.set("DataFlow","DFname0");
      // Each port is taken from the admin server once and reused on later calls, so rewriting
      // search.ini does not move the federator to new ports.
      if (0==fRMIServerPort) {
         fRMIServerPort = fAdmin.getNextAvailablePort();  
      }
   	sf.set("RMIServerPort",Integer.toString(fRMIServerPort));
      sf.set("AdminPort",Integer.toString(getAdminPort())); 
      if (0==fSearchPort) {
         fSearchPort = fAdmin.getNextAvailablePort();
      }
      sf.set("SearchPort",Integer.toString(fSearchPort));
      sf.set("Logfile","searchfederator_"+fSFName+".log");
      sf.set("CreationStatus",Integer.toString(0));
      sf.set("DebugLevel",Integer.toString(5));
      sf.set("RequestsPerLogFlush","1");
      sf.set("QueueSize",Integer.toString(25));
      sf.set("WorkerThreads",Integer.toString(10));
      sf.set("ResultEncoding","UTF-8");
        //update SEs
      for (int i=0;i<fNumSEs;i++) {
         IniSection se = ini.getSection("SearchEngine_"+AdministeredSearchEngine.getSearchEngineName(i));
   	   se.set("RMISearchFederatorServerName",fRMIRegistryURL+"/"+fSFName);
      }
      return ini;
   }

   
   
}
