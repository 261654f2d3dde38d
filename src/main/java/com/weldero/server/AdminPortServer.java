/*
 * Accepts connections on an admin port and answers one admin command per connection.
 * NonQueuedServer's accept loop applies setSocketOptions, then starts the AdminPortThread that
 * getThread builds. The thread reads a command, either from a rexec request or from a plain line,
 * and runs the handler registered under that exact string. Handlers write "ack" or "nack", plus
 * any data, and call the ServerController to stop, report statistics or state, reload settings or
 * register with RMI. The worker base class opens in/out before handleRequest and closes the socket
 * afterwards.
 */
package com.weldero.server;

import com.weldero.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * AdminPortServer listens on an admin port and passes the admin commands it
 * receives (stop, statistics, state, reload settings, RMI registration) on
 * to the server controller.
 * 
 * protocol:
 * (quasi-flex exec)
 * connect to port.
 * write(admin)\n
 * 
 * read Ack\n
 * 
 * close connection
 */
public class AdminPortServer extends NonQueuedServer implements ServerConstants {

    public AdminPortServer(ServerController cntrl, int port, int maxConnects) throws IOException {
        // NonQueuedServer binds the ServerSocket here with maxConnects as its backlog, so a port
        // already in use throws IOException from this constructor.
        super(cntrl, port, maxConnects);
        setName("AdminPortServer");
    }

    public Thread getThread(int threadNo, Socket s, ServerController cntrl) {
        Thread apt = new AdminPortThread(threadNo, s, cntrl);
        // threadNo is the accept loop's request counter. This name replaces the fixed name set in
        // the thread's constructor, because it is applied after construction.
        apt.setName("AdminPortThread(" + threadNo + ")");
        return apt;
    }
    
    /* (non-Javadoc)
     * @see com.weldero.server.NonQueuedServer#setSocketOptions(java.net.Socket)
     */
    public void setSocketOptions(Socket s) {
        try {
            // Turns SO_LINGER off so close() does not block on unsent data. A failure is only
            // logged, and the connection is still served.
            s.setSoLinger(false, 0);
        } catch (SocketException e) {
            Log.log.write(
                "Exception trying to set socket options during admin port request",
                e,
                3);
        }
    }
    
    /**
     * One instance serves one connection. Its inner handlers share this thread's out, command and
     * ack fields.
     */
    public class AdminPortThread extends NonQueuedWorkerThread {
        
        // server thread number
        protected int threadNo;

        // controller this server belongs to.
        protected ServerController cntrl;
        protected RexecCommand rxc;
        protected String command;
        /**
         * Starts true for every connection. Only BadRequest sets it false, and only
         * RegisterWithRMIRegistry sets it from a result.
         */
        public boolean ack = true;
        protected Map requestHandlers;
        /**
         * Every connection first tries rexec parsing; processInput then recomputes rawsocket from
         * what was read.
         */
        protected boolean rexec = true;
        protected boolean rawsocket = true;

        public AdminPortThread(int threadNo, Socket s, ServerController cntrl) {
            super(s);
            this.threadNo = threadNo;
            this.cntrl = cntrl;
            
            requestHandlers = new HashMap();
            registerHandler(new BadRequest());
            registerHandler(new StopRequest());
            registerHandler(new StatsRequest());
            registerHandler(new ReloadSettingsRequest());
            registerHandler(new GetStateRequest());
            registerHandler(new RegisterWithRMIRegistry());
            setName("AdminPortThread");
        }

        public void registerHandler(RequestHandler h) {
            // Handlers are keyed by fCommand, so registering a second handler with the same
            // command replaces the first.
            requestHandlers.put(h.fCommand, h);
        }

        
        public void handleRequest() {
            // Any throwable from reading or handling is logged and the connection is dropped,
            // possibly without any reply.
            try {
                
                processInput();
                processRequest();

            } catch (Throwable e) {
                //uncaught exception, make note, but give up on the client.
                Log.log.write(e); 
            }
            
        }
        
