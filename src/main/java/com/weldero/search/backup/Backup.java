/*
 * Backs up a search index directory to a destination directory, either fully or as a numbered
 * differential on top of earlier runs recorded in backup.ini. main drives a fixed sequence. The
 * constructor reads settings, opens the current config and locks the source. buildBackupSet
 * decides what to copy and fills this run's ini section, copyBackupFiles copies logs and index
 * parts while recording checksums, and release commits or abandons the result and frees the locks.
 * The shared status field carries the first failure code; later steps run only while it is zero,
 * and release always runs.
 */
package com.weldero.search.backup;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.index.Config;
import com.weldero.search.index.ConfigController;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.util.StringHashSet;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.util.Iterator;

public class Backup implements GridConstants, GridReturnCodes 
{
    private String fs = System.getProperty("file.separator");
    public static String usageArgs = "-inifile inifile";
    private String srcDir; 
    private String destDir; 
    private ConfigController srcCtrl;
    private Config srcCfg; 
    private String backLabel; 
    private String backIniName; 
    private String incrName; 
    private String today; 
    private Ini backIni; 
    private IniSection backSection;
    private IniSection incrSection;
    private BackupLock srcLock;
    private BackupLock destLock;
    private String logFileName;
    private String indexName;
    private int logLevel; 
    /**
     * Zero means every step so far succeeded; each failure stores its own nonzero code and
     * returns, and the final value becomes the process exit code.
     */
    private int status; 
    /**
     * Number of the differential being written: 0 for a full backup, otherwise n for section
     * DIFFn.
     */
    private int lastIncr; 
    private long metaNumber, accumNumber;
    private long metaOffset, accumOffset;
    private String diffString;
    private String fullString;
    private boolean delCfg = false;
    private boolean autoNewDir = true;
    private boolean incremental = false;
    /**
     * Cleared when an earlier run in the chain already saved the current checkpoint file, so it is
     * neither sized nor copied again.
     */
    private boolean copyCheckPoint = true;
    /**
     * Names relative to srcDir: the current checkpoint file, every sub-index and the config;
     * entries already saved by earlier runs are removed before copying.
     */
    private StringHashSet.Basic backupSet;

    public String getTypeString()
    {
        return (incremental ? diffString : fullString);
    }
    
    public Backup(String iniName)
    {
        this(new Ini(iniName, "Backup"));
    }

    /**
     * Each failure sets status and returns early, leaving later fields null, so callers must check
     * getStatus before buildBackupSet; release tolerates the partly built object.
     */
    public Backup(Ini ini)
    {
        IniSection iSect = ini.def;
        //
        //LOGGING
        //
        logFileName = iSect.getNonNullString("LogFileName");
        logLevel = iSect.getIntegerValue("LogLevel", 2);
        // Logging starts first so that every later failure, including a bad Type, reaches the log
        // file.
        Log.init(logFileName, 1, 1, logLevel);
        Log.connectStdoutStderrToGlobalLog();

        srcDir = iSect.getNonNullString("Index");
        indexName = iSect.getString("IndexName", "livelink");
        destDir = iSect.getNonNullString("DestDir");
            
            //get parms
        backLabel = iSect.getNonNullString("Label");
        String langFile = iSect.getStringOrNull("LangFile");
        BackUtils.parseLangFile(langFile);
        diffString = iSect.getNonNullString("DiffString");
        fullString = iSect.getNonNullString("FullString");
        String backType = iSect.getNonNullString("Type");
        
        // Anything other than diff or full, ignoring case, stops the run with status 170.
        if (backType.equalsIgnoreCase("diff"))
            incremental = true;
        else if (backType.equalsIgnoreCase("full"))
            incremental = false;
        else
        {
            Log.log.write("type is not full or diff", 2);
            status = 170;
            return;
        }
        delCfg = iSect.getBoolean("DelConfig", false);
        autoNewDir = iSect.getBoolean("AutoNewDir", true);

        backLabel = BackUtils.makeLabel(backLabel, this);
        if (backLabel == null)
        {
            Log.log.write("Invalid backup label", 2);
            status = 171;
            return;
        }
        // Timestamp stored as the Date of this run's section.
        today = BackUtils.makeLabel("%Y%m%d %H%M%S");

            //get curr IDX file info
        try
        {
            srcCtrl = new ConfigController(srcDir, indexName, false);
            srcCfg = srcCtrl.getCurrentConfig();
        }
        catch (RuntimeException e)
        {
            status = 190;
            Log.log.write("can't access config in " + srcDir, e, 2) ;
            return;
        }
            //lock src dir -- and test for restore in progress
        File restoreTest =  new File(srcDir + fs + "otidxrip.lck");
        srcLock = new BackupLock(srcDir + fs + "otidxbkup.lck");
        if ((!srcLock.isLocked()) || restoreTest.exists())
        {
            status = 172;
            return;
        }

        // Log positions are captured once here, so the numbers recorded in the ini and the copy
        // bounds used in copyBackupFiles come from the same config state.
        metaNumber  = srcCfg.metaNumber;
        metaOffset  = srcCfg.metaOffset;
        accumNumber = srcCfg.accumLogNumber;
        accumOffset = srcCfg.accumOffset;
            //fill the backupSet which will be used to determine what gets copied.  Initially,
            //it contains all files needed for recovering the current state of the index.
        backupSet = new StringHashSet.Basic();
        backupSet.add("checkpoint." + String.valueOf(metaNumber));
        Iterator it = srcCfg.getSubIndexIterator();
        while (it.hasNext())
        {
            SubIndexCommonInfo ci = (SubIndexCommonInfo) it.next();
            backupSet.add(ci.subIndexName);
        }
        backupSet.add(srcCfg.configName);
    }

