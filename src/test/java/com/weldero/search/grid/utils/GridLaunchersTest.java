package com.weldero.search.grid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.grid.SFClient;
import com.weldero.search.grid.TestGrid;
import com.weldero.search.util.IPool;
import com.weldero.util.Ini;
import com.weldero.util.OTProcess;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The grid launchers started from the built jar the way config/grid.sh starts them: each admin
 * server's directory laid out by that script in a temporary folder, on free local ports. Every
 * launcher and every child JVM it starts is ended after each test.
 */
public class GridLaunchersTest {

  static final String GRID = "com.weldero.search.grid.utils.Grid";
  static final String ADMIN_SERVER = "com.weldero.search.grid.utils.AdminServer";
  static final String DISTRIBUTED_GRID = "com.weldero.search.grid.utils.DistributedGrid";
  static final String GENERATOR = "com.weldero.search.grid.utils.AdministeredIPoolGenerator$IPoolGenerator";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<Process> launched = new ArrayList<>();
  /** Every child JVM of a launcher seen so far, ended at the latest after the test. */
  private final Set<ProcessHandle> children = new LinkedHashSet<>();

  @After
  public void endEverything() throws Exception {
    for (Process p : launched) {
      note(p);
      ChildJvm.stop(p);
    }
    for (ProcessHandle h : children) {
      try {
        h.onExit().get(15, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
        h.destroyForcibly();
      }
    }
  }

  /** Lays out dir with config/grid.sh and runs main there from dir/otsearch.jar. */
  private Process launch(File dir, String javaOpts, String main, String... args) throws IOException {
    List<String> cmd = new ArrayList<>(List.of("sh", "config/grid.sh", dir.getPath(), main));
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File(tmp.getRoot(), "out-" + dir.getName() + "-" + launched.size() + ".txt"));
    if (javaOpts != null) {
      pb.environment().put("JAVA_OPTS", javaOpts);
    }
    Process p = pb.start();
    launched.add(p);
    return p;
  }

  private void note(Process p) {
    p.descendants().forEach(children::add);
  }

  /** The main classes (short names) of the launcher's child JVMs that run now, sorted. */
  private String running(Process p) {
    note(p);
    List<String> mains = new ArrayList<>();
    for (ProcessHandle h : p.descendants().toArray(ProcessHandle[]::new)) {
      Matcher m = Pattern.compile("\\.jar \\S*[.$](\\w+) ").matcher(h.info().commandLine().orElse(""));
      mains.add(m.find() ? m.group(1) : h.info().commandLine().orElse("?"));
    }
    mains.sort(null);
    return String.join(" ", mains);
  }

  /** Waits until every child JVM seen so far has ended. */
  private void waitForChildrenToEnd() throws Exception {
    for (ProcessHandle h : children) {
      h.onExit().get(60, TimeUnit.SECONDS);
    }
  }

  /** A free port with 30 free ports above it: an admin server hands out ports upward. */
  static int freeBase() throws IOException {
    while (true) {
      int base = ChildJvm.freePort();
      boolean free = true;
      for (int p = base + 1; free && p <= base + 30; p++) {
        try (ServerSocket s = new ServerSocket(p)) {
          // free
        } catch (IOException e) {
          free = false;
        }
      }
      if (free) {
        return base;
      }
    }
  }

