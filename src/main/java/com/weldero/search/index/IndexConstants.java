package com.weldero.search.index;

import com.weldero.util.CommonConstants;

/**
 * Constants used in the configuration file for text indexes.
 */
public interface IndexConstants extends CommonConstants {
    /**
     * Names of ini file sections.
     */
    public static final String sIndexMaker_Section = "IndexMaker";
    public static final String sMigrate_Section = "Migrate";

    public static final String sGeneral_Section = "General";
    public static final String sPartition_SectionPrefix = "Partition_";
    /**
     * Joined with the value of the DataFlow key to name a section, for example DataFlow=foo gives
     * "DataFlow_foo".
     */
    public static final String sDataFlow_SectionPrefix = "DataFlow_";
    public static final String sDataFlow_Key = "DataFlow";

    public static final String sPartitionName_Key = "PartitionName";
    
    public static final String sUseExternalIDAsSecondarySortKey_Key =
        "UseExternalIDAsSecondarySortKey";

    public static final String sContentTruncSizeInMBytes_Key = 
        "ContentTruncSizeInMBytes";
    /**
     * In megabytes. IndexBase shifts it left by 20, so 10 becomes 10,485,760 bytes.
     */
    public static final int sContentTruncSizeInMBytes_Default = 10;
 
    public static final String sContentRegionFieldName_Key = 
        "ContentRegionFieldName";
    public static final String sContentRegionFieldName_Default 
        = "OTFilterMIMEType";
 
    public static final String sContentRegionFieldValue_Key = 
        "ContentRegionFieldValue";
    public static final String sContentRegionFieldValue_Default 
        = "text/xml";
 
    public static final String sLastModifiedFieldName_Key = 
        "LastModifiedFieldName";
    public static final String sLastModifiedFieldName_Default 
        = "OTModifyDate";

    
    public static final String sDumpToDiskOnStart_Key = "DumpToDiskOnStart";
    public static final boolean sDumpToDiskOnStart_Default = false;

    // thesaurus names for respective configurations
    public static final String sEnglishThesaurus = "thesaurus.eng";
    public static final String sFrenchThesaurus = "thesaurus.fre";
    public static final String sGermanThesaurus = "thesaurus.ger";
    public static final String sSpanishThesaurus = "thesaurus.spn";
    public static final String sEuroThesaurus = "thesaurus.eur";

    /**
     * Pairs of language name and thesaurus file. They are read two at a time, so entries must be
     * added in pairs.
     */
    public static final String sThesaurusList[] = {
        "english", sEnglishThesaurus,
        "french", sFrenchThesaurus,
        "german", sGermanThesaurus,
        "spanish", sSpanishThesaurus
    };
    
    /**
     * The name of the tokenizer configuration file.
     */
    public static final String sRegExTokenizerFile_Key = "RegExTokenizerFile";
    /**
     * The default name of the tokenizer configuration file.
     */
    public static final String sRegExTokenizerFile_Default = "otsearchtokenizer.txt";

    /**
     * Used to record various tokenizer modes that are different from the defaults.
     */
    public static final String sTokenizerOptions_Key = "TokenizerOptions";
    /**
     * Default of 0 sets no tokenizer option.
     */
    public static final int sTokenizerOptions_Default = 0;
    /**
     * Each option is a distinct bit and options combine with OR, for example 0x0001 | 0x0004 gives
     * 5.
     */
    public static final int sTokenizerOptions_TokenizeDashInStdWord = 0x0001;
    public static final int sTokenizerOptions_TokenizeXMLComments = 0x0002;
    public static final int sTokenizerOptions_DontTokenizeUnderscore = 0x0004;
    public static final int sTokenizerOptions_SpecialVersionNumbers = 0x0008;
    public static final int sTokenizerOptions_TokenizeAtInStdWord =   0x0010;
    public static final int sTokenizerOptions_TokenizeEuroInStdWord = 0x0020;

    public static final String sDYMField_Key = "DidYouMeanField";
    public static final String sDYMField_Default = "OTHP";

    public static final String sDYMMaximumSuggestions_Key = "DidYouMeanMaximumNumberOfSuggestions";
    public static final int sDYMMaximumSuggestions_Default = 5;

    public static final String sDYMWordCutoff_Key = "DidYouMeanWordCutoff";
    public static final int sDYMWordCutoff_Default = 10;

    public static final String sDYMPhraseCutoff_Key = "DidYouMeanPhraseCutoff";
    public static final int sDYMPhraseCutoff_Default = 1;

    /**
     * The time after which the merger checks for an new index.
     */
    public static final String sUpdatePollIntervalInMS_Key = "UpdatePollIntervalInMS";
    /**
     * In milliseconds: 10,000 is 10 seconds.
     */
    public static final int sUpdatePollIntervalInMS_Default = 10000;

