/*
 * Builds the Swing view of a GridModel: one DataFlowView per data flow summary, each a grid of
 * process rows and partition columns, plus one MachineView per machine listing its registry ports,
 * a colour legend and scroll panes around them. Constructing a DataFlowView fills fMachineViews
 * and fHighlightComponents as side effects, through createMachineView and
 * registerHighlightableView. getComponent therefore builds the data flow views before addMachines
 * reads the machine map. One ClickListener is shared by all clickable parts; a click passes the
 * component's key to highLight, which offers it to every registered HighlightComponent.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.tools.analysis.iniviewer.model.DataFlowSummary;
import com.weldero.search.tools.analysis.iniviewer.model.GridModel;
import com.weldero.search.tools.analysis.iniviewer.model.IEModel;
import com.weldero.search.tools.analysis.iniviewer.model.ProcessModel;
import com.weldero.search.tools.analysis.iniviewer.model.RegistryModel;
import com.weldero.search.tools.analysis.iniviewer.model.SEModel;
import com.weldero.search.tools.analysis.iniviewer.model.SearchFederatorModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class GridView {

	// machine name to MachineView
	private Map fMachineViews;

	// list of DataFlowViews
	private List fDataFlowViews;

	// this database of http://host:port/processname
	// to registry.  converts a url to a machine+port
	private GridModel fModel;

	/**
	 * One listener is shared by every clickable view built here, so any click ends in this
	 * GridView's highLight.
	 */
	private MouseListener fClickListener;

	private MapOfLists fHighlightComponents;

	public GridView(GridModel model) {
		fMachineViews = new HashMap();
		fDataFlowViews = new ArrayList();
		fHighlightComponents = new MapOfLists();
		fModel = model;
		fClickListener = new ClickListener(this);
	}

	/**
	 * Offers registryKey to every component under every key, because components that are already
	 * lit must see each click to switch off. Lit ones go dark, and unlit ones light only if their
	 * key equals registryKey. So clicking the same port twice lights the matching components and
	 * then clears them.
	 */
	protected void highLight(String registryKey) {
		Iterator iter = fHighlightComponents.iterator();
		while (iter.hasNext()) {
			List components = fHighlightComponents.get(iter.next());
			Iterator citer = components.iterator();
			while (citer.hasNext()) {
				HighlightComponent h = (HighlightComponent) citer.next();
				h.highLight(registryKey);
			}
		}
	}

	/**
	 * The first process on a machine creates its MachineView; later ones only add their registry,
	 * and a repeated port is skipped. E.g. processes on hostA at ports 8080, 8080 and 9090 give
	 * one view with labels 8080 and 9090.
	 */
	protected void createMachineView(ProcessModel m) {
		if (fMachineViews.containsKey(m.fRegistry.fMachineName)) {
			MachineView mv =
				(MachineView) fMachineViews.get(m.fRegistry.fMachineName);
			mv.addRegistry(m.fRegistry);
		} else {
			fMachineViews.put(
				m.fRegistry.fMachineName,
				new MachineView(fClickListener, m.fRegistry));
		}
	}

	protected void registerHighlightableView(HighlightComponent c) {
		fHighlightComponents.put(c.getHighLightComponentKey(), c);
	}

	/**
	 * Each DataFlowView constructor fills its grid at once, creating machine views and registering
	 * highlightable components along the way.
	 */
	private void createViews() throws MalformedURLException {
		Iterator dfi = fModel.fDataFlowSummaries.keySet().iterator();
		while (dfi.hasNext()) {
			String dfName = (String) dfi.next();
			fDataFlowViews.add(
			new DataFlowView(
					fClickListener,
					(DataFlowSummary) fModel.fDataFlowSummaries.get(dfName)));
		}
	}

	/**
	 * Vertical box b holds a horizontal box h (machines scroller, 5-pixel gap, legend, gap) above
	 * the data flow scroller. A MalformedURLException from building a data flow view is rethrown
	 * unchecked as SearchRuntimeException.
	 */
	public MyBox getComponent() {
		try {
			createViews();
			MyBox h = new MyBox(null, IniViewer.sLightCellColor, null, true);

			addMachines(h);
			
			h.add(Box.createRigidArea(new Dimension(5, 0)));

			addLegend(h);
			
			h.add(Box.createRigidArea(new Dimension(5, 0)));

			MyBox b = new MyBox(null, IniViewer.sLightCellColor, null, false);
			b.add(h);
	
			addDataFlows(b);

			//Add horizontal space between components so
			//none of them touch the edge of the frame.
			b.add(Box.createRigidArea(new Dimension(5, 0)));
			b.setPreferredSize(new Dimension(800, 500));
			return b;
 		} catch (MalformedURLException e) {
			throw new SearchRuntimeException(e);
		}
	}
	
	
	/**
	 * Legend colours are the IniViewer colours used for setting values and for IndexEngineView's
	 * partition mode labels. The labels go through MyBox.add(JLabel), so they get MyPanel's small
	 * font.
	 */
	private void addLegend(Container b)
	{
		JLabel extra = new JLabel("  Extra Settings");
		extra.setForeground(IniViewer.sExtraIniValuesColor);

		JLabel mod = new JLabel("  Modified Settings");
		mod.setForeground(IniViewer.sModifiedIniValuesColor);

		JLabel missing = new JLabel("  Missing Settings");
		missing.setForeground(IniViewer.sMissingIniValuesColor);

		JLabel ro = new JLabel("  ReadOnly");
		ro.setForeground(IniViewer.sPartitionModeReadOnlyColor);

		JLabel na = new JLabel("  NoAdd");
		na.setForeground(IniViewer.sPartitionModeNoAddColor);
		
		MyBox legend = new MyBox(null,IniViewer.sLightCellColor, null, false);
		legend.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,IniViewer.sLightCellColor));

		legend.add(new JLabel("General Colours:"));
		legend.add(extra);
		legend.add(mod);
		legend.add(missing);
		
		legend.add(new JLabel("Partition Mode Colours:"));
		legend.add(ro);
		legend.add(na);
		b.add(legend);
	}
	
	/**
	 * MachineViews sit side by side with a 10-pixel gap after each, in HashMap key order rather
	 * than sorted by name, inside a scroll pane.
	 */
	private void addMachines(Container pane) {
		MyBox machines = new MyBox("Machines.  (Click on port or process to see processes bound to registry)",IniViewer.sLightCellColor,
						BorderFactory.createMatteBorder(5, 8, 7, 5,IniViewer.sLightCellColor),
						true);


		Iterator iter = fMachineViews.keySet().iterator();
		while (iter.hasNext()) {
			MachineView mv = (MachineView) fMachineViews.get(iter.next());
			machines.add(mv);

			//Add horizontal space between components so
			//none of them touch the edge of the frame.
			machines.add(Box.createRigidArea(new Dimension(10, 0)));
		}

		JScrollPane scroller = new JScrollPane(machines);
		scroller.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.add(scroller);
	}

	private void addDataFlows(Container pane) {
		MyBox dataflows = new MyBox(null,IniViewer.sLightCellColor,
		BorderFactory.createMatteBorder(5, 8, 7, 5, IniViewer.sLightCellColor),
		false );
		Iterator iter = fDataFlowViews.iterator();
		while (iter.hasNext()) {
			DataFlowView dfv = (DataFlowView) iter.next();
			dataflows.add(dfv);
		}

		// The glue takes the spare height, so the data flow views stay packed at the top.
		dataflows.add(Box.createVerticalGlue());	
				
		JScrollPane scroller = new JScrollPane(dataflows);
		scroller.setPreferredSize(new Dimension(800, 500));
		scroller.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.add(scroller);
	}

	public class ClickListener implements MouseListener {
		private GridView fMultipleComponentHighlighter;

		public ClickListener(GridView v) {
			fMultipleComponentHighlighter = v;
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Assumes the clicked component implements HighlightComponent, otherwise the cast throws
		 * ClassCastException; a null key highlights nothing.
		 */
		public void mouseClicked(MouseEvent e) {
			HighlightComponent h = (HighlightComponent) e.getComponent();
			String key = h.getHighLightComponentKey();
			if (h != null && key != null) {
				fMultipleComponentHighlighter.highLight(key);
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}

	/**
	 * Column "0" holds the update distributor and the search federators, one row each. Every other
	 * column, keyed "P:" plus a partition name, holds that partition's engines in the row of the
	 * process that lists them.
	 */
	public class DataFlowView extends MyPanel {

		static final long serialVersionUID = 1L;
		
		protected List fUpdateDistributors;

		protected JLabel fLabel;

		protected KeyedOrderedView fColumns;

		protected DataFlowSummary fDataFlow;

		MouseListener fListener;

		public DataFlowView(MouseListener m, DataFlowSummary df)
			throws MalformedURLException {
			super();

			fUpdateDistributors = new ArrayList();
			fDataFlow = df;
			fListener = m;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(
				new TitledBorder(
					BorderFactory.createLineBorder(IniViewer.sLogicalConstructBorderColor, 1),
					new StringBuffer().append("DF:").append(df.fName).toString()));
			setBackground(IniViewer.sLightCellColor);
			// Rows: one per search federator, plus one for an update distributor. Columns: one for
			// column "0", plus the larger of the distributor's engine reference count and the
			// first federator's. E.g. two federators with 3 engine refs each and a distributor
			// with 4 give numRows 3 and numCols max(5, 4) = 5.
			int numRows = 0;
			int numColsUpdate = 0;
			int numColsSearch = 0;
			int numCols=0;
			if (fDataFlow.fSFs != null && fDataFlow.fSFs.size() > 0) {
				numRows += fDataFlow.fSFs.size();
				numColsSearch =
					((SearchFederatorModel) fDataFlow.fSFs.get(0)).fSERefs.size() + 1;
			}
			if (fDataFlow.fUp != null) {
				numRows++;
				numColsUpdate = fDataFlow.fUp.fIERefs.size() + 1;
			}
			numCols = Math.max(numColsUpdate, numColsSearch);

			fColumns = new KeyedOrderedView(numCols, false, IniViewer.sLightCellColor);
			add(fColumns);


			// Key "0" sorts before every "P:" key in the TreeMap, since '0' precedes 'P', so this
			// column stays leftmost.
			fColumns.addView(
				"0",
				new KeyedOrderedView(numRows, true, IniViewer.sLightCellColor));
			fillOutGrid(numRows, numCols);
			// Nothing is on screen until pack adds the collected entries, so it must follow
			// fillOutGrid.
			fColumns.pack();
		}

		/**
		 * Index and search engines of one partition share a column, because getKeyedOrderedView
		 * reuses a column by its key. Each process also adds its port to its machine's view and is
		 * registered for highlighting.
		 */
		void fillOutGrid(int numRows, int numCols)
			throws MalformedURLException {

			int row = 0;
			KeyedOrderedView firstColumn = fColumns.getKeyedOrderedView("0");
			String updateRowKey = null;
			if (fDataFlow.fUp != null) {

				createMachineView(fDataFlow.fUp);

				UpDistView upv = new UpDistView(fListener, fDataFlow.fUp);
				registerHighlightableView(upv);
				updateRowKey = upv.fName;
				firstColumn.addView(updateRowKey, upv);

				Iterator i = fDataFlow.fUp.fIERefs.iterator();
				while (i.hasNext()) {
					IEModel ie =
						(IEModel) fModel.lookupProcessURL((String) i.next());
					if (ie == null) continue; // a missing engine, already reported by the model
					createMachineView(ie);

					KeyedOrderedView column =
						fColumns.getKeyedOrderedView(
							new StringBuffer().append("P:").append(
								ie.fPartitionName).toString(),
							numRows,
							true, IniViewer.sLightCellColor);
					IndexEngineView iev = new IndexEngineView(fListener, ie);
					registerHighlightableView(iev);
					column.addView(updateRowKey, iev);
				}
			}
			

			Iterator i = fDataFlow.fSFs.iterator();
			while (i.hasNext()) {
				SearchFederatorModel sf = (SearchFederatorModel) i.next();
				createMachineView(sf);
				SearchFederatorView sfv = new SearchFederatorView(fListener, sf);
				registerHighlightableView(sfv);
				firstColumn.addView(sfv.fName, sfv);
				row++;
				Iterator j = sf.fSERefs.iterator();
				while (j.hasNext()) {
					SEModel se = (SEModel) fModel.lookupProcessURL((String) j.next());
					if (se == null) continue; // a missing engine, already reported by the model
					createMachineView(se);
					KeyedOrderedView column =
						fColumns.getKeyedOrderedView(
							new StringBuffer().append("P:").append(
								se.fPartitionName).toString(),
							numRows,
							true, IniViewer.sLightCellColor);
					SearchEngineView sev = new SearchEngineView(fListener, se);
					registerHighlightableView(sev);
					// Column "0" and the partition columns use the same row keys, the
					// distributor's and federators' names, so their sorted orders match.
					column.addView(sfv.fName, sev);
				}
			}
	
		} // end of fillOutGrid

	} // end of DataFlowView class


	public class MachineView extends MyBox {
		static final long serialVersionUID = 1L;
		
		MouseListener fClickListener;

		RegistryModel fRM;

		Map fRegistryPorts;

		public MachineView(MouseListener m, RegistryModel rm) {
			super(rm.fMachineName,
				IniViewer.sDarkCellColor,
				BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(IniViewer.sDarkCellColor, 3),BorderFactory.createMatteBorder(5, 5, 7, 5, IniViewer.sDarkCellColor)),
				false);
			fRM = rm;
			fClickListener = m;
			fRegistryPorts = new HashMap();
			addRegistry(rm);
		} //End of machine view constructor

		public void addRegistry(RegistryModel rm) {
			// Registries must already be grouped by machine, as createMachineView does; a registry
			// for another machine throws Error.
			if (!rm.fMachineName.equals(fRM.fMachineName)) {
				throw new Error(
					new StringBuffer().append(
						"programming error.  trying to add a registry for machine ").append(
						rm.fMachineName).append(
						" to machine ").append(
						fRM.fMachineName).toString());
			}
			// fRegistryPorts serves as a set of ports with null values, so several processes
			// sharing one registry yield a single label.
			if (!fRegistryPorts.containsKey(new Integer(rm.fPort))) {
				fRegistryPorts.put(new Integer(rm.fPort), null);
				// The key is the machine name followed by the port, e.g. "hostA" and 8080 give
				// "hostA8080".
				String key = getHighLightComponentKey(rm);
				HighlightLabel p =
					new HighlightLabel(
						fClickListener,
						key,
						Integer.toString(rm.fPort),
						IniViewer.sDefaultFontColor,IniViewer.sHighlightColor);
				registerHighlightableView(p);
				add(p);
			}
		} // end of addRegistry method

		public String getHighLightComponentKey() {
			return getHighLightComponentKey(fRM);
		}

		String getHighLightComponentKey(RegistryModel r) {
			return new StringBuffer().append(r.fMachineName).append(
				r.fPort).toString();
		}
	} // end of machine view class

} // end of gridview
