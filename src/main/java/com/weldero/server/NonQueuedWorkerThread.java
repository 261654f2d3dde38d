package com.weldero.server;

import com.weldero.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * NonQueuedWorkerThread is the base of the worker threads for NonQueuedServers
 * that sets up a few useful variables.
 */
public abstract class NonQueuedWorkerThread extends Thread {

	// server thread number
	public int threadNo;

	// controller this thread belongs to.
	public ServerController cntrl;

	// socket connected to the client
	public Socket s;

	// socket streams
	public BufferedReader in;

	public PrintWriter out;

	/**
	 * Default Constructor.
	 */
	public NonQueuedWorkerThread(Socket s) {
	    this.s = s;
	    setName("NonQueuedWorkerThread");
    }

	/**
	 * Creates the input and output streams for the socket connected to <b>s</b>.
	 */
	protected final void setUp() {
		try {
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out = new PrintWriter(s.getOutputStream(), true);
		} catch (IOException ioe) {
			Log.log.write(ioe);
		}
	}

	/**
	 * Called in order to clean up when handleRequest returns.
	 */
	public void finalize() {
		try {
			if (out != null)
				out.flush();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			s.close();
		} catch (IOException e) {
			Log.log.write(e);
		}
	}

	/**
	 * Handles the request received over the input streams.
	 */
	public abstract void handleRequest();

	/**
	 * run() is called when this thread starts executing.
	 */
	public final void run() {
		try {
			setUp();
			if (in != null && out != null)
				handleRequest();
		} catch (Throwable e) {
			Log.log.write("NonQueuedWorkerThread caught throwable", e, 1);
		} finally {
			finalize();
		}
	}
}
