/*
 * Command-line entry point for the index migration estimate. It builds an argument spec, parses
 * the command line, and picks a message bundle (default locale, or the one named by -l). It then
 * constructs an LLIndexMigrationTool and either prints the full usage for -xhelp or calls
 * runPartitions(1, 1). Argument errors, out-of-memory errors and any other throwable each map to
 * their own console output and exit status.
 */
package com.weldero.search.migration;

import com.weldero.util.PropertyResourceBundle;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * This tool walks you through the indexing process.
 */
public class LLIndexMigrationEstimate extends LLIndexMigrationTool{

    /**
     * Hands the parsed arguments and message bundle straight to the base tool and adds no state of
     * its own; main does not call it, because main builds an LLIndexMigrationTool directly.
     */
    public LLIndexMigrationEstimate( ArgumentUtil autil, PropertyResourceBundle resources ) throws InvalidArgumentsException {
        super( autil ,resources );
    }

    /**
     * Run the tool. Accepted parameters:
     * <br>-i old_index_dir -h live_link_home_dir
     * <br>[-maxmem max_Mem_MB] [-l language]
     */
    public static void main( String[] args ){
        LLIndexMigrationTool atool = null;
        // Created before the try so that every catch handler has a bundle for its messages, even
        // when argument parsing fails.
        PropertyResourceBundle rb = new PropertyResourceBundle("com.weldero.search.migration.LLIndexMigrationTool");

        // The spec lists options that the estimate ignores. They are still declared so that
        // command lines which also carry them parse without an argument error.
        try{
            // set up to parse the command line arguments
            ArgumentUtil autil = new ArgumentUtil( "-i oldindexdir "
                                                   + "-h livelinkhomedir "
                                                   + "[-maxmem LargestAllowedMemPerProcessMegaBytes] "
                                                   + "[-l (en|fr|gr|ar|sp|jp)] "
                                                   // everything after this point is instrumentation and actually ignored
                                                   //  but it has to be here so the arb args don't get bombed.
                                                   + " [-xhelp] "
                                                   + "[-detailed] "
                                                   + " [-a AccumulatorSizeBytes] "
                                                   + "[-w WorkingMemoryBytes] "
                                                   + " [-mm MemBytesPerMetadataToken] "
                                                   + " [-dm DiskBytesPerMetadataToken] "
                                                   + "[-dc DiskBytesPerContentToken] "
                                                   + "[-gf GrowthFactor] "
                                                   + " [-ar AccumulatorRatioDiskUsageToAccumulatorSize] "
                                                   + "[-cut  LowMemCutoffMegaBytes] "
                                                   + "[-r RatioMetaSizeOverCheckPointSize] "
                                                   + "[-minmeta MinMetaDataSizeInMBytes] "
                                                   + "[-mincon MinContentDiskMBytes] "
                                                   + "[-skipToPartition PartitionToStartOn_ZeroToN]"
            );
            // Arguments are stored before -l is read, so a malformed command line reaches the
            // usage handler with the default-locale bundle.
            autil.storeArgs( args );

            // Replacing rb here also changes the language of the messages printed by the catch
            // handlers below.
            if (autil.argExists("l")) {
                // The -l value becomes the Locale language as given; for example, "-l fr" gives
                // new Locale("fr").
                rb = new PropertyResourceBundle("com.weldero.search.migration.LLIndexMigrationTool", new Locale(autil.getStringArg("l")));
            }
            // parse it
            atool = new LLIndexMigrationTool( autil , rb);

            // help
            if( atool.fAutil.argExists( "xhelp" ) ){
                // The usage text repeats the spec given to ArgumentUtil, so the two strings must
                // be edited together or -xhelp will describe options that differ from the parsed
                // ones.
                System.out.println( MessageFormat.format(rb.getStringOrKey("usage_format"), "-i oldindexdir "
                                                         + "-h livelinkhomedir "
                                                         + "[-maxmem LargestAllowedMemPerProcessMegaBytes] "
                                                         + "[-l (en|fr|gr|ar|sp|jp)] "
                                                         // everything after this point is instrumentation and actually ignored
                                                         //  but it has to be here so the arb args don't get bombed.
                                                         + " [-xhelp] "
                                                         + "[-detailed] "
                                                         + " [-a AccumulatorSizeBytes] "
                                                         + "[-w WorkingMemoryBytes] "
                                                         + " [-mm MemBytesPerMetadataToken] "
                                                         + " [-dm DiskBytesPerMetadataToken] "
                                                         + "[-dc DiskBytesPerContentToken] "
                                                         + "[-gf GrowthFactor] "
                                                         + " [-ar AccumulatorRatioDiskUsageToAccumulatorSize] "
                                                         + "[-cut  LowMemCutoffMegaBytes] "
                                                         + "[-r RatioMetaSizeOverCheckPointSize] "
                                                         + "[-minmeta MinMetaDataSizeInMBytes] "
                                                         + "[-mincon MinContentDiskMBytes] "
                                                         + "[-skipToPartition PartitionToStartOn_ZeroToN]"
                ) );
                // Help ends the run with status 0 before any partition work starts.
                System.exit(0);
            }

            // Runs the base tool's partition work, passing 1 for both arguments.
            atool.runPartitions( 1 , 1 );

        } catch ( InvalidArgumentsException e ){
            // The short usage shows only the four options meant for users and omits the
            // instrumentation options.
            System.out.println( MessageFormat.format(rb.getStringOrKey("usage_format"), "-i oldindexdir "
                                                     + "-h livelinkhomedir "
                                                     + "[-maxmem LargestAllowedMemPerProcessMegaBytes] "
                                                     + "[-l (en|fr|gr|ar|sp|jp)] "));
            // Status 128 marks a usage error, keeping it apart from the status 1 used for runtime
            // failures.
            System.exit( 128 ); // usage
        } catch( OutOfMemoryError e ){
            // OutOfMemoryError has to be caught ahead of Throwable. This path prints no stack
            // trace, and both this handler and the next one exit with a non-zero status.
            System.out.println( "" );
            // Only the generic error line and the out-of-memory notice are printed, with no
            // exception message.
            System.out.println( rb.getStringOrKey( "error_threw_exception" ) );
            System.out.println( rb.getStringOrKey( "exit_out_of_memory" ) );
            System.exit( 1 );
        } catch ( Throwable e ){
            System.out.println( "" );
            System.out.println( rb.getStringOrKey( "error_threw_exception" ) );
            // If the throwable has no message, println prints "null" here.
            System.out.println( e.getMessage() );
            // The stack trace goes to standard error, while every other message in main goes to
            // standard output.
            e.printStackTrace();
            System.exit( 1 );
        }

    }

}
