package com.weldero.search.modifiers;

import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A collection of Thesauri
 */

public class Thesauri extends Thesaurus {

    public final static int typeAdd = 0;

    /**
     * After a match in a stop thesaurus, later thesauri are not consulted for that phrase.
     */
    public final static int typeStop = 1;

    private Thesaurus[] thes;

    /**
     * thesType[n] pairs with thes[n]; only the first numThes entries are used.
     */
    private int[] thesType;

    private int numThes;

    /** usage for user error */

    public static final String usageArgs = "-inifile inifile";

    public Thesauri(String[] names) {
        super();

        // end constructor if thes list is empty
        int length;
        length = names.length;

        // With no names the arrays stay null and numThes stays 0, so getPhrases never touches them
        // and returns nothing.
        if (length < 1) return;

        numThes = 0;
        thesType = new int[length];
        thes = new Thesaurus[length];

        for (int i = 0; i < length; i++) {
            String name;
            // A leading "-" marks a stop thesaurus; the dash is not part of the looked-up name.
            if (names[i].startsWith("-")) {
                name = names[i].substring(1);
                thesType[numThes] = typeStop;
            } else {
                name = names[i];
                thesType[numThes] = typeAdd;
            }
            // get the Thesaurus using this name
            thes[numThes] = Thesaurus.getByName(name);
            //check that I found the Thesaurus
            if (thes[numThes] != Thesaurus.empty) {
                // An unfound name is not counted, so the next name overwrites its slot in both
                // arrays.
                numThes++;
            }
        }
    }

    public String[] getPhrases(Tokenizer tokenizer, String[] phrases) {
        // special cases degenerate, do nothing
        phrases = Tokenizer.Utils.mapInput(tokenizer, phrases);

        if (phrases.length <= 0)
            return phrases;
        else {
            int length = phrases.length;
            // The set drops duplicates across phrases and thesauri. The capacity allows for about
            // four results per phrase.
            HashSet wordSet = new HashSet(4 * length);
            for (int i = 0; i < length; i++) {
                // start a new phrase
                String phrase = phrases[i];
                // so I can find out how many I've found
                int found = 0;
                for (int n = 0; n < numThes; n++) {
                    // A phrase found in no thesaurus adds nothing, not even itself.
                    String[] t1 = thes[n].getOrNull(phrase);
                    if (t1 != null) {
                        //found in this dictionary
                        found++;
                        //get the phrases
                        for (int j = 0; j < t1.length; j++) {
                            wordSet.add(t1[j]);
                        }
                        // The order of names decides precedence, because a stop thesaurus ends the
                        // search for this phrase once it matches.
                        if ((found > 0) && (thesType[n] == typeStop)) {
                            //if found in this one and stop
                            break;
                        }
                    }
                }
            }

            // we've got a set, now we have to convert to an array
            String[] result = new String[wordSet.size()];
            // The result follows the set's iteration order, not the order of the input phrases.
            Iterator iter = wordSet.iterator();
            int i = 0;
            while (iter.hasNext()) {
                result[i] = (String) iter.next();
                i++;
            }

            return result;
        }
    }

    /**
     * standard main for testing
     */
    public static void main(String[] args) {
        java.io.BufferedReader in;
        java.lang.String wordsIn;
        String[] words;
        String iniName = null;

        /** check that the java version is ok */
        GeneralUtils.checkJavaVersion();

        try {
            ArgumentUtil autil = new ArgumentUtil(usageArgs);
            autil.storeArgs(args);
            iniName = autil.getStringArg("inifile", null);
        } catch (InvalidArgumentsException e) {
            System.out.println("bad parms");
            System.out.println("Correct usage: " + usageArgs);
            // Exit code 128 means bad arguments or a missing inifile; 2 means an input read error.
            System.exit(128);
        }

        if (iniName == null) {
            System.out.println("no inifile");
            System.exit(128);
        }
        Ini ini = new Ini(iniName, "Thesauri");
        IniSection iSect = ini.def;
        String basePath = iSect.getNonNullString("Path");

        //make a list of all the thesaurus names
        int numThes = iSect.getIntegerValue("Thesauri");
        String[] names = new String[numThes];
        for (int i = 0; i < numThes; i++) {
            // Keys are numbered from 1, Thesaurus1 to ThesaurusN, where N is the "Thesauri" value.
            String thesKey = "Thesaurus" + String.valueOf(i+1);
            names[i] = iSect.getNonNullString(thesKey);
        }
            
        System.out.println("starting load");

        // Runs before the Thesauri constructor, which looks up each name with Thesaurus.getByName.
        resetThesaurusNameMappings(basePath);
        Tokenizer tok = new LivelinkTokenizer();
        Thesauri thes = new Thesauri(names);

        in = new BufferedReader(new InputStreamReader(System.in));

        wordsIn = "init";
        System.out.println("ready -->");
        try {
            wordsIn = in.readLine();
        } catch (java.io.IOException e) {
            System.exit(2);
        }
        // stop on a line of at most one character or at end of input
        while (wordsIn != null && wordsIn.length() > 1) {
            words = tok.getIndexWords(wordsIn);
            words = thes.getPhrases(tok, words);
            for (int i = 0; i < words.length; i++)
                {
                    System.out.println(words[i] + " " + words[i].length());
                }
            try {
                wordsIn = in.readLine();
            } catch (java.io.IOException e) {
                System.exit(2);
            }
        }
        System.exit(0);
    }
}
