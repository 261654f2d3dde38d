package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockFactory;
import com.weldero.util.StringIterator;

/**
 * Interface for term splitting and mapping. Tokens are described by a
 * {@link Partition}, and a {@link Mapper} maps those tokens into unique
 * representations.
 */
public interface Tokenizer {

	/**
	 * Tokenizes the given input string.
	 * 
	 * @param input
	 *            the text to tokenize.
	 * @return the resulting partition.
	 */
	public Partition run(String input);

	/**
	 * Builds an array of index words from the given article string. The words
	 * are already normalized and mapped. Document positions are discarded.
	 * <b>See also: </b>getIndexWordIterator()
	 * 
	 * @param s
	 *            A filtered (UTF8) article string.
	 * @return An array containing the normalized and mapped viable words
	 *         extracted from the article.
	 */
	public String[] getIndexWords(String s);

	/**
	 * Builds an Iterator over all index words from the given article string.
	 * The words are already normalized and mapped. Document positions are
	 * discarded.
	 * 
	 * @param s
	 *            A filtered (UTF8) article string.
	 * @return An Iterator over all normalized and mapped viable words extracted
	 *         from the article.
	 */
	public StringIterator getIndexWordIterator(String s);

	public BlockFactory getPartitionStringFactory();

	public BlockFactory getPartitionFactory();

	public Mapper getMapper();

	/**
	 * Helpers that replace text with its normalized index words.
	 */
	public static class Utils {

		public static String mapInput(Tokenizer t, String s) {
			String[] ret = t.getIndexWords(s);
			// s.length() + 10 is only an initial capacity.
			StringBuffer sb = new StringBuffer(s.length() + 10);

			// Words are joined by single spaces with no trailing space. An empty word array yields
			// "".
			for (int i = 0; i < ret.length; i++) {
				sb.append(ret[i]);
				if (i + 1 < ret.length)
					sb.append(' ');
			}
			s = sb.toString();

			return s;
		}

		public static String[] mapInput(Tokenizer t, String[] s) {
			// The array is rewritten in place, and the same array is returned.
			for (int j = 0; j < s.length; j++)
				s[j] = Utils.mapInput(t, s[j]);
			return s;
		}

	}

}
