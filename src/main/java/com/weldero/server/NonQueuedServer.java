package com.weldero.server;

import com.weldero.util.CommonReturnCodes;
import com.weldero.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;

/**
 * NonQueuedServer is used to implement servers where processing can occur
 * concurrently among the connections made to that server. Requests are
 * processed as soon as possible by the server.
 */
public abstract class NonQueuedServer extends Thread implements CommonReturnCodes {

	// controller this thread belongs to.
	protected ServerController cntrl;

	protected int port;

	protected int maxConnects;

	protected int requestNumber;

	// socket upon which this server is listening for connections
	protected ServerSocket ss;

	protected boolean fShutDown = false;

	protected String[] allowedAddresses = null;

	protected String[] deniedAddresses = null;

	protected Thread acceptThread = null;

	/**
	 * Default Constructor
	 * 
	 * @param port
	 *            The port that this server will listen upon for incoming
	 *            connections.
	 * @param maxConnects
	 *            The maximum allowable simultaneous connections that this server
	 *            will accept at the same time. This number is passed directly
	 *            to the SOCKET listener which actually makes the decision to
	 *            reject the connection or not.
	 */
	public NonQueuedServer(ServerController cntrl, int port, int maxConnects) throws IOException {
		this.cntrl = cntrl;
		this.port = port;
		this.maxConnects = maxConnects;
		ss = new ServerSocket(port, maxConnects);

		acceptThread = this;
	}

	/**
	 * Constructor from port number - max connections defaults to 25
	 * 
	 * @param port
	 *            The port that this server will listen upon for incoming
	 *            connections.
	 */
	public NonQueuedServer(int port) throws IOException {
		this(null, port, 25);
	}

	/**
	 * apply any socket options needed to the socket handling client requests
	 * 
	 * @param s
	 */
	public void setSocketOptions(Socket s) {
	}

	/**
	 * Sets flag indicating that the accept loop should stop accepting
	 * connections and clean up.
	 */
	public synchronized void shutDown() {
		fShutDown = true;
		try {
			ss.close();
		} catch (IOException e) {
			Log.log.write("IOException shutting down a serversocket.", 5);
		}
	}

	/**
	 * returns true if this server should continue processing and not shut down.
	 */
	protected synchronized boolean keepRunning() {
		return !fShutDown;
	}

	protected void finalize() throws Throwable {
		shutDown();
	}

	/**
	 * Return a worker thread for the server, implemented by servers that subclass this.
    * @param threadNo
    * @param s
    * @param cntrl
    * @return thread
    */
	public abstract Thread getThread(int threadNo, Socket s, ServerController cntrl);

	/**
	 * run() runs in separate thread context. It waits for a
	 * connection on the socket, grabs it, and passes the connection on to the
	 * overriden getthread method.
	 */
	public final void run() {
		Log.log.write("accept thread started", 5);

		while (keepRunning()) {
			try {
				Socket s = ss.accept();

				setSocketOptions(s);
				Thread t = getThread(requestNumber++, s, cntrl);

				t.start();

			} catch (SocketException se) {
				// socket closed.
				Log.log.write("NonQueued Server socket was closed.", 4);
			} catch (IOException e) {
				Log.log.write("NonQueued Server could not accept " + "connection on port: "
						+ port, e, 1);
			} catch (AccessControlException ace) {
				// if an exception occurs caused by a soft
				// security policy (such as denied socket connection) then just
				// note
				Log.log.write("Connection refused as per security policy.", 3);
				Log.log.write(ace, 3);
			} catch (Throwable e) {
				Log.log.write("NonQueued Server caught throwable", e, 1);
			}
		}
		Log.log.write("accept thread ended", 5);
	}
}
