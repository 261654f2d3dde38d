/*
 * Shared configuration vocabulary for the grid processes: ini key names paired with their
 * defaults, section names and prefixes, file names and prefixes, option values, and numeric codes
 * such as partition modes. GridProcessBase reads some of these keys through IniSection getters
 * with the defaults here, and reads the registry port and, in one overload, the admin port with no
 * fallback. Implementing the interface brings these names, plus those of IndexConstants and
 * ServerConstants, into scope unqualified, which is how GridProcessBase uses them.
 */
package com.weldero.search.grid;

import com.weldero.search.index.IndexConstants;
import com.weldero.server.ServerConstants;

/**
 * Interface fields are implicitly public static final, so the modifiers written below add nothing;
 * an implementing class inherits the constants of all three interfaces.
 */
public interface GridConstants extends IndexConstants, ServerConstants
{
    /**
     * Prefixes for per-role ini section names, one for each grid process role.
     */
    public final static String sUpdateDistributor_SectionPrefix = "UpdateDistributor_";

    public final static String sIndexEngine_SectionPrefix = "IndexEngine_";
    
    public final static String sSearchFederator_SectionPrefix = "SearchFederator_";

    public final static String sSearchEngine_SectionPrefix = "SearchEngine_";

    public final static String sSearchAgent_SectionPrefix = "SearchAgent_";

    /**
     * One key shared by all roles, with a separate testing default per role; the four values
     * differ from one another and from the admin and registry defaults below.
     */
    public final static String sRMIServerPort_Key = "RMIServerPort";
    public static final int sRMIServerPortUD_TestingDefault = 18022;
    public static final int sRMIServerPortSF_TestingDefault = 18055;
    public static final int sRMIServerPortSE_TestingDefault = 18044;
    public static final int sRMIServerPortIE_TestingDefault = 18066;

    public final static String sLogfile_Key = "Logfile";
    /**
     * Read by GridProcessBase.loadLogSettings through getPositiveInteger with these defaults, so
     * absent keys give RequestsPerLogFlush 1, CreationStatus 0 and DebugLevel 5.
     */
    public final static String sRequestsPerLogFlush_Key = "RequestsPerLogFlush";
    public final static int sRequestsPerLogFlush_Default = 1;
    public final static String sCreationStatus_Key = "CreationStatus";
    public final static int sCreationStatus_Default = 0;
    public final static String sDebugLevel_Key = "DebugLevel";
    public static final int sDebugLevel_Default = 5;

    public final static String sRMIRegistryPort_Key = "RMIRegistryPort";
    /**
     * reloadSettings reads the registry port from the General section with
     * getNonZeroPositiveInteger and no default, so this testing value is not applied there.
     */
    public final static int sRMIRegistryPort_TestingDefault = 1099;
    
    public final static String sRMIPolicyFile_Key = "RMIPolicyFile";
    /**
     * Both defaults are relative names that reloadSettings passes through getURLPath as fallbacks
     * for the policy file and codebase.
     */
    public final static String sRMIPolicyFile_Default = "otrmi.policy";
    
    public final static String sRMICodebase_Key = "RMICodebase";
    public static final String sRMICodebase_Default = "../bin/otsearch.jar";

    public final static String sRMIAdminPort_Key = "RMIAdminPort";
    public final static int sRMIAdminPort_TestingDefault = 8997;
    
    public final static String sRMILogFile_Key = "RMILogFile";
    public final static String sRMILogFile_Default = "RMIRegistry.log";
    public final static String sRMILogTreatment_Key = "RMILogTreatment";
    public final static int sRMILogTreatment_Default = 0;
    public final static String sRMILogLevel_Key = "RMILogLevel";
    public final static int sRMILogLevel_Default = 10;
    
    public final static String sAdminPort_Key = "AdminPort";
    /**
     * The two-argument loadNonLogSettings reads AdminPort with no default, so these per-role
     * values are not used by it; the three-argument overload takes the port from its caller
     * instead.
     */
    public static final int sAdminPortUD_TestingDefault = 8996;
    public static final int sAdminPortIE_TestingDefault = 8995;
    public static final int sAdminPortSF_TestingDefault = 8994;
    public static final int sAdminPortSE_TestingDefault = 8993;
    
    public final static String sPhonetic_Key = "Phonetic";
    public final static String sPhonetic_Fuzzy = "fuzzy";
    public final static String sPhonetic_Soundex = "soundex";    
	public final static String sAdminServerHostName_Key = "AdminServerHostName";
    /**
     * reloadSettings stores this host as rmiHost, and checkRMILookupURL then requires host:port,
     * e.g. localhost:1099, inside configured lookup URLs.
     */
    public final static String sAdminServerHostName_Default = "localhost";
    public final static String sUpdateTransactionTimeDeltaInMS_Key = "UpdateTransactionTimeDeltaInMS";
    public final static int sUpdateTransactionTimeDeltaInMS_Default = 6000;
    
    public final static String sIPoolId_Key = "IPoolId";
    public final static String sIPoolId_Default = "";
    public final static String sIPoolReadArea_Key = "IPoolReadArea";
    public final static String sIPoolReadArea_Default = "";

