/*
 * Converts one on-disk word index into text, one line per word with its file positions and counts,
 * using SearchReader to decode the compressed entries. dumpIndex initialises the global
 * ResourceCache from the ini file before it opens the index channel through it. It releases the
 * writer, reader and channel in its finally block. Entries of indexes numbered above 1 carry one
 * extra value.
 */
package com.weldero.search.tools.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.IndexConstants;
import com.weldero.search.index.content.subindex.ResourceCache;
import com.weldero.search.index.content.subindex.SearchReader;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.Ini;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8String;

import java.io.File;

/**
 * Dump a text version of a WordIndex.
 */
public class DumpIndexIndex implements IndexConstants {

	/**
	 * Takes the index file, the ini file and the output path. A wrong argument count exits with
	 * status 0, and a failure prints its message and exits with 1.
	 */
	public static void main(String args[]) {
		if (args.length != 3) {
			System.out.println ("usage: DumpIndexIndex indexindexFile iniFile outputFile");
			System.exit (0);
		}
		try {
			dumpIndex (args);
		}
		catch (Exception e) {
			System.out.println (e.getMessage ());
			System.exit (1);
		}
	}
	public static void dumpIndex (String args[]) throws Exception {
		SearchReader sr = null;
		// Holds one decoded word, which UTF8String.nullTermLength measures up to its terminating
		// zero.
		byte tempWord[] = new byte [129];
		long objectFilePos = 0;
		long offsetFilePos = 0;
		long skipFilePos = 0;
		long numberOfSkipEntries = 0;
		long nObjects = 0;
		long nOccurrences = 0;
		long lowerIndexOffset = 0;
		// The index number is the text between "idx" and the first dot of the file name, so
		// "coreidx2.idx" gives 2. A name without digits there makes parseInt throw.
		String fileName = new File (args[0]).getName ();
		int indexNumber = Integer.parseInt (fileName.substring (fileName.indexOf ("idx") + 3, fileName.indexOf (".")));
		StreamUTF8Writer ssw = new StreamUTF8Writer (args[2]);
		Ini ini = new Ini (args[1]);
		ResourceCache.initGlobalResourceCache (ini.setSection ("Migrate"));
		try {
			sr = new SearchReader (ResourceCache.rc.getFileChannel (args[0]), args[0], 0L);
			// readCompressedWord returns -1 once no entries remain, which ends the dump.
			while (sr.readCompressedWord (tempWord) != -1) {
				String word = UTF8.convert (tempWord, 0, UTF8String.nullTermLength (tempWord));
				// A null result from the UTF-8 conversion stops the whole dump with
				// SearchRuntimeException.
				if (word == null) {	
					throw new SearchRuntimeException ("Found non-UTF8 word");
				}
				// The three file positions are stored as differences from the previous entry and
				// summed here, so deltas 100 then 40 give 100 and 140. The next three values are
				// read as they are for each entry.
				objectFilePos += sr.readByteCompressed ();
				offsetFilePos += sr.readByteCompressed ();
				skipFilePos += sr.readByteCompressed ();
				numberOfSkipEntries = sr.readByteCompressed ();
				nObjects = sr.readByteCompressed ();
				nOccurrences = sr.readByteCompressed ();
				// Only indexes numbered above 1 store a lower-index offset, which is also
				// delta-coded. Reading it for index 1 would shift every later field.
				if (indexNumber > 1) {
					lowerIndexOffset += sr.readByteCompressed ();
					ssw.write (word + " " + objectFilePos + " " + offsetFilePos + " " + 
						skipFilePos + " " + numberOfSkipEntries + " " +
						nObjects + " " + nOccurrences + " " + lowerIndexOffset);
				}
				else {
					ssw.write (word + " " + objectFilePos + " " + offsetFilePos + " " + 
						skipFilePos + " " + numberOfSkipEntries + " " +
						nObjects + " " + nOccurrences);
				}
			}
		}
		finally {
			ssw.done ();
			if (sr != null) {
				sr.done ();
			}
			ResourceCache.rc.closeFileChannel (args[0]);
		}
	}
}
