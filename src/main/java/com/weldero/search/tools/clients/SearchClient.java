/*
 * Reads commands line by line from an input reader, handles a few locally or through the
 * federator's admin port, and sends the rest over a socket to a search federator, echoing each
 * response line until an end-of-result marker. start opens the connection lazily with a handshake,
 * run loops over input calling runCommand, and runCommand dispatches to runGenericCommand for
 * server queries. runGenericCommand records MESSAGE and DocSetSize lines in the public fields
 * fMessageNum, fMessageText and fNumResults. initMessages clears those fields before each command,
 * and run reads fMessageNum to decide whether to retry. Connection failures end the process only
 * when started from main; otherwise they surface as SearchRuntimeException.
 */
package com.weldero.search.tools.clients;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.server.RexecCommand;
import com.weldero.util.GeneralUtils;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Command line search client; connects to a search federator and
 * prints query results.
 */
public class SearchClient implements GridConstants {

    public static String fSearchClientPrefix = "SearchClient: ";

    /**
     * -1 means no MESSAGE line has been parsed since the last reset; otherwise it holds the third
     * token of the latest MESSAGE line.
     */
    public int fMessageNum = -1;
    public String fMessageText = null;
    public int fNumResults = -1;

    /**
     * Number of tens of seconds to loop around on trying to init
     */
    public boolean fRetryIfInitializing = true;
    /**
     * Upper bound on retries in run; each retry sleeps 10 seconds, so the default of 30 waits up
     * to about 300 seconds.
     */
    public int fNumTensOfSecondsToWaitForInitializing = 30;

    /**
     * Null means not connected; start only connects while this is null, and the close and exit
     * commands set it back to null so the next query reconnects.
     */
    protected Socket fSock;

    protected String fSearchFederatorHost;
    protected int fSearchFederatorPort;
    protected int fSearchFederatorAdminPort;

    protected BufferedReader fSocketInputStream;
    protected PrintWriter fSocketPrintWriter;
    protected BufferedReader fQueriesIn;
    protected PrintStream fResultsOut;

    protected boolean fbTime; // boolean to determine if we should track time

    /**
     * Set each time run reads an input line; showServer prints the elapsed time since then when
     * timing is on.
     */
    private long fStartTime;
    
    /**
     * Set to true only by main; it decides whether exit ends the JVM or throws.
     */
    private boolean fIsOwnedProcess = false;

    /**
     * Used both to parse the command line and to print the usage message on bad arguments.
     */
    protected static String argspec = "-host searchfederatorhostname -port searchfederatorport [-adminport searchfederatorAdminPort] [-time true]";

    public SearchClient(String searchhost, int searchport, int adminport,
                        boolean bTime) {
        // Reads queries from standard input and prints results to standard output.
        this(searchhost, searchport, adminport, new BufferedReader(
                new InputStreamReader(System.in)), System.out, bTime);
    }

    public SearchClient(String searchhost, int searchport, int adminport,
                        BufferedReader queriesIn, PrintStream resultsOut, boolean bTime) {

        fSearchFederatorHost = searchhost;
        fSearchFederatorPort = searchport;
        fSearchFederatorAdminPort = adminport;
        fResultsOut = resultsOut;
        fQueriesIn = queriesIn;
        fbTime = bTime;

        // No connection is opened here; start does that on first use.
        initMessages();
    }

    /**
     * Resets the parsed-response fields so they describe only the command about to run, not an
     * earlier one.
     */
    private void initMessages() {
        fMessageNum = -1;
        fMessageText = null;
        fNumResults = -1;
    }

    public void start() {
        if (fSock == null) {
            try {
                // Runs only when no socket exists, so repeated calls to start reuse one
                // connection.
                fSock = new Socket(fSearchFederatorHost,
                        fSearchFederatorPort);
                fSocketInputStream = new BufferedReader(
                        new InputStreamReader(fSock.getInputStream()));
                fSocketPrintWriter = new PrintWriter(
                        fSock.getOutputStream(), true);

                // Performs the handshake on the new socket; if writing the request fails, the
                // socket is closed and cleared before exit(2) so a later start can try again.
                RexecCommand rx = new RexecCommand(fSock,
                        fSocketInputStream, fSocketPrintWriter);
                try {
                    rx.writeRequest(null, null, null, "searchmanager ready");
                }
                catch (Exception e) {
                    try {
                        fSock.close();
                    }
                    catch (IOException ignored) {
                    }
                    fSock = null;
                    exit(2, "bad handshake " + e);
                }
                rx.close();
            }
            catch (IOException e) {
                // Connection failure uses exit code 1, distinct from the handshake failure code 2.
                exit(1, "Can't connect to SF socket ["
                    + fSearchFederatorHost + ":" + fSearchFederatorPort
                    + "] " + e);
            }
            showStatus("Connected to server - Enter OTSQL Commands:");

        }
    }

