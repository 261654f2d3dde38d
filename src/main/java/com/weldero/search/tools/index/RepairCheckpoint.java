package com.weldero.search.tools.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.Index;
import com.weldero.search.index.metadata.Field;
import com.weldero.search.index.metadata.MetadataPart;
import com.weldero.search.index.metadata.TextFieldMaintenance;
import com.weldero.search.tools.profile.ConsoleReport;
import com.weldero.search.tools.profile.DefaultProfiler;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profiler;
import com.weldero.search.util.WriteThreadAssertor;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.LogFormatter;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
* Perform maintenance on an index: print the memory stats, verify the indices
* or inspect the dictionaries.
*/
public class RepairCheckpoint implements GridConstants
{
	/**
	* The argument list definition to pass to an ArgumentUtil object.
	*/
	public static String fArguments = "-level K " +
	                                  "-iniFile iniFile " +
	                                  "-indexengine iename " +
	                                  "[-verbose false] " +
	                                  "[-outfile out]";

	/** Level to simply print out the memory stats. */
	public static final int LEVEL_0_MEMORYSTATS = 0;

	/** Level to just verify the indexes. */
	public static final int LEVEL_1_INDICES = 1;

	/** Level to inspect and if possible compress some dictionaries. */
	public static final int LEVEL_2_DICTIONARIES = 2;

