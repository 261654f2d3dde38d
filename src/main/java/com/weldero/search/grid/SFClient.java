package com.weldero.search.grid;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.server.RexecCommand;
import com.weldero.util.ExtendedInputStream;
import com.weldero.util.ExtendedOutputStream;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// this is a wrapper for a socket connection to a searchfarm.
public class SFClient {
	
	protected Socket sock;
	protected ExtendedOutputStream sos; 
	protected BufferedReader sis;
	
	public SFClient(String machine, int port) {
		try {
			
			// retry the connection, a second apart, before giving up
			int numRetries = 10;
			// Up to numRetries + 1 = 11 attempts are made with a one-second sleep between them, so
			// the call gives up after about 10 seconds; only the last failure is rethrown.
			for(int i = 0; i <= numRetries; i++) {
				try {
					sock = new Socket(machine,port);
					break;
				}
				catch(Exception e) {
					if (i >= numRetries) 
						throw e; 
					else 
						GeneralUtils.sleep(1000);
				}
			}

			sos = new ExtendedOutputStream(sock.getOutputStream());
			sis = new BufferedReader(new InputStreamReader(new ExtendedInputStream(sock.getInputStream())));
			// send through the "ready" command to let the searchmanager know this is a live connection.
			RexecCommand rx = new RexecCommand(sock,sis,new PrintWriter(sos));
			rx.writeRequest(null,null,null,"searchmanager ready"); 
			rx.close();
		}
		catch(Exception e) {
			// Closes whatever socket was opened before the failure, then wraps the failure in
			// SearchRuntimeException.
			end(); // tidy up
			throw new SearchRuntimeException(e);
		}
	}
	
	public Socket getSocket() {return sock; }
	
	// sends a command to the searchfarm.
	// the command must be of the format
	// searchmanager <grid1> <grid2> ...<command>
	// e.g. if the grid name running the searchfarm is "default" and you
	// wanted to send in a text search:
	// String command = "searchmanager default select \"OTObject\" where \"blah\"";
	public String[] execute(String cmd) {
		try {
			// Each command is newline-terminated; the reply is then read one line at a time until
			// the closing tag.
			sos.print(cmd);
			sos.print("\n");
		}
		catch(IOException e) { 
			throw new SearchRuntimeException(e); 
		}
		
		// The result array starts with 16 slots and doubles when full, so the 17th line grows it
		// to 32. It is never trimmed: slots after the last line stay null, and callers stop at the
		// first null.
		int size = 16;
		String[] result = new String[size];
		// dump the results till we reach a </OTResult>
		int cnt = 0;
		while (true) {
			String serverLine;
			try { 
				serverLine = sis.readLine(); 
			} catch(IOException e) { throw new SearchRuntimeException(e); }
			if (serverLine == null) {
				throw new SearchRuntimeException("No result returned for command " + cmd);
			}
			// The opening tag is skipped and not stored.
			if (serverLine.equalsIgnoreCase("<OTResult>")) continue;
			else if (serverLine.equalsIgnoreCase("</OTResult>")) {  
				break;
			}
			else {
				if (cnt >= size) {
					String[] newResult = new String[size * 2];
					System.arraycopy(result,0,newResult,0,size);
					size *= 2;
					result = newResult;
				}
				result[cnt] = serverLine;
				cnt++;
			}
		}
		return result;
	}
	
	
	public String fMessageText;
	public int fMessageNum;
	// gets the messageText or docsetsize given a select command
	// the return value is single number n, having 3 possible values:
	// if n >= 0 it is the docset size of the query
	// if n == -1, fMessageNum and fMessageText are set appropriately (callee assumes they are not changed)
	// if n == -2, then an unknown problem occurred and callee needs to handle this
	public int parseResultsOfSelect(String[] resultsOfSelectCall) {
			int retVal = -2;
			if (resultsOfSelectCall != null && resultsOfSelectCall.length > 0) {
				// Only the first line is checked for MESSAGE. A MESSAGE line with fewer than four
				// fields leaves the result at -2, and a non-numeric error number makes parseInt
				// throw NumberFormatException.
				if (resultsOfSelectCall[0].startsWith("MESSAGE")) {
					// MESSAGE BACKEND <errnum> <errmessage>
					// MESSAGE MAPPING <errnum> <errmessage>
					String[] msg = resultsOfSelectCall[0].trim().split(" ",4);
					if (msg.length == 4) {
						fMessageNum = Integer.parseInt(msg[2]);
						fMessageText = msg[3];
						retVal = -1;
					}
				}
				// If there is more than one row, and the 
				// second line starts with DocSetSize,
				// the number after DocSetSize should be the
				// number of hits returned by the query
				else if (resultsOfSelectCall.length > 1 && resultsOfSelectCall[1].startsWith("DocSetSize ")) {
					// Split limit 2 keeps everything after the first space, so "DocSetSize 42"
					// gives 42.
					String[] msg = resultsOfSelectCall[1].trim().split(" ",2);
					retVal = Integer.parseInt(msg[1]);
				}
			}
			return retVal;
		}
	
