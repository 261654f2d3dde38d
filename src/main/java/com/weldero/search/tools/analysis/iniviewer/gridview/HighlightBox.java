/*
 * Abstract titled box that shows its highlight state in its border. Normally it draws a thin
 * rounded line in the given colour; when lit, a 2-pixel line in IniViewer.sHighlightColor. Both
 * borders keep the title and the matte padding. Subclasses supply only the key that highLight
 * compares clicks against.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.tools.analysis.IniViewer;

import java.awt.Color;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public abstract class HighlightBox extends MyBox implements HighlightComponent {

	static final long serialVersionUID = 1L;
	
	protected MouseListener fClickListener = null;

	/**
	 * Starts true, so the constructor's highLight(null) takes the switch-off branch and sets the
	 * default border without comparing null.
	 */
	protected boolean fHighLightCurrentlyOn = true;

	protected Border fHighLightBorder;

	protected Border fDefaultBorder;

	public HighlightBox(MouseListener clickListener, String name, Color background, Color line, boolean horizontal) {
		super(name, background, null, horizontal);
		if (clickListener != null) {
			fClickListener = clickListener;
			this.addMouseListener(fClickListener);
		}


		//Now do highlighting borders
		fDefaultBorder =
			BorderFactory.createCompoundBorder(
					new TitledBorder(
					new LineBorder(line, 1, true),
					fName),
				BorderFactory.createMatteBorder(5, 5, 7, 5,background));

		fHighLightBorder =
			BorderFactory.createCompoundBorder(
          		    new TitledBorder(
        		        new LineBorder(IniViewer.sHighlightColor, 2, true),
      		           fName),
		            BorderFactory.createMatteBorder(5, 5, 7, 5,background));

		highLight(null);
	}

	/**
	 * A lit box always switches off, whatever was clicked; an unlit one lights only when the
	 * clicked key equals its own.
	 */
	public void highLight(String clickedComponent) {
		if (fHighLightCurrentlyOn) {
			setBorder(fDefaultBorder);
			fHighLightCurrentlyOn = false;
		} else {
			if (clickedComponent.equals(getHighLightComponentKey())) {
				setBorder(fHighLightBorder);
				fHighLightCurrentlyOn = true;
			} else {
				//ignore the event
			}
		}
	}

	public abstract String getHighLightComponentKey();
}
