/*
 * Starts a grid whose index engine IE1 and search engine SE1 are both handed to one QU child JVM,
 * next to the registry, update distributor and search federator. It indexes two documents, deletes
 * one and waits for each change to show in query counts. A command-line SearchClient then finds
 * the remaining document and asks the federator to shut down through its admin port, and the test
 * waits for it to end.
 */
package com.weldero.search.grid.engine;

import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.grid.TestGrid;

import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QUTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void indexAndSearchEnginesInOneProcess() throws Exception {
    TestGrid grid = new TestGrid(tmp.getRoot());
    try {
      grid.startRegistryAndUpdateDistributor();
      grid.start("qu", "com.weldero.search.grid.engine.QU", "-inifile", "search.ini",
          "-indexengine", "IE1", "-searchengine", "SE1");
      Process sf = grid.start("sf", "com.weldero.search.grid.searchfederator.SearchFederator",
          "-inifile", "search.ini", "-searchfederator", "SF1");
      grid.waitForLog("SearchFederator_SF1.log", "Search Federator Started");

      grid.put("AddOrReplace", "u1", "<OTName>one</OTName>", "single process",
          "AddOrReplace", "u2", "<OTName>two</OTName>", "double process");
      grid.waitForHits("select \"OTObject\" where \"process\"", 2);
      // A Delete carries only the OTURN, because put leaves out empty MetaData and Content; the
      // hit count must drop from 2 to 1.
      grid.put("Delete", "u2", "", "");
      grid.waitForHits("select \"OTObject\" where \"process\"", 1);

      // The client reads these commands from standard input; sendshutdown makes it use the
      // federator's admin port after the query has run.
      String out = ChildJvm.run(grid.dir,
          "select \"OTObject\",\"OTName\" where \"single\"\nget results 1\nsendshutdown\n",
          "com.weldero.search.tools.clients.SearchClient", "-host", "localhost",
          "-port", "" + grid.port("SearchFederator_SF1.SearchPort"),
          "-adminport", "" + grid.port("SearchFederator_SF1.AdminPort"));
      assertTrue(out, out.contains("DocSetSize 1\n") && out.contains("u1DATA END\n"));
      assertTrue(out, out.contains("Sending shutdown request to Search Federator admin port"));
      // The federator must end by itself within 30 seconds; grid.stop in finally still sends a
      // shutdown to every admin port.
      assertTrue(sf.waitFor(30, TimeUnit.SECONDS));
    } finally {
      grid.stop();
    }
  }
}
