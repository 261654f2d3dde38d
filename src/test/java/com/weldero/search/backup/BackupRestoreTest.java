/*
 * Drives the Backup, Restore and BackUtils mains end to end in child JVMs and checks their exit
 * codes and the ini files they leave behind. Each backup or restore test builds a small index
 * through TestIndex, copies a config ini into the temporary folder with some keys changed, and
 * runs one main against it. Restore moves one step per run: it reads option from restore.ini, does
 * that step and writes the next option back. Later restore() calls therefore pass few or no
 * settings and continue from the file the previous run left. Indexes are reopened with TestIndex
 * so searches before and after a restore can be compared.
 */
package com.weldero.search.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.index.TestIndex;
import com.weldero.search.index.TransactionManagerImpl;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backup and Restore run as child JVMs with config/backup.ini and config/restore.ini, pointed at
 * an index made with TestIndex; BackUtils' main with config/backuplabel.xml.
 */
public class BackupRestoreTest {

  /**
   * A fresh root for each test, so ini copies written by one test cannot carry settings into
   * another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** TestIndex root (its index is root/index), backup destination and restore destination. */
  private File root;
  /**
   * This folder is not created here; Backup receives it as DestDir, and the tests then look for
   * FULL and DIFF1 folders under it.
   */
  private File dest;

  /** A new index holding d1 and d2 in one sub-index. */
  private void makeIndex() throws Exception {
    root = tmp.newFolder("idx");
    dest = new File(tmp.getRoot(), "backup");
    // The resource is closed before returning, so the index is no longer held open by this JVM
    // when a child Backup reads its files.
    try (TestIndex ix = TestIndex.create(root)) {
      ix.add("d1", "<OTName>alpha doc</OTName>", "first text alpha");
      ix.add("d2", "<OTName>beta doc</OTName>", "second text beta");
      ix.dump();
    }
  }

  /** Adds d3, deletes d1, so a new sub-index appears. */
  private void updateIndex() throws Exception {
    // Runs after the full backup, so the differential backup finds a change: d3 is new and d1 is
    // gone.
    try (TestIndex ix = TestIndex.open(root, TransactionManagerImpl.TM_Writer)) {
      ix.add("d3", "<OTName>gamma doc</OTName>", "third text gamma");
      ix.delete("d1");
      ix.dump();
    }
  }

  private List<String> search(File dir, String where) throws Exception {
    // Used on both the original root and a restored folder, so the same query can be compared
    // between them.
    try (TestIndex ix = TestIndex.open(dir, TransactionManagerImpl.TM_Writer)) {
      return ix.searchSorted(where);
    }
  }

  /** config/NAME with some keys of SECTION changed, written to the temp folder. */
  private File ini(String name, String section, String... settings) throws Exception {
    // The first call for a name starts from config/NAME; later calls reload the copy already in
    // the temp folder, so settings add up from call to call.
    Ini ini = new Ini("config/" + name, section);
    File f = new File(tmp.getRoot(), name);
    if (f.exists()) {
      ini = new Ini(f.getPath(), section);
    }
    for (String s : settings) {
      // The split is at the first '=', so a value such as a path may itself contain '='; each
      // setting needs an '=' or substring fails.
      int eq = s.indexOf('=');
      ini.def.set(s.substring(0, eq), s.substring(eq + 1));
    }
    ini.writeToFile(f.getPath());
    return f;
  }

  private int backup(String type) throws Exception {
    File f = ini("backup.ini", "Backup", "Index=" + new File(root, "index").getPath(),
        "DestDir=" + dest.getPath(), "Type=" + type);
    // Backup's output is dropped; only its exit code, read from ChildJvm.lastExit right after run,
    // is returned.
    ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.backup.Backup", "-inifile", f.getPath());
    return ChildJvm.lastExit;
  }

  private int restore(String... settings) throws Exception {
    // With no settings the file is written back unchanged, and Restore carries on from the option
    // its last run stored.
    File f = ini("restore.ini", "restore", settings);
    ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.backup.Restore", "-inifile", f.getPath());
    return ChildJvm.lastExit;
  }

  private IniSection restoreSection() {
    // Reads what the last Restore run wrote, for example the next option or Success.
    return new Ini(new File(tmp.getRoot(), "restore.ini").getPath(), "restore").def;
  }

