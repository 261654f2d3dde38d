/*
 * Keeps the nResults best (id, float score) pairs offered to add and returns them best-first. The
 * pairs live in the parallel 1-based arrays fIDs and fScores, which form a min-heap under
 * compareScores, so the weakest kept pair sits at index 1 and a newcomer only has to beat it.
 * getIterator copies the kept pairs into a temporary max-heap, drains that into plain arrays and
 * wraps them in FloatScoredOrderObjectIterator. Because only the copy is sorted, add can still be
 * called after getIterator. The nested ScoredOrderObjectIterator is also the base of the int and
 * text iterators.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IMetadata;

/**
 * Class used for collecting top ranking results
 */
public class TopResultsFloatOrder {
  /**
   * Number of occupied heap slots; slots 1..fCount are valid and slot 0 is never used.
   */
  private int fCount;
  /**
   * Sized nResults + 1 because slot 0 is skipped, which keeps the children of slot n at 2n and 2n
   * + 1 and its parent at n / 2.
   */
  private int[] fIDs;
  private float[] fScores;
  /**
   * May be null; when set, it breaks ties between equal scores by external ID instead of by
   * internal id.
   */
  private IMetadata fMetadata;

  /**
   * @param nResults maximum number of results to include
   */
  public TopResultsFloatOrder(int nResults, IMetadata met) {
    fIDs = new int[nResults + 1];
    fScores = new float[nResults + 1];
    fMetadata = met;
  }

  public int getCount() {
    return fCount;
  }

  /**
   * A positive result means A ranks above B. Different scores are ordered by Float.compare. Equal
   * scores prefer the lower internal id, or with metadata the lexicographically lower external ID:
   * for ids 3 and 7 that both score 0.5, the result is 7 - 3 = 4, so 3 ranks higher.
   */
  protected int compareScores(int idA, float scoreA, int idB, float scoreB) {
    if (scoreA == scoreB) {
      if (fMetadata == null) {
        return idB - idA;
      } else {
        String externalIDa = fMetadata.getExternalID(idA);
        String externalIDb = fMetadata.getExternalID(idB);
        return externalIDb.compareTo(externalIDa);
      }
    } else {
      return Float.compare(scoreA, scoreB);
    }
  }

