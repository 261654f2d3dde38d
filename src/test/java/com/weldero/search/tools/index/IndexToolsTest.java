/*
 * Checks the index maintenance tools against a single index built once per class and shared by
 * every test. Tools that only read run on the shared folder, while tools that write run on a
 * per-test copy whose search.ini is rewritten to name the copy, so no test changes what another
 * sees. Each tool runs in a child JVM; tests read its captured output, ChildJvm.lastExit and the
 * files it writes. After a tool changes the index, assertSameAnswers reopens it as a reader,
 * checks the fixed query answers and returns the sub-index count, which shows how the tool changed
 * the layout.
 */
package com.weldero.search.tools.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.index.TestIndex;
import com.weldero.search.index.TransactionManagerImpl;
import com.weldero.search.tools.profile.DefaultProfiler;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index maintenance tools, run as the README starts them, on one index made through
 * TransactionManagerImpl as the index engine makes it: three sub-indexes (d1 d2, d3, d4) and d5
 * still in the accumulator, all checkpointed. Tools that open the index read-write get a copy.
 */
public class IndexToolsTest {

  /**
   * Shared by all tests of the class and filled once by buildIndex; tests must not write into it.
   */
  @ClassRule
  public static TemporaryFolder built = new TemporaryFolder();

  /**
   * A fresh folder per test for copies and output files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The shared index folder, set by buildIndex before any test runs.
   */
  private static File dir;
  /**
   * Absolute path of the shared index's search.ini, passed to tools that run outside the index
   * folder.
   */
  private static String ini;

  /**
   * Each dump moves what the accumulator holds into a new sub-index, so d1 and d2 land in the
   * first, d3 in the second and d4 in the third, while d5 stays in the accumulator and is saved
   * only by the checkpoint; hence three sub-indexes.
   */
  @BeforeClass
  public static void buildIndex() throws Exception {
    dir = built.getRoot();
    ini = new File(dir, "search.ini").getPath();
    try (TestIndex ix = TestIndex.create(dir)) {
      ix.add("d1", "<OTName>alpha one</OTName>", "fox jumps");
      ix.add("d2", "<OTName>beta two</OTName>", "fox sleeps");
      ix.dump();
      ix.add("d3", "<OTName>gamma three</OTName>", "dog runs");
      ix.dump();
      ix.add("d4", "<OTName>delta four</OTName>", "cat fox");
      ix.dump();
      ix.add("d5", "<OTName>epsilon five</OTName>", "owl");
      ix.checkpoint();
      assertEquals(3, ix.subIndexCount());
    }
  }

