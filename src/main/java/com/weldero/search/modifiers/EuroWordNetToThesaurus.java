/*
 * Reads every .ewn file in a directory and folds each synset into one Thesaurus owned by the
 * instance. doLoad lists the files, the File overload opens each one as ISO-8859-1 text, and the
 * reader overload builds EuroWordNetSSEntry objects one after another from the same stream. Each
 * entry's variants are added to the thesaurus together with the literals reached through the
 * supported relations. load and loadAndSave create a fresh instance, so no thesaurus state carries
 * over between calls.
 */
package com.weldero.search.modifiers;

import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.GeneralUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Convert a WordNet dictionary file (.ewn format) to thesaurus (.thesaurus format).
 * Uses only the supported relations (hyponym, hyperonym, causes, fuzzynym).
 */
public class EuroWordNetToThesaurus
{
	private static final int MAX_EWN_PATH           = 6;
	// fields for parsing the dictionary file (private data)
	private static final String[] EWN_SUPPORTED_RELATIONS
												    = 
		{
		                                              "has hyponym",
		                                              "has hyperonym",
		                                              "causes",
		                                              "fuzzynym",
		                                            };

	/**
	 * The path array only ever stores these exact constant references, so the parser can compare
	 * path slots to them with ==.
	 */
	private static final String EWN_VARIANTS        = "VARIANTS";
	private static final String EWN_RELATION        = "RELATION";
	private static final String EWN_LITERAL         = "LITERAL";
	private static final String EWN_INTERNAL_LINKS  = "INTERNAL_LINKS";
	// fields for parsing the dictionary file

	private Thesaurus thesaurus                     = new Thesaurus();
	
	/**
	 * Converts an ewn word to a normal word by
	 * 1) Replacing '_' characters with ' '
	 * 2) Removing '"' characters
	 */
	private static String ewnWordToWord(String ewnWord)
	{
		// For example, "\"has_hyponym\"" becomes "has hyponym", the form matched against
		// EWN_SUPPORTED_RELATIONS.
		StringBuffer buffer = new StringBuffer();

		for (int pos=0; pos<ewnWord.length(); pos++)
		{
			char c = ewnWord.charAt(pos);

			if (c != '"')
			{
				buffer.append((c == '_') ? ' ' : c);
			}
		}

		return buffer.toString();
	}
	private static Tokenizer fContentTokenizer = new LivelinkTokenizer();
    /**
     * Keeps only the first index word the shared tokenizer produces for a literal, or an empty
     * string when it produces none.
     */
    private static String tokenizeWord(String word)
    {
        String iw[] = fContentTokenizer.getIndexWords(word);
        if (iw.length < 1) return "";
        return iw[0];
    }
	
	/**
	 * Represents a single entry in the EuroWordNet dictionary file
	 */
	private class EuroWordNetSSEntry
	{
		Vector fVariants        = new Vector();
		Vector fRelations       = new Vector();
		boolean fEOF            = false; // indicates EOF reached

		/**
		 * Consumes lines from the shared reader until it reads a line with fewer than two
		 * space-separated tokens, such as a blank line, or a level above MAX_EWN_PATH; that
		 * stopping line is consumed. path[n] records the section opened at level n, so deeper
		 * lines know their context.
		 */
		public EuroWordNetSSEntry(BufferedReader reader)
		{
			String[] path = new String[MAX_EWN_PATH];
			String line = null;
			int level = 0;
			try
			{
				for (line = reader.readLine(); line != null; line = reader.readLine())
				{
					String[] a_line = line.trim().split(" ");
					if (a_line.length < 2)
					{
						break;
					}
					level = Integer.parseInt(a_line[0]);
		
					// return entry if we come to the start of the next entry
					if ((level > MAX_EWN_PATH))
					{
						break;
					}
		
					// clear lower levels of hierachy (they shouldn't be present anyway)
					for (int i = level; i < MAX_EWN_PATH; i++)
					{
						// Clearing from the current level down means a new level-2 RELATION line
						// drops the previous relation's mark, while level-3 lines leave path[1]
						// and path[2] intact for the level-4 literals below them.
						path[i] = null;
					}
		
					if (level == 1)
					{
						if (a_line[1].compareTo(EWN_VARIANTS) == 0)
						{
							path[level] = EWN_VARIANTS;
						}
						else
						if (a_line[1].compareTo(EWN_INTERNAL_LINKS) == 0)
						{
							path[level] = EWN_INTERNAL_LINKS;
						}
					}
					else
					if (level == 2)
					{
						if ((path[1] == EWN_VARIANTS) && (a_line[1].compareTo(EWN_LITERAL) == 0))
						{
							fVariants.add(ewnWordToWord(tokenizeWord(a_line[2])));
						}
						else
						if ((path[1] == EWN_INTERNAL_LINKS) && (a_line[1].compareTo(EWN_RELATION) == 0) && (a_line.length > 2))
						{
							// check that the relation is supported
							String relWord = ewnWordToWord(a_line[2]);
		
							// path[2] is marked only when the relation name matches a supported
							// name exactly; otherwise it stays null, and level-4 literals under
							// that relation are ignored.
							for (int i = 0; i< EWN_SUPPORTED_RELATIONS.length; i++)
							{
								if (relWord.compareTo(EWN_SUPPORTED_RELATIONS[i]) == 0)
								{
									path[level] = EWN_RELATION;
									break;
								}
							}
						}
					}
					else
					if (level == 4)
					{
						if ((path[1] == EWN_INTERNAL_LINKS) && (path[2] == EWN_RELATION) && (a_line[1].compareTo(EWN_LITERAL) == 0)
								&& (a_line.length > 2))
						{
							fRelations.add(ewnWordToWord(tokenizeWord(a_line[2])));
						}
					}
				}
		
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// A null line means the stream ran out, and the caller uses fEOF to stop. An entry
			// ended by a blank line leaves fEOF false.
			if (line == null)
			{
				fEOF = true;
			}
		}

		public String[] getVariants()
		{
			// Returns null rather than an empty array; readEuroWordNetDict treats null variants as
			// the end of the dictionary.
			if (fVariants.size() <= 0)
			{
				return null;
			}
			return (String[]) fVariants.toArray(new String[0]);

		}

		public String[] getRelations()
		{
			if (fRelations.size() <= 0)
			{
				return null;
			}
			return (String[]) fRelations.toArray(new String[0]);
		}

	}

