/*
 * Restores a search index from its backup history in steps, each run reading and rewriting one
 * restore ini file. The constructor loads settings, requires two lock files in the destination to
 * be held, and dispatches on the ini's option key. "analyse" turns the backup history into
 * numbered image sections and sets the option to insert. "insert" records the current image's
 * result and sets it to copy. "copy" copies that image's files and sets the option back to insert,
 * or to "done restore" after the last image. "validate" checks the restored index, and the
 * resulting status becomes the process exit code.
 */
package com.weldero.search.backup;

import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.index.Config;
import com.weldero.search.index.ConfigController;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.tools.index.VerifyIndex;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-run state lives in fields shared by the step methods, so one instance serves exactly one
 * constructor-driven step.
 */
public class Restore implements GridConstants, GridReturnCodes {
    /**
     * Record for one file of the current index; initialized marks that a newer backup increment
     * already supplied it, so older increments skip it.
     */
    public class IndexInfo {
        String identifier = null;
        String srcDir = null;
        long checkSum = -1;
        long size;
        int metaNumber = -1;
        boolean initialized = false;
    }

    private String fs = System.getProperty("file.separator");

    /**
     * Argument spec handed to ArgumentUtil, also printed as the usage text.
     */
    public static String usageArgs = "-inifile inifile";


    private String srcDir;
    private String destDir;
    private String fullString;
    private String diffString;

    private ConfigController srcCtrl;
    private Config srcCfg;
    private Ini backIni;
    private IniSection backSection;
    private Ini restoreIni;
    private IniSection restoreSection;
    private IniSection imageSection;
    private String logFileName;

    private String indexName;
    private String checkPointName;
    private String option;
    private int logLevel;
    /**
     * Outcome of the step; 0 means success, and each failure point stores its own nonzero code,
     * which main passes to exit.
     */
    private int status;
    /**
     * Count of differential backups after the full one, read from the history's DIFF key; 2 means
     * DIFF2, DIFF1 and FULL exist.
     */
    private int lastIncr;
    private long indexSize;
    private String incrName;
    private String imageName;
    private String backHistName;
    private String restoreHistName;
    boolean isMaster = false;


    /**
     * Keys are interned names of the current checkpoint and every sub-index of the current config;
     * values are their IndexInfo records.
     */
    private HashMap restoreSet;

    public Restore(String iniName) {
        restoreHistName = iniName;
        restoreIni = new Ini(iniName, "restore");
        restoreSection = restoreIni.def;
        logFileName = restoreSection.getStringOrNull("LogFileName");
        // The default is written back into the section so it is saved with the next writeToFile.
        if (logFileName == null) {
            logFileName = "indexrestore.log";
            restoreSection.set("LogFileName", logFileName);
        }
        logLevel = restoreSection.getIntegerValue("LogLevel", 2);
        Log.init(logFileName, 0, 2, logLevel);
        Log.connectStdoutStderrToGlobalLog();

        srcDir = restoreSection.getNonNullString("SourceDir");
        indexName = restoreSection.getNonNullString("BackupIndexName");
        backHistName = restoreSection.getNonNullString("BackupHistory");
        destDir = restoreSection.getNonNullString("DestDir");
        BackupLock oscriptRestoreLock =  new BackupLock(destDir +
                fs + "otidxrip.lck");
        BackupLock oscriptBackupLock =  new BackupLock(destDir +
                fs + "otidxbkup.lck");
        // Both lock files must already be held, otherwise nothing runs and status is 195.
        if (!oscriptBackupLock.isLocked() || 
            !oscriptRestoreLock.isLocked()) {
            status = 195;
        } else {
            // The restore lock is released only after a validate that ends with status 0, so it
            // stays held across the analyse, insert and copy runs; the backup lock is released
            // after every dispatched option.
            BackUtils.parseLangFile(restoreSection.getStringOrNull("LangFile"));
            option = restoreSection.getNonNullString("option");
            option = option.toLowerCase();
            if (option.compareTo("validate") == 0) {
                restoreDoValidate();
                if (status == 0)
                   oscriptRestoreLock.release();
            } else if (option.compareTo("insert") == 0)
                restoreDoInsert();
            else if (option.compareTo("copy") == 0)
                restoreDoCopy();
            else if (option.compareTo("analyse") == 0)
                buildRestoreSet();
            else {
                Log.log.write("invalid restore option " + option, 2);
                // Any other option, including the "done restore" left by the last copy, ends with
                // status 170.
                status = 170;
            }
            oscriptBackupLock.release();
        }
    }

