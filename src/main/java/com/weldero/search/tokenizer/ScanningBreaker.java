package com.weldero.search.tokenizer;

import com.weldero.search.index.Index;
import com.weldero.search.index.IndexConstants;

/*
 * Token breaker that splits a string into alternating word and non-word
 * tokens, using a set of scanners for words, entities, XML markup and
 * international character sets.
 */
public class ScanningBreaker implements Breaker, IndexConstants {

    /**
     * @param text the complete string this object is to parse.
     */
    public ScanningBreaker(String text) {
        // A null text is treated as an empty string, so fLength is 0 and the scanners never read
        // fText.
        fText = text;
        if (null == text)
            fLength = 0;
        else
            fLength = text.length();
        fPos = 0;
        fNext = 0;
        // The breaker starts in PART_NONWORDS. next() then moves between non-word runs and word
        // tokens.
        fPartition = Splitter.PART_NONWORDS;
    }

    /**
     * Get the next token from the input string. This method operates in
     * alternating mode, i.e. it will return a string of whitespace,
     * followed by a token, followed by a string of whitespace, and so
     * forth.
     * @return the end position of the token.
     */
    public int next() {
        // fNext is ahead of fPos only right after a non-word run whose following token was already
        // scanned. This call hands out that stored token without scanning again.
        if (fNext > fPos) {
            // Token already extracted, just return it.
            fPos = fNext;
            fPartition = Splitter.PART_WORDS;
            return fPos;
        }
        // longestMatch returns the end of the first scanner that advances, so the order of the
        // scanners array decides which token wins.
        int tmp = longestMatch(scanners, fText, fLength, fPos);
        if (tmp > fPos) {
            // This is indeed a token.
            fPos = tmp;
            fPartition = Splitter.PART_WORDS;
            return fPos;
        }
        // No token sequence, so the return value must be a whitespace
        // sequence. Note that the whitespace sequence must end right before
        // a token. This forces us to find the next token, yikes. We store
        // it temporarily in fNext and return right here. Any subsequent
        // calls will return fNext in the first branch above.
        fPartition = Splitter.PART_NONWORDS;
        // The Math.max guarantees progress of at least one character even when no whitespace
        // scanner matches. Punctuation therefore joins the non-word run one character at a time.
        fPos = Math
                .max(fPos + 1, longestMatch(getWhiteSpaceScanner(), fText, fLength,
                        fPos));
        tmp = fPos;
        // The non-word run is extended until a word token can start or the text ends. It always
        // ends exactly where the next word begins.
        while (fPos < fLength) {
            tmp = longestMatch(scanners, fText, fLength, fPos);
            if (tmp > fPos) {
                fNext = tmp;
                return fPos; // Return current whitespace token.
            }
            tmp = fPos = Math.max(fPos + 1, longestMatch(getWhiteSpaceScanner(),
                    fText, fLength, fPos));
        }
        return fPos; // Return end of String.
    }

    /*
     * Method to get the whitespace scanners. XML comments are only scanned
     * as whitespace when tokenizer option bit 2 is not set.
     * @return Scanner[] Return array with all whitespace scanners.
     */
    public Scanner[] getWhiteSpaceScanner() {
        if ((Index.sTokenizerOptions & 0x2) == 0)
            return whitespaceScanners1;
        else
            return whitespaceScanners2;
    }

    /*
     * Returns the position of the end of the last token returned by next().
     */
    public int getTokenEnd() {
        return fPos;
    }

    /*
     * Returns whether the last token returned by next() was in PART_WORDS or
     * in PART_NONWORDS.
     */
    public int getPartition() {
        return fPartition;
    }

    // The complete string this Breaker is processing.
    private String fText;

    // The length of the String <CODE>text</CODE>.
    private int fLength;

    // The current position in the string.
    private int fPos;

    // Position of the next token in the string.
    private int fNext;

    // Current token's mode.
    private int fPartition;

    /**
     * Scanner class is the base class for token recognizers.
     */
    private static abstract class Scanner {
        /**
         * Checks if a token of a certain type begins at <CODE>pos</CODE> in
         * the string <CODE>input</CODE>. If there is such a token, it
         * returns the position immediately after the token, otherwise it
         * returns <CODE>pos</CODE>.
         * @param input
         *            The string to match against
         * @param end
         *            The end of the matching area
         * @param pos
         *            The position within the matching area within
         *            <CODE>input</CODE>
         * @return returns the position of the token end, or <CODE>pos</CODE>
         *         if there is no token at that position.
         */
        public abstract int scan(String input, int end, int pos);

