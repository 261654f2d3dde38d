/*
 * Checks the block store against a model mapping each id to the list of its values, in the order
 * they were set. assertSame compares every read path of a store with the model: per-id reads, the
 * iterator, skipToId, the scanning visitor, the maximum id and the entry count. The tests run on
 * store types 0 to 2, covering deletes next to empty values, a leaf split, the edit and replace
 * rules, random mixed operations, and bulk loading through the set iterator. Values are compared
 * by length and content hash so that byte arrays of equal content compare equal.
 */
package com.weldero.search.util.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.ObjectVector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import org.junit.Test;

/** The block store against a map of ids to lists of values. */
public class StoreTest {

  /**
   * Every read decodes values with this factory, so they come back as byte arrays.
   */
  private static final BlockFactory BYTES = BlockUtils.byteFactory;

  private static SingleBlockIterator of(byte[] b) {
    return new SingleBlockIterator(b);
  }

  /**
   * A fixed seed gives the same bytes each time, so two values with the same size and seed are
   * equal.
   */
  private static byte[] filled(int size, int seed) {
    byte[] b = new byte[size];
    new Random(seed).nextBytes(b);
    return b;
  }

  /**
   * Arrays are compared as "length:hash" text because byte[] equals compares identity; an empty
   * array shows as "0:1", the hash of an empty array being 1.
   */
  private static List<String> show(List<byte[]> values) {
    List<String> out = new ArrayList<>();
    for (byte[] b : values) {
      out.add(b.length + ":" + Arrays.hashCode(b));
    }
    return out;
  }

  private static List<byte[]> all(Store st, int id) {
    // getAll gives null for an id without values; that becomes an empty list here.
    List<byte[]> out = new ArrayList<>();
    ObjectVector v = st.getAll(id, BYTES);
    for (int i = 0; v != null && i < v.size(); i++) {
      out.add((byte[]) v.get(i));
    }
    return out;
  }

  /** Every read path of the store must give what the model holds. */
  private static void assertSame(TreeMap<Integer, List<byte[]>> model, Store st, int idRange) {
    // The model's TreeMap orders this by id, and within an id by the order values were set, which
    // is the order the iterator and scan must follow.
    List<String> want = new ArrayList<>();
    for (Map.Entry<Integer, List<byte[]>> e : model.entrySet()) {
      for (String v : show(e.getValue())) {
        want.add(e.getKey() + "=" + v);
      }
    }
    for (int id = 0; id < idRange; id++) {
      List<byte[]> m = model.get(id);
      assertEquals("hasValue " + id, m != null, st.hasValue(id));
      // get gives only the first value of an id.
      byte[] first = (byte[]) st.get(id, BYTES);
      if (m == null) {
        assertNull(first);
        assertNull(st.getAll(id, BYTES));
      } else {
        assertArrayEquals("get " + id, m.get(0), first);
        assertEquals("getAll " + id, show(m), show(all(st, id)));
      }
    }
    List<String> got = new ArrayList<>();
    Store.StoreIterator it = st.getIterator(BYTES);
    while (it.next()) {
      got.add(it.getCurrentId() + "=" + show(List.of((byte[]) it.getCurrentValue())).get(0));
    }
    assertEquals("iterator", want, got);
    // Steps through every third id up to idRange inclusive, so ids past the last key are tried
    // too, where skipToId must return false.
    for (int id = 0; id <= idRange; id += 3) {
      it = st.getIterator(BYTES);
      Integer next = model.ceilingKey(id);
      assertEquals("skipToId " + id, next != null, it.skipToId(id));
      if (next != null) {
        assertEquals(next.intValue(), it.getCurrentId());
        assertArrayEquals(model.get(next).get(0), (byte[]) it.getCurrentValue());
      }
    }
    List<String> scanned = new ArrayList<>();
    st.scan(new FactoryVisitor(BYTES, new FactoryVisitor.ValueCallback() {
      public void nextObject(int id, Object value) {
        scanned.add(id + "=" + show(List.of((byte[]) value)).get(0));
      }

      public void done() {
        scanned.add("done");
      }
    }));
    // scan must call done once, after every value.
    want.add("done");
    assertEquals("scan", want, scanned);
    // The maximum id is 0 when the store is empty.
    assertEquals(model.isEmpty() ? 0 : model.lastKey().intValue(), st.getMaxID());
    // Minus one for the done marker: the entry count is the number of values, not of ids.
    assertEquals(want.size() - 1, st.getEntryCount());
  }

  @Test
  public void deletingAnIdKeepsTheEmptyValueAfterIt() {
    // Each store type 0 to 2 in turn.
    for (int type = 0; type < 3; type++) {
      Store st = Store.Factory.create(type);
      st.set(1, of("abc".getBytes()));
      st.set(2, of(new byte[0]));
      st.delete(1);
      assertTrue(st.hasValue(2));
      // The empty value of id 2 must still read as a zero-length array after its neighbour is
      // deleted, not as a missing value.
      assertEquals(0, ((byte[]) st.get(2, BYTES)).length);
      // and with a value of its own behind the empty one
      st.set(3, of("xyz".getBytes()));
      st.set(4, of(new byte[0]));
      st.set(5, of("k".getBytes()));
      st.delete(3);
      // "0:1" is the empty value of id 4; id 5 must keep its own bytes after the deleted id 3
      // before them.
      assertEquals(List.of("0:1", "1:" + Arrays.hashCode("k".getBytes())),
          show(List.of((byte[]) st.get(4, BYTES), (byte[]) st.get(5, BYTES))));
      assertFalse(st.hasValue(3));
      st.free();
    }
  }

