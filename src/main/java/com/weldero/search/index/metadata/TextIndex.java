/*
 * Keeps, for each integer token ID, an ascending list of non-negative object IDs, stored as deltas
 * from a 0 baseline with runs of equal deltas collapsed into (delta, repeat) pairs. Every run
 * except the last is written as varint bytes in a Store block, while the last run is held in the
 * per-token vectors as its delta, repeat count and end value. add either extends the trailing run
 * or splices a smaller value into a stored entry or the run, and delete(int, int) removes one
 * value by merging its two neighbouring deltas into one. Store and vectors must therefore change
 * together, and IndexIterator reads a list by walking the block and then the trailing run.
 * doPersist and doHydrate write and read the counters, the vectors and then each non-empty block,
 * in one fixed order.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.VariableLengthIntegerList;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.GeneralUtils;
import com.weldero.util.IntIterator;
import com.weldero.util.Reference;
import com.weldero.util.VarLengthInt;

import java.io.IOException;
import java.util.HashSet;

/**
The TextIndex class provides a MetadataPersist-aware 
inverted index for storing mappings from a term to 
zero or more objects. Each such collection will be 
referred to here as a "delta list".

Delta lists are accessed by a numeric term ID.
<p>
A delta list is a sequence of deltas, each optionally 
repeated. For each term in use, vectors hold the most 
recently added value, the most recent delta and how 
many times that delta repeats; this trailing delta is 
kept out of the store until a different delta is 
appended.
<p>
Each value can appear in a delta list at most once.
Zero and positive values are allowed as values.
 */

public class TextIndex implements Profileable
{

    /**
     * Starting size of the four Basic vectors created below; the second constructor argument is
     * the value each vector reports for unset entries.
     */
    protected static int sInitialVectorSize = 8;
    /**
     * Token ID threshold: the first setter write at or above it switches all four vectors to block
     * vectors through changeVectors, and doHydrate switches early when the saved fMaxTokenID
     * reaches it.
     */
    protected static int sMaxVectorSizeBeforeChange = 512;

    /**
     * Per token, the largest value in the list, or -1 when the list is empty; add compares new
     * values with it to choose between append and insert.
     */
    protected IntVector fLastValues = new IntVector.Basic(sInitialVectorSize, -1);
    /**
     * Per token, the delta of the trailing run, which has not been written to the store. For a
     * list's first value this is the value itself, measured from 0.
     */
    protected IntVector fLastDeltas = new IntVector.Basic(sInitialVectorSize, -1);
    /**
     * Per token, how many times the trailing delta repeats; 0 marks an empty list, which
     * getIterator tests when there is no block.
     */
    protected IntVector fDeltaCounts = new IntVector.Basic(sInitialVectorSize, 0);
    /**
     * Per token, the number of add calls, including adds of a value already present; IndexIterator
     * receives it as the term count for scoring.
     */
    protected IntVector fCounts = new IntVector.Basic(sInitialVectorSize, 0);
    /**
     * Stays true until changeVectors has run once, so the setters switch vectors at most once per
     * instance.
     */
    protected boolean fCheckToChangeVectors = true;

    /**
     * Highest token ID ever passed to add; doPersist scans blocks from 0 through this ID.
     */
    protected int fMaxTokenID;
    /**
     * Object count, raised by add(int, IntIterator) and lowered by delete(int, IntIterator,
     * HashSet); passed to IndexIterator for scoring.
     */
    protected int fNValues;
    /**
     * Token occurrences over all added objects, counted once per token the iterator yields,
     * repeats included.
     */
    protected int fTotalCount;
    /**
     * One byte block per token ID. An even varint 2d is a single delta d; an odd varint 2d+1 is
     * followed by a repeat count. Example: values 3, 5, 7, 10 give block [6, 5, 2] (3 once, 2
     * twice), with the trailing delta 3 kept in the vectors.
     */
    protected Store store = Store.Factory.create(1);

    /**
     * Only type 204 is accepted. The three counters are written first, then the four vectors
     * tagged 101 in a fixed order, then one (token ID, bytes) record per non-empty block, then -1;
     * doHydrate reads in exactly this order.
     */
    protected void doPersist(MetadataPersist.Output output, int type) throws IOException {
        if (type != 204) {
            throw new SearchRuntimeException("Unknown type specified.");
        }
        output.writeInt(fMaxTokenID);
        output.writeInt(fNValues);
        output.writeInt(fTotalCount);
        output.doTypeAndObject(101, fLastValues);
        output.doTypeAndObject(101, fLastDeltas);
        output.doTypeAndObject(101, fDeltaCounts);
        output.doTypeAndObject(101, fCounts);

        // now same for our store
        for (int i=0, size=fMaxTokenID+1; i<size; i++) {
            // Token IDs above fMaxTokenID are never passed to add, so this range covers every
            // block written through add; IDs with no block write nothing.
            byte[] bytes = (byte[])store.get(i, BlockUtils.byteFactory);
            
            if (bytes != null) {
                output.writeInt(i);
                output.writeByteArray(bytes);
            }
        }
        // Token IDs in the records are non-negative, so -1 marks the end of the list for
        // doHydrate.
        output.writeInt(-1);
    }
    /**
     * Reads what doPersist wrote, in the same order, into this instance's vectors and store; any
     * other type is rejected as in doPersist.
     */
    protected void doHydrate(MetadataPersist.Input input, int type) throws IOException, ClassNotFoundException {
        if (type != 204) {
            throw new SearchRuntimeException("Unknown type specified.");
        }
        fMaxTokenID = input.readInt();
        fNValues = input.readInt();
        fTotalCount = input.readInt();
        // Switching before the vectors are filled matters: otherwise, once entries above 511 had
        // been read into Basic vectors, a later setter call would run changeVectors, which copies
        // only indices below 512 and would drop the rest.
        if (fMaxTokenID >= sMaxVectorSizeBeforeChange) {
            changeVectors();
        }
        input.doTypeAndObject(101, fLastValues);
        input.doTypeAndObject(101, fLastDeltas);
        input.doTypeAndObject(101, fDeltaCounts);
        input.doTypeAndObject(101, fCounts);

        Store.SetIterator setIterator;
        SingleBlockIterator sourceIterator;
        byte[] buffer;
        Reference.Int bufSize;
        // The buffer is replaced by whatever readByteArray returns and passed back in on the next
        // record; bufSize.value tells how many of its bytes belong to the current record.
        buffer = new byte[1024];
        bufSize = new Reference.Int();

        setIterator = store.getSetIterator();
        // One iterator is reset over each record's bytes and handed to the store for that token
        // index.
        sourceIterator = new SingleBlockIterator();
        for (;;) {
            int index = input.readInt();
            // -1 is the terminator written by doPersist.
            if (index==-1) break;

            buffer = input.readByteArray(buffer, bufSize);
            sourceIterator.reset(buffer, 0, bufSize.value);
            setIterator.set(index, sourceIterator);
        }
    }

