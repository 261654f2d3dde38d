package com.weldero.search.tools.clients;

import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Extension of <code>com.weldero.server.AdminPortClient</code> that provides
 * additional commands not available in the superclass.  This 
 * class also has a command line functionality for the commands.
 */
public class AdminPortClient 
   extends com.weldero.server.AdminPortClient
   implements GridReturnCodes, GridConstants
{
   /* Additional commands implemented by this class, in addition
    * to the ones defined in the superclass. */
   public static final int sAddRegionsOrFieldsCommand  = 100;
   /**
    * These codes must stay distinct from the superclass codes, because run() passes any code it
    * does not handle to super.run().
    */
   public static final int sRunSearchAgentsCommand     = 101;
   public static final int sRunSearchAgentCommand      = 102;
   

   /**
    * Constructor.
    */
   public AdminPortClient() {
      super();
   }

   /**
    * Constructor.
    * @param host The host to connect to.
    * @param port The port to connect to.
    */
   public AdminPortClient(String host, int port) {
      super();
      init(host, port);
   }

   /**
    * Initialize the object with a host and port.
    * @param host The host to connect to.
    * @param port The port to connect to.
    */
   public void init(String host, int port) {
      // The extra commands are registered in init(), so a client built with the no-argument
      // constructor has them only after init() is called.
      super.init (host, port);
      registerCommand("addRegionsOrFields", sAddRegionsOrFieldsCommand);
      registerCommand("runSearchAgents", sRunSearchAgentsCommand);
      registerCommand("runSearchAgent", sRunSearchAgentCommand);
   }

   /**
    * Run a command and wait for a response from the server that has to be
    * an acknowledgement via "ack" string.
    * @param command The command to run.
    * @param lines The command payload, ended by a null or empty line.
    * @return True if the command runs successfully.
    */
   protected boolean runCommand(String command, String[] lines) {

      try {

         sendCommandWithHandShake(command, false);

         // write the payload followed by a blank line (could be a zero length payload)
         for ( int i=0; i < lines.length; i++ ) {
            // The payload stops at the first null or empty entry, so any entries after it are
            // never sent.
            if ( lines[i] == null || lines[i].length() == 0 ) {
               break;
            } else {
               rx.stdoutWriter.println(lines[i]);
            }
         }

         // The blank line marks the end of the payload and is sent even when there are no payload
         // lines.
         rx.stdoutWriter.println("");

         // read the acknowledgement; any trouble will result in an IOException
         String ack = rx.in.readLine();

         // assume if there is an "ack" at the end that the command worked
         if ( ack != null && ack.equalsIgnoreCase("ack") ) {
         } else {         
            // A missing reply, or any reply other than ack (compared ignoring case), counts as
            // failure.
            return false;
         }

         return true;

      } catch ( IOException e ) {
         // I/O failures are logged at level 2. Any other exception is logged at level 1 below.
         Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort + " caught IOException.", 2);
         return false;
      } catch ( Exception e ) { // some other bad exception
         Log.log.write(command + " request to Admin port: " + fHost + ":" + fPort + " failed.", 1);
         return false;
      } finally {
         // The connection is closed on every path, including success.
         close();
      }
   }
   
      // A method to call the addRegionsOrFields. 
	public boolean addRegionsOrFields(String[] fieldDefns) {
	    return runCommand("addRegionsOrFields", fieldDefns);
	}

	// A method to call the runSearchAgents. 
	public boolean runSearchAgents() {
	    return runCommand("runSearchAgents");
	}

	// A method to call the runSearchAgent. 
	public boolean runSearchAgent(String[] agents) {
	    return runCommand("runSearchAgent", agents);
	}

	public void run(int command) throws IOException {
		 String[] lines = null;
		 String lastLine;
		 int numOfLines = 0;

		 // Only these two commands read a payload. For runSearchAgents, lines stays null.
		 if (command == sAddRegionsOrFieldsCommand
			|| command == sRunSearchAgentCommand) {
			 lines = new String[500];
  	
			 // read payload lines until a blank line or the end of input
			 do {
				    // The terminating null or empty line is stored too, and runCommand() uses it
				    // as the end marker.
				    lastLine = fCommandReader.readLine();
				    if (numOfLines == lines.length) {
				        lines = Arrays.copyOf(lines, lines.length * 2);
				    }
				    lines[numOfLines] = lastLine;
				    numOfLines++;
				}
				while (lastLine != null && !lastLine.equals(""));
		 }

		 // run the command
		 switch (command) {
		 	case sAddRegionsOrFieldsCommand:
				  System.out.println(addRegionsOrFields(lines));
				  break;
			case sRunSearchAgentsCommand:
				  System.out.println(runSearchAgents());
				  break;
			case sRunSearchAgentCommand:
				  System.out.println(runSearchAgent(lines));
				  break;
			default:
			  // Codes not handled here are passed to the superclass.
			  super.run(command);
		  }
	}

	 // The main method of the class
	 public static void main(String[] args) {
	   new AdminPortClient().run(args);
	 }
}
