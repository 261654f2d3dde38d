/*
 * Drives migration of one partition into a new index directory. Construction sets up the
 * directory, the Ini sections and an optional log. start opens or creates the index, and done
 * cleans up and closes it, so the other methods run between these two calls. migrateContent builds
 * sub-indexes from a content stream and writes a BadObjects file and an ObjectSizes file.
 * migrateMetadata then feeds metadata records through MigrateMetadataUtil, and when asked it
 * applies those two files before committing. verifyContent compares a content stream with the
 * sub-indexes already built. The global metadata methods dump to a file or load from files and
 * commit.
 */
package com.weldero.search.migration;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.DeleteMask;
import com.weldero.search.index.ImportFieldTypes;
import com.weldero.search.index.Index;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.content.subindex.MergeSubIndexIterator;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.index.content.subindex.SubIndexIterator;
import com.weldero.search.index.content.subindex.SubIndexMaker;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.FileInputStreamWithChunking;
import com.weldero.util.FileOutputStreamWithChunking;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * This class is used to migrate partitions. It migrates the content and
 * metadata of a partition into a new index, can verify migrated content and
 * can dump and add global metadata.
 */
public class MigratePartition implements IndexConstants {

    /**
     * Written during content migration and read and then deleted during metadata migration, so the
     * content step must run first when bContent is true.
     */
    private static String sBadObjectsFilename = "BadObjects";

    private static String sObjectSizesFileName = "ObjectSizes";

    private String fName;

    private String fNewDir;

    private Ini fIni;

    private IniSection fSection;

    private IniSection fIndexMakerSection;

    private IniSection fMigrateSection;

    private Index fIndex;

    private boolean fOwnsLog;

    /**
     * Make a new migrate utility. This method does not open the index see
     * start();
     */
    public MigratePartition(String name, String newDir, String iniFile,
            boolean bCreateLog) {
        fName = name;
        fNewDir = newDir;

        // Create the new Directory
        FileUtils.createDir(newDir);

        // Create an ini file object.
        fIni = new Ini(iniFile);
        fSection = fIni.setSection("Migrate");

        // Configure the indexDir and indexName.
        fSection.set("IndexDirectory", fNewDir);
        fSection.set("IndexName", "livelink");

        // Get the index maker and migrate sections
        fIndexMakerSection = fIni.getSection("IndexMaker");
        fMigrateSection = fIni.getSection("Migrate");

        // Optionally create a log
        fOwnsLog = bCreateLog;
        if (bCreateLog) {
            String logFile = newDir + FileUtils.fs
                    + fMigrateSection.getNonNullString("Logfile");
            if (Log.init(logFile, 0, 1000, fMigrateSection
                    .getIntegerInInclusiveRange("Loglevel", 0, 5,
                            5)) == false) {
                throw new SearchRuntimeException("Cannot initialize the log.",
                        1);
            }
        }

    }

    /**
     * Start working. This method is used to open the index, creating it if
     * its control file does not exist yet.
     */
    public void start() {

        // The presence of <IndexName>.ctl in the new directory decides between creating the index
        // (0) and opening the existing one (1), so rerunning start on a directory that already has
        // the file reopens it.
        boolean bCreateNewIndex = !FileUtils.fileExists(fNewDir + FileUtils.fs
                + fSection.getNonNullString("IndexName") + ".ctl");

        fIndex = new Index(fIni, fSection, bCreateNewIndex ? 0
                : 1, true);

    }

    /**
     * Done working. This method is used to close the index.
     */
    public void done(String cleanUpOption) {

        // "none" skips cleanup; the null checks allow done to be called when start never ran. The
        // log is closed only if this object opened it.
        if (!cleanUpOption.equals("none")) {
            if (fIndex != null) {
                fIndex.cleanup(cleanUpOption, false);
            }
        }

        if (fIndex != null) {
            fIndex.done();
        }

        if (fOwnsLog) {
            Log.log.close();
        }
    }

