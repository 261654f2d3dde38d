package com.weldero.search.tokenizer;

import java.util.Map;

import org.apache.commons.text.translate.EntityArrays;

/**
 * Decodes a single character reference such as <CODE>&amp;eacute;</CODE>,
 * <CODE>&amp;#233;</CODE> or <CODE>&amp;#xE9;</CODE>. The result is one int
 * holding the mapped char in the low 16 bits and the number of input chars
 * consumed above them; 0 means there is no reference.
 */
public class EntityRef {

	/**
	 * Longest reference recognized, including '&amp;' and ';'. The cap keeps
	 * all callers in agreement, whatever window they pass.
	 */
	private static final int MAX_LENGTH = 16;

	/**
	 * Decodes the reference starting with '&amp;' at <CODE>s[pos]</CODE>.
	 * 
	 * @param s
	 *            the text
	 * @param pos
	 *            position of the '&amp;'
	 * @param end
	 *            exclusive end of the area the reference must lie in
	 * @return the packed reference, or 0 if there is none.
	 */
	public static int map(String s, int pos, int end) {
		end = Math.min(Math.min(end, s.length()), pos + MAX_LENGTH);
		if (pos < 0 || pos >= end || s.charAt(pos) != '&')
			return 0;
		for (int i = pos + 1; i < end; i++)
			if (s.charAt(i) == ';')
				return decode(s.substring(pos, i + 1));
		return 0;
	}

	/**
	 * Same as {@link #map(String, int, int)} for a char array.
	 */
	public static int map(char[] s, int pos, int end) {
		end = Math.min(Math.min(end, s.length), pos + MAX_LENGTH);
		if (pos < 0 || pos >= end || s[pos] != '&')
			return 0;
		for (int i = pos + 1; i < end; i++)
			if (s[i] == ';')
				return decode(new String(s, pos, i + 1 - pos));
		return 0;
	}

	/**
	 * @return the number of input chars the reference takes up.
	 */
	public static int getCharsConsumed(int ref) {
		return ref >>> 16;
	}

	/**
	 * @return the character the reference stands for.
	 */
	public static char getMappedChar(int ref) {
		return (char) ref;
	}

	/**
	 * Decodes a complete reference from '&amp;' through ';'.
	 */
	private static int decode(String ref) {
		int len = ref.length();
		if (len < 4)
			return 0;
		int value;
		if (ref.charAt(1) == '#') {
			int radix = 10, i = 2;
			if (ref.charAt(2) == 'x' || ref.charAt(2) == 'X') {
				radix = 16;
				i = 3;
			}
			if (i >= len - 1)
				return 0;
			value = 0;
			for (; i < len - 1; i++) {
				int d = Character.digit(ref.charAt(i), radix);
				// Only ASCII digits count; the value must stay in the BMP.
				if (d < 0 || ref.charAt(i) >= 0x80)
					return 0;
				value = value * radix + d;
				if (value > 0xffff)
					return 0;
			}
			if (value == 0 || Character.isSurrogate((char) value))
				return 0;
		} else {
			CharSequence c = lookup(ref);
			if (c == null || c.length() != 1)
				return 0;
			value = c.charAt(0);
		}
		return (len << 16) | value;
	}

	/**
	 * Looks up a named HTML 4 entity.
	 */
	private static CharSequence lookup(String ref) {
		CharSequence c = EntityArrays.BASIC_UNESCAPE.get(ref);
		if (c == null)
			c = EntityArrays.ISO8859_1_UNESCAPE.get(ref);
		if (c == null)
			c = EntityArrays.HTML40_EXTENDED_UNESCAPE.get(ref);
		return c;
	}
}
