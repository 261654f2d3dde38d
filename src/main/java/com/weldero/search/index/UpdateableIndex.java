/*
 * Write-side contract for an index: add, replace, modify or delete objects by name from metadata
 * lists and byte dumps, add global entries, and force checkpoints or disk dumps.
 */
package com.weldero.search.index;

import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.search.otsql.ISearchable;

public interface UpdateableIndex extends ISearchable, ISchema {

   public void addDumpedGlobal(byte[] dump);

   public boolean addGlobal(String n, MetadataFieldValueList mflist);

   public boolean containsObject(String n);

   public void delete(String name);

   public void addOrReplace(String name, MetadataFieldValueList mflist,
                            byte[] dump);

   public void addOrModify(String n, MetadataFieldValueList mflist);

   public IndexPerfData getPerformanceData();

   public void forceCheckpoint();


   public void forceDumpToDisk();

   public boolean shouldTimeout(int transTimeout);

}
