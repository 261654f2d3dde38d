/*
 * Builds a two-document index with TestIndex, starts an AdminServer child JVM on a block of free
 * ports, and runs a backup and then the three restore steps (analyse, copy, validate), each as a
 * one-process group named G1. After each restore step the ini that Restore wrote is read back and
 * handed to the server before the next step. The test checks the backup's ini and output and the
 * restore's final ini values. It then opens the restored index to find both documents.
 */
package com.weldero.search.grid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.index.TestIndex;
import com.weldero.search.index.TransactionManagerImpl;
import com.weldero.util.Ini;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An admin server (a child JVM) runs a backup and then a restore of an index made with
 * TestIndex, each started through an AdministeredProcessGroup with its own ini.
 */
public class AdministeredBackupRestoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A port p with p+1 .. p+4 free too: the admin server, its registry and the next ports. */
  private static int freePortBlock() throws Exception {
    // Up to 50 candidates are tried; p is accepted only when p+1 to p+4 can each be bound and
    // released, e.g. p=40000 needs 40001 to 40004.
    for (int tries = 0; tries < 50; tries++) {
      int p = ChildJvm.freePort();
      boolean free = true;
      for (int i = 1; free && i <= 4; i++) {
        // Binding and closing at once shows only that the port is free right now.
        try (ServerSocket s = new ServerSocket(p + i)) {
          // free
        } catch (Exception e) {
          free = false;
        }
      }
      if (free) {
        return p;
      }
    }
    throw new AssertionError("no free ports");
  }

  /**
   * The admin server's root: otrmi.policy, LLFieldDefinitions.txt and an otsearch.jar whose
   * class path is the build's (the jar itself is made only after the tests).
   */
  private File adminRoot() throws Exception {
    File root = tmp.newFolder("admin");
    Files.copy(new File("config/otrmi.policy").toPath(), new File(root, "otrmi.policy").toPath());
    Files.copy(new File("config/LLFieldDefinitions.txt").toPath(), new File(root, "LLFieldDefinitions.txt").toPath());
    Manifest m = new Manifest();
    m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    StringBuilder cp = new StringBuilder();
    // Each class path entry becomes a file URI followed by a space, the separator a manifest
    // Class-Path uses, so the empty jar loads the build's classes.
    for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
      cp.append(new File(e).toURI()).append(' ');
    }
    m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString().trim());
    new JarOutputStream(new FileOutputStream(new File(root, "otsearch.jar")), m).close();
    return root;
  }

  /**
   * Polls every 100 ms while getLastExit is -2; after 60 seconds the -2 itself is returned, so a
   * caller comparing with 0 fails.
   */
  private static int waitForExit(AdministeredProcess p) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    int exit;
    while ((exit = p.getLastExit()) == -2 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    return exit;
  }

  private static int runGroup(AdministeredProcess p) throws Exception {
    // Each run is a new group holding just this process, always named G1, so every run works in
    // root/G1.
    new AdministeredProcessGroup("G1", new AdministeredProcess[] {p}).start();
    return waitForExit(p);
  }

  @Test
  public void anAdminServerRunsABackupAndARestoreEachWithItsOwnIni() throws Exception {
    File idx = tmp.newFolder("idx");
    try (TestIndex ix = TestIndex.create(idx)) {
      ix.add("a1", "<OTName>alpha</OTName>", "admin text one");
      ix.add("a2", "<OTName>beta</OTName>", "admin text two");
      ix.dump();
    }
    File root = adminRoot();
    int port = freePortBlock();
    Process admin = ChildJvm.start(root, "admin", "com.weldero.search.grid.utils.AdminServer",
        "-p", "" + port, "-d", root.getPath());
    try {
      ChildJvm.waitFor(new File(root, "AdminServer_Processes/RMIRegistry.log"), "succeeded in pinging", 60000);
      // The registry is on port+1; the server is bound there under AdminServer.
      String url = "//localhost:" + (port + 1) + "/AdminServer";
      AdminServerRMIInterface server = null;
      // Lookup failures are retried every 200 ms; after 30 seconds the last one is rethrown.
      for (long end = System.currentTimeMillis() + 30000; server == null; Thread.sleep(200)) {
        try {
          server = AdminServer.getAdminServer(url);
        } catch (Exception e) {
          if (System.currentTimeMillis() > end) {
            throw e;
          }
        }
      }
      File group = new File(root, "G1");

      AdministeredBackupProcess backup =
          new AdministeredBackupProcess(url, new File(idx, "index").getPath(), "bk", true);
      assertEquals(0, runGroup(backup));
      assertEquals("full", new Ini(new File(group, "backup.ini").getPath(), "Backup").def.getStringOrNull("Type"));
      assertTrue(new File(group, "bk/FULL/livelink.ctl").exists());

      // the restore's settings: config/restore.ini, restoring into G1/restored
      File restored = new File(group, "restored");
      restored.mkdir();
      Ini seed = new Ini("config/restore.ini", "restore");
      seed.def.set("DestDir", restored.getPath());
      File restoreIni = new File(group, "restore.ini");
      String[] options = {"analyse", "copy", "validate"};
      for (int option = 0; option < options.length; option++) {
        // the admin server keeps the ini it was given; hand it what Restore wrote last
        server.setIni("G1", seed, "restore.ini");
        // The option index 0, 1, 2 picks the step; the step's name is the failure message.
        assertEquals(options[option], 0, runGroup(new AdministeredRestoreProcess(url, "bk/FULL", option)));
        // Re-reads the ini Restore just wrote; its SourceDir must be G1/bk/FULL with forward
        // slashes.
        seed = new Ini(restoreIni.getPath(), "restore");
        assertEquals(new File(group, "bk/FULL").getPath().replace(File.separatorChar, '/'),
            seed.def.getStringOrNull("SourceDir"));
      }
      // After validate the option reads "index ready" and TotalImage is 1.
      assertEquals("index ready", seed.def.getStringOrNull("option"));
      assertEquals("1", seed.def.getStringOrNull("TotalImage"));
      // the backup's ini is still its own
      assertEquals("full", new Ini(new File(group, "backup.ini").getPath(), "Backup").def.getStringOrNull("Type"));

      File copy = new File(tmp.getRoot(), "copy");
      TestIndex.writeIni(copy);
      // The restored folder becomes copy/index beside the ini written by writeIni, so it opens
      // like a TestIndex and must return a1 and a2.
      assertTrue(restored.renameTo(new File(copy, "index")));
      try (TestIndex ix = TestIndex.open(copy, TransactionManagerImpl.TM_Writer)) {
        assertEquals(java.util.Arrays.asList("a1", "a2"), ix.searchSorted("\"admin\""));
      }
    } finally {
      // The admin server is stopped even when an assertion fails.
      ChildJvm.stop(admin);
    }
  }
}
