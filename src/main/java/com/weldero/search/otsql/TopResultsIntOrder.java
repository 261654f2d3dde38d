/*
 * Keeps the nResults best (id, int key) pairs in a bounded 1-based min-heap, fIDs/fScores, with
 * the weakest pair at slot 1, and sorts a copy best-first when asked. getIterator builds a
 * temporary max-heap from that copy and drains it into arrays. It then wraps them in
 * IntScoredOrderObjectIterator, which reuses the float collector's cursor; only getCurrentIntOrder
 * is answered there, and the other typed getters still throw.
 */
package com.weldero.search.otsql;

import com.weldero.search.index.IMetadata;

public class TopResultsIntOrder {
  /**
   * Occupied slot count; slots 1..fCount hold the heap and slot 0 stays unused.
   */
  private int fCount;
  private int[] fIDs;
  /**
   * Sized nResults + 1 to match the 1-based layout of fIDs.
   */
  private int[] fScores;
  private IMetadata fMetadata;

  /**
   * @param nResults maximum number of results to include
   */
  public TopResultsIntOrder(int nResults, IMetadata met) {
    fIDs = new int[nResults + 1];
    fScores = new int[nResults + 1];
    fMetadata = met;
  }

  public int getCount() {
    return fCount;
  }

  /**
   * Returns 1 or -1 by direct comparison when keys differ, with no subtraction, so keys near the
   * int limits keep their order. Equal keys prefer the lower internal id, or the lower external ID
   * when metadata is set: ids 3 and 7 both keyed 10 give 7 - 3 = 4, so 3 wins.
   */
  protected int compareScores(int idA, int scoreA, int idB, int scoreB) {
    if (scoreA == scoreB) {
      if (fMetadata == null) {
        return idB - idA;
      } else {
        String externalIDa = fMetadata.getExternalID(idA);
        String externalIDb = fMetadata.getExternalID(idB);
        return externalIDb.compareTo(externalIDa);
      }
    }
    if (scoreA > scoreB) {
      return 1;
    } else return -1;
  }

  /**
   * Sift-up into the min-heap at the caller-counted slot size. Any parent ranking above the new
   * pair is moved down before the pair is stored once.
   */
  private void addToMinHeap(int[] scores, int[] ids, int size, int score,
                            int id) {
    int node, parent;

    node = size;
    parent = node / 2;
    while (node > 1 && compareScores(id, score, ids[parent], scores[parent]) < 0
      ) {
      scores[node] = scores[parent];
      ids[node] = ids[parent];
      node = parent;
      parent = node / 2;
    }

    scores[node] = score;
    ids[node] = id;
  }

  /**
   * At capacity the root is the weakest kept pair. For capacity 2 holding 5 and 8 with 5 at the
   * root, adding 3 returns at once, while adding 6 overwrites 5 and leaves 6 and 8.
   */
  public void add(int id, int score) {
    if (fCount < fIDs.length - 1) {
      addToMinHeap(fScores, fIDs, ++fCount, score, id);
    } else {
      int k, t;
      int s;
      int lowest = fScores[1];
      // no need to do anything if the score is worse than the worst in the collection
      if (compareScores(id, score, fIDs[1], lowest) <= 0) return;

      // Find spot for the new entry.
      k = 1;
      t = k * 2;
      // Covers nodes with two children; the trailing lone left child is checked after the loop.
      while (t + 1 < fIDs.length) {
        if (compareScores(id, score, fIDs[t], fScores[t]) > 0 ||
          compareScores(id, score, fIDs[t + 1], fScores[t + 1]) > 0
                  ) {

          // move the smaller child up
          if (compareScores(fIDs[t], fScores[t], fIDs[t + 1], fScores[t + 1]) >= 0
                    ) {

            // Promotes the smaller child, or the right one on a tie, so heap order holds against
            // the sibling that stays.
            t++;
          }
          s = fScores[t];
          fScores[k] = s;
          fIDs[k] = fIDs[t];
          k = t;
        } else break;
        t = k * 2;
      }
      // Only the last slot, length - 1, can be a left child without a sibling.
      if (t < fIDs.length && compareScores(id, score, fIDs[t], fScores[t]) > 0
              ) {
        s = fScores[t];
        fScores[k] = s;
        fIDs[k] = fIDs[t];
        k = t;
      }
      fScores[k] = score;
      fIDs[k] = id;
    }
  }

  /**
   * Max-heap sift-up used by sortDescending; better pairs rise toward slot 1.
   */
  protected void addToMaxHeap(int[] scores, int[] ids, int size, int score,
                              int id) {
    int node, parent;

    node = size;
    parent = node / 2;
    while (node > 1 && compareScores(id, score, ids[parent], scores[parent]) > 0
      ) {
      scores[node] = scores[parent];
      ids[node] = ids[parent];
      node = parent;
      parent = node / 2;
    }

    scores[node] = score;
    ids[node] = id;
  }

