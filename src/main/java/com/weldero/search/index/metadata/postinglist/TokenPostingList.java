package com.weldero.search.index.metadata.postinglist;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.MetadataPersist;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.IntHashSet;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.FactoryVisitor;
import com.weldero.search.util.store.MultiBlockIterator;
import com.weldero.search.util.store.SimpleStore;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.Array;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;
import com.weldero.util.VarLengthInt;

import java.io.IOException;

/**
 * This holds the token counts, one posting list per token id, and the per-object value lengths. It
 * has two modes: normal editing, and rebuild mode, in which postings are only appended and skip
 * lists are built in finalizeRebuild().
 */
public class TokenPostingList implements Profileable {

    protected static int sInitialVectorSize = 8;
    /**
     * Token ids at or above this value switch fCounts from IntVector.Basic to IntVector.Block
     * once. fCheckToChangeVectors then turns false.
     */
    protected static int sMaxVectorSizeBeforeChange = 512;

    protected boolean fCheckToChangeVectors = true;
    protected IntVector fCounts = new IntVector.Basic(sInitialVectorSize, 0);
    public int fMaxTokenId;
    protected int fNValues;
    protected int fTotalCount;
    protected Store fIndexStore = Store.Factory.create(1);
    protected ObjectValueInformation fObjectInformation = new ObjectValueInformation();

    // rebuild mode fields
    protected boolean fRebuildMode = false;
    protected IntVector fLastPosition = null;
    protected IntVector fLastObjectId = null;

    /**
     * The write order here must match the read order in doHydrate().
     */
    public void doPersist(MetadataPersist.Output out, int type) throws IOException {
        assert !fRebuildMode;
        switch (type) {
            case 232:
                out.writeInt(fMaxTokenId);
                out.writeInt(fNValues);
                out.writeInt(fTotalCount);
                out.doTypeAndObject(101, fCounts);
                out.doTypeAndObject(303, fIndexStore);
                out.doTypeAndObject(223, fObjectInformation);
                break;
            default:
                throw new SearchRuntimeException("Unknown type specified.");
        }
    }

    public void doHydrate(MetadataPersist.Input in, int type) throws IOException, ClassNotFoundException {
        assert !fRebuildMode;
        switch (type) {
            case 222:
            case 232:
                fMaxTokenId = in.readInt();
                fNValues = in.readInt();
                fTotalCount = in.readInt();
                // The counts vector is switched before hydration, so the stored counts land in the
                // same vector kind that setCount() would have switched to.
                if (fMaxTokenId >= sMaxVectorSizeBeforeChange) {
                    changeVector();
                }
                in.doTypeAndObject(101, fCounts);
                in.doTypeAndObject(303, fIndexStore);
                in.doTypeAndObject(223, fObjectInformation);

                // type 222 still uses the old posting format
                if (type == 222) {
                    // Conversion runs after all fields are read, because it rebuilds skip lists up
                    // to fMaxTokenId.
                    doVersionConversion();
                }
                break;
            default:
                throw new SearchRuntimeException("Unknown type specified.");
        }
    }

    /**
     * Switch to rebuild mode where new postings are only appended to the posting list storage.
     *
     * @param maxID an upper bound on the token ids that will be added
     */
    public void startRebuild(int maxID) {
        // Rebuild mode only appends, so the list must start empty.
        assert fMaxTokenId == 0 && fNValues == 0 && fTotalCount == 0;
        assert fIndexStore.getEntryCount() == 0;

        if (fRebuildMode)
            throw new SearchRuntimeException("Internal Error: nested startRebuild() calls are not allowed");

        // prepare helper vectors
        fLastObjectId = new IntVector.Basic(maxID + 1, -1);
        // fLastObjectId starts at -1 per token. Token ids above maxID fall outside these vectors
        // and the new store.
        fLastPosition = new IntVector.Basic(maxID + 1, 0);

        // create new blockstore
        fIndexStore = new SimpleStore(maxID + 1);

        // turn on rebuild mode
        fRebuildMode = true;
    }

    /**
     * Switch back to normal mode, this rebuilds the skip lists and replaces the store with a compact one. This
     * method MUST be called after startRebuild().
     */
    public void finalizeRebuild() {
        if (!fRebuildMode)
            throw new SearchRuntimeException("Internal Error: startRebuild() must be called before finalizeRebuild()");

        // remove helper vectors
        fLastObjectId = null;
        fLastPosition = null;

        // write the skip lists
        for (int i = 0; i <= fMaxTokenId; i++) {
            // fRebuildMode is still true here, so these are rebuilders, which accept blocks that
            // have no skip list yet. Tokens without postings have a null buffer.
            PostingListModifier entry = getPostingListModifier(i);
            if (entry.fBuffer != null)
                entry.rebuildSkipList(false);
        }

        // copy everything into a compact store
        Store compactStore = Store.Factory.create(1);
        // Skip lists are written before copying, so the compact store receives the final blocks.
        fIndexStore.scan(new FactoryVisitor(BlockUtils.blockIteratorFactory,
                new FactoryVisitor.ValueCallback()
        {
            Store.SetIterator fCompactStoreSetter = compactStore.getSetIterator();

            public void nextObject(int id, Object value) {
                fCompactStoreSetter.set(id, (BlockIterator) value);
            }

            public void done() {
                fCompactStoreSetter.done();
            }
        }));

        fIndexStore = compactStore;

        // back to normal mode
        fRebuildMode = false;
    }

    public boolean hasValue(int internalObjectId) {
        return fObjectInformation.hasValue(internalObjectId);
    }

    public ObjectIterator getHasValueIterator(boolean computeScore) {
        return fObjectInformation.getHasValueIterator(computeScore);
    }

    /**
     * Append the partition to the posting list and also record that there is an element with one partition having this
     * id.
     */
    public void add(int internalObjectId, Partition indexTokens) {
        fNValues++;
        IntVector tokens = new IntVector.Basic();
        for (IntIterator iterator = indexTokens.getIndexIterator(); iterator.hasNext();) {
            tokens.add(iterator.next());
        }

        // The new partition's offsets continue after those already stored for the object.
        int baseTokenOffset = fObjectInformation.getLastOffset(internalObjectId);
        addInternal(internalObjectId, baseTokenOffset, tokens);
        fObjectInformation.addValue(internalObjectId, tokens.size());
    }

    /**
     * Add all partitions of the specified element to the posting list, starting at token offset 0. This utility will
     * be used when building the index.
     */
    public void set(int internalObjectId, Partition[] indexTokens) {
        IntVector tokens = new IntVector.Basic();
        // All partitions form one offset sequence starting at 0. Each partition's token count is
        // still recorded separately.
        for (int n = 0; n < indexTokens.length; ++n) {
            fNValues++;
            int tokensInPartition = 0;

            for (IntIterator iterator = indexTokens[n].getIndexIterator(); iterator.hasNext(); tokensInPartition++) {
                tokens.add(iterator.next());
            }

            fObjectInformation.addValue(internalObjectId, tokensInPartition);
        }

        addInternal(internalObjectId, 0, tokens);
    }

    /**
     * For each token, add the token occurrences (recorded in tokens) to the posting list, i.e. add an object
     * occurrence. Caution: the tokens vector is destructively modified.
     */
    private void addInternal(int internalObjectId, int baseTokenOffset, IntVector tokens) {
        IntVector offsetPostings = new IntVector.Basic();
        for (int i = 0; i < tokens.size(); i++) {
            // Each token id is handled at its first occurrence. Later occurrences are set to -1 so
            // they are skipped, which means negative token ids are never posted.
            if (tokens.get(i) >= 0) {
                int tokenId = tokens.get(i);
                // For tokens [4, 7, 4] at base 10, token 4 gets offsets 10 and 12, and token 7
                // gets 11.
                offsetPostings.add(baseTokenOffset + i);
                // collect further occurrences and mark them as handled
                for (int j = i + 1; j < tokens.size(); j++) {
                    if (tokens.get(j) == tokenId) {
                        offsetPostings.add(baseTokenOffset + j);
                        tokens.set(j, -1);
                    }
                }

                PostingListModifier entry = getPostingListModifier(tokenId);
                entry.add(internalObjectId, new IntIterator[]{offsetPostings.getIterator()});

                fTotalCount = fTotalCount + offsetPostings.size();
                // fCounts tracks occurrences per token, not objects. fTotalCount is their sum
                // across all tokens.
                setCount(tokenId, fCounts.get(tokenId) + offsetPostings.size());
                offsetPostings.clear();

                if (tokenId > fMaxTokenId) {
                    fMaxTokenId = tokenId;
                }
            }
        }
    }

