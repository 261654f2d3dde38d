/*
 * Keeps the nResults best (id, string key) pairs, where "best" follows a direction chosen at
 * construction. compareScores folds ascending or descending text order into its sign. The same
 * bounded min-heap insert, max-heap build and drain as the numeric collectors can therefore
 * produce the first nResults pairs in the requested order. getIterator returns a
 * TextScoredOrderObjectIterator over best-first copies and leaves the collected heap unchanged.
 */
package com.weldero.search.otsql;

import com.weldero.search.index.IMetadata;
import com.weldero.util.GeneralUtils;

public class TopResultsTextOrder {
  /**
   * Occupied slot count; slots 1..fCount are live and slot 0 is unused.
   */
  private int fCount;
  private int[] fIDs;
  private String[] fScores;
  private IMetadata fMetadata;
  /**
   * Flips both the key order and the external-ID tie-break in compareScores.
   */
  private boolean fAscending;

  /**
   * @param nResults maximum number of results to include
   */
  public TopResultsTextOrder(int nResults, IMetadata met, boolean ascending) {
    fIDs = new int[nResults + 1];
    fScores = new String[nResults + 1];
    fMetadata = met;
    fAscending = ascending;
  }

  public int getCount() {
    return fCount;
  }

  /**
   * Positive means A ranks above B. In ascending mode the comparator's arguments are swapped, so a
   * key the comparator places earlier ranks higher and is listed first. Ties use idB - idA
   * whatever the direction. With metadata, descending favours the lower external ID and ascending
   * the higher one.
   */
  protected int compareScores(int idA, String scoreA, int idB, String scoreB) {
    int x = fAscending ?
      GeneralUtils.StringIgnoreCaseComparator.g.compare(scoreB, scoreA) :
      GeneralUtils.StringIgnoreCaseComparator.g.compare(scoreA, scoreB);
    if (x != 0) return x;
    if (fMetadata == null) {
      return idB - idA;
    } else {
      String externalIDa = fMetadata.getExternalID(idA);
      String externalIDb = fMetadata.getExternalID(idB);
      return fAscending ? externalIDa.compareTo(externalIDb) : externalIDb.compareTo(externalIDa);
    }
  }

  /**
   * Min-heap sift-up: parents ranking above the new pair move down until its slot is found.
   */
  private void addToMinHeap(String[] scores, int[] ids, int size, String score,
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
   * Once full, a pair is admitted only by ranking strictly above the root, which it overwrites
   * before sinking.
   */
  public void add(int id, String score) {
    if (fCount < fIDs.length - 1) {
      addToMinHeap(fScores, fIDs, ++fCount, score, id);
    } else {
      int k, t;
      String s;
      String lowest = fScores[1];
      // no need to do anything if the score is worse than the worst in the collection
      if (compareScores(id, score, fIDs[1], lowest) <= 0) return;

      // Find spot for the new entry.
      k = 1;
      t = k * 2;
      // Walks nodes that have two children; a single trailing left child is tested afterwards.
      while (t + 1 < fIDs.length) {
        if (compareScores(id, score, fIDs[t], fScores[t]) > 0 ||
          compareScores(id, score, fIDs[t + 1], fScores[t + 1]) > 0
                  ) {
          // move the smaller child up
          if (compareScores(fIDs[t], fScores[t], fIDs[t + 1], fScores[t + 1]) >= 0
                    ) {
            // The lower-ranked child moves up, the right one on a tie.
            t++;
          }
          s = fScores[t];
          fScores[k] = s;
          fIDs[k] = fIDs[t];
          k = t;
        } else break;
        t = k * 2;
      }
      // A left child without a sibling can only be the final slot, length - 1.
      if (t < fIDs.length && compareScores(id, score, fIDs[t], fScores[t]) > 0
              ) {
        s = fScores[t];
        fScores[k] = s;
        fIDs[k] = fIDs[t];
        k = t;
      }
      // The evicted root is gone by now, so fCount stays unchanged.
      fScores[k] = score;
      fIDs[k] = id;
    }
  }

  /**
   * Max-heap sift-up for the temporary sort heap; the highest-ranked pair rises to slot 1.
   */
  protected void addToMaxHeap(String[] scores, int[] ids, int size,
                              String score, int id) {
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
   * Pops the root by sinking the entry from slot size along the higher-ranked child (right on a
   * tie) until it ranks above that child; size - 1 entries remain.
   */
  private void removeHeapTop(String[] scores, int[] ids, int size) {
    String s = scores[size];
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
   * Recursive max-heapify within heapSize under compareScores.
   */
  protected void heapify(int heapSize, String[] scoresHeap, int[] idsHeap,
                         int node) {
    int largest;
    String s;
    int id;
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
   * In-place heapsort; reading the slots back to front turns ascending rank into best-first
   * output.
   */
  protected void getSorted_UsingHeapify(int[] targetids,
                                        String[] targetscores,
                                        int[] idsHeap,
                                        String[] scoresHeap) {
    int i;
    int heapSize = idsHeap.length - 1;
    // now put the heap in order!
    for (i = idsHeap.length - 1; i > 1; i--) {
      String s = scoresHeap[1];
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
   * Each pass emits the root as entry i, then removes it.
   */
  protected void getSorted(int[] targetids, String[] targetscores,
                           int[] idsHeap,
                           String[] scoresHeap) {
    int numEntries = idsHeap.length - 1;
    for (int i = 0; i < numEntries; i++) {
      targetids[i] = idsHeap[1];
      targetscores[i] = scoresHeap[1];
      removeHeapTop(scoresHeap, idsHeap, numEntries - i);
    }
  }

  /**
   * numEntries is fCount + 1 so the copy keeps the 1-based layout.
   */
  protected void sortDescending(int[] ids, String[] scores, int numEntries) {
    int[] idsHeap = new int[numEntries];
    String[] scoresHeap = new String[numEntries];
    for (int i = 1; i < numEntries; i++) {
      addToMaxHeap(scoresHeap, idsHeap, i, fScores[i], fIDs[i]);
    }

    // now put the heap in order!
    getSorted(ids, scores, idsHeap, scoresHeap);
  }

  /**
   * Answers getCurrentTextOrder for the current position; the other typed getters throw as in the
   * base.
   */
  public static class TextScoredOrderObjectIterator
    extends TopResultsFloatOrder.ScoredOrderObjectIterator {
    public String[] fScores;

    protected TextScoredOrderObjectIterator(int[] ids, String[] scores) {
      super(ids);
      fScores = scores;
    }

    public String getCurrentTextOrder() {
      return fScores[fPos];
    }
  }

  /**
   * With nothing added this returns an iterator over empty arrays.
   */
  public TextScoredOrderObjectIterator getIterator() {
    // sort descending
    int[] ids = new int[fCount];
    String[] scores = new String[fCount];
    sortDescending(ids, scores, fCount + 1);
    return new TextScoredOrderObjectIterator(ids, scores);
  }

}
