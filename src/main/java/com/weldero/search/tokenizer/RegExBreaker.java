/*
 * Splits text into tokens with a deterministic state machine built from named character ranges and
 * regex-like word patterns, taken either from built-in tables shaped by Index.sTokenizerOptions or
 * from a spec file. The nested TransitionTable turns each code point into a class number, parses
 * each word pattern into token codes, adds states for it, then repairs alternations, stars and
 * transition clashes before freezing the table. Built tables are cached in a static map by spec
 * key and shared by breakers, which only read them. A caller sets text and calls next()
 * repeatedly; each call returns the end offset of the next piece, and getPartition() tells whether
 * that piece was a token (1) or skipped text (0).
 */
package com.weldero.search.tokenizer;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Index;
import com.weldero.search.index.IndexConstants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

// This class implements a word breaker that uses a
// table-driven state machine as the underlying engine.
// The tokenization rules are defined in a token spec file
// or by built-in defaults, and can be varied as required,
// allowing use for other tokenizing jobs.
//
// The format of the input file is
//   ranges {
// name character classes
//   }
//   words {
// token definitions
//   }
// Range names are made of letters and digits.  Each range
// is defined as a list of character values, or value ranges,
// separated by blanks, which define its members.  Values are
// in hex and specified as x####, and are relative to Unicode;
// ASCII values can be defined as xXX.  Only values in the BMP
// are allowed.
// Token definitions are built from range names, using the set
// operators
//    ( start set definition
//    ) end set definition
//    |  or
//    +  1 or more
//    *  0 or more
//    ?   optional preceeding set or range
//    -   matching up to the preceding range does not
//        make a token
// Word specifications are processed in order as they
// are found; some limited conflict resolution is
// performed, but not too much.
//
// Default values for character classes are provided in
// the program.

