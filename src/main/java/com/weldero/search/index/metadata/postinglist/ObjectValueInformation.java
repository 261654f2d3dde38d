package com.weldero.search.index.metadata.postinglist;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.MetadataPersist;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.VarLengthInt;

import java.io.IOException;

/**
 * This is a helper class used by TokenPostingList to keep all data at the object level.  This
 * allows the storage and retrieval of how many values & offsets an object has.
 * <p/>
 * Added information is stored in the fObjectInfoStore as the key and the data being multiple data
 * encodings.  The data is a list of all value lengths (i.e. the offsets between value boundaries).
 * The total value length is not stored but can be calculated by summing the value length list.
 */
class ObjectValueInformation implements MetadataPersist.Persistable, Profileable
{

    private Store fObjectInfoStore = Store.Factory.create(1);

    public void profile(ProfileType detailLevel, Profile node)
    {
        node.setClassId(ObjectValueInformation.class.getName());
        node.set("infoStore", ProfileLevel.INVERTEDINDICES_DETAILS, fObjectInfoStore);
    }

    public ObjectValueInformation()
    {
    }

    /**
     * Appends the token count of a new value to the value lengths of the given object.
     *
     * @param docId            The docId to add the data to
     * @param totalValueTokens The number of tokens in the added value.
     */
    public void addValue(int docId, int totalValueTokens)
    {
        byte[] bytes = null;

        //  Encode the new count
        bytes = new byte[VarLengthInt.getEncodedSize(totalValueTokens)];
        VarLengthInt.encode(totalValueTokens, bytes, 0);

        // Each call appends one var-length count to the object's entry. The entry therefore lists
        // value lengths in the order the values were added.
        fObjectInfoStore.edit(docId, new SingleBlockIterator(bytes, 0, bytes.length), -1, 0);
    }

    public void clearValue(int docId)
    {
        fObjectInfoStore.delete(docId);
    }

    /**
     * Returns what the last offset for this id would be.
     */
    public int getLastOffset(int id)
    {
        int ret = 0;
        BlockIterator iterator = (BlockIterator) fObjectInfoStore.get(
                id,
                BlockUtils.blockIteratorFactory);
        if (iterator != null)
        {
            int offset = 0;
            int length = iterator.getSize();

            byte[] block = null;
            // When the size equals what the current block holds, decode in place from the block's
            // offset. Otherwise gather the entry into a new array and read it from 0.
            if (length == iterator.nBytes())
            {
                block = iterator.block();
                offset = iterator.offset();
            }
            else
            {
                block = BlockUtils.getBytes(iterator);
            }
            int endOffset = offset + length;
            while (offset < endOffset)
            {
                ret += VarLengthInt.decode(block, offset);
                offset = VarLengthInt.skipValues(block, offset, 1);
            }
        }
        return ret;
    }

    /**
     * Returns the token count of each value of the given object, the size being the number of
     * values.  An object without values gives an empty array.
     *
     * @param id The object to get the value lengths for
     */
    public int[] getValueLengths(int id)
    {
        int[] ret = null;

        BlockIterator iterator = (BlockIterator) fObjectInfoStore.get(
                id,
                BlockUtils.blockIteratorFactory);

        return decodeValueLengths(iterator);
    }

    /*
     *  Returns an iterator over the value lengths of all objects, which can be kept and re-used
     *  instead of looking up each object separately.
     */
    public ValueLengthIterator getValueLengthIterator()
    {
        return new ValueLengthIterator();
    }


    /**
     * A null iterator, meaning no entry, gives an empty array, never null.
     */
    private int[] decodeValueLengths(BlockIterator iterator)
    {
        int[] ret;
        if (iterator != null)
        {
            int offset = 0;
            int length = iterator.getSize();

            byte[] block = null;
            if (length == iterator.nBytes())
            {
                block = iterator.block();
                offset = iterator.offset();
            }
            else
            {
                block = BlockUtils.getBytes(iterator);
            }

            int endOffset = offset + length;
            IntVector vector = new IntVector.Basic();
            while (offset < endOffset)
            {
                vector.add(VarLengthInt.decode(block, offset));
                offset = VarLengthInt.skipValues(block, offset, 1);
            }

            ret = new int[vector.size()];
            for (int i = 0; i < ret.length; i++)
            {
                ret[i] = vector.get(i);
            }
        }
        else
        {
            ret = new int[0];
        }

        return ret;
    }