    public void run() {
        String inputLine;

        start();
        try {
            while (true) { // while there is input from the user
                // readLine returns null at end of input, which runCommand treats like "exit".
                inputLine = fQueriesIn.readLine();
                fStartTime = GeneralUtils.getTime();
                if (!runCommand(inputLine)) {
                    if (fRetryIfInitializing) {
                        // A failed command is retried only while the last response was MESSAGE
                        // 400; any other failure, including exit or EOF, where fMessageNum stays
                        // -1, returns at once. If all retries fail, the outer loop reads the next
                        // input line.
                        for (int numRetrys = 1; numRetrys 
                                <= fNumTensOfSecondsToWaitForInitializing; numRetrys++) {
                            // do the retrys
                            if (fMessageNum != 400) {
                                return;
                            }
                            GeneralUtils.sleep(10000); // 10 seconds
                            if (runCommand(inputLine)) {
                                break;
                            }

                        }
                    }
                    else {
                        return;
                    }
                }
            }
        }
        catch (IOException e) {
            showStatus("Socket closed by server."); // client shutsdown
            // gracefully
            return;
        }
    }

    /**
     * @return boolean indicating success or failure.
     */
    public boolean runCommand(String cmd) throws IOException {
      
       boolean retVal = true;
        
        // Null, "exit" and "quit" all fall to the final branch, which closes the socket and
        // returns false.
        if (cmd != null
                && !cmd.equalsIgnoreCase("exit")
                && !cmd.equalsIgnoreCase("quit")) {
            // send commands to the server until exit/quit is entered
            if (cmd.equalsIgnoreCase("close")) {
                if (fSock != null) {
                    fSock.close();
                    fSock = null;
                }
                showStatus("Socket is closed as per request. "
                        + "Client continuing.  Enter next command.");

            }
            else if (cmd.startsWith("sleep")) {
                // For "sleep 500" the space is at index 5, so 500 ms is used; plain "sleep" has no
                // space (index -1) and keeps the 1000 ms default.
                int idx = cmd.indexOf(' ');
                long sleep = 1000; // default
                if (idx > 4) { // a value follows the command
                    sleep = Long.parseLong(cmd.substring(idx).trim());
                }
                showStatus("Client sleeping for " + sleep + " ms.");
                GeneralUtils.sleep(sleep);
                showStatus("Client finished sleeping. Enter next command.");

            }
            else if (cmd.equalsIgnoreCase("reload")) {
                initMessages();
                showStatus("Sending reloadSettings to Search Federator "
                        + "admin port");
                // Null when no admin port was given or the connection failed; the user has already
                // been told in that case.
                AdminPortClient sfAdmin = getAdminPortClient();
                if (null != sfAdmin) {
                    sfAdmin.reloadSettings();
                }
            }
            else if (cmd.equalsIgnoreCase("stats")) {
                initMessages();
                showStatus("Sending stats request to Search Federator "
                        + "admin port");
                AdminPortClient sfAdmin = getAdminPortClient();
                if (null != sfAdmin) {
                    String stats = sfAdmin.getStatistics();
                    showStatus(stats);
                }
            }
            else if (cmd.equalsIgnoreCase("sendquit")) {
                initMessages();
                showStatus("Sending quit to Search Federator "
                        + "search port");
                // Typing "quit" directly would end the client locally, so "sendquit" is how the
                // quit command reaches the server.
                cmd = "quit"; // reset to OTS command to quit
                runGenericCommand(cmd);
                retVal = false;
            }
            else if (cmd.equalsIgnoreCase("sendshutdown")) {
                initMessages();
                showStatus("Sending shutdown request to Search Federator "
                        + "admin port");
                AdminPortClient sfAdmin = getAdminPortClient();
                if (null != sfAdmin) {
                    sfAdmin.shutDown();
                }
                // Returning false after shutdown makes run stop, since fMessageNum stays -1 and no
                // retry happens.
                retVal = false;
            }
            else if (cmd.startsWith("get results")) {
                initMessages();
                retVal = runGenericCommand(cmd);
            }
            else {
                initMessages();
                retVal = runGenericCommand(cmd);
            }
        }
        else { // treat as if user entered "exit" or received EOF.
            initMessages();
            if (fSock != null) {
                fSock.close();
                fSock = null;
            }
            showStatus("Client is done.");
            retVal = false;
        }
        return retVal;
    }

