/*
 * Keeps each object's metadata field values as serialized blobs in log or checkpoint files, and
 * keeps in memory only a store that maps object ids to encoded disk locations. An update runs as
 * startUpdate, then set or clear calls, then endUpdate: the object's blob is loaded into one
 * shared pending list, edited, and on commit written to the metadata log as two records whose
 * playback rebuilds the location store. A checkpoint copies every live blob into the checkpoint
 * file and appends a pointer list, and updateValueLocations reads that list back. doConversion
 * moves whole text fields between memory storage and these disk values.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Config;
import com.weldero.search.index.Index;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.tools.index.MaintenanceOperation;
import com.weldero.search.util.BlobLog;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.FactoryVisitor;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.search.util.store.Store;
import com.weldero.util.Array;
import com.weldero.util.Dictionary;
import com.weldero.util.FileInputStreamWithChunking;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.SimpleDictionary;
import com.weldero.util.StringIterator;
import com.weldero.util.UTF8Dictionary;
import com.weldero.util.VarLengthInt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Only one object can be under update at a time, tracked by fCurrentInternalObjectID and fCurrent.
 * Value bytes are read through fReader, which is told the log and checkpoint file prefixes and the
 * meta number.
 */
public class MetadataOnDisk implements MetadataPersist.Persistable {
    
    static final boolean bDebug = false;
    
    /**
     * Marker bytes, passed through BlobLog.convertToUnreadable, that doCheckpoint writes just
     * before the pointer-list position at the end of a checkpoint; updateValueLocations compares
     * them before it trusts that position.
     */
    private static final byte[] sFilePointerPreamble;
    static {
        byte[] filePreamble = "5On4Disk3Value2Pointers1".getBytes();
        BlobLog.convertToUnreadable(filePreamble);
        sFilePointerPreamble = filePreamble;
    }
    
    /**
     * Value bytes committed to the metadata log since the last successful checkpoint; doCommit and
     * metalog playback add to it, and doCheckpoint resets it.
     */
    public long fBytesWritenToCurrentMetaLog;
    protected Index fIndex;
    protected Dictionary fFieldNameDictionary = new UTF8Dictionary();
    /**
     * Pending field values of the object under update; it shares the field name dictionary with
     * every list hydrated in getValueList.
     */
    protected DiskFieldValueList fCurrent = new DiskFieldValueList(fFieldNameDictionary);
    /**
     * -1 means no update is pending; otherwise it is the id that startUpdate accepted.
     */
    protected int fCurrentInternalObjectID = -1;
    
    /**
     * Maps object id to the bytes of an encoded DiskLocationInfo (size, location and a metalog
     * flag).
     */
    Store fValueLocations;
    /**
     * While set, doCommit writes nothing, because the values being replayed are already in the
     * metadata log.
     */
    boolean fReadingFromMetaLog;
    MetadataOnDiskReader fReader;
    
    protected MetadataOnDisk(final Index index) {
        fValueLocations = Store.Factory.create(2);
        fReadingFromMetaLog = false;
        fIndex = index;
        fReader = new MetadataOnDiskReader();
        // The reader gets its file prefixes here only when a config exists; otherwise
        // updateValueLocations must supply them.
        if (index != null && index.fCfg != null) {
            notifyConfigUpdate(index.fCfg);
        }
        fBytesWritenToCurrentMetaLog = 0;
    }
    
    public void startReadingFromMetaLog() {
        fReadingFromMetaLog = true;
    }
    
    public void finishReadingFromMetaLog() {
        fReadingFromMetaLog = false;
    }
    
    /**
     * Precondition: no update may be pending, or this throws and the pending state is kept.
     * Existing values are loaded first, so set and clear edit the stored state instead of
     * replacing it; an object with no stored location starts empty.
     */
    public void startUpdate(final int internalObjectID) {
        if (fCurrentInternalObjectID < 0) {
            // fill in values for the current object
            final byte[] bytesFromDisk = readFromDisk(internalObjectID);
            if (bytesFromDisk == null) {
                fCurrent.clear();
            }
            else {
                fCurrent.hydrate(bytesFromDisk, 0, bytesFromDisk.length);
            }
            fCurrentInternalObjectID = internalObjectID;
        } else {
            throw new SearchRuntimeException("Internal Error");
        }
    }
    
