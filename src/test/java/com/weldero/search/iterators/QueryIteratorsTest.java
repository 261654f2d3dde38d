/*
 * Checks the object iterators against plain integer sets. tree builds a random iterator tree
 * together with the TreeSet of ids it must yield, worked out with TreeSet operations, and the
 * first test walks each tree with a random mix of next and skipToID, comparing with TreeSet.higher
 * and ceiling, then resets it and compares a full pass. The second test checks, on fixed inputs,
 * how combining iterators score the current id, along with an inverted BitVector iterator, an
 * inverted static iterator and the empty iterator.
 */
package com.weldero.search.iterators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.search.otsql.Query;
import com.weldero.search.util.BitVector;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Supplier;
import org.junit.Test;

/** The query iterators against sets of ids. */
public class QueryIteratorsTest {

  /**
   * Ids range over 0 to MAX inclusive; MAX is also the upper bound given to the bit vector, Not
   * and All iterators, so complements are taken over the same 41 ids.
   */
  private static final int MAX = 40;

  /** An iterator tree and the ids it must give. */
  private static class Tree {
    /**
     * A supplier builds a fresh iterator tree on each call, so one Tree can be built again for a
     * parent without sharing iterator state.
     */
    final Supplier<ObjectIterator> build;
    final TreeSet<Integer> ids;
    final String name;

    Tree(String name, TreeSet<Integer> ids, Supplier<ObjectIterator> build) {
      this.name = name;
      this.ids = ids;
      this.build = build;
    }
  }

  private static TreeSet<Integer> someIds(Random r) {
    TreeSet<Integer> s = new TreeSet<>();
    // nextInt(12) gives 0 to 11 draws and repeats collapse, so a set can be empty, which tests
    // iterators with nothing to give.
    for (int n = r.nextInt(12); n > 0; n--) {
      s.add(r.nextInt(MAX + 1));
    }
    return s;
  }

  private static Tree tree(Random r, int depth) {
    TreeSet<Integer> ids = someIds(r);
    int[] array = ids.stream().mapToInt(Integer::intValue).toArray();
    // From depth 3 on, kind is 0 to 2 and a leaf is forced, which bounds the tree; above that 9 of
    // the 12 kinds combine two subtrees.
    int kind = depth >= 3 ? r.nextInt(3) : r.nextInt(12);
    if (kind < 2) {
      return new Tree("S" + ids, ids, () -> new StaticObjectIterator(array));
    }
    if (kind == 2) {
      return new Tree("B" + ids, ids, () -> {
        BitVector bits = new BitVector();
        for (int id : array) {
          bits.set(id, true);
        }
        // With true the set bits are the ids given, while the fixed test further down shows false
        // giving the clear bits.
        return new BitVectorObjectIterator(bits, MAX, true);
      });
    }
    Tree a = tree(r, depth + 1);
    Tree b = tree(r, depth + 1);
    TreeSet<Integer> out = new TreeSet<>();
    switch (r.nextInt(9)) {
      case 0:
        out.addAll(a.ids);
        out.retainAll(b.ids);
        return new Tree("And(" + a.name + "," + b.name + ")", out,
            () -> new AndObjectIterator(a.build.get(), b.build.get()));
      case 1:
        out.addAll(a.ids);
        out.addAll(b.ids);
        return new Tree("Or(" + a.name + "," + b.name + ")", out,
            () -> new OrObjectIterator(a.build.get(), b.build.get()));
      case 2:
        out.addAll(a.ids);
        out.removeAll(b.ids);
        return new Tree("AndNot(" + a.name + "," + b.name + ")", out,
            () -> new AndNotObjectIterator(a.build.get(), b.build.get()));
      case 3:
        out.addAll(a.ids);
        out.addAll(b.ids);
        TreeSet<Integer> both = new TreeSet<>(a.ids);
        both.retainAll(b.ids);
        out.removeAll(both);
        return new Tree("XOr(" + a.name + "," + b.name + ")", out,
            () -> new XOrObjectIterator(a.build.get(), b.build.get()));
      case 4:
        out.addAll(a.ids);
        out.addAll(b.ids);
        return new Tree("SOr(" + a.name + "," + b.name + ")", out,
            () -> new SOrObjectIterator(a.build.get(), b.build.get()));
      case 5:
        out.addAll(a.ids);
        out.addAll(b.ids);
        return new Tree("CMOr(" + a.name + "," + b.name + ")", out,
            () -> new CMOrObjectIterator(a.build.get(), b.build.get()));
      case 6:
        // Not's expected set is the complement of a's ids over 0 to MAX, for example a={0,5} gives
        // the other 39 ids.
        for (int id = 0; id <= MAX; id++) {
          if (!a.ids.contains(id)) {
            out.add(id);
          }
        }
        return new Tree("Not(" + a.name + ")", out,
            () -> new NotUnaryObjectIterator(a.build.get(), MAX, 1f));
      case 7:
        // FilterAndRank yields the filter a's ids only; b only ranks them.
        out.addAll(a.ids);
        return new Tree("FilterAndRank(" + a.name + "," + b.name + ")", out,
            () -> new FilterAndRankObjectIterator(a.build.get(), b.build.get()));
      default:
        out.addAll(a.ids);
        // And with an All iterator over 0 to MAX leaves a's ids unchanged.
        return new Tree("And(All," + a.name + ")", out,
            () -> new AndObjectIterator(new AllObjectIterator(MAX, 1f), a.build.get()));
    }
  }

