/*
 * Configures one search engine process for the admin server. seIndex ties the engine to the
 * partition and index-engine names with the same index, and sfIndex names the federator it reports
 * to. contributeToSearchIni writes the engine's own section of search.ini and also registers the
 * engine in that federator's section as SE<index>. AdministeredSearchFederator in turn writes its
 * registry name into every engine's section. The heap size and command line are both read from
 * search.ini, which is fetched from the admin server.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class AdministeredSearchEngine extends AdministeredProcess
                                      implements GridUtilsConstants,
                                                 Serializable {

   protected int fSEIdx;
   protected int fSFIdx;
   protected String fSFName;
   protected String fSEName;
   protected String fPName;
   protected int fRMIServerPort;
   protected String fIndexDirectory;
   
   public static String getSearchEngineName(int idx) {
      return "SEName" + idx;
   }

   /**
    * No-argument form for callers that run init later; the three-argument constructor uses it and
    * then calls init.
    */
   public AdministeredSearchEngine() throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
   }

   public AdministeredSearchEngine(String adminRMIURL,int sfIndex,int seIndex) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      this();
      init(adminRMIURL,sfIndex,seIndex);
   }

   /**
    * fRMIServerPort is reset to 0 and fIndexDirectory to null, so after a new init the next
    * contributeToSearchIni takes a fresh port and recomputes the directory.
    */
   public void init(String adminRMIURL,int sfIndex,int seIndex) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      super.init(adminRMIURL);
      fSEIdx = seIndex;
      fSFIdx = sfIndex;
      fSFName = AdministeredSearchFederator.getSearchFederatorName(fSFIdx);
      fSEName = getSearchEngineName(fSEIdx);
      fPName = AdministeredIndexEngine.getPartitionName(fSEIdx);
      fLastGoodExit = 127;
      fRMIServerPort = 0;
      fIndexDirectory = null;
   }

   public String getMainClass() {
      return "com.weldero.search.grid.searchengine.SearchEngine";
   }

   public String[] getCommandLineArguments() {
      try {
         String[] retVal = new String[] {
            "-inifile",fAdmin.getIni(fProcessGroupName,"search.ini").getIniFileName(),
            "-searchengine",fSEName,
         }; 
         return retVal;
      }catch (RemoteException e) {
         throw new SearchRuntimeException("Unable to get Ini from admin server",
                                          e,1);
      }
   }

   /**
    * The shared base parameters are copied with clone(), so replacing element 0 with the -Xmx
    * value leaves the static array unchanged; the size is looked up for partition fPName in
    * search.ini.
    */
   public String[] getJVMArguments() {
      try {
         String[] retVal = AdministeredIndexEngine.sBaseJVMParameters.clone();
         retVal[0] = "-Xmx" + AdministeredIndexEngine.getCommandLineMemorySize(
            fAdmin.getIni(fProcessGroupName,"search.ini"),
            fPName) + "M";
         return retVal;
      }catch (RemoteException e) {
         throw new SearchRuntimeException("Unable to get Ini from admin server",
                                   e,1);
      }
   }

   /**
    * For example, seIndex 2 gives "SearchEngine_SEName2", which is the section name
    * AdministeredSearchFederator builds for each engine it lists.
    */
   public String getUniqueName() {
      return "SearchEngine_" +fSEName;
   }

   /**
    * Null until contributeToSearchIni has run, because init clears it.
    */
   public String getIndexDirectory() {
      return fIndexDirectory;
   }

   public Ini contributeToSearchIni(Ini ini) throws RemoteException {
      //update SE
      IniSection se = ini.getSection(getUniqueName());
      se.set("DataFlow","DFname0");
      String wdir= fAdmin.getWorkingDirectory(fProcessGroupName);
      // The index directory is named after the index engine with the same index; seIndex 2 gives
      // the working directory plus "/" plus getIndexEngineName(2).
      fIndexDirectory = wdir+"/" 
         + AdministeredIndexEngine.getIndexEngineName(fSEIdx);
      se.set("IndexDirectory",fIndexDirectory);
      //RMIServer port, allocated once
      if (0==fRMIServerPort) {
         fRMIServerPort = fAdmin.getNextAvailablePort();
      }
   	se.set("RMIServerPort",Integer.toString(fRMIServerPort));
      se.set("AdminPort",Integer.toString(getAdminPort()));
      se.set("Logfile","searchengine_"+fSEName+".log");
      se.set("CreationStatus",Integer.toString(0));
      se.set("DebugLevel",Integer.toString(5));
      se.set("RequestsPerLogFlush","1");
      se.set("PartitionName",fPName);
      //IOBuffer stuff
      se.set("UseSystemIOBuffers",Boolean.toString(true));
      se.set("MaximumNumberCachedIOBuffers",Integer.toString(100));
      se.set("SizeInBytesIOBuffers",Integer.toString(4096));
      se.set("MetaLogSizeDumpPointInBytes",Integer.toString(1024*1024*16));//16m
        //update SF (specific to me)
      IniSection sf = ini.getSection("SearchFederator_"+fSFName);
      // With sfIndex 0 and seIndex 2 this writes key SE2 into section SearchFederator_SFName0,
      // with the registry URL plus "/SEName2" as its value.
      sf.set("SE"+fSEIdx,fRMIRegistryURL+"/"+fSEName);
      return ini;
   }

}