	// convenience to return a list of region strings	
	public List getRegions() {
		List retVal = new ArrayList();
		String[] res = execute("get regions");

		/* get regions
COLUMN NUMBER 1 NUMROWS 1
COLUMN NO# DATATYPE# LEN# TABLE# COLUMN# NAME# LIT SIZE# SPARELEN#
===========================================
 100 200 1 1 1 regionId 5 0
===========================================
ROW 1 mostly 
DATA END  
		*/
		boolean inheader = true;
		if (res != null) {
			for(int i =0;i<res.length;i++) {
				String line = res[i];
				// unused slots at the end of the result array are null
				if (line != null) {
					// expect the header and stuff first
					if (inheader) {
						// all the data starts on Row 1
						if (line.equalsIgnoreCase("ROW 1")) {
							inheader = false;
						}
					}
					else if (line.endsWith("DATA END")) {
						// collect the region data
						String region = line.substring(0, line.length() - "DATA END".length());
						if (region != null && region.length() > 0) {
							retVal.add(region);
						}
					}
				}
			}
		}
		return retVal;
	}
	
	public static final String argSpec = "-host h -port p -numThreads n"; 
	/**
	 * Sends the same text search over and over on one client and logs each result line until
	 * execute returns null. The finally closes the client even when execute throws.
	 */
	public static class ClientLoop extends Thread {
		protected SFClient fClient;
		protected int fThreadNo;
		public ClientLoop(int threadNo, SFClient client) {
			fClient = client;
			fThreadNo = threadNo;
			setName("client " + threadNo);
		}
		
		public void run() {
			try {
				String[] out;
				while (true) {
					out = fClient.execute("select \"OTObject\" where \"the\"");
					if (out == null) break;
					for(int i=0;i<out.length;i++) {
						if (out[i] != null) {
							Log.log.write(out[i],0);
						}
						else break;
					}
				}
			}
			finally {
				fClient.end();
			}
		}
	}
	
	
	/**
	 * The fields are cleared even if close throws, so a second end() does nothing. After end() the
	 * client cannot execute again.
	 */
	public void end() {
		try {
			if (sock != null) sock.close();
		}
		catch(IOException e) {
			throw new SearchRuntimeException(e);
		}
		finally {
			sock = null;
			sos = null;
			sis = null;
		}
	}

	
	// standalone tester main requires a running instance of a searchfarm
	public static void main(String[] args) {
		ArgumentUtil autil = new ArgumentUtil(argSpec);
		try {
			autil.storeArgs(args);
			
			String logfile = autil.getStringArg("logfile",null);
			if (logfile == null)
				Log.init(null,3,1,10);
			else 
				Log.init(logfile,0,1,10);
			
			List clients = new ArrayList();

			// Each thread gets its own connection. The port defaults to -1 when none is given, and
			// numThreads is re-read on every iteration.
			for(int i = 0; i < autil.getIntArg("numThreads",1); i++) {
				clients.add(new ClientLoop(i,new SFClient(autil.getStringArg("host"),autil.getIntArg("port",-1))));
			}
			
			for(int i = 0; i < clients.size(); i++) {
				ClientLoop cl = (ClientLoop) clients.get(i);
				cl.start();
			}
		}
		catch(InvalidArgumentsException e) {
			System.out.println("Usage: SFClient " + argSpec);
		}
	}
}
