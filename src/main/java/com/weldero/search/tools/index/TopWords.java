package com.weldero.search.tools.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Config;
import com.weldero.search.index.ConfigController;
import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.search.index.content.IndexObject;
import com.weldero.search.index.content.PostingsWordIteratorWithIndexIndexInfo;
import com.weldero.search.index.content.subindex.ResourceCache;
import com.weldero.search.index.content.subindex.SubIndex;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;
import com.weldero.util.UTF8StringRange;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.util.Iterator;

/**
* Writes out the words of the index with their number of occurrences to the specified
* output file. You can choose whether it outputs all words or just core words. It outputs
* words of length one through maxLength that occur at least the minimum number of times
* specified (or all words if -minOccurrence N is not specified).
*/
public class TopWords
{
	/**
	* The argument list definition to pass to an ArgumentUtil object.
	*/
	public static String argspec = "-config configFile " +
								   "-indexengine iename " +
								   "-outfile out " +
								   "[-minOccurrence N] " +
								   "[-maxLength K] " +
								   "[-allWords true]";

	private Ini ini;
	private IniSection section;
	private ConfigController cc;
	private Config cfg;
	private String indexDir;
	private int minOccurrence;
	private int maxLength;
	private boolean bAllWords;
	private String outFile;
	private StreamUTF8Writer suw;

	/**
	* Entry point of the TopWords class.  This attempts to parse the given arguments
	* and calls doTopWords.
	*
	* @param args command line arguments passed in to this class
	*/
	public static void main(String[] args)
	{
		GeneralUtils.checkJavaVersion();

		try
		{
			if ( doTopWords(args) ) System.exit(0);
			System.exit(1);
		}
		catch (InvalidArgumentsException e)
		{
			System.err.println("Usage: TopWords " + argspec);
			System.err.println(" -minOccurrence N specifies the minimum number of occurrences of a word");
			System.err.println(" -maxLength K specifies the maximum length of a word");
			System.err.println(" -allWords true outputs all words instead of just core words");
			System.exit(1);
		}
	}

	/**
	* Writes out the words based on arguments passed in.
	*
	* @param args assorted string arguments
	* @return if this action was performed successfully
	* @exception InvalidArgumentsException if arguments are invalid
	*/
	public static boolean doTopWords(String[] args) throws InvalidArgumentsException
	{
		ArgumentUtil au = new ArgumentUtil(argspec);
		au.storeArgs(args);

		// With the default 0 the count filter keeps every word with a non-negative total.
		int minOccurrence = au.getIntArg("minOccurrence", 0);

		if(minOccurrence < 0)
		{
			throw new InvalidArgumentsException(argspec);
		}

		// Default maximum length is 127
		int maxLength = au.getIntArg("maxLength", 127);

		// maxLength must lie in 1..127; anything else is treated as a usage error.
		if(maxLength < 1 || maxLength > 127)
		{
			throw new InvalidArgumentsException(argspec);
		}

		boolean bAllWords = au.getBoolArg("allWords", false);

		String outFile = au.getStringArg("outfile");
		String iniFile = au.getStringArg("config");
		String indexEngine = au.getStringArg("indexengine");

		try
		{
			// The constructor does all the work, so reaching the return means the output file was
			// fully written.
			new TopWords(iniFile, minOccurrence, maxLength, bAllWords, outFile, indexEngine);
				return true;
		}
		catch (Exception e)
		{
			// The error may not have reached the output file, so it is also reported here
			System.err.println("TopWords had an error \n"
								+ e.getClass().getName() + " : " + e.getMessage());
		}
		return false;
	}

	public TopWords(String iniFile, int minOccurrence, int maxLength, boolean bAllWords,
					String outFile, String indexEngine)
	{
		this.minOccurrence = minOccurrence;
		this.maxLength = maxLength;
		this.outFile = outFile;
		this.bAllWords = bAllWords;

		ini = new Ini(iniFile);
		section = ini.getSectionOrException("IndexEngine_" + indexEngine);
		indexDir = section.getNonNullString("IndexDirectory");

		// The global resource cache is initialised before writeWords opens any sub index.
		ResourceCache.initGlobalResourceCache(section);

		writeWords();
	}

	private void writeWords()
	{
		try
		{
			suw = new StreamUTF8Writer(outFile);
			cc = new ConfigController(indexDir, "livelink", false);
			cfg = cc.getCurrentConfig();
			runIterators();
		}
		catch(Exception e)
		{
			// suw is null if opening the output file failed, in which case the error is only
			// rethrown.
			if (suw != null)
			{
				suw.write("TopWords had an error \n"
							+ e.getClass().getName() + " : " + e.getMessage());
			}

			// Checked exceptions are wrapped so the constructor can propagate them without
			// declaring them.
			if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
			else
			{
				throw new SearchRuntimeException(e);
			}
		}
		finally
		{
			// The config is released only if a controller was created.
			if (cc != null)
			{
				cc.releaseConfig(cfg);
				cc.done();
			}
			if (suw != null)
			{
				suw.done();
			}
		}
	}

	private void runIterators()
	{
		IndexObject io = new IndexObject(cfg, new LivelinkTokenizer());
		Iterator it = cfg.getSubIndexIterator();

		while(it.hasNext())
		{
			SubIndexCommonInfo sici = (SubIndexCommonInfo) it.next();

			// Every sub index is added before the word iterator is created, so words come from all
			// of them.
			io.add(new SubIndex(sici));
		}

		PostingsWordIteratorWithIndexIndexInfo wi =
				io.getPostingsWordIterator(UTF8StringRange.create(), bAllWords);

		// The iterator must be advanced once before the first hasCurrentWord check.
		wi.nextWord();

		while (wi.hasCurrentWord())
		{
			byte[] word = wi.getCurrentWord();
			// Length counts bytes up to the terminator, so maxLength limits UTF-8 bytes; a
			// two-byte character counts twice.
			int length = UTF8String.nullTermLength(word);

			if(length > maxLength)
			{
				// Every skip path must advance the iterator, otherwise the loop would revisit the
				// same word forever.
				wi.nextWord();
				continue;
			}

			// Ignore words that begin with "<"
			if(word[0] == '<')
			{
				wi.nextWord();
				continue;
			}

			IndexIndexInfo iii = wi.getIndexIndexInfo();
			long nOccurrences = 0;

			// it is reused to walk every sub index again for each word, summing counts; 3 in one
			// and 5 in another give 8.
			it = cfg.getSubIndexIterator();

			while(it.hasNext())
			{
				SubIndexCommonInfo sici = (SubIndexCommonInfo)it.next();

				// A false result skips a sub index without adding to the total.
				if(!iii.setCurrentInfo(sici.subIndexName))
				{
					continue;
				}

				nOccurrences += iii.getNOccurrences();
			}

			if(nOccurrences >= minOccurrence)
			{
				// Output lines have the form "word count", with the word converted only up to its
				// terminator.
				suw.write(UTF8.convert(word, 0, UTF8String.nullTermLength(word)) + " " + nOccurrences);
			}

			wi.nextWord();
		}

		wi.done();
	}
}
