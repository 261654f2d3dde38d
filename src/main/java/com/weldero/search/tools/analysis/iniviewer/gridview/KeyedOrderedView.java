/*
 * Swing panel that collects child components by string key and adds them to itself, in sorted key
 * order, only when pack runs. Nested instances are packed first. GridView uses one horizontal
 * instance for the partition columns and a vertical one per column.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.tools.analysis.IniViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Grid of named views, added to the panel in key order by pack().
 */
public class KeyedOrderedView extends MyPanel {

	static final long serialVersionUID = 1L;
	
	public boolean fVertical = true;

	public int fNumEntries;

	protected SortedMap fEntries;

	public KeyedOrderedView(int num, boolean vertical, Color cellColor) {
		super();
		fVertical = vertical;
		fNumEntries = num;

		// A count of 0 is accepted: GridLayout(0, 1) or (1, 0) then fits however many components
		// are added.
		if (vertical)
			this.setLayout(new GridLayout(num, 1));
		else
			this.setLayout(new GridLayout(1, num));

		this.setBackground(cellColor);
		this.setBorder(
			BorderFactory.createMatteBorder(2, 2, 2, 2, IniViewer.sLightCellColor));
		
		this.setAlignmentX(Component.LEFT_ALIGNMENT);

		fEntries = new TreeMap();
	}

	/**
	 * Backed by a TreeMap, so a second view under an existing name replaces the first, and a null
	 * name throws NullPointerException.
	 */
	public void addView(String name, Component c) {
		fEntries.put(name, c);
	}

	/**
	 * Views added after this call are not placed in the panel until pack runs again.
	 */
	public void pack() {
		Iterator i = fEntries.keySet().iterator();
		while (i.hasNext()) {
			Component c = (Component) fEntries.get(i.next());
			if (c instanceof KeyedOrderedView) {
				((KeyedOrderedView) c).pack();
			}
			add(c);
		}
	}

	public KeyedOrderedView getKeyedOrderedView(
		String name,
		int size,
		boolean vertical, Color cellColor) {
		KeyedOrderedView retVal = null;
		// An existing view is returned as is; size, vertical and cellColor apply only when the
		// view is created, with a titled border showing the name.
		if (fEntries.containsKey(name)) {
			retVal = (KeyedOrderedView) fEntries.get(name);
		} else {
			retVal = new KeyedOrderedView(size, vertical, cellColor);
			retVal.setBorder(
			BorderFactory.createCompoundBorder(
				new TitledBorder(
					new LineBorder(IniViewer.sLogicalConstructBorderColor, 1, true),
					name),
				BorderFactory.createMatteBorder(2, 2, 2, 2,IniViewer.sLightCellColor)));
			addView(name, retVal);
		}
		return retVal;
	}

	/**
	 * Returns null if no view has this name.
	 */
	public KeyedOrderedView getKeyedOrderedView(String name) {
		return (KeyedOrderedView) fEntries.get(name);
	}
}
