/*
 * Shows one update distributor cell, labelled "UD:", and flags settings that differ from built-in
 * defaults, then does the same for each search agent section the distributor lists. The static
 * block fills UpdateDistributor_Default, which becomes the Ini's def section. It also fills
 * SearchAgent_Default, which the constructor compares against every listed agent section.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.tools.analysis.iniviewer.model.UpDistModel;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.awt.event.MouseListener;
import java.util.Iterator;

public class UpDistView extends ProcessView {
    static final long serialVersionUID = 1L;
    static Ini sDefaultIni = new Ini();

    // expected default values
    static {

        IniSection d = sDefaultIni.getSection("UpdateDistributor_Default");
        sDefaultIni.def = d;
        
        
        d.set("AdminPort", sIniValueWildCard);
        d.set("CreationStatus", Integer.toString(1));
        d.set("DebugLevel", Integer.toString(3));
        d.set("DataFlow", sIniValueWildCard);
        d.set("Logfile", sIniValueWildCard);
        d.set("IPoolId", sIniValueWildCard);
        d.set("IPoolReadArea", sIniValueWildCard);
        d.set("RequestsPerLogFlush", Integer.toString(1));
        d.set("RMIServerPort", sIniValueWildCard);
        
        // Chosen once, when the class is initialised. Version 95 expects a 600000 ms timeout plus
        // NumberOfIETimeoutsAllowed=4. Other versions expect 3600000 ms and have no
        // NumberOfIETimeoutsAllowed default, so that key shows as extra there.
        if (IniViewer.sWorkingVersion == 95) {
        	d.set("IEUpdateTimeoutMilliSecs", "600000");
        	d.set("NumberOfIETimeoutsAllowed", "4");
        } else {
        	d.set("IEUpdateTimeoutMilliSecs", "3600000");
        }

        // expected default Search Agent values
        IniSection s = sDefaultIni.getSection("SearchAgent_Default");
        s.set("readIpool", sIniValueWildCard);
        s.set("readArea", sIniValueWildCard);
        s.set("queryFile", sIniValueWildCard);
        s.set("operation", "OTProspector");
    }

    public UpDistView(MouseListener clickListener, UpDistModel model) {
        super(clickListener, model, "UD:", IniViewer.sLightCellColor, false);
        noteUnusualEntries(sDefaultIni);
        // process (embedded) search agent sections that are different from default
        IniSection defaultSearchAgentSection = sDefaultIni.getSection("SearchAgent_Default");
        Iterator iter = model.fIniSection.getKeyIterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            // Each SA<n> value names an agent section: SA0=Main is compared as SearchAgent_Main.
            // Its labels follow the distributor's own labels in this cell.
            if (key.startsWith("SA") && GeneralUtils.isInteger(key.substring(2))) {
                noteUnusualEntriesInSection(defaultSearchAgentSection, 
                        model.fIni.getSection("SearchAgent_" + model.fIniSection.getStringOrNull(key)));
            }
        }
    }
    
    protected boolean ignoreExtraOrModifiedValues(String key) {
        // P1= P2= etc
        // SA0 SA1 etc
        boolean retVal = false;
        // Keys such as P1 or SA3 are not reported as extra or modified. PartitionName still is
        // checked, because the rest of it after P is not an integer.
        if (key.startsWith("P") && GeneralUtils.isInteger(key.substring(1)))
            retVal = true;
        else if (key.startsWith("SA") && GeneralUtils.isInteger(key.substring(2)))
            retVal = true;
        return retVal;
    }
}
