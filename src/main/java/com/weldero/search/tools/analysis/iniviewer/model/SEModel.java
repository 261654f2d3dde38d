package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.net.MalformedURLException;
import java.util.Iterator;

/**
 * Model for a Search Engine process entry in an ini file.
 */
public class SEModel extends ProcessModel {

   public String       fSF;
   public String       fPartitionName;
   public String       fPartitionMode;
   public String       fIndexDirectory;
   public IniSection   fPartitionSection;


   /**
    * Reads the RMI and admin ports, the index directory, the federator name and the partition
    * settings. Each missing value is reported through error(), and construction continues with the
    * remaining fields.
    */
   public SEModel(Ini ini, IniSection sesection, GridModel m) {
      super(ini, sesection, "SearchEngine_", m);
      fPortsUsed = new int[2];
      fPortsUsed[0] = sesection.getIntegerValue("RMIServerPort");
      fPortsUsed[1] = sesection.getIntegerValue("AdminPort");

      fIndexDirectory = sesection.getStringOrNull("IndexDirectory");
      if ( fIndexDirectory == null ) {
         error("indexdirectory not found in search engine section");
      }

      // verify() looks this name up as a process URL in the grid model.
      fSF = fIniSection.getStringOrNull("RMISearchFederatorServerName");

      fPartitionName = sesection.getStringOrNull("PartitionName");
      if ( fPartitionName == null ) {
         error("partition name not found in search engine section");
      } else {
         // find matching partition section
         fPartitionSection = ini.getSectionOrNull("Partition_" + sesection.getStringOrNull("PartitionName"));
         if ( fPartitionSection == null ) {
            error("partition section " + fPartitionName + " not found");
         } else {
            fPartitionMode = fPartitionSection.getStringOrNull("PartitionMode");
            // PartitionMode is required only above version 95. When it is missing there, the
            // partition is treated as ReadWrite, so verify() still checks it for an index engine.
            if ( IniViewer.sWorkingVersion > 95 &&  fPartitionMode == null ) {
               error("partition mode not found in partition section");
               fPartitionMode = "ReadWrite";
            }
         }
      }
   }


   /**
    * Verify that under the model a search engine points to a valid search
    * federator and the search federator points back to this engine too.  Also, 
    * check that an updateable engine is associated with a valid index engine
    * in the same dataflow.
    * @return True if all the checks succeed.
    */
   public boolean verify() throws MalformedURLException {

      // find our search federator
      SearchFederatorModel sf = (SearchFederatorModel) fGridModel.lookupProcessURL(fSF);

      // is there a search federator
      if ( sf == null ) {
         error("missing reference to a search federator");
      }

      // a readOnly engine doesn't get updates so it doesn't have to be associated
      // with an index engine


      if ( fPartitionSection != null && ( IniViewer.sWorkingVersion == 95 || ! "ReadOnly".equals(fPartitionMode) ) ) {

         // does the search engine spot an index engine
         String ieURL = fPartitionSection.getStringOrNull("IE0");
         // Only the IE0 entry of the partition section is checked.
         if ( ieURL == null ) {
            error("an updateable search engine partition is not associated with an index engine " +
                  "(Partition " + fPartitionName + " is missing an IE reference");
         } else {

            // check that the index engine for our partition exists
            IEModel ie = (IEModel) fGridModel.lookupProcessURL(ieURL);
            if ( ie == null ) {
               error("an updateable search engine partition is not associated with an index engine " +
                     "(ie " + ieURL + " was not found");
            } else {

               // now check if there is an update distributor associated with our dataflow
               ie.checkUpdateDistributor();

               // check that we are in the same dataflow
               if ( ie.fDataflow == null ? fDataflow != null : ! ie.fDataflow.equals(fDataflow) ) {
                  // Dataflow names are compared case-sensitively here, unlike the checks in the
                  // federator and distributor models.
                  error("in dataflow " + fDataflow + " crosswired with IE " +
                        ie.fBoundName + " in dataflow " + ie.fDataflow);
               }
            }
         }
      }

      // check that the search federator points back to us
      if ( sf == null ) {
         return false;
      }
      java.util.Iterator seRefIter = sf.fSERefs.iterator();
      // Returns true on the first back-reference that matches this process, and the remaining
      // references are not examined.
      while ( seRefIter.hasNext() ) {
         String seRef = (String) seRefIter.next();
         if (GridModel.urlMatchesProcess(seRef, this) ) {
            return true;
         }
      }

      // Reached only when none of the federator's SE entries names this engine. Errors reported
      // earlier do not affect the return value.
      error("Cross wired with Search Federator " + sf.fBoundName);
      return false;
   }
}
