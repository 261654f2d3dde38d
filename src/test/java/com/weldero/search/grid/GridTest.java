/*
 * Runs one grid shared by every test of the class. The registry, update distributor, index engine,
 * search federator and search engine are started once in the class's temporary folder and stopped
 * after the last test. Tests share the processes and the index, so documents from one test remain
 * for the next. Each test therefore uses its own words and waits with waitForHits for exact hit
 * counts. Creating the file slowupdates makes GenericProblemGenerator hold each index engine
 * update for two seconds until the file is removed.
 */
package com.weldero.search.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.tools.clients.AdminPortClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The five processes of config/search.ini started once, as the README starts them, and the jobs
 * run against them: indexing what arrives in the iPool, OTSQL over the search port, the search
 * agents, the admin ports and the search clients.
 */
public class GridTest {

  /**
   * A class rule, so the folder lives as long as the shared grid and is deleted only after
   * stopGrid.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static TestGrid grid;
  static int searchPort;

  @BeforeClass
  public static void startGrid() throws Exception {
    grid = new TestGrid(tmp.getRoot());
    // Ports come from the config by section and key; this one is what SearchClient and SFClient
    // connect to.
    searchPort = grid.port("SearchFederator_SF1.SearchPort");
    grid.startRegistryAndUpdateDistributor();
    // The -D options load GenericProblemGenerator in the index engine, so the slowupdates file can
    // slow its updates.
    grid.startWithOptions("ie", "-DproblemGenerator=com.weldero.search.grid.GenericProblemGenerator"
        + " -DproblemToGenerate=tenSecondSleep",
        "com.weldero.search.grid.indexengine.IndexEngine", "-inifile", "search.ini",
        "-indexengine", "IE1");
    // The federator and search engine start only after the index engine has connected to the
    // update distributor.
    grid.waitForLog("IndexEngine_IE1.log", "Connected to UpdateDistributor");
    assertFalse(new File(grid.dir, "index/P1/createindex.ot").exists());
    grid.start("sf", "com.weldero.search.grid.searchfederator.SearchFederator",
        "-inifile", "search.ini", "-searchfederator", "SF1");
    grid.start("se", "com.weldero.search.grid.searchengine.SearchEngine",
        "-inifile", "search.ini", "-searchengine", "SE1");
    grid.waitForLog("SearchFederator_SF1.log", "Search Federator Started");
    grid.waitForLog("SearchEngine_SE1.log", "Connected to SearchFederator");
  }

  @AfterClass
  public static void stopGrid() throws Exception {
    // grid stays null if startGrid failed before creating it, and then there is nothing to stop.
    if (grid != null) {
      grid.stop();
    }
  }

  @Test
  public void indexesAddsReplacesModifiesAndDeletesFromTheIPool() throws Exception {
    // Writes two generated files into the iPool; the next steps expect both to match "garden".
    String gen = ChildJvm.run(grid.dir, null, "com.weldero.util.TokenizerAndIndexerTestGen",
        "-words", "words.txt", "-outputFileCount", "2",
        "-ipool", "file://" + grid.dir + "/ipool", "-writeArea", "1000_1");
    assertTrue(gen, gen.contains("Writing expected results"));
    // put takes groups of four strings: operation, object id, metadata and content.
    grid.put("AddOrReplace", "doc1", "<OTName>first lemon</OTName>", "the quick brown fox",
        "Add", "doc2", "<OTName>second lemon</OTName>", "lazy dogs sleep");
    // Waits until the query returns exactly this many hits and returns the rows printed for it.
    String rows = grid.waitForHits("select \"OTObject\" where \"garden\"", 2);
    assertTrue(rows, rows.contains("output0.utf8.htm") && rows.contains("output1.utf8.htm"));
    rows = grid.waitForHits("select \"OTObject\",\"OTName\" where \"fox\"", 1);
    // Each value is followed directly by "DATA END", so matching "doc1DATA END" checks the whole
    // value.
    assertTrue(rows, rows.contains("doc1DATA END") && rows.contains("first lemonDATA END"));

    grid.put("Replace", "doc1", "<OTName>first revised</OTName>", "slow turtle",
        "Modify", "doc2", "<OTSummary>now summarised</OTSummary>", "",
        "AddOrModify", "doc3", "<OTName>third lemon</OTName>", "green fox",
        "Delete", "output0.utf8.htm", "", "");
    rows = grid.waitForHits("select \"OTObject\" where \"garden\"", 1);
    assertTrue(rows, rows.contains("output1.utf8.htm"));
    // modify operations carry metadata only
    rows = grid.waitForHits("select \"OTObject\" where [region \"OTName\"] \"third\"", 1);
    assertTrue(rows, rows.contains("doc3DATA END"));
    // No document matches "fox" now: Replace gave doc1 new text, and doc3's content was not
    // indexed by its modify.
    grid.waitForHits("select \"OTObject\" where \"fox\"", 0);
    rows = grid.waitForHits("select \"OTObject\",\"OTName\" where \"turtle\"", 1);
    assertTrue(rows, rows.contains("doc1DATA END") && rows.contains("first revisedDATA END"));
    rows = grid.waitForHits("select \"OTName\",\"OTSummary\" where \"dogs\"", 1);
    assertTrue(rows, rows.contains("second lemonDATA END") && rows.contains("now summarisedDATA END"));
  }

  @Test
  public void updatesHeldInOtherBatchesOutliveTheIndexEngineTransactionLimit() throws Exception {
    // each add runs alone for two seconds; after the third, past UpdateTransactionTimeDeltaInMS
    // (6 s), the first two modifies still wait in their batch
    Files.createFile(new File(grid.dir, "slowupdates").toPath());
    try {
      grid.put("AddOrReplace", "t1", "<OTName>kiwi</OTName>", "kiwi",
          "AddOrModify", "t1", "<OTName>lime</OTName>", "",
          "AddOrReplace", "t2", "<OTName>kiwi</OTName>", "kiwi",
          "AddOrModify", "t2", "<OTName>lime</OTName>", "",
          "AddOrReplace", "t3", "<OTName>kiwi</OTName>", "kiwi",
          "AddOrModify", "t3", "<OTName>lime</OTName>", "");
      // All three ids must finally carry the modified name "lime", so none of the waiting modifies
      // was lost.
      grid.waitForHits("select \"OTObject\" where [region \"OTName\"] \"lime\"", 3);
    } finally {
      Files.delete(new File(grid.dir, "slowupdates").toPath());
    }
  }

  @Test
  public void setCursorBeforeAnySelectIsOnlyRefused() {
    // The first answer of a new session, sent before any select has produced a result set.
    assertEquals("MESSAGE 2 10 \"Result set is not ready for retreival.\"\n",
        grid.query("set cursor first").get(0));
  }

  @Test
  public void answersOtsqlCommandsThroughSearchClient() throws Exception {
    grid.put("AddOrReplace", "q1", "<OTName>alpha</OTName>", "zebra one",
        "AddOrReplace", "q2", "<OTName>beta</OTName>", "zebra two",
        "AddOrReplace", "q3", "<OTName>gamma</OTName>", "zebra three");
    grid.waitForHits("select \"OTObject\" where \"zebra\"", 3);
    // One SearchClient session runs every command in order; the trailing empty string ends the
    // input with a newline.
    String out = ChildJvm.run(grid.dir, String.join("\n",
        "select \"OTObject\",\"OTName\" where \"zebra\"",
        "get data q1 q3",
        "get results 2",
        "set cursor next",
        "get result",
        "set cursor last",
        "set cursor next",
        "set cursor previous",
        "set cursor first",
        "set cursor 2",
        "set cursor 9",
        "get cursor",
        "get regions",
        "get regions in \"OTMeta\"",
        "set transaction begin",
        "get transaction",
        "set transaction end",
        "set bypasstoio displayview",
        "get bypasstoio",
        "set thesaurus english",
        "get thesaurus",
        "set lexicon french",
        "get lexicon",
        "set dictionary true",
        "get dictionary",
        "set documentregion OTName",
        "get documentregion",
        "expand(5) right-truncation \"zeb\"",
        "dym select \"OTObject\" where \"gamna\"",
        "sync 5",
        "select \"OTObject\" where \"zebra\" and",
        "set extrafilter [region \"OTName\"] \"gamma\"",
        "get extrafilter",
        "select \"OTObject\" where \"zebra\"",
        "get results 5",
        "stats",
        "reload",
        "sleep 10",
        "sendquit", ""),
        "com.weldero.search.tools.clients.SearchClient", "-host", "localhost",
        "-port", "" + searchPort, "-adminport", "" + grid.port("SearchFederator_SF1.AdminPort"));
    // "get data q1 q3" returns two rows; only the first row names its columns, while later rows
    // give the column number alone.
    assertTrue(out, out.contains("Cursor 0\nDocSetSize 3\n</OTResult>\n<OTResult>\nROWS 2\nROW 0\n"
        + "COLUMN 0 \"OTObject\"\nDATA 2\nq1DATA END\nCOLUMN 1 \"OTName\"\nDATA 5\nalphaDATA END\n"
        + "ROW 1\nCOLUMN 0\nDATA 2\nq3DATA END\n"));
    assertTrue(out, out.contains("</OTResult>\n<OTResult>\nROWS 2\nROW 0\n"));
    // cursor moves report where they land; past either end they are out of bounds
    assertTrue(out, out.contains("<OTResult>\nCursor 1\n</OTResult>\n<OTResult>\nROWS 1\nROW 1\n"));
    // Trace on three hits: last gives 2, next is out of bounds, previous gives 1, first gives 0, 2
    // gives 2, 9 is out of bounds and get cursor still reports 2.
    assertTrue(out, out.contains("<OTResult>\nCursor 2\n</OTResult>\n<OTResult>\n"
        + "MESSAGE 2 4 \"Out of bounds value provided in SET CURSOR [next] command\"\n</OTResult>\n"
        + "<OTResult>\nCursor 1\n</OTResult>\n<OTResult>\nCursor 0\n</OTResult>\n"
        + "<OTResult>\nCursor 2\n</OTResult>\n<OTResult>\n"
        + "MESSAGE 2 4 \"Out of bounds value provided in SET CURSOR [9] command\"\n</OTResult>\n"
        + "<OTResult>\nCursor 2\n</OTResult>\n"));
    // both forms of get regions list the fields
    assertEquals(out, 3, out.split("OTNameDATA END", -1).length);
    // Each setter's answer is followed by its getter echoing the same value. dym suggests a
    // "gamma" query for "gamna", the dangling "and" is a syntax error, and the extra filter cuts
    // the zebra select down to q3.
    for (String s : new String[] {"Transaction begin\n</OTResult>\n<OTResult>\nTransaction begin",
        "Transaction end", "ByPassToIO displayview\n</OTResult>\n<OTResult>\nByPassToIO displayview",
        "Thesaurus english\n</OTResult>\n<OTResult>\nThesaurus english",
        "Lexicon french\n</OTResult>\n<OTResult>\nLexicon french",
        "Dictionary true\n</OTResult>\n<OTResult>\nDictionary true",
        "DocumentRegion OTName\n</OTResult>\n<OTResult>\nDocumentRegion OTName",
        "COLUMN 0 \"Data\"\nDATA 5\nzebraDATA END", "<OTResult>\nselect \"OTObject\" where \"gamma\"\n",
        "sync 5\n",
        "MESSAGE 2 323 \"Query syntax error. No results returned.\"",
        "ExtraFilter [region \"OTName\"] \"gamma\"\n",
        "Cursor 0\nDocSetSize 1\n</OTResult>\n<OTResult>\nROWS 1\nROW 0\nCOLUMN 0 \"OTObject\"\nDATA 2\nq3DATA END",
        "<LIVELINK_SF1_STATUS>", "Client sleeping for 10 ms.", "Sending quit to Search Federator"}) {
      assertTrue(s + " in\n" + out, out.contains(s));
    }
    // sendquit has to reach the federator, which logs that it received the quit.
    grid.waitForLog("SearchFederator_SF1.log", "received; quit");

    // hit highlighting reads its data (here 20 bytes: the text and its newline) and terms after
    // the command
    String hh = grid.query("hh\nDATA 20\nthe quick brown fox\nTERMS 2\nquick\nfox").get(0);
    // Each hit is offset, length and term index: "quick" starts at 4 with length 5 (term 0), "fox"
    // at 16 with length 3 (term 1).
    assertEquals("HITS 2\n4,5,0\n16,3,1\n", hh);
  }

  @Test
  public void searchAgentsWriteTheirHitsToTheirIPool() throws Exception {
    // Empties the agent's iPool first, so objects left from earlier tests are not counted.
    grid.take("agentpool", "1000_1");
    grid.put("AddOrReplace", "a1", "<OTName>monthly report</OTName>", "figures",
        "AddOrReplace", "a2", "<OTName>other</OTName>", "figures");
    grid.waitForHits("select \"OTObject\" where \"figures\"", 2);
    // Of a1 and a2, only a1 comes out of the agent, as one object with its id and name.
    List<String> hits = waitForObjects(1);
    assertEquals("OPERATION=OTProspector\nMetaData=<OTObject>a1</OTObject>"
        + "<OTName>monthly report</OTName>\n", hits.get(0));

    // asked for while the index engine holds a transaction open, the agents run after it
    Files.createFile(new File(grid.dir, "slowupdates").toPath());
    try {
      grid.put("AddOrReplace", "a3", "<OTName>unrelated</OTName>", "figures");
      // Waits until the distributor has logged a3, so the agent run is requested while the slowed
      // engine still holds that update.
      grid.waitForLog("UpdateDistributor_UD1.log", "op;AddOrReplace id;a3 ");
      AdminPortClient admin = new AdminPortClient("localhost",
          grid.port("UpdateDistributor_UD1.AdminPort"));
      // The direct API call returns true, and the agents' single result arrives later, once the
      // engine's transaction has finished.
      assertTrue(admin.runSearchAgents());
      hits = waitForObjects(1);
      assertTrue(hits.get(0), hits.get(0).contains("<OTObject>a1</OTObject>"));
    } finally {
      Files.delete(new File(grid.dir, "slowupdates").toPath());
    }

    // runSearchAgent reads an agent name and then a blank line; together with runSearchAgents this
    // makes two runs and two objects.
    String out = ChildJvm.run(grid.dir, "runSearchAgent\nAgent1\n\nrunSearchAgents\nexit\n",
        "com.weldero.search.tools.clients.AdminPortClient", "-host", "localhost",
        "-port", "" + grid.port("UpdateDistributor_UD1.AdminPort"));
    assertTrue(out, out.contains("true\n\nEnter Admin Command:\ntrue\n"));
    hits = waitForObjects(2);
    assertTrue(hits.get(1), hits.get(1).contains("<OTObject>a1</OTObject>"));
  }

  /** Waits for n objects in the agent's iPool, takes them and checks no more follow. */
  private static List<String> waitForObjects(int n) throws Exception {
    // Polls for up to 30 seconds, waits 1.5 seconds more and takes once again, so an extra object
    // makes the count check fail.
    List<String> objects = new java.util.ArrayList<>();
    long end = System.currentTimeMillis() + 30000;
    while (objects.size() < n && System.currentTimeMillis() < end) {
      objects.addAll(grid.take("agentpool", "1000_1"));
      Thread.sleep(200);
    }
    Thread.sleep(1500);
    objects.addAll(grid.take("agentpool", "1000_1"));
    assertEquals(objects.toString(), n, objects.size());
    return objects;
  }

