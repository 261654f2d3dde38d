package com.weldero.search.migration;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.CommonReturnCodes;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Migrate is the main class through which migration is run from java.
 * Migration consists of, for each partition, dumping content and metadata
 * from the old index into a new index, and then adding the global metadata
 * to every partition.
 */
public class Migrate implements IndexConstants, CommonReturnCodes {

    /**
     * This is the name which is given to the file which contains global metadata.
     * It is put in the new index directories during migration and deleted once
     * the global metadata has been added to every partition.
     */
    private static String sGlobalMetadataFilename = "globalmetadata.tmp";


    /**
     * This is the livelink.ctl file used by the migrate tools
     */
    public static String sCtlName = "livelink.ctl";

    /**
     * Set to true for extra progress output.
     */
    protected static boolean sDebug = false;

    /**
     * Memory in MB handed to the native partitioning code.
     */
    public static int sMemMBNeededByMigrateCount = 64;

    /**
     * Parsed by ArgumentUtil in doMigrate(String[]) and also printed as the usage text, so it must
     * match the options actually read there.
     */
    public static String argspec = "-i oldindexdir "
                                   + "-n newindexdir "
                                   + "-c configdir "
                                   + "[-b binarylocation] "
                                   + "[-p numberOfPartitions] "
                                   + "[-part (C|M)] "
                                   + "[-verifyContent true]";

    // Replaceable wrapper around the native getPartitions call
    public static GetPartitionsWrapper sGPW = new GetPartitionsWrapper();

    static {
        try {
      // Runs at class initialisation, so any use of Migrate needs the native library; failure logs
      // at level 1 and exits with 129.
      System.loadLibrary( "jnimigrate" );
        } catch(Error e) {
            Log.log.write("System could not load jnimigrate(.dll/.so/.sl) - check your PATH/LD_LIBRARY_PATH/SHLIB_PATH.", e.getMessage(), 1);
            System.exit(exit_jniLibraryLoadFailure);
        }
    }
    /**
     * Callers treat 0 as success and read fStarts, fEnds and the totals right after it returns.
     * Being synchronized static, it shares the Migrate.class lock with the getters below.
     */
    public synchronized static native int getPartitions( String oldIndexDirPath , String ctlname , long maxTokensPerPartition ,  int memMB );

    /**
     * Actually run the migration tool.
     * @param args String[] Must be in the format that argspec describes
     */
    public static void main( String[] args ){


        GeneralUtils.checkJavaVersion();

        try {
            // boost priority
            Thread.currentThread().setPriority( Thread.MAX_PRIORITY );
            // Only argument errors are handled here; a SearchRuntimeException from the migration
            // propagates out of main.
            doMigrate( args );
        } catch( InvalidArgumentsException e ){
            System.err.println( "Usage: Migrate " + argspec );
            System.err.println(" where \"part\" is C for content or M for metadata.  If no part is specified, both content and metadata are migrated." );
            System.exit( 1 );
        }

    }

    public static void doMigrate( String[] args ) throws InvalidArgumentsException {
        ArgumentUtil au = new ArgumentUtil( argspec );
        au.storeArgs( args );
        // Defaults: no -b means the current directory, no -p means one partition, and no -part
        // means both content and metadata. Logging and continue-on-exception are always on from
        // the command line.
        doMigrate( au.getStringArg("i"),
                   au.getStringArg("n"),
                   au.getStringArg("c"),
                   au.getStringArg("b",null),
                   au.getIntArg("p",1),
                   au.getStringArg("part",null),
                   true,
                   true,
                   au.getBoolArg( "verifyContent", false ));
    }

