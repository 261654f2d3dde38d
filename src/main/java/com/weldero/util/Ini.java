package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to access IniSections by name.
 */
public class Ini implements Serializable
{
  /**
   * Replaced on each initGlobal call.
   */
  public static Ini g;

  public static void initGlobal( String fileName )
  {
    g = new Ini();
    g.init( fileName );
  }

  public static void initGlobal( String fileName, String defIniSection )
  {
    g = new Ini();
    g.init( fileName, defIniSection );
  }

  public static void initGlobal( InputStream isIni )
  {
    g = new Ini();
    g.init( isIni );
  }

  /**
   * For setting a section
   */
  public Ini()
  {
    fSections = new Hashtable();
  }

  public Ini( String fileName )
  {
    init( fileName );
  }

  public Ini( String fileName, String defIniSection )
  {
    init( fileName, defIniSection );
  }

  public Ini( InputStream isIni )
  {
    init( isIni );
  }

  /**
   * The default section is created if the file does not define it.
   */
  private void init( String fileName, String defaultIniSection )
  {
    init( fileName );

    setDefaultSection( defaultIniSection );
  }

  /**
   * Read an Ini file.
   * Should only be used by constructor
   * @param fileName The filename of the Ini file.
   */
  private void init( String fileName )
  {
    InputStream isIni;

    File iniFile;
    try
    {
      iniFile = new File( fileName );
      isIni = new FileInputStream( iniFile );
      fIniFileName = fileName;
    }
    catch( FileNotFoundException e )
    {
      throw new SearchRuntimeException( e );
    }
    // The relative path is applied only after parsing, because init(InputStream) builds a new
    // section table that needs updating.
    File parentFile = iniFile.getAbsoluteFile().getParentFile();
    init( isIni );
    setRelativePath( null == parentFile ? "" : parentFile.getAbsolutePath() );
  }

  /**
   * Lines before the first header belong to "General". Headers, keys and values are not trimmed.
   * Keys split at the first '=', and lines with no '=' or a leading '=' are ignored.
   */
  private void init( InputStream isIni )
  {
    fSections = new Hashtable();

    String sectionName = "General";
    IniSection currentSection = getSection( sectionName );
    try
    {
      InputStreamReader isr = new InputStreamReader(isIni, "UTF-8" );
      BufferedReader br = new BufferedReader( isr );
      String inputLine;
      while( null != ( inputLine = br.readLine()))
      {
        if( inputLine.startsWith( "#" ))
        {
          // This is a comment, ignore it
          continue;
        }
        if( inputLine.startsWith( "[" ) && inputLine.endsWith( "]" ))
        {
          // This is a new section, change the current section Name
          sectionName = inputLine.substring( 1, inputLine.length() - 1 );
          // Section names are case-insensitive, so a repeated header in another case continues the
          // same section.
          currentSection = getSection( sectionName );
        }
        else
        {
          int index = inputLine.indexOf( "=" );
          if( index > 0 )
          {
            String key = inputLine.substring( 0, index );
            String value = inputLine.substring( index + 1 );
            currentSection.setInitial( key, value );
          }
        }
      }
      // The reader streams are closed here; the input stream is also closed below in every case.
      br.close();
      isr.close();
      isIni.close();

    }
    catch( Exception e )
    {
      // This just converts an exception into a run-time exception
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new SearchRuntimeException( e );
    }
    finally
    {
      try
      {
        isIni.close();
      }
      catch( Exception e )
      {
        // Nothing more can be done if closing fails
      }
    }

    // This local shadows the static field g.
    IniSection g = getSectionOrNull( "General" );
    if (null != g)
    {
      String now = g.getStringOrNull( "FakeCurrentTimeAs" );
      if (null != now)
      {
        try
        {
          // Parsed with the default locale's default date style.
          DateUtil.setDate(DateFormat.getDateInstance().parse(now));
        }
        catch (ParseException e)
        {
          // The configured string was not possible to parse, make future calls
          // to get the date return the real system date.
          DateUtil.setDate(null);
        }
      }
    }
  }

  public void setDefaultSection( String defaultSection )
  {
    defaultIniSection = defaultSection;

    // Creates the section if it is missing.
    def = getSection( defaultIniSection );
  }

  public void setRelativePath( String relativePath )
  {
    fRelativePath = relativePath == null ? "" : relativePath;
    // Sections hold their own copy of the path, so each one is updated directly.
    for( Iterator iter = fSections.values().iterator(); iter.hasNext(); )
    {
      ( (IniSection)iter.next() ).fRelativePath = fRelativePath;
    }
  }

  public Ini loadAgain()
  {
    // An Ini built from a stream or the empty constructor has no file, so it returns itself.
    // Otherwise this object is left as it is and a freshly read instance is returned.
    if( fIniFileName == null )
      return this;

    if( defaultIniSection == null )
      return new Ini( fIniFileName );

    return new Ini( fIniFileName, defaultIniSection );
  }

