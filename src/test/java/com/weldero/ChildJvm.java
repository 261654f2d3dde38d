package com.weldero;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the project's mains as child JVMs, the way the README does, for the tests.
 */
public class ChildJvm {

  /** The folder the build puts the iPool stand-in in. */
  public static final String NATIVE_DIR = new File("target/native").getAbsolutePath();

  public static ProcessBuilder builder(File dir, String main, String... args) {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-Djava.library.path=" + NATIVE_DIR);
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(main);
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    pb.environment().put("LD_LIBRARY_PATH", NATIVE_DIR);
    return pb;
  }

  /** Starts a main; its output goes to dir/out-name.txt. */
  public static Process start(File dir, String name, String main, String... args) throws IOException {
    ProcessBuilder pb = builder(dir, main, args);
    pb.redirectOutput(new File(dir, "out-" + name + ".txt"));
    return pb.start();
  }

  /** Runs a main to its end with the given stdin and returns what it printed. */
  public static String run(File dir, String input, String main, String... args) throws Exception {
    Process p = builder(dir, main, args).start();
    if (input != null) {
      p.getOutputStream().write(input.getBytes("UTF-8"));
    }
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("timed out: " + main + "\n" + out);
    }
    lastExit = p.exitValue();
    return out;
  }

  public static int lastExit;

  /**
   * Ports lie below the kernel's ephemeral range (32768 on), so that no outgoing connection takes
   * one before its process binds it; each call steps 40 on, leaving the ports after it to a
   * launcher that counts up from it.
   */
  private static int nextPort = 10000 + new java.util.Random().nextInt(15000);

  public static synchronized int freePort() throws IOException {
    while (true) {
      int port = nextPort;
      nextPort += 40;
      try (ServerSocket s = new ServerSocket(port)) {
        return port;
      } catch (IOException e) {
        // in use: the next one
      }
    }
  }

  /** Waits until the file holds the text, or fails. */
  public static String waitFor(File f, String text, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    String s = "";
    while (System.currentTimeMillis() < end) {
      if (f.exists()) {
        s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        if (s.contains(text)) {
          return s;
        }
      }
      Thread.sleep(200);
    }
    throw new AssertionError("no \"" + text + "\" in " + f + ":\n" + s);
  }

  public static void stop(Process p) throws InterruptedException {
    if (p != null && p.isAlive()) {
      p.destroy();
      if (!p.waitFor(10, TimeUnit.SECONDS)) {
        p.destroyForcibly();
      }
    }
  }
}
