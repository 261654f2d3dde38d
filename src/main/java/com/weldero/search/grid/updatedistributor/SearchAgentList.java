package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The list of all SearchAgents; that is the list of SearchAgents read from INI file.
 *
 */
public class SearchAgentList
{
  protected SearchAgent[] fSearchAgents;
  protected Ini fIni;

  /**
   * Every key in the default section that is SA followed by an integer (for example SA1 or SA12)
   * names an agent. The key's value is the agent name whose SearchAgent_<name> section is read.
   */
  public SearchAgentList(Ini ini, IniSection section) {
    fIni = ini;

    // build set of SearchAgents
    Map searchAgentMap = new HashMap();
    String t;

    for (Iterator iter = fIni.def.getKeyIterator(); iter.hasNext(); ) {
      t = (String)iter.next();
      if (t.startsWith("SA")
          && GeneralUtils.isInteger(t.substring(2))) {

        // Constructor builds a SearchAgent and loads the query file
        SearchAgent sa = (SearchAgent)searchAgentMap.get(t);
        if (sa ==null) {
          sa = new SearchAgent(fIni.def.getNonNullString(t), fIni);
          searchAgentMap.put(t, sa);
        }
      }
    }

    // place SearchAgents into a straight Array.
    fSearchAgents = new SearchAgent[searchAgentMap.size()];
    int i =0;
    for (Iterator iter = searchAgentMap.values().iterator(); iter.hasNext(); )
      fSearchAgents[i++] = (SearchAgent)iter.next();

    Log.log.write("Loaded " + searchAgentMap.size() + " search agents and from INI file.", 4);
  }

  /**
   * Stops at the first agent with a query. Each agent checked also picks up its staged .new file.
   */
  public boolean hasQuery() {
    for (int i=0; i<fSearchAgents.length; i++)
      if (fSearchAgents[i].hasQuery()) return true;
    return false;
  }

  /**
   * There is one slot per agent, in fSearchAgents order. With a name, only that agent's slot is
   * filled and the rest stay null, and an unknown name throws. With null, every slot is filled.
   */
  public byte[][] getQueryFileContents(String saName) {
    byte[][] result = new byte[fSearchAgents.length][];
    if (saName !=null) {
      for (int i=0; i<fSearchAgents.length; i++) {
        if (fSearchAgents[i].name.equals(saName)) {
          result[i] = fSearchAgents[i].getQueryFileContents();
          return result;
        }
      }
      throw new SearchRuntimeException("Unknown SearchAgent " + saName);
    }
    for (int i=0; i<fSearchAgents.length; i++)
      result[i] = fSearchAgents[i].getQueryFileContents();
    return result;
  }

  /**
   * Each element of saResults is a List[] indexed by agent position. An agent's ipool is opened
   * only when some element has results for it, and is committed once after all elements.
   */
  public void processResultsFromIndexEngines(List saResults) {
    for (int i=0; i<fSearchAgents.length; i++) {
      boolean started = false;
      for (Iterator iter = saResults.iterator(); iter.hasNext(); ) {
        // for each search Agent, all intersting results are addressed.
        // saResult is a complex 2-d matrix.
        List[] x = (List[])iter.next();
        if (x ==null || x.length <=0 || x[i] ==null) continue; // not all Search Agents generate messages.
        
        if (!started) { fSearchAgents[i].startIpool(); started = true; } // delay, so to not create unless needed.
        fSearchAgents[i].processResultsFromIndexEngine(x[i]);
      }
      if (started) fSearchAgents[i].doneIpool(true);
    }
  }

} // end of class SearchAgentList
