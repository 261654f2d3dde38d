/*
 * Maps interned modifier keywords to new Modifier instances, comparing by reference, so an
 * unknown, non-interned or null token gives null. A static switch shared by every caller decides
 * whether "phonetic" gives a Phonetic or an EditDistance modifier.
 */
package com.weldero.search.otsql;

import com.weldero.search.index.QueryDefn;
import com.weldero.search.modifiers.EditDistance;
import com.weldero.search.modifiers.LeftTruncation;
import com.weldero.search.modifiers.Modifier;
import com.weldero.search.modifiers.Phonetic;
import com.weldero.search.modifiers.Range;
import com.weldero.search.modifiers.Regex;
import com.weldero.search.modifiers.RightTruncation;
import com.weldero.search.modifiers.Stem;
import com.weldero.search.modifiers.Thesaurus;

//Tokens are interned, so they are compared by reference
public class Modifiers {

    public static final String myPhonetic	    = "phonetic".intern();
    public static final String myStem		    = "stem".intern();
    public static final String myThesaurus	    = "thesaurus".intern();
    public static final String myRightTruncation= "right-truncation".intern();
    public static final String myLeftTruncation	= "left-truncation".intern();
    public static final String myRegex		    = "regex".intern();
    public static final String myRange		    = "range".intern();
    public static final String myFuzzy		    = "fuzzy".intern();

    /**
     * Static and process-wide, so a change affects every later parse of "phonetic"; the default is
     * Phonetic.
     */
    private static boolean fPhoneticIsSoundex = true;

    public static void setPhoneticToSoundex() {
        fPhoneticIsSoundex = true;
    }

    public static void setPhoneticToFuzzy() {
        fPhoneticIsSoundex = false;
    }

    /**
     * Stem takes its lexicon from qd, and thesaurus is looked up by qd's thesaurus name, so qd is
     * only read for those two tokens.
     */
    public static Modifier  parse(QueryDefn qd, String token) {
        if (token==null)
            return null;

        if (token == myPhonetic)
            if (fPhoneticIsSoundex)
            	return new Phonetic();
            else
            	return new EditDistance();
        if ( token == myFuzzy )
            return new EditDistance();
        if (token == myStem) 
            return new Stem(qd.fLexicon);
        if (token == myThesaurus)
            return Thesaurus.getByName(qd.fThesaurus);
        if (token == myRightTruncation )
            return new RightTruncation();
        if (token == myLeftTruncation)
            return new LeftTruncation();
        if (token == myRegex)
            return new Regex();
        if (token == myRange)
            return new Range();	
        return null;
    }

    /**
     * Two nulls are equal; otherwise the modifiers' names are compared by reference.
     */
    public static boolean equals(Modifier a, Modifier b) {
        if (a==null || b == null)
            return a == b;
        return a.getName() == b.getName();
    }


}