    public int getStatus() {return status;}
    //
    // build index.backupSet based on where you are.  Build backup.ini file.
    // Build & size list.  Check post conditions
    // 
    public void buildBackupSet()
    {
        backIniName = srcDir + fs + "backup.ini";
        incrName = "FULL";
        if (!incremental)
        {
            // A full run starts a fresh history: a new ini, section FULL, and the old FULL folder
            // under destDir deleted.
            lastIncr = 0;
            backIni = new Ini();
            backIni.setDefaultSection("general");
            backSection = backIni.def;
            String fullPath = destDir + fs + incrName;
            String ok = (FileUtils.deletePath(fullPath) ? "true" : "false");
            Log.log.write("deleted " + fullPath + " " + ok, 4);
        }
        else
        {
            if (!FileUtils.fileExists(backIniName)) 
            {
                Log.log.write("the previous full backup failed, cannot do incremental", 3);
                status = 22;
                return;
            }
            backIni = new Ini(backIniName, "general");
            backSection = backIni.def;
            int lastStatus = backSection.getIntegerValue("Status");
            lastIncr = backSection.getIntegerValue("DIFF");
            // Status 1 means the last run never reached a successful release. With DIFF 0 that was
            // the full backup, so there is no base. Otherwise a failed differential number is
            // reused and a completed one advances. For example, DIFF=2 with Status=0 writes DIFF3,
            // while DIFF=2 with Status=1 rewrites DIFF2.
            if (lastIncr == 0 && lastStatus == 1)
            {
                Log.log.write("the previous full backup failed, cannot do incremental", 2);
                status = 21;
                return;
            }
            else if (lastStatus == 0) lastIncr++;

        //clean location in dstdir
            String diffPath = destDir + fs + "DIFF" + String.valueOf(lastIncr);
            // Leftovers of the differential about to be written, from a failed attempt, are
            // deleted first.
            String entry = (FileUtils.deletePath(diffPath) ? "true" : "false");
            Log.log.write("deleted " + diffPath + " " + entry, 4);
            //work through previous incrementals to build backupSet.
            for (int indexCounter = 0; indexCounter < lastIncr; indexCounter++)
            {
                // incrName advances at the end of each pass, so the loop reads FULL, DIFF1 …
                // DIFF(lastIncr−1). For lastIncr 3 it reads FULL, DIFF1 and DIFF2, and leaves
                // incrName as DIFF3. A missing section breaks the chain and stops with 174.
                IniSection tempSec = backIni.getSectionOrNull(incrName);
                if (tempSec == null)
                {
                    Log.log.write("missing " + incrName + " is not in history", 2);
                    status = 174;
                    return;
                }
                long lastNum = tempSec.getIntegerValue("MetaLogNumber");
                entry = "checkpoint." + String.valueOf(lastNum);
                // A saved checkpoint with the same meta log number is the current one, so it is
                // dropped from the set and not copied again.
                if (backupSet.contains(entry))
                {
                    backupSet.remove(entry);
                    copyCheckPoint = false;
                }
        
                // Sub-index names sit under I1, I2, … without gaps; the first absent key ends the
                // list, and each listed name is removed as already saved.
                for (int ctr = 1; ; ctr++)
                {
                    String dirTest = "I" + String.valueOf(ctr);
                    entry = tempSec.getStringOrNull(dirTest);
                    if (entry == null) break;
                    if (backupSet.contains(entry))
                        backupSet.remove(entry);
               }
                incrName = "DIFF" + String.valueOf(indexCounter + 1);
            }
        }
        incrSection = backIni.getSection(incrName);
        int ctr = 1;
        long totalSize = 0;

        if (copyCheckPoint)
        {
            File f = new File(srcDir + fs + "checkpoint." + String.valueOf(metaNumber));
            totalSize = FileUtils.getSizeBytes(f);
            // Sizes are stored as whole megabytes plus one: 3,000,000 bytes gives 3,000,000 /
            // 1,048,576 = 2, recorded as 3, and an empty file records 1.
            incrSection.set("CheckPointSize", String.valueOf((totalSize / (1024 * 1024)) + 1)); 
        }
        incrSection.set("MetaLogNumber", String.valueOf(metaNumber));
        incrSection.set("MetaLogOffset", String.valueOf(metaOffset));
        incrSection.set("AccumLogNumber", String.valueOf(accumNumber));
        incrSection.set("AccumLogOffset", String.valueOf(accumOffset));
        // Remaining sub-indexes get keys I1, I2, … in iteration order, with the checkpoint and
        // config left out of the numbering; each must exist under srcDir or the run stops with
        // 175.
        IntIterator iit = backupSet.indexIterator();
        while (iit.hasNext()) 
        {
            String entry = backupSet.get(iit.next());
            if (entry.startsWith("checkpoint.") ||
                entry.compareTo(srcCfg.configName) == 0) continue;
            String dirKey = "I" + String.valueOf(ctr++);
            incrSection.set(dirKey, entry);
            entry = srcDir + fs + entry;
            File dir = new File(entry);
            if (!dir.exists())
            {
                Log.log.write("directory " + entry + " does not exist", 2);
                status = 175;
                return;
            }
            long dirSize = FileUtils.getSizeBytes(dir);
            totalSize += dirSize;
            incrSection.set(dirKey + "Size", String.valueOf((dirSize / (1024 * 1024)) + 1)); 
       } 
        // totalSize includes the checkpoint only when this run copies it.
        incrSection.set("TotalIndexSize", String.valueOf((totalSize / (1024 * 1024)) + 1)); 
        incrSection.set("Label", backLabel);
        incrSection.set("Date", today);

        // Status 1 reaches srcDir's backup.ini before any copying, so a crash leaves the run
        // marked unfinished.
        backSection.set("Status", "1");
        backSection.set("DIFF", String.valueOf(lastIncr));
        backSection.set("DiffString", diffString);
        backSection.set("FullString", fullString);

        //make dest dir (if needed) & lock file
        if (autoNewDir)
        try
        {
            // Only with AutoNewDir is the base destination created; otherwise it must already
            // exist, or opening the lock file fails and the run stops with 181.
            if (!FileUtils.createDir(destDir))
            {
                status = 192;
                Log.log.write("can't create  " + destDir, 2) ;
                return;
            }
        }
        catch (RuntimeException e)
        {
            status = 192;
            Log.log.write("can't create  " + destDir, e, 2) ;
            return;
        }
        // The lock sits in the base destination, before the run's subfolder is appended, so two
        // backups into the same destination exclude each other.
        destLock = new BackupLock(destDir + fs + "otidxbkup.lck");
        if (!destLock.isLocked())
        {
            status = 181;
            return;
        }
        if (autoNewDir)
        {
            // From here destDir points at the FULL or DIFFn folder that copyBackupFiles and
            // release write into.
            destDir += fs + incrName;
            try { FileUtils.createDir(destDir); }
            catch (RuntimeException e)
            {
                Log.log.write(e, 2) ;
                status = 193;
                return;
            }
        }

        if (!incremental)
            FileUtils.deletePath(backIniName);
        // This srcDir copy is the history the next differential reads; a full run deletes the
        // previous one first.
        backIni.writeToFile(backIniName);
    }