    /**
       Switches the vectors to block vectors, keeping the first
       sMaxVectorSizeBeforeChange entries.
     */
    protected void changeVectors() {
        // Each vector is replaced by a block vector with the same default value, copying indices 0
        // to 511. Setters call this before their first write at or above 512, so every entry
        // written through them is below that index at the time of the copy.
        IntVector old = fLastValues;
        fLastValues = new IntVector.Block(0, -1);
        int i;
        for (i=0; i<sMaxVectorSizeBeforeChange; i++) {
            fLastValues.set(i, old.get(i));
        }
        old = fLastDeltas;
        fLastDeltas = new IntVector.Block(0, -1);
        for (i=0; i<sMaxVectorSizeBeforeChange; i++) {
            fLastDeltas.set(i, old.get(i));
        }
        old = fDeltaCounts;
        fDeltaCounts = new IntVector.Block(0, 0);
        for (i=0; i<sMaxVectorSizeBeforeChange; i++) {
            fDeltaCounts.set(i, old.get(i));
        }
        old = fCounts;
        fCounts = new IntVector.Block(0, 0);
        for (i=0; i<sMaxVectorSizeBeforeChange; i++) {
            fCounts.set(i, old.get(i));
        }
        
        // Later setter calls skip the check, so the switch and copy happen only once.
        fCheckToChangeVectors = false;
    }

    /**
     * Each of the four setters runs the same check before writing, so whichever setter first sees
     * a token ID of 512 or more switches all four vectors together.
     */
    protected void setLastValue(int tokenID, int v) {
        if (fCheckToChangeVectors && tokenID >= sMaxVectorSizeBeforeChange) {
            changeVectors();
        }
        fLastValues.set(tokenID, v);
    }
    protected void setLastDelta(int tokenID, int v) {
        if (fCheckToChangeVectors && tokenID >= sMaxVectorSizeBeforeChange) {
            changeVectors();
        }
        fLastDeltas.set(tokenID, v);
    }
    protected void setDeltaCount(int tokenID, int v) {
        if (fCheckToChangeVectors && tokenID >= sMaxVectorSizeBeforeChange) {
            changeVectors();
        }
        fDeltaCounts.set(tokenID, v);
    }
    protected void setCount(int tokenID, int v) {
        if (fCheckToChangeVectors && tokenID >= sMaxVectorSizeBeforeChange) {
            changeVectors();
        }
        fCounts.set(tokenID, v);
    }
    
    /**
     * Sums the four vectors and the store, plus 12 bytes for the three int counters.
     */
    public long getSpace() {
        return fLastValues.getSpace()
            + fLastDeltas.getSpace()
            + fDeltaCounts.getSpace()
            + fCounts.getSpace()
            + 12 // 3 ints
            + store.getSpace()
            ;
    }

    /**
     * Records the class name, a memory figure only when MEMORY is requested, and the four vectors
     * and the store at inverted-index detail level.
     */
    public void profile(ProfileType type, Profile p) {
        p.setClassId(TextIndex.class.getName());
        if (type.isType(ProfileType.MEMORY)) {
            p.set("memoryAllocated", ProfileType.MEMORY,
                2, 12
            );
        }
        p.set("lastValues", ProfileLevel.INVERTEDINDICES_DETAILS, fLastValues);
        p.set("lastDeltas", ProfileLevel.INVERTEDINDICES_DETAILS, fLastDeltas);
        p.set("deltaCounts", ProfileLevel.INVERTEDINDICES_DETAILS, fDeltaCounts);
        p.set("counts", ProfileLevel.INVERTEDINDICES_DETAILS, fCounts);
        p.set("indexStore", ProfileLevel.INVERTEDINDICES_DETAILS, store);
    }

    /**
     * Called by add when newID is above the list's last value. If the new delta equals the
     * trailing delta, only the repeat count grows; otherwise the old trailing run is written to
     * the block and a new run of one starts. Trace: last 7 with run 2×2 and newID 10 writes [5, 2]
     * and leaves delta 3, count 1.
     */
    protected void append(int tokenID, int newID, int lastID) {
        int del = fLastDeltas.get(tokenID);
        int count = fDeltaCounts.get(tokenID);
        int newDel = newID - lastID;
        if (del - newDel == 0) {
            setDeltaCount(tokenID,count+1);
        } else {
            int size = size2(del);
            // A run of one is written as the single varint del*2; longer runs need the flagged
            // del*2+1 followed by the count.
            if (count == 1) {
                byte[] list = new byte[size];
                encode(list,0,del*2);
                // Position -1 with length 0 is the form this class uses to write bytes at the end
                // of the token's block, just ahead of the trailing run held in the vectors.
                store.edit(tokenID, new SingleBlockIterator(list, 0, size), -1, 0);
            } else {
                size += size1(count);
                byte[] list = new byte[size];
                int loc = encode(list, 0, (del*2)+1);
                encode(list, loc, count);
                store.edit(tokenID, new SingleBlockIterator(list, 0, size), -1, 0);
            }
            // The flushed run is now in the store, so the vectors start the new run of one at
            // newDel.
            setLastDelta(tokenID, newDel);
            setDeltaCount(tokenID, 1);
        }
    }

    /**
     * size1 is the varint size of a; size2 is the size of a single delta a, stored as 2a.
     */
    static int size1(int a) {
        return VarLengthInt.getEncodedSize(a);
    }

