/*
 * Takes an exclusive, non-blocking lock on a named lock file. The constructor opens or creates the
 * file and tries to lock it, isLocked reports the outcome, and release unlocks, closes and deletes
 * the file. Failure is kept in status rather than thrown, so callers must check isLocked.
 */
package com.weldero.search.backup;

import com.weldero.util.FileUtils;
import com.weldero.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class BackupLock
{
    private int status = 0;
    private String name;
    private RandomAccessFile raf;
    private FileChannel fc;
    private FileLock fl; 

    public BackupLock(String input)
    {
        name = input;
    
        try
        {
            raf = new RandomAccessFile(name, "rw");
            if (raf == null)
            {
                Log.log.write("can't open " + name, 2);
                status = -2;
                return;
            }
        }
        catch (IOException e)
        {
            Log.log.write("can't open " + name, 2);
            status = -3;
            return;
        }

        fc = raf.getChannel();

        try
        {
            // tryLock returns null at once when another process holds the lock instead of waiting;
            // the file is then closed and status set to -1.
            fl = fc.tryLock();
            if (fl == null)
            {
                Log.log.write("can't lock " + name, 2);
                status = -1;
                closeFile();
                return;
            }
        }
        catch (IOException e)
        {
            Log.log.write("can't lock " + name, 2);
            status = -1;
            closeFile();
        }
        
    }

    public boolean isLocked()
    {
        // Status 0 means the lock was acquired; -3 means the file could not be opened, and -1
        // means the lock could not be taken.
        return (status == 0);
    }

    private void closeFile()
    {
        try
        {
            raf.close();
        }
        catch (IOException e)
        {
            Log.log.write("could not close " + name, 2);
        }
    }

    public int release()
    {
        try
        {
            if (fl != null) fl.release();
        }
        catch (IOException e)
        {
            Log.log.write("could not unlock " + name, 2);
            return -1;
        }
        try
        {
            if (fc != null) fc.close();
            if (raf != null) raf.close();
        }
        catch (IOException e)
        {
            Log.log.write("could not close " + name, 2);
            return -1;
        }
        
        // Deletion follows a successful unlock and close; an earlier error returns -1 and leaves
        // the file in place.
        FileUtils.deletePath(name);
        return 0;
    }
}
