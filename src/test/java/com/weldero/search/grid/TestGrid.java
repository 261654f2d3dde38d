package com.weldero.search.grid;

import static org.junit.Assert.assertEquals;

import com.weldero.ChildJvm;
import com.weldero.search.util.IPool;
import com.weldero.server.AdminPortClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A grid for the tests: a copy of config/ in a temporary folder with every port of search.ini
 * moved to a free local one, its processes started as child JVMs there, documents written into its
 * iPool and queries sent to its search port.
 */
public class TestGrid {

  public final File dir;
  /** Port keys of search.ini ("Section.Key") to the free ports that replace them. */
  public final Map<String, Integer> ports = new HashMap<>();
  private final Map<String, Process> processes = new LinkedHashMap<>();

  public TestGrid(File dir) throws Exception {
    this.dir = dir;
    Map<String, Integer> moved = new HashMap<>();
    List<String> out = new ArrayList<>();
    String section = "";
    Pattern portKey = Pattern.compile("(\\w*Port)=(\\d+)");
    for (String line : Files.readAllLines(new File("config/search.ini").toPath())) {
      if (line.startsWith("UpdatePollIntervalInMS=") || line.startsWith("DidYouMeanWordCutoff=")) {
        continue;
      }
      if (line.startsWith("[")) {
        section = line.substring(1, line.indexOf(']'));
      }
      Matcher m = portKey.matcher(line);
      if (m.matches()) {
        int port = moved.computeIfAbsent(m.group(2), p -> free(moved));
        ports.put(section + "." + m.group(1), port);
        line = m.group(1) + "=" + port;
      }
      out.add(line);
      // search engines see new updates after half a second; one use of a word is enough for
      // did-you-mean
      if (line.equals("[DataFlow_DF1]")) {
        out.add("UpdatePollIntervalInMS=500");
        out.add("DidYouMeanWordCutoff=1");
      }
    }
    List<String> ini = new ArrayList<>();
    for (String line : out) {
      for (Map.Entry<String, Integer> e : moved.entrySet()) {
        line = line.replace("localhost:" + e.getKey() + "/", "localhost:" + e.getValue() + "/");
      }
      ini.add(line);
    }
    Files.write(new File(dir, "search.ini").toPath(), ini);
    for (String f : new String[] {"LLFieldDefinitions.txt", "query.in", "otrmi.policy", "words.txt"}) {
      Files.copy(new File("config", f).toPath(), new File(dir, f).toPath());
    }
    new File(dir, "index/P1").mkdirs();
    new File(dir, "index/P1/createindex.ot").createNewFile();
    new File(dir, "ipool").mkdir();
    new File(dir, "agentpool").mkdir();
  }

