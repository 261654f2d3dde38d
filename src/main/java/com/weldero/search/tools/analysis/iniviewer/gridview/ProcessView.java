package com.weldero.search.tools.analysis.iniviewer.gridview;

import com.weldero.search.tools.analysis.IniViewer;
import com.weldero.search.tools.analysis.iniviewer.model.ProcessModel;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.JLabel;

/**
 * A labelled box listing the ini entries of one process that differ from expected defaults,
 * colored by kind: extra, modified or missing.
 */
public class ProcessView extends HighlightBox {
    static final long serialVersionUID = 1L;

    // a wildcard for ini values: when present as the default value for a key,
    // any actual value for that key is accepted and not reported as modified
    static final String sIniValueWildCard = "*";

    ProcessModel fModel;

    public ProcessView(MouseListener m, ProcessModel model, String labelPrefix, Color background, boolean horizontal) {
        super(m, labelPrefix+model.fBoundName, background, IniViewer.sProcessBorderColor, horizontal);
        fModel = model;
    }

    /**
     * A null default ini means there is nothing to compare against, so no labels are added.
     */
    public void noteUnusualEntries(Ini defaultIni) {
        if (defaultIni != null) {
            noteUnusualEntriesInSection(defaultIni.def, fModel.fIniSection);
        }
    }

    /**
     * Adds labels in two passes: first model keys absent from the defaults (extra) or unequal to a
     * non-wildcard default (modified), then default keys absent from the model (missing). Values
     * are compared exactly and case-sensitively. A missing model section adds no labels.
     */
    public void noteUnusualEntriesInSection(IniSection defaultIniSection, IniSection modelIniSection) {
        Iterator iter;
        String modelIniValue, defaultValue, key;
        if (modelIniSection == null) return;
        // look for ini keys that are extra or different from default
        for (iter = modelIniSection.getKeyIterator(); iter.hasNext();) {
            key = (String) iter.next();

            // allow subclasses to skip some extra or modified values
            if (ignoreExtraOrModifiedValues(key)) {
                continue;
            }
            defaultValue = defaultIniSection.getStringOrNull(key);

            // may be missing in the default section,
            // in which case it is not an error, print in color
            if (defaultValue == null) {
                addLabel(key + "=" + modelIniSection.getStringOrNull(key), IniViewer.sExtraIniValuesColor);
            } else {
                if (!((defaultValue.equals(sIniValueWildCard)) || 
                        (defaultValue.equals(modelIniSection.getStringOrNull(key)))))
                {
                    addLabel(key + "=" + modelIniSection.getStringOrNull(key), IniViewer.sModifiedIniValuesColor);
                }
            }
        } // end check for extra or different keys
        for (iter = defaultIniSection.getKeyIterator(); iter.hasNext();) {
            key = (String) iter.next();

            // allow subclasses to skip some missing values
            if (ignoreMissingValues(key)) 
                continue;
            modelIniValue = modelIniSection.getStringOrNull(key);
            if (modelIniValue == null) {
                // A missing key is shown with an empty value, e.g. "DebugLevel=".
                addLabel(key+"=", IniViewer.sMissingIniValuesColor);
            }
        } // end check for missing values
    }

    /**
     * Hook for subclasses; by default every key is checked.
     */
    protected boolean ignoreExtraOrModifiedValues(String key) { return false; }
    
    protected boolean ignoreMissingValues(String key) { return false; }
    
    void addLabel(String text, Color c) {
      JLabel j = new JLabel(text);
      j.setForeground(c);
    	add(j);
    }

    /**
     * Joins machine name and port with no separator, e.g. "host" and 8000 give "host8000".
     */
    public String getHighLightComponentKey() {
        return fModel.fRegistry.fMachineName+fModel.fRegistry.fPort;
    }
}
