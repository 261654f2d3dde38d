package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.HashSet;

public class FileUtils
    {
    /**
     * Pause before the single retry in doCopyFileWithRetry.
     */
    static final int sSleepOnRetry = 1000;
    
    /**
     * Copy dir specified in first arg to dir in second.
     * 
     * @param dir1, the dir containing files to be copied.
     * @param dir2 into which they are copied.
     */
    public static void copyDir(String dir1, String dir2)
    throws java.io.IOException, FileNotFoundException
        {
        // Delegates to copyFile(File, File), so the same rules apply: existing destination files
        // are never overwritten.
        File f1 = new File(dir1);
        File f2 = new File(dir2);
        copyFile(f1, f2);
        } // end copyDir

    /**
     *  Private method to perform a file copy
     */
    private static final void doCopyFileNoRetry(File src, File dest) 
    	throws FileNotFoundException, IllegalArgumentException, 
    	NonReadableChannelException, NonWritableChannelException, 
    	ClosedChannelException, AsynchronousCloseException,
    	ClosedByInterruptException, IOException
    	{
        // Mode "rw" creates dest if it is absent and does not truncate it. Bytes past the copied
        // length are cut off once the copy is done.
        RandomAccessFile srcRAF = new RandomAccessFile(src, "r");
        RandomAccessFile destRAF;
        try { destRAF = new RandomAccessFile(dest, "rw"); }
        catch (IOException e)
            {
            srcRAF.close();
            throw e;
            }
        try
        	{
        	FileChannel srcChannel = srcRAF.getChannel();
            FileChannel destChannel = destRAF.getChannel();
        	try
        		{
    	        ByteBuffer buff = ByteBuffer.allocateDirect(8192);
    	        buff.clear();
    	        while (srcChannel.read(buff) != -1) 
    	            {
    	            buff.flip();
    	            // A channel write may take fewer bytes than remain, so the buffer is drained
    	            // before the next read.
    	            while (buff.hasRemaining()) 
    	                { destChannel.write(buff);}
    	            buff.clear();
    	            }
    	        destChannel.truncate(destChannel.position());
        		}
        	finally
        		{
        		srcChannel.close();
                destChannel.close();
        		}
        	}
        finally
        	{
        	srcRAF.close();
        	destRAF.close();
        	}
    	}

    /**
     * Private method to wrap the copy file in one retry on 
     * any error, after a short sleep.
     * 
     * @param src
     * @param dest
     */
    private static final void doCopyFileWithRetry(File src, File dest) 
    	throws FileNotFoundException, IllegalArgumentException, 
    	NonReadableChannelException, NonWritableChannelException, 
    	ClosedChannelException, AsynchronousCloseException,
    	ClosedByInterruptException, IOException
    	{
    	// Catches any Throwable, including errors. The second attempt reopens both files and
    	// copies from the start. Its exception goes to the caller.
    	try { doCopyFileNoRetry(src, dest); }
        catch (Throwable e)
            { // try again
            GeneralUtils.sleep(sSleepOnRetry);
            doCopyFileNoRetry(src, dest); 
            }
    	}
    
    public static void copyFile(String filename1, String filename2)
    throws FileNotFoundException, IllegalArgumentException, NonReadableChannelException, 
    	NonWritableChannelException, ClosedChannelException, AsynchronousCloseException, 
    	ClosedByInterruptException, IOException
        {
        // Goes straight to the byte copy, without the self-copy and no-overwrite checks of
        // copyFile(File, File).
        doCopyFileWithRetry(new File(filename1), new File(filename2));
        } // end copyFile

    public static void copyFile(File f1, File f2)    
    throws java.io.IOException
        {
    	// Don't copy a file onto itself.
    	if (f2.equals(f1))
    		return;
    	
        if (!f1.exists())
            throw new IOException("copyFile: source does not exist for " + f1.getName());
        if (f1.isFile())
            { // f1 is source file
            // An existing file at the destination is refused. An existing directory is accepted,
            // and the file is copied into it below.
            if (f2.exists())
                {
                if (f2.isFile())
                    throw new IOException(
                    	"copyFile: file exists at destination - will not overwrite (" 
                    	+ f2.getAbsolutePath() + ".");
                } // end if f2 exists.
            else
                f2.createNewFile();
            }
        // f1 is a directory
        else if (f2.exists())
            {
            if (f2.isFile())
                throw new IOException("copyFile: src is directory and destination is file.");
            }
        else
            {
            // A directory source needs a destination directory, so one is created along with any
            // missing parents.
            if (!f2.mkdirs())
                throw new IOException("copyFile: destination dir create failed");
            }
        
        if (f1.isDirectory())
            {
            File targets[] = f1.listFiles();
            for (int i =0; i < targets.length; i++) 
                {
                File f = targets[i];
                // Subdirectories go to a same-named subdirectory. Files are passed with f2 itself,
                // which the file branch below resolves to f2/name.
                if (f.isDirectory())
                    copyFile(f, new File(f2, f.getName()));
                else
                    copyFile(f, f2);
                }
            }
        else //f1 is a file
            {
            // A file copied onto a directory lands as directory/name, which goes through the
            // no-overwrite check again.
            if (f2.isDirectory())
                copyFile(f1, new File(f2, f1.getName()));
            else
                doCopyFileWithRetry(f1, f2);
            }
        } // end copyFile

    /**
     * Delete the indicated file path.  
     * 
     * @param fname
     */
    public static boolean deletePath(String fname)
        { return deleteFile(new File(fname)); }

    /** 
     * Delete the indicated file.
     * 
     * @param f
     */
    public static boolean deleteFile(File f)
        {
        // A path that does not exist counts as deleted and returns true.
        if (f.exists())
            {
            int ctr = 0;
            // Children are removed before their directory, because a non-empty directory cannot be
            // deleted. Failures are counted but do not stop the walk.
            if (f.isDirectory())
                {
                File sub[] = f.listFiles();
                for (int i = 0; i < sub.length; i++)
                    if (!deleteFile(sub[i]))
                        ctr++;
                }
            if (!f.delete())
                ctr++;
            if (ctr > 0)
                return false;
            }
        return true;
        } // end deleteFile

    /**
     * Check to see whether the current context can delete the named file.
     *
     * @param  fileName     Full path of file to be checked.
     *
     * @return true if file can be deleted and false otherwise.
     *
     */
    public static boolean checkDeleteFile(String fileName)
        {
        SecurityManager sm = System.getSecurityManager();
        try
            {
            if (sm != null)
                sm.checkDelete(fileName);
            return true;
            }
        catch (Exception e)
            {
            return false;
            }
        } // end checkDeleteFile

    /**
     * Create the indicated file.
     * 
     * @param fname
     */
    public static boolean createFile(String fname)
        {
        File f = new File(fname);
        // Returns false if the file already exists. I/O errors become an unchecked
        // SearchRuntimeException.
        try { return f.createNewFile(); }
        catch (java.io.IOException e)
            { throw new SearchRuntimeException(e); }
        } // end createfile

    /** 
     * Create the indicated dir.
     * 
     * @param fname
     */
    public static boolean createDir(String fname)
        {
        File dir = new File(fname);
        if (dir.exists()) return true;      // already there, we did our part.
        return dir.mkdirs();                // create and return the result
        } // end createDir
    
    
    public static boolean makeEmptyDir(String fname)
        {
        File dir = new File(fname);
        // Removes the whole existing tree first. The result is that of mkdirs.
        if (dir.exists())
            if (!deleteFile(dir))
                throw new RuntimeException(
                		"Could not remove directory " + fname);
        return dir.mkdirs();
        }
    
    public static long getSizeBytes(String fname)
        {
        return getSizeBytes(new File(fname));
        }
    
    public static long getSizeBytes(File file)
        {
        // Directories add only the sizes of the files below them.
        if (file.isFile())
            return file.length();
        long sum = 0;
        File subs[] = file.listFiles();
        if (subs == null)
            return 0;
        for (int i =0; i < subs.length; i++)
            sum += getSizeBytes(subs[i]);
        return sum;
        }
    
    public static boolean fileExists(String fname)
        {
        File f = new File(fname);
        return f.exists() && f.isFile();
        }
    
    public static boolean directoryExists(String dirName)
        {
        File d = new File(dirName);
        return d.exists() && d.isDirectory();
        }
    
    public static byte[] fileToBytes(String filename)
        {
        try
            { return fileToBytesIfExists(filename); }
        catch (FileNotFoundException e)
            {
            // A missing file gives null instead of an exception.
            return null;
            }
        }

    /**
     * read from file into byte array.  
     * 
     * @param filename from which to read
     * @return byte array
     * @throws FileNotFoundException if file was not found.  
     */
    public static byte[] fileToBytesIfExists(String filename) 
        throws FileNotFoundException
        {
        File f = new File(filename);
        int length = (int) (f.length());
        byte[] v = new byte[length];
        try
            {
            InputStream in = new BufferedInputStream(new FileInputStreamWithChunking(filename));
            try
                {
                // The whole file must arrive in one read call. A short count is reported as an
                // error, not retried. An empty file gives an empty array.
                if (length != in.read(v))
                    throw new RuntimeException(
                        "Can't read " + Integer.toString(length) + " bytes from filename");
                }
            finally 
                { in.close(); }
            }
        catch (FileNotFoundException e)
            { throw e; }
        catch (IOException e)
            { throw new RuntimeException(e);}
        return v;
        }

    public static String fileToString(String filename)
        {
        // A null result is reported as either a missing file or content that is not UTF-8.
        String result = UTF8.convert(fileToBytes(filename));
        if (result == null) throw new RuntimeException(
            "File is not UTF-8 or doesn't exist " + filename);
        return result;
        }

    public static void stringToFile(String filename, String val)
        {
        try
            {
            // Replaces any existing file and writes with the platform default encoding.
            // PrintStream keeps write errors to itself, so only a failure to open reaches the
            // catch.
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            out.print(val);
            out.close();
            }
        catch (IOException e)
            { throw new RuntimeException(e); }
        }

    /** 
     * Compare the binary content of two files.
     *  
     * @param f1
     * @param f2
     * @return true if the contents are the same, or if neither file exists.
     */
    public static boolean compareFiles(String f1, String f2)
        {
        byte b1[] = fileToBytes(f1);
        byte b2[] = fileToBytes(f2);
        // Two missing files compare as equal.
        if (b1 == null && b2 == null) return true;
        if (b1 == null || b2 == null) return false;
        if (b1.length != b2.length) return false;
        for (int i = 0; i < b1.length; i++)
            {
            if (b1[i] != b2[i]) return false;
            }
        return true;
        }

    /**
     * Count the number of non-overlapping occurrences of a string in a file.
     * Occurrences spanning a line boundary are not counted.
     */
    public static int countInFile(String fileName, String arg)
        throws FileNotFoundException
        {
        int count = 0;
        int argLength = arg.length();
        try
            {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            try
                {
                String line;
                while ((line = in.readLine()) != null)
                    {
                    // Starting at -argLength makes the first search begin at 0. Each later search
                    // starts after the previous match, so "aa" in "aaa" counts once.
                    int i = -argLength;
                    for (;;)
                        {
                        i = line.indexOf(arg, i + argLength);
                        if (i < 0) break;
                        ++count;
                        }
                    }
                }
            finally
                { in.close(); }
            }
        catch (FileNotFoundException e)
            { throw e; }
        catch (IOException e)
            { throw new RuntimeException(e); }
        return count;
        }
    
    /** 
     * Delete any file which was produced during a tx, but it did not
     * exist before.  If this operation fails, report on the troubled
     * files.
     * 
     * @param before array of files 
     * @param dir directory with after files
     * @param t caused by the failure of TX.
     * @throws SearchRuntimeException on file failure.
     */
    public static  void revert(
            File[] before, File dir, Throwable t)
        {
        // Matching uses File.equals on paths, so entries in before must be built the way
        // dir.listFiles builds them. Files present before are not restored if they have gone.
        HashSet s = new HashSet();
        for (int i = 0; i < before.length; i++)
            s.add(before[i]);
        File[] after = dir.listFiles();
        String couldNotDelete = null;
        for(int i = 0; i < after.length; i++)
            {
            if (s.contains(after[i])) continue;
            // Deletes whole subtrees. Names that could not be deleted are collected, so the error
            // lists every failure at once, with t as the cause.
            if (!deleteFile(after[i]))
                {
                if (couldNotDelete != null)
                    couldNotDelete += ", " + after[i].getName();
                else
                    couldNotDelete = after[i].getName();
                }
            }
        if (couldNotDelete != null)
            throw new SearchRuntimeException(
            		"Could not delete file(s) : " + couldNotDelete, t);
        }
    
    public static int countFiles(String path)
        { return countFiles(new File(path)); }
    
    public static int countFiles(File f)
        {
        if (!f.exists()) return 0;
        // Counts only regular files. Directories themselves add nothing.
        if (f.isFile()) return 1;
        if (f.isDirectory())
            {
            int count = 0;
            File[] sub = f.listFiles();
            for (int i = 0; i < sub.length; i++)
                count += countFiles(sub[i]);
            return count;
            }
        // Reached only when the path exists but is neither a file nor a directory.
        throw new SearchRuntimeException("Internal Error");
        }
    public static String fs = System.getProperty("file.separator");

    }
// end FileUtils
///////////////////////////////////////////////////////////////////////////////////////////