  /**
   * Sift-up insert: size is the new slot, which the caller has already counted. Parents that rank
   * below the new entry shift down one level before it is written once: inserting 0.2 into [_,
   * 0.5, 0.9] at slot 3 moves 0.5 to slot 3 and puts 0.2 at slot 1.
   */
  private void addToMinHeap(float[] scores, int[] ids, int size, float score,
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
   * Below capacity, every pair is inserted. At capacity, a pair that ranks strictly above the root
   * overwrites it and sinks, so fCount stays at nResults.
   */
  public void add(int id, float score) {
    if (fCount < fIDs.length - 1) {
      addToMinHeap(fScores, fIDs, ++fCount, score, id);
    } else {
      int k, t;
      float s;
      float lowest = fScores[1];
      // no need to do anything if the score is worse than the worst in the collection
      if (compareScores(id, score, fIDs[1], lowest) <= 0) return;

      // Find spot for the new entry.
      k = 1;
      t = k * 2;
      // This loop handles only nodes that have both children; a lone left child on the last level
      // is handled after it.
      while (t + 1 < fIDs.length) {
        if (compareScores(id, score, fIDs[t], fScores[t]) > 0 ||
          compareScores(id, score, fIDs[t + 1], fScores[t + 1]) > 0
                  ) {
          // move the smaller child up
          if (compareScores(fIDs[t], fScores[t], fIDs[t + 1], fScores[t + 1]) >= 0
                    ) {
            // The smaller child is promoted, and on a tie it is the right one. The sibling left
            // behind then still ranks at least as high as its new parent.
            t++;
          }
          s = fScores[t];
          fScores[k] = s;
          fIDs[k] = fIDs[t];
          k = t;
        } else break;
        t = k * 2;
      }
      // A lone left child exists only at t = length - 1. For example, with capacity 4, slot 2 has
      // child 4 but no slot 5.
      if (t < fIDs.length && compareScores(id, score, fIDs[t], fScores[t]) > 0
              ) {
        s = fScores[t];
        fScores[k] = s;
        fIDs[k] = fIDs[t];
        k = t;
      }
      // The old root has been overwritten, either by a promoted child or here, so it is evicted
      // without any separate removal.
      fScores[k] = score;
      fIDs[k] = id;
    }
  }

  /**
   * Same sift-up as addToMinHeap with the comparison reversed, so the best entry rises to slot 1;
   * sortDescending builds its temporary heap with it.
   */
  protected void addToMaxHeap(float[] scores, int[] ids, int size, float score,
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
   * Removes the max-heap root by moving the entry at slot size down from slot 1 through slots
   * 1..size-1, leaving size - 1 entries. It follows the larger child, taking the right one on a
   * tie, and stops once the moved entry ranks above that child.
   */
  private void removeHeapTop(float[] scores, int[] ids, int size) {
    float s = scores[size];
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
   * Recursive max-heapify over slots 1..heapSize: swaps node with its best child and repeats at
   * that child until neither child ranks above it.
   */
  protected void heapify(int heapSize, float[] scoresHeap, int[] idsHeap,
                         int node) {
    int largest;
    float s;
    int id;
    int left = node * 2;
    int right = left + 1;
    if (left <= heapSize && compareScores(idsHeap[left],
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
   * In-place heapsort of a full max-heap: each pass swaps the root to the end and re-heapifies the
   * shrunken heap, so slots end in ascending rank. The second loop then reads them from the back,
   * best-first.
   */
  protected void getSorted_UsingHeapify(int[] targetids,
                                        float[] targetscores,
                                        int[] idsHeap,
                                        float[] scoresHeap) {
    int i;
    int heapSize = idsHeap.length - 1;
    // now put the heap in order!
    for (i = idsHeap.length - 1; i > 1; i--) {
      float s = scoresHeap[1];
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
   * Drains the max-heap best-first, shrinking it by one per pass. For [_, 9, 5, 7]: 9 is taken and
   * 7 moves to the root, then 7 is taken, then 5.
   */
  protected void getSorted(int[] targetids, float[] targetscores, int[] idsHeap,
                           float[] scoresHeap) {
    int numEntries = idsHeap.length - 1;
    for (int i = 0; i < numEntries; i++) {
      targetids[i] = idsHeap[1];
      targetscores[i] = scoresHeap[1];
      removeHeapTop(scoresHeap, idsHeap, numEntries - i);
    }
  }

  /**
   * numEntries is fCount + 1, so the temporary arrays are 1-based like fIDs; fIDs and fScores are
   * only read here.
   */
  protected void sortDescending(int[] ids, float[] scores, int numEntries) {
    int[] idsHeap = new int[numEntries];
    float[] scoresHeap = new float[numEntries];
    for (int i = 1; i < numEntries; i++) {
      addToMaxHeap(scoresHeap, idsHeap, i, fScores[i], fIDs[i]);
    }

    // now put the heap in order!
    getSorted(ids, scores, idsHeap, scoresHeap);
  }

  /**
   * Forward cursor over best-first arrays. fPos starts at -1, so next must succeed before
   * getCurrentID is used. The typed getters here throw, and each subclass overrides only the one
   * for its key type.
   */
  public abstract static class ScoredOrderObjectIterator {
    public int[] fIDs;
    public int fPos;

    protected ScoredOrderObjectIterator(int[] ids) {
      fIDs = ids;
      fPos = -1;
    }

    /**
     * The argument is used directly as the array position, and the assertion demands it lies ahead
     * of the current one.
     */
    public boolean skipToID(int id) {
      assert fPos < id;
      fPos = id;
      return hasCurrent();
    }

    public boolean hasCurrent() {
      return fPos < fIDs.length;
    }

    public boolean next() {
      return ++fPos < fIDs.length;
    }

    public int getCurrentID() {
      return fIDs[fPos];
    }

    public float getCurrentScore() {
      throw new SearchRuntimeException("Should never be called");
    }

    public int getCurrentIntOrder() {
      throw new SearchRuntimeException("Should never be called");
    }

    public String getCurrentTextOrder() {
      throw new SearchRuntimeException("Should never be called");
    }
  }

  public static class FloatScoredOrderObjectIterator
    extends ScoredOrderObjectIterator {
    public float[] fScores;

    protected FloatScoredOrderObjectIterator(int[] ids, float[] scores) {
      super(ids);
      fScores = scores;
    }

    public float getCurrentScore() {
      return fScores[fPos];
    }
  }

  /**
   * With no pairs added, the arrays are empty and the iterator's first next returns false.
   */
  public FloatScoredOrderObjectIterator getIterator() {
    // sort descending
    int[] ids = new int[fCount];
    float[] scores = new float[fCount];
    sortDescending(ids, scores, fCount + 1);

    return new FloatScoredOrderObjectIterator(ids, scores);
  }
}
