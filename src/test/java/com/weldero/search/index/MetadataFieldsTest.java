/*
 * Builds small indexes through TestIndex and checks what where clauses and reads of stored values
 * give back for each field type. The main test adds three objects and runs every clause in QUERIES
 * against them, once live and once after a checkpoint, close and reopen. Other tests cover user
 * fields copied from global metadata, parsing and updating of text values, and relevancy order set
 * by one ranker at a time. Only one TransactionManager may exist per JVM, so each TestIndex is
 * closed before the next is made or opened.
 */
package com.weldero.search.index;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every field type of config/LLFieldDefinitions.txt, searched the way a query reaches it.
 */
public class MetadataFieldsTest {

  /**
   * Gives each test an empty folder of its own; ranked takes subfolders of it so that its three
   * indexes never share a directory.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Query (the where clause) and the objects it must find, sorted. */
  private static final String[][] QUERIES = {
    // key
    {"[region \"OTObject\"] \"d2\"", "d2"},
    {"[region \"OTObject\"] != \"d2\"", "d1 d3"},
    {"[region \"OTObject\"] < \"d2\"", "d1"},
    {"[region \"OTObject\"] >= \"d2\"", "d2 d3"},
    // text
    {"[region \"OTName\"] = \"beta\"", "d2"},
    {"[region \"OTName\"] != \"beta\"", "d1 d3"},
    {"[region \"OTName\"] < \"beta\"", "d1"},
    {"[region \"OTName\"] <= \"beta\"", "d1 d2"},
    {"[region \"OTName\"] > \"beta\"", "d3"},
    {"[region \"OTName\"] >= \"beta\"", "d2 d3"},
    {"[region \"OTName\"] range \"alpha~beta\"", "d1 d2"},
    {"[region \"OTName\"] \"\"", "d1 d2 d3"},
    // integer
    {"[region \"OTDataSize\"] \"20\"", "d2"},
    {"[region \"OTDataSize\"] = \" 20 \"", "d2"},
    {"[region \"OTDataSize\"] != \"20\"", "d1 d3"},
    {"[region \"OTDataSize\"] < \"20\"", "d1"},
    {"[region \"OTDataSize\"] <= \"20\"", "d1 d2"},
    {"[region \"OTDataSize\"] > \"10\"", "d2"},
    {"[region \"OTDataSize\"] >= \"10\"", "d1 d2"},
    {"[region \"OTDataSize\"] range \"5~15\"", "d1"},
    {"[region \"OTDataSize\"] range \"10~20$\"", "d1 d2"},
    {"[region \"OTDataSize\"] != range \"5~15\"", "d2 d3"},
    {"[region \"OTDataSize\"] range \"15~5\"", ""},
    {"[region \"OTDataSize\"] \"\"", "d1 d2"},
    {"[region \"OTDataSize\"] \" \"", "d1 d2"},
    {"[region \"OTDataSize\"] != \"\"", "d3"},
    {"[region \"OTDataSize\"] \"ten\"", ""},
    {"[region \"OTDataSize\"] != \"ten\"", "d1 d2 d3"},
    {"[region \"OTDataSize\"] \"10\" \"20\"", ""},
    {"[region \"OTDataSize\"] right-truncation \"1\"", ""},
    // datetime
    {"[region \"OTModifyDate\"] \"20240220\"", "d2"},
    {"[region \"OTModifyDate\"] != \"20240220\"", "d1 d3"},
    {"[region \"OTModifyDate\"] < \"20240220\"", "d1"},
    {"[region \"OTModifyDate\"] <= \"20240220\"", "d1 d2"},
    {"[region \"OTModifyDate\"] > \"20240110\"", "d2"},
    {"[region \"OTModifyDate\"] >= \"20240110\"", "d1 d2"},
    {"[region \"OTModifyDate\"] range \"20240101~20240131\"", "d1"},
    {"[region \"OTModifyDate\"] != range \"20240101~20240131\"", "d2 d3"},
    {"[region \"OTModifyDate\"] \"\"", "d1 d2"},
    {"[region \"OTModifyDate\"] != \"\"", "d3"},
    {"[region \"OTModifyTime\"] \"090000\"", "d2"},
    {"[region \"OTModifyTime\"] < \"100000\"", "d2"},
    {"[region \"OTModifyTime\"] >= \"090000\"", "d1 d2"},
    {"[region \"OTModifyTime\"] range \"080000~093000\"", "d2"},
    // user
    {"[region \"OTOwnerID\"] \"1001\"", "d2"},
    {"[region \"OTOwnerID\"] != \"1001\"", "d1 d3"},
    {"[region \"OTOwnerID\"] < \"1001\"", "d1"},
    {"[region \"OTOwnerID\"] <= \"1001\"", "d1 d2"},
    {"[region \"OTOwnerID\"] > \"1000\"", "d2"},
    {"[region \"OTOwnerID\"] >= \"1000\"", "d1 d2"},
    {"[region \"OTOwnerID\"] \"\"", "d1 d2"},
    {"[region \"OTOwnerID\"] != \"\"", "d3"},
    {"[region \"OTOwnerID\"] != \"9999\"", "d1 d2 d3"},
    {"[region \"OTOwnerID\"] > \"ten\"", ""},
    {"[region \"OTOwnerName\"] \"ann lee\"", "d2"},
    {"[region \"OTOwnerName\"] != \"ann lee\"", "d1 d3"},
    {"[region \"OTOwnerLogin\"] \"bsmith\"", "d1"},
    // enum (values compare word by word, as text does)
    {"[region \"OTFilterMIMEType\"] \"application/pdf\"", "d2"},
    {"[region \"OTFilterMIMEType\"] != \"application/pdf\"", "d1 d3"},
    {"[region \"OTFilterMIMEType\"] < \"b\"", "d2"},
    {"[region \"OTFilterMIMEType\"] > \"q\"", "d1"},
    {"[region \"OTFilterMIMEType\"] range \"a~m\"", "d2"},
    {"[region \"OTFilterMIMEType\"] \"\"", "d1 d2"},
    {"[region \"OTFilterMIMEType\"] != \"\"", "d3"},
    // boolean
    {"[region \"OTCurrentVersion\"] \"true\"", "d1"},
    {"[region \"OTCurrentVersion\"] = \"FALSE\"", "d2"},
    {"[region \"OTCurrentVersion\"] != \"true\"", "d2 d3"},
    {"[region \"OTCurrentVersion\"] < \"true\"", ""},
    {"[region \"OTCurrentVersion\"] \"\"", "d1 d2"},
    {"[region \"OTCurrentVersion\"] != \"\"", "d3"},
    // rank
    {"[region \"OTObjectRank\"] \"80\"", "d2"},
    {"[region \"OTObjectRank\"] != \"80\"", "d1 d3"},
    {"[region \"OTObjectRank\"] < \"80\"", "d1"},
    {"[region \"OTObjectRank\"] <= \"80\"", "d1 d2"},
    {"[region \"OTObjectRank\"] > \"20\"", "d2"},
    {"[region \"OTObjectRank\"] >= \"20\"", "d1 d2"},
    {"[region \"OTObjectRank\"] range \"10~50\"", "d1"},
    {"[region \"OTObjectRank\"] range \"0~100$\"", "d1 d2"},
    {"[region \"OTObjectRank\"] != range \"10~50\"", "d2 d3"},
    {"[region \"OTObjectRank\"] != \"abc\"", "d1 d2 d3"},
    // long (internal: kept, not searchable)
    {"[region \"OTObjectSize\"] \"5000000000\"", ""},
  };

