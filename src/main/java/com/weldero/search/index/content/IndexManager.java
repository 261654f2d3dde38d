/*
 * Shares SubIndex objects, keyed by subindex name, among the IndexObjects it hands out, and counts
 * references to each. getIndex builds an IndexObject from a config, reusing or creating a SubIndex
 * for each entry and raising its count. releaseIndex lowers the counts. After either call, every
 * SubIndex with a count of zero is closed and dropped. Both public methods are synchronized
 * because the scratch fields it, si and siciTemp are shared between them.
 */
package com.weldero.search.index.content;

import com.weldero.search.index.Config;
import com.weldero.search.index.Index;
import com.weldero.search.index.content.subindex.SubIndex;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Tokenizer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IndexManager {
    private LinkedHashMap subIndexes = new LinkedHashMap();

    private Config cfg;

    private Tokenizer contentTokenizer = new LivelinkTokenizer();
    private IndexObject io;
    private SubIndex si;
    private Iterator it;
    private SubIndexCommonInfo siciTemp;

    public IndexManager(Index idx) {
        initializeInMemoryRepresentation(idx);
    }

    public synchronized IndexObject getIndex(Config cfg) {
        this.cfg = cfg;
        // The returned object is what the caller must later pass to releaseIndex to give back its
        // references.
        io = new IndexObject(cfg,contentTokenizer);
        initializeIndexObject();
        // Clearing runs after the new references are counted, so only subindexes that no config
        // still uses are closed.
        clearOutOldReferences();
        return io;
    }

    public synchronized void releaseIndex(IndexObject io) {
        // Entries are popped from the end, leaving numberOfSubIndexes at 0, so releasing the same
        // object twice lowers no count the second time.
        while (io.numberOfSubIndexes > 0) {
            io.subIndexes[--io.numberOfSubIndexes].referenceCount--;
        }
        clearOutOldReferences();
    }

    private void initializeIndexObject() {
        for(it = cfg.getSubIndexIterator();it.hasNext();) {
            siciTemp = (SubIndexCommonInfo)it.next();
            if((si = (SubIndex)subIndexes.get(siciTemp.subIndexName)) == null) {
                si = new SubIndex(siciTemp);
                subIndexes.put(siciTemp.subIndexName,si);
            }
            si.referenceCount++;
            io.add(si);
        }
    }

    private void clearOutOldReferences() {
        for(it = subIndexes.entrySet().iterator();it.hasNext();) {
            si = (SubIndex)(((Map.Entry)it.next()).getValue());
            if(si.referenceCount == 0) {
                si.done();
                // Removing through the entry iterator lets the map shrink during the loop without
                // a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    private void initializeInMemoryRepresentation(Index idx) {
        cfg = idx.getConfig();
        for(Iterator it = cfg.getSubIndexIterator();it.hasNext();) {
            SubIndexCommonInfo sici = (SubIndexCommonInfo)it.next();
            subIndexes.put(sici.subIndexName,new SubIndex(sici));
        }
    }
}
