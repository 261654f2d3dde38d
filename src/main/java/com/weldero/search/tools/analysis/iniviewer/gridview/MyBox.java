/*
 * Panel with an optional name label stacked above an inner panel. Every child added through add
 * goes into the inner panel, laid out horizontally or vertically.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class MyBox extends MyPanel {

	static final long serialVersionUID = 1L;
	
	protected String fName;

	protected MyPanel fBeneathLabel;

	public MyBox(String name, Color background, Border border, boolean horizontal) {
		super(background);
		fName = name;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.setBackground(background);

		if (border != null)
			this.setBorder(border);

		fBeneathLabel = new MyPanel(background);
		fBeneathLabel.setLayout(
			new BoxLayout(
				fBeneathLabel,
				horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));

		// The label appears only with a non-null border that is not a TitledBorder and a non-null
		// name, so a titled box doesn't show its name twice.
		if (border == null || border instanceof TitledBorder || fName == null)
			;
		else
			super.add(new JLabel(name));

		// super.add is needed here, because this.add would put fBeneathLabel into itself.
		super.add(fBeneathLabel);
	}

	public Component add(Component c) {
		return fBeneathLabel.add(c);
	}

	public void add(JLabel l) {
		fBeneathLabel.add(l);
	}
}
