/*
 * Command-line tool that checks an index directory at increasing levels of depth and writes
 * progress, errors and statistics through a StreamUTF8Writer. main hands the arguments to
 * doVerifyIndex, which builds a verifier and calls checkLevels. checkLevels opens the config
 * controller and writer, then runs either every level from 1 up to the requested one or level 10
 * alone, and in its finally block closes the loaded Index, releases the config and closes the
 * writer. Level 5 reads the Index that level 3 loads, and its two passes hand totals to each other
 * through instance fields, so runPostingIterators has to run before checkIndexIndexes.
 */
package com.weldero.search.tools.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.index.Config;
import com.weldero.search.index.ConfigController;
import com.weldero.search.index.DeleteMask;
import com.weldero.search.index.DeleteMaskIterator;
import com.weldero.search.index.Index;
import com.weldero.search.index.content.subindex.MergeSubIndexIterator;
import com.weldero.search.index.content.subindex.ResourceCache;
import com.weldero.search.index.content.subindex.SearchCheckSum;
import com.weldero.search.index.content.subindex.SearchReader;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.index.content.subindex.SubIndexIterator;
import com.weldero.search.index.content.subindex.SubIndexMaker;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Verifies the integrity of an index
 *
 */
public class VerifyIndex implements GridConstants
{

    /**
     * Indexed directly by level number, so slot 0 is empty; levels 6 to 9 have blank text and
     * doVerifyIndex rejects them before they can be looked up.
     */
    public static String [] description = new String []
    {
        "",
        "Level 1 does a surface level check of the index identifying any easy to identify inconsistencies",
        "Level 2 verifies the checksum of the checkpoint file",
        "Level 3 verifies the checkpoint is loadable",
        "Level 4 verifies the checksum of all the content files",
        "Level 5 verifies the postings in the content files are consistent",
        "Level 6 ",
        "Level 7 ",
        "Level 8 ",
        "Level 9 ",
        "Level 10 verifies only that no metadata values are lost in the postings index"
    };

    public static String indentHTML = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    public static String indentText = "        ";
    /**
     * Static and set by each constructor call, because the static helpers such as testSubIndexes
     * use it too; the most recently built verifier decides the indent for all of them.
     */
    public static String indent;
    /**
     * Serves both as the parsing spec for ArgumentUtil and as the usage text printed by main.
     */
    public static String argspec = "-level K -config configFile -indexengine iename [-outfile out] [-html true] [-verbose true]";
    public static String fs = System.getProperty("file.separator");

    private Ini ini;
    private IniSection section;
    private String indexDir;
    private String outFile;
    private StreamUTF8Writer suw;
    private int level;
    private boolean bVerbose;
    private boolean bWantHTML;
    private ConfigController cc;
    private Config cfg;
    /**
     * Set by level 3 or level 10 and closed in the finally block of checkLevels; level 5 reads its
     * metadata and delete mask.
     */
    private Index index = null;

    // Totals shared between the level five passes
    private long totalNumberOfPostings;
    /**
     * Per-call outputs of checkIndexIndexFiles, which resets them; checkIndexIndexes reads them
     * back right after each call and adds them to its own per-section sums.
     */
    private long numberOfWords;
    private long wordLength;

    /**
     * The exit code is 0 only when every requested level passed; both bad arguments and
     * verification failures end with 1.
     */
    public static void main(String[] args)
    {
        GeneralUtils.checkJavaVersion();
        try
        {
            if(doVerifyIndex(args))
                System.exit(0);
            else
                System.exit(1);
        } catch (InvalidArgumentsException e)
        {
            System.err.println("Usage: VerifyIndex " + argspec );
            System.err.println(" where level is [1-5] or 10 and indexDir is the path to an OT7 index");
            System.exit(1);
        }
    }