  @Test
  public void adminPortsOfEveryProcess() throws Exception {
    String[] admins = {"General.RMIAdminPort", "UpdateDistributor_UD1.AdminPort",
        "IndexEngine_IE1.AdminPort", "SearchFederator_SF1.AdminPort", "SearchEngine_SE1.AdminPort"};
    for (String a : admins) {
      String out = ChildJvm.run(grid.dir, "getstatuscode\ngetstatustext\nreloadSettings\nexit\n",
          "com.weldero.server.AdminPortClient", "-host", "localhost", "-port", "" + grid.port(a));
      // Each admin port must answer status code 12 or 131, an XML document with <stats>, and an
      // acknowledgement for reloadSettings.
      assertTrue(a + out, out.matches("(?s).*\n(12|131)\n.*<\\?xml.*<stats>.*received ack\n.*"));
    }
    // more than 500 payload lines are sent whole
    StringBuilder fields = new StringBuilder("TEXT\tOTAuthor\n");
    // Together with OTAuthor this makes 601 payload lines, which is more than 500.
    for (int i = 0; i < 600; i++) {
      fields.append("TEXT\tOTNote").append(i).append('\n');
    }
    // The blank line after the fields ends the payload, and exit then ends the client.
    String out = ChildJvm.run(grid.dir, "addRegionsOrFields\n" + fields + "\nexit\n",
        "com.weldero.search.tools.clients.AdminPortClient", "-host", "localhost",
        "-port", "" + grid.port("UpdateDistributor_UD1.AdminPort"));
    assertTrue(out, out.contains("Enter Admin Command:\ntrue\n"));
    grid.put("AddOrReplace", "w1", "<OTAuthor>ann</OTAuthor>", "written");
    // Once OTAuthor is a field, the select can return its value for w1.
    String rows = grid.waitForHits("select \"OTObject\",\"OTAuthor\" where \"written\"", 1);
    assertTrue(rows, rows.contains("annDATA END"));
  }

