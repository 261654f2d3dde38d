/*
 * Base for the model of each grid process kind. It holds the section the model came from and its
 * data flow name, and once bound, its registry and bound name. The constructor checks the section
 * prefix and the data flow reference. A subclass such as IEModel fills fPortsUsed and implements
 * verify.
 */
package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.net.MalformedURLException;

public abstract class ProcessModel {

	public RegistryModel fRegistry;
    public String fBoundName;
    
    public Ini fIni;
    public IniSection fIniSection;
    public String fDataflow;
	public GridModel fGridModel;
	
    public ProcessModel(Ini ini, IniSection section, String expectedSectionPrefix, GridModel entireGrid) {
        
        fGridModel = entireGrid;
        
        fIniSection = section;
        // A wrong prefix throws Error whatever sThrowOnError says.
        if (! fIniSection.getName().startsWith(expectedSectionPrefix)) {
            throw new Error("Programming error.  Model expects " + expectedSectionPrefix +
                    " section but got " + fIniSection.getName());            
        }
        String dfName =  section.getStringOrNull("DataFlow");
        if (dfName == null)
            error("dataflow reference not found");
        IniSection dfSection = ini.getSectionOrNull("DataFlow_"+dfName);
        if (dfSection == null)
            error("dataflow section "+dfName +" not found");
        // The name is kept even when its section is missing.
        fDataflow = dfName;
    }   
    
    protected int[] fPortsUsed;
    
    abstract public boolean verify() throws MalformedURLException;
    
    protected void error(String msg) {
        String out = "Error. " + fIniSection.getName() + " " + msg;
        // Messages start with the section name, e.g. "Error. IndexEngine_A dataflow reference not
        // found".
        if (IniViewer.sThrowOnError)
            throw new SearchRuntimeException(out);
        else
            System.err.println(out);            
    }
    protected void warn(String msg) {
        System.out.println("Warning. " + fIniSection.getName() + " " + msg);
    }

}