  /**
   * Runs every query before failing, so one run reports all wrong answers. The expected strings
   * are ids joined by single spaces, and an empty string means no hits.
   */
  private static void assertQueries(TestIndex ix) {
    List<String> wrong = new ArrayList<>();
    for (String[] q : QUERIES) {
      // searchSorted sorts the ids as strings, which is enough to order d1, d2 and d3.
      String got = String.join(" ", ix.searchSorted(q[0]));
      if (!got.equals(q[1])) {
        wrong.add(q[0] + " gave [" + got + "], not [" + q[1] + "]");
      }
    }
    // The failure message lists one wrong query per line and passes only when none differ.
    assertEquals(String.join("\n", wrong), 0, wrong.size());
    // OTObjectSize matches no query in QUERIES, yet its value is still stored and read back whole.
    assertEquals("5000000000", ix.value("d1", "OTObjectSize"));
    assertEquals("20240110", ix.value("d1", "OTModifyDate"));
    // d1 was given "10:30:00", which reads back as "103000"; this is why the time queries use six
    // digits.
    assertEquals("103000", ix.value("d1", "OTModifyTime"));
    assertEquals("1000", ix.value("d1", "OTOwnerID"));
    assertEquals("Bob Smith", ix.value("d1", "OTOwnerName"));
    // d1 was given "TRUE", which reads back in lower case.
    assertEquals("true", ix.value("d1", "OTCurrentVersion"));
    assertEquals("80", ix.value("d2", "OTObjectRank"));
    assertEquals("application/pdf", ix.value("d2", "OTFilterMIMEType"));
  }