    /**
     * Relies on a successful buildBackupSet for incrSection and the adjusted destDir. A -1 from a
     * copy helper stops the run with a code per group: 176 for meta logs, 177 for the accum log,
     * 178 for set entries. Checksums go into this run's section.
     */
    public void copyBackupFiles()
    {
        long ctr = metaNumber;
        long sum;
        String name = fs + "metaLog." + String.valueOf(metaNumber);
        // The current meta log is copied only in part, with metaOffset + 4 as the bound; the accum
        // log below is handled the same way.
        sum = BackUtils.copyAndSumPartFile(srcDir + name, 
            destDir + name, metaOffset + 4);
        
        if (sum == -1)
        {
            status = 176;
            return;
        }
        incrSection.set("MetaLogChkSum", String.valueOf(sum));
        
        // Older meta logs are copied counting down from metaNumber − 1 until one is missing. For
        // metaNumber 5 with files 4 and 3 present and 2 absent, it copies 4 and 3. Their sums only
        // detect failure and are not recorded.
        while ((ctr -= 1) >= 0)
        {
            name = fs + "metaLog." + String.valueOf(ctr);
            File srcFile = new File(srcDir + fs + name);
            if (!srcFile.exists()) break;
            File destFile = new File(destDir + fs + name);
            sum = BackUtils.copyAndSumFile(srcFile, destFile);
            if (sum == -1)
            {
                status = 176;
                return;
            }
        }
        
        name = fs + "accumLog." + String.valueOf(accumNumber);
        sum = BackUtils.copyAndSumPartFile(srcDir + name, 
            destDir + name, accumOffset + 4);
        if (sum == -1)
        {
            status = 177;
            return;
        }
        incrSection.set("AccumLogChkSum", String.valueOf(sum));

        // Numbering restarts at 1 and follows the same iteration over the unchanged backupSet as
        // buildBackupSet, so each I<n>ChkSum matches the I<n> name recorded there.
        ctr = 1;
        IntIterator iit = backupSet.indexIterator();
        while (iit.hasNext()) 
        {
            String sumKey;
            name = backupSet.get(iit.next());
            // The checkpoint and config get fixed checksum keys; the history walk does not remove
            // the config, so it is copied on every run.
            if (name.startsWith("checkpoint."))
            {
                if (!copyCheckPoint) 
                    continue;
                sumKey = "CheckPointChkSum";
            }   
            else if (name.compareTo(srcCfg.configName) == 0)
                sumKey = "ConfigChkSum";
            else
                sumKey = "I" + String.valueOf(ctr++) + "ChkSum";
            
            File srcFile = new File(srcDir + fs + name);
            File destFile = new File(destDir + fs + name);
            sum = BackUtils.copyAndSumFile(srcFile, destFile);
            if (sum == -1)
            {
                status = 178;
                return;
            }
            incrSection.set(sumKey, String.valueOf(sum));
        }
    }