        /**
         * Extracts of a single character from <CODE>input</CODE>, and
         * resolves it, if necessary, from entity notation. Returns the
         * <CODE>char</CODE> value. Sets <CODE>nChars</CODE> to the number
         * of characters in the input that make up the entity.
         * @param input
         *            The string from which to fetch characters.
         * @param end
         *            The end of the matching area within
         *            <CODE>input</CODE>.
         * @param pos
         *            The position within the matching area within
         *            <CODE>input</CODE>.
         */
        public char getChar(String input, int end, int pos) {
            // A '&' is resolved only when EntityRef.map returns nonzero. Otherwise the '&' counts
            // as an ordinary one-character input.
            char c = input.charAt(pos);
            int e1;
            if ('&' == c && 0 != (e1 = EntityRef.map(input, pos, end))) {
                c = EntityRef.getMappedChar(e1);
                nChars = EntityRef.getCharsConsumed(e1);
            } else
                nChars = 1;
            return c;
        }

        /**
         * nChars holds the input length of the character from the most recent getChar call on this
         * instance. Read it before calling getChar again.
         */
        public int nChars; // Length of the entity.
    }

    /*
     * Converts an array specifying unicode ranges into a bit mask. The input
     * array is an array of paris of integers. Each pair is a low and a high
     * integer value of a character range. The output array is a bit mask
     *  <CODE>masks</CODE>. Each bit represents a character.
     * @param masks
     *            The output - a bit array. Bit i indicates if unicode
     *            character i is set.
     * @param ranges
     *            The input - an array of pairs, so the length of the array is
     *            always even. The integer values of the pairs are unicode
     *            character values. Each pair specifies a character range.
     */
    public static void setRanges(byte[] masks, int[] ranges) {
        // Both bounds of each pair are inclusive. Bit i lives in byte i >> 3 at position i & 7;
        // for example 'A' (65) sets bit 1 of byte 8. The mask needs at least (high >> 3) + 1
        // bytes.
        for (int p = 0; p < ranges.length; p += 2)
            for (int i = ranges[p]; i <= ranges[p + 1]; ++i)
                masks[i >> 3] |= (1 << (i & 0x7));
    }

    /*
     * Thisfunction does the same thing as setRanges except that it processes
     * single characters, not ranges. See setRanges for details.
     */
    public static void setSingles(byte[] masks, int[] singles) {
        // Each value sets exactly one bit, using the same layout as setRanges.
        for (int p = 0; p < singles.length; p++)
            masks[singles[p] >> 3] |= (1 << (singles[p] & 0x7));
    }

    /*
     * Tests if the bit representing character i is set in the mask byte
     * array.
     */
    public static boolean isInMask(byte[] masks, int i) {
        // i >> 3 must be below masks.length. With an 8192-byte mask every char value (up to
        // 0xffff) fits.
        return (masks[i >> 3] & (1 << (i & 0x7))) != 0;
    }

    /*
     * The same thing as above except that it operates with a base offset,
     * i.e. i - base is used as input to the above isInMask function.
     */
    public static boolean isInMask(byte[] masks, int base, int i) {
        // Characters below base are never in the mask. For example, with base 0xff00, char 0xff76
        // tests bit 0x76.
        return (i >= base) && (i - base) <= masks.length && isInMask(masks, i
                - base);
    }

    /**
     * Word scanner. The 8192-byte mask holds one bit for each of the 65536 char values.
     */
    public static class Stdword extends Scanner {
        public static final byte[] masks = new byte[8192];
        static {
            setRanges(masks, new int[] { '0', '9', 'a', 'z', 'A', 'Z' });
            setRanges(masks, new int[] { 0xc0, 0xd6, 0xd8, 0xf6, 0xf8, 0x131,
                    0x134, 0x13e, 0x141, 0x148, 0x14a, 0x173, 0x179, 0x17e, });
            setRanges(masks, new int[] { 0x384, 0x386, 0x388, 0x38a, 0x38c,
                    0x38c, 0x38e, 0x3a1, 0x3a3, 0x3ce, 0x5d0, 0x5ea, 0x400,
                    0x45f });
            setRanges(masks, new int[] { 0xff10, 0xff19, 0xff21, 0xff3a,
                    0xff41, 0xff5a });
        }

