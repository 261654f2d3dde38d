package com.weldero.util.usage;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * Sample usage specifications. Entries in ok are meant to parse, and entries in bad to be rejected
 * by the parser.
 */
public class TestCases {
    
    /** Array of String literals for ok usage specs. */
    String [] ok;
    
    /** Array of String literals for incorrect usage specs */
    String [] bad;
    
    /**
     * Must equal the number of ok entries assigned in the constructor. A smaller value throws
     * ArrayIndexOutOfBoundsException there; a larger one leaves null entries.
     */
    int numok = 6;
    int numbad;
    
    public TestCases() {
        this.ok = new String[numok];
        
        /** Relatively complete */
        this.ok[0] =
                  "[-config fullconfigpath] -index indexpath -destdir destindexpath"
                + " -type (full|incr) -label labelstring -option (copy|script"
                + " -scriptfilename scriptpath) -incrstring incrementalstring"
                + " -fullstring fullstring"
                + " [-logfilename logfilepath] [-loglevel (1|2|3)]"
                + " [-delconfig (true|false)] [-autonewdir (true|false)]"
                + " [-otbinpath binarypath -indexdatetag datetag"
                +" -indextimetag timetag]";
                
        /** Two hyphen arguments */
        this.ok[1] = "-foo -bar";
        
        /** Required grouping */
        this.ok[2] = "-index (foo|one -two bar)";

        /** One option of a grouping */
        this.ok[3] = "-index [-optional -linked]";
        
        /** Singleton optional bare word */
        this.ok[4] = "[configfile]";
        
        /** Ensure argument groupings wrap string of words or hyphenated
        words */
        this.ok[5] = "(-configfile|-index)";
        
        //SECTION OF BAD
        this.numbad = 7;
        // Sized by numbad, which must cover bad[0] through bad[6].
        this.bad = new String[numbad];
        
        /** Can't specify optional choices */
        this.bad[0] = "-index (foo|[bar])";
        
        /** Nested optional groupings bad */
        this.bad[1] = "-index (foo|one -two [bar])";
        
        /** Avoid double hyphen */
        this.bad[2] = "--index";
        
        /** Group required choices starting with words following words */
        this.bad[3] = "one two (three four)";
        
        /** Hyphen must precede a word */
        this.bad[4] = "-[one]";
        
        /** Stacked groupings disallowed */
        this.bad[5] = "[(one|two)]";
        
        /** Part of a choice may not be optional, just the whole */
        this.bad[6] = "([one]|[two])";
    } 
    
    /** Easy access to the test cases.  i must be a valid index
    into the selected array. */
    public Reader getReader(boolean good, int i) {
        // i must be below numok or numbad for the chosen array, otherwise
        // ArrayIndexOutOfBoundsException is thrown.
        if (good)
            return new BufferedReader(new StringReader(this.ok[i]));
        else
            return new BufferedReader(new StringReader(this.bad[i]));
    }
    
        
}