    /**
     * A call for an id other than the pending one abandons the pending update before throwing, so
     * a later startUpdate can succeed. The same rule holds for the single-value set and for clear.
     */
    public void set(final int internalObjectID, final String fieldname, final String[] values, final Partition[] partitions) {
        if (fCurrentInternalObjectID != internalObjectID) {
            fCurrentInternalObjectID = -1;
            fCurrent.clear();
            throw new SearchRuntimeException("Internal Error");
        }
        fCurrent.put(fieldname, values, partitions);
    }
    
    public void set(final int internalObjectID, final String fieldname, final String value, final Partition partition) {
        if (fCurrentInternalObjectID != internalObjectID) {
            fCurrentInternalObjectID = -1;
            fCurrent.clear();
            throw new SearchRuntimeException("Internal Error");
        }
        fCurrent.put(fieldname, value, partition);
    }
    
    public void clear(final int internalObjectID, final String fieldname) {
        if (fCurrentInternalObjectID != internalObjectID) {
            fCurrentInternalObjectID = -1;
            fCurrent.clear();
            throw new SearchRuntimeException("Internal Error"); 
        }
        fCurrent.remove(fieldname);
    }
    
    /**
     * The finally block always ends the update, even when the ids differ and the method throws;
     * values are stored only when the ids match and bCommit is true. With nothing pending the call
     * does nothing.
     */
    public void endUpdate(final int internalObjectID, final boolean bCommit) {
        try {
            if (fCurrentInternalObjectID >= 0) {
                if (fCurrentInternalObjectID == internalObjectID) {
                    if (bCommit) {
                        doCommit(internalObjectID, fCurrent);
                    }
                }
                else {
                    throw new SearchRuntimeException("Internal Error");
                }
            }
        }
        finally {
            fCurrentInternalObjectID = -1;
            fCurrent.clear();
        }
    }
    
    /**
     * Only the location entry is dropped; no file bytes are touched, and doCheckpoint then stops
     * copying the object's values.
     */
    public void delete(final int internalObjectID) {
        fValueLocations.delete(internalObjectID);
    }
    
    /**
     * Returns null when the object has no stored values. During that object's own update it reads
     * the pending, uncommitted values.
     */
    public String getValue(final int internalObjectID, final String fieldname, int multiValueIndex) {
        DiskFieldValueList fvl = getValueList(internalObjectID);
        if (fvl == null) {
            return null;
        }
        
        return fvl.getValue(fieldname, multiValueIndex);
    }
    
    public String[] getValues(final int internalObjectID, final String fieldname) {
        DiskFieldValueList fvl = getValueList(internalObjectID);
        if (fvl == null) {
            return null;
        }
        
        return fvl.getValues(fieldname);
    }
    
    public Partition[] getPartitions(final int internalObjectID, final String fieldname) {
        DiskFieldValueList fvl = getValueList(internalObjectID);
        if (fvl == null) {
            return null;
        }
        
        return fvl.getPartitions(fieldname);
    }
    
    /**
     * Control 229 is the only one handled; it reads the field name dictionary back, the
     * counterpart of doPersist.
     */
    public void doHydrate(final MetadataPersist.Input in, final int control) throws IOException, ClassNotFoundException {
        switch (control) {
            case 229: {
                in.doTypeAndObject(MetadataPersist.sDictionaries, fFieldNameDictionary);
                break;
            }
            default: {
                throw new SearchRuntimeException("Unknown type specified.");
            }
        }
    }
    
    public void doPersist(final MetadataPersist.Output out, final int control) throws IOException {
        switch (control) {
            case 229: {
                // Written with type tag 104 for the same dictionary that doHydrate reads.
                out.doTypeAndObject(104, fFieldNameDictionary);
                break;
            }
            default: {
                throw new SearchRuntimeException("Unknown type specified.");
            }
        }
    }
    