  @Test
  public void backupWritesAFullThenADifferentialImage() throws Exception {
    makeIndex();
    assertEquals(0, backup("full"));
    File full = new File(dest, "FULL");
    // The history file inside the FULL image has a FULL section and a Status key in its default
    // section.
    Ini hist = new Ini(new File(full, "backup.ini").getPath(), "general");
    IniSection fullSect = hist.getSectionOrException("FULL");
    assertEquals("0", hist.def.getStringOrNull("Status"));
    // The checkpoint name is built from MetaLogNumber; a value of 5 would require checkpoint.5 in
    // the image.
    String fullCheckpoint = "checkpoint." + fullSect.getStringOrNull("MetaLogNumber");
    for (String f : new String[] {"livelink.ctl", fullCheckpoint, fullSect.getStringOrNull("I1")}) {
      assertTrue(f, new File(full, f).exists());
    }
    // The label must be Index_, eight digits, an underscore, six digits, then _Full.
    assertTrue(fullSect.getStringOrNull("Label"), fullSect.getStringOrNull("Label").matches("Index_\\d{8}_\\d{6}_Full"));

    updateIndex();
    assertEquals(0, backup("diff"));
    File diff = new File(dest, "DIFF1");
    // After the differential backup, the history is read from the index's own backup.ini rather
    // than from an image.
    hist = new Ini(new File(root, "index/backup.ini").getPath(), "general");
    assertEquals("1", hist.def.getStringOrNull("DIFF"));
    IniSection diffSect = hist.getSectionOrException("DIFF1");
    assertTrue(diffSect.getStringOrNull("Label").endsWith("_Diff"));
    // only the new sub-index goes into the differential image
    assertEquals(null, diffSect.getStringOrNull("I2"));
    // The differential image holds the new sub-index under I1, with a different name from the full
    // image's I1.
    assertFalse(diffSect.getStringOrNull("I1").equals(fullSect.getStringOrNull("I1")));
    assertTrue(new File(diff, diffSect.getStringOrNull("I1")).isDirectory());
    assertFalse(new File(diff, fullSect.getStringOrNull("I1")).exists());
    assertTrue(new File(diff, "backup.ini").exists());
  }

  @Test
  public void restoreAnalysesInsertsCopiesAndValidatesIntoANewDirectory() throws Exception {
    makeIndex();
    assertEquals(0, backup("full"));
    updateIndex();
    assertEquals(0, backup("diff"));
    // d1 was deleted by updateIndex, so only d2 and d3 match "text".
    List<String> before = search(root, "\"text\"");
    assertEquals(Arrays.asList("d2", "d3"), before);

    File restored = tmp.newFolder("restored");
    File restoredIndex = new File(restored, "index");
    restoredIndex.mkdir();
    // Restore needs an existing DestDir, hence the mkdir; analyse starts from the newest image,
    // DIFF1.
    assertEquals(0, restore("SourceDir=" + new File(dest, "DIFF1"), "DestDir=" + restoredIndex, "option=analyse"));
    assertEquals("2", restoreSection().getStringOrNull("TotalImage"));
    assertEquals("insert", restoreSection().getStringOrNull("option"));
    // image 1 is the newest backup, image 2 the full one
    assertEquals(0, restore());
    assertEquals("copy", restoreSection().getStringOrNull("option"));
    assertEquals(0, restore());
    assertEquals("insert", restoreSection().getStringOrNull("option"));
    assertEquals(0, restore("SourceDir=" + new File(dest, "FULL")));
    assertEquals(0, restore());
    assertEquals("done restore", restoreSection().getStringOrNull("option"));
    assertEquals(0, restore("option=validate"));
    assertEquals("index ready", restoreSection().getStringOrNull("option"));
    // The otidxrip.lck file, which blocks Backup in the refusal test, is gone once validate
    // finishes.
    assertFalse(new File(restoredIndex, "otidxrip.lck").exists());

    // This gives the restored folder its own search.ini, which VerifyIndex reads through -config
    // with the TestIE engine.
    TestIndex.writeIni(restored);
    String out = ChildJvm.run(restored, null, "com.weldero.search.tools.index.VerifyIndex",
        "-level", "3", "-config", "search.ini", "-indexengine", "TestIE");
    // The child's output is the failure message, so a failed verify shows what it printed.
    assertEquals(out, 0, ChildJvm.lastExit);
    assertEquals(before, search(restored, "\"text\""));
    // Restored and original answers must match, and d1's word "alpha" must find nothing after the
    // restore.
    assertEquals(search(root, "\"gamma\""), search(restored, "\"gamma\""));
    assertEquals(Arrays.asList(), search(restored, "\"alpha\""));
  }