    /**
     * Migrate the content of a partition from the passed in buffered input
     * stream.
     * 
     * @param bis
     *            BufferedInputStream to read the content from.
     * @param asciiOutput
     *            a file to write a listing of the words in to.
     */
    public void migrateContent(BufferedInputStream bis, String inputFile,
            String asciiOutput) {

        Log.log.write(fName + ":Start migration of content", 4);
        long startTime = GeneralUtils.getTime();

        // Setup optional debug output.
        StreamUTF8Writer ssw = null;

        // Both files are created before any sub-index is built, so even a run that fails early
        // leaves them behind for removeBadObjectAndUpdateObjectSizes to find.
        StreamUTF8Writer badObjects = new StreamUTF8Writer(fNewDir
                + FileUtils.fs + sBadObjectsFilename);

        StreamUTF8Writer objectSizes = new StreamUTF8Writer(fNewDir
                + FileUtils.fs + sObjectSizesFileName);

        try {
        MigrationSubIndexIterator sII;

        if (asciiOutput != null) {

            ssw = new StreamUTF8Writer(asciiOutput);

            sII = new MigrationSubIndexIterator(fIndex, fIndexMakerSection,
                    bis, ssw, badObjects, objectSizes);
        } else {
            sII = new MigrationSubIndexIterator(fIndex, fIndexMakerSection,
                    bis, badObjects, objectSizes);
        }

        // Each pass adds one sub-index to the index; the log and both side files are synced
        // afterwards so their contents match the sub-indexes already added if a later one fails.
        while (sII.hasNextIndex()) {
            fIndex.addMigratedIndex(sII);

            Log.log.sync();
            badObjects.sync();
            objectSizes.sync();
        }

        } finally {
        if (ssw != null) {
            ssw.done();
        }

        badObjects.done();

        objectSizes.done();
        }

        Log.log.write(fName + ":End migration of content took "
                + GeneralUtils.getTimeDiff(startTime) + " ms.", 4);
        Log.log.sync();

    }

    static final boolean sVerifyAllAtEnd = false;

    /**
     * Verify the partially migrated content to the original content. This is
     * meant to reproduce any errors found in the migration process.
     */
    public void verifyContent(BufferedInputStream bis) {

        Log.log.write(fName + ":Start verify of content", 4);
        long startTime = GeneralUtils.getTime();

        // The same iterator class as migration is rebuilt from the source stream, with no
        // bad-object or size writers.
        MigrationSubIndexIterator sII = new MigrationSubIndexIterator(fIndex,
                fIndexMakerSection, bis, null, null);

        int indexNumber = 1;

        Iterator it = fIndex.fCfg.getSubIndexIterator();

        // Sub-indexes are paired by position: the n-th rebuilt index is checked against the
        // sub-index named n if the configuration has one, otherwise it must be empty. Configured
        // sub-indexes are taken in the order the configuration iterator returns them.
        while (sII.hasNextIndex()) {

            System
                    .out.println("Verifying index "
                            + String.valueOf(indexNumber));

            sII.getBaseId();

            if (!fIndex.fCfg.containsSubIndex(String.valueOf(indexNumber))) {
                verifyNewIndex(sII, null, fIndex);
            } else {
                if (!it.hasNext()) {
                    throw new SearchRuntimeException(
                            "Expected index doesn't exist");
                }
                SubIndexCommonInfo sici = (SubIndexCommonInfo) it.next();

                verifyNewIndex(sII, sici, fIndex);

            }

            indexNumber++;

        }

        Log.log.write(fName + ":End verify of content took "
                + GeneralUtils.getTimeDiff(startTime) + " ms.", 4);
        Log.log.sync();

    }