  /** Waits until the admin server of port P is bound in its registry (P+1). */
  static void waitForAdminServer(int port) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      try {
        Naming.lookup("//localhost:" + (port + 1) + "/AdminServer");
        return;
      } catch (Exception e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(300);
      }
    }
  }

  /** The federator's search port in a process group's search.ini, once it differs from old. */
  static int searchPort(File groupDir, int old) throws Exception {
    File ini = new File(groupDir, "search.ini");
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      if (ini.exists()) {
        int port = new Ini(ini.getPath()).getSection("SearchFederator_SFName0").getIntegerValue("SearchPort", 0);
        if (port != 0 && port != old) {
          return port;
        }
      }
      Thread.sleep(300);
    }
    throw new AssertionError("no search port in " + ini);
  }

  /** The number of documents holding the word, once there are some. */
  static int waitForHits(int searchPort, String word) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    String reply = "";
    while (System.currentTimeMillis() < end) {
      try {
        SFClient c = new SFClient("localhost", searchPort);
        try {
          reply = String.join("\n", c.execute("select \"OTObject\" where \"" + word + "\""));
        } finally {
          c.end();
        }
        Matcher m = Pattern.compile("DocSetSize (\\d+)").matcher(reply);
        if (m.find() && Integer.parseInt(m.group(1)) > 0) {
          return Integer.parseInt(m.group(1));
        }
      } catch (RuntimeException e) {
        reply = e.toString();
      }
      Thread.sleep(1000);
    }
    throw new AssertionError("\"" + word + "\" not found: " + reply);
  }

  static int count(List<String> objects, String entry) {
    int n = 0;
    for (String o : objects) {
      n += o.split("(^|\n)" + entry + "=", -1).length - 1;
    }
    return n;
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void localGridIndexesGeneratedMailAndStopsWhenTheGeneratorIsDone() throws Exception {
    File dir = new File(tmp.getRoot(), "grid");
    File group = new File(dir, "G");
    Process grid = launch(dir, null, GRID, "-d", dir.getPath(), "-name", "G",
        "-local", "" + freeBase(), "-numPart", "2", "-runsearch",
        "-ipool", "write", "-numMessages", "2000", "-rate", "25");
    int port = searchPort(group, 0);
    assertTrue(waitForHits(port, "meeting") > 0);
    String out = ChildJvm.run(dir, "select \"OTObject\" where \"budget\"\nexit\n",
        "com.weldero.search.tools.clients.SearchClient", "-host", "localhost", "-port", "" + port);
    assertTrue(out, out.matches("(?s).*DocSetSize [1-9].*"));
    assertEquals("GridRegistry IPoolGenerator IndexEngine IndexEngine SearchEngine SearchEngine "
        + "SearchFederator UpdateDistributor", running(grid));
    assertTrue(grid.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, grid.exitValue());
    waitForChildrenToEnd();
    assertTrue(read(new File(group, "ipoolgenerator.log")).contains("IPool Generator finished."));

    // without -ipool: no generator; the grid indexes what arrives in its iPool (which must exist)
    // until it is ended (a new group: an old group's search.ini keeps its admin server's ports)
    group = new File(dir, "N");
    new File(group, "ipool").mkdirs();
    grid = launch(dir, null, GRID, "-d", dir.getPath(), "-name", "N", "-local", "" + freeBase());
    ChildJvm.waitFor(new File(group, "indexengine_IEname0.log"), "Connected to UpdateDistributor", 60000);
    IPool p = new IPool("file://" + new File(group, "ipool"), "1000_1", 1000000);
    p.startTransaction();
    p.openObject(false);
    p.writeEntry("OTURN", "note1".getBytes(StandardCharsets.UTF_8));
    p.writeEntry("Operation", "AddOrReplace".getBytes(StandardCharsets.UTF_8));
    p.writeEntry("Content", "zeppelin hangar".getBytes(StandardCharsets.UTF_8));
    p.closeObject();
    p.endTransaction(true);
    p.disconnect();
    ChildJvm.waitFor(new File(group, "updatedistributor.log"), "id;note1", 30000);
    ChildJvm.waitFor(new File(group, "indexengine_IEname0.log"), "Update finished", 30000);
    assertEquals("GridRegistry IndexEngine UpdateDistributor", running(grid));
    grid.destroy(); // the admin server stops its processes as it ends
    waitForChildrenToEnd();
  }

  @Test
  public void localGridEndsWhenKilledBeforeTheGeneratorIsDone() throws Exception {
    File dir = new File(tmp.getRoot(), "grid");
    // a group name with a space: its folder holds %20 in its place, as its processes are told
    Process grid = launch(dir, null, GRID, "-d", dir.getPath(), "-name", "G H", "-local", "" + freeBase(),
        "-ipool", "write", "-numMessages", "100000", "-rate", "25");
    ChildJvm.waitFor(new File(dir, "G%20H/indexengine_IEname0.log"), "Connected to UpdateDistributor", 60000);
    assertFalse(new File(dir, "G H").exists());
    assertEquals("GridRegistry IPoolGenerator IndexEngine UpdateDistributor", running(grid));
    grid.destroy(); // as kill <pid>: the admin server stops its processes, then the launcher ends
    assertTrue(grid.waitFor(30, TimeUnit.SECONDS));
    waitForChildrenToEnd();
  }

  @Test
  public void distributedGridPutsEverySearchEngineWithItsIndexEngine() throws Exception {
    int[] ports = new int[3];
    File[] dirs = new File[3];
    Process[] admins = new Process[3];
    StringBuilder adminServers = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      ports[i] = freeBase();
      dirs[i] = new File(tmp.getRoot(), "admin" + i);
      admins[i] = launch(dirs[i], null, ADMIN_SERVER, "-p", "" + ports[i], "-d", dirs[i].getPath());
      adminServers.append(i > 0 ? "_" : "").append("localhost:").append(ports[i]);
    }
    for (int port : ports) {
      waitForAdminServer(port);
    }
    // the generator's own settings; its [General] stays out of the admin servers' search.ini
    File ini = tmp.newFile("generator.ini");
    Files.write(ini.toPath(), List.of("[General]", "RMIRegistryPort=" + (ports[0] + 1),
        "[IPoolGenerator]", "IPoolDir=file://" + dirs[0] + "/DistributedGrid/ipool",
        "IPoolWriteArea=1000_1", "Logfile=" + tmp.getRoot() + "/generator.log",
        "MessagesPerSecond=50", "NumberOfMessages=-1", "NumberOfMessagesPerIpoolObject=20",
        "[EmailGenerator]", "wordsFile=" + dirs[0] + "/emailwords", "useContentDistribution=false",
        "numberOfUsers=100", "averageNumberOfRecipients=3", "stdDevNumberOfRecepients=2",
        "probabilityOfWideDistributionEmail=0", "averageTitleSizeInBytes=20",
        "stdDevTitleSizeInBytes=10", "averageContentSizeInBytes=300", "stdDevContentSizeInBytes=100",
        "averageSummarySizeInBytes=40", "stdDevSummarySizeInBytes=10",
        "averageFilterTitleSizeInBytes=15", "stdDevFitlerTitleSizeInBytes=5", "percentageAdds=100",
        "percentageDeletes=0", "percentageContentUpdates=0", "PercentageIncreaseForRecipents=10"));
    Process dg = launch(new File(tmp.getRoot(), "launcher"), null, DISTRIBUTED_GRID,
        "-adminservers", adminServers.toString(), "-n", "2", "-runSearch", "-ipoolini", ini.getPath());
    int port = searchPort(new File(dirs[0], "DistributedGrid"), 0);
    assertTrue(waitForHits(port, "meeting") > 0);
    // partition i: index engine and search engine on admin server i+1, sharing its index
    for (int i = 0; i < 2; i++) {
      File group = new File(dirs[i + 1], "DistributedGrid");
      assertTrue(new File(group, "indexengine_IEname" + i + ".log").exists());
      ChildJvm.waitFor(new File(group, "searchengine_SEName" + i + ".log"), "Updated to config", 30000);
    }
    for (Process a : admins) {
      note(a);
    }
    dg.getOutputStream().write("kill all\n".getBytes(StandardCharsets.UTF_8));
    dg.getOutputStream().flush();
    assertTrue(dg.waitFor(60, TimeUnit.SECONDS));
    // the group's processes end; the admin servers keep their registries
    for (ProcessHandle h : children) {
      if (!h.info().commandLine().orElse("").contains("GridRegistry")) {
        h.onExit().get(60, TimeUnit.SECONDS);
      }
    }
    for (Process a : admins) {
      assertTrue(a.isAlive());
      a.destroy();
    }
    waitForChildrenToEnd();
  }

  @Test
  public void distributedGridStopsItsGroupAtTheEndOfItsInput() throws Exception {
    int port = freeBase();
    File adminDir = new File(tmp.getRoot(), "admin");
    Process admin = launch(adminDir, null, ADMIN_SERVER, "-p", "" + port, "-d", adminDir.getPath());
    waitForAdminServer(port);
    Process dg = launch(new File(tmp.getRoot(), "launcher"), null, DISTRIBUTED_GRID,
        "-adminservers", "localhost:" + port, "-n", "1");
    ChildJvm.waitFor(new File(adminDir, "DistributedGrid/indexengine_IEname0.log"),
        "Connected to UpdateDistributor", 60000);
    note(admin);
    dg.getOutputStream().close(); // no "kill all" before the end of the input
    assertTrue(dg.waitFor(60, TimeUnit.SECONDS));
    for (ProcessHandle h : children) {
      if (!h.info().commandLine().orElse("").contains("GridRegistry")) {
        h.onExit().get(60, TimeUnit.SECONDS);
      }
    }
    assertTrue(admin.isAlive());
  }

  @Test(timeout = 60000)
  public void adminServersWaitForAChildThatWritesMoreThanAPipeHolds() throws Exception {
    // as a shepherd starts its process and waits for its exit
    OTProcess p = OTProcess.exec("head -c 1000000 /dev/zero", tmp.getRoot().getPath());
    assertEquals(0, p.waitFor());
  }

  @Test
  public void specialGridRunsOnTheAdminServersOfItsSetting() throws Exception {
    // one admin server stands for the five: the generator alone (-ipool only) runs on it
    int port = freeBase();
    File adminDir = new File(tmp.getRoot(), "admin");
    Process admin = launch(adminDir, null, ADMIN_SERVER, "-p", "" + port, "-d", adminDir.getPath());
    waitForAdminServer(port);
    File dir = new File(tmp.getRoot(), "grid");
    Process grid = launch(dir, "-DspecialAdminServers=localhost:" + port, GRID, "-d", dir.getPath(),
        "-name", "S", "-special", "-ipool", "only", "-numMessages", "50", "-rate", "100");
    assertTrue(grid.waitFor(60, TimeUnit.SECONDS));
    File group = new File(adminDir, "S");
    ChildJvm.waitFor(new File(group, "ipoolgenerator.log"), "IPool Generator finished.", 30000);
    assertEquals(50, count(TestGrid.take(new File(group, "ipool"), "1000_1"), "OTURN"));
    assertFalse(new File(group, "updatedistributor.log").exists());
    // when the generator is done the admin server stops its processes
    ChildJvm.waitFor(new File(adminDir, "AdminServer_Processes/Admin.log"), "stopping all processes", 30000);
    note(admin);
    waitForChildrenToEnd();
    assertTrue(admin.isAlive());
  }

  @Test
  public void generatorWritesMailIntoTheIPool() throws Exception {
    File dir = tmp.getRoot();
    for (String f : new String[] {"ipoolgenerator.ini", "emailwords", "EmailContentDistribution"}) {
      Files.copy(new File("config", f).toPath(), new File(dir, f).toPath());
    }
    ChildJvm.run(dir, null, GENERATOR, "-port", "" + ChildJvm.freePort(), "-ipoolini", "ipoolgenerator.ini");
    assertEquals(444 & 0xff, ChildJvm.lastExit);
    List<String> objects = TestGrid.take(new File(dir, "ipool"), "1000_1");
    assertEquals(100, count(objects, "OTURN"));
    assertEquals(100, count(objects, "Operation"));
    assertEquals(100, count(objects, "Content"));
    assertEquals(90, count(objects, "Sentinel")); // between the 10 mails of each object
    String first = objects.get(0);
    assertTrue(first, first.startsWith("OTURN=DataId=0&Version=1\nOperation=AddOrReplace\n"
        + "MetaData=<OTURN>DataId=0&Version=1</OTURN>\n<OTCurrentVersion>TRUE</OTCurrentVersion>\n"
        + "<OTEmailSubject>"));
    // the content is words of emailwords
    String content = first.substring(first.indexOf("\nContent=") + 9, first.indexOf("\nMetaData=<OTFilterMIMEType>"));
    List<String> words = new ArrayList<>();
    for (String line : Files.readAllLines(new File(dir, "emailwords").toPath())) {
      words.add(line.split(" ")[0]);
    }
    for (String w : content.trim().split("\\s+")) {
      assertTrue(w, words.contains(w));
    }

    // without contentDistributionFile the sizes come from the averages; asking for the
    // distribution without its file is refused
    String ini = read(new File(dir, "ipoolgenerator.ini"))
        .replace("contentDistributionFile=EmailContentDistribution\n", "")
        .replace("NumberOfMessages=100", "NumberOfMessages=5");
    Files.write(new File(dir, "nodist.ini").toPath(),
        ini.replace("useContentDistribution=true", "useContentDistribution=false").getBytes(StandardCharsets.UTF_8));
    ChildJvm.run(dir, null, GENERATOR, "-port", "" + ChildJvm.freePort(), "-ipoolini", "nodist.ini");
    assertEquals(444 & 0xff, ChildJvm.lastExit);
    assertEquals(5, count(TestGrid.take(new File(dir, "ipool"), "1000_1"), "OTURN"));
    Files.write(new File(dir, "nofile.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
    ChildJvm.run(dir, null, GENERATOR, "-port", "" + ChildJvm.freePort(), "-ipoolini", "nofile.ini");
    assertEquals(132, ChildJvm.lastExit);
    assertTrue(read(new File(dir, "ipoolgenerator.log")).contains("Content distribution file is missing"));
  }

  @Test
  public void launchersRefuseAnIncompleteDirectory() throws Exception {
    File dir = tmp.getRoot();
    String out = ChildJvm.run(dir, null, GRID, "-d", dir.getPath(), "-name", "G", "-local", "" + freeBase());
    assertEquals(444 & 0xff, ChildJvm.lastExit);
    assertTrue(out, out.contains("emailwords must exist for the Grid to run"));
    for (String f : new String[] {"LLFieldDefinitions.txt", "otrmi.policy"}) {
      Files.copy(new File("config", f).toPath(), new File(dir, f).toPath());
    }
    out = ChildJvm.run(dir, null, ADMIN_SERVER, "-p", "" + freeBase(), "-d", dir.getPath());
    assertTrue(out, out.contains(new File(dir, "otsearch.jar").getAbsolutePath() + " does not exist"));
  }
}
