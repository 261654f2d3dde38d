/*
 * Sends four "get regions" commands to an OTSQLParser whose processGetRegions records the flag it
 * gets. The check is that naming OTMeta, quoted or not and in any case, passes false, while naming
 * no region or OTData passes true.
 */
package com.weldero.search.otsql;

import static org.junit.Assert.assertEquals;

import com.weldero.util.ExtendedInputStream;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class OTSQLParserTest {

  @Test
  public void getRegionsInOTMetaAsksForTheMetadataRegionsOnly() throws Exception {
    final List<Boolean> asked = new ArrayList<>();
    String commands = "get regions in \"OTMeta\"\nget regions in otmeta\nget regions\n"
        + "get regions in \"OTData\"\n";
    OTSQLParser p = new OTSQLParser(new ExtendedInputStream(
        new ByteArrayInputStream(commands.getBytes("UTF-8")))) {
      public int processGetRegions(boolean allFieldsAndRegions) {
        asked.add(allFieldsAndRegions);
        return goodCommand;
      }
    };
    for (int i = 0; i < 4; i++) {
      // Each next() parses one command line and returns the result of the overridden handler.
      assertEquals(OTSQLParser.goodCommand, p.next());
    }
    assertEquals(List.of(false, false, true, true), asked);
  }
}
