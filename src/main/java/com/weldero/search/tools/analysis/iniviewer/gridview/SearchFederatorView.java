/*
 * Shows one search federator cell, labelled "SF:", and flags settings that differ from the
 * defaults built in the static block.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.tools.analysis.iniviewer.model.SearchFederatorModel;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.awt.event.MouseListener;

public class SearchFederatorView extends ProcessView {
    static final long serialVersionUID = 1L;
	static Ini sDefaultIni = new Ini();
    static {
      IniSection d =  sDefaultIni.getSection("SearchFederator_Default");
      sDefaultIni.def = d;
      
      d.set("AdminPort", sIniValueWildCard);
      d.set("CreationStatus", Integer.toString(1));
      d.set("DebugLevel", Integer.toString(3));
      d.set("DataFlow", sIniValueWildCard);
      d.set("Logfile", sIniValueWildCard);
      d.set("RequestsPerLogFlush", Integer.toString(1));
      d.set("RMIServerPort", sIniValueWildCard);
      d.set("ResultEncoding", "UTF-8");
      d.set("SearchPort", sIniValueWildCard);
      // The version is read once, when the class is initialised. Version 95 expects 4 worker
      // threads and a queue of 10; every other version expects 10 and 25. A later change to
      // sWorkingVersion does not rebuild these defaults.
      if (IniViewer.sWorkingVersion == 95) {
        d.set("WorkerThreads", "4");
        d.set("QueueSize", "10");
      } else {
        d.set("WorkerThreads", "10");
        d.set("QueueSize", "25");
      }
    }

    public SearchFederatorView(MouseListener clickListener, SearchFederatorModel model) {
        super(clickListener, model, "SF:", IniViewer.sLightCellColor, false);
        noteUnusualEntries(sDefaultIni);
    }
    
    protected boolean ignoreExtraOrModifiedValues(String key) {
        boolean retVal = false;
        // Keys such as SE0 or SE12 are never reported as extra or modified. They also cannot show
        // as missing, since the defaults hold no such key.
        if (key.startsWith("SE") && GeneralUtils.isInteger(key.substring(2)))
            retVal = true;
        return retVal;
    }
}
