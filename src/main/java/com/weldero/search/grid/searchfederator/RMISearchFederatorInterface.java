package com.weldero.search.grid.searchfederator;

import com.weldero.search.grid.searchengine.RMISearchEngineInterface;
import com.weldero.util.IRMIRemoteBase;

import java.rmi.RemoteException;

/**
 * Any class implementing this interface will receive request from Search Engines.
 */
public interface RMISearchFederatorInterface extends IRMIRemoteBase {

	/**
	 * Register a Search Engine that is ready for queries with the federator.
	 * @param engineName The logical engine name.
	 * @param rmiHost The RMI host name that the engine is running.
	 * @param callback The RMI callback to the engine.
	 * @throws RemoteException Thrown when there is a problem with the remote call.
	 */
	int registerSearchEngine(String engineName, String rmiHost, RMISearchEngineInterface callback) throws RemoteException;

}
