/*
 * Command-line client that sends single admin commands to another process's admin port and prints
 * the replies. init stores the target and fills a table mapping command names to ids. run() reads
 * names from stdin, and run(int) dispatches each id to a method that opens a new socket, sends the
 * command, reads the reply and closes the socket in a finally. The connection lives in the shared
 * fields s and rx, so command methods must not run concurrently on one instance.
 */
package com.weldero.server;

import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Simple AdminPort Client.  Connects, fires off commands from stdin to admin port 
 * and closes connection.  Used primarily to shut down a proxy process from the command line.
 */

public class AdminPortClient implements AdminPortStates, ServerConstants{
    
    /**
     * run(int) switches on these ids. No command uses 0, so run() passes 0 for unrecognized input
     * and run(int) does nothing.
     */
    public static final int sStopCommand = 1;
    public static final int sGetStatisticsCommand = 2;
    public static final int sGetStateCommand = 3;
    public static final int sRegisterRMICommand = 4;
    public static final int sReloadSettingsCommand = 5;

    protected Socket s = null;
    protected RexecCommand rx = null;
    protected String fHost;
    protected int fPort;
    protected BufferedReader fCommandReader;
    /**
     * Parallel arrays with room for 100 entries; registerCommand has no bounds check, so a 101st
     * registration throws ArrayIndexOutOfBoundsException.
     */
    String fCommands[] = new String[100];
    int fCommandIDs[] = new int[100];
    int fNumOfCommands = 0;

    public AdminPortClient() {
    }

    /**
     * Must run before any command method, since open() uses fHost and fPort. The registered names
     * only drive run()'s lookup; each command method sends its own literal string.
     */
    public void init(String host, int port) {
        fHost = host;
        fPort = port;
        
        registerCommand("stop", sStopCommand);
        registerCommand("getstatustext", sGetStatisticsCommand);
        registerCommand("getstatuscode", sGetStateCommand);
        registerCommand("registerWithRMIRegistry", sRegisterRMICommand);
        registerCommand("reloadSettings",sReloadSettingsCommand);
    }

    /**
     * Name and id go at the same index. Duplicates are kept, and because run() scans every entry
     * without stopping, the last matching registration wins.
     */
    public void registerCommand(String name, int id) {
        fCommands[fNumOfCommands] = name;
        fCommandIDs[fNumOfCommands] = id;
        fNumOfCommands++;
    }

    private void open() throws IOException {

        // Each command gets a new connection; an unreachable host or closed port throws
        // IOException to the caller.
        s = new Socket(fHost, fPort);
        rx = new RexecCommand(s);
    }

    protected void close() {
        try {
            if (rx != null) {
                rx.close();
                rx = null;
            }
            if (s != null) {
                s.close();
                s = null;
            }
        } catch (IOException ioe) {
            // Ignore closing exceptions.
        }
    }

    

    /**
     * Writes an empty rexec request, then the command line. On the server, a request that carries
     * no command makes processInput read the command from the next plain line. With getAck, one
     * reply line is compared to "ack" ignoring case; a closed stream gives a null line and so
     * false. Without getAck, the caller reads the rest from rx.in. The connection stays open, so
     * every caller closes it.
     */
    protected boolean sendCommandWithHandShake(String cmd, boolean getAck) throws Exception {
        //open rexec connection and admin message.
        open();
        
        rx.writeRequest(null,null,null,null);
        rx.stdoutWriter.write(cmd + "\n");
        rx.stdoutWriter.flush();
         
        if (getAck)
            return ("ack".equalsIgnoreCase(rx.in.readLine()));
        else
            return true;
    }

