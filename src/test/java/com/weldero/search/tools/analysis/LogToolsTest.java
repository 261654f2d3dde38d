/*
 * Runs three log analysis tools in child JVMs on input built in a temporary folder and checks what
 * they produce. The interleaver merges several log files by the timestamp that starts each entry,
 * the time tool converts a date and its epoch millis into each other, and the date converter
 * rewrites leading timestamps in text handed to it. Each test builds its input with the log helper
 * or passes it straight to the child, then reads the output file or the captured output.
 */
package com.weldero.search.tools.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes each string as one line of a file under the temporary root; a name with a folder part
   * needs that folder made first, as the first test does with newFolder.
   */
  private File log(String name, String... lines) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), List.of(lines));
    return f;
  }

  @Test
  public void interleavesEntriesInTimeOrderKeepingContinuationLines() throws Exception {
    File logs = tmp.newFolder("logs");
    log("logs/a.log",
        "1000000000001:main:3:start:",
        "1000000000004:main:1:failed:",
        "java.lang.Exception: boom",
        "\tat Foo.bar(Foo.java:1)",
        "1000000000006:main:3:a6:",
        "1000000000007:main:3:a7:",
        "1000000000009:main:3:a9:");
    log("logs/b.log",
        "1000000000002:t1:3:b2:",
        "1000000000003:t1:3:b3:",
        "1000000000005:t1:3:b5:");
    File out = new File(tmp.getRoot(), "out.log");
    ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tools.analysis.LogInterleaver",
        "-d", logs.getPath(), "-o", out.getPath());
    List<String> stamps = new ArrayList<>();
    for (String line : Files.readAllLines(out.toPath())) {
      // Merged entries carry their source file name just before the timestamp, so the 13
      // characters after ".log:" are the stamp; continuation lines lack ".log:" and are skipped,
      // leaving 5 entries from a.log and 3 from b.log, 8 in all.
      int at = line.indexOf(".log:");
      if (at >= 0 && line.length() > at + 5) {
        stamps.add(line.substring(at + 5, at + 18));
      }
    }
    List<String> sorted = new ArrayList<>(stamps);
    // Every stamp has 13 digits, so natural string order is the same as numeric order.
    sorted.sort(null);
    assertEquals(8, stamps.size());
    assertEquals(sorted, stamps);
    List<String> lines = Files.readAllLines(out.toPath());
    // The two lines after the failed entry must still be its exception and stack line, not split
    // off by b5, whose stamp falls between that entry and a6.
    int failed = lines.indexOf(lines.stream().filter(l -> l.contains(":failed:")).findFirst().get());
    assertEquals("java.lang.Exception: boom", lines.get(failed + 1));
    assertEquals("\tat Foo.bar(Foo.java:1)", lines.get(failed + 2));

    // the positional form
    File out2 = new File(tmp.getRoot(), "out2.log");
    // The positional form takes the output file first and then each input file; only the line
    // counts of the two outputs are compared.
    ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tools.analysis.LogInterleaver",
        out2.getPath(), new File(logs, "a.log").getPath(), new File(logs, "b.log").getPath());
    assertEquals(Files.readAllLines(out.toPath()).size(), Files.readAllLines(out2.toPath()).size());
  }

  @Test
  public void timeToolConvertsBothWays() throws Exception {
    String out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tools.analysis.TimeTool",
        "17/12/2026-10:20.30,400");
    assertTrue(out, out.contains("month: DEC") && out.contains("milliseconds: 400"));
    // 20 is the length of "Millis since epoch: ", so millis is the rest of the output, which is
    // fed back to convert the other way.
    String millis = out.substring(out.indexOf("Millis since epoch: ") + 20).trim();
    String back = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tools.analysis.TimeTool", millis);
    assertTrue(back, back.contains("day: 17") && back.contains("hour: 10") && back.contains("minute: 20")
        && back.contains("second: 30") && back.contains("year: 2026"));
  }

  @Test
  public void convertDateFormatRewritesLeadingTimestamps() throws Exception {
    String out = ChildJvm.run(tmp.getRoot(), "1000000000123:main:3:start:x\nplain line\n",
        "com.weldero.search.tools.analysis.ConvertDateFormat");
    String[] lines = out.split("\n");
    // The leading millis are replaced by a date text holding the year, while the last three digits
    // stay after a space; a line without a leading timestamp passes through unchanged.
    assertTrue(out, lines[0].endsWith(" 123:main:3:start:x") && lines[0].contains("2001"));
    assertEquals("plain line", lines[1]);
  }
}