    /**
     * Returns true if the docId has a value in this index
     *
     * @param docId The document to check for
     * @return true if the docId is in the index.  False, otherwise.
     */
    public boolean hasValue(int docId)
    {
        return fObjectInfoStore.hasValue(docId);
    }


    /**
     * Returns all valued ids that are known to this index.
     *
     * @return An ObjectIterator of all ids known to this index.
     */
    public ObjectIterator getHasValueIterator(boolean addScores)
    {
        return new HasValueIterator(addScores);
    }

    public void clear()
    {
        fObjectInfoStore.free();
        fObjectInfoStore = Store.Factory.create(1);
    }

    public int getMaxID()
    {
        return fObjectInfoStore.getMaxID();
    }

    public long getSpace()
    {
        return fObjectInfoStore.getSpace();
    }


    /**
     * Each getCurrentValueLengths call decodes into a new array, so callers may change it, as the
     * producer does with its running sums.
     */
    public class ValueLengthIterator
    {
        Store.StoreIterator fStoreIterator;

        private ValueLengthIterator()
        {
            fStoreIterator = fObjectInfoStore.getIterator(BlockUtils.blockIteratorFactory);
        }

        public boolean next()
        {
            return fStoreIterator.next();
        }

        public boolean skipToId(int id)
        {
            return fStoreIterator.skipToId(id);
        }

        public boolean hasCurrent()
        {
            return fStoreIterator.hasCurrent();
        }

        public int getCurrentId()
        {
            return fStoreIterator.getCurrentId();
        }

        public int[] getCurrentValueLengths()
        {
            return decodeValueLengths((BlockIterator) fStoreIterator.getCurrentValue());
        }
    }


    /**
     * Lists every object that has an entry in the store. Each one is scored 0.5 when scores are
     * asked for.
     */
    protected class HasValueIterator extends UnaryObjectIterator implements ObjectIterator.AllType
    {

        private Store.StoreIterator fInfoIterator;

        public HasValueIterator(boolean addScores)
        {
            fInfoIterator = fObjectInfoStore.getIterator(null);

            if (addScores) fCurrentScore = 0.5F;
        }

        public boolean next()
        {
            fHasCurrent = fInfoIterator.next();

            if (fHasCurrent)
                fCurrentID = fInfoIterator.getCurrentId();

            return fHasCurrent;
        }

        public boolean skipToID(int id)
        {
            // Only forward skips are allowed.
            assert fCurrentID < id;

            fHasCurrent = fInfoIterator.skipToId(id);

            if (fHasCurrent)
                fCurrentID = fInfoIterator.getCurrentId();

            return fHasCurrent;
        }

        public void reset()
        {
            super.reset();

            // Starts over from the first id with a new store iterator.
            fInfoIterator = fObjectInfoStore.getIterator(null);
        }
    }


    /**************************************************************************
     * MetadataPersist.Persistable section
     **************************************************************************/

    /**
     * For serialization.
     */
    public void doHydrate(MetadataPersist.Input in, int version) throws IOException, ClassNotFoundException
    {
        // Only this version is read. Persist and hydrate must keep the same version and type tag,
        // and any other version throws.
        if (version == 223)
            in.doTypeAndObject(303, fObjectInfoStore);
        else
            throw new SearchRuntimeException("Unknown type specified.");
    }

    /**
     * For serialization.
     */
    public void doPersist(MetadataPersist.Output out, int version) throws IOException
    {
        if (version == 223)
            out.doTypeAndObject(303, fObjectInfoStore);
        else
            throw new SearchRuntimeException("Unknown type specified.");
    }

}