    /**
     * IOException is logged at level 2 and other exceptions at level 1. Any failure returns false,
     * and the finally closes the connection on every path.
     */
    protected boolean runCommand(String command) {
        try {
            return sendCommandWithHandShake(command,true);
        } catch (IOException e) {
            Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort
                    + " caught IOException.", 2);
            return false;
        } catch (Exception e) {
            Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort + " failed.",
                    1);
            return false;
        } finally {
            close();
        }
    }

    public boolean shutDown() {
        // Uses a default of three attempts.
        return this.shutDown(3);
    }

    /**
     * Each attempt opens a new connection, and the finally closes it before the next one. A nack
     * or a closed stream waits 500 ms and retries. An IOException such as a refused connection
     * retries at once. Any other exception gives up. Example: numTries 3 against a closed port
     * logs three retries and returns false.
     */
    public boolean shutDown(int numTries) {
        String command = "stop";
        while (numTries > 0) {
            try {
                if (sendCommandWithHandShake(command,true)) {
                    return true;
                } else {
                    Thread.sleep(500L);
                    Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort
                            + " did not receive ack.  Retrying.", 2);
                    numTries--;
                }
            } catch (IOException e) {
                Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort
                        + " caught " + e.getMessage() + ".  Retrying.", 2);
                numTries--;
            } catch (Exception e) {
                Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort
                        + " caught " + e.getMessage() + ".", 1);
                return false;
            } finally {
                close();
            }
        }
        return false;
    }
    
    public boolean reloadSettings() {
        return runCommand("reloadSettings");
    }

    /**
     * Reads three lines after sending and returns the third, so only the first line of multi-line
     * statistics text is returned. A stream that ends early returns null. Failures return "",
     * which looks the same as empty statistics.
     */
    public String getStatistics() {
        String command = "getstatustext";
        String response = "";
        try {
            sendCommandWithHandShake(command,false);
            //ignore stdout, stderr and ack lines.
            response = rx.in.readLine();
            response = rx.in.readLine();
            response = rx.in.readLine();
            return response;
        } catch (IOException e) {
            Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort
                    + " caught IOException.", 2);
            return "";
        } catch (Exception e) {
            Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort + " failed.",
                    1);
            return "";
        } finally {
            close();
        }
    }

    public int getState() {
        String command = "getstatuscode";
        try {
            // A missing or non-numeric second line makes parseInt throw NumberFormatException. The
            // Throwable branch turns it into state_Error (-11).
            sendCommandWithHandShake(command,false);
            //ignore stdout, and ack lines
            rx.in.readLine();
            return Integer.parseInt(rx.in.readLine()); 
        } catch (IOException e) {
            Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort
                    + " caught IOException.", 2);
            return state_Error;
        } catch (Throwable e) {
            Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort + " failed.",
                    1);
            return state_Error;
        } finally {
            close();
        }
    }

    /**
     * Asks the administered process to register with the RMI registry.
     * Returns true if the process acknowledged the request.
     */
    public boolean registerWithRMIRegistry() {
        // Unlike runCommand, failures here are not logged. Because Throwable is caught, Errors
        // also become false.
        try {
            return sendCommandWithHandShake("registerWithRMIRegistry", true);
        } catch (Throwable e) {
            return false;
        } finally {
            close();
        }
    }

    /**
     * The stop branch prints true or false, statistics prints the text, and state prints the
     * integer code. Unknown ids print nothing.
     */
    public void run(int command) throws IOException {
        switch (command) {
        case sStopCommand:
            System.out.println(shutDown());
            break;
        case sGetStatisticsCommand:
            System.out.println(getStatistics());
            break;
        case sGetStateCommand:
            System.out.println(getState());
            break;
        case sRegisterRMICommand:
            System.out.println("received " + (registerWithRMIRegistry() ? "ack" : "nack"));
            break;
        case sReloadSettingsCommand:
            System.out.println("received " + (reloadSettings() ? "ack" : "nack"));
            break;
        default:
            //noop.   invalid command entered.
        }
    }

    /**
     * Prints the known names, then handles one line per command, matching names ignoring case. End
     * of input returns. An IOException while reading stdin prints a message and the loop
     * continues.
     */
    public void run() {
        String inputLine = null;

        fCommandReader = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Known commands are:");
        for (int i = 0; i < fNumOfCommands; i++) {
            System.out.println(fCommands[i]);
        }
        System.out.println();

        // reads and runs admin commands until the word
        // "exit" or "quit" is typed.
        while (true) {

            System.out.println("\nEnter Admin Command:");
            // Reset for every line, so an unknown line maps to 0 instead of repeating the previous
            // command.
            int command = 0;
            try {
                inputLine = fCommandReader.readLine();
                if (inputLine == null) {
                    return;
                }
                for (int i = 0; i < fNumOfCommands; i++) {
                    if (inputLine.equalsIgnoreCase(fCommands[i])) {
                        command = fCommandIDs[i];
                    }
                }

                // check for exit signal
                if (inputLine.equalsIgnoreCase("exit") || inputLine.equalsIgnoreCase("quit")) {
                    System.out.println("Client is done.");
                    // Ends the JVM with status 1, the same status used for invalid arguments.
                    System.exit(1);
                }
                run(command);

            } catch (IOException e) {
                System.out.println("Socket closed by server.");
            }
        }

    }

    protected static String argspec = ("-host HostOfProcessToAdminister -port PortOfProcessToAdminister");

    /**
     * This is the utility interface for simple commands.<BR>
     * The command line usage is : java com.weldero.server.AdminPortClient
     * -port portno -host hostname <BR>
     * To shut the client application down, type "exit" or "quit" in the standard input <BR>
     */
    public void run(String[] args) {
        ArgumentUtil autil = new ArgumentUtil(argspec);

        try {
            // Bad arguments print the usage and ArgumentUtil's message, then exit with status 1.
            autil.storeArgs(args);
        } catch (InvalidArgumentsException e) {
            System.out.println("Invalid Arguments.");
            System.out.println("Usage:  " + argspec);
            System.out.println("");
            System.out.println(e.getMessage());
            System.exit(1); // return non-zero code
        }
        // get arguments for command-line usage
        init(autil.getStringArg("host"), autil.getIntArg("port", 10000));
        run();

    }

    public static void main(String[] args) {
        (new AdminPortClient()).run(args);
    } // main(String[] args)
}
