/*
 * Configures the update distributor process and summarizes its log when it exits.
 * contributeToSearchIni writes the shared DataFlow_DFname0 section and the distributor's own
 * UpdateDistributor_UpDist section, with one P<i> key per index engine. It also sets each index
 * engine's distributor URL and, optionally, a search agent section. The JVM heap is computed from
 * ContentTruncSizeInMBytes in that same search.ini. On exit, processExitCallBack reads the log
 * file named in the distributor's section, counts the P<i> keys to get the engine count, runs the
 * log analyzer that matches fUseNewCode, and may then stop the admin server.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;

public class AdministeredUpdateDistributor extends AdministeredProcess
                                           implements GridUtilsConstants,
                                                      GridConstants,
                                                      Serializable {

   /**
    * When true, the exit callback stops the admin server after analyzing the log, passing
    * fUseSystemExitToStopAdminServer to its stop call.
    */
   public boolean fStopAllAdminServerProcessesWhenExiting = true;
   public boolean fUseSystemExitToStopAdminServer = false;
   /**
    * When true, contributeToSearchIni adds search agent SA0, which reads from the same ipool as
    * the distributor.
    */
   public boolean fWithSearchAgent = true;

   protected int fRMIServerPort;
   protected int fNumIEs;

   /**
    * Set only once the log analysis in processExitCallBack has completed without a
    * RemoteException; from then on later callbacks do nothing.
    */
   private boolean fAlreadyExited = false;

   public AdministeredUpdateDistributor() throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
   }

   public AdministeredUpdateDistributor(String adminRMIURL,int numIEs) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      this();
      init(adminRMIURL,numIEs);
   }
   
   public void init(String adminRMIURL,int numIEs) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      super.init(adminRMIURL);
      fNumIEs = numIEs;
      fLastGoodExit = 127;
      fRMIServerPort = 0;
   }

   /**
    * With ContentTruncSizeInMBytes at 10 (the value contributeToSearchIni writes and the default
    * passed here) the heap is round(60 + 6.5*10) = 125 MB; a value of 4 gives 86.
    */
   protected int getCommandLineMemorySize(Ini inifile) {
      IniSection df = inifile.getSection("DataFlow_DFname0");
      int contentsize = df.getNonZeroPositiveInteger("ContentTruncSizeInMBytes",10);
      int retVal = Math.round(60+6.5f*contentsize);
      return retVal;
   }
   

   public String getMainClass() {
      if (fUseNewCode) {
         return "com.weldero.search.grid.updatedistributor2.UpdateDistributor";
      }else {
         return "com.weldero.search.grid.updatedistributor.UpdateDistributor";
      }
   }

   public void processExitCallBack(int exitCode) {
      if (!fAlreadyExited) {
         Log.log.write("Performing processExitCallBack...analyzing log. ",0);
         // A RemoteException while fetching the ini or working directory is logged and leaves
         // fAlreadyExited false, so a later callback tries again.
         try {
            Ini ini = fAdmin.getIni(fProcessGroupName,"search.ini");
            IniSection sect = ini.getSection(getUniqueName());
            String filename = fAdmin.getWorkingDirectory(fProcessGroupName)
                              +"/" + sect.getNonNullString("Logfile");
            Log.log.write("logfile: " + filename,0);
            if (fUseNewCode) {
               analyzeNewLog(filename,getNumIEs(sect));
            }else {
               analyzeOldLog(filename);
            }
            // Set before the admin server is stopped, so a callback that comes in during
            // fAdmin.stop does nothing.
            fAlreadyExited = true; 
            if (fStopAllAdminServerProcessesWhenExiting) {
               fAdmin.stop(fUseSystemExitToStopAdminServer);
            }
         }catch (RemoteException e) {
            Log.log.write("Failure during callback",e,0);
         }
      }
   }

   /**
    * Counts keys made of "P" followed by text Integer.parseInt accepts: P0 and P1 count, while
    * PartitionName or a bare P throw NumberFormatException and are skipped. These are the P<i>
    * keys contributeToSearchIni writes, one per index engine.
    */
   public static int getNumIEs(IniSection upSect) {
      Iterator iter = upSect.getKeyIterator();
      int retVal = 0;
      while (iter.hasNext()) {
         String key = (String) iter.next();
         if (key.startsWith("P")) {
            try {
            	Integer.parseInt(key.substring(1));
               retVal++;
            }catch (NumberFormatException e) {
               //not a partition key
            }
         }
      }
      return retVal;
   }

   /**
    * Each log line is read as starting with a millisecond timestamp that ends at the first ':'.
    * first is the timestamp of the first "Transaction started" line and last that of the last
    * "Main Thread - op" line; the rate is count divided by their gap in seconds. A transaction's
    * operations are added to count only when the next start line arrives. Any exception from
    * opening, reading or parsing is logged, and no rate is written.
    */
   public static void analyzeOldLog(String filename) {
      try (BufferedReader fileIn = new BufferedReader(new FileReader(filename))) {
         String line;
         long first = -1;
         long last = -1;
         int count = 0;
         int countInTransaction = 0; 
         while (null!=(line = fileIn.readLine())) {
            // The marker must match exactly, from index 14 to the end of the line.
            if (line.length()>15
                  && line.substring(14).equals("IPoolReadingThread:5:Transaction started:")) {
               count += countInTransaction;
               countInTransaction = 0;
               if (first==-1) {
                  String firststr = line.substring(0,line.indexOf(':'));
                  first = Long.parseLong(firststr);
               }
            }
            //count lines logging a "Main Thread - op" operation
            if (line.length()>39) {
               // Characters 21 to 36 are compared, which are the 16 characters of "Main Thread -
               // op".
               String sub = line.substring(21,37); //trim .*op
               if (sub.equals("Main Thread - op")) {
                  String end = line.substring(0,line.indexOf(':'));
                  last = Long.parseLong(end);
                  countInTransaction++;
               }
            }
         }//while over lines
         if (last==first) {
            // When first and last are equal the gap becomes 1 ms, so the rate is count/0.001.
            last=first+1;//prevent divide by zero
         }
         // For example, first 1000 and last 6000 give 5.0 seconds, and 50 operations then report
         // 10.0 per second.
         double timeDiff = (last-first)/1000.0;
         Log.log.write("Update Rate: " + (count/timeDiff) + " messages per second. "
                             +" From " + count + " messages in "
                             + timeDiff + " seconds.",0);
      }catch (Exception e) {
         Log.log.write("Unable to summarize log",e,0);
      }
   }

    /**
     * Works like analyzeOldLog, except that last is the last "End transaction complete" line.
     * Updates are counted per transaction and added to count only at that transaction's end line.
     * A start line discards any updates counted since the previous end.
     */
    public static void analyzeNewLog(String filename,int numIEs) {
      try (BufferedReader fileIn = new BufferedReader(new FileReader(filename))) {
         String line;
         long first = -1;
         long last = -1;
         int count = 0;
         int countInTransaction = 0; 
         while (null!=(line = fileIn.readLine())) {
            if (line.length()>39
                  && line.substring(14).equals("IPoolReadingThread:5:Transaction started:")) {
               countInTransaction = 0;
               if (first==-1) {
                  String firststr = line.substring(0,line.indexOf(':'));
                  first = Long.parseLong(firststr);
               }
            }
            if (line.length()>39) {
               //end of transaction: update last and add its updates to count
               if (line.substring(14).equals("IPoolReadingThread:5:End transaction complete:")) {
                  String end = line.substring(0,line.indexOf(':'));
                  last = Long.parseLong(end);
                  count += countInTransaction;
               } 
               //within a transaction update countInTransaction
               int start = line.indexOf(':',30);//first ':' from position 30
               if (start>0){
                  String sub = line.substring(start);
                  if (sub.startsWith(":4:update complete")) {
                     countInTransaction++;
                  }
               }
            }
         }//while over lines
         if (last==first) {
            last=first+1;//prevent divide by zero
         }
         double timeDiff = (last-first)/1000.0;
         Log.log.write("Update Rate: " + (count/timeDiff) + " messages per second. "
                             +" From " + count + " messages in "
                             + timeDiff + " seconds.",0);
      }catch (Exception e) {
         Log.log.write("Unable to summarize log",e,0);
      }
   }

      
   /**
    * Only a heap limit is passed, derived from search.ini by getCommandLineMemorySize.
    */
   public String[] getJVMArguments() {
      try {
         return new String[] {"-Xmx"+getCommandLineMemorySize(
            fAdmin.getIni(fProcessGroupName,"search.ini")) + "M"
   		}; 
      }catch (RemoteException e) {
          throw new SearchRuntimeException("Unable to get Ini from admin server",
                                   e,1);
      }
   }
    
   /**
    * "UpDist" is the suffix of getUniqueName, so it names the section that contributeToSearchIni
    * writes.
    */
   public String[] getCommandLineArguments() {
      try {
         String[] retVal = new String[] {
               "-inifile",fAdmin.getIni(fProcessGroupName,"search.ini").getIniFileName(),
               "-updatedistributor","UpDist",
         }; 
      return retVal;
      }catch (RemoteException e) {
         throw new SearchRuntimeException("Unable to get Ini from admin server",
                                   e,1);
      }
   }

   public String getUniqueName() {
      return "UpdateDistributor_"+"UpDist";
   }


   /**
    * A RemoteException from the admin server is rethrown as a SearchRuntimeException, because this
    * override declares no checked exception.
    */
   public Ini contributeToSearchIni(Ini ini) {
      try {
      //update DF
      IniSection df = ini.getSection("DataFlow_DFname0");

      df.set("DefaultMetadataFieldNamesCSL","OTSummary,Title");
      df.set("QueryTimeOutInMS",Integer.toString(120000));
      // Both updates are polled and merges are attempted every 10000 ms.
      df.set("UpdatePollIntervalInMS",Integer.toString(5000*2));
   	df.set("AttemptMergeIntervalInMS",Integer.toString(1000*10));
   	df.set("FileCleanupIntervalInMS",Integer.toString(1000*60*10));//10mins
   	// This value also drives getCommandLineMemorySize, which gives a 125 MB heap.
   	df.set("ContentTruncSizeInMBytes",Integer.toString(10));
      df.set("FieldDefinitionFile","LLFieldDefinitions.txt");
      df.set("WantFileCleanup","all");
   	df.set("WantMerges",Boolean.toString(true));
      df.set("DesiredMaximumNumberOfSubIndexes",Integer.toString(5));
      df.set("CompactEveryNDays",Integer.toString(30));
   	df.set("NeighbouringIndexRatio",Integer.toString(3));
   	df.set("MinDocSizeInTokens",Integer.toString(16384));//16k tokens
   	df.set("MaxRatioOfUniqueTokensPerObjectHeuristic1",Float.toString(.1f));
   	df.set("MaxRatioOfUniqueTokensPerObjectHeuristic2",Float.toString(.5f));
   	df.set("MaxAverageTokenLengthHeuristic1",Float.toString(10.0f));
   	df.set("MaxAverageTokenLengthHeuristic2",Float.toString(15.0f));
   	df.set("ExpressionWeight",Integer.toString(1));
      df.set("ObjectRankRanker","");
      df.set("ExtraWeightFieldRankers","");
      df.set("DateFieldRankers","");
      df.set("TypeFieldRankers","");

      //update UpDist
      IniSection up = ini.getSection(getUniqueName());
      up.set("DataFlow","DFname0");

          //RMIServer port
      if (0==fRMIServerPort) {
         // Taken once and then reused, so repeated calls keep the same RMI server port.
         fRMIServerPort = fAdmin.getNextAvailablePort();  
      }

   	up.set("RMIServerPort",Integer.toString(fRMIServerPort));
      up.set("AdminPort",Integer.toString(getAdminPort()));
      String dir = fAdmin.getWorkingDirectory(fProcessGroupName);
      if (fUseNewCode) {
         // For example, 3 index engines allow 6 batches.
         int maxUpdates = fNumIEs*2;//how many batches in structure at a time
         up.set("MaxConcurrentUpdateBatches",Integer.toString(maxUpdates));
      }

      // The search agent below is given the same ipool URL; it reads area 1000_2, while the
      // distributor reads 1000_1.
      String ipooldir = "file://" + dir+"/"+"ipool";
      up.set("IPoolId",ipooldir); 
      up.set("IPoolReadArea","1000_1");
      up.set("NumberOfIETimeoutsAllowed",Integer.toString(3));
      // 3600*1000 ms allows one hour per index engine update, with up to three timeouts allowed.
      up.set("IEUpdateTimeoutMilliSecs",Integer.toString(3600*1000));
      up.set("Logfile","updatedistributor.log");
      up.set("CreationStatus",Integer.toString(0));
      up.set("DebugLevel","10");
      up.set("RequestsPerLogFlush","1");
        //Add IEs
      for (int i=0;i<fNumIEs;i++) {
         String pName = AdministeredIndexEngine.getPartitionName(i);
         String ieName = AdministeredIndexEngine.getIndexEngineName(i);
         up.set("P"+i,pName);
         IniSection ie = ini.getSection("IndexEngine_"+ieName);
   	   ie.set("RMIUpdateDistributorURL",fRMIRegistryURL+"/"+"UpDist");
      }
      if (fWithSearchAgent) {
         up.set("SA0","SAname0");

   	   IniSection sa = ini.getSection("SearchAgent_SAname0");
         sa.set("operation","OTProspector");
         // query.in is taken from the admin server's root directory, not from the group's working
         // directory.
         String str=fAdmin.getRootDirectory() +"/query.in";
         sa.set("queryFile",str);

         sa.set("readArea","1000_2");
         sa.set("readIpool", ipooldir);
   	}
      return ini;
   } catch (RemoteException e) {
      throw new SearchRuntimeException(e);
   }
   }
}