    public static boolean doVerifyIndex(String [] args)
        throws InvalidArgumentsException
    {
        ArgumentUtil au = new ArgumentUtil(argspec);

		// check the arguments
		au.storeArgs(args);
        int level = Integer.parseInt(au.getStringArg("level"));
        // Only 1 through 5 or 10 are accepted, so a request such as level 7 takes the usage path
        // in main.
        if (level!=10 && (level<1 || level>5))
            throw new InvalidArgumentsException(argspec);
        boolean bVerbose = au.getBoolArg("verbose", false);
        boolean bWantHTML = au.getBoolArg("html", false);
        String outFile = au.getStringArg("outfile",null);
        String iniFile = au.getStringArg("config");
        String indexEngine = au.getStringArg("indexengine");

        // The constructor sits outside the try below, so a missing config file or engine section
        // propagates to the caller instead of turning into a false result.
        VerifyIndex ci = new VerifyIndex(level,bVerbose,bWantHTML,outFile,iniFile,indexEngine);
        try {
            ci.checkLevels();
            return true;

        } catch (Exception e)
        {
            // checkLevels has already written the exception class and message to the output, so
            // only the pass or fail flag is returned here.
            return false;
        }
    }

    /**
     * Reads the section named "IndexEngine_" plus the engine name, so engine "Main" reads section
     * "IndexEngine_Main"; its IndexDirectory entry must be present.
     */
    public VerifyIndex(int level, boolean bVerbose, boolean bWantHTML, String outFile, String iniFile, String indexEngine)
    {
        // Arguments passed from commandline
        this.level = level;
        this.bVerbose = bVerbose;
        this.bWantHTML = bWantHTML;
        this.outFile = outFile;
        this.ini = new Ini(iniFile);
        this.section = ini.getSectionOrException("IndexEngine_"+indexEngine);
        this.indexDir = section.getNonNullString("IndexDirectory");
        ResourceCache.initGlobalResourceCache(section);
        if(bWantHTML)
            VerifyIndex.indent = VerifyIndex.indentHTML;
        else
            VerifyIndex.indent = VerifyIndex.indentText;
    }

    public void checkLevels()
    {
        // Re-initialises the global resource cache from the Migrate section, replacing the one set
        // up from the engine section in the constructor.
        ResourceCache.initGlobalResourceCache(ini.setSection("Migrate"));
        try
        {
            // Temporary values for verification
            suw = new StreamUTF8Writer(outFile, bWantHTML);
            // The config taken here is released in the finally block through the same controller.
            cc = new ConfigController(indexDir, "livelink", false);
            cfg = cc.getCurrentConfig();
            long startTime = GeneralUtils.getTime();
            // Level 10 runs on its own; every other level is cumulative, so level 3 runs checks 1,
            // 2 and 3, and level 5 can rely on the Index that level 3 loaded.
            if(level==10)
            {
                checkLevel(level);
            }
            else
            {
                for (int i = 1; i <= level; i++)
                    checkLevel(i);
            }
            // Reached only when no level threw.
            suw.write("Index is ok at verification level "+String.valueOf(level)+
                    " total time "+String.valueOf(GeneralUtils.getTimeDiff(startTime))+" ms");
        }
        catch (Exception e)
        {
            // The writer can still be null when its own construction failed, so the message is
            // written only when there is somewhere to write it.
            if(suw!=null)
                suw.write("VerifyIndex has found an error \n"+e.getClass().getName()+" : "+e.getMessage());
            // Unchecked exceptions are rethrown unchanged; checked ones are wrapped so the method
            // needs no throws clause.
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw new SearchRuntimeException(e);
        } finally {
            // Cleanup runs in a fixed order: the index is closed first, then the config is
            // released, and the writer is closed last so that the error text written in the catch
            // block comes before done.
            if(index!=null)
            {
                index.done();
                index = null;
            }
            if(cc!=null)
            {
                cc.releaseConfig(cfg);
                cc.done();
            }
            if(suw!=null)
                suw.done();
        }
    }

    /**
     * Brackets each level with a start line, its description and an elapsed-time line; the default
     * branch is reached only if a caller passes a level doVerifyIndex would reject.
     */
    private void checkLevel(int level)
    {
        long startTime = GeneralUtils.getTime();
        suw.write("Level "+String.valueOf(level)+" check starting on "+indexDir);
        suw.write(description[level]);
        switch (level)
        {
            case 1:
                levelOneCheck();
                break;
            case 2:
                levelTwoCheck();
                break;
            case 3:
                levelThreeCheck();
                break;
            case 4:
                levelFourCheck();
                break;
            case 5:
                levelFiveCheck();
                break;
            case 10:
                levelTenCheck();
                break;
            default:
                throw new SearchRuntimeException("Unknown level "+level+".");
        }
        suw.write("Level "+String.valueOf(level)+" check complete in "+String.valueOf(GeneralUtils.getTimeDiff(startTime))+" ms");
        suw.write("\n");
    }

