/*
 * Tests that ArgumentUtil parses usage specifications and validates command lines against them.
 * One test runs the stored good and bad specification samples. The other uses the check and
 * refused helpers on real specs to cover required options, alternatives, fixed value choices,
 * optional groups and a positional argument. It also checks the typed getters, with and without
 * defaults.
 */
package com.weldero.util.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Reader;
import org.junit.Test;

public class ArgumentUtilTest {

  /**
   * Only the first line of each sample is used as the specification.
   */
  private static String read(Reader r) throws Exception {
    return new BufferedReader(r).readLine();
  }

  @Test
  public void acceptsTheGoodSpecsAndRefusesTheBadOnes() throws Exception {
    TestCases cases = new TestCases();
    for (int i = 0; i < cases.numok; i++) {
      new ArgumentUtil(read(cases.getReader(true, i)));
    }
    // Every bad sample must fail at construction with UsageSpecificationError, before any
    // arguments are stored.
    for (int i = 0; i < cases.numbad; i++) {
      String spec = read(cases.getReader(false, i));
      try {
        new ArgumentUtil(spec);
        fail("accepted " + spec);
      } catch (UsageSpecificationError expected) {
      }
    }
  }

  private static ArgumentUtil check(String spec, String... args) throws InvalidArgumentsException {
    ArgumentUtil a = new ArgumentUtil(spec);
    a.storeArgs(args);
    return a;
  }

  /**
   * Passes only when storeArgs rejects the arguments with InvalidArgumentsException; acceptance
   * fails the test.
   */
  private static void refused(String spec, String... args) {
    try {
      check(spec, args);
      fail("accepted " + String.join(" ", args));
    } catch (InvalidArgumentsException expected) {
    }
  }

  @Test
  public void checksCommandLinesAgainstRealSpecs() throws Exception {
    String verify = "-level K -config configFile -indexengine iename [-outfile out] [-html true] [-verbose true]";
    ArgumentUtil a = check(verify, "-level", "3", "-config", "x.ini", "-indexengine", "IE1", "-html", "true");
    assertEquals(3, a.getIntArg("level"));
    assertEquals("x.ini", a.getStringArg("config"));
    assertTrue(a.getBoolArg("html", false));
    assertFalse(a.argExists("outfile"));
    // Leaving out the required -indexengine is refused, and so is a flag the spec does not name.
    refused(verify, "-level", "3", "-config", "x.ini");
    refused(verify, "-level", "3", "-config", "x.ini", "-indexengine", "IE1", "-bogus", "1");

    String viewer = "(-inifile ini | -inidir directoryWithIniFiles) [-nodisplay] [-version (95|96)] [-proceedThroughErrors]";
    a = check(viewer, "-inidir", "d", "-nodisplay", "-version", "96");
    assertTrue(a.argExists("nodisplay"));
    assertEquals("96", a.getStringArg("version"));
    // A value outside the listed 95 and 96 choices is refused even though the inifile alternative
    // is given.
    refused(viewer, "-inifile", "a", "-version", "97");
    // Giving -nodisplay alone fails because one of -inifile or -inidir is required.
    refused(viewer, "-nodisplay");

    String monitor = "-o outputfile (-pidfile otadmin_pidfile | -processes name:pid/name:pid/name:pid_ad_infinitum) [-p pollingIntervalSeconds] [-r runningTimeSeconds]";
    // The processes value is kept as one string, minus sign included, and -p given as 5 overrides
    // the default 1.
    a = check(monitor, "-o", "m.log", "-processes", "se:12/ie:-3", "-p", "5");
    assertEquals("se:12/ie:-3", a.getStringArg("processes"));
    assertEquals(5, a.getIntArg("p", 1));

    String grid = "-d workingdirectory -name processGroupName (-local portForAdminServer | -special ) [-ipool (only|write) -numMessages numberOfMessages -rate targetRateForIPoolGenerator] [-ipoolini ini]";
    // The optional -ipool group is accepted here without -rate, and the given 100 wins over the
    // default 1000.
    a = check(grid, "-d", "g", "-name", "G", "-local", "15200", "-ipool", "write", "-numMessages", "100");
    assertEquals(100, a.getIntArg("numMessages", 1000));

    // A bare word in the spec is a positional argument read back under that word, and with no
    // argument given it is refused.
    a = check("thesaurusFile", "thes.eng");
    assertEquals("thes.eng", a.getStringArg("thesaurusFile"));
    refused("thesaurusFile");
  }
}
