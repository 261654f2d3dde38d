/*
 * Applies one index change for an IndexEngine: a delete, a metadata-only update, or an add/replace
 * with content, each logged as full "(L)" or global "(G)" by the fullUpdate flag. The constructor
 * stores everything the change needs, including the UpdateableIndex it runs against. The static
 * performUpdate counts the request on the engine, runs the instance update and, on any Throwable,
 * logs it and shuts the engine down with an exit code chosen by the failure kind. If the shutdown
 * itself throws, the process exits with that same code.
 */
package com.weldero.search.grid.indexengine;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.updatedistributor.UpdateData;
import com.weldero.search.index.UpdateableIndex;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.util.Log;

public class UpdateRequest implements GridReturnCodes
{
  public static void performUpdate(IndexEngine ie, UpdateRequest request) {
    // Default exit code, kept for failures that match none of the specific catches and used by
    // System.exit if shutdown fails.
    int errorCode= 132;

    // Counted before the update runs, so failed requests are counted too.
    ie.requestsProcessed++;
    
    try {
      // The inner try picks the exit code; the outer try catches anything thrown by ie.shutDown
      // itself.
      try {
        request.performUpdate();
      }
      catch (OutOfMemoryError e) {
        errorCode= 131;
        Log.log.write("Unexpected out of memory error occurred during the update process.", e, 1);
        ie.shutDown(errorCode);
      }
      catch (StackOverflowError e) {
        errorCode= 171;
        Log.log.write("Unexpected stack overflow error occurred during the update process.", e, 1);
        ie.shutDown(errorCode);
      }
      catch (SearchRuntimeException.DiskFull e) {
        errorCode= 172;
        Log.log.write("Unexpected disk error occurred during the update process.", e, 1);
        ie.shutDown(errorCode);
      }
      catch (Throwable e) {
        Log.log.write("Some unexpected error occurred during the update process.", e, 1);
        ie.shutDown(errorCode);
      }
    }
    catch (Throwable e) {
      // Exit even if the shutdown itself fails
      System.exit(errorCode);
    }    
  }

  protected UpdateableIndex index= null;
  protected boolean bUpdateStarted= false;
  protected String externalObjectID;
  protected int operation;
  protected MetadataFieldValueList metadata;
  protected byte content[];
  protected boolean fullUpdate;

  public UpdateRequest(UpdateableIndex index, String externalObjectID, int operation, MetadataFieldValueList metadata, byte content[], boolean fullUpdate)
  {
    this.externalObjectID= externalObjectID;
    this.operation= operation;
    this.metadata= metadata;
    this.content= content;
    this.fullUpdate= fullUpdate;
    this.index= index;
  }

  public void performUpdate(IndexEngine ie)
  {
    performUpdate(ie, this);
  }

  public void performUpdate()
  {
    Log.log.write("Performing "+(fullUpdate ? "(L)" : "(G)")+UpdateData.getOperationString(operation)+" "+IndexEngineLogAnalyzer.objectIdString+" ["+externalObjectID+"]", 4);
    // Checked after the "Performing" line is logged, so a refused request still leaves that log
    // entry.
    if (index==null) throw new SearchRuntimeException("Trying to perform an update outside of a transaction.");

    // 2 = delete, 3 = metadata only, otherwise full add/replace
    if (operation==2) {
      index.delete(externalObjectID);
    }
    else if (operation==3) {
      // Metadata-only: a full update calls addOrModify, otherwise addGlobal; content is not passed
      // either way.
      if (fullUpdate) 
        index.addOrModify(externalObjectID, metadata);
      else
        index.addGlobal(externalObjectID, metadata);
    }
    else {
      // Only a full add/replace passes content; a non-full add goes to addGlobal exactly as a
      // metadata-only change does, without the content.
      if (fullUpdate) 
        index.addOrReplace(externalObjectID, metadata, content);
      else
        index.addGlobal(externalObjectID, metadata);
    }

    Log.log.write("Performed  "+(fullUpdate ? "(L)" : "(G)")+UpdateData.getOperationString(operation)+" "+IndexEngineLogAnalyzer.objectIdString+" ["+externalObjectID+"]", 4);
  }
}
