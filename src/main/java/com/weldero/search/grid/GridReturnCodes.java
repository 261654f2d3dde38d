/*
 * Collects the integer exit and return codes that the grid processes pass to System.exit or return
 * to callers, plus the fixed text pieces of MESSAGE error replies. Codes are grouped by the
 * process that uses them, but only comments mark the groups, so the same number can appear in
 * several groups with different meanings. GridRegistry takes its codes from the registry group.
 * Its allowLogFilesToBeOverwritten compares any exit code with last_good_exit_code to decide how
 * the log is closed.
 */
package com.weldero.search.grid;

import com.weldero.util.CommonReturnCodes;

/**
 * 
 * This file simply enumerates some return codes used in more than one service
 */

public interface GridReturnCodes extends CommonReturnCodes
{
  /**
   * GridRegistry.allowLogFilesToBeOverwritten returns true for 0 or any code above this value, and
   * false for 1 to 127. GridRegistry.exit passes that flag to Log.log.close. For example, exit 24
   * gives false, while exit_invalidINI (152) gives true, so the range a new code falls in changes
   * how logs are closed.
   */
  public static final int last_good_exit_code = 127;
  
  /* exit codes for the RMI registry */
  public static final int exit_RMIregistryNotFound               = 21;
  public static final int exit_RMIportConflict                   = 22;
  public static final int exit_RMIaccessException                = 23;
  /**
   * GridRegistry.pingRegistry exits with this code when listing the registry throws. It does so
   * both at startup and on each five-minute run of RegistryMonitor. Being below 128, the code
   * makes allowLogFilesToBeOverwritten return false.
   */
  public static final int exit_RMIrequestedShutDownWithRestart   = 24; 
  public static final int exit_invalidParameters                 = 149;
  public static final int exit_RMImalformedURL                   = 150;
  public static final int exit_RMIrequestedShutDown              = 151;
  /**
   * GridRegistry.create exits with this code when Log.init fails, whether logging to the console
   * or to the configured RMILogFile.
   */
  public static final int exit_invalidINI                        = 152;
  public static final int exit_intializationError                = 153;
  
  /* exit codes for the IE */
  public static final int exit_RMIcannotFindIERegistry           = 48;
  public static final int exit_RMIcannotFindIEServer             = 49;
  public static final int exit_waitedTooLongForNewTransaction    = 50;
  public static final int exit_IEoutOfMemory                     = 170;
  public static final int exit_IEfailure                         = 171;
  public static final int exit_IEoutOfDisk                       = 172;
  public static final int exit_allPartitionsFull                 = 173;
  public static final int exit_ipoolError                        = 174;
  public static final int exit_configuredToDistributeToAReadOnlyPartition = 175;
  
  /* exit codes for the UD */
  public static final int exit_RMIUDregistrationError             = 44;
  public static final int exit_UpdateDistributorRMIserverNotFound = 45;
  /**
   * Numbers in this group repeat ones in the IE group above (170, 172, 174, 175), so an exit value
   * alone does not tell which process or failure produced it.
   */
  public static final int exit_synchronizationFailed              = 170;
  public static final int exit_internalError                      = 172;
  public static final int exit_createEmptyIndexFailed             = 174;
  public static final int exit_readExistingIndexFailed            = 175;
  public static final int exit_restoreIndexFailed                 = 176;
  
  /* exit codes for the PR */
  public static final int exit_secondIndexEngine                  = 180;
  public static final int exit_restoreInProgress                  = 181;
  
  /* exit codes for the UD (restore specific) */
  public static final int return_busy                            = 24;
  public static final int exit_searchEngineFailed                 = 43;
  public static final int exit_duplicateSEinINI                   = 45;

  public static final int return_unknownServerRegistration       = 25;
  
  /**
   * Each error message is built by concatenation: a head constant that opens a quoted text, then
   * the caller's value, then the matching End constant that closes the quote and ends the line.
   * For example, messageError_invalidCommand + "FOO" + messageError_invalidCommandEnd gives
   * MESSAGE 2 1 "Invalid command: FOO" followed by a newline.
   */
  public static final String messageError_invalidCommand = "MESSAGE 2 1 \"Invalid command: ";
  public static final String messageError_invalidCommandEnd = "\"\n";
  
  public static final String messageError_setNoValue = "MESSAGE 2 2 \"No value provided for SET ";
  public static final String messageError_setNoValueEnd = " command\"\n";
  
  public static final String messageError_invalidSetValue = "MESSAGE 2 3 \"Invalid value provided in SET ";
  /**
   * Three-part form: head, parameter name, this Middle piece, the rejected value, then the End
   * piece, which puts the value in square brackets.
   */
  public static final String messageError_invalidSetValueMiddle = " [";
  public static final String messageError_invalidSetValueEnd = "] command\"\n";
  
  public static final String messageError_invalidSetCursorValue = "MESSAGE 2 4 \"Out of bounds value provided in SET CURSOR [";
  public static final String messageError_invalidSetCursorValueEnd = "] command\"\n";
  
  public static final String messageError_invalidSetParam = "MESSAGE 2 5 \"Invalid parameter [";
  public static final String messageError_invalidSetParamEnd = "] provided for SET command\"\n";
  
