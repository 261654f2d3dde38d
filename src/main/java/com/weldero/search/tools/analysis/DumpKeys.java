package com.weldero.search.tools.analysis;

import com.weldero.search.index.Index;
import com.weldero.search.index.TransactionManagerImpl;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;

/**
	Class DumpKeys writes the keys of the index of the index engine or
	search engine named by an inifile section to a dump file or stdout.
*/
public class DumpKeys {

	public static final String sArgSpec  = "-inifile inifile -sectionName completeSearchORIndexEngineSectionName [-log logfilename] [-output filename]";
	public static final String sDefaultLogFile = "dumpkeys.log";
	public static final String sDefaultOutput = null;
	public static final boolean sDefaultLoadMetadataFromLogs =
		false;
	public static final String sKeyByte_New         = "n";
	public static final String sKeyByte_Add         = "a";
	public static final String sKeyByte_Replace     = "r";
	public static final String sKeyByte_Modify      = "m";
	public static final String sKeyByte_Delete      = "d";
	public static final String sKeyByte_CheckPoint  = "c";

	protected Ini                        fIni;
	protected DumpWriter                 fOut;

	public DumpKeys(Ini ini, DumpWriter out){
		fIni = ini;
		fOut = out;
	}

	// Loads the index with key dumping to fOut enabled, then flushes
	// the output.
	public void dump () {
		int mode = 1;

		// Set before create so the index writes its keys to fOut while loading; the field is
		// static, so one dump target is shared process-wide.
		Index.sStreamToDumpKeys = fOut;
		TransactionManagerImpl.create (fIni,
				 					   fIni.def,
									   mode,
									   2,
                                       false);
		// Flushes the lines still held in the DumpWriter buffer.
		fOut.sync(); // To disk
		Log.log.write ("dumpkeys finished", 0);

	}

	/**
		Command line entry point, see sArgSpec.
	*/
	public static
	void main (String[] args)
	{
		GeneralUtils.checkJavaVersion ();

		ArgumentUtil aargs = new ArgumentUtil (sArgSpec);
		try {
			aargs.storeArgs (args);

			String outN = aargs.getStringArg ("output", sDefaultOutput);
			// An existing output file is never overwritten; with no -output, outN stays null.
			if (outN != null && (new File (outN)).exists ()) {
				System.err.println ("Output file " + outN
									+ " exists.  Will not overwrite. Exiting." );
				System.exit (1);
			}
			else {
				Log.init (aargs.getStringArg ("log", sDefaultLogFile),
								0,
							   	1,
							   	5);
				DumpKeys dk = new DumpKeys (
					new Ini (aargs.getStringArg ("inifile"),
							 aargs.getStringArg ("sectionName")),
					new DumpWriter ( outN)
				 );
				dk.dump ();
				System.exit (0);
			}
		} catch (InvalidArgumentsException e) {
			System.err.println ("Usage: " + sArgSpec);
			System.err.println (
			  "  where sectionName must be the complete section name (including prefix)"
			+ " as seen in the inifile.  The section should refer to the"
			+ " appropriate IndexEngine or SearchEngine section of the inifile,");
			System.err.println ("        logfilename defaults to " + "\"" + sDefaultLogFile + "\",");
			System.err.println ("        output defaults to stdout,");
			System.err.println ("        and loadmetadatafromlogs is"
				+ (sDefaultLoadMetadataFromLogs
					 ? " selected by default"
					 : " not selected by default")
				+ "."
			);
			System.err.println ("Note that DumpKeys must be started with "
								+ "-XmxMEMM large enough to load the index.");
		}
	}

	/**
		Special (efficiency) writer used only to write dumpkeys files.
		The methods are unsynchronized.
	 */
	public static class DumpWriter extends StreamUTF8Writer {
		public DumpWriter (String fileName){
			super (fileName);
		}

		public final static String sNewline =
			System.getProperty ("line.separator");

		/**
			Length of longest possible line incl. newline
			insure that the buffer has at least this much
			space free always.
		*/
		public static int sMaxLineLength = 1024;

		/**
			Size of the buffer
		*/
		public static int sBufferSize = sMaxLineLength * 50;

		/**
		 * sBufferSize is computed once at class load, so a later change to sMaxLineLength does not
		 * resize new buffers.
		 */
		protected StringBuffer fBuf = new StringBuffer(sBufferSize);


		/**
			If the buffer has less than 'sMaxLineLength' characters
			left dump and truncate the dump buffer or the dumping is
			forced by means of 'force' .
		*/
		protected void dump (boolean force) {
			// Flushes before a line when fewer than sMaxLineLength chars are free; e.g. capacity
			// 51200 flushes once length passes 50176. A longer line can grow the StringBuffer and
			// so raise capacity().
			if ( force ||
				 ( fBuf.capacity() - fBuf.length() < sMaxLineLength )) {
				writeNoNL(fBuf.toString());
			  // delete keeps the capacity, so the threshold stays the same.
			  fBuf.delete(0, fBuf.length());
			}
		}

		/**
			Dump a line of the dumpkeys file.
			Write 'dumptype' and 'dataid' separated by space,
			followed by the line-separator.
			If the buffer looks as it will overflow by next line,
			dump now.
		*/
		public void write(String dumptype, String dataid) {
			dump(false);
			fBuf.append(dumptype);
			fBuf.append(" ");
			fBuf.append(dataid);
			fBuf.append(sNewline);
		}

		public void sync() {
			// Buffered lines go to the stream before the underlying sync.
			dump(true);
			super.sync();
		}
	}
	
} // class DumpKeys