    public final static String sIEUpdateTimeoutInMS_Key = "IEUpdateTimeoutMilliSecs";
    /**
     * 3600 * 1000 = 3,600,000 ms, one hour; the key text ends in MilliSecs although the constant
     * name ends in InMS.
     */
    public final static int sIEUpdateTimeoutInMS_Default = 3600*1000;
    public final static String sNumUpdateThreads_Key = "NumberOfUpdateThreads";
    public final static int sNumUpdateThreads_Default = 10;
    
    public final static String sRoutingQueueSize_Key = "RoutingQueueSize";
    public final static int sRoutingQueueSize_Default = 100;
    /**
     * The key string is UpdateResultQueueSize, not the constant's name, so configuration files
     * must use that text.
     */
    public final static String sIPoolResultCollectorSize_Key = "UpdateResultQueueSize";
    public final static int sIPoolResultCollectorSize_Default = 1000;

    /**
     * The key text MaxConcurrentUpdateBatches is spelled differently from the constant name; files
     * must use the key text.
     */
    public final static String sIPoolMaxConncurrentUpdateBatches_Key = "MaxConcurrentUpdateBatches";
    public final static int sIPoolMaxConncurrentUpdateBatches_Default = 2;
    
    public final static String sIPoolMaxItemsInUpdateBatch_Key = "MaxItemsInUpdateBatch";
    public final static int sIPoolMaxItemsInUpdateBatch_Default = 100;
    
    /**
     * The key text is MaxIEFailuresPerIpoolTransaction; the default allows 3 failures other than
     * timeouts, and a separate constant below covers timeouts.
     */
    public final static String sMaxNonTimeOutIEFailuresPerIPoolTransaction_Key = "MaxIEFailuresPerIpoolTransaction";
    public final static int sMaxNonTimeOutIEFailuresPerIPoolTransaction_Default = 3;
    
    public final static String sWaitForTransactionMS_Key = "WaitForTransactionMS";
    /**
     * 10 * 1000 = 10,000 ms for the wait and 10 * 60 * 1000 = 600,000 ms, ten minutes, for its
     * maximum, sixty times the wait; both are long-typed.
     */
    public final static long sWaitForTransactionMS_Default = 1000 * 10;
    public final static String sMaxWaitForTransactionMS_Key = "MaxWaitForTransactionMS";
    public final static long sMaxWaitForTransactionMS_Default = 10 * 60 * 1000;
    
    public final static String sMaxIETimeoutsPerIPoolTransaction_Key = "NumberOfIETimeoutsAllowed";
    public final static int sMaxIETimeoutsPerIPoolTransaction_Default = 3;
    
    /**
     * Lookup URLs under keys like this one can be checked with GridProcessBase.checkRMILookupURL
     * against the configured host and registry port.
     */
    public final static String sRMIUpdateDistributorURL_Key = "RMIUpdateDistributorURL";
	public final static String sSearchPort_Key = "SearchPort";
    public final static int sSearchPort_TestingDefault = 8500;
    public final static String sWorkerThreads_Key = "WorkerThreads";
    public final static int sWorkerThreads_Default = 10;
	public final static String sQueueSize_Key = "QueueSize";
    public final static int sQueueSize_Default = 25;

    public final static String sResultEncoding_Key = "ResultEncoding";
    public final static String sResultEncoding_Default = "UTF-8";
    public final static String sMergeSortChunkSize_Key = "MergeSortChunkSize";
    public final static int sMergeSortChunkSize_Default = 500;
    
    public final static String sRMISearchFederatorServerName_Key = "RMISearchFederatorServerName";
    
	public final static String sReadArea_Key = "readArea";
    public final static String sReadIPool_Key = "readIpool";
    public final static String sOperation_Key = "operation";
    public final static String sOperation_OTProspector_Value = "OTProspector";
    public final static String sQueryFile_Key = "queryFile";


    public final static String sRankMode_Key = "rankmode";
    public final static String sRankMode_Relevance1f_Value = "relevance1f";
    
    public final static String sBRSaved_SectionName = "general";
    public final static String sDestDir_Key = "DestDir";
    public final static String sLabel_Key = "Label";

    public final static String sLogFileName_Key = "LogFileName";
    public final static String sLogLevel_Key = "LogLevel";
    public final static String sMetaLogNumber_Key = "MetaLogNumber";
    
    public final static String sBackup_SectionName = "Backup";
    
    /**
     * A default of 2, distinct from sDebugLevel_Default (5), which loadLogSettings applies to the
     * DebugLevel key.
     */
    public final static int sLogLevel_Default = 2;
    public final static String sIndex_Key = "Index";
    
    public final static String sIndexName_Key = "IndexName";
    public final static String sIndexName_Default = "livelink";
    
    public final static String sLangFile_Key = "LangFile";
    public final static String sDiffString_Key = "DiffString";
    public final static String sFullString_Key = "FullString";

    public final static String sType_Key = "Type";
    /**
     * Lower-case values for the Type key; sDIFF and sFULL below hold upper-case forms of the same
     * words.
     */
    public final static String sTypeDiff_Value = "diff";
    public final static String sTypeFull_Value = "full";
    