    /**
     * Checks only that files exist and have the expected sizes; checksums are left to level four.
     */
    private void levelOneCheck()
    {
        testMetaFiles(indexDir, cfg);
        testSubIndexes(cfg, suw, bVerbose, false);
    }

    private void levelTwoCheck()
    {
        // Nothing to check when the checkpoint carries no checksum
        if(cfg.checkPointVersion<2 || cfg.checkPointCheckSum==0)
            return;
        // The checkpoint file is named after the meta number and must match its recorded size
        // exactly as well as its stored checksum.
        checkFile(indexDir+fs+"checkpoint."+String.valueOf(cfg.metaNumber),cfg.checkPointSize,true,cfg.checkPointCheckSum,true);
    }

    private void levelThreeCheck()
    {
        // Loading the Index is the check itself: a checkpoint that cannot be loaded throws out of
        // the constructor, and a loaded one is kept for level five.
        index = new Index(ini, section, 3, cc, cfg);
    }

    private void levelFourCheck()
    {
        // The same subindex walk as level one, but with every content file's checksum computed and
        // compared.
        testSubIndexes(cfg, suw, bVerbose, true);
    }

    private void levelFiveCheck()
    {
        // runPostingIterators sets totalNumberOfPostings, which checkIndexIndexes uses in its
        // compression ratio, so this order is required.
        runPostingIterators();
        checkIndexIndexes();
    }

    private void levelTenCheck()
    {
        index = new Index(ini, section, 1, cc, cfg);
        // Runs the metadata check on an Index loaded here, since level 10 does not run level 3.
        index.fMetadata.verify(true);
    }

    /**
     * Renders the bytes before the first zero as signed decimals, each followed by a comma, so
     * {97, 98, 0} becomes "97,98,"; bytes above 127 show as negative numbers.
     */
    private StringBuffer wordAsInts(byte [] word)
    {
        StringBuffer buff = new StringBuffer();
        for(int i=0;i<word.length;i++)
        {
            if(word[i]==0)
                break;
            buff.append(word[i]);
            buff.append(",");
        }
        return buff;
    }

    /**
     * Rejects a word whose null-terminated bytes are not valid UTF-8, and requires each word to
     * sort strictly after the previous one, so a repeated word fails as out of order.
     */
    private void checkWord(byte[] word, byte[] prevWord, String extra)
    {
        if(UTF8.convert(word,0,UTF8String.nullTermLength(word))==null)
            throw new SearchRuntimeException("Found non-UTF8 word "+wordAsInts(word)+" "+extra);
        if(UTF8String.compare(prevWord,word)>=0)
            throw new SearchRuntimeException("Word out of order "+wordAsInts(word)+" - "+wordAsInts(prevWord)+" "+extra);
    }

    /**
     * For every subindex, checks the index-index files of the core, other and region sections and
     * adds the per-call counts and lengths into separate sums. The compression figure is the
     * content bytes on disk (total size minus checkpoint, accumulator and metadata offsets)
     * divided by the raw token bytes plus 8 bytes per posting. For example, 1,200,000 content
     * bytes over 200,000 token bytes and 50,000 postings gives 1,200,000 / 600,000 = 2.0.
     */
    private void checkIndexIndexes()
    {
        long numberOfCoreWords = 0;
        long coreWordLength = 0;
        long numberOfOtherWords = 0;
        long otherWordLength = 0;
        long numberOfRegionWords = 0;
        long regionWordLength = 0;
        
        for(Iterator it=cfg.getSubIndexIterator();it.hasNext();)
        {
            SubIndexCommonInfo sici = (SubIndexCommonInfo)it.next();
            sici.readfromMapFile();

            checkIndexIndexFiles(sici,sici.core, "core");
            numberOfCoreWords += numberOfWords;
            coreWordLength += wordLength;
            checkIndexIndexFiles(sici,sici.other,"other");
            numberOfOtherWords += numberOfWords;
            otherWordLength += wordLength;
            checkIndexIndexFiles(sici,sici.region,"region");
            numberOfRegionWords += numberOfWords;
            regionWordLength += wordLength;
        }
        
        printAve("core", numberOfCoreWords, coreWordLength);
        printAve("other", numberOfOtherWords, otherWordLength);
        printAve("region", numberOfRegionWords, regionWordLength);
        // Skips the ratio when the denominator would be zero.
        if(coreWordLength+otherWordLength+regionWordLength+totalNumberOfPostings*8L!=0)
        suw.write(indent+"Total content compression = "+
                String.valueOf( ((float)(cfg.getIndexDiskSize()-cfg.checkPointSize-cfg.accumOffset-cfg.metaOffset))/
                (coreWordLength+otherWordLength+regionWordLength+totalNumberOfPostings*8L)));
    }
    