        public int scan(String input, int end, int pos) {
            int i, start = pos;
            int firstPeriod = -1; // retains position of first period character
                                  // in token
            boolean specialVerNum = (0x8 & Index.sTokenizerOptions) != 0;
            char c = 0; // Last character read

            // Version-number handling applies only to tokens whose first character is 'V' or 'v'.
            if (specialVerNum) {
                c = getChar(input, end, pos);
                if (!(c == 'V' || c == 'v'))
                    specialVerNum = false;
            }

            for (; pos < end; pos += nChars) {
                c = getChar(input, end, pos);
                if (!isInMask(masks, c)
                        && (c != '_' || (0x4 & Index.sTokenizerOptions) != 0)
                        && ('-' != c || (0x1 & Index.sTokenizerOptions) == 0 || pos == start)
                        && ('@' != c || (0x10 & Index.sTokenizerOptions) == 0)
                        && (('\u20ac' != c && '.' != c) || (0x20 & Index.sTokenizerOptions) == 0))
                    if ('.' == c && specialVerNum && pos > start) {
                        if (firstPeriod == -1)
                            firstPeriod = pos;
                        continue;
                    } else
                        break;
            }

            // Trailing hyphens get excluded from tokens.
            if (pos > start && input.charAt(pos - 1) == '-'
                    && (0x1 & Index.sTokenizerOptions) != 0)
                --pos;

            // If version strings are enabled, cut the token at the first
            // period-separated segment that is not purely numeric, and drop
            // a trailing period.
            if (specialVerNum) {
                // Trimming examples: "v1.2a" becomes "v1.2", and "v1.2." becomes "v1.2".
                if (firstPeriod != -1) {
                    for (i = start + 1; i < pos; ++i) {
                        int j = i;
                        for (; j < pos && input.charAt(j) >= '0'
                                && input.charAt(j) <= '9'; j++)
                            ;
                        if (j == i || (j != pos && input.charAt(j) != '.')) {
                            pos = (j == start + 1) ? firstPeriod : j;
                            break;
                        }
                        i = j;
                    }
                    if (pos > start && input.charAt(pos - 1) == '.')
                        --pos;
                }
            }
            // The number scanner is run from the same start and the longer result is kept. For
            // example, "3.14" ends the word scan at '.', but Number reaches 4, so "3.14" stays one
            // token.
            return Math.max(pos, numberScanner.scan(input, end, start));
        }
    }

    /**
     * A number is an optional '-', then digits, then any number of '.' or '-' groups, each
     * followed by at least one digit. "1-2.3" is one token, while "12." and "12.a" stop after
     * "12".
     */
    private static class Number extends Scanner {
        public int scan(String input, int end, int pos) {
            int start = pos;
            char c = input.charAt(pos);
            // A '-' is consumed only if another character follows it. A lone trailing '-' never
            // starts a number.
            if (c == '-' && pos < end - 1)
                c = input.charAt(++pos);
            if (c >= '0' && c <= '9') {
                int tmp;
                for (++pos; pos < end && (c = input.charAt(pos)) >= '0'
                        && c <= '9'; ++pos)
                    ;
                while (c == '.' || c == '-') {
                    tmp = pos++;
                    if (pos >= end) {
                        pos = tmp;
                        break;
                    }
                    c = input.charAt(pos);
                    for (; pos < end && (c = input.charAt(pos)) >= '0'
                            && c <= '9'; ++pos)
                        ;
                    if (pos == tmp + 1) {
                        pos = tmp;
                        break;
                    }
                }
                return pos;
            } else
                return start;
        }
    }

    /**
     * Consumes a run of entity references that CharMap places in partition 0, so they belong to
     * the non-word run. It stops at the first reference that fails to decode or maps into another
     * partition, leaving that one to start a word.
     */
    private static class Entity extends Scanner {
        public int scan(String input, int end, int pos) {
            long tmp = 0;

            // Loop while next possible entity is word-char.
            while (pos < end && input.charAt(pos) == '&') {
                // Find entity denoted by this char.
                int e1 = EntityRef.map(input, pos, end);
                if (0 == e1)
                    break;
                char c1 = EntityRef.getMappedChar(e1);
                int count1 = EntityRef.getCharsConsumed(e1);

                // Get 2nd char for CharMap.
                int count2 = 1;
                // (char) -1 is 0xffff and marks that no second character is available for the pair
                // lookup.
                char c2 = (pos + count1 < end) ? input.charAt(pos + count1)
                        : (char) -1;
                if (c2 == '&') {
                    int e2 = EntityRef.map(input, pos + count1, end);
                    if (0 != e2) {
                        c2 = EntityRef.getMappedChar(e2);
                        count2 = EntityRef.getCharsConsumed(e2);
                    }
                }

                // Read CharMap and advance pointer accordingly.
                tmp = CharMap.map(c1, c2);
                if (0 != CharMap.getPartition(tmp))
                    break;
                pos += count1;
                // When CharMap consumes the pair, the second character's input length (an entity
                // or 1) is skipped too.
                if (CharMap.getInputCharsConsumed(tmp) > 1)
                    pos += count2;
            }
            return pos;
        }
    }

