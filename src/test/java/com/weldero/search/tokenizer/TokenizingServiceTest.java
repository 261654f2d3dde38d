package com.weldero.search.tokenizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.IntIterator;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The tokenizing that indexing and hit highlighting use. */
public class TokenizingServiceTest {

  private static List<Integer> ids(Partition p) {
    List<Integer> ids = new ArrayList<>();
    IntIterator i = p.getIndexIterator();
    while (i.hasNext()) {
      ids.add(i.next());
    }
    return ids;
  }

  @Test
  public void partitionBytesGiveBackTheSameTextAndWords() {
    LivelinkTokenizer tok = new LivelinkTokenizer();
    String longWord = "\u00e9".repeat(70) + "x";
    String[] texts = {
      "Hello <b>test</b> 3.14 Caf\u00e9 foo-bar",
      "",
      "  \t ",
      "\u65e5\u672c\u8a9e \uff21\uff22 Stra\u00dfe &amp; Caf&eacute; x",
      longWord + " end",
    };
    Store content = Store.Factory.create(0);
    for (int id = 0; id < texts.length; id++) {
      Partition p = tok.run(texts[id]);
      byte[] bytes = BlockUtils.getBytes(p.getBlockIterator());
      Partition back = (Partition) tok.getPartitionFactory().create(new SingleBlockIterator(bytes));
      assertEquals(texts[id], back.toString());
      assertEquals(ids(p), ids(back));
      assertEquals(texts[id], tok.getPartitionStringFactory().create(new SingleBlockIterator(bytes)));
      // As a text field keeps its values: the partition's bytes in a content store.
      content.set(id, p.getBlockIterator());
    }
    for (int id = 0; id < texts.length; id++) {
      ObjectVector all = content.getAll(id, tok.getPartitionStringFactory());
      assertEquals(1, all.size());
      assertEquals(texts[id], all.get(0));
    }
    content.free();

    assertArrayEquals(new String[] {"<b", "test", "</b>", "3.14", "cafe", "stra\u00dfe"},
        tok.getIndexWords("<b>Test</b> 3.14 Caf&eacute; Stra\u00dfe"));
    // A word longer than 127 UTF-8 bytes is indexed in pieces, as run() stores it.
    String[] pieces = tok.getIndexWords(longWord);
    assertEquals(2, pieces.length);
    assertEquals(longWord.replace('\u00e9', 'e'), pieces[0] + pieces[1]);
    assertEquals(2, ids(tok.run(longWord)).size());
    // The scanning breaker, where an entity of a non-word character ends the text.
    assertArrayEquals(new String[] {"fish"}, new LivelinkTokenizer(false).getIndexWords("fish &amp;"));
  }

  /** The hits as "term:text" of the document's UTF-8 bytes, checking the packed offsets. */
  private static List<String> hits(String doc, boolean ignoreXML, String... terms) {
    byte[] bytes = doc.getBytes(StandardCharsets.UTF_8);
    List<String> out = new ArrayList<>();
    for (long h : new HitHighlighter().getHits(doc, terms, ignoreXML)) {
      int start = HitHighlighter.Tok.startOffset(h);
      out.add(HitHighlighter.Tok.termNum(h) + ":" + start + ":"
          + new String(bytes, start, HitHighlighter.Tok.length(h), StandardCharsets.UTF_8));
    }
    return out;
  }

  @Test
  public void hitHighlighterGivesByteOffsetsOfHits() {
    String doc = "Caf\u00e9 test <b>caf\u00e9</b> \u00e9t\u00e9 \u65e5 Test";
    // A 2-byte char before a hit moves its byte offset by 2; the 3-byte one by 3.
    assertEquals(List.of("1:0:Caf\u00e9", "0:6:test", "1:14:caf\u00e9", "2:24:\u00e9t\u00e9",
        "0:34:Test"), hits(doc, true, "test", "cafe", "ete"));
    // A character outside the basic plane (a surrogate pair) takes four bytes.
    assertEquals(List.of("0:5:test"), hits("\ud83d\ude00 test", true, "test"));
    // With ignoreXML the words of a tag without its '>' are skipped up to the '>'.
    assertEquals(List.of("1:10:x"), hits("<a href y>x", true, "y", "x"));
    assertEquals(List.of("0:8:y", "1:10:x"), hits("<a href y>x", false, "y", "x"));
    // Equal terms share a hit each; null and wordless terms give none.
    assertEquals(List.of("0:1:t\u00e9", "2:1:t\u00e9"), hits("(t\u00e9)", true, "te", null, "TE", "!"));
    assertEquals(List.of(), hits("text", true, new String[0]));
    assertEquals(List.of(), hits("text", true, "?"));
    assertEquals(List.of(), hits("x", true, "y", "?"));
    assertEquals(List.of(), hits("x y z", true, "a b", "?"));

    // A two-word term widens the window; single-word terms still hit up to the last word.
    assertEquals(List.of("0:0:Caf\u00e9 test", "1:34:Test"), hits(doc, false, "cafe test", "test"));
    assertEquals(List.of("1:0:test"), hits("test x", false, "cafe test", "test"));
    assertEquals(List.of("1:2:a", "1:4:a"), hits("x a a", false, "q r s", "a"));
  }
}