    /**
     * Commits only while status is 0. It writes the .ctl file naming the config into the run's
     * folder, then writes backup.ini with Status 0 and Success 0 to the destination and then to
     * srcDir. Any failure leaves srcDir's copy at Status 1, so the next differential treats this
     * run as failed. Config and locks are released in every case, and the null checks allow it
     * after an early constructor failure.
     */
    public void release()
    {
        if (status == 0)
        {
            String ctlName = destDir + fs + indexName + ".ctl";
            Log.log.write("writing " + ctlName, 4);
            if (!ConfigController.makeNewCtl(ctlName, srcCfg.configName))
                    status = 194;
        }
        if (status == 0)
        {
            backSection.set("Status", "0");
            incrSection.set("Success", String.valueOf(status));
            try {
                backIni.writeToFile(destDir + fs + "backup.ini");
                backIni.writeToFile(backIniName);
            }
            catch (SearchRuntimeException e)
            {
                Log.log.write("can't write inifile", 2);
                status = 194;
            }
        }
        if (srcCfg != null)
        {
            srcCfg.release(); 
            srcCfg = null;
        }
        if (srcLock != null)
        {
            srcLock.release(); 
            srcLock = null;
        }
        if (destLock != null) 
        {
            destLock.release(); 
            destLock = null;
        }
    }
     
    /**
     * Logs at level 4 on success or level 2 on error, closes the log, then ends the process with
     * the code.
     */
    public static void exit(int code)
    {
        if (code == 0)
            Log.log.write("Backup exiting." + code , 4);
        else
            Log.log.write("Backup exiting with error code " + code , 2);
        Log.log.close();
        System.exit(code);
    }

    /**
     * Argument errors print to standard output and exit with exit_invalidArguments; any Throwable
     * escaping the later steps is logged and mapped to exit_unknownError.
     */
    public static void main(String[] args)
    {
        GeneralUtils.checkJavaVersion();
        Backup back;
        String iniName = null;
        try
        {
            try 
            {
                ArgumentUtil autil = new ArgumentUtil(usageArgs);
                autil.storeArgs(args);
                iniName = autil.getStringArg("inifile", null);
            }
            catch (InvalidArgumentsException e)
            {
                System.out.println("bad parms"); 
                System.out.println("Correct usage: " + usageArgs); 
                System.exit(exit_invalidArguments);
            }
            if (iniName == null)
            {
                System.out.println("no inifile");
                System.exit(exit_invalidArguments);
            }
            back = new Backup(iniName);
            // Each step runs only while status is still 0, but release always runs, so locks and
            // config are freed before exiting with status.
            if (back.status == 0)
                back.buildBackupSet();
            if (back.status == 0)
                back.copyBackupFiles();
            back.release();
            exit(back.status);
        }
        catch (Throwable e)
        {
            Log.log.write(e);
            exit(exit_unknownError);
        }
    }

}
