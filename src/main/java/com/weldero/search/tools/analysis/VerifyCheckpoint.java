/*
 * Loads a checkpoint file given on the command line into a MetadataPart and then runs its verify
 * check. Logging is silenced while the file is hydrated and sent to stdout for verification, so
 * only the verification messages and the start and finish markers appear. All of the work sits
 * between WriteThreadAssertor.enterWrite and a leaveWrite in finally, so the write section is left
 * even when argument parsing fails.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.index.metadata.MetadataPart;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

public class VerifyCheckpoint {
  protected static String usageSpec = "checkpointFile";

  public static void usage() {
    System.err.println(VerifyCheckpoint.class.getName() + " " + usageSpec);
  }

  public static void main(String[] args) {
    GeneralUtils.checkJavaVersion();
    try {
      WriteThreadAssertor.enterWrite();
      ArgumentUtil au = new ArgumentUtil(usageSpec);
      au.storeArgs(args);
      String cpf = au.getStringArg("checkpointFile");
      // Silences logging during hydrate so only the progress markers print.
      Log.log = Log.nullLog;
      MetadataPart mp = new MetadataPart(null);
      System.out.println("Starting hydrate");
      mp.hydrate(null, cpf, false, false);
      System.out.println("Finished hydrate");
      // Restore logging so the verification output is visible
      Log.log = Log.stdoutLogAll;
      mp.verify(false);
    } catch (InvalidArgumentsException e) {
      usage();
    } finally {
      WriteThreadAssertor.leaveWrite();
    }
  }
}
