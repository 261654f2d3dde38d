/*
 * Drives a real index in a per-test temporary folder through the TestIndex helper and checks
 * search hits, stored field values and files on disk after each stage. Updates go in through
 * update, add, modify and delete, and dump, merge, checkpoint and cleanup move them into on-disk
 * sub-indexes and numbered config files. assertUpdated holds the expected state after the first
 * test's edits, so the same checks run after every stage and again after a reopen. One test runs a
 * reader in a child JVM and polls its output file for each of the writer's commits.
 */
package com.weldero.search.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldero.ChildJvm;
import com.weldero.search.util.WordIter;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8StringRange;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index service as IndexEngine and SearchEngine drive it through TransactionManagerImpl.
 */
public class TransactionManagerTest {

  /**
   * JUnit gives each test a fresh empty directory and deletes it afterwards, so every test starts
   * from a newly created index.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** What the updates in documentsAreFoundChangedAndGoneThroughDumpMergeAndReload leave. */
  private static void assertUpdated(TestIndex ix) {
    // d1 keeps its first content "the quick brown fox", d3 is deleted and d4 brings "red fox", so
    // the fox hits are d1 and d4.
    assertEquals(Arrays.asList("d1", "d4"), ix.searchSorted("\"fox\""));
    assertEquals(Arrays.asList("d2"), ix.searchSorted("\"cat\""));
    assertEquals(Arrays.asList(), ix.searchSorted("\"dog\""));
    // The OTObject region of a deleted object no longer matches, so deletion removes its metadata
    // as well as its words.
    assertEquals(Arrays.asList(), ix.searchSorted("[region \"OTObject\"] \"d3\""));
    assertEquals(Arrays.asList("d1"), ix.searchSorted("[region \"OTName\"] \"alpha\""));
    // The values are d1=11, d2=21 and d4=40; the strict greater-than leaves out d1's 11, and d3 is
    // gone.
    assertEquals(Arrays.asList("d2", "d4"), ix.searchSorted("[region \"OTDataSize\"] > \"11\""));
    // addOrModify keeps the fields it is not given, addOrReplace drops them.
    assertEquals("11", ix.value("d1", "OTDataSize"));
    assertEquals("alpha report", ix.value("d1", "OTName"));
    assertEquals("21", ix.value("d2", "OTDataSize"));
    assertNull(ix.value("d2", "OTName"));
  }

  @Test
  public void documentsAreFoundChangedAndGoneThroughDumpMergeAndReload() throws Exception {
    File dir = tmp.getRoot();
    // The index is closed at the end of this block, so the reopen further down has only what
    // reached disk.
    try (TestIndex ix = TestIndex.create(dir)) {
      ix.update(ui -> {
        ui.addOrReplace("d1", TestIndex.metadata("<OTName>alpha report</OTName><OTDataSize>10</OTDataSize>"),
            "the quick brown fox".getBytes(StandardCharsets.UTF_8));
        ui.addOrReplace("d2", TestIndex.metadata("<OTName>beta</OTName><OTDataSize>20</OTDataSize>"),
            "a lazy dog".getBytes(StandardCharsets.UTF_8));
        ui.addOrReplace("d3", TestIndex.metadata("<OTName>gamma</OTName>"),
            "another fox".getBytes(StandardCharsets.UTF_8));
      });
      // Only d1 ("the quick brown fox") and d3 ("another fox") hold fox; d2 is "a lazy dog".
      assertEquals(Arrays.asList("d1", "d3"), ix.searchSorted("\"fox\""));
      ix.dump();
      assertEquals(1, ix.subIndexCount());

      // d1 is changed after it was dumped, so the change must override an object already in a
      // sub-index; d2 gets only OTDataSize with its new content, which is why assertUpdated
      // expects its OTName gone.
      ix.modify("d1", "<OTDataSize>11</OTDataSize>");
      ix.add("d2", "<OTDataSize>21</OTDataSize>", "a sleepy cat");
      ix.delete("d3");
      ix.add("d4", "<OTDataSize>40</OTDataSize>", "red fox");
      // d2's new content and d4 are still in the accumulator, d1 on disk.
      assertUpdated(ix);
      ix.dump();
      // A second dump adds another sub-index instead of rewriting the first, and the following
      // check shows d2's old version in the first sub-index stays hidden.
      assertEquals(2, ix.subIndexCount());
      assertUpdated(ix);

      // The names from before the merge let the loop below check that the merged sub-indexes, the
      // names made of digits only, are removed.
      String[] before = new File(dir, "index").list();
      ix.merge();
      assertEquals(1, ix.subIndexCount());
      assertUpdated(ix);
      // The merged sub-indexes are expected gone only once both checkpoint and cleanup have run.
      ix.checkpoint();
      ix.cleanup();
      List<String> after = Arrays.asList(new File(dir, "index").list());
      for (String f : before) {
        if (f.matches("[0-9]+")) {
          assertFalse("merged sub-index " + f + " is still there: " + after, after.contains(f));
        }
      }
      assertUpdated(ix);

      // startSearch and endSearch are paired in try/finally so the search view is released even
      // when an assertion fails.
      SearchableIndex si = ix.tm.startSearch();
      try {
        Collection regions = si.getRegions(false);
        assertTrue(regions.toString(), regions.contains("OTName") && regions.contains("OTDataSize"));
        // Of the remaining words (the, quick, brown, fox, a, sleepy, cat, red) only quick starts
        // with qu, so the expansion, capped at 10, has one entry.
        Collection words = si.expandQuery(10, new QueryDefn("right-truncation \"qu\""));
        assertEquals("[quick]", words.toString());
      } finally {
        ix.tm.endSearch(si);
      }
    }
    // Opening with TM_Writer rebuilds the index from the files alone, proving the merged state
    // survives a close.
    try (TestIndex ix = TestIndex.open(dir, TransactionManagerImpl.TM_Writer)) {
      assertUpdated(ix);
    }
  }