    /**
     * Image1 also carries the files only the first copy needs: the config name and the meta and
     * accum logs numbered from the current config, e.g. metaNumber 7 gives "metaLog.7". Checksums
     * come from backSection, which at this point is the newest increment's section.
     */
    private void buildMasterImage() {
        imageSection = restoreIni.getSection("Image1");
        long sum = backSection.getLongValue("MetaLogChkSum");
        imageSection.set("MetaLog", "metaLog." + String.valueOf(srcCfg.metaNumber));
        imageSection.set("MetaLogChkSum", String.valueOf(sum));
        sum = backSection.getLongValue("AccumLogChkSum");
        imageSection.set("AccumLog", "accumLog." +
                String.valueOf(srcCfg.accumLogNumber));
        imageSection.set("AccumLogChkSum", String.valueOf(sum));
        imageSection.set("Config", srcCfg.configName);
        imageSection.set("Master", "yes");
    }

    /**
     * Claims one file for the image being built by reading <inName>ChkSum and <inName>Size from
     * the current increment and writing <outName>, <outName>ChkSum and <outName>Size. For inName
     * "I3" and outName "Frag2" it reads I3ChkSum and writes Frag2ChkSum. The size is also added to
     * indexSize.
     */
    void setInfo(IndexInfo info, String inName, String outName, String id) {
        info.initialized = true;
        if (imageSection == null)
            imageSection = restoreIni.getSection(imageName);
        // srcDir of the record is the increment's name, such as "DIFF2" or "FULL".
        info.srcDir = incrName;
        info.checkSum = backSection.getLongValue(inName + "ChkSum");
        info.size = backSection.getLongValue(inName + "Size");
        indexSize += info.size;
        info.identifier = id;
        if (info.identifier != null)
            imageSection.set(outName, info.identifier);
        imageSection.set(outName + "ChkSum", String.valueOf(info.checkSum));
        imageSection.set(outName + "Size", String.valueOf(info.size));
    }