    // does not check oldIndexDir, newIndexDirPath, configDirPath or binaryDirPath for null
    private static void doTheMigrate( File oldIndexDir, String newIndexDirPath, String configDirPath, String binaryDirPath, String extraCommands, String part, boolean bExtractGlobalMetadata, boolean bCreateLog, boolean bContinueOnException, boolean bVerifyContent ){
        // enterWrite is paired with leaveWrite in the finally below, so the write mark is cleared
        // on every exit.
        try{

            // we are writing -- this isn't a no-no
            WriteThreadAssertor.enterWrite();

            Runtime rt = Runtime.getRuntime();
            String command = null;
            String iniFilePath = configDirPath + File.separator + "indexmigration.ini";
            boolean bMetadata = true;
            boolean bContent  = true;
            String typeMsg = " ";
            // A null part migrates both. The match is exact and case-sensitive, and any other
            // value throws before a process is started.
            if( part != null ){
                if( part.equals("C") ){
                    bMetadata = false;
                    typeMsg = " content ";
                }
                else if( part.equals("M") ){
                    bContent = false;
                    typeMsg = " metadata ";
                }
                else{
                    throw new SearchRuntimeException("part must be C or M, it was " + part );
                }
            }


            System.out.println(  "Migrating" + typeMsg + "from " + oldIndexDir + " to " + newIndexDirPath + " using " + extraCommands );
            MigratePartition m = new MigratePartition( newIndexDirPath,
                                                       newIndexDirPath,
                                                       iniFilePath,
                                                       bCreateLog );
            Log.log.write( "Migrating" + typeMsg + "from " + oldIndexDir + " to " + newIndexDirPath + " using " + extraCommands , 0 );
            boolean bExceptionThrown = false;
            try{

                // The partition is started before any external process runs, so done() in the
                // finally always has a started partition.
                m.start();

                if( bContent ){

                    // Runtime.exec(String) splits the command on whitespace, so binaryDirPath and
                    // the log path inside extraCommands must not contain spaces.
                    command = binaryDirPath +
                              File.separator +
                              "migrate_con " +
                              extraCommands + // -start Sn -end Em
                              " " +
                              sCtlName;
                    // The working directory is the old index, so the bare livelink.ctl name
                    // resolves there.
                    Process migrateCon = rt.exec( command , null, oldIndexDir );
                    BufferedInputStream migrateConOut = new BufferedInputStream(migrateCon.getInputStream());

                    // The output is read to the end before waitFor; waiting first could stall once
                    // the pipe buffer fills.
                    try{
                        m.migrateContent( migrateConOut , null, null );

                        if( 0 != migrateCon.waitFor() ){
                            throw new SearchRuntimeException( "Error in " + command + ", exit status " + migrateCon.exitValue() );
                        }
                    }
                    finally{
                        migrateConOut.close();
                        migrateCon.destroy();
                    }

                    // for now, they simply can't check the content without migrating it
                    if( bVerifyContent ){

                        // Verification runs migrate_con a second time and reads the whole content
                        // range again.
                        command = binaryDirPath +
                                  File.separator +
                                  "migrate_con " +
                                  extraCommands + // -start Sn -end Em
                                  " " +
                                  sCtlName;
                        migrateCon = rt.exec( command , null, oldIndexDir );
                        migrateConOut = new BufferedInputStream(migrateCon.getInputStream());

                        try{
                            m.verifyContent( migrateConOut );

                            if( 0 != migrateCon.waitFor() ){
                                throw new SearchRuntimeException( "Error in " + command + ", exit status " + migrateCon.exitValue() );
                            }
                        }
                        finally{
                            migrateConOut.close();
                            migrateCon.destroy();
                        }
                    }




                }
                if( bMetadata ){


                    command = binaryDirPath +
                              File.separator +
                              "migrate_met " +
                              extraCommands + // -start Sn -end Em
                              " " +
                              sCtlName;
                    Process migrateMet = rt.exec( command , null, oldIndexDir );
                    BufferedInputStream migrateMetOut = new BufferedInputStream(migrateMet.getInputStream());

                    try{
                        m.migrateMetadata( migrateMetOut,
                                           configDirPath + File.separator + "LLFieldDefinitions.txt",
                                           bContinueOnException,
                                           bContent );
                        if( 0 != migrateMet.waitFor() ){
                            throw new SearchRuntimeException( "Error in " + command + ", exit status " + migrateMet.exitValue() );
                        }
                    }
                    finally{
                        migrateMetOut.close();
                        migrateMet.destroy();
                    }

                    // The single-partition path passes false, so globalmetadata.tmp is written
                    // only when there are several partitions.
                    if( bExtractGlobalMetadata ){
                        m.dumpGlobalMetadata( newIndexDirPath + FileUtils.fs + sGlobalMetadataFilename );
                    }


                }

            } // try
            catch( SearchRuntimeException e ){
                // Already the right type, so it is rethrown unchanged.
                Log.log.write( e );
                bExceptionThrown = true;
                throw e;
            }
            catch( Exception e ){
                // Other failures are wrapped with the last command built; that is null if the
                // failure came before the first exec.
                Log.log.write( e );
                bExceptionThrown = true;
                throw new SearchRuntimeException( "Error in "+command , e);
            }
            finally{
                // The partition is always closed: "none" after a failure, "all" otherwise.
                if( bExceptionThrown ){
                    m.done( "none" );
                }
                else{
                    m.done( "all" );
                }
            }


        }finally{
            WriteThreadAssertor.leaveWrite();
        }

    }


