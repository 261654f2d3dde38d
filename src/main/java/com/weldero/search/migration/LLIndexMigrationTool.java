package com.weldero.search.migration;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Config;
import com.weldero.search.index.ConfigController;
import com.weldero.search.tools.index.VerifyIndex;
import com.weldero.util.CommonReturnCodes;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.PropertyResourceBundle;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/*
 * NOTE: for simplicity of organization in the implementation of this class, we decided to
 *   make this class non-thread-safe and to allow index-diretory-specific information
 *   to be held in feilds and protected methods called from runInteractive().
 *   If this class were ever modified to migrate multiple indicies within the same invocation,
 *   the design would need changing.
 */
/**
 * This class supports Migration of this index.
 */
public class LLIndexMigrationTool implements CommonReturnCodes {
    /**
     * Shown in the usage text after an argument error. It is joined with sHiddenArgs to form the
     * specification that ArgumentUtil parses.
     */
    public static final String sArgspec = "-i oldindexdir -h livelinkhomedir " +
        "[-maxmem LargestAllowedMemPerProcessMegaBytes] "+
        "[-l (en|fr|gr|ar|sp|jp)] ";
    public static final String sHiddenArgs = " [-xhelp] " +
        "[-detailed] "+
        " [-a AccumulatorSizeBytes] [-w WorkingMemoryBytes] "+
        " [-mm MemBytesPerMetadataToken] "+
        " [-dm DiskBytesPerMetadataToken] [-dc DiskBytesPerContentToken] "+
        "[-gf GrowthFactor] "+
        " [-ar AccumulatorRatioDiskUsageToAccumulatorSize] " +
        "[-cut  LowMemCutoffMegaBytes] " +
        "[-r RatioMetaSizeOverCheckPointSize]" +
        " [-minmeta MinMetaDataSizeInMBytes] " +
        "[-mincon MinContentDiskMBytes] " +
        "[-skipToPartition PartitionToStartOn_ZeroToN]";

    /** whether to call System.exit when the tool finishes, otherwise the input reader is closed */
    public static boolean sUseSystemExit = true;

    // Name of section in migrate.ini for information about the last run of this class
    // needed to reset partitions at user request
    protected static final String sRestartInfoSectionName = "LastRunOfLLIndexMigrationTool";

    // name of section in migrate.ini with information about an index migrated by this class
    protected static final String sMigratedSectionNamePrefix = "MigratedIndex_";

    // name of a section variable holding the old index directory
    protected static final String sOldIndexDirKey = "OldIndexDir";

    public ArgumentUtil fAutil = null;
    public BufferedReader fInReader = null;
    public PropertyResourceBundle fResources = null;
    public Ini fMigrateIni = null;
    public File fMigrateFile = null;

    // ---------------------------------------------------------------------------
    //  THINGS THAT MIGHT CHANGE BASED ON COMPUTER TYPE AND SYSTEM CONFIGURATION
    // ---------------------------------------------------------------------------

    private long fMega = 1024*1024;

    // user response to interactive
    private String fResponse = null;

    // accumulator size
    public long fAccumulatorSizeBytes;

    // average number of udf bytes used for each metadata token
    public int fMemBytesPerMetToken;

    // disk bytes used for for each metadata token
    public int fDiskBytesPerMetToken;

    // disk bytes used for for each content token
    public int fDiskBytesPerConToken;

    // AccumFactor
    public double fRatioAccumDiskUsageToAccumSize;

    // growth during migration attributed to shutdown operations
    public double fGrowthFactor;

    // working memory while merging in memory
    public long fWorkingMemoryBytes;

    // larget allowed process size
    public long fMaxMemBytesPerProcess;

    // memory size in MB at or below which no further partition choices are listed
    public long fMemMBUsageCutoff;

    // ratio of
    // (Metadata file size)  --- (migration weirdness caused by shutdown operations)
    //  over
    // (Index checkpoint size)
    public double fRatioMetaSizeOverCheckPointSize;

    // minimum metadata size in mb, in case there is zero
    public long fMinMetaDataSizeInMBytes;

    // minimum content disk to allow for migration
    public long fMinContentDiskMBytes;

    // ---------------------------------------------------------------------------
    //  THINGS THAT WILL CHANGE WITH A DIFFERENT INDEX.
    // ---------------------------------------------------------------------------
    public int fNumFragments = 0;
    /**
     * Totals are in bytes, taken from the .met file lengths.
     */
    public long fMaxMetBytes = 0;
    public long fTotalMetBytes = 0;
    public long fIndexSizeBytes = 0;

    // the partition's original choice from interactive query
    public int fSelectedNumPartitions = -1;

    // the actual number of partitions used is sometimes adjusted by Migrate.java
    public int fRealNumPartitions = -1;

    public long fPredictedAccumulatorSizeBytes = 0;
    public long fPredictedMetaDataSizeBytes = 0;
    public long fPredictedMaxContentSettingBytes = 0;


    public String fOldIndexDir;
    /**
     * Its length equals fRealNumPartitions once directories are chosen. It is saved in and
     * restored from the restart section.
     */
    public String [] fNewIndexDirs;


    /**
     * Built from the absolute home path, so joined names need no separator.
     */
    public String fConfigPath; // ends with File.separator
    public String fBinaryLocation; // path to the bin directory under the home directory
    public int fSkipToPartition; // used to skip partitions
    public String fLLhome;

    public ArrayList fVerifyIndexArgs;

    /**
     * This constructor and member supports
     * running this tool from the command line, reading from stdin.
     * @param autil initialized ArgumentUtil
     * @param resources initialized PropertyResourceBundle
     */
    public LLIndexMigrationTool(ArgumentUtil autil,
                                PropertyResourceBundle resources)
        throws InvalidArgumentsException
    {
        // if command line, make sure to System.exit(0) after running.

        this(autil,resources,
             // the standard way to get input in the java.io realm
             new BufferedReader(new InputStreamReader(System.in)));

        // This must run after the chained constructor, which sets sUseSystemExit to false.
        // Reversing the order would leave command-line runs without System.exit. The flag is
        // static, so the last constructed tool decides it for every instance.
        sUseSystemExit = true;
    }

