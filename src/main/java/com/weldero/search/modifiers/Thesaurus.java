/*
 * Maps each trimmed, interned word to an array of its synonyms in a TreeMap, and keeps a static
 * registry that loads each named thesaurus from a serialized file once and caches it under its
 * lower-cased name. A name resolves through an optional name-to-filename mapping and an optional
 * base path, while a comma-separated name yields a Thesauri built from the trimmed parts. Builders
 * fill a fresh instance through add, addSynonymSet or addSet, which merge new values into any
 * existing array by union, and save writes the map in the Java serialization form that load reads
 * back. Lookups through get and getPhrases return the word itself when it has no entry.
 */
package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.FileUtils;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

public class Thesaurus extends Expanding {

	/**
	 * Returned by load for an empty filename or any load failure; its map stays empty, so every
	 * lookup on it just echoes the word.
	 */
	public static Thesaurus empty = new Thesaurus();

	public String getName() {
		return Modifiers.myThesaurus;
	}

	public boolean matchesOriginalWord() {
		return true;
	}

	public static Thesaurus getByName(String name) {
		if (name == null)
			throw new SearchRuntimeException("Thesaurus name is null.");
		else if (name.indexOf(',') >= 0)
			return new Thesauri(GeneralUtils.trim(GeneralUtils.split(name, ",")));
		else {
			// The cache key is lower-cased, so "Nouns" and "nouns" share one entry, but the
			// fallback filename below keeps the name's original case.
			String toLowerName = name.toLowerCase();
			synchronized (sThesaurusMap) {
				Thesaurus t = (Thesaurus)sThesaurusMap.get(toLowerName);
				if (t == null) {
					String filename = (String)sThesaurusFilenameMap.get(toLowerName);
					if (filename == null)
						filename = name;
					// With base path "/t" and a mapping "syn" to "syn.ths", the loaded path is
					// "/t", FileUtils.fs and "syn.ths" joined; with a null base path the filename
					// is used as given.
					t = load(sBasePath == null ? filename : sBasePath + FileUtils.fs + filename);
					// A failed load caches empty, so the file is not retried until
					// resetThesaurusNameMappings clears the cache.
					sThesaurusMap.put(toLowerName, t);
				}
				return t;
			}
		}	
	}

	/**
	 * Sets the base path that thesaurus filenames are resolved against and clears all
	 * loaded thesauri and name mappings. (Complete paths should be given if the base path is null).
	 */
	public static void resetThesaurusNameMappings(String basePath) {
		synchronized (sThesaurusMap) {
			sBasePath = basePath;
			sThesaurusMap.clear();
			sThesaurusFilenameMap.clear();
		}
	}

	/**
	 * Add a mapping of a thesaurus name onto a filename. (The filename should either be a complete path 
	 * or a filename that will get sBasePath prepended to it). src gets folded to lower-case.
	 */
	public static void addThesaurusNameToFilenameMapping(String src, String filename) {
		src = src.toLowerCase();
		synchronized (sThesaurusMap) {
			if (sThesaurusFilenameMap.containsKey(src))
				throw new SearchRuntimeException("Already defined thesaurus named " + src);
			// Dropping any cached instance makes the next getByName load from the newly mapped
			// file; a name that is already mapped throws, even for the same filename.
			sThesaurusMap.remove(src);
			sThesaurusFilenameMap.put(src, filename);
		}
	}

