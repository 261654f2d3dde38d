package com.weldero.search.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.util.IntIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Function;
import org.junit.Test;

/** The hash sets against a map of values to the indexes handed out. */
public class HashSetsTest {

  /** The operations the three sets share. */
  private interface Ops {
    /**
     * Returns the index given to the value, the one it already had if it was present.
     */
    int add(Object v);

    void remove(Object v);

    int getIndex(Object v);

    Object get(int index);

    int size();

    IntIterator indexes();
  }

  /**
   * Adapts a set to Ops by casting each value; the same adapter shape is used for the two below.
   */
  private static Ops ints(IntHashSet s) {
    return new Ops() {
      public int add(Object v) { return s.add((Integer) v); }
      public void remove(Object v) { s.remove((Integer) v); }
      public int getIndex(Object v) { return s.getIndex((Integer) v); }
      public Object get(int index) { return s.get(index); }
      public int size() { return s.size(); }
      public IntIterator indexes() { return s.indexIterator(); }
    };
  }

  private static Ops strings(StringHashSet s) {
    return new Ops() {
      public int add(Object v) { return s.add((String) v); }
      public void remove(Object v) { s.remove((String) v); }
      public int getIndex(Object v) { return s.getIndex((String) v); }
      public Object get(int index) { return s.get(index); }
      public int size() { return s.size(); }
      public IntIterator indexes() { return s.indexIterator(); }
    };
  }

  private static Ops objects(ObjectBaseHashSet s) {
    return new Ops() {
      public int add(Object v) { return s.add(v); }
      public void remove(Object v) { s.remove(v); }
      public int getIndex(Object v) { return s.getIndex(v); }
      public Object get(int index) { return s.get(index); }
      public int size() { return s.size(); }
      public IntIterator indexes() { return s.indexIterator(); }
    };
  }

  /**
   * Random adds and removes, growing the table past several resizes. An existing value keeps its
   * index, a new one gets an index not in use (a freed one only when reusing), and lookups, size
   * and the index iterator follow the model.
   */
  private static void matchesModel(Ops s, boolean reuse, Function<Integer, Object> value, long seed) {
    // A fixed seed makes each run repeat the same sequence of operations.
    Random r = new Random(seed);
    Map<Object, Integer> model = new HashMap<>();
    TreeSet<Integer> freed = new TreeSet<>();
    int highest = -1;
    for (int op = 0; op < 3000; op++) {
      // Values come from numbers in -300 to 599, so about one add in three hits a value already
      // present.
      Object v = value.apply(r.nextInt(900) - 300);
      // Two draws in three add, one removes.
      if (r.nextInt(3) > 0) {
        int index = s.add(v);
        Integer old = model.get(v);
        if (old != null) {
          assertEquals("add again " + v, old.intValue(), index);
        } else {
          assertFalse("index in use " + index, model.containsValue(index));
          // Only that the new index was freed is checked, not which freed index is picked.
          if (reuse && !freed.isEmpty()) {
            assertTrue("reused " + index + " of " + freed, freed.remove(index));
          } else {
            // Without reuse, or with nothing freed, a new index is one past the highest handed
            // out; a reused index does not move highest.
            assertEquals("appended", highest + 1, index);
            highest = index;
          }
          model.put(v, index);
        }
      } else {
        // Removing an absent value must change nothing, which the size check below catches.
        Integer old = model.remove(v);
        s.remove(v);
        if (old != null) {
          freed.add(old);
        }
      }
      assertEquals(model.size(), s.size());
    }
    // Covers the whole value range, so never-added and removed values must give -1.
    for (int x = -300; x < 600; x++) {
      Object v = value.apply(x);
      Integer want = model.get(v);
      assertEquals("getIndex " + v, want == null ? -1 : want.intValue(), s.getIndex(v));
      if (want != null) {
        assertEquals(v, s.get(want));
      }
    }
    TreeSet<Integer> indexes = new TreeSet<>();
    IntIterator it = s.indexes();
    while (it.hasNext()) {
      assertTrue("index twice", indexes.add(it.next()));
    }
    // The iterator must give each live index once and no freed one.
    assertEquals(new TreeSet<>(model.values()), indexes);
  }

  @Test
  public void setsMatchTheMapModel() {
    // Each of the three sets runs once with and once without index reuse, each with its own seed
    // and value kind.
    for (boolean reuse : new boolean[] {false, true}) {
      // Multiples of 128 all hash to bucket 0 of a small table.
      matchesModel(ints(new IntHashSet(4, reuse)), reuse, x -> x % 2 == 0 ? x : x * 128, 1);
      matchesModel(strings(new StringHashSet.Basic(reuse)), reuse, x -> "w\u00e9" + x, 2);
      matchesModel(objects(new ObjectBaseHashSet(new ObjectHashSet.ObjectVectorStore(), 2, reuse)),
          reuse, x -> Long.valueOf(x), 3);
    }
  }

  @Test
  public void nullsAndAbsentValuesChangeNothing() {
    // A null is never stored: adding it gives -1 and changes no size.
    StringHashSet.Basic strings = new StringHashSet.Basic();
    assertEquals(-1, strings.add(null));
    assertEquals(-1, strings.getIndex(null));
    strings.remove(null);
    int a = strings.add("a");
    strings.remove("absent");
    assertEquals(1, strings.size());
    assertEquals(a, strings.getIndex("a"));

    // A set over a store-backed value store: removing a value it lacks leaves the store alone.
    ByteArrayHashSet compact = new ByteArrayHashSet.Compact(8, true);
    int x = compact.add("x".getBytes());
    compact.remove("absent".getBytes());
    assertEquals(x, compact.getIndex("x".getBytes()));
    compact.remove("x".getBytes());
    assertEquals(-1, compact.getIndex("x".getBytes()));
    // y gets x's freed index, and get reads back y's bytes there, not x's.
    assertEquals(x, compact.add("y".getBytes()));
    assertEquals("y", new String(compact.get(x)));

    IntHashSet ints = new IntHashSet();
    ints.add(5);
    ints.remove(6);
    assertTrue(ints.contains(5));
    assertNotEquals(-1, ints.getIndex(5));
    assertEquals(1, ints.size());
  }
}
