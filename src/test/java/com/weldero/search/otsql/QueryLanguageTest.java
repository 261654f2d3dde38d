/*
 * Builds one shared static index of five documents for the whole class and runs where clauses
 * against it. The results are compared as sorted, comma-joined ids, so an empty string means no
 * hits. Tests that reload data flow settings, or switch the static phonetic mode, put the defaults
 * back in finally so the tests after them see SETTINGS again.
 */
package com.weldero.search.otsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.index.SearchableIndex;
import com.weldero.search.index.TestIndex;
import com.weldero.search.modifiers.XMLToThesaurus;
import com.weldero.util.Ini;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query language over a small index made through TransactionManagerImpl (TestIndex), as the
 * index engine makes it, and searched as the search engine does (startSearch, executeQuery,
 * getResults).
 */
public class QueryLanguageTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static TestIndex index;

  /**
   * Fixed when the class loads, so d3 always carries the current date and is the newest document
   * for the date ranker.
   */
  private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

  /**
   * The settings of the index: no rankers of the data flow unless a test reloads some, and
   * did-you-mean on OTName.
   */
  private static final String[] SETTINGS = {
      "DataFlow_DF1.ObjectRankRanker=",
      "DataFlow_DF1.DateFieldRankers=",
      "DataFlow_DF1.TypeFieldRankers=",
      "DataFlow_DF1.DefaultMetadataFieldNamesCSL=OTName",
      "DataFlow_DF1.DidYouMeanField=OTName",
      "DataFlow_DF1.DidYouMeanWordCutoff=1",
  };

  /** id, metadata, content */
  private static final String[][] DOCS = {
      {"d1", "<OTName>Running horses</OTName><OTFilterMIMEType>text/plain</OTFilterMIMEType>"
          + "<OTDataSize>10</OTDataSize><OTModifyDate>20200105</OTModifyDate><OTObjectRank>20</OTObjectRank>",
          "the quick brown fox jumps over the lazy dog"},
      {"d2", "<OTName>Blue car</OTName><OTFilterMIMEType>application/pdf</OTFilterMIMEType>"
          + "<OTDataSize>200</OTDataSize><OTModifyDate>20210105</OTModifyDate><OTObjectRank>80</OTObjectRank>",
          "the automobile is a big vehicle of $50"},
      {"d3", "<OTName>Smith report</OTName><OTFilterMIMEType>text/html</OTFilterMIMEType>"
          + "<OTDataSize>50</OTDataSize><OTModifyDate>" + TODAY + "</OTModifyDate><OTObjectRank>50</OTObjectRank>",
          "the report of robert smith on the cheval and its chevaux"},
      {"d4", "<OTName>Colour photograph</OTName><OTDataSize>5</OTDataSize>",
          "the color photography of the ocean"},
      {"d5", "<OTName>Database notes</OTName><OTDataSize>1000</OTDataSize>",
          "the data base design notes"},
  };

  @BeforeClass
  public static void makeIndex() throws Exception {
    File dir = tmp.getRoot();
    // the engines load thesaurus.eng from beside their ini file
    XMLToThesaurus.loadAndSave(new File("config/thesaurus-eng.xml").getAbsolutePath(),
        new File(dir, "thesaurus.eng").getPath());
    // The index and its settings are created before any document is added. All five documents go
    // in through one update.
    index = TestIndex.create(dir, SETTINGS);
    index.update(ui -> {
      for (String[] d : DOCS) {
        ui.addOrReplace(d[0], TestIndex.metadata(d[1]), d[2].getBytes(StandardCharsets.UTF_8));
      }
    });
  }

  @AfterClass
  public static void release() throws Exception {
    // JUnit runs AfterClass even when makeIndex fails, and in that case index may still be null.
    if (index != null) {
      index.close();
    }
  }

  /** Runs a statement as a search engine session does, and gets every hit. */
  private static SearchResults select(QueryDefn qd) {
    // The session from startSearch is handed back in finally, so a failed query does not leave it
    // open.
    SearchableIndex si = index.tm.startSearch();
    try {
      int n = si.executeQuery(qd);
      // n is the hit count from executeQuery, and it is used to fetch every hit.
      return si.getResults(0, n, n);
    } finally {
      index.tm.endSearch(si);
    }
  }

  /** The ids of the hits, in result order. */
  private static List<String> search(QueryDefn qd) {
    List<String> ids = new ArrayList<>();
    // Column 0 is the first selected column, OTObject, which holds the id.
    for (String[] row : select(qd).data) {
      ids.add(row[0]);
    }
    return ids;
  }

  private static List<String> search(String where) {
    return search(new QueryDefn("select \"OTObject\" where " + where));
  }

  private static String sorted(List<String> ids) {
    // The TreeSet sorts the ids and drops duplicates. No hits gives "".
    return String.join(",", new TreeSet<>(ids));
  }

  /** Each case is {where clause, the ids it finds, sorted and comma-separated}. */
  private static void check(String[][] cases) {
    for (String[] c : cases) {
      // The where clause is the failure message, so a failing case names itself.
      assertEquals(c[0], c[1], sorted(search(c[0])));
    }
  }

  @Test
  public void wordsPhrasesRegionsAndComparators() {
    // "car" is found only in d2's OTName, while "automobile" is only in d2's content, so limiting
    // the search to OTName misses it. With the sizes 10, 200, 50, 5 and 1000, "< 50" finds d1 and
    // d4 but not d2 or d5, so sizes are compared as numbers. As strings, "200" and "1000" would
    // sort before "50".
    check(new String[][] {
        {"\"fox\"", "d1"},
        {"\"FOX\"", "d1"},
        {"\"quick brown fox\"", "d1"},
        {"\"brown quick fox\"", ""},
        {"\"car\"", "d2"},                                   // a default metadata field
        {"[region \"OTMeta\":\"OTName\"] \"car\"", "d2"},
        {"[region \"OTMeta\":\"OTName\"] \"automobile\"", ""},
        {"[region \"OTName\"] \"car\"", "d2"},
        {"\"<OTName>\" = \"blue car\"", "d2"},
        {"\"<OTName>\" = \"car\"", ""},                      // = matches the whole value
        {"\"<OTName>blue car</OTName>\"", "d2"},        // tags anchor the whole value
        {"\"<OTName>car</OTName>\"", ""},
        {"\"<OTName>Blue car\"", "d2"},
        {"\"<OTDataSize>\" = \"50\"", "d3"},
        {"\"<OTDataSize>\" != \"50\"", "d1,d2,d4,d5"},
        {"\"<OTDataSize>\" < \"50\"", "d1,d4"},
        {"\"<OTDataSize>\" <\"50\"", "d1,d4"},                 // no space after the comparator
        {"\"<OTDataSize>\" <= \"50\"", "d1,d3,d4"},
        {"\"<OTDataSize>\" > \"50\"", "d2,d5"},
        {"\"<OTDataSize>\" >= \"200\"", "d2,d5"},
        {"\"<OTFilterMIMEType>\" = \"application/pdf\"", "d2"},
    });
  }

  @Test
  public void modifiers() {
    // stem "run" reaches d1 only through "Running" in its name. The ranges are inclusive on sizes:
    // 40~250 takes d3 (50) and d2 (200), 1~9|900~2000 takes d4 (5) and d5 (1000), and != range
    // takes the rest.
    check(new String[][] {
        {"stem \"run\"", "d1"},
        {"stem \"horse\"", "d1"},
        {"phonetic \"smyth\"", "d3"},                         // soundex
        {"phonetic \"xmith\"", ""},
        {"fuzzy \"smyth\"", "d3"},                          // one edit at most
        {"fuzzy \"smiht\"", ""},
        {"thesaurus \"large\"", "d2"},                     // big, in config/thesaurus-eng.xml
        {"\"large\"", ""},
        {"right-truncation \"photo\"", "d4"},
        {"left-truncation \"base\"", "d5"},
        {"right-truncation \"$5\"", "d2"},                 // the '$' of the word is no anchor
        {"left-truncation \"$50\"", "d2"},
        {"regex \"^colou?r$\"", "d4"},
        {"\"<OTDataSize>\" range \"40~250\"", "d2,d3"},
        {"\"<OTDataSize>\" range \"1~9|900~2000\"", "d4,d5"},
        {"[region \"OTDataSize\"] != range \"1~9|900~2000\"", "d1,d2,d3"},
    });
    // With the French lexicon, "chevaux" matches d3, whose content holds both cheval and chevaux.
    QueryDefn french = new QueryDefn("select \"OTObject\" where stem \"chevaux\"");
    french.fLexicon = "french";
    assertEquals("d3", sorted(search(french)));
    french = new QueryDefn("select \"OTObject\" where stem \"y\"");
    french.fLexicon = "french";
    assertEquals("", sorted(search(french)));
    QueryDefn dutch = new QueryDefn("select \"OTObject\" where stem \"fox\"");
    dutch.fLexicon = "dutch";                                 // no stemmer: the word itself
    assertEquals("d1", sorted(search(dutch)));
    // [General] Phonetic=fuzzy makes the search engine call setPhoneticToFuzzy
    Modifiers.setPhoneticToFuzzy();
    try {
      check(new String[][] {{"phonetic \"xmith\"", "d3"}, {"phonetic \"smyth\"", "d3"}});
    } finally {
      Modifiers.setPhoneticToSoundex();
    }
  }

  @Test
  public void regexPrefixEndsBeforeAQuantifiedCharacter() {
    // d4's content has "color". OTData limits the search to content, so "Colour" in its name
    // cannot match "^colour$". "^colo$" finds nothing because the pattern must match the whole
    // word.
    check(new String[][] {
        {"[region \"OTData\"] regex \"^colou?r$\"", "d4"},        // color
        {"[region \"OTData\"] regex \"^colou{0,1}r$\"", "d4"},
        {"[region \"OTData\"] regex \"^colour$\"", ""},
        {"[region \"OTData\"] regex \"^fox|^ocean\"", "d1,d4"},
        {"[region \"OTData\"] regex \"^colo$\"", ""},
    });
  }

  @Test
  public void operatorsAndParentheses() {
    // "the" occurs in every document, so and-not "fox" leaves every document but d1. In d1, quick
    // and fox have one word between them.
    check(new String[][] {
        {"\"fox\" and \"dog\"", "d1"},
        {"\"fox\" and \"car\"", ""},
        {"\"fox\" or \"car\"", "d1,d2"},
        {"\"fox\" sor \"car\"", "d1,d2"},
        {"\"fox\" xor \"dog\"", ""},
        {"\"fox\" xor \"car\"", "d1,d2"},
        {"\"the\" and-not \"fox\"", "d2,d3,d4,d5"},
        {"\"quick\" prox[0] \"brown\"", "d1"},            // n words between at most
        {"\"quick\" prox[0] \"fox\"", ""},
        {"\"quick\" prox[1] \"fox\"", "d1"},
        {"\"fox\" prox[1] \"quick\"", "d1"},
        {"\"quick\" prox[1,t] \"fox\"", "d1"},            // t: in this order
        {"\"fox\" prox[1,t] \"quick\"", ""},
        {"\"fox\" prox[1,f] \"quick\"", "d1"},
        {"(\"fox\" or \"car\") and \"big\"", "d2"},
        {"\"fox\" or (\"car\" and \"big\")", "d1,d2"},
        {"\"fox\" or \"car\" and \"big\"", "d2"},             // one precedence, left to right
    });
  }

  @Test
  public void orderedBy() {
    // "the" matches all five documents. Ascending by size gives d4 (5), d1 (10), d3 (50), d2
    // (200), d5 (1000). With no direction given, the order is descending.
    String all = "\"the\" ";
    assertEquals(Arrays.asList("d4", "d1", "d3", "d2", "d5"),
        search(all + "orderedby region \"OTDataSize\" ascending"));
    assertEquals(Arrays.asList("d5", "d2", "d3", "d1", "d4"),
        search(all + "orderedby region \"OTDataSize\""));
    assertEquals(Arrays.asList("d5", "d2", "d3", "d1", "d4"),
        search(all + "orderedby region \"OTDataSize\" descending"));
    assertEquals("d2", search(all + "orderedby rankingexpression \"car\"").get(0));
    // d1 matches both fox and dog, while d2 matches only car, so d1 ranks first.
    assertEquals("d1", search("\"fox\" or \"dog\" or \"car\" orderedby relevancy").get(0));
    assertEquals(5, search(all + "orderedby default").size());
  }

  /** Rewrites search.ini with the data flow settings given and reloads it, as the engines do. */
  private static void reload(String... settings) throws Exception {
    // The given settings are added after the defaults, and the whole list is written to the ini
    // and loaded again.
    List<String> all = new ArrayList<>(Arrays.asList(SETTINGS));
    all.addAll(Arrays.asList(settings));
    TestIndex.writeIni(index.dir, all.toArray(new String[0]));
    Ini ini = new Ini(index.iniFile.getPath(), TestIndex.SECTION);
    index.impl().reloadSettings(ini, ini.def);
  }

  /** The hits in relevancy order with the data flow settings given. */
  private static List<String> rankWith(String where, String... settings) throws Exception {
    // finally reloads SETTINGS alone, so these rankers never reach other tests, even when the
    // search fails.
    reload(settings);
    try {
      return search(where + " orderedby relevancy");
    } finally {
      reload();
    }
  }

  @Test
  public void advancedRankingKeysOfTheDataFlow() throws Exception {
    String all = "\"the\"";
    // The rank values are 80 for d2, 50 for d3 and 20 for d1. d4 and d5 have no OTObjectRank, so
    // only the first three places are checked.
    assertEquals(Arrays.asList("d2", "d3", "d1"),
        rankWith(all, "DataFlow_DF1.ObjectRankRanker=\"OTObjectRank\",100;").subList(0, 3));
    // d2 (pdf) must come before d1 (text/plain), the two types given weights. Only these two
    // places are checked.
    assertEquals(Arrays.asList("d2", "d1"), rankWith(all,
        "DataFlow_DF1.TypeFieldRankers=\"OTFilterMIMEType\",100:\"application/pdf\",100:\"text/plain\",50;")
        .subList(0, 2));
    assertEquals("d3", rankWith(all, "DataFlow_DF1.DateFieldRankers=\"OTModifyDate\",45,100;").get(0));
    // d4 is the only document whose OTName holds "photograph".
    assertEquals("d4", rankWith(all + " or \"photograph\"",
        "DataFlow_DF1.ExtraWeightFieldRankers=\"OTName\",100;").get(0));
    // ExpressionWeight=0 leaves only the rank field
    assertEquals(Arrays.asList("d2", "d3", "d1"), rankWith("\"fox\" or \"car\" or \"smith\"",
        "DataFlow_DF1.ExpressionWeight=0", "DataFlow_DF1.ObjectRankRanker=\"OTObjectRank\",1;"));
  }

  @Test
  public void extraWeightFieldRankerLeavesOutTermsThatMatchEveryValue() throws Exception {
    // "-" holds no word, so in OTName it matches every object with a name; that must not count
    // as a match of the field
    reload("DataFlow_DF1.ExtraWeightFieldRankers=\"OTName\",100;");
    try {
      // OTScore is selected as the second column, so each row's score can be compared with d2's.
      SearchResults r = select(new QueryDefn(
          "select \"OTObject\",\"OTScore\" where \"car\" or \"-\" orderedby relevancy"));
      assertEquals("d2", r.data[0][0]);
      // Every hit after d2 must score below half of d2's score.
      for (int i = 1; i < r.data.length; i++) {
        assertTrue(Arrays.deepToString(r.data),
            Integer.parseInt(r.data[i][1]) < Integer.parseInt(r.data[0][1]) / 2);
      }
    } finally {
      reload();
    }
  }

  /**
   * The filter is used as the statement as it is, with no "select ... where" added. The expansions
   * are returned sorted and comma-joined.
   */
  private static String expand(int limit, String filter, String lexicon) {
    QueryDefn qd = new QueryDefn(filter);
    qd.fLexicon = lexicon;
    SearchableIndex si = index.tm.startSearch();
    try {
      return String.join(",", new TreeSet<String>(si.expandQuery(limit, qd)));
    } finally {
      index.tm.endSearch(si);
    }
  }

  @Test
  public void expandAndDidYouMean() {
    assertEquals("cheval,chevaux", expand(10, "stem \"chevaux\"", "french"));
    assertEquals("photography", expand(10, "right-truncation \"photo\"", "english"));
    // Several content words start with b (brown, big, base), so the limit of 2 cuts the list to
    // two words.
    assertEquals(2, expand(2, "right-truncation \"b\"", "english").split(",").length);
    // The expansion holds the whole synonym set, including auto and motorcar, which no document
    // contains.
    assertEquals("auto,automobile,car,motorcar", expand(10, "thesaurus \"car\"", "english"));
    assertEquals("fox,smith", expand(10, "\"fox\" or \"smith\"", "english"));
    SearchableIndex si = index.tm.startSearch();
    try {
      // did-you-mean works on OTName, so "blu car" is corrected to d2's name. A name that is
      // already exact gives no suggestion.
      assertEquals(Arrays.asList("blue car"), si.expandDYM("dym blu car"));
      assertEquals(Arrays.asList(), si.expandDYM("dym blue car"));
    } finally {
      index.tm.endSearch(si);
    }
  }

  @Test
  public void getDataGivesAnEmptyRowForAnUnknownId() {
    SearchableIndex si = index.tm.startSearch();
    try {
      // The query runs before getData, in the same session.
      si.executeQuery(new QueryDefn("select \"OTObject\",\"OTName\" where \"fox\""));
      // The unknown id gets a row in its own position, with one null for each selected column.
      assertEquals("[[d1, Running horses], [null, null]]",
          Arrays.deepToString(si.getData(Arrays.asList("d1", "nosuch")).data));
    } finally {
      index.tm.endSearch(si);
    }
  }

  @Test
  public void syntaxErrorsAreReportedAsSuch() {
    String[] bad = {
        "\"fox\" and",
        "fox",
        "\"fox\" prox[x] \"dog\"",
        "(\"fox\" or \"dog\"",
        "\"fox\" and (",
        "\"fox\" orderedby sideways",
        "\"fox\" orderedby region",
        "\"fox",
    };
    for (String where : bad) {
      try {
        search(where);
        fail(where);
      } catch (OTStartsParser.InvalidStatementException e) {
        assertTrue(e.getMessage(), e.getMessage().length() > 0);
      }
    }
  }
}