    /**
     * Matches exactly two characters, a base followed by 0xff9e or 0xff9f. For 0xff9e the base is
     * tested against the mask at offset 0xff00.
     */
    private static class Voiced extends Scanner {
        static protected final byte[] masks = new byte[256];

        static {
            setRanges(masks, new int[] { 'v', '\u0084', '\u008a', '\u008e' });
            setSingles(masks, new int[] { 'f', 's', '\u009c' });
        }

        public int scan(String input, int end, int pos) {
            // At least two input characters are required, otherwise there is no match.
            if (pos > end - 2)
                return pos;
            int start = pos;
            char c = getChar(input, end, pos);
            pos += nChars;
            // An entity reference can take all the input that is left.
            if (pos >= end)
                return start;
            char c2 = getChar(input, end, pos);
            pos += nChars;

            if (c2 == (char) 0xff9e) { // vocal voice
                if (isInMask(masks, 0xff00, c))
                    return pos;
            } else if (c2 == (char) 0xff9f) // vocal-less voice
                if (c >= 0xff8a && c <= 0xff8e) // hira-katakana
                    return pos;

            return start;
        }
    }

    /**
     * Matches a prefix character followed by at least one suffix character, both tested at offset
     * 0x600. A bare prefix does not match.
     */
    private static class Arabic extends Scanner {
        private static final byte[] arabicPrefix = new byte[256];
        private static final byte[] arabicSuffix = new byte[256];
        static {
            setRanges(arabicPrefix, new int[] { '!', '&', '(', ':', '@', 'C',
                    'E', 'R' });
            setSingles(arabicPrefix, new int[] { '\f', 'y', '\u0086', '\u0088',
                    '\u0091', '\u0098', '\u00a9', '\u00af', '\u00be',
                    '\u00c1', '\u00d2' });
            setRanges(arabicSuffix, new int[] { '!', ':', '@', 'R' });
            setSingles(arabicSuffix, new int[] { '\f', 'y', '\u0086', '\u0088',
                    '\u0091', '\u0098', '\u00a9', '\u00af', '\u00be',
                    '\u00c1', '\u00d2' });
        }

        public int scan(String input, int end, int pos) {
            char c = getChar(input, end, pos);
            if (!isInMask(arabicPrefix, 0x600, c))
                return pos;
            int start = pos, count = 0;
            for (pos += nChars; pos < end; pos += nChars) {
                c = getChar(input, end, pos);
                if (!isInMask(arabicSuffix, 0x600, c))
                    break;
                ++count;
            }
            return count > 0 ? pos : start;
        }
    }

    /**
     * Every character in these ranges is a token of its own: one character, or one entity
     * reference.
     */
    private static class SingleCharWords extends Scanner {
        static protected final byte[] masks = new byte[8192];

        static {
            setRanges(masks, new int[] { '\uff61', 0xff9f, 0x3005, 0x3006,
                    0x30a1, 0x30fe, 0x3041, 0x3094, 0x3400, 0x9fa5, 0xf900,
                    0xfa2d, 0xe01, 0xe2e, 0xe30, 0xe3a, 0xe40, 0xe4d, 0xac00,
                    0xd7a3, 0x644, 0x644 });
        }

        public int scan(String input, int end, int pos) {
            getChar(input, end, pos);
            return isInMask(masks, getChar(input, end, pos)) ? pos + nChars
                    : pos;
        }
    }

    /**
     * Recognizes "<!--" up to "-->" and "<![" up to "]]>". Any other "<!" runs to the next '>'. If
     * a terminator is missing, the scan falls back to the next '>', and with no '>' at all there
     * is no match.
     */
    private static class XMLComments extends Scanner {
        public int scan(String input, int end, int pos) {
            if (input.charAt(pos) == '<' && pos + 1 < end
                    && input.charAt(pos + 1) == '!') {
                if (pos + 3 < end && input.charAt(pos + 2) == '-'
                        && input.charAt(pos + 3) == '-') {
                    for (int i = pos + 4; i < end - 2; ++i)
                        if (input.charAt(i) == '-' && input.charAt(i + 1) == '-'
                                && input.charAt(i + 2) == '>')
                            return i + 3;
                }
                if (pos + 2 < end && input.charAt(pos + 2) == '[') {
                    for (int i = pos + 3; i < end - 2; ++i)
                        if (input.charAt(i) == ']' && input.charAt(i + 1) == ']'
                                && input.charAt(i + 2) == '>')
                            return i + 3;
                }
                for (int i = pos + 2; i < end; ++i)
                    if (input.charAt(i) == '>')
                        return i + 1;
            }
            return pos;
        }
    }