    /**
     * The time after which the background checkpoint merges if necessary.
     */
    public static final String sAttemptMergeIntervalInMS_Key = "AttemptMergeIntervalInMS";
    /**
     * In milliseconds: 10,000 is 10 seconds.
     */
    public static final int sAttemptMergeIntervalInMS_Default = 10000;

    /**
     * False if all merges are performed manually.
     */
    public static final String sWantMerges_Key = "WantMerges";
    public static final boolean sWantMerges_Default = true;

    /**
     * The desired maximum number of subindexes.
     */
    public static final String sDesiredMaximumNumberOfSubIndexes_Key = "DesiredMaximumNumberOfSubIndexes";
    public static final int sDesiredMaximumNumberOfSubIndexes_Default = 5;

    /**
     * Minimum number of subindexes for a tail merge.
     */
    public static final String sTailMergeMinimumNumberOfSubIndexes_Key = "TailMergeMinimumNumberOfSubIndexes";
    /**
     * Default 8, compared with a default desired maximum of 5 subindexes.
     */
    public static final int sTailMergeMinimumNUmberOfSubIndexes_Default = 8;


    /**
     * The minimum numbers of days between merging all of the oldest 
     * subindexes together in the background.
     */
    public static final String sCompactEveryNDays_Key = "CompactEveryNDays";
    public static final int sCompactEveryNDays_Default = 30;

    /**
     * The maximum ratio of sizes of neighbouring indexes - 
     * ie when eligible for a merge.
     */
    public static final String sNeighbouringIndexRatio_Key 
        = "NeighbouringIndexRatio";
    /**
     * A ratio of 3 means one neighbour may be up to three times the size of the other.
     */
    public static final int sNeighbouringIndexRatio_Default 
        = 3;

    /**
     * If nonzero, then all content indexing by this indexmaker is verified
     * by an immediate search operation.
     */
    public static final String sVerifyIndexing_Key 
        = "VerifyIndexing";
    public static final int sVerifyIndexing_Default 
        = 0;

    /**
     * The time after which the merger dumps all worker threads,
     * This is to clean up orphaned files.
     */
    public static final String sFileCleanupIntervalInMS_Key 
        = "FileCleanupIntervalInMS";
    // default is 600 seconds = 10 minutes
    public static final int sFileCleanupIntervalInMS_Default 
        = 600000;

    /**
     * If a long enough time passes between dumps then we dump,
     * at the completion of the next content dump.
     * Milliseconds
     */
    public static final String sDumpOnInactiveIntervalInMS_Key 
        = "DumpOnInactiveIntervalInMS";
    // default is one hour
    public static final int sDumpOnInactiveIntervalInMS_Default 
        = (60*60*1000);

    public static final String sWantFileCleanup_Key 
        = "WantFileCleanup";
    public static final String sWantFileCleanupAll_Value 
        = "all";
    public static final String sWantFileCleanupNone_Value 
        = "none";
    /**
     * By default, file cleanup is "all".
     */
    public static final String sWantFileCleanup_Default 
        = sWantFileCleanupAll_Value;
    
    /**
     * Used to provide a value for setDefaultMetadataFields 
     * if no other value is supplied.
     */
    public static final String sDefaultMetadataFieldNamesCSL_Key = "DefaultMetadataFieldNamesCSL";
    /**
     * A null default is turned into an empty field list by setDefaultMetadataFieldsCSL.
     */
    public static final String sDefaultMetadataFieldNamesCSL_Default = null;
    
    /**
     * Used to indicate the file containing field type definitions.
     */
    public static final String sFieldDefinitionFile_Key = "FieldDefinitionFile";
    public static final String sFieldDefinitionFile_Value = "LLFieldDefinitions.txt";
    
    // ini file section containing aliases.
    public static final String sFieldAliasSection_Key = "FieldAliasSection";

