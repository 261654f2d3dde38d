/*
 * Shared string and numeric constants for the grid tools: process name prefixes, the RMI bound
 * name, the default port, jar and log file names, ini section names, IPool area names and IPool
 * generator defaults. DistributedGrid.parseAdminServers and Grid.getLocalGrid both append
 * sRMIBoundName as the last segment of each admin server URL.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.grid.GridConstants;

public interface GridUtilsConstants extends GridConstants
{
    String sPartitionNamePrefix="Pname";
    String sIndexEngineNamePrefix="IEname";
    String sSearchFederatorNamePrefix="SFName";
    String sSearchEngineNamePrefix="SEName";
    String sAdminServerProcessGroupName="AdminServer_Processes";
    String sRMIBoundName="AdminServer";
    int sDefaultAdminServerPort = 12345;

    String sProcessJarFile="otsearch.jar";
    String sAdminServerJarFile="adminserver.jar";

    String sIniSectionName="IPoolGenerator";
    int  sDefaultMessagesPerObject=500;
    int sDefaultTransactionsPerConnection=1000;
    int sDefaultObjectsPerTransaction=10;
    int sDefaultTargetEntriesPerSecond=20;
    int sDefaultNumberMessages=20000;
    String sLogfile_Default="ipoolgenerator.log";
    String sDataflow_SectionName="DFname0";
    String sUpDist_SectionName="UpDist";
    String sIPool_LeafDir="ipool";
    String sIPool_ReadArea="1000_1";
    String sSearchAgent_SectionName="SAname0";
    String sIPool_WriteArea="1000_2";
    String sRestoreIni="restore.ini";
}