    public void buildRestoreSet() {
        Log.log.write("starting analyse" + srcDir + " index " + indexName, 5);
        imageName = "Image1";
        int imageNum = 1;
        try {
            srcCtrl = new ConfigController(srcDir, indexName, false);
            srcCfg = srcCtrl.getCurrentConfig();
        } catch (RuntimeException e) {
            status = 190;
            Log.log.write("can't access config in " + srcDir, e, 2);
            return;
        }
        // Only files present in the current config are wanted, so older backups of deleted
        // sub-indexes are never restored.
        restoreSet = new HashMap();
        String key = "checkpoint." + String.valueOf(srcCfg.metaNumber);
        checkPointName = key.intern();
        restoreSet.put(checkPointName, new IndexInfo());
        SubIndexCommonInfo ci;
        for (Iterator it = srcCfg.getSubIndexIterator(); it.hasNext(); ) {
            ci = (SubIndexCommonInfo)it.next();
            key = ci.subIndexName.intern();
            restoreSet.put(key, new IndexInfo());
        }
        backIni = new Ini(srcDir + fs + backHistName, "general");
        backSection = backIni.def;
        int lastStatus = backSection.getIntegerValue("Status");
        diffString = backSection.getStringOrNull("DiffString");
        fullString = backSection.getStringOrNull("FullString");
        lastIncr = backSection.getIntegerValue("DIFF");
        // With no differentials, a failed status means the only full backup is unusable (173). Any
        // other nonzero status gives 172.
        if ((lastIncr == 0) && (lastStatus == 1)) {
            Log.log.write("the previous full backup failed, cannot restore", 2);
            status = 173;
            return;
        }
        if (lastStatus != 0) {
            Log.log.write("the last backup failed, use a successful one", 2);
            status = 172;
            return;
        }
        // Walks from newest to oldest, so each file comes from the most recent increment that
        // holds it. With lastIncr 2 the order is DIFF2, DIFF1, FULL.
        for (int indexCounter = lastIncr; indexCounter >= 0; indexCounter-- ) {
            int frags = 0;
            indexSize = 0;
            if (indexCounter == 0)
                incrName = "FULL";
            else
                incrName = "DIFF" + String.valueOf(indexCounter);
            backSection = backIni.getSectionOrNull(incrName);
            if (backSection == null) {
                Log.log.write("missing " + incrName + " is not in history",
                        2);
                status = 174;
                return;
            }
            int lastNum = backSection.getIntegerValue("MetaLogNumber");
            String backLabel = backSection.getNonNullString("Label");
            String backDate = backSection.getNonNullString("Date");
            String ele;
            String I_Key = "I1";
            // An increment that supplies nothing new gets no image, and imageNum does not advance.
            // The first increment always does, through buildMasterImage.
            imageSection = null;
            if (imageNum == 1) {
                buildMasterImage();
            }

            // The increment's checkpoint is used only if its number matches the current config's
            // checkpoint, and only when the history records a CheckPointSize for it.
            ele = "checkpoint." + String.valueOf(lastNum);
            ele = ele.intern();
            IndexInfo info;
            String chtest = "";
            info = (IndexInfo)restoreSet.get(ele);
            if (info != null) {
                chtest = backSection.getStringOrNull("CheckPointSize");
                if ((chtest != null) && !info.initialized) {
                    setInfo(info, "CheckPoint", "CheckPoint", ele);
                }
            }
            int ctr = 1;

            // Fragment names are listed under consecutive keys I1, I2, and so on, and the scan
            // stops at the first missing key.
            while ((ele = backSection.getStringOrNull(I_Key)) != null) {
                ele = ele.intern();
                info = (IndexInfo)restoreSet.get(ele);
                // Frag numbers count only the files this image claims, so Frag1..FragN stay
                // contiguous even when some I-keys are skipped.
                if (info != null && !info.initialized) {
                    frags++;
                    setInfo(info, I_Key, "Frag" + String.valueOf(frags), ele);
                }
                ctr++;
                I_Key = "I" + String.valueOf(ctr);
            }
            if (imageSection != null) {
                imageSection.set("TotalFrag", String.valueOf(frags));
                imageSection.set("Label", backLabel);
                imageSection.set("Date", backDate);
                imageSection.set("Processed", "no");
                imageSection.set("TotalIndexSize", String.valueOf(indexSize));
                imageNum++;
                imageName = "Image" + String.valueOf(imageNum);
            }
        }


        // imageNum was advanced once past the last written image, so this gives the image count.
        imageNum--;
        restoreSection.set("TotalImage", String.valueOf(imageNum));
        restoreSection.set("LastObjectDate", BackUtils.makeLabel("%Y%m%d"));
        restoreSection.set("CurrentImage", "1");
        restoreSection.set("Success", "0");
        // Sets up the cycle: the next run inserts for image 1, then copies it.
        restoreSection.set("option", "insert");
        restoreIni.writeToFile(restoreHistName);
        Log.log.write("done analyse " + String.valueOf(imageNum) + " images", 5);
    }