    public static final String sFieldModeDefinitionFile_Value = "FieldModeDefinitions.ini";
    public static final String sFieldModeDefinitionFile_Key = "FieldModeDefinitions";
    

    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sMinDocSizeInTokens_Key = "MinDocSizeInTokens";
    /**
     * 16 * 1024 gives 16,384 tokens.
     */
    public static final int sMinDocSizeInTokens_Default = 16 * 1024;
    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sMaxRatioOfUniqueTokensPerObjectHeuristic1_Key = 
        "MaxRatioOfUniqueTokensPerObjectHeuristic1";
    /**
     * The Min and Max constants bound the configured ratio to the range 0.0 to 1.0.
     */
    public static final float sMaxRatioOfUniqueTokensPerObjectHeuristic1_Min = (float)0.0;
    public static final float sMaxRatioOfUniqueTokensPerObjectHeuristic1_Max = (float)1.0;
    public static final float sMaxRatioOfUniqueTokensPerObjectHeuristic1_Default = (float)0.10;
    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sMaxRatioOfUniqueTokensPerObjectHeuristic2_Key = 
        "MaxRatioOfUniqueTokensPerObjectHeuristic2";
    public static final float sMaxRatioOfUniqueTokensPerObjectHeuristic2_Min = (float)0.0;
    public static final float sMaxRatioOfUniqueTokensPerObjectHeuristic2_Max = (float)1.0;
    public static final float sMaxRatioOfUniqueTokensPerObjectHeuristic2_Default = (float)0.5;
    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sMaxAverageTokenLengthHeuristic1_Key = "MaxAverageTokenLengthHeuristic1";
    /**
     * The Min and Max constants bound the average token length to the range 5 to 128.
     */
    public static final float sMaxAverageTokenLengthHeuristic1_Min = (float)5.0;
    public static final float sMaxAverageTokenLengthHeuristic1_Max = (float)128.0;
    public static final float sMaxAverageTokenLengthHeuristic1_Default = (float)10.0;
    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sMaxAverageTokenLengthHeuristic2_Key = "MaxAverageTokenLengthHeuristic2";
    public static final float sMaxAverageTokenLengthHeuristic2_Min = (float)5.0;
    public static final float sMaxAverageTokenLengthHeuristic2_Max = (float)128.0;
    public static final float sMaxAverageTokenLengthHeuristic2_Default = (float)15.0;

    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sExpressionWeight_Key = "ExpressionWeight";
    public static final int sExpressionWeight_Default = 1;

    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sObjectRankRanker_Key = "ObjectRankRanker";
    
    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sExtraWeightFieldRankers_Key = "ExtraWeightFieldRankers";

    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sDateRankFieldRankers_Key =  "DateFieldRankers";

    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sTypeRankFieldRankers_Key = "TypeFieldRankers";

    /**
     * Defines the value copied into the field of the same name.
     */
    public static final String sMakeQAHappyWithRanking_Key = "MakeQAHappyWithRanking";

    /**
     * Defines the maximum amount of time in milliseconds a query can execute.
     */
    public static final String sQueryTimeOutInMS_Key = "QueryTimeOutInMS";
    /**
     * 2 * 60 * 1000 gives 120,000 ms, which is 2 minutes. IndexBase reads it as a nonzero positive
     * integer.
     */
    public static final int sQueryTimeOutInMS_Default = 2 * 60 * 1000;

    /**
     * Defines the maximum content size in megabytes.
     */
    public static final String sMaxContentSizeInMBytes_Key 
        = "MaxContentSizeInMBytes";
    /**
     * Uses decimal thousands: 50 * 1000 gives 50,000 MB, not 50 * 1024.
     */
    public static final int sMaxContentSizeInMBytes_Default 
        = 50 * 1000;

    /**
     * Defines the maximum metadata size in megabytes.
     */
    public static final String sMaxMetadataSizeInMBytes_Key = "MaxMetadataSizeInMBytes";
    /**
     * 1 * 1000 gives 1,000 MB.
     */
    public static final int sMaxMetadataSizeInMBytes_Default = 1 * 1000;

    /**
     * Defines the maximum size of the accumulator in megabytes.
     */
    public static final String sAccumulatorSizeInMBytes_Key 
        = "AccumulatorSizeInMBytes";
    public static final int sAccumulatorSizeInMBytes_Default 
        = 30;

    /**
     * No underlying subindex will exceed this value.
     */
    public static final String sSubIndexCapSizeInMBytes_Key 
        = "SubIndexCapSizeInMBytes";
    /**
     * Integer.MAX_VALUE megabytes leaves subindex size effectively uncapped.
     */
    public static final int sSubIndexCapSizeInMBytes_Default 
        = Integer.MAX_VALUE;

    /**
     * Partition mode: read and write, read only, or no adds.
     */
    public static final String sPartitionMode_Key = "PartitionMode";
    public static final String sPartitionMode_ReadWrite = "ReadWrite";
    public static final String sPartitionMode_ReadOnly = "ReadOnly";
    public static final String sPartitionMode_NoAdd = "NoAdd";
    /**
     * Partitions are read and write unless the mode is configured otherwise.
     */
    public static final String sPartitionMode_Default = sPartitionMode_ReadWrite;

    public static final String sAllowedNumConfigs_Key = "AllowedNumConfigs";
    public static final int sAllowedNumConfigs_Default = 200;

    public static final String sReadOnlyConvertionBatchSize_Key = "ReadOnlyConvertionBatchSize";
    public static final int sReadOnlyConvertionBatchSize_Default = 1;

    public static final String sIndexName_Key = "IndexName";
    public static final String sIndexName_Default = "livelink";
    
