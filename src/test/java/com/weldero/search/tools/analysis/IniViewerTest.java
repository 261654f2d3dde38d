package com.weldero.search.tools.analysis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.tools.analysis.iniviewer.gridview.GridView;
import com.weldero.search.tools.analysis.iniviewer.model.GridModel;
import com.weldero.util.Ini;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniViewerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs IniViewer with no display at all, so only -nodisplay keeps it from opening a window. */
  private String iniViewer(String... args) throws Exception {
    ProcessBuilder pb = ChildJvm.builder(tmp.getRoot(), "com.weldero.search.tools.analysis.IniViewer", args);
    pb.environment().remove("DISPLAY");
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
    return out;
  }

  @Test
  public void checksIniFilesHeadlessAndProceedsThroughErrors() throws Exception {
    File good = tmp.newFile("search.ini");
    Files.write(good.toPath(), LogAnalyzersTest.gridIni());
    String out = iniViewer("-inifile", good.getPath(), "-nodisplay");
    assertTrue(out, out.contains("The IniViewer checks many of the ini settings"));
    assertFalse(out, out.contains("Error."));
    assertFalse(out, out.contains("Exception"));

    // the search engine names a missing federator, the federator a missing engine, the
    // distributor a missing partition section and a partition whose index engine is missing
    List<String> bad = LogAnalyzersTest.gridIni();
    bad.replaceAll(l -> l.replace("RMISearchFederatorServerName=//localhost:15099/sf1",
        "RMISearchFederatorServerName=//localhost:15099/sf9"));
    bad.add(bad.indexOf("SE0=//localhost:15099/se1") + 1, "SE1=//localhost:15099/se9");
    bad.add(bad.indexOf("P0=p1") + 1, "P1=p7");
    bad.add(bad.indexOf("P0=p1") + 1, "P2=p2");
    bad.addAll(List.of("[Partition_p2]", "PartitionMode=ReadWrite", "IE0=//localhost:15099/ie9"));
    File dir = tmp.newFolder("bad");
    Files.write(new File(dir, "search.ini").toPath(), bad);

    out = iniViewer("-inidir", dir.getPath(), "-nodisplay", "-proceedThroughErrors");
    assertFalse(out, out.contains("Unable to proceed through errors"));
    assertTrue(out, out.contains("Error. UpdateDistributor_ud1 missing partition section p7"));
    assertTrue(out, out.contains("Error. UpdateDistributor_ud1 there is a reference to a missing an index engine //localhost:15099/ie9"));
    assertTrue(out, out.contains("Error. SearchEngine_se1 missing reference to a search federator"));
    assertTrue(out, out.contains("Error. SearchFederator_sf1 there is a reference to a missing an search engine //localhost:15099/se9"));

    // without the flag the first error ends the checks
    out = iniViewer("-inidir", dir.getPath(), "-nodisplay");
    assertTrue(out, out.contains("Error. UpdateDistributor_ud1 missing partition section p7"));
    assertFalse(out, out.contains("Error. SearchEngine_se1"));
  }

  /** Both engines name a partition that has no section: each error is listed, the checks go on. */
  @Test
  public void proceedsThroughAMissingPartitionSection() throws Exception {
    List<String> bad = LogAnalyzersTest.gridIni();
    bad.replaceAll(l -> l.replace("PartitionName=p1", "PartitionName=p9"));
    File ini = tmp.newFile("bad.ini");
    Files.write(ini.toPath(), bad);
    String out = iniViewer("-inifile", ini.getPath(), "-nodisplay", "-proceedThroughErrors");
    assertFalse(out, out.contains("Unable to proceed through errors"));
    assertTrue(out, out.contains("Error. IndexEngine_ie1 partition section p9 not found"));
    assertTrue(out, out.contains("Error. SearchEngine_se1 partition section p9 not found"));
  }

  /**
   * The window's grid is built past the errors the checks list: no partition section, no engine,
   * no DataFlow entries, no partition name in the index engine section, no name in a URL.
   */
  @Test
  public void buildsTheGridViewPastMissingSectionsAndEngines() throws Exception {
    List<String> noPartition = LogAnalyzersTest.gridIni();
    noPartition.replaceAll(l -> l.replace("PartitionName=p1", "PartitionName=p9"));
    List<String> noEngines = LogAnalyzersTest.gridIni();
    noEngines.replaceAll(l -> l.replace("/se1", "/se7").replace("IE0=//localhost:15099/ie1", "IE0=//localhost:15099/ie7"));
    List<String> noDataFlows = LogAnalyzersTest.gridIni();
    noDataFlows.removeIf(l -> l.equals("DataFlow=df1"));
    List<String> noPartitionName = LogAnalyzersTest.gridIni();
    noPartitionName.remove(noPartitionName.indexOf("PartitionName=p1"));
    List<String> noName = LogAnalyzersTest.gridIni();
    noName.replaceAll(l -> l.replace("Name=//localhost:15099/sf1", "Name=//localhost:15099"));
    IniViewer.sThrowOnError = false;
    try {
      for (List<String> lines : List.of(noPartition, noEngines, noDataFlows, noPartitionName, noName)) {
        File ini = tmp.newFile();
        Files.write(ini.toPath(), lines);
        GridModel model = new GridModel(new Ini[] {new Ini(ini.getPath())});
        model.verify();
        assertTrue(new GridView(model).getComponent().getComponentCount() > 0);
      }
    } finally {
      IniViewer.sThrowOnError = true;
    }
  }
}