    public void restoreDoValidate() {
        Log.log.write("starting validate", 5);
        // Validation is refused while the last step's Success or any image's recorded Success is
        // nonzero, and that code is passed on as the status.
        int lastSuccess = restoreSection.getIntegerValue("Success");
        int totalImage = restoreSection.getIntegerValue("TotalImage", 0);
        for (int i = 1; lastSuccess == 0 && i <= totalImage; i++) {
            IniSection imgSection = restoreIni.getSectionOrNull("Image" + String.valueOf(i));
            if (imgSection != null)
                lastSuccess = imgSection.getIntegerValue("Success", 0);
        }
        if (lastSuccess != 0) {
            Log.log.write("cannot validate", 2);
            status = lastSuccess;
            return;
        }
        // A temporary check ini points VerifyIndex at the destination; any exception from
        // checkLevels is turned into code 191.
        String destName = destDir + fs + "check.ini";
        Ini checkIni = new Ini();
        checkIni.setDefaultSection("IndexEngine_check");
        IniSection checkSection = checkIni.def;
        checkSection.set("IndexDirectory", destDir);
        checkIni.writeToFile(destName);
        VerifyIndex ci = new VerifyIndex(1, true, false, null, destName, "check");
        try {
            ci.checkLevels();
        } catch (Exception e) {
            lastSuccess = 191;
        }
        // The temporary ini is removed whether or not the check passed.
        FileUtils.deletePath(destName);

        if (lastSuccess != 0) {
            // The option is set to a value the constructor does not dispatch, so a later run with
            // this ini reports an invalid option.
            restoreSection.set("option", "index invalid");
            restoreSection.set("Success", String.valueOf(lastSuccess));
        } else {
            restoreSection.set("Success", "0");
            restoreSection.set("option", "index ready");
        }
        restoreIni.writeToFile(restoreHistName);
        if (lastSuccess == 0) {
            Log.log.write("done validate", 5);
        } else {
            Log.log.write("validate failed", 2);
        }
        status = lastSuccess;

    }

    /**
     * Moves the result of the previous step, held in the restore section's Success, into the
     * current image's Success and marks it Processed. After analyse, this stores "0" into Image1.
     * Validate later refuses if any image holds a nonzero value.
     */
    public void restoreDoInsert() {
        Log.log.write("starting insert", 5);
        int currImage = restoreSection.getIntegerValue("CurrentImage", 0);
        int lastSuccess;
        if (currImage > 0) {
            lastSuccess = restoreSection.getIntegerValue("Success");
            // Skipped when CurrentImage is missing or 0, so nothing is recorded then, but the
            // option still advances to copy.
            imageSection = restoreIni.getSection("Image" + String.valueOf(currImage));
            imageSection.set("Success", String.valueOf(lastSuccess));
            imageSection.set("Processed", "yes");
        }
        restoreSection.set("Success", "0");
        restoreSection.set("option", "copy");
        restoreIni.writeToFile(restoreHistName);
        Log.log.write("done insert, image is " + String.valueOf(currImage),
                5);
    }

    /**
     * Copies one file from source to destination under the same name. It returns 0 on success and
     * -1 if the copy fails or the checksum differs. An expected sum of -1 skips the comparison.
     */
    private int copyAndSum(String name, long inSum) {
        File srcFile = new File(srcDir + fs + name);
        File destFile = new File(destDir + fs + name);
        long sum = BackUtils.copyAndSumFile(srcFile, destFile);
        if (sum == -1) {
            Log.log.write("error copying" + name, 2);
            return -1;
        }
        if ((inSum != -1) && (sum != inSum)) {
            Log.log.write("error in checksum for " + name, 2);
            Log.log.write("got " + String.valueOf(sum) + " expect " +
                    String.valueOf(inSum), 2);
            return -1;
        }
        return 0;
    }