    /**
     * This constructor takes externally supplied resources for Web-devel purposes.
     * @param autil initialized ArgumentUtil
     * @param resources initialized PropertyResourceBundle
     * @param in a stream supplied by the web server.
     */
    public LLIndexMigrationTool(ArgumentUtil autil,
                                PropertyResourceBundle resources,
                                BufferedReader in)
        throws InvalidArgumentsException
    {

        // no System.exit when via web-server
        sUseSystemExit = false;

        fAutil = autil;
        fResources = resources;
        fInReader = in;

        // Sizes given with -a and -w are in bytes, while -maxmem is given in megabytes and
        // multiplied out below.
        fAccumulatorSizeBytes =  fAutil.getLongArg("a",50*fMega); // 50Mb
        fWorkingMemoryBytes = fAutil.getLongArg("w",10*fMega); // 10Mb

        // average number of udf bytes used for each metadata token
        fMemBytesPerMetToken = fAutil.getIntArg("mm", 5);

        // disk bytes used for for each metadata token
        fDiskBytesPerMetToken = fAutil.getIntArg("dm",4);

        // disk bytes used for for each content token
        fDiskBytesPerConToken = fAutil.getIntArg("dc",5);

        // growth during migration attributed to shutdown operations
        fGrowthFactor= fAutil.getDoubleArg("gf",1.1);

        // AccumFactor
        fRatioAccumDiskUsageToAccumSize =
            fAutil.getDoubleArg("ar",4.5);

        // largest allowed memory...
        fMaxMemBytesPerProcess =
            fMega * fAutil.getIntArg("maxmem",1000);

        // memory size at or below which no further partition choices are listed
        fMemMBUsageCutoff = fAutil.getLongArg("cut",64);

        // ratio of
        // (Metadata file size)  --- (migration weirdness caused by shutdown operations)
        //  over
        // (Index checkpoint size)
        fRatioMetaSizeOverCheckPointSize =
            fAutil.getDoubleArg("r",1.6);

        // minimum metadata size in mb, in case there is zero
        fMinMetaDataSizeInMBytes =
            fAutil.getLongArg("minmeta",200);

        // minimum content disk
        fMinContentDiskMBytes =
            fAutil.getLongArg("mincon", 1000);

        // -1 marks a full interactive run. Any other value is a partition to resume from.
        fSkipToPartition = fAutil.getIntArg("skipToPartition",-1);

        boolean llhomeError = true;
        try {
            // When -h is absent, the llhome system property is used.
            fLLhome = fAutil.getStringArg("h", System.getProperty("llhome"));
            File tmp = new File( fLLhome );
            String tmp2 = tmp.getAbsolutePath();
            llhomeError = false;
            fLLhome = tmp2;
            fBinaryLocation = fLLhome + File.separator+ "bin" + File.separator;
            fConfigPath = fLLhome + File.separator +"config" + File.separator;
            // The home directory counts as valid only if config/indexmigration.ini exists under
            // it.
            fMigrateFile = new File (fConfigPath+"indexmigration.ini");

            if (!fMigrateFile.exists()){
                llhomeError = true;
            }
        } finally {
            // The flag starts true and is cleared only after the path resolves, so any exception
            // from the try also lands here. The original exception is then replaced by
            // InvalidArgumentsException. The message shows the ini path that was expected.
            if(llhomeError){
                System.out.println( MessageFormat.format(
                                        fResources.getStringOrKey("incorrect_llhome_format"),
                                        fLLhome + File.separator +"config" + File.separator + "indexmigration.ini" ));
                throw new InvalidArgumentsException("");
            }
        }

        boolean oldindexdirError = true;
        File oid = null;
        try {
            fOldIndexDir = fAutil.getStringArg("i");
            File tmp = new File( fOldIndexDir );
            String tmp2 = tmp.getAbsolutePath();

            oldindexdirError = false;
            fOldIndexDir = tmp2;
            oid = new File(fOldIndexDir);
            if(!(oid.exists() && oid.isDirectory()))
                oldindexdirError=true;
        } finally {
            // Same pattern as the home directory check: a missing -i argument, or a path that is
            // not an existing directory, ends as InvalidArgumentsException after the message is
            // printed.
            if(oldindexdirError){
                System.out.println( MessageFormat.format(
                                        fResources.getStringOrKey("incorrect_oldindexdir_format"),
                                        fOldIndexDir));
                throw new InvalidArgumentsException("");
            }
        }

        // Loaded only after both directory checks have passed.
        fMigrateIni = new Ini(fMigrateFile.getAbsolutePath());
    }

