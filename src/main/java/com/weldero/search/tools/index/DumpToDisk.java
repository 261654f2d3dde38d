/*
 * Flushes an index engine's in-memory data to disk from the command line. The arguments name an
 * ini file and an engine, whose IndexEngine_ section gives the index directory. Before opening the
 * Index, the code creates and locks index.lck in that directory and refuses to run if the lock is
 * held. It then forces the dump and commits it. The doDumpToDisk overloads chain from raw
 * arguments to an ini file and section, so callers can enter at any level.
 */
package com.weldero.search.tools.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.index.Index;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;

/**
 * Use Index in read-write mode to force memory index data to disk.
 */
public class DumpToDisk implements GridConstants {
	/**
	 * The argument spec that ArgumentUtil parses and that the usage line prints.
	 */
	public static String argspec = "-iniFile iniFile -indexengine iename";
	public static void main (String args[]) {
		GeneralUtils.checkJavaVersion ();
		try {
			doDumpToDisk (args);
			System.out.println ("Dump complete.");
			System.exit (0);
		}
		catch (InvalidArgumentsException e) {
			System.err.println ("Usage: DumpToDisk " + argspec);
			System.exit (1);
		}
		catch (Throwable e) {
			// Any other Throwable prints its class name and message and ends with exit status 1.
			System.out.println ("Dump failed - " + e.getClass ().getName () + 
				" - " + e.getLocalizedMessage ());
			System.exit (1);
		}
	}
	public static void doDumpToDisk (String args[]) throws 
			InvalidArgumentsException {
		ArgumentUtil au = new ArgumentUtil (argspec);
		au.storeArgs (args);
		String iniFile = au.getStringArg ("iniFile");
		String indexEngine = au.getStringArg ("indexengine");
		
		doDumpToDisk (iniFile, indexEngine);
		
	}
	public static void doDumpToDisk (String iniFile, String indexEngine) {
		Ini ini = new Ini (iniFile);
		IniSection ieSection = ini.getSectionOrException ("IndexEngine_" + indexEngine);
		doDumpToDisk (ini, ieSection);
	}
	public static void doDumpToDisk (Ini ini, IniSection ieSection) {
		//	Lock the index and open it read-write
		File lockFile = new File (ieSection.getNonNullString ("IndexDirectory") +
			File.separator + "index.lck");
		RandomAccessFile rwf;
		try {
			// createNewFile creates the file only if it is absent, so an existing lock file is
			// reused.
			lockFile.createNewFile ();
			rwf = new RandomAccessFile (lockFile, "rw");
			// tryLock returns null when another program holds the lock, and the tool then stops
			// without touching the index. On success rwf stays open, so the lock lasts through the
			// dump.
			if (null == rwf.getChannel ().tryLock ()) {
				rwf.close ();
				throw new SearchRuntimeException ("Index is already locked.");
			}
		}
		catch (IOException e) {
			// I/O failures on the lock file are rethrown unchecked as SearchRuntimeException.
			throw new SearchRuntimeException (e);
		}
		// The Index is opened only once the lock is held. The dump is then committed with the
		// label DumpToDisk.
		Index index = new Index (ini, ieSection, 1, true);
		index.forceDumpToDisk ();
		index.commitUpdate ("DumpToDisk");
		// Keeps the file reachable until here: collecting it would close the channel and drop the lock.
		Reference.reachabilityFence (rwf);
	}
}