  @Test
  public void iteratorTreesGiveTheIdsOfTheirSets() {
    for (int seed = 0; seed < 3000; seed++) {
      // Seeding with the loop index makes every tree reproducible from the seed shown in a failure
      // message.
      Random r = new Random(seed);
      Tree t = tree(r, 0);
      ObjectIterator it = t.build.get();
      List<Integer> got = new ArrayList<>();
      List<Integer> want = new ArrayList<>();
      // Starting at -1 lets the first next or skip reach id 0.
      int current = -1;
      while (true) {
        Integer next;
        boolean found;
        if (r.nextInt(3) == 0) {
          // A skip targets 1 to 6 past the current id, so with current 5 it asks for 6 to 11 and
          // expects the ceiling, which includes the target itself; next expects the id strictly
          // above current.
          int id = current + 1 + r.nextInt(6);
          found = it.skipToID(id);
          next = t.ids.ceiling(id);
        } else {
          found = it.next();
          next = t.ids.higher(current);
        }
        // Both lists record the last step too, so an iterator that ends early or runs on shows as
        // a list difference.
        want.add(next);
        got.add(found ? Integer.valueOf(it.getCurrentID()) : null);
        if (next == null || !found) {
          break;
        }
        assertTrue(it.hasCurrent());
        current = next;
      }
      assertEquals("seed " + seed + " " + t.name, want, got);
      // reset must restart the iterator so a plain pass gives every id of the set in order.
      it.reset();
      got.clear();
      while (it.next()) {
        got.add(it.getCurrentID());
      }
      assertEquals("after reset, seed " + seed + " " + t.name, new ArrayList<>(t.ids), got);
    }
  }

  private static List<String> scored(ObjectIterator it) {
    List<String> out = new ArrayList<>();
    while (it.next()) {
      out.add(it.getCurrentID() + ":" + it.getCurrentScore());
    }
    return out;
  }

  @Test
  public void scoresComeFromTheChildrenOnTheCurrentId() {
    // The static rank switch in Query is cleared for the score checks and restored in finally so
    // later tests see it unchanged.
    boolean pre = Query.sPreJan07Rank;
    Query.sPreJan07Rank = false;
    try {
      ObjectIterator left = new StaticObjectIterator(new int[] {1, 3, 5}, new float[] {0.2f, 0.4f, 0.8f});
      ObjectIterator right = new StaticObjectIterator(new int[] {3, 4}, new float[] {0.6f, 0.5f});
      // SOr takes the larger score where both children hold the id.
      assertEquals(List.of("1:0.2", "3:0.6", "4:0.5", "5:0.8"), scored(new SOrObjectIterator(left, right)));
      // The same two children are reused, so both are reset before each new parent.
      left.reset();
      right.reset();
      // And and Or average by weight; a child off the current id adds 0.
      assertEquals(List.of("3:0.5"), scored(new AndObjectIterator(left, right)));
      left.reset();
      right.reset();
      assertEquals(List.of("1:0.1", "3:0.5", "4:0.25", "5:0.4"), scored(new OrObjectIterator(left, right)));
      left.reset();
      right.reset();
      // AndNot keeps left's ids 1 and 5, which right lacks, with left's scores.
      assertEquals(List.of("1:0.2", "5:0.8"), scored(new AndNotObjectIterator(left, right)));
      left.reset();
      right.reset();
      // FilterAndRank keeps the filter's ids and the rank's scores, 0 where the rank lacks the id.
      ObjectIterator far = new FilterAndRankObjectIterator(right, left);
      assertEquals(List.of("3:0.4", "4:0.0"), scored(far));

      BitVector bits = new BitVector();
      bits.set(2, true);
      bits.set(4, true);
      ObjectIterator clear = new BitVectorObjectIterator(bits, 6, false);
      // With bits 2 and 4 set over 0 to 6 the clear ids are 0, 1, 3, 5, 6: skipping to 2 lands on
      // 3, then next gives 5 and 6 and then ends.
      assertTrue(clear.skipToID(2));
      assertEquals(3, clear.getCurrentID());
      assertTrue(clear.next());
      assertEquals(5, clear.getCurrentID());
      assertTrue(clear.next());
      assertFalse(clear.next());
      ObjectIterator not = new StaticObjectIterator.Inverted(new int[] {0, 2}, 3);
      // Inverting {0,2} over 0 to 3 leaves 1 and 3, each scored -1.0.
      assertEquals(List.of("1:-1.0", "3:-1.0"), scored(not));
      assertFalse(EmptyIterator.instance.next());
    } finally {
      Query.sPreJan07Rank = pre;
    }
  }
}
