package com.weldero.server;

import com.weldero.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * The RexecCommand class abstractly
 * writes and reads Rexec protocol requests.
 */
public class RexecCommand {
    
    protected String stderrport = null;
    protected String command    = null;
    protected String username   = null;
    protected String password   = null;
    
    protected int rexecMaxString  = 256;    
    protected Socket requestSocket;
    
    protected Socket stderrSocket;
    
    /** 
     * <b>Safety:</b> 
     * It is the safety of the class user
     * which must be preserved in using these 
     * input/output attributes.
     */
    public BufferedReader in;
    public PrintWriter stdoutWriter;
    public PrintWriter stderrWriter;
    
    /**
     * If true, the client/server connect has opened
     * in/stdoutWriter/stderrWriter and will therefore
     * close them
     */
    protected boolean iManageIOStreams = false;
    protected boolean stderrUsesStdout = false;
    
    /**
     * Used to construct Rexec send commands.
     */
    public RexecCommand( Socket request ) throws IOException {
        requestSocket = request;
        in = new BufferedReader( new InputStreamReader(requestSocket.getInputStream()) );
        stdoutWriter = new PrintWriter( requestSocket.getOutputStream(), true );
        stderrSocket = null;
        stderrWriter = stdoutWriter;
        stderrUsesStdout = true;
        iManageIOStreams = true;
    }
    
    /**
     * Used to construct Rexec send commands.
     */
    public RexecCommand( Socket request, BufferedReader in, PrintWriter out ) {
        this.in = in;
        requestSocket = request;
        stdoutWriter = out;
        stderrWriter = stdoutWriter;
        stderrSocket = null;
        stderrUsesStdout = true;
        iManageIOStreams = false;
    }

    protected void finalize() {
        close();
    }
    
    public void close() {
        try {
            if (iManageIOStreams && null!=in) {
               in.close();
            }
            if (null!=stdoutWriter) {
                stdoutWriter.flush();
                if (iManageIOStreams) {
                    stdoutWriter.close();
                }
            }
            if (!stderrUsesStdout) {
                if (null!=stderrWriter) {
                    stderrWriter.flush();
                    stderrWriter.close();
                }
                if (null!=stderrSocket) {
                    stderrSocket.close();
                }
            }
        } catch (IOException ioe) {
            Log.log.write(ioe);
        }
        iManageIOStreams = false;
    }
    
   /**
     * Utility to read an dataargument from a
     * null-terminated string. Throws Rexec
     * exceptions if the string was not
     * null-terminated with the allowed 
     * number of bytes.
     */
    protected String readToNull( int maxbytes, int errorNum ) 
                        throws IOException, RexecException {

        char[] cbuf = new char[maxbytes];
        
        int offSet;
        int maxOffSet = maxbytes-1;
        for (offSet=0;offSet<=maxOffSet;offSet++) {
            if (in.read( cbuf, offSet, 1 ) < 0) {
                throw new EOFException();
            }
            if ('\0'==cbuf[offSet]) {
                break;
            } else if (offSet==maxOffSet) {
                throw new RexecException(errorNum);
            }
        }

        if (offSet==0) {
            // means a null terminator was read
            // in immediately.
            return(null);
        } else {
            return( new String(cbuf, 0, offSet) );
        }
    }

    /**
     * Reads a rexec request command from the socket.
     *
     * @return the command in the read request
     */
    public String readRequest() throws IOException {

        try {
            // expect portString, userName, password, command,
            // null-terminated with series.

            stderrport = readToNull(rexecMaxString, 0);

            if (null!=stderrport && null!=requestSocket) {
                stderrSocket = new Socket( requestSocket.getInetAddress(), Integer.parseInt(stderrport) );
                stderrWriter = new PrintWriter( stderrSocket.getOutputStream(), true );
                stderrUsesStdout = false;
            }
            username = readToNull(16, 1);
            password = readToNull(16, 2);
            command = readToNull(rexecMaxString, 3);

        } catch (RexecException rexecErr) {
            // exceptions indicate parsing errors from the
            // otherwise-successful read.
            stderrWriter.println( rexecErr.getMessage() );
        } 
        
        // acknowledge receipt
        stdoutWriter.write('\000');   
        stdoutWriter.flush();

        return command;


    }

    /**
     * Writes a Rexec-compliant command string to
     * the socket.
     */
    public void writeRequest( Integer stderrPort, String username, 
                              String password, String command )
                    throws RexecException, IOException {

        String portString = "";
        // null check the strings:
        if (null==username) {
            username = "";
        }
        if (null==password) {
            password = "";
        }
        if (null==command) {
            command = "";
        }
        if (null!=stderrPort) {
            portString = stderrPort.toString();
        }

        // write the string:
        stdoutWriter.write( portString + "\000" +
                            username + "\000" +
                            password + "\000" +
                            command + "\000" );
        stdoutWriter.flush();

        // wait for the handshake null
        readToNull(rexecMaxString, 4);

    }
    
    public String writeRequestGetResponse( Integer stderrPort, String username, 
                                        String password, String command ) 
                            throws RexecException, IOException {
        writeRequest( stderrPort, username, password, command );
        
        String answer;
        answer = in.readLine();
        return(answer);
    }
    
    public boolean writeRequestGetAckNack( Integer stderrPort, String username, 
                                        String password, String command )
                            throws RexecException, IOException {
        String answer = writeRequestGetResponse( stderrPort, username, 
                                                 password, command );
        if( "ack".equalsIgnoreCase(answer) ){
            return true;
        } else if ("nack".equalsIgnoreCase(answer)) {
            return false;
        } else {
            throw new RexecException(5);
        }
    }

    class RexecException extends Exception {
        
        public String[] messages = {
            
            "The port message exceeds the size of the argument list.",
            "The name is longer than 16 characters.",
            "The password is longer than 16 characters.",
            "The command exceeds the size of the argument list.",
            "Handshake null not received.",
            "Ack/Nack not received."
        };
        public int errorNumber;
        
        public RexecException( int errorNum ) {
            errorNumber = errorNum;
        }
        
        public String getMessage() {
            return(messages[errorNumber]);
        }
    }

}