    static int size2(int a) {
        return VarLengthInt.getEncodedSize(a*2);
    }

    /**
     * Writes a as a varint at pos and returns the position just past it; the longer overloads
     * chain this to write their values back to back.
     */
    static int encode(byte[] loc, int pos, int a) {
        return VarLengthInt.encode(a, loc, pos);
    }

    static int encode(byte[] loc, int pos, int a, int b) {
        pos = encode(loc, pos, a);
        return encode(loc, pos, b);
    }

    static int encode(byte[] loc, int pos, int a, int b, int c) {
        pos = encode(loc, pos, a);
        return encode(loc, pos, b, c);
    }

    static int encode(byte[] loc, int pos, int a, int b, int c, int d) {
        pos = encode(loc, pos, a);
        return encode(loc, pos, b, c, d);
    }

    static int encode(byte[] loc, int pos, int a, int b, int c, int d, int e) {
        pos = encode(loc, pos, a);
        return encode(loc, pos, b, c, d, e);
    }

    /**
     * Replaces bytes s up to e of the token's block with the given values as varints; callers pass
     * -1, -1 to write at the end of the block instead. The overloads differ only in how many
     * values they write.
     */
    private void replace(int tokenID, int s, int e, int a) {
        byte[] edit = new byte[size1(a)];
        VarLengthInt.encode(a, edit, 0);
        store.edit(tokenID, new SingleBlockIterator(edit, 0, edit.length), s, e-s);
    }

    private void replace(int tokenID, int s, int e, int a, int b) {
        byte[] edit = new byte[size1(a)+size1(b)];
        encode(edit, 0, a, b);
        store.edit(tokenID, new SingleBlockIterator(edit, 0, edit.length), s, e-s);
    }

    private void replace(int tokenID, int s, int e, int a, int b, int c) {
        byte[] edit = new byte[size1(a)+size1(b)+size1(c)];
        encode(edit, 0, a, b, c);
        store.edit(tokenID, new SingleBlockIterator(edit, 0, edit.length), s, e-s);
    }

    private void replace(int tokenID, int s, int e, int a, int b, int c, int d) {
        byte[] edit = new byte[size1(a)+size1(b)+size1(c)+size1(d)];
        encode(edit, 0, a, b, c, d);
        store.edit(tokenID, new SingleBlockIterator(edit, 0, edit.length), s, e-s);
    }

    private void replace(int tokenID, int s, int e, int a, int b, int c, int d, int ee) {
        byte[] edit = new byte[size1(a)+size1(b)+size1(c)+size1(d)+size1(ee)];
        encode(edit, 0, a, b, c, d, ee);
        store.edit(tokenID, new SingleBlockIterator(edit, 0, edit.length), s, e-s);
    }

    /**
     * Byte size of the first loc deltas of a run that is being split: nothing for 0, one single
     * delta for 1, and a (2del+1, loc) pair for more.
     */
    static int prefixSize(int loc, int del) {
        if (loc > 1) {
            return size2(del) + size1(loc);
        } else {
            return loc == 0 ? 0 : size2(del);
        }
    }

    /**
     * Writes the prefix sized by prefixSize and returns the new position; loc 0 writes nothing.
     */
    static int encodePrefix(byte[] buffer, int pos, int loc, int del) {
        if (loc == 1) {
            pos = encode(buffer, pos, del*2); // del then del at end
        } else if (loc > 1) {
            pos = encode(buffer, pos, del*2+1); // del repeated then del at end
            pos = encode(buffer, pos, loc);
        }
        return pos;
    }

    /**
     * Deltas of the run left after the split delta: count-loc-1, which is also 1 when loc is
     * count-2. Example: loc 0, count 5 gives 4.
     */
    static int suffixCount(int loc, int count) {
        return loc < count-2 ? count-loc-1 : 1;
    }

    /**
     * Bytes for the deltas left after the split delta: a pair when two or more remain, a single
     * delta when one remains, nothing when loc is the run's last delta.
     */
    static int suffixSize(int loc, int del, int count) {
        if (loc < count-2) {
            return size2(del) + size1(count-loc-1);
        } else if (loc > count-2) {
            return 0;
        } else {
            return size2(del);
        }
    }

    /**
     * Writes what suffixSize measured, choosing the same three cases, and returns the new
     * position.
     */
    static int encodeSuffix(byte[] buffer, int pos, int loc, int del, int count) {
        if (loc == count-2) { // singleton
            pos = encode(buffer, pos, del*2);
        } else if (loc < count-2) {
            pos = encode(buffer, pos, del*2+1);
            pos = encode(buffer, pos, count-loc-1);
        }
        return pos;
    }

    /**
     * newID lies above priorID, the last stored value or the 0 baseline, and below lastID, so it
     * falls inside the trailing run. The part of the run up to newID is written to the block; the
     * rest stays in the vectors.
     */
    protected void insertBeforeLast(int tokenID, int newID, int lastID, int priorID) {
        int lastDel = fLastDeltas.get(tokenID); // del to last
        int lastCount = fDeltaCounts.get(tokenID); // repeat count of the last delta
        byte[] edit = null;
        // A one-delta run is split in two: newID-priorID goes to the block and lastID-newID
        // becomes the trailing delta. Example: prior 4, last 10, new 7 stores 3 and keeps 3.
        if (lastCount == 1) {
            setLastDelta(tokenID,lastID - newID);
            setDeltaCount(tokenID, 1);
            int newDel = newID - priorID;
            edit = new byte[size2(newDel)];
            encode(edit, 0, newDel * 2);
        } else {

            // loc counts the whole deltas before newID, newDel is its distance past that value and
            // suffixDel its distance to the next one. Example: prior 0, run 4×3 (4, 8, 12), new 6
            // gives loc 1, newDel 2, suffixDel 2.
            int loc = (newID - priorID) / lastDel;
            int newDel = (newID - priorID) % lastDel;
            int suffixDel = lastDel - newDel;
            // The split falls before the run's last delta, so the block gets the prefix, newDel
            // and suffixDel, and the run keeps lastDel with lastCount-loc-1 repeats. Trace for 6:
            // block [8, 4, 4] and trailing 4×1, giving 4, 6, 8, 12.
            if (loc < lastCount-1) { // loc is a repeat and newDel a singleton
                edit = new byte[
                    prefixSize(loc, lastDel) +
                    size2(newDel) +
                    size2(suffixDel)
                ];
                int loc1 = encodePrefix(edit, 0, loc, lastDel);
                loc1 = encode(edit, loc1, newDel*2, suffixDel*2);
                setDeltaCount(tokenID, suffixCount(loc, lastCount));
            } else {
                // The split falls in the run's last delta, so the trailing delta becomes
                // suffixDel. Trace for 10 in 4, 8, 12: loc 2, block [9, 2, 4], trailing 2×1,
                // giving 4, 8, 10, 12.
                edit = new byte[
                    prefixSize(loc, lastDel) +
                    size2(newDel)
                ];
                int loc1 = encodePrefix(edit, 0, loc, lastDel);
                loc1 = encode(edit, loc1, newDel*2);
                setLastDelta(tokenID, suffixDel);
                setDeltaCount(tokenID, 1);
            }
        }
        store.edit(tokenID, new SingleBlockIterator(edit, 0, edit.length), -1, 0);
    }

