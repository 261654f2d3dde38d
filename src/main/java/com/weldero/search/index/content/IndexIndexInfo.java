/*
 * Stores one Info record per subindex name: a copy of the current word, postings, offset and skip
 * file positions, object and occurrence counts, and the three SearchReaders for that subindex.
 * addIndexIndexInfo fills the table. setCurrentInfo selects one record, and every getter then
 * reads from that single selection. The selection is shared state, so a caller must select a name
 * before calling any getter, and reading two subindexes means switching between them.
 */
package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.SearchReader;
import com.weldero.util.UTF8String;

import java.util.Hashtable;

/**
 *
 * Class that contains indexing information, each entry keyed to a particular
 * subIndex name, for use in getting information about that subindex
 *
 */
public class IndexIndexInfo {
    //Class that contains the infomation
    public class Info {
        /**
         * Filled by UTF8String.nullTermCopy, this buffer is 255 bytes, whereas HeapWordElement
         * holds words in 1024 bytes.
         */
        public byte[] currentWord = new byte[255];
        public long objectFilePos;
        public long nextObjectFilePos;
        public long offsetFilePos;
        public long skipFilePos;
        public long numberOfSkipEntries;

        public long nObjects;
        public long nOccurrences;

        public String subIndexNumber;

        public SearchReader objectSearchReader;
        public SearchReader offsetSearchReader;
	public SearchReader skipSearchReader;

    }

    // Hashtable to hold Info instances, keyed by subindex name
    private Hashtable ht = new Hashtable<String, Info>();
    private Info currentInfo;

    // simple function to add an Info instance
    public void addIndexIndexInfo(byte[] currentWord,
    								long objectFilePos,
    								long nextObjectFilePos,
    								long offsetFilePos,
    								long skipFilePos,
    								long numberOfSkipEntries,
    								long nObjects,
    								long nOccurrences,
    								String subIndexNumber,
    								SearchReader objectSearchReader,
    								SearchReader skipSearchReader,
    								SearchReader offsetSearchReader ) {
        Info inf = new Info();
        UTF8String.nullTermCopy(inf.currentWord,currentWord);
        inf.objectFilePos = objectFilePos;
        inf.nextObjectFilePos = nextObjectFilePos;
        inf.offsetFilePos = offsetFilePos;
        inf.skipFilePos = skipFilePos;
        inf.numberOfSkipEntries = numberOfSkipEntries;
        inf.nObjects = nObjects;
        inf.nOccurrences = nOccurrences;
        inf.subIndexNumber = subIndexNumber;
        inf.objectSearchReader = objectSearchReader;
        // The parameters arrive as object, skip, offset readers; each is assigned to the field of
        // the same name, not by position.
        inf.offsetSearchReader = offsetSearchReader;
        inf.skipSearchReader   = skipSearchReader;

        // A second add for the same name replaces the earlier record, and a null name makes
        // Hashtable.put throw NullPointerException.
        ht.put(subIndexNumber,inf);
    }

    // simple function to select the current Info instance, according to subindex name
    public boolean setCurrentInfo(String subIndexNumber) {
        // A miss leaves currentInfo null, dropping the previous selection, so getters throw
        // NullPointerException until a later call succeeds.
        currentInfo = (Info)ht.get(subIndexNumber);
        if(currentInfo == null)
            return false;
        return true;
    }

    public byte[] getCurrentWord() {
        return currentInfo.currentWord;
    }
    public long getObjectFilePos() {
        return currentInfo.objectFilePos;
    }

    public long getNextObjectFilePos() {
        return currentInfo.nextObjectFilePos;
    }

    public long getOffsetFilePos() {
        return currentInfo.offsetFilePos;
    }

    public long getSkipFilePos() {
        return currentInfo.skipFilePos;
    }

    public long getNumberOfSkipEntries() {
	return currentInfo.numberOfSkipEntries;
    }

    public long getNObjects() {
        return currentInfo.nObjects;
    }

    public long getNOccurrences() {
        return currentInfo.nOccurrences;
    }

    public SearchReader getObjectSearchReader() {
        return currentInfo.objectSearchReader;
    }

    public SearchReader getOffsetSearchReader() {
        return currentInfo.offsetSearchReader;
    }

    public SearchReader getSkipSearchReader() {
	return currentInfo.skipSearchReader;
    }
}
