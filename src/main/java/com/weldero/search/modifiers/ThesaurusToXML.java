/*
 * Loads a serialized thesaurus with Thesaurus.load and writes it as UTF-8 XML under an OTThesaurus
 * root, one headword element per map entry holding the headword text and one element per synonym.
 * Element names come from constants on XMLToThesaurus, and entry text is escaped before writing.
 * Headword and synonym counts are printed when done.
 */
package com.weldero.search.modifiers;

import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.GeneralUtils;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a saved thesaurus out as an XML file.
 */
public class ThesaurusToXML {
    
    /**
     * The start and end tags are built once from the XMLToThesaurus names instead of on every
     * entry.
     */
    final static String sHeadWord_Start =  "<" + XMLToThesaurus.sHeadWord + ">";
    final static String sHeadWord_End =  "</" + XMLToThesaurus.sHeadWord + ">";
    final static String sHeadWordText_Start =  "<" + XMLToThesaurus.sHeadWordText + ">";
    final static String sHeadWordText_End =    "</" + XMLToThesaurus.sHeadWordText + ">";
    final static String sSynonym_Start =  "<" + XMLToThesaurus.sSynonym + ">";
    final static String sSynonym_End =    "</" + XMLToThesaurus.sSynonym + ">";

    public static void loadAndSave(String thesaurusFilename, String outputXMLFilename) 
    throws FileNotFoundException {
        // A missing or unreadable file gives the shared empty thesaurus, so the output is then
        // only the declaration and an empty root element.
        Thesaurus t = Thesaurus.load(thesaurusFilename);
        StreamUTF8Writer out = new StreamUTF8Writer(outputXMLFilename);
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.write("<OTThesaurus>");
        
        int keyCount = 0;
        int valueCount = 0;

        // loop over each headword in thesaurus...
        Iterator iter = t.iterator();
        String key;
        while (iter.hasNext()) {
            Map.Entry e =
                (Map.Entry)iter.next();
            // Entries whose array is null or empty are skipped and not counted.
            String[] values = (String[])e.getValue();
            // skip over headwords without synonyms...
            if (values == null || values.length == 0)
                continue;
            
            // start the head word.
            out.write(sHeadWord_Start);
            
            // output head word text...
            key = (String)e.getKey();
            out.write(sHeadWordText_Start + escape(key) + sHeadWordText_End);
            keyCount++;
            
            // output each synonym...
            for (int i = 0; i < values.length; i++) {
                out.write(sSynonym_Start + escape(values[i]) + sSynonym_End);
            }
            // Counts every array element, which for sets built with addSynonymSet includes the
            // headword itself.
            valueCount += values.length;
            
            // End the head word.
            out.write(sHeadWord_End);
        }
        
        // end the thesaurus.
        out.write("</OTThesaurus>");
        out.done();
        System.out.println("Output " + keyCount + " keys and " + valueCount + " values.");
    }

    // Escapes the characters that are special in XML text.
    private static String escape(String text) {
        if (text == null)
            return text;
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&')
                buffer.append("&amp;");
            else if (c == '<')
                buffer.append("&lt;");
            else if (c == '>')
                buffer.append("&gt;");
            else
                buffer.append(c);
        }
        return buffer.toString();
    }
    
    public static final String argspec =
      "-name thesaurusfilename -outfile outputxmlfilename";
    
    /**
     * Bad arguments print the usage built from argspec; any other failure prints only its message
     * to standard error.
     */
    public static void main(String[] args) throws Exception {
        GeneralUtils.checkJavaVersion();
        ArgumentUtil au =
            new ArgumentUtil(ThesaurusToXML.argspec);
            
        try {
            au.storeArgs(args);
            loadAndSave(au.getStringArg("thesaurusfilename"),
                        au.getStringArg("outputxmlfilename"));
            
        }
        catch (InvalidArgumentsException iae) {
            System.out.println("usage: " + ThesaurusToXML.class.getName() + " " +
            ThesaurusToXML.argspec);
        }
	    catch (Throwable e) {
            System.err.println("Error - " + e.getLocalizedMessage());
        }
    }
}
