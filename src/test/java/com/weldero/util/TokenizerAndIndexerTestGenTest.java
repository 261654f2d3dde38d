/*
 * Runs the test-document generator in a child JVM and checks its output against the tokenizer it
 * is built for. The first test generates three documents and reads each back with
 * LivelinkTokenizer. It compares each word's document count with the expected-results file the
 * generator wrote, then checks the usage text, a missing word list and an unusable iPool. The
 * second test checks that every string in the generator's equivalence classes is indexed as its
 * class letter.
 */
package com.weldero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenizerAndIndexerTestGenTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesDocumentsWhoseWordCountsMatchTheExpectedResults() throws Exception {
    // Relative names passed to the generator, such as expected.txt, are read back below from this
    // folder.
    File dir = tmp.getRoot();
    String out = ChildJvm.run(dir, null, "com.weldero.util.TokenizerAndIndexerTestGen",
        "-words", new File("config/words.txt").getAbsolutePath(),
        "-outputFileCount", "3", "-outputTokens", "40", "-maxExtraTokens", "5",
        "-expectedResultsFile", "expected.txt", "-prefix", "doc");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Writing expected results to file: expected.txt"));
    // With -outputFileCount 3 the files are numbered from zero, so doc0 to doc2 exist and doc3
    // must not.
    assertFalse(new File(dir, "doc3.utf8.htm").exists());

    // Each word counts the documents it is in, as the tokenizer finds it there.
    LivelinkTokenizer tok = new LivelinkTokenizer();
    Map<String, Integer> counted = new TreeMap<>();
    for (int i = 0; i < 3; i++) {
      String doc = new String(Files.readAllBytes(new File(dir, "doc" + i + ".utf8.htm").toPath()),
          StandardCharsets.UTF_8);
      // The set drops repeats, so a word adds one per document however often it occurs there,
      // while the raw array length below is the token count.
      Set<String> words = new HashSet<>(Arrays.asList(tok.getIndexWords(doc)));
      int tokens = tok.getIndexWords(doc).length;
      // Each document holds the 40 requested tokens plus possibly some extra ones, and the check
      // allows 40 to 44.
      assertTrue(doc, tokens >= 40 && tokens < 45);
      for (String w : words) {
        counted.merge(w, 1, Integer::sum);
      }
    }
    Map<String, Integer> expected = new TreeMap<>();
    for (String line : Files.readAllLines(new File(dir, "expected.txt").toPath())) {
      // Each line of the results file is a word, a tab and its document count, so a word found in
      // two of the three files is expected with count 2.
      String[] f = line.split("\t");
      expected.put(f[0], Integer.parseInt(f[1]));
    }
    // Map equality ignores order, so both sides must agree on every word and count, with no word
    // missing from either.
    assertEquals(expected, counted);

    // An unknown flag prints the usage line, which must name the class and list the -outputTokens
    // option.
    String usage = ChildJvm.run(dir, null, "com.weldero.util.TokenizerAndIndexerTestGen", "-bogus");
    assertTrue(usage, usage.startsWith("usage: com.weldero.util.TokenizerAndIndexerTestGen")
        && usage.contains("[-outputTokens tokenCount]"));
    assertTrue(ChildJvm.run(dir, null, "com.weldero.util.TokenizerAndIndexerTestGen",
        "-words", "missing.txt", "-prefix", "doc").contains("Can't open missing.txt"));

    // An iPool that can be neither opened nor created (a plain file) ends the run with an error.
    Files.write(new File(dir, "notapool").toPath(), List.of("x"));
    out = ChildJvm.run(dir, null, "com.weldero.util.TokenizerAndIndexerTestGen",
        "-words", new File("config/words.txt").getAbsolutePath(), "-outputFileCount", "1",
        "-ipool", "notapool", "-writeArea", "1000_1");
    // A bad iPool gives exit code 1, unlike the 0 of the normal run above.
    assertEquals(out, 1, ChildJvm.lastExit);
    assertTrue(out, out.contains("is invalid"));
  }

  @Test
  public void everyEquivalentFoldsToItsOwnLetter() {
    LivelinkTokenizer tok = new LivelinkTokenizer();
    String[][] classes = TokenizerAndIndexerTestGen.equivalenceClasses;
    // There is one class per letter from a to z, and the class at index i folds to 'a' + i, so
    // index 2 folds to c.
    assertEquals(26, classes.length);
    for (int i = 0; i < classes.length; i++) {
      char letter = (char) ('a' + i);
      for (String e : classes[i]) {
        // Wrapping each equivalent in q keeps it inside one word, so the tokenizer must return
        // exactly one index word, such as qcq for an equivalent in class c.
        assertEquals(e + " in class " + letter, Arrays.asList("q" + letter + "q"),
            Arrays.asList(tok.getIndexWords("q" + e + "q")));
      }
    }
  }
}