    public void delete(int internalObjectId, Partition indexPartitions[]) {
        assert !fRebuildMode;

        IntHashSet tokenIds = new IntHashSet();
        int[] valueLengths = fObjectInformation.getValueLengths(internalObjectId);
        // A mismatch is only logged. Deletion still proceeds with the partitions given.
        if (indexPartitions.length != valueLengths.length) {
            Log.log.write("The value count for object [" + internalObjectId + "] does not match stored data", 2);
        }

        for (int i = 0; i < indexPartitions.length; i++) {
            int tokenCount = 0;
            for (IntIterator iterator = indexPartitions[i].getIndexIterator(); iterator.hasNext(); tokenCount++) {
                int tokenId = iterator.next();
                tokenIds.add(tokenId);
                // The count drops once per occurrence, mirroring addInternal().
                setCount(tokenId, fCounts.get(tokenId) - 1);
            }

            if ((i >= valueLengths.length) || (valueLengths[i] != tokenCount)) {
                Log.log.write("The token count for value " + i + " of object [" +
                        internalObjectId + "] does not match stored data", 2);
            }

            fTotalCount = fTotalCount - tokenCount;
            fNValues--;
        }

        // Each token's posting list is edited only once, however often the token occurred.
        for (IntIterator iterator = tokenIds.getValues().getIterator(); iterator.hasNext();) {
            PostingListModifier entry = getPostingListModifier(iterator.next());
            entry.delete(internalObjectId);
        }

        // Value lengths are cleared last, after the posting lists were edited.
        fObjectInformation.clearValue(internalObjectId);
    }

    public void clear() {
        fCheckToChangeVectors = true;
        fCounts = new IntVector.Basic(sInitialVectorSize, 0);

        fMaxTokenId = 0;
        fNValues = 0;
        fTotalCount = 0;

        fIndexStore.free();
        fIndexStore = Store.Factory.create(1);

        fObjectInformation.clear();
    }

    public ObjectIterator getIterator(Term term, int tokenID) {
        if (tokenID < 0)
            return EmptyIterator.instance;

        // No stored block means the token was never indexed or all its postings were deleted.
        PostingListIterator iterator = (PostingListIterator) fIndexStore.get(tokenID, fPostingListIteratorFactory);
        if (iterator == null)
            return EmptyIterator.instance;

        return new IndexIterator(term, iterator, fCounts.get(tokenID), fTotalCount, fNValues);
    }

    public MultiValueIteratorProducer getMultiValueIteratorProducer(int[] tokenIds) {
        return new MultiValueIteratorProducer(this, tokenIds);
    }

    public int getMaxId() {
        return fObjectInformation.getMaxID();
    }

    public long getSpace() {
        return fCounts.getSpace() + 12L + fIndexStore.getSpace() + fObjectInformation.getSpace();
    }

    public void profile(ProfileType profileType, Profile profile) {
        profile.setClassId(TokenPostingList.class.getName());
        profile.set("counts", ProfileLevel.INVERTEDINDICES_DETAILS, fCounts);
        profile.set("indexStore", ProfileLevel.INVERTEDINDICES_DETAILS, fIndexStore);
        profile.set("objectInformation", ProfileLevel.INVERTEDINDICES_DETAILS, fObjectInformation);
    }

    // verify all skip lists
    public void verifySkipLists() {
        fIndexStore.scan(new FactoryVisitor(fPostingListIteratorFactory,
                new FactoryVisitor.ValueCallback()
        {
            public void nextObject(int id, Object value) {
                if (!((PostingListIterator) value).verifySkipList()) {
                    throw new SearchRuntimeException("skip list for token " + id + " broken.");
                }
            }

            public void done() {
            }
        }));
    }

    protected void changeVector() {
        IntVector oldCounts = fCounts;
        // Only the first sMaxVectorSizeBeforeChange counts are carried over. The switch happens
        // when the first id at or above that limit is set.
        fCounts = new IntVector.Block(0, 0);

        for (int i = 0; i < sMaxVectorSizeBeforeChange; i++) {
            fCounts.set(i, oldCounts.get(i));
        }

        fCheckToChangeVectors = false;
    }

    protected void setCount(int tokenID, int value) {
        // check if the vector must be changed; once it has been changed,
        // don't bother to check
        if (fCheckToChangeVectors && (tokenID >= sMaxVectorSizeBeforeChange)) {
            changeVector();
        }

        fCounts.set(tokenID, value);
    }

    protected static class IndexIterator extends UnaryObjectIterator {

        protected PostingListIterator fIterator;

        protected int fCurrDelta;
        protected int fCurrDeltaCount;
        protected float fTokenCount;
        protected float fTotalCount;
        protected float fNValues;

        protected float fIteratorIDF;
        protected int fScoreWeight;
        protected float fCurrentScorePreIDF;

        public IndexIterator(Term term, PostingListIterator iterator, int termCount, int totalCount, int nValues) {
            fIterator = iterator;
            fTokenCount = termCount;
            fTotalCount = totalCount;
            // This is integer division, so 95 values give 9.
            fNValues = nValues / 10;
            fIteratorIDF = Term.sDefaultIDF;
            fScoreWeight = 1;

            if ((term == null) || !term.fIsScoreable) {
                // A score of -1 marks a term that is not scoreable.
                fCurrentScore = -1.0f;
                fCurrentScorePreIDF = 0.0f;
            } else {
                if (term.fScoreUsingCWI) {
                    if (Query.sPreJan07Rank) {
                        // calculate the score
                        if (fTokenCount > fNValues) {
                            // With nValues 100, the cut is 10: counts of 35, 25 and 15 score .033,
                            // .066 and .1.
                            if (fTokenCount > 3f * fNValues) {
                                fCurrentScore = .033f;
                            } else if (fTokenCount > 2f * fNValues) {
                                fCurrentScore = .066f;
                            } else {
                                fCurrentScore = .1f;
                            }
                        } else {
                            // Here the division uses the full nValues. A count of 5 of 100 gives
                            // .8 - 7 * .05 = .45.
                            fCurrentScore = .8f - 7f * (fTokenCount / nValues);
                        }
                    } else {
                        float totalObjects = nValues;
                        // The IDF base is the larger of the local value count and the term's
                        // object count.
                        if (totalObjects < term.fNObjects)
                            totalObjects = term.fNObjects;
                        fCurrentScorePreIDF = Term.calculateNormTF(1, Term.sAvgDocLength);
                        fIteratorIDF = Term.calculateNormIDF(totalObjects, termCount);

                        fCurrentScore = fIteratorIDF * fCurrentScorePreIDF;
                        fScoreWeight = term.getTextScoreWeight();
                    }
                } else {
                    if (Query.sPreJan07Rank) {
                        fCurrentScore = .5f;
                        fCurrentScorePreIDF = .5f;
                    } else {
                        fCurrentScorePreIDF = Term.calculateNormTF(1, Term.sAvgDocLength);
                        fIteratorIDF = Term.sDefaultIDF;

                        fCurrentScore = fIteratorIDF * fCurrentScorePreIDF;
                        fScoreWeight = term.getTextScoreWeight();
                    }
                }
            }
            reset();
        }

        public float getIteratorIDF() {
            return fIteratorIDF;
        }

        public float getCurrentScore() {
            return fCurrentScore;
        }

        public float getFieldScorePreIDF() {
            return fCurrentScorePreIDF;
        }

        public int getScoreWeight() {
            return fScoreWeight;
        }

        public void reset() {
            super.reset();
            fCurrDelta = 0;
            fCurrDeltaCount = 0;
            fIterator.reset();
        }

        // get another object position that holds this token
        public boolean next() {
            fHasCurrent = fIterator.nextObjectPosting();
            fCurrentID = fIterator.fCurrentId;
            return fHasCurrent;
        }

        public boolean skipToID(int id) {
            // Skipping only moves forward.
            assert fCurrentID < id;
            fHasCurrent = fIterator.skipToObjectPosting(id);
            fCurrentID = fIterator.fCurrentId;
            return fHasCurrent;
        }
    }

    private PostingListModifier getPostingListModifier(int tokenId) {
        byte[] block = null;
        int blockOffset = -1;
        int blockSize = -1;

        // A missing block leaves buffer null with offset and size -1, which the iterator treats as
        // an empty list.
        SingleBlockIterator bytes = (SingleBlockIterator) fIndexStore.get(tokenId, BlockUtils.singleBlockIteratorFactory);
        if (bytes != null) {
            blockSize = bytes.getSize();
            block = bytes.block();
            blockOffset = bytes.offset();
        }

        if (fRebuildMode) {
            return new PostingListRebuilder(tokenId, block, blockOffset, blockSize);
        } else {
            return new PostingListModifier(tokenId, block, blockOffset, blockSize);
        }
    }

