/*
 * Tracks which configuration of an index is current through a control file, indexName.ctl in the
 * index directory, whose content is the current config name such as indexName.N. Callers get
 * configs from a cache keyed by name that counts readers, and must hand each one back to
 * releaseConfig. writeConfig writes the next numbered config, then rewrites the control file under
 * an OS file lock that also guards every read of it; synchronized methods serialize callers of one
 * instance. buildInactiveFileSet collects what live configs reference to decide which numbered
 * files and sub-index directories may be deleted.
 */
package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.content.NextIndex;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.util.StringHashSet;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ConfigController
    implements IndexConstants
{
    /**
     * Cache of loaded configs keyed by config name. getConfig raises an entry's numberOfReaders
     * and releaseConfig lowers it; at zero the entry is dropped and the Config released.
     */
    private HashMap validConfigs = new HashMap();
    private String fs = System.getProperty("file.separator");
    private String indexDir;
    private String indexName;

    /**
     * raf, fc and fd are the open control file, its channel and its descriptor; initCtlFile sets
     * them together and closeCtlFile clears them.
     */
    private RandomAccessFile raf;
    private FileChannel fc;
    private FileDescriptor fd;
    /**
     * Non-null exactly while this object holds the control file lock, which lockCtlFile and
     * unlockCtlFile check to catch unpaired calls.
     */
    private FileLock fl;
    /**
     * Source of candidate sub-index numbers, seeded from the current config's lastIndex when the
     * controller is built.
     */
    private NextIndex lastIndexNumber;
    /**
     * Name last read from the control file by getCurrentConfigContents.
     */
    private String cfgName;
    private String ctlName;

    public ConfigController(String indexDir, String indexName, boolean bCreate)
    {
        this.indexDir = indexDir;
        this.indexName = indexName;
        this.ctlName = indexDir + fs + indexName + ".ctl";

        // With bCreate a fresh Config is built and its name becomes the whole content of a new
        // control file; otherwise the control file must already exist. Either way the file is then
        // opened and the sub-index counter seeded from the config it names.
        if (bCreate)
        {
            Config cfg = new Config(indexDir, indexName);

            if ( ! ConfigController.makeNewCtl(this.ctlName, cfg.configName) )
            {
                throw new SearchRuntimeException("Cannot create Control file " + 
                                                 this.ctlName, 
                                                 1);
            }

            // Only the Config's name is used here, so it is released before the controller reloads
            // the config through the cache.
            cfg.release();
        }
        else
        {
            File ctlFile = new File(this.ctlName);
            
            if ( !ctlFile.exists() )
            {
                throw new SearchRuntimeException("Control file " + 
                                                 this.ctlName +
                                                 " does not exist.",
                                                 1);
            }
        }

        initializeConfigController();
    }

    /**
     * Reads the config name under the file lock and returns the cached or newly loaded Config with
     * one more reader; the caller must pass it to releaseConfig. The finally block frees the lock
     * even when reading or loading throws.
     */
    public synchronized Config getCurrentConfig() 
    {
        lockCtlFile();

        try
        {
            return(getCurrentConfigContents());
        }
        finally
        {
            unlockCtlFile();
        }
    }

    /**
     * Number 7 looks up indexName.7 through the same counted cache, so the result must also be
     * released.
     */
    public synchronized Config getConfigByNumber( int number )
    {
        return getConfig( this.indexName+"."+number );
    }

    /**
     * Each get must be matched by exactly one release: reaching zero removes the cache entry and
     * releases the Config, and a later get for the same name loads it anew.
     */
    public synchronized void releaseConfig(Config cfg) 
    {
        if (--cfg.numberOfReaders == 0) {
            validConfigs.remove(cfg.configName);
            cfg.release();
        }
    }

    /**
     * Draws numbers until one has no file or directory of that name in the index directory, e.g.
     * if 12 and 13 exist the counter's 12 and 13 are skipped and 14 returned; skipped numbers stay
     * consumed.
     */
    public synchronized String getNextSubIndexNumber()
    { 
        long ret;

        ret = this.lastIndexNumber.getNextIndex();
        while( ( new File(this.indexDir + fs + String.valueOf(ret)) ).exists() )
        {
            ret = this.lastIndexNumber.getNextIndex();
        }

        return String.valueOf(ret);
    }

    /**
     * The new config file is written before the control file points at it, so a reader of the
     * control file never gets a name whose file is not yet written. The number is one above the
     * given config's, e.g. idx.9 becomes idx.10.
     */
    public synchronized void writeConfig(Config cfg, String reason)
    {
        int newCfgNumber = cfg.getCfgNumber()+1;
        String cfgNum = String.valueOf(newCfgNumber);
        String newConfigName = this.indexName + "." + cfgNum;
        String oldConfigName = cfg.configName;
        cfg.writeConfig(this.indexDir, newConfigName);
        
        try
        {
            Log.log.write("Changing ctl file to "+cfgNum+" for "+reason, 5);
            lockCtlFile();
            try
            {
                // Overwriting in place from offset 0 without truncating relies on the new name
                // being no shorter than the old one; sync forces it to disk before the lock is
                // released.
                raf.seek(0);
                raf.write((this.indexName + "." + cfgNum).getBytes("UTF-8"));
                this.fd.sync();
            }
            finally
            {
                unlockCtlFile();
            }
            
            Log.log.write("Ctl file changed to "+cfgNum, 5);
            
            // The Config is switched only after the control file is on disk.
            cfg.switchToNewConfig( newConfigName );
            // A cached config is now the one of the new name.
            if (validConfigs.get(oldConfigName) == cfg)
            {
                validConfigs.remove(oldConfigName);
                validConfigs.put(newConfigName, cfg);
            }
        }
        catch(IOException e)
        {
            // Failures in writing or syncing the control file surface as a SearchRuntimeException.
            throw new SearchRuntimeException("I/O Error writing out control file", e, 1);
        }
    }

    /**
     * Must follow the last use of the controller, since locking and reading go through the handles
     * closed here.
     */
    public synchronized void done()
    {
        closeCtlFile();
    }

    /**
     * Returns absolute paths in the index directory that the option allows deleting. With "all",
     * anything not referenced by a live config qualifies; while update threads run, a numbered
     * item must also be below the lowest number still referenced for its kind, so newer items are
     * kept. "none" yields an empty set and any other option throws.
     */
    public synchronized StringHashSet.Basic buildInactiveFileSet( String cleanUpOption,
                                                                  boolean updateThreadsAreRunning,
                                                                  HashSet lockedSubIndexNumbers)
    {
        StringHashSet.Basic filesInUse = new StringHashSet.Basic();

        // Collection runs before the option is checked, so even "none" takes the control file lock
        // and probes the config files.
        FileNumbers minLockedFiles = getFilesInUse( filesInUse );
        // Null drops the number limit, leaving only the in-use set and the excluded sub-index
        // names to protect entries.
        FileNumbers respectMinLockedFiles = ( updateThreadsAreRunning ? minLockedFiles : null );

        FileFilter ff = null;

        if ( cleanUpOption.equals( "all" ) )
        {
            ff = new CleanupFilter( filesInUse, respectMinLockedFiles, lockedSubIndexNumbers );
        }
        else if ( cleanUpOption.equals( "none" ) )
        {
            return(new StringHashSet.Basic());
        }
        else
        {
            throw new SearchRuntimeException("unrecognized file cleanup option " + cleanUpOption,
                                             1);
        }

        File indexDirFile = new File(this.indexDir);
        File[] files = indexDirFile.listFiles(ff);

        StringHashSet.Basic retVal = new StringHashSet.Basic();
        for ( int i=0; i<files.length; ++i )
        {
            retVal.add(files[i].getAbsolutePath());
        }
        return(retVal);
    }

    /**
     * Fills filesInUse from the current config and from each older config file another holder
     * still has locked, and returns the lowest number seen per kind of file.
     */
    protected FileNumbers getFilesInUse( StringHashSet.Basic filesInUse )
    {
        FileNumbers minLocked = new FileNumbers();

        // first we get the config being used by the controller
        Config cfg = getCurrentConfig();
        // The reader is released at once; only the Config's fields are read afterwards.
        releaseConfig(cfg);
        getFilesInUse( null, cfg, minLocked, filesInUse );
        // The current-value fields take the current config's numbers alone, before older configs
        // can lower the minimums.
        minLocked.fCurrentAccumLog = minLocked.fMinLockedAccumLog;
        minLocked.fCurrentConfig = minLocked.fMinLockedConfig;
        minLocked.fCurrentMetaLogCheckpoint = minLocked.fMinLockedMetaLogCheckpoint;
        minLocked.fCurrentSubIndex = minLocked.fMinLockedSubIndex;


        // Now we check the file system for any other configs in use.
        File dir = new File(this.indexDir);
        // Only config files numbered below the current one are probed: with current config 7,
        // names ending in .1 to .6 pass the filter, while .7 or .12 do not.
        File[] configFiles = dir.listFiles( new InclusiveBetweenFilter("livelink", Integer.MIN_VALUE, minLocked.fMinLockedConfig - 1) );
        for ( int i=0; i<configFiles.length; ++i )
        {
            try
            {
                File cfgFile = configFiles[i];
                RandomAccessFile r = new RandomAccessFile(cfgFile.getAbsolutePath(), "rw");
                FileChannel f = r.getChannel();
                FileLock flock;
                // tryLock returns null when another process holds the file, marking that config as
                // still in use; if this process gets the lock nobody else holds it, so it is
                // dropped at once.
                if ( null == (flock = f.tryLock()) )
                {
                    // config is still in use...
                    cfg = new Config(this.indexDir, this.indexName, cfgFile.getName(), false);
                    cfg.release();
                    getFilesInUse( cfgFile, cfg, minLocked, filesInUse );
                }
                else
                {
                    flock.release();
                }
                f.close();
            }
            catch ( java.io.FileNotFoundException e )
            {
                // config file no longer exists
            }
            catch ( java.io.IOException e )
            {
                throw new SearchRuntimeException("Couldn't open config file", e, 1);
            }
        }

        return minLocked;
    }

    /**
     * Adds the files one config references and lowers each minimum in minInUse to that config's
     * numbers. The checkpoint and the meta log share metaNumber, so both feed the same minimum.
     */
    protected void getFilesInUse( File cfgInUseFile, Config cfgInUse, FileNumbers minInUse,
                                  StringHashSet.Basic filesInUse )
    {
        // Accum Log
        filesInUse.add(cfgInUse.getAccumLogFilePrefix() +
                       cfgInUse.accumLogNumber);
        if ( minInUse.fMinLockedAccumLog>cfgInUse.accumLogNumber )
        {
            minInUse.fMinLockedAccumLog=cfgInUse.accumLogNumber;
        }

        // Meta data Checkpoint
        filesInUse.add(cfgInUse.getMetaCheckpointFilePrefix() +
                       cfgInUse.metaNumber); 

        // Meta data Log
        filesInUse.add(cfgInUse.getMetaLogFilePrefix() + 
                       cfgInUse.metaNumber);
        if ( minInUse.fMinLockedMetaLogCheckpoint>cfgInUse.metaNumber )
        {
            minInUse.fMinLockedMetaLogCheckpoint=cfgInUse.metaNumber;
        }

        // Config
        File f;
        // For the current config no File is passed, so its path is rebuilt from the config's own
        // directory and name.
        if ( null == cfgInUseFile )
        {
            cfgInUseFile = new File(cfgInUse.indexDir + File.separator + cfgInUse.configName);
        }
        filesInUse.add(cfgInUseFile.getAbsolutePath());
        int cfgNum = cfgInUse.getCfgNumber();
        if ( minInUse.fMinLockedConfig>cfgNum )
        {
            minInUse.fMinLockedConfig=cfgNum;
        }

        // Sub-index directories
        Iterator siit = cfgInUse.getSubIndexIterator();
        while (siit.hasNext()) {
            SubIndexCommonInfo ci =
                (SubIndexCommonInfo) siit.next();
            // Sub-index directories are recorded as absolute paths under the controller's index
            // directory, the form CleanupFilter compares against.
            f = new File(indexDir + File.separator + ci.subIndexName);
            filesInUse.add(f.getAbsolutePath());
            if ( minInUse.fMinLockedSubIndex>ci.subIndexNumber )
            {
                minInUse.fMinLockedSubIndex=ci.subIndexNumber;
            }
        }
    }

    /**
     * Minimums start at Integer.MAX_VALUE so the first config seen lowers them; the current-value
     * fields start at Integer.MIN_VALUE until getFilesInUse copies the current config's numbers
     * in.
     */
    private class FileNumbers
    {
        protected long fMinLockedAccumLog = Integer.MAX_VALUE;
        protected long fMinLockedMetaLogCheckpoint = Integer.MAX_VALUE;
        protected long fMinLockedConfig = Integer.MAX_VALUE;
        protected long fMinLockedSubIndex = Integer.MAX_VALUE;
        protected long fCurrentAccumLog = Integer.MIN_VALUE;
        protected long fCurrentMetaLogCheckpoint = Integer.MIN_VALUE;
        protected long fCurrentConfig = Integer.MIN_VALUE;
        protected long fCurrentSubIndex = Integer.MIN_VALUE;

        protected FileNumbers() { }
    }

    /**
     * Accepts an entry for deletion only if its absolute path is not in the in-use set and its
     * name yields a number; with minimums given, the number must also be below the minimum for its
     * kind.
     */
    protected class CleanupFilter implements FileFilter
    {
        protected HashSet fSubIndiciesExcluded = null;
        protected FileNumbers fMinLockedFiles = null;
        protected StringHashSet.Basic fFilesInUse = null;

        protected CleanupFilter(StringHashSet.Basic filesInUse,
                             FileNumbers minLockedFiles,
                             HashSet subIndexExcludes)
        {
            fSubIndiciesExcluded = subIndexExcludes;
            fFilesInUse = filesInUse;
            fMinLockedFiles = minLockedFiles;
        }

        public boolean accept(File f)
        {
            String path = f.getAbsolutePath();
            if ( !fFilesInUse.contains(path) )
            {
                String name = f.getName();
                if ( f.isFile() )
                {
                    try
                    {
                        // The number is everything after the first dot, e.g. accumLog.12 gives 12;
                        // a name without a dot is parsed whole, and a non-numeric tail rejects the
                        // file.
                        int num = Integer.parseInt(name.substring(name.indexOf('.')+1));
                        if ( name.startsWith("checkpoint") )
                        {
                            // With a checkpoint minimum of 5, checkpoint.4 is accepted and
                            // checkpoint.5 kept.
                            return (fMinLockedFiles==null ?
                                    true :
                                    num < fMinLockedFiles.fMinLockedMetaLogCheckpoint );
                        }
                        else if ( name.startsWith("accumLog") )
                        {
                            return (fMinLockedFiles==null ?
                                    true :
                                    num < fMinLockedFiles.fMinLockedAccumLog );
                        }
                        else if ( name.startsWith("metaLog") )
                        {
                            return (fMinLockedFiles==null ?
                                    true :
                                    num < fMinLockedFiles.fMinLockedMetaLogCheckpoint );
                        }
                        else if ( name.startsWith(ConfigController.this.indexName) )
                        {
                            return (fMinLockedFiles==null ?
                                    true :
                                    num < fMinLockedFiles.fMinLockedConfig );
                        }
                        else
                        {
                            return false;
                        }
                    }
                    catch ( NumberFormatException e )
                    {
                        return false;
                    }
                }
                else if ( f.isDirectory() && !fSubIndiciesExcluded.contains(name) )
                {
                    // this is a subindex directory
                    try
                    {
                        int num = Integer.parseInt(name);
                        return (fMinLockedFiles==null ?
                                true :
                                num < fMinLockedFiles.fMinLockedSubIndex );
                    }
                    catch ( NumberFormatException e )
                    {
                        return false;
                    }
                }
            }
            // Paths in use, and entries that are neither files nor directories, are never
            // accepted.
            return false;
        }
    }

    /**
     * Matches names of the form name.N, or a bare N when name is null, with N between fFrom and
     * fTo inclusive.
     */
    private static class InclusiveBetweenFilter implements FilenameFilter
    {
        public String fName;
        public long fFrom;
        public long fTo;
        int fStartOfNumberIndex;

        public InclusiveBetweenFilter( String name )
        {
            this(name, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        public InclusiveBetweenFilter( String name, long from, long to )
        {
            this.fName = name;
            this.fFrom = from;
            this.fTo = to;
            if ( this.fName==null )
            {
                this.fStartOfNumberIndex = 0;
            }
            else
            {
                // The number starts just past the name and its dot, e.g. index 9 for an
                // eight-character name.
                this.fStartOfNumberIndex = this.fName.length()+1;
            }
        }

        public boolean accept( File dir, String name )
        {
            try
            {
                // Names too short to hold a digit there, or whose number does not start with a
                // digit, are rejected, so a signed value such as -3 never parses.
                if ( name.length()<=this.fStartOfNumberIndex )
                {
                    return false;
                }
                if ( name.charAt(this.fStartOfNumberIndex)<'0' ||
                     name.charAt(this.fStartOfNumberIndex)>'9' )
                {
                    return false;
                }
                if ( this.fName==null )
                {
                    return (check(Integer.parseInt(name)));
                }
                // The full prefix is still checked, since only the digit position was tested
                // above; values beyond int range throw NumberFormatException and are rejected.
                return (name.startsWith(this.fName+".") && check(Integer.parseInt(name.substring(fStartOfNumberIndex))) );
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }

        private final boolean check( int value ) { return (value>=this.fFrom && value<=this.fTo); }
    };

    /**
     * Blocks until this process holds the OS lock on the control file. Not reentrant: locking
     * while fl is set throws, so each lock must be paired with unlockCtlFile before the next. On
     * an IOException the file is closed and reopened and the lock retried after a short sleep; the
     * attempt with i equal to 100, the 101st, throws instead.
     */
    private void lockCtlFile()
    {
        if (null != ConfigController.this.fl)
        {
            throw new SearchRuntimeException("Trying to lock control file multiple times",
                                             1);
        }
        for ( int i=0; ; ++i )
        {
            try
            {
                ConfigController.this.fl = ConfigController.this.fc.lock();
                return;
            }
            catch (java.io.IOException e)
            {
                // assume filesystem conditions changed, so close and reopen the control file
                ConfigController.this.fl = null;
                closeCtlFile();
                initCtlFile();
                if ( i >= 100 )
                {
                    throw new SearchRuntimeException("Couldn't lock control file", e, 1);
                }
                GeneralUtils.sleep( 10 );
            }
        }
    }

    /**
     * Requires a held lock; clearing fl after release allows the next lockCtlFile.
     */
    private void unlockCtlFile()
    {
        if (ConfigController.this.fl == null)
        {
            throw new SearchRuntimeException("Trying to unlock the control file when it hasn't been locked",
                                             1);
        }

        try 
        {
            ConfigController.this.fl.release();
            ConfigController.this.fl = null;
        }
        catch (IOException e)
        {
            throw new SearchRuntimeException("Couldn't unlock control file ", e, 1);
        }
    }



    /**
     * Reads the first line of the control file, the config name, into cfgName; callers hold the
     * file lock around this.
     */
    private Config getCurrentConfigContents()
    {
        try 
        {
            raf.seek(0);
            cfgName = raf.readLine();
        } catch (IOException e) 
        {
            throw new SearchRuntimeException("I/O Error reading ctl file", e, 1);
        }

        return(getConfig(cfgName));
    }

    /**
     * Returns the cached Config with one more reader, or builds and caches a new one without
     * touching numberOfReaders here.
     */
    private Config getConfig( String cfgName )
    {
        Config cfg = (Config) validConfigs.get(cfgName);

        if (cfg == null) {
            cfg = new Config(indexDir, indexName, cfgName, true);
            validConfigs.put(cfgName, cfg);
        } else {
            cfg.numberOfReaders++;
        }

        return cfg;
    }

    /**
     * The control file must be open before seeding, since seeding reads the current config through
     * it.
     */
    private void initializeConfigController() 
    {
        initCtlFile();
        initLastSubIndexNumber();
    }

    /**
     * Opens the control file for read and write, creating it if absent, and takes its channel and
     * descriptor; lockCtlFile also calls this to reopen after a failed lock.
     */
    private void initCtlFile() 
    {
        try 
        {
            raf = new RandomAccessFile(ctlName, "rw");
        } catch (FileNotFoundException e) 
        {
            throw new SearchRuntimeException("Can't open ctl file", e, 1);
        }

        try
        {
            fc = raf.getChannel();
            fd = raf.getFD();
        } catch (IOException e)
        {
            throw new SearchRuntimeException("I/O error on ctl file", e, 1);
        }
    }

    /**
     * A failure closing the channel throws before raf is closed; each handle is nulled only after
     * it closes.
     */
    private void closeCtlFile()
    {
        fd = null;

        try 
        {
            if (fc != null)
                fc.close();
            fc = null;
        } catch (IOException e)
        {
            throw new SearchRuntimeException("Can't close config controller filechannel",
                                             e, 1);
        }

        try 
        {
            if (raf != null)
                raf.close();
            raf = null;
        } catch (IOException e)
        {
            throw new SearchRuntimeException("Can't close ctl file object", e, 1);
        }
    }

    /**
     * The config is borrowed only to read lastIndex and released so its reader count returns to
     * where it was.
     */
    private void initLastSubIndexNumber()
    {
        Config cfg = getCurrentConfig();
        lastIndexNumber = new NextIndex(cfg.lastIndex());
        releaseConfig(cfg);
    }


    /**
     * Writes configName as the file's content and syncs it. createNewFile's result is ignored, so
     * an existing file is reused and overwritten from offset 0 without truncation.
     */
    public static boolean makeNewCtl(String ctlName, String configName)
    {
        File f = new File(ctlName);
        boolean success = false;
        
        try
        {
            f.createNewFile();
            
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            raf.write(configName.getBytes("UTF-8"));
            raf.getFD().sync();
            raf.close();
            
            success = true;
        }
        catch (IOException e)
        {
            throw new SearchRuntimeException("Can't make new control file",
                                             e, 1);
        }

        // True whenever it returns; every IOException is rethrown as SearchRuntimeException.
        return(success);
    }
}
