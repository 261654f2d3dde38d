/*
 * Builds an in-memory picture of a search grid from parsed ini files and answers lookups by RMI
 * URL. The ini-array constructor first creates one RegistryModel per distinct host:port from each
 * General section. It then walks every section and binds a process model of the matching kind to
 * that ini's registry. verify asks each bound process to check itself. lookupProcessURL and
 * urlMatchesProcess turn RMI URLs into registry and bound-name lookups.
 */
package com.weldero.search.tools.analysis.iniviewer.model;

import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class GridModel  {
    
    private Map fRegistries; // key is machine:port
    public Map fDataFlowSummaries;
    
    public GridModel() {
        fRegistries = new HashMap();
    }

    public GridModel(Ini[] inis) throws MalformedURLException {
        // Sorted maps make verify visit registries in machine:port text order.
        fRegistries = new TreeMap();
        fDataFlowSummaries = new TreeMap();
        // first pass -- get the registry objects created for
        // URL lookups during the 2nd construction phase
        for (int i = 0; i < inis.length; i++) {
            setRegistry(inis[i].getSectionOrException("General"));
        }
        // secondly, iterate over sections and build process models
        for (int i = 0; i < inis.length; i++) {
            addToModel(inis[i]);
        }
    } // end constructor
    
    /**
     * Returns the summary for a name, creating and storing an empty one on first request, so
     * repeat calls share one object.
     */
    protected DataFlowSummary getDataFlowSummary(String name) {
        DataFlowSummary retVal;
        if (fDataFlowSummaries.containsKey(name)) {
            retVal = (DataFlowSummary) fDataFlowSummaries.get(name);
        } else {
            retVal = new DataFlowSummary();
            retVal.fName = name;
            fDataFlowSummaries.put(name, retVal);
        }
        return retVal;
    }
    
    private String key(String machine, int port) {
     return machine + ":"+port;   
    }
    
    private RegistryModel setRegistry(IniSection generalSection) {
        RegistryModel retVal = new RegistryModel(generalSection);
        // look for existing registry with same machine:port key
        String key = key(retVal.fMachineName, retVal.fPort);
        if (fRegistries.containsKey(key)) {
            retVal = (RegistryModel) fRegistries.get(key);
        } else
            fRegistries.put(key, retVal);
        return retVal;
    }
    
    public RegistryModel getRegistry(String machine, int port) {
        return (RegistryModel) fRegistries.get(key(machine, port));
    }
    
    public void addToModel(Ini ini) throws MalformedURLException {
        RegistryModel registry = setRegistry(ini.getSectionOrException("General"));
        // bind a process model for each known process section type
        for (Iterator sects = ini.getSectionIterator(); sects.hasNext();) {
            IniSection inisect = (IniSection) sects.next();
            String name = inisect.getName();
            if (name.startsWith("UpdateDistributor_")) {                
                UpDistModel up = new UpDistModel(ini, inisect, this);
                // The bound name is the text after the first underscore: SearchEngine_SE1 binds as
                // SE1, and IndexEngine_A_B binds as A_B. Sections with any other prefix are
                // skipped.
                registry.bind(up, name.substring(1+name.indexOf('_')));
            } else if (name.startsWith("IndexEngine_")) {
                IEModel ie = new  IEModel(ini, inisect, this);
                registry.bind(ie, name.substring(1+name.indexOf('_')));
            } else if (name.startsWith("SearchFederator_")) {
                SearchFederatorModel sf = new  SearchFederatorModel(ini, inisect, this);
                registry.bind(sf, name.substring(1+name.indexOf('_')));
            } else if (name.startsWith("SearchEngine_")) {
                SEModel se = new  SEModel(ini, inisect, this);
                registry.bind(se, name.substring(1+name.indexOf('_')));
            }
        }
    }
    
    public void verify()  throws MalformedURLException {
        for (Iterator ri = fRegistries.keySet().iterator(); ri.hasNext(); ) {
            String key = (String) ri.next();
            RegistryModel r = (RegistryModel) fRegistries.get(key);
            for (Iterator pi = r.fProcesses.keySet().iterator(); pi.hasNext(); ) {
                String pname = (String) pi.next();
                ProcessModel p = (ProcessModel) r.fProcesses.get(pname);
                p.verify();
            }
        }
    }
    
    public ProcessModel lookupProcessURL(String RMIURL) throws MalformedURLException {
      // Prefixing "http:" lets java.net.URL parse //host:port/name. For example, //box:1099/SE1
      // gives host box, port 1099 and file /SE1.
      URL u = new URL("http:" + RMIURL);
      int p = u.getPort();
      // A URL with no explicit port yields -1 and is rejected, not matched against a default port.
      if (p == -1) {
          throw new MalformedURLException("invalid RMIURL: "+RMIURL);
      }
      String h = u.getHost();
      if (h == null) {
          throw new MalformedURLException("invalid RMIURL: "+RMIURL);
      }                
      RegistryModel r = getRegistry(u.getHost(), u.getPort());
    
      String name = u.getFile();
      // An unknown registry or an empty path returns null, which IEModel reports as a missing
      // process.
      if (name == null || name.length() == 0 || r == null) 
          return null;
    
      ProcessModel process = r.lookup( name.substring(1) );
      return process;
    }

    public static boolean urlMatchesProcess(String RMIURL, ProcessModel p) throws MalformedURLException {
        URL u = new URL("http:" + RMIURL);
        // Host matching ignores case, but the bound name must match exactly: //BOX:1099/SE1
        // matches SE1 on box:1099 but not se1.
        return ((u.getFile().length() > 0) && (p.fBoundName.equals(u.getFile().substring(1))) &&
                (p.fRegistry.fMachineName.equalsIgnoreCase(u.getHost())) &&
                (p.fRegistry.fPort == u.getPort()));
    }
}
