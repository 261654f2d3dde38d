/*
 * Writes a two-line text file with markup and an entity into a temporary folder, runs the
 * accumulator tool on it in a child JVM, and checks that it exits with 0, reports the size of the
 * accumulator it makes, and prints a set block holding a 0.
 */
package com.weldero.search.tools.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunAccumulatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tokenizesATextFileIntoAnAccumulator() throws Exception {
    File dir = tmp.getRoot();
    Files.write(new File(dir, "doc.txt").toPath(),
        List.of("The quick brown fox ", "jumps over the <b>lazy</b> dog &amp; cat."));
    String out = ChildJvm.run(dir, null, "com.weldero.search.tools.index.RunAccumulator", "doc.txt");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Creating accumulator of size 40000000 bytes."));
    assertTrue(out, out.contains("Starting set\n0\nEnding set\n"));
  }
}