    /**
     * Verify that the iterator and actual are the same.
     */
    public static void verifyNewIndex(SubIndexIterator sII,
            SubIndexCommonInfo sici, Index fIndex) {

        byte[] prevWord = new byte[1024];

        // A null sici stands for a sub-index that was never built, so the source must produce
        // neither words nor regions.
        if (sici == null) {

            if (sII.nextWord()) {
                throw new SearchRuntimeException(
                        "Got a word when expecting an empty index");
            }

            if (sII.nextRegion()) {
                throw new SearchRuntimeException(
                        "Got a region when expecting an empty index");
            }

            return;
        }

        SubIndexIterator mII = new MergeSubIndexIterator(sici);

        // The source iterator's own delete mask is preferred; otherwise a copy of the metadata's
        // mask is used, so ids deleted after migration are still tolerated.
        DeleteMask dm = sII.getDeleteMask();

        if (dm == null) {
            dm = fIndex.fMetadata.getCopyOfDeleteMask();
        }

        try {

            while (sII.nextWord()) {

                boolean bContinue = true;
                // prevWord carries the last word passed to testWord between calls. A rejected word
                // has its postings drained before advancing; running out of words ends the
                // comparison.
                while (bContinue
                        && SubIndexMaker.testWord(sII.getCurrentWord(),
                                fIndex.getTokenizer(), prevWord, false) != null) {

                    // Skip all postings for this illegal word

                    while (sII.nextPosting()) {
                    }

                    bContinue = sII.nextWord();
                }

                if (!bContinue) {
                    break;
                }

                if (!mII.nextWord()) {
                    throw new SearchRuntimeException("Too many tokens found");
                }

                if (UTF8String.compare(mII.getCurrentWord(), sII
                        .getCurrentWord()) != 0) {

                    Log.log.write("Word from mII = "
                            + UTF8.convertNullTerminated(mII.getCurrentWord()),
                            0);
                    Log.log.write("Word from sII = "
                            + UTF8.convertNullTerminated(sII.getCurrentWord()),
                            0);
                    throw new SearchRuntimeException("Tokens didn't match");
                }

                // Short-circuit order matters: mII advances only when sII still has a posting, so
                // once sII is exhausted the leftover check below looks at the merged side's next
                // posting.
                while (sII.nextPosting() && mII.nextPosting()) {

                    if (sII.getCurrentIdDelta() != mII.getCurrentIdDelta()) {
                        // The absolute id is delta plus base id. A deleted id on the merged side
                        // is skipped forward until a live posting appears, and that posting must
                        // then match the source delta.
                        if (!dm.isDeleted((int) (mII.getCurrentIdDelta() + mII
                                .getBaseId()))) {
                            throw new SearchRuntimeException(
                                    "Id's didn't match");
                        } else {
                            do {
                                mII.nextPosting();
                            } while (dm.isDeleted((int) (mII
                                    .getCurrentIdDelta() + mII.getBaseId())));
                            if (sII.getCurrentIdDelta() != mII
                                    .getCurrentIdDelta()) {
                                throw new SearchRuntimeException(
                                        "Id's didn't match");
                            }
                        }
                    }

                    if (sII.getCurrentOffset() != mII.getCurrentOffset()) {
                        throw new SearchRuntimeException(
                                "Offsets didn't match");
                    }
                }

                // Extra merged postings are allowed only if every one of them is deleted; the
                // first live one stops the loop with bNextPosting still true, which means too many
                // postings.
                if (mII.nextPosting()) {

                    boolean bNextPosting = true;

                    do {
                        if (!dm.isDeleted((int) (mII.getCurrentIdDelta() + mII
                                .getBaseId()))) {
                            break;
                        }
                        bNextPosting = mII.nextPosting();

                    } while (bNextPosting);

                    if (bNextPosting) {
                        throw new SearchRuntimeException("Too many postings");
                    }
                }
            }

            if (mII.nextWord()) {
                throw new SearchRuntimeException(
                        "More tokens found in one iterator");
            }

            // A fresh buffer keeps the region-name checks from comparing against the last content
            // word.
            prevWord = new byte[1024];

            while (sII.nextRegion()) {

                boolean bContinue = true;
                while (bContinue
                        && SubIndexMaker.testWord(sII.getCurrentRegionName(),
                                fIndex.getTokenizer(), prevWord, true) != null) {

                    // Skip all region offsets entries for illegal regions.

                    while (sII.nextRegionOffset()) {
                    }

                    bContinue = sII.nextRegion();
                }

                if (!bContinue) {
                    break;
                }

                if (!mII.nextRegion()) {
                    throw new SearchRuntimeException("A region is missing");
                }

                if (UTF8String.compare(mII.getCurrentRegionName(), sII
                        .getCurrentRegionName()) != 0) {
                    throw new SearchRuntimeException("Regions didn't match");
                }

                // Region offsets get no delete-mask allowance: ids, starts and ends must match
                // exactly.
                while (sII.nextRegionOffset() && mII.nextRegionOffset()) {
                    if (sII.getCurrentRegionIdDelta() != mII
                            .getCurrentRegionIdDelta()) {
                        throw new SearchRuntimeException(
                                "Region Id's didn't match");
                    }
                    if (sII.getCurrentRegionOffsetStart() != mII
                            .getCurrentRegionOffsetStart()) {
                        throw new SearchRuntimeException(
                                "Region starting offsets didn't match");
                    }
                    if (sII.getCurrentRegionOffsetEnd() != mII
                            .getCurrentRegionOffsetEnd()) {
                        throw new SearchRuntimeException(
                                "Region ending offsets didn't match");
                    }
                }

                if (mII.nextRegionOffset()) {
                    throw new SearchRuntimeException(
                            "Too many region offsets");
                }

            }

            if (mII.nextRegion()) {
                throw new SearchRuntimeException(
                        "More regions found in one iterator");
            }
        } finally {
            sII.done();
            mII.done();
        }
    }

