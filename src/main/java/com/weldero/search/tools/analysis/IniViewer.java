/*
 * Loads one search.ini, or every matching file in a directory, checks it through a GridModel, and
 * can show the result in a Swing window. main turns the command line into Ini objects and flags,
 * then builds the viewer. The viewer's constructor runs the checks and, when drawing, builds the
 * GridView. main then sets the system look and feel and queues the viewer on the Swing event
 * thread as a Runnable. With -nodisplay, run returns at once, so all checking happens in the
 * constructor. The error mode and working version are public statics set from the arguments.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.analysis.iniviewer.gridview.GridView;
import com.weldero.search.tools.analysis.iniviewer.model.GridModel;
import com.weldero.util.Ini;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Search Ini Viewer
 * 
 * Please note that we only check for a fraction of the possible abuses of the search.ini.
 *
 */

public class IniViewer extends Thread {

  /**
   * Argument grammar given to ArgumentUtil and printed in the usage text; it is written so that
   * either -inifile or -inidir must be given, and the rest are optional.
   */
  public static String sArgSpec = "(-inifile ini | -inidir directoryWithIniFiles) [-nodisplay] [-version (95|96)] [-proceedThroughErrors]";

  public static final String sVersion95 = "95";
  public static final String sVersion96 = "96";
  
  /**
   * main sets this from -proceedThroughErrors before any model is built. main's last catch also
   * reads it to choose between a stack trace and a short notice.
   */
  public static boolean sThrowOnError = true;
  /**
   * Starts at 96, and only the constructor changes it, to 95. It therefore has to be set before
   * the GridModel is created in that constructor.
   */
  public static int sWorkingVersion = 96;
  
  /**
   * Public static colors, not final, so they can be reassigned before the view is built.
   */
  public static Color 
  	sHighlightColor = Color.BLUE,
  	sPartitionModeReadOnlyColor = Color.RED,
  	sPartitionModeNoAddColor = new Color(0xFF,0x99,0x00),
  	sMissingIniValuesColor = new Color(0xCC, 0x99, 0x00),
  	sExtraIniValuesColor = new Color( 0x00, 0x88, 0x00 ),
  	sModifiedIniValuesColor = new Color( 0x00, 0x66, 0x99 ),
  	sLightCellColor = Color.WHITE,
  	sDarkCellColor = Color.LIGHT_GRAY,
  	sDefaultFontColor = Color.BLACK,
	sLogicalConstructBorderColor = new Color(0x99,0xCC,0xCC),
	sProcessBorderColor = new Color(0x99,0,0);
  	
  protected Ini[] fInis;
  protected GridModel fGridModel;
  
  protected GridView fTopView;
  protected boolean fDraw;

  
  /**
   * Verification runs eagerly here, before any window exists, so -nodisplay still performs every
   * check. Any exception from building or verifying the model reaches the caller.
   */
  public IniViewer( Ini[] inifiles, boolean draw, String version ) 
  	throws MalformedURLException {
    fInis = inifiles;

    // Only the exact string 95 switches the version; null, 96 or any other text leaves the current
    // static value unchanged.
    if ( version != null && version.equals(sVersion95)) {
      sWorkingVersion = 95;
    } 
    fGridModel = new GridModel( fInis );
    fGridModel.verify();
    
    fDraw = draw;
    if ( fDraw ) {
      fTopView = new GridView( fGridModel );
    }
  }

  /**
   * Runs on the Swing event thread through invokeLater in main. EXIT_ON_CLOSE means closing the
   * window ends the whole process.
   */
  public void run() {
    // No view is built when display is disabled
    if ( !fDraw ) {
      return;
    }
    JFrame frame = new JFrame( "Search Grid Visualizer" );
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Container pane = frame.getContentPane();
    pane.setBackground( sLightCellColor );
    pane.add( fTopView.getComponent() );
    frame.pack();
    frame.setVisible(true);
  }


  /**
   * Builds one Ini for each directory entry whose name contains .ini anywhere, so search.ini.bak
   * is included too, in whatever order listFiles returns. A missing or unreadable directory makes
   * listFiles return null, which becomes an IllegalArgumentException; a directory with no matches
   * yields an empty array.
   */
  public static Ini[] scanDirForInis( String dir ) {
    Ini[] retVal = null;
    File d = new File( dir );
    File[] inis = d.listFiles( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        return name.indexOf(".ini") >= 0;
      }
    });

    if ( inis == null ) {
      throw new IllegalArgumentException( "Cannot read the ini directory: " + dir );
    }
    retVal = new Ini[inis.length];

    for ( int i = 0; i < inis.length; i++ ) {
      retVal[i] = new Ini( inis[i].getAbsolutePath() );
    }
    return retVal;
  }

  public static void main( String[] args ) {
    try {
      ArgumentUtil autil = new ArgumentUtil( sArgSpec );
      autil.storeArgs( args );

      final Ini[] inis;
      if ( autil.argExists( "inifile" ) ) {
        inis = new Ini[1];
        inis[0] = new Ini( autil.getStringArg( "inifile" ) );
      } else {
        inis = scanDirForInis( autil.getStringArg( "inidir" ) );
      }

      // Both flags are read before the viewer is built, so the error mode is already in effect
      // while the model is verified.
      boolean draw = !autil.argExists( "nodisplay" );
      sThrowOnError = !autil.argExists( "proceedThroughErrors" );
      // Null when -version is absent, and the constructor treats null as keeping the current
      // version.
      String version = autil.getStringArg( "version", null );
      
      System.out.println("");
      System.out.println("The IniViewer checks many of the ini settings, but is not guaranteed to check them all.");
      System.out.println("Please remember that there is no substitute for directly reviewing the inifile.");
      System.out.println("");
      
      final IniViewer iv = new IniViewer( inis, draw, version );

      // Set after the viewer and its GridView are constructed, but before run builds the frame on
      // the event thread.
      UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );

      // main returns right after queuing run; the window then lives on the event thread.
      SwingUtilities.invokeLater( iv );
      
    } catch ( InvalidArgumentsException e ) {
      System.out.println( "Usage: " + sArgSpec );
      System.out.println( " When using the -inidir option, all .ini files in the directory will be treated as search.ini files." );
      System.out.println( " Use the -nodisplay option when you just want to check the ini(s), but do not wish to view them." );
      System.out.println( " The -version option defaults to 96 and is not too critical.  It will effect the displayed extra, modified, and missing ini settings." );
      System.out.println( " Use the \"proceedThroughErrors\" flag when you want to attempt to list all of the errors in a set of search.inis." );
    } catch ( ClassNotFoundException e ) {
      System.out.println( "Could not find the look and feel class for your system" + e);
    } catch ( IllegalAccessException e ) {
      System.out.println( "Could not access the look and feel class for your system" + e);
    } catch ( InstantiationException e ) {
      System.out.println( "Could not instantiate the look and feel class for your system" + e );
    } catch ( UnsupportedLookAndFeelException e ) {
      System.out.println( "The look and feel for your system is not supported by your jvm." + e );
    } catch ( MalformedURLException e ) {
      System.out.println( "One of your search.inis has a malformed URL... in later versions of this tool, we will give a more helpful error message " + e );
    } catch (SearchRuntimeException e) {
      System.err.println(e.getMessage());
    } catch ( Throwable e ) {
      if (sThrowOnError) {
        System.err.println(e.getMessage());
        e.printStackTrace(System.err);
      } else {
        System.err.println("Unable to proceed through errors.  " +
        		"Please correct any listed errors and try again.");
      }
    }
  }
}