    /**
     * Convert posting lists of the old format (offset deltas encoded as 3 bit nibbles with a continuation bit) into
     * the current format (offset deltas encoded as variable length integers) and rebuild the skip lists.
     */
    private void doVersionConversion() {
        Store indexStoreV1 = fIndexStore;
        fIndexStore = Store.Factory.create(1);
        indexStoreV1.scan(new FactoryVisitor(BlockUtils.singleBlockIteratorFactory,
                new FactoryVisitor.ValueCallback()
        {
            private static final int SKIP_LIST_MIN_SIZE_V1 = 512;

            Store.SetIterator fNewIndexSetIterator = fIndexStore.getSetIterator();

            // source (old format) state
            byte[] fSourceBuffer;
            int fSourceOffset;
            int fNibbleOffset;
            int fSourceEnd;

            // target (new format) state
            byte[] fTargetBuffer;
            int fTargetOffset;

            public void nextObject(int id, Object value) {
                SingleBlockIterator source = (SingleBlockIterator) value;
                BlockIterator converted = convertSinglePostingList(source);
                fNewIndexSetIterator.set(id, converted);
            }

            public void done() {
                fNewIndexSetIterator.done();
            }

            private BlockIterator convertSinglePostingList(SingleBlockIterator source) {
                fSourceBuffer = source.block();
                int sourceLength = source.nBytes();
                fSourceOffset = source.offset();
                fSourceEnd = fSourceOffset + sourceLength;
                // The target starts at 4/3 of the source size, and encodeByte() grows it on
                // demand.
                fTargetBuffer = new byte[sourceLength * 4 / 3];
                fTargetOffset = 0;

                // skip the old skip list, it is rebuilt afterwards
                if (sourceLength >= SKIP_LIST_MIN_SIZE_V1) {
                    // The old skip list length sits in the first int, as in the current format.
                    // The skip list is skipped and rebuilt after conversion.
                    fSourceOffset += Array.readInt(fSourceBuffer, fSourceOffset);
                }

                while (fSourceOffset < fSourceEnd) {
                    // the id delta keeps its encoding
                    encodeByte(decodeByte());

                    // the offsets are terminated by a zero nibble
                    fNibbleOffset = 0;
                    // Each old offset is a run of nibbles terminated by a zero nibble, so a stored
                    // offset is never 0.
                    int offset = decodeNibble();
                    assert offset > 0;
                    while (true) {
                        int nextOffset = decodeNibble();
                        if (nextOffset == 0) {
                            // The zero terminator becomes bit 0 in the new format. For example,
                            // nibble values 3, 2, 0 become 7 (3*2+1) and 4 (2*2).
                            encodeByte(offset * 2);
                            // This moves past all nibbles read, terminator included, rounded up to
                            // whole bytes. Five nibbles advance 3 bytes.
                            fSourceOffset += (fNibbleOffset + 1) >> 1;
                            break;
                        }
                        encodeByte(offset * 2 + 1);
                        offset = nextOffset;
                    }
                }
                return new SingleBlockIterator(fTargetBuffer, 0, fTargetOffset);
            }

            protected final int decodeByte() {
                int value = 0;
                int slide = 0;
                while (fSourceBuffer[fSourceOffset] < 0) {
                    value |= (fSourceBuffer[fSourceOffset++] & 0x7F) << slide;
                    slide += 7;
                }
                assert fSourceOffset < fSourceEnd;
                return value | (fSourceBuffer[fSourceOffset++] << slide);
            }

            protected final int decodeNibble() {
                int value = 0;
                int slide = 0;
                int nibble = 8;
                while ((nibble & 8) == 8) {
                    // The low nibble of a byte comes first. Bits 0 to 2 carry the value and bit 3
                    // means another nibble follows.
                    nibble = fSourceBuffer[fSourceOffset + (fNibbleOffset >> 1)] >> ((fNibbleOffset & 1) << 2);
                    value += (nibble & 7) << slide;
                    fNibbleOffset++;
                    slide += 3;
                }
                return value;
            }

            protected void encodeByte(int value) {
                // This keeps room for a 5-byte varint, the longest a 32-bit value needs.
                if (fTargetOffset + 5 >= fTargetBuffer.length) {
                    byte[] tmp = new byte[fTargetBuffer.length * 4 / 3];
                    System.arraycopy(fTargetBuffer, 0, tmp, 0, fTargetOffset);
                    fTargetBuffer = tmp;
                }
                do {
                    int out = value & 0x7F;
                    value >>>= 7;
                    if (value > 0) {
                        out |= 0x80;
                    }
                    fTargetBuffer[fTargetOffset++] = (byte) out;
                }
                while (value != 0);
            }
        }));

        // rebuild the skip lists for the converted posting lists
        fRebuildMode = true;
        // Rebuild mode makes getPostingListModifier() return rebuilders, whose constructor accepts
        // converted blocks that have no skip list yet.
        for (int i = 0; i <= fMaxTokenId; i++) {
            PostingListModifier entry = getPostingListModifier(i);
            if (entry.fBuffer != null)
                entry.rebuildSkipList(false);
        }
        fRebuildMode = false;
    }

    protected final BlockFactory fPostingListIteratorFactory = new BlockFactory() {
        public Object create(BlockIterator bytes) {
            if (bytes == null) {
                return null;
            } else {
                byte[] block;
                int blockOffset = 0;
                int blockSize = bytes.getSize();

                // A contiguous block is used in place. Otherwise BlockUtils.getBytes supplies one
                // array read from offset 0.
                if (blockSize == bytes.nBytes()) {
                    block = bytes.block();
                    blockOffset = bytes.offset();
                } else {
                    block = BlockUtils.getBytes(bytes);
                }

                return new PostingListIterator(block, blockOffset, blockSize);
            }
        }
    };

    //----------------------------------------------------------------------------
    //    Helper classes: PostingListIterator / PostingListModifier
    //----------------------------------------------------------------------------
    /**
     * Iterator over the posting list of a single token. The posting list block is organized in a byte-oriented
     * format:
     * <ul>
     * <li>Each object posting starts with the object id delta, encoded as variable length integer (7 bits per byte,
     * a set high bit means that another byte follows).</li>
     * <li>The id delta is followed by the offset postings of that object. Each offset delta is stored multiplied by
     * 2, the lowest bit is set if another offset delta follows and cleared for the last one.</li>
     * </ul>
     * Posting lists of at least SKIP_LIST_MIN_SIZE bytes carry a skip list at the head of the block, consisting of
     * fixed size skip blocks of SKIP_BLOCK_SIZE bytes: <id base (4 bytes)><byte length (2 bytes)><element count -
     * SKIP_BLOCK_ELEMENTCOUNT (1 byte)>. The id base of the first skip block is replaced by the size of the skip
     * list, i.e. the offset of the first object posting.
     */
    class PostingListIterator {

        /**
         * Skip block counts are stored as count minus SKIP_BLOCK_ELEMENTCOUNT in one signed byte.
         * A full block of 128 entries reads 0, a single entry reads -127, and the byte can express
         * 0 to 255 entries.
         */
        protected final static int SKIP_BLOCK_SIZE = 7; // 4+2+1
        protected final static int SKIP_BLOCK_ELEMENTCOUNT = 128;
        protected final static int SKIP_BLOCK_MAX_UNBALANCED = 96;
        protected final static int OFFSETPOSTINGS_MAX_BYTES = 256;
        protected final static int SKIP_LIST_MIN_SIZE = 512;

        // posting list source data informations
        protected byte[] fBuffer; // the source buffer (encoded byte stream)
        protected int fByteReference; // the current byte position
        protected int fBufferStart; // the start of the absolute data blocks
        protected int fBufferEnd; // absolute end of the data buffer
        protected int fPostingsStart; // absolute start position of the first doc posting

        // current posting information
        protected int fLastId; // the previous id (needed for some edit operations)
        protected int fCurrentId; // the current id
        protected int fCurrentPosition;
        protected int fNextPosition;

        // information about the current offset posting position
        protected int fPostingOffset; // the current offset value
        protected int fNextPostingDelta; // the next posting delta (used for the hasNext() checks)

        // skip list information
        protected int fCurrentSkipBlockPtr; // the absolute byte start of the skip block
        protected int fCurrentSkipBlockBaseOffset;
        protected int fNextSkipBlockBaseId; // when current Id reaches that, another block will be loaded

        /**
         * Create the PostingListIterator with the given buffer information.
         */
        public PostingListIterator(byte[] buffer, int offset, int length) {
            // Outside rebuild mode a block of 512 bytes or more must carry at least one full skip
            // block, i.e. at least 519 bytes. In rebuild mode blocks have no skip list yet, so the
            // postings start read here is not meaningful. The rebuilder only uses fBufferEnd, and
            // rebuildSkipList(false) recomputes the start.
            assert fRebuildMode || (length < SKIP_LIST_MIN_SIZE) || length >= SKIP_LIST_MIN_SIZE + SKIP_BLOCK_SIZE;

            fBuffer = buffer;
            if (fBuffer != null) {
                fBufferStart = offset;
                // without a skip list, the postings start at the beginning of the block
                fPostingsStart = fBufferStart;
                if (length >= SKIP_LIST_MIN_SIZE) {
                    // The first skip block's id field holds the skip list length. With two skip
                    // blocks it reads 14, so the postings start 14 bytes into the block.
                    fPostingsStart = fPostingsStart + Array.readInt(fBuffer, fBufferStart);
                } else {
                    // mark that there are no skip blocks
                    fCurrentSkipBlockPtr = -1;
                }
                fBufferEnd = fBufferStart + length;
            } else {
                fPostingsStart = 0;
                fBufferStart = 0;
                fBufferEnd = 0;
            }

            reset();
        }

