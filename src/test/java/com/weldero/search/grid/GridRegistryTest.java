/*
 * Starts GridRegistry in a child JVM from a minimal search.ini with free registry and admin ports.
 * Once its log reports a successful ping, the test queries it through the admin port with
 * AdminPortClient and over RMI with RegistryClient. Finally it stops the registry with the admin
 * stop command.
 */
package com.weldero.search.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GridRegistryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void registryAnswersItsAdminPortAndListsBindings() throws Exception {
    File dir = tmp.getRoot();
    // Each freePort call moves 40 further on, so the two ports differ.
    int registryPort = ChildJvm.freePort();
    int adminPort = ChildJvm.freePort();
    Files.write(new File(dir, "search.ini").toPath(), List.of(
        "[General]",
        "RMIRegistryPort=" + registryPort,
        "RMIAdminPort=" + adminPort,
        "RMILogFile=RMIRegistry.log",
        "AdminServerHostName=localhost",
        "RMIPolicyFile=otrmi.policy",
        "RMICodebase=otsearch.jar"));
    Process registry = ChildJvm.start(dir, "registry", "com.weldero.search.grid.GridRegistry",
        "-inifile", "search.ini");
    try {
      // Polls the log every 200 ms for up to 30 seconds; admin commands sent before this might
      // find no listener.
      ChildJvm.waitFor(new File(dir, "RMIRegistry.log"), "succeeded in pinging", 30000);
      String out = ChildJvm.run(dir, "getstatuscode\ngetstatustext\nreloadSettings\nexit\n",
          "com.weldero.server.AdminPortClient", "-host", "localhost", "-port", "" + adminPort);
      // The status code 12 appears on its own line, with either line ending.
      assertTrue(out, out.contains("\n12\n") || out.contains("\n12\r\n"));
      assertTrue(out, out.contains("received ack"));
      // Input that ends without "exit" ends the client quietly.
      out = ChildJvm.run(dir, "getstatuscode\n",
          "com.weldero.server.AdminPortClient", "-host", "localhost", "-port", "" + adminPort);
      assertFalse(out, out.contains("Exception"));
      assertEquals(out, 0, ChildJvm.lastExit);

      out = ChildJvm.run(dir, null, "com.weldero.search.grid.RegistryClient", "-p", "" + registryPort);
      // Nothing has bound into this registry yet, so the count is 0.
      assertTrue(out, out.contains("Number of bound items: 0"));
      assertEquals(0, ChildJvm.lastExit);

      ChildJvm.run(dir, "stop\nexit\n", "com.weldero.server.AdminPortClient",
          "-host", "localhost", "-port", "" + adminPort);
      // The stop command must end the process by itself; the finally block kills it only if it is
      // still alive.
      assertTrue(registry.waitFor(30, TimeUnit.SECONDS));
    } finally {
      ChildJvm.stop(registry);
    }
  }
}
