/*
 * Process view for one index engine. It shows the index directory and, when sWorkingVersion is
 * above 95, a coloured NoAdd or ReadOnly partition mode label. It then passes the shared default
 * ini to ProcessView's checks, for the engine settings and separately for the partition section.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.grid.GridConstants;
import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.tools.analysis.iniviewer.model.IEModel;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class IndexEngineView extends ProcessView implements GridConstants {

	static final long serialVersionUID = 1L;
	
	/**
	 * Built once in the static initializer and shared by every instance. It holds an
	 * IndexEngine_Default section, also assigned to def, and a Partition_Default section.
	 */
	static Ini sDefaultIni;

	static {
		sDefaultIni = new Ini();

		IniSection d = sDefaultIni.getSection("IndexEngine_Default");
		sDefaultIni.def = d;
		d.set("AdminPort", "*");
		d.set("CreationStatus", Integer.toString(1));
		d.set("DebugLevel", Integer.toString(3));
		d.set("DataFlow", "*");
		d.set("IndexDirectory", "*");
		d.set("Logfile", "*");
		// 16 * 1024 * 1024 = 16777216.
		d.set("MetaLogSizeDumpPointInBytes", Integer.toString(16 * 1024 * 1024));
		d.set("PartitionName", "*");
		d.set("RequestsPerLogFlush", Integer.toString(1));
		d.set("RMIServerPort", "*");
		d.set("RMIUpdateDistributorURL", "*");

		IniSection p = sDefaultIni.getSection("Partition_Default");
		p.set("MaxMetadataSizeInMBytes","1000");
		p.set("MaxContentSizeInMBytes","50000");
		p.set("AccumulatorSizeInMBytes","30");
		p.set("PartitionMode","*");
		p.set("IE0","*");
	} // end of default ini stuff.

	public IndexEngineView(MouseListener clickListener, IEModel model) {
		super(clickListener, model, "IE:",IniViewer.sLightCellColor, false);
		add(new JLabel(model.fIndexDirectory));

		if(IniViewer.sWorkingVersion > 95)
		{		
			// The constant is the receiver, so a null fPartitionMode matches neither case and adds
			// no label; any other mode adds none either.
			if("NoAdd".equalsIgnoreCase(model.fPartitionMode))
			{
				JLabel m = new JLabel(model.fPartitionMode);
				m.setForeground(IniViewer.sPartitionModeNoAddColor);
				add(m);
			}
			else if("ReadOnly".equalsIgnoreCase(model.fPartitionMode))
			{
				JLabel m = new JLabel(model.fPartitionMode);
				m.setForeground(IniViewer.sPartitionModeReadOnlyColor);
				add(m);
			}
		}

		noteUnusualEntries(sDefaultIni);
		// fModel is cast to IEModel to reach fPartitionSection, which is checked against the
		// Partition_Default section.
		noteUnusualEntriesInSection(sDefaultIni.getSection("Partition_Default"),((IEModel) fModel).fPartitionSection);

	}
} // end of IEView
