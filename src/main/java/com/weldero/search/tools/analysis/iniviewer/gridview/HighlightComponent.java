package com.weldero.search.tools.analysis.iniviewer.gridview;

/* GridView is a mapping from logical construct to boxes for each machine.

Highlighting involves coloring the border around a logical construct
if the user clicks a port or process corresponding to that construct.

HighlightComponent captures the interface between GridView and the
processes and ports.
*/
public interface HighlightComponent {

	/**Tell the HighlightComponent it should highlight itself if clickedComponent
	is the same thing as this component.
	@param clickedComponent
	*/
	public void highLight(String clickedComponent);

	/**
	 * Views of the same logical construct return equal keys, and equal keys are highlighted
	 * together.
	 */
	public String getHighLightComponentKey();

}
