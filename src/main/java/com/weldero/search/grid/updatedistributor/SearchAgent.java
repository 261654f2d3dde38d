/*
 * Holds one search agent's settings from its INI section, its current query bytes and an optional
 * open IPool connection. The constructor reads the section, derives the replacement file name and
 * loads the query. getQueryFileContents and hasQuery first swap in any waiting .new file. Results
 * are written in a fixed order: startIpool opens the pool, transaction and object,
 * processResultsFromIndexEngine appends entries, and doneIpool closes everything.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.util.IPool;
import com.weldero.search.util.IPoolException;
import com.weldero.util.FileUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

/**
 * The state and operations relavent to a single SearchAgent.
 *
 */
public class SearchAgent
  implements GridConstants
{
  public String writeArea, writeIpool, operation, name;
  private String queryFile, queryFileNew;
  private byte[] queryFileContents;
  private IPool ip = null;

  public SearchAgent(String agentName, Ini ini) {
    name = agentName;
    IniSection section = ini.getSectionOrException("SearchAgent_" + name);
    writeArea  = section.getNonNullString("readArea");
    writeIpool = section.getNonNullString("readIpool");
    operation  = section.getNonNullString("operation");
    queryFile  = section.getPathOrNull("queryFile");
    if (queryFile == null || !queryFile.endsWith(".in"))
      throw new SearchRuntimeException("Query filename must end with .in (" + queryFile + ").");
    // Strips the three-character .in suffix, so /q/agent.in becomes /q/agent.new.
    queryFileNew = queryFile.substring(0, queryFile.length() - 3) + ".new";
    if (writeArea.length() == 0 || writeIpool.length() == 0)
      throw new SearchRuntimeException("SearchAgent has no ipool information : " + name);

    loadQueryFile();
  }


  /**
   * The old file is deleted first, then the rename is tried four times (i from 0 to 3); only a
   * successful rename reloads the contents.
   */
  private void loadNewQueryFile() {
    if (FileUtils.fileExists(queryFileNew)) {

      if (!FileUtils.deletePath(queryFile))
        throw new SearchRuntimeException("Could not remove file " + queryFile);
      for (int i=0; i<=3; i++) {
        if ((new File(queryFileNew)).renameTo(new File(queryFile)))
          {loadQueryFile(); return;}
      }
      throw new SearchRuntimeException("Could not rename file " + queryFileNew);
    }
  }
  private void loadQueryFile() {
    // A missing file is only logged, and queryFileContents keeps whatever it held before.
    try { queryFileContents = FileUtils.fileToBytesIfExists(queryFile); }
    catch (FileNotFoundException e) {
        Log.log.write("SearchAgent query file does not exist (" + queryFile + ")", 3);
    }
  }
  public byte[] getQueryFileContents()
    { loadNewQueryFile(); return queryFileContents; }
  /**
   * An empty query file counts as having no query.
   */
  public boolean hasQuery()
    { loadNewQueryFile(); return queryFileContents !=null && queryFileContents.length !=0; }

  public void startIpool() {
    try {
      ip = new IPool(writeIpool, writeArea, 1000);

      // Each IPool call returns zero on success; any other status throws and leaves ip set for
      // doneIpool.
      if (0 != ip.startTransaction())
        throw new SearchRuntimeException("Error creating IPool Transaction");

      if (0 != ip.openObject(false))
        throw new SearchRuntimeException("Error creating IPool Object");

      if (0 != ip.writeEntry("OPERATION", operation.getBytes()))
        throw new SearchRuntimeException("Error creating IPool entry");
    }
    catch (IPoolException e) {
      throw new SearchRuntimeException(e);
    }
  }
  /**
   * Returns at once when no pool is open; ip is cleared only after close, end and disconnect all
   * succeed.
   */
  public void doneIpool(boolean commit) {
    if (ip == null) return;
    try {
      if (0 != ip.closeObject())
        throw new SearchRuntimeException("Error closing IPool Object");

      if (0 != ip.endTransaction(commit))
        throw new SearchRuntimeException("Error closing IPool Object");

      if (0 != ip.disconnect())
        throw new SearchRuntimeException("Error disconnecting IPool");

      ip = null;
    }
    catch (IPoolException e) {
      throw new SearchRuntimeException(e);
    }
  }
  /**
   * startIpool must run first because ip is used directly. Each element must be a byte[] and
   * becomes one MetaData entry; a null list writes nothing.
   */
  public void processResultsFromIndexEngine(List results) {
    try {
      if (results ==null) return;

      for (Iterator iter = results.iterator(); iter.hasNext(); ) {
        byte[] x = (byte[])iter.next();
        if (0 != ip.writeEntry("MetaData", x))
          throw new SearchRuntimeException("Error writing to ipool");
      }
    }
    catch (IPoolException e) {
      throw new SearchRuntimeException(e);
    }
  }

} // end of class SearchAgent