    /**
     * Cursor over one token's block. Each next call decodes one entry and records its byte range
     * and its value range, starting from a 0 baseline.
     */
    private static class DeltaDecoder {
        /**
         * Start and end positions are the entry's byte offsets. fStartValue is the value before
         * the entry (the previous entry's last value, or 0), and fEndValue is the entry's last
         * value.
         */
        public int fDelta, fRepeat, fStartPosition, fEndPosition, fStartValue, fEndValue;

        public byte[] fBuffer;

        DeltaDecoder(byte[] buffer) {
            fBuffer = buffer;
        }

        /**
         * Example on [6, 5, 2]: the first call gives delta 3, repeat 1, values 0 to 3 and bytes 0
         * to 1; the second gives delta 2, repeat 2, values 3 to 7 and bytes 1 to 3.
         */
        void next() {
            fStartValue = fEndValue;
            fStartPosition = fEndPosition;
            int dd = VarLengthInt.decode(fBuffer, fEndPosition);
            fDelta = dd / 2;
            if ((dd & 1) == 0) { // just delta
                fRepeat = 1;
            } else {
                // An odd first varint flags a pair, so the cursor skips it and reads the repeat
                // count that follows.
                fEndPosition = VarLengthInt.skipValues(fBuffer, fEndPosition, 1);
                fRepeat = VarLengthInt.decode(fBuffer, fEndPosition);
            }
            fEndPosition = VarLengthInt.skipValues(fBuffer, fEndPosition, 1);
            fEndValue = fStartValue + fDelta * fRepeat;
        }

        /**
         * Becomes true once the last entry has been decoded; callers use it to tell whether the
         * current entry is the block's final one.
         */
        boolean isAtEnd() {
            return fEndPosition >= fBuffer.length;
        }

        /**
         * newID lies between fStartValue and fEndValue of the current entry. The entry's bytes are
         * rewritten as prefix, newDel, suffixDel and suffix, using the same split as
         * insertBeforeLast. Example: delta 3, repeat 4 from 0 with newID 7 becomes [7, 2, 2, 4,
         * 6], giving 3, 6, 7, 9, 12.
         */
        void insert(Store store, int storeID, int newID) {
            int loc = (newID - fStartValue) / fDelta;
            int newDel = (newID - fStartValue) % fDelta;
            int suffixDel = fDelta - newDel;
            byte[] edit = new byte[
                prefixSize(loc, fDelta) +
                size2(newDel) +
                size2(suffixDel) +
                suffixSize(loc, fDelta, fRepeat)
            ];
            int loc2 = encodePrefix(edit, 0, loc, fDelta);
            loc2 = encode(edit, loc2, newDel*2, suffixDel*2);
            loc2 = encodeSuffix(edit, loc2, loc, fDelta, fRepeat);
            store.edit(storeID, new SingleBlockIterator(edit, 0, edit.length), fStartPosition, fEndPosition-fStartPosition);
        }
    }

    /**
     * Called by add when newID is below the last value. It finds the first stored entry that
     * reaches newID, or falls through to the trailing run.
     */
    protected void insert(int tokenID, int newID, int lastID) {
        byte[] buffer = (byte[])store.get(tokenID, BlockUtils.byteFactory);
        // With no block, every value is in the trailing run, counted from the 0 baseline.
        if (buffer == null) {
            insertBeforeLast(tokenID, newID, lastID, 0);
        } else {
            DeltaDecoder d = new DeltaDecoder(buffer);
            for (;;) {
                d.next();
                // newID equals the entry's last value, so it is already in the list.
                if (d.fEndValue == newID) {
                    // no-op/quick out
                    return;
                } else if (d.fEndValue > newID) {
                    // The first entry passing newID holds the split.
                    d.insert(store, tokenID, newID);
                    return;
                } else if (d.isAtEnd()) {
                    // newID is above every stored value, so it lies in the trailing run, after
                    // d.fEndValue.
                    insertBeforeLast(tokenID, newID, lastID, d.fEndValue);
                    return;
                }
            }
        }
    }
        
    /**
     * fCounts is raised before newID is checked, so adding a value already present still counts. A
     * larger value goes to append, a smaller one to insert, and an equal one changes nothing else.
     */
    public void add(int tokenID, int newID) {
        setCount(tokenID, fCounts.get(tokenID)+1);
        int lastID = fLastValues.get(tokenID);
        if (newID > lastID) {
            setLastValue(tokenID, newID);
            // The first value in a list becomes a trailing run of one whose delta is the value
            // itself. For example, adding 5 to an empty list gives delta 5, count 1, which
            // IndexIterator turns back into 5.
            if (lastID == -1) {
                setLastDelta(tokenID, newID);
                setDeltaCount(tokenID,1);
            } else {
                append(tokenID, newID, lastID);
            }
        } else if (newID < lastID) {
            insert(tokenID, newID, lastID);
        }
        if (tokenID > fMaxTokenID) {
            fMaxTokenID = tokenID;
        }
    }
        