    /**
     * Prints totals and the mean token length, for example 4 tokens with 22 bytes in total gives
     * 5.5; an empty section with zero length prints nothing and avoids dividing by zero.
     */
    private void printAve(String name, long n, long l)
    {
        if(l!=0)
            suw.write(indent+"Total "+name+" tokens = "+String.valueOf(n)+
                " Total token length = "+String.valueOf(l)+" Average token length = "+String.valueOf((float)l/n));
    }
    
    /**
     * The section name is appended to the directory path with no separator after it, so the files
     * read are, for example, "<dir>coreidx1.idx" through "<dir>coreidxN.idx".
     */
    private void checkIndexIndexFiles(SubIndexCommonInfo sici, SubIndexCommonInfo.Cor c, String prefix)
    {
        numberOfWords=0;
        wordLength=0;
        String dir =sici.indexDir+sici.fs+sici.subIndexName+sici.fs+prefix;
        for(int i=0;i<c.numberOfIndexIndexes;i++)
        {
            checkIndexFile(dir+"idx"+String.valueOf(i+1)+".idx", i+1, c);
        }
    }

    /**
     * Reads one index-index file entry by entry. Each entry is a compressed word followed by three
     * delta-encoded positions, three more values and, in files above level 1, a lower-level
     * offset. The reads must match this layout exactly or every later entry is misread. Only file
     * 1 adds to the shared word count and length.
     */
    private void checkIndexFile(String name, int index, SubIndexCommonInfo.Cor c)
    {
        // Receives each decompressed, null-terminated word from readCompressedWord.
        byte [] tempWord = new byte[129];
        String prevWord = new String("");
        if(index==1)
        {
            numberOfWords=0;
            wordLength=0;
        }
        try
        {
            SearchReader sr = new SearchReader(ResourceCache.rc.getFileChannel(name),name,0);
            try
            {
                long objectFilePos = 0;
                long offsetFilePos = 0;
                long skipFilePos = 0;
                long lowerIndexOffset = 0;
                int length;
                while((length=sr.readCompressedWord(tempWord))!=-1)
                {
                    if(index==1)
                    {
                        wordLength+=length;
                        numberOfWords++;
                    }
                    String word = UTF8.convert(tempWord,0,UTF8String.nullTermLength(tempWord));
                    if(word==null)
                        throw new SearchRuntimeException("Found non-UTF8 word");
                    // Uses String ordering, so each word must be strictly greater than the last,
                    // and a duplicate fails.
                    if(word.compareTo(prevWord)<=0)
                        throw new SearchRuntimeException("Word out of order");
                    prevWord = word;
                    // Positions are running sums of deltas; deltas 10 then 5 give positions 10 and
                    // 15, and each sum must stay within the size the map file records for that
                    // file.
                    objectFilePos+=sr.readByteCompressed();
                    if(objectFilePos>c.objFileSize)
                        throw new SearchRuntimeException("Bad objectFilePos");
                    offsetFilePos+=sr.readByteCompressed();
                    if(offsetFilePos>c.offFileSize)
                        throw new SearchRuntimeException("Bad offsetFilePos");
                    skipFilePos+=sr.readByteCompressed();
                    if(skipFilePos>c.skipFileSize)
                        throw new SearchRuntimeException("Bad skipFilePos");
                    // These three values are read only to move the stream to the next field.
                    sr.readByteCompressed();
                    sr.readByteCompressed();
                    sr.readByteCompressed();
                    if(index>1)
                        lowerIndexOffset+=sr.readByteCompressed();
                }
            } finally
            {
                // Closes the reader and the cached file channel even when a check throws.
                sr.done();
                ResourceCache.rc.closeFileChannel(name);
            }
        } catch(Exception e)
        {
            // Every failure, including the checks above, is rethrown wrapped in a
            // SearchRuntimeException.
            throw new SearchRuntimeException(e);
        }
    }

