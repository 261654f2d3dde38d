package com.weldero.search.tools.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
	Scans the search engine log files of a log directory and prints
	- session starts with the number of open sessions, the number of config
	  updates since the previous session start and the session id,
	- session ends with the number of open sessions,
	- lines reporting an exception or error.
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

            // id:DateTime:SessionId; 33:Query; SELECT ...
            int Pos = nextLine.indexOf(":SessionId;", 48);
            // Searched from index 48 to skip the leading fields, so any match gives Pos > 0.
            if (Pos > 0) {
                // Here a new Session Start log message begins.
                int startQuery =  nextLine.indexOf ("Query; SELECT", Pos);
                if (startQuery > 0) {
                    // Example: id:DateTime:SessionId; 33:Query; SELECT yields 33; the character
                    // before Query is dropped.
                    String sessionIdStr = nextLine.substring(Pos + ":SessionId; ".length(), startQuery - 1);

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

    private static void analyzeSearchFederatorLog(String filename) {
        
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
                        analyzeSearchFederatorLog(docnames[i]);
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