	public static Thesaurus load(String filename) {
		if (filename == null || filename.equals(""))
			return empty;
	
		try {
			FileInputStream fin = new FileInputStream(filename);
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fin)) {
					// Only TreeMap, String and String[] may be deserialized; any other class
					// raises InvalidClassException, which the general catch below logs before
					// returning empty.
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String className = desc.getName();
						if (!className.equals(TreeMap.class.getName())
								&& !className.equals(String.class.getName())
								&& !className.equals(String[].class.getName()))
							throw new InvalidClassException(className, "Unexpected class in thesaurus file");
						return super.resolveClass(desc);
					}
				};
				Thesaurus t = new Thesaurus();
				t.map = (TreeMap)in.readObject();
				return t;
			}
			finally {
				fin.close();
			}
		}

		catch (FileNotFoundException fnex) {
			Log.log.write("Could not find file " + filename, 3);
		}

		catch (Exception ex) {
			Log.log.write("Could not load " + filename + " (" + ex.getMessage() + ")", 3);
		}

		return empty;
	}

	/**
	 * Keys are trimmed, interned words; values are String[] arrays that hold no duplicates when
	 * written through the add methods.
	 */
	private TreeMap map = new TreeMap();

	/**
	 * A missing word comes back as a one-element array holding the word itself, so every lookup
	 * yields at least the original word.
	 */
	protected String[] get(String key) {
		String[] t = (String[])map.get(key);
		if (t == null)
			return new String[] { key };
		else 
			return t;
	}

	protected String[] getOrNull(String key) {
		return (String[])map.get(key);
	}

	protected int getKeySetSize() {
		return map.keySet().size();
	}

	/**
	 * Expects key and values already trimmed, interned and deduplicated; the caller's array may be
	 * stored as is. For a stored {a,b} and new {b,c}, union gives {b,c,a}, and it replaces the
	 * stored array only because it is longer.
	 */
	private void addInterned(String key, String[] values) {
		String[] target = getOrNull(key);
		if (target == null)
			map.put(key, values);
		else {
			String[] newTarget = union(values, target);
			if (newTarget.length > target.length)
				map.put(key, newTarget);
		}
	}

	protected void add(String key, String[] values) {
		addInterned(internAndTrim(key), removeDuplicates(internAndTrim(values)));
	}

	/**
	 * Each member maps to the whole set, itself included: {car, auto} gives car and auto both
	 * mapping to the same array {car, auto}.
	 */
	protected void addSynonymSet(String[] values) {
		values = removeDuplicates(internAndTrim(values));
		for (int i = 0; i < values.length; i++)
			addInterned(values[i], values);
	}

	/**
	 * One-way: each from-word maps to values, but values gain no entries pointing back.
	 */
	protected void addSet(String[] from, String[] values) {
		from = removeDuplicates(internAndTrim(from));
		values = removeDuplicates(internAndTrim(values));
		for (int i = 0; i < from.length; i++)
			addInterned(from[i], values);
	}

	/**
	 * Get the synonyms of a set (in some sense) of phrases. Phrases are converted to tokens, and for 
	 * each token, the set of synonyms is unioned.
	 */
	public String[] getPhrases(Tokenizer tokenizer, String[] phrases) {
		// Phrases are first passed through Tokenizer.Utils.mapInput with the given tokenizer, and
		// the resulting strings are looked up.
		phrases = Tokenizer.Utils.mapInput(tokenizer, phrases);
		if (phrases.length <= 0)
			return phrases;
		else if (phrases.length == 1)
			return get(phrases[0]);
		else {
			// Results are concatenated in phrase order without removing duplicates: with "a"
			// mapping to {a,b} and "c" absent, the result is {a,b,c}.
			int length = phrases.length;
			String[][] t = new String[length][];
			int totalLength = 0;
			for (int i = 0; i < length; i++) {
				t[i] = get(phrases[i]);
				totalLength += t[i].length;
			}
			String[] result = new String[totalLength];
			for (int i = 0, j = 0; i < length; i++) {
				System.arraycopy(t[i], 0, result, j, t[i].length);
				j += t[i].length;
			}
			return result;
		}
	}

	/**
	 * Writes the map with Java serialization; any failure is rethrown as SearchRuntimeException.
	 */
	protected void save(String filename) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
			try {
				out.writeObject(map);
			}
			finally {
				out.close();
			}
		}
		catch (Exception ex) {
			throw new SearchRuntimeException(ex);
		}
	}

	/**
	 * Iterates the map's entries, each a String key with a String[] value, in the TreeMap's key
	 * order.
	 */
	public Iterator iterator() {
		return map.entrySet().iterator();
	}

	/**
	 * Returns a set of intern-ed Strings
	 */
	protected static String[] union(String[] first, String[] second) {
		String[] big = first.length >= second.length ? first : second;
		String[] small = first.length >= second.length ? second : first;
		String[] result = new String[big.length + small.length];
		System.arraycopy(big, 0, result, 0, big.length);
		int nTarget = big.length;
		for (int i = 0; i < small.length; i++) {
			int j;
			for (j = 0; j < big.length; j++) {
				if (big[j].equals(small[i]))
					break;
			}
			if (j == big.length)
				result[nTarget++] = small[i];
		}
		// When nothing is added the longer input itself is returned, so addInterned sees no length
		// growth and leaves the stored array alone.
		if (nTarget <= big.length)
			return big;
		else if (result.length == nTarget)
			return result;
		else
			return GeneralUtils.changeStringArraySize(result, nTarget);
	}

	/**
	 * Keeps the first occurrence of each word and returns the input array itself when nothing
	 * repeats; {a,b,a,c,b} marks indexes 2 and 4 and gives {a,b,c}.
	 */
	protected static String[] removeDuplicates(String[] values) {
		if (values.length <= 1)
			return values;

		boolean[] drop = new boolean[values.length];
		int dropCount = 0;

		for (int i = 1; i < values.length; i++) {
			for (int j = 0; j < i; j++) {
				if (values[i].equals(values[j])) {
					drop[i] = true;
					dropCount++;
					break;
				}
			}
		}

		if (dropCount <= 0)
			return values;

		String[] result = new String[values.length - dropCount];
		int j = 0;
		for (int i = 0; i < values.length; i++) {
			if (!drop[i])
				result[j++] = values[i];
		}

		return result;
	}


	private static String internAndTrim(String value) {
		// Interning makes equal words share one String instance across all keys and value arrays.
		return value.trim().intern();
	}

	private static String[] internAndTrim(String[] values) {
		String[] iValues = new String[values.length];
		for (int i = 0; i < values.length; i++)
			iValues[i] = internAndTrim(values[i]);
		return iValues;
	}

	protected static void validate(Thesaurus first, Thesaurus second) {
		// Walks the first thesaurus's keys, counting keys in n and values in t and collecting
		// distinct values in set, then prints them as t/n:distinct.
		Iterator i = first.map.keySet().iterator();
		int n = 0;
		int t = 0;
		HashSet set = new HashSet();
		while (i.hasNext()) {
			n++;
			String key = (String)i.next();
			String[] value = (String[])first.map.get(key);
			for (int j = 0; j < value.length; j++) 
				set.add(value[j]);
			String[] testValue = (String[])second.map.get(key);
			t += value.length;
			String[] newTarget = testValue == null ? null : union(value, testValue);
			if (newTarget != value) {
				System.out.println("Inaccurate reload");
			}
		}
		System.out.println("" + t + "/" + n + ":" + set.size());
	}

	/**
	 * Hash from a lower-cased thesaurus name to its loaded Thesaurus, and to its filename
	 */
	protected static String sBasePath = null;
	/**
	 * Both maps and sBasePath are read and changed only under the sThesaurusMap lock.
	 */
	protected static HashMap sThesaurusMap = new HashMap(); 
	/**
	 * Lower-cased names mapped to filenames as given; getByName falls back to the name itself when
	 * a name is absent here.
	 */
	protected static HashMap sThesaurusFilenameMap = new HashMap(); 

	public static String argspec = "thesaurusFile";

	public static void main(String[] args) throws Exception {
		ArgumentUtil au = new ArgumentUtil(argspec);
		au.storeArgs(args);
		// The argument goes through getByName, so it may be a mapped name, a comma-separated list
		// or a path.
		Thesaurus ths = getByName(au.getStringArg("thesaurusFile"));
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		Tokenizer tok = new LivelinkTokenizer();
		// Expands each stdin line with LivelinkTokenizer and prints one result per line, then a
		// blank line, until end of input.
		while (true) {
			String line = r.readLine();
			if (line == null)
				return;
			String[] values = ths.getPhrases(tok, new String[] { line } );
			if (values != null)
				for (int i = 0; i < values.length; i++) 
					System.out.println(values[i]);
			System.out.println();
		}
	}
}
