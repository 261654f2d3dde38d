/*
 * Adapts an Index to the search interface and adds "did you mean" spelling suggestions. Most
 * methods pass straight through to the wrapped index or its metadata. executeQuery stores its
 * Query so that later getResults and getData calls work on it. expandDYM tokenizes a command,
 * finds phrase spans between operator words, and builds edited variants of each span with
 * getSuggestedPhrases. It keeps variants whose words and whole phrase occur often enough in the
 * DYM text field and returns the rewritten commands; the static characters table supplies the
 * letters for insertions and substitutions.
 */
package com.weldero.search.index;

import com.weldero.search.index.metadata.TextField;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.ISearchable;
import com.weldero.search.otsql.OTStartsParser;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.ScanningBreaker;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.StringVector;

import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchableIndexImpl implements SearchableIndex, IndexConstants {
    /**
     * Set by executeQuery and read by getResults and getData, so those two require a prior
     * executeQuery on this instance.
     */
    private Query fQuery;
    private Index index;



    // Set up various character mappings
    static void setRanges(int index, int [] ranges) {
        // ranges holds inclusive low/high pairs; each pair is written consecutively from index,
        // e.g. {0x30, 0x39} fills ten slots with the code points '0' to '9'.
        for(int k=0; k<ranges.length; k+=2)
            for(int j=ranges[k]; j<=ranges[k+1]; j++)
                characters[index++] = j;
    }
    // This array is a directory - it maps easy to get numbers to specific sets of letters
    static final int[] characters = new int[623-126];
    static {
        // ASCII digits plus lower-case and upper-case letters: 10 + 26 + 26 = 62 slots, 0 to 61,
        // which is why the next call starts at 62.
        setRanges(0,new int [] {0x30, 0x39, 0x61, 0x7a, 0x41, 0x5a});
        // These seven ranges hold 23 + 31 + 58 + 11 + 8 + 42 + 6 = 179 code points, filling slots
        // 62 to 240.
        setRanges(62,new int [] {0xc0, 0xd6, 0xd8, 0xf6, 0xf8, 0x131, 0x134, 0x13e, 0x141, 0x148, 0x14a, 0x173, 0x179, 0x17e});
        // 3 + 3 + 1 + 20 + 44 + 27 + 96 = 194 code points fill slots 241 to 434.
        setRanges(241,new int [] {0x384, 0x386, 0x388, 0x38a, 0x38c, 0x38c, 0x38e, 0x3a1, 0x3a3, 0x3ce,
                                  0x5d0, 0x5ea, 0x400, 0x45f});
        // The fullwidth digits and letters add 62 more, ending at slot 496, so the 497-slot array
        // is filled exactly with no unused entries.
        setRanges(435,new int [] {0xff10, 0xff19, 0xff21, 0xff3a, 0xff41, 0xff5a});
    }

   /**
    * Every other method reads through this reference; none of them replace it.
    */
   public SearchableIndexImpl(Index inIndex) {
      index = inIndex;
   }

   public List getFieldDefinitions() {
       return index.getFieldDefinitions();
   }

   public Collection getGlobalFieldNames() {
      return index.getMetadata().getGlobalFieldNames();
   }

   public void dumpGlobal(OutputStream out) {
        index.dumpGlobal(out);
   }

   public int executeQuery(QueryDefn query) {
      // Replaces any earlier query, so results fetched afterwards come from this one.
      fQuery = index.execute(query);
      return fQuery.getCount();
   }

   public SearchResults getResults(int start, int numResults, int maxResults) {
      return fQuery.getResults(index.fMetadata,start,numResults,maxResults);
   }

   public SearchResults getData(List ids) {
      return fQuery.getData(index.fMetadata,ids);
   }

   public Collection getRegions(boolean all) {
      return index.fMetadata.getNamesOfExternalRegions();
   }

   public Collection expandQuery(int limit, QueryDefn qd) {
      return OTStartsParser.expand(limit,qd,index);
   }

    private String[] tokenize(String cmd) {
        // Split on characters outside the OpenText Starts word mask, keeping each
        // such character as a token of its own; hyphens and underscores stay inside words.
        StringVector sv = new StringVector(32);
        int lengthOfString = cmd.length();
        int currentStart = 0;
        int i;
        for(i=0; i<lengthOfString; i++) {
            char c;
            c = cmd.charAt(i);
            // The bitwise & evaluates all three tests. A character that is not in the word mask
            // and is neither '-' nor '_' becomes a break.
            if(!ScanningBreaker.isInMask(ScanningBreaker.Stdword.masks,c) & (c != '-') & (c != '_') ) {
                // breakable
                if(currentStart != i)
                    sv.addString(cmd.substring(currentStart,i));
                    // Runs on every break, not only when a word came before it, so each breaking
                    // character is a one-character token. If space is such a character, "big cat"
                    // gives "big", " ", "cat", and later methods test tokens against " " for this
                    // reason.
                    sv.addString(cmd.substring(i,i+1));
                    currentStart = i + 1;
            }
        }
        // Adds the word after the last break, which the loop itself never emits.
        if(currentStart < lengthOfString) {
            sv.addString(cmd.substring(currentStart,lengthOfString));
        }
        return sv.getStringArray();
    }

    /**
     * Operators and QL keywords that end a phrase in findPhrases; isSpecialWord compares them
     * without regard to case, so "and" matches "AND".
     */
    public static String [] specialWords = new String [] {
        "\"","(",")",
        "AND", "&",
        "AND-NOT", "&!",
        "OR", "|",
        "SOR", "XOR",
        "=", "NOT",
        "!", "!=",
        "<", "<=",
        ">", ">=",
        "QLPHONETIC",
        "QLREGION",
        "QLSTEM",
        "QLTHESAURUS",
        "QLRIGHT-TRUNCATION",
        "QLLEFT-TRUNCATION",
        "QLRANGE",
        "QLREGEX",
        "QLPROX",
        "QLNEAR"
        };

    private boolean isSpecialWord(String word) {
        for(int i = 0;i < specialWords.length; i++) {
            if(word.compareToIgnoreCase(specialWords[i]) == 0) return true;
        }
        return false;
    }

    /**
     * The result holds flat pairs: start at an even position, end at the next odd one. Tokens
     * ["x"," ","cat"," ","AND"," ","dog"] give [2,3,6,6]: a phrase opens at "cat", closes before
     * "AND" with the trailing space included, and "dog" is closed after the loop.
     */
    private IntVector findPhrases(String [] tokenizedCmd) {
        // Collects start/end token index pairs of the phrases in the command
        IntVector iv = new IntVector.Basic(16);
        boolean   bInPhrase = false;
        int startOfPhrase=0;
        int index = 0;
        int endOfPhrase;
        int i=0;

        // Scanning starts at token 1, so token 0 never opens a phrase.
        for(i = 1; i < tokenizedCmd.length; i++) {
            // Phrases end before special words
            if(isSpecialWord(tokenizedCmd[i])) {
                if(bInPhrase == true) {
                    for(endOfPhrase = i-1; endOfPhrase > -1; endOfPhrase--) {
                           if(tokenizedCmd[endOfPhrase].compareTo(" ") != 0) break;
                    }

                    iv.set(index++,startOfPhrase);
                    // The stored end is the token just before the special word, so trailing space
                    // tokens stay inside the span.
                    iv.set(index++,i-1);
                    bInPhrase = false;
                }
            } else {
                if(bInPhrase == false)  {
                    // Space tokens never open a phrase, so leading spaces after an operator are
                    // skipped.
                    if(tokenizedCmd[i].compareTo(" ") != 0)  {
                        bInPhrase = true;
                        startOfPhrase = i;
                    }
                }
            }
        }
        if(bInPhrase == true) {
            iv.set(index++,startOfPhrase);
            // After the loop i equals the token count, so a phrase still open runs to the last
            // token.
            iv.set(index++,i-1);
        }
        return iv;
    }

    private boolean qlCmd(String [] wordsInCmd) {
        // The test is case-sensitive and starts at token 1; any such token, operator or plain
        // word, makes expandDYM return an empty list.
        for(int i=1; i<wordsInCmd.length; i++) {
            if(wordsInCmd[i].startsWith("QL") == true) return true;
        }
        return false;
    }

    /**
     * Checks the inclusive span i..j; it returns true only when every token in it is a single
     * space.
     */
    private boolean whiteSpace(int i, int j, String[] wordsInCmd) {
        for(int k=i; k<=j; k++)
            if(wordsInCmd[k].compareTo(" ") != 0) return false;
        return true;
    }

    public List expandDYM(String cmd) {
        // We want to return back a list of unique entries
        List cmdList = new LinkedList();
        // Deduplicates whole rewritten commands, since different edits can produce the same
        // command.
        HashSet hs = new HashSet();

        TextField tf = (TextField) index.fMetadata.getField(index.fDYMField);

        String [] wordsInCmd = tokenize(cmd);

        IntVector iv = findPhrases(wordsInCmd);
        int numberOfSuggestions = 0;

        String newPhrase;
        List suggestedPhrases;
        Iterator it;

        // No suggestions when the DYM field is not a text field in the metadata, when the command
        // uses QL operators, or when no phrase was found.
        if(tf == null || qlCmd(wordsInCmd) || iv.isEmpty())   return cmdList;

        // The pairs are stepped two at a time, and the suggestion limit is shared by all phrases,
        // so early phrases can use it up.
        for(int iPhrase=0; iPhrase<iv.size() && numberOfSuggestions<index.fDYMMaximumSuggestions; iPhrase+=2) {
            int startOfPhrase = iv.get(iPhrase);
            int endOfPhrase   = iv.get(iPhrase+1);
            // Concatenating the span's tokens, spaces included, reproduces the original text for
            // the later identity check.
            String phrase = getPhrase(startOfPhrase,endOfPhrase,wordsInCmd);

            if(whiteSpace(startOfPhrase,endOfPhrase,wordsInCmd) == false) {

                suggestedPhrases= getSuggestedPhrases(startOfPhrase,endOfPhrase,wordsInCmd,tf);

                it = suggestedPhrases.iterator();
                while(it.hasNext() == true && numberOfSuggestions<index.fDYMMaximumSuggestions) {
                    newPhrase = (String) it.next();
                    // Make sure the phrase occurs with some frequency
                    if(occursAsPhrase(newPhrase,tf) == true)   {
                        // Apply suggestion if it is not identical to the original
                        if(newPhrase.compareTo(phrase) != 0) {
                            hs.add(newCmd(newPhrase,startOfPhrase,endOfPhrase,wordsInCmd));
                            // The count rises before the HashSet drops duplicates, so a repeated
                            // command still uses up part of the limit.
                            numberOfSuggestions++;
                        }
                    }
                }
            }
        }

        // The order follows HashSet iteration, not the order in which the suggestions were found.
        it = hs.iterator();
        while(it.hasNext()) cmdList.add((String) it.next());
        return cmdList;
    }

    private String getPhrase(int startOfPhrase, int endOfPhrase, String [] wordsInCmd) {
        StringBuffer sb = new StringBuffer();
        for(int i=startOfPhrase; i<=endOfPhrase; i++)
            sb.append(wordsInCmd[i]);
        return sb.toString();
    }

    private List getSuggestedPhrases(int startOfPhrase, int endOfPhrase, String [] wordsInCmd, TextField tf) {
        String left, right, suggest, concat;
        LinkedList arr = new LinkedList();
        StringBuffer temp;

        // Concatenate two words into one
        for(int i=startOfPhrase;i<=endOfPhrase-2;i++)  {
            concat = wordsInCmd[i] + wordsInCmd[i+2];

            if(testDictionary(tf,concat) == true) {
                temp = new StringBuffer(256);
                for(int k=startOfPhrase; k<=endOfPhrase; k++) {
                    if(k != i)
                        temp.append(wordsInCmd[k]);
                    else {
                        temp.append(concat);
                        // With the loop's k++, copying resumes at i+3. For span 2..4 = "foot","
                        // ","ball" this yields "football".
                        k = i + 2;
                    }
                }
                arr.add(temp.toString());
            }
        }

        // Try to break a word up into two words
        for(int i=startOfPhrase;i<=endOfPhrase;i++)  {
            int wordLength = wordsInCmd[i].length();
            // Tries each interior split point; "mycat" becomes "my cat" when both halves pass
            // testDictionary. Single-character tokens such as spaces have no split point.
            for(int k=1; k<wordLength; k++)  {
               left = wordsInCmd[i].substring(0,k);
               right = wordsInCmd[i].substring(k);
               if(testDictionary(tf,left) && testDictionary(tf,right))  {
                   temp = new StringBuffer(256);
                   for(int j=startOfPhrase;j<=endOfPhrase;j++)   {
                       if(j != i)
                           temp.append(wordsInCmd[j]);
                       else {
                           temp.append(left);
                           temp.append(" ");
                           temp.append(right);
                       }
                   }
                   arr.add(temp.toString());
               }
            }
        }

        // Interchange adjacent letters
        for(int i=startOfPhrase;i<=endOfPhrase;i++)  {
            String word = wordsInCmd[i];
            int wordLength = word.length();
            // Space tokens are skipped for the four single-character edits below.
            if(word.compareTo(" ") != 0) {
                // Swaps positions k and k+1, e.g. "hte" at k=0 gives "the".
                for(int k=0; k<wordLength-1; k++)   {
                    suggest = word.substring(0,k)+word.charAt(k+1)+word.charAt(k)+word.substring(k+2);
                    if(testDictionary(tf,suggest) == true) arr.add(makePhrase(wordsInCmd,i,startOfPhrase,endOfPhrase,suggest));
                }

                // Test for missing letter
                for(int k=0; k<=wordLength; k++)   {
                    for(int j=0; j<characters.length; j++)  {
                        suggest = word.substring(0,k)+(char)characters[j]+word.substring(k);
                        if(testDictionary(tf,suggest) == true) arr.add(makePhrase(wordsInCmd,i,startOfPhrase,endOfPhrase,suggest));
                    }
                }

                // Test for excess letter
                for(int k=0; k<wordLength; k++)  {
                    suggest = word.substring(0,k)+word.substring(k+1);
                    if(testDictionary(tf,suggest) == true) arr.add(makePhrase(wordsInCmd,i,startOfPhrase,endOfPhrase,suggest));
                }

                // Try to substitute letters
                for(int k=0; k<wordLength; k++)  {
                    for(int j=0; j<characters.length; j++)   {
                        suggest = word.substring(0,k)+(char)characters[j]+word.substring(k+1);
                        if(testDictionary(tf,suggest) == true) arr.add(makePhrase(wordsInCmd,i,startOfPhrase,endOfPhrase,suggest));
                    }
                }
            }
        }
        return arr;
    }

    private boolean occursAsPhrase(String phrase, TextField tf) {
        int count=0;
        // Counts matches only up to the cutoff, so the scan stops early on frequent phrases.
        ObjectIterator oj = tf.getIterator(new Term(null,null,null,new String[] {phrase}),
                                           index.fMetadata.getMaxInternalObjectID());
        while(oj.next() && count < index.fDYMPhraseCutoff)
            count++;

        oj.done();

        // The phrase passes only with at least fDYMPhraseCutoff matches; a cutoff of 0 makes the
        // loop never run, and the test then passes.
        if(count == index.fDYMPhraseCutoff)
            return true;
        else
            return false;
    }

    private String newCmd(String newPhrase, int startOfPhrase, int endOfPhrase, String [] wordsInCmd) {
        StringBuffer temp = new StringBuffer(256);

        // Copying starts at token 2, so tokens 0 and 1 are left out. For ["x"," ","cat","
        // ","AND"," ","dog"] with span 6..6 and "dig", the result is "cat AND dig".
        for(int i=2; i<wordsInCmd.length; i++) {
            if(i == startOfPhrase)  temp.append(newPhrase);
            if(i < startOfPhrase || i > endOfPhrase) {
                temp.append(wordsInCmd[i]);
            }
        }
        return temp.toString();
    }

    private boolean testDictionary(TextField tf, String word)  {
        // Test two things:
        //    first find whether or not the word appears in the text index
        //    second test to see if it occurs often enough to be significant
        int count=0;
        // Only dictionary words go on to the frequency count.
        if(tf.dictionaryContains(word) == true)  {
            ObjectIterator oj = tf.getIterator(new Term(null,null,null,new String[] {word}),
                                               index.fMetadata.getMaxInternalObjectID());
            while(oj.next() && count < index.fDYMWordCutoff)
                count++;
            oj.done();

            // With a cutoff of 3, a word found in only two objects fails the count and is
            // rejected.
            if(count == index.fDYMWordCutoff)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Copies the span and swaps in suggest for token i only; the other tokens, spaces included,
     * are kept as they are.
     */
    private String makePhrase(String [] wordsInCmd, int i, int startOfPhrase, int endOfPhrase, String suggest) {
        StringBuffer temp = new StringBuffer(256);
        for(int k=startOfPhrase; k<=endOfPhrase; k++)
            if(k != i)
                temp.append(wordsInCmd[k]);
            else
                temp.append(suggest);
        return temp.toString();
    }

    public void profile(ProfileType type, Profile profile) {
        // Pass it along.
        index.profile(type,profile);
    }

    public ISearchable getSearchable() {
        // Returns the wrapped Index itself.
        return index;
    }

    public IndexPerfData getPerformanceData() {
        return index.getPerformanceData();
    }

}