    protected BufferedReader getConfigReader(String oldIndexDir)
    {
        File indexDir = new File(oldIndexDir);
        // The first line of livelink.ctl names the config file, relative to the index directory.
        File control = new File(oldIndexDir + File.separator + "livelink.ctl");
        if ( indexDir.exists() && indexDir.isDirectory()){
            BufferedReader cntrlReader=null;
            String configFileName=null;
            try {
                cntrlReader= new BufferedReader(new FileReader(control));
                configFileName = cntrlReader.readLine();
                // The caller receives an open reader and must read from it before it is closed.
                return new BufferedReader(
                    new FileReader(
                        new File(oldIndexDir + File.separator + configFileName)
                        ));
            }catch (FileNotFoundException e) {
                throw new SearchRuntimeException("ControlFile livelink.ctl"
                                                 + " in directory" + oldIndexDir +" does not exist."
                                                 ,1);
            }catch (IOException e) {
                throw new SearchRuntimeException("Error reading livelink.ctl"
                                                 +" in directory "+oldIndexDir,1);
            } finally {
                if (null != cntrlReader) {
                    try {
                        cntrlReader.close();
                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
        }
        throw new SearchRuntimeException("Indexdirectory "+oldIndexDir
                                         +" does not exist.",1);
    }


    /**
     * Counts fragments and adds up the .met file lengths of every fragment listed in the index
     * config file.
     */
    protected void getTotalSizesOnDisk(String oldIndexDir)
        throws InvalidArgumentsException
    {
        fNumFragments = 0;

        BufferedReader configReader =null;

        configReader = getConfigReader(oldIndexDir);

        try {
            String line = null;
            while(null != (line = configReader.readLine()))
            {
                // Only lines starting with "I" describe index fragments. Every other line is
                // ignored.
                if (!line.startsWith("I")) continue;

                fNumFragments++;

                // index files -- find length
                // ----------------------------------------------------------------------------
                // Line is I <name> <tovalue> <fromtime> <totime> <deletiontime>, where second
                // parameter represents the name of the index, there is a space after it so I can look for it.
                // example line :  | I M0C651BE08.IDX 1 20000424T170041 0 0
                String name = line.substring(2,line.indexOf(" ",2));
                // For the example line the name is "M0C651BE08.IDX", so the file looked up is
                // M0C651BE08.IDX.met.
                File met = new File(oldIndexDir + File.separator + name + ".met");

                long fileLength = 0;
                // A fragment without a .met file still counts as a fragment and adds zero bytes.
                if (null!=met && met.exists())
                    fileLength = met.length();

                // BYTES - UNRELATED TO NUMBER OF UNIQUE METADATA OR CONTENT TOKENS
                // tally metadata disk
                if(fileLength > fMaxMetBytes)
                    fMaxMetBytes = fileLength;
                fTotalMetBytes += fileLength;
            }
        } catch (IOException e) {
            throw new SearchRuntimeException("Error reading config file in "+oldIndexDir,
                                             1);
        } catch (Exception e) {
            // the config file lines may not parse as expected
            System.out.println(fResources.getStringOrKey("oldindexinfo_error"));
            // A line with no space after the name makes the substring call throw. That failure
            // arrives here and is reported as bad old index information.
            throw new InvalidArgumentsException(fResources.getStringOrKey("oldindexinfo_error"));
        } finally {
            try {
                configReader.close();
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
    }


    /**
     * This is a helper function to query users via a set of integer values.
     * It is really only to cut down on the number of lines I need to write in the
     * code.
     * This function specifies limits for the numeric range and allows unlimited retries.
     *
     * @param query output to user present to user
     * @param start starting numeric range, inclusive
     * @param end ending numeric range, inclusive
     * @param includeExitOption whether the exit option is shown
     *
     * @return index chosen by user if valid.
     */

    protected int interactiveQuery(String query, int start, int end,boolean includeExitOption){
        String [] options = null;
        if(includeExitOption){
            options = new String[2];
            options[0] = MessageFormat.format( fResources.getStringOrKey("option_numeric_range_format"),
                                               new Integer(start),new Integer(end));
            options[1] = fResources.getStringOrKey("option_exit");
        } else {
            options = new String[1];
            options[0] = MessageFormat.format( fResources.getStringOrKey("option_numeric_range_format"),
                                               new Integer(start),new Integer(end));
        }

        int i = -1;
        while(true){
            // The options are only displayed. Validation is off here because any number in range
            // is acceptable.
            interactiveQuery(query, options,false);
            // The exit word is checked case-insensitively before parsing, so it is never treated
            // as an invalid number.
            if (fResponse.equalsIgnoreCase(fResources.getStringOrKey("option_exit")))
                exitBrief();

            try {
                i = Integer.parseInt(fResponse);
            } catch ( NumberFormatException e) {
                System.out.println(fResources.getStringOrKey("invalid_response_retry"));
                continue;

            }
            // Both bounds are inclusive. Anything else repeats the prompt indefinitely.
            if (i>= start && i<=end) break;
            System.out.println(fResources.getStringOrKey("invalid_response_retry"));
        }
        return i;
    }

    /**
     * This function is called when the user decides not to continue with this class.
     */

    private void exitBrief(){
        System.out.println(fResources.getStringOrKey("exit_message_brief"));
        // When sUseSystemExit is false, this only closes the input reader and returns to the
        // caller.
        if (sUseSystemExit)
            System.exit(0);
        else{
            try{
                fInReader.close();
            }catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * interactive query for options with which this program can validate any answer.
     *
     * @param query message to user
     * @param options possible options...
     * @param validateResponse validate the response against the list of possible options....
     * @return the selected response index, or -1
     */
    protected int interactiveQuery(String query,
                                   String [] options,
                                   boolean validateResponse){
        int responseidx = -1;
        try{
            boolean invalidResponse = true;
            while(invalidResponse) {
                System.out.print(query);

                if(null!=options){
                    System.out.print(" [");
                    for(int i =0 ; i< options.length-1 ; i++){
                        System.out. print (options[i] + " | ");
                    }
                    System.out.print (options[options.length-1] + "] ");
                }


                fResponse = fInReader.readLine();
                invalidResponse = false;
                // Without options or validation any line is accepted, -1 is returned, and callers
                // read fResponse.
                if (options!=null && validateResponse) {
                    invalidResponse = true;
                    // The match is exact and case-sensitive. On success responseidx is the matched
                    // option's index.
                    for(responseidx = 0; responseidx < options.length; responseidx ++ )
                        if (fResponse.equals(options[responseidx])){
                            invalidResponse = false;
                            break;
                        }
                }

                if(invalidResponse){
                    System.out.println( fResources.getStringOrKey("invalid_response_retry"));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Exits the JVM even when sUseSystemExit is false.
            System.exit(1); // we really can't get user input
        }
        System.out.println("");
        return responseidx;
    }


    /**
     * Workflow for this tool
     * -- introduction : ask if they read this document...
     * -- analyze index size, calculate and display size per process and partition, ask user to choose partitions
     * -- ask for partition directories
     * -- run migration
     * -- run verify index on migrated indicies
     * -- show final information
     */
    public void runInteractive() throws InvalidArgumentsException, ClassNotFoundException {
        int part = 1;
        int total = 6;

        // -1 is the default and means a full run. Any other value restarts at the migration step
        // using the values saved by writeRestartInfo, so the earlier questions are not asked
        // again.
        if(fSkipToPartition==-1){
            runWelcome(part++,total);
            runPartitions(part++, total);
            runDirectories(part++,total);
            // A full run migrates starting at partition 0.
            fSkipToPartition = 0;
        }
        else{
            // Keeps step numbering consistent with a full run, in which migration is step 4 of 6.
            part = 4;
            readRestartInfo();
        }

        // The remaining steps run in both the full and the restart path. Migration must precede
        // verification, because createOutput builds the verify arguments.
        runMigration(part++,total);
        runVerifyIndex(part++, total);
        runFinalStep(part++, total);
    }

    protected void step(int part, int total, String title){
        Object [] a = {
            new Integer(part),
            new Integer(total),
            title
        };
        System.out.println( MessageFormat.format(fResources.getStringOrKey("step_format"),
                                                 a));
    }

    protected void runWelcome(int part, int total){
        step(part,total, fResources.getStringOrKey("welcome_step_title"));
        System.out.println( fResources.getStringOrKey("welcome_intro") );
        String [] yn = { fResources.getStringOrKey("option_yes"),
                         fResources.getStringOrKey("option_no")};

        Object [] formatArgs = {
            fResources.getStringOrKey("welcome_document_title"),
            fResources.getStringOrKey("welcome_document_url")};

        int response = interactiveQuery(
            MessageFormat.format(fResources.getStringOrKey("welcome_question_format"),formatArgs),

            yn, true);

        // Index 0 is yes. Any other answer ends the JVM directly, whatever sUseSystemExit is set
        // to.
        if ( response != 0 ) {
            System.out.println(
                MessageFormat.format (fResources.getStringOrKey
                                      ("welcome_exit_format"), formatArgs));
            System.exit(0);
        }
    }

    protected void runPartitions(int part, int total)
        throws ClassNotFoundException , InvalidArgumentsException{
        step(part, total, fResources.getStringOrKey("partitionChoice_step_title"));

        // The formulas and values are printed before the index analysis begins.
        if(fAutil.argExists("detailed")){
            runDetailed();
        }

        // Must run before the table is built, because it fills fNumFragments and fTotalMetBytes
        // for the summary.
        getTotalSizesOnDisk(fOldIndexDir); // also, total met bytes...
        fIndexSizeBytes = FileUtils.getSizeBytes(new File(fOldIndexDir));

        System.out.println("");
        System.out.println(fResources.getStringOrKey("oldindexinfo_analyzing"));

        // Class.forName returns the same object as Migrate.class. It is used only as the monitor
        // for the block below.
        Class migrate = Class.forName("com.weldero.search.migration.Migrate");
        //make sure nobody else writes/analyzes over us.
        synchronized (migrate){
            Migrate.getPartitions(fOldIndexDir,Migrate.sCtlName,
                                  0L /*tokenTarget*/,
                                  Migrate.sMemMBNeededByMigrateCount);

            long totalMetTokens = Migrate.getNumberOfTokensInMetaData();

            System.out.println ("  " + MessageFormat.format(fResources.getStringOrKey("oldindexinfo_numfrags_format"),
                                                             new Integer(fNumFragments)));

            System.out.println ("  " + MessageFormat.format(fResources.getStringOrKey("oldindexinfo_totalsize_format"),
                                                             new Long(fIndexSizeBytes)));

            System.out.println ("  " + MessageFormat.format(fResources.getStringOrKey("oldindexinfo_totalmetsize_format"),
                                                             new Long(fTotalMetBytes)));

            System.out.println ("  " + MessageFormat.format(fResources.getStringOrKey("oldindexinfo_activemettokens_format"),
                                                             new Long(totalMetTokens)));

            System.out.println("");

            System.out.println(fResources.getStringOrKey("partitionChoice_how_to_choose"));

            System.out.println("");
            System.out.println(fResources.getStringOrKey("partitionChoice_table_header") );

            // With no metadata tokens there is nothing to size partitions by.
            if( 0==totalMetTokens )
                {
                    System.out.println( fResources.getStringOrKey("oldindexinfo_zero_metadata_tokens") );
                    exitBrief();
                }


            int numPresented = 0;
            int numPartitions = 1;

            // Lists at most 11 rows, because the test runs before the increment. Partition counts
            // whose memory exceeds -maxmem are skipped and not counted, and no count above the 500
            // that can be chosen is tried, so a -maxmem below every size lists none.
            for (numPartitions = 1;
                 numPresented <= 10 && numPartitions <= 500;
                 numPartitions++)
                {
                    long memSize = memMBNeededPerProcess( Migrate.getNumberOfTokensInContent(),
                                                          Migrate.getNumberOfTokensInMetaData(),
                                                          Migrate.getNumberOfObjectsInIndex(),
                                                          numPartitions);

                    // memSize is in megabytes, so the byte limit is converted before comparing.
                    if( memSize <= fMaxMemBytesPerProcess/fMega)
                        {
                            numPresented++;
                            Integer N = new Integer(numPartitions);
                            String partitionMsg =
                                MessageFormat.format( ((numPartitions==1)?
                                                       fResources.getStringOrKey("partitionChoice_single_partition_format") :
                                                       fResources.getStringOrKey("partitionChoice_multiple_partitions_format"))
                                                      , N);

                            // The last column is memSize times the partition count times 2.
                            Object [] args =  {
                                N, new Long ( memSize), partitionMsg, new Long(memSize*N.intValue()*2L)
                            };

                            System.out.println ( MessageFormat.format(fResources.getStringOrKey("partitionChoice_table_row_format"),
                                                                      args));

                            // Stops listing once one process fits within the -cut size.
                            if( memSize <= fMemMBUsageCutoff) break;
                        }
                }

            System.out.println("");

            // The accepted range is 1 to 500, not only the counts listed in the table.
            fSelectedNumPartitions =
                interactiveQuery(fResources.getStringOrKey("partitionChoice_pick_num_partitions"),
                                 1,500,true);

            // advance real partitions to what migrate.java actually will do
            fRealNumPartitions = fSelectedNumPartitions;

            // actually not a single partition...  run analysis to make sure we can handle it
            if (fSelectedNumPartitions != 1){

                System.out.println(fResources.getStringOrKey("oldindexinfo_analyzing"));

                System.out.println();
                // The per-partition token target is totalMetTokens divided by the choice, as a
                // long. For example, 1,000,003 tokens over 4 partitions gives 250,000. Migrate may
                // return fewer ranges than requested.
                if(fSelectedNumPartitions !=
                   Migrate.getStartsAndEnds(fSelectedNumPartitions,
                                            fOldIndexDir,
                                            (totalMetTokens/fSelectedNumPartitions)) ){

                    System.out.println(MessageFormat.format(
                                           fResources.getStringOrKey("partitionChoice_unable_to_satisfy_format"),
                                           new Integer(fSelectedNumPartitions),
                                           new Integer(Migrate.getNumberOfStartEndPairs())));
                    // Everything after this point, including directories and predictions, uses the
                    // count Migrate could actually produce.
                    fRealNumPartitions = Migrate.getNumberOfStartEndPairs();
                }
            }

            fPredictedAccumulatorSizeBytes = fAccumulatorSizeBytes;
            // Predictions use the real partition count, not the user's choice.
            fPredictedMetaDataSizeBytes =
                memBytesMetaDataPerProcess( Migrate.getNumberOfTokensInMetaData(),
                                            Migrate.getNumberOfObjectsInIndex(),
                                            fRealNumPartitions);
            fPredictedMaxContentSettingBytes =
                diskBytesContentPerPartition(Migrate.getNumberOfTokensInContent(),
                                             Migrate.getNumberOfObjectsInIndex(),
                                             fRealNumPartitions);
        }
    }


    /**
     * Bytes of metadata memory for one process: (working memory +
     * metTokens*bytesPerToken/numPartitions) * growth, never below one megabyte. The token share
     * uses long integer division before the double multiply. With defaults and 100,000,000 tokens
     * over 4 partitions: (10,485,760 + 125,000,000) * 1.1 = 149,034,336.
     */
    protected long memBytesMetaDataPerProcess(long metTokens,long numObjs, int numPartitions){
        return  Math.max( fMega,
                          (long)Math.ceil(
                              (
                                  fWorkingMemoryBytes + /* baseline usage */
                                  metTokens*fMemBytesPerMetToken/numPartitions /* context structures*/

                              )
                              * fGrowthFactor /* characteristic of migration*/
                          ));
    }
    /**
     * Memory in MB needed per process: metadata memory plus the accumulator, at least 1.
     */
    protected long memMBNeededPerProcess(long conTokens, long metTokens, long numObjs, int numPartitions){
        // Adds the accumulator times growth and converts to whole megabytes, rounding up.
        // Continuing the example: 149,034,336 + 57,671,680 = 206,706,016 bytes, which is about
        // 197.13 MB and is reported as 198.
        return Math.max(1,
                        (long) Math.ceil (
                            (
                                memBytesMetaDataPerProcess ( metTokens, numObjs, numPartitions ) +
                                fAccumulatorSizeBytes*fGrowthFactor  /*accum+buffer */
                            )/fMega)
            );
    }

    /**
     * Content disk bytes per partition, never below fMinContentDiskMBytes megabytes. For example,
     * 200,000,000 content tokens * 5 * 1.1 over 4 partitions gives 275,000,000.
     */
    protected long diskBytesContentPerPartition(long conTokens,long numObjs, int numPartitions){
        return Math.max(fMinContentDiskMBytes*fMega,
                        Math.round( conTokens*fDiskBytesPerConToken*fGrowthFactor/numPartitions));
    }

    /**
     * Content disk per partition plus (metadata disk share + accumulator * disk ratio) * growth,
     * in MB rounded up.
     */
    protected long diskMBNeededPerPartition(long conTokens, long metTokens, long numObjs, int numPartitions){
        return (long)Math.ceil ( (
                                     diskBytesContentPerPartition( conTokens, numObjs, numPartitions) +

                                     (
                                         metTokens*fDiskBytesPerMetToken /numPartitions
                                         +
                                         fAccumulatorSizeBytes*fRatioAccumDiskUsageToAccumSize
                                         )*fGrowthFactor
                                     )

                                 /fMega);

    }

    /*
     * Run this line of code to detail all the memory allocation token and metrics
     */
    protected void runDetailed(){
        System.out.println("");
        System.out.println( fResources.getStringOrKey("details_formula_intro"));
        System.out.println( "  " +fResources.getStringOrKey("details_formula_general"));
        System.out.println( "  " +fResources.getStringOrKey("details_formula_meta"));
        System.out.println( fResources.getStringOrKey("details_values_intro"));



        System.out.println( "  " + MessageFormat.format(fResources.getStringOrKey("details_growthfactor_format"),
                                                        new Double(fGrowthFactor)));

        System.out.println( "  " + MessageFormat.format(fResources.getStringOrKey("details_accumulatorsize_format"),
                                                        new Long(fAccumulatorSizeBytes)));

        System.out.println( "  " + MessageFormat.format(fResources.getStringOrKey("details_memoryPerMetToken_format"),
                                                        new Long(fMemBytesPerMetToken)));

        System.out.println( "  " + MessageFormat.format(fResources.getStringOrKey("details_workingmemory_format"),
                                                        new Long (fWorkingMemoryBytes)));
    }

    /**
     * Restart information is written at the end of this step, once the directories are known and
     * before migration starts. A later -skipToPartition run depends on it.
     */
    protected void runDirectories(int part, int total){
        // The array length always equals fRealNumPartitions. Both the batch and per-directory
        // paths fill every slot.
        fNewIndexDirs = new String[fRealNumPartitions];
        step(part, total, fResources.getStringOrKey("directories_step_title"));

        int idx = 1;
        // With a single partition no batch question is asked, and idx stays 1, so the directory is
        // asked for individually.
        if ( fRealNumPartitions != 1) {

            String [] opts = {
                fResources.getStringOrKey("option_yes"),
                fResources.getStringOrKey("option_no"),
                fResources.getStringOrKey("option_exit")
            };

            System.out.println(fResources.getStringOrKey("directories_create_batch_intro"));

            idx = interactiveQuery(
                fResources.getStringOrKey("directories_create_batch_question"), opts,
                true);
        }

        // 0: batch creation under one root, 1: each directory asked separately
        switch(idx){
            // Batch mode names the directories index0 to indexN-1 under the chosen root.
            case 0:
                String dir = getDirRoot().getAbsolutePath();
                for(int i = 0; i < fRealNumPartitions ; i++ ) fNewIndexDirs[i]=
                    dir+FileUtils.fs+"index"+i;
                break;
            case 1:
                for(int i = 0; i < fRealNumPartitions; i++)
                    fNewIndexDirs[i] = getDir(i+1).getAbsolutePath();
                break;
            // Index 2 is the exit option. The exit word typed at the batch question ends here too.
            default:
                exitBrief();
        }

        // need to write out restart info at this stage
        writeRestartInfo();
    }

    // assumes the section exists in migrate.ini
    protected void readRestartInfo(){
        // Expects the section written by writeRestartInfo. Values not saved there, such as the
        // accumulator size, come from the command line or its defaults.
        IniSection is = fMigrateIni.getSection(sRestartInfoSectionName);
        fSelectedNumPartitions = is.getNonZeroPositiveInteger("fSelectedNumPartitions");
        fRealNumPartitions = is.getNonZeroPositiveInteger("fRealNumPartitions");
        int len = is.getNonZeroPositiveInteger("fNewIndexDirs.length");
        fNewIndexDirs = new String[len];
        for (int i = 0; i < len; i++){
            fNewIndexDirs[i] = is.getStringOrNull("fNewIndexDirs."+i);
        }
        // Replaces the -i value checked in the constructor with the directory saved from the
        // earlier run.
        fOldIndexDir = is.getStringOrNull("fOldIndexDir");
        fPredictedAccumulatorSizeBytes = is.getLongValue("fPredictedAccumulatorSizeBytes");
        fMinMetaDataSizeInMBytes = is.getLongValue("fMinMetaDataSizeInMBytes");
        // Doubles are stored with String.valueOf and read back with Double.parseDouble, so the
        // round trip keeps the value.
        fGrowthFactor = Double.parseDouble(is.getStringOrNull("fGrowthFactor"));
        fRatioMetaSizeOverCheckPointSize = Double.parseDouble(is.getStringOrNull("fRatioMetaSizeOverCheckPointSize"));
        fPredictedMaxContentSettingBytes = is.getLongValue("fPredictedMaxContentSettingBytes");
    }

    /**
     * Key names must match those read in readRestartInfo. A new IniSection object is built and
     * registered on every call.
     */
    protected void writeRestartInfo(){
        String sectionName = sRestartInfoSectionName;
        IniSection is = new IniSection(sectionName);
        fMigrateIni.setSection(is);

        is.set("fSelectedNumPartitions",String.valueOf(fSelectedNumPartitions));
        is.set("fRealNumPartitions",String.valueOf(fRealNumPartitions));
        is.set("fNewIndexDirs.length",String.valueOf(fNewIndexDirs.length));

        for (int i = 0; i < fNewIndexDirs.length; i++){
            is.set("fNewIndexDirs."+i,fNewIndexDirs[i]);
        }

        is.set("fOldIndexDir",fOldIndexDir);

        is.set("fPredictedAccumulatorSizeBytes",
               String.valueOf(fPredictedAccumulatorSizeBytes));
        is.set("fMinMetaDataSizeInMBytes",String.valueOf(fMinMetaDataSizeInMBytes));
        is.set("fGrowthFactor",String.valueOf(fGrowthFactor));
        is.set("fRatioMetaSizeOverCheckPointSize",String.valueOf(fRatioMetaSizeOverCheckPointSize));
        is.set("fPredictedMaxContentSettingBytes",String.valueOf(fPredictedMaxContentSettingBytes));

        // if an exception is generated, fine, dont write anything.
        fMigrateIni.writeToFile(fMigrateFile.getAbsolutePath());
    }

    protected File getDirRoot(){
        int idx = interactiveQuery(
            MessageFormat.format( fResources.getStringOrKey("directories_query_partition_root_location_format"), fResources.getStringOrKey("option_exit")),
            null /*options*/
            ,false /*validate option*/);
        if (fResponse.equalsIgnoreCase(fResources.getStringOrKey("option_exit")))
            exitBrief();
        File d =new File(fResponse);
        // An existing directory must be writable and empty. Each rejection asks again through
        // recursion.
        if( d.exists()){
            if (!d.isDirectory()){
                System.out.println ( fResources.getStringOrKey("directories_target_not_directory") );
                return getDirRoot();
            } else if (!d.canWrite()){
                System.out.println( fResources.getStringOrKey("directories_target_directory_protected"));
                return getDirRoot();
            } else if (0 != d.list().length){
                System.out.println( fResources.getStringOrKey("directories_target_directory_not_empty"));
                return getDirRoot();
            }
        } else {
            String [] opts = {
                fResources.getStringOrKey("option_yes"),
                fResources.getStringOrKey("option_no"),
                fResources.getStringOrKey("option_exit")
            };

            idx = interactiveQuery(
                fResources.getStringOrKey("directories_query_create_directory"), opts,
                true);

            switch(idx){
                case 0:
                    // The return value of mkdirs is not checked here.
                    d.mkdirs();
                    System.out.println( MessageFormat.format(
                                            fResources.getStringOrKey("directory_created_format"),
                                            d.getAbsolutePath())
                        );
                    return d;
                case 1:
                    return getDirRoot();
                default:
                    exitBrief();
            }
        }

        return d;
    }

    /**
     * Same checks as getDirRoot. The partition number shown to the user starts at 1.
     */
    protected File getDir(int partition){
        System.out.println("");
        int idx = interactiveQuery(
            MessageFormat.format( fResources.getStringOrKey("directories_query_partition_location_format"),
                                  new Integer(partition),
                                  fResources.getStringOrKey("option_exit")), null, false);
        if (fResponse.equalsIgnoreCase(fResources.getStringOrKey("option_exit")))
            exitBrief();
        File d =new File(fResponse);
        if( d.exists()){
            if (!d.isDirectory()){
                System.out.println ( fResources.getStringOrKey("directories_target_not_directory") );
                return getDir(partition);
            } else if (!d.canWrite()){
                System.out.println( fResources.getStringOrKey("directories_target_directory_protected"));
                return getDir(partition);
            } else if (0 != d.list().length){
                System.out.println( fResources.getStringOrKey("directories_target_directory_not_empty"));
                return getDir(partition);
            }
        } else {
            String [] opts = {
                fResources.getStringOrKey("option_yes"),
                fResources.getStringOrKey("option_no"),
                fResources.getStringOrKey("option_exit")
            };

            idx = interactiveQuery(
                fResources.getStringOrKey("directories_query_create_directory"), opts,
                true);

            switch(idx){
                case 0:
                    d.mkdirs();
                    System.out.println( MessageFormat .format(
                                            fResources.getStringOrKey("directory_created_format"),
                                            d.getAbsolutePath())
                        );
                    return d;
                case 1:
                    return getDir(partition);
                default:
                    exitBrief();
            }
        }

        return d;


    }

    protected void runMigration(int part, int total){
        System.out.println("");
        step(part, total, fResources.getStringOrKey("migration_step_title"));
        String [] opts = {
            fResources.getStringOrKey("option_yes"),
            fResources.getStringOrKey("option_exit")
        };

        int idx = interactiveQuery(
            fResources.getStringOrKey("migration_query_run"), opts,
            true);

        // Index 1 is the exit option. Migration starts only after a yes.
        if(1 == idx) {
            exitBrief();
            return;
        }
        System.out.println( fResources.getStringOrKey("migration_initiated") );

        // fSkipToPartition is 0 on a full run, or the value given with -skipToPartition when
        // restarting.
        Migrate.doMigrate(fOldIndexDir,
                          fNewIndexDirs,
                          fConfigPath,
                          fBinaryLocation,
                          fRealNumPartitions,
                          null,
                          true,
                          true,
                          false,
                          fSkipToPartition,
                          false
            );

        // Must follow doMigrate. createOutput reads the checkpoint size from each new index's
        // config, and it fills fVerifyIndexArgs, which the verify step iterates.
        createOutput();
        System.out.println( fResources.getStringOrKey("migration_completed") );
    }

    // finds the migrated-index section already written for this old index directory, or null
    protected String findLastRunForThisIndex(){
        Iterator iter = fMigrateIni.getSectionIterator();
        while(iter.hasNext()){
            IniSection sect = (IniSection)iter.next();
            String name = sect.getName();
            // A match needs the MigratedIndex_ prefix, an integer suffix and an exact string match
            // on the stored OldIndexDir. fOldIndexDir is absolute, so the same directory given by
            // another path spelling does not match.
            if( name.startsWith(sMigratedSectionNamePrefix) &&
                GeneralUtils.isInteger(name.substring(sMigratedSectionNamePrefix.length()))&&
                fOldIndexDir.equals(sect.getStringOrNull(sOldIndexDirKey))
                ) return name;
        }
        return null;
    }

    /*
     * Writes the migrated index section, its partition section and the index engine
     * sections into the migration ini file.
     */
    protected void createOutput(){
        // Expects a Migrate section holding NumberOfMigratedIndicies. A new index gets the section
        // MigratedIndex_N, where N is that count after incrementing.
        String migrateSectionName = "Migrate";
        String numMigratedKey = "NumberOfMigratedIndicies";
        IniSection mig = fMigrateIni.getSection(migrateSectionName);
        int numberOfMigratedIndicies =
            mig.getIntegerValue(numMigratedKey);
        String sectionName = null;
        String partSectName = null;

        // If a section already records this old index directory, it is reused, and the
        // migrated-index count is not incremented. Re-running on the same index therefore rewrites
        // its entries rather than adding new ones.
        String lastRunSectionName = findLastRunForThisIndex();
        if( null == lastRunSectionName ){
            numberOfMigratedIndicies ++;
            mig.set(numMigratedKey, String.valueOf(numberOfMigratedIndicies));
            fMigrateIni.setSection(mig);

            sectionName =
                sMigratedSectionNamePrefix + numberOfMigratedIndicies;

            partSectName = "Partition_"+sectionName;
        } else {
            sectionName = lastRunSectionName;
            partSectName = "Partition_"+sectionName;
            // The partition section and the old IndexEngine sections are removed first, because
            // the create pass below always adds sections.
            fMigrateIni.removeSection(partSectName);
            manageVerifyIndexSections(sectionName, sectionName, false);
        }

        IniSection sect = new IniSection(sectionName);
        fMigrateIni.setSection(sect);

        // Only the largest checkpoint among the new partitions feeds the metadata estimate.
        long maxCheckPoint = 0;
        for(int i =0 ; i < fRealNumPartitions; i++){
            sect.set("NewIndexDir"+i,fNewIndexDirs[i]);
            ConfigController cfgCntrl = new ConfigController(fNewIndexDirs[i],
                                                             "livelink",
                                                             false);
            Config cfg = cfgCntrl.getCurrentConfig();
            if(cfg.checkPointSize > maxCheckPoint)
                maxCheckPoint = cfg.checkPointSize;
            // Releasing drops the config's file lock, which VerifyIndex needs later in this JVM.
            cfgCntrl.releaseConfig(cfg);
            cfgCntrl.done();
        }

        sect.set("OldIndexDir",fOldIndexDir);
        sect.set("NumberOfPartitions",String.valueOf(fRealNumPartitions));
        // Rounds up to whole megabytes. The 50 MB default accumulator gives "50".
        String acc = String.valueOf(Math.round(Math.ceil((double)fPredictedAccumulatorSizeBytes/fMega)));
        sect.set("EstimatedAccumulatorSizeInMBytes",acc);
        // Metadata estimate in MB: max(minimum, round(ceil(checkpoint MB) * growth * ratio)). With
        // a 300 MB largest checkpoint and defaults: 300 * 1.1 * 1.6 = 528, which is above the 200
        // minimum.
        String mm = String.valueOf(Math.max(
                                       fMinMetaDataSizeInMBytes,
                                       Math.round(
                                           Math.ceil((double)maxCheckPoint/fMega)
                                           *fGrowthFactor
                                           *fRatioMetaSizeOverCheckPointSize
                                           )
                                       ));
        sect.set("EstimatedMaxMetadataSizeInMBytes",mm);
        String mc = String.valueOf(Math.round(Math.ceil((double)fPredictedMaxContentSettingBytes/fMega)));
        sect.set("EstimatedMaxContentSizeInMBytes",mc);

        // Holds the same three MB values as the migrated section, under the setting names without
        // "Estimated".
        IniSection partSect = new IniSection(partSectName);
        fMigrateIni.setSection(partSect);
        partSect.set("AccumulatorSizeInMBytes",acc);
        partSect.set("MaxMetadataSizeInMBytes",mm);
        partSect.set("MaxContentSizeInMBytes",mc);

        // this operation will always add sections, we have to delete them first if necessary
        manageVerifyIndexSections(sectionName, sectionName, true);
        // if an exception is generated, fine, dont write anything.
        fMigrateIni.writeToFile(fMigrateFile.getAbsolutePath());
    }

    protected void manageVerifyIndexSections(String sectionName,
                                             String partSectName,
                                             boolean create){
        if(create){

            //record all of the args
            fVerifyIndexArgs =new ArrayList();
            // One IndexEngine section and one verify argument set per partition. Engines are named
            // <section>_<i>, with i starting at 0.
            for(int i =0 ; i < fRealNumPartitions;  i++){
                String ieName = sectionName + "_" +i;
                String ieSectName = "IndexEngine_"+ieName;
                String [] args =
                    {
                        "-level", "5",
                        "-config", fMigrateFile.getAbsolutePath(),
                        "-indexengine", ieName,
                        "-outfile", fConfigPath + ieName + "_checkindexout.htm",
                        "-verbose", "true",
                        "-html", "true"
                    };
                // runVerifyIndex prints args[7] as the output file. Keep "-outfile" and its value
                // at positions 6 and 7 if this array changes.
                fVerifyIndexArgs.add(args);

                // write appropriate entries in migrate.ini for this function.
                IniSection ieSect = new IniSection(ieSectName);
                fMigrateIni.setSection(ieSect);

                ieSect.set("DataFlow","DFname0");
                ieSect.set("PartitionName", partSectName);
                ieSect.set("IndexDirectory", fNewIndexDirs[i]);
            }
        } else {
            // delete all entries as described above
            Iterator iter = fMigrateIni.getSectionIterator();
            // Names are collected first and removed in a second pass, so the section list is not
            // modified while its iterator is in use.
            ArrayList toDelete = new ArrayList();
            // The trailing underscore plus the integer check limit removal to this index's own
            // engines. For example, IndexEngine_MigratedIndex_12_0 does not start with the prefix
            // built for MigratedIndex_1.
            String prefix = "IndexEngine_" + sectionName+"_";
            while(iter.hasNext())
                {
                    IniSection sect = (IniSection)iter.next();
                    String name = sect.getName();
                    if (name.startsWith(prefix) && GeneralUtils.isInteger(name.substring(prefix.length())))
                        toDelete.add(name);
                }
            iter = toDelete.iterator();
            while(iter.hasNext())
                {
                    String name = (String)iter.next();
                    fMigrateIni.removeSection(name);
                }
        }
    }

    protected void runVerifyIndex(int part, int total){
        System.out.println("");
        step(part, total, fResources.getStringOrKey("checkindex_step_title"));
        System.out.println("");

        String [] yn = { fResources.getStringOrKey("option_yes"),
                         fResources.getStringOrKey("option_no")};

        int response = interactiveQuery(fResources.getStringOrKey("checkindex_confirmation"),
                                        yn,true);

        // Index 0 is yes. Answering no skips verification entirely.
        if ( response == 0) {


            // Partitions are checked in order, and the first failure or thrown error stops the
            // tool through exitBrief.
            for(int i = 0; i < fVerifyIndexArgs.size(); i++){
                String [] args = (String [])
                    fVerifyIndexArgs.get(i);
                System.out.println( MessageFormat.format(
                                        fResources.getStringOrKey("checkindex_checking_partition_format"),
                                        new Integer(i+1)));
                try{
                    // Also runs after a restart, because runMigration rebuilt fVerifyIndexArgs.
                    boolean success = VerifyIndex.doVerifyIndex(args);
                    if( success ){
                        System.out.println ( MessageFormat.format(
                                                 fResources.getStringOrKey("checkindex_partition_success_format"),
                                                 args[7]) /* the output file */
                             );
                    } else {
                        System.out.println ( MessageFormat.format(
                                                 fResources.getStringOrKey("checkindex_partition_failure_format"),
                                                 args[7]) /* the output file */

                            );
                        exitBrief();
                    }
                } catch (Throwable e){
                    System.out.println (

                        MessageFormat.format(fResources.getStringOrKey("checkindex_partition_failure_format"),
                                             args[7]) /* the output file */
                        );
                    exitBrief();
                }

            }
        }
    }

    /**
     * Ends through exitBrief, so a command-line run always finishes with System.exit(0).
     */
    protected void runFinalStep(int part, int total){
        System.out.println("");
        step(part,total,fResources.getStringOrKey("final_step_title"));
        System.out.println("");


        System.out.println( MessageFormat.format(fResources.getStringOrKey("final_info_written_format"),
                                                 fMigrateFile.getAbsoluteFile()));
        System.out.println( fResources.getStringOrKey("final_process_setup"));
        System.out.println("");
        exitBrief();
    }

    /**
     * USAGE is:
     * -i oldindexdir -h livelinkhomedir [-maxmem LargestAllowedMemPerProcessMegaBytes] [-l (en|fr|gr|ar|sp|jp)]
     *
     * @param args the commandline arguments as described above...
     */

    public static void main(String[] args){
        GeneralUtils.checkJavaVersion();

        LLIndexMigrationTool atool = null;

        PropertyResourceBundle rb = new PropertyResourceBundle("com.weldero.search.migration.LLIndexMigrationTool");

        try {
            // Hidden arguments are accepted in every run but appear in the usage text only with
            // -xhelp.
            ArgumentUtil autil =  new ArgumentUtil(sArgspec+sHiddenArgs);
            autil.storeArgs(args);
            // With -l, the bundle is reloaded for a Locale built from the given language code.
            if (autil.argExists("l"))
                rb = new PropertyResourceBundle( "com.weldero.search.migration.LLIndexMigrationTool",
                                                 new Locale ( autil.getStringArg("l")));

            atool = new LLIndexMigrationTool(autil,rb);
            if (atool.fAutil.argExists("xhelp")){
                System.out.println( MessageFormat.format( rb.getStringOrKey("usage_format"),
                                                          sArgspec+sHiddenArgs
                                        )
                    );
                System.exit(0);
            }

            atool.runInteractive();
        } catch (InvalidArgumentsException e) {
            System.out.println( MessageFormat.format( rb.getStringOrKey("usage_format"),
                                                      sArgspec
                                    )
                );

            // Exit code 128 marks bad arguments. The other failure paths print the error and
            // exit with 1.
            System.exit( exit_invalidArguments );
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError gets its own message. It has to be caught before Throwable.
            System.out.println("");
            System.out.println(rb.getStringOrKey("error_threw_exception"));
            System.out.println(rb.getStringOrKey("exit_out_of_memory") );
            System.exit( 1 );
        } catch (Throwable e) {
            System.out.println("");
            System.out.println(rb.getStringOrKey("error_threw_exception"));
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.exit( 1 );
        }
    }



}
