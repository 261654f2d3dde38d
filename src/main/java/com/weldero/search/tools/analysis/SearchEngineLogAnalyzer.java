/*
 * Reads search engine log lines through the parent analyzer and turns them into session and query
 * timings; the 95 and 95sp1 formats share one parser, while the WIP format throws. The parser cuts
 * a session id out of the first message and routes the line by key phrase to handlers for select
 * start, select end, get results start and end session. Unlike the parent, a select's start time
 * is kept past the select's end, so End Session can time the whole session and then drop its
 * entries. main builds the analyzer from an ini section or from a single log file and calls start.
 */
package com.weldero.search.tools.analysis;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is used to analyze search engine log output and determine
 * the timings of sessions and queries.
 */
public class SearchEngineLogAnalyzer extends SearchFederatorLogAnalyzer {

    public static final String sArgSpec = "(-inifile iniFile -se SearchEngineName | -logfile filename) -o outputFile";

    public SearchEngineLogAnalyzer(IniSection is, String outputFile, int compatability) throws IOException, FileNotFoundException {
        super(is, outputFile, compatability);
    }

    public SearchEngineLogAnalyzer (String logFileName, String outputFile, int compatability) throws IOException, FileNotFoundException {
        super (logFileName, outputFile, compatability);
    }

    protected void parseLine95(long time, String threadName, int level, String msg1, String msg2) {
        parseLine95sp1(time, threadName, level, msg1, msg2);
    }

    protected void parseLineWIP(long time, String threadName, int level, String msg1, String msg2) {
        throw new SearchRuntimeException ("not yet implemented");
    }

    protected void parseLine95sp1(long time, String threadName, int level, String msg1, String msg2) {
        if (msg1 == null || msg1.length() == 0) {
            return;
        }

        //cleanly handle SessionID if it exists...
        String msg1lower = msg1.toLowerCase();
        int cut = -1;
        int sidCut = -1;
        // The id search starts 12 characters past the start of "sessionid", and the id ends at the
        // first space, '.' or ',' after that point; if none is found the line is ignored. The id
        // keeps the lower-cased text from "sessionid" on. For example, "SessionID = 42, Query foo"
        // gives idEnd 15 from the space, then 14 from the comma, so the id is "sessionid = 42".
        // "query" is found at 16, so the query text is " foo", cut from the original msg1.
        if ((sidCut = msg1lower.indexOf("sessionid")) >= 0) {
            int idEnd = msg1lower.indexOf(' ', sidCut + 12);
            int sepCut = msg1lower.indexOf('.', sidCut + 12);
            if (idEnd > 0 && sepCut > 0) {
                idEnd = Math.min(idEnd, sepCut);
            } else if (idEnd < 0) {
                idEnd = sepCut;
            }

            sepCut = msg1lower.indexOf(',', sidCut + 12);
            if (idEnd > 0 && sepCut > 0) {
                idEnd = Math.min(idEnd, sepCut);
            } else if (idEnd < 0) {
                idEnd = sepCut;
            }

            if (idEnd < 0) {
                return;
            }
            String id = msg1lower.substring(sidCut, sepCut < 0 ? idEnd : Math.min(idEnd, sepCut));
            // Phrases are tested in this order and a line goes to the first match, so any line
            // containing "query" is treated as a select start.
            if ((cut = msg1lower.indexOf("query")) >= 0) {
                //need to verify that the is a select start or a query start.....
                selectStart(time, id, msg1, msg1.substring(cut + 5));
            } else if (msg1lower.indexOf("numresults;") >= 0) {
                selectEnd(time, id, msg1, null);
            } else if (msg1lower.indexOf("get results start=0 ") >= 0) {
                getResultsStart(time, id, msg1);
            } else if (msg1lower.indexOf("end session") >= 0) {
                // End Session first ends the results and then closes the session.
                getResultsEnd(time, id, msg1);
                connectionClosed(time, id, msg1);
            }
        }

    }

    /**
     * The session stays open after its select: the select start is kept, and connectionClosed
     * times the session from it at "End Session".
     */
    public void selectEnd(long time, String id, String msg1, String query) {
        // The start is read before super.selectEnd and put back after it, so connectionClosed can
        // still find it whatever the parent does with the entry. An id with no recorded start
        // stays absent.
        Long start = (Long) fSelectStarts.get(id);
        super.selectEnd(time, id, msg1, query);
        if (start != null) {
            fSelectStarts.put(id, start);
        }
    }

    /**
     * Here threadName carries the session id passed in by parseLine95sp1.
     */
    public void connectionClosed(long time, String threadName, String msg1) {
        Long start = (Long) fSelectStarts.get(threadName);
        if (start == null) {
            return;
        }
        // Calls the parent's three-argument overload with the kept start time.
        connectionClosed(time, start.longValue(), threadName);
        //if not then this is probably a duplicate return
        fSelectStarts.remove(threadName);
        fQueries.remove(threadName);
    }

    public static void main(String[] args) {
        try {
            ArgumentUtil autil = new ArgumentUtil(sArgSpec);
            autil.storeArgs(args);
            SearchEngineLogAnalyzer se = null;
            // Passed to the parent as the compatibility value.
            int codeline = 2;
            if (autil.argExists("inifile")) {
                Ini ini = new Ini(autil.getStringArg("inifile"));
                // The section read is "SearchEngine_" followed by the -se value, for example
                // SearchEngine_main for -se main.
                IniSection is = ini.getSectionOrException("SearchEngine_" + autil.getStringArg("se"));

                se = new SearchEngineLogAnalyzer(is, autil.getStringArg("o"), codeline);
            } else {
                se = new SearchEngineLogAnalyzer(autil.getStringArg("logfile"), autil.getStringArg("o"), codeline);
            }
            se.start();
        }
        catch (InvalidArgumentsException e) {
            System.out.println("Usage: (-inifile iniFile -se SearchEngineName | -logfile filename) -o outputFile");
        }
        catch (Throwable e) {
            // Any other failure is printed to standard output, with its stack trace, rather than
            // rethrown.
            System.out.println(e.getMessage());
            e.printStackTrace(System.out);
        }
    }
}
