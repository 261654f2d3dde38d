/*
 * Produces randomized test documents for a tokenizer and indexer, along with the counts those
 * components should report. The constructor parses the command line and loads a word list, which
 * also sizes the two per-word tracking arrays. It then connects to an IPool when no output prefix
 * is given, and calls generateOutput, so this order must be kept. generateOutput builds each
 * document through generateTokens, which draws random words and rewrites each letter through
 * diddleToken. It sends the document to a file or to the IPool. Finally it writes, for each word,
 * the number of successfully written documents that contain it.
 */
package com.weldero.util;

import com.weldero.search.util.IPool;
import com.weldero.search.util.IPoolException;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TokenizerAndIndexerTestGen {

	// Default Constants - can be reset via command line arguments:
	protected static final String defaultWordsFile = "/mks/etc/words";
	protected static final String defaultExpectedResultsFileName = "expectedCounts.txt";
	protected static final int defaultOutputFileCount = 25;
	protected static final int defaultOutputTokens = 1000;
	protected static final int defaultMaxAdditionalTokens = 24;
    protected static final String argspec = "[-words etcDictWordsFile]"
                                          + " [-outputFileCount fileCount]"
                                          + " [-outputTokens tokenCount]"
                                          + " [-maxExtraTokens extraCount]"
                                          + " [-expectedResultsFile erfile]"
                                          + " (-ipool ipoolID -writeArea writearea | -prefix outputFilePrefix)";
    
    /**
     * With 28 characters in all, a separator is a space with odds 24/28, a newline with 3/28 and a
     * tab with 1/28, so most tokens are space-separated but line breaks still occur.
     */
    protected static final String whiteSpaceChars = "                        " + // 24 spaces
                                                    "\t\n\n\n"; // tab, plus 3 newlines
    // List of character equivelances - i.e. each character or reference will be
    // randomly processed into one of the character(s) or character reference(s)
    // in each equivelence class....
    protected static final String [][] equivalenceClasses ={
        { "a", "a", "a", "a", "a", "A", "A", "A", "A", "A", "&Agrave;", "&Aacute;", "&Acirc;", "&Atilde;", "&Aring;", "&agrave;", "&aacute;", "&acirc;", "&atilde;", "&aring;", "\u00C0", "\u00C1", "\u00C2", "\u00C3", "\u00C5", "\u00E0", "\u00E1", "\u00E2", "\u00E3", "\u00E5", "&#X00C0;", "&#X00C1;", "&#X00C2;", "&#X00C3;", "&#X00C5;", "&#X00E0;", "&#X00E1;", "&#X00E2;", "&#X00E3;", "&#X00E5;", "&#x00C0;", "&#x00C1;", "&#x00C2;", "&#x00C3;", "&#x00C5;", "&#x00E0;", "&#x00E1;", "&#x00E2;", "&#x00E3;", "&#x00E5;", "&#00192;", "&#00193;", "&#00194;", "&#00195;", "&#00197;", "&#224;", "&#225;", "&#226;", "&#227;", "&#229;", "\u0100", "\u0101", "\u0102", "\u0103", "\u0104", "\u0105", "\uFF21", "\uFF41" },
        { "b", "b", "b", "b", "b", "B", "B", "B", "B", "B", "\uFF22", "\uFF42", "&#XFF22;", "&#XFF42;", "&#xff22;", "&#xff42;", "&#65314;", "&#65346;" },
        { "c", "c", "c", "c", "c", "C", "C", "C", "C", "C", "&Ccedil;", "&ccedil;", "\uFF23", "\uFF43", "&#XFF23;", "&#XFF43;", "&#xff23;", "&#xff43;", "&#65315;", "&#65347;", "\u00C7", "\u00E7", "\u0106", "\u0107", "\u0108", "\u0109", "\u010A", "\u010B", "\u010C", "\u010D" },
        { "d", "d", "d", "d", "d", "D", "D", "D", "D", "D", "\uFF24", "\uFF44", "&#XFF24;", "&#XFF44;", "&#xff24;", "&#xff44;", "&#65316;", "&#65348;", "\u010E", "\u010F", "\u0110", "\u0111" },
        { "e", "e", "e", "e", "e", "E", "E", "E", "E", "E", "&Egrave;", "&Eacute;", "&Ecirc;", "&egrave;", "&eacute;", "&ecirc;", "\u00C8", "\u00C9", "\u00CA", "\u00E8", "\u00E9", "\u00EB", "&#X00C8;", "&#X00C9;", "&#X00CA;", "&#X00E8;", "&#X00E9;", "&#X00EA;", "&#x00C8;", "&#x00C9;", "&#x00CA;", "&#x00E8;", "&#x00E9;", "&#x00EA;", "&#00200;", "&#00201;", "&#00202;", "&#232;", "&#233;", "&#234;", "\u0112", "\u0113", "\u0114", "\u0115", "\u0116", "\u0117", "\u0118", "\u0119", "\u011A", "\u011B", "\uFF25", "\uFF45" },
        { "f", "f", "f", "f", "f", "F", "F", "F", "F", "F", "\uFF26", "\uFF46", "&#XFF26;", "&#XFF46;", "&#xff26;", "&#xff46;", "&#65318;", "&#65350;" },
        { "g", "g", "g", "g", "g", "G", "G", "G", "G", "G", "\uFF27", "\uFF47", "&#XFF27;", "&#XFF47;", "&#xff27;", "&#xff47;", "&#65319;", "&#65351;", "\u011C", "\u011E", "\u011F", "\u0120", "\u0121", "\u0122", "\u0123" },
        { "h", "h", "h", "h", "h", "H", "H", "H", "H", "H", "\uFF28", "\uFF48", "&#XFF28;", "&#XFF48;", "&#xff28;", "&#xff48;", "&#65320;", "&#65352;", "\u0124", "\u0125", "\u0126", "\u0127" },
        { "i", "i", "i", "i", "i", "I", "I", "I", "I", "I", "&Igrave;", "&Iacute;", "&Icirc;", "&igrave;", "&iacute;", "&icirc;", "\u00CC", "\u00CD", "\u00CE", "\u00EC", "\u00ED", "\u00EE", "&#X00CC;", "&#X00CD;", "&#X00CE;", "&#X00EC;", "&#X00ED;", "&#X00EE;", "&#x00CC;", "&#x00CD;", "&#x00CE;", "&#x00EC;", "&#x00ED;", "&#x00EE;", "&#00204;", "&#00205;", "&#00206;", "&#236;", "&#237;", "&#238;", "\u0128", "\u0129", "\u012A", "\u012B", "\u012C", "\u012D", "\u012E", "\u012F", "\u0130", "\u0131", "\uFF29", "\uFF49" },
        { "j", "j", "j", "j", "j", "J", "J", "J", "J", "J", "\uFF2A", "\uFF4A", "&#XFF2A;", "&#XFF4A;", "&#xff2A;", "&#xff4A;", "&#65322;", "&#65354;", "\u0134", "\u0135" },
        { "k", "k", "k", "k", "k", "K", "K", "K", "K", "K", "\uFF2B", "\uFF4B", "&#XFF2B;", "&#XFF4B;", "&#xff2B;", "&#xff4B;", "&#65323;", "&#65355;", "\u0136", "\u0137" },
        { "l", "l", "l", "l", "l", "L", "L", "L", "L", "L", "\uFF2C", "\uFF4C", "&#XFF2C;", "&#XFF4C;", "&#xff2C;", "&#xff4C;", "&#65324;", "&#65356;", "\u0139", "\u013A", "\u013B", "\u013C", "\u013D", "\u013E", "\u0141", "\u0142" },
        { "m", "m", "m", "m", "m", "M", "M", "M", "M", "M", "\uFF2D", "\uFF4D", "&#XFF2D;", "&#XFF4D;", "&#xff2D;", "&#xff4D;", "&#65325;", "&#65357;" },
        { "n", "n", "n", "n", "n", "N", "N", "N", "N", "N", "&Ntilde;", "&ntilde;", "\u00D1", "\u00F1", "&#X00D1;", "&#X00F1;", "&#x00D1;", "&#x00F1;", "&#00209;", "&#241;", "\u0143", "\u0144", "\u0145", "\u0146", "\u0147", "\u0148", "\u014A", "\u014B", "\uFF2E", "\uFF4E" },
        { "o", "o", "o", "o", "o", "O", "O", "O", "O", "O", "&Ograve;", "&Oacute;", "&Ocirc;", "&Otilde;", "&ograve;", "&oacute;", "&ocirc;", "&otilde;", "\u00D2", "\u00D3", "\u00D4", "\u00D5", "\u00F2", "\u00F3", "\u00F4", "\u00F5", "&#X00D2;", "&#X00D3;", "&#X00D4;", "&#X00D5;", "&#X00F2;", "&#X00F3;", "&#X00F4;", "&#X00F5;", "&#x00D2;", "&#x00D3;", "&#x00D4;", "&#x00D5;", "&#x00F2;", "&#x00F3;", "&#x00F4;", "&#x00D5;", "&#00210;", "&#00211;", "&#00212;", "&#00213;", "&#242;", "&#243;", "&#244;", "&#245;", "\u014C", "\u014D", "\u0150", "\u0151", "\uFF2F", "\uFF4F" },
        { "p", "p", "p", "p", "p", "P", "P", "P", "P", "P", "\uFF30", "\uFF50", "&#XFF30;", "&#XFF50;", "&#xff30;", "&#xff50;", "&#65328;", "&#65360;" },
        { "q", "q", "q", "q", "q", "Q", "Q", "Q", "Q", "Q", "\uFF31", "\uFF51", "&#XFF31;", "&#XFF51;", "&#xff31;", "&#xff51;", "&#65329;", "&#65361;" },
        { "r", "r", "r", "r", "r", "R", "R", "R", "R", "R", "\uFF32", "\uFF52", "&#XFF32;", "&#XFF52;", "&#xff32;", "&#xff52;", "&#65330;", "&#65362;", "\u0154", "\u0155", "\u0156", "\u0157", "\u0158", "\u0159" },
        { "s", "s", "s", "s", "s", "S", "S", "S", "S", "S", "\uFF33", "\uFF53", "&#XFF33;", "&#XFF53;", "&#xff33;", "&#xff53;", "&#65331;", "&#65363;", "\u015A", "\u015B", "\u015C", "\u015D", "\u015E", "\u015F", "\u0160", "\u0161" },
        { "t", "t", "t", "t", "t", "T", "T", "T", "T", "T", "\uFF34", "\uFF54", "&#XFF34;", "&#XFF54;", "&#xff34;", "&#xff54;", "&#65332;", "&#65364;", "\u0162", "\u0163", "\u0164", "\u0165", "\u0166", "\u0167" },
        { "u", "u", "u", "u", "u", "U", "U", "U", "U", "U", "&Ugrave;", "&Uacute;", "&Ucirc;", "&ugrave;", "&uacute;", "&ucirc;", "\u00D9", "\u00DA", "\u00DB", "\u00F9", "\u00F9", "\u00F9", "&#X00D9;", "&#X00DA;", "&#X00DB;", "&#X00F9;", "&#X00FA;", "&#X00FB;", "&#x00D9;", "&#x00DA;", "&#x00DB;", "&#x00F9;", "&#x00FA;", "&#x00FB;", "&#00217;", "&#00218;", "&#00219;", "&#249;", "&#250;", "&#251;", "\u0168", "\u0169", "\u016A", "\u016B", "\u016C", "\u016D", "\u016E", "\u016F", "\u0170", "\u0171", "\u0172", "\u0173", "\uFF35", "\uFF55" },
        { "v", "v", "v", "v", "v", "V", "V", "V", "V", "V", "\uFF36", "\uFF56", "&#XFF36;", "&#XFF56;", "&#xff36;", "&#xff56;", "&#65334;", "&#65366;" },
        { "w", "w", "w", "w", "w", "W", "W", "W", "W", "W", "\uFF37", "\uFF57", "&#XFF37;", "&#XFF57;", "&#xff37;", "&#xff57;", "&#65335;", "&#65367;" },
        { "x", "x", "x", "x", "x", "X", "X", "X", "X", "X", "\uFF38", "\uFF58", "&#XFF38;", "&#XFF58;", "&#xff38;", "&#xff58;", "&#65336;", "&#65368;" },
        { "y", "y", "y", "y", "y", "Y", "Y", "Y", "Y", "Y", "&Yacute;", "&yacute;", "\u00DD", "\u00FD", "\uFF39", "\uFF59", "&#XFF39;", "&#XFF59;", "&#xff39;", "&#xff59;", "&#65337;", "&#65369;", "&#00221;", "&#253;" },
        { "z", "z", "z", "z", "z", "Z", "Z", "Z", "Z", "Z", "\uFF3A", "\uFF5A", "&#XFF3A;", "&#XFF5A;", "&#xff3a;", "&#xff5a;", "&#65338;", "&#65370;" }
    };

	ArrayList words = null;  // List of words to use
	int fileCount = 0;       // Number of output files to generate
	int baseTokenCount = 0;  // Number of tokens in each file before random addition
	int maxExtraTokens = 0;  // Max number of tokens to be added to each file
	IPool ipool = null;      // IPool object (optional)
    String prefix = null;    // prefix string for output file names (optional)
	/**
	 * Parallel to words: entry i counts documents containing word i at least once, not total
	 * occurrences.
	 */
	int[] usageCounts = null;   // Array used to count the usage of each word
	/**
	 * Cleared at the start of each document by generateOutput, so a word bumps usageCounts at most
	 * once per document.
	 */
	boolean[] usedInThisDoc = null;   // array to track whether we've used word in current doc/file
	String expectedResultsFileName = null;  // name of file to which expected results written

	/**
	 * Parses arguments, loads words, optionally opens the IPool, and runs the whole generation;
	 * constructing the object is the program's entire run.
	 */
	public TokenizerAndIndexerTestGen( String [] args ) {
		ArgumentUtil autil = new ArgumentUtil( argspec );
		try {
			autil.storeArgs( args );
		} catch ( InvalidArgumentsException iae ) {
			// usage() calls System.exit, so the argument reads below never run against arguments
			// that failed to parse.
			usage();
		}

		String wordsFile = autil.getStringArg("words", defaultWordsFile );
		// Must run before generateOutput, because it allocates usageCounts and usedInThisDoc at
		// the size of the word list.
		loadWordsFile( wordsFile );

		expectedResultsFileName = autil.getStringArg("expectedResultsFile", defaultExpectedResultsFileName);
		fileCount = autil.getIntArg( "outputFileCount", defaultOutputFileCount );
		baseTokenCount = autil.getIntArg( "outputTokens", defaultOutputTokens );
		maxExtraTokens = autil.getIntArg( "maxExtraTokens", defaultMaxAdditionalTokens );
        // A null prefix selects IPool mode; any non-null prefix selects file output and skips the
        // IPool setup entirely.
        prefix = autil.getStringArg("prefix");

        if (null == prefix) {
            /* You must provide at least an ipool archive id, or a prefix for the output files,
            *  and an IPool area in which to create the ipool if it doesn't yet exist....
            */

            ipool = new IPool( 1000000 );
            String ipoolID = autil.getStringArg("ipool");
            String writeArea = autil.getStringArg("writeArea");
            int status = 0; // assume success until we hit an error...
            try {
                // Only a thrown IPoolException leads to the create-and-retry path; a non-zero
                // return here skips creation and goes straight to the exit check below.
                status = ipool.connect(ipoolID, writeArea);
            } catch (IPoolException ipe) {
                // The connection attempt was unsuccessful - lets try creating a new
                // archive and try to connect again. If creating the ipool fails, or
                // the second connection attampt fails, the status will not be 0, and
                // the program will stop.
                try {
                    System.out.println("Can't connect to IPool [" + ipoolID + "] with write area [" + writeArea + "]. Creating new IPool...");
                    // The second connect runs only if creation returned 0; otherwise status keeps
                    // creation's non-zero code and the process exits below.
                    if ( 0 == (status = ipool.createIPool(ipoolID))) {
                        status = ipool.connect(ipoolID, writeArea);
                    }
                } catch (IPoolException dummy) { status = -1; /* we've already failed */ }

            }
            if (status != 0) {
                System.out.println("One or both of [" + ipoolID + "] or [" + writeArea + "] is invalid");
                // Exits with a non-zero status on this error.
                System.exit(1);
            }
        }
        generateOutput();
	}
	
    /**
     * Returns false when the file cannot be opened or the write throws; generateOutput uses that
     * result to take back this document's usage counts.
     */
    public boolean writeOutputToFile( String output, int fileNumber ) {
        boolean worked = false;
        // For example, prefix "out" and file number 3 give "out3.utf8.htm" in the working
        // directory unless the prefix contains a path.
        String outputFileName = prefix + fileNumber + ".utf8.htm";
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFileName), "UTF-8"));
        } catch ( UnsupportedEncodingException uee ) {
            System.out.println("Caught an UnsupportedEncodingException, which can't happen");
        } catch ( FileNotFoundException fnfe ) {
            System.out.println("Can't create output file: [" + outputFileName + "]");
        }
        if ( null == bw ) {
            return worked;
        }

        try {
            bw.write(output);
            bw.close();
            worked = true;
        } catch ( IOException ioe ) {
            System.out.println("Can't write output to file: [" + outputFileName + "]");
        }

        return worked;
    }

	/**
	 * Runs the steps startTransaction, openObject, three writeEntry calls and closeObject as a
	 * chain in which each step runs only if the previous one returned 0. status therefore ends up
	 * holding the first non-zero code, or 0 if every step succeeded. Returns true only when the
	 * final status is 0.
	 */
	public boolean writeOutputToIPool( String output, int fileNumber ) {
        int status = 0;
        boolean inTransaction = false;
		// The entry label is built from the file number alone and does not use prefix, which is
		// always null in IPool mode.
		String label = "output" + fileNumber + ".utf8.htm";
        
        try {
            if ( 0 == (status = ipool.startTransaction()) ) {
                inTransaction = true;
                if ( 0 == (status = ipool.openObject(false)) ) {
                    // Operation and OTURN are encoded with the platform default charset, while
                    // Content is encoded explicitly as UTF-8 to match the ".utf8.htm" label.
                    if ( 0 == (status = ipool.writeEntry("Operation","AddOrReplace".getBytes()))
                        && 0 == (status = ipool.writeEntry("OTURN", label.getBytes()))
                        && 0 == (status = ipool.writeEntry("Content", output.getBytes("UTF-8")))
                   ) {
                        status = ipool.closeObject();
                    }
                }
            }
            // Cleared before endTransaction, so if endTransaction itself throws, the handler below
            // does not try to end the transaction a second time.
            inTransaction = false;
            // Commits only when every earlier step returned 0; otherwise the transaction is ended
            // with false.
            status = ipool.endTransaction(0 == status);
        } catch (UnsupportedEncodingException UEE) {
            System.out.println("Failed to write output #" + fileNumber );
            // On an encoding failure the object is closed and the transaction ended with false,
            // and the returned result follows whatever endTransaction reports.
            try {
                status = ipool.closeObject();
                status = ipool.endTransaction(false);
            } catch (IPoolException ex) {
                System.out.println("Failed to close object and/or rollback transaction. IPoolException: " + ex.toString());
            }
        } catch (IPoolException ipe) {
            System.out.println("Caught IPoolException: " + ipe.toString());
            status = -1;
            if (inTransaction) {
                try {
                    ipool.endTransaction(false);
                } catch (IPoolException ex) {
                    System.out.println("Failed to rollback transaction. IPoolException: " + ex.toString());
                }
            }
        }

        return 0 == status ? true : false;
    }

	/**
	 * Lowercases each character first, so the row lookup needs only a-z. Any other character, such
	 * as a digit or hyphen, is appended lowercased and unchanged. For example, "Cat" might come
	 * out as "&ccedil;&#225;T": each letter is drawn independently from its own row.
	 */
	public String diddleToken( String token ) {
		// Take a word, return a totally jacked-up version...
		StringBuffer sb = new StringBuffer();
		String [] equivalenceClass = null;
		String equivalent = null;
		for ( int i = 0; i < token.length(); ++i ) {
			char c = Character.toLowerCase(token.charAt(i));
			if ( c >= 'a' && c <= 'z' ) { 
				equivalenceClass = equivalenceClasses[ c - 'a' ];
				// choose random equivalent value from equivalence class...
				equivalent = equivalenceClass[ (int)(Math.random() * equivalenceClass.length) ];
				sb.append(equivalent);
			} else {
				// no equivalence class - just append original character
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds count tokens, each followed by exactly one separator from whiteSpaceChars, so the
	 * text always ends in whitespace. It relies on generateOutput having cleared usedInThisDoc for
	 * the current document. With an empty word list the index is 0 and the first array access
	 * throws.
	 */
	public String generateTokens( int count ) {
		StringBuffer sb = new StringBuffer();
		String token = null;
		int tokenNumber = 0;
		for ( int i = 0; i < count; ++i ) {
			// Picks a word index uniformly; repeated picks within one document are allowed and
			// appear in the text, but they count only once below.
			tokenNumber = (int)( Math.random() * words.size() );
            // bump count if we haven't done it already this document
            if ( ! usedInThisDoc[tokenNumber] ) {
                usageCounts[tokenNumber]++;
                usedInThisDoc[tokenNumber] = true;
            }
			token = diddleToken( (String)words.get(tokenNumber) );
			sb.append(token);
			sb.append( whiteSpaceChars.charAt( (int)(Math.random() * whiteSpaceChars.length())));
		}
		return sb.toString();
	}

	/**
	 * Each document's token total is baseTokenCount plus a random extra from 0 to
	 * maxExtraTokens-1. With the defaults this gives 1000 to 1023 tokens, and a maxExtraTokens of
	 * 0 gives exactly baseTokenCount. After every document has been tried, the expected-results
	 * file is written.
	 */
	public void generateOutput() {
		for ( int i = 0; i < fileCount; ++i ) {
            // Resetting per document is what makes usageCounts a count of documents rather than of
            // occurrences.
            for ( int j = 0; j < usedInThisDoc.length; ++j) { usedInThisDoc[j] = false; }
			int tokenCount = baseTokenCount + (int)(Math.random() * maxExtraTokens);
			String tokens = generateTokens( tokenCount );
            boolean written;
            if (null == prefix) {
                // This document's usage counts were already recorded by generateTokens; they
                // are taken back below if the write fails.
                written = writeOutputToIPool( tokens, i );
            } else {
                written = writeOutputToFile( tokens, i );
            }
            // For a document that was not stored, every word it marked is decremented, so the
            // expected counts describe only documents that actually exist. For example, a word
            // counted in documents 0 and 1 whose document 1 write failed ends at 1.
            if ( ! written ) {
                for ( int j = 0; j < usedInThisDoc.length; ++j) { if (usedInThisDoc[j]) { usageCounts[j]--; } }
            }
		}
        // now write expected results to file...
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(expectedResultsFileName), "UTF-8"));
        } catch ( UnsupportedEncodingException uee ) {
            System.out.println("Caught an UnsupportedEncodingException, which can't happen");
        } catch ( FileNotFoundException fnfe ) {
            System.out.println("Can't create output file: [" + expectedResultsFileName + "]");
        }
        // If the results file cannot be opened, the method returns after the message and no
        // expected counts are written, although the documents already exist.
        if ( null == bw ) {
            return;
        }
        System.out.println("Writing expected results to file: " + expectedResultsFileName);
        try {
            // Lines follow word-list order, one "word<TAB>count" per word used at least once. A
            // word that appears twice in the list has two indexes and can produce two lines.
            for ( int i = 0; i < usageCounts.length; ++i) {
                if (usageCounts[i] > 0) {
                    bw.write( (String)words.get(i) );
                    bw.write( "\t" + usageCounts[i] + "\n" );
                }
            }
            bw.close();
        } catch ( IOException ioe ) {
            System.out.println("Can't write output to file: [" + expectedResultsFileName + "]");
        }
	}

	/**
	 * Reads one word per line, trimmed, keeping blank lines as empty words and keeping duplicates
	 * as separate entries. It exits with status 0 if the file cannot be opened or read. The
	 * tracking arrays are sized afterwards, so their length always equals words.size().
	 */
	public void loadWordsFile( String wordsFile ) {
		words = new ArrayList();
		try {
			BufferedReader br = new BufferedReader(new FileReader(wordsFile));
			String line = br.readLine();
			while ( null != line ) {
				// An empty entry turns into a token with no letters, so that position in a
				// document is only a separator character.
				words.add(line.trim());
				line = br.readLine();
			}	
			br.close();
		} catch ( FileNotFoundException fnf ) {
			System.out.println("Can't open " + wordsFile);
			System.exit(0);
		} catch ( IOException ioe ) {
			System.out.println("Can't read from " + wordsFile);
			System.exit(0);
		}
		// usageCount is an array of int's - each entry is initialized to 0
		usageCounts = new int[words.size()];
        // initialize usedInThisDoc array...
        usedInThisDoc = new boolean [words.size()];
        for (int i = 0; i < usageCounts.length; ++i) { usageCounts[i] = 0; }
	}
	
	/**
	 * Prints the argument specification and the defaults, then exits the process, so callers never
	 * continue after it.
	 */
	public void usage() {
		System.out.println("usage: " + TokenizerAndIndexerTestGen.class.getName() + " " + argspec);
		System.out.println("Defaults:");
		System.out.println("words\t" + defaultWordsFile);
		System.out.println("outputFileCount\t" + defaultOutputFileCount);
		System.out.println("outputTokens\t" + defaultOutputTokens);
		System.out.println("maxExtraTokens\t" + defaultMaxAdditionalTokens);
		System.exit(0);
	}

	/**
	 * All work, including any System.exit, happens inside the constructor; the created object is
	 * not kept.
	 */
	public static void main( String args[] ) {
		new TokenizerAndIndexerTestGen( args );
	}

}
