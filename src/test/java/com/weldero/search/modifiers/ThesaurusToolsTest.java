/*
 * Starts each thesaurus tool's main in a child JVM through ChildJvm.run and checks what it prints
 * and the thesaurus files it writes. The tools build binary thesauri from the shipped XML, from
 * WordNet data files and from EuroWordNet files. lookUp then reads each file back through the
 * Thesaurus main, which prints one synonym per line and a blank line after each word. Thesauri is
 * run on an ini that lists several thesaurus files, so the order in which they are searched can be
 * checked. Each test works in its own temporary folder.
 */
package com.weldero.search.modifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThesaurusToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The path is made absolute once, against the test's working directory, so the path passed to
   * the child process does not depend on where that process runs.
   */
  private static final String SHIPPED_XML = new File("config/thesaurus-eng.xml").getAbsolutePath();

  /**
   * Parent folders are created first, so names such as "wn/noun.dat" can be written into
   * subfolders. The text is written as UTF-8.
   */
  private File file(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  /**
   * The input is the child's standard input, and callers pass null when the main reads none. The
   * result is what the child printed.
   */
  private String run(String input, String main, String... args) throws Exception {
    return ChildJvm.run(tmp.getRoot(), input, "com.weldero.search.modifiers." + main, args);
  }

  /** Runs the Thesaurus main on the words; gives each word's synonyms, sorted. */
  private List<TreeSet<String>> lookUp(File thesaurus, String... words) throws Exception {
    // One word per line, with a trailing newline so the last word is also a full line. The
    // thesaurus path is the only argument.
    String out = run(String.join("\n", words) + "\n", "Thesaurus", thesaurus.getPath());
    List<TreeSet<String>> sets = new ArrayList<>();
    // The output has one blank-line-separated block per word. A TreeSet makes each block's
    // comparison ignore line order and duplicate lines.
    for (String block : out.split("\n\n")) {
      sets.add(new TreeSet<>(Arrays.asList(block.split("\n"))));
    }
    // One block is expected per word asked. The whole output is the failure message, so a bad
    // split can be seen.
    assertEquals(out, words.length, sets.size());
    return sets;
  }

  private static TreeSet<String> set(String... words) {
    return new TreeSet<>(Arrays.asList(words));
  }

  @Test
  public void shippedThesaurusBuildsAndRoundTripsThroughXml() throws Exception {
    File eng = new File(tmp.getRoot(), "thesaurus.eng");
    // Building from the shipped XML must report its 20 keys at the start of the output.
    String out = run(null, "XMLToThesaurus", "-name", eng.getPath(), "-infile", SHIPPED_XML);
    assertTrue(out, out.startsWith("Processed 20 keys"));
    // "Big" comes back as "big", so lookups ignore case. Each set also holds the word itself, and
    // a word with no entry, like zebra, gives a set with only itself.
    List<TreeSet<String>> found = lookUp(eng, "car", "Big", "zebra");
    assertEquals(set("car", "auto", "automobile", "motorcar"), found.get(0));
    assertEquals(set("big", "large", "huge"), found.get(1));
    assertEquals(set("zebra"), found.get(2));

    File xml = new File(tmp.getRoot(), "back.xml");
    out = run(null, "ThesaurusToXML", "-name", eng.getPath(), "-outfile", xml.getPath());
    // Exporting must write out the same 20 keys that the build processed.
    assertTrue(out, out.contains("Output 20 keys and 66 values."));
    File again = new File(tmp.getRoot(), "again.eng");
    run(null, "XMLToThesaurus", "-command", "xml2ths", "-name", again.getPath(), "-infile", xml.getPath());
    // Rebuilding from the exported XML must give a byte-identical file, so the export keeps every
    // key and value and the build writes the same bytes for the same entries.
    assertArrayEquals(Files.readAllBytes(eng.toPath()), Files.readAllBytes(again.toPath()));

    // the usage line names the -command value
    out = run(null, "XMLToThesaurus", "-command", "xml2ths", "-name", again.getPath());
    assertTrue(out, out.contains("usage: xml2ths -name thesaurusname -infile inputxmlfile"));
  }

  @Test
  public void thesauriStopsAtAStopThesaurus() throws Exception {
    // Builds thesaurus.eng in the temporary root. The ini below points its Path at that root.
    run(null, "XMLToThesaurus", "-name", new File(tmp.getRoot(), "thesaurus.eng").getPath(),
        "-infile", SHIPPED_XML);
    // The stop thesaurus gives car the one synonym Vehicle.
    File stopXml = file("stop.xml", "<OTThesaurus><Headword><Headword_Text>car</Headword_Text>"
        + "<Synonym>Vehicle</Synonym></Headword></OTThesaurus>");
    run(null, "XMLToThesaurus", "-name", new File(tmp.getRoot(), "stop.ths").getPath(),
        "-infile", stopXml.getPath());
    // The "-" before stop.ths marks it as the stop thesaurus. missing.ths is never written, yet
    // the run below must still exit with 0.
    File ini = file("th.ini", "[Thesauri]\nPath=" + tmp.getRoot().getPath()
        + "\nThesauri=3\nThesaurus1=-stop.ths\nThesaurus2=missing.ths\nThesaurus3=thesaurus.eng\n");
    // The empty line after the words ends the input.
    String out = run("car\nbig\nzebra\n\n", "Thesauri", "-inifile", ini.getPath());
    assertEquals(out, 0, ChildJvm.lastExit);
    List<String> words = new ArrayList<>();
    // Only the lines after the prompt "ready -->\n" (10 characters) hold results. Each line is cut
    // at its last space, and the word before it is kept.
    for (String line : out.substring(out.indexOf("ready -->\n") + 10).split("\n")) {
      words.add(line.substring(0, line.lastIndexOf(' ')));
    }
    // car is met in the stop thesaurus first; big only in thesaurus.eng; zebra nowhere
    assertEquals(set("car", "vehicle", "big", "large", "huge"), new TreeSet<>(words));
    // Exactly five lines. car's synonyms in thesaurus.eng, such as auto, are not added because the
    // stop thesaurus already answered for car. zebra gives no line at all.
    assertEquals(5, words.size());
  }

  @Test
  public void wordNetDataFilesGiveSynonymSets() throws Exception {
    // The first line, which begins with spaces and holds no synset, must add nothing. Motor_Car is
    // stored in lower case, with a space for the underscore.
    file("wn/noun.dat", "  1 A small file in the data-file layout.\n"
        + "00002000 06 n 02 car 0 Motor_Car 0 001 @ 00003000 n 0000 | a motor vehicle\n"
        + "00003000 06 n 01 vehicle 0 000 | a conveyance\n");
    // The verb line carries extra fields after its pointer. These must not break the parse of the
    // words before them.
    file("wn/verb.dat", "00004000 38 v 02 run 0 sprint 0 001 @ 00005000 v 0000 01 + 02 00 | move fast\n");
    file("wn/adj.dat", "00006000 00 a 02 big 0 large 0 000 | above average in size\n");
    file("wn/adv.dat", "00007000 02 r 02 quickly 0 rapidly 0 000 | with speed\n");
    File out = new File(tmp.getRoot(), "wn.ths");
    // The converter takes the folder of .dat files and the output path.
    String printed = run(null, "WordNetToThesaurus", new File(tmp.getRoot(), "wn").getPath(), out.getPath());
    assertEquals(printed, "16/8:8\n", printed);
    // car's "@" pointer to vehicle adds nothing to either set: "vehicle" comes back alone, and
    // "motor car" gives only car's synset.
    List<TreeSet<String>> found = lookUp(out, "motor car", "sprint", "large", "rapidly", "vehicle");
    assertEquals(set("car", "motor car"), found.get(0));
    assertEquals(set("run", "sprint"), found.get(1));
    assertEquals(set("big", "large"), found.get(2));
    assertEquals(set("quickly", "rapidly"), found.get(3));
    assertEquals(set("vehicle"), found.get(4));
  }

  /**
   * Two meanings. The first has the variants car and automobile, a has_hyperonym link to vehicle,
   * a has_meronym link to wheel and an eq_synonym link to offset 2853224. The second has only the
   * variants begin and start.
   */
  private static final String EWN_CAR = "0 WORD_MEANING\n"
      + "  1 PART_OF_SPEECH \"n\"\n"
      + "  1 VARIANTS\n"
      + "    2 LITERAL \"car\"\n"
      + "      3 SENSE 1\n"
      + "    2 LITERAL \"automobile\"\n"
      + "      3 SENSE 1\n"
      + "  1 INTERNAL_LINKS\n"
      + "    2 RELATION \"has_hyperonym\"\n"
      + "      3 TARGET_CONCEPT\n"
      + "        4 PART_OF_SPEECH \"n\"\n"
      + "        4 LITERAL \"vehicle\"\n"
      + "          5 SENSE 1\n"
      + "    2 RELATION \"has_meronym\"\n"
      + "      3 TARGET_CONCEPT\n"
      + "        4 LITERAL \"wheel\"\n"
      + "  1 EQ_LINKS\n"
      + "    2 EQ_RELATION \"eq_synonym\"\n"
      + "      3 TARGET_ILI\n"
      + "        4 WORDNET_OFFSET 2853224\n"
      + "\n"
      + "0 WORD_MEANING\n"
      + "  1 VARIANTS\n"
      + "    2 LITERAL \"begin\"\n"
      + "    2 LITERAL \"start\"\n";

  /**
   * One meaning whose eq_synonym link uses the same WordNet offset as car's meaning in EWN_CAR.
   */
  private static final String EWN_VOITURE = "0 WORD_MEANING\n"
      + "  1 VARIANTS\n"
      + "    2 LITERAL \"voiture\"\n"
      + "  1 EQ_LINKS\n"
      + "    2 EQ_RELATION \"eq_synonym\"\n"
      + "      3 TARGET_ILI\n"
      + "        4 WORDNET_OFFSET 2853224\n";

  @Test
  public void euroWordNetFilesGiveVariantsAndSupportedRelations() throws Exception {
    file("ewn/en.ewn", EWN_CAR);
    file("ewn/fr.ewn", EWN_VOITURE);
    File out = new File(tmp.getRoot(), "ewn.ths");
    String printed = run(null, "EuroWordNetToThesaurus", new File(tmp.getRoot(), "ewn").getPath(), out.getPath());
    // The count in brackets after each file name matches the WORD_MEANING blocks in that file: two
    // in EWN_CAR and one in EWN_VOITURE.
    assertTrue(printed, printed.contains("en.ewn (2)") && printed.contains("fr.ewn (1)"));
    List<TreeSet<String>> found = lookUp(out, "automobile", "start", "voiture", "wheel");
    // The hyperonym target vehicle joins the variants, but the meronym wheel does not and stays
    // alone. voiture is not merged with car here, even though both link to the same offset.
    assertEquals(set("car", "automobile", "vehicle"), found.get(0));
    assertEquals(set("begin", "start"), found.get(1));
    assertEquals(set("voiture"), found.get(2));
    assertEquals(set("wheel"), found.get(3));
  }

  @Test
  public void multilingualEuroWordNetMergesEntriesOfOneOffset() throws Exception {
    file("ewn/en.ewn", EWN_CAR);
    file("ewn/fr.ewn", EWN_VOITURE);
    File out = new File(tmp.getRoot(), "mewn.ths");
    String printed = run(null, "MultilingualEuroWordNetToThesaurus", new File(tmp.getRoot(), "ewn").getPath(),
        out.getPath());
    assertTrue(printed, printed.contains("en.ewn (2)") && printed.contains("fr.ewn (1)"));
    // The multilingual converter joins the meanings of both files that share offset 2853224. car
    // and voiture therefore get the same set, and begin/start, which has no EQ link, stays by
    // itself.
    List<TreeSet<String>> found = lookUp(out, "voiture", "car", "begin");
    assertEquals(set("car", "automobile", "voiture", "vehicle"), found.get(0));
    assertEquals(found.get(0), found.get(1));
    assertEquals(set("begin", "start"), found.get(2));
  }

  @Test
  public void euroWordNetLiteralsOfSeveralWordsStayWhole() throws Exception {
    // The underscores in the literals, and in the hyponym target toy_dog, must become spaces, and
    // each literal must stay one entry.
    file("ewn/en.ewn", "0 WORD_MEANING\n  1 VARIANTS\n    2 LITERAL \"dog\"\n    2 LITERAL \"domestic_dog\"\n"
        + "  1 INTERNAL_LINKS\n    2 RELATION \"has_hyponym\"\n      3 TARGET_CONCEPT\n        4 LITERAL \"toy_dog\"\n");
    for (String main : new String[] {"EuroWordNetToThesaurus", "MultilingualEuroWordNetToThesaurus"}) {
      File out = new File(tmp.getRoot(), main + ".ths");
      run(null, main, new File(tmp.getRoot(), "ewn").getPath(), out.getPath());
      // Both converters must give the same set, looked up by the two-word entry.
      assertEquals(main, set("dog", "domestic dog", "toy dog"), lookUp(out, "domestic dog").get(0));
    }
  }
}
