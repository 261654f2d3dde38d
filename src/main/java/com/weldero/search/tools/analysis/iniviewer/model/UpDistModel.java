package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Model for a Update Distributor process entry in an ini file.
 */
public class UpDistModel extends ProcessModel {

   public List fIERefs;
   public List fPartitionSections;
   public Ini fIni;

   /**
    * Reads the ports, records this process as the update distributor of its dataflow, then
    * collects the P<n> partition and SA<n> search agent keys.
    */
   public UpDistModel(Ini ini, IniSection updistsection, GridModel m) {
      super(ini, updistsection, "UpdateDistributor_", m);
      fIni = ini;
      fIERefs = new ArrayList();
      fPartitionSections = new ArrayList();
      fPortsUsed = new int[2];
      fPortsUsed[0] = updistsection.getIntegerValue("RMIServerPort");
      fPortsUsed[1] = updistsection.getIntegerValue("AdminPort");
      if ( fDataflow != null )
         fGridModel.getDataFlowSummary(fDataflow).fUp = this;

      // check on the partitions and search agents (they are either P0-Pn or SA0-SAn)
      java.util.Iterator iter = updistsection.getKeyIterator();
      while ( iter.hasNext() ) {
         String t = (String) iter.next();

         // Only P followed by an integer, such as P0 or P3, names a partition. Other keys starting
         // with P are skipped.
         if ( t.startsWith("P") ) {
            if ( GeneralUtils.isInteger(t.substring(1)) ) {
               String partitionName = updistsection.getStringOrNull(t);
               IniSection pSect = ini.getSectionOrNull("Partition_" + partitionName);
               if ( pSect == null ) {
                  error("missing partition section " + partitionName);
               } else {
                  addPartitionSection(pSect);
               }
            }
         } else if ( t.startsWith("SA") ) {
            // Only SA followed by an integer names a search agent.
            if ( GeneralUtils.isInteger(t.substring(2)) ) {
               String searchAgentName = updistsection.getStringOrNull(t);
               IniSection sASect = ini.getSectionOrNull("SearchAgent_" + searchAgentName);
               if ( sASect == null ) {
                  error("missing search agent section " + searchAgentName);
               }
               addSearchAgentSection(sASect);
            }
         }
      }
   }


   /**
    * Collects the partition's IE0 reference for verify(). PartitionMode is required only above
    * version 95, and its value is not kept here.
    */
   private void addPartitionSection(IniSection partitionSection) {

      String partitionMode = partitionSection.getStringOrNull("PartitionMode");
      if ( IniViewer.sWorkingVersion > 95 &&  partitionMode == null ) {
         error("unable to find partition mode for partition " + partitionSection.getName());
      }

      fIERefs.add(partitionSection.getNonNullString("IE0"));
   }


   /**
    * Search agent sections are accepted but not modelled.
    */
   private void addSearchAgentSection(IniSection searchAgentSection) {
      // nothing to do yet
   }


   /**
    * Verify that under the model an update distributor points to valid
    * index engines and the index engines points back to this distributor too.
    * @return True if all the checks succeed.
    */
   public boolean verify() throws MalformedURLException {

      if ( fIERefs.size() == 0 ) {
         error("no Index Engines");
      }

      // check that each ie spots back the same specified dataflow as us also
      java.util.Iterator iei = fIERefs.iterator();
      while ( iei.hasNext() ) {
         String ieURL = (String) iei.next();

         // check the index engine exists
         IEModel iep = (IEModel) fGridModel.lookupProcessURL(ieURL);
         if ( iep == null ) {
            error("there is a reference to a missing an index engine " + ieURL);
            continue;
         }

         // Above version 95, an index engine in a ReadOnly partition must not receive updates from
         // a distributor.
         if ( IniViewer.sWorkingVersion > 95 &&  "ReadOnly".equalsIgnoreCase(iep.fPartitionMode)) {
            error("configured to send updates to index engine " + iep.fBoundName + " in a read only partition");
         }

         // The index engine's update distributor reference must name this process.
         if ( ! GridModel.urlMatchesProcess(iep.fUP, this) ) {
            error("cross wired with ie " + iep.fBoundName);
         }

         if ( fDataflow == null ? iep.fDataflow != null : ! fDataflow.equalsIgnoreCase(iep.fDataflow) ) {
            error("crossing dataflows with ie " + iep.fBoundName);
         }
      }

      // Always returns true. Problems are reported only through error().
      return true;
   }
}