    public void restoreDoCopy() {
        int currImage = restoreSection.getIntegerValue("CurrentImage");
        Log.log.write("starting copy of image " + String.valueOf(currImage), 5);
        int totalImage = restoreSection.getIntegerValue("TotalImage");
        String name;
        long sum;
        imageSection = restoreIni.getSection("Image" + String.valueOf(currImage));
        int frags = imageSection.getIntegerValue("TotalFrag");
        int frag = 1;
        // Only the first image copies the config, the meta and accum logs and the backup history
        // file, each with its own error code (175, 176, 177, 180).
        if (currImage == 1) {
            name = imageSection.getNonNullString("Config");
            if (copyAndSum(name, -1) != 0)
                status = 175;
            if (status == 0) {
                name = imageSection.getNonNullString("MetaLog");
                sum = imageSection.getLongValue("MetaLogChkSum");
                if (copyAndSum(name, sum) != 0)
                    status = 176;
                // The number after the last dot is the log generation. "metaLog.7" gives 7 and the
                // prefix "metaLog", so the loop tries metaLog.6 down to metaLog.0 without
                // checksums.
                int logNumber =
                        Integer.parseInt(name.substring(name.lastIndexOf(".") +
                        1));
                String metaName = name.substring(0, name.lastIndexOf("."));
                String newName;
                // copy the older meta logs that still exist in the source
                while (--logNumber >= 0) {
                    newName = metaName + "." + logNumber;
                    String fullMetaName = srcDir + fs + newName;
                    File testFile = new File(fullMetaName);
                    // The first missing generation ends the walk, since lower numbers are assumed
                    // to be gone too.
                    if (!testFile.exists())
                        break;
                    if (copyAndSum(newName, -1) != 0) {
                        status = 176;
                        break;
                    }
                }
            }
            if (status == 0) {
                name = imageSection.getNonNullString("AccumLog");
                sum = imageSection.getLongValue("AccumLogChkSum");
                if (copyAndSum(name, sum) != 0)
                    status = 177;
            }
            if (status == 0) {
                if (copyAndSum(backHistName, -1) != 0)
                    status = 180;
            }
        }

        if (status == 0 && (name = imageSection.getStringOrNull("CheckPoint")) != null) {
            sum = imageSection.getLongValue("CheckPointChkSum");
            if (copyAndSum(name, sum) != 0)
                status = 179;
        }
        // Fragments Frag1..FragN are copied in order until one fails (178) or all TotalFrag are
        // done.
        for (frag = 1; status == 0; frag++) {
            if (!(frag <= frags))
                break;
            String fragName = "Frag" + String.valueOf(frag);
            name = imageSection.getNonNullString(fragName);
            sum = imageSection.getLongValue(fragName + "ChkSum");
            if (copyAndSum(name, sum) != 0)
                status = 178;
        }
        // CurrentImage advances even after a failure; the failure travels in Success and is
        // recorded by the next insert.
        if (currImage < totalImage) {
            restoreSection.set("option", "insert");
            restoreSection.set("CurrentImage", String.valueOf(currImage + 1));
        } else {
            restoreSection.set("option", "done restore");
            if (status == 0) {
                // After the last image, the .ctl file is written only if this copy succeeded. It
                // names the config from Image1, and failure gives 194.
                String ctlName = destDir + fs + indexName + ".ctl";
                imageSection = restoreIni.getSection("Image1");
                name = imageSection.getNonNullString("Config");
                Log.log.write("writing " + ctlName, 4);
                if (!ConfigController.makeNewCtl(ctlName, name))
                    status = 194;
            }

        }
        // Success carries this copy's status to the next insert or validate run.
        restoreSection.set("Success", String.valueOf(status));
        restoreIni.writeToFile(restoreHistName);
        Log.log.write("done copy of image " + String.valueOf(currImage), 5);
    }

    /**
     * Closes the log before exiting, so the final message is flushed.
     */
    public static void exit(int code) {
        if (code == 0) {
            Log.log.write("Backup exiting.".concat(String.valueOf(code)), 4);
        } else {
            Log.log.write("Backup exiting with error code ".concat(String.valueOf(code)), 2);
        }

        Log.log.close();
        System.exit(code);
    }

    /**
     * Requires -inifile. Bad or missing arguments exit with exit_invalidArguments, and anything
     * thrown during the step exits with exit_unknownError.
     */
    public static void main(String[] args) {
        GeneralUtils.checkJavaVersion();

	String iniName = null;
	try {
	    try {
		ArgumentUtil autil = new ArgumentUtil(usageArgs);
		autil.storeArgs(args);
		iniName = autil.getStringArg("inifile", null);
	    } catch (InvalidArgumentsException e) {
		System.out.println("bad parms");
		System.out.println("Correct usage: " + usageArgs);
		System.exit(exit_invalidArguments);
	    }
	    if (iniName == null) {
		System.out.println("no inifile");
		System.exit(exit_invalidArguments);
	    }

	    Restore restore = new Restore(iniName);
	    // The constructor performs the whole step, so its status is the exit code.
	    exit(restore.status);
	} catch (Throwable e) {
	    Log.log.write(e);
	    exit(exit_unknownError);
	}
    }

}
