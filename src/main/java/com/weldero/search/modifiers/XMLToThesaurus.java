package com.weldero.search.modifiers;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.GeneralUtils;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Load a thesaurus from an input XML file. The input file currently must contain only
 * a sequence of headword elements, each of form:
 * <p>
 * <code>&lt;Headword&gt;&lt;Headword_Text&gt;apple&lt;/Headword_Text&gt;&lt;Synonym&gt;malus&lt;/Synonym&gt;&lt;/Headword&gt;</code>
 * <p>The input document is assumed to be UTF-8 encoded and all words are converted to lowercase.
 * Headword elements with no values are skipped.
 * Obviously the need to specify the &lt;Headword_Text&gt; element is outdated, but we need that
 * to match the old format of the thesaurus. It also needs to be in a particular order,
 * since the synonyms are selected wrt to the last headword element.
 * 
 */
public class XMLToThesaurus {
	static String sHeadWord = "Headword";
	static String sHeadWordText = "Headword_Text";
	static String sSynonym = "Synonym";
	// specific command arg spec. Note that we currently print the "-command command" part below
	// and it needs to be the first part.
	public static final String sArgspecVisible = "-name thesaurusname -infile inputxmlfile";
	/**
	 * The optional -command part must come first, since main reads it from args[0] and args[1].
	 */
	public static final String sArgspec = "[-command command] " + sArgspecVisible;
	/**
	 * Parse an xml file containing a thesaurus in the specified xml format into a Thesaurus.
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 * @throws SearchRuntimeException
	 */
	public static Thesaurus load(String filename) throws Exception {
		// get the factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// get a new instance of parser
		SAXParser sp =  spf.newSAXParser();
		// get the reader
		XMLReader xr = sp.getXMLReader();
		Handler handler = new Handler();
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);
		// parse the file
		Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
		try {
	     	// The reader is closed in finally, even when parsing throws.
	     	xr.parse(new InputSource(r));
		} finally { r.close(); }
		System.out.println("Processed " + handler.keyCount + " keys and " + handler.valueCount + " values.");
		return handler.thesaurus;
	}
   
	/**
	 * Load xml into a thesaurus and save it to the output file.
	 * All I/O errors are included in the exception.
	 */
	public static void loadAndSave(String xmlFilename, String outputFilename) throws Exception {
		Thesaurus t = load(xmlFilename);
		t.save(outputFilename);
	}

	// ===================================================
	// 
	// define the handler
	
	static class Handler extends DefaultHandler {
		final static int state_None = 0;
		final static int state_HeadWordText = 1;
		final static int state_Synonym = 2;

		/** the thesaurus we build into */
		public Thesaurus thesaurus = new Thesaurus();
		/** which element we are currently collecting text for, or state_None if none */
		private int fState = state_None;
		private String fValue;
		private String fHeadWord;
		private HashSet set = new HashSet();
		int keyCount = 0, valueCount = 0;
		
		public void startElement(String uri, String name, String qName, Attributes atts) {
			if ( qName == null )
				return;
			// Elements are matched by qName, so a namespace prefix stops an element from matching.
			if ( qName.equals( sHeadWordText ) ) {
				// Text elements must not nest; a Headword_Text or Synonym opened inside another
				// one is rejected.
				if ( fState != state_None )
					throw new SearchRuntimeException( "Invalid state, found " + qName + " while in state " + fState + "." );
				fState = state_HeadWordText;
				fValue = null;
				fHeadWord = null;
			}
			else if ( qName.equals( sSynonym ) ) {
				if ( fState != state_None )
					throw new SearchRuntimeException( "Invalid state, found " + qName + " while in state " + fState + "." );
				fState = state_Synonym;
				fValue = null;
			}
		}

		public void characters(char[] ch, int start, int length) {
			if( fState != state_None ) {
				String s = new String( ch, start, length);
				// The parser may deliver one element's text in several chunks, so the chunks are
				// joined until the end tag arrives.
				if ( fValue == null )
					fValue = s;
				else
					fValue = fValue + s;
			}
		}
		
		/** invoke "canonical form" method - currently this means convert to lowercase and trim whitespace */
		private String getValidStringValue() {
			// An element with no text gives null rather than "".
			if ( fValue == null )
				return fValue;
			return fValue.toLowerCase().trim();
		}

		public void endElement(String uri, String name, String qName) {
			if ( qName == null )
				return;
			if ( qName.equals( sSynonym ) ) {
				if ( fState == state_Synonym ) {
					fState = state_None;
					String value = getValidStringValue();
					if ( value != null && value.length() > 0 )
						set.add( value );
				}
				else
					throw new SearchRuntimeException( "Invalid state, found end of " + qName + " while in state " + fState + "." );
			}
			else if ( qName.equals( sHeadWordText ) ) {
				if ( fState == state_HeadWordText ) {
					fState = state_None;
					fHeadWord = getValidStringValue();
					// The headword itself goes into the value set, so it is also listed as its own
					// synonym. The set also drops repeated words after lowercasing.
					if ( fHeadWord != null && fHeadWord.length() > 0 )
						set.add( fHeadWord );
				}
				else
					throw new SearchRuntimeException( "Invalid state, found end of " + qName + " while in state " + fState + "." );
			}
			else if ( qName.equals( sHeadWord ) ) {
				// For example, Headword_Text "Apple" with Synonyms "Malus" and "apple" gives
				// add("apple", {"apple","malus"}) in set order, so keyCount goes up by 1 and
				// valueCount by 2.
				int length = set.size();
				// A Headword with no text and no synonyms is skipped. Any synonym requires a
				// non-empty headword, and whitespace-only text trims to "", which also throws.
				if ( length > 0 ) {
					if ( fHeadWord == null || fHeadWord.equals( "" ) )
						throw new SearchRuntimeException( "Found values without a " + sHeadWordText + " value." );
					// copy the hashset we've built
					String[] values = new String[length];
					Iterator iter = set.iterator();
					int i = 0;
					while ( iter.hasNext() ) {
						values[i] = (String )iter.next();
						i++;
					}
					if ( i != length )
						throw new SearchRuntimeException( "Internal error, couldn't get all values from set." );
					thesaurus.add( fHeadWord, values );
					keyCount++;
					valueCount += values.length;
				}
				// Synonyms collect across elements until a Headword ends, so clearing here keeps
				// one entry's words out of the next.
				set.clear();
			}
		}
   }

   // define main
   
	public static void main (String[] args)
			throws Exception
	{
		GeneralUtils.checkJavaVersion();
		String command = null;
		ArgumentUtil au = new ArgumentUtil( sArgspec );
		try
		{
			au.storeArgs(args);
			// The "thesaurusname" argument is used as the output file name.
			loadAndSave( au.getStringArg( "inputxmlfile" ), au.getStringArg( "thesaurusname" ));
		}
		catch ( InvalidArgumentsException iae ) {
			command = "XMLToThesaurus";
			// The usage line shows the -command value only when it is given first.
			if ( args.length >= 2 && args[0].equals( "-command" ) ) {
				command = args[1];
			}
			System.out.println( "usage: " + command + " " + sArgspecVisible );
		}
		catch ( FileNotFoundException fnfe )
		{
			System.err.println(fnfe.getLocalizedMessage());
		}
		catch ( SAXException saxe )
		{ 
			System.err.println("Error parsing xml file - "+saxe.getLocalizedMessage());
		}
		catch (Exception e) { 
			System.err.println("Unknown problem - "+e.getLocalizedMessage());
		}
	}
}