  /**
   * Pops the root by sinking the last entry (slot size) through slots 1..size-1 along the larger
   * child, right on a tie. It stops when that entry ranks above the child, and the heap then holds
   * size - 1 entries.
   */
  private void removeHeapTop(int[] scores, int[] ids, int size) {
    int s = scores[size];
    int m, id = ids[size], k, t;

    k = 1;
    t = k * 2;
    while (t < size) {
      // follow the larger child
      if (t + 1 < size &&
        (compareScores(ids[t], scores[t], ids[t + 1], scores[t + 1]) <= 0
        )) {
        if (compareScores(id, s, ids[t + 1], scores[t + 1]) > 0) break;
        m = t + 1;
      } else {
        if (compareScores(id, s, ids[t], scores[t]) > 0) break;
        m = t;
      }
      scores[k] = scores[m];
      ids[k] = ids[m];
      k = m;
      t = k * 2;
    }

    scores[k] = s;
    ids[k] = id;
  }

  /**
   * Recursive max-heapify: swaps node with its higher-ranked child within heapSize and continues
   * down from that child.
   */
  protected void heapify(int heapSize, int[] scoresHeap, int[] idsHeap,
                         int node) {
    int largest;
    int s, id;
    int left = node * 2;
    int right = left + 1;
    if ((left <= heapSize) && compareScores(idsHeap[left],
      scoresHeap[left], idsHeap[node], scoresHeap[node]) > 0) {
      largest = left;
    } else {
      largest = node;
    }
    if ((right <= heapSize) &&
      (compareScores(idsHeap[right], scoresHeap[right],
        idsHeap[largest], scoresHeap[largest]) > 0
      )) largest = right;

    if (largest != node) {
      s = scoresHeap[node];
      id = idsHeap[node];
      scoresHeap[node] = scoresHeap[largest];
      idsHeap[node] = idsHeap[largest];
      scoresHeap[largest] = s;
      idsHeap[largest] = id;
      heapify(heapSize, scoresHeap, idsHeap, largest);
    }

  }

  /**
   * Heapsort that leaves slots in ascending rank, copied out from the back so targets are
   * best-first.
   */
  protected void getSorted_UsingHeapify(int[] targetids,
                                        int[] targetscores,
                                        int[] idsHeap,
                                        int[] scoresHeap) {
    int i;
    int heapSize = idsHeap.length - 1;
    // now put the heap in order!
    for (i = idsHeap.length - 1; i > 1; i--) {
      int s = scoresHeap[1];
      int id = idsHeap[1];

      scoresHeap[1] = scoresHeap[i];
      idsHeap[1] = idsHeap[i];

      scoresHeap[i] = s;
      idsHeap[i] = id;

      heapSize--;
      heapify(heapSize, scoresHeap, idsHeap, 1);

    }

    // now turn it into an array
    int idx = 0;
    for (i = idsHeap.length - 1; i > 0; i--) {
      targetids[idx] = idsHeap[i];
      targetscores[idx] = scoresHeap[i];
      idx++;
    }

  }

  /**
   * Each pass copies the current best pair to position i and removeHeapTop shrinks the heap by
   * one. So [_, 9, 5, 7] gives 9, 7, 5.
   */
  protected void getSorted(int[] targetids, int[] targetscores, int[] idsHeap,
                           int[] scoresHeap) {
    int numEntries = idsHeap.length - 1;
    for (int i = 0; i < numEntries; i++) {
      targetids[i] = idsHeap[1];
      targetscores[i] = scoresHeap[1];
      removeHeapTop(scoresHeap, idsHeap, numEntries - i);
    }
  }

  /**
   * Builds the 1-based max-heap from slots 1..numEntries-1 of the collector without changing fIDs
   * or fScores.
   */
  protected void sortDescending(int[] ids, int[] scores, int numEntries) {
    int[] idsHeap = new int[numEntries];
    int[] scoresHeap = new int[numEntries];
    for (int i = 1; i < numEntries; i++) {
      addToMaxHeap(scoresHeap, idsHeap, i, fScores[i], fIDs[i]);
    }

    // now put the heap in order!
    getSorted(ids, scores, idsHeap, scoresHeap);
  }

  /**
   * Reuses the float collector's cursor and answers only the int key for the current position.
   */
  public static class IntScoredOrderObjectIterator
    extends TopResultsFloatOrder.ScoredOrderObjectIterator {
    public int[] fScores;

    protected IntScoredOrderObjectIterator(int[] ids, int[] scores) {
      super(ids);
      fScores = scores;
    }

    public int getCurrentIntOrder() {
      return fScores[fPos];
    }
  }

  /**
   * An empty collector yields empty arrays, so next returns false at once.
   */
  public IntScoredOrderObjectIterator getIterator() {
    // sort descending
    int[] ids = new int[fCount];
    int[] scores = new int[fCount];
    sortDescending(ids, scores, fCount + 1);
    return new IntScoredOrderObjectIterator(ids, scores);
  }

}
