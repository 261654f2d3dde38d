/*
 * Command-line tool that rebuilds an index engine's metadata in place. main hands the arguments to
 * a chain of doRebuildIndex overloads. The String[] form parses -iniFile and -indexengine. The
 * two-string form loads the ini file and its IndexEngine_<name> section. The last form takes an
 * exclusive file lock, opens the Index, rebuilds and commits the metadata inside the write guard,
 * then closes the index and releases the lock in reverse order.
 */
package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class RebuildIndex implements GridConstants {
    /**
     * ArgumentUtil parses the command line against this spec, and main prints it as the usage line
     * when parsing throws InvalidArgumentsException.
     */
    public static String argspec = "-iniFile iniFile -indexengine iename";

    public static void main(String[] args) {
       com.weldero.util.GeneralUtils.checkJavaVersion();
       try {
            doRebuildIndex(args);
            System.out.println("Rebuild complete.");
            // The process exits with 0 only here; usage errors and every other Throwable exit with
            // 1.
            System.exit(0);
        } catch (InvalidArgumentsException e) {
            System.err.println("Usage: RebuildIndex " + argspec);
            System.exit(1);
        } catch (Throwable e) {
            System.out.println("Rebuild failed - " + e.getClass().getName() + " - " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    public static void doRebuildIndex(String[] args) throws InvalidArgumentsException {
        // Parse and check command string
        ArgumentUtil au = new ArgumentUtil(argspec);
        au.storeArgs(args);
        String iniFile = au.getStringArg("iniFile");
        String indexEngine  = au.getStringArg("indexengine");
        // Both values are read by name from the spec above, for example "-iniFile a.ini
        // -indexengine main".
        doRebuildIndex(iniFile,indexEngine);
    }

    public static void doRebuildIndex(String iniFile, String indexEngine) {
        com.weldero.util.Ini ini = new com.weldero.util.Ini(iniFile);
        com.weldero.util.IniSection ieSection =
            ini.getSectionOrException("IndexEngine_" + indexEngine);

        doRebuildIndex(ini,ieSection);
    }

    public static void doRebuildIndex(com.weldero.util.Ini ini, com.weldero.util.IniSection ieSection) {
        // The lock file lives inside the configured IndexDirectory, so every process that locks
        // the same directory this way contends for the same file.
        File lockFile = new File(ieSection.getNonNullString("IndexDirectory") + File.separator + "index.lck");
        FileChannel lockFileChannel = null;
        FileLock lock = null;
        try {
            try {
                // The boolean result is ignored, so an index.lck left behind by an earlier run is
                // reused; only the lock on its channel matters.
                lockFile.createNewFile();
                lockFileChannel = new RandomAccessFile(lockFile,"rw").getChannel();
                // tryLock does not wait; a null result means another process holds the lock, and
                // the rebuild stops before the index is opened.
                lock = lockFileChannel.tryLock();
                if (lock == null) throw new SearchRuntimeException("Index is already locked.");
            } catch (IOException e) {
                throw new SearchRuntimeException(e);
            }

            Index index = new Index(ini, ieSection,1,true);
            try {
                // The inner finally pairs leaveWrite with this enterWrite even when rebuild, the
                // checkpoint or the commit throws.
                WriteThreadAssertor.enterWrite();
                try {
                    // The order is rebuild, then a forced metadata checkpoint, then the commit
                    // under a descriptive label.
                    index.fMetadata.rebuild();
                    index.forceMetadataCheckpoint();
                    index.commitUpdate("Rebuild of metadata");
                } finally {
                    WriteThreadAssertor.leaveWrite();
                }
            } finally {
                // done runs whether or not the write succeeded, and it runs before the outer
                // finally releases the file lock, so the index is closed before another process
                // can lock the directory.
                index.done();
                index = null;
            }
        } finally {
            try {
                // The null checks cover a failure before the channel or the lock was obtained; the
                // lock is released before its channel is closed.
                if (lock != null) lock.release();
                if (lockFileChannel != null) lockFileChannel.close();
            } catch (IOException e) {
                throw new SearchRuntimeException(e);
            }
        }
    }
}