    ObjectVector fvls = new ObjectVector();

    /**
     * This class counts and adds migrated metadata.
     */
    private class MMProcessor implements MigrateMetadataUtil.FVLProcessor {
        private long oldTime = -1;

        public long rawDataSizeInChars = 0;

        String expectedValue = "";

        /**
         * Prints the elapsed milliseconds since the previous pacify, or since the first record on
         * the first call.
         */
        public void pacify(int currentID) {
            long newTime = System.currentTimeMillis();

            String time = Long.toString((newTime - oldTime));
            oldTime = newTime;
            System.out.println("Migrated " + Integer.toString(currentID)
                    + " objects " + time);
        }

        public void process(int internalObjectID, MetadataFieldValueList fvl) {

            if (oldTime == -1) {
                oldTime = System.currentTimeMillis();
            }

            // Stays -1 if setFieldValues throws, which the finally block treats as a gap to fill.
            int gotID = -1;

            try {

                gotID = fIndex.fMetadata.setFieldValues(fvl);

                if (gotID != internalObjectID) {
                    if (gotID < 0) {
                        throw new SearchRuntimeException("ID is negative ("
                                + gotID + ").");
                    } else if (gotID < internalObjectID) {
                        throw new SearchRuntimeException("ID's don't agree got "
                                + gotID + " ("
                                + fIndex.fMetadata.getExternalID(gotID)
                                + "), expected " + internalObjectID);
                    } else if (gotID > internalObjectID) {
                        throw new SearchRuntimeException("ID's don't agree got "
                                + gotID + ", expected " + internalObjectID);
                    }
                }

                // Only successfully stored records are counted.
                rawDataSizeInChars += fvl.getRawDataSizeInChars();

            } finally {

                // Fill any gap in the IDs with deleted placeholder objects.
                if (gotID < internalObjectID) {
                    int id = fIndex.fMetadata.getMaxInternalObjectID();

                    while (id < internalObjectID) {
                        id = fIndex.fMetadata.addID("temp external id");
                        fIndex.fMetadata.delete(id);
                    }
                }
            }

        }

    }

    /**
     * 
     * Read the metadata from the passed in input stream.
     * 
     * @param in
     *            Input stream of metadata records.
     * @param fieldDefinitionFile
     *            The field definition file imported before the metadata.
     * @param bContinueOnException
     *            whether or not a failure to migrate one metadata object should
     *            be ignored.
     * @param bContent
     *            whether the bad objects and object sizes files from the
     *            content migration should be applied.
     */
    public void migrateMetadata(BufferedInputStream in,
            String fieldDefinitionFile, boolean bContinueOnException, boolean bContent) {

        try {
            // The whole import runs inside an enterWrite/leaveWrite pair; the finally block
            // releases it even when the import throws.
            WriteThreadAssertor.enterWrite();
            Log.log.write(fName + ":Start migration of metadata", 4);

            long startTime = GeneralUtils.getTime();

            if (fieldDefinitionFile == null) {
                throw new SearchRuntimeException(
                        "Invalid field definition file.");
            }

            // Field types must be imported before any record is parsed against them; a null
            // definition file is rejected before anything is changed.
            ImportFieldTypes.importFieldTypes(fieldDefinitionFile, fIndex);

            MMProcessor mm = new MMProcessor();

            // Pacifies every 1000 objects. With bContinueOnException false, the first failing
            // record stops the import and no commit below is reached.
            MigrateMetadataUtil.process(in, new MigrateMetadataUtil.ProcessViaFVL(
                    mm, 1000, bContinueOnException));

            Log.log.write("Raw size of metadata migrate including bad objects was "
                    + mm.rawDataSizeInChars + " chars.", 5);

            Log.log.write(
                    "Metadata in memory size is " + fIndex.fMetadata.getSpace()
                            + " bytes.", 5);

            removeBadObjectAndUpdateObjectSizes(bContent);

            Log
                    .log
                    .write(
                            fName
                                    + ":End migration of metadata took "
                                    + GeneralUtils.getTimeDiff(startTime)
                                    + " ms.", 4);
            Log.log.sync();

        } finally {
            WriteThreadAssertor.leaveWrite();
        }

    }

