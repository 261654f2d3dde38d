/*
 * Represents one RMI registry, identified by host and port from an ini General section. It holds
 * the process models bound to it and the ports they use. bind names a process and links it back to
 * this registry. It then checks the process's ports against every port already recorded, starting
 * with the registry port itself.
 */
package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.util.IntHashSet;
import com.weldero.util.IniSection;

import java.util.HashMap;
import java.util.Map;

/** Registry models are a collection of process models, with a key that is registry machine name:port
 */

public class RegistryModel {
    static final long serialVersionUID = 1L; 
    public String fMachineName;
    public int fPort;
    
    public Map fProcesses;
    
    private IntHashSet     fPortsUsedOnThisMachine;
    
    public RegistryModel(IniSection generalSection) {
        // The name check ignores case. Any other section throws regardless of sThrowOnError.
        if (! generalSection.getName().equalsIgnoreCase("General"))
            throw new SearchRuntimeException("Programming error.  RegistryModel needs General Section");
        fMachineName =  generalSection.getStringOrNull("AdminServerHostName");
        if (fMachineName == null) {
            error("no AdminServerHostName in the general section");
            // Reached only when error prints instead of throwing.
            System.err.println("defaulting to 'localhost'");
            fMachineName = "localhost";
        }
        fPort = generalSection.getIntegerValue("RMIRegistryPort");
        fProcesses = new HashMap(); // key is process name or bind label
        
        fPortsUsedOnThisMachine = new IntHashSet();
        // Seeding the set with the registry port makes any process that reuses it a conflict.
        fPortsUsedOnThisMachine.add(fPort);
    }
    
    public void bind(ProcessModel process, String name) {
        if (name == null)
            throw new SearchRuntimeException("null name encountered when binding process to registry "+fMachineName +":"+ fPort);
        process.fRegistry = this;
        process.fBoundName = name;
        // Binding a second process under an existing name replaces the first in the map.
        fProcesses.put(name, process);
        recordPorts(process);
    }
    
    public ProcessModel lookup(String name) {
        return (ProcessModel) fProcesses.get(name);
    }
    
    private int recordPorts(ProcessModel process) {
        for (int i = 0; i < process.fPortsUsed.length; i++) {
            if (process.fPortsUsed[i] <= 0)
                error("invalid port " + process.fPortsUsed[i]+ " on " +fMachineName + 
                        " for process " + process.fBoundName);
            // The set belongs to this registry, so only processes bound under the same host:port
            // key are compared. Ports repeated within one process also conflict, e.g. an
            // RMIServerPort and AdminPort that are both 2000.
            if ( fPortsUsedOnThisMachine.contains(process.fPortsUsed[i]) )
                error("Port conflict on " + fMachineName + ":" + process.fPortsUsed[i] + 
                        " for process " + process.fBoundName);
            fPortsUsedOnThisMachine.add(process.fPortsUsed[i]);             
        }        
        return -1; // return value carries no meaning
    }   
    
    private void error(String msg) {
        if (IniViewer.sThrowOnError)
            throw new SearchRuntimeException(msg);
        else
            System.err.println(msg);            
    }

}