    public boolean runGenericCommand(String cmd) throws IOException {
        boolean retVal = true;
        // Reconnects if an earlier "close" cleared the socket.
        start();
        // The writer was created with autoflush, so println sends the command immediately.
        fSocketPrintWriter.println(cmd);

        String response = null;
        do {
            try {
                response = fSocketInputStream.readLine();
            }
            catch (SearchRuntimeException e) {
                // Level 0 errors are reported as a bad query and stop reading this result; other
                // levels propagate to the caller.
                if (e.getLevel() == 0) {
                    showServer("Bad Query?");
                    break;
                }
                throw e;
            }
            showServer(response);
            if (null != response) {
                if (response.startsWith("MESSAGE")) {
                    // A limit of 4 keeps the message text whole: "MESSAGE x 400 still
                    // initializing" gives msg[2] "400" and msg[3] "still initializing".
                    String[] msg = response.trim().split(" ", 4);
                    if (msg.length != 4) {
                        // Lines with fewer than four tokens are skipped; continue still evaluates
                        // the loop condition.
                        continue;
                    }
                    fMessageNum = Integer.parseInt(msg[2]);
                    fMessageText = msg[3];
                    // 400: server still initializing
                    if (400 == fMessageNum) {
                        // Stops reading on 400 and returns false so run can wait and resend.
                        retVal = false;
                        break;
                    }
                }
                else if (response.startsWith("DocSetSize ")) {
                    // "DocSetSize 42" splits into "DocSetSize" and "42", giving fNumResults 42.
                    String[] msg = response.trim().split(" ", 2);
                    fNumResults = Integer.parseInt(msg[1]);
                }
            }
        } while (null != response
                && !response.equalsIgnoreCase("</OTResult>"));
        return retVal;

    }

    public void showStatus(String mesg) {
        println(fSearchClientPrefix + mesg);
    }

    /**
     * With timing on, each server line is prefixed by the time since the command was read.
     */
    public void showServer(String mesg) {
        if (fbTime) {
            println(GeneralUtils.getTimeDiff(fStartTime) + ":" + mesg);
        }
        else {
            println(mesg);
        }
    }

    public AdminPortClient getAdminPortClient() {
        // main passes -1 when no admin port is given, which selects the message below.
        if (fSearchFederatorAdminPort >= 0) {
            try {
                AdminPortClient sfAdmin = new AdminPortClient(
                        fSearchFederatorHost, fSearchFederatorAdminPort);
                return sfAdmin;
            }
            catch (SearchRuntimeException e) {
                showStatus("Unable to send shutdown to " 
                        + "Search Federator");
                return null;
            }
        }
        else {
            showStatus("You must specify an admin port on the "
                    + "command line to use this command.");
            return null;
        }
    }
    
    /**
     * In an embedded client the error becomes an exception, so the host process keeps running.
     */
    private void exit(int exitCode, String msg) {
        if (fIsOwnedProcess) {
            showStatus(msg);
            System.exit(exitCode);
        }
        else {
            throw new SearchRuntimeException(msg);
        }
    }

    public static void main(String[] args) {
        ArgumentUtil autil = new ArgumentUtil(argspec);
        SearchClient sc = null;

        try {
            autil.storeArgs(args);
            // The port defaults to 8500, the admin port to -1 (none) and timing to off.
            sc = new SearchClient(autil.getStringArg("host"), 
                    autil.getIntArg("port", 8500), 
                    autil.getIntArg("adminport", -1), 
                    autil.getBoolArg("time", false));
            sc.fIsOwnedProcess = true;
            sc.run();
        }
        catch (InvalidArgumentsException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: SearchClient " + argspec);
        }
        catch (Exception e) {
            System.err.println(GeneralUtils.toString(e));
        }
        if (sc != null) {
            // Runs after run returns or fails, so buffered output is flushed before the program
            // ends.
            sc.closeFiles();
        }
    }
    
    private void closeFiles() {
        if (fResultsOut != null) {
            fResultsOut.flush();
            fResultsOut.close();
        }
    }

    /**
     * Output is silently dropped when no results stream is set.
     */
    private void println(String line) {
        if (fResultsOut != null) {
            fResultsOut.println(line);
        }
    }
}
