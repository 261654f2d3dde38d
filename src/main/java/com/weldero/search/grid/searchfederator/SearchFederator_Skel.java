/*
 * Receives remote calls for a SearchFederator object and routes each one to ping or
 * registerSearchEngine, using either an operation number or a method hash. dispatch first resolves
 * which operation is meant and casts the target object. It then reads any arguments from the
 * call's input stream, invokes the server and writes the result to the call's result stream. The
 * order of the descriptors returned by getOperations matches the numbers dispatch switches on.
 */
package com.weldero.search.grid.searchfederator;

public final class SearchFederator_Skel
    implements java.rmi.server.Skeleton
{
    /**
     * Each descriptor's array position is the operation number dispatch uses: index 0 is ping and
     * index 1 is registerSearchEngine.
     */
    private static final java.rmi.server.Operation[] operations = 
    {
	new java.rmi.server.Operation("java.lang.String ping()"),
	new java.rmi.server.Operation("int registerSearchEngine(java.lang.String, java.lang.String, com.weldero.search.grid.searchengine.RMISearchEngineInterface)")
    };
    
    private static final long interfaceHash = -8387684667946720893L;
    
    public java.rmi.server.Operation[] getOperations() {
	// Returns a clone so callers cannot alter the shared static array.
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws java.lang.Exception
    {
	// A negative opnum means the caller named the method by its hash, which is mapped to 0 or 1
	// here; a non-negative opnum is accepted only if the whole-interface hash matches.
	if (opnum < 0) {
	    if (hash == -5977121354941433790L) {
		opnum = 0;
	    } else if (hash == -8837965143599296073L) {
		opnum = 1;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}
	
	com.weldero.search.grid.searchfederator.SearchFederator server = (com.weldero.search.grid.searchfederator.SearchFederator) obj;
	switch (opnum) {
	case 0:	// ping()
	    {
		// ping takes no arguments, so the input stream is released before the server is called.
		call.releaseInputStream();
		java.lang.String $result = server.ping();
		try {
		    java.io.ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 1:	// registerSearchEngine(String, String, RMISearchEngineInterface)
	    {
		java.lang.String $param_String_1;
		java.lang.String $param_String_2;
		com.weldero.search.grid.searchengine.RMISearchEngineInterface $param_RMISearchEngineInterface_3;
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    $param_String_1 = (java.lang.String) in.readObject();
		    $param_String_2 = (java.lang.String) in.readObject();
		    $param_RMISearchEngineInterface_3 = (com.weldero.search.grid.searchengine.RMISearchEngineInterface) in.readObject();
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
		    // Runs in finally so the input stream is released even when reading an argument fails.
		    call.releaseInputStream();
		}
		int $result = server.registerSearchEngine($param_String_1, $param_String_2, $param_RMISearchEngineInterface_3);
		try {
		    java.io.ObjectOutput out = call.getResultStream(true);
		    // The result is a primitive int, so it is written with writeInt rather than
		    // writeObject.
		    out.writeInt($result);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling return", e);
		}
		break;
	    }
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
