/*
 * Shows one search engine cell, labelled "SE:" plus its bound name, with its index directory, a
 * read-only marker and coloured lines for settings that differ from fixed expected defaults. The
 * static block fills two sections of one shared Ini. The engine section becomes the Ini's def
 * section, which noteUnusualEntries compares against. Partition_Default is compared separately
 * against the model's partition section.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.tools.analysis.iniviewer.model.SEModel;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class SearchEngineView extends ProcessView {
    static final long serialVersionUID = 1L;
    static Ini sDefaultIni = new Ini();
    static {
      IniSection d =  sDefaultIni.getSection("SearchEngine_Default");
      sDefaultIni.def = d;
      
      d.set("AdminPort", sIniValueWildCard);
      d.set("CreationStatus", Integer.toString(1));
      d.set("DebugLevel", Integer.toString(3));
      d.set("DataFlow", sIniValueWildCard);
      d.set("IndexDirectory", sIniValueWildCard);
      d.set("Logfile", sIniValueWildCard);
      d.set("MaximumNumberCachedIOBuffers", Integer.toString(100));
      d.set("PartitionName", sIniValueWildCard);
      d.set("RequestsPerLogFlush", Integer.toString(1));
      d.set("RMIServerPort", sIniValueWildCard);
      d.set("RMISearchFederatorServerName", sIniValueWildCard);
      d.set("SizeInBytesIOBuffers", Integer.toString(4096));
      d.set("UseSystemIOBuffers", Boolean.toString(true));

      // expected default partition values
      IniSection p =  sDefaultIni.getSection("Partition_Default");
      p.set("MaxMetadataSizeInMBytes", "1000");
      p.set("MaxContentSizeInMBytes", "50000");
      p.set("AccumulatorSizeInMBytes", "30");
      p.set("PartitionMode", sIniValueWildCard);
      p.set("IE0", sIniValueWildCard);

    }
    public SearchEngineView(MouseListener clickListener, SEModel model) {
        super(clickListener, model, "SE:", IniViewer.sLightCellColor, false);
        add(new JLabel(model.fIndexDirectory));
        if (IniViewer.sWorkingVersion > 95) {
	        // The mode check ignores case, so "readonly" also gets the marker. Other modes add no
	        // label, and at version 95 or below no mode label is shown at all.
	        if ("ReadOnly".equalsIgnoreCase(model.fPartitionMode)) {
	          JLabel m = new JLabel(model.fPartitionMode);
	          m.setForeground(IniViewer.sPartitionModeReadOnlyColor);
	          add(m);
	        } 
        }
        // Engine-section labels come first and partition labels follow, all in this one cell. A
        // null partition section adds no labels, because noteUnusualEntriesInSection returns early
        // on it.
        noteUnusualEntries(sDefaultIni);
        // note differences in partition
        noteUnusualEntriesInSection(sDefaultIni.getSection("Partition_Default"), ((SEModel) fModel).fPartitionSection);
    }
}
