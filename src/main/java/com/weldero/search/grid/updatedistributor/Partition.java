/*
 * Holds one named partition and the single index engine proxy that serves it, read from the INI
 * section "Partition_<name>". fIEProxy is set only by loadIndexEngineList, and addFields,
 * processGlobalUpdate and processLocalUpdate use it without a null check. For a read-only
 * partition those three do nothing. IndexEngineProxy.endTransaction replaces perfData after each
 * transaction.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;
import com.weldero.search.index.IndexPerfData;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.util.Iterator;
import java.util.List;

public class Partition
  implements GridReturnCodes, GridConstants
{
  public String partitionName;
  public IndexPerfData perfData = new IndexPerfData(100,0,100,0);
  UpdateDistributor upDist;

  /**
   * Set by loadPartitionMode; RegisterCmd compares it with the mode an engine reports.
   */
  protected int fPartition_Mode;
  protected IndexEngineProxy fIEProxy;


  public Partition( String name, UpdateDistributor upDist )
  {
    partitionName = name;
    this.upDist = upDist;
  }

  /**
   * Returns the number of IEs in the partition.
   */
  public int loadIndexEngineList( Ini ini )
  {
    // Duplicate entries are skipped, so the count is at most 1. For example, IE1=//h/ie1 and
    // IE2=//h/ie1 give one proxy and return 1, while IE2=//h/ie2 would throw.
    int numIEs = 0;
    IniSection partSect = ini.getSectionOrException( "Partition_"+partitionName );
    Iterator iter = partSect.getKeyIterator();
    while( iter.hasNext() )
    {
      String t = (String) iter.next();
      // Only keys that are "IE" followed by text GeneralUtils.isInteger accepts, such as IE1, name
      // engines; other keys are ignored.
      if( t.startsWith( "IE" ) && (GeneralUtils.isInteger( t.substring(2) )) )
      {
        String ieURL = partSect.getNonNullString( t );
        // The engine name is the text after the last '/', so //h/ie1 gives ie1; a URL with no '/'
        // is used whole because lastIndexOf returns -1.
        String ieName = ieURL.substring( ieURL.lastIndexOf('/')+1 );

        // the same index engine may be listed more than once in a partition;
        // any other second index engine is an error.
        if( fIEProxy!=null ) {
          if( fIEProxy.serverName.equals(ieName) ) {
            continue;
          }
          else {
            throw new SearchRuntimeException( "Too many index engines in this partition ("+
               partitionName+", "+ieName+")." );
          }
        }

        IniSection ieSection = ini.getSection( "IndexEngine_"+ieName );
        upDist.base.checkRMILookupURL( ieSection, "RMIUpdateDistributorURL" );
        // The proxy starts with no handle; registration supplies one later.
        fIEProxy = new IndexEngineProxy(ieName,ieURL, null, ini, this);
        numIEs++;
      }
    }

    // The mode is loaded even when the section lists no engines.
    loadPartitionMode( partSect );
    return numIEs;
  }

  protected void loadPartitionMode( IniSection partSect )
  {
    // A missing PartitionMode key defaults to "ReadWrite".
    fPartition_Mode = GridProcessBase.getPartitionMode( partSect.getString("PartitionMode","ReadWrite") );

    // mode 2 is a read only partition
    if( fPartition_Mode == sPartition_mode_readonly )
    {
      Log.log.write( "Improperly Configured to distribute updates to a read only partition", 0 );
      upDist.shutDown( exit_configuredToDistributeToAReadOnlyPartition );
    }
  }

  /**
   * Only an engine whose name matches the loaded proxy is registered; any other name is logged and
   * returns 152.
   */
  public int registerIndexEngine( String ieName, RMIIndexEngineInterface handle )
  {
    if( (fIEProxy!=null) && (fIEProxy.serverName.equals(ieName)) ) {
      int ret = fIEProxy.registerIndexEngine( handle );
      Log.log.write( "IndexEngine ["+ieName+"] for Partition ["+partitionName+"] registered.", 4 );
      return ret;
    }
    else {
      Log.log.write( "Registration for unknown Index Engine ["+ieName+"].", 2 );
      return 152;
    }
  }


  public void addFields( List fields )
  {
    if( fPartition_Mode != sPartition_mode_readonly )
    {
      fIEProxy.addFields(fields);
    }
  }

  public RMIIndexEngineInterface.GlobalResult processGlobalUpdate( UpdateData.GlobalUpdate info )
  {
    if( fPartition_Mode != sPartition_mode_readonly )
    {
      return fIEProxy.performGlobalUpdate( info );
    }
    return null;
  }

  public boolean processLocalUpdate( UpdateData.Single data )
  {
    // Returns true once the update is forwarded and false for a read-only partition; remote
    // failures propagate as SearchRuntimeException.
    if( fPartition_Mode != sPartition_mode_readonly )
    {
      fIEProxy.performLocalUpdate(data.fOp, data.fID, data.fMetadataFVL, data.fContent);
      return true;
    }

    return false;
  }

}
