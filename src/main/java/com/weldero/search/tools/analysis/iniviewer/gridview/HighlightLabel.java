/*
 * Clickable label that shows its highlight state through its text colour. It uses the same toggle
 * as HighlightBox, with a key fixed by the caller.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class HighlightLabel extends JLabel implements HighlightComponent {

	static final long serialVersionUID = 1L;
	
	protected Color fDefault;

	protected Color fHighLight;

	protected MouseListener fClickListener;

	protected boolean fHighLightCurrentlyOn = true;

	protected String fHighLightComponentKey;

	public HighlightLabel(MouseListener m,String highlightkey,String text, Color defaultColor,Color highLightColor) {
		super(text);
		fHighLightComponentKey = highlightkey;
		setAlignmentX(Component.LEFT_ALIGNMENT);
		fDefault = defaultColor;
		fHighLight = highLightColor;
		// The flag starts true, so this sets the default colour and clears the flag; the null key
		// is never compared.
		highLight(null);

		fClickListener = m;
		addMouseListener(m);
	}

	public void highLight(String clickedComponent) {
		if (fHighLightCurrentlyOn) {
			setForeground(fDefault);
			fHighLightCurrentlyOn = false;
		} else {
			if (clickedComponent.equals(getHighLightComponentKey())) {
				setForeground(fHighLight);
				fHighLightCurrentlyOn = true;
			} else {
				//ignore the event
			}
		}
	}

	public String getHighLightComponentKey() {
		return fHighLightComponentKey;
	}
}