  @Test
  public void backupAndRestoreRefuseWhatTheyCannotUse() throws Exception {
    makeIndex();
    // a differential backup needs a full one first
    assertEquals(22, backup("diff"));
    // a restore in progress in the index directory stops a backup
    File rip = new File(root, "index/otidxrip.lck");
    // An empty lock file is enough: its presence alone makes Backup exit with 172.
    rip.createNewFile();
    assertEquals(172, backup("full"));
    rip.delete();
    assertEquals(0, backup("full"));

    // an image whose fragment was changed fails its checksum, and validate refuses
    File full = new File(dest, "FULL");
    String frag = new Ini(new File(full, "backup.ini").getPath(), "general").getSection("FULL").getStringOrNull("I1");
    File victim = new File(full, frag + "/map");
    // Inverts every bit of the first byte of the fragment's map file, turning 0x41 into 0xBE; on
    // an empty file read returns -1 and byte 0x00 is written.
    try (RandomAccessFile raf = new RandomAccessFile(victim, "rw")) {
      raf.seek(0);
      int b = raf.read();
      raf.seek(0);
      raf.write(b ^ 0xff);
    }
    File restoredIndex = tmp.newFolder("restored");
    // Analyse still exits with 0; the change is first reported by copy, which exits with 178 and
    // records 178 as Success.
    assertEquals(0, restore("SourceDir=" + full, "DestDir=" + restoredIndex, "option=analyse"));
    assertEquals(178, restore("option=copy"));
    assertEquals("178", restoreSection().getStringOrNull("Success"));
    assertEquals(178, restore("option=validate"));
    // The refused validate leaves no livelink.ctl in the restore folder.
    assertFalse(new File(restoredIndex, "livelink.ctl").exists());
    // an unknown option
    assertEquals(170, restore("option=rewind"));
  }

  @Test
  public void validateRefusesWhenAnEarlierImageFailedToCopy() throws Exception {
    makeIndex();
    assertEquals(0, backup("full"));
    updateIndex();
    assertEquals(0, backup("diff"));
    File diff = new File(dest, "DIFF1");
    String frag = new Ini(new File(root, "index/backup.ini").getPath(), "general").getSection("DIFF1").getStringOrNull("I1");
    // A freshly opened file is at offset 0, so read takes the first byte and the seek returns
    // there to overwrite it.
    try (RandomAccessFile raf = new RandomAccessFile(new File(diff, frag + "/coreobj.dat"), "rw")) {
      int b = raf.read();
      raf.seek(0);
      raf.write(b ^ 0xff);
    }
    File restoredIndex = tmp.newFolder("restored");
    assertEquals(0, restore("SourceDir=" + diff, "DestDir=" + restoredIndex, "option=analyse"));
    // This run inserts image 1 and the next one copies it; the changed coreobj.dat makes that copy
    // exit with 178.
    assertEquals(0, restore());
    assertEquals(178, restore());
    // the next image inserts and copies cleanly, but image 1 stays incomplete
    assertEquals(0, restore("SourceDir=" + new File(dest, "FULL")));
    assertEquals(0, restore());
    // Validate looks at every image, so image 1's failed copy still stops it even though image 2
    // restored cleanly.
    assertEquals(178, restore("option=validate"));
  }

  @Test
  public void backUtilsPrintsLabelsWithTheNamesOfBacklabelXml() throws Exception {
    File dir = tmp.getRoot();
    // BackUtils reads backlabel.xml from its working directory, so the config file is copied there
    // under that name.
    Files.copy(new File("config/backuplabel.xml").toPath(), new File(dir, "backlabel.xml").toPath());
    // Each stdin line is a label format; BackUtils prints a status line first, then one formatted
    // label per format.
    String out = ChildJvm.run(dir, "Index_%Y_%B_%A_%P\n%T 100%% %Q\n", "com.weldero.search.backup.BackUtils");
    String[] lines = out.split("\r?\n");
    assertEquals(out, "0", lines[0]);
    // With this backlabel.xml, the month, weekday and era come out in German, as the regex shows.
    assertTrue(out, lines[1].matches("Index_\\d{4}_(Januar|Februar|Maerz|April|Mai|Juni|Juli|August|September"
        + "|Oktober|November|Dezember)_(Sonntag|Montag|Dienstag|Mittwoch|Donnerstag|Freitag|Samstag)_n\\.Chr\\."));
    // %T without a backup is "_", %% is one '%' and an unknown directive is dropped
    assertEquals("_ 100% ", lines[2]);
  }

  @Test
  public void backUtilsClosesTheQuotedTextOfPercentPercent() throws Exception {
    File dir = tmp.getRoot();
    Files.copy(new File("config/backuplabel.xml").toPath(), new File(dir, "backlabel.xml").toPath());
    String out = ChildJvm.run(dir, "Pct_%Y_100%%\nx%%%Y\nbk_%Y%\n", "com.weldero.search.backup.BackUtils");
    // The year is taken in this JVM, so the expected %Y values match what the child prints.
    String year = new SimpleDateFormat("yyyy").format(new Date());
    // a single '%' at the end is a bad format
    assertEquals(Arrays.asList("0", "Pct_" + year + "_100%", "x%" + year, "null"), Arrays.asList(out.split("\r?\n")));
  }
}
