package com.weldero.search.tokenizer;

import java.text.Normalizer;

/**
 * Folds characters into their index form: lower case, accents removed,
 * compatibility forms (fullwidth ASCII, halfwidth katakana, ligatures)
 * replaced by their plain forms. A halfwidth katakana followed by a halfwidth
 * voicing mark is folded as one pair into the voiced fullwidth kana.
 * <p>
 * The result of {@link #map(char, char)} is packed into a long: bits 0-47 hold
 * up to three output chars (char i at bit 16*i), bits 48-49 the output count,
 * bits 50-51 the number of input chars consumed (1 or 2) and bit 52 the
 * partition (1 word char, 0 other).
 */
public class CharMap {

	private static final int MAX_OUTPUT = 3;

	private static final int COUNT_SHIFT = 48;

	private static final int CONSUMED_SHIFT = 50;

	private static final int PARTITION_SHIFT = 52;

	/**
	 * Word characters, as pairs of inclusive bounds: the ranges of
	 * ScanningBreaker's scanners and RegExBreaker's alpha, onechar, voiced
	 * and arabic classes.
	 */
	private static final int[] WORD_RANGES = { '0', '9', 'A', 'Z', '_', '_',
			'a', 'z', 0xc0, 0xd6, 0xd8, 0xf6, 0xf8, 0x131, 0x134, 0x13e,
			0x141, 0x148, 0x14a, 0x173, 0x179, 0x17e, 0x384, 0x386, 0x388,
			0x38a, 0x38c, 0x38c, 0x38e, 0x3a1, 0x3a3, 0x3ce, 0x400, 0x45f,
			0x5d0, 0x5ea, 0x60c, 0x60c, 0x621, 0x63a, 0x640, 0x652, 0x679,
			0x679, 0x686, 0x686, 0x688, 0x688, 0x691, 0x691, 0x698, 0x698,
			0x6a9, 0x6a9, 0x6af, 0x6af, 0x6be, 0x6be, 0x6c1, 0x6c1, 0x6d2,
			0x6d2, 0xe01, 0xe2e, 0xe30, 0xe3a, 0xe40, 0xe4d, 0x3005, 0x3006,
			0x3041, 0x3094, 0x30a1, 0x30fe, 0x3400, 0x9fa5, 0xac00, 0xd7a3,
			0xf900, 0xfa2d, 0xff10, 0xff19, 0xff21, 0xff3a, 0xff41, 0xff5a,
			0xff61, 0xff9f };

	/**
	 * Letters without a Unicode decomposition and the letter each folds to,
	 * as in the equivalence classes of TokenizerAndIndexerTestGen.
	 */
	private static final String NO_DECOMPOSITION = "\u0110\u0111\u0126\u0127\u0131\u0138\u0141\u0142\u014a\u014b\u0166\u0167";

	private static final String NO_DECOMPOSITION_FOLD = "ddhhikllnntt";

	/** Packed single-char results, indexed by char. */
	private static final long[] sTable = new long[0x10000];

	static {
		boolean[] word = new boolean[0x10000];
		for (int p = 0; p < WORD_RANGES.length; p += 2)
			for (int i = WORD_RANGES[p]; i <= WORD_RANGES[p + 1]; i++)
				word[i] = true;
		for (int c = 0; c < 0x10000; c++)
			sTable[c] = pack(fold((char) c), 1, word[c]);
	}

	/**
	 * Maps one character.
	 * 
	 * @param c1
	 *            the character
	 * @param c2
	 *            the next character, or 0xffff at the end of the input
	 * @return the packed result.
	 */
	public static long map(char c1, char c2) {
		if ((c2 == '\uff9e' && isVoiced1(c1))
				|| (c2 == '\uff9f' && c1 >= '\uff8a' && c1 <= '\uff8e')) {
			String s = Normalizer.normalize(new String(new char[] { c1, c2 }),
					Normalizer.Form.NFKC);
			if (s.length() == 1)
				return pack(s, 2, true);
		}
		return sTable[c1];
	}

	/**
	 * @return the number of output chars, 0 to 3.
	 */
	public static int getOutputCharCount(long m) {
		return (int) (m >>> COUNT_SHIFT) & 0x3;
	}

	/**
	 * @return output char i, where i is below getOutputCharCount.
	 */
	public static char getOutputChar(long m, int i) {
		return (char) (m >>> (16 * i));
	}

	/**
	 * @return 1, or 2 when the second character was folded in as well.
	 */
	public static int getInputCharsConsumed(long m) {
		return (int) (m >>> CONSUMED_SHIFT) & 0x3;
	}

	/**
	 * @return 1 for a word character, 0 for space and punctuation.
	 */
	public static int getPartition(long m) {
		return (int) (m >>> PARTITION_SHIFT) & 0x1;
	}

	/**
	 * Halfwidth katakana that take the voicing mark 0xff9e.
	 */
	private static boolean isVoiced1(char c) {
		return c == '\uff66' || c == '\uff73' || (c >= '\uff76' && c <= '\uff84')
				|| (c >= '\uff8a' && c <= '\uff8e') || c == '\uff9c';
	}

	private static long pack(String out, int consumed, boolean word) {
		int n = Math.min(out.length(), MAX_OUTPUT);
		long m = 0;
		for (int i = 0; i < n; i++)
			m |= (long) out.charAt(i) << (16 * i);
		m |= (long) n << COUNT_SHIFT;
		m |= (long) consumed << CONSUMED_SHIFT;
		if (word)
			m |= 1L << PARTITION_SHIFT;
		return m;
	}

	/**
	 * Folds a single character. Accents are stripped only for Latin, Greek
	 * and Cyrillic letters, where they are diacritics; kana voicing marks,
	 * Arabic and Thai vowel signs and the like are kept.
	 */
	private static String fold(char c) {
		if (c < 0x80)
			return String.valueOf(Character.toLowerCase(c));
		if (c >= '\uff01' && c <= '\uff5e')
			return String.valueOf(Character.toLowerCase((char) (c - 0xfee0)));
		int k = NO_DECOMPOSITION.indexOf(c);
		if (k >= 0)
			return NO_DECOMPOSITION_FOLD.substring(k, k + 1);
		if (Character.isSurrogate(c))
			return String.valueOf(c);
		boolean strip = c < 0x590 || (c >= 0x1d00 && c < 0x2000)
				|| (c >= 0x2100 && c < 0x2150);
		String s = Normalizer.normalize(String.valueOf(c),
				strip ? Normalizer.Form.NFKD : Normalizer.Form.NFKC);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char d = s.charAt(i);
			if (!strip || Character.getType(d) != Character.NON_SPACING_MARK)
				sb.append(Character.toLowerCase(d));
		}
		return sb.toString();
	}
}
