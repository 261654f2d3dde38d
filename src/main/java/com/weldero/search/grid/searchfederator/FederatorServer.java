/*
 * Runs a queued socket server whose workers are SearchExecutionThread instances. Each worker
 * shares the inherited queue, the engine map passed in and the federator controller.
 * addSearchEngine and shutDown pass a new engine or a stop request to every worker in the
 * inherited thread list. Memory queries are posted on the same queue as client work, and the
 * caller blocks until a worker has run them.
 */
package com.weldero.search.grid.searchfederator;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.searchengine.RMISearchEngineInterface;
import com.weldero.search.tools.profile.PartitionMemoryInformation;
import com.weldero.server.QueuedSocketServer;
import com.weldero.server.QueuedWorkerThread;
import com.weldero.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a server that invokes searches for clients
 */

public class FederatorServer extends QueuedSocketServer {

	/**
	 * Engine map given to each worker when it is created. Engines registered later reach running
	 * workers only through addSearchEngine.
	 */
	protected HashMap seList;
	
	public FederatorServer(
		int port,
		int numWorkerThreads,
		int maxQueueSize,
		SearchFederator cntrl,
		HashMap seList)
		throws IOException {
		super(port, numWorkerThreads, maxQueueSize, cntrl);
		this.cntrl = cntrl;
		this.seList = seList;	
		setName("FS");
	}
	/* (non-Javadoc)
	 * @see com.weldero.server.QueuedSocketServer#createThread(int)
	 */
	protected QueuedWorkerThread createThread(int threadID) {
		SearchExecutionThread thread = null;
		try {
			thread =
				new SearchExecutionThread(
					threadID,
					queue,
					seList,
					(SearchFederator) cntrl);

			// The worker is started here, so the superclass receives a thread that is already
			// running.
			thread.start();
		} catch (SearchRuntimeException e) {
			Log.log.write("Could not create the Search Execution Thread.", 1);
			Log.log.write(e, 1);
			
			// If the worker cannot be built, the controller is shut down with status 149 and null
			// is returned in place of a thread.
			cntrl.shutDown(149);
			
		}
		return thread;
	}
	
	/**
	 * Passes the engine to each worker that currently exists; workers created afterwards get only
	 * what is in seList.
	 */
	public void addSearchEngine( String seName, RMISearchEngineInterface callback ) {
		SearchExecutionThread execThread;
		//notify all execution threads of the new engine
		for( int cnt = 0; cnt < threadList.size(); cnt++ ) {
			execThread = (SearchExecutionThread) threadList.get(cnt);
			execThread.addSearchEngine( seName, callback);
		}
	}
	
	public void shutDown() {
		//we have to stop each search execution thread and the queue must release also
		SearchExecutionThread thread;
		for (Iterator i = threadList.iterator(); i.hasNext();) {
			thread = (SearchExecutionThread) i.next();
			// Worker threads are stopped before super.shutDown, which releases the queue they wait
			// on.
			thread.stopThreads();
		}
		super.shutDown();
	
	}

  public PartitionMemoryInformation[] getPartitionMemoryInformation() {
  	SearchExecutionThread.GetMemInfoCommand cmd = new SearchExecutionThread.GetMemInfoCommand();
  	// The command goes through the shared queue, so it waits behind any client work already
  	// queued.
  	queue.addWithNotify(cmd);
  	// Blocks the caller until a worker has executed the command and filled in its results.
  	cmd.waitTillExecuted();
  	List l = cmd.getResults();
  	return (PartitionMemoryInformation[])l.toArray(new PartitionMemoryInformation[l.size()]);  	 
  }

}