  /**
   * Write this ini to a file and make that file this ini's file
   * @param filename The file name to write to
   * @throws SearchRuntimeException if the file cannot be written to
   */
  public void writeToFileAndSwitchIniFileName( String filename )
  {
    // Written first so that a failed write leaves the file name and relative path unchanged.
    writeToFile( filename );

    fIniFileName = filename;
    File iniFile = new File( fIniFileName );
    File parentFile = iniFile.getAbsoluteFile().getParentFile();
    setRelativePath( null == parentFile ? "" : parentFile.getAbsolutePath() );
  }

  /**
   * Write this ini out to a file. This leaves the filename and relative
   * path as they were.
   * @param filename - The file name to write to.
   */
  public void writeToFile( String filename )
  {
    try
    {
      PrintStream out =
          new PrintStream( new BufferedOutputStream( new FileOutputStream( filename )), false, "UTF-8" );
      try
      {
        write( out );
      }
      finally
      {
        // Closing flushes the buffered output. Without it, data could be lost because autoflush is
        // off.
        out.close();
      }
    }
    catch( FileNotFoundException e )
    {
      throw new SearchRuntimeException( e );
    }
    catch( UnsupportedEncodingException e )
    {
      // Unknown encoding?
      throw new SearchRuntimeException( e );
    }
  }

  /**
   * Write this ini to an output stream (does not close the stream)
   * @param out The stream to write to
   */
  public void write( PrintStream out )
  {
    // Sections come out in Hashtable order, not file order.
    for( Iterator iter = fSections.values().iterator(); iter.hasNext(); )
    {
      IniSection section =
          (IniSection)iter.next();
      section.write( out );
      out.println();
    }
  }

  public IniSection getSectionOrNull( String sectionName )
  {
    // Names are stored lower-cased, and a null name throws.
    return (IniSection)fSections.get( sectionName.toLowerCase() );
  }

  public IniSection getSectionOrException( String sectionName )
  {
    IniSection section = getSectionOrNull( sectionName );

    if( section == null )
      throw new SearchRuntimeException( "Unknown section (" + sectionName + ")" );
    return section;
  }

  /**
   * Get a section, but don't fail if it's not there, just make a new
   * one and add it.
   * @param sectionName The section to get
   * @return The section
   */
  public IniSection getSection( String sectionName )
  {
    IniSection section = getSectionOrNull( sectionName );

    if( section == null )
    {
      section = new IniSection( sectionName, fRelativePath );
      setSection( section );
    }
    return section;
  }

  public void setSection( IniSection section )
  {
    // Replaces any section whose name matches ignoring case.
    fSections.put( section.getName().toLowerCase(), section );
  }

  public void removeSection( String sectionName )
  {
    fSections.remove( sectionName.toLowerCase() );
  }

  /**
   * Add an empty section by section name unless it already exists.
   * @param sectionName The name of the section to add
   * @return The existing or newly added section
   */
  public IniSection setSection( String sectionName )
  {
    IniSection section = getSectionOrNull( sectionName );

    if( section == null )
    {
      section = new IniSection( sectionName, fRelativePath );
      setSection( section );
    }
    return section;
  }

  /**
   * Access to the iterator that will iterate over the IniSections contained in this Ini
   * @return The iterator
   */
  public Iterator getSectionIterator()
  {
    return fSections.values().iterator();
  }

  /**
   * Get the filename for this Ini
   * @return The filename of this Ini
   */
  public String getIniFileName()
  {
    return this.fIniFileName;
  }

  /**
   * Make a field-wise copy of this object with deep copies of the sections;
   * the default section reference is shared
   * @return The clone object
   */
  public Object clone()
  {
    Ini retVal = new Ini();
    retVal.def = def;
    retVal.defaultIniSection = defaultIniSection;
    retVal.fIniFileName = fIniFileName;
    retVal.fRelativePath = fRelativePath;
    retVal.fSections = (Hashtable)cloneSections();
    return retVal;
  }

  /**
   * Make a deep copy of the sections for a clone object
   * @return The necessary sections
   */
  protected Object cloneSections()
  {
    Hashtable retVal = new Hashtable();
    Set entries = fSections.entrySet();
    for( Iterator iter = entries.iterator(); iter.hasNext(); )
    {
      Map.Entry e = (Map.Entry)iter.next();
      retVal.put( new String( (String)e.getKey() ), ( (IniSection)e.getValue() ).clone() );
    }
    return retVal;
  }

  /**
   * This is a wrapper for an convenient access to the default section
   */
  public IniSection def;

  /**
   * Used to access the IniSections by lower-cased name
   */
  protected Hashtable fSections;

  /**
   * The name of the default section
   */
  public String defaultIniSection;

  /**
   * The directory of the source Ini file, or "" if none
   */
  protected String fRelativePath;

  /**
   * The filename for this Ini file
   */
  protected String fIniFileName;
}
