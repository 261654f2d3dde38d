package com.weldero.search.util;

import com.weldero.util.CommonReturnCodes;

/**
* Various generic constants/ constant classes 
* 
* 
 */
public interface IPoolConstants extends CommonReturnCodes
{
	
/** 
* 
* the name of the sentinel entry terminating an entry set 
* 
*/
static public final String IPoolSentinel = "Sentinel";

/** 
* 
* the name of the OTURN value 
* 
*/
static public final String IPoolObjID = "OTURN";

/** 
* 
* the name of the Operation list header 
* 
*/
static public final String IPoolOperation =		"Operation";

/** 
* 
* the  Metadata list header 
* 
*/
static public final String IPoolMetaData 	=		"MetaData";

/** 
* 
* the name of the Content header 
* 
*/
static public final String IPoolContent  	=		"Content";

/** 
* 
* the name of the external Content header 
* 
*/
static public final String IPoolContentReference =			"ContentReference";

//Client API (Internal Coded error/Warning descriptions

/** 
* 
* When the retreival operation completed successfully 
* 
*/
final static public int ETOTIPoolStatusSuccess                  =	0;

/** 
* 
* ETOTIPoolStatusWarningListNoSubAreasFound 
* The ETOTIPoolList fct. call return code of a 
* successful operation, where no subareas were found for the supplied IPool identifier URL. 
* 
*/
final static public int ETOTIPoolStatusWarningListNoSubAreasFound   =		15;

/** ETOTIPoolStatusWarningNoMoreObjectEntries 
* 
* The ETOTIPoolRead todis call return status reporting that the current 
* Object Handle no longer contains any more entries for this subarea. 
*/
final static public int ETOTIPoolStatusWarningNoMoreObjectEntries	 = 	40;

/** 
* 
* The ETOTIPoolRead todis call return status reporting that the current 
* Entry Handle no longer contains any more entries for this subarea. 
* 
*/
final static public int ETOTIPoolStatusWarningEndOfEntryValue		  =		45;

/** 
* 
* The ETOTIPoolOpen todis call return status reporting that 
* no pending objects were present for processing. 
* 
*/
final static public int ETOTIPoolStatusWarningNoPendingObjects		=	60;

/** 
* 
* The return status reporting that the called routine 
* is not implemented yet. 
* 
*/
final static public int ETOTIPoolStatusWarningRoutineNotImplementedYet =	99;

/** 
* 
* The ETOTIPoolInit() ipool identifier pointer was null. 
* Either the options setting or list was unable to return the iPool identifier url. 
* 
*/
final static public int ETOTIPoolStatusErrorInitNullIPoolIdentifier   =	180;

/** 
* 
* The ETOTIPoolPutEOTR todis call was passed a null Object Handle. 
* 
*/
final static public int ETOTIPoolStatusErrorEPutNullObjectHandle     =		300;

/** 
* 
* The ETOTIPoolWrite todis call was passed a null Object Handle. 
* 
*/
final static public int ETOTIPoolStatusErrorEWrtNullObjectHandle     = 		350;

/** 
* 
* The ETOTIPoolOpen todis call was passed a null Transaction Handle. 
* 
*/
final static public int ETOTIPoolStatusErrorOpnNullTransactionHandle  =	600;

/** 
* 
* The ETOTIPoolClose todis call was passed a null Object Handle pointer,
* or the Object Handle pointer does not refer to a valid descriptor. 
* 
*/
final static public int ETOTIPoolStatusErrorClsNullObjectHandle        =	800;


// Metrics identifiers

/** 
* 
* The throughput metric reporting the given 
* subareas oldest object entry time in hours and minutes from now. 
* 
*/
final static public int ETOTIPoolMetricOldestObjectTimeStamp			  = 0;

/** 
* 
* The throughput metric reporting the given 
* subareas newest object entry time in hours and minutes from now. 
* 
*/
final static public int ETOTIPoolMetricNewestObjectTimeStamp			  =1;

/** 
* 
* The throughput metric reporting the 
* number of object entries in the given subareas. 
* 
*/
final static public int ETOTIPoolMetricNumberOfObjectsInSubArea		  =2;

/** 
* 
* The throughput metric reporting the number of 
* object entries written to a given subareas. 
* 
*/
final static public int ETOTIPoolMetricTotalObjectsIntoSubArea			=3;

/** 
* 
* The throughput metric reporting the number of 
* object entries deleted from a given subareas. 
* 
*/
final static public int ETOTIPoolMetricTotalObjectsOutOfSubArea		  =4;

/** 
* 
* ETOTIPoolConfigParamIdentifier
* This is the integer used to reference the value of : 
* the iPool identifier URL of the disk location to write the object footprint to.
* 
*/
final static public int ETOTIPoolConfigParamIdentifier			=0;	

/** 
* 
* This is the integer used to reference the value of : 
* the IPool iPool version.
* 
*/
final static public int ETOTIPoolConfigParamVersion				  =1;

/** 
* 
* This is the integer used to reference the value of : 
* the length of the in chain fixed storage block size of each 
* of the file systems sub areas that will contain this objects 
* transactional updates to indicate the requird storage configuration
* 
*/
final static public int ETOTIPoolConfigParamStorageBlockSize				=2;

/** 
* 
* This is the integer used to reference the value of : 
* the minimum amount of storage required per sub area for
* this object to allow further objects to be written to it
* 
*/
final static public int ETOTIPoolConfigParamStorageSpaceMinimum			=3;

/**          
* 
* This is the integer used to reference the value of : 
* the action required if the minimum storage
* space falls below it's specified limit
* 
*/

final static public int ETOTIPoolConfigParamStorageSpaceMinimumAction	=4;

/** 
* 
* This is the integer used to reference the value of : 
* the maximum number of objects allowed to be stored 
*  per sub area before storage minimum is triggered.
* 
*/
final static public int ETOTIPoolConfigParamSubAreaObjectsMaximum		=5;

/** 
* 
* This is the integer used to reference the value of : 
* the action required if the maximum number of objects value is exceeded
* 
*/
final static public int ETOTIPoolConfigParamSubAreaObjectsMaximumAction =6;

/** 
* 
* This is the integer used to reference the value of : 
* the specified logging mechanism to use. 
* 
*/
final static public int ETOTIPoolConfigParamLogLevel						=7;

/** 
* 
* This is the integer used to reference the value of : 
* a string of encrypted 	 characters to be appended to 
* the header entry of the log file for later verification of the
* log file path. 
* 
*/
final static public int ETOTIPoolConfigParamLogKeyValue					=8;

/** 
* 
* This is the integer used to reference the value of : 
* the dynamic range size of the string used for the 
*log file validation by encryption method used. 
* 
*/
final static public int ETOTIPoolConfigParamLogKeyValueSize				=9;

/** 
* 
* This is the integer used to reference the value of : 
* the string representation of the API definition version 
* , where the string Rev$ is substituted for the date / revision information 
* and version is major.minor version number. 
* 
*/
final static public int ETOTIPoolConfigParamAPIVersion					=10;
}