    public static final String sIndexDirectory_Key = "IndexDirectory";
    /**
     * Maximum size of metalog file - when reached - dump to headcheckpoint
     */
    public static final String sMetaLogSizeDumpPointInBytes_Key = "MetaLogSizeDumpPointInBytes";
    /**
     * 1024 * 1024 * 16 gives 16,777,216 bytes.
     */
    public static final int sMetaLogSizeDumpPointInBytes_Default = 1024 * 1024 * 16;

    // ini file control of number of I/O buffers
    public static final String sUseSystemIOBuffers_Key = "UseSystemIOBuffers";
    public static final boolean sUseSystemIOBuffers_Default = true;
    public static final String sMaximumNumberCachedIOBuffers_Key = "MaximumNumberCachedIOBuffers";
    public static final int sMaximumNumberCachedIOBuffers_Default = 100;
    public static final String sSizeInBytesIOBuffers_Key = "SizeInBytesIOBuffers";
    /**
     * 4,096 bytes per I/O buffer.
     */
    public static final int sSizeInBytesIOBuffers_Default = 4096;

    /**
     * Used to control heuristic for the generation of skip lists.
     */
    public static final String sObjectSkip_Key = "ObjectSkip";
    public static final int sObjectSkip_Default = 32;

    public static final String sObjectUseRLE_Key = "ObjectUseRLE";
    public static final boolean sObjectUseRLE_Default = true;
    public static final String sObjectUseNyble_Key = "ObjectUseNyble";
    public static final boolean sObjectUseNyble_Default = true;

    /**
     * Used to control heuristic for the generation of skip lists.
     */
    public static final String sOffsetSkip_Key = "OffsetSkip";
    public static final int sOffsetSkip_Default = 16;

    public static final String sOffsetUseRLE_Key = "OffsetUseRLE";
    public static final boolean sOffsetUseRLE_Default = true;
    public static final String sOffsetUseNyble_Key = "OffsetUseNyble";
    public static final boolean sOffsetUseNyble_Default = true;

    public static final String sSmallestIndexIndexSizeInBytes_Key = "SmallestIndexIndexSizeInBytes";
    /**
     * The size must lie between 32,768 (1 << 15) and 1,073,741,822 bytes. The default 1 << 20 is
     * 1,048,576.
     */
    public static final int sSmallestIndexIndexSizeInBytes_Min = (1 << 15);
    public static final int sSmallestIndexIndexSizeInBytes_Max = ((1 << 30) - 2);
    public static final int sSmallestIndexIndexSizeInBytes_Default = (1 << 20);
    
    public static final String sIndexingPartitionFactor_Key = "IndexingPartitionFactor";
    public static final int sIndexingPartitionFactor_Min = 2;
    public static final int sIndexingPartitionFactor_Max = Integer.MAX_VALUE;
    /**
     * 1 << 8 gives a default of 256. The smallest allowed value is 2.
     */
    public static final int sIndexingPartitionFactor_Default = 1 << 8;
    
    public static final String sLogfile_Key = "Logfile";
    public static final boolean sDetailedLogging_Default = true;
    
    public static final String sMigrateLogLevel_Key = "Loglevel";
    public static final int sMigrateLogLevel_Default = 5;

    public static final int sWordBufferSize = 1024;

    public static final String sIndexLockFile = "index.lck";

    /**
     * The maximum number of bytes in any term.
     */
    public static final int sMaxTokenSizeInBytes = 127;

    /**
     * The name used to denote the metadata of a document.
     */
    public static final String sMetadataTag = "OTMeta";

    /**
     * The name used to denote the contents text field of a document.
     */
    public static final String sContentTag = "OTData";

    public static final String sScoreName = "OTScore";

    // Valid options for the document region to use for a query
    public static final int sContentAndMetadata = 0;
    /**
     * Region options are 0 for content and metadata, 1 for content only and 2 for metadata only.
     */
    public static final int sContentOnly = 1;
    public static final int sMetadataOnly = 2;
        
    /**
     * The generic implicit CONTAINS expression limit.
     */
    public static final int sDefaultExpandLimit = 100;

    /**
     * The default minimum number of results to cache.
     */
    public static final int sMinResultsToCache = 1000;

    /**
     * field in index to remember the checksums of the supplied
     * content field
     */
    public static final String sInternalContentCheckSum = "Internal-Content-CheckSum";

    /**
     * default base filename of on-disk data structure for incremental check points.
     */
    public static final String sCheckpoint_Filename = "checkpoint";
    public static final String sMetaLog_Filename = "metaLog";
    /**
     * Base file names for the metadata log and the accumulator log.
     */
    public static final String sAccumLog_Filename = "accumLog";
    
    // String used for KEY field if actual value is not in index
    public static final String sKeyFieldNotAvalableWarning = "[KEY FIELD NOT AVAILABLE]";
}