  @Test
  public void aFailedUpdateIsRolledBack() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      // d1 is committed in its own update first, so the failing batch below has a committed value
      // to leave alone.
      ix.add("d1", "<OTDataSize>10</OTDataSize>", "fox");
      try {
        ix.update(ui -> {
          ui.addOrReplace("d2", TestIndex.metadata("<OTDataSize>20</OTDataSize>"), "fox".getBytes(StandardCharsets.UTF_8));
          // The second step fails on an integer field, and the checks after the catch show the
          // whole batch is undone: d2 never appears and d1 keeps 10.
          ui.addOrModify("d1", TestIndex.metadata("<OTDataSize>many</OTDataSize>"));
        });
        fail("an integer field took 'many'");
      } catch (RuntimeException e) {
        assertTrue(e.toString(), e.getMessage().contains("could not be parsed into an integer"));
      }
      assertEquals(Arrays.asList("d1"), ix.searchSorted("\"fox\""));
      assertEquals("10", ix.value("d1", "OTDataSize"));
    }
  }

  @Test
  public void cleanupAfterCommitsKeepsOnlyAndStillLocksTheCurrentConfig() throws Exception {
    File dir = tmp.getRoot();
    // Opening a new index commits "InitMetadata" and cleans up at once.
    try (TestIndex ix = TestIndex.create(dir)) {
      for (int i = 0; i < 3; i++) {
        ix.add("d" + i, "<OTName>n" + i + "</OTName>", "fox");
        // Each add is a commit, so cleanup runs after each of three commits with older configs to
        // remove.
        ix.cleanup();
      }
      File indexDir = new File(dir, "index");
      // The .ctl file holds the file name of the current config, which must be the one numbered
      // config left.
      String current = new String(Files.readAllBytes(new File(indexDir, "livelink.ctl").toPath()), "UTF-8").trim();
      List<String> files = Arrays.asList(indexDir.list());
      assertEquals(files.toString(), 1, files.stream().filter(f -> f.matches("livelink\\.[0-9]+")).count());
      assertTrue(files + " " + current, files.contains(current));
      // The writer still holds its shared lock on the config it uses.
      try (FileChannel fc = new RandomAccessFile(new File(indexDir, current), "rw").getChannel()) {
        // Within one JVM, tryLock on a file this JVM already locks throws
        // OverlappingFileLockException, the expected path; a granted lock means the writer's lock
        // is gone.
        fc.tryLock().release();
        fail("the current config " + current + " is not locked any more");
      } catch (OverlappingFileLockException expected) {
      }
      assertEquals(Arrays.asList("d0", "d1", "d2"), ix.searchSorted("\"fox\""));
    }
  }

  @Test
  public void aReaderPicksUpTheWritersCommits() throws Exception {
    File dir = tmp.getRoot();
    Process reader = null;
    try (TestIndex ix = TestIndex.create(dir)) {
      ix.add("d1", "<OTName>a</OTName>", "fox");
      // The child JVM runs TestIndex's main on the same directory with the query "fox" and writes
      // its hits to out-reader.txt, which waitFor polls for up to 30000 ms.
      reader = ChildJvm.start(dir, "reader", TestIndex.class.getName(), dir.getAbsolutePath(), "\"fox\"");
      File out = new File(dir, "out-reader.txt");
      ChildJvm.waitFor(out, "hits [d1]", 30000);
      ix.add("d2", "<OTName>b</OTName>", "red fox");
      ChildJvm.waitFor(out, "hits [d1, d2]", 30000);
      ix.dump();
      // d1 is deleted after the dump, so the reader must see a deletion hide an object that lives
      // in a sub-index.
      ix.delete("d1");
      ChildJvm.waitFor(out, "hits [d2]\n", 30000);
      ix.add("d3", "<OTName>c</OTName>", "fox again");
      ix.dump();
      ix.merge();
      ix.cleanup();
      ChildJvm.waitFor(out, "hits [d2, d3]", 30000);
      // The reader has to keep running through the merge and cleanup that replace files under it.
      assertTrue(reader.isAlive());
    } finally {
      ChildJvm.stop(reader);
    }
  }

  @Test
  public void regionOnlyTermsInTheAccumulatorGiveTheirOwnObjects() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      // d1 has no content, so d2 is the accumulator's first object but not internal object 0.
      ix.add("d1", "<OTName>alpha</OTName>", null);
      ix.add("d2", "<OTFilterMIMEType>text/xml</OTFilterMIMEType>", "<doc><title>hello</title> body</doc>");
      ix.add("d3", "<OTName>gamma</OTName>", "plain text");
      // Only d2 has the text/xml MIME type, so its title tag is the only one made into a region,
      // and the accumulator must tie that region term to d2, not to d1.
      assertEquals(Arrays.asList("d2"), ix.searchSorted("[region \"title\"]"));
      // d1 and d3 have no title region and match the not-equal-empty query; d2's title "hello"
      // does not.
      assertEquals(Arrays.asList("d1", "d3"), ix.searchSorted("[region \"title\"] != \"\""));
      ix.dump();
      // After the dump the same region term is read from the sub-index and must still point at d2.
      assertEquals(Arrays.asList("d2"), ix.searchSorted("[region \"title\"]"));
    }
  }

  @Test
  public void cleanupOptionNoneDeletesNothing() throws Exception {
    // WantFileCleanup=none keeps the index's own cleanup thread from removing an older config
    try (TestIndex ix = TestIndex.create(tmp.getRoot(), "DataFlow_DF1.WantFileCleanup=none")) {
      ix.add("d1", "<OTName>a</OTName>", "fox");
      List<String> before = Arrays.asList(ix.indexDir.list());
      // With "none" the listing must not change at all, and the search afterwards shows the index
      // still works.
      ix.impl().doCleanup("none");
      assertEquals(before, Arrays.asList(ix.indexDir.list()));
      assertEquals(Arrays.asList("d1"), ix.searchSorted("\"fox\""));
    }
  }

  @Test
  public void wordsOfSubIndexesAndAccumulatorComeOnceInOrder() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      ix.add("d1", "<OTName>a</OTName>", "fox fig fan");
      ix.dump();
      ix.add("d2", "<OTName>b</OTName>", "fox foal");
      // The iterator walks the words of the sub-index (fox fig fan) and the accumulator (fox foal)
      // together, giving fox once and all four words sorted.
      WordIter wi = ix.impl().index.getWordIterator(UTF8StringRange.create());
      List<String> words = new ArrayList<>();
      while (wi.nextWord()) {
        words.add(UTF8.convertNullTerminated(wi.getCurrentWord()));
      }
      wi.done();
      assertEquals(Arrays.asList("fan", "fig", "foal", "fox"), words);
    }
  }

  @Test
  public void addOrModifyWithoutMetadataAddsTheObject() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      // Even with null metadata the object is created and found by its own OTObject value.
      ix.update(ui -> ui.addOrModify("d1", null));
      assertEquals(Arrays.asList("d1"), ix.searchSorted("[region \"OTObject\"] \"d1\""));
    }
  }

  @Test
  public void regionTagsInPlainTextObjectsAreNoRegions() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      ix.add("d1", "<OTFilterMIMEType>text/xml</OTFilterMIMEType>", "<doc><title>hello</title> body</doc>");
      // d2 has no XML MIME type, so its title tags stay plain text and only d1 answers the region
      // query.
      ix.add("d2", "<OTName>b</OTName>", "<doc><title>x</title><title>y</title></doc>");
      assertEquals(Arrays.asList("d1"), ix.searchSorted("[region \"title\"]"));
    }
  }
}