    /**
     * This method actually does the migration.
     * @param oldIndexDirPath
     * @param newIndexDirPath base path; the partition number is appended to it for each partition.
     * @param configDirPath
     * @param binaryDirPath
     */

    public static void doMigrate( String oldIndexDirPath, String newIndexDirPath, String configDirPath, String binaryDirPath, int numOfPartitions, String part, boolean bCreateLog, boolean bContinueOnException, boolean bVerifyContent ){
        // The partition number is appended with no separator: "/idx/new" and 3 give "/idx/new0",
        // "/idx/new1", "/idx/new2".
        String[] newIndexDirPaths = new String[numOfPartitions];
      for( int partition = 0; partition < numOfPartitions; partition++ ){
        newIndexDirPaths[partition] = newIndexDirPath+partition;
      }
    doMigrate( oldIndexDirPath, newIndexDirPaths, configDirPath, binaryDirPath, numOfPartitions, part, bCreateLog, bContinueOnException, bVerifyContent, 0, true );
    }

    /**
     * This method does partitioning
     * @param oldIndexDirPath
     * @param newIndexDirPaths array of all newIndexDirPaths to be partitioned among
     * @param configDirPath
     * @param binaryDirPath
     * @param part
     * @param bCreateLog
     * @param bContinueOnException
     * @param bVerifyContent
     * @param firstPartition tells us which partition to start on.
     * @param forceRecalc recalculate the starts and ends even if they are already known.
     */
    public static void doMigrate( String oldIndexDirPath,
                                  String[] newIndexDirPaths,
                                  String configDirPath,
                                  String binaryDirPath,
                                  int numOfPartitions,
                                  String part,
                                  boolean bCreateLog,
                                  boolean bContinueOnException,
                                  boolean bVerifyContent,
                                  int firstPartition,
                                  boolean forceRecalc )
    {


        try{

            WriteThreadAssertor.enterWrite();

            if( oldIndexDirPath == null ||
                newIndexDirPaths == null ||
                configDirPath == null ||
                newIndexDirPaths.length == 0 ){
                throw new SearchRuntimeException( "Need all of oldindexdir, newindexdir, configdir." );
            }

            // so we don't do any more checks
            if( binaryDirPath == null ){
                // From here on binaryDirPath is never null.
                binaryDirPath = ".";
            }


            if( numOfPartitions < 1 ){
                throw new SearchRuntimeException( "Can't have " + numOfPartitions + " partitions." );
            }
            // Checked against the requested count, before it is replaced by the number of ranges
            // actually found.
            if( ( firstPartition < 0 ) || ( firstPartition > (numOfPartitions-1) ) ){
                throw new SearchRuntimeException( "Starting partition is out of bounds." );
            }

            File oldIndexDir = new File( oldIndexDirPath );

            if( !oldIndexDir.isDirectory() ){
                throw new SearchRuntimeException( "Invalid old index directory path " + oldIndexDirPath );
            }

            File configDir = new File( configDirPath );

            if( !configDir.isDirectory() ){
                throw new SearchRuntimeException( "Invalid config directory path " + configDirPath );
            }


            // recalculate when forced, when nothing has been calculated yet,
            //  or when the number of partitions is not the same.
            if( forceRecalc ||
                ( null == fStarts ) ||
                ( numOfPartitions != fStarts.length ) )
            {
                System.out.println( "recalculating starts and ends" );
                // fStarts is static and survives between calls. Without forceRecalc an earlier
                // split is reused when the count matches, which is only right for the same old
                // index. This call also runs getPartitions with 0, and with one partition its
                // fStarts[0] and fEnds[0] are the ones used below.
                long numOfTokensPerPartition = getNumTokensPerPartition( numOfPartitions, oldIndexDirPath );
                if( numOfPartitions != 1 ){
                    getStartsAndEnds( numOfPartitions,  oldIndexDirPath, numOfTokensPerPartition );
                }
            }

            if( numOfPartitions == 1 ){
                String extraCmds = "-start " + fStarts[0] + " -end " + fEnds[0] + " -log " + newIndexDirPaths[0] + FileUtils.fs + "ot6migrate.log";
                doTheMigrate( oldIndexDir, newIndexDirPaths[0], configDirPath, binaryDirPath, extraCmds, part, false, bCreateLog, bContinueOnException, bVerifyContent );
            }
            else{

                // just in case we could not make the number we wanted
                numOfPartitions = fStarts.length;

                // The search may return more or fewer ranges than asked, and numOfPartitions has
                // already been set to fStarts.length. Only more ranges than directories is an
                // error.
                if( numOfPartitions > newIndexDirPaths.length )
                  throw new SearchRuntimeException( "Number of directories less than number of partitions." );


                // Partitions before firstPartition are not migrated again, but the global metadata
                // pass below starts at 0, so their globalmetadata.tmp files must already exist.
                for( int partition = firstPartition; partition < numOfPartitions ; partition++ ){
                    String extraCmds =   "-start " + fStarts[partition] + " -end " + fEnds[partition] + " -log " + newIndexDirPaths[partition] + FileUtils.fs + "ot6migrate.log";
                    doTheMigrate( oldIndexDir, newIndexDirPaths[partition], configDirPath, binaryDirPath, extraCmds, part, true , bCreateLog, bContinueOnException, bVerifyContent );

                }

                // so we can make all these global metadata files
                String[] globalFilenames = new String[numOfPartitions];
                for( int partition = 0; partition < numOfPartitions ; partition++ ){
                    globalFilenames[partition] = newIndexDirPaths[partition] + FileUtils.fs + sGlobalMetadataFilename;
                }

                // This second pass runs only after every partition has dumped its file; each
                // partition receives all of them, its own included.
                for( int partition = 0; partition < numOfPartitions ; partition++ ){

                    String iniFilePath = configDirPath + File.separator + "indexmigration.ini";
                    MigratePartition m = new MigratePartition( newIndexDirPaths[partition],
                                                               newIndexDirPaths[partition],
                                                               iniFilePath,
                                                               bCreateLog );
                    boolean bExceptionThrown = false;

                    try{
                        m.start();

                        // we wait to actually add them until all the partitions have been dumped.
                        m.addGlobalMetadata( globalFilenames );

                    }
                    catch( SearchRuntimeException e ){
                        bExceptionThrown = true;
                        throw e;
                    }
                    finally{
                        if( bExceptionThrown ){
                            m.done( "none" );
                        }
                        else{
                            m.done( "all" );
                        }
                    }

                }

                // Reached only when every partition took the global metadata. A failed delete is
                // logged at level 3, not thrown, and after an exception the files stay on disk.
                for( int partition = 0; partition < numOfPartitions ; partition++ ){
                    if( !FileUtils.deletePath( globalFilenames[partition] ) ){
                        Log.log.write("Could not delete file " + globalFilenames[partition] , 3 );
                    }
                }


            } // else more then 1 partition

        } finally {
            WriteThreadAssertor.leaveWrite();
        }
    }