    /**
     * With bContent, both side files must exist or this throws before anything is committed. They
     * are deleted only after a successful commit, so a failed commit leaves them in place for a
     * retry. Without bContent the metadata is committed unchanged.
     */
    public void removeBadObjectAndUpdateObjectSizes(boolean bContent) {

        // Read from the bad objects file and update metadata.
        if(bContent){
       
            File f = new File(fNewDir + FileUtils.fs + sBadObjectsFilename);

            if (!f.exists()) {
                throw new SearchRuntimeException("Bad objects file does not exist.");
            }

            StreamUTF8Reader badObjects = new StreamUTF8Reader(f.getPath());
            removeBadObjectFromMetadata(badObjects);
            badObjects.close();

            File g = new File(fNewDir + FileUtils.fs + sObjectSizesFileName);
            if (!g.exists()) {
                 throw new SearchRuntimeException("ObjectSizes file does not exist.");
            }
            StreamUTF8Reader objectSizes = new StreamUTF8Reader(g.getPath());
            updateObjectSizesInMetadata(objectSizes);
            objectSizes.close();
            
            fIndex.forceMetadataCheckpointAndCommit("migrated metadata and updated badobjects and objectsizes");
            f.delete();
            g.delete();
        } else {
            fIndex.forceMetadataCheckpointAndCommit("migrated metadata");
        }
    }

    /**
     * Each line holds an internal id, a heuristic, then unique word, word and word-length counts,
     * separated by commas. The object is deleted even when no external id is found; only the log
     * message differs.
     */
    public void removeBadObjectFromMetadata(StreamUTF8Reader badObjects) {
        String line;
        while ((line = badObjects.readLine()) != null) {
            String[] split = line.split(",");

            // Parsed as a long and then narrowed to int, so an id too large for an int wraps
            // instead of failing to parse.
            int internalObjectID = (int) Long.parseLong(split[0]);
            String externalObjectID = fIndex.fMetadata
                    .getExternalID(internalObjectID);

            if (externalObjectID == null) {
                Log.log.write("Unable to delete object with internal ID "
                        + String.valueOf(internalObjectID), 3);
            } else {
                Log.log.write(
                                "Deleting object "
                                        + externalObjectID
                                        + " Heuristic "
                                        + split[1]
                                        + " nUniqueWords " + split[2] + " nWords " + split[3] + " nLengthOfWords " + split[4], 3);
            }
            fIndex.fMetadata.delete(internalObjectID);
        }
    }

    /**
     * Each line is an internal id and a token count separated by commas; a missing field or a
     * non-numeric value throws and stops the update.
     */
    public void updateObjectSizesInMetadata(StreamUTF8Reader objectSizes) {
        String line;
        while ((line = objectSizes.readLine()) != null) {
            String[] split = line.split(",");
            int internalObjectID = Integer.parseInt(split[0]);
            int sizeOfObject = Integer.parseInt(split[1]);

            // Update the size of the object in the metadata.
            this.fIndex.fMetadata.setTokenCount(internalObjectID, sizeOfObject);
        }
    }

    /**
     * Write the global metadata to the given file.
     */
    public void dumpGlobalMetadata(String filename) {

        try {
            // Uses a 16 KB buffer; closing in finally releases the file even when dumping fails,
            // and IOException is wrapped as SearchRuntimeException.
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStreamWithChunking(filename), 16 * 1024);
            try {
                fIndex.fMetadata.dumpGlobal(out);
            } finally {
                out.close();
            }

        } catch (IOException e) {
            throw new SearchRuntimeException(e);
        }
    }

    /**
     * Add dumped global metadata from each of the given files, then commit.
     */
    public void addGlobalMetadata(String[] filenames) {

        try {

            // Files are loaded in array order, and each underlying stream is closed even if its
            // load fails. The single commit runs only after every file loads, so any failure
            // leaves all of them uncommitted.
            for (int i = 0; i < filenames.length; i++) {
                FileInputStream fin = new FileInputStreamWithChunking(
                        filenames[i]);
                try {
                    BufferedInputStream in = new BufferedInputStream(fin,
                            16 * 1024);

                    fIndex.fMetadata.addDumpedGlobal(in);
                } finally {
                    fin.close();
                }
            }

            fIndex.forceMetadataCheckpointAndCommit("added global metadata");
        } catch (IOException e) {
            throw new SearchRuntimeException(e);
        }
    }

}
