/*
 * Builds a search federator model from its ini section: it records three ports, gathers the value
 * of each SE-numbered key as a search engine reference, and adds itself to its dataflow summary
 * when a dataflow is set. verify looks up each gathered reference in the grid model and reports
 * missing engines, engines whose federator does not resolve to this process, and engines in
 * another dataflow. verify relies on fSERefs, which the constructor fills.
 */
package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Model for a Search Federator process entry in an ini file.
 */
public class SearchFederatorModel extends ProcessModel {

   public List fSERefs;   // list of strings


   public SearchFederatorModel(Ini ini, IniSection sfsection, GridModel m) {
      super(ini, sfsection, "SearchFederator_", m);
      fPortsUsed = new int[3];
      fPortsUsed[0] = sfsection.getIntegerValue("RMIServerPort");
      fPortsUsed[1] = sfsection.getIntegerValue("AdminPort");
      fPortsUsed[2] = sfsection.getIntegerValue("SearchPort");

      fSERefs = new ArrayList();
      java.util.Iterator iter = sfsection.getKeyIterator();
      while ( iter.hasNext() ) {
         String t = (String) iter.next();
         if ( t.startsWith("SE") ) {
            // Only keys that are SE plus a suffix isInteger accepts count, such as SE0 or SE12.
            if ( GeneralUtils.isInteger((t.substring(2))) ) {
               String ref = sfsection.getStringOrNull(t);
               if ( ref == null || ref.length() == 0 ) {
                  error("null or empty search engine reference " + t);
               }
               // A null or empty reference is reported but still kept.
               fSERefs.add(ref);
            }
         }
      }
      if ( fDataflow != null )
         fGridModel.getDataFlowSummary(fDataflow).fSFs.add(this);
   }

   public boolean verify() throws MalformedURLException {

      if ( fSERefs.size() == 0 ) {
         error("no Search Engines");
      }

      // check that each se spots back the same specified dataflow as us also
      java.util.Iterator sei = fSERefs.iterator();
      while ( sei.hasNext() ) {
         String seURL = (String) sei.next();

         // check the search engine exists
         SEModel se = (SEModel) fGridModel.lookupProcessURL(seURL);
         if ( se == null ) {
            error("there is a reference to a missing an search engine " + seURL);
            // The remaining checks read the engine's fields, so they are skipped.
            continue;
         }
         if ( ! GridModel.urlMatchesProcess(se.fSF, this) ) {
            error("cross wired with se " + se.fBoundName);
         }
         // Names are compared ignoring case, and two null dataflows match.
         if ( fDataflow == null ? se.fDataflow != null : ! fDataflow.equalsIgnoreCase(se.fDataflow) ) {
            error("crossing dataflows with se " + se.fBoundName);
         }
      }

      // The result is true whatever the checks found; problems show only through error.
      return true;
   }
}