    /**
     * Adds one object's ID to the list of every token the iterator yields, counting the object
     * once and each token once.
     */
    public void add(int internalObjectID, IntIterator tokenIds) {
        fNValues++;
        while (tokenIds.hasNext()) {
            add(tokenIds.next(), internalObjectID);
            fTotalCount++;
        }
    }

    /**
     * alreadyRemoved is the caller's set of Integer token IDs, so a token seen earlier, in this
     * call or a previous one, is not deleted again; it keeps the new entries after the call.
     * fTotalCount drops for every token yielded, including skipped repeats, matching add.
     */
    public void delete(int internalObjectID, IntIterator tokenIds, HashSet alreadyRemoved) {
        fNValues--;
        while(tokenIds.hasNext()) {
            int tokenId = tokenIds.next();
            Integer removedMapKey = new Integer(tokenId);
            if (! alreadyRemoved.contains(removedMapKey)) {
                delete(tokenId, internalObjectID);
                alreadyRemoved.add(removedMapKey);
            }
            fTotalCount--;
        }
    }

    /**
     * Drops the token's whole block and resets the vectors to the empty-list state that add tests;
     * fCounts is left as it is.
     */
    public void delete(int tokenID) {
        store.delete(tokenID);
        setLastValue(tokenID, -1);
        setLastDelta(tokenID, -1);
        setDeltaCount(tokenID, 0);
    }

    /*
      This delete method is a little confusing, so here goes.

      Note that the majority of complexity goes into verifying that
      the queried ID is actually in the TextIndex.

      Now, IFF the supplied ID is the tail then the passed ID is one
      that was presumably just read from the index and the size of the
      tail is greater than 1 then entry there will be a special encoding (in
      the store) to shrink the size of the last pair (delta, count) by
      one.  The logic for deciding which encoding then follows.

      If the supplied ID is removed from a pair, but is not the head or
      tail of the pair then its delta entry is split into two pairs, new
      and suffix.  The suffix pair has an appropriate del and count values.
     */

