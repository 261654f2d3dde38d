package com.weldero.server;

import com.weldero.util.CommonReturnCodes;
import com.weldero.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;
import java.util.ArrayList;

/**
 * QueuedSocketServer is the main class for servers that are implemented using a
 * number of worker threads that operate on an internal wait-notify queue. The
 * server is started via the run() method that creates a number of worker
 * threads which wait for work on an internal wait-notify queue and also creates
 * a thread which then loops accepting incoming connections and adding them to
 * the internal queue. The worker threads are implemented by the class given
 * when this object is constructed and are specific to the type of communication
 * that the overall application needs.
 */
public abstract class QueuedSocketServer extends Thread implements CommonReturnCodes {

	protected SynchronizedQueue queue;

	protected int maxRequestQueueSize;

	protected int numWorkerThreads;

	protected Socket s;

	protected ServerController cntrl = null;

	protected boolean fShutDown;

	public int port;

	
	public ArrayList threadList;

	protected ServerSocket ss;

	protected String[] allowedAddresses = null;

	protected String[] deniedAddresses = null;

	/**
	 * Default constructor.
	 * 
	 * Constructs a QueuedSocketServer.
	 * 
	 * @param port
	 *            The port that this socket server will listen upon.
	 * @param q
	 *            The synchronized queue to store jobs in. This queue is shared
	 *            among all the worker threads.
	 * @param numWorkerThreads
	 *            The number of threads to create initially.
	 */
	public QueuedSocketServer(int port, SynchronizedQueue q, int numWorkerThreads,
			ServerController cntrl) throws IOException {
		this.queue = q;
		this.port = port;
		this.numWorkerThreads = numWorkerThreads;
		this.maxRequestQueueSize = q.maxSize;
		this.cntrl = cntrl;
		fShutDown = false;
		threadList = new ArrayList();
	}

	/**
	 * Construct with the queue to be created with using the values given.
	 */
	public QueuedSocketServer(int port, int numWorkerThreads, int maxQueueSize,
			ServerController cntrl) throws IOException {
		this(port, new SynchronizedQueue(maxQueueSize), numWorkerThreads, cntrl);
	}

	/**
	 * Constructs a QueuedSocketServer with 4 worker threads and a queue size of 10.
	 * 
	 * @param port
	 *            The port that this socket server will listen upon.
	 */
	public QueuedSocketServer(int port) throws IOException {
		this(port, 4, 10, null);
	}

	/**
	 * Tells the server to shut down gracefully
	 */
	public void shutDown() {
		fShutDown = true;
		try {
			if (ss != null) {
				ss.close();
			}
		} catch (IOException e) {
			//ignore
		}
	}
	
	/**
    * Creates a worker thread.
    * @param threadNo
    * @return ServerWorkerThread
    */
   protected abstract QueuedWorkerThread createThread(int threadNo);
	
	
	/**
	 * Starts the server.
	 */
	public final void run() {
		try {
			for (int i = 0; i < numWorkerThreads; i++) {
				threadList.add(createThread(i));
			}

			try {
				ss = new ServerSocket(port, 1000);// backlog of 1000
			} catch (Throwable e) {
				Log.log.write("QueuedSocketServer caught throwable when " + "binding to port", e,
						0);
				Log.log.sync();
				cntrl.shutDown(exit_portInUse);
			}

			while (!fShutDown) {
				try {
					s = ss.accept();
					Log.log.write("Accepted socket connection.<<<<<<<<<<", 5);
					if (queue.chokeMe.currentlyChoking()) {
						Log.log.write("ServerIsChokingRequests", 3);
						while (queue.chokeMe.currentlyChoking()) {
							Thread.sleep(5);
						}
						Log.log.write("ServerHasFinishedChokingRequests", 3);
					}
				} catch (InterruptedException e) {
					if (fShutDown)
						return;
				} catch (SocketException e) {
					if (fShutDown)
						return;
					continue;
				} catch (AccessControlException ace) {
					// if an exception occurs caused by a soft
					// security policy (such as denied socket connection) then
					// just
					// note
					Log.log.write("Connection refused as per security policy.", 3);
					Log.log.write(ace, 3);
					continue;
				}
				Log.log.write("adding socket to queue.", 5);
				queue.addWithNotify(s);
				Log.log.write("added socket to queue.", 5);
			}
		} catch (Throwable e) {
			Log.log.write("QueuedSocketServer caught throwable... accept thread ending", e,
					0);
		}
	}
}
