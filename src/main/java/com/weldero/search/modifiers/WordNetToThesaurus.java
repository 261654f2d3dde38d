/*
 * Builds a Thesaurus from four dictionary files, adv.dat, adj.dat, verb.dat and noun.dat, in one
 * directory, parsing each non-header line as an entry of fixed-position fields and counted lists
 * of words, pointers and frames. Every entry with more than one word becomes a synonym set, so
 * each of its words maps to all of them, and sets from all four files merge in one instance.
 * loadAndSave serializes the result, reads it back and prints counts through Thesaurus.validate.
 */
package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.GeneralUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class WordNetToThesaurus {

	public WordNetToThesaurus() {
		thesaurus = new Thesaurus();
	}

	private Thesaurus thesaurus;

	private static class WordNetWord {
		public WordNetWord() {
		}

		/**
		 * Reads characters up to the next space, turning '_' into a space and lower-casing; the
		 * digit after that space is the lex id. For "Big_Apple 0 " at 0, the word is "big apple"
		 * and 12 is returned, past word, space, digit and space. A line with no further space
		 * throws StringIndexOutOfBoundsException.
		 */
		public int set(String line, int pos) {
			StringBuffer buffer = new StringBuffer();
			char c;
			while ((c = line.charAt(pos)) != ' ') { 
				buffer.append(c == '_' ? ' ' : c);
				pos++;
			}
			fWord = buffer.toString().toLowerCase();
			fLexID = line.charAt(pos + 1) - '0';
			return pos + 3;
		}
		String fWord;
		int fLexID;
	}

	private static class WordNetPointer {
		public WordNetPointer() {
		}

		public int set(String line, int pos) {
			fSymbol = line.charAt(pos);
			// These four symbols take a second character, which shifts every later field one
			// position right.
			if (fSymbol == ';' || fSymbol == '%' || fSymbol == '-' || fSymbol == '#')
				fExtraSymbol = line.charAt(++pos);
			// Reads an 8-digit hex field, a single character, then two 2-digit hex fields, and
			// returns the position 18 past the symbol.
			fSSOffset = Integer.parseInt(line.substring(pos + 2, pos + 10), 16);
			fPos = line.charAt(pos + 11);
			fSource = Integer.parseInt(line.substring(pos + 13, pos + 15), 16);
			fTarget = Integer.parseInt(line.substring(pos + 15, pos + 17), 16);
			return pos + 18;
		}

		char fSymbol;
		char fExtraSymbol;
		int fSSOffset;
		char fPos;
		int fSource;
		int fTarget;
	}

	private static class WordNetFrame {
		public WordNetFrame() {
		}

		/**
		 * Parses two 2-digit hex fields; a bad one prints the raw text and leaves the field at its
		 * previous value.
		 */
		public int set(String line, int pos) {
			String frame = line.substring(pos + 2, pos + 4);
			String word = line.substring(pos + 5, pos + 7);
			try {
				fFrame = Integer.parseInt(frame, 16);
				fWord = Integer.parseInt(word, 16);
			}
			catch (NumberFormatException e) {
				System.out.println(frame + " " + word);
			}
			return pos + 8;
		}
		int fFrame;
		int fWord;
	}

	private static class WordNetSSEntry {
		/**
		 * Fields sit at fixed offsets: 8 decimal digits at 0, 2 at 9, a type character at 13, and
		 * a 2-digit hex word count at 14, with words starting at 17. A 3-digit decimal pointer
		 * count and the pointers follow, then frames only when the next character is not '|', and
		 * the gloss starts two characters after that.
		 */
		public WordNetSSEntry(String line) {
			fSynsetOffset = Integer.parseInt(line.substring(0, 8));
			fLexFilenum = Integer.parseInt(line.substring(9, 11));
			fSSType = line.charAt(13);
			fWords = new WordNetWord[Integer.parseInt(line.substring(14,16),16)];
			int pos = 17;
			int i;
			for (i = 0; i < fWords.length; i++) {
				fWords[i] = new WordNetWord();
				pos= fWords[i].set(line, pos);
			}
			fPointers = new WordNetPointer[Integer.parseInt(line.substring(pos, pos + 3))];
			pos += 4;
			for (i = 0; i < fPointers.length; i++) {
				fPointers[i] = new WordNetPointer();
				pos = fPointers[i].set(line, pos);
			}
			if (line.charAt(pos) != '|') {
				fFrames = new WordNetFrame[Integer.parseInt(line.substring(pos,pos+2))];
				pos += 3;
				for (i = 0; i < fFrames.length; i++) {
					fFrames[i] = new WordNetFrame();
					pos = fFrames[i].set(line, pos);
				}
			}
			fGloss = line.substring(pos + 2);
		}

		public  String[] getWords() {
			String[] result = new String[fWords.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = fWords[i].fWord;
			}
			return result;
		}
		int fSynsetOffset;
		int fLexFilenum;
		char fSSType;
		WordNetWord[] fWords;
		WordNetPointer[] fPointers;
		WordNetFrame[] fFrames;
		String fGloss;
	}

	protected int readWordNetDict(BufferedReader reader) {
		int nEntries = 0;
		try {
			String line = reader.readLine();
			while (line != null) {
				if (line.charAt(0) == ' ' || line.charAt(0) == ' ') {
					// lines starting with a space are header lines and are skipped
				} else {
					WordNetSSEntry entry = new WordNetSSEntry(line);
					nEntries++;
					// Every parsed entry is counted, but only entries with two or more words are
					// added, since a single word has no synonym to contribute.
					if (entry.fWords.length > 1) {
						thesaurus.addSynonymSet(entry.getWords());
					}
				}
				line = reader.readLine();
			}
		}
		catch (IOException e) {
			throw new SearchRuntimeException("Unable to read dictionary", e);
		}
		return nEntries;
	}

	private int readWordNetDict(String directory, String fileName) {
		FileReader file = null;
		try {
			// The directory is joined to the filename with no separator, which is why doLoad
			// appends "/".
			file = new FileReader(directory + fileName);
			return readWordNetDict(new BufferedReader(file));
		}
		catch (IOException e) {
			// a missing dictionary file counts as no entries
		}
		finally {
			if (file != null) {
				try {
					file.close();
				}
				catch (IOException e) {
				}
			}
		}
		return 0;
	}

	/**
	 * Has an empty body, so the timing and count messages built in doLoad are not printed.
	 */
	void debugln(String message) {
	}

	public void doLoad(String wordNetPath) {
		wordNetPath = wordNetPath + "/";
		long start = System.currentTimeMillis();
		int count;
		// All four files feed one thesaurus, so a word found in several files maps to the union of
		// all its sets.
		count = readWordNetDict(wordNetPath, "adv.dat");
		long end = System.currentTimeMillis();
		debugln("Adverbs(" + count + "):" + (end - start));
		start = end;

		count = readWordNetDict(wordNetPath, "adj.dat");
		end = System.currentTimeMillis();
		debugln("Adjectives(" + count + "):" + (end - start));
		start = end;

		count = readWordNetDict(wordNetPath, "verb.dat");
		end = System.currentTimeMillis();
		debugln("Verbs(" + count + "):" + (end - start));
		start = end;

		count = readWordNetDict(wordNetPath, "noun.dat");
		end = System.currentTimeMillis();
		debugln("Nouns(" + count + "):" + (end - start));
		debugln("" + thesaurus.getKeySetSize());
	}

	public static Thesaurus load(String wordNetPath) {
		WordNetToThesaurus convert = new WordNetToThesaurus();
		convert.doLoad(wordNetPath);
		return convert.thesaurus;
	}

	/**
	 * Saves, loads the saved file back through Thesaurus.load and passes both to validate, which
	 * prints key and value counts.
	 */
	public static void loadAndSave(String wordNetPath, String outputFilename) {
		Thesaurus t = load(wordNetPath);
		t.save(outputFilename);
		Thesaurus t2 = Thesaurus.load(outputFilename);
		Thesaurus.validate(t, t2);
	}

	public static void main(String[] args) {
		GeneralUtils.checkJavaVersion();
		if (args.length != 2)
			System.out.println("Usage: WordNetToThesaurus wordNetDirectory outputFilename");  
		else
			loadAndSave(args[0], args[1]);
	}
}
