/*
 * JPanel that aligns left and can set a background. Labels passed to add(JLabel) get a plain
 * 10-point Arial font and left alignment.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MyPanel extends JPanel {
	public static final long serialVersionUID = 1L;
	Font fLabelFont;

	public MyPanel() {
		super();
		fLabelFont = new Font("Arial", Font.PLAIN, 10);
		setAlignmentX(Component.LEFT_ALIGNMENT);
	}

	public MyPanel(Color background) {
		this();
		setBackground(background);
	}

	public void add(JLabel lbl) {
		lbl.setFont(fLabelFont);
		lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
		super.add(lbl);
	}
}