    public void delete(int tokenID, int itemID) {

        // Negative token IDs have no list.
        if (tokenID < 0) return;

        int lastID = fLastValues.get(tokenID);
        if (itemID > lastID) return; // item ID is larger than anything in index

        int lastDel = fLastDeltas.get(tokenID); // del to last
        int lastCount = fDeltaCounts.get(tokenID); // repeat count of the last delta
        
        // first value of the trailing run of lastDel
        int lastStartID = lastID - (lastDel * (lastCount - 1));
        // lastStartID is the first value of the trailing run. Example: lastID 12, lastDel 4,
        // lastCount 3 gives 4. Items below it can only be in the block; items from it up to lastID
        // can only be in the run.
        if (lastStartID > itemID) {
            // Item ID is possible in the store
            byte[] buffer = (byte[])store.get(tokenID, BlockUtils.byteFactory);

            // With no block there are no values below the run.
            if (buffer == null) return;

            DeltaDecoder d = new DeltaDecoder(buffer);
            // Find the block where the item exists
            for (;;) {
                // Stops at the first entry whose last value reaches itemID; if the block ends
                // first, itemID is absent.
                if (d.isAtEnd()) return;
                else {
                    d.next();
                    if (itemID <= d.fEndValue) break;
                    else continue;
                }
            }

            // ensure we're within the block:
            // if we're not within the block, then return.
            if (itemID < d.fStartValue) return;
            if (itemID != d.fEndValue) {
                // fStartValue is either the previous entry's end, which would have stopped the
                // loop, or the 0 baseline of the first entry, so equality here means itemID is 0
                // and 0 is not in the list.
                if (itemID == d.fStartValue) {
                    // nothing to do!!
                    return;
                }
                // An entry's values lie at whole multiples of its delta back from its end value.
                // Example: end 18, delta 3, item 13 leaves remainder 2, so 13 is absent.
                int remainder = GeneralUtils.remainder(d.fEndValue-itemID, d.fDelta);
                if (remainder != 0) return; // stop!!!
            }

            // calc matchNum, a 0-based index of the matching value:
            int matchNum = 0;
            // matchNum counts deltas from fStartValue to itemID, so the entry's values have
            // matchNum 1 through fRepeat. Example: start 10, delta 3, item 16 gives 2. A zero
            // delta, which only the leading value 0 can produce, leaves matchNum at 0.
            if (d.fDelta != 0) {
                // ensure we're a multiple of delta off the start point
                int remainder = (itemID - d.fStartValue)%d.fDelta;
                if (remainder != 0) return; // bad
                matchNum = (itemID - d.fStartValue)/d.fDelta;
            }

            // This entry is the block's last, so the value after it is the trailing run's first.
            // Removing the k-th value of n deltas d leaves k-1 deltas d, one delta 2d and n-k-1
            // deltas d; each branch below encodes that shape with singles or pairs as the counts
            // allow.
            if (d.isAtEnd()) {
                // By the checks above, a one-delta entry can only match at its end value, so its
                // delta merges with the run's first delta. Example: entry 4 to 6, run 4×3 (10, 14,
                // 18); removing 6 stores a single delta 6 and leaves the run at count 2.
                if (d.fRepeat == 1) {
                    // it's actually a single delta w/o repeats.
                    if (lastCount == 1) {
                        // the easy case
                        if (d.fStartPosition == 0) {
                            // The whole block was this one entry.
                            store.delete(tokenID);
                        } else {
                            store.edit(tokenID, (BlockIterator) null, d.fStartPosition, d.fEndPosition - d.fStartPosition);
                        }
                        // The trailing delta absorbs the removed delta; lastID is unchanged.
                        setLastDelta(tokenID, lastDel+d.fDelta);
                    } else {
                        // The merged delta goes into the entry's bytes as a single delta, and the
                        // run loses its first delta.
                        replace(tokenID, d.fStartPosition, d.fEndPosition, (lastDel + d.fDelta)*2);
                        setDeltaCount(tokenID, lastCount-1);
                    }
                } else if (matchNum == d.fRepeat) {
                    if (lastCount > 1) {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, d.fRepeat-1, (d.fDelta + lastDel)*2);
                        setDeltaCount(tokenID, lastCount-1);
                    } else {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, d.fRepeat-1);
                        setLastDelta(tokenID, lastDel+d.fDelta);
                    }
                } else if (matchNum == 1) {
                    if (d.fRepeat == 2) {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*4);
                    } else if (d.fRepeat == 3) {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*4, d.fDelta*2);
                    } else {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*4, d.fDelta*2+1, d.fRepeat-2);
                    }
                } else if (matchNum == 2) {
                    if (d.fRepeat == 3) {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*2, d.fDelta*4);
                    } else if (d.fRepeat == 4) {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*2, d.fDelta*4, d.fDelta*2);
                    } else {
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*2, d.fDelta*4, d.fDelta*2+1, d.fRepeat-3);
                    }
                } else if (matchNum == d.fRepeat-1) { // last
                    replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, d.fRepeat-2, d.fDelta*4);
                } else if (matchNum == d.fRepeat-2) { // penultimate
                    replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, matchNum-1, d.fDelta*4, d.fDelta*2);
                } else {
                    // General case. Example: delta 3, repeat 6 from 0 (3 to 18), removing 9 gives
                    // matchNum 3 and [(3, 2), 6, (3, 2)], which is 3, 6, 12, 15, 18.
                    replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, matchNum-1, d.fDelta*4, d.fDelta*2+1, d.fRepeat-matchNum-1);
                }
                return;
            } else {
                // Not the last entry. If itemID is this entry's end, its last delta merges with
                // the next entry's first, so the bytes of both entries up to endPos are rewritten.
                if (d.fEndValue == itemID) {
                    // definitely not in the middle
                    // collapse current delta w/ the following delta

                    // decode the following delta pair
                    int dd = VarLengthInt.decode(buffer, d.fEndPosition);
                    int del = dd / 2;
                    int count = 1;
                    int endValue = d.fEndValue + del;
                    int endPos = VarLengthInt.skipValues(buffer, d.fEndPosition, 1);
                    if ((dd & 1) != 0) {
                        count = VarLengthInt.decode(buffer, endPos);
                        endValue += del*(count-1);
                        endPos = VarLengthInt.skipValues(buffer, endPos, 1);
                    }
                    // Shape: fRepeat-1 deltas d, then d+del, then count-1 deltas del. Example:
                    // entry 2×3 (2, 4, 6) followed by 5×2 (11, 16); removing 6 gives [(2, 2), 7,
                    // 5], which is 2, 4, 11, 16.
                    if (d.fRepeat == 1) {
                        if (count == 1) {
                            replace(tokenID, d.fStartPosition, endPos, (d.fDelta+del)*2);
                        } else if (count == 2) {
                            replace(tokenID, d.fStartPosition, endPos, (d.fDelta+del)*2, del*2);
                        } else {
                            replace(tokenID, d.fStartPosition, endPos, (d.fDelta+del)*2, del*2+1, count-1);
                        }
                    } else if (d.fRepeat == 2) {
                        if (count == 1) {
                            replace(tokenID, d.fStartPosition, endPos, d.fDelta*2, (d.fDelta+del)*2);
                        } else if (count == 2) {
                            replace(tokenID, d.fStartPosition, endPos, d.fDelta*2, (d.fDelta+del)*2, del*2);
                        } else {
                            replace(tokenID, d.fStartPosition, endPos, d.fDelta*2, (d.fDelta+del)*2, del*2+1, count-1);
                        }
                    } else {
                        if (count == 1) {
                            replace(tokenID, d.fStartPosition, endPos, (d.fDelta*2)+1, d.fRepeat-1, (d.fDelta+del)*2);
                        } else if (count == 2) {
                            replace(tokenID, d.fStartPosition, endPos, (d.fDelta*2)+1, d.fRepeat-1, (d.fDelta+del)*2, del*2);
                        } else {
                            replace(tokenID, d.fStartPosition, endPos, (d.fDelta*2)+1, d.fRepeat-1, (d.fDelta+del)*2, del*2+1, count-1);
                        }
                    }
                } else { // leaving last singleton
                    // itemID is strictly inside this entry (matchNum 1 to fRepeat-1), so both
                    // neighbours are in the same entry and only its bytes change, using the same
                    // k-1, 2d, n-k-1 shape as above.
                    if (d.fRepeat == 2) {
                        // discard the now empty d
                        replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*4);
                        return;
                    } else if (d.fRepeat == 3) {
                        if (matchNum == 1) {
                            replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*4, d.fDelta*2);
                        } else {
                            replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*2, d.fDelta*4); // edit section of d
                        }
                        return;
                    } else { // must be the middle somewhere-ish
                        if (matchNum == 1) { // truncate at start
                            replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*4, d.fDelta*2+1, d.fRepeat-2); // edit section of d
                        } else if (matchNum == 2 && d.fRepeat == 4) { // singleton only
                            replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*2, d.fDelta*4, d.fDelta*2); // edit section of d
                        } else if (matchNum == 2 && d.fRepeat > 4) {
                            replace(tokenID, d.fStartPosition, d.fEndPosition, d.fDelta*2, d.fDelta*4, d.fDelta*2+1, d.fRepeat-3); // edit section of d
                        } else if (matchNum == d.fRepeat-1) { // last
                            replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, d.fRepeat-2, d.fDelta*4);
                        } else if (matchNum == d.fRepeat-2) { // penultimate
                            replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, d.fRepeat-3, d.fDelta*4, d.fDelta*2);
                        } else {
                            // General case: matchNum-1 deltas d, then 2d, then fRepeat-matchNum-1
                            // deltas d.
                            replace(tokenID, d.fStartPosition, d.fEndPosition, (d.fDelta*2)+1, matchNum-1, d.fDelta*4, d.fDelta*2+1, d.fRepeat-matchNum-1);
                        }
                        return;
                    }
                }
            }
        } else if (lastCount == 1) {
            // tailing unique value
            byte[] buffer = (byte[])store.get(tokenID, BlockUtils.byteFactory);
            // itemID is at least lastStartID, which equals lastID for a run of one, so the list's
            // last value is being removed. With no block the list becomes empty.
            if (buffer == null) {
                setLastValue(tokenID, -1);
                setLastDelta(tokenID, -1);
                setDeltaCount(tokenID, 0);
            } else {
                // The block's last entry becomes the trailing run. Example: block [6, 5, 2] with
                // trailing 3 (values 3, 5, 7, 10); removing 10 sets last value 7, delta 2, count 2
                // and shrinks the block to [6].
                DeltaDecoder d = new DeltaDecoder(buffer);
                do {
                    d.next();
                } while (!d.isAtEnd());
                setLastValue(tokenID, d.fEndValue);
                setLastDelta(tokenID, d.fDelta);
                setDeltaCount(tokenID, d.fRepeat);
                // The whole block was that one entry.
                if (d.fStartPosition == 0) {
                    store.delete(tokenID);
                } else {
                    store.edit(tokenID, (BlockIterator) null, d.fStartPosition, d.fEndPosition - d.fStartPosition);
                }
            }
        } else if (lastID == itemID) {
            // a repeated singleton, just shrink the size of the tail:
            setLastValue(tokenID, lastID-lastDel);
            // Example: run 4×3 ending at 12 becomes 4×2 ending at 8.
            setDeltaCount(tokenID, lastCount-1);
        } else {
            // no-op cases:
            int remainder = (itemID - lastStartID)%lastDel;
            // itemID lies between lastStartID and lastID and must be a whole number of deltas past
            // lastStartID. Example: lastStartID 4, lastDel 4, item 9 leaves remainder 1, so 9 is
            // absent.
            if (remainder != 0) return; // stop!!!

            // expect to see count > 1
            int matchNum = (itemID - lastStartID)/lastDel;
            // matchNum 0 is the run's first value. Removing value m leaves m deltas, one 2·lastDel
            // and lastCount-m-2 deltas; the leading part is written to the block and the rest
            // stays in the vectors. Example: run 5×4 (5 to 20) from 0, removing 5 stores 10 and
            // leaves 5×2.
            if (matchNum == 0) {
                // just lose the first ID from the delta pair
                byte[] buffer = (byte[])store.get(tokenID, BlockUtils.byteFactory);
                // With only two deltas in the run, both merge into one trailing delta of
                // 2·lastDel, so nothing is written to the block in either branch.
                if (buffer == null && lastCount == 2) {
                    // easy case: only one value in the list, clean up the special flag
                    setLastDelta(tokenID, lastDel*2);
                    setDeltaCount(tokenID, 1);
                } else if (lastCount == 2) {
                    // not easy case: single delta not at the end of the store
                    setLastDelta(tokenID, lastDel*2);
                    setDeltaCount(tokenID, 1);
                } else {
                    // lastDel*4 is the single-delta form of 2·lastDel.
                    replace(tokenID, -1, -1, lastDel*4);
                    setDeltaCount(tokenID, lastCount-2);
                }
            } else if (matchNum == 1) {
                // The run's second value: one lastDel and then 2·lastDel precede whatever remains,
                // and with count 3 nothing remains, so 2·lastDel becomes the trailing delta.
                if (lastCount == 3) {
                    // quick out
                    replace(tokenID, -1, -1, lastDel*2);
                    setDeltaCount(tokenID, 1);
                    setLastDelta(tokenID, lastDel*2);
                } else {
                    replace(tokenID, -1, -1, lastDel*2, lastDel*4);
                    setDeltaCount(tokenID, lastCount-matchNum-2);
                }
            } else if (matchNum < lastCount-2) {
                // remove from center
                // loses the singleton and moves into the prefix
                replace(tokenID, -1, -1, (lastDel*2)+1, matchNum, lastDel*4);
                // Example: run 5×6 (5 to 30) from 0, removing 20 gives matchNum 3, stores [(5, 3),
                // 10] for 5, 10, 15, 25 and leaves 5×1 for 30.
                setDeltaCount(tokenID, lastCount-matchNum-2);
            } else {
                // The only case left is the value just before lastID. The prefix goes to the block
                // and the run becomes a single 2·lastDel ending at the unchanged lastID. Example:
                // run 5 to 20, removing 15 stores (5, 2) and keeps 10.
                replace(tokenID, -1, -1, (lastDel*2)+1, matchNum);
                setLastDelta(tokenID, lastDel*2);
                setDeltaCount(tokenID, 1);
            }
        }
    }

    public ObjectIterator getIterator(Term term, int tokenID)
    {
        // Negative token IDs have no list.
        if ( tokenID < 0 ) return EmptyIterator.instance;
        VariableLengthIntegerList vli = (VariableLengthIntegerList) 
            store.get(tokenID, VariableLengthIntegerList.gUnsizedFactory);        

        // A list held only in the trailing run has no block, so the repeat count is checked as
        // well; with neither there is nothing to iterate.
        if ( vli != null || fDeltaCounts.get(tokenID) != 0 )
            return new IndexIterator( term, vli,
                                      fLastDeltas.get(tokenID),
                                      fDeltaCounts.get(tokenID),
                                      fCounts.get(tokenID),
                                      fTotalCount,
                                      fNValues );
        else
            return EmptyIterator.instance;
    }
    
    /**
     * Iterates the values of a single delta list: first the
     * deltas held in the store, then the trailing repeated delta.
     * <p>
     * The initial state of an iterator is positioned before 
     * the first element in the list.
     */
    
    protected static class IndexIterator extends UnaryObjectIterator
    {
        /**
         * Holds the token's block, or null when the list has only a trailing run.
         */
        protected VariableLengthIntegerList fList;
        protected IntIterator fIter;
        /**
         * fCurrDelta is the delta being replayed; fCurrDeltaCount is how many steps of it are
         * still to be taken.
         */
        protected int fCurrDelta;
        protected int fCurrDeltaCount;
        /**
         * Set once the trailing run has been started, so next replays it only once.
         */
        protected boolean fBFinishedLastDelta;
        protected int fLastDelta;
        protected int fLastDeltaCount;
        /**
         * Scoring inputs from the index: the token's add count, the total token count and a tenth
         * of the object count.
         */
        protected float fTokenCount;
        protected float fTotalCount;
        protected float fNValues;
        /**
         * IDF part of the score; it stays at Term's default unless the term is scored with CWI
         * under the current ranking.
         */
        protected float fIteratorIDF;
        protected int fScoreWeight;
        protected float fCurrentScorePreIDF;

        /**
         * Works out one score for the whole list from the term's flags and the index counts; every
         * value the iterator yields carries that same score. It then positions the iterator before
         * the first value.
         */
        public IndexIterator( Term term,
                              VariableLengthIntegerList list,
                              int lastDelta,
                              int lastDeltaCount,
                              int termCount,
                              int totalCount,
                              int nValues )

        {
            fList = list;
            fLastDelta = lastDelta;
            fLastDeltaCount = lastDeltaCount;
            fTokenCount = termCount;
            fTotalCount = totalCount;
            /*
              Scorable Baseline--
              assume all index objects have about the same score
              as the scorable objects
            */
            fNValues = nValues / 10;
            fIteratorIDF = Term.sDefaultIDF;
            fScoreWeight = 1;
            if (term != null &&
                (term.fIsScoreable)) {
                if (term.fScoreUsingCWI) {

                    // fNValues here is nValues/10 in integer arithmetic, so nValues 1000 gives 100
                    // and nValues 9 gives 0. With the Query rank flag set, the score comes from
                    // how the token count compares with that tenth. Example: count 250 against 100
                    // is more than twice but not three times, giving 0.066.
                    if (Query.sPreJan07Rank) {
                        // get a score ready
                        if (fTokenCount > fNValues) {
                            if (fTokenCount > 3 * fNValues) {
                                fCurrentScore = 0.033f;
                            } else if (fTokenCount > 2 * fNValues) {
                                fCurrentScore = 0.066f; // reasonably good possible match
                            } else {
                                fCurrentScore = 0.1f; // great possible match
                            }
                        } else {
                            // Example: nValues 1000 and token count 50 give 0.8 - 7 × 0.05 = 0.45.
                            fCurrentScore = 0.8f -
                                (7.0f * (fTokenCount / nValues));
                        }
                    } else {
                        /*
                          Create the iterator-specific portions of the score
                          fCurrentScore is a final value.
                        */
                        float totalObjects = (float) nValues;
                        // The object count used for IDF is never below the term's own object
                        // count.
                        if (totalObjects < term.fNObjects) {
                            totalObjects = term.fNObjects;
                        }
                        // The score is the IDF times the normalised TF of a single occurrence at
                        // the average document length; fCurrentScore belongs to the superclass.
                        fCurrentScorePreIDF = Term.calculateNormTF(1,
                                                                   Term.sAvgDocLength);
                        fIteratorIDF = Term.calculateNormIDF(totalObjects,
                                                             termCount);
                        fCurrentScore = fIteratorIDF * fCurrentScorePreIDF;
                        fScoreWeight = term.getTextScoreWeight();
                    }
                } else {
                    // Terms not scored with CWI get the default IDF, or a fixed 0.5 when the Query
                    // rank flag is set.
                    if (Query.sPreJan07Rank) {
                        fCurrentScore = 0.5f; // very good
                        fCurrentScorePreIDF = 0.5f;
                    } else {
                        // not using CWI
                        fCurrentScorePreIDF = Term.calculateNormTF(1, Term.sAvgDocLength);
                        fIteratorIDF = Term.sDefaultIDF;
                        fCurrentScore = fIteratorIDF * fCurrentScorePreIDF;
                        fScoreWeight = term.getTextScoreWeight();
                    }
                }

            } else {
                // not interested in score
                fCurrentScore = -1.0f;
                // -1 marks an iterator whose values carry no score.
                fCurrentScorePreIDF = 0;
            }
            reset();
        }

        public float getIteratorIDF() {
            return fIteratorIDF;
        }
        
        public float getCurrentScore()
        {
            return fCurrentScore;
        }
        
        public float getFieldScorePreIDF() {
            return fCurrentScorePreIDF;
        }

        public int getScoreWeight() {
            return fScoreWeight;
        }
        
        /**
         * Clears the run state and opens a fresh int iterator over the block, so the same list can
         * be walked again from its start; the iterator is null when there is no block.
         */
        public void reset() {
            super.reset();
            fCurrDelta = 0;
            fCurrDeltaCount = 0;
            fBFinishedLastDelta = false;
            fIter = fList == null ? 
                (IntIterator)null : 
                fList.getIterator() ;
        }
        
        /**
         * Each call yields one value: it steps through the pending run, loads the next block entry
         * or the trailing run when the run is used up, and stops after the trailing run. Example:
         * block [6, 5, 2] with trailing 3×1 yields 3, 5, 7, 10.
         */
        public boolean next() {
            if (fCurrDeltaCount > 0) {
                // fCurrentID of -1 means nothing has been yielded yet, so the first delta is the
                // value itself, measured from 0. Adding it to -1 would be off by one; for example,
                // a list starting at 0 has first delta 0.
                if (fCurrentID == -1) {
                    fCurrentID = fCurrDelta;
                } else {
                    fCurrentID += fCurrDelta;
                }
                fCurrDeltaCount--;
                fHasCurrent = true;
                return fHasCurrent;
            } else if (fIter != null && fIter.hasNext()) {
                // Loads the next block entry as a run of one, unless its low bit flags a pair.
                fCurrDelta = fIter.next();
                fCurrDeltaCount = 1;
                if ((fCurrDelta & 1)==1) {
                    fCurrDeltaCount = fIter.next();
                }
                // Shifting drops the flag bit to give the delta; the recursive call then yields
                // the run's first value.
                fCurrDelta >>= 1;
                return next();
            } else if (fLastDeltaCount > 0 && ! fBFinishedLastDelta) {
                // The trailing run is replayed only after the block is exhausted, and the flag
                // stops it being loaded a second time.
                fCurrDelta =  fLastDelta;
                fCurrDeltaCount =  fLastDeltaCount;
                fBFinishedLastDelta = true;
                return next();
            } else {
                // Block and trailing run are both used up.
                fHasCurrent = false;
                return fHasCurrent;
            }
        }
    }

}
