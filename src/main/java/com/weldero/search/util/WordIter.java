package com.weldero.search.util;

import com.weldero.search.index.content.IndexIndexInfo;
import com.weldero.util.UTF8;

import java.io.PrintStream;

/**
 * Word iterators are used as lists of words. A word iterator moves forward
 * item by item, tells whether it currently has an item and gives access to the
 * content of the current word.
 * 
 */
public interface WordIter {

	/**
	 * Move forward to the next word in the word iterator.
	 * 
	 * @return true if there still is another item, false if the end of the word
	 *         iterator is reached.
	 */
	public boolean nextWord();

	/**
	 * @return true if the word iterator currently operates on an item and this
	 *         item can be accessed by currentWord() and getIndexIndexInfo().
	 */
	public boolean hasCurrentWord();

	/**
	 * After each nextWord() to another current item, the word iterator returns a
	 * reference to the current word as UTF-8 encoded 0-terminated byte array.
	 * Note that this interface does not return String objects to avoid the
	 * conversion cost. Use UTF-8 class functions to do conversion efficiently.
	 * 
	 * The returned word[] byte array is valid until the next call to
	 * hasCurrentWord() or nextWord() is made.
	 * 
	 * @return null if the current word is not available, or a UTF-8
	 *         zero-terminated byte array if a word is available. The array
	 *         returned is only valid until the next invocation on this word
	 *         iterator is made.
	 */
	public byte[] getCurrentWord();

	/**
	 * @return the index index info of the current item, if it still is available.
	 *         Otherwise the IndexIndexInfo returned is invalid.
	 */
	public IndexIndexInfo getIndexIndexInfo();

	/**
	 * Clean up method to be called when the word iterator is not used anymore.
	 */
	public void done();

	static public class Utils {
		public static void dump(PrintStream out, WordIter iter, int number) {
			int i;
			// Advances and consumes the iterator, printing at most number words and stopping early
			// at its end.
			for (i = 0; i < number; ++i) {
				if (!iter.nextWord())
					break;
				// Words are zero-terminated, so the conversion stops at the terminator rather than
				// at the array length.
				out.println(UTF8.convertNullTerminated(iter.getCurrentWord()));
			}
		}

		public static void dump(PrintStream out, WordIter iter) {
			// Integer.MAX_VALUE in effect means printing until the iterator is exhausted.
			dump(out, iter, Integer.MAX_VALUE);
		}

		public static void dump(WordIter iter, int number) {
			dump(System.out, iter, number);
		}

		public static void dump(WordIter iter) {
			dump(System.out, iter, Integer.MAX_VALUE);
		}
	}
}
