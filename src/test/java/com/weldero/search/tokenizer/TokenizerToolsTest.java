/*
 * Runs LivelinkTokenizer and RegExBreaker in a child JVM on the same sample line, with default
 * settings, with numeric options and with config/tokens.spec. The printed tokens are compared one
 * per line. RegExBreaker's dumped spec is read back, and a spec that uses an unnamed range must
 * fail.
 */
package com.weldero.search.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tokenizer mains, started as the README starts them. */
public class TokenizerToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One line that holds a tag, a decimal, an HTML entity, a hyphenated word and a version string,
   * so each tokenizer's choices show.
   */
  private static final String LINE = "Hello <b>test</b> 3.14 Caf&eacute; foo-bar v1.2\n";

  private static final String SPEC = new File("config/tokens.spec").getAbsolutePath();

  private static List<String> lines(String out) {
    // trim drops the trailing newline, so the split has no empty last element.
    return Arrays.asList(out.trim().split("\n"));
  }

  @Test
  public void livelinkTokenizerPrintsTheIndexWordsOfEachLine() throws Exception {
    List<String> plain = lines(ChildJvm.run(tmp.getRoot(), LINE + "Second LINE\n",
        "com.weldero.search.tokenizer.LivelinkTokenizer"));
    assertEquals(0, ChildJvm.lastExit);
    // Words come out in lower case, and the &eacute; entity comes out as "cafe". 3.14 stays whole.
    assertTrue(plain.toString(), plain.containsAll(List.of("hello", "test", "3.14", "cafe", "second", "line")));
    // By default, foo-bar and v1.2 are split at the hyphen and the dot.
    assertTrue(plain.containsAll(List.of("foo", "bar", "v1", "2")));
    assertFalse(plain.contains("foo-bar"));

    // options 1 (hyphen inside words) and 8 (version numbers)
    List<String> nine = lines(ChildJvm.run(tmp.getRoot(), LINE,
        "com.weldero.search.tokenizer.LivelinkTokenizer", "-TokenizerOptions", "9"));
    assertTrue(nine.toString(), nine.containsAll(List.of("hello", "cafe", "foo-bar", "v1.2")));

    List<String> spec = lines(ChildJvm.run(tmp.getRoot(), LINE,
        "com.weldero.search.tokenizer.LivelinkTokenizer", "-tokenizerfile", SPEC));
    // With the spec, the tag name b becomes a word of its own, and foo-bar and v1.2 stay whole.
    assertEquals(List.of("hello", "b", "test", "b", "3.14", "cafe", "foo-bar", "v1.2"), spec);

    // An unknown option prints the usage line, with empty input.
    String usage = ChildJvm.run(tmp.getRoot(), "", "com.weldero.search.tokenizer.LivelinkTokenizer", "-bogus");
    assertTrue(usage, usage.startsWith("Usage: com.weldero.search.tokenizer.LivelinkTokenizer"));
  }

  @Test
  public void regExBreakerReadsBackTheSpecItDumps() throws Exception {
    File dump = new File(tmp.getRoot(), "dump.spec");
    // -dump prints the default spec, which starts with the ranges block.
    String dumped = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tokenizer.RegExBreaker", "-dump");
    assertTrue(dumped, dumped.startsWith("ranges {") && dumped.contains("\nalphain \n"));
    Files.write(dump.toPath(), dumped.getBytes("UTF-8"));
    File in = new File(tmp.getRoot(), "in.txt");
    Files.write(in.toPath(), LINE.getBytes("UTF-8"));

    // The dump holds every default range and word, the version word of option 8 among them.
    String out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tokenizer.RegExBreaker",
        "-inifile", dump.getPath(), in.getPath());
    assertEquals(out, 0, ChildJvm.lastExit);
    // RegExBreaker keeps the case and the entity as written, and keeps the tag marks as part of
    // "<b" and "</b>".
    assertEquals(List.of("Hello", "<b", "test", "</b>", "3.14", "Caf&eacute;", "foo", "bar", "v1.2"), lines(out));

    // With no spec given, v1.2 is split into v1 and 2, where the dumped spec kept it whole.
    out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tokenizer.RegExBreaker", in.getPath());
    assertEquals(List.of("Hello", "<b", "test", "</b>", "3.14", "Caf&eacute;", "foo", "bar", "v1", "2"), lines(out));

    out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tokenizer.RegExBreaker",
        "-inifile", SPEC, in.getPath());
    assertEquals(List.of("Hello", "b", "test", "b", "3.14", "Caf&eacute;", "foo-bar", "v1.2"), lines(out));

    // -test is given no input file. Every token it prints must fit the spec's one word.
    out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tokenizer.RegExBreaker",
        "-test", "-inifile", SPEC);
    assertEquals(out, 0, ChildJvm.lastExit);
    assertFalse(out.isBlank());
    for (String token : lines(out)) {
      // The spec's one word: letters or digits, with - or . runs only between them.
      assertTrue(token, token.matches("[0-9A-Za-z]+([-.]+[0-9A-Za-z]+)*"));
    }

    // A spec whose words use a range it never named is refused.
    File bad = new File(tmp.getRoot(), "bad.spec");
    // The words line uses digit, which the ranges block never names.
    Files.write(bad.toPath(), List.of("ranges {", "alpha 0x41-0x5a", "}", "words {", "alpha+ digit", "}"));
    out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tokenizer.RegExBreaker",
        "-inifile", bad.getPath(), in.getPath());
    // The refusal must end the child with a non-zero exit and show SearchRuntimeException in its
    // output.
    assertTrue(out, ChildJvm.lastExit != 0 && out.contains("SearchRuntimeException"));
  }
}