  /** A copy of the index in a new folder of that name, its search.ini naming the copy. */
  private File copy(String name) throws Exception {
    File to = tmp.newFolder(name);
    try (Stream<Path> files = Files.walk(dir.toPath())) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // For the root itself the relative path is empty and q is the new folder, which already
        // exists; createDirectories accepts that.
        Path q = to.toPath().resolve(dir.toPath().relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(q);
        } else {
          Files.copy(p, q);
        }
      }
    }
    Path copyIni = to.toPath().resolve("search.ini");
    // Without this the copy's search.ini would still name the shared folder, and a tool run on the
    // copy would open and change the shared index.
    Files.writeString(copyIni, Files.readString(copyIni).replace(dir.getAbsolutePath(), to.getAbsolutePath()));
    return to;
  }

  /**
   * Runs main with the given folder as the child's working directory and no input text, returning
   * the captured output; the exit code is left in ChildJvm.lastExit.
   */
  private static String run(File in, String main, String... args) throws Exception {
    return ChildJvm.run(in, null, main, args);
  }

  private static String read(File f) throws Exception {
    return Files.readString(f.toPath());
  }

  /** Searches the copy as a search engine does and checks the answers the index was built to give. */
  private static int assertSameAnswers(File copy) throws Exception {
    // Opened with the TM_ReaderWithoutUpdatePolling mode, so the check only reads the copy.
    try (TestIndex ix = TestIndex.open(copy, TransactionManagerImpl.TM_ReaderWithoutUpdatePolling)) {
      // fox occurs in d1, d2 and d4 across two sub-indexes, so this also checks that results are
      // merged over sub-indexes; the region query limits gamma to the OTName field.
      assertEquals(Arrays.asList("d1", "d2", "d4"), ix.searchSorted("\"fox\""));
      assertEquals(Arrays.asList("d3"), ix.searchSorted("\"dog\""));
      assertEquals(Arrays.asList("d5"), ix.searchSorted("\"owl\""));
      assertEquals(Arrays.asList("d3"), ix.searchSorted("[region \"OTName\"] \"gamma\""));
      // Callers compare this count with what their tool should leave: 3 unchanged, 4 after a dump,
      // 2 after a committed merge.
      return ix.subIndexCount();
    }
  }

  @Test
  public void verifyIndexPassesAGoodIndexAndFailsACutOne() throws Exception {
    File out = new File(tmp.getRoot(), "verify.txt");
    // Levels are cumulative: 5 runs 1 to 5.
    String log = run(dir, "com.weldero.search.tools.index.VerifyIndex", "-level", "5", "-config", ini,
        "-indexengine", "TestIE", "-outfile", out.getPath(), "-verbose", "true");
    assertEquals(log, 0, ChildJvm.lastExit);
    String report = read(out);
    for (int level = 1; level <= 5; level++) {
      assertTrue(report, report.contains("Level " + level + " check complete"));
    }
    // index/3 is the third sub-index folder written by buildIndex.
    assertTrue(report, report.contains("The files of subIndex " + new File(dir, "index/3") + " match their expected checksums"));
    assertTrue(report, report.contains("Total index: Tokens 7/7 (100%) Postings 8/8 (100%)"));
    // five objects, internal ids 0 to 4
    assertTrue(report, report.contains("Max internalID = 4") && report.contains("Active ObjectIDs = 5"));
    assertTrue(report, report.contains("Index is ok at verification level 5"));

    log = run(dir, "com.weldero.search.tools.index.VerifyIndex", "-level", "10", "-config", ini,
        "-indexengine", "TestIE", "-outfile", out.getPath(), "-html", "true");
    assertEquals(log, 0, ChildJvm.lastExit);
    assertTrue(read(out), read(out).contains("Index is ok at verification level 10 total time"));
    assertTrue(read(out), read(out).contains("<BR>"));

    // The truncation is done on a copy so the shared index stays whole for the other tests.
    File cut = copy("cut");
    File idx = new File(cut, "index/2/coreidx1.idx");
    try (RandomAccessFile raf = new RandomAccessFile(idx, "rw")) {
      raf.setLength(raf.length() - 1);
    }
    // Runs in the copy with relative paths, so the copy's own search.ini is read and verify.txt
    // lands inside the copy.
    log = run(cut, "com.weldero.search.index.CheckIndex", "-level", "1", "-config", "search.ini",
        "-indexengine", "TestIE", "-outfile", "verify.txt");
    // The test expects exit 1 together with a message that CheckIndex has moved, and the report
    // still written to verify.txt names the shortened file.
    assertEquals(log, 1, ChildJvm.lastExit);
    assertTrue(log, log.contains("CheckIndex has moved"));
    assertTrue(read(new File(cut, "verify.txt")), read(new File(cut, "verify.txt")).contains(idx + " is not the right size"));
  }

  @Test
  public void rebuildIndexWritesANewCheckpointAndConfig() throws Exception {
    File copy = copy("rebuild");
    // Read before the run so the test can tell that the rebuild rewrote the file.
    String ctl = read(new File(copy, "index/livelink.ctl"));
    String out = run(copy, "com.weldero.search.index.RebuildIndex", "-iniFile", "search.ini", "-indexengine", "TestIE");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Rebuild complete."));
    // buildIndex left checkpoint.5, so the rebuild's new checkpoint is numbered 6.
    assertTrue(new File(copy, "index/checkpoint.6").exists());
    assertFalse(ctl.equals(read(new File(copy, "index/livelink.ctl"))));
    assertEquals(3, assertSameAnswers(copy));
  }

  @Test
  public void topWordsCountsTheWordsOfAllSubIndexes() throws Exception {
    File out = new File(tmp.getRoot(), "top.txt");
    String log = run(dir, "com.weldero.search.tools.index.TopWords", "-config", ini, "-indexengine", "TestIE",
        "-outfile", out.getPath());
    assertEquals(log, 0, ChildJvm.lastExit);
    // One "word count" line per word, in alphabetical order; owl, found only in d5 in the
    // accumulator, is not listed, and fox counts 3 for d1, d2 and d4.
    assertEquals(List.of("cat 1", "dog 1", "fox 3", "jumps 1", "runs 1", "sleeps 1"), Files.readAllLines(out.toPath()));

    log = run(dir, "com.weldero.search.tools.index.TopWords", "-config", ini, "-indexengine", "TestIE",
        "-outfile", out.getPath(), "-minOccurrence", "2", "-maxLength", "3", "-allWords", "true");
    assertEquals(log, 0, ChildJvm.lastExit);
    assertEquals(List.of("fox 3"), Files.readAllLines(out.toPath()));
  }

  @Test
  public void dumpToDiskPutsTheAccumulatorInASubIndex() throws Exception {
    File copy = copy("dump");
    String out = run(copy, "com.weldero.search.tools.index.DumpToDisk", "-iniFile", "search.ini", "-indexengine", "TestIE");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Dump complete."));
    // The accumulator's content becomes sub-index folder 4, next after 1 to 3, so the answers now
    // come from four sub-indexes.
    assertTrue(new File(copy, "index/4/coreidx1.idx").exists());
    assertEquals(4, assertSameAnswers(copy));
  }

  @Test
  public void mergeUtilMergesTheSubIndexesFromStart() throws Exception {
    File copy = copy("merge");
    // Without -commit the merged sub-index is built but the config keeps the old ones.
    String out = run(copy, "com.weldero.search.tools.index.MergeUtil", "-config", "search.ini", "-indexengine", "TestIE",
        "-start", "1", "-length", "2");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("InputIndexes;2;3;commandLine"));
    assertEquals(3, assertSameAnswers(copy));

    out = run(copy, "com.weldero.search.tools.index.MergeUtil", "-config", "search.ini", "-indexengine", "TestIE",
        "-start", "1", "-length", "2", "-commit", "true");
    assertEquals(out, 0, ChildJvm.lastExit);
    // The committed merge writes a sub-index named 5, which replaces 2 and 3 and leaves 1 and 5.
    assertTrue(out, out.contains("Verifying index 5 at level 3 took"));
    assertEquals(2, assertSameAnswers(copy));
    // livelink.ctl holds the name of the current config file inside the index folder; that config
    // lists the active sub-indexes.
    String config = read(new File(copy, "index/" + read(new File(copy, "index/livelink.ctl")).trim()));
    assertTrue(config, config.contains("SubIndexName 1\n") && config.contains("SubIndexName 5\n"));
    assertFalse(config, config.contains("SubIndexName 2\n") || config.contains("SubIndexName 3\n"));
  }

  @Test
  public void repairCheckpointReportsVerifiesAndRewritesTheMetadata() throws Exception {
    File copy = copy("repair");
    // Level 0 only reports, so no checkpoint.6 is written.
    String out = run(copy, "com.weldero.search.tools.index.RepairCheckpoint", "-level", "0", "-iniFile", "search.ini",
        "-indexengine", "TestIE", "-outfile", "level0.log");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("metadata [com.weldero.search.index.metadata.MetadataPart]"));
    assertTrue(read(new File(copy, "level0.log")).contains("Indexsize after maintenance"));
    assertFalse(new File(copy, "index/checkpoint.6").exists());

    // Level 1 verifies the indexes, forces a dump and writes checkpoint.6.
    out = run(copy, "com.weldero.search.tools.index.RepairCheckpoint", "-level", "1", "-iniFile", "search.ini",
        "-indexengine", "TestIE", "-verbose", "false", "-outfile", "level1.log");
    assertEquals(out, 0, ChildJvm.lastExit);
    String log = read(new File(copy, "level1.log"));
    assertTrue(log, log.contains("Verifying Indices\n") && log.contains("Forcing dump to disk due to maintenance."));
    assertTrue(new File(copy, "index/checkpoint.6").exists());

    // Level 2 also inspects the dictionaries and writes the next checkpoint, 7; the answers and
    // the count of 3 sub-indexes are expected to stay the same.
    out = run(copy, "com.weldero.search.tools.index.RepairCheckpoint", "-level", "2", "-iniFile", "search.ini",
        "-indexengine", "TestIE", "-outfile", "level2.log");
    assertEquals(out, 0, ChildJvm.lastExit);
    log = read(new File(copy, "level2.log"));
    assertTrue(log, log.contains("Inspect dictionaries") && !log.contains("failed"));
    assertTrue(new File(copy, "index/checkpoint.7").exists());
    assertEquals(3, assertSameAnswers(copy));
  }

  @Test
  public void indexProfilerPrintsTheMemoryProfileAndLogsVerbosely() throws Exception {
    File copy = copy("profile");
    // Without -verbose the log must not list ini reads; the verbose run below must list them.
    String out = run(copy, "com.weldero.search.tools.profile.IndexProfiler", "-iniFile", "search.ini",
        "-indexengine", "TestIE", "-outfile", "profile.log");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("accumulator [com.weldero.search.index.accumulator.Accumulator]"));
    assertFalse(read(new File(copy, "profile.log")).contains("Ini access"));

    out = run(copy, "com.weldero.search.tools.profile.IndexProfiler", "-iniFile", "search.ini",
        "-indexengine", "TestIE", "-outfile", "verbose.log", "-verbose", "true");
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(read(new File(copy, "verbose.log")).contains("Ini access: [IndexEngine_TestIE] IndexDirectory="));

    // A part set at the profiler's own level (as the text fields' parts) leaves the sums of the
    // profile it was set in adding up.
    Profile[] root = new Profile[1];
    new DefaultProfiler(ProfileType.MEMORY, ProfileLevel.FIELDS_COMPONENTS).profile((type, p) -> {
      p.set("part", ProfileLevel.FIELDS_COMPONENTS, (t, part) -> { });
      p.set("n", type, 0, 5);
      p.set("more", ProfileLevel.DICTIONARY_DETAILS, (t, same) -> same.set("n", t, 0, 3));
      root[0] = p;
    });
    // 8 is the 5 set directly plus the 3 set by the DICTIONARY_DETAILS callback into the same
    // profile.
    assertEquals(8, root[0].getIntValue("n"));
  }

  @Test
  public void dumpKeysWritesEachObjectWithItsState() throws Exception {
    File keys = new File(tmp.getRoot(), "keys.txt");
    // One "c id" line per object, d1 to d5, the one still in the accumulator included.
    String out = run(tmp.getRoot(), "com.weldero.search.tools.analysis.DumpKeys", "-inifile", ini,
        "-sectionName", "IndexEngine_TestIE", "-log", "dumpkeys.log", "-output", keys.getPath());
    assertEquals(out, 0, ChildJvm.lastExit);
    assertEquals(List.of("c d1", "c d2", "c d3", "c d4", "c d5"), Files.readAllLines(keys.toPath()));

    // The output file from the first run still exists, so this run exits with 1 and leaves the
    // file as it is.
    out = run(tmp.getRoot(), "com.weldero.search.tools.analysis.DumpKeys", "-inifile", ini,
        "-sectionName", "IndexEngine_TestIE", "-output", keys.getPath());
    assertEquals(out, 1, ChildJvm.lastExit);
    assertTrue(out, out.contains("exists.  Will not overwrite."));
  }

  @Test
  public void checkpointToolsReadTheIndexCheckpoint() throws Exception {
    // The checkpoint written by buildIndex, read here by two analysis tools in the temporary
    // folder.
    String checkpoint = new File(dir, "index/checkpoint.5").getPath();
    String out = run(tmp.getRoot(), "com.weldero.search.tools.analysis.VerifyCheckpoint", checkpoint);
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Finished hydrate") && out.contains("Verifying TextField OTName"));
    assertFalse(out, out.contains("Extra posting") || out.contains("Exception"));

    out = run(tmp.getRoot(), "com.weldero.search.tools.analysis.ProfileMetadata", "-l", "0", checkpoint);
    assertEquals(out, 0, ChildJvm.lastExit);
    // Level 0 prints only the totals, which count all five data ids as valid.
    assertTrue(out, out.contains("Total accounted for memory\nNumOfDataIDs=5\nNumOfValidDataIDs=5"));

    // Level 2 breaks memory down per field; with -values false no values= entries are printed.
    out = run(tmp.getRoot(), "com.weldero.search.tools.analysis.ProfileMetadata", "-l", "2", "-values", "false", checkpoint);
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Field(Text [RAM]):OTName dictionary (mappingEntries=0 wsEntries=1 tokenEntries=10)"));
    assertFalse(out, out.contains("values="));
  }

  @Test
  public void dumpIndexIndexReadsTheIndexNumberFromTheFileName() throws Exception {
    // A folder name holding "idx" and "." must not be taken for the file's.
    File copy = copy("idx2.old");
    File out = new File(copy, "words.txt");
    run(copy, "com.weldero.search.tools.index.DumpIndexIndex", new File(copy, "index/1/coreidx1.idx").getAbsolutePath(),
        "search.ini", out.getPath());
    // Sub-index 1 holds d1 and d2, so its words are fox, jumps and sleeps; each line is the word
    // followed by six numbers from its index entry.
    assertEquals(List.of("fox 0 0 0 0 2 2", "jumps 2 2 0 0 1 1", "sleeps 3 3 0 0 1 1"), Files.readAllLines(out.toPath()));
  }

  @Test
  public void dumpIndexIndexExitsWith1WhenTheDumpFails() throws Exception {
    // There is no sub-index 9, so the dump fails and the tool must exit with 1.
    String out = run(tmp.getRoot(), "com.weldero.search.tools.index.DumpIndexIndex",
        new File(dir, "index/9/coreidx1.idx").getPath(), ini, new File(tmp.getRoot(), "words.txt").getPath());
    assertEquals(out, 1, ChildJvm.lastExit);
    assertTrue(out, out.contains("Can't find file"));
  }
}