    /**
     * numOfPartitions must be nonzero. Integer division drops the remainder: 1,000,003 tokens over
     * 4 partitions gives 250,000.
     */
    public synchronized static long getNumTokensPerPartition( int numOfPartitions, String oldIndexDirPath  ){


        // we use 0 as our maxTokensPerPartition. -- point is to get all the
        //  ctl file info.

        try {


            // This is the same Migrate.class monitor the synchronized method already holds, so it
            // nests without blocking.
            synchronized ( Class.forName( "com.weldero.search.migration.Migrate" ) ) {

                // lets get it all
                int status = getPartitions( oldIndexDirPath , sCtlName , 0 , sMemMBNeededByMigrateCount );

                if( 0 != status ){
                    throw new SearchRuntimeException( "error in jni. getPartitions returned " + status );
                }

                return getNumberOfTokensInMetaData() / numOfPartitions;

            } // synchronized

      } // try
      catch (ClassNotFoundException e) {
        throw new SearchRuntimeException( e, 1 );
      }
    }




    /**
     * getStartsAndEnds calls getPartitions only through sGPW, so a substitute can be set on that
     * static field. A nonzero status throws, and the return value is the number of ranges found.
     */
    protected static class GetPartitionsWrapper
    {
        /** Wrapper for the getPartitions native method.  This is much safer if the JNI lib is bad.
         *  Through this wrapper, a dummy ( non-working version ) can be kept around or substituted in.
         */
        public int getPartitions( String oldIndexDirPath , String ctlname , long maxTokensPerPartition , int memMB ) {
            int status = Migrate.getPartitions( oldIndexDirPath , ctlname , maxTokensPerPartition , memMB );
            if( 0 != status ) {
                throw new SearchRuntimeException( "Error in jni. getPartitions returned " + status );
            }
            return Migrate.fStarts.length;
        }
    }

