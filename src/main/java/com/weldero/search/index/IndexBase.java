/*
 * Loads index settings from an Ini file and keeps a counter that holds off a time-based cleanup
 * check. The constructor and any later reload both run reloadIni. reloadIni picks the General
 * section, this index's section and the DataFlow_ section that the index's DataFlow key names.
 * From those it derives the content truncation and accumulator sizes and sets the query timeout.
 * It also sets up the resource cache and the thesaurus mappings, then runs
 * afterMetadataCreatedSetup to apply the default metadata fields. The synchronized counter methods
 * share fNoTimeout and fLastDumpFinishTime with shouldTimeout.
 */
package com.weldero.search.index;

import com.weldero.search.index.content.subindex.ResourceCache;
import com.weldero.search.modifiers.Thesaurus;
import com.weldero.search.otsql.Query;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;

public abstract class IndexBase implements IndexConstants {
    protected Ini fIni;
    protected IniSection fGeneralSection, fSection, fDFSection;
    protected int fTruncSizeInBytes, fAccumulatorSize;
    
    public IniSection getIniSection() {
        return fSection;
    }
    
	/**
	 * reloadIni runs first, so an overridden afterMetadataCreatedSetup or setDefaultMetadataFields
	 * runs before any subclass constructor has initialised its fields.
	 */
	protected IndexBase(Ini ini, IniSection iniSection) {
		reloadIni(ini, iniSection);
		fNoTimeout = 0;
		fLastDumpFinishTime = GeneralUtils.getTime();
	}

	protected void reloadIni(Ini ini, IniSection iniSection) {
		fIni = ini;
        fSection = iniSection;
        fGeneralSection = fIni.getSectionOrException(sGeneral_Section);
        fDFSection = fIni.getSectionOrException(
            sDataFlow_SectionPrefix + fSection.getNonNullString(sDataFlow_Key));
            
        // The setting is given in megabytes and the shift converts it to bytes; the default of 10
        // gives 10 << 20 = 10485760.
        fTruncSizeInBytes = fDFSection.getNonZeroPositiveInteger(sContentTruncSizeInMBytes_Key, 
            sContentTruncSizeInMBytes_Default) << 20;
        // accumulator is 2.5 times the content truncation size
        fAccumulatorSize = (int)(fTruncSizeInBytes * 2.5); 

        // The timeout goes through a static call on Query rather than onto this object.
        Query.setOverAllQueryTimeout(fDFSection.getNonZeroPositiveInteger(
            sQueryTimeOutInMS_Key, sQueryTimeOutInMS_Default));

        // initialize singleton resource cache manager.
        ResourceCache.initGlobalResourceCache(fSection);
        
        // The mappings are reset before they are registered again, so a reload starts from this
        // section's relative path.
        Thesaurus.resetThesaurusNameMappings(fSection.getRelativePath());
        // sThesaurusList holds name/file pairs, so the loop steps by two and reads each name at i
        // and its file at i + 1.
        for(int i = 0; i < sThesaurusList.length; i += 2) {
            Thesaurus.addThesaurusNameToFilenameMapping(sThesaurusList[i], sThesaurusList[i + 1]);
        }

        // This runs last because it reads fDFSection, which is set above.
        afterMetadataCreatedSetup();
        
	}

	protected void afterMetadataCreatedSetup() {
        setDefaultMetadataFieldsCSL(fDFSection.getString(sDefaultMetadataFieldNamesCSL_Key, 
            sDefaultMetadataFieldNamesCSL_Default));
	}
    
    /**
     * Set the default metadata fields.
     * @param commaSeparatedList the names of metadata fields as a comma separated list
     */
    public void setDefaultMetadataFieldsCSL(String commaSeparatedList) {
        setDefaultMetadataFields(commaSeparatedList == null ? new String[0] :
            GeneralUtils.split(commaSeparatedList, ","));
    }

    /**
     * Set the default metadata fields.
     * @param fieldNames The names of metadata fields.
     */
    abstract public void setDefaultMetadataFields(String fieldNames[]);
    
    /**
     * Counts startNoTimeout calls that have no matching endNoTimeout yet; while it is above zero,
     * shouldTimeout returns false.
     */
    private int fNoTimeout;
    private long fLastDumpFinishTime;
    
    /**
     * If the last end was at 1000 and the interval is 600000, this returns true only once getTime
     * passes 601000.
     */
    public synchronized boolean shouldTimeout(int fileCleanupIntervalInMS) {
        if (fNoTimeout > 0) return false;
        return GeneralUtils.getTime() > fLastDumpFinishTime + fileCleanupIntervalInMS;
    }
    
    protected synchronized void startNoTimeout() {
        ++fNoTimeout;
    }
    
    /**
     * The timeout window restarts from the moment each end call is made.
     */
    protected synchronized void endNoTimeout() {
        --fNoTimeout;
        fLastDumpFinishTime = GeneralUtils.getTime();
    }
}