public class RegExBreaker implements Breaker,
				     IndexConstants
{

    /**
     * Maps a spec key to its built TransitionTable; each access in create is synchronized on this
     * map, so one table is built per key and then reused.
     */
    static HashMap sNameToTransitionTable = new HashMap();
    /**
     * Prefix of the cache key for tables built from the default tables; the options value is
     * appended because the options change which ranges and words get built.
     */
    static String sDefaultName = "internal-default";

    /**
     * The key is the default prefix followed by the decimal value of Index.sTokenizerOptions, so a
     * change of options builds a new table instead of reusing one built under other options.
     * Building happens inside the lock, so concurrent first callers wait instead of building
     * twice.
     */
    public static RegExBreaker create( String text )
    {
		RegExBreaker breaker;
		String tokenSpecName = sDefaultName+Index.sTokenizerOptions;
		synchronized ( sNameToTransitionTable ) {
		    TransitionTable table = (TransitionTable) sNameToTransitionTable.get(tokenSpecName);
		    if ( table == null ) {
				table = new TransitionTable();
				sNameToTransitionTable.put(tokenSpecName,table);
		    }
		    breaker = new RegExBreaker(table, text);
		}
		return breaker;
    }

    /**
     * Same caching, but the key is the spec file path itself and a missing entry is built by
     * reading that file; a read or syntax error raises SearchRuntimeException before the put, so
     * nothing is cached for that key.
     */
    public static RegExBreaker create( String text, String tokenSpecName )
    {
		RegExBreaker breaker;
		synchronized ( sNameToTransitionTable ) {
		    TransitionTable table = (TransitionTable) sNameToTransitionTable.get(tokenSpecName);
		    if ( table == null ) {
				table = new TransitionTable(tokenSpecName);
				sNameToTransitionTable.put(tokenSpecName,table);
		    }
		    breaker = new RegExBreaker(table, text);
		}
		return breaker;
    }

    /**
     * With null text fLen keeps its default 0, so next() returns 0 at once.
     */
    private RegExBreaker( TransitionTable table, String text )
    {
		fTable = table;
		fText = text;
		if ( text != null ) {
		    fLen = text.length();
		}
    }

    /**
     * Resets all scan state so a breaker, and the table it shares, can be reused on new text; null
     * text gives length 0.
     */
    public void setText( String text )
    {
		fText = text;
		if ( text != null ) {
		    fLen = text.length();
		}
		else fLen = 0;
		fPos = 0;
		fNext = 0;
		fPartition = 0;
    }

	// advance to the next token; this routine sets
	// two variables, fPos is set to the end of the
	// current word; if the token just returned is
	// white space or other non-token information,
	// then fPartition will be 0
	//
	// the members to update are fPos, fNext, and fPartition
    
    public int next()
    {
		int tokStart;
		int tokEnd;

		// A token found after a gap on the previous call is returned now: that call stopped at the
		// token's start and stored its end in fNext.
		if ( fNext > fPos ) {
		    fPartition = 1; 
		    return (fPos = fNext);
		}

		// check for skipped white space and non-token info

		tokStart = nextToken(fText,fPos,fLen);
		// nextToken returns the end of the longest match starting at fPos, or fPos itself when no
		// final state is reached, so a larger value means a token begins right here. Example with
		// the default table: for "abc def" at fPos 0 it returns 3, and "abc" is returned with
		// partition 1.
		if ( tokStart > fPos ) {
		    fPartition = 1;
		    return (fPos = tokStart);
		}

	    // From here the piece being measured is a gap, and fPartition stays 0 for it.
	    fPartition = 0;

		// no skipped chars; look for the next token

		while( fPos < fLen ) {

		// <! is the start of an sgml comment, which is skipped
		// except when the tokspec has the comm option

		    if ( ! fTable.sgmlComments && fText.charAt(fPos) == '<' &&
			    fPos+3 < fLen && fText.charAt(fPos+1) == '!' ) {
				// Comment forms are told apart by what follows "<!": "--" needs "-->" to close,
				// "[" needs "]]>", and anything else closes at the first '>'. The fPos+3 bound
				// ensures both characters read after "<!" exist.
				char ch = ' ';
				fPos += 2;
				int i;
				if ( fText.charAt(fPos) == '-' && fText.charAt(fPos+1) == '-' ) {
				    ch = '-';
				    i = fPos+2;
				}
				else {
				    if ( fText.charAt(fPos) == '[' ) {
						ch = ']';
						i = fPos+1;
					}
					else i = fPos;
				}
				// Looks for the closing '>'; for the bracketed forms the two characters before
				// each '>' must both be the closing character. If no '>' closes it, fPos stays
				// just past "<!" and normal scanning resumes there.
				for ( ; i < fLen ; i++ ) {
				    if ( fText.charAt(i) == '>' ) {
						if ( ch == ' ' ) {
							fPos = i+1;
							break ;
						}
						if ( fText.charAt(i-1)==ch && fText.charAt(i-2)==ch ) {
							fPos = i+1;
							break;
						}
				    }
				}
		    }

		// Tries a token at the current position, after any comment skip.
		tokEnd = nextToken(fText,fPos,fLen);

		// if fPos value changes check for skipped
		// white space and non-token info

		if ( tokEnd > fPos ) {
		    // Stores the token's end for the next call and returns its start now, so the gap
		    // before the token is reported as its own piece.
		    fNext = tokEnd;
		    break;
		}

		// error; advance past the first char and continue

		fPos = firstCharPos;
	    }
	    // Either the start of a token found after a gap, reported with partition 0, or fLen once
	    // the text is used up.
	    return fPos;
    }

    /**
     * Same value as the one next() last returned.
     */
    public int getTokenEnd() {
		return fPos;
    }

    public int getPartition() {
		return fPartition;
    }

    /**
     * Runs the table from state 0 over line starting at pos and returns the end of the longest
     * prefix that ends in a final state, or pos when none does. As a side effect it sets
     * firstCharPos just past the first character or entity, which next() uses to step over one
     * unit after a failed match. A class-0 character, a missing transition or the end of line
     * stops the run.
     */
    private int nextToken( String line, int pos, int len )
    {
		// lastFinal starts at start, so reaching no final state tells the caller there is no token
		// here.
		int lastFinal = pos;
		int start = pos;
		TransitionTable.State currState = fTable.states[0];

		char c;

		if ( pos >= len ) {
		    firstCharPos = pos;
		    return pos;
		}
		c = line.charAt(pos);

		// An '&' that EntityRef.map recognizes is replaced by its mapped character and the whole
		// reference is consumed, so an entity can be part of a token; an unrecognized '&' counts
		// as one ordinary character.
		if ( c == '&' ) {
		    int entity = EntityRef.map(line,pos,len);
		    if ( entity != 0 ) {
			c = EntityRef.getMappedChar(entity);
			pos += EntityRef.getCharsConsumed(entity);
		    }
		    else
			pos ++ ;
		}
		else
		    pos ++ ;
		
		firstCharPos = pos;

		int state;
		// After findRanges, charClassMap holds class numbers; class 0 means the character is in no
		// named range, which ends the match before any transition lookup.
		int next = fTable.charClassMap[(int) c];

		while(next > 0 &&
		      (state = currState.transitions[next]) > 0 ) {

			currState = fTable.states[state];

		    // pos is already past the character just taken, so a final state sets lastFinal to the
		    // end of the token including it. A state marked by the dash operator resets lastFinal
		    // to start, so a match stopping there yields no token unless a later final state is
		    // reached.
		    if ( (currState.opBits&TransitionTable.OP_FINAL) != 0 )
			lastFinal = pos ;
		    else if ( (currState.opBits&TransitionTable.OP_NOTOKEN) != 0 )
			lastFinal = start ;

		    if ( pos >= len )
			break;

		    c = line.charAt(pos);
		    int entity;

		    // Same entity handling as for the first character.
		    if ( c == '&' && (entity = EntityRef.map(line,pos,len)) != 0 ) {
			c = EntityRef.getMappedChar(entity);
			pos += EntityRef.getCharsConsumed(entity);
		    }
		    else
			pos ++; 

		    next = fTable.charClassMap[(int) c];
		}
		return lastFinal;
    }

    /**
     * Builds states[] indexed by state number, each with one transition per character class. Range
     * lines fill charClassMap with name bitmasks; findRanges then turns each distinct mask into a
     * class, builds per-name class lists and creates start state 0. Each word pattern is parsed
     * into token codes and added by addWord, whose top-level call runs fixOr, fixStar and
     * fixConflicts; finalFix runs once after all words. Column 0 of transitions and the prev links
     * serve only while building.
     */
    static class TransitionTable {
	/**
	 * Bits of State.opBits: OP_FINAL and OP_NOTOKEN are the ones nextToken reads, and OP_BITMASK
	 * selects both when they are copied between states; the other bits mark states during
	 * building.
	 */
	private static final int OP_FINAL = 0x01 ;
	private static final int OP_NOTOKEN = 0x02 ;
	private static final int OP_BITMASK = 0x03 ;
	private static final int OP_OR = 0x04 ;
	private static final int OP_PLUS = 0x08 ;
	private static final int OP_STAR = 0x10 ;
	private static final int OP_CLOSEPAREN = 0x20 ;
	private static final int OP_FIX1 = 0x40 ;
	private static final int OP_FIX2 = 0x80 ;

	/**
	 * Token codes made by parseWord; an operator character's code is its first index in tokChars,
	 * a blank maps to TOKDONE and is dropped, and TOKOREND and TOKNO_OP are written by parseWord
	 * directly.
	 */
	private static final int TOKDONE = 0;
	private static final int TOKOPEN = 1;
	private static final int TOKCLOSE = 2;
	private static final int TOKSTAR = 3;
	private static final int TOKQUESTION = 4;
	private static final int TOKPLUS = 5;
	private static final int TOKOR = 6;
	private static final int TOKOREND = 7;
	private static final int TOKNO_OP = 8;
	private static final int TOKDASH = 9;  // preceding range does not end a token
	// values >= 10 are range numbers offset by this value

	private static final int OFFSET = 10 ;

	/**
	 * ')' and ' ' each appear twice and indexOf finds only the first, so TOKOREND and TOKNO_OP
	 * never come from a character; the table is also read by code for debug output.
	 */
	private static final String tokChars = " ()*?+|) -";
	/**
	 * Debug letters for opBits, one per bit from bit 0 upward.
	 */
	private static final String opBitChars = "f-|+*)12";
	/**
	 * Upper bound on character classes and the sentinel that ends each rangeMap row; class numbers
	 * stay below it, so it sorts after all of them in rangeCompare.
	 */
	private static final int maxRange = 100;

	/**
	 * states[n] has stateNo n; getState grows the array in steps of 128.
	 */
	private State[] states;
	/**
	 * Most recently created state; the State constructor sets it, and tagOr and fixCloseParen use
	 * it as the end of the current alternative.
	 */
	private State lastState;

	/**
	 * Transition clashes found by addWord, in entries 0..nextConf with nextConf -1 when empty;
	 * fixConflicts empties it after each word.
	 */
	private Conflict[] conflicts;
	/**
	 * One entry per closed group that held '|', in entries 0..orCount, used newest first by fixOr.
	 */
	private OrInfo[] orInfo;

	private int nextConf;
	private int orCount;
	/**
	 * Number of the first state made for the current word; fixStar scans only from here upward.
	 */
	private int firstState;
	private int nextState;
	/**
	 * Nesting depth in the word being added; parenStack[level] holds the number of the first state
	 * made inside that group, and orStack[level] heads its chain of alternative end states linked
	 * through transitions[0].
	 */
	private int parenLevel;
	private int maxState = 128;
	private int[] parenStack = new int[8];
	private int[] orStack = new int[8];
	/**
	 * First code point of each class, with a blank for class 0; buildCharTest uses them as class
	 * samples.
	 */
	private char[] rangeStarts = new char[128];
	/**
	 * Per code point: first a bitmask of the names it belongs to, bit n for the n-th name, then
	 * after findRanges its class number.
	 */
	private int[] charClassMap;
	/**
	 * For each name, its class numbers in ascending order followed by maxRange.
	 */
	private int[][] rangeMap;
	private String[] rangeNames;
	private int nNames;
	private int nRanges;
    /**
     * When true, next() does not skip "<!" comments.
     */
    private boolean sgmlComments = false;

	/**
	 * Creating a State takes the next number, stores the state in states[] and makes it lastState,
	 * so states[] must already have room, as getState ensures. transitions[c] is the target for
	 * class c, 0 meaning none; range is the name whose classes lead into the state and prev the
	 * state it is entered from.
	 */
	class State {
	    private int stateNo;
	    private int range;
	    private int opBits;
	    private int prev;
	    private int[] transitions;
	    State () {
		transitions = new int[nRanges];
		stateNo = nextState;
		states[nextState++] = this;
		lastState = this;
	    }
	}

	/**
	 * A clash seen by addWord: some classes of range in state from already pointed at trans when
	 * the new state to wanted them.
	 */
	class Conflict {
	    private int from;
	    private int to;
	    private int range;
	    private int trans;
	}

	/**
	 * prev is the state before the group, start its first state and end the last state of its
	 * final alternative; bits holds OP_FINAL, OP_PLUS or OP_STAR from the token after the closing
	 * paren.
	 */
	class OrInfo {
	    private int prev;
	    private int start;
	    private int end;
	    private int bits;
	}

	/**
	 * A line starting with a letter starts a new name; a line starting with a digit adds members
	 * to the name before it, and a name with no values, as alphain here, is empty. Names are
	 * numbered in order of appearance, which fixes the mask bit each one gets.
	 */
	private static final String[] defRanges = {
	    "alpha 0x30-0x39 0x41-0x5a 0x5f 0x61-0x7a 0xc0-0xd6 0xd8-0xf6 0xf8-0x131",
	    "0x134-0x13e 0x141-0x148 0x14a-0x173 0x179-0x17e 0x384-0x386",
	    "0x388-0x38a 0x38c 0x38e-0x3a1 0x3a3-0x3ce 0x400-0x45f 0x5d0-0x5ea",
	    "0xFF10-0xFF19 0xFF21-0xFF3a 0xFF41-0xFF5a",
	    "number 0x30-0x39",
	    "numin 0x2c-0x2e",
	    "currency 0x24",
	    "numstart 0x2d",
	    "alphain ",
	    "tagstart 0x3c",
	    "colon 0x3a",
	    "tagend 0x3e",
	    "slash 0x2f",
	    "onechar 0x3005-0x3006 0x3041-0x3094 0x30a1-0x30fe 0x3400-0x9fa5",
	    "0x644 0xac00-0xd7a3 0xe01-0xe2e 0xe30-0xe3a 0xe40-0xe4d 0xf900-0xfa2d",
	    "0xff61-0xff9f",
	    "voiced1 0xff66 0xff73 0xff76-0xff84 0xff8a-0xff8e 0xff9c",
	    "voiced1suf 0xff9e",
	    "voiced2 0xff8a-0xff8e",
	    "voiced2suf 0xff9f",
	    "arabic 0x621-0x63a 0x640-0x652",
	    "0x60c 0x679 0x686 0x688 0x691 0x698 0x6a9 0x6af 0x6be 0x6c1 0x6d2",
	    "arabicpref 0x621-0x626 0x628-0x63a 0x640-0x643 0x645-0x652",
	    "0x60c 0x679 0x686 0x688 0x691 0x698 0x6a9 0x6af 0x6be 0x6c1 0x6d2",
		"v 0x56 0x76",
		"dot 0x2e"
	};

	/**
	 * Default word patterns in the syntax described above, added one by one in order.
	 */
	private static final String[] defWords = {

	    "alpha+(alphain+alpha+)*",
	    "currency?numstart?number+(numin+number+)*",
	    "voiced1 voiced1suf",
	    "voiced2 voiced2suf",
	    "arabicpref arabic+",
	    "onechar",
	    "tagstart ( alpha+ (alphain+alpha+)*" + 
		" | voiced1 voiced1suf" +
		" | voiced2 voiced2suf" +
		" | arabicpref arabic+" +
		" | onechar)+" +
		" (colon- ( alpha+ (alphain+alpha+)*" + 
		" | voiced1 voiced1suf" +
		" | voiced2 voiced2suf" +
		" | arabicpref arabic+" +
		" | onechar)+)?" +
		" (slash tagend)?",
		"tagstart slash ( alpha+ (alphain+alpha+)*" + 
		" | voiced1 voiced1suf" +
		" | voiced2 voiced2suf" +
		" | arabicpref arabic+" +
		" | onechar)+" +
		" (colon- ( alpha+ (alphain+alpha+)*" + 
		" | voiced1 voiced1suf" +
		" | voiced2 voiced2suf" +
		" | arabicpref arabic+" +
		" | onechar)+)?" +
		" tagend",
		"v number+(dot number+)*"
	};

	private static final String hex_digits = "0123456789abcdefABCDEF";

	/**
	 * Builds from the default tables, with Index.sTokenizerOptions bits choosing entries and
	 * changing membership. Bit 8 keeps the last two ranges and the last word, which are otherwise
	 * left out, so without it the names v and dot do not exist.
	 */
	TransitionTable() {
	    int nTokens;
	    int[] tokens = new int[128];

	    charClassMap = new int[65536];
	    rangeNames = new String[32];
	    int len = defRanges.length;
	    if ( (Index.sTokenizerOptions & 8) == 0 ) {
			len -= 2;
		}
	    int i;
	    for ( i = 0 ; i < len ; i ++ ) {
			addRangeData(defRanges[i]);
	    }
		// tokenizer options extend or trim the default ranges
		if ( (Index.sTokenizerOptions & 1) != 0 ) {
			// Adds code point 0x2d to the sixth name, alphain in the defaults; these edits change
			// the name masks before findRanges, so they can create new classes.
			charClassMap[0x2d] |= (1<<5);
		}
		if ( (Index.sTokenizerOptions & 0x10) != 0 ) {
			// Bit 0 is the first name, alpha in the defaults.
			charClassMap[0x40] |= 1;
		}
		if ( (Index.sTokenizerOptions & 0x20) != 0 ) {
			charClassMap[0x20ac] |= 1;
			// 0x20ac joins the first name and 0x2e the sixth.
			charClassMap[0x2e] |= (1<<5);
		}
        sgmlComments = false;
		if (  (Index.sTokenizerOptions & 2 ) != 0 ) {
            sgmlComments = true;
        }
		if ( (Index.sTokenizerOptions & 4) != 0 ) {
			// Clears the first name's bit from 0x5f.
			charClassMap[0x5f] &= ~1;
		}
	    // Classes must be fixed before any word is parsed, since addWord needs rangeMap and state
	    // 0, which findRanges creates.
	    nRanges = findRanges(false);
	    dbgOut("ranges =",nRanges);

	    len = defWords.length;
	    if ( (Index.sTokenizerOptions & 8) == 0 ) {
			len--;
		}
	    for ( i = 0 ; i < len ; i ++ ) {
			nTokens = parseWord(tokens,defWords[i]);
			addWord(tokens,0,0,nTokens);
	    }
	    finalFix();
	}

	/**
	 * Reads a spec file through a stage counter: 0 expects the ranges header line with '{', with
	 * comm and nocomm lines allowed before it; 1 reads range lines until a line starting with '}';
	 * 2 expects the words header; 3 reads word lines until '}'; 4 means done. Blank lines and
	 * lines starting with '#' are skipped; any other unexpected line, or an early end of file,
	 * throws with the line count. Text after the '{' of a header line is not read.
	 */
	TransitionTable(String tokenSpecName) {

	    try {
		int lc = 0;
		int state = 0;
		int nTokens;
		BufferedReader r = new BufferedReader(new FileReader(tokenSpecName));
		try {
		charClassMap = new int[65536];
		rangeNames = new String[32];
		String line = null;
		int[] tokens = new int[128];
		String start = "ranges";
		// The loop is entered after end of file while state < 4, but then breaks at once so the
		// state check below reports the missing block.
		while( (line = r.readLine()) != null ||
		       state < 4 ) {
		    if ( line != null ) {
			lc++;
			line = line.trim();
			if ( line.length() == 0 || line.startsWith("#") ) {
			    continue;
			}
			// A header is the expected word at the start of the line plus a '{' anywhere on it;
			// the empty branch accepts it.
			if ( line.startsWith(start) &&
			     line.indexOf('{') != -1 ) {
			} else {
				if ( state == 0 && line.startsWith("comm") ) {
					sgmlComments = true;
					continue ;
				}
				else if ( state == 0 && line.startsWith("nocomm") ) {
					sgmlComments = false;
					continue ;
				}
				else
					throw new SearchRuntimeException("invalid input at line "+String.valueOf(lc));
			}
		    }
		    if ( line == null ) break;
		    state++;
		    // After the ranges block the next header must be words.
		    if ( state == 1 ) start = "words";
		    while ( (line = r.readLine()) != null ) {
			lc++;
			line = line.trim();
			if ( line.length() == 0 || line.startsWith("#") ) {
			    continue;
			}
			if ( line.charAt(0) == '}' )
			    break;
			if ( state == 1 ) {
			    addRangeData(line);
			} else if ( state == 3 ) {
			    nTokens = parseWord(tokens,line.trim());
			    if ( nTokens > 0 )
				addWord(tokens,0,0,nTokens);
			}
			else
				throw new SearchRuntimeException("invalid input at line "+String.valueOf(lc));
		    }
		    state++;
		    if ( state == 2 ) {
			// Classes are fixed once all ranges are read, before any word is parsed. An empty range
			// is kept, as alphain of the defaults is, so a -dump spec loads back.
			nRanges = findRanges(false);
			dbgOut("ranges =",nRanges);
		    }
		    else if ( state == 4 )
			finalFix();
		    if ( line == null )
			break;
		}
		r.close();
		if ( state != 4 )
			throw new SearchRuntimeException("invalid input at line "+String.valueOf(lc));
		} finally {
		    r.close();
		}
	    }
	    catch(IOException e) {
		throw new SearchRuntimeException(e);
	    }
	}

	private int getNextStateNo() { return nextState; }

	/**
	 * Grows states[] first, because the State constructor stores itself at states[nextState]
	 * without a size check.
	 */
	private State getState() {

	    if ( nextState >= maxState ) {
			State[] moreStates = new State[maxState+128];
			int i;
			for ( i = 0 ; i < maxState ; i ++ )
				moreStates[i] = states[i];
			states = moreStates;
			maxState += 128;
	    }
	    return new State();
	}

	/**
	 * The duplicate check compares only with the most recent entry. The first entry reuses
	 * conflicts[0], made by findRanges; later slots are allocated on demand and reused across
	 * words, up to 64 entries.
	 */
	private void addConflict( int from, int to, int range, int trans ) {

	    // no duplicates allowed
	    Conflict conf;
	    if ( nextConf < 0 ) {
		conf = conflicts[++nextConf];
	    }
	    else {
		conf = conflicts[nextConf];
		if ( conf.from == from &&
		     conf.to == to &&
		     conf.range == range &&
		     conf.trans == trans )
		    return;
		nextConf ++;
		if ( nextConf > 63 )
		    throw new SearchRuntimeException("error, conflict table overflow");
		if ( (conf = conflicts[nextConf]) == null ) {
		    conf = new Conflict();
		    conflicts[nextConf] = conf;
		}
	    }
	    conf.from = from;
	    conf.to = to;
	    conf.range = range;
	    conf.trans = trans;
	}

	// result bits:
	//  0x1 range1 has members not in range2
	//  0x2 range2 has members not in range1
	//  0x4 the ranges share members (equal ranges give 0x4 only)

	private int rangeCompare( int range1, int range2 )
	{
	    // Both rows are ascending and end in maxRange, so a merge walk classifies every class, and
	    // the loop ends only when both reach the sentinel. Example with the defaults: alpha holds
	    // the digit class and letter classes while number holds only the digit class, so
	    // rangeCompare(alpha, number) gives 0x5 and the reverse call 0x6.
	    if ( range1 == range2 )
		return 0x4;
	    int[] rangesOne = rangeMap[range1];
	    int[] rangesTwo = rangeMap[range2];
	    int idx1 = 0;
	    int idx2 = 0;
	    int ret = 0;

	    for (;;) {
		if ( rangesOne[idx1] < rangesTwo[idx2] ) {
		    ret |= 0x1;
		    idx1++;
		}
		else if ( rangesOne[idx1] > rangesTwo[idx2] ) {
		    ret |= 0x2;
		    idx2++;
		} else {
		    if ( rangesOne[idx1] == maxRange )
			break;
		    idx1++;
		    idx2++;
		    ret |= 0x4;
		}
	    }
	    dbgOut("ret",ret,range1,range2);
	    return ret;
	}

	/**
	 * Returns the lowest forward target, a state numbered above this one, which within a word is
	 * the next step of the pattern; 0 when the state only loops or leads back.
	 */
	private int findNext( State state ) {
	    int next = 0;
	    for ( int i = 1 ; i < nRanges ; i ++ ) {
		int t;
		if ( (t = state.transitions[i]) > state.stateNo && ( next == 0 || t < next ) )
		    next = t;
	    }
	    return next;
	}

	/**
	 * Duplicates the run of states after start, from its lowest forward target up to the highest
	 * state reached forward from the run, stopping after an OR state. Targets inside the run are
	 * shifted by delta onto the copies, self loops stay self loops and outside targets are kept,
	 * so the copy is a separate continuation. Returns the copy of the lowest state.
	 */
	private State copyStates( State start ) {
	    int next = getNextStateNo();
	    int delta = 0;
	    int high;
	    int low = next-1;
	    dbgOut("copy states", start.stateNo, next);
	    for ( int i = 1 ; i < nRanges ; i ++ ) {
		int t;
		if ( (t = start.transitions[i]) > start.stateNo && t < low )
		    low = t;
	    }
	    delta = next-low;
	    high = low;
	    // high grows as copied states show later forward targets, so the loop follows the whole
	    // forward chain; targets out of OR states do not extend it.
	    for ( int n = low ; n <= high ; n ++ ) {
		State src = states[n];
		State dst = getState();

		dbgOut("copying state", src.stateNo, dst.stateNo);
		printState(src);

		dst.opBits = src.opBits;
		dst.range = src.range;
		for ( int i = 1 ; i < nRanges ; i ++ ) {
		    int t;
		    if ( (t = src.transitions[i]) != 0 ) {
			if ( t > high && ! isOr(src) )
			    high = t;
			if ( t == src.stateNo )
			    dst.transitions[i] = dst.stateNo;
			else if ( t >= low && t <= high )
			    dst.transitions[i] = t+delta;
			else
			    dst.transitions[i] = t;
		    }
		}
		if ( isOr(src) )
		    break;
	    }
	    dbgOut("copy states returned", next);
	    return states[next];
	}

	/**
	 * Merges target into source so source also accepts what target accepts: final and dash bits,
	 * then transitions for classes source lacks. When both have a forward next state and neither
	 * is an OR state, the next states are merged recursively if their ranges share classes; when
	 * each range also has classes of its own (result 7), source's continuation is copied first and
	 * the classes only source handled are sent to that unmerged copy.
	 */
	private void copyRange( State source, State target ) {
	    int sourceNextNo = findNext(source);
	    int targetNextNo = findNext(target);
	    int i;

		State copy = null;

	    dbgOut("copy range", source.stateNo, target.stateNo);
	    dbgOut("next", sourceNextNo, targetNextNo);

	    // or with copied finals

	    source.opBits |= (target.opBits & OP_BITMASK);

	    if ( sourceNextNo <= 0 || targetNextNo <= 0 ||
		isOr(source) || isOr(target) ) {
		for ( i = 1 ; i < nRanges ; i ++ ) {
		    int t;
		    if ( (t = target.transitions[i]) > 0 && source.transitions[i] == 0 )
			source.transitions[i] = t;
		}
		return;
	    }

	    // if needed, copy all states starting at the lowest
	    // following state (chase through jumps within the
	    // set but ignore or states); any transitions given
	    // to form a subset of copied states are changed to
	    // point to the state copy;

	    State sourceNextState = states[sourceNextNo];
	    State targetNextState = states[targetNextNo];

	    i = rangeCompare(sourceNextState.range,targetNextState.range);
	    if ( i == 7 )
		copy = copyStates(source);

	// now copy source next state to target next state

	    if ( (i & 0x4) != 0 )
		copyRange(sourceNextState,targetNextState);

	// now point set states to source next copy

	    if ( copy != null ) {
		for ( i = 1 ; i < nRanges ; i ++ ) {
		    if ( target.transitions[i] == 0 &&
			 source.transitions[i] == sourceNextNo )
			source.transitions[i] = copy.stateNo;
		}
	    }

	    // now copy target non-or jump targets 

	    for ( i = 1 ; i < nRanges ; i ++ ) {
		int t;
		if ( (t = target.transitions[i]) > 0 &&
		     source.transitions[i] == 0 )
		     source.transitions[i] = t;
	    }

	    // if source next range is subset of target,
	    // then target range targets should be
	    // remapped (except for or)

	    i = rangeCompare(sourceNextState.range,target.range);
	    // Result 6 means every class of sourceNextState's range belongs to target's range, which
	    // has more; then sourceNextState also takes target's transitions for classes it lacks.
	    if ( i == 6 ) {
		for ( i = 1 ; i < nRanges ; i ++ ) {
		    int t;
		    if ( (t = target.transitions[i]) > 0 &&
			 sourceNextState.transitions[i] == 0 )
			 sourceNextState.transitions[i] = t;
		}
	    }
	}

	/**
	 * In both calls from fixConflicts, source has the narrower range. Classes of source's range
	 * that start sends to target are moved to source, and source then takes over target's
	 * behaviour via copyRange, so the shared classes lead to a state that follows both patterns.
	 */
	private void splitRange( State start, State source, State target ) {

	    int t;
	    int[] rangeIds = rangeMap[source.range];

	    dbgOut("split range",start.stateNo,source.stateNo,target.stateNo);

	    // target chars that overlap with source
	    // should be moved to point to source

	    for ( int i = 0 ; (t = rangeIds[i]) < maxRange ; i ++ ) {
		if ( start.transitions[t] == target.stateNo )
		     start.transitions[t] = source.stateNo;
	    }

	    // now proceed as if storing source to same
	    // range as target

	    copyRange(source,target);
	}

	// copy entire range; used only for range equality case

	private int copyTransitions( State to, State from, boolean clear ) {	    
	    // Used when to and from match the same range: from's transitions move into to wherever to
	    // has none, and from's self loops become to's self loops. Destinations are handled one per
	    // round, each round taking the first column whose target exceeds the last handled one;
	    // when to took every column of a destination, that state's prev becomes to. With clear
	    // set, moved columns are removed from from. Returns how many columns clashed with entries
	    // already in to.
	    int t = 0;
	    int destState = 0;
	    int me = from.stateNo;
	    int i;

	    // we should not copy to state from any
	    // transition in from; later transitions
	    // in from will keep us consistent

	    to.opBits |= (from.opBits&OP_BITMASK);
	    for ( i = 1 ; i < nRanges ; i ++ ) {
		if ( from.transitions[i] == me ) {
		     t = to.transitions[i];
		     if ( t == 0 || t == me )
			to.transitions[i] = to.stateNo;
		}
	    }
	    int count = 0;
	    for (;;) {
		for ( i = 1 ; i < nRanges ; i ++ ) {
		    if ( (t = from.transitions[i]) > destState )
			break;
		}
		if ( i >= nRanges )
		    break;
		destState = t;
		if ( t == me )
		    continue; // already handled
		int n = 0;
		for ( ; i < nRanges ; i ++ ) {
		    if ( (t = from.transitions[i]) == destState ) {
			if ( to.transitions[i] != 0 )
			    n++;
			else {
			    to.transitions[i] = t;
			    if ( clear )
				from.transitions[i] = 0;
			}
		    }
		}
		if ( n == 0 )
		    states[destState].prev = to.stateNo;
		else
		    count += n;
		dbgOut("copytrans n", n);
	    }
	    return count;
	}

	/**
	 * For each recorded clash the two states compete for classes of from: equal ranges are merged
	 * by copyTransitions, nested ranges by splitRange keeping the narrower state, and other
	 * overlaps are not changed.
	 */
	private void fixConflicts() {

	    State fromState;
	    State toState;
	    State transState;
	    Conflict conf;
	    int r;
	    int n = 0;
	    for ( n = 0 ; n <= nextConf ; n ++ ) {
		conf = conflicts[n];
		fromState = states[conf.from];
		transState = states[conf.trans];
		toState = states[conf.to];

		dbgOut("fixconf",conf.from,conf.to,conf.trans);

		// jump from source state transitions
		// to reference target state

		if ( (r = rangeCompare(transState.range,toState.range)) == 0x4 )
		    copyTransitions(transState,toState,true);
		else if ( r == 0x5 )
			splitRange(fromState,toState,transState);
		else if ( r == 0x6 )
			splitRange(fromState,transState,toState);
	    }
	    nextConf = -1;
	}

	/**
	 * At '|', ends the current alternative: its last state is marked OR and pushed on this depth's
	 * chain through transitions[0]. Returns the state the group was entered from, so the next
	 * alternative starts at the same point; at depth 0 parenStack[0] is 0, so a top-level
	 * alternative restarts at state 0.
	 */
	private int tagOr() {
	    lastState.opBits |= OP_OR;
	    lastState.transitions[0] = orStack[parenLevel];
	    orStack[parenLevel] = lastState.stateNo;
	    return states[parenStack[parenLevel]].prev;
	}

	/**
	 * Stores the number the group's first state will get, since no state exists for it yet.
	 */
	private void fixOpenParen() {
	    parenStack[++parenLevel] = getNextStateNo();
	    orStack[parenLevel] = 0;
	}

	/**
	 * token is the one after the ')'. Only a group that held '|' gets an OrInfo, and its last
	 * alternative's end joins the chain. The close mark lets fix() find the group's first state at
	 * parenStack[parenLevel+1] after the level drops; at depth 0, the auto-close of a top-level
	 * '|', the level stays.
	 */
	private int fixCloseParen( int token ) {
	    State currState = lastState;
	    int prev = states[parenStack[parenLevel]].prev;
	    if ( orStack[parenLevel] != 0 ) {
	        currState.opBits |= OP_OR;
		currState.transitions[0] = orStack[parenLevel];
		orCount++;
		if ( orCount > 31 )
		    throw new SearchRuntimeException("error, orInfo table overflow");
		OrInfo thisOr = orInfo[orCount];
		if ( thisOr == null ) {
		    thisOr = new OrInfo();
		    orInfo[orCount] = thisOr;
		}
		thisOr.prev = prev;
		thisOr.start = parenStack[parenLevel];
		thisOr.end = lastState.stateNo;
		if ( token == TOKDONE )
		    thisOr.bits = OP_FINAL;
		else if ( token == TOKPLUS )
		    thisOr.bits = OP_PLUS;
		else if ( token == TOKSTAR )
		    thisOr.bits = OP_STAR;
		else
		    thisOr.bits = 0;
	    }
	    orStack[parenLevel] = 0;
	    if ( parenLevel > 0 ) {
		currState.opBits |= OP_CLOSEPAREN;
		parenLevel--;
	    }
	    return prev;
	}

	/**
	 * Runs once per word, newest group first. The chain from each group's end state through
	 * transitions[0] visits each alternative's end; every member but the last alternative's end
	 * gets that end's forward transitions and the group's final and dash bits, so what follows the
	 * group is reachable from every alternative. For a group followed by + or *, each member also
	 * gets the entry state's transitions into the group, so the group can repeat.
	 */
	private void fixOr() {
	    State refState;
	    State currState;
	    State prevState;
	    OrInfo thisOr;
	    int n;
	    int nextNo;

	    dbgOut("fixOr",orCount);

	    // for each or entry copy or-ed states
	    // back to reference state

	    while(orCount >= 0) {
		thisOr = orInfo[orCount--];
		refState = states[thisOr.end];
		prevState = states[thisOr.prev];

		// or with copied finals

		thisOr.bits |= (refState.opBits & OP_BITMASK);

		// walk the chain of or-ed states starting
		// at the reference state

		n = refState.stateNo;
    	nextNo = findNext(refState);
		if ( nextNo > 0 ) {
		    State state = states[nextNo];
		}
		while ( n > 0 ) {
		    dbgOut("fixOr, processing",refState.stateNo,n);

		    currState = states[n];
		    if ( currState != refState ) {

			currState.opBits |= (thisOr.bits & OP_BITMASK);
			for ( int i = 1 ; i < nRanges ; i ++ ) {
			    int t = refState.transitions[i];
			    if ( t > refState.stateNo &&
				 currState.transitions[i] == 0 )
				 currState.transitions[i] = t;
			}
		    }
		    if ( (thisOr.bits&(OP_PLUS|OP_STAR)) != 0 ) {
			for ( int i = 1 ; i < nRanges ; i ++ ) {
			    if ( currState.transitions[i] == 0 ) {
				int t = prevState.transitions[i];
				if ( t >= thisOr.start && t <= thisOr.end )
				    currState.transitions[i] = t;
			    }
			}
		    }
		    n = currState.transitions[0];
		}
	    }
	}

	/**
	 * For each starred item, found from the top down by its FIX2 mark, walks prev links back to
	 * the FIX1-marked state before the item and copies the item's transitions into that state's
	 * empty columns, so what follows is reachable with zero repetitions. That state also gets the
	 * item's final and dash bits; clashing columns are left unchanged and only logged. Example: in
	 * "alpha+(alphain+alpha+)*" the state after the first alpha+ becomes final, so a word with no
	 * alphain part ends there.
	 */
	private void fixStar() {
	    State currState;
	    State prevState;
	    int i;
	    int t;
	    int n;
	    int p;
	    int current = getNextStateNo();
	    dbgOut("fixStar",firstState,current);
	    while ( --current  >= firstState ) {
		currState = states[current];

		// only states marked by fix() for a star
		// need processing

		if ( (currState.opBits&OP_FIX2) == 0 )
		    continue;

		// walk back using the prev state
		// values till the start paren on
		// the path is found

		for ( prevState = currState ;
		      (prevState.opBits&OP_FIX1) == 0 ;
		      prevState = states[prevState.prev] ) {
		    dbgOut("fix1",currState.stateNo,prevState.stateNo);

		    if ( prevState.stateNo == 0 )
			throw new SearchRuntimeException("error, fix1 bit not found");
		}
		currState.opBits &= ~OP_FIX2;
		prevState.opBits &= ~OP_FIX1;
		p = prevState.stateNo;
		for ( i = 1 ; i < nRanges ; i ++ ) {
		    if ( (n=currState.transitions[i]) != 0 &&
			 (t = prevState.transitions[i]) != n &&
			 t != p ) {
			if ( t == 0 )
			    prevState.transitions[i] = n;
			else {
			    dbgOut("starconf",prevState.stateNo,currState.stateNo);
			    dbgOut("starconf2",i,t,n);
			}
		    }
		}
		// updated previous state gets modifier
		// bits of current state

		prevState.opBits |= (currState.opBits & OP_BITMASK);
	    }
	}

	/**
	 * Applies + or * to the item ending at in: a single range, or for a closed group the group's
	 * first state. Each class of that range with no transition yet loops back to that state, a
	 * self loop for a single range. For * it also marks the state before the item with FIX1 and in
	 * with FIX2 for fixStar. Example: "alpha+" makes state 1 loop to itself on every alpha class.
	 */
	private void fix( int in, int nextState, int nextToken ) {
	    State currState = states[in];
	    int to;
	    State prevState;
	    int i;
	    int r;

	    if ( isCloseParen(currState) )
		to = parenStack[parenLevel+1];
	    else
		to = in;
	    prevState = states[to];
	    dbgOut("fix",in,to,prevState.prev);
	    int range = prevState.range;
	    int[] rangeIds = rangeMap[range];
	    for ( i = 0 ; (r = rangeIds[i]) < maxRange ; i ++ ) {
		if ( currState.transitions[r] == 0 )
		    currState.transitions[r] = to;
	    }
	    if ( isStar(currState) ) {
		prevState = states[prevState.prev];
		prevState.opBits |= OP_FIX1;
		currState.opBits |= OP_FIX2;
	    }
	}

	/**
	 * Debug output only, skipped unless debugOut is set.
	 */
	private void printState( State state ) {
	    int i = state.stateNo;
	    int n = state.prev;
	    int opBits;

	    if ( ! debugOut )
		return;

	    System.out.print("state " +
		    String.valueOf(i) +
		    " <" +
		    String.valueOf(n));
	    if ( (opBits = state.opBits) != 0 ) {
		System.out.print(" op ");
		n = 0;
		while(opBits != 0) {
		    if ( (opBits&1) != 0 )
			System.out.print(opBitChars.charAt(n));
		    n++;
		    opBits >>= 1;
		}
	    }
	    System.out.print(" r "+String.valueOf(state.range)+",");
	    int n1 = 0;
	    int t1 = 0;
	    int t;
	    // Classes in a row with the same target print as a run, with the target printed after the
	    // run's last class.
	    for ( n = 0 ; n < nRanges ; n ++ ) {
		if ( state.transitions[n] != 0 ) {
		    t = state.transitions[n];
		    if ( t1 == t )
			System.out.print(" " + String.valueOf(n1));
		    else if ( t1 > 0 ) {
			System.out.print(" " +
					String.valueOf(n1) +
					">" +
					String.valueOf(t1));
		    }
		    n1 = n;
		    t1 = t;
		}
	    }
	    if ( t1 == 0 )
		System.out.println();
	    else
		System.out.println(" " + 
				String.valueOf(n1) + 
				">" + 
				String.valueOf(t1));
	}

	/**
	 * Needs at least one state beyond start 0. Clears column 0, the OR chain link while building,
	 * and the prev links, so no build-time links stay in the table.
	 */
	private void finalFix() {

	    if ( nextState < 2 )
		throw new SearchRuntimeException("no words defined");

	    for ( int i = 0 ; i < nextState ; i ++ ) {
		State state = states[i];
		printState(state);
		state.transitions[0] = 0;
		state.prev = 0;
	    }
	}

	/**
	 * Classes are numbered in order of the first code point holding each distinct mask, so every
	 * rangeMap row comes out ascending as rangeCompare needs. Example: 0x30, with alpha and number
	 * bits, and 0x41, with only the alpha bit, get different classes; alpha's row lists both and
	 * number's only the first. It also resets state and conflict storage and creates state 0, so
	 * it runs once, after all range lines and before any word.
	 */
	private int findRanges( boolean bNoEmpty ) {
	    int[] mapInfo = new int[128];
	    int[] counters = new int[nNames];
	    nRanges = 1;

	    rangeStarts[0] = ' ';
	    int i;
	    // Code point 0 is skipped, matching addRangeData's refusal of 0.
	    for ( i = 1 ; i < 65536 ; i ++ ) {
		if ( charClassMap[i] != 0 ) {
		    int test = charClassMap[i];
		    int range;
		    // Linear search over the masks seen so far; classes stay below maxRange, so at most 99
		    // masks.
		    for ( range = 1 ; range < nRanges && test != mapInfo[range] ; range ++ ) {
		    }
		    if ( range == nRanges ) {
				if ( nRanges >= maxRange )
				    throw new SearchRuntimeException("error, too many ranges");
				rangeStarts[nRanges] = (char) i;
				mapInfo[nRanges++] = test;
				int n = 0;
				while(test != 0) {
				    if ( (test&1) != 0 )
						counters[n] ++;
				    n++;
				    test >>= 1;
				}
		    }
		    // Overwrites the mask in place, so after this loop charClassMap holds only class
		    // numbers.
		    charClassMap[i] = range;
		    dbgOut("char class",i,range);
		}
	    }
	    if ( nRanges == 1 )
		throw new SearchRuntimeException("error, no ranges");
	    rangeMap = new int[nNames][];

	    for ( i = 0 ; i < nNames ; i ++ ) {
		int n;
		// bNoEmpty rejects a name with no members. No caller sets it: the default alphain range is
		// empty unless an option adds to it, and a -dump spec read back keeps it empty.
		if ( (n=counters[i]) == 0 && bNoEmpty )
		    throw new SearchRuntimeException("empty range "+rangeNames[i]);
		// Row length is the member class count plus one for the sentinel; an empty name gets a row
		// holding only maxRange.
		rangeMap[i] = new int[n+1];
		rangeMap[i][n] = maxRange;
		counters[i] = 0;
	    }

	    for ( i = 0 ; i < nRanges ; i ++ ) {
		int test = mapInfo[i];
		int n = 0;
		while(test != 0) {
		    if ( (test&1) != 0 ) {
			rangeMap[n][counters[n]++] = i;
		    }
		    n++;
		    test >>= 1;
		}
	    }

	    states = new State[maxState];
	    // State 0, the start state of every word.
	    new State();
	    conflicts = new Conflict[64];
	    orInfo = new OrInfo[32];
	    conflicts[0] = new Conflict();
	    nextConf = -1;
	    orCount = -1;

	    if ( ! debugOut )
		return nRanges;

	    for ( i = 0 ; i < nNames ; i ++ ) {
		System.out.print("range " +
				String.valueOf(i) +
				" " +
				rangeNames[i]);
		for ( int n = 0 ; n < counters[i] ; n ++ ) {
		    System.out.print(" "+String.valueOf(rangeMap[i][n]));
		}
		System.out.println();
	    }
	    return nRanges;
	}

	/**
	 * Reads the name from position 0 up to the first character that is not a letter or digit and
	 * returns the position after that separator, where the values begin.
	 */
	private int addRange( String line ) {

	    int pos = 0;
	    char c;

	    do {
		pos ++;
		if ( pos >= line.length() )
		    break;
		c = line.charAt(pos);
	    } while(Character.isLetterOrDigit(c));
	    // A line holding only a name, as "alphain" read back from -dump, names an empty range.
	    // At most 31 names are allowed, so each mask bit stays a positive int and fits rangeNames.
	    if ( nNames > 30 )
		throw new SearchRuntimeException("error, too many ranges "+line);
	    rangeNames[nNames++] = new String(line.substring(0,pos));
	    pos++;
	    return pos;
	}

	/**
	 * Everything between values is skipped except 'x' or 'X', which starts a hex value of up to
	 * four digits; a '-' right after the digits makes it the low end of a range whose high end is
	 * the next x value. Each member gets the bit of the most recent name. Example: "number
	 * 0x30-0x39" reads 0x30, sees '-', reads 0x39 and sets bit 1, number being the second name, on
	 * 0x30 through 0x39.
	 */
	private void addRangeData( String line ) {
	    char c;
	    int pos = 0;

	    if ( Character.isLetter((c = line.charAt(0))) ) {
		pos = addRange(line);
	    }
	    if ( nNames == 0 )
		throw new SearchRuntimeException("no range named before data");
	    for ( ; pos < line.length() ; ) {
		c = line.charAt(pos++);
		if ( Character.toLowerCase(c) != 'x' )
		    continue;
		int r_low;
		int r_high;
		int pos2;
		// c is set to a blank for each digit read, so after the loop it is the character that
		// stopped the scan, or a blank when four digits or the end of line did; only a '-'
		// directly after the digits starts a range.
		for ( pos2 = pos+1 ; pos2 < pos + 5 && pos2 < line.length() ; pos2 ++ ) {
		    c = line.charAt(pos2);
		    if ( hex_digits.indexOf(c) == -1 )
			break;
			c = ' ';
		}
		r_high = r_low = Integer.parseInt(line.substring(pos,pos2),16);
		pos = pos2;
		if ( r_low < 1 || r_low > 0xffff )
		    throw new SearchRuntimeException("invalid range start");
		if ( c == '-' ) {
		    for ( ; pos < line.length() ; ) {
			c = line.charAt(pos++);
			if ( Character.toLowerCase(c) == 'x' )
			    break;
		    }
		    if ( Character.toLowerCase(c) != 'x' )
			throw new SearchRuntimeException("invalid range end");
		    for ( pos2 = pos+1 ; pos2 < pos + 5 &&
					 pos2 < line.length() ; pos2 ++ ) {
			c = line.charAt(pos2);
			if ( hex_digits.indexOf(c) == -1 )
			    break;
		    }
		    r_high = Integer.parseInt(line.substring(pos,pos2),16);
		    // A range end must be above its start, so equal ends are refused.
		    if ( r_high <= r_low || r_high > 0xffff )
			throw new SearchRuntimeException("invalid range end");
		    pos = pos2;
		}
		int m_bit = 1 << (nNames-1);
		while(r_low <= r_high) {
		    charClassMap[r_low++] |= m_bit;
		}
	    }
	}

	private static boolean isStar( State currState ) {
	    return (currState.opBits&OP_STAR) != 0;
	}

	private static boolean isOr( State currState ) {
	    return (currState.opBits&OP_OR) != 0;
	}

	private static boolean isCloseParen( State currState ) {
	    return (currState.opBits&OP_CLOSEPAREN) != 0;
	}

	/**
	 * Builds states for tokens firstTok..lastTok inclusive, starting at startState. Each range
	 * token makes a new state and points the previous state's columns for that range's classes at
	 * it: empty columns and self loops are taken, and a column already leading elsewhere is
	 * recorded as a conflict. Operators only mark states or move current. Only the top-level call,
	 * with firstTok 0, which parseWord's leading TOKNO_OP keeps nested calls from using, sets
	 * firstState and runs the fix-up passes.
	 */
	private void addWord( int tokens[], int startState, int firstTok, int lastTok ) {

	    int tok = firstTok;
	    int range;
	    int prev = startState;
	    int current = startState;
	    int token = tokens[tok];
	    State currState = states[current];

	    dbgOut("add word", startState, firstTok, lastTok);

	    if ( firstTok == 0 )
		firstState = getNextStateNo();

	    while ( tok <= lastTok ) {

		if ( (token = tokens[tok++]) >= OFFSET ) {
		    range = token-OFFSET;
		    prev = current;
		    State prevState = states[prev];
		    current = (currState = getState()).stateNo;
		    currState.range = range;
		    currState.prev = prev;
		    int t;
		    int r;
		    int[] ranges = rangeMap[range];
		    for ( int i = 0 ; (r = ranges[i]) < maxRange ; i++ ) {
			// A self loop from a preceding + or * is overridden, so the new item takes those
			// classes from the repeat.
			if ( (t=prevState.transitions[r]) == 0 )
			    prevState.transitions[r] = current;
			else if ( t == prev )
			    prevState.transitions[r] = current;
			else if ( t != current )
			    addConflict(prev,current,range,t);
	    	}
		    continue;
		}
		switch(token) {
		    case TOKSTAR :
			currState.opBits |= OP_STAR;
			// tokens[tok] is the token after the operator.
			fix(current,0,tokens[tok]);
			continue;

		    case TOKPLUS :
			currState.opBits |= OP_PLUS;
			fix(current,0,tokens[tok]);
			continue;

		    case TOKOR :
			current = tagOr();
			continue;

		    case TOKOREND :
		    case TOKCLOSE :
			fixCloseParen(tokens[tok]);
			continue;

		    case TOKOPEN :
			fixOpenParen();
			continue;

		    // The slot after ? holds the distance from that slot to the first token after the
		    // optional item. A nested call adds the item plus the rest of the enclosing
		    // alternative from current; the main pass then resumes after the item from the same
		    // state, so paths with and without it both exist, and clashes between them become
		    // conflicts. Example: in "currency?numstart?number+" the first ? slot holds 2,
		    // skipping the currency token.
		    case TOKQUESTION : {
			int questEnd = tok;
			questEnd += tokens[tok++];
			int questTok = questEnd;
			int n = 0;
			// Counts of nested ? are stepped over, and n tracks opens so only a '|' or close of
			// the enclosing group ends the scan.
			for ( ; questEnd < lastTok ; questEnd ++ ) {
			    token = tokens[questEnd];
			    if ( token == TOKOR && n == 0 )
				break;
			    if ( token == TOKQUESTION )
				questEnd += 1;
			    else if (token == TOKOPEN )
				n ++;
			    else if ( (token == TOKCLOSE ||
				      token == TOKOREND) && --n < 0 ) {
				questEnd--;
				break;
			    }
			}
			addWord(tokens,current,tok,questEnd);
			tok = questTok;
			token = tokens[tok];
			// When the item directly precedes '|', the nested call has already processed that '|',
			// so the main pass steps over it.
			if ( token == TOKOR )
			    tok++;
			continue;
		    }

		    case TOKNO_OP :
			continue;

		    case TOKDASH :
			// Marks the state of the range just added, which nextToken treats as giving no token
			// if the match ends there.
			currState.opBits |= OP_NOTOKEN;
			continue;

		    case TOKDONE :
			// Comes from the 0 that ends parseWord's output, so the last state of the word, or of
			// a nested ? path that reached the end, becomes final.
			currState.opBits |= OP_FINAL;
			continue;
		}
	    }

	    // now can fix or states

	    if ( firstTok == 0 ) {
		fixOr();
		fixStar();
		fixConflicts();
	    }
	    dbgOut("done add word", current, firstTok, lastTok);
	}
	/**
	 * Turns one pattern into token codes, starting with TOKNO_OP and ending with a 0 at index
	 * nTokens, which is not counted but is read by addWord since lastTok is inclusive. Names
	 * become OFFSET plus their index, and blanks give code 0 and are dropped. A ')' closing a
	 * group that held '|' becomes TOKOREND, and a top-level '|' gets a TOKOREND at the end.
	 * Example: "alpha+(alphain+alpha+)*" gives NO_OP, 10, +, (, 15, +, 10, +, ), *, then 0.
	 */
	private int parseWord( int[] tokens, String line )
	{
	    int pos = 0;
	    int nTokens = 0;
	    boolean[] haveOr = new boolean[10];
	    int parenCt = 0;

	    tokens[nTokens++] = TOKNO_OP;

	    while(pos < line.length()) {
		char c = line.charAt(pos++);
		if ( Character.isLetterOrDigit(c) ) {
		    String test;
		    int wrdStart = pos-1;
		    while(pos < line.length()) {
			c = line.charAt(pos);
			if ( ! Character.isLetterOrDigit(c) )
			    break;
			pos++;
		    }
		    test = new String(line.substring(wrdStart,pos));
		    int token = 0;
		    for (token=0; token < nNames ; token ++) {
			if ( test.compareTo(rangeNames[token]) == 0 )
			    break;
		    }
		    if ( token >= nNames )
			throw new SearchRuntimeException("unknown range "+test);
		    tokens[nTokens++] = token+OFFSET;
		} else {
		    int token = tokChars.indexOf(c);
		    if ( token < 0 )
			throw new SearchRuntimeException("unknown character "+c);
		    if ( token == TOKOR ) {
			haveOr[parenCt] = true;
		    } else if ( token == TOKOPEN )
			parenCt ++;
		     else if ( token == TOKCLOSE ) {
			if ( haveOr[parenCt--] )
			    token = TOKOREND;
		    } else if ( token == TOKQUESTION &&
			      nTokens > 0 ) {
			// After a single name, the name slot becomes ? and TOKCLOSE, whose value 2 serves as
			// the skip count, is stored next; the name code still in token is added below, giving
			// "? 2 name".
			token = tokens[nTokens-1];
			dbgOut("question found",token,nTokens);
			if ( token >= OFFSET ) {
			    tokens[nTokens-1] = TOKQUESTION;
			    tokens[nTokens++] = TOKCLOSE;
			} else if ( token == TOKCLOSE ||
				    token == TOKOREND ) {
			    int i;
			    int ctr = 1;
			    // Finds the matching '(' by counting closes and opens backward; i ends at its
			    // index.
			    for ( i = nTokens-1 ; ctr > 0 && --i >= 0 ; ) {
				int t = tokens[i];
				if ( t == TOKOPEN )
				    ctr--;
				else if ( t == TOKCLOSE || t == TOKOREND )
				    ctr++;
			    }
			    if ( ctr > 0 )
				throw new SearchRuntimeException("( for start of ? not found");

			    // i is offset of open paren
			    // make room for ? CT OPEN
			    // <tokens before open> ? CT OPEN <tokens>

			    for ( ctr = nTokens-2 ; ctr >= i ; ctr -- ) 
				tokens[ctr+2] = tokens[ctr];

			    // The shift above moved the tokens from the '(' on up by two, overwriting the old
			    // ')' slot; the ')' code still in token is added below, giving "? count ( ... )"
			    // with count measured from its own slot to just past the ')'.
			    tokens[i] = TOKQUESTION;
			    nTokens++;
			    tokens[i+1] = nTokens-i;
			    dbgOut("question move",i,tokens[i+1],nTokens);
			} else {
			    throw new SearchRuntimeException("invalid token before ?");
			}
		    }
		    if ( token > 0 )
			tokens[nTokens++] = token;
		}
	    }
	    // Depth must be back at zero; an extra ')' or '(' leaves it off zero.
	    if ( parenCt != 0 )
		throw new SearchRuntimeException("mismatched parens");
	    // auto-close or
	    if ( haveOr[0] )
		tokens[nTokens++] = TOKOREND;
	    tokens[nTokens] = 0;
	    if ( ! debugOut )
		return nTokens;
	    for ( pos = 0 ; pos < nTokens ; pos ++ ) {
		int tok = tokens[pos];
		System.out.print("token " +
				String.valueOf(pos) +
				" " +
				String.valueOf(tok));
		if ( tok == TOKQUESTION )
		    System.out.println(" ? " + String.valueOf(tokens[++pos]));
		else if ( tok < OFFSET )
		    System.out.println(" " +
			tokChars.charAt(tok));
		else
		    System.out.println(" " +
			rangeNames[tok-OFFSET]);
	    }
	    dbgOut("parse word", nTokens);
	    return nTokens;
	}

    }

    /**
     * Table shared with every breaker of the same key; only read here.
     */
    private TransitionTable fTable;
    private String fText;
    /**
     * End of the piece last returned.
     */
    private int fPos;
    private int fLen;
    /**
     * End of a token found after a gap, returned by the following call; it only matters while it
     * is ahead of fPos.
     */
    private int fNext;
    /**
     * 1 when the last piece was a token, 0 when it was skipped text.
     */
    private int fPartition;
    /**
     * Set by nextToken to the position past its first character or entity, so next() can step over
     * one unit after a failed match.
     */
    private int firstCharPos;

    /**
     * Gates all dbgOut and printState output; main sets it with -deb.
     */
    private static boolean debugOut = false;
    private static boolean charTest = false;
    private static boolean dumpData = false;

    private static final void dbgOut( String what, int i1 )
    {
	if ( ! debugOut )
	    return;
	System.out.println(what+" "+String.valueOf(i1));
    }

    private static final void dbgOut( String what, int i1, int i2 )
    {
	if ( ! debugOut )
	    return;
	System.out.println(what+" "+
		String.valueOf(i1)+" "+String.valueOf(i2));
    }

    private static final void dbgOut( String what, int i1, int i2, int i3 )
    {
	if ( ! debugOut )
	    return;
	System.out.println(what+" "+
		String.valueOf(i1)+" "+
		String.valueOf(i2)+" "+
		String.valueOf(i3));
    }

    /**
     * Prints each token piece of in on its own line and skips gap pieces; a piece runs from the
     * end returned by the previous call to the new one. The loop stops when next() returns the
     * text length.
     */
    protected void tokenizeBuff( String in, PrintStream p ) {
	int i = 0;
	int n;
	int len = in.length();
	setText(in);
	while( (n = next()) < len ) {
	    if ( getPartition() == 1 ) {
		p.println(in.substring(i,n));
	    }
	    i = n;
	}
    }

    /**
     * Prints the full default tables in the spec file format whatever the options are, so the
     * output can be read back with -inifile.
     */
    private static void dumpData( PrintStream p ) {
	int i;
	p.println("ranges {");
	for ( i = 0 ; i < TransitionTable.defRanges.length ; i ++ )
	    p.println(TransitionTable.defRanges[i]);
	p.println("}");
	p.println("words {");
	for ( i = 0 ; i < TransitionTable.defWords.length ; i ++ )
	    p.println(TransitionTable.defWords[i]);
	p.println("}");
    }

    /**
     * Builds every four-character string whose first three characters are samples of classes 1 and
     * up and whose fourth may also be the blank of class 0, so each class sequence is run through
     * next(). The computed size is only the buffer's starting capacity.
     */
    protected String buildCharTest() {
	int n = (fTable.nRanges*fTable.nRanges);
	n = n*(n+1)*4;
	StringBuffer words = new StringBuffer(n);
	char[] word = new char[4];
	for ( int first = 1 ; first < fTable.nRanges ; first++ ) {
	    word[0] = fTable.rangeStarts[first];
	    for ( int second = 1 ; second < fTable.nRanges ; second++ ) {
		word[1] = fTable.rangeStarts[second];
		for ( int third = 1 ; third < fTable.nRanges ; third++ ) {
		    word[2] = fTable.rangeStarts[third];
		    for ( int fourth = 0 ; fourth < fTable.nRanges ; fourth++ ) {
			word[3] = fTable.rangeStarts[fourth];
			words.append(word);
		    }
		} 
	    }
	}
	return words.toString();
    }

    /**
     * Flags come first: -deb, -test, -dump, and -inifile with a path; the first other argument
     * starts the list of input files. The breaker is created with null text, which tokenizeBuff
     * replaces through setText.
     */
    public static void main( String[] args ) throws Exception {
	int currArg;
	RegExBreaker rb = null;
	String name = null;
	String line = null;

	for (currArg = 0; currArg < args.length; currArg++) {
	    if (args[currArg].startsWith("-deb"))
		debugOut = true;
	    else if (args[currArg].compareTo("-test") == 0)
		charTest = true;
	    else if (args[currArg].compareTo("-dump") == 0)
		dumpData = true;
	    else if (args[currArg].compareTo("-inifile") == 0 ) {
		name = args[++currArg];
	    } else
		break;
	}
	if ( name != null )
	    rb = create(line,name);
	else
	    rb = create(line);

	try {
	    PrintStream p = new PrintStream(System.out,false,"UTF-8");
	    if ( dumpData )
		dumpData(p);
	    else if ( charTest ) {
		rb.tokenizeBuff(rb.buildCharTest(),p);
	    }
	    else if ( currArg < args.length ) {
		// Lines are joined with a blank, and the buffer is tokenized once it passes about 7.99
		// million characters, so each cut falls right after an added blank.
		StringBuffer sb = new StringBuffer(8000000);
		for( ; currArg < args.length ; currArg ++ ) {
		    BufferedReader r = new BufferedReader(new FileReader(args[currArg]));
		    while ( (line = r.readLine()) != null ) {
			sb.append(line);
			sb.append(" ");
			if ( sb.length() < 7990000 )
			    continue;
			rb.tokenizeBuff(sb.toString(),p);
			sb.setLength(0);
		    }
		    if ( sb.length() > 0 )
			rb.tokenizeBuff(sb.toString(),p);
		    r.close();
		    sb.setLength(0);
		}
	    }
	}
	catch(UnsupportedEncodingException e) {
	    System.exit(1);
	}

    }

}
