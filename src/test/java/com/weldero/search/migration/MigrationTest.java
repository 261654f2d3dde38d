/*
 * Builds an index directory in a plain text layout (a .ctl file naming a .cfg that lists two
 * fragments, each with a metadata file and a content file) and a home directory whose config/
 * comes from the project's config directory and whose bin/ holds the migrate_con and migrate_met
 * binaries from ChildJvm.NATIVE_DIR. The tests run Migrate, the LLIndexMigrationTool wizard and
 * LLIndexMigrationEstimate, mostly in child JVMs with scripted standard input, and check exit
 * codes, output text, the ini sections written, VerifyIndex reports and query results on the
 * migrated partitions. The partition step is also driven in process through ArgumentUtil, and
 * error cases check the messages for a bad part, an unreadable old index and an invalid home.
 */
package com.weldero.search.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldero.ChildJvm;
import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Index;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.index.SearchableIndexImpl;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.PropertyResourceBundle;
import com.weldero.util.usage.ArgumentUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A text of the bundle that was not found shows as [key]. */
  private static final Pattern MISSING_KEY = Pattern.compile("\\[[a-z]+_[a-zA-Z_]+\\]");

  /**
   * An old index in the stand-ins' plain layout: two fragments, F1 with two objects (7 metadata
   * tokens) and F2 with one (3 metadata tokens).
   */
  private File oldIndex() throws Exception {
    File old = tmp.newFolder("old");
    // The .ctl file holds only the name of the .cfg, and the .cfg has one line per fragment,
    // F1.IDX and F2.IDX.
    write(old, "livelink.ctl", "livelink.cfg");
    write(old, "livelink.cfg",
        "I F1.IDX 1 20000424T170041 0 0",
        "I F2.IDX 2 20000425T170041 0 0");
    // Each metadata line is one object, so F1 holds DataId=1 and DataId=2 and F2 holds DataId=3,
    // matched line by line with the content files.
    write(old, "F1.IDX.met",
        "<OTObject>DataId=1</OTObject><OTName>Quarterly report</OTName>",
        "<OTObject>DataId=2</OTObject><OTName>Sales</OTName>");
    write(old, "F1.IDX",
        "The quick brown fox jumps over the lazy dog",
        "sales rose in the third quarter");
    write(old, "F2.IDX.met", "<OTObject>DataId=3</OTObject><OTName>Minutes</OTName>");
    write(old, "F2.IDX", "minutes of the board meeting about the fox");
    return old;
  }

  /** A home directory: config/ from the project's config, bin/ with the built stand-ins. */
  private File home() throws Exception {
    File home = tmp.newFolder("home");
    File config = new File(home, "config");
    File bin = new File(home, "bin");
    config.mkdirs();
    bin.mkdirs();
    for (String name : new String[] {"indexmigration.ini", "LLFieldDefinitions.txt"}) {
      // The source path "config" is relative, so it resolves against the working directory the
      // tests run in.
      Files.copy(new File("config", name).toPath(), new File(config, name).toPath());
    }
    for (String name : new String[] {"migrate_con", "migrate_met"}) {
      // COPY_ATTRIBUTES carries the files' attributes over, such as the executable permission
      // where the platform copies it, so the tools can run the copied binaries.
      Files.copy(new File(ChildJvm.NATIVE_DIR, name).toPath(), new File(bin, name).toPath(),
          StandardCopyOption.COPY_ATTRIBUTES);
    }
    return home;
  }

  private static void write(File dir, String name, String... lines) throws Exception {
    Files.write(new File(dir, name).toPath(), List.of(lines));
  }

  private static void assertNoMissingTexts(String out) {
    Matcher m = MISSING_KEY.matcher(out);
    assertFalse(out, m.find());
  }

  /** The OTObject values of the hits of a query on the migrated index in dir. */
  private static List<String> query(File config, File dir, String select) {
    Ini ini = new Ini(new File(config, "indexmigration.ini").getPath());
    IniSection section = ini.getSection("Migrate");
    // The Migrate section is pointed at the migrated directory before the index is opened, so one
    // ini serves every partition.
    section.set("IndexDirectory", dir.getPath());
    Index index = new Index(ini, section, Index.CM_LoadCtlCfg, false);
    try {
      SearchableIndexImpl search = new SearchableIndexImpl(index);
      int n = search.executeQuery(new QueryDefn(select));
      List<String> ids = new ArrayList<>();
      if (n > 0) {
        // Results are fetched only when the query has hits, and row[0] is the first selected
        // column, OTObject.
        SearchResults r = search.getResults(0, n, n);
        for (String[] row : r.data) {
          ids.add(row[0]);
        }
      }
      return ids;
    } finally {
      // done runs in finally so the index is closed even when the query throws.
      index.done();
    }
  }

  @Test
  public void migrateBuildsVerifiedPartitionsThatAnswerQueries() throws Exception {
    File old = oldIndex();
    File home = home();
    File config = new File(home, "config");
    String newPrefix = new File(tmp.getRoot(), "new").getPath();
    // With -p 2 and the prefix "new", the partitions go to new0 and new1, as the ini sections
    // below name them.
    String out = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.migration.Migrate",
        "-i", old.getPath(), "-n", newPrefix, "-c", config.getPath(),
        "-b", new File(home, "bin").getPath(), "-p", "2", "-verifyContent", "true");
    assertEquals(out, 0, ChildJvm.lastExit);
    // Each partition must take one fragment, 0 to 0 and 1 to 1.
    assertTrue(out, out.contains("using -start 0 -end 0 ") && out.contains("using -start 1 -end 1 "));

    // VerifyIndex reads an IndexEngine section naming the index directory
    File verifyIni = new File(config, "indexmigration.ini");
    for (int p = 0; p < 2; p++) {
      // One IndexEngine section per partition, new0 and new1, is appended to the copied ini so
      // VerifyIndex can find each directory by engine name.
      Files.write(verifyIni.toPath(), List.of("[IndexEngine_new" + p + "]", "DataFlow=DFname0",
          "PartitionName=Migrate", "IndexDirectory=" + newPrefix + p),
          java.nio.file.StandardOpenOption.APPEND);
    }
    for (int p = 0; p < 2; p++) {
      File report = new File(tmp.getRoot(), "verify" + p + ".txt");
      String v = ChildJvm.run(tmp.getRoot(), null, "com.weldero.search.tools.index.VerifyIndex",
          "-level", "5", "-config", verifyIni.getPath(), "-indexengine", "new" + p,
          "-outfile", report.getPath());
      assertEquals(v, 0, ChildJvm.lastExit);
      assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8")
          .contains("Index is ok at verification level 5"));
    }

    TreeSet<String> fox = new TreeSet<>();
    for (int p = 0; p < 2; p++) {
      // The fox hits sit in different partitions, DataId=1 from F1 and DataId=3 from F2, so the
      // sets from both partitions are joined.
      fox.addAll(query(config, new File(newPrefix + p), "select \"OTObject\" where \"fox\""));
    }
    assertEquals("[DataId=1, DataId=3]", fox.toString());
    // "third quarter" is only in F1's second object, so partition 0 alone answers with DataId=2.
    assertEquals(List.of("DataId=2"),
        query(config, new File(newPrefix + 0), "select \"OTObject\" where \"third quarter\""));
    assertEquals(List.of("DataId=3"), query(config, new File(newPrefix + 1),
        "select \"OTObject\" where [region \"OTName\"] \"minutes\""));
  }

  @Test
  public void wizardMigratesVerifiesAndRecordsThePartitions() throws Exception {
    File old = oldIndex();
    File home = home();
    File root = new File(tmp.getRoot(), "migrated");
    // Each line answers one wizard prompt in order; the 2 is the partition count and the path is
    // where the partitions are written.
    String answers = "yes\n2\nyes\n" + root.getPath() + "\nyes\nyes\nyes\n";
    String out = ChildJvm.run(tmp.getRoot(), answers,
        "com.weldero.search.migration.LLIndexMigrationTool",
        "-i", old.getPath(), "-h", home.getPath());
    assertEquals(out, 0, ChildJvm.lastExit);
    assertNoMissingTexts(out);
    assertTrue(out, out.contains("Step 6 of 6"));
    // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the number of
    // times the text appears: one per partition.
    assertEquals(out, 2, out.split("The partition is correct", -1).length - 1);

    Ini ini = new Ini(new File(home, "config/indexmigration.ini").getPath());
    // The wizard records the migration in the ini: a count of migrated indexes, a MigratedIndex_1
    // section with the partition count and old directory, an IndexEngine section per partition and
    // a Partition section.
    assertEquals("1", ini.getSection("Migrate").getStringOrNull("NumberOfMigratedIndicies"));
    IniSection migrated = ini.getSection("MigratedIndex_1");
    assertEquals("2", migrated.getStringOrNull("NumberOfPartitions"));
    assertEquals(old.getAbsolutePath(), migrated.getStringOrNull("OldIndexDir"));
    assertEquals(new File(root, "index1").getAbsolutePath(),
        ini.getSection("IndexEngine_MigratedIndex_1_1").getStringOrNull("IndexDirectory"));
    assertEquals("1000",
        ini.getSection("Partition_MigratedIndex_1").getStringOrNull("MaxContentSizeInMBytes"));
  }

  @Test
  public void estimateShowsTheSizesAndTheRealPartitionCount() throws Exception {
    File old = oldIndex();
    File home = home();
    // The "3" asks the estimate for three partitions, which two fragments cannot give.
    String out = ChildJvm.run(tmp.getRoot(), "3\n",
        "com.weldero.search.migration.LLIndexMigrationEstimate",
        "-i", old.getPath(), "-h", home.getPath());
    assertEquals(out, 0, ChildJvm.lastExit);
    assertNoMissingTexts(out);
    assertTrue(out, out.contains("Number of fragments: 2"));
    // 10 is the sum of the two fragments' metadata tokens, 7 in F1 and 3 in F2.
    assertTrue(out, out.contains("Active metadata tokens: 10"));
    assertTrue(out, out.contains("1 partition: 67 MB per process, 134 MB in all"));
    // two fragments cannot make three partitions
    assertTrue(out, out.contains("cannot be split into 3 partitions of similar size; 2 partitions"));
  }

  /** -maxmem below every per-process size, and -mincon in megabytes. */
  @Test(timeout = 30000)
  public void partitionStepHonoursMaxmemAndMincon() throws Exception {
    File old = oldIndex();
    File home = home();
    PropertyResourceBundle rb =
        new PropertyResourceBundle("com.weldero.search.migration.LLIndexMigrationTool");

    // The parser takes both the public and the hidden argument specs, the same way in each of the
    // three runs below.
    ArgumentUtil au = new ArgumentUtil(LLIndexMigrationTool.sArgspec + LLIndexMigrationTool.sHiddenArgs);
    au.storeArgs(new String[] {"-i", old.getPath(), "-h", home.getPath(), "-maxmem", "10"});
    LLIndexMigrationTool tool =
        new LLIndexMigrationTool(au, rb, new BufferedReader(new StringReader("1\n")));
    tool.runPartitions(1, 1);
    assertEquals(1, tool.fSelectedNumPartitions);
    // the default minimum is 1000 MB
    assertEquals(1000L << 20, tool.fPredictedMaxContentSettingBytes);

    au = new ArgumentUtil(LLIndexMigrationTool.sArgspec + LLIndexMigrationTool.sHiddenArgs);
    au.storeArgs(new String[] {"-i", old.getPath(), "-h", home.getPath(), "-mincon", "2"});
    tool = new LLIndexMigrationTool(au, rb, new BufferedReader(new StringReader("1\n")));
    // With no content the floor from -mincon applies, 2 MB being 2 << 20 bytes, while 2,000,000
    // bytes of content gives the larger value shown.
    assertEquals(2L << 20, tool.diskBytesContentPerPartition(0, 0, 1));
    assertEquals(11_000_000L, tool.diskBytesContentPerPartition(2_000_000, 0, 1));

    // more partitions than metadata tokens (10): the one range over all fragments is used
    au = new ArgumentUtil(LLIndexMigrationTool.sArgspec + LLIndexMigrationTool.sHiddenArgs);
    au.storeArgs(new String[] {"-i", old.getPath(), "-h", home.getPath()});
    tool = new LLIndexMigrationTool(au, rb, new BufferedReader(new StringReader("20\n")));
    tool.runPartitions(1, 1);
    assertEquals(1, tool.fRealNumPartitions);
  }

  @Test
  public void migrateRejectsABadPartAndAnUnreadableOldIndex() throws Exception {
    File old = oldIndex();
    File home = home();
    String config = new File(home, "config").getPath();
    String bin = new File(home, "bin").getPath();
    String newPrefix = new File(tmp.getRoot(), "new").getPath();
    try {
      // The lowercase part "c" is rejected with the message that the part must be C or M.
      Migrate.doMigrate(old.getPath(), newPrefix, config, bin, 1, "c", true, true, false);
      fail();
    } catch (SearchRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("part must be C or M"));
    }
    // Without the .ctl file the old index cannot be read, and the failure comes from the partition
    // lookup.
    new File(old, "livelink.ctl").delete();
    try {
      Migrate.doMigrate(new String[] {"-i", old.getPath(), "-n", newPrefix, "-c", config});
      fail();
    } catch (SearchRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("getPartitions returned 1"));
    }

    // Deleting indexmigration.ini makes the home directory invalid, and the wizard exits with 128
    // after saying so.
    new File(home, "config/indexmigration.ini").delete();
    String out = ChildJvm.run(tmp.getRoot(), null,
        "com.weldero.search.migration.LLIndexMigrationTool", "-i", old.getPath(), "-h",
        home.getPath());
    assertEquals(out, 128, ChildJvm.lastExit);
    assertTrue(out, out.contains("The home directory is not valid"));
  }
}