        /**
         * Reset the iterator. This will reset the id, the offset position and the skip list position informations
         * (and load the first skip block header information if necessary)
         */
        public final void reset() {
            // reset id and offset values
            fCurrentId = -1;
            fLastId = 0;
            fCurrentPosition = fNextPosition = fPostingsStart;

            // reset the offset posting
            fPostingOffset = -1;

            // reset skip block information
            fCurrentSkipBlockPtr = -1;
            fNextSkipBlockBaseId = Integer.MAX_VALUE;
            fCurrentSkipBlockBaseOffset = fPostingsStart;
            // The first block's id field holds the size, so the first base id worth jumping to is
            // the second block's, at +SKIP_BLOCK_SIZE. With a single block it stays MAX_VALUE and
            // no jump is ever taken.
            if (fBuffer != null && fPostingsStart > fBufferStart) {
                fCurrentSkipBlockPtr = fBufferStart;
                if (fPostingsStart > fBufferStart + SKIP_BLOCK_SIZE) {
                    fNextSkipBlockBaseId = Array.readInt(fBuffer, fBufferStart + SKIP_BLOCK_SIZE);
                }
            }
        }

        /**
         * Returns true if there is a next object in the current token's posting list.
         */
        public final boolean hasNextObjectPosting() {
            return fNextPosition < fBufferEnd;
        }

        /**
         * Returns true and advances to the next object's posting list if there is one in the current token's posting
         * list. Calling this function will reset the offsets iterator.
         */
        public final boolean nextObjectPosting() {
            return skipToObjectPosting(fCurrentId + 1);
        }

        /**
         * Advances to the first object posting whose object ID is at least minID and returns true if there is one in
         * the current token's posting list.
         */
        public boolean skipToObjectPosting(int minID) {
            // Postings are ids in increasing order, stored as deltas. The first delta is id + 1,
            // because decoding starts from fCurrentId = -1. For example, id 0 is stored as 1.
            boolean walked = false;
            // the skip blocks allow to jump over whole blocks of object postings.
            // this jump can only be done if
            // - a skip block exists
            // - the target id is >= the next skip block base id
            // - the target id is not infinity (max integer)
            // the latter is needed because the next base id behind the last skip
            // block is infinity as well

            if ((fCurrentSkipBlockPtr != -1) && (minID >= fNextSkipBlockBaseId) && minID != Integer.MAX_VALUE) {
                while (minID >= fNextSkipBlockBaseId) {
                    // go to the next skip block
                    fCurrentId = fNextSkipBlockBaseId;
                    fCurrentSkipBlockBaseOffset += Array.readShort(fBuffer, fCurrentSkipBlockPtr + 4) & 0xffff;
                    fCurrentSkipBlockPtr += SKIP_BLOCK_SIZE;
                    fNextSkipBlockBaseId = fPostingsStart > fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE ?
                            Array.readInt(fBuffer, fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE) :
                            Integer.MAX_VALUE;
                }

                // jump to the first posting of the skip block, its id is the skip block base id;
                // read its delta to get the previous id and determine the next position
                fByteReference = fCurrentPosition = fCurrentSkipBlockBaseOffset;
                // The posting at the block start carries the delta from its predecessor. For base
                // 300 with delta 4, the previous id is 296.
                fLastId = fCurrentId - decodeBytes();
                fNextPosition = skipOffsetPostings();
                walked = true;
            }

            // walk linearly to the target id
            if (((minID > fCurrentId) && (fNextPosition < fBufferEnd)) || fNextPosition == fPostingsStart) {
                // This is also entered on a fresh iterator, where the next position is still
                // fPostingsStart, so the first posting is always decoded. On an empty list the
                // loop body never runs and false is returned.
                while (fNextPosition < fBufferEnd) {
                    fCurrentPosition = fByteReference = fNextPosition;
                    fLastId = fCurrentId;
                    // decode the delta part and determine the next position
                    fCurrentId += decodeBytes();
                    fNextPosition = skipOffsetPostings();
                    if (fCurrentId >= minID) {
                        break;
                    }
                }
                walked = true;

                // the walk may have reached the base id of the next skip block,
                // in that case switch to that skip block
                if (fCurrentSkipBlockPtr != -1 && (fCurrentId == fNextSkipBlockBaseId && (minID != Integer.MAX_VALUE))) {
                    // go to the next skip block
                    fCurrentSkipBlockBaseOffset += Array.readShort(fBuffer, fCurrentSkipBlockPtr + 4) & 0xffff;
                    // This keeps fCurrentSkipBlockPtr on the block that holds the current posting.
                    // delete(), insert() and appendValues() patch that block.
                    fCurrentSkipBlockPtr += SKIP_BLOCK_SIZE;
                    fNextSkipBlockBaseId = fPostingsStart > fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE ?
                            Array.readInt(fBuffer, fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE) :
                            Integer.MAX_VALUE;
                }
            }

            // position the byte reference behind the id delta of the current posting
            if (!walked) {
                // Reached when minID is not beyond the current id. The iterator stays on its
                // posting and only restarts reading its offsets.
                fByteReference = fCurrentPosition;
                decodeBytes(); // skip WITHOUT updating the id
            }

            fPostingOffset = -1;
            // Bit 0 set forces readNextPostingDelta() to decode the first offset delta.
            fNextPostingDelta = 3;
            readNextPostingDelta();

            // When the list ends before minID, this returns false but leaves fCurrentId on the
            // last id in the list. add() relies on that to choose append().
            return (fCurrentPosition < fBufferEnd && (fCurrentId >= minID));
        }

        /**
         * Skip over the offset postings, the byte reference must be set to the first offset postings entry. Returns
         * the byte position behind the offset postings; the byte reference itself is left unchanged.
         */
        protected final int skipOffsetPostings() {
            assert fBufferStart <= fByteReference;
            int byteReference = fByteReference;
            // Every posting holds at least one offset delta, and exactly its last delta has bit 0
            // clear. This loop depends on both.
            while ((decodeBytes() & 1) == 1) {
                ;
            }
            int result = fByteReference;
            fByteReference = byteReference;
            return result;
        }

        /**
         * Read the next offset posting delta if the previous one announced it. Returns true if a delta could have
         * been read.
         */
        private boolean readNextPostingDelta() {
            if (fBuffer != null && (fNextPostingDelta & 1) == 1) {
                fNextPostingDelta = decodeBytes();
            } else {
                fNextPostingDelta = 0;
            }

            return fNextPostingDelta > 0;
        }

        public final boolean hasNextOffsetPosting() {
            return fNextPostingDelta > 0;
        }

        /**
         * If the current token's posting list has another offset/occurrence for the current object ID, advance to that
         * offset/occurrence and return it. Otherwise return -1.
         */
        public final int nextOffsetPosting() {
            if (hasNextOffsetPosting()) {
                // the stored delta is multiplied by 2, bit 0 flags a following delta
                fPostingOffset += (fNextPostingDelta >> 1);
                readNextPostingDelta();
                return fPostingOffset;
            } else {
                return -1;
            }
        }

        /**
         * Reads the next variable length integer value from the current byte position.
         */
        protected final int decodeBytes() {
            assert fBufferStart <= fByteReference;

            int value = 0;
            int slide = 0;

            // little endian 7 bit groups, a set high bit means that another byte follows
            while (fBuffer[fByteReference] < 0) {
                value |= (fBuffer[fByteReference++] & 0x7F) << slide;
                slide += 7;
            }

            assert fByteReference < fBufferEnd;

            // The final byte has its high bit clear, so it is non-negative here. For example, 300
            // is stored as 0xAC 0x02: 0x2C | (2 << 7).
            return value | (fBuffer[fByteReference++] << slide);
        }

        /**
         * Helper function for skipping a byte value backwards.
         */
        protected final void skipBytesReverse() {
            assert fByteReference <= fBufferEnd;
            // Precondition: fByteReference sits right behind a varint. The loop stops at the
            // preceding byte whose high bit is clear, which is the end of the previous value.
            while (fBuffer[--fByteReference - 1] < 0)
                ;
            assert fByteReference >= fBufferStart;
        }