	/**
	 * Read an entire EuroWordNet dictionary into the thesaurus
	 */
	protected int readEuroWordNetDict(BufferedReader reader)
	{
		int nEntries = 0;
		EuroWordNetSSEntry entry = null;
		do
		{
			entry = new EuroWordNetSSEntry(reader);

			String[] vars = entry.getVariants();

			// The first entry without variants, such as one produced by two consecutive blank
			// lines, ends reading of the rest of the stream and returns the count so far.
			if (vars == null)
			{
				// no more variants
				return nEntries;
			}
			String[] rels = entry.getRelations();
			nEntries++;

			String[] newTarget;
			if (rels != null)
			{
				// The target passed to addSet is Thesaurus.union of the variants and the related
				// literals, or just the variants when there are no relations.
				newTarget = Thesaurus.union(vars, rels);
			}
			else
			{
				newTarget = vars;
			}
			thesaurus.addSet(vars, newTarget);
		} while (!entry.fEOF);

		return nEntries;
	}

	/**
	 * Read an EuroWordNet dictionary file
	 */
	private int readEuroWordNetDict(File ewnFile)
	{
		try
		{
			// The finally block closes the reader even when parsing throws; a file that cannot be
			// opened counts as zero entries and is not reported.
			BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(ewnFile),"ISO-8859-1"));
			try
			{
				return readEuroWordNetDict(new BufferedReader(rdr));
			}
			finally
			{
				try
				{
					rdr.close();
				}
				catch (IOException closeEx)
				{
				}
			}
		}
		catch (IOException e)
		{
		}
		return 0;
	}

	void debugln(String s)
	{
	}
	
	public void doLoad(String wordNetPath)
	{
		File dir = new File(wordNetPath);
		// debugln has an empty body, so a missing directory returns silently.
		if (!dir.isDirectory())
		{
			debugln('"' + wordNetPath + "\" does not exist or is not a valid directory.");
			return;
		}
		FilenameFilter ewnFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".ewn");
			}
		};

		File[] files = dir.listFiles(ewnFilter);
		if (files.length == 0)
		{
			System.out.println('"' + wordNetPath + "\" does not contain any .ewn files.");
			return;
		}

		for (int i = 0; i < files.length; i++)
		{
			long start = System.currentTimeMillis();
			// All files feed the same thesaurus; each file prints its entry count and elapsed
			// milliseconds.
			int count = readEuroWordNetDict(files[i]);
			System.out.println(files[i].getName() + " (" + count + ") : " + (System.currentTimeMillis() - start) + "ms");
		}
	}
	
	/** Load a thesaurus from wordNetPath.
	 */
	public static Thesaurus load(String wordNetPath)
	{
		EuroWordNetToThesaurus x = new EuroWordNetToThesaurus();
		x.doLoad(wordNetPath);
		return x.thesaurus;
	}
	
	public static void loadAndSave(String wordNetPath, String outputFilename)
	{
		// The saved file is loaded back and checked against the in-memory thesaurus with
		// Thesaurus.validate.
		Thesaurus t = load(wordNetPath);
		t.save(outputFilename);
		Thesaurus t2 = Thesaurus.load(outputFilename);
		Thesaurus.validate(t, t2);
	}
	
	public static void main(String[] args)
	{
		GeneralUtils.checkJavaVersion();
		
		if (args.length != 2)
		{
			System.out.println("Usage: EuroWordNetToThesaurus euroWordNetDirectory outputFilename");
			return;
		}
		loadAndSave(args[0],args[1]);
	}
}
