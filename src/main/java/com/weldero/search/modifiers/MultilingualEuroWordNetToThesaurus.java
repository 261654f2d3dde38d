/*
 * Reads every .ewn file in a directory, merges synsets from all files that share a WORDNET_OFFSET
 * value, and only then builds a Thesaurus. doLoad creates the offset table, and each file's lines
 * are parsed into EuroWordNetSSEntry objects. These are merged into ThesaurusEntry objects keyed
 * by offset. A final pass adds each merged entry's variants and relations to the thesaurus.
 * readEuroWordNetDict depends on the table that doLoad creates, so it must run after doLoad has
 * set it up.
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
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Convert a WordNet dictionary file (.ewn format) to thesaurus (.thesaurus format).
 * Entries sharing a WordNet offset are merged; only the supported relations are used.
 */
public class MultilingualEuroWordNetToThesaurus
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

	private static final String EWN_VARIANTS        = "VARIANTS";
	private static final String EWN_RELATION        = "RELATION";
	private static final String EWN_LITERAL         = "LITERAL";
	private static final String EWN_INTERNAL_LINKS  = "INTERNAL_LINKS";
	/**
	 * The level-4 line that gives the synset's offset, which is the key used to merge entries
	 * across files.
	 */
	private static final String EWN_WORDNET_OFFSET  = "WORDNET_OFFSET";

	/**
	 * Converts an ewn word to a normal word by
	 * 1) Replacing '_' characters with ' '
	 * 2) Removing '"' characters
	 * 3) Converting to lower case
	 */
	private static String ewnWordToWord(String ewnWord)
	{
		StringBuffer buffer = new StringBuffer();

		for (int pos=0; pos<ewnWord.length(); pos++)
		{
			char c = ewnWord.charAt(pos);

			if (c != '"')
			{
				buffer.append((c == '_') ? ' ' : c);
			}
		}

		// Lower-casing merges literals that differ only in case; for example, "\"New_York\""
		// becomes "new york".
		return buffer.toString().toLowerCase();
	}
	private static Tokenizer fContentTokenizer = new LivelinkTokenizer();
    private static String tokenizeWord(String word)
    {
        String iw[] = fContentTokenizer.getIndexWords(word);
        if (iw.length < 1) return "";
        return iw[0];
    }

	private Thesaurus thesaurus                     = new Thesaurus();
	private Hashtable entriesByOffset;
	/**
	 * Supplies keys for entries without an offset. Because it is decremented before use, the first
	 * such entry gets "-2" and the next "-3", so these entries never merge with each other.
	 */
	private int nfakeOffset 						= -1;
	
	/**
	 * Represents a single entry in the EuroWordNet dictionary file
	 */
	private class EuroWordNetSSEntry
	{
		Vector fVariants        = new Vector();
		Vector fRelations       = new Vector();
		/**
		 * Stays empty when no offset line appears; the reader treats a zero length as a missing
		 * offset.
		 */
		String fWordnetOffset   = new String();

		boolean fEOF            = false; // indicates EOF reached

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
						if ((path[1] == EWN_INTERNAL_LINKS) && (path[2] == EWN_RELATION) && 
							(a_line[1].compareTo(EWN_LITERAL) == 0) && (a_line.length > 2))
						{
							fRelations.add(ewnWordToWord(tokenizeWord(a_line[2])));
						}
						
						// The offset is taken from any level-4 line with that tag, whatever the
						// current path is. It is only stripped and lower-cased, not tokenized.
						if (a_line[1].compareTo(EWN_WORDNET_OFFSET) == 0)
						{
							fWordnetOffset = ewnWordToWord(a_line[2]);
						}
					}
				}
		
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (line == null)
			{
				fEOF = true;
			}
		}

		public String[] getVariants()
		{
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

		public String getWordnetOffset()
		{
			// will be blank if it doesn't exist
			return fWordnetOffset;
		}
	}

	/**
	 * Holds the merged result for one offset; readEuroWordNetDict reads and replaces its arrays
	 * directly while merging.
	 */
	private class ThesaurusEntry		
	{
		private String variants[];
		private String relation[];
		
		public ThesaurusEntry(String vars[], String rels[])
		{
			variants = vars;
			relation = rels;
		}
		
		public String[] getVariants() { return variants; }
		public String[] getRelations() { return relation; }
	}
	
	/**
	 * Read an entire EuroWordNet dictionary into the hashtable of entries keyed by WordNet offset
	 */
	protected int readEuroWordNetDict(BufferedReader reader, int htIndex)
	{
		int nEntries = 0;
		EuroWordNetSSEntry entry = null;
		
		do
		{
			entry = new EuroWordNetSSEntry(reader);

			String[] vars = entry.getVariants();
			String[] rels = entry.getRelations();
			String wno = entry.getWordnetOffset();
			
			// Entries without variants, such as those produced by extra blank lines, are skipped,
			// and reading goes on until the stream ends. continue jumps to the always-true loop
			// condition.
			if (vars == null)
			{
				// no more variants
				if (entry.fEOF) break;
				else continue;
			}

			++nEntries;

			if (wno.length() < 1)
			{
				wno = String.valueOf(--nfakeOffset);
			}

			// The first sighting of an offset stores the entry's own arrays. A repeat offset
			// unions its variants into the stored ones, and either unions its relations or adopts
			// them when none were stored.
			ThesaurusEntry te = (ThesaurusEntry)entriesByOffset.get(wno);
			
			if (te == null)
			{
				te = new ThesaurusEntry(vars,rels);
			}
			else
			{
				if (rels != null && te.relation != null)
				{
					te.relation = Thesaurus.union(te.relation,rels);
				}
				else if (rels != null)
				{
					te.relation = rels;
				}
				te.variants = Thesaurus.union(te.variants,vars);
			}

			if (te.variants.length > 100)
			{
				entriesByOffset.put(wno,te);
			}
			
			// Storing again after a merge keeps the same object under the key; for a first
			// sighting, this is what records the entry.
			entriesByOffset.put(wno,te);

			if (entry.fEOF) break;
			
		} while (true);

		return nEntries;
	}

	/**
	 * Read an EuroWordNet dictionary file
	 */
	private int readEuroWordNetDict(File ewnFile, int htIndex)
	{
		try
		{
			// The input is decoded as ISO-8859-1, and the finally block closes it. A file that
			// cannot be opened yields zero entries without any report.
			BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(ewnFile),"ISO-8859-1"));
			try
			{
				return readEuroWordNetDict(new BufferedReader(rdr), htIndex);
			}
			finally
			{
				try
				{
					rdr.close();
				}
				catch (IOException ce)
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

		// One table serves all files, so an offset that appears in several files merges into one
		// entry. It is rebuilt on each doLoad call that passes the directory checks.
		entriesByOffset = new Hashtable();

		for (int i = 0; i < files.length; i++)
		{
			long start = System.currentTimeMillis();
			int count = readEuroWordNetDict(files[i], i);
			System.out.println(files[i].getName() + " (" + count + ") : " + (System.currentTimeMillis() - start) + "ms");
		}
		
		// Sets are added only after every file has been read, so each one reflects all files. The
		// order of Hashtable values is unspecified.
		Collection c = entriesByOffset.values();
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			ThesaurusEntry te = (ThesaurusEntry)it.next();

			String[] vars = te.getVariants();
			String[] rels = te.getRelations();
			String[] newTarget;

			if (rels != null)
			{
				// The target is Thesaurus.union of the merged variants and relations, or just the
				// variants when there are no relations.
				newTarget = Thesaurus.union(vars, rels);
			}
			else
			{
				newTarget = vars;
			}
			thesaurus.addSet(vars, newTarget);
		}
	}
	
	/** Load a thesaurus from wordNetPath.
	 */
	public static Thesaurus load(String wordNetPath)
	{
		MultilingualEuroWordNetToThesaurus x = new MultilingualEuroWordNetToThesaurus();
		x.doLoad(wordNetPath);
		return x.thesaurus;
	}
	
	public static void loadAndSave(String wordNetPath, String outputFilename)
	{
		Thesaurus t = load(wordNetPath);
		// The thesaurus is saved without being read back or validated.
		t.save(outputFilename);
	}
	
	public static void main(String[] args)
	{
		GeneralUtils.checkJavaVersion();
		
		// Exactly two arguments are required: the input directory and the output file name.
		if (args.length != 2)
		{
			System.out.println("Usage: MultilingualEuroWordNetToThesaurus multilingualEuroWordNetDirectory outputFilename");
			return;
		}
		loadAndSave(args[0],args[1]);
	}
}