  @Test
  public void everyFieldTypeIsSearchedAndHydratedBackFromItsCheckpoint() throws Exception {
    // create writes the settings and keeps a writer open; try-with-resources closes it so that the
    // open call below can make a new TransactionManager.
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      // d1 and d2 fill every field, while d3 has only a name. This is why "" finds d1 d2 on most
      // fields and != "" finds only d3, but "" on OTName finds all three.
      ix.add("d1", "<OTName>alpha</OTName><OTDataSize>10</OTDataSize>"
          + "<OTFilterMIMEType>text/plain</OTFilterMIMEType><OTCurrentVersion>TRUE</OTCurrentVersion>"
          + "<OTModifyDate>20240110</OTModifyDate><OTModifyTime>10:30:00</OTModifyTime>"
          + "<OTOwnerID>1000</OTOwnerID><OTOwnerName>Bob Smith</OTOwnerName><OTOwnerLogin>bsmith</OTOwnerLogin>"
          + "<OTObjectRank>20</OTObjectRank><OTObjectSize>5000000000</OTObjectSize>", "fox one");
      ix.add("d2", "<OTName>beta</OTName><OTDataSize>20</OTDataSize>"
          + "<OTFilterMIMEType>application/pdf</OTFilterMIMEType><OTCurrentVersion>false</OTCurrentVersion>"
          + "<OTModifyDate>20240220</OTModifyDate><OTModifyTime>09:00:00</OTModifyTime>"
          + "<OTOwnerID>1001</OTOwnerID><OTOwnerName>Ann Lee</OTOwnerName><OTOwnerLogin>alee</OTOwnerLogin>"
          + "<OTObjectRank>80</OTObjectRank>", "fox two");
      ix.add("d3", "<OTName>gamma</OTName>", "fox three");
      assertQueries(ix);
      // The checkpoint comes after the live checks, so the reopened index must rebuild the same
      // answers from what was checkpointed.
      ix.checkpoint();
    }
    // Opens with createMode 1 as a writer, as IndexEngine does in read mode, and repeats the same
    // checks.
    try (TestIndex ix = TestIndex.open(tmp.getRoot(), TransactionManagerImpl.TM_Writer)) {
      assertQueries(ix);
    }
  }

  @Test
  public void globalUserMetadataNamesTheUserOfLaterDocuments() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      // The update distributor sends the user fields of an object of another partition.
      ix.addGlobal("elsewhere", "<OTOwnerID>2000</OTOwnerID><OTOwnerName>Carol King</OTOwnerName>"
          + "<OTOwnerLogin>carol</OTOwnerLogin>");
      // d5 carries only the owner id; its name and login must come from the global entry for id
      // 2000.
      ix.add("d5", "<OTOwnerID>2000</OTOwnerID>", "fox");
      assertEquals("Carol King", ix.value("d5", "OTOwnerName"));
      assertEquals(Arrays.asList("d5"), ix.searchSorted("[region \"OTOwnerLogin\"] \"carol\""));
      // The object sent with addGlobal lends its user fields but is not itself an object that a
      // search can find.
      assertEquals(Arrays.asList(), ix.searchSorted("[region \"OTObject\"] \"elsewhere\""));
      ix.checkpoint();
    }
    try (TestIndex ix = TestIndex.open(tmp.getRoot(), TransactionManagerImpl.TM_Writer)) {
      // After the checkpoint and reopen, the login is still attached to d5.
      assertEquals("carol", ix.value("d5", "OTOwnerLogin"));
    }
  }

  @Test
  public void textValuesAfterContentTagsRightAnchorsAndOutOfOrderInserts() throws Exception {
    try (TestIndex ix = TestIndex.create(tmp.getRoot())) {
      // A Content section, then an open Content tag that is never closed.
      ix.add("c1", "<Content>a</Content><OTName>delta</OTName><Content>", null);
      // The name is read even though it follows a closed Content section and comes before a
      // Content tag that is never closed.
      assertEquals("delta", ix.value("c1", "OTName"));
      // A right-anchored phrase that also occurs before the end of the value.
      ix.add("c2", "<OTName>gamma beta gamma</OTName>", null);
      // The closing tag anchors the phrase to the end of the value; the first "gamma" is not at
      // the end, so only the last one can match.
      assertEquals(Arrays.asList("c2"), ix.search("[region \"OTName\"] \"gamma</OTName>\""));
      // 160 objects in one transaction: even numbers get alpha and odd numbers get beta, 80 of
      // each.
      ix.update(ui -> {
        for (int i = 0; i < 160; i++) {
          ui.addOrReplace("o" + i, TestIndex.metadata("<OTName>" + (i % 2 == 0 ? "alpha" : "beta") + "</OTName>"), null);
        }
      });
      // o131 and o1 go into long runs of equal gaps in alpha's id list; o130 and o132 then leave it.
      for (String id : new String[] {"o131", "o1"}) {
        // o131 and o1 are odd, so they move from beta to alpha, which makes 82 alphas.
        ix.add(id, "<OTName>alpha</OTName>", null);
      }
      for (String id : new String[] {"o130", "o132"}) {
        // o130 and o132 are even, so they move from alpha to beta, which brings alpha back to 80.
        ix.add(id, "<OTName>beta</OTName>", null);
      }
      List<String> alpha = ix.search("[region \"OTName\"] \"alpha\"");
      assertEquals(80, alpha.size());
      // Only the two moved in may be found, and neither of the two moved out.
      assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(alpha.contains("o131"),
          alpha.contains("o1"), alpha.contains("o130"), alpha.contains("o132")));
    }
  }

  /** Ranks three equally relevant documents with one ranker of the data flow set. */
  private List<String> ranked(String ranker, String m1, String m2, String m3) throws Exception {
    // Blanks every ranker key except the one the ranker string starts with. For
    // "ObjectRankRanker=..." this writes empty DateFieldRankers and TypeFieldRankers, then the
    // ranker itself, so only that ranker orders the three equal "fox" hits.
    String[] off = {"ObjectRankRanker", "DateFieldRankers", "TypeFieldRankers"};
    List<String> settings = new ArrayList<>();
    for (String key : off) {
      if (!ranker.startsWith(key + "=")) {
        settings.add("DataFlow_DF1." + key + "=");
      }
    }
    settings.add("DataFlow_DF1." + ranker);
    // A new folder for each call, because each call makes and closes a whole index.
    try (TestIndex ix = TestIndex.create(tmp.newFolder(), settings.toArray(new String[0]))) {
      ix.add("r1", m1, "fox");
      ix.add("r2", m2, "fox");
      ix.add("r3", m3, "fox");
      return ix.search("\"fox\" orderedby relevancy");
    }
  }

  @Test
  public void rankingByRankEnumAndDateFields() throws Exception {
    // Ranks 10, 90 and 50 come out highest first: r2, r3, r1.
    assertEquals(Arrays.asList("r2", "r3", "r1"), ranked("ObjectRankRanker=\"OTObjectRank\",1;",
        "<OTObjectRank>10</OTObjectRank>", "<OTObjectRank>90</OTObjectRank>", "<OTObjectRank>50</OTObjectRank>"));
    // pdf is weighted 100 and text/plain 50, while image/png is not listed, so the order is r3,
    // r1, r2.
    assertEquals(Arrays.asList("r3", "r1", "r2"),
        ranked("TypeFieldRankers=\"OTFilterMIMEType\",1:\"application/pdf\",100:\"text/plain\",50;",
        "<OTFilterMIMEType>text/plain</OTFilterMIMEType>", "<OTFilterMIMEType>image/png</OTFilterMIMEType>",
        "<OTFilterMIMEType>application/pdf</OTFilterMIMEType>"));
    // BASIC_ISO_DATE writes yyyyMMdd, the form the date fields use elsewhere in this test.
    DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
    // Dates are built from today, so the expected order (today, then 60 days ago, then 2000) does
    // not change as time passes.
    assertEquals(Arrays.asList("r2", "r3", "r1"), ranked("DateFieldRankers=\"OTModifyDate\",45,1;",
        "<OTModifyDate>20000101</OTModifyDate>",
        "<OTModifyDate>" + LocalDate.now().format(f) + "</OTModifyDate>",
        "<OTModifyDate>" + LocalDate.now().minusDays(60).format(f) + "</OTModifyDate>"));
  }
}