  @Test
  public void sfClientAndSearchPerformanceAnalyzerQueryTheFederator() throws Exception {
    // SFClient keeps querying until it is killed; its output goes to out-sfclient.txt in the grid
    // folder.
    Process loop = ChildJvm.start(grid.dir, "sfclient", "com.weldero.search.grid.SFClient",
        "-host", "localhost", "-port", "" + searchPort, "-numThreads", "2");
    try {
      ChildJvm.waitFor(new File(grid.dir, "out-sfclient.txt"), "client 1:0:DocSetSize", 30000);
    } finally {
      loop.destroy();
      // destroy only asks the process to end, so the test also checks that it actually ends within
      // 10 seconds.
      assertTrue(loop.waitFor(10, TimeUnit.SECONDS));
    }

    Files.write(new File(grid.dir, "queries.txt").toPath(), List.of(
        "select \"OTObject\" where \"the\"", "get results 5", "select \"OTObject\" where \"fox\""));
    // One line of the analyzer's input: host, port, the thread counts 1 and 2, and the query file.
    Files.write(new File(grid.dir, "analyze.txt").toPath(),
        List.of("localhost " + searchPort + " 1,2 queries.txt"));
    String out = ChildJvm.run(grid.dir, null,
        "com.weldero.search.tools.analysis.SearchPerformanceAnalyzer",
        "-inputfile", "analyze.txt", "-outputfile", "analysis.txt");
    // A successful run prints nothing; its results go only to analysis.txt.
    assertEquals(out, "", out);
    String analysis = new String(Files.readAllBytes(new File(grid.dir, "analysis.txt").toPath()));
    assertTrue(analysis, analysis.contains("query\tlocalhost\t" + searchPort + "\tqueries.txt\t2\t"));
    // Three parts mean two maxthread lines, one for each thread count.
    assertEquals(analysis, 3, analysis.split("maxthread\t", -1).length);
    assertFalse(analysis, analysis.contains("Infinity"));
  }
}