    /**
     *  Reads entire contents of an index to verify postings are consistent
     */
    private void runPostingIterators()
    {
        Iterator it = cfg.getSubIndexIterator();
        long totalNumberOfWords = 0;
        long totalOldWords = 0;
        long totalSiciNumberOfPostings = 0;
        totalNumberOfPostings = 0;

        suw.write("\n"+indent+"SubIndex Statistics\n");
        while(it.hasNext())
        {
            SubIndexCommonInfo sici = (SubIndexCommonInfo)it.next();
            String subIndexPath = sici.indexDir+sici.fs+sici.subIndexName;
            String subIndexPathIn = "in "+subIndexPath;

            sici.readfromMapFile();
            long numberOfWords=0;
            long numberOfPostings=0;

            // Starts all zero; each accepted word is copied in so checkWord can compare the next
            // word against it.
            byte [] prevWord = new byte[1024];

            SubIndexIterator sii;
            // When the checkpoint supplied a delete mask, postings of deleted objects are filtered
            // out by DeleteMaskIterator before they are counted and checked.
            if(index.fMetadata.deleteMaskLoadedFromCheckpoint())
                sii = new DeleteMaskIterator(index.fMetadata.getDeleteMask(),
                    new MergeSubIndexIterator(sici));
            else
                sii = new MergeSubIndexIterator(sici);
            try
            {
                while(sii.nextWord())
                {
                    numberOfWords++;

                    byte [] word = sii.getCurrentWord();
                    checkWord(word,prevWord,subIndexPathIn);
                    UTF8String.nullTermCopy(prevWord,word);

                    // The -1 start lets the first posting of every word pass. Object ids may
                    // repeat but never decrease, and within one object the offsets must rise
                    // strictly, so (5,10) then (5,10) fails while (5,10) then (6,2) passes.
                    long prevObjId = -1;
                    long prevOffset = -1;
                    while(sii.nextPosting())
                    {
                        numberOfPostings++;

                        long objId = sii.getCurrentIdDelta();
                        long offset = sii.getCurrentOffset();
                        if(objId<prevObjId)
                            throw new SearchRuntimeException("Object Id's are out of order in "+subIndexPath);
                        if(objId==prevObjId && offset<=prevOffset)
                            throw new SearchRuntimeException("offsets are out of order in "+subIndexPath);

                        prevOffset = offset;
                        prevObjId = objId;
                    }
                }
                // Region names are checked for order among themselves, so the previous name is
                // cleared before that pass.
                prevWord = new byte[1024];

                while(sii.nextRegion())
                {
                    numberOfWords++;

                    byte [] word = sii.getCurrentRegionName();
                    checkWord(word,prevWord,subIndexPathIn);
                    UTF8String.nullTermCopy(prevWord,word);

                    long prevObjId = -1;
                    long prevOffStart = -1;
                    while(sii.nextRegionOffset())
                    {
                        numberOfPostings++;

                        long objId = sii.getCurrentRegionIdDelta();
                        if(objId<prevObjId)
                            throw new SearchRuntimeException("Region object id is out of order in "+subIndexPath);
                        long offStart = sii.getCurrentRegionOffsetStart();
                        long offEnd = sii.getCurrentRegionOffsetEnd();
                        // Every region must start before it ends; within one object, region starts
                        // may repeat but must not go down.
                        if(offStart>=offEnd)
                            throw new SearchRuntimeException("Bad region offset order in "+subIndexPath);
                        if(objId==prevObjId)
                        {
                            if(offStart<prevOffStart)
                                throw new SearchRuntimeException("Region offsets are out of order in "+subIndexPath);
                            if(offStart>=offEnd)
                                throw new SearchRuntimeException("Region offset pairs are out of order "+subIndexPath);
                        }
                        prevObjId = objId;
                        prevOffStart = offStart;
                    }
                }
            } finally
            {
                sii.done();
            }
            
            // Compares the tokens counted here with the first entries of the map file's word
            // counts; 950 of 1000 prints as 95%.
            long oldWords = sici.core.numberOfWords[0]+sici.other.numberOfWords[0]+sici.region.numberOfWords[0];
            totalNumberOfWords += numberOfWords;
            totalOldWords += oldWords;
            totalNumberOfPostings += numberOfPostings;
            totalSiciNumberOfPostings += sici.numberOfPostings;

            suw.write(indent+"SubIndex "+subIndexPath+" Tokens "+String.valueOf(numberOfWords)+"/"+String.valueOf(oldWords)+
                    " ("+String.valueOf(Math.round(((float)numberOfWords)/oldWords*100.0))+"%)"+
                    " Postings "+String.valueOf(numberOfPostings)+"/"+String.valueOf(sici.numberOfPostings)+
                    " ("+String.valueOf(Math.round(((float)numberOfPostings)/sici.numberOfPostings*100.0))+"%)");
        }

        suw.write("\n"+indent+"Index Statistics\n");
        suw.write(indent+"Index Size = "+String.valueOf(cfg.getIndexDiskSize()));
        suw.write(indent+"Max internalID = "+String.valueOf(index.fMetadata.getMaxInternalObjectID()));
        long count = 0;
        // Counted on the delete mask from the Index loaded at level 3.
        DeleteMask dm = index.fMetadata.getDeleteMask();
        // Every internal id from 0 to the maximum is tested, so active ids equal the maximum plus
        // one minus the deleted count.
        for(int i=0;i<=index.fMetadata.getMaxInternalObjectID();i++)
        {
            if(dm.isDeleted(i))
                count++;
        }
        suw.write(indent+"Active ObjectIDs = "+String.valueOf(index.fMetadata.getMaxInternalObjectID()+1-count));

        // Sums over all subindexes, with the same found-over-recorded layout as the per-subindex
        // lines.
        suw.write(indent+"Total index: Tokens "+String.valueOf(totalNumberOfWords)+"/"+String.valueOf(totalOldWords)+
                " ("+String.valueOf(Math.round(((float)totalNumberOfWords)/totalOldWords*100.0))+"%)"+
                " Postings "+String.valueOf(totalNumberOfPostings)+"/"+String.valueOf(totalSiciNumberOfPostings)+
                " ("+String.valueOf(Math.round(((float)totalNumberOfPostings)/totalSiciNumberOfPostings*100.0))+"%)");
    }

