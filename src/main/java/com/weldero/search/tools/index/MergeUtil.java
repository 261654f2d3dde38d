package com.weldero.search.tools.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.index.DeleteMask;
import com.weldero.search.index.Index;
import com.weldero.search.index.content.subindex.MergeSubIndexIteratorIterator;
import com.weldero.search.index.content.subindex.ResourceCache;
import com.weldero.search.index.content.subindex.SubIndexMaker;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;

/**
* Merge sub indexes together into one sub index.
*/
public class MergeUtil implements GridConstants
{
	/**
	* The argument list definition to pass to an ArgumentUtil object.
	*/
	public static String argspec = "-config configFile " +
								   "-indexengine iename " +
								   "-start startAtZero " +
								   "-length len " +
								   "[-commit true]";

	/**
	* Entry point of the MergeUtil class.  This attempts to parse the given arguments
	* and calls doMerge.
	*
	* @param args command line arguments passed in to this class
	*/
	public static void main(String[] args)
	{
		// Only argument errors are caught here; a lock failure surfaces as a
		// SearchRuntimeException thrown out of main.
		try
		{
			doMerge(args);
		}
		catch (InvalidArgumentsException e)
		{
			System.err.println("Usage: MergeUtil " + argspec);
			System.exit(1);
		}
	}

	/**
	* Performs the merge of sub indexes based on arguments passed in.
	*
	* @param args assorted string arguments
	* @exception InvalidArgumentsException if arguments are invalid
	*/
	public static void doMerge(String[] args) throws InvalidArgumentsException
	{
		ArgumentUtil au = new ArgumentUtil(argspec);
		au.storeArgs(args);

		int start = au.getIntArg("start");
		int length = au.getIntArg("length");
		boolean bCommit = au.getBoolArg("commit", false);

		Ini ini = new Ini(au.getStringArg("config"));
		IniSection section = ini.getSectionOrException("IndexEngine_" + au.getStringArg("indexengine"));

		// lock the index with an index.lck file
		File lockFile = new File(section.getNonNullString("IndexDirectory")
								 + File.separator + "index.lck");
		RandomAccessFile rwf;
		try
		{
			// The file's prior existence doesn't matter; exclusion comes from the tryLock below,
			// not from creating the file.
			lockFile.createNewFile();
			rwf = new RandomAccessFile(lockFile,"rw");
			// A null result means another process already holds a lock on index.lck, so the merge
			// stops before the index is opened.
			if (null == rwf.getChannel().tryLock())
			{
				rwf.close();
				throw new SearchRuntimeException("Index is already locked.");
			}
		}
		catch (IOException e)
		{
			throw new SearchRuntimeException(e);
		}

		try
		{
			// This process holds the index lock, so its thread is the index's write thread.
			WriteThreadAssertor.enterWrite();
			ResourceCache.initGlobalResourceCache(section);

			Index index = new Index(ini, section, 1, true);

			DeleteMask dm = index.fMetadata.getDeleteMask();

			MergeSubIndexIteratorIterator mergeIterator = index.getMergeIterator(start, length, dm);
			// A second iterator over the same start/length range is built so makeIndex gets its
			// own one for its last argument, not mergeIterator's position.
			MergeSubIndexIteratorIterator veryVerboseMergeIterator = index.getMergeIterator(start, length, dm);
			String[] mergingIndexes = new String[length];
			for(int i = 0; i < length; i++)
			{
				mergingIndexes[i] = index.fCfg.getSubIndexCommonInfoAt(start + i).subIndexName;
			}

			index.fVerifyIndexing = 3;

			SubIndexMaker si = index.makeIndex("mergeUtil", ini.getSection("IndexMaker"),
											   mergeIterator, mergingIndexes, "commandLine",
											   veryVerboseMergeIterator);

			// Without -commit the merged sub index is still built, but the index config is left
			// unchanged.
			if (bCommit)
			{
				index.fCfg.modifySubIndexes(si);
				index.fConfigController.writeConfig(index.fCfg, "new migrated index " + si.sici.subIndexName);
			}

			index.done();
		}
		catch (Exception e)
		{
			// Any failure here, including one during the commit, ends the process with status 1.
			System.out.println("Merge had an error\n" + e.getMessage());
			System.exit(1);
		}
		finally
		{
			WriteThreadAssertor.leaveWrite();
			// Keeps the file reachable until here: collecting it would close the channel and drop the lock.
			Reference.reachabilityFence(rwf);
		}
	}
}