	/**
	* Program that checks/repairs an index.
	*
	* @param ini a ini parsed config file
	* @param ieSection the index engine section
	* @param level the action to perform
	*		0 indicates do not do anything, just print the stats
	*		1 indicates to verify the indices
	*		2 indicates to inspect and if possible compress the dictionaries.
	* @param verbose if true, output all index stats
	*/
	public static void doMaintenance(Ini ini, IniSection ieSection, int level, boolean verbose)
	{
		// lock the index with an index.lck file
		File lockFile = new File(ieSection.getNonNullString("IndexDirectory")
								 + File.separator + "index.lck");
		RandomAccessFile rwf;
		try
		{
			lockFile.createNewFile();
			rwf = new RandomAccessFile(lockFile,"rw");
			// A null result means another process already holds a lock on index.lck; maintenance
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

		// The lock must be taken before this point so no other tool opens the same index directory
		// concurrently.
		Index index = new Index(ini, ieSection, 1, true);
		IMetadata metadata = index.getMetadata();

		// Each level selects at most one action; level 0 selects neither and only reports.
		boolean doVerifyIndices = (level == LEVEL_1_INDICES);
		boolean doDictionaryOptimizations= (level == LEVEL_2_DICTIONARIES);

		Log.log.write(MessageFormat.format("Analyzing Index {0} ({1} KB)", index.getIndexDirectory(), 
			new Long(metadata.getSpace()/1024L)), 4);

		// Verify the indices
		if (doVerifyIndices)
		{
			Log.log.write(MessageFormat.format("Verifying Indices", new Object[0]), 4);
			IndicesMaintenance operation = new IndicesMaintenance(index);
			metadata.doMaintenance(operation);
		}


		// Initialize the TextFieldMaintenance and run it (do the optimizations)
		if (doDictionaryOptimizations)
		{     
			Log.log.write(MessageFormat.format("Inspect dictionaries ", new Object[0]), 4);
			TextFieldMaintenance operation = new TextFieldMaintenance(metadata.getMaxInternalObjectID(), (MetadataPart)metadata);
			metadata.doMaintenance(operation);
		}

		// The memory profile always runs for level 0, and for levels 1 and 2 only with -verbose,
		// after their maintenance step.
		if (verbose || level == LEVEL_0_MEMORYSTATS)
		{
			Profiler profiler = new DefaultProfiler(ProfileType.MEMORY, ProfileLevel.FIELDS_COMPONENTS);
			profiler.profile(index);
			profiler.report(new ConsoleReport());
		}
		// Unlike the earlier message this logs raw bytes rather than KB; for example 2097152 here
		// was logged as 2048 KB before.
		Log.log.write(MessageFormat.format("Indexsize after maintenance ({0})", new Long(metadata.getSpace())), 4);

		// Level 0 only reads, so nothing is written back for it.
		if (level > LEVEL_0_MEMORYSTATS)
		{
			index.forceMaintenanceDumpToDisk();
		}
		// Keeps the file reachable until here: collecting it would close the channel and drop the lock.
		Reference.reachabilityFence(rwf);
	}

	/**
	* Entry point of the RepairCheckpoint class.
	* This attempts to parse the given arguments and calls doMaintenance if successful.
	*
	* @param args command line arguments passed in to this class
	*/
	public static void main (String[] args)
	{
		try
		{
			// Exit status is 0 only when maintenance completed; failures and usage errors both
			// give 1.
			if ( doMaintenance(args) ) System.exit(0);
			System.exit(1);
		}
		catch (InvalidArgumentsException iae)
		{
			System.err.println("Usage: RepairCheckpoint " + fArguments);
			System.exit(1);
		}
	}

	/**
	* Does maintenance.  This parses out the arguments and determines what action to perform.
	*
	* @param args command line arguments passed in to this class
	* @return if the action was performed successfully
	*/
	public static boolean doMaintenance(String[] args) throws InvalidArgumentsException
	{
		ArgumentUtil au = new ArgumentUtil(fArguments);
		au.storeArgs(args);

		// logfile
		String logFileName = au.getStringArg("outfile", null);
		// verbose
		boolean verbose    = au.getBoolArg("verbose", false);
		// one of the LEVEL_XXX actions
		int level          = au.getIntArg("level", LEVEL_0_MEMORYSTATS, LEVEL_2_DICTIONARIES);

		Ini ini = new Ini(au.getStringArg("iniFile"));
		IniSection ieSection = ini.getSectionOrException("IndexEngine_" + au.getStringArg("indexengine"));

		try
		{
			// The creation status depends only on whether -outfile was given.
			int logCreationStatus = (logFileName != null) ? 1 : 3;
			Log.log = new Log.Basic(logFileName,
									logCreationStatus,
									0,
									verbose ? 5 : 4,
									new OutputLogFormatter());

			// This process holds the index lock, so its thread is the index's write thread.
			WriteThreadAssertor.enterWrite();
			doMaintenance(ini, ieSection, level, verbose);
			return true;
		}
		catch (Exception e)
		{
			// If the Log.Basic constructor itself threw, this goes to the log that was in place
			// before.
			Log.log.write("Maintenance failed!", e, 2);
		}
		finally
		{
			WriteThreadAssertor.leaveWrite();
		}
		return false;
	}
	
	private static class OutputLogFormatter implements LogFormatter {
		/**
		 * No version header is written, so there is none to parse back.
		 */
		public void writeVersion(PrintWriter out) throws IOException {
			// Nothing to write
		}
		public int parseVersion(String line) {
			return -1;
		}
		
		public void write(PrintWriter out, String action, String extra, int logLevel)
				throws IOException {
			// An empty action writes nothing at all; extra is appended after " - " only when
			// non-empty.
			if (action.length() > 0) {
				out.write(action);
				if (extra.length() > 0) {
					out.write(" - ");
					out.write(extra);
				}
				out.println();
				out.flush();
			}
		}

		public void write(PrintWriter out, String extraDesc, Throwable e, int logLevel) throws IOException {
			out.println(extraDesc);
			e.printStackTrace(out);
		}
	}

	/**
	*
	* Implementation of the Maintenance Operation Interface
	* Initialized by its constructor and inspects the Fields of the Metadata
	* Composite
	*
	*/
	private static class IndicesMaintenance implements MaintenanceOperation
	{
		private MetadataPart fMetadata = null;
		ArrayList fServices = null;

		public IndicesMaintenance(Index index)
		{
			fMetadata = index.fMetadata;
			fServices = new ArrayList();
		}

		/**
		 * Rebuild services are only collected here; none run until done, which executes them all
		 * in one call.
		 */
		public void visitField(Field field)
		{
			fServices.add(field.getRebuildService(fMetadata));
		}

		public void done()
		{
			// Now we can execute the scheduled service of the different fields
			fMetadata.executeServices((Field.FieldService[])fServices.toArray(new Field.FieldService[fServices.size()]));
		}
	}
}
