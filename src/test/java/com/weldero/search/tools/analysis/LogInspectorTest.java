/*
 * Checks LogInspector against the grid logs that LogAnalyzersTest writes. Logs and patterns are
 * registered first; their returned indexes then name them in the scanning actions and in the
 * entries found. A scan over all logs runs a sequence check, a count check and an exception finder
 * together, and then further scans check that a sequence expecting too few matches fails and that
 * the federator log alone passes.
 */
package com.weldero.search.tools.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogInspectorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void checksSequencesCountsAndExceptionsAcrossLogs() throws Exception {
    File dir = tmp.getRoot();
    LogAnalyzersTest.writeGridLogs(dir);
    LogInspector inspector = new LogInspector(dir.getPath());
    int sf = inspector.addLog("searchfederator_sf1.log");
    int se = inspector.addLog("searchengine_se1.log");
    // one pattern, the engine's session starts, checked on the second log only
    int query = inspector.addInspectionPattern(LogInspector.LOG_ALL,
        Pattern.compile("ClientId; .*, SessionId; \\d+, Query; select .*"));

    // Only the engine log is checked, and the pattern must match there twice in order, once per
    // session.
    LogInspectorAction.AssertingSequence sequence =
        new LogInspectorAction.AssertingSequence(new int[] {se}, new int[] {query, query});
    LogInspectorAction.AssertingPatternCounter counter =
        new LogInspectorAction.AssertingPatternCounter(new int[][] {{query, 2}});
    LogInspectorAction.ExceptionFinder finder = new LogInspectorAction.ExceptionFinder();
    inspector.scan(LogInspector.LOG_ALL, new LogInspector.LogScanning[] {sequence, counter, finder});

    assertTrue(finder.hasExceptions());
    LogInspector.LogEntry[] exceptions = finder.getExceptionEntires();
    assertEquals(1, exceptions.length);
    // fLog holds the index addLog returned for the engine log.
    assertEquals(se, exceptions[0].fLog);
    assertEquals("RMI TCP Connection(3)-127.0.0.1", exceptions[0].fThreadName);
    assertTrue(exceptions[0].fExtra, exceptions[0].fExtra.startsWith("java.lang.IllegalStateException: index gone"));

    // a sequence that expects fewer matches fails; the federator log alone has none
    try {
      // The second query match goes past this one-entry sequence, which raises AssertionError.
      inspector.scan(LogInspector.LOG_ALL, new LogInspector.LogScanning[] {
          new LogInspectorAction.AssertingSequence(new int[] {se}, new int[] {query})});
      fail("a match past the expected sequence was not reported");
    } catch (AssertionError expected) {
    }
    // The pattern matches nothing in the federator log and that log has no exception, so an empty
    // sequence and the asserting finder both pass.
    inspector.scan(new int[] {sf}, new LogInspector.LogScanning[] {
        new LogInspectorAction.AssertingSequence(LogInspector.LOG_ALL, new int[0]),
        new LogInspectorAction.AssertingExceptionFinder()});
  }
}