    /**
     * The accumulator and metadata logs must be at least four bytes longer than their recorded
     * offsets, so a metadata offset of 1000 needs a file of at least 1004 bytes; the checkpoint
     * must match its recorded size exactly, and none of the three is checksummed here.
     */
    public static void testMetaFiles(String indexDir, Config cfg)
    {
        checkFile(indexDir+fs+"accumLog."+String.valueOf(cfg.accumLogNumber),cfg.accumOffset+4L,false,0,false);
        checkFile(indexDir+fs+"metaLog."+String.valueOf(cfg.metaNumber),cfg.metaOffset+4L,false,0,false);
        checkFile(indexDir+fs+"checkpoint."+String.valueOf(cfg.metaNumber),cfg.checkPointSize,true,0,false);
    }

    /**
     * Walks the subindexes in config order, checking each one's files and its object-id range.
     * Base offsets must not drop below the previous subindex's last object id, and each base
     * offset must not exceed its own last id, so ranges 0–499 then 500–900 pass but 0–499 then
     * 400–900 fails.
     */
    public static void testSubIndexes(Config cfg, StreamUTF8Writer suw, boolean bVerbose, boolean bCheckSum)
    {
        long lastLargestObjectId = 0;
        SubIndexCommonInfo lastsici = null;
        for(Iterator it=cfg.getSubIndexIterator();it.hasNext();)
        {
            SubIndexCommonInfo sici = (SubIndexCommonInfo)it.next();
            String subIndexPath = sici.indexDir+sici.fs+sici.subIndexName;
            sici.readfromMapFile();
            if(bVerbose && !bCheckSum)
                suw.write(indent+"SubIndex "+subIndexPath+" has a matching checksum");
            // An on-disk size larger than the map file's recorded size is only reported, not
            // treated as a failure.
            long subIndexSize = SubIndexMaker.calculateSubIndexSize(subIndexPath);
            if(subIndexSize>sici.subIndexSize)
                suw.write(
                    indent+"Subindex "+subIndexPath+" contains unexpected files");
            testSubIndexFiles(sici, sici.core, "core", bCheckSum);
            testSubIndexFiles(sici, sici.other, "other", bCheckSum);
            testSubIndexFiles(sici, sici.region, "region", bCheckSum);
            // Test subindex objects
            if(sici.baseOffset<0)
                throw new SearchRuntimeException("First baseoffset is negative, baseoffset is "+sici.baseOffset);
            if(sici.baseOffset<lastLargestObjectId)
                throw new SearchRuntimeException("Baseoffsets are out of order, previous indexes largest object id is "+
                    String.valueOf(lastLargestObjectId)+" (subindex="+lastsici.subIndexName+")"+", this indexes smallest objectId is "+
                    String.valueOf(sici.baseOffset)+" (subindex="+sici.subIndexName+")");
            if(sici.baseOffset>sici.lastObjectId)
                throw new SearchRuntimeException("BaseOffset and lastObjectId are out of order");
            lastLargestObjectId = sici.lastObjectId;
            lastsici = sici;

            if(bVerbose && !bCheckSum)
            {
                suw.write(indent+"The files of subIndex "+subIndexPath+" exist and have appropriate sizes");
                suw.write(indent+"SubIndex "+subIndexPath+" starts at "+String.valueOf(sici.baseOffset)+
                        " and finishes at "+String.valueOf(sici.lastObjectId));
            }
            if(bVerbose && bCheckSum)
                suw.write(indent+"The files of subIndex "+subIndexPath+" match their expected checksums");
        }
    }

