package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Dictionary;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * This class handles token mapping, normalization, etc.
 * 
 */
public class TokMapper implements Mapper, Serializable {
	/**
	 * Mapping indices 0 to 2 are fixed case transforms. Mapping dictionary indices are shifted by
	 * MAPPING_OTHER_BIAS, so dictionary entry 0 becomes mapping index 3 and never collides with
	 * them.
	 */
	private static final int MAPPING_IDENTITY = 0;

	private static final int MAPPING_UPPERCASE = 1;

	private static final int MAPPING_TITLECASE = 2;

	private static final int MAPPING_OTHER_BIAS = 3;

	/**
	 * Constructor for the <CODE>TokMapper</CODE> class.
	 * 
	 * @param tokenDict
	 *            The token dictionary to use in this mapper.
	 * @param mappingDict
	 *            The mapping dictionary to use in this mapper.
	 */
	public TokMapper(Dictionary tokenDict, Dictionary mappingDict) {
		fTokenDict = tokenDict;
		fMappingDict = mappingDict;
	}

	/**
	 * Performs token mapping on the given surface form, normalizing the token
	 * and keeping a pointer to its original form.
	 * 
	 * @param input
	 *            the string that contains the surface form.
	 * @param start
	 *            the start of the (surface form of the) token.
	 * @param end
	 *            the end of the token (exclusive end).
	 * @return the length of the mapped form.
	 */
	public int map(String input, int start, int end) {
		// reset all
		fMappedFormIndex = -1;
		fMappingIndex = -1;
		fIsTitlecase = false;
		fIsUppercase = false;

		fSurfaceLength = (end - start);
		// Empty tokens and tokens starting with '<' (markup) are copied verbatim, bypassing
		// CharMap.
		fIsUnMapped = ((0 == fSurfaceLength) || (fSurfaceLength > 0 && input
				.charAt(start) == '<'));

		// Grow the token buffers if the token does not fit
		if (fSurfaceLength > fSurfaceToken.length) {
			fSurfaceToken = new char[fSurfaceLength];
		}
		ensureMappedCapacity(fSurfaceLength);

		// 1 Move the token to the char-array
		for (int i = 0, offset = start; offset < end; offset++) {
			fSurfaceToken[i] = input.charAt(offset);
			if (fIsUnMapped) {
				fMappedToken[i] = input.charAt(offset);
			}
			i++;
		}

		// 2 Map the chars separately if not obviously unmapped
		if (fIsUnMapped) {
			fMappedLength = fSurfaceLength;
			return fMappedLength;
		}

		// Map similarities in place
		int k = 0, i;
		int c = 0, m;
		long mappedChar = 0;
		for (i = 0; i < fSurfaceLength; i += m) {
			m = 1;
			int n = 0;

			char c1 = fSurfaceToken[i];
			if ('&' == c1) {
				// Find entity denoted by this char.
				c = EntityRef.map(fSurfaceToken, i, Math.min(fSurfaceLength,
						i + 16));
				if (c > 0) {
					m = EntityRef.getCharsConsumed(c);
					c1 = EntityRef.getMappedChar(c);
				}
			}

			// Get next char for CharMap, also resolving entities if present
			char c2 = (m + i < fSurfaceLength) ? fSurfaceToken[m + i]
					: (char) 0xffff;
			if ('&' == c2) {
				c = EntityRef.map(fSurfaceToken, m + i, Math.min(
						fSurfaceLength, m + i + 16));
				if (c > 0) {
					n += EntityRef.getCharsConsumed(c);
					c2 = EntityRef.getMappedChar(c);
				}
			}

			// Read CharMap and advance pointer accordingly.
			mappedChar = CharMap.map(c1, c2);
			// CharMap can emit zero or several characters, so the mapped form may be longer than
			// the surface form. Capacity is checked for every output character.
			for (int j = 0; j < CharMap.getOutputCharCount(mappedChar);) {
				ensureMappedCapacity(k + 1);
				fMappedToken[k] = CharMap.getOutputChar(mappedChar, j++);
				k++;
			}

			// Update stream counters. Make sure we have a second char
			// for eating two, otherwise eat input chars from string
			// and make second char EOF.
			switch (CharMap.getInputCharsConsumed(mappedChar)) {
			case 2:
				m += n > 0 ? n : 1;
				break;
			case 0:
				m = 1;
				break;
			}
		}

		fMappedLength = k;

		// Check for upper- and title-casedness of token
		if ((fMappedLength == fSurfaceLength) && (fMappedLength > 0)) {
			fIsUnMapped = (fMappedToken[0] == fSurfaceToken[0]);
			// Both flags start from the first character. "Hello" mapped to "hello" stays
			// titlecase, and "HELLO" stays uppercase. The loop stops early once all three flags
			// are false.
			fIsTitlecase = fIsUppercase = (Character
					.toUpperCase(fMappedToken[0]) == fSurfaceToken[0]);

			for (i = 1; i < fMappedLength && (fIsUnMapped || fIsTitlecase || fIsUppercase); ++i) {
				fIsUppercase = fIsUppercase
						&& Character.toUpperCase(fMappedToken[i]) == fSurfaceToken[i];
				fIsTitlecase = fIsTitlecase
						&& fMappedToken[i] == fSurfaceToken[i];
				fIsUnMapped = fIsUnMapped && fSurfaceToken[i] == fMappedToken[i];
			}
		}

		return fMappedLength;
	}

