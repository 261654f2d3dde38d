/*
 * Loads a metadata checkpoint file named on the command line into a MetadataPart and prints its
 * profile to standard output. The profile is at detail level 0, 1 or 2 (default 1), optionally
 * with counts of objects that have a value and their accumulated size. Logging is swapped for the
 * null log before loading, and the whole run sits between WriteThreadAssertor's enterWrite and
 * leaveWrite calls.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.index.metadata.MetadataPart;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

/**
 * Loads a metadata checkpoint file into memory and then outputs a profile
 * of its elements to the console.  It's intended to create a summary of the given
 * engine.
 *
 */
public class ProfileMetadata {

    protected static String usageSpec = "[-l (0|1|2)] [-values (true|false)] checkpointFile";

    public static void usage() {
        System.err.println(ProfileMetadata.class.getName() + " " + usageSpec);
        System.err.println("    where level is one of 0 = High Level, 1 = Field Level (default), 2 = Field Part Level");
        System.err.println("    if -values true then the number of objects with a value and the accumulated size is output");
    }

    public static void main(String[] args) {
        GeneralUtils.checkJavaVersion();
        try {
            //for fail safe...
            WriteThreadAssertor.enterWrite();

            ArgumentUtil au = new ArgumentUtil (usageSpec);
            au.storeArgs (args);
            String cpf = au.getStringArg ("checkpointFile");
            // Set before hydrate, so loading writes nothing to the log and the console carries
            // only the profile.
            Log.log = Log.nullLog;
            MetadataPart mp = new MetadataPart(null);
            mp.hydrate (null, cpf, false, false );
            boolean values = au.getBoolArg("values", false);
            mp.profile(au.getIntArg("l", 1), values, System.out);
        }
        catch (InvalidArgumentsException e) {
            // Bad arguments print usage to standard error; the finally block still calls
            // leaveWrite.
            usage();
        }
        finally {
            WriteThreadAssertor.leaveWrite();
        }
    }
}
