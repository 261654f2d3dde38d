package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.indexengine.IndexEngine;
import com.weldero.search.index.accumulator.Accumulator;
import com.weldero.search.index.content.ContentPart;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.index.content.subindex.MergeSubIndexIterator;
import com.weldero.search.index.content.subindex.MergeSubIndexIteratorIterator;
import com.weldero.search.index.content.subindex.SearchCheckSum;
import com.weldero.search.index.content.subindex.SubIndexIterator;
import com.weldero.search.index.content.subindex.SubIndexMaker;
import com.weldero.search.index.metadata.Field;
import com.weldero.search.index.metadata.FieldModes;
import com.weldero.search.index.metadata.LongField;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.search.index.metadata.MetadataPart;
import com.weldero.search.iterators.IDSpaceSearcher;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.migration.MigratePartition;
import com.weldero.search.otsql.AdvancedRankingSpec;
import com.weldero.search.otsql.ISearchable;
import com.weldero.search.otsql.OTStartsParser;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.tools.analysis.DumpKeys;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.tools.index.VerifyIndex;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.BlobLog;
import com.weldero.search.util.StringHashSet;
import com.weldero.search.util.WordIter;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.CommonReturnCodes;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;
import com.weldero.util.UTF8StringRange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an index and all of the data which must be
 * properly synchronized between the Accumulator and the IndexEngine
 */
public class Index extends IndexBase implements UpdateableIndex, ISearchable, IDSpaceSearcher, IndexConstants, Profileable {
    
    /** createMethod mask */
    public static final int CM_MASK = 0x0F;

    /** CreateMethod: Starts from scratch */
    public static final int CM_CreateNew      =   0x0;

    /** CreateMethod: Starts by reading checkpoint,logs, and cfg.1 */  
    public static final int CM_LoadCtlCfg = 0x1;

    /** 
     * CreateMethod: Starts by reading checkpoint,logs, and cfg.1, 
     * for internal use only
     */    
    public static final int CM_LoadCtlCfgAndDiscardMeta = 0x3;
 
    /** createMethod flag to terminate if no conversion */
    public static final int CM_FLAG_TerminateIfNoConversion = 0x1000;

    /**
     * Record type codes stored in the meta and accumulator logs and matched again on playback, so
     * their values must stay fixed.
     */
    static final int sNewID       = 1;
    static final int sAdd         = 2;
    static final int sReplace     = 3;
    static final int sDelete      = 4;
    static final int sAddOrReplaceGlobal = 5;
    static final int sAddDumpedGlobal = 6;
    static final int sAddFieldOrRegion = 7;
    static final int sBadObject   = 8;
    static final int sModify      = 9;    
    static final int sAddCompleteDictionary = 10;
    public static final int sMetaLog_MOD_Pointer = 11;
    public static final int sMetaLog_MOD_FieldValues = 12;
    
    public static int sTokenizerOptions = 0;
   
    /** output stream  for dump keys */
    public static DumpKeys.DumpWriter sStreamToDumpKeys = null;

    public MetadataPart fMetadata;
    public ContentPart  fContent;
    public Accumulator  fAccumulator;

    /** Current partition section */
    protected IniSection fPartitionSection;

    /** Field holding the content checksum */
    private Field checkSumField;
    
    private String fIndexDirectory;
    
    /** SearchCheckSum cache for generating checksum */
    private SearchCheckSum scs = new SearchCheckSum();
    
    
    /** Stores the IndexName  */
    private String fIndexName;

    public String getIndexDirectory() { return fIndexDirectory; }
    public String getIndexName() { return fIndexName; }
    public Config getConfig() { return fCfg; }
    
  
    /** This is a copy of the config, so that it can only be changed here */
    public Config fCfg;
    
    /** Code for updating fCfg one way or the other */
    public ConfigController fConfigController;
    public UpdateMetadataFromDisk fMetadataUpdater;
    public UpdateAccumulatorFromDisk fAccumulatorUpdater;
    /**
     * Set when the in-memory cfg changed but was not written; writeNewCfg clears it.
     */
    private boolean fWriteOutCfg=false;
    
    /** Index performance data held by Infra to evaluate performance and make maintenance decisions */
    private IndexPerfData fIndexPerfData = new IndexPerfData();
    
    /** Configuration elements from the Indices Partition write */
    private int fSubIndexCapSizeInMBytes;
    private int fAccumulatorSizeInMBytes;

    /** Configuration elements from the Indices DataFeed write */
    private int fDesiredMaximumNumberOfSubIndexes;
    private int fTailMergeMinimumNumberOfSubIndexes;
    private int fCompactEveryNDays;
    private int fNeighbouringIndexRatio;
    public int fVerifyIndexing;
    
    /** After this many objects have been added, stats are updated */
    private int fStatsTrigger=0;
    private AdvancedRankingSpec fAdvancedRankingSpec;
     
    /** Specifies the region to be indexed */
    private String fContentRegionFieldName;
    private String fContentRegionFieldValue;
    
    /** Specifies the field containing the last modified date */
    private String fLastModifiedFieldName;
    private Field fLastModifiedField;

    private boolean fIsUpdater;
    
    /** These flags will be true while initialization of the accumulator is being run */
    private boolean fInitOfAccumulator=false;
    private boolean fInitOfAccumulatorDump=false;

    /** Setup for DYM field */
    public String fDYMField;
    /** Maximum number of Did You Mean suggestions */
    public int fDYMMaximumSuggestions;
    /** Controls the number of executions that can be suggested in word based DYM */
    public int fDYMWordCutoff;
    /** Controls the number of executions that can be suggested in phrase based DYM */
    public int fDYMPhraseCutoff;
    
    /** truncation filter size */
    private int fTruncationSize;
    
    /**
     * When an index dump is started ConfigController is asked for a 
     * new number.  As soon as this is received it is marked as 'locked' 
     * so that it cannot be deleted, and a new number can be obtained.  
     * At the earliest point of when the index is usable this number is 
     * removed from the 'lock' set.
     */	
    private HashSet fLockedSubIndexes = new HashSet();
	
	/** 
	 * A List of IDs of indexes which have been proposed for merging, or 
	 * are busy merging.  When the merge has been completed, these IDs 
	 * are removed from the list.
	 */
	private HashSet fMergingSubIndexes = new HashSet();
    
    /** Marker used by migrate tool */
    public static final String sReasonIsMigration="Migration";
    