    protected static class HistoricalEvent
    {
        protected long[] fStarts = null;
        protected long[] fEnds = null;
        protected long fTotalContentTokens = -1;
        protected long fTotalMetadataTokens = -1;
        protected long fTotalObjectCount = -1;

        private HistoricalEvent() {
            // do not create via the constructor
        }

        /** Stores the current state of Migrate
         */
        public static HistoricalEvent getEvent() {
            // Keeps the array references as they are; no copy is made.
            HistoricalEvent retVal = new HistoricalEvent();

            retVal.fStarts = Migrate.fStarts;
            retVal.fEnds = Migrate.fEnds;
            retVal.fTotalContentTokens = Migrate.fTotalContentTokens;
            retVal.fTotalMetadataTokens = Migrate.fTotalMetadataTokens;
            retVal.fTotalObjectCount = Migrate.fTotalObjectCount;

            return retVal;
        }

        /** Restores this state to all the data members of Migrate
         */
        public void restoreState() {
            Migrate.fStarts = fStarts;
            Migrate.fEnds = fEnds;
            Migrate.fTotalContentTokens = fTotalContentTokens;
            Migrate.fTotalMetadataTokens = fTotalMetadataTokens;
            Migrate.fTotalObjectCount = fTotalObjectCount;
        }
    }


