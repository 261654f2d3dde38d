/*
 * Models one index engine. The constructor reads its two ports, index directory, update
 * distributor URL and partition. verify checks that the engine and its update distributor list
 * each other. Every problem goes through error, which throws or prints depending on
 * IniViewer.sThrowOnError. When it prints, construction carries on with fallback values.
 */
package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.net.MalformedURLException;
import java.util.Iterator;

public class IEModel extends ProcessModel {

    // reference to the update distributor that this IE talks to 
    protected String fUP;
    
    // keyword reference to the partition section and its contents 
    public String fPartitionName;
    public String fPartitionMode;
    public String fIndexDirectory;
    public IniSection fPartitionSection;

    public IEModel(Ini ini, IniSection indexEngineSection, GridModel m) {
        super(ini, indexEngineSection, "IndexEngine_", m);
        // Both ports are filled before GridModel binds this model, so RegistryModel.recordPorts
        // can flag invalid or clashing ports.
        fPortsUsed = new int[2];
        fPortsUsed[0] = indexEngineSection.getIntegerValue("RMIServerPort");
        fPortsUsed[1] = indexEngineSection.getIntegerValue("AdminPort");
        fIndexDirectory =  indexEngineSection.getStringOrNull("IndexDirectory");
        if (fIndexDirectory == null)
            error("indexdirectory not found in index engine section");
        fUP = fIniSection.getStringOrNull("RMIUpdateDistributorURL");
        fPartitionName = indexEngineSection.getStringOrNull("PartitionName");
        if (fPartitionName == null) 
            error("partition name not found in index engine section");
        else {
          fPartitionSection = ini.getSectionOrNull("Partition_"+fPartitionName);
	        if (fPartitionSection == null) {
	            error("partition section "+ fPartitionName+ " not found");
	            // Without a partition section the engine counts as read-write, so verify still
	            // checks its update distributor.
	            fPartitionMode = "ReadWrite";
	        } else {
	            fPartitionMode = fPartitionSection.getStringOrNull("PartitionMode");
	            // Only versions above 95 require PartitionMode. At 95 or below a missing mode
	            // stays null, and verify then still checks the distributor.
	            if (IniViewer.sWorkingVersion > 95) {
		            if (fPartitionMode == null) {
		                error("partition mode not found in partition section");
		                fPartitionMode = "ReadWrite";
		            }
	            }
	        }
        }
    }

    public boolean checkUpdateDistributor() throws MalformedURLException {
        if (fUP == null) {
            error("missing reference to an update distributor");
            return false;
        }
        UpDistModel up = (UpDistModel) fGridModel.lookupProcessURL(fUP);
        if (up == null) {
            error("refers to missing update distributor "+ fUP);
            return false;
        }
        // Succeeds on the first of the distributor's IE references that matches this engine's
        // host, port and bound name.
        for (Iterator ieRefIter = up.fIERefs.iterator(); ieRefIter.hasNext();) {
            String ieRef = (String) ieRefIter.next();
            if (GridModel.urlMatchesProcess(ieRef, this))
                return true;
        }
        // cross reference between UP & IE should match 
        error("cross wired with Update Distributor " + up.fBoundName);
        return false;
    }
    
    public boolean verify() throws MalformedURLException {
        boolean retVal = true;
        // A read-only partition at versions above 95 skips the distributor check, passes, and
        // clears this engine's port list.
        if (IniViewer.sWorkingVersion > 95 && "ReadOnly".equalsIgnoreCase(fPartitionMode)) {
	        fPortsUsed = null;
        } else {
            retVal = checkUpdateDistributor();
        }
        return retVal;
    }

}