    /**
     * Checks the object, offset and skip files and each index-index file, all at exact sizes, with
     * checksums only when asked.
     */
    public static void testSubIndexFiles(SubIndexCommonInfo sici, SubIndexCommonInfo.Cor c, String prefix, boolean bCheckSums)
    {
        String dir =sici.indexDir+sici.fs+sici.subIndexName+sici.fs+prefix;
        checkFile(dir+"obj.dat",c.objFileSize,true,c.objCheckSum,bCheckSums);
        checkFile(dir+"off.dat",c.offFileSize,true,c.offCheckSum,bCheckSums);
        checkFile(dir+"skip.idx",c.skipFileSize,true,c.skipCheckSum,bCheckSums);
        for(int i=0;i<c.numberOfIndexIndexes;i++)
        {
            checkFile(dir+"idx"+String.valueOf(i+1)+".idx",c.indexIndexFileSize[i],true,c.indexIndexCheckSum[i],bCheckSums);
        }
    }

    /**
     * Non-exact mode treats size as a minimum and skips the check entirely when that minimum is
     * zero. Exact mode requires the length to match. The checksum is computed over the whole file
     * in 8 KB reads and compared only after the existence and size checks pass.
     */
    public static void checkFile(String fileName, long size, boolean bExactSize, long checkSum, boolean bCheckSums)
    {
        if(!bExactSize && size==0)
            return; // Nothing to check when no minimum size has been set
        File f = new File(fileName);
        // File.length reports 0 for a missing file, so reading it before the existence check does
        // no harm.
        long length = f.length();
        if(!f.exists())
            throw new SearchRuntimeException(fileName+" doesn't exist");
        
        if (!bExactSize)
        {
            if(length<size)
                throw new SearchRuntimeException(fileName+" is too short" +
                        " (file length = "+length+", expected size = "+size+").");
        }
        else
        {
            if(length!=size)
                throw new SearchRuntimeException(fileName+
                        " is not the right size" +
                        " (file length = "+length+", expected size = "+size+")");
        }

        if(bCheckSums)
        {
            try
            {
                RandomAccessFile raf = new RandomAccessFile(fileName,"r");
                SearchCheckSum scc = new SearchCheckSum();
                int bytesRead;
                byte [] b = new byte[8192];
                try
                {
                    while((bytesRead=raf.read(b))!=-1)
                        scc.update(b,0,bytesRead);
                } finally
                {
                    // The file is closed even when a read fails part way through.
                    raf.close();
                }
                if(scc.getValue()!=checkSum)
                    throw new SearchRuntimeException("File "+fileName+" is corrupt.  Bad checksum.");
            } catch (IOException e)
            {
                throw new SearchRuntimeException("I/O error on file "+fileName+".  Received error\n"+e.getMessage());
            }
        }
    }

    /**
     * Entry point that verifies only the metadata of an index
     */
    public static void doVerifyIndexLevel10(Ini ini, IniSection ieSection) 
    {
        // Load the index
        Index index = new Index(ini, ieSection, 1, false);
        // Lets callers run the level 10 metadata check without the command line or a verifier
        // instance; the Index is closed even if verify throws.
        try
        {
            index.fMetadata.verify(true);
        }
        finally
        {
            index.done();
        }
    }
}