        /**
         * Verify a skip list for correctness.
         */
        protected boolean verifySkipList() {
            // the ids and byte counts of the skip blocks must match the
            // object postings they cover
            reset();
            if (fBufferEnd - fPostingsStart >= SKIP_LIST_MIN_SIZE) {
                assert fCurrentSkipBlockPtr == fBufferStart;
                fByteReference = fPostingsStart;
                int skipBlockBaseId = 0;
                // The expected entry count is 128 plus the stored byte.
                int bytesLeftInSkipBlock = Array.readShort(fBuffer, fCurrentSkipBlockPtr + 4) & 0xffff;
                int entriesLeftInSkipBlock = (SKIP_BLOCK_ELEMENTCOUNT + fBuffer[
                        fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 1]);

                while (fByteReference < fBufferEnd) {
                    boolean isNextSkipBlock = false;
                    if (entriesLeftInSkipBlock == 0) {
                        if (bytesLeftInSkipBlock != 0) {
                            Log.log.write("verifySkipList: the skip block byte count does not match the number of bytes read", 2);
                            return false;
                        }
                        isNextSkipBlock = true;

                        fCurrentSkipBlockPtr += SKIP_BLOCK_SIZE;
                        if (fCurrentSkipBlockPtr >= fPostingsStart) {
                            Log.log.write("verifySkipList: an additional skip block is expected, but not available", 2);
                            return false;
                        }
                        skipBlockBaseId = Array.readInt(fBuffer, fCurrentSkipBlockPtr);
                        bytesLeftInSkipBlock = Array.readShort(fBuffer, fCurrentSkipBlockPtr + 4) & 0xffff;
                        entriesLeftInSkipBlock = (SKIP_BLOCK_ELEMENTCOUNT + fBuffer[
                                fCurrentSkipBlockPtr +
                                        SKIP_BLOCK_SIZE - 1]);
                        // The balance limit is not applied to the last block, which may hold fewer
                        // entries.
                        if (fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE < fPostingsStart && (Math.abs(entriesLeftInSkipBlock - SKIP_BLOCK_ELEMENTCOUNT) > SKIP_BLOCK_MAX_UNBALANCED)) {
                            Log.log.write("verifySkipList: the skip list is too unbalanced", 2);
                            return false;
                        }
                    }

                    int entryStartPtr = fByteReference;
                    fCurrentId += decodeBytes();
                    // Each later block must start at the posting whose summed delta equals its
                    // base id.
                    if (isNextSkipBlock && (fCurrentId != skipBlockBaseId)) {
                        Log.log.write("verifySkipList: the delta ids do not add up to the skip block id", 2);
                        return false;
                    }

                    fByteReference = skipOffsetPostings();
                    bytesLeftInSkipBlock -= (fByteReference - entryStartPtr);
                    entriesLeftInSkipBlock--;
                }

                // at the end, all counts of the last skip block must be used up
                if ((fByteReference != fBufferEnd) || (entriesLeftInSkipBlock != 0 ||
                        bytesLeftInSkipBlock != 0)) {
                    Log.log.write("verifySkipList: error at the end of the skip list", 2);
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Helper class for modifying a posting list. Insert / delete objects and offset values are provided
     */
    private class PostingListModifier extends PostingListIterator {

        /**
         * A modifier works on the block as it was read, so each instance performs a single add or
         * delete (fIsDirty). Within one operation, store edits go from the highest byte position
         * down: postings first, then skip blocks, then the size at offset 0. That way the offsets
         * computed from the original buffer stay valid.
         */
        protected final int fTokenId;
        protected boolean fIsDirty = false;

        PostingListModifier(int tokenId, byte[] buffer, int offset, int length) {
            super(buffer, offset, length);
            // Only a rebuilder may exist in rebuild mode.
            assert !fRebuildMode || this instanceof PostingListRebuilder;
            fTokenId = tokenId;
        }

        /**
         * Call this function to insert the offset posting value data for a given object ID
         */
        public void add(int internalObjectId, IntIterator[] offsetPostings) {
            assert !fIsDirty;

            // skip the list and check what we can do here
            skipToObjectPosting(internalObjectId);

            // so, we can skip, now we can insert, append or create
            if (fBuffer == null || fCurrentPosition == fNextPosition) {
                // the token has no postings yet
                create(internalObjectId, offsetPostings);
            } else if (fCurrentId == internalObjectId) {
                // the object already has postings for this token
                appendValues(offsetPostings);
            } else if (fCurrentId > internalObjectId) {
                // this might cause a rebuild of the skiplist since an earlier ID is
                // added
                insert(internalObjectId, offsetPostings);
            } else /* if(fCurrentId < internalObjectId) */ {
                // append to the end of the posting list
                if (!hasNextObjectPosting()) {
                    // skipToObjectPosting() leaves a smaller current id only at the end of the
                    // list, so this path appends.
                    append(internalObjectId, offsetPostings);
                }
            }

            fIsDirty = true;
        }

        public void delete(int internalObjectId) {
            assert !fIsDirty;
            skipToObjectPosting(internalObjectId);

            if (fCurrentId == internalObjectId) {
                boolean hasSkipList = hasSkipList();
                int skipId = 0;
                int skipLength = 0;
                int skipCount = 0;
                if (hasSkipList) {
                    assert fCurrentSkipBlockPtr >= fBufferStart && fCurrentSkipBlockPtr < fPostingsStart;
                    // For the first block this is 0, because its id field holds the skip list
                    // size, not an id.
                    skipId = fCurrentSkipBlockPtr > fBufferStart ? Array.readInt(fBuffer, fCurrentSkipBlockPtr) :
                            0;
                    skipLength = Array.readShort(fBuffer, fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 3) &
                            0xffff;
                    skipCount = fBuffer[fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 1];
                } else {
                    assert fCurrentSkipBlockPtr == -1;
                }

                int start = fCurrentPosition;
                int lastId = fLastId;
                int currentSkipBlockPtr = fCurrentSkipBlockPtr;

                // if there is a following object posting, its id delta must be rewritten
                // relative to the previous id, otherwise the posting can simply be removed
                boolean forceSkipListRebuild = false;
                int deltaSize = 0;

                // The following posting's delta must become relative to the deleted posting's
                // predecessor. For ids 5, 9 and 12, deleting 9 turns 12's delta 3 into 7.
                if (nextObjectPosting()) {
                    // calculate the size needed for the new delta
                    byte[] deltaIdBytes = new byte[VarLengthInt.getEncodedSize(fCurrentId - lastId)];
                    encodeBytes(deltaIdBytes, 0, (fCurrentId - lastId));
                    fByteReference = fCurrentPosition;
                    // The following posting's old id delta is decoded again only to measure its
                    // byte length.
                    decodeBytes();

                    // if the following posting starts the next skip block and its delta size
                    // changes, the skip list must be rebuilt
                    forceSkipListRebuild |= currentSkipBlockPtr != fCurrentSkipBlockPtr && (deltaIdBytes.length != (fByteReference - fCurrentPosition));

                    // This replaces the deleted posting together with the following id delta. If
                    // that following posting opens the next skip block and the delta length
                    // changes, the removed bytes fall into two blocks, which a single patch cannot
                    // express.
                    fIndexStore.edit(fTokenId, new SingleBlockIterator(deltaIdBytes, 0, deltaIdBytes.length),
                            toLocal(start), fByteReference - start);
                    // This is the net number of bytes removed. For example, 6 bytes replaced by a
                    // 1-byte delta gives 5.
                    deltaSize = (fByteReference - start) - deltaIdBytes.length;
                } else {
                    fIndexStore.edit(fTokenId, null, toLocal(start), fNextPosition - start);
                    deltaSize = fNextPosition - start;
                }

                if (hasSkipList) {
                    // if the posting list drops below SKIP_LIST_MIN_SIZE, the skip list must be removed
                    if ((fBufferEnd - fPostingsStart) - deltaSize < SKIP_LIST_MIN_SIZE) {
                        // remove the skip list and do nothing else
                        fIndexStore.edit(fTokenId, null, toLocal(fBufferStart), fPostingsStart - fBufferStart);
                    } else {
                        if (forceSkipListRebuild) {
                            rebuildSkipList(true);
                        } else {
                            // deleting from the last skip block: if it became empty, the
                            // whole skip block must go
                            if ((currentSkipBlockPtr + SKIP_BLOCK_SIZE) == fPostingsStart) {
                                // A stored count of -127 means one entry, so the last block is now
                                // empty.
                                if (skipCount - 1 == -128) {
                                    // if that is the only block, remove the posting list
                                    if (currentSkipBlockPtr == fBufferStart) {
                                        // The only block's only entry is gone, so the whole token
                                        // entry is removed.
                                        fIndexStore.delete(fTokenId);
                                    } else {
                                        // remove the skip block from the store (7 bytes)
                                        fIndexStore.edit(fTokenId, null, toLocal(currentSkipBlockPtr), SKIP_BLOCK_SIZE);
                                        // and update the skip list size
                                        byte[] skipListSizePatch = new byte[4];
                                        // The skip list length shrinks by one block, for example
                                        // from 14 to 7. Offset 0 lies before the removed block, so
                                        // the earlier edit does not shift it.
                                        Array.writeInt(skipListSizePatch, 0, toLocal(fPostingsStart - SKIP_BLOCK_SIZE));
                                        fIndexStore.edit(fTokenId, new SingleBlockIterator(skipListSizePatch),
                                                toLocal(fBufferStart), 4);
                                    }
                                } else {
                                    // the skip block still has entries, so just update it
                                    if ((internalObjectId == skipId) && (currentSkipBlockPtr > fBufferStart)) {
                                        assert fCurrentId > internalObjectId;
                                        // When a later block's base posting is deleted, the
                                        // following id becomes the new base. The first block is
                                        // excluded because its id field holds the skip list size.
                                        patchSkipBlock(currentSkipBlockPtr, fCurrentId, skipLength - deltaSize, skipCount - 1);
                                    } else {
                                        // otherwise, just patch the block size and count information
                                        patchSkipBlock(currentSkipBlockPtr, skipLength - deltaSize, skipCount - 1);
                                    }
                                }
                            }
                            // deleting before the last skip block: if the current skip block
                            // gets too unbalanced, rebuild the skip list
                            else if ((Math.abs(skipCount - 1) > SKIP_BLOCK_MAX_UNBALANCED)) {
                                // An internal block below 32 entries is rebalanced by rebuilding
                                // the whole skip list.
                                rebuildSkipList(true);
                            }
                            else {
                                // if the deleted object was the base of the skip block, the
                                // following id becomes the new base id
                                if ((internalObjectId == skipId) && (currentSkipBlockPtr > fBufferStart)) {
                                    patchSkipBlock(currentSkipBlockPtr, fCurrentId, skipLength - deltaSize, skipCount - 1);
                                } else {
                                    // otherwise, just patch the block size and count information
                                    patchSkipBlock(currentSkipBlockPtr, skipLength - deltaSize, skipCount - 1);
                                }
                            }
                        }
                    }
                } else {
                    // delete the complete posting list if it became empty
                    if (fBufferEnd - fPostingsStart == deltaSize) {
                        fIndexStore.delete(fTokenId);
                    }
                }
            } else {
                Log.log.write("Error while deleting value " + internalObjectId + ": token " + fTokenId + " not" +
                        " indexed!", 2);
            }
            fIsDirty = true;
        }

        private boolean hasSkipList() {
            // This tests the whole block, skip list included, like the constructor. That matches
            // only while a skip list exists exactly when the postings part alone reaches
            // SKIP_LIST_MIN_SIZE, and every edit below keeps that rule.
            return (fBufferEnd - fBufferStart) >= SKIP_LIST_MIN_SIZE;
        }

        /**
         * Append offset values to the postings of the currently selected object id. This moves the offset posting
         * iterator to the end, so this method can only be called once.
         */
        private void appendValues(IntIterator[] offsetPostings) {
            boolean hasSkipList = hasSkipList();

            // the skip block header must be increased by the size
            // of the modified bytes
            int skipLength = 0;
            int skipCount = 0;
            if (hasSkipList) {
                assert fCurrentSkipBlockPtr >= fBufferStart && fCurrentSkipBlockPtr < fPostingsStart;
                skipLength = Array.readShort(fBuffer, fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 3) &
                        0xffff;
                skipCount = fBuffer[fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 1];
            } else {
                assert fCurrentSkipBlockPtr == -1;
            }

            // move to the end of the offset postings
            while (hasNextOffsetPosting()) {
                nextOffsetPosting();
            }
            // step back onto the last offset delta, it is rewritten with the
            // continuation bit set
            skipBytesReverse();
            // After the walk, fPostingOffset holds the object's last offset, so the new deltas
            // continue from it.
            int lastOffsetPosition = fByteReference;
            // The object's whole posting, id delta included, stays within
            // OFFSETPOSTINGS_MAX_BYTES. The existing bytes up to the last delta count against the
            // new buffer.
            byte[] buffer = new byte[OFFSETPOSTINGS_MAX_BYTES - (lastOffsetPosition - fCurrentPosition)];
            // The former last delta is rewritten with bit 0 set, so the appended deltas follow it.
            int bufferOffset = encodeBytes(buffer, 0, (decodeBytes() | 0x01));
            int lastValueIndex = 0;
            for (int i = 0; i < offsetPostings.length; ++i) {
                if (offsetPostings[i] != null) {
                    lastValueIndex = i;
                }
            }
            for (int i = 0; i < offsetPostings.length; ++i) {
                if (offsetPostings[i] != null) {
                    bufferOffset = encodeValueBlock(buffer, bufferOffset, offsetPostings[i], (i == lastValueIndex));
                }
            }

            BlockIterator change = new SingleBlockIterator(buffer, 0, bufferOffset);
            // Only the old last delta is replaced. Earlier bytes of the posting stay untouched.
            int oldSize = fByteReference - lastOffsetPosition;
            fIndexStore.edit(fTokenId, change, toLocal(lastOffsetPosition), oldSize);

            // check if this modification causes the need for a skip list
            int sizeDelta = change.getSize() - oldSize;

            assert sizeDelta >= 0 : "appendValues cannot shrink the posting list";

            if (((fBufferEnd - fPostingsStart) + sizeDelta) < SKIP_LIST_MIN_SIZE) {
                assert !hasSkipList : "appendValues cannot delete the skiplist - it is supposed to grow it, not shrink!";
            } else {
                if (hasSkipList) {
                    // The object lies in the current skip block, so only that block's byte length
                    // grows. Its entry count does not change.
                    patchSkipBlock(fCurrentSkipBlockPtr, skipLength + sizeDelta, skipCount);
                } else {
                    rebuildSkipList(false);
                }
            }
        }

        /**
         * Create the postings for a token that so far never has been indexed
         */
        private void create(int internalObjectId, IntIterator[] offsetPostings) {
            assert fIndexStore.get(fTokenId, BlockUtils.blockIteratorFactory) == null;
            assert fCurrentId == -1;
            assert fPostingOffset == -1;

            BlockIterator postings = encodePostings(internalObjectId - fCurrentId, offsetPostings);
            int postingsSize = postings.getSize();
            // The threshold counts postings bytes only.
            if (postingsSize >= SKIP_LIST_MIN_SIZE) {
                byte[] skipBlock = new byte[SKIP_BLOCK_SIZE];
                Array.writeInt(skipBlock, 0, SKIP_BLOCK_SIZE);
                Array.writeShort(skipBlock, 4, (short) postingsSize);
                // The stored count 1 - 128 means one entry, and the size field 7 places the
                // postings right behind this single block.
                skipBlock[SKIP_BLOCK_SIZE - 1] = (byte) (1 - SKIP_BLOCK_ELEMENTCOUNT);
                postings = new MultiBlockIterator(new BlockIterator[]{new SingleBlockIterator(skipBlock), postings});
            }
            fIndexStore.set(fTokenId, postings);
        }

        /**
         * Append offset postings to create a new object posting. The current position is the last position (so
         * fCurrentId < internalObjectId).
         */
        private void append(int internalObjectId, IntIterator[] offsetPostings) {
            assert fIndexStore.get(fTokenId, BlockUtils.blockIteratorFactory) != null;
            assert fCurrentId < internalObjectId;
            assert fPostingOffset == -1;
            // After skipToObjectPosting() ran to the end, the iterator sits in the last skip
            // block, or there is no skip list at all.
            assert fCurrentSkipBlockPtr == -1 || (fCurrentSkipBlockPtr == fPostingsStart - SKIP_BLOCK_SIZE);

            boolean hasSkipList = hasSkipList();

            int skipLength = 0;
            int skipCount = 0;
            if (hasSkipList) {
                assert fCurrentSkipBlockPtr >= fBufferStart && fCurrentSkipBlockPtr < fPostingsStart;
                skipLength = Array.readShort(fBuffer, fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 3) &
                        0xffff;
                skipCount = fBuffer[fCurrentSkipBlockPtr + SKIP_BLOCK_SIZE - 1];
            } else {
                assert fCurrentSkipBlockPtr == -1;
            }

            // append the new id value and its offset value information.
            BlockIterator postings = encodePostings(internalObjectId - fCurrentId, offsetPostings);
            // Offset -1 with length 0 adds the bytes at the end of the token's block.
            // PostingListRebuilder uses it the same way.
            fIndexStore.edit(fTokenId, postings, -1, 0);

            // either extend the last skip block or, if it is full, add a new one
            if (hasSkipList) {
                // A negative stored count means fewer than 128 entries, so the last block still
                // has room.
                if (skipCount < 0) {
                    // the last skip block still has room
                    patchSkipBlock(fCurrentSkipBlockPtr, skipLength + postings.getSize(), skipCount + 1);
                }
                else {
                    // add a new skip block at the end of the skip list and update the skip list size
                    byte[] skipBlock = new byte[SKIP_BLOCK_SIZE];
                    // The new posting becomes the base of the new last block. It is inserted at
                    // the end of the skip list, and then the size at offset 0 grows by
                    // SKIP_BLOCK_SIZE.
                    Array.writeInt(skipBlock, 0, internalObjectId);
                    Array.writeShort(skipBlock, 4, (short) postings.getSize());
                    skipBlock[SKIP_BLOCK_SIZE - 1] = (byte) (1 - SKIP_BLOCK_ELEMENTCOUNT);
                    fIndexStore.edit(fTokenId, new SingleBlockIterator(skipBlock), toLocal(fPostingsStart), 0);
                    // The same array is reused for the 4-byte skip list size patch at offset 0.
                    Array.writeInt(skipBlock, 0, toLocal(fPostingsStart + SKIP_BLOCK_SIZE));
                    fIndexStore.edit(fTokenId, new SingleBlockIterator(skipBlock, 0, 4), toLocal(fBufferStart), 4);
                }
            } else {
                // the posting list has grown big enough to need a skip list
                if ((fBufferEnd - fPostingsStart) + postings.getSize() >= SKIP_LIST_MIN_SIZE) {
                    rebuildSkipList(false);
                }
            }
        }

        /**
         * Create a new object posting. The current position is ahead of the target position so that fCurrentId >
         * internalObjectId. This also means, that the current offset iterator already holds the correct
         * informations.
         */
        private void insert(int internalObjectId, IntIterator[] offsetPostings) {
            assert fLastId < internalObjectId || (fLastId == 0 && internalObjectId == 0);
            assert internalObjectId < fCurrentId;
            // make sure the jump was really to the right skip block and not beyond
            assert fCurrentSkipBlockPtr == -1 || fCurrentSkipBlockPtr == fBufferStart ||
                    (Array.readInt(fBuffer, fCurrentSkipBlockPtr) == fCurrentId || Array.readInt(fBuffer, fCurrentSkipBlockPtr) < internalObjectId);

            // insert the new id/data values into the posting list and rewrite the id delta
            // of the element following the current one
            boolean hasSkipList = hasSkipList();
            int skipId = 0;
            int skipLength = 0;
            int skipCount = 0;
            int affectedSkipBlockPtr = fCurrentSkipBlockPtr;
            // if the current skip block starts with the current id, the new
            // posting belongs to the previous skip block
            if (hasSkipList) {
                assert affectedSkipBlockPtr >= fBufferStart && affectedSkipBlockPtr < fPostingsStart;
                skipId = affectedSkipBlockPtr > fBufferStart ? Array.readInt(fBuffer, affectedSkipBlockPtr) :
                        0;
                // The new id precedes the base id of the current block, so its bytes are counted
                // in the previous block.
                if (skipId == fCurrentId) {
                    assert affectedSkipBlockPtr > fBufferStart;
                    affectedSkipBlockPtr -= SKIP_BLOCK_SIZE;
                }
                skipLength = Array.readShort(fBuffer, affectedSkipBlockPtr + SKIP_BLOCK_SIZE - 3) &
                        0xffff;
                skipCount = fBuffer[affectedSkipBlockPtr + SKIP_BLOCK_SIZE - 1];
            } else {
                assert affectedSkipBlockPtr == -1;
            }

            MultiBlockIterator postings = new MultiBlockIterator(2);
            // The delta is taken relative to the predecessor, and the current posting's delta is
            // rewritten to follow it.
            postings.appendSub(encodePostings(internalObjectId - fLastId, offsetPostings));

            fByteReference = fCurrentPosition;
            decodeBytes(); // ignore the id (just skip the bytes)
            byte[] nextIdBytes = new byte[getEncodeBytesSize(fCurrentId - internalObjectId)];
            // For ids 5 and 12, inserting 9 stores delta 4 for 9 and rewrites 12's delta from 7 to
            // 3.
            encodeBytes(nextIdBytes, 0, (fCurrentId - internalObjectId));
            postings.appendSub(new SingleBlockIterator(nextIdBytes, 0, nextIdBytes.length));

            // This replaces only the current posting's old id delta with the new posting plus the
            // rewritten delta.
            fIndexStore.edit(fTokenId, postings, toLocal(fCurrentPosition), fByteReference - fCurrentPosition);

            // calculate the change in bytes to update the skip block
            // or the skip list definition
            int sizeDelta = postings.getSize() - (fByteReference - fCurrentPosition);
            // The new posting always adds at least its id delta and one offset.
            assert sizeDelta > 0 : "insert cannot shrink the posting list";

            if (hasSkipList) {
                // internal skip blocks have stricter limits than the last skip block
                boolean isLastSkipBlock = (affectedSkipBlockPtr + SKIP_BLOCK_SIZE) == fPostingsStart;

                // the skip list must be rebuilt if
                // a) - an internal skip block becomes too unbalanced OR
                // b) - the last skip block is already full OR
                // c) - the posting starting the current skip block is changed
                //      AND the length of its delta id changes

                if ((!isLastSkipBlock && Math.abs(skipCount) > SKIP_BLOCK_MAX_UNBALANCED) || (isLastSkipBlock &&
                        skipCount > 0) || ((skipId == fCurrentId) && (nextIdBytes.length != fByteReference -
                        fCurrentPosition))) {
                    // A stored count above 96 means more than 224 entries in an internal block. A
                    // stored count above 0 means more than 128 entries in the last block.
                    rebuildSkipList(true);
                } else {
                    // otherwise increase the size and count of the affected skip block
                    patchSkipBlock(affectedSkipBlockPtr, skipLength + postings.getSize() - (fByteReference -
                            fCurrentPosition),
                            skipCount + 1);
                }
            } else {
                if ((fBufferEnd - fPostingsStart) + sizeDelta >= SKIP_LIST_MIN_SIZE) {
                    // the posting list has grown big enough to need a skip list
                    rebuildSkipList(false);
                }
            }
        }

        /**
         * Rebuild the skip list information that is stored at the head of the posting list block
         */
        protected void rebuildSkipList(boolean hasSkipList) {
            assert fIndexStore.get(fTokenId, BlockUtils.blockIteratorFactory) != null;
            // the data of this token must be stored in exactly one location
            assert fIndexStore.getAll(fTokenId, BlockUtils.blockIteratorFactory).size() == 1;

            BlockIterator bytes = (BlockIterator) fIndexStore.get(fTokenId, BlockUtils.blockIteratorFactory);
            int blockSize = bytes.getSize();
            if (blockSize == bytes.nBytes()) {
                fBuffer = bytes.block();
                fBufferStart = bytes.offset();
            } else {
                fBuffer = BlockUtils.getBytes(bytes);
                fBufferStart = 0;
            }
            fBufferEnd = fBufferStart + blockSize;

            // determine where the postings start and guess the size of the new skip list
            fCurrentSkipBlockPtr = 0;
            // This is a local capacity guess: the old skip list plus one block, or 20 blocks. The
            // array doubles whenever it fills.
            int fNewSkipList;
            if (hasSkipList) {
                fByteReference = fPostingsStart = fBufferStart + Array.readInt(fBuffer, fBufferStart);
                fNewSkipList = fPostingsStart - fBufferStart + SKIP_BLOCK_SIZE;
            } else {
                // there has not been a skip list, start with room for 20 skip blocks
                fByteReference = fPostingsStart = fBufferStart;
                fNewSkipList = 140;
            }
            // create a new skip list if the postings are big enough
            if (fBufferEnd - fPostingsStart >= SKIP_LIST_MIN_SIZE) {
                // parse the whole block once to determine
                // the base element and size of each skip block
                byte[] newSkipList = new byte[fNewSkipList];
                int entryCount = 0;
                int blockStart = fByteReference;
                // Starting both at -1 makes the first stored delta (id + 1) decode to the real id.
                // fLastId then marks that no block base has been taken yet.
                fCurrentId = -1;
                fLastId = -1;
                while (fByteReference < fBufferEnd) {
                    fCurrentId += decodeBytes();
                    if (fLastId == -1) {
                        fLastId = fCurrentId;
                    }
                    fByteReference = skipOffsetPostings();

                    // A block closes after 128 entries or at the end of the postings, so only the
                    // last block can hold fewer.
                    if ((++entryCount == SKIP_BLOCK_ELEMENTCOUNT) || (fByteReference == fBufferEnd)) {
                        // grow the skip list if necessary
                        if (fCurrentSkipBlockPtr == newSkipList.length) {
                            byte[] temp = new byte[newSkipList.length * 2];
                            System.arraycopy(newSkipList, 0, temp, 0, newSkipList.length);
                            newSkipList = temp;
                        }
                        // The block base is the id of the block's first posting. For the first
                        // block this is overwritten with the list size below.
                        Array.writeInt(newSkipList, fCurrentSkipBlockPtr, fLastId);
                        Array.writeShort(newSkipList, fCurrentSkipBlockPtr + 4, (short) (fByteReference - blockStart));
                        newSkipList[fCurrentSkipBlockPtr + 6] = (byte) (entryCount -
                                SKIP_BLOCK_ELEMENTCOUNT);
                        fLastId = -1;
                        entryCount = 0;
                        blockStart = fByteReference;
                        fCurrentSkipBlockPtr += SKIP_BLOCK_SIZE;
                    }
                }
                // the skip list size replaces the base id of the first skip block
                Array.writeInt(newSkipList, 0, fCurrentSkipBlockPtr);
                // Offset 0 with the old skip list length swaps the old skip list, or nothing, for
                // the new one.
                fIndexStore.edit(fTokenId, new SingleBlockIterator(newSkipList, 0, fCurrentSkipBlockPtr),
                        0, fPostingsStart - fBufferStart);
            } else {
                if (hasSkipList) {
                    // the existing skip list is no longer necessary, remove it
                    fIndexStore.edit(fTokenId, null, 0, fPostingsStart - fBufferStart);
                }
            }
        }

        /**
         * Patch the length and count of a skip block.
         */
        private void patchSkipBlock(int skipBlockOffset, int length, int count) {
            assert skipBlockOffset >= fBufferStart;
            assert skipBlockOffset < fPostingsStart;
            assert (skipBlockOffset - fBufferStart) % SKIP_BLOCK_SIZE == 0;
            // The length is stored in two bytes and read back as unsigned, so it must stay below
            // 65536.
            assert length > 0 && length < 65536;
            assert count >= -128 && count <= 127;
            byte[] skipBlockPatch = new byte[3];
            Array.writeShort(skipBlockPatch, 0, (short) length);
            // A count byte of -128 to 127 stands for 0 to 255 entries.
            skipBlockPatch[2] = (byte) count;
            fIndexStore.edit(fTokenId, new SingleBlockIterator(skipBlockPatch),
                    toLocal(skipBlockOffset + 4), 3);
        }

        /**
         * Write a complete skip block.
         */
        private void patchSkipBlock(int skipBlockOffset, int id, int length, int count) {
            assert skipBlockOffset >= fBufferStart;
            assert skipBlockOffset < fPostingsStart;
            assert (skipBlockOffset - fBufferStart) % SKIP_BLOCK_SIZE == 0;
            assert length > 0 && length < 65536;
            assert count >= -128 && count <= 127;
            byte[] skipBlockPatch = new byte[SKIP_BLOCK_SIZE];
            // This rewrites the id field, which for the first block holds the skip list size.
            // Callers only use it for later blocks.
            Array.writeInt(skipBlockPatch, 0, id);
            Array.writeShort(skipBlockPatch, 4, (short) length);
            skipBlockPatch[6] = (byte) count;
            fIndexStore.edit(fTokenId, new SingleBlockIterator(skipBlockPatch), toLocal(skipBlockOffset),
                    SKIP_BLOCK_SIZE);
        }

        //----- posting list creation helpers
        /**
         * Create a new postings list block encoded using a variable length integer based encoding.
         */
        protected BlockIterator encodePostings(int objectIdDelta, IntIterator[] offsetPostings) {
            // the offset postings of one object are truncated at OFFSETPOSTINGS_MAX_BYTES bytes
            byte buffer[] = new byte[OFFSETPOSTINGS_MAX_BYTES];
            // The buffer is shared between the id delta and all offsets of one object. Offsets
            // that no longer fit are dropped.
            int offset = encodeBytes(buffer, 0, objectIdDelta);

            // Only the last non-null iterator ends its final delta with bit 0 clear. Earlier
            // iterators therefore continue into the next one as a single offset sequence.
            int lastValueIndex = 0;
            for (int i = 0; i < offsetPostings.length; ++i) {
                if (offsetPostings[i] != null) {
                    lastValueIndex = i;
                }
            }
            for (int i = 0; i < offsetPostings.length; ++i) {
                if (offsetPostings[i] != null) {
                    offset = encodeValueBlock(buffer, offset, offsetPostings[i], (i == lastValueIndex));
                }
            }

            return new SingleBlockIterator(buffer, 0, offset);
        }

        /**
         * Encode the offset value list for a given token ID.
         */
        protected int encodeValueBlock(byte[] buffer, int offset, IntIterator offsetPostings,
                                       boolean isLastValue) {
            // the offsets are encoded as deltas
            int nextOffset = 0;

            while (offsetPostings.hasNext()) {
                int posting = offsetPostings.next();
                // only encode the delta if it still fits into the buffer
                if (getEncodeBytesSize((posting - fPostingOffset) *
                        2) <= (buffer.length - offset)) {
                    nextOffset = offset;
                    // Each delta is stored doubled, with bit 0 set unless it is the last delta of
                    // the last non-null iterator. With fPostingOffset at -1, offsets 0 and 4 are
                    // stored as 3 ((0+1)*2+1) and 8 ((4-0)*2). The +1 keeps every delta above 0,
                    // which hasNextOffsetPosting() needs to see a following offset.
                    offset = encodeBytes(buffer, offset, ((posting - fPostingOffset) * 2) +
                            (!(isLastValue && !offsetPostings.hasNext()) ? 1 : 0));
                    fPostingOffset = posting;
                }
                else {
                    // the buffer is full: terminate the list at the last written delta
                    int lastPosting = VarLengthInt.decode(buffer, nextOffset);
                    assert (lastPosting & 0x01) == 1;
                    // Clearing bit 0 never changes the encoded length, so the terminator fits into
                    // the same bytes.
                    offset = encodeBytes(buffer, nextOffset, lastPosting & 0xFFFFFFFE);
                    break;
                }
            }

            return offset;
        }

        /**
         * Return the encoded byte size of an integer for variable length integer encoding.
         */
        protected int getEncodeBytesSize(int value) {
            // The count matches encodeBytes(): 127 takes 1 byte, 128 takes 2, and any negative
            // value takes 5 because of the unsigned shift.
            int bytes = 0;
            do {
                value >>>= 7;
                bytes++;
            }
            while (value != 0);

            return bytes;
        }

        /**
         * Encode an integer using variable length (little endian) encoding: each byte holds 7 bits of the value, the
         * upper bit is set if another byte follows.
         */
        protected int encodeBytes(byte[] buffer, int offset, int value) {
            do {
                int out = value & 0x7F;
                value >>>= 7;
                if (value > 0) {
                    out |= 0x80;
                }
                buffer[offset++] = (byte) out;
            }
            while (value != 0);
            return offset;
        }

        /**
         * Resize a buffer array
         */
        protected byte[] growBuffer(byte[] buffer) {
            byte old[] = buffer;
            // old size + 64 bytes
            byte lift[] = new byte[buffer.length + 64];
            System.arraycopy(old, 0, lift, 0, old.length);
            return lift;
        }

        /**
         * Translate a global byte reference into a relative one.
         */
        private final int toLocal(int globalOffset) {
            assert globalOffset >= fBufferStart;
            return globalOffset - fBufferStart;
        }
    }

    /**
     * This is the helper class which is used when rebuilding the index: It extends the posting list modifier but
     * only appends postings to the end of the list
     */
    private class PostingListRebuilder extends PostingListModifier {
        PostingListRebuilder(int tokenId, byte[] buffer, int offset, int length) {
            super(tokenId, buffer, offset, length);
        }

        public void add(int internalObjectId, IntIterator[] offsetPostings) {
            assert !fIsDirty;
            // Within one token, ids must arrive strictly increasing. Appends never revisit earlier
            // postings.
            assert (fBuffer == null || internalObjectId > fLastObjectId.get(fTokenId));

            // append object position and offset postings to the index store
            fCurrentPosition = fByteReference = fBufferEnd;
            // fLastObjectId starts at -1, so the first delta is id + 1, the same as in create().
            fCurrentId = fLastObjectId.get(fTokenId);
            BlockIterator posting = encodePostings(internalObjectId - fCurrentId, offsetPostings);
            // The bytes are added at the end of the block, with no skip list maintenance until
            // finalizeRebuild().
            fIndexStore.edit(fTokenId, posting, -1, 0);

            // update helper vectors
            fLastObjectId.set(fTokenId, internalObjectId);

            fIsDirty = true;
        }

        public void delete(int internalObjectId) {
            throw new SearchRuntimeException("Deletion is not supported while rebuilding the TokenPostingList");
        }
    }
}