    public final static String sDelConfig_Key = "DelConfig";
    public final static boolean sDelConfig_Default = false;
    
    public final static String sAutoNewDir_Key = "AutoNewDir";
    public final static boolean sAutoNewDir_Default = true;
    
    public final static String sCheckPointSize_Key = "CheckPointSize";
    public final static String sMetaLogOffset_Key = "MetaLogOffset";
    public final static String sAccumLogNumber_Key = "AccumLogNumber";
    public final static String sAccumLogOffset_Key = "AccumLogOffset";
    /**
     * Same string, TotalIndexSize, as sIndexSize_Key further down, so both constants address one
     * ini entry.
     */
    public final static String sTotalIndexSize_Key = "TotalIndexSize";
    public final static String sMetaLogChkSum_Key = "MetaLogChkSum";
    public final static String sAccumLogChkSum_Key = "AccumLogChkSum";
    public final static String sCheckPointChkSum_Key = "CheckPointChkSum";
    public final static String sConfigChkSum_Key = "ConfigChkSum";

    
    public final static String sRestore_SectionName = "restore";

    public final static String sImage_SectionNamePrefix = "Image";
    public final static String sImage1_SectionName = sImage_SectionNamePrefix + "1";

    public final static String sRestore_LogFileName_Default = "indexrestore.log";
    public final static String sSourceDir_Key = "SourceDir";
    public final static String sOption_Key = "option";
    public final static String sOptionValidate_Value = "validate";
    public final static String sOptionInsert_Value = "insert";
    public final static String sOptionCopy_Value = "copy";
    public final static String sOptionAnalyse_Value = "analyse";
    /**
     * This option value contains a space, so it must be matched as a whole string, including the
     * space.
     */
    public final static String sOptionIndexInvalid_Value = "index invalid";
    public final static String sDate_Key = "Date";
    public final static String sMaster_Key = "Master";
    public final static String sProcessed_Key = "Processed";
    public final static String sTotalFrag_Key = "TotalFrag";
    public final static String sCurrentImage_Key = "CurrentImage";
    public final static String sTotalImage_Key = "TotalImage";
    public final static String sIndexSize_Key = "TotalIndexSize";
    public final static String sObjDate_Key = "LastObjectDate";

    public final static String sConfig_Key = "Config";
    public final static String sBackupIndexName_Key = "BackupIndexName";
    public final static String sBackupHistory_Key = "BackupHistory";

    public final static String sStatus_Key = "Status";
    public final static String sSuccess_Key = "Success";
    
    public final static String sEmailContentDistribution = "EmailContentDistribution";
    
    public final static String startFile_createIndexFileName = "createindex.ot";
    public final static String startFile_restoreIndexFileName = "restoreindex.ot";
    
    /**
     * One million in decimal, not 2^20 (1,048,576).
     */
    public final static int ipool_maxEntryBytes = 1000000; // IPOOL LIMITATION.

    public final static String sErrorRecovery_Key = "ErrorRecovery";
    public final static String sErrorRecovery_Optimistic = "optimistic";
    public final static String sErrorRecovery_Pessimistic = "pessimistic";
    /**
     * The default repeats the optimistic text as a literal rather than referencing
     * sErrorRecovery_Optimistic, so changing one does not change the other.
     */
    public final static String sErrorRecovery_Default = "optimistic";

    /**
     * Partition modes 0, 1 and 2; GridProcessBase.getPartitionMode maps ReadWrite, NoAdd and
     * ReadOnly to them case-insensitively and falls back to readwrite, 0, for any other string.
     */
    public final static int sPartition_mode_readwrite = 0;
    public final static int sPartition_mode_noadd = 1;
    public final static int sPartition_mode_readonly = 2;
        
    /**
     * Prefixes end with a dot, so whatever follows is appended directly after it.
     */
    public final static String sCheckPointPrefix  = "checkpoint." ;
    public final static String sMetaPrefix = "metaLog." ;
    public final static String sAccumPrefix =  "accumLog.";
    public final static String sFULL = "FULL";
    public final static String sDIFF = "DIFF";
    public final static String sBackup_LockFileName = "otidxbkup.lck";
    public final static String backupiniName = "backup.ini";
    public final static String sRestore_LockFileName = "otidxrip.lck";
    
    /**
     * Stems for composed names; joining CheckPoint, MetaLog or AccumLog with sChkSum gives the
     * same text as the checksum keys above.
     */
    public final static String sCheckPoint = "CheckPoint";
    public final static String sMeta = "MetaLog";
    public final static String sAccum = "AccumLog";
    public final static String sChkSum = "ChkSum";
    public final static String sSize = "Size";
    public final static String sFrag = "Frag";
    

    /* Keys on the Administation Port */
    public final static String sAdminPortCommand_AddRegionsOrFields = "addRegionsOrFields";
    /**
     * The two commands differ only by the trailing s, so an exact string match is needed to tell
     * them apart.
     */
    public final static String sAdminPortCommand_RunSearchAgents = "runSearchAgents";
    public final static String sAdminPortCommand_RunSearchAgent = "runSearchAgent";
}
