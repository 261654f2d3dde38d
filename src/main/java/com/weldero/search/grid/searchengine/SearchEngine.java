/*
 * Runs one search engine process, configured by the "-inifile" and "-searchengine" arguments and
 * the INI section "SearchEngine_<name>". The constructor parses the arguments, loads logging and
 * other settings, and checks the search federator's lookup URLs that name this engine. start()
 * must follow the constructor: it opens the admin server, waits while an index lock file exists,
 * creates the RMI search engine server, binds it in the RMI registry, and retries registration
 * with the federator until it succeeds. Fatal errors go through shutDown to exit, which ends the
 * JVM with an exit code.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.searchfederator.RMISearchFederatorInterface;
import com.weldero.search.grid.searchfederator.SearchFederator;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.otsql.Query;
import com.weldero.server.ServerController;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

public class SearchEngine implements ServerController, GridStates, GridConstants, GridReturnCodes
{
  /**
   * The same spec drives argument parsing and the usage text printed when parsing fails.
   */
  protected static String argspec = "-inifile inifilename -searchengine sename";

  protected Ini ini;
  protected GridProcessBase base;
  protected String rmiSFURL;
  public   RMISearchFederatorInterface rmiSFServer;
  protected RMISearchEngineServer rmiSEServer;

  protected int rmiServerPort;
  public    String serverName; // unique name for this search engine.

  protected long serverStartTime;
  public    int requestsProcessed;

  /**
   * Static so that main's catch block can still report a code when the constructor throws before
   * any instance exists.
   */
  public static int fExitCode = exit_unknownError;
  protected boolean fShutDown;
  protected boolean fUseSystemExit;
  
  /**
   * registerWithRMIRegistry does nothing until start sets this, which happens only after
   * rmiSEServer has been created.
   */
  protected boolean fAllowRMIRegistration = false;

  /**
   * Passed through to RMISearchEngineServer; the private constructor used by main always supplies
   * 1.
   */
  protected int fTM_Mode = 1;

  public static boolean isOperational( int currentState )
  {
    return GridProcessBase.isOperational(currentState);
  }


  /**
   * Private constructor, called only from main()
   */
  private SearchEngine( String[] args, boolean bCreateLog, boolean bUseSystemExit )
  {
    // Uses the SearchEngine class name for the command-line log entry.
    this(getSearchEngineClassForClassName().getName(),args,bCreateLog,bUseSystemExit,1);
  }

  /**
   * Loads the Class once and caches it in the static field; classForName turns a missing class
   * into NoClassDefFoundError.
   */
  private static Class getSearchEngineClassForClassName(){
  	if( searchEngineClass == null ){
  		searchEngineClass = classForName("com.weldero.search.grid.searchengine.SearchEngine");	
  	}
  	return searchEngineClass;
  }
  
  
  /**
   * Order matters: arguments are parsed first because the engine name chooses the INI section, and
   * the Ini must exist before initializeSearchEngine reads it.
   */
  public SearchEngine( String classnameForLogging, String[] args, boolean bCreateLog, boolean bUseSystemExit,  int tm_mode ){

	  this.base = new GridProcessBase();
	   fTM_Mode = tm_mode;
	   fUseSystemExit = bUseSystemExit;
	   // fExitCode is static, so each new instance resets it to the generic error until something
	   // more specific is known.
	   fExitCode = exit_unknownError;
	   fShutDown = false;

	   ArgumentUtil autil = null;
	   autil = new ArgumentUtil( argspec );

	   // parse the command line
	   try
	   {
	     autil.storeArgs( args );
	   }
	   catch ( InvalidArgumentsException e )
	   {
	     System.out.println("Invalid parameters passed to Search Engine at startup.");
	     System.out.println("Correct usage: "+argspec);
	     // Set before throwing so main exits with exit_invalidParameters rather than the generic
	     // code.
	     fExitCode = exit_invalidParameters;
	     throw new SearchRuntimeException("Invalid command line parameters.");
	   }

	   String iniFileName = autil.getStringArg("inifile", "");
	   serverName = autil.getStringArg("searchengine", "");

	   // For example, "-searchengine SE1" selects the section "SearchEngine_SE1".
	   String iniSection = "SearchEngine_" + serverName;
	   ini = new Ini(iniFileName, iniSection);

	   initializeSearchEngine( bCreateLog,  classnameForLogging, args );

	   //-------------------------------------------------------

	   Log.log.write("SearchEngine Started ["+serverName+"]", 4);
	   
  }

   /**
    * Log settings are loaded before the log is created so createLog uses them; non-log settings
    * are loaded only afterwards, once startup can be logged.
    */
   protected void initializeSearchEngine( boolean bCreateLog, String classnameForLogging, String[] argsForLogging  )
   {
       IniSection section = ini.def;
       base.loadLogSettings(section);
       if ( bCreateLog )
         base.createLog();

       GeneralUtils.logCommandLine( classnameForLogging, argsForLogging );
       Log.log.write("SearchEngine Starting ["+serverName+"]", 4);
       base.loadNonLogSettings(ini, section);

       //--------------------------------------------------------------
       // Get searchengine name from section name
       String sectionName = section.getName();

       //
       if ( sectionName.indexOf("SearchEngine_") != 0 )
       {
         // The engine name is taken from the section name, so a section not starting with
         // "SearchEngine_" cannot be used.
         throw new SearchRuntimeException( "Invalid section name " + sectionName );
       }

       // For example, a section named "SearchEngine_SE1" gives seName "SE1".
       String seName = sectionName.substring("SearchEngine_".length());

       //--------------------------------------------------------------
       // Check the SearchFederator's lookup URLs that refer to this search engine.
       rmiSFURL  = section.getNonNullString("RMISearchFederatorServerName");

       String sfName  = rmiSFURL.substring( rmiSFURL.lastIndexOf('/')+1 );

       IniSection sfSection = ini.getSection( "SearchFederator_" + sfName );

       List seList = SearchFederator.getSearchEnginesList( sfSection );
       Iterator iter = seList.iterator();

       while ( iter.hasNext() )
       {
         // A URL is checked when seName occurs anywhere in it as a substring, not only at the end.
         String seURL = (String)iter.next();
         // The actual registration takes place as part of start() processing.

         if ( seURL.indexOf(seName) >= 0 )
         {
             base.checkRMILookupURL(sfSection.getName(), seURL);
         }
       }

       //---------------------------------------
       rmiServerPort = section.getNonZeroPositiveInteger( "RMIServerPort" );

       //---------------------------------------
       // See if we are using the fuzzy phonetic index..

       IniSection generalSection = ini.getSectionOrException( "General" );

       // When Phonetic is absent, Modifiers keeps its current phonetic mode; accepted values are
       // compared without regard to case.
       String phonetic = generalSection.getStringOrNull("Phonetic");
       if ( null != phonetic )
       {
         if ( phonetic.equalsIgnoreCase( "fuzzy" ) )
         {
           Modifiers.setPhoneticToFuzzy();
         }
         else if ( phonetic.equalsIgnoreCase( "soundex" ) )
         {
           Modifiers.setPhoneticToSoundex();
         }
         else
         {
           Log.log.write( "Phonetic setting in General section has an unknown value [" + phonetic +"] - ignored", 3 );
         }
       }

       // Start time and request count feed the uptime and request figures in getStatistics.
       serverStartTime = System.currentTimeMillis();
       requestsProcessed = 0;

       // Static flag on Query, so the setting applies to every query in this process.
       Query.sUseExternalIDAsSecondarySortKey = section.getBoolean( "UseExternalIDAsSecondarySortKey", false );
   }


  /**
   * Not-bound and unreachable-registry failures return a code so the caller can retry later;
   * access and URL errors, and a nonzero registration result, end the process through shutDown.
   */
  public int registerSearchFederator() throws RemoteException
  {
      // Register ourselves with the Search Federator
      try
      {
        rmiSFServer = (RMISearchFederatorInterface) Naming.lookup( rmiSFURL );
      }
      catch ( java.rmi.AccessException e )
      {
        Log.log.write( "Security Policy file for server "+rmiSFURL+" does not permit RMI connections.", 1 );
        shutDown( exit_RMIaccessException );
      }
      catch ( MalformedURLException e )
      {
        Log.log.write( "INI file contains invalid URL: "+rmiSFURL, 1 );
        shutDown( exit_RMImalformedURL );
      }
      catch ( NotBoundException e )
      {
        Log.log.write( "Could not find the SearchFederator server.", 5 );
        // Nothing to do. They are not there. They'll come
        // back after a while, and they can find us
        return exit_SearchFederatorRMIserverNotFound;
      }
      catch ( RemoteException e )
      {
        Log.log.write( "Could not find the SearchFederator RMI registry.", 5 );
        // they'll come back...
        return exit_RMIregistryNotFound;
      }

      ///----------------------------------------------
      // Now inform the SearchFederator that we are now available.

      int ret = rmiSFServer.registerSearchEngine( "10.0.1", serverName, rmiSEServer );
      // The federator's registration result is zero on success; any other value is treated as
      // fatal.
      if (ret == 0)
      {
        Log.log.write( "Connected to SearchFederator ["+rmiSFURL+"] as requested.", 4 );
      }
      else
      {
          Log.log.write( "Error connecting to SearchFederator ["+rmiSFURL+"]:"+Integer.toString(ret), 1 );
          shutDown(exit_RMISEregistrationError);
      }
      return 0;
  }


  public void shutDown(int exitCode)
  {
    // exit always ends the JVM with System.exit.
    exit(exitCode);
  }

  public String getStatistics()
  {
    // Uptime uses integer division, so 125,400 ms since startup reports 125 seconds.
    String stats =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<stats>" +
            "<LIVELINK_"+serverName+"_STATUS>" +

            "<upTimeSeconds>"+(((GeneralUtils.getTime()-serverStartTime))/1000)+"</upTimeSeconds>" +
            "<numberOfRequests>"+requestsProcessed+"</numberOfRequests>" +

            "</LIVELINK_"+serverName+"_STATUS>" +
            "</stats>";

    return stats;
  }

  /**
	 * This function tries to get onto the RMI registry, and then rebinds
	 * the new SearchEngine to the registry.
	 */
  public boolean registerWithRMIRegistry()
  {
		// Up to three attempts; an attempt is retried only when some Throwable escapes the inner
		// handlers, since those handlers end the process. Returns true after the first rebind, and
		// false when no server exists, registration is not yet allowed, or all three attempts
		// throw.
		int numRetries = 3;

		if ( null != rmiSEServer && fAllowRMIRegistration )
		{
      while (numRetries > 0)
      {
				try
				{
	          try
	          {
								base.attachToRegistry();
	          }
	          catch (SearchRuntimeException e)
	          {
	            Log.log.write( "Could not get the RMI Registry.", e, 1 );
	            shutDown(exit_RMIregistryNotFound);
	          }

	          try
	          {
							// rebind replaces any object already bound under serverName, so a
							// restarted engine takes over its old name.
							base.registry.rebind( serverName, rmiSEServer );
	          }
			      catch ( AccessException e )
	          {
	            Log.log.write( "Could not bind the SearchEngine RMI Server.", e, 1);
	            shutDown(exit_RMIaccessException);
	          }
	          catch ( RemoteException e )
	          {
	            Log.log.write( "Could not start the SearchEngine RMI Server. Possible port conflict.", e, 2 );
	            shutDown(exit_RMIportConflict);
	          }
            return true;
				}
				catch (java.lang.Throwable e)
				{
	        Log.log.write( "Could not start the SearchEngine RMI Server. exception caught.", e, 2);
	        numRetries--;
				}
			}
		}

		return false;
	}
	
	protected void waitIfIndexBeingBuilt(Ini ini)
	{
		// The directory comes from the default section of the Ini passed in.
		String indexDir = ini.def.getNonNullPath( "IndexDirectory" );
    File checkFile = new File(indexDir + File.separator + "createindex.ot" );

    // If the create index lock file does not exist we will then look for the restore index lock file
    if ( ! checkFile.exists() )
    {
       // Only one lock file is watched: createindex.ot if present at entry, otherwise
       // restoreindex.ot.
       checkFile = new File(indexDir + File.separator + "restoreindex.ot" );
    }

		// only do this first time around so we do not indicate MANY times when have to wait for index file to be built.
		boolean once = true;
	  // Wait here until the lock file is deleted... at which point the new index is ready and loaded
	  while ( checkFile.exists() )
	  {
		  // The state change and log message happen on the first pass only; later passes just poll
		  // every four seconds.
		  if (once)
		  {
			  once = false;
        Log.log.write("Waiting for new index", 5);

        base.setServerState(state_WaitingForInitialIndex);
		  }
      GeneralUtils.sleep(4000);
	  }
	}

  public int getServerState()
  {
    return base.getServerState();
  }

  public void start()
  {
		base.setServerState(state_Initial);
		try
		{
			// The admin server starts before the index wait, so the process can answer admin
			// requests while it waits.
			base.startAdminServer(this,50);
	    Log.log.write("SearchEngine admin port server started", 5);
	  }
    catch (BindException e)
    {
	    Log.log.write( "Could not bind to Admin port "+base.adminPort, e, 1);
	    shutDown(exit_portInUse);
	  }
	  catch (IOException e)
    {
	    Log.log.write( "IO Exception on Admin port "+base.adminPort, e, 1);
	    shutDown(exit_unknownError);
    }

		// The RMI server is built only after any index build or restore lock file has gone.
		waitIfIndexBeingBuilt(ini);

	  try
	  {
			rmiSEServer = new RMISearchEngineServer( serverName, this, ini, fTM_Mode, rmiServerPort );
	  }
	  catch (RemoteException e)
    {
	    Log.log.write( "Could not create the Search Engine RMI Server.  Possible port conflict.", e, 1);
	    shutDown(exit_RMIportConflict);
	  }
	  catch (SearchRuntimeException e )
	  {
	    Log.log.write( "Could not start the Search Engine RMI server. Internal SE error.", e, 1);
	    shutDown(exit_unknownError);
	  }

		// Registration is allowed only now that rmiSEServer exists.
		fAllowRMIRegistration = true;

		base.registry = null;
		registerWithRMIRegistry();

    base.setServerState(state_RegisteringWithSearchFederator);
    // Each failed pass sleeps three seconds and tries again; the loop ends on a zero registration
    // result or when fShutDown is true.
    while (!fShutDown)
    {
	    try
	    {
        rmiSFServer = (RMISearchFederatorInterface) Naming.lookup( rmiSFURL );
        try
        {
	  			// As in registerSearchFederator, a nonzero returned code is fatal.
	  			int ret = rmiSFServer.registerSearchEngine( "10.0.1", serverName, rmiSEServer );
	  			// As in registerSearchFederator, a nonzero returned code is fatal.
	  			if (ret != 0)
	  			{
	  			  Log.log.write( "Error connecting to SearchFederator ["+rmiSFURL+"]:"+Integer.toString(ret), 1 );
	  			  shutDown(exit_RMISEregistrationError);
	  			}
          // we got connected to Search Federator
          break;
        }
        catch ( RemoteException e )
        {
          // loop again
          Log.log.write("SearchFederator ["+rmiSFURL+"] did not respond.  Will sleep now and try again.", 4);
        }
      }
      catch ( AccessException e)
      {
        Log.log.write( "Security Policy file for server "+rmiSFURL+" does not permit RMI connections.", 1 );
        shutDown( exit_RMIaccessException );
      }
      catch ( MalformedURLException e )
      {
        Log.log.write( "INI file contains invalid URL: "+rmiSFURL, 1 );
        // invalid rmi:// URL in INI file. Give up
        shutDown(exit_RMImalformedURL);
      }
      catch ( RemoteException e )
      {
          // loop again
          Log.log.write("Registry not found for server  ["+rmiSFURL+"]. It is down or the security policy file is incorrect.  Will sleep now and try again later.", 2);
      }
  		catch ( NotBoundException e )
      {
          // loop again
          Log.log.write("Could not find the Search Federator ["+rmiSFURL+"].  Will sleep now and try again.", 4);
      }
      // Reached only on retry paths, because a successful registration breaks out first.
      GeneralUtils.sleep(3000);
    } // while (!fShutDown)

    Log.log.write("Connected to SearchFederator ["+rmiSFURL+"]", 4);
    // Operational state is set only after the registration loop has ended.
    base.setServerStateToOperational();
  }

  /**
	 * Reloads the search engine INI settings.
	 */
  public void reloadSettings()
  {
		// The Ini is replaced first so that base and the RMI server both read the reloaded values;
		// the log is recreated from the new settings.
		ini = ini.loadAgain();
		base.reloadSettings(ini,ini.def);
		base.recreateLog();
		if (null != rmiSEServer)
		{
			rmiSEServer.reloadSettings(ini);
		}
  }

  public static void exit( int code )
  {
    if (code == 0)
    {
      Log.log.write("Search Engine exiting.", 0);
    }
    else
    {
      Log.log.write("Search Engine exiting with error code "+code, 0);
    }
    // Whether log files may be overwritten depends on the exit code.
    Log.log.close( allowLogFilesToBeOverwritten(code) );

    System.exit(code);
  }

  public static boolean allowLogFilesToBeOverwritten( int exitcode ){
      // True for 0 or any code above 127: 0 and 200 allow overwriting, 1 does not.
      return ( exitcode==0 || exitcode>127 );
  }

  /**
   * Any Throwable from construction or start is logged and ends the process with the current
   * fExitCode.
   */
  public static void main(String[] args)
  {
	  GeneralUtils.checkJavaVersion();

    try
    {
      SearchEngine se = new SearchEngine( args, true, true );
      se.start();
    }
    catch (Throwable e)
    {
      Log.log.write(e, 1);
      Log.log.write("ExitCode: " + fExitCode, 1);
      exit(fExitCode);
    }
  }
  
  
  static Class searchEngineClass;
	  static Class classForName(String pName) {
	    try {
	      return Class.forName(pName) ;
	    } catch (ClassNotFoundException lex) {
	      // Wraps the checked exception so callers need no throws clause while keeping the cause.
	      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(lex);
	    }
	  }
}