    /**
     *  Fills fStarts and fEnds with valid volumes.  Make parititons balanced within reasonablity.
     * @param numOfPartitions Number of fStarts and fEnds pairs wanted.
     * @param oldIndexDirPath Path to livelink.ctl and the index/content directory
     * @param numOfTokensPerPartition First guess at the number of tokens for each partition; the search starts within 20% of it.
     */
    public static synchronized int getStartsAndEnds( int numOfPartitions, String oldIndexDirPath, long numOfTokensPerPartition ){

        // within 20 percent on each side
        double factor = .2;

        // bounds for the search
        final long max = numOfTokensPerPartition * numOfPartitions;
        final long min = 1L;
        // Search window of ±20%. 1,000,000 tokens per partition gives low 800,000, high 1,200,000
        // and a first attempt of 1,000,000.
        long low = Math.round( numOfTokensPerPartition * (1 - factor) );
        long high = Math.round( numOfTokensPerPartition * (1 + factor) );

        long attempt = numOfTokensPerPartition;
        long lastattempt = attempt;
        int length = 0;

        final int maxAttempts = 8;

        // Keyed by the distance from the wanted count, so firstKey is the closest attempt. An
        // equal distance replaces the earlier snapshot.
        final SortedMap history = new TreeMap( new Comparator() {
            public int compare( Object o1, Object o2 ) {
                int retVal = 0;
                try {
                    Integer e1 = (Integer) o1;
                    Integer e2 = (Integer) o2;
                    retVal = e1.intValue() - e2.intValue();
                } catch( Exception e ) {
                	//Ignore
                }
                return retVal;
            }
        } );

        // At most 8 native runs. Too many ranges means partitions are too small, so low rises. Too
        // few means high falls. Example with 4 wanted: 5 ranges at 1,000,000 gives low 1,000,000
        // and a next attempt of 1,100,000.
        for( int i=0; i < maxAttempts && numOfTokensPerPartition > 0; i++ ) {

            if( sDebug ){
                System.out.println( "try number " + (i+1) + " attempting " + attempt + " tokens per partition " );
            }

            length = sGPW.getPartitions(oldIndexDirPath, sCtlName, attempt, sMemMBNeededByMigrateCount);
            history.put( new Integer(Math.abs(numOfPartitions-length)), HistoricalEvent.getEvent() );

            if( length == numOfPartitions ){
                break;
            }
            else if( length > numOfPartitions ){
                // adjust the bottom
                low = attempt;
                // if the last attempt was not what we guessed, lets try something new
                if( lastattempt < attempt ){
                    // The window is widened only when the search was already moving upward, and
                    // never past max.
                    high = Math.min( max, Math.round( high * (1 + factor) ) );
                }
            }
            else if( length < numOfPartitions ){
                // adjust the top
                high = attempt;
                // if the last attempt was not what we guessed, lets try something new
                if( lastattempt > attempt ){
                    // Widens downward only when the search was already moving down, never below 1.
                    low = Math.max( min, Math.round( low * (1 - factor) ) );
                }
            }
            lastattempt = attempt;
            attempt = (low+high)/2;
        }

        // go back to the best we found, the one with the 1st key in the sorted map
        if( length != numOfPartitions && !history.isEmpty() ){
            ((HistoricalEvent)history.get( history.firstKey() )).restoreState();
        }

        // When no attempt hit the count exactly, the closest snapshot has been restored, so the
        // result can differ from numOfPartitions.
        return fStarts.length;
    }

    public synchronized static long getNumberOfObjectsInIndex(){
        return fTotalObjectCount;
    }
    public synchronized static long getNumberOfTokensInMetaData(){
        return fTotalMetadataTokens;
    }
    public synchronized static long getNumberOfTokensInContent(){
        return fTotalContentTokens;
    }
    public synchronized static int getNumberOfStartEndPairs(){
    	// fStarts is null until a partition calculation has run.
    	return fStarts.length;
    }

  /**
   * -1 and null mean not yet calculated. The only Java assignment is in restoreState; otherwise
   * they are read right after getPartitions returns.
   */
  protected static long [] fStarts   = null;
  protected static long [] fEnds     = null;
  protected static long fTotalContentTokens  = -1;
  protected static long fTotalMetadataTokens = -1;
  protected static long fTotalObjectCount    = -1;


} // class Migrate
