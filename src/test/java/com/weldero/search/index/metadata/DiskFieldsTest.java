/*
 * Creates an index whose partition P1 reads a FieldModeDefinitions file that puts its ReadWrite
 * fields on DISK, then checks those text fields from inside the index and through the checkpoint
 * tools run in child JVMs. The first test reads multi-valued DISK fields, then after a delete adds
 * stray postings straight into the disk storage's posting list and writes a checkpoint, so
 * VerifyCheckpoint must report them and ProfileMetadata must still load and describe the fields.
 * The second test checks a right-anchored ordered proximity query on a DISK field.
 */
package com.weldero.search.index.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.ChildJvm;
import com.weldero.search.index.TestIndex;
import com.weldero.search.tokenizer.Partition;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text fields kept on disk (FieldModeDefinitions puts every field of a ReadWrite partition there),
 * read by the index and by the checkpoint tools, which hydrate without a Config.
 */
public class DiskFieldsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void diskTextFieldsGiveEveryValueAndTheCheckpointToolsReadThem() throws Exception {
    File dir = tmp.getRoot();
    File modes = new File(dir, "FieldModeDefinitions.ini");
    // A [General] section with ReadWrite=DISK is the mode file handed to partition P1 through the
    // create option.
    Files.write(modes.toPath(), List.of("[General]", "ReadWrite=DISK"));
    try (TestIndex ix = TestIndex.create(dir, "Partition_P1.FieldModeDefinitions=" + modes.getAbsolutePath())) {
      ix.add("d1", "<OTName>alpha</OTName><OTEmailRecipientAddress>a@mail.example</OTEmailRecipientAddress>"
          + "<OTEmailRecipientAddress>b@mail.example</OTEmailRecipientAddress>", "fox");
      ix.add("d2", "<OTName>beta</OTName>", "fox");
      ix.add("d3", "<OTName>alpha</OTName>", "fox");
      MetadataPart mp = (MetadataPart) ix.impl().index.getMetadata();
      TextField recipients = (TextField) mp.getField("OTEmailRecipientAddress");
      assertEquals("DISK", recipients.getStorageStrategyName());
      // A multi-valued field keeps its values in order, so d1's two recipients come back at
      // positions 0 and 1.
      assertEquals("a@mail.example", recipients.get(mp.getInternalID("d1"), 0));
      assertEquals("b@mail.example", recipients.get(mp.getInternalID("d1"), 1));
      assertEquals(Arrays.asList("d1", "d3"), ix.searchSorted("[region \"OTName\"] \"alpha\""));

      // Once d2 is gone no object holds beta, the highest token. A stray posting of it for d3
      // must be reported by verification.
      TextFieldStorageDisk names = (TextFieldStorageDisk) ((TextField) mp.getField("OTName")).fStorage;
      // beta's partition is read from d2 before the delete, while d2 still holds the token.
      Partition beta = names.fMOD.getPartitions(mp.getInternalID("d2"), "OTName")[0];
      ix.delete("d2");
      // The posting is added straight to the storage, past the index's update path, so the
      // checkpoint carries a posting no object's values back.
      names.fPostingList.add(mp.getInternalID("d3"), beta);
      // A stray posting of d1's recipients for d3, which has none, follows d1's checked ones.
      TextFieldStorageDisk mails = (TextFieldStorageDisk) recipients.fStorage;
      mails.fPostingList.add(mp.getInternalID("d3"), mails.fMOD.getPartitions(mp.getInternalID("d1"), "OTEmailRecipientAddress")[0]);
      ix.checkpoint();
    }
    File indexDir = new File(dir, "index");
    // The checkpoint with the largest number after "checkpoint." is the one handed to the tools.
    int last = Arrays.stream(indexDir.list()).filter(f -> f.matches("checkpoint\\.[0-9]+"))
        .mapToInt(f -> Integer.parseInt(f.substring("checkpoint.".length()))).max().getAsInt();
    String checkpoint = new File(indexDir, "checkpoint." + last).getAbsolutePath();

    // ChildJvm.run returns the tool's output, and ChildJvm.lastExit holds its exit code, which
    // must be 0 even though errors are reported.
    String out = ChildJvm.run(dir, null, "com.weldero.search.tools.analysis.VerifyCheckpoint", checkpoint);
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("Finished hydrate"));
    assertFalse(out, out.contains("Exception"));
    // Each stray posting must be reported by field, object id and word, the OTName one naming
    // beta.
    assertTrue(out, out.contains("[OTName] Extra posting found : id=2 tokenid=1 word='beta'"));
    assertTrue(out, out.contains("[OTEmailRecipientAddress] Extra posting found : id=2 "));

    // With -values true the tool lists the value count per field, and for the recipients field it
    // must show 1.
    out = ChildJvm.run(dir, null, "com.weldero.search.tools.analysis.ProfileMetadata", "-values", "true", checkpoint);
    assertEquals(out, 0, ChildJvm.lastExit);
    assertFalse(out, out.contains("Exception"));
    assertTrue(out, out.contains("Field(Text):OTEmailRecipientAddress\tvalues=\t1\t"));

    // With -l 2 the report names the DISK strategy and lists the recipients field's dictionary and
    // index.
    out = ChildJvm.run(dir, null, "com.weldero.search.tools.analysis.ProfileMetadata", "-l", "2", checkpoint);
    assertEquals(out, 0, ChildJvm.lastExit);
    assertTrue(out, out.contains("\tField(Text [DISK]):OTEmailRecipientAddress dictionary (tokenEntries="));
    assertTrue(out, out.contains("\tField(Text [DISK]):OTEmailRecipientAddress index\n"));
  }

  /** A right anchor on the first term of an ordered prox makes the second phrase end the value. */
  @Test
  public void rightAnchoredProxMatchesAPhraseEndingTheValue() throws Exception {
    File modes = new File(tmp.getRoot(), "FieldModeDefinitions.ini");
    Files.write(modes.toPath(), List.of("[General]", "ReadWrite=DISK"));
    try (TestIndex ix = TestIndex.create(tmp.getRoot(), "Partition_P1.FieldModeDefinitions=" + modes.getAbsolutePath())) {
      ix.add("d1", "<OTName>red big car</OTName>", "fox");
      ix.add("d2", "<OTName>red big car park</OTName>", "fox");
      // Both names begin "red big car"; only d1's value ends at car, so only d1 matches.
      assertEquals(Arrays.asList("d1"), ix.searchSorted("\"red</OTName>\" prox[1,t] \"car\""));
    }
  }
}
