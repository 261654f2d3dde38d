package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.util.GeneralUtils;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.LogFormatter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public
abstract class AbstractLogAnalyzer
	implements FileFilter
{
		// Lowercase name shared by the log files
	protected String fCommonNameForLogs;
		// Array containing the Log File Objects
	protected File[] fLogFiles;
		// Log file that was specified in the Ini File
	protected File fIniLogFile;
	
	public
	AbstractLogAnalyzer (IniSection baseSection)
	{
		String logfile = baseSection.getPathOrNull ("Logfile");
		fIniLogFile = new File (logfile);
		if (!fIniLogFile.exists())
			throw new SearchRuntimeException ("Can't find file "+logfile);
		fCommonNameForLogs = fIniLogFile.getName ().toLowerCase ();
	}
	
	public
	AbstractLogAnalyzer (String logfileName)
	{
		fIniLogFile = new File (logfileName);
		if (!fIniLogFile.exists())
			throw new SearchRuntimeException ("Can't find file "+logfileName);
		fCommonNameForLogs = fIniLogFile.getName ().toLowerCase ();
	}
	
	public
	boolean accept
		(File pathname)
	{
		// A file matches if its lowercase name contains the configured name, e.g. a rotated file
		// with a suffix; .lock files are skipped.
		String lower = pathname.getName ().toLowerCase ();
			// Ignore special lock files.
		if (!lower.endsWith (".lock") 
				// Otherwise, everything that contains the filename specified in the ini file.
		 && (lower.indexOf (fCommonNameForLogs) != -1))
			return true;
		
		return false;
	}
	
	protected
	void findLogFiles ()
	{
		File parent = fIniLogFile.getParentFile ();
		// A path without a directory part yields just that file; otherwise the matching files are
		// sorted by path, since File does not guarantee the order listFiles returns.
		if (parent == null)
			fLogFiles = new File[] { fIniLogFile };
		else {
			fLogFiles = parent.listFiles (this);
			Arrays.sort (fLogFiles);
		}
	}
	
	protected
	boolean parseLog
		(File f)
	{
		StreamUTF8Reader sr = new StreamUTF8Reader (f.getAbsolutePath());
		String temp;
		
		int version = 0;
		
		try {
			while (null != (temp = sr.readLine()))
			{
				// Marker lines only signal an appended log and are not parsed as entries.
				if (temp.indexOf (Log.appendLogString) >= 0)
				{
						// Do activities needed at the beginning of an Appended Log File
					appendedLogBegins ();
				}
				else {
					// Version lines switch the format for following lines; 0 is assumed until one
					// appears, and versions other than 0 and 1 abort the file.
					int newversion = LogFormatter.File.instance.parseVersion (temp);
					if (newversion != -1)
						version = newversion;
					else if (version == 0 ||	version == 1) {
						parseFileFormatterVersion (temp, version);
					} else {
						throw new SearchRuntimeException ("Unknown log version "+version+".");
					}
				}
			}
		} finally {
			sr.close();
		}
		return false;
	}
	
	protected
	void parseFileFormatterVersion
		(String temp, int version)
	{
			// [time]:[thread]:[tag]:message
		try {
			String[] elements = temp.split (":");
			int position = 0;
			
			// Parse Date
			long date = -1;
			int tag = -1;
			String msg = "", thread="";
			
			// Lines with two fields or fewer, or with a non-numeric first field, are ignored.
			// Example: version 1 line 123:main:7:Hi:x gives date 123, thread main, tag 7, msg Hi,
			// details x; further colon parts are dropped.
			if ((elements.length > 2) && (elements[position].matches ("^[0-9]+$")))
			{
				date = Long.parseLong (elements[position++]);
				
				// Parse Thread
				if ((elements.length > position) && (version == 1))
					thread = elements[position++];

				// PARSE TAG
				if (elements.length > position)
				{
					String strTag = elements[position++];
					// A non-integer tag leaves tag = -1.
					if (GeneralUtils.isInteger (strTag))
						tag = Integer.parseInt (strTag);
				}			
				// PARSE message
				if (elements.length > position)
					msg = elements[position++];
				
				// PARSE message details
				String details = "";
				if (elements.length > position)
					details = elements[position];
				
				parseLine (date, thread, tag, msg, details);
			}
		}
		catch (Throwable t)
		{
			throw new SearchRuntimeException ("Error in line ("+temp+")", t);
		}
	}
	
	public
	void start()
	{
		findLogFiles ();
		
		prepareToParseLog ();
		// fLogFiles[0] is parsed first, the rest from the last index down to 1.
		parseLog (fLogFiles[0]);
		
		for (int i = fLogFiles.length-1; i > 0; i--)
		{
			prepareToParseLog ();
			parseLog (fLogFiles[i]);
		}
	}
	
	public
	abstract
	void parseLine
  	(long dat, String thread, int tag,
     String msg, String details);
	
	protected
	abstract
	void prepareToParseLog ();
	
	protected
	abstract
	void appendedLogBegins ();
	
	public static
	void main (String[] args)
	{
		System.out.println ("Not implemented yet");
	}
	
}