  /** A free port that no other key of the grid has been given. */
  private static int free(Map<String, Integer> taken) {
    try {
      int port;
      do {
        port = ChildJvm.freePort();
      } while (taken.containsValue(port));
      return port;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int port(String sectionKey) {
    return ports.get(sectionKey);
  }

  public Process start(String name, String main, String... args) throws Exception {
    Process p = ChildJvm.start(dir, name, main, args);
    processes.put(name, p);
    return p;
  }

  /** Starts a main with extra JVM options (given to the child through JAVA_TOOL_OPTIONS). */
  public Process startWithOptions(String name, String options, String main, String... args)
      throws Exception {
    ProcessBuilder pb = ChildJvm.builder(dir, main, args);
    pb.environment().put("JAVA_TOOL_OPTIONS", options);
    pb.redirectOutput(new File(dir, "out-" + name + ".txt"));
    Process p = pb.start();
    processes.put(name, p);
    return p;
  }

  public String waitForLog(String log, String text) throws Exception {
    return ChildJvm.waitFor(new File(dir, log), text, 60000);
  }

  /** Starts the registry and the update distributor (the first two processes of a grid). */
  public void startRegistryAndUpdateDistributor() throws Exception {
    start("registry", "com.weldero.search.grid.GridRegistry", "-inifile", "search.ini");
    waitForLog("RMIRegistry.log", "succeeded in pinging");
    start("ud", "com.weldero.search.grid.updatedistributor.UpdateDistributor",
        "-inifile", "search.ini", "-updatedistributor", "UD1");
  }

  /** Stops every process by its admin port, then ends what is left by its pid. */
  public void stop() throws Exception {
    String[] admins = {"SearchEngine_SE1.AdminPort", "SearchFederator_SF1.AdminPort",
        "IndexEngine_IE1.AdminPort", "UpdateDistributor_UD1.AdminPort", "General.RMIAdminPort"};
    for (String a : admins) {
      AdminPortClient c = new AdminPortClient();
      c.init("localhost", port(a));
      c.shutDown(1);
    }
    for (Process p : processes.values()) {
      ChildJvm.stop(p);
    }
  }

  /**
   * Writes one iPool object into the grid's read area: each document is four strings (operation,
   * OTURN, MetaData, Content; empty ones are left out), with a Sentinel between documents.
   */
  public void put(String... docs) throws Exception {
    IPool p = new IPool("file://" + dir + "/ipool", "1000_1", 1000000);
    assertEquals(0, p.startTransaction());
    assertEquals(0, p.openObject(false));
    for (int i = 0; i < docs.length; i += 4) {
      if (i > 0) {
        p.writeEntry("Sentinel", new byte[0]);
      }
      p.writeEntry("Operation", docs[i].getBytes(StandardCharsets.UTF_8));
      p.writeEntry("OTURN", docs[i + 1].getBytes(StandardCharsets.UTF_8));
      if (docs[i + 2].length() > 0) {
        p.writeEntry("MetaData", docs[i + 2].getBytes(StandardCharsets.UTF_8));
      }
      if (docs[i + 3].length() > 0) {
        p.writeEntry("Content", docs[i + 3].getBytes(StandardCharsets.UTF_8));
      }
    }
    p.closeObject();
    assertEquals(0, p.endTransaction(true));
    p.disconnect();
  }

  /**
   * Reads (and so takes out) every object waiting in an iPool area of the grid; each object comes
   * back as its "key=value" lines.
   */
  public List<String> take(String ipool, String area) throws Exception {
    return take(new File(dir, ipool), area);
  }

  /** The same for an iPool directory of any grid. */
  public static List<String> take(File ipool, String area) throws Exception {
    List<String> objects = new ArrayList<>();
    IPool p = new IPool("file://" + ipool, area, 1000000);
    p.startTransaction();
    while (p.openObject(true) == 0) {
      StringBuilder sb = new StringBuilder();
      while (p.readEntry(1000000) == 0) {
        sb.append(p.getKey()).append('=')
            .append(new String(p.getValue(), StandardCharsets.UTF_8)).append('\n');
      }
      p.closeObject();
      objects.add(sb.toString());
    }
    p.endTransaction(true);
    p.disconnect();
    return objects;
  }

  /** Sends OTSQL commands (one connection) and returns the replies, one string per command. */
  public List<String> query(String... commands) {
    SFClient c = new SFClient("localhost", port("SearchFederator_SF1.SearchPort"));
    try {
      List<String> replies = new ArrayList<>();
      for (String cmd : commands) {
        StringBuilder sb = new StringBuilder();
        for (String line : c.execute(cmd)) {
          if (line != null) {
            sb.append(line).append('\n');
          }
        }
        replies.add(sb.toString());
      }
      return replies;
    } finally {
      c.end();
    }
  }

  /** Waits until the select finds n documents and returns the rows of its first 20 results. */
  public String waitForHits(String select, int n) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    List<String> r = null;
    while (System.currentTimeMillis() < end) {
      r = query(select, "get results 20");
      if (r.get(0).contains("DocSetSize " + n + "\n")) {
        return r.get(1);
      }
      Thread.sleep(300);
    }
    throw new AssertionError(select + " did not find " + n + ": " + r);
  }
}