  @Test
  public void aLargeValueJoinsAnIdWhoseFirstValueIsEmpty() {
    // A text field with an empty value and then a long one: the leaf splits, and the empty value
    // moved to the new leaf needs a longer preamble there.
    for (int type = 0; type < 3; type++) {
      Store st = Store.Factory.create(type);
      TreeMap<Integer, List<byte[]>> model = new TreeMap<>();
      // Pairs of id and value size: ids 1 and 3 get 20 bytes, id 2 gets an empty value and later a
      // second, 122-byte value.
      int[][] adds = {{1, 20}, {2, 0}, {3, 20}, {2, 122}};
      for (int[] add : adds) {
        byte[] v = filled(add[1], add[0]);
        st.set(add[0], of(v));
        model.computeIfAbsent(add[0], k -> new ArrayList<>()).add(v);
      }
      assertSame(model, st, 5);
      st.free();
    }
  }

  @Test
  public void editAndReplaceFollowTheirRules() {
    Store st = Store.Factory.create(1);
    byte[] ten = "0123456789".getBytes();
    st.set(7, of(ten));
    // edit(id, value, at, len) replaces len bytes from at: "0123456789" with 3 bytes from 2
    // replaced by "ab" gives "01" + "ab" + "56789".
    st.edit(7, of("ab".getBytes()), 2, 3);
    assertEquals("01ab56789", new String((byte[]) st.get(7, BYTES)));
    // An at of -1 appends at the end.
    st.edit(7, of("Z".getBytes()), -1, 0);
    assertEquals("01ab56789Z", new String((byte[]) st.get(7, BYTES)));
    // A null value with length 2 from 0 deletes the first two bytes.
    st.edit(7, null, 0, 2);
    assertEquals("ab56789Z", new String((byte[]) st.get(7, BYTES)));
    // an id without a value takes an append or an edit at 0 as its first value
    st.edit(8, of("new".getBytes()), 0, 0);
    assertEquals("new", new String((byte[]) st.get(8, BYTES)));
    try {
      st.edit(9, of("x".getBytes()), 3, 0);
      fail("edit inside a missing value");
    } catch (SearchRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("no value"));
    }
    try {
      st.edit(7, of("x".getBytes()), 5, 9);
      fail("edit past the end");
    } catch (SearchRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("outside of range"));
    }
    st.set(8, of("two".getBytes()));
    try {
      st.edit(8, of("x".getBytes()), 0, 1);
      fail("edit of an id with two values");
    } catch (SearchRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("multiple values"));
    }
    // replace drops every value of the id, a remote one included
    st.set(8, of(filled(300, 1)));
    // Id 8 now holds "new", "two" and the 300-byte value.
    assertEquals(3, all(st, 8).size());
    st.replace(8, of("one".getBytes()));
    assertEquals(List.of("one"), List.of(new String((byte[]) st.get(8, BYTES))));
    assertEquals(1, all(st, 8).size());
    st.free();
  }

  @Test
  public void randomOperationsMatchTheMapModel() {
    // 24 seeds, each store type used for every third seed, each seed with its own id range of 10
    // to 69.
    for (int seed = 0; seed < 24; seed++) {
      Random r = new Random(seed);
      int type = seed % 3;
      int idRange = 10 + r.nextInt(60);
      Store st = Store.Factory.create(type);
      TreeMap<Integer, List<byte[]>> model = new TreeMap<>();
      for (int op = 0; op < 250; op++) {
        int id = r.nextInt(idRange);
        // k picks the operation: 0-3 set, 4-5 replace, 6 delete, 7-9 edit.
        int k = r.nextInt(10);
        int pick = r.nextInt(10);
        // empty, short, escaped and remote values
        byte[] v = filled(pick < 3 ? 0 : pick < 6 ? r.nextInt(12) : pick < 8 ? 25 + r.nextInt(15)
            : 100 + r.nextInt(300), op);
        List<byte[]> cur = model.get(id);
        if (k < 4) {
          st.set(id, of(v));
          model.computeIfAbsent(id, x -> new ArrayList<>()).add(v);
        } else if (k < 6) {
          st.replace(id, of(v));
          model.put(id, new ArrayList<>(List.of(v)));
        } else if (k < 7) {
          st.delete(id);
          model.remove(id);
        } else if (cur == null || cur.size() == 1) {
          byte[] old = cur == null ? new byte[0] : cur.get(0);
          // The inserted bytes are cut to at most 40.
          byte[] e = Arrays.copyOf(v, Math.min(v.length, 40));
          // A missing value can only take an append; otherwise a coin picks an append or a
          // position from 0 to the old length, and len never runs past the end.
          int at = cur == null || r.nextBoolean() ? -1 : r.nextInt(old.length + 1);
          int len = at == -1 ? 0 : r.nextInt(old.length - at + 1);
          st.edit(id, of(e), at, len);
          // Replays the edit on the model: old "abcd" with at 1, len 2 and "XY" gives "a" + "XY" +
          // "d", four bytes.
          int from = at == -1 ? old.length : at;
          byte[] now = new byte[old.length - len + e.length];
          System.arraycopy(old, 0, now, 0, from);
          System.arraycopy(e, 0, now, from, e.length);
          System.arraycopy(old, from + len, now, from + e.length, old.length - from - len);
          model.put(id, new ArrayList<>(List.of(now)));
        }
      }
      assertSame(model, st, idRange);
      st.free();

      // bulk loading in id order, several values to an id
      Store bulk = Store.Factory.create(type);
      // Bulk loading feeds values through a set iterator in id order, several to an id, and calls
      // done before the store is read.
      Store.SetIterator set = bulk.getSetIterator();
      for (Map.Entry<Integer, List<byte[]>> e : model.entrySet()) {
        for (byte[] b : e.getValue()) {
          set.set(e.getKey(), of(b));
        }
      }
      set.done();
      assertSame(model, bulk, idRange);
      bulk.free();
    }
  }
}
