package com.weldero.search.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.tools.clients.AdminPortClient;
import com.weldero.util.Ini;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The grid of config/search.ini with a second partition P2 (index engine IE2, NoAdd, so every new
 * document goes to P1 and the search engine SE1 sees it), P1 backed up live with config/backup.ini,
 * restored with config/restore.ini and taken back in through restoreindex.ot, twice.
 */
public class RestorePartitionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestGrid grid;

  /** Adds P2 and IE2 to the grid's search.ini. */
  private void addSecondPartition() throws Exception {
    File f = new File(grid.dir, "search.ini");
    String registry = "//localhost:" + grid.port("General.RMIRegistryPort") + "/";
    List<String> lines = new ArrayList<>();
    for (String line : Files.readAllLines(f.toPath())) {
      lines.add(line);
      if (line.equals("[UpdateDistributor_UD1]")) {
        lines.add("P1=P2");
      }
    }
    lines.addAll(Arrays.asList("", "[Partition_P2]", "PartitionMode=NoAdd", "IE0=" + registry + "IE2",
        "", "[IndexEngine_IE2]", "DataFlow=DF1", "PartitionName=P2", "IndexDirectory=index/P2",
        "RMIServerPort=" + ChildJvm.freePort(), "AdminPort=" + ChildJvm.freePort(),
        "RMIUpdateDistributorURL=" + registry + "UD1"));
    Files.write(f.toPath(), lines);
    new File(grid.dir, "index/P2").mkdirs();
    new File(grid.dir, "index/P2/createindex.ot").createNewFile();
  }

  /** Runs a main in the grid's directory; it must exit with 0. */
  private void run(String main, String... args) throws Exception {
    String out = ChildJvm.run(grid.dir, null, main, args);
    assertEquals(out, 0, ChildJvm.lastExit);
  }

  private void restoreOption(String option) throws Exception {
    File f = new File(grid.dir, "restore.ini");
    Ini ini = new Ini(f.getPath(), "restore");
    ini.def.set("option", option);
    ini.writeToFile(f.getPath());
    run("com.weldero.search.backup.Restore", "-inifile", "restore.ini");
  }

  /** Stops a process by its admin port, if it has not ended already. */
  private void stop(String adminPortKey, Process p) throws Exception {
    if (p.isAlive()) {
      AdminPortClient c = new AdminPortClient();
      c.init("localhost", grid.port(adminPortKey));
      c.shutDown(1);
    }
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
  }

  /** Waits until the grid's log holds the text n times and returns the log. */
  private String waitForCount(String log, String text, int n) throws Exception {
    File f = new File(grid.dir, log);
    long end = System.currentTimeMillis() + 60000;
    String s = "";
    while (s.split(text, -1).length <= n && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
    assertEquals(s, n + 1, s.split(text, -1).length);
    return s;
  }

  /** Starts the search federator and SE1, the n-th time, and waits until they answer. */
  private void startSearch(Process[] ieSeSf, int n) throws Exception {
    ieSeSf[2] = grid.start("sf" + n, "com.weldero.search.grid.searchfederator.SearchFederator",
        "-inifile", "search.ini", "-searchfederator", "SF1");
    ieSeSf[1] = grid.start("se" + n, "com.weldero.search.grid.searchengine.SearchEngine",
        "-inifile", "search.ini", "-searchengine", "SE1");
    waitForCount("SearchFederator_SF1.log", "Search Federator Started", n);
  }

  /**
   * Restores the backup into restored/P1 (analyse, copy, validate), stops IE1 and the search
   * processes (the federator ends when its search engine does), puts the restored index in place
   * of index/P1 with restoreindex.ot and starts them again.
   */
  private void restoreP1(int round, Process[] ieSeSf) throws Exception {
    Files.deleteIfExists(new File(grid.dir, "restore.ini").toPath());
    Files.copy(new File("config/restore.ini").toPath(), new File(grid.dir, "restore.ini").toPath());
    new File(grid.dir, "restored/P1").mkdirs();
    restoreOption("analyse");
    restoreOption("copy");
    restoreOption("validate");

    stop("IndexEngine_IE1.AdminPort", ieSeSf[0]);
    stop("SearchEngine_SE1.AdminPort", ieSeSf[1]);
    stop("SearchFederator_SF1.AdminPort", ieSeSf[2]);
    File index = new File(grid.dir, "index/P1");
    assertTrue(index.renameTo(new File(grid.dir, "index/P1.old" + round)));
    assertTrue(new File(grid.dir, "restored/P1").renameTo(index));
    new File(index, "restoreindex.ot").createNewFile();
    ieSeSf[0] = grid.start("ie1-" + round, "com.weldero.search.grid.indexengine.IndexEngine",
        "-inifile", "search.ini", "-indexengine", "IE1");
    String log = waitForCount("IndexEngine_IE1.log", "Sync process completed for restored index", round);
    assertFalse(log.contains("Index Engine Initialization Failed"));
    assertFalse(new File(index, "restoreindex.ot").exists());
    startSearch(ieSeSf, round + 1);
  }

  @Test
  public void aRestoredPartitionIsTakenBackIntoTheRunningGrid() throws Exception {
    grid = new TestGrid(tmp.getRoot());
    try {
      addSecondPartition();
      grid.startRegistryAndUpdateDistributor();
      Process[] ieSeSf = new Process[3];
      ieSeSf[0] = grid.start("ie1", "com.weldero.search.grid.indexengine.IndexEngine",
          "-inifile", "search.ini", "-indexengine", "IE1");
      grid.start("ie2", "com.weldero.search.grid.indexengine.IndexEngine",
          "-inifile", "search.ini", "-indexengine", "IE2");
      grid.waitForLog("IndexEngine_IE1.log", "Connected to UpdateDistributor");
      grid.waitForLog("IndexEngine_IE2.log", "Connected to UpdateDistributor");
      startSearch(ieSeSf, 1);

      grid.put("AddOrReplace", "r1", "<OTName>first</OTName>", "kept orchid",
          "AddOrReplace", "r2", "<OTName>second</OTName>", "kept orchid");
      grid.waitForHits("select \"OTObject\" where \"orchid\"", 2);
      Files.copy(new File("config/backup.ini").toPath(), new File(grid.dir, "backup.ini").toPath());
      run("com.weldero.search.backup.Backup", "-inifile", "backup.ini");
      assertTrue(new File(grid.dir, "backup/FULL/livelink.ctl").exists());
      // indexed after the backup, so lost by the restore
      grid.put("AddOrReplace", "r3", "<OTName>third</OTName>", "lost orchid");
      grid.waitForHits("select \"OTObject\" where \"orchid\"", 3);

      for (int round = 1; round <= 2; round++) {
        restoreP1(round, ieSeSf);
        String rows = grid.waitForHits("select \"OTObject\" where \"orchid\"", 2);
        assertTrue(rows, rows.contains("r1DATA END") && rows.contains("r2DATA END"));
        assertFalse(rows, rows.contains("r3DATA END"));
        // the update distributor goes on indexing into the restored partition
        grid.put("AddOrReplace", "n" + round, "<OTName>new</OTName>", "new orchid");
        grid.waitForHits("select \"OTObject\" where \"orchid\"", 3);
      }
      String ud = new String(Files.readAllBytes(new File(grid.dir, "UpdateDistributor_UD1.log").toPath()));
      assertTrue(ud.contains("Received restoredPartitionReady for [P1] from IndexEngine [IE1]"));
    } finally {
      grid.stop();
    }
  }
}
