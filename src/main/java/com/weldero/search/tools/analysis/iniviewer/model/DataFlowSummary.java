/*
 * Groups one named data flow with its update distributor and search federators.
 */
package com.weldero.search.tools.analysis.iniviewer.model;

import java.util.ArrayList;
import java.util.List;

public class DataFlowSummary {
    public String fName;
    public UpDistModel fUp;
	public List fSFs = new ArrayList();
}
