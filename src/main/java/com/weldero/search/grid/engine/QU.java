/*
 * Runs an index engine and a search engine inside one process, each on its own thread, both
 * configured from the same parsed command-line arguments held in autil. main parses the arguments,
 * builds a QU and calls start, which launches the index engine thread, waits a second, then
 * launches the search engine thread. If either thread throws during setup, it logs the failure and
 * ends the whole JVM through exit.
 */
package com.weldero.search.grid.engine;

import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.GridStates;
import com.weldero.search.grid.indexengine.IndexEngine;
import com.weldero.search.grid.searchengine.SearchEngine;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.util.Random;

public class QU implements GridStates, GridConstants, GridReturnCodes {

	public ArgumentUtil autil;
	
	public static String usageArgs = "-inifile inifile -indexengine iename -searchengine sename";
	
	public QU(ArgumentUtil a) {
		// Both threads are only created here; nothing runs until start is called.
		autil = a;
		q = new SEThread();
		u = new IEThread();
	}
	
	public void start() {
		u.start();
		GeneralUtils.sleep(1000); // wait a sec
		q.start();
	}
	
	public static void exit(int code) {
        // A zero code is logged at level 4, any other code at level 2; the log is closed before
        // System.exit, and no code after a call to exit runs.
        if (code == 0) {
        	Log.log.write("Query Updater exiting." + code,4);
        }
        else {
        	Log.log.write("Query Updater exiting with error code " + code,2);
        }        
        Log.log.close();
        System.exit(code);
	}
	
	public static void main(String args[]) {
		GeneralUtils.checkJavaVersion();

        ArgumentUtil autil = null;
        try {
            autil = new ArgumentUtil(usageArgs);
            autil.storeArgs(args);
        }
        catch (InvalidArgumentsException e) {
            System.out.println("Invalid parameters passed to SingleProcess at startup."); 
            System.out.println("Correct usage: " + usageArgs);
            exit(exit_invalidParameters);
        }

        QU q = new QU(autil);
        q.start();
	}

	public SEThread q;
	
	public class SEThread extends Thread {
		public void run() {
			try {
				// Passes on only the ini file and search engine name, so the -indexengine argument
				// does not reach SearchEngine.
				String[] newargs = new String[4];
				newargs[0] = "-inifile";
				newargs[1] = autil.getStringArg("inifile");
				newargs[2] = "-searchengine";
				newargs[3] = autil.getStringArg("searchengine");
				SearchEngine se = new SearchEngine(QU.class.getName(),newargs,false,true,3);
				se.start();
			}
	        catch (Throwable t) {
	            Log.log.write(t, 1); 

	            Log.log.write("ExitCode: " + SearchEngine.fExitCode, 1); 
	            // The exit code is read from the static SearchEngine.fExitCode rather than from
	            // the caught throwable.
	            QU.exit(SearchEngine.fExitCode);
	        }
		}
	}
	
	public IEThread u;

	/**
	 * Runs the index engine configured in the ini file section
	 * for the given index engine name.
	 */
	public class IEThread extends Thread {
		public void run() { 
			try {
				String iniFileName = autil.getStringArg("inifile",null);
				String serverName = autil.getStringArg("indexengine",null);
				// With no -indexengine argument, serverName is null and the section becomes
				// "IndexEngine_null".
				String iniSection = "IndexEngine_" + serverName;
				
				// random wait before starting up.
                Random rnd;
                rnd = new Random(System.currentTimeMillis());
                GeneralUtils.sleep(rnd.nextInt(1000));

				Ini ini = new Ini(iniFileName,iniSection);

				GridProcessBase base = new GridProcessBase();
				base.loadLogSettings(ini.def);
				base.createLog();

				String indexDir = ini.def.getNonNullPath("IndexDirectory");
				File createIndexFile = new File(indexDir + File.separator + "createindex.ot");
				File restoreIndexFile = new File(indexDir + File.separator + "restoreindex.ot");

				// figure out the start mode: 0 normal, 2 create, 3 restore
				int startMode = IndexEngine.start_readIndex;
				if (createIndexFile.exists()) {
					startMode = IndexEngine.start_newIndex;
				}
				// Restore is checked after create, so if both marker files exist the index is
				// restored rather than created.
				if (restoreIndexFile.exists()) {
					startMode = IndexEngine.start_restoreIndex;
				}
												  
				IndexEngine ie = new IndexEngine(ini, serverName,startMode,ini.getSectionOrException(iniSection).getNonZeroPositiveInteger("RMIServerPort"),base);
				ie.start();
			}
			catch (Throwable t) {
	            // Any failure here, such as a missing IndexDirectory or RMIServerPort setting,
	            // exits with the initialization error code.
	            Log.log.write(t, 1); 
	            QU.exit(exit_intializationError);
			} 
		}
	}
	
}