  public static final String messageError_invalidGetResultsValue = "MESSAGE 2 6 \"Invalid value provided in GET RESULTS [";
  public static final String messageError_invalidGetResultsValueEnd = "] command\"\n";
  
  public static final String messageError_invalidGetIdsValue = "MESSAGE 2 7 \"Invalid value provided in GET IDS [";
  public static final String messageError_invalidGetIdsValueEnd = "] command\"\n";
  
  public static final String messageError_invalidGetParam = "MESSAGE 2 8 \"Invalid parameter [";
  public static final String messageError_invalidGetParamEnd = "] provided for GET command\"\n";
  
  /**
   * Messages from here down take no inserted value; each is a complete line ending in a newline.
   */
  public static final String messageError_noGetDataValues = "MESSAGE 2 9 \"No values provided for GET DATA command\"\n";
  
  public static final String messageError_resultsNotReady = "MESSAGE 2 10 \"Result set is not ready for retreival.\"\n";
  
  public static final String messageError_invalidRowRange = "MESSAGE 2 11 \"Requested starting row is greater than final row.\"\n";
  
  public static final String messageError_emptyCommand = "MESSAGE 2 12 \"Empty command\"\n";
  
  public static final String messageError_expandFailure = "MESSAGE 2 13 \"Query could not be expanded.\"\n";
  
  public static final String messageError_regionsFailure = "MESSAGE 2 14 \"Could not get Regions or Fields.\"\n";
  
  public static final String messageError_getResults = "MESSAGE 2 15 \"Error formating result set string.\"\n";
  
  public static final String messageError_querySyntaxError = "MESSAGE 2 323 \"Query syntax error. No results returned.\"\n";
  
  public static final String messageError_queryTimeoutError = "MESSAGE 2 331 \"Query interrupted due to timeout error. No results returned.\"\n";
  
  public static final String messageError_OutOfMemoryError = "MESSAGE 2 3596 \"Not enough memory\"\n";
  
  public static final String messageError_Initializing = "MESSAGE 2 400 \"Initializing\"\n";
  
  public static final String messageError_unknownError = "MESSAGE 2 6445 \"Unknown Error\"\n";
  
  /* exit codes for the SEO */
  public static final int exit_couldNotCreateRMIServer = 71;
  public static final int exit_SearchFederatorRMIserverNotFound = 74;
  public static final int exit_RMISEregistrationError = 75;

  /* Backup return codes */
  public static final int sBackup_FullBackupFailedCannotDoIncremental = 21;
  public static final int sBackup_IncrBackupFailedNoPreviousFullBackup = 22;
  
  public static final int sBackup_TypeNotFullOrIncr = 170;
  public static final int sBackup_BadBackupLabel = 171;
  public static final int sBackup_CannotGetBackupLock = 172;
  public static final int sBackup_IncrSectionMissingInBackupInifile = 174;
  public static final int sBackup_IndexSubdirectoryDoesNotExist = 175;  
  public static final int sBackup_MetalogCopyFailed = 176;
  public static final int sBackup_AccumlogCopyFailed = 177;

  public static final int sBackup_FileCopyFailed = 178;

  public static final int sBackup_CannotCreateSourceLockFile = 180; 
  public static final int sBackup_CannotCreateDestLockFile = 181;
  
  public static final int sBackup_CannotAccessSourceConfig = 190; 
  
  public static final int sBackup_CannotCreateDestDir = 192;
  public static final int sBackup_CannotCreateDestOrIncrDir = 193;
  
  public static final int sBackup_CannotCreateCtlFile = 194;
  public static final int sBackup_CannotCreateIniFile = 195;

  /* 
   * Restore return codes 
   */
  
  public static final int sRestore_InvalidRestoreOption = 170;
  // the backup history file didn't go all the way back to the full backup
  public static final int sRestore_LastIncrBackupFailed = 172;
  // the user requested a restore whose ending point is the full backup but that full backup failed
  public static final int sRestore_FullBackupFailedCannotDoRestore = 173;
  // the backup history file does not have an entry for the requested incremental backup
  public static final int sRestore_IncrSectionMissingInBackupHistory = 174;
    
  // these are copy failed return codes with sRestore instead of sBackup at the beginning of them
  public static final int sRestore_ConfigCopyFailed = 175;
  /**
   * Restore copy failures use the same numbers as the matching sBackup copy codes (176, 177, 178),
   * so these failures share one value whether they came from backup or restore.
   */
  public static final int sRestore_MetalogCopyFailed = 176;
  public static final int sRestore_AccumlogCopyFailed = 177;
  public static final int sRestore_FileCopyFailed = 178;
  public static final int sRestore_CheckpointCopyFailed = 179;
    
  public static final int sRestore_BackupHistoryCopyFailed = 180;
  // one of the source index config files cannot be accessed
  public static final int sRestore_CannotAccessSourceConfig = 190;
    
  // the destination index configuration is not a valid restore of the source index configuration
  public static final int sRestore_ValidateFailed = 191;

  // cannot create src_ctl or dst_ctl file in restore root directory
  public static final int sRestore_CannotCreateCtlFile = 194;
  
  // cannot get the restore lock in baseRestore.conf
  public static final int sRestore_CannotGetRestoreLock = 195;
    
}