        /**
         * A rexec request whose command is null or empty falls back to reading the next line as
         * the command. For example, an empty request followed by "stop\n" yields "stop".
         */
        protected void processInput() throws IOException {
            if (rexec) {
                
                rxc = new RexecCommand(s,in,out);
                command = rxc.readRequest();
                
                rawsocket = (command == null) ? true : command.equals("");
            }
            
            if (rawsocket) {
                command = in.readLine();
            }
        }

        protected void processRequest() throws InterruptedException {
            Log.log.write("Admin Port Received command: " + command, 5);
            // The lookup is exact and case-sensitive. A null command (client closed early) or an
            // unknown string falls through to the badRequest handler.
            RequestHandler h = (RequestHandler) requestHandlers.get(command);
            
            if (h == null) {
                //got a command we don't know about....
                h = (RequestHandler) requestHandlers.get("badRequest");
            }
            h.processRequest();
        }

        public abstract class RequestHandler {
            public String fCommand;
            
            public RequestHandler(String command) {
                fCommand = command;
            }

            /**
             * Do what the command is supposed to do.
             */
            abstract public void processRequest();
            
            /**
             * Write back the ack or nack.
             */
            protected void writeAckNack() {
                // Each handler sends a single line and flushes it, so the client's readLine
                // returns before any data lines.
                out.print(ack ? "ack\n" : "nack\n");
                out.flush();
            }
        }
        
        public class BadRequest extends RequestHandler {
            public BadRequest() {
                super("badRequest");
            }
            
            public void processRequest() {
                // Unknown commands are always answered with nack.
                ack = false;
                writeAckNack();
                Log.log.write("Admin Server received unknown command: " + command, 2);
            }
        }
        
        public class StopRequest extends RequestHandler {
            public StopRequest() {
                super("stop");
            }
            
            public void processRequest() {
                // The ack is sent before shutting down, so the client gets its reply before the
                // process stops. Exit code 0 is passed to the controller.
                writeAckNack();
                if (null != cntrl) {
                    //doesn't have to be orderly since we've already replied to the client.
                    cntrl.shutDown(0);
                }
            }
        }
        
        public class StatsRequest extends RequestHandler {
            public StatsRequest() {
                super("getstatustext");
            }
            
            public void processRequest() {
                String stats = "";
                if (null != cntrl) {
                    stats= cntrl.getStatistics();
                }
                ack = true;
                writeAckNack();
                // Framing is a "data N" line, where N is the character count, followed by the raw
                // text with no trailing newline. Without a controller this sends "data 0".
                out.print("data "+String.valueOf(stats.length()) + "\n");
                out.print(stats);
                out.flush();
            }
        }
        
        public class ReloadSettingsRequest extends RequestHandler {
            public ReloadSettingsRequest() {
                super("reloadSettings");
            }
            
            public void processRequest() {
                if (null != cntrl) {
                    // Answers ack whatever the reload does, because ack still holds its initial
                    // true.
                    cntrl.reloadSettings();
                }
                writeAckNack();
            }
        }
        
        public class GetStateRequest extends RequestHandler {
            public GetStateRequest() {
                super("getstatuscode");
            }

            public void processRequest() {
                Log.log.write(
                    "Processing getState call (" +
                    cntrl.getServerState() +
                    ").",
                    5);
                ack = true;
                writeAckNack();
                // The state code is written as one decimal line after the ack, which is the line
                // the client's getState parses.
                out.print(cntrl.getServerState() + "\n");
                out.flush();
            }
            
        }
        
        public class RegisterWithRMIRegistry extends RequestHandler {
            public RegisterWithRMIRegistry() {
                super("registerWithRMIRegistry");
            }
            
            public void processRequest() {
                Log.log.write(
                        "Processing " + fCommand + " call.",
                        5);
                // Settings are reloaded before registering. The reply reflects only the boolean
                // from registerWithRMIRegistry.
                cntrl.reloadSettings();
                ack = cntrl.registerWithRMIRegistry();
                writeAckNack();
            }
        }
    }
}