    /**
     * Matches '<' or "</" followed by a name built from XMLTagScanners, an optional "prefix:" part
     * and, for start tags, an optional "/>". A start tag's closing '>' is not consumed, so "<abc>"
     * yields "<abc". An end tag requires its '>' and includes it, so "</b>" is four characters
     * long.
     */
    private static class XMLTags extends Scanner {
        public int scan(String input, int end, int pos) {
            int tmp;
            if (pos < end && input.charAt(pos) != '<')
                return pos;
            int start = pos++;
            int minSize = 1; // Minimum length is "<"

            if (pos < end && input.charAt(pos) == '/') {
                minSize++;
                pos++;
                for (; (tmp = longestMatch(XMLTagScanners, input, end, pos)) > pos; pos = tmp)
                    ;
                if (pos < end && input.charAt(pos) == ':') {
                    // The prefix before ':' must not be empty, and line 465 requires a non-empty
                    // local part.
                    if (pos <= start + minSize)
                        return start;
                    minSize++;
                    int colonPos = ++pos;
                    for (; (tmp = longestMatch(XMLTagScanners, input, end, pos)) > pos; pos = tmp)
                        ;
                    if (pos == colonPos)
                        return start;
                }
                return pos > start + minSize && pos < end
                        && input.charAt(pos) == '>' ? pos + 1 : start;
            }
            if (pos < end)
                for (; (tmp = longestMatch(XMLTagScanners, input, end, pos)) > pos; pos = tmp)
                    ;
            if (pos < end) {
                if (input.charAt(pos) == ':') {
                    if (pos <= start + minSize)
                        return start;
                    minSize++;
                    int colonPos = ++pos;
                    for (; (tmp = longestMatch(XMLTagScanners, input, end, pos)) > pos; pos = tmp)
                        ;
                    if (pos == colonPos)
                        return start;
                }
                if (pos + 1 < end && input.charAt(pos) == '/'
                        && input.charAt(pos + 1) == '>') {
                    pos += 2;
                    minSize += 2;
                }
            }

            // minSize stops a bare "<" (or "<" plus "/>") from counting as a tag.
            return pos > start + minSize ? pos : start;
        }
    }

    /**
     * Matches only the ten characters "<!doctype " including the space, case-insensitively. The
     * rest of the declaration is left to later scans.
     */
    private static class Doctype extends Scanner {
        private static char word[] = "<!doctype ".toCharArray();

        public int scan(String input, int end, int pos) {
            int i;
            for (i = 0; i < 10 && pos + i < end
                    && Character.toLowerCase(input.charAt(pos + i)) == word[i]; ++i)
                ;
            return i != 10 ? pos : pos + i;
        }
    }

    private static final Scanner numberScanner = new Number();

    /**
     * With option bit 0x2 clear, XML comments are absorbed into non-word runs along with entity
     * references.
     */
    private static final Scanner whitespaceScanners1[] = { new Entity(),
            new XMLComments() };

    private static final Scanner whitespaceScanners2[] = { new Entity() };

    /**
     * Order matters because the first scanner that advances wins, not the longest match.
     */
    private static final Scanner scanners[] = { new Stdword(), new Voiced(),
        new SingleCharWords(), new Arabic(), new Doctype(), new XMLTags() };

    /**
     * Tag names are built from word-level scanners only, so XMLTags never calls itself through
     * longestMatch.
     */
    private static final Scanner XMLTagScanners[] = { new Stdword(),
        new Voiced(), new SingleCharWords(), new Arabic() };

    /*
     * Runs the given scanners in order and returns the end position of the
     * first one that recognizes a token at pos, or pos if none does.
     */
    public static int longestMatch(Scanner[] scnrs, String input, int end,
            int pos) {
        // Despite the name, the loop stops at the first scanner that advances. At or past end, pos
        // is returned unchanged.
        int longest = pos;
        if (pos < end) {
            for (int i = 0; i < scnrs.length; ++i) {
                int retpos = scnrs[i].scan(input, end, pos);
                if (retpos > longest) {
                    longest = retpos;
                    break;
                }
            }
        }
        return longest;
    }
}
