package com.weldero.search.tools.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
	Scans the search engine and search federator log files of a log directory. For a search
	engine log it prints
	- session starts with the number of open sessions, the number of config
	  updates since the previous session start and the session id,
	- session ends with the number of open sessions,
	- lines reporting an exception or error.
	For a search federator log it prints connection opens and closes the same way.
*/
public class DiagnosisOfFileCleanupProblems {
    private static void analyzeSearchEngineLog(String filename) throws FileNotFoundException, UnsupportedEncodingException, IOException {


    System.out.println (filename);

    BufferedReader br = null;

    try {

        br = new BufferedReader(
        new InputStreamReader(
        new FileInputStream(filename), "UTF-8"));

        String nextLine = null;

        int linenumber = 0;
        int numOpenSessions = 0; // Open in this interval
        int relativeNumConfigUpdates = 0; // Loaded in the session for this interval.

        while ((nextLine = br.readLine()) != null) {
            linenumber ++;

            // millis:thread:level:ClientId; id, SessionId; 33, Query; select ...:
            // millis:thread:level:SessionId; 33. End Session.:
            int Pos = nextLine.indexOf("SessionId; ");
            if (Pos > 0) {
                // Here a new Session Start log message begins.
                int startQuery =  nextLine.indexOf (", Query; ", Pos);
                if (startQuery > 0) {
                    // Example: ClientId; id, SessionId; 33, Query; select yields 33.
                    String sessionIdStr = nextLine.substring(Pos + "SessionId; ".length(), startQuery);

                    numOpenSessions++;
                    // Columns: line number, open sessions, config updates, session id.
                    System.out.println(linenumber + "\t\t" + numOpenSessions+"\t\t"+relativeNumConfigUpdates+"\t\t" + sessionIdStr); // With number of open sessions
                    // The config-update count covers the interval since the last session start and
                    // is printed with both start and end lines.
                    relativeNumConfigUpdates = 0;
                } else if (nextLine.endsWith ("End Session.:")) {
                    numOpenSessions--;
                    System.out.println(linenumber + "\t\t" + numOpenSessions+"\t\t"+relativeNumConfigUpdates);
                }
            } else if (nextLine.indexOf ("Updated to config", 36)>0){
                relativeNumConfigUpdates++;
            } else {
                int index = nextLine.indexOf  ("Exception", 30);
                // Only an Exception found between index 31 and 79 is reported, with the line
                // number.
                if ((index>30) && (index<80)){
                   System.out.println(linenumber + "****** Exception or Error");
                }
            }
        }
    }
    finally {
        if (br != null) {
            br.close();
        }

    }
}

    /**
     * Prints connection opens and closes with the number of open connections and the client id
     * (which ends in the session id the search engines log), and lines reporting an exception.
     */
    private static void analyzeSearchFederatorLog(String filename) throws IOException {
        System.out.println (filename);
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
        try {
            String nextLine = null;
            int linenumber = 0;
            int numOpenConnections = 0;
            while ((nextLine = br.readLine()) != null) {
                linenumber ++;
                // millis:thread:level:clientId:connection established
                String[] fields = nextLine.split(":");
                if (fields.length == 5 && fields[4].equals("connection established")) {
                    numOpenConnections++;
                    System.out.println(linenumber + "\t\t" + numOpenConnections + "\t\t" + fields[3]);
                } else if (fields.length == 5 && fields[4].equals("connection is closed.")) {
                    numOpenConnections--;
                    System.out.println(linenumber + "\t\t" + numOpenConnections + "\t\t" + fields[3]);
                } else if (fields.length > 3 && fields[3].equals("Exception")) {
                    System.out.println(linenumber + "****** Exception or Error");
                }
            }
        } finally {
            br.close();
        }
    }

    public static void main(String[] args) {
        try {
            if (args.length == 1) {
                File docs = new File(args[0]);
                String[] docnames = docs.list();
                for (int i = 0; i < docnames.length; i++) {
                    // Only names starting with searchengine, in any case, are analyzed; list()
                    // gives no particular order.
                    if (docnames[i].toLowerCase ().startsWith("searchengine")) {
                         analyzeSearchEngineLog(new File(docs, docnames[i]).getPath());
                    } else if (docnames[i].toLowerCase ().startsWith("searchfederator")) {
                        analyzeSearchFederatorLog(new File(docs, docnames[i]).getPath());
                    }
                }
            } else {
                System.out.println("Usage: DiagnosisOfFileCleanupProblems sf_se_logdirectory");
            }
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }
}