    /**
     * Update on-disk value locations from the pointer list stored at the end of a checkpoint file
     * 
     * @param cfg - the current configuration used to update the disk reader (if null, it is derived from the file name)
     * @param checkpointFile - the serialized index file (to retrieve pointers to the on-disk values)
     * @param serializedIndexFileName - the index file name, required for the actual reading of the values
     * @throws IOException
     */
    protected void updateValueLocations(Config cfg, RandomAccessFile checkpointFile, String serializedIndexFileName) throws IOException {
        long checkpointSize = checkpointFile.getChannel().size();
        // A file too short to hold the marker plus the 8-byte position has no pointer tail. The
        // early return also skips the reader config update below.
        if (checkpointSize <= (8+sFilePointerPreamble.length)) {
            return;
        }
        // position at the preamble that precedes the last 8 bytes
        checkpointFile.seek(checkpointSize - 8 - sFilePointerPreamble.length);
        // check pointer preamble
        byte[] magicChars = new byte[sFilePointerPreamble.length];
        // A short read or different marker bytes leave the current locations in place; the config
        // update below still runs.
        if ((sFilePointerPreamble.length != checkpointFile.read(magicChars)) || 
                !Array.Byte.equals(magicChars, sFilePointerPreamble)) {
            // pointer preamble missing, so there are no value locations to update
        } else {
            // Built on the side and swapped in only after the whole list is read, so a failed read
            // keeps the old locations.
            Store newValueLocations = Store.Factory.create(2);
            try {
                long pointerListLocation = checkpointFile.readLong(); // get start pointer list location
                
                Log.log.write("Updating diskbased metadata value pointers, starting at position=" +
                              pointerListLocation + "(size=" + (checkpointSize - pointerListLocation) + ").", 4);
                // A second stream over the same file reads the pointer list in sequence, after
                // skipping to its start.
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStreamWithChunking(serializedIndexFileName)));
                try {
                    in.skip(pointerListLocation);
                    byte[] buffer = new byte[1024];
                    Store.SetIterator setIterator = newValueLocations.getSetIterator();
                    SingleBlockIterator sourceIterator = new SingleBlockIterator();
                    for (;;) {
                        // Each entry is an int id, an int size and that many location bytes; the
                        // -1 id is the terminator written by doCheckpoint.
                        int id = in.readInt();
                        if (id == -1) {
                            break;
                        }
                        int size = in.readInt();
                        // The buffer only grows and is reused for later entries; for example, a
                        // 3000-byte entry replaces the 1024-byte buffer with a 3000-byte one.
                        if (size > buffer.length) {
                            buffer = new byte[size];
                        }
                        in.readFully(buffer, 0, size);
                        sourceIterator.reset(buffer, 0, size);
                        setIterator.set(id, sourceIterator);
                    }
                    // The set iterator is finished before the old store is freed and the new one
                    // takes its place.
                    setIterator.done();
                    fValueLocations.free();
                    fValueLocations = newValueLocations;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // recover from this error
                newValueLocations.free();
                throw e;
            }
        }
        if (cfg != null) {
            notifyConfigUpdate(cfg);
        } else {
            // Without a config the meta number comes from the file suffix. For example, "index.12"
            // gives prefix "index." and number 12. Any parse failure is only logged, and the reader
            // keeps its previous settings.
            boolean failed = true;
            int extensionPos = serializedIndexFileName.lastIndexOf('.');
            if (extensionPos != -1) {
                try {
                    long metaNumber = Long.parseLong(serializedIndexFileName.substring(extensionPos + 1));
                    String checkpointFilePrefix = serializedIndexFileName.substring(0, extensionPos + 1);
                    fReader.notifyConfigUpdate(null, checkpointFilePrefix, metaNumber);
                    failed = false;
                } catch (Throwable t) {
                    // ok, failed
                }
            }
            if (failed) {
                Log.log.write("Expected checkpoint filename to be xxxx.yyy where yyy is a number, but got " +
                              serializedIndexFileName, 3);
            }
        }
    }
    
    /**
     * The reader needs both prefixes and the meta number to locate log and checkpoint files for a
     * DiskLocationInfo.
     */
    public void notifyConfigUpdate(Config cfg) {
        fReader.notifyConfigUpdate(cfg.getMetaLogFilePrefix(),
                                   cfg.getMetaCheckpointFilePrefix(), cfg.metaNumber);
    }
    
    /**
     * Failures while closing are logged only and never propagate.
     */
    public void done() {
        try {
            fReader.closeFiles();
        } catch (IOException e) {
            Log.log.write("got exception while closing MOD files", e);
        }
    }
    
    /**
     * The layout written from the stream's current position is: value blobs, then a pointer list
     * of (id, size, location bytes) entries ended by -1, then the marker and the 8-byte start
     * position of that list. updateValueLocations reads that layout back.
     */
    protected void doCheckpoint(final FileOutputStream fos) throws IOException {
        // we need to copy all current on-disk values to the passed file AND we
        // need to update ourself to point to the correct on-disk locations for the
        // current checkpoint
        final long valueStartLocation = fos.getChannel().position();
        // Writes go through a buffer, so the channel position trails what has been written. Value
        // positions are therefore counted in fLocation instead of being read from the channel.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos, 16*1024));
        // the new locations only replace the current ones if writing succeeds
        final Store newValueLocations = Store.Factory.create(2);
        final long startTime = GeneralUtils.getTime();
        try {
            Log.log.write("Start writing MetadataOnDisk values into checkpoint (at position=" + valueStartLocation + ").", 5);
            fValueLocations.scan(new FactoryVisitor(BlockUtils.blockIteratorFactory, 
                    new FactoryVisitor.ValueCallback() {
                // These callback fields live across all nextObject calls of the scan; the decoder
                // and block iterator are reused per id.
                final Store.SetIterator fTargetSetIterator = newValueLocations.getSetIterator();
                // Starts at the channel position taken before any write and grows by each blob's
                // length. For example, with a start of 5000 and blobs of 40 and 60 bytes, the
                // locations are 5000 and 5040.
                long fLocation = valueStartLocation;
                DiskLocationInfo fDiskLocationDecoder = new DiskLocationInfo();
                SingleBlockIterator fReusableBlockIterator = new SingleBlockIterator();

                public void nextObject(int id, Object value) {
                    try {
                        fDiskLocationDecoder.reset((BlockIterator) value);
                        // Reads the bytes from wherever the current location points, either the
                        // metadata log or an earlier checkpoint.
                        byte[] bytesFromDisk = readFromDisk(id, fDiskLocationDecoder);
                        // Null or empty bytes are only logged; the id gets no entry in the new
                        // store, so its values stop being reachable after the swap.
                        if ((bytesFromDisk != null) && (bytesFromDisk.length > 0)) {
                            // The conversion runs on the bytes just read, and the recorded size is
                            // the length of that same array.
                            BlobLog.convertToUnreadable(bytesFromDisk);
                            out.write(bytesFromDisk);
                            // The flag is false because the new location is in the checkpoint
                            // file, not in the metadata log.
                            byte[] newDiskLocation = DiskLocationInfo.encode(false, fLocation, bytesFromDisk.length);
                            fReusableBlockIterator.reset(newDiskLocation, 0, newDiskLocation.length);
                            fTargetSetIterator.set(id, fReusableBlockIterator);
                            fLocation += bytesFromDisk.length;
                        } else {
                            Log.log.write("MOD was unable to load data from disk: id=" + id +
                                          " isMetalog=" + fDiskLocationDecoder.fIsMetalog +
                                          " location=" + fDiskLocationDecoder.fLocation, 3);
                        }
                    } catch (IOException e) {
                        // IOExceptions are wrapped so they can leave the callback; the catch below
                        // frees the new store.
                        throw new SearchRuntimeException(e);
                    }
                }

                public void done() {
                    fTargetSetIterator.done();
                }
            }));
            // Flushing here makes the channel position equal to the real end of the value section,
            // which becomes the pointer list start.
            out.flush();

            // the end of the file must contain a pointer to where the pointers actually are stored
            // so we write the pointers
            final long pointerStartLocation = fos.getChannel().position();
            Log.log.write("Start writing MetadataOnDisk pointers into checkpoint (at position=" + pointerStartLocation + ").", 5);
            newValueLocations.scan(new FactoryVisitor(BlockUtils.blockIteratorFactory, 
                    new FactoryVisitor.ValueCallback() {
                public void nextObject(int id, Object value) {
                    try {
                        final BlockIterator bytes = (BlockIterator) value;
                        out.writeInt(id);
                        // The total size comes before the bytes so the loader can read each entry
                        // into one buffer.
                        out.writeInt(bytes.getSize());
                        while (bytes.hasCurrent()) {
                            out.write(bytes.block(), bytes.offset(), bytes.nBytes());
                            bytes.next();
                        }
                    } catch (IOException e) {
                        throw new SearchRuntimeException(e);
                    }
                }

                public void done() {
                    try {
                        // Written when the scan ends, this terminator is what stops the loop in
                        // updateValueLocations.
                        out.writeInt(-1);
                    } catch (IOException e) {
                        throw new SearchRuntimeException(e);
                    }
                }
            }));

            // write the final tail
            out.write(sFilePointerPreamble);
            // The marker followed by this long makes up the fixed-size tail that
            // updateValueLocations finds by seeking back 8 bytes plus the marker length from the
            // file end.
            out.writeLong(pointerStartLocation);
            out.flush();
            // Forces the file to storage before the in-memory locations start pointing into it.
            fos.getFD().sync();

            // everything is written, switch to the new locations
            fValueLocations.free();
            // Old locations are freed only after the whole checkpoint is written and synced.
            fValueLocations = newValueLocations;
            Log.log.write("MetadataOnDisk value persistence took " + GeneralUtils.getTimeDiff(startTime) + " " +  IndexEngineLogAnalyzer.millisecondString, 5);
        } catch (SearchRuntimeException e) {
            // recover from this error
            newValueLocations.free();
            throw e;
        }
        // Reached only on success, so a failed checkpoint keeps counting the log bytes written
        // since the last good one.
        fBytesWritenToCurrentMetaLog = 0;
    }
    
    private DiskFieldValueList getValueList(final int internalObjectID) {
        DiskFieldValueList fvl = null;
        // Pending changes are returned directly, not copied; changing this list changes the
        // pending update.
        if (internalObjectID == fCurrentInternalObjectID) {
            // the user is asking for the current modications
            // if such are pending
            fvl = fCurrent;
        }
        else {
            // it isn't current so read the values from disk
            final byte[] bytesFromDisk = readFromDisk(internalObjectID);
            if (bytesFromDisk != null) {
                // A new list per read, sharing the field name dictionary so field ids decode the
                // same way.
                fvl = new DiskFieldValueList(fFieldNameDictionary);
                fvl.hydrate(bytesFromDisk, 0, bytesFromDisk.length);
            }
        }
        
        return fvl;
    }
    
    private byte[] readFromDisk(final int internalObjectID) {
        // The static factory decodes the stored entry into a DiskLocationInfo.
        return readFromDisk(internalObjectID, (DiskLocationInfo)fValueLocations.get(internalObjectID, fDiskLocationInfoFactory));
    }
    
    private byte[] readFromDisk(final int internalObjectID, final DiskLocationInfo info) {
        // A null info means there is no stored location, so the caller gets null.
        if (info != null) {
            try {
                return fReader.read(info);
            } catch (IOException e) {
                throw new SearchRuntimeException(e);
            }
        } else {
            return null;
        }
    }
    
    /**
     * An empty list deletes the location, so readers see the object as having no values at all.
     */
    void doCommit(final int internalObjectId, final DiskFieldValueList fvl) {
        if (fvl.isEmpty()) {
            fValueLocations.delete(internalObjectId);
        } else {
            if (fReadingFromMetaLog) {
                // no actions required - the values are in the metalog, nothing more to do
            } else {
                // Log record 12 carries the value bytes and returns their log location. Record 11
                // then maps the id to a location block flagged as metalog, and doMetaLogPlayback
                // rebuilds the store from that record.
                byte[] fvlBytes = fvl.persist();
                long location = fIndex.fMetadataUpdater.write(12, fvlBytes);
                byte[] diskLocationInfoBlock = DiskLocationInfo.encode(true, location, fvlBytes.length);
                fIndex.fMetadataUpdater.write(11, convertIdToBytes(internalObjectId), diskLocationInfoBlock);

                fValueLocations.replace(internalObjectId, new SingleBlockIterator(diskLocationInfoBlock));
                // Counts the same length that playback of record 12 adds, so replay restores the
                // counter.
                fBytesWritenToCurrentMetaLog += fvlBytes.length;
            }
        }
    }

    /**
     * Replays the two records written by doCommit; fReadingFromMetaLog should be set so the
     * commits made during replay do not log again.
     */
    public void doMetaLogPlayback(int operationCode, long aLocation, byte[] a, long bLocation, byte[] b) {
        switch (operationCode) {
            case 11: {
                int id = convertBytesToId(a);
                fValueLocations.replace(id, new SingleBlockIterator(b));
                break;
            }
            case 12: {
                fBytesWritenToCurrentMetaLog += a.length;
                break;
            }
            default:
                throw new SearchRuntimeException("Internal error");
        }
    }
    
    /**
     * The TreeMap acts as a min-heap keyed by object id; each key maps to the indexes of all
     * content iterators now positioned on that id.
     */
    private void addIteratorIdToHeap(TreeMap iteratorHeap, Integer iteratorKey, int objectId) {
        Integer objectIdKey = new Integer(objectId);
        ArrayList iteratorList = (ArrayList) iteratorHeap.get(objectIdKey);
        if (iteratorList == null) {
            iteratorList = new ArrayList();
            iteratorHeap.put(objectIdKey, iteratorList);
        }
        iteratorList.add(iteratorKey);
    }
    
    
    // converting between memory and disk  -------------------------
    public void doConversion(final MetadataPart mp, final int maxInternalObjectID) {
        final ObjectVector convertToDisk = new ObjectVector();
        final ObjectVector convertToMemory = new ObjectVector();
        mp.doMaintenance(new MaintenanceOperation() {
            public void visitField(Field field) {
                // An exact class match is required, so subclasses of TextField are never
                // converted.
                if (TextField.class.equals(field.getClass())) {
                    int targetFieldMode = mp.getTargetFieldMode(field.fName);
                    // A field moves to disk when its target mode is 1 and its storage is named
                    // RAM, and back to memory when the target mode is 0 and its storage is named
                    // DISK.
                    if ((targetFieldMode == 1) && ("RAM".equals(field.getStorageStrategyName()))) {
                        convertToDisk.add(field);
                    } else if ((targetFieldMode == 0) && ("DISK".equals(field.getStorageStrategyName()))) {
                        convertToMemory.add(field);
                    }
                }
            }
            public void done() {
                // nothing to do
            }
        });
        int fieldCount = convertToDisk.size();
        if (fieldCount > 0) {
            Log.log.write("Starting to convert " + fieldCount + " fields from memory to disk (maxObjectId=" + maxInternalObjectID + ")", 5);
            // prepare data
            Store.StoreIterator[] contentIterators = new Store.StoreIterator[fieldCount];
            String[] regionNames = new String[fieldCount];
            TreeMap iteratorHeap = new TreeMap(); // object id --> array of iterator numbers (positions in contentIterators)
            for (int i=0; i<fieldCount; i++) {
                TextField textField = (TextField)convertToDisk.get(i);
                TextFieldStorageMemory storage = (TextFieldStorageMemory)textField.fStorage;
                contentIterators[i] = storage.fContent.getIterator(storage.fPartitionFactory);
                regionNames[i] = textField.fName;
                // An iterator with no entries never enters the heap, so its field writes nothing
                // here.
                if (contentIterators[i].next()) {
                    addIteratorIdToHeap(iteratorHeap, new Integer(i), contentIterators[i].getCurrentId());
                }
            }
            // go writing values
            // (instead of intensive updates of metadata freeing and adding things,
            //  we just write the relevant metadata values)
            int notifyAfterNObjects = Math.max(maxInternalObjectID / 100, 1);
            int nextNotifyId = 1;
            // A k-way merge: each pass takes the smallest pending object id and writes all
            // converting fields for it in one update, so each object is committed once.
            while (!iteratorHeap.isEmpty()) {
                {
                    Integer objectIdKey = (Integer)iteratorHeap.firstKey();
                    int objectId = objectIdKey.intValue();
                    // Progress is logged about every 1% of ids. For example, maxInternalObjectID
                    // 1000 gives a step of 10, so the first id at or above 1, then at or above 11,
                    // and so on, is logged.
                    if (objectId >= nextNotifyId) {
                        Log.log.write("[conversion progress] writing values for objects with id " + objectId + " (" +
                                      (100 * objectId / maxInternalObjectID) + "%)", 5);
                        nextNotifyId += notifyAfterNObjects;
                    }
                    boolean bCommit = false;
                    startUpdate(objectId);
                    try {
                        ArrayList iteratorList = (ArrayList) iteratorHeap.get(objectIdKey);
                        // The key is removed before the loop, because an iterator may be re-added
                        // under a larger id.
                        iteratorHeap.remove(objectIdKey);
                        for (int i=0, iteratorListLength=iteratorList.size(); i<iteratorListLength; i++) {
                            Integer iteratorKey = (Integer)iteratorList.get(i);
                            int iteratorId = iteratorKey.intValue();
                            Store.StoreIterator iterator = contentIterators[iteratorId];
                            // Consumes consecutive entries with the same object id (the continue
                            // jumps back to the top), then re-keys the iterator under its next id.
                            // An exhausted iterator is dropped.
                            do {
                                Partition partition = (Partition)iterator.getCurrentValue();
                                set(objectId, regionNames[iteratorId], partition.toString(), partition);
                                if (iterator.next()) {
                                    if (iterator.getCurrentId() == objectId) {
                                        continue;
                                    } else {
                                        addIteratorIdToHeap(iteratorHeap, iteratorKey, iterator.getCurrentId());
                                    }
                                } 
                                break;
                            } while (true);
                        }
                        // Set only after every value is written, so an exception makes endUpdate
                        // discard this object's pending values.
                        bCommit = true;
                    } finally {
                        endUpdate(objectId, bCommit);
                    }
                }
            }
            // build field lookup structures
            for (int i=0; i<fieldCount; i++) {
                TextField textField = (TextField)convertToDisk.get(i);
                TextFieldStorageStrategy memStorage = textField.fStorage;
                // The false argument gives disk storage (asserted below), which is built from the
                // memory storage before the field switches over.
                TextFieldStorageStrategy diskStorage = textField.createStorageStrategy(false);
                assert (memStorage instanceof TextFieldStorageMemory);
                assert (diskStorage instanceof TextFieldStorageDisk);
                Log.log.write("[conversion progress] building indices for field " + textField.fName, 5);
                diskStorage.convert(memStorage, maxInternalObjectID);
                textField.conversionDone(diskStorage);
                // The entry is nulled once the field is done with it.
                convertToDisk.set(i, null);
            }
            convertToDisk.clear();
            Log.log.write("Conversion to disk is done", 5);
        } // if convertToDisk not empty
        fieldCount = convertToMemory.size();
        if (fieldCount > 0) {
            Log.log.write("Starting to convert " + fieldCount + " fields from disk to memory (maxObjectId=" + maxInternalObjectID + ")", 5);
            Dictionary fieldNames = new SimpleDictionary();
            Store.StoreIterator[] contentIterators = new Store.StoreIterator[fieldCount];
            TextField[] textFields = new TextField[fieldCount];
            // convert to memory
            for (int i=0; i<fieldCount; i++) {
                TextField textField = (TextField)convertToMemory.get(i);
                TextFieldStorageStrategy memStorage = textField.createStorageStrategy(true);
                assert (memStorage instanceof TextFieldStorageMemory);
                textFields[i] = textField;
                // Each field switches to empty memory storage before any values are copied into
                // it.
                textFields[i].conversionDone(memStorage);
                // prepare data structures
                int index = fieldNames.add(textFields[i].fName);
                // textFields is indexed by dictionary id, so ids must be 0, 1, 2... in insertion
                // order for the lookup below to hit the right field.
                if (index != i) {
                    throw new RuntimeException("dictionary does not assign sequential token ids");
                }
            }
            convertToMemory.clear();
            // go writing values
            int notifyAfterNObjects = Math.max(maxInternalObjectID / 100, 1);
            int nextNotifyId = 1;
            // The bound is inclusive, and every id is visited, including ids that have no stored
            // values.
            for (int i=0; i<=maxInternalObjectID; i++) {
                if (i >= nextNotifyId) {
                    Log.log.write("[conversion progress] writing values for objects with id " + i + " (" +
                                  (100*i/maxInternalObjectID) + "%)", 5);
                    nextNotifyId += notifyAfterNObjects;
                }
                boolean bCommit = false;
                startUpdate(i);
                try {
                    // startUpdate has just made i current, so this returns fCurrent itself.
                    DiskFieldValueList dvl = getValueList(i);
                    if (dvl != null) {
                        StringIterator nameIterator = dvl.getFieldNameIterator();
                        while (nameIterator.hasNext()) {
                            String fieldName = nameIterator.next();
                            int fieldIndex = fieldNames.getID(fieldName);
                            if (fieldIndex >= 0) {
                                textFields[fieldIndex].set(i, dvl.getValues(fieldName));
                                // Removing the field from the pending list means the commit keeps
                                // only unconverted fields. If none remain, doCommit deletes the
                                // object's location.
                                clear(i, fieldName);
                            }
                        }
                    }
                    bCommit = true;
                } finally {
                    endUpdate(i, bCommit);
                }
            }
            Log.log.write("Conversion to memory is done", 5);
        }
    }
    
    /**
     * Four-byte form of an id used as the key of log record 11; convertBytesToId reads it back
     * from offset 0.
     */
    static final byte[] convertIdToBytes(int internalObjectId) {
        byte[] b = new byte[4];
        Array.writeInt(b, 0, internalObjectId);
        return b;
    }
    static final int convertBytesToId(byte[] b) {
        return Array.readInt(b, 0);
    }

    // inner classes
    
    static class DiskLocationInfo {
        public boolean fIsMetalog = false;
        public long fLocation = 0L;
        public int fSize = 0;
        public DiskLocationInfo() {
            // NOP
        }
        public DiskLocationInfo(BlockIterator bytes) {
            reset(bytes);
        }
        public DiskLocationInfo(byte[] buffer, int offset, int length) {
            reset(buffer, offset, length);
        }
        /**
         * When the whole content sits in one block, it is decoded in place; otherwise
         * BlockUtils.getBytes gathers it into one array starting at offset 0.
         */
        public void reset(final BlockIterator bytes) {
            int blockSize = bytes.getSize();
            byte[] block;
            int offset = 0;
            if (blockSize == bytes.nBytes()) {
                block = bytes.block();
                offset = bytes.offset();
            } else {
                block = BlockUtils.getBytes(bytes);
            }
            reset(block, offset, blockSize);
        }
        public void reset(final byte[] buffer, int offset, final int length) {
            // The layout is a VarLengthInt size followed by the location as a 7-bit group varint.
            fSize = VarLengthInt.decode(buffer, offset);
            offset = VarLengthInt.skipValues(buffer, offset, 1);
            long locationAndFileFlag = decodeLong(buffer, offset);
            // lowest bit flags a metalog location, the rest is the location
            fIsMetalog = (locationAndFileFlag & 1L) == 1L;
            // Dividing by 2 drops the flag bit. For example, a decoded 201 gives metalog true and
            // location 100.
            fLocation = locationAndFileFlag / 2L;
        }

        public byte[] encode() {
            return encode(fIsMetalog, fLocation, fSize);
        }
        public static byte[] encode(final boolean isMetalog, final long location, final int size) {
            // The size is taken from location*2 because adding the flag bit to an even value never
            // needs an extra 7-bit group.
            byte[] result = new byte[getEncodedSize(location * 2L) + VarLengthInt.getEncodedSize(size)];
            int offset = VarLengthInt.encode(size, result, 0);
            encodeLong((location * 2L) + (isMetalog ? 1 : 0), result, offset);
            return result;
        }

        /**
         * Counts 7-bit groups, with at least one. For example, 200 shifted right by 7 gives 1,
         * then 0, so the size is 2.
         */
        static final int getEncodedSize(long value) {
            int size = 1;
            do {
                value >>>= 7;
                if (value == 0) {
                    return size;
                }
                ++size;
            } while (true);
        }

        /**
         * Writes low 7-bit groups first and sets bit 0x80 on every byte except the last. For
         * example, 201 becomes 0xC9 then 0x01.
         */
        static final int encodeLong(long value, final byte[] to, int offset) {
            do {
                long b = value & 0x7f;
                value >>>= 7;
                if (value == 0) {
                    to[offset++] = (byte) b;
                    return offset;
                }
                to[offset++] = (byte) (b | 0x80);
            } while (true);
        }

        /**
         * Bytes with the high bit set are continuation groups; the final byte is added whole. For
         * example, 0xC9 0x01 gives 73 | (1 << 7) = 201.
         */
        static final long decodeLong(final byte[] from, int offset) {
            long b;
            long value = 0;
            int slide = 0;
            while (from[offset] < 0) {
                b = from[offset++] & 0x7f;
                value |= b << slide;
                slide += 7;
            }
            value |= ((long) from[offset]) << slide;
            return value;
        }
    } // class DiskLocationInfo
    
    /**
     * Used by readFromDisk so that each store lookup returns a decoded DiskLocationInfo.
     */
    private static final BlockFactory fDiskLocationInfoFactory = new BlockFactory() {
        public Object create(BlockIterator bytes) {
            return new DiskLocationInfo(bytes);
        }
    };

}
