package com.weldero.server;

import com.weldero.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * QueuedWorkerThread is an abstract class that serves as the base of threads
 * that work on a queue-serviced server. Objects that are waiting on the queue
 * are either Sockets or Commands. In both cases, if the object is a socket, the
 * handleRequest() method is called. If the object is a Command, then run() is
 * called on it. The abstract class provides a shutdown mechanism and a
 * mechanism for handling unknown objects waiting on the queue.
 * 
 */
public abstract class QueuedWorkerThread extends Thread {

	protected SynchronizedQueue queue;

	protected int threadNo;

	protected boolean fShutDown;

	/**
	 * Command is the abstract command object waited for on the work queue. It
	 * allows clients to wait until the command has been executed.
	 */
	public static abstract class Command {
		private boolean fExecuted = false;

		private Object fExecutedLock = new Object();

		public abstract void run();

		/**
		 * Block until the command has been executed.
		 */
		public void waitTillExecuted() {
			// Wait until fExecuted is true
			while (true) {
				synchronized (fExecutedLock) {
					if (fExecuted)
						break;

					// Otherwise, try to wait to be notified of change
					try {
						fExecutedLock.wait(100);
					} catch (InterruptedException e) {
						Log.log.write(e);
					}
				}
			}
		}

		/**
		 * Called by run() on a command when it has finished executing.
		 */
		protected void setExecuted() {
			synchronized (fExecutedLock) {
				fExecuted = true;
				fExecutedLock.notifyAll();
			}
		}
	}

	/**
	 * Default Constructor.
	 * 
	 * @param threadNo
	 *            An numeric identifier for debugging purposes.
	 * @param sq
	 *            The SynchronizedQueue that this thread operates with.
	 */
	public QueuedWorkerThread(int threadNo, SynchronizedQueue sq) {
		this.threadNo = threadNo;
		queue = sq;
		fShutDown = false;
	}

	/**
	 * Request that this thread shut down. This is done softly - the thread will
	 * continue to process a request if there is one currently being processes,
	 * but the thread stops accepting requests.
	 */
	public void shutDown() {
		fShutDown = true;
		// notify and wake up the thread from the work queue
		interrupt();
	}

	/**
	 * Handle a request.
	 * 
	 * @param s
	 *            The socket the request arrived on. Do not close this socket
	 *            when done - that will happen automatically.
	 * @throws InterruptedException
	 *             If the implementation uses wait and notify, and a thread
	 *             interrupts it, the correct practice is for the implementation
	 *             to rethrow the exception. HandleRequest should throw the
	 *             exception out.
	 */
	public abstract void handleRequest(Socket s) throws InterruptedException;

	/**
	 * Called to handle exceptions that occur when running a method on the
	 * object retrieved from the queue.
	 * 
	 * @param e
	 *            The throwable to handle. Implementations are expected to log
	 *            it.
	 */
	public void handleThrowable(Throwable e) {
		Log.log.write("Queued Worker Thread caught throwable", e, 1);
	}

	/**
	 * Called when retrieved object was a Socket that is finished being used.
	 * Implements close of socket.
	 * 
	 * @param s
	 *            The socket to close.
	 * @param normalTermination
	 *            True if closing socket due to normal termination, false if
	 *            closing due to an abnormal event such as an interrupt.
	 */
	public void closeSocket(Socket s, boolean normalTermination) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			//ignore
		}
	}

	/**
	 * Continuously waits on the queue for a Socket or Command. The techniques
	 * requires of the objects stored on the queue are described in the class
	 * description.
	 */
	public final void run() {
		Socket socket = null;
		boolean normalTermination = true;

		Log.log.write("QueuedWorkerThread started: ", Integer.toString(threadNo),
				4);

		while (!fShutDown) {
			try {
				normalTermination = true;

				Object nextObject = queue.waitForNextObject();
				
				if (nextObject instanceof Socket) {
					socket = (Socket) nextObject;
					// handle the incoming request
					handleRequest(socket);
				} else if (nextObject instanceof Command) {
					((Command) nextObject).run();
				} else {
					Log.log.write("Got object of unknown type out of work queue",
							4);
				}
			} catch (InterruptedException e) {
				// interrupted the thread should just return handle
				normalTermination = false;
				if (fShutDown)
					return;
			} catch (Throwable e) {
				// Don't kill thread when exception occurs
				normalTermination = false;
				handleThrowable(e);
			} finally {
				closeSocket(socket, normalTermination);
			}
		}
	}
}