	/**
	 * Returns the index in the token dictionary of the normalized form of the
	 * token as determined by the last call to <CODE>map</CODE>. If no call was ever
	 * made, the result is undefined. The token dictionary is updated with the
	 * normalized form, if necessary.
	 * 
	 * @return the index in the token dictionary of the normalized token form.
	 */
	public int getMappedFormIndex() {
		// The dictionary index is cached until the next map call, so repeated calls add the form
		// only once.
		if (fMappedFormIndex < 0) {
			fMappedFormIndex = fTokenDict.add(new String(fMappedToken, 0,
					fMappedLength));
		}

		return fMappedFormIndex;
	}

	/**
	 * Returns the index in the token modification dictionary of the
	 * modifications that turn the normalized token (from the last call to
	 * <CODE>map</CODE>) back into the original form. The modification
	 * dictionary is updated with the modifications, if necessary. If no call
	 * was ever made to <CODE>map</CODE>, the result is undefined.
	 * 
	 * @return the index in the token modficiation dictionary.
	 */
	public int getMappingIndex() {
		// Identity is checked before uppercase and titlecase. These three return constants and are
		// never cached or stored in the mapping dictionary.
		if (fMappingIndex < 0) {
			if (fIsUnMapped) {
				return MAPPING_IDENTITY;
			}
			if (fIsUppercase) {
				return MAPPING_UPPERCASE;
			}
			if (fIsTitlecase) {
				return MAPPING_TITLECASE;
			}
			fMappingIndex = fMappingDict.add(new String(fSurfaceToken, 0,
					fSurfaceLength));
			if (fMappingIndex < 0) {
				throw new SearchRuntimeException(
						"Could not add mapping token.");
			}
			// make room for bias of special mapping indices
			fMappingIndex += MAPPING_OTHER_BIAS;
		}

		return fMappingIndex;
	}

	/**
	 * Method to return a String containing the mapped form.
	 * 
	 * @return String contained the mapped form.
	 */
	public String getMappedForm() {
		return new String(fMappedToken, 0, fMappedLength);
	}

	/**
	 * Method to restore the surface form of a token using the mapped form and
	 * the mapping index that describes the changes to be performed on the
	 * mapped form.
	 * 
	 * @param mappedFormIndex
	 *            the index of the mapped form of the token.
	 * @param mappingIndex
	 *            the mapping index of the token.
	 * @return the surface form of the token.
	 */
	public String getSurfaceForm(int mappedFormIndex, int mappingIndex) {
		String ret1 = null;

		// Simplest case - exact match
		if (mappingIndex == 0) {
			ret1 = fTokenDict.get(mappedFormIndex);
		} else if (mappingIndex >= MAPPING_OTHER_BIAS) { // Other mappings later
			ret1 = fMappingDict.get(mappingIndex - MAPPING_OTHER_BIAS);
		} else { // Cases of case conversions
			char[] buf = fTokenDict.get(mappedFormIndex).toCharArray();
			int l = buf.length;
			// MAPPING_UPPERCASE uppercases all l characters; titlecase uppercases only the first.
			int count = (mappingIndex == MAPPING_UPPERCASE) ? l : 1;
			for (int i = 0; i < count; i++)
				buf[i] = Character.toUpperCase(buf[i]);
			ret1 = new String(buf, 0, l);
		}
		return ret1;
	}

	private void ensureMappedCapacity(int required) {
		if (required > fMappedToken.length) {
			int newLength = Math.max(required, fMappedToken.length * 2);
			// A negative value means doubling overflowed int, so the exact required size is used
			// instead.
			if (newLength < 0) {
				newLength = required;
			}
			fMappedToken = Arrays.copyOf(fMappedToken, newLength);
		}
	}

	private Dictionary fTokenDict;

	private Dictionary fMappingDict;

	private char[] fSurfaceToken;

	private char[] fMappedToken;

	private int fSurfaceLength = 0;

	private int fMappedLength = 0;

	private int fMappedFormIndex = -1;

	private int fMappingIndex = -1;

	private boolean fIsUnMapped = false;

	private boolean fIsTitlecase = false;

	private boolean fIsUppercase = false;

	// Buffers for the surface and the mapped token.
	{
		// Initial buffer sizes. Both buffers grow on demand in map.
		this.fSurfaceToken = new char[128];
		this.fMappedToken = new char[256];
	}

}