    /** 
     * Constructor to instantiate an Index object.
     * 
     * @param ini the configuration ini to consider
     * @param section the configuration section to consider
     * @param createMethod indicates how to create the index
     * @param isUpdater indicates whether this is an updater partition or not
     */
    public Index(Ini ini, IniSection section, int createMethod, boolean isUpdater) {
        super(ini,section);
        // Only an updater may create a new index.
        assert(createMethod!=CM_CreateNew || isUpdater);
        try {
            WriteThreadAssertor.enterWrite();
            this.fIsUpdater=isUpdater;
            loadFromDisk(createMethod);
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
  
    /**
     * Constructor for use in VerifyIndex
     * @param ini the configuration ini to consider
     * @param section the configuration section to consider
     * @param createMethod CM_LoadCtl_CfgAndDiscardMeta or CM_LoadCtlCfg
     */
    public Index(Ini ini,IniSection section,int createMethod,ConfigController cc,Config cfg) {
        super(ini,section);
        // The method is checked unmasked, so the terminate flag is rejected here. fIsUpdater stays
        // false for this constructor.
        if(createMethod!=CM_LoadCtlCfgAndDiscardMeta && createMethod!=CM_LoadCtlCfg) {
            throw new SearchRuntimeException("Index constructor only for VerifyIndex");
        }
        try {
            WriteThreadAssertor.enterWrite();
            this.fConfigController=cc;
            this.fCfg=cfg;
            loadFromDisk(createMethod);
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
  
    private void loadFromDisk(int createMethod) {
        // The flag is read before masking. For example, 0x1001 means CM_LoadCtlCfg with
        // terminate-if-no-conversion.
        boolean terminateIfNoConversion = (createMethod&CM_FLAG_TerminateIfNoConversion)==CM_FLAG_TerminateIfNoConversion;
        createMethod=createMethod&CM_MASK;
        
        // Only the low four bits select the method; any other value in them throws.
        if(createMethod!=CM_CreateNew && createMethod!=CM_LoadCtlCfg && 
           createMethod!=CM_LoadCtlCfgAndDiscardMeta) {
            throw new SearchRuntimeException("Create method unknown");
        }
    
        // Reload first, so fDFSection and the other sections below reflect the given ini.
        super.reloadIni(fIni,fSection);
        
        // Values cached from Index-Partition_<PartitionName> stanza
        fPartitionSection=fIni.getSectionOrException("Partition_"+fSection.getNonNullString("PartitionName"));
        fIndexPerfData.fMaxContentSizeInMBytes = fPartitionSection.getNonZeroPositiveInteger("MaxContentSizeInMBytes",50000);
        fSubIndexCapSizeInMBytes = fPartitionSection.getNonZeroPositiveInteger("SubIndexCapSizeInMBytes",Integer.MAX_VALUE);
        fIndexPerfData.fMaxMetadataSizeInMBytes = fPartitionSection.getNonZeroPositiveInteger("MaxMetadataSizeInMBytes",1000);
        fIndexPerfData.fMetaLogSizeDumpPoint = fSection.getLongValue("MetaLogSizeDumpPointInBytes", 16777216L);
        fAccumulatorSizeInMBytes = fPartitionSection.getNonZeroPositiveInteger("AccumulatorSizeInMBytes",30);
        
        // Values cached from Index-DataFeed_Default stanza
        fContentRegionFieldName = fDFSection.getString("ContentRegionFieldName","OTFilterMIMEType");
        fContentRegionFieldValue = fDFSection.getString("ContentRegionFieldValue","text/xml");
        fLastModifiedFieldName = fDFSection.getString("LastModifiedFieldName","OTModifyDate");
        fDesiredMaximumNumberOfSubIndexes = fDFSection.getNonZeroPositiveInteger("DesiredMaximumNumberOfSubIndexes",5);
        fTailMergeMinimumNumberOfSubIndexes=fDFSection.getNonZeroPositiveInteger("TailMergeMinimumNumberOfSubIndexes",8);
        fCompactEveryNDays = fDFSection.getNonZeroPositiveInteger("CompactEveryNDays",30);
        fNeighbouringIndexRatio = fDFSection.getNonZeroPositiveInteger("NeighbouringIndexRatio",3);
        // Must lie between 0 and 3, inclusive.
        fVerifyIndexing=fDFSection.getIntegerInInclusiveRange("VerifyIndexing",0,3,0);        
        // Static: each load overwrites it for all instances.
        sTokenizerOptions=fDFSection.getPositiveInteger("TokenizerOptions", 0);
        
        // "Did You Mean" field and its thresholds
        fDYMField = fDFSection.getString("DidYouMeanField","OTHP");
        fDYMMaximumSuggestions = fDFSection.getIntegerValue("DidYouMeanMaximumNumberOfSuggestions", 5);    
        fDYMWordCutoff = fDFSection.getIntegerValue("DidYouMeanWordCutoff", 10);
        fDYMPhraseCutoff = fDFSection.getIntegerValue("DidYouMeanPhraseCutoff", 1);    
        
        try {
            String regExTokFile = fDFSection.getPathOrNull("RegExTokenizerFile");
            if(regExTokFile!=null) {
                // Static too; the last loaded index decides the tokenizer file for every instance.
                LivelinkTokenizer.sRegExTokenizerFile = fDFSection.makeAbsolutePath(regExTokFile);
            } else {
                // fall back to the default tokenizer file if it exists
                regExTokFile = fDFSection.makeAbsolutePath("otsearchtokenizer.txt");
                if(FileUtils.fileExists(regExTokFile))
                   LivelinkTokenizer.sRegExTokenizerFile = regExTokFile;
            }
            // Create a livelink tokenizer to throw an exception if RegEx file is invalid
            LivelinkTokenizer t = new LivelinkTokenizer();
            // Initialize a linguistic breaker
            t.getBreaker("input");            
        }catch (IOException ioe){
            throw new SearchRuntimeException(ioe);
        }        
        
        // Values cached from Index_<PathID> stanza
        fIndexDirectory   = fSection.getNonNullString("IndexDirectory");
        fIndexName        = fSection.getNonNullString("IndexName", "livelink");
        Log.log.write(new StringBuffer().append("Starting index on ").append(fIndexDirectory).append(" ").append(fIndexName).toString(), 4);
        
        // Truncation filter
        int truncationSizeInMBytes = fDFSection.getIntegerValue("ContentTruncSizeInMBytes", 10);
        // MB to a count: the default 10 becomes 10485760. Playback compares it with String length
        // in chars.
        fTruncationSize = truncationSizeInMBytes << 20;
        
        fMetadata = new MetadataPart(this);
        
        // Field modes are loaded only for an updater, and only when the definitions file exists.
        if(fIsUpdater) {
        	// Allow testing of specific FieldModes by loading from a specific file
            String fieldModeDefinitionFilePath = fPartitionSection.getString("FieldModeDefinitions",fIndexDirectory + FileUtils.fs + "FieldModeDefinitions.ini");
            File fieldModeDefinitionFile = new File(fieldModeDefinitionFilePath);
            if(fieldModeDefinitionFile.exists()) {
                FieldModes fieldModes = new FieldModes(fPartitionSection,new Ini(fieldModeDefinitionFilePath));
                fMetadata.setTargetFieldModes(fieldModes);
            }
        }
            
        // Snapshot taken before makeNewIndex, so a failed creation can revert the directory.
        File[] filesBefore = null;
        File dir=null;
        try {
            switch(createMethod) {
                case CM_CreateNew:
                    IndexUtils.ensureDirectoryExists(fIndexDirectory);
                    dir = new File(fIndexDirectory);
                    filesBefore = dir.listFiles();
                    // start by creating all files and directories
                    ContentPart.makeNewIndex(this);
                    break;
                case CM_LoadCtlCfg:
                case CM_LoadCtlCfgAndDiscardMeta:
                    if(!new File(fIndexDirectory).exists()) {
                        throw new SearchRuntimeException(new StringBuffer().append("Index directory ").append(fIndexDirectory).append(" does not exist.").toString());
                    }
                    break;
            }
    
            // This *must* be done here as it is possible that nextSubIndexNumber
            // is used by makeNewIndex
            if(fCfg!=null && createMethod!=CM_LoadCtlCfgAndDiscardMeta) {
                fConfigController.releaseConfig(fCfg);
                fConfigController.done();
                fCfg=null;
            }
            if(createMethod!=CM_LoadCtlCfgAndDiscardMeta) {
                fConfigController=new ConfigController(fIndexDirectory,fIndexName,createMethod==CM_CreateNew);
                fCfg=fConfigController.getCurrentConfig();
            }
            
            // content needs fCfg to be setup in order to be constructed
            if(fContent!=null) {
                fContent.done();
                fContent=null;
            }
            fContent = new ContentPart(this);    
        
            // The checkpoint name depends on metaNumber, so fCfg must be set before this line.
            String metadataCheckpointFile = fIndexDirectory+FileUtils.fs+"checkpoint"+"."+fCfg.metaNumber;
            switch(createMethod) {
                case CM_CreateNew:
                    assert(fIsUpdater);
                    fMetadata.initializeNewIndex();
                    // The internal checksum field is created with every new index; addOrReplace
                    // and doBadObject rely on it.
                    FieldDefn f = new FieldDefn("Long",false,false,"Internal-Content-CheckSum");
                    f.fIsInternal=true;
                    fMetadata.addField(f);
                    this.checkSumField = fMetadata.getField(f.fArguments);
                    // fMetadataUpdater does not exist yet here, which is why
                    // forceMetadataCheckpoint tests it for null.
                    forceMetadataCheckpoint();
                    writeNewCfg("InitMetadata");
                    break;
                case CM_LoadCtlCfg:
                    fMetadata.hydrate(fCfg, metadataCheckpointFile, false, terminateIfNoConversion);
                    this.checkSumField = (LongField) fMetadata.getField("Internal-Content-CheckSum");
                    break;
                case CM_LoadCtlCfgAndDiscardMeta:
                    fMetadata.hydrate(fCfg, metadataCheckpointFile, true, terminateIfNoConversion);
                    break;
            }            
            // if we did not initialize and we did not hydrate (if we did not read Meta at all)
            // then we do not have a CheckSumField
            
            afterMetadataCreatedSetup();
            // Every live object is written as "c" at load, when a dump stream is set.
            if(sStreamToDumpKeys!=null) {
                ObjectIterator iter=fMetadata.getAllIterator();
                while(iter.next()) {
                    dumpKey("c",fMetadata.getExternalID(iter.getCurrentID()));
                }
            }
            
            // the accumulator uses the metadata, so it must be created after it
            fAccumulator = new Accumulator(this,Math.max(((long)fAccumulatorSizeInMBytes << 20),fAccumulatorSize),fDFSection,fMetadata);
            
            // CM_LoadCtlCfgAndDiscardMeta gets no metadata updater; the accumulator updater below
            // is always built.
            switch(createMethod) {
                case CM_CreateNew:
                case CM_LoadCtlCfg: 
                    if(fMetadataUpdater!=null) {
                        fMetadataUpdater.done();
                        fMetadataUpdater=null;
                    }
                    fMetadataUpdater=new UpdateMetadataFromDisk();
                    break;
            }
            fAdvancedRankingSpec=new AdvancedRankingSpec(fMetadata,fDFSection);
            
            if(fAccumulatorUpdater!=null) {
                fAccumulatorUpdater.done();
                fAccumulatorUpdater=null;
            }
            fAccumulatorUpdater=new UpdateAccumulatorFromDisk();
            fAccumulatorUpdater.init();
    					
            //Set up the field alias. These are done here as otherwise its not possible
            //to find the name of the fields as the metdata files are not loaded till 
            //this point
            String fieldAliasSectionName=fDFSection.getStringOrNull("FieldAliasSection");
            setFieldAliases(fieldAliasSectionName==null?null:fIni.getSectionOrException(fieldAliasSectionName));            
            Log.log.write("MaxInternalObjectID=" + fMetadata.getMaxInternalObjectID(), 5);
            Log.log.write("NumberOfSubIndexes=" + fCfg.numberOfSubIndexes(), 5);    
            Log.log.write("IndexDiskSize=" + fCfg.getIndexDiskSize(), 5);    
            
            if((fMetadata.fMOD!=null)) {
                if(fIsUpdater) {
                    if(fMetadata.needsConversion()) {
                        int oldState = -1;
                        try {
                            // No timeout during the conversion. The server state is restored in
                            // finally even if it fails.
                            startNoTimeout();
                            if(IndexEngine.ie!=null) {
                                oldState = IndexEngine.ie.base.getServerState();
                                IndexEngine.ie.base.setServerState(GridStates.state_ConvertingIndex);
                            }
                            fMetadata.doConversion(getMaxInternalObjectID());
                            Log.log.write("Writing new checkpoint",5);
                            fMetadata.doCheckpoint(fCfg);
                            // The old meta log is rolled back and a new one starts at the fresh
                            // checkpoint's offsets before the cfg commit names them.
                            fMetadataUpdater.log.rollback();
                            fMetadataUpdater.setNewLog(fCfg.metaNumber, fCfg.metaOffset);
                            this.fWriteOutCfg=true;
                            commitUpdate("MetadataOnDisk conversion done.");
                        } finally {
                            if(IndexEngine.ie!=null) {
                                IndexEngine.ie.base.setServerState(oldState);
                            }
                            endNoTimeout();
                        }
                        if(!terminateIfNoConversion) {
                            // we should restart in order to operate correctly
                            done();
                            Log.log.write("The checkpoint was successfully converted. Engine will be restarted.",0);
                            System.exit(CommonReturnCodes.exit_restart);
                        }
                    }
                } else if(fMetadata.needsConversion()) {
                    // Only an updater may convert; a reader with pending conversions cannot start.
                    throw new SearchRuntimeException("Pending metadata field mode conversions must be handled by a IndexEngine.",1);
                }
            }
            
            updatePerfData();
        } catch(RuntimeException e) {
            done();
            // Only a new index is reverted; an existing index's files are left as they were.
            if(createMethod==CM_CreateNew) {
                FileUtils.revert(filesBefore,dir,e);
            }
            throw e;
        } catch(Error e) {
            done();
            if(createMethod==CM_CreateNew) {
                FileUtils.revert(filesBefore,dir,e);
            }
            throw e;
            
        }
    }

    protected void dumpKey(String msg, String key) {
        sStreamToDumpKeys.write(msg,key);
    }
    
    /** 
     * Updates the performance data the Index object holds, represents current state 
     */
    private void updatePerfData() {           
        // >> 20 turns bytes into MB, truncating.
        fIndexPerfData.fCurrentContentSizeInMBytes = (int) (fContent.io.cfg.getIndexDiskSize() >> 20);
        // Collected first, so free memory is closer to the live heap.
        System.gc();
        Runtime rt = Runtime.getRuntime();
        long freeMemory = rt.freeMemory();
        fIndexPerfData.fCurrentFreeMemoryInMBytes = (int) (freeMemory >> 20);
        long totalMemory = rt.totalMemory();
        fIndexPerfData.fTotalMemoryInMBytes = (int) (totalMemory >> 20);
        long accumMemory = fAccumulator.getSpace();
        fIndexPerfData.fCurrentAccumulatorMemoryInMBytes = (int) (accumMemory >> 20);
        fIndexPerfData.fExpectedAccumulatorMemoryInMBytes = (int) (fAccumulator.fSpace >> 20);
        // Heap in use minus the accumulator is taken as the metadata size, clamped so it is never
        // negative.
        long metadataMemory = Math.max(0L,totalMemory - freeMemory - accumMemory);
        fIndexPerfData.fCurrentMetadataSizeInMBytes = (int) (metadataMemory >> 20);
        updateMetaLogSize();
        if(Log.log.getLogLevel()>=5) {
            Log.log.write("Index performance data : " + fIndexPerfData.getLogMsg(),5);
        }
    }

    /** Updates the cached value of the MetaLog size */ 
    private void updateMetaLogSize() {
        // Offset in the current meta log, less the bytes the on-disk metadata part wrote there.
        fIndexPerfData.fCurrentMetaLogSize = fCfg.metaOffset - (fMetadata.fMOD == null ? 0 : fMetadata.fMOD.fBytesWritenToCurrentMetaLog);   
    }
    
    /**
     * Performs recursive summation of index dataset size at this instant
     * The size is computed off this.fIndexDirectory
     */
    public long getCurrentDiskUsageGB() {
        File d = new File(fIndexDirectory);
        long bytes = FileUtils.getSizeBytes(d);
        // Integer division truncates: 1.9 GB reports 1. 1024^3 is 1073741824 and fits in int.
        return bytes / (1024 * 1024 * 1024);
    }
    
     /**
     * The Metadata can present the field values using the alias defined by this method. 
     * It is called here as the metadata files are not loaded up until this point
     * @param fieldAliasSection section containing the Alias field mapping 
     */
    private void setFieldAliases(IniSection fieldAliasSection){
        if(fMetadata!=null) {        
            if (fieldAliasSection!=null) {
                // Each key in the section is an alias and its value the field name. A missing
                // value throws.
                int size=fieldAliasSection.size();
                String[] aliases = new String[size];
                String[] fieldNames =  new String[size];
                int i=0;
    
                Iterator iter=fieldAliasSection.getKeyIterator();
     
                while (iter.hasNext()){
                    
                    aliases[i]=(String)iter.next();
                    fieldNames[i]=fieldAliasSection.getNonNullString(aliases[i]);
                    i++;
                }
                fMetadata.setFieldAlias(aliases,fieldNames);
            }else{
                
                // With no alias section, empty arrays clear any aliases set before.
                fMetadata.setFieldAlias(new String [0],new String [0]);
            }	
        }
    }    
    
    /**
     * Force reloading of all settings which initialized at construction    
     */
    protected void reloadFromDisk() {
        Log.log.write("Start reload index from disk.",4);
        
        // just hydrate based on the new cfg
        loadFromDisk(CM_LoadCtlCfg);

        Log.log.write("End reload index from disk.",4);
    }
   
    public void reloadSettings(Ini ini, IniSection section) {
        super.reloadIni(ini,section);
        
        // Only the ranking spec and the aliases are refreshed; other cached settings keep their
        // load-time values.
        fAdvancedRankingSpec=new AdvancedRankingSpec(fMetadata,fDFSection);

        // Set Fields-Alias configuration
        String fieldAliasSectionName=fDFSection.getStringOrNull("FieldAliasSection");
        setFieldAliases(fieldAliasSectionName==null?null:fIni.getSectionOrException(fieldAliasSectionName));
    }
    
   
    /**
     * Lock and locate a number so the actual dir and config can
     * be written.  The number is locked to prevent deleting it between
     * when the dir is first written, and when the entry goes into the config
     * @return a new number to use for the new index
     */
    protected String lockNewSubIndexNumber() {
        // The number is obtained and locked in one step under the lock cleanup uses.
        synchronized(fLockedSubIndexes) {
            String newIndexNumber=fConfigController.getNextSubIndexNumber();
            fLockedSubIndexes.add(newIndexNumber);
            return newIndexNumber;
        }
    }
    
    /**
     * Unlock a sub index.  This and lockNewSubIndexNumber should happen in the 
     * same stackframe
     */
    protected void unlockSubIndexNumber(String number) {
        synchronized(fLockedSubIndexes) {
            // Unlocking a number that was never locked throws.
            if(!fLockedSubIndexes.contains(number)) {
                throw new SearchRuntimeException(new StringBuffer().
                    append("Sub index was not lock ").
                    append(number).toString());
            }
            fLockedSubIndexes.remove(number);
        }
    }

    /**
     * Sets the default search fields.
     * @param fields the names of the fields 
     */
    public void setDefaultMetadataFields(String[] fields){
        if (fMetadata != null){
            fMetadata.setDefaultFields(fields);
        }
    }

    /**
     * Returns the current number of subindexes listed in the Config
     * @return int
     */
    protected int numOfSubIndexes() {
        return fCfg.numberOfSubIndexes();
    }

    /**
     * Closes disk files, other resources, and calls done() all contained objects
     */
    public void done() {
        // Safe to call more than once: each part is nulled after its done().
        if(fContent!=null) {
            fContent.done();
            fContent=null;
        }
        if(fMetadataUpdater!=null) {
            fMetadataUpdater.done();
            fMetadataUpdater=null;
        }
        if(fAccumulatorUpdater!=null) {
            fAccumulatorUpdater.done();
            fAccumulatorUpdater=null;
        }
        if(fCfg!=null && fConfigController!=null) {
            fConfigController.releaseConfig(fCfg);
            fCfg=null;
            fConfigController.done();
            fConfigController=null;
        }
        if(fMetadata != null && fMetadata.fMOD != null) {
            fMetadata.fMOD.done();
        }
    }

    /**
     * Returns the number of times the specified token is found in this Index
     * @param token the token to match
     * @return the number of times that token is stored
     */
    public int getTokenCount(String token) {
        // Counts come from both the accumulator and the disk sub indexes.
        return fAccumulator.getTokenCount(token)
               + fContent.getTokenCount(token,getMaxInternalObjectID());
    }

    public Query execute(QueryDefn query) {
        Query q=OTStartsParser.parse(query,fAdvancedRankingSpec,true,
            query.fExtraFilter==null?null:OTStartsParser.parse(query,query.fExtraFilter));
        // The delete mask is passed so deleted objects never appear in results.
        q.evaluate(this,fMetadata.getDeleteMask().getIterator());
        return q;
    }

    public int getMaxInternalObjectID() {
        return fMetadata.getMaxInternalObjectID();
    }

    public ObjectIterator getIterator(Term term) {
        int maxInternalObjectID = fMetadata.getMaxInternalObjectID();
        boolean bNegative = term.isNegative();
        ObjectIterator coi = null;
        ObjectIterator moi = null;
        ObjectIterator oi = null;
        
        // fCM 0 searches content and metadata, 1 content only, 2 metadata only. Any other value
        // returns null.
        if(term.fCM==1 || term.fCM == 0) {
        	// if we have a negated term and use simplified Or
        	// we must make sure the iterator is not caught by the optimization in
        	// com.weldero.search.otsql.AscendingIteratorBase
        	// to return a NOTIterator(deletemask) ... so do a simplified !And
        	// to preserve constantScore
        	ObjectIterator dcoi = fContent.getIterator(term,maxInternalObjectID);
        	ObjectIterator aoi = fAccumulator.getIterator(term);
        	if(Query.sPreJan07Rank || term.fReturnCount) {
        		// Content is disk sub indexes plus accumulator. A negated term combines with AND,
        		// since an object must lack the term in both.
        		coi = Operators.createIterator(bNegative?Operators.myAnd:Operators.myOr,
        								  dcoi,aoi,term.fReturnCount);        	
        	} else {
        		coi = Operators.createIterator(bNegative?Operators.myAnd:Operators.mySOr,
        								  dcoi,aoi,term.fReturnCount);
        	}
        }
        if(term.fCM==2 || term.fCM == 0) {        
            moi = fMetadata.getIterator(term);
        }
        
        if(coi==null) return moi;
        if(moi==null) return coi;
        
        // This is the only case at the Index level where we must preserve 
        // constantScore access to the next level, we do this here by passing 
        // on a value and relying on OTStartsParser to preserve constantScore access
        if(Query.sPreJan07Rank || term.fReturnCount) {
            oi = Operators.createIterator(
              bNegative?Operators.myAnd:Operators.myOr,
              coi,moi,term.fReturnCount);
        } else {
            oi = Operators.createIterator(
              bNegative?Operators.myAnd:Operators.myCMOr,
              coi,moi,term.fReturnCount);
        }
            
        return oi;
    }

    public ObjectIterator getProxIterator(Term term1, Term term2, int distance, boolean bHasDirection) {
        int maxInternalObjectID = fMetadata.getMaxInternalObjectID();

        // Comparator terms have no proximity meaning; an empty iterator is returned.
        if(term1.fComparator!=null) {
            // negation is left to caller
            return ObjectIteratorUtils.getEmpty(term1.isNegative(), maxInternalObjectID, term1.fIsScoreable);
        }

        ObjectIterator coi = null;
        ObjectIterator moi = null;
        if(term1.fCM==1 || term1.fCM == 0) {
            ObjectIterator dcoi = fContent.getIterator(term1,term2,distance,maxInternalObjectID,bHasDirection);
            ObjectIterator aoi = fAccumulator.getProxIterator(term1,term2,distance,bHasDirection);
            // Proximity always combines with OR, negative or not.
            coi = Operators.createIterator(Operators.myOr,dcoi,aoi,term1.fReturnCount);
        }
        if(term1.fCM==2 || term1.fCM == 0) {        
            moi = fMetadata.getProxIterator(term1,term2,distance,bHasDirection);
        }

        if(coi==null) return moi;
        if(moi==null) return coi;

        return Operators.createIterator(Operators.myOr,coi,moi,false);
    }

    /**
     * Return an ObjectIterator which iterates over ALL documents
     * @param computeScore if true then set to a constant value of 1
     * @return an ObjectIterator iterating over ALL documents
     */
    public ObjectIterator getAllIterator(boolean computeScore) {
        return ObjectIteratorUtils.getAll(getMaxInternalObjectID(), computeScore);
    }

    /**
     * Return an ObjectIterator which is the inverse of that provided.
     * Set's deleted objects cleared, while unset objects not
     * found in the iter become set.
     * @param iterToInvert the inset to invert
     * @param computeScore if true then set to a constant value of 1
     * @return the inverted iter
     */
    public ObjectIterator getInverseIterator(ObjectIterator iterToInvert, boolean computeScore) {
        return ObjectIteratorUtils.invert(iterToInvert,getMaxInternalObjectID(), computeScore);
    }

    /**
     * Add a field to the index.
     * @param fieldDefn the field definition
     */
    public void addField(FieldDefn fieldDefn) {
        // Logged before it is applied, like every other metadata change.
        fMetadataUpdater.write(Index.sAddFieldOrRegion,UTF8.convert(fieldDefn.toString()));
        doAddFieldOrRegion(fieldDefn);
    }	

    /**
     * Get a field.
     * @param name the name of the field
     * @return the field, or null if there is none
     */
    public Field getField(String name){
        Field retVal=null;
        if(fMetadata!=null){
            retVal=fMetadata.getField(name);
        }
        return retVal;
    }
	
    /**
     * This will return the status if the given field is dropped for now.
     */
    public boolean isDroppedField(String fieldName){
        boolean retVal=false;
        if(fMetadata!=null){
            retVal=fMetadata.isDroppedField(fieldName);
        }
        return retVal;
    }
    
    /**
     * This will return the status if the given field is a nested field.
     */
    public boolean isNestedField(String fieldName){
        boolean retVal=false;
        if(fMetadata!=null){
            retVal=fMetadata.isNestedField(fieldName);
        }
        return retVal;
    }

    /**
     * @return the field definitions
     */
    public List getFieldDefinitions() {
        return fMetadata.getFieldDefinitions();
    }

    /**
     * Dump the Field -> value -> internalobjid structure to the output stream
     * @param out the output stream
     */
    public void dumpGlobal(OutputStream out) {
        fMetadata.dumpGlobal(out);
    }

    /**
     * Add or replace a dumped Field -> value -> internalobjid structure
     * @param globalmetadata byte[] retrieved from dumpGlobal
     */
    public synchronized void addDumpedGlobal(byte[] globalmetadata) {
        try {
            WriteThreadAssertor.enterWrite();
            fMetadataUpdater.write(Index.sAddDumpedGlobal,globalmetadata);
            doAddDumpedGlobal(globalmetadata);
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }

    /**
     * Add or replace this external ids global metadata
     * @param externalObjectID the id to set the values
     * @param fvl the list of name value pairs
     * @return always true
     */
    public synchronized boolean addGlobal(String externalObjectID, MetadataFieldValueList fvl) {
        try {
            WriteThreadAssertor.enterWrite();
            fMetadataUpdater.write(Index.sAddOrReplaceGlobal,UTF8.convert(externalObjectID),fvl);
            doAddOrReplaceGlobal(externalObjectID,fvl);
            return true;
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }

    /**
     * Test whether this index contains an object with the specified id.
     */
    public synchronized boolean containsObject(String externalObjectID) {
        try {
            WriteThreadAssertor.enterWrite();
            return fMetadata.getInternalID(externalObjectID)>=0;
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
    
    /** 
     * Delete the object with the specified ID.
     */
    public synchronized void delete(String externalObjectID) {
        try {
            WriteThreadAssertor.enterWrite();
            int internalObjectID=fMetadata.getInternalID(externalObjectID);
            // An unknown external ID is ignored.
            if(internalObjectID>=0) {
                // Both logs record the delete before memory changes. The accumulator record
                // carries a null value, which playback requires.
                fMetadataUpdater.write(Index.sDelete,getByteArray(internalObjectID));
                fAccumulatorUpdater.write(Index.sDelete,getByteArray(internalObjectID),null);
                doDeleteMetadata(internalObjectID);
                doDeleteContent(internalObjectID);
            }
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }

    private final int doAdd(String externalObjectID, MetadataFieldValueList fvl, byte[] content) {
        
        // A negative ID means the add failed; the exception stops the method before anything is
        // logged.
        int internalObjectID=fMetadata.addID(externalObjectID);
        if(internalObjectID<0) {
            throw new SearchRuntimeException(new StringBuffer().append("Could not add external id ").
                append(externalObjectID).
                append(".").toString());
        }
        byte[] internalObjectIDBA=getByteArray(internalObjectID);

        // Each change goes to the meta log before memory, so replaying the log in the same order
        // rebuilds the same state, including this internal ID.
        fMetadataUpdater.write(Index.sNewID,UTF8.convert(externalObjectID),internalObjectIDBA);
        
        String stringContent=null;
        // Null or empty content skips content indexing entirely; metadata is still added.
        if(content!=null && content.length>0) {
            stringContent=UTF8.convert(content,true);
            if(stringContent==null) {
                // the content is not valid UTF-8, so interpret it instead
                Log.log.write(new StringBuffer().append("Content is not UTF8 for object ").
                    append(fMetadata.getExternalID(internalObjectID)).
                    append(" attempting conversion").toString(),0);
                stringContent=UTF8.interpret(content);
            }
        }
        
        fMetadataUpdater.write(Index.sAdd,internalObjectIDBA,fvl);
        doAddMetadata(internalObjectID, fvl);
        try {
            if(stringContent!=null && stringContent.length()>0) {
                long start=0,diff=0;
                boolean bInfoLevel = Log.log.getLogLevel()>=5;
                if(bInfoLevel) {
                    start=GeneralUtils.getTime();
                }
                Accumulator.ContentAddOperation addOperation=fAccumulator.createAddOperation(internalObjectID,stringContent);
                if(bInfoLevel) {
                    diff=GeneralUtils.getTimeDiff(start);
                    // start moves past createAddOperation, so the later log line is set time plus
                    // diff, and dump time is excluded.
                    start+=diff;
                }
                if(doAddContent(internalObjectID,addOperation,externalObjectID)) {
                    if(bInfoLevel) Log.log.write("Accumulator set took "+(GeneralUtils.getTimeDiff(start)+diff)+" ms.",5);
                    // The persisted dictionary is logged rather than the raw text; playback of
                    // sAddCompleteDictionary rebuilds the add operation from these bytes.
                    fAccumulatorUpdater.write(Index.sAddCompleteDictionary,internalObjectIDBA,addOperation.doPersist());
                } else {
                    // The accumulator is full: dump it to a sub index and retry once into the now
                    // empty accumulator.
                    doDumpAccumulatorToSubIndex();
                    if(bInfoLevel) start=GeneralUtils.getTime();
                    
                    if(doAddContent(internalObjectID,addOperation,externalObjectID)) {
                        if(bInfoLevel) Log.log.write("Accumulator set took "+(GeneralUtils.getTimeDiff(start)+diff)+" ms.",5);
                        fAccumulatorUpdater.write(Index.sAddCompleteDictionary,internalObjectIDBA,addOperation.doPersist());
                    } else {
                        // the content does not fit even into an empty accumulator
                        Log.log.write(new StringBuffer().append("Content is too large (").
                            append(stringContent.length()).
                            append(") to fit into Accumulator for object ").
                            append(fMetadata.getExternalID(internalObjectID)).toString(),0);
                        fAccumulator.reset();
                        // this may cause the meta and the content to become out of sync
                        // however the indexing considered a success
                        // we shall return with nothing indexed for content
                    }
                }
            }
        } catch(SearchRuntimeException.AccumulatorDiscarding e) {
            // Metadata was already applied, so a discarded object is marked bad in memory and the
            // bad-object record is logged after it.
            doBadObject(internalObjectID);
            fMetadataUpdater.write(Index.sBadObject,internalObjectIDBA);
            Log.log.write(new StringBuffer().append("Accumulator: ").
                append(e.getMessage()).toString(),0);
        }
        return internalObjectID;
    }
    
    /**
     * Creates a new Config by dumping the Accumulator if needed    
     */
    protected void doDumpAccumulatorToSubIndex() {	    	
        // An empty accumulator makes this a no-op, so forceDumpToDisk writes no empty sub index.
        if(fAccumulator.getNumberOfObjects()>0) {
            Log.log.write("Dumping accumulator.",4);
            startNoTimeout();
            try {
                SubIndexIterator sIIVerify=null;
                // In verification loop we are about to discard the accumulator anyway
                // so we may use copy of delete mask
                DeleteMask dm;
                // Verify level 3 builds a second iterator over the same accumulator data. The mask
                // copy keeps the dump and the verification reading the same deletes.
                if(fVerifyIndexing==3) {
                    dm = fMetadata.getCopyOfDeleteMask();
                } else {
                    dm = fMetadata.getDeleteMask();
                }
                SubIndexIterator sII=new DeleteMaskIterator(dm,fAccumulator.getIndexingIterator());
                
                if(fVerifyIndexing==3) {
                    sIIVerify=new DeleteMaskIterator(dm,fAccumulator.getIndexingIterator());
                    fAccumulator.verify();
                }
                dumpFromAccumulator(sII,sIIVerify);
                fAccumulator.reset();
                // The cfg is only marked here; commitUpdate writes it.
                fWriteOutCfg=true;
            } finally {
                endNoTimeout();
            }
        }
    }
    
    private final void doReplace(int internalObjectID, MetadataFieldValueList metadata) {
        if(metadata==null) return;
        byte[] internalObjectIDBA=getByteArray(internalObjectID);
        fMetadataUpdater.write(Index.sReplace,internalObjectIDBA,metadata);
        doReplaceMetadata(internalObjectID,metadata);
    }
    private final void doModify(int internalObjectID, MetadataFieldValueList metadata) {
        if (metadata == null) return;
        byte[] internalObjectIDBA = getByteArray(internalObjectID);
        fMetadataUpdater.write(Index.sModify, internalObjectIDBA, metadata);
        doModifyMetadata(internalObjectID,metadata);
    }

    /**
     * Reuses the shared scs, so calls must not overlap; its only caller, addOrReplace, is
     * synchronized.
     */
    private final long getCheckSum(byte[] content) {
        if(content==null) return 0;
        scs.reset();
        scs.update(content,0,content.length);
        return scs.getValue();
    }
    
    /**
     * Add if not present, otherwise replace
     * @param externalObjectID the id of the object
     * @param metadata the metadata to set
     * @param content the content to set
     */
    public synchronized void addOrReplace(String externalObjectID, MetadataFieldValueList metadata, byte[] content) {
        try {
            WriteThreadAssertor.enterWrite();
            int internalObjectID=fMetadata.getInternalID(externalObjectID);
                       
            // A changed checksum means delete and re-add. An equal checksum, or no new content,
            // only replaces metadata and keeps the checksum current in the field.
            boolean bIsNew = internalObjectID<0;
            
            // A null metadata list becomes empty, so the checksum can still be stored with it.
            if(metadata==null) {
    	        metadata=new MetadataFieldValueList();
            }            
            // Null or empty content has checksum 0. Only non-empty content can trigger the delete
            // and re-add path.
            long checkSum = content != null && content.length > 0 ? getCheckSum(content) : 0;
            if(bIsNew) {
                Log.log.write(new StringBuffer().append("Doing add ").
                    append(String.valueOf(externalObjectID)).toString(),5);
                metadata.put("Internal-Content-CheckSum",Long.toString(checkSum));
                internalObjectID=doAdd(externalObjectID,metadata,content);
            } else {
                // get the checksum value from the doc being replaced
                long oldCheckSum = Long.parseLong(checkSumField.get(internalObjectID));
                
                if(content!=null && content.length>0) {
                    // check if content has been modified
                    if(checkSum!=oldCheckSum) {
                        Log.log.write(new StringBuffer().append("Doing delete and add ").
                            append(externalObjectID).append(" checkSum=").append(checkSum).
                            append(" oldCheckSum=").append(oldCheckSum).toString(),5);
                        // delete is synchronized too; Java monitors are reentrant, so this thread
                        // already holds the lock. The re-add gives the object a new internal ID.
                        delete(externalObjectID);
                        metadata.put("Internal-Content-CheckSum",Long.toString(checkSum));
                        internalObjectID = doAdd(externalObjectID,metadata,content);
                    } else {
                        Log.log.write(new StringBuffer().append("Doing replace ").
                            append(externalObjectID).append(" same checksum=").append(checkSum).toString(),5);
                        // have the same old checksum value
                        metadata.put("Internal-Content-CheckSum",Long.toString(checkSum));
                        doReplace(internalObjectID,metadata);
                    }
                } else {
                    Log.log.write(new StringBuffer().append("Doing replace ").
                        append(externalObjectID).toString(),5);
                    // no new content - so use the old check sum already in doc
                    metadata.put("Internal-Content-CheckSum",Long.toString(oldCheckSum));
                    doReplace(internalObjectID,metadata);
                }
            }
            // Looked up lazily because the field may be added after load. While it is missing, the
            // lookup repeats on every call.
            if(fLastModifiedField==null) {
                fLastModifiedField=fMetadata.getField(fLastModifiedFieldName);
            }
            if(fLastModifiedField!=null) {
                String date=fLastModifiedField.get(internalObjectID);
                // lastModifiedDate keeps the largest value by string order, so the dates must sort
                // lexically. It must be non-null before the first compare.
                if(date!=null && fCfg.lastModifiedDate.compareTo(date)<0) {
                    fCfg.lastModifiedDate=date;
                }
            }
            // Post-increment compares the old value, so perf data refreshes on every 201st call,
            // when the counter reads 200, and then restarts from 0.
            if(fStatsTrigger++ == 200) {
                updatePerfData();
                fStatsTrigger=0;
            }
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }

    /**
     * Add if not present, otherwise modify
     * @param externalObjectID the id of the object
     * @param metadata the metadata to set
     */
    public synchronized void addOrModify(String externalObjectID, MetadataFieldValueList metadata) {
        try {
            WriteThreadAssertor.enterWrite();
            int internalObjectID=fMetadata.getInternalID(externalObjectID);
            boolean bIsNew = internalObjectID<0;
            
            if(bIsNew) {
                Log.log.write(new StringBuffer().append("Doing add ").
                    append(String.valueOf(externalObjectID)).toString(),5);
                // An empty byte array means no content is indexed and no checksum is put into
                // metadata.
                internalObjectID=doAdd(externalObjectID,metadata==null?new MetadataFieldValueList():metadata,new byte[0]);
            } else {
                Log.log.write(new StringBuffer().append("Doing modify ").
                    append(externalObjectID).toString(),5);
                doModify(internalObjectID,metadata);
            }
            if(fLastModifiedField==null) {
                fLastModifiedField=fMetadata.getField(fLastModifiedFieldName);
            }
            if(fLastModifiedField!=null) {
                String date=fLastModifiedField.get(internalObjectID);
                if(date!=null && fCfg.lastModifiedDate.compareTo(date)<0) {
                    fCfg.lastModifiedDate=date;
                }
            }
            if(fStatsTrigger++ == 200) {
                updatePerfData();
                fStatsTrigger=0;
            }
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }

    /**
     * Retrieve Index performance data
     * @return value from fIndexPerfData
     */
    public synchronized IndexPerfData getPerformanceData() {
        try {
            WriteThreadAssertor.enterWrite();
            return fIndexPerfData;
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
    
    /**
     * Force a checkpoint
     */
    public synchronized void forceCheckpoint() {    	
        try {
            WriteThreadAssertor.enterWrite();
            
            Log.log.write("Forcing checkpoint.",4);
            // Skipped while nothing has been written to the current meta log.
            if(fCfg.metaOffset>0) {
                forceMetadataCheckpoint();
            }
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
    
    /**
     * Force a checkpoint and accumulator dump and cfg update
     */
    public synchronized void forceDumpToDisk() {
        try {
            WriteThreadAssertor.enterWrite();
            
            Log.log.write("Forcing dump to disk.",4);
            doDumpAccumulatorToSubIndex();
            if(fCfg.metaOffset>0) {
                forceMetadataCheckpoint();
            }
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
    
    /**
     * Force a checkpoint and accumulator dump and cfg update 
     * at the end of an maintenance job(optimization job)
     */
    public void forceMaintenanceDumpToDisk() {    
        // Checkpoint and commit only; the accumulator is not dumped here.
        Log.log.write("Forcing dump to disk due to maintenance.",4);
        // this will always commit
        forceMetadataCheckpointAndCommit("completed maintenance");
    }

    public synchronized boolean shouldTimeout(int timeoutSizeInMS) {
        try {
            WriteThreadAssertor.enterWrite();
            return super.shouldTimeout(timeoutSizeInMS);
        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
        
    /**
     * This will dump a new checkpoint to disk
     * the fMetadataUpdater and new config
     */
    protected void forceMetadataCheckpoint() {
        startNoTimeout();
        try {    
        	fMetadata.doCheckpoint(fCfg);
            if(fMetadataUpdater!=null) {
        		// The new log starts at the checkpoint's number and offset. The cfg is only marked
        		// here, to be written by the next commitUpdate.
        		fMetadataUpdater.setNewLog(fCfg.metaNumber,fCfg.metaOffset);
        	}
            this.fWriteOutCfg=true;
        } finally {
            endNoTimeout();
        }
    }
    
    /**
     * This will dump a new checkpoint to disk
     * the fMetadataUpdater and new config
     */
    public void forceMetadataCheckpointAndCommit(String reason) {
        forceMetadataCheckpoint();
        commitUpdate(reason);        
    }    

    /**
     * This will commit the Metadata, Accumulator, and write a new config if either the 
     * fMetadataUpdater or the fAccumulatorUpdater thinks it needs one.
     */
    public void commitUpdate(String reason) {
        boolean bWriteNewConfig = false;
        // Compound |= always evaluates its right side, so both updaters commit even when an
        // earlier one already asked for a new cfg.
        bWriteNewConfig |= fMetadataUpdater.commit();
        bWriteNewConfig |= fAccumulatorUpdater.commit();
        bWriteNewConfig |= fWriteOutCfg;
        if(bWriteNewConfig) {
            writeNewCfg(reason);
            updatePerfData();
        }
    }
    
    private void writeNewCfg(String reason) {
        Log.log.write("Committing changes to ctl/cfg",5);
        // Content switches first, then the cfg is written, then the on-disk metadata is told. fMOD
        // must be non-null here.
        fContent.setNewConfig(fCfg);
        fConfigController.writeConfig(fCfg,reason);
        fMetadata.fMOD.notifyConfigUpdate(fCfg);
        Log.log.sync();
        fWriteOutCfg=false;
    }

    /**
     * Reader side. It advances at most one cfg per call, and returns true when a later cfg is
     * still waiting so the caller calls again.
     */
    protected boolean readUpdatesFromDisk() {
        // in index we have to update for all changes
        // not just the metadata
        boolean moreUpdates = false;
        Config newCfg=fConfigController.getCurrentConfig();
        // Each getCurrentConfig holds a reference. When nothing changed, the extra reference is
        // released at once.
        if(fCfg==newCfg) {
            fConfigController.releaseConfig(newCfg);
        } else {
            int newCfgNumber = newCfg.getCfgNumber();
            int oldCfgNumber = fCfg.getCfgNumber();
            // The cfg is more than one ahead: take only the next one, so each log step is replayed
            // in order.
            if(newCfgNumber>oldCfgNumber+1) {
                fConfigController.releaseConfig(newCfg);
                newCfg = fConfigController.getConfigByNumber(oldCfgNumber+1);
                moreUpdates = true;
            }
            Log.log.write("start updating metadata",5);
            // Logs are replayed up to the new cfg's offsets before the checkpoint and the content
            // are switched.
            fMetadataUpdater.update(newCfg.metaNumber, newCfg.metaOffset);
            Log.log.write("finished updating metadata",5);
            
            Log.log.write("start updating accumulator",5);    
            fAccumulatorUpdater.update(newCfg.accumLogNumber,newCfg.accumOffset);
            Log.log.write("finished updating accumulator",5);
            
            // A new meta number means a new checkpoint file, named "checkpoint.<metaNumber>", is
            // in place.
            if(fCfg.metaNumber!=newCfg.metaNumber) {
                String metadataCheckpointFile = fIndexDirectory+FileUtils.fs+"checkpoint"+"."+newCfg.metaNumber;
                fMetadata.notifyNewCheckpoint(newCfg,metadataCheckpointFile);
            }
            fContent.setNewConfig(newCfg);
            // The old cfg is released only after everything points at newCfg.
            fConfigController.releaseConfig(fCfg);
            fCfg=newCfg;
            Log.log.write(new StringBuffer().append("Updated to config ").append(fCfg.configName).toString(),5);
        }
        return moreUpdates;
    }

    /**
     * Tries in a fixed priority: first cut the count when over the desired maximum, then compact
     * old or migrated sub indexes, then merge neighbours within the ratio. The first success sets
     * bag.reason.
     */
    protected static boolean getMergeCandidates(Bag bag) {
        if(bag.numberOfSubIndexes==0) {
            return false;
        }
        
        // When over the maximum but no triple or pair fits the limits, the later rules still get a
        // chance.
        if(bag.numberOfSubIndexes>bag.desiredMaximumNumberOfSubIndexes) {
            if(smallestGroupOfThreeOrTwo(bag)) {
                bag.reason="ReduceNumberOfIndexes";
                return true;
            }
        }
        if(proposeCompact(bag)) {
            bag.reason="OldIndex";
            return true;
        }
        if(proposeGroupOfThreeOrTwo(bag)) {
            bag.reason="SatisfiesRatio";
            return true;
        }
        
        if(bag.numberOfSubIndexes>bag.desiredMaximumNumberOfSubIndexes) {
            Log.log.write(
                "Merge cannot run yet index is above DesiredMaximumNumberOfSubIndexes.  " +
                "Consider increasing the value of MaxContentSizeInMBytes"
                ,3);
        }
        
        return false;
    }

    /**
     * Looks at every consecutive 2 or 3 sized set of subindexes
     * and returns the 2 or 3 sized set with the smallest sum
     * First tries for a 3 but if that fails tries for a 2.
     */
    protected static boolean smallestGroupOfThreeOrTwo(Bag bag) {
        // getMergeCandidates only gets here with more sub indexes than the desired maximum, so
        // there are at least two; exactly two has no triple to try.
        if(bag.numberOfSubIndexes==2) {
            if(bag.sizes[0]==-1 || bag.sizes[1]==-1) {
                return false;
            }
            return checkProposal(bag,0,2);
        }
        // Search for the consecutive three with the smallest combined size
        long smallest = Long.MAX_VALUE;
        int small = 0;
        // Triples holding a size of -1 are skipped. If all are skipped, small stays 0 and
        // checkProposal rejects any span containing -1.
        for(int i = 0; i < bag.numberOfSubIndexes-2; i++) {
            if(bag.sizes[i]==-1 || bag.sizes[i+1]==-1 || bag.sizes[i+2]==-1) {
                continue;
            }
            long combinedSize = bag.sizes[i] + bag.sizes[i+1] + bag.sizes[i+2];
            if(combinedSize < smallest) {
                small = i;
                smallest = combinedSize;
            }
        }
        if(checkProposal(bag,small,3)) {
            return true;
        }
        // The triple failed, so this keeps the cheaper pair inside it. For sizes 10,4,6, 14 > 10
        // moves small on, and 4 and 6 are proposed.
        if(bag.sizes[small]+bag.sizes[small+1] > bag.sizes[small+1]+bag.sizes[small+2]) {
            small++;
        }
        return checkProposal(bag,small,2);
    }

    /**
     * Proposes compacting a single sub index which is older than
     * compactEveryNDays or was migrated, trying the oldest first.
     */
    protected static boolean proposeCompact(Bag bag) {
        long timeNow = new Date().getTime();
        long[] timeElapsed = new long[bag.numberOfSubIndexes];
        int[] indexNumber = new int[bag.numberOfSubIndexes];
        int j = 0; 			// actual, after skipping over the -1s
        int[] bMigrate = new int[bag.numberOfSubIndexes];
        
        // Entries whose modTime is -1 are left out; j counts the rest.
        for(int i = 0; i < bag.numberOfSubIndexes; i++) {
            if(bag.modTime[i]!=-1) {
                indexNumber[j]=i;
      		    timeElapsed[j]=timeNow-bag.modTime[i];
                bMigrate[j] = bag.bMigratedIndex[i]?1:0;
                j++;
            }
        }
        // Sort by elapsed time together with the index number
        // Now oldest is first
        for(int k = 0; k < j-1; k++) {
            for(int m = k+1; m < j; m++) {
                if(timeElapsed[k]<timeElapsed[m]) {
                    swap(timeElapsed,k,m);
                    swap(indexNumber,k,m);
                    swap(bMigrate,k,m);
                }
            }
        }	
        for(int i = 0; i < j; i++) {
            // 86400000 ms is one day, and the long literal keeps the product from overflowing int.
            // The default of 30 days is 2592000000 ms. Migrated sub indexes qualify whatever their
            // age.
            if(timeElapsed[i]>bag.compactEveryNDays*86400000L || bMigrate[i]==1) {
                if(checkProposal(bag,indexNumber[i],1)) {
                    return true;
                }
                Log.log.write(new StringBuffer().append("Can\'t compact ").
                    append(bag.indexNames[indexNumber[i]]).append(". ").
                    append("Consider increasing the value of MaxContentSizeInMBytes").toString(),3);
            } 
        }
        return false;
    } 
    
    protected static void swap(int[] arr,int i,int j) {
        int temp=arr[i];
        arr[i]=arr[j];
        arr[j]=temp;
    }

    protected static void swap(long[] arr,int i,int j) {
        long temp=arr[i];
        arr[i]=arr[j];
        arr[j]=temp;
    }

    /**
     * Fills in the tables of starts, lens, size for all the
     * contiguous subsets of length 2 and 3 which pass the test.
     * Then it sorts the tables, largest first,
     * and probes each entry in turn
     */
    protected static boolean proposeGroupOfThreeOrTwo(Bag bag) {
        int[] start = new int[2*bag.numberOfSubIndexes]; 
        int[] len = new int[2*bag.numberOfSubIndexes];
        long[] size = new long[2*bag.numberOfSubIndexes];
        int nr = bag.neighbouringIndexRatio;
        int k = 0;
        for(int i = 0; i < bag.numberOfSubIndexes-2; i++) {
            if(bag.sizes[i]==-1 || bag.sizes[i+1]==-1 || bag.sizes[i+2]==-1) {
                continue;
            }
            long max = Math.max(Math.max(bag.sizes[i],bag.sizes[i+1]),bag.sizes[i+2]);
            // A triple is kept only if the two smaller sizes times the ratio reach the largest.
            // With ratio 3, sizes 100,30,20 give 150 and pass, while 100,10,20 give 90 and are
            // skipped. Every member equal to the max is zeroed, so 50,50,10 gives 30 against 50
            // and is skipped.
            if((((bag.sizes[i]==max)?0:bag.sizes[i])+
                ((bag.sizes[i+1]==max)?0:bag.sizes[i+1])+
                ((bag.sizes[i+2]==max)?0:bag.sizes[i+2]))*nr<max) {
                continue;
            }
            start[k]=i;
            len[k]=3;
            size[k]=bag.sizes[i]+bag.sizes[i+1]+bag.sizes[i+2];
            k++;
        }
        for(int i = 0; i < bag.numberOfSubIndexes-1; i++) {
            if(bag.sizes[i]==-1 || bag.sizes[i+1]==-1) {
                continue;
            }
            // A pair is kept when the larger is at most ratio times the smaller. With ratio 3, 90
            // and 30 pass but 91 and 30 fail.
            if(!((bag.sizes[i]>=bag.sizes[i+1] && nr*bag.sizes[i+1]>=bag.sizes[i]) ||
                 (bag.sizes[i+1]>=bag.sizes[i] && nr*bag.sizes[i]>=bag.sizes[i+1]))) {
                continue;
            }
            start[k]=i;
            len[k]=2;
            size[k]=bag.sizes[i]+bag.sizes[i+1];
            k += 1;
        }
        // Sorts the candidates by combined size, largest first, swapping the three parallel arrays
        // together so each start and length stays with its size.
        for(int i = 0; i < k-1; i++) {
            for(int j = i+1; j < k; j++) {
                if(size[i]<size[j]) {
                    swap(size,i,j);
                    swap(start,i,j);
                    swap(len,i,j);
                }
            }
        }
        for(int i = 0; i < k; i++) {
            if(checkProposal(bag,start[i],len[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates a proposed set of indexes to merge, and stores
     * it in the bag if it passes
     * @return true if the len consecutive subindexes should be merged
     */
    protected static boolean checkProposal(Bag bag,int pos,int len) {
        bag.candidateCombinedSize=0;
        for(int i = pos; i < pos+len; i++) {
            if(bag.sizes[i]==-1) {
                return false;
            }
            bag.candidateCombinedSize+=bag.sizes[i];
            if(bag.sizes[i]>bag.subIndexCapSizeInBytes) {
                return false;
            }
        }
        // The lockOutSize limit applies to the combined size; the subIndexCap limit above applies
        // to each member.
        if(bag.candidateCombinedSize>=bag.lockOutSize) {
            return false;
        }
        // Projected content size in MB: current + accumulator + candidate bytes >> 20. For
        // example, 40000 + 30 + (12 GB >> 20 = 12288) = 52318 exceeds the default 50000, so the
        // merge is refused.
        if(bag.currentContentSizeInMBytes+bag.accumulatorSizeInMBytes+(bag.candidateCombinedSize>>20)>bag.maxContentSizeInMBytes) {
            return false;
        }
        bag.candidateStart=pos;
        bag.candidateLength=len;
        return true;
    }

    /**
     * Marks a sub index as being merged
     * @return false if it was already marked
     */
    protected boolean lockMergeSubIndexNumber(String number) {
        synchronized(fMergingSubIndexes) {
            // HashSet.add returns false when the number is already marked, so the marking and the
            // test are one step.
            return fMergingSubIndexes.add(number);
        }
    }

    protected boolean isMergingSubIndexNumber(String number) {
        synchronized(fMergingSubIndexes) {
            return fMergingSubIndexes.contains(number);
        }
    }
    
    protected void unlockMergeSubIndexNumber(String number) {
        synchronized(fMergingSubIndexes) {
            if(fMergingSubIndexes.contains(number)) {
                fMergingSubIndexes.remove(number);
            }
        }
    }

    public int getVerifyIndexing() {
        return fVerifyIndexing;
    }

    public String getSubIndexName(int pos) {
        return fCfg.getSubIndexCommonInfoAt(pos).subIndexName;
    }

    public Iterator getConfigSubIndexIterator() {
        return fCfg.getSubIndexIterator();
    }
    
    public int getConfigNumberOfSubIndexes() {
        return fCfg.numberOfSubIndexes();
    }
    
    public int getDesiredMaximumNumberOfSubIndexes() {
        return fDesiredMaximumNumberOfSubIndexes;
    }
    
    public int getTailMergeMinimumNumberOfSubIndexes() {
        return fTailMergeMinimumNumberOfSubIndexes;
    }

    public int getCompactEveryNDays() {
        return fCompactEveryNDays;
    }
    
    public int getNeighbouringIndexRatio() {
        return fNeighbouringIndexRatio;
    }
    
    public int getCurrentContentSizeInMBytes() {
        return fIndexPerfData.fCurrentContentSizeInMBytes;
    }
    
    public int getMaxContentSizeInMBytes() {
        return fIndexPerfData.fMaxContentSizeInMBytes;
    }
    
    public int getSubIndexCapSizeInMBytes() {
        return fSubIndexCapSizeInMBytes;
    }
    
    public MergeSubIndexIteratorIterator getMergeIterator(int start,int length,DeleteMask dm) {
        SubIndexIterator[] sii = new SubIndexIterator[length];
        for(int i=0;i<length;i++) {
            sii[i]=new DeleteMaskIterator(dm,new MergeSubIndexIterator(fCfg.getSubIndexCommonInfoAt(start+i)));
        }
        return new MergeSubIndexIteratorIterator(fSection,fIni,sii);
    }

    /**
     * Registers a merged sub index and switches to the new config
     * @param s the maker of the merged sub index
     */
    public void commitMerge(SubIndexMaker s) {
        fCfg.modifySubIndexes(s);
        fConfigController.writeConfig(fCfg,new StringBuffer().append("new merged index ").append(s.sici.subIndexName).toString());
        // The written cfg's reference is dropped and the controller's current cfg is held in its
        // place.
        fConfigController.releaseConfig(fCfg);
        fCfg=fConfigController.getCurrentConfig();
        fContent.setNewConfig(fCfg);
    }
    
    public void dumpFromAccumulator(SubIndexIterator sII, SubIndexIterator sIIVerify) {
        // The accumulator log moves to the next number at offset 0 before the build, so the next
        // written cfg names the new sub index and the new empty log together.
        fCfg.accumLogNumber+=1;
        fCfg.accumOffset=0;
        SubIndexMaker si=makeIndex(IndexEngineLogAnalyzer.accumulatorString,fIni.getSection("IndexMaker"),sII,null,"AccumulatorDump",sIIVerify);
        // A sub index is registered only if it has postings; otherwise the dump leaves the sub
        // index list unchanged.
        if(si.bSubIndexHasPostings) {
            fCfg.modifySubIndexes(si);
            fContent.setNewConfig(fCfg);
        }
        // During accumulator log replay the log being read cannot be replaced. The switch is
        // deferred, and init dumps and commits afterwards.
        if(fInitOfAccumulator) {
            fInitOfAccumulatorDump=true;
        } else {
            fAccumulatorUpdater.setNewLog(fCfg.accumLogNumber, fCfg.accumOffset);
        }
    }
    
    private void doDeleteFile(String filename) {
        Log.log.write(new StringBuffer().append("Removing file/directory ").append(filename).toString(),5);
        // retry a few times before giving up
        for(int i=0;i<3;i++) {
            if(FileUtils.deleteFile(new File(filename))) {
                return;
            }
            GeneralUtils.sleep(100L);
        }
        if(!FileUtils.checkDeleteFile(filename)) {
            Log.log.write(new StringBuffer().append("Could not remove file/directory ").
                append(filename).append(" system permissions were insufficient.").toString(),2);
        } else {
            Log.log.write(new StringBuffer().append("Could not remove file/directory ").
                append(filename).append(" unknown failure.").toString(),2);
        }
    }

    public void cleanup(String cleanUpOption, boolean updateThreadsAreRunning) {
        
        StringHashSet deleteCandidates;
        
        // The set of files to delete is built under the same lock as lockNewSubIndexNumber, so a
        // number taken but not yet in a cfg is never chosen.
        synchronized(fLockedSubIndexes) {
            deleteCandidates = fConfigController.buildInactiveFileSet(cleanUpOption,updateThreadsAreRunning,fLockedSubIndexes);
            // null means there is nothing to delete.
            if(deleteCandidates==null) {
                return;
            }
        }

        // perform the deletes
        IntIterator iit = deleteCandidates.indexIterator();
        // Deletes run outside the lock; each file gets its own retries.
        while(iit.hasNext()) {
            String filename = deleteCandidates.get(iit.next());
            doDeleteFile(filename);
        }
        deleteCandidates=null;
    }

    /**
     * Creates a new index from migrated data and registers the index.
     */
    public void addMigratedIndex(SubIndexIterator sII) {
        SubIndexMaker si = makeIndex(
            IndexEngineLogAnalyzer.migrationString,fIni.getSection("IndexMaker"),sII,null,"Migration",null);
        if(si.bSubIndexHasPostings) {
            // Unlike an accumulator dump, a migration writes the cfg at once.
            fCfg.modifySubIndexes(si);
            fConfigController.writeConfig(fCfg,new StringBuffer().append("new migrated index ").append(si.sici.subIndexName).toString());
        }
    }

    /** Creates a Subindex from the given set of deletes
     * @param newIndexNumber
     * @param typeOfDump e.g. AccumulatorDump, WholeIndexDump, Migration etc
     * @param section
     * @param sII
     * @param mergingIndexes 
     * @param reason the reason this subindex is being added "NewIndexFromAccumulator" etc.
     * @param sIIVerify for optional VerifyIndex usage
     * @return SubIndexMaker
     */
    public SubIndexMaker makeIndex(String newIndexNumber, String typeOfDump, String section,
            SubIndexIterator sII, String[] mergingIndexes, String reason, SubIndexIterator sIIVerify) {
        return makeIndex(newIndexNumber,IndexEngineLogAnalyzer.mergeString,fIni.getSection(section),sII,mergingIndexes,reason,sIIVerify);
    }
    
    /**
     * @param typeOfDump e.g. AccumulatorDump, WholeIndexDump, Migration etc
     * @param section
     * @param sII
     * @param mergingIndexes this is null unless this is a merge
     * @param sIIVerify 
     * @param reason the reason this subindex is being added "NewIndexFromAccumulator" etc.
     */
    public SubIndexMaker makeIndex(String typeOfDump, IniSection section, 
            SubIndexIterator sII, String[] mergingIndexes, String reason, SubIndexIterator sIIVerify) {
        return makeIndex(fConfigController.getNextSubIndexNumber(),typeOfDump,section,sII,mergingIndexes,reason,sIIVerify);
    }
    
    /**
     * @param newIndexNumber
     * @param typeOfDump e.g. AccumulatorDump, WholeIndexDump, Migration etc
     * @param section
     * @param sII
     * @param mergingIndexes 
     * @param reason the reason this subindex is being added "NewIndexFromAccumulator" etc.
     * @param sIIVerify 
     * @return SubIndexMaker
     */
    private SubIndexMaker makeIndex(String newIndexNumber, String typeOfDump,
        IniSection section, SubIndexIterator sII, String[] mergingIndexes, String reason, SubIndexIterator sIIVerify) {

        long indexStartTime=new Date().getTime();        
        Log.log.write(typeOfDump,new StringBuffer().append("SubIndex ").append(newIndexNumber).append(" ").append(IndexEngineLogAnalyzer.buildStartString).toString(),5);
        
        SubIndexMaker si;
        if(null != mergingIndexes){
            si=new SubIndexMaker(section,fIndexDirectory,newIndexNumber,sII,reason,mergingIndexes,fAccumulator.getTokenizer());
        }else{
            si=new SubIndexMaker(section,fIndexDirectory,newIndexNumber,sII,reason,fAccumulator.getTokenizer());
        }
        Log.log.write(typeOfDump,
            new StringBuffer().
            append("SubIndex ").append(newIndexNumber).append(" ").append(IndexEngineLogAnalyzer.buildEndString).append(": Elapsed time is ").
            append(String.valueOf(new Date().getTime()-indexStartTime)).append(" msec").toString(),5);
       
        indexStartTime=new Date().getTime();
        // Level 0 is raised to 1 for good, so the basic file checks always run.
        if(fVerifyIndexing==0) fVerifyIndexing=1;
        // Compared by reference, so only the migrationString constant itself skips verification.
        if (typeOfDump!=IndexEngineLogAnalyzer.migrationString){
            {Log.log.write(new StringBuffer().append("Verifying index ").append(newIndexNumber).append(" at level ").
                append(String.valueOf(fVerifyIndexing)).toString(),5);}
            try {
                VerifyIndex.testSubIndexFiles(si.sici,si.sici.core,"core",false);
                VerifyIndex.testSubIndexFiles(si.sici,si.sici.other,"other",false);
                VerifyIndex.testSubIndexFiles(si.sici,si.sici.region,"region",false);
                // Level 2 and up repeats the file checks with the extra flag; level 3 also
                // compares the new sub index against sIIVerify when one is given.
                if(fVerifyIndexing>1) {
                    VerifyIndex.testSubIndexFiles(si.sici,si.sici.core,"core",true);
                    VerifyIndex.testSubIndexFiles(si.sici,si.sici.other,"other",true);
                    VerifyIndex.testSubIndexFiles(si.sici,si.sici.region,"region",true);
                }
                if(fVerifyIndexing>2 && null != sIIVerify) {
                    MigratePartition.verifyNewIndex(sIIVerify , si.sici, this);
                }
                {Log.log.write(new StringBuffer().append("Verifying index ").
                    append(newIndexNumber).append(" at level ").
                    append(String.valueOf(fVerifyIndexing)).append(" took ").
                    append(String.valueOf(new Date().getTime()-indexStartTime)).append(" msec").toString(),5);}
            } catch(SearchRuntimeException e) {
                { Log.log.write(new StringBuffer().append("Verifying index ").append(newIndexNumber).append(" failed:").append(e.getMessage()).toString(),2); }
                // A failed verification is logged and rethrown; the sub index is then never
                // registered by the callers here.
                throw e;
            }
        }
        
        return si;
    }
 
  
    /**
     * Encodes an int as four little-endian bytes
     */
    protected static byte[] getByteArray(int value) {
        // Little-endian: 258 becomes {0x02,0x01,0x00,0x00}. getInt reverses it, and negative
        // values round-trip too.
        byte[] result = new byte[4];
        result[0]=(byte)(value & 0xFF);
        result[1]=(byte)((value>>8) & 0xFF);
        result[2]=(byte)((value>>16) & 0xFF);
        result[3]=(byte)((value>>24) & 0xFF);
        return result;
    }
    
    protected static int getInt(byte[] value) {
        // Log keys and values holding IDs must be exactly four bytes.
        if(value.length!=4) {
            throw new SearchRuntimeException("Internal error");
        }
        return ((value[0]&0xFF) |
        (((value[1]&0xFF))<<8) |
        (((value[2]&0xFF))<<16) |
        (((value[3]&0xFF))<<24));
    }
    
    private final void doAddFieldOrRegion(FieldDefn fieldDefn) {
        fMetadata.addField(fieldDefn);
    }
    
    private final void doBadObject(int internalObjectID) {
        // wipe out metadata for the internalObjectID	
        // save checkSum and wipe out other metadata
        fMetadata.removeDiscardFields(internalObjectID);       
        	 	
        // set checkSum to "0"
        checkSumField.set(internalObjectID,"0");
    }

    private final void doAddDumpedGlobal(byte[] globalmetadata) {
        if(globalmetadata!=null) {
            fMetadata.addDumpedGlobal(new ByteArrayInputStream(globalmetadata));
        }
    }
    
    private final void doAddOrReplaceGlobal(String objid,MetadataFieldValueList fvl) {
        if(null!=fvl) {
            fMetadata.setGlobalFieldValues(objid,fvl);
        }
    }   
    
    private final void doAddNewID(byte[] objid,int internalObjectID) {
        String externalObjectID=convertToExternalID(objid);
        if(sStreamToDumpKeys!=null) {
            dumpKey("n",externalObjectID);
        }
        int addedInternalObjectID=fMetadata.addID(externalObjectID);
        // Replay must give each external ID the same internal ID as the original run; a different
        // ID throws.
        if(addedInternalObjectID!=internalObjectID) {
            throw new SearchRuntimeException(new StringBuffer().
                append("Adding a new external id produced a different internal object id than expected for (").
                append(externalObjectID).
                append(") got ").
                append(addedInternalObjectID).
                append(" expected ").
                append(internalObjectID).toString(),1);
        }
    }
    
    private final void doDeleteMetadata(int internalObjectID) {
        fMetadata.delete(internalObjectID);
    }
    
    /**
     * Content stays in place; queries and dumps filter deleted IDs through the delete mask.
     */
    private final void doDeleteContent(int internalObjectID) {
        // nothing to do for content
    }
    
    private final void doAddMetadata(int internalObjectID, MetadataFieldValueList fvl) {
        if(sStreamToDumpKeys!=null) {
            dumpKey("a",fMetadata.getExternalID(internalObjectID));
        }
        fMetadata.setFieldValues(internalObjectID,fvl,true);
    }
    
    private final void doReplaceMetadata(int internalObjectID, MetadataFieldValueList fvl) {
        if(sStreamToDumpKeys!=null) {
            dumpKey("r",fMetadata.getExternalID(internalObjectID));
        }
        fMetadata.setFieldValues(internalObjectID,fvl,false);
    }    
    
    private final void doModifyMetadata(int internalObjectID, MetadataFieldValueList fvl) {
        if (sStreamToDumpKeys!=null) {
            dumpKey("m",fMetadata.getExternalID(internalObjectID));
        }
        fMetadata.setFieldValues(internalObjectID,fvl,false,true);
    }
       
    private final boolean doAddContent(int internalObjectID, Accumulator.ContentAddOperation addOperation, String externalObjectID) {
            String s=fMetadata.getFieldValue(internalObjectID,this.fContentRegionFieldName);
            if(externalObjectID!=null && s!=null) { {Log.log.write(new StringBuffer().append("Mimetype of ").append(String.valueOf(externalObjectID)).append(" is ").append(s).toString(),5);} }
        // Region indexing is on only when the region field equals the configured value, by default
        // OTFilterMIMEType equal to text/xml. It returns false when the accumulator cannot take
        // the content.
        return fAccumulator.set(internalObjectID,addOperation,s!=null && s.equals(this.fContentRegionFieldValue));
    }

    public Tokenizer getTokenizer() {
        return fAccumulator.getTokenizer();
    }
    
    public WordIter getWordIterator(UTF8StringRange range) {
        return new TwoWordIter(fContent.getPostingsWordIterator(range),
                               fAccumulator.getWordIterator(range));
    }
    
    /**
     * Provides access to the metadata residing in this partition through an interface
     * @return the metadata stored in this Partition 
     */
    public IMetadata getMetadata() { 
        return fMetadata;
    }

    /**
     * Converts a UTF-8 encoded id to a String
     * @throws SearchRuntimeException if the id is not UTF-8
     */
    public static final String convertToExternalID(byte[] objid) {
        String externalObjectID=UTF8.convert(objid);
        if(externalObjectID==null) {
            throw new SearchRuntimeException("The specified id is not UTF-8");
        }
        return externalObjectID;
    }

    public void profile(ProfileType type, Profile profile) {
        profile.setClassId(Index.class.getName());
        profile.set("accumulator", ProfileLevel.COMPONENTS, fAccumulator);
        profile.set("metadata", ProfileLevel.COMPONENTS, fMetadata);
        profile.set("indexName", ProfileType.UNSPECIFIED, 0, getIndexName());
        if(type.isType(ProfileType.CONVERSION)) {
            String partitionMode = fPartitionSection.getString("PartitionMode", "ReadWrite");
            profile.set("partitionMode", ProfileType.CONVERSION, 0, partitionMode);
        }
    }

    /**
     * Merges the content postings words with the accumulator words as one ascending stream.
     */
    public class TwoWordIter implements WordIter {
		
        private WordIter first;
        private WordIter second;
        private boolean bFirstTime;
		
        public TwoWordIter(WordIter first,WordIter second) {
            this.first=first;
            this.second=second;
            bFirstTime=true;
        }
    
        public boolean hasCurrentWord() {
            return first.hasCurrentWord() || second.hasCurrentWord();
        }
    
        public boolean nextWord() {
            if(!bFirstTime) {
                if(first.hasCurrentWord()&&second.hasCurrentWord()) {
                    int res=UTF8String.compare(first.getCurrentWord(),second.getCurrentWord());
                    if(res==0) {
                        return first.nextWord()|second.nextWord();
                    }
                    if(res>0) {
                        second.nextWord();
                        return true;
                    } else {
                        first.nextWord();
                        return true;
                    }
                } else if(first.hasCurrentWord()) {
                    return first.nextWord();
                } else {
                    return second.nextWord();
                }
            } else {
                bFirstTime=false;
                return first.nextWord()|second.nextWord();
            }
        }
		
        public byte[] getCurrentWord() {
            if(first.hasCurrentWord()&&second.hasCurrentWord()) {
                // Returns the smaller current word by UTF8String.compare; on a tie the second
                // iterator's word is returned.
                if(UTF8String.compare(first.getCurrentWord(),second.getCurrentWord())>=0) {
                    return second.getCurrentWord();
                } else {
                    return first.getCurrentWord();
                }
            } else if(first.hasCurrentWord()) {
                return first.getCurrentWord();
            } else {
                return second.getCurrentWord();
            }
        }
    
        public void done() {
            first.done();
            second.done();
        }
    
	public IndexIndexInfo getIndexIndexInfo() {
	   return null;	
	}
    }
	
    protected class UpdateAccumulatorFromDisk extends BaseUpdateFromDisk {
        public void init() {
            try {
                File f = new File(fCfg.getAccumLogFilePrefix()+fCfg.accumLogNumber);
                Log.log.write(new StringBuffer().append("Loading accumulator log (").append(f.getCanonicalPath()).append("), size=").append(f.length()).append(".").toString(),4);
            } catch(IOException e) {
                throw new SearchRuntimeException(e);
            }
            if(fCfg==null) {
                return;
            }
            long startTime=GeneralUtils.getTime();
            
            // While set, dumpFromAccumulator defers the log switch. It is cleared in finally even
            // if replay fails.
            fInitOfAccumulator = true;
            try {
                fInitOfAccumulatorDump=false;
                super.init(fCfg.getAccumLogFilePrefix(),fCfg.accumLogNumber,fCfg.accumOffset);
            } finally {
                fInitOfAccumulator = false;
            }
            // Replay overflowed the accumulator at least once: dump the rest and commit, so the
            // cfg names the new log.
            if(fInitOfAccumulatorDump) {
                doDumpAccumulatorToSubIndex();
                commitUpdate("Accumulator log didn't fit, so multiple accumulator dumps were produced.");
            }
            
            Log.log.write(new StringBuffer().append(IndexEngineLogAnalyzer.accumulatorLogTookString).append(" ").append(GeneralUtils.getTimeDiff(startTime)).append(" ").append(IndexEngineLogAnalyzer.millisecondString).toString(),4);
        }
        
        void setConfigPos(long newPos) {
            fCfg.accumOffset=newPos;
        }
        
        void updateMultiLog(long newLogNumber, long logOffset) {
            // accumulator only moves forward in steps of one
            if(logNumber<newLogNumber) {
                fAccumulator.reset();
                setNewLog(newLogNumber,0);
            }
            update(newLogNumber,logOffset);
        }

        public void process(int type,long keyLocation,byte[] keyBytes,long valueLocation,byte[] valueBytes) {
            switch(type) {
                case Index.sAdd:
                    int id=Index.getInt(keyBytes);
                    String content = UTF8.interpret(valueBytes);
                    if(content==null) {
                        throw new SearchRuntimeException("Null content during accumulator log playback.");
                    }
                    int size = content.length();
                    // Replayed content longer than fTruncationSize chars is cut to that length.
                    if(size>fTruncationSize) {
                        content = content.substring(0,fTruncationSize);
                        Log.log.write(new StringBuffer().
                            append("Truncating content externalID=").
                            append(fMetadata.getExternalID(id)).append(" internalID=").
                            append(id).append(" size was ").append(size).
                            append(" now is ").append(content.length()).toString(),3);
                    }
                    if(!doAddContent(id,fAccumulator.createAddOperation(id,content),null)) {
                        // A reader cannot dump, so overflow during its playback throws. An updater
                        // dumps and retries once.
                        if(!fIsUpdater){
                            throw new SearchRuntimeException("Content playback failed!");
                        }
                        doDumpAccumulatorToSubIndex();
                        if(!doAddContent(id,fAccumulator.createAddOperation(id,content),null)) {
                            throw new SearchRuntimeException("Content playback failed!");
                        }
                    }
                    break;
                case Index.sAddCompleteDictionary:
                    if(!doAddContent(Index.getInt(keyBytes),fAccumulator.createAddOperation(valueBytes),null)) {
                        if(!fIsUpdater){
                            throw new SearchRuntimeException("Content playback failed!");
                        }
                        doDumpAccumulatorToSubIndex();
                        if(!doAddContent(Index.getInt(keyBytes),fAccumulator.createAddOperation(valueBytes),null)) {
                            throw new SearchRuntimeException("Content playback failed!");
                        }
                    }
                    break;
                case Index.sDelete:
                    // Delete records carry a null value; anything else means the log is not as
                    // written.
                    if(valueBytes!=null) {
                        throw new SearchRuntimeException("Internal error");
                    }
                    doDeleteContent(Index.getInt(keyBytes));
                    break;
                default:
                    throw new SearchRuntimeException("Internal error");
            }
        }
    }

    public class UpdateMetadataFromDisk extends BaseUpdateFromDisk {
        
        public UpdateMetadataFromDisk() {
            try {
                File f = new File(fCfg.getMetaLogFilePrefix()+fCfg.metaNumber);
                Log.log.write(new StringBuffer().append("Loading metadata log (").append(f.getCanonicalPath()).append("), size=").append(f.length()).append(".").toString(),4);
            } catch(IOException e) {
                throw new SearchRuntimeException(e);
            }
            long startTime=GeneralUtils.getTime();
            if(fCfg!=null) {
                init(fCfg.getMetaLogFilePrefix(),fCfg.metaNumber,fCfg.metaOffset);
                Log.log.write(new StringBuffer().append(IndexEngineLogAnalyzer.metaLogTookString).append(" ").append(GeneralUtils.getTimeDiff(startTime)).append(" ").append(IndexEngineLogAnalyzer.millisecondString).toString(),4);
            }
        }
        
        void init(String filenamePrefix, long logNumber, long logPos) {
            if(fMetadata.fMOD!=null) {
        	    fMetadata.fMOD.startReadingFromMetaLog();
            }
            try {
                super.init(filenamePrefix,logNumber,logPos);
            } finally {
                if(fMetadata.fMOD!=null) {
                    fMetadata.fMOD.finishReadingFromMetaLog();
                }
            }
        }

        void setConfigPos(long newPos) {
            fCfg.metaOffset=newPos;
        }
        
        void updateMultiLog(long newLogNumber, long logOffset) {
            // Every intermediate log is read to its end, then the next one opens at 0, until the
            // target number is reached.
            while(logNumber<newLogNumber) {
                read(this.logPos,log.getMaxPos());
                this.logNumber+=1;
                // if there is a next one read it from the start
                logPos=0;
                log.done();
                log=new BlobLog(new StringBuffer().append(this.filenamePrefix).append(this.logNumber).toString(),0,fIsUpdater);
            }
            update(newLogNumber, logOffset);
        }
        
        /**
         * Overridden to notify the metadata on disk part around log playback
         */
        public void update(long newLogNumber, long logOffset) {
            // Playback is bracketed by start and finish on the on-disk metadata part, with finish
            // in finally.
            if(fMetadata.fMOD!=null) {
        	    fMetadata.fMOD.startReadingFromMetaLog();
            }
            try {
                super.update(newLogNumber,logOffset);
            } finally {
                if(fMetadata.fMOD!=null) {
                    fMetadata.fMOD.finishReadingFromMetaLog();
                }
            }
        }

       /**
        * Append elements of data to the log.
        * @return long the offset position so far into the log
        */        
        public long write(int type,byte[] key) {
            return log.write(type,key,null);
        }
        
        public void write(int type,byte[] key, MetadataFieldValueList fvl) {
            // With no open log, nothing is written and the change is applied in memory only.
            if(log!=null) {
                // using the Externalizable interface
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
                try {
                    ObjectOutput out = new ObjectOutputStream(buffer);
                    fvl.writeExternal(out);
                    out.flush();
                } catch(IOException e) {
                    throw new SearchRuntimeException("Unable to serialize metadata");
                }
                log.write(type,key,buffer.toByteArray());
            }
        }
        
        public boolean commit() {
            boolean result = super.commit();
            updateMetaLogSize();
            return result;
        }
        
        private MetadataFieldValueList doRehydrateFVL(byte[] b, boolean useNewFormat) throws IOException {
            MetadataFieldValueList fvl=new MetadataFieldValueList();
            ObjectInput in=new ObjectInputStream(new ByteArrayInputStream(b));
            if(useNewFormat) {
                fvl.readExternal(in);
            } else {
                fvl.readExternalVersion1(in);
            }
            return fvl;
        }
        
        private MetadataFieldValueList rehydrateFVL(byte[] b) {
            // Version 3 and later logs use the new format only. Older logs try version 1 first,
            // then the new format, and the error reports the first failure.
            if(log.fVersion>=3) {
                // new format only
                try {
                    return doRehydrateFVL(b,true);
                } catch(IOException e) {
                    throw new SearchRuntimeException("Unable to rehydrate metadata",e);
                }
            }
            
            // try the old format
            try {
                return doRehydrateFVL(b,false);
            } catch(Exception e) {
                // try the new format
                try {
                    return doRehydrateFVL(b,true);
                } catch(Exception e2) {
                    // both failed
                    throw new SearchRuntimeException("Unable to rehydrate metadata at new or old format",e);
                }
            }
        }
        
        public void process(int type,long keyLocation,byte[] keyBytes,long valueLocation,byte[] valueBytes) {
            switch(type) {
                case Index.sNewID:
                    // Key is the UTF-8 external ID, value the four-byte internal ID.
                    doAddNewID(keyBytes,Index.getInt(valueBytes));
                    break;
                case Index.sDelete:
                    if(valueBytes!=null) {
                        throw new SearchRuntimeException("Internal error");
                    }
                    doDeleteMetadata(Index.getInt(keyBytes));
                    break;
                case Index.sAdd:
                    doAddMetadata(Index.getInt(keyBytes),rehydrateFVL(valueBytes));
                    break;
                case Index.sReplace:
                    doReplaceMetadata(Index.getInt(keyBytes),rehydrateFVL(valueBytes));
                    break;
                case Index.sModify:
                    doModifyMetadata(Index.getInt(keyBytes),rehydrateFVL(valueBytes));
                    break;
                case Index.sAddOrReplaceGlobal:
                    doAddOrReplaceGlobal(com.weldero.util.UTF8.convert(keyBytes),rehydrateFVL(valueBytes));
                    break;
                case Index.sAddDumpedGlobal:
                    doAddDumpedGlobal(keyBytes);
                    break;
                case Index.sAddFieldOrRegion:
                    if(valueBytes!=null) {
                        throw new SearchRuntimeException("Internal error");
                    }
                    doAddFieldOrRegion(FieldDefn.create(UTF8.convert(keyBytes)));
                    break;	  
                case Index.sBadObject:
                    doBadObject(Index.getInt(keyBytes));
                    break;
                //Meta log playback of Meta field fModes
                case Index.sMetaLog_MOD_Pointer:
                case Index.sMetaLog_MOD_FieldValues:
                    // These record types are written by the on-disk metadata part and replayed by
                    // it; fMOD must be non-null.
                    fMetadata.fMOD.doMetaLogPlayback(type,keyLocation,keyBytes,valueLocation,valueBytes);
                    break;
                default: throw new SearchRuntimeException("Internal error");
            }
        }
    }
	
    private abstract class BaseUpdateFromDisk implements BlobLog.Callback {
        
       public BlobLog log;
       public String filenamePrefix;
       public long logNumber;
       public long logPos;
        
        void setNewLog(long logNumber, long logPos) {
            this.logNumber=logNumber;
            this.logPos=logPos;
            // The old log is closed before the new one is opened.
            if(log!=null) {
                log.done();
                log=null;
            }
            log=new BlobLog(new StringBuffer().append(filenamePrefix).append(logNumber).toString(),logPos,fIsUpdater);
        }
        
        void init(String filenamePrefix, long logNumber, long logPos) {
            this.filenamePrefix = filenamePrefix;
            setNewLog(logNumber,logPos);
        // Replays the log from its start up to the committed position.
        read(0,logPos);
    }
        
    public void done() {
        if(log!=null) {
           log.done();
           log=null;
        }
    }
    
        final void read(long fromPos, long toPos) {
            // no logging from this thread while the log is played back
            Log.log.toggleLoggingForCurrentThread(false);
            try {
                log.read(fromPos,toPos,this);
            } finally {
                Log.log.toggleLoggingForCurrentThread(true);
            }
            Log.log.write(new StringBuffer().append("Finished processing ").append(filenamePrefix).append(logNumber).toString(),5);
        }
        
        abstract void updateMultiLog(long newLogNumber, long logOffset);
        
        public void update(long newLogNumber, long logOffset) {
            if(log==null) {
                return;
            }
            // Same log: read only from the last position to the new offset. An older log number is
            // an error, and a newer one goes to the subclass.
            if(this.logNumber == newLogNumber) {
                read(this.logPos,logOffset);
                this.logPos=logOffset;
            } else if(this.logNumber> newLogNumber) {
                throw new SearchRuntimeException(new StringBuffer().
                    append("Internal Error - log file ").append(this.filenamePrefix).
                    append(" was at number ").append(this.logNumber).
                    append(" but the new log number is older ").append(newLogNumber).toString());
            } else {
                updateMultiLog(newLogNumber, logOffset);
            }
        }
        
        abstract void setConfigPos(long newPos);
        
        public boolean commit() {
            // True when the log grew, which also moves the cfg offset. Equal means no change, and
            // a smaller position throws.
            long newPos=log.commit();
            if(newPos>logPos) {
        	    logPos=newPos;
        	    setConfigPos(newPos);
        	    return true;
            } else if(newPos==logPos) {
                return false;
            } else {
                // this is an internal error
                throw new SearchRuntimeException(new StringBuffer().
                    append("Internal error - log file ").append(this.filenamePrefix).
                    append(this.logNumber).
                    append(" old position ").append(logPos).
                    append(" but new position is smaller ").append(newPos).toString());
            }
        }
        
        /**
        * Append elements of data to the log, with key being the first element.
        * @return long the offset position so far into the log
        */
        public long write(int type,byte[] key, byte[] value) {
            if(log==null) {
                throw new SearchRuntimeException("Internal Error");
            }
            return log.write(type,key,value);
        }
    }
}
