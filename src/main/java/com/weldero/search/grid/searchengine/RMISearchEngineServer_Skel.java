/*
 * Dispatches incoming RMI calls to an RMISearchEngineServer through the java.rmi.server Skeleton
 * protocol. dispatch first resolves an operation number, either from a per-method hash when opnum
 * is negative or by checking the whole-interface hash. It then reads the arguments from the call's
 * input stream in parameter order, releases that stream, runs the server method, and writes the
 * return value to the result stream. Operation numbers are positions in the operations array,
 * which is sorted by method name, so the array, the hash table and the switch cases must stay in
 * step. Read failures become UnmarshalException and write failures become MarshalException;
 * exceptions from server methods propagate out of dispatch unchanged.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.tools.profile.PartitionMemoryInformation;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RMISearchEngineServer_Skel implements Skeleton
{
  /**
   * Index in this array equals the opnum handled by the switch, e.g. 0 is dym and 12 is shutDown.
   */
  private static final Operation[] operations = {
    new Operation( "java.util.List dym(java.lang.String)" ),
    new Operation( "void endSession(java.lang.Integer)" ),
    new Operation( "com.weldero.search.grid.searchengine.RMISearchEngineInterface.ReturnValue executeQuery(java.lang.Integer, com.weldero.search.index.QueryDefn)" ),
    new Operation( "java.util.Collection expand(int, com.weldero.search.index.QueryDefn)" ),
    new Operation( "com.weldero.search.index.SearchResults getData(java.lang.Integer, java.util.ArrayList)" ),
    new Operation( "com.weldero.search.tools.profile.PartitionMemoryInformation getMemoryInformation()" ),
    new Operation( "com.weldero.search.index.IndexPerfData getPerformanceData()" ),
    new Operation( "java.util.Collection getRegions(boolean)" ),
    new Operation( "com.weldero.search.index.SearchResults getResults(java.lang.Integer, int, int, int)" ),
    new Operation( "java.lang.String ping()" ),
    new Operation( "int registerSearchFederator()" ),
    new Operation( "void resetAllTransactions()" ),
    new Operation( "void shutDown(boolean)" )
  };
  
  /**
   * The interface-hash check in dispatch compares against this same value written as a literal, so
   * the two must change together.
   */
  private static final long interfaceHash = 8727678501458327935L;
  
  public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
      throws Exception
  {
    // A negative opnum means the caller identifies the method by its own hash. For example,
    // 3672718709444088656L resolves to 0 (dym); any hash not listed is rejected as invalid.
    if (opnum < 0) {
      if (hash == 3672718709444088656L) {
	opnum = 0;
      } else if (hash == -5682342773164484707L) {
	opnum = 1;
      } else if (hash == 2057185723686630884L) {
	opnum = 2;
      } else if (hash == 8245889386512382971L) {
	opnum = 3;
      } else if (hash == 9112458045749172247L) {
	opnum = 4;
      } else if (hash == 8953956691555968988L) {
	opnum = 5;
      } else if (hash == -6274863584606548425L) {
	opnum = 6;
      } else if (hash == 7390348975362539559L) {
	opnum = 7;
      } else if (hash == -4084535326337685655L) {
	opnum = 8;
      } else if (hash == -5977121354941433790L) {
	opnum = 9;
      } else if (hash == -1000952010789751658L) {
	opnum = 10;
      } else if (hash == 6721740397044270370L) {
	opnum = 11;
      } else if (hash == 4746056803022423817L) {
	opnum = 12;
      } else {
	throw new UnmarshalException("invalid method hash");
      }
    } else {
      // A non-negative opnum is accepted only if the interface hash matches. Its range is not
      // checked here, so an out-of-range number reaches the default case.
      if (hash != 8727678501458327935L)
	throw new SkeletonMismatchException("interface hash mismatch");
    }
    
    // Throws ClassCastException if the exported object is not an RMISearchEngineServer.
    RMISearchEngineServer server = (RMISearchEngineServer) obj;
    
    switch (opnum) {
    case 0:
      {
	String cmd;
	try {
	  cmd = (String) call.getInputStream().readObject();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} catch (ClassNotFoundException classNotFoundException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       classNotFoundException);
	} finally {
	  // Released in finally whether or not the read succeeded, and always before the server method
	  // runs.
	  call.releaseInputStream();
	}
	List result = server.dym(cmd);
	try {
	  // true marks a normal return, so the caller reads the written value as the result.
	  call.getResultStream(true).writeObject(result);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    case 1:
      {
	Integer sessionId;
	try {
	  sessionId = (Integer) call.getInputStream().readObject();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} catch (ClassNotFoundException classNotFoundException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       classNotFoundException);
	} finally {
	  call.releaseInputStream();
	}
	server.endSession(sessionId);
	try {
	  // A void method still opens the result stream, sending a normal-return reply with no value.
	  call.getResultStream(true);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    case 2:
      {
	Integer sessionId;
	QueryDefn queryDefn;
	try {
	  ObjectInput in = call.getInputStream();
	  sessionId = (Integer) in.readObject();
	  queryDefn = (QueryDefn) in.readObject();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} catch (ClassNotFoundException classNotFoundException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       classNotFoundException);
	} finally {
	  call.releaseInputStream();
	}
	RMISearchEngineInterface.ReturnValue ret
            = server.executeQuery(sessionId, queryDefn);
	try {
	  call.getResultStream(true).writeObject(ret);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    case 3:
      {
	int limit;
	QueryDefn qd;
	try {
	  ObjectInput in = call.getInputStream();
	  // Reads must match the order and kinds the caller wrote: a primitive int, then the QueryDefn
	  // object.
	  limit = in.readInt();
	  qd = (QueryDefn) in.readObject();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} catch (ClassNotFoundException classNotFoundException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       classNotFoundException);
	} finally {
	  call.releaseInputStream();
	}
	Collection collection = server.expand(limit, qd);
	try {
	  call.getResultStream(true).writeObject(collection);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    case 4:
      {
	Integer sessionId;
	ArrayList ids;
	try {
	  ObjectInput in = call.getInputStream();
	  sessionId = (Integer) in.readObject();
	  ids = (ArrayList) in.readObject();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} catch (ClassNotFoundException classNotFoundException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       classNotFoundException);
	} finally {
	  call.releaseInputStream();
	}
	SearchResults data = server.getData(sessionId, ids);
	try {
	  call.getResultStream(true).writeObject(data);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    // Methods without arguments release the input stream at once.
    case 5:
      call.releaseInputStream();
      PartitionMemoryInformation memoryInformation
	= server.getMemoryInformation();
      try {
	call.getResultStream(true).writeObject(memoryInformation);
      } catch (IOException iOException) {
	throw new MarshalException("error marshalling return", iOException);
      }
      break;
      
    case 6:
      call.releaseInputStream();
      IndexPerfData performanceData = server.getPerformanceData();
      try {
	call.getResultStream(true).writeObject(performanceData);
      } catch (IOException iOException) {
	throw new MarshalException("error marshalling return", iOException);
      }
      break;
      
    case 7:
      {
	boolean allRegionsAndFields;
	try {
	  // readBoolean cannot raise ClassNotFoundException, so only IOException is caught here.
	  allRegionsAndFields = call.getInputStream().readBoolean();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} finally {
	  call.releaseInputStream();
	}
	Collection regions = server.getRegions(allRegionsAndFields);
	try {
	  call.getResultStream(true).writeObject(regions);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    case 8:
      {
	Integer sessionId;
	int startOffset;
	int numResults;
	int maxResults;
	try {
	  // The session id comes first as an object, then the three ints in parameter order.
	  ObjectInput in = call.getInputStream();
	  sessionId = (Integer) in.readObject();
	  startOffset = in.readInt();
	  numResults = in.readInt();
	  maxResults = in.readInt();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} catch (ClassNotFoundException classNotFoundException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       classNotFoundException);
	} finally {
	  call.releaseInputStream();
	}
	SearchResults results
	    = server.getResults(sessionId, startOffset, numResults, maxResults);
	try {
	  call.getResultStream(true).writeObject(results);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    case 9:
      call.releaseInputStream();
      String pingResult = server.ping();
      try {
	call.getResultStream(true).writeObject(pingResult);
      } catch (IOException iOException) {
	throw new MarshalException("error marshalling return", iOException);
      }
      break;
      
    case 10:
      call.releaseInputStream();
      int registerSearchFederator = server.registerSearchFederator();
      try {
	// A primitive int result is written with writeInt, not writeObject.
	call.getResultStream(true).writeInt(registerSearchFederator);
      } catch (IOException iOException) {
	throw new MarshalException("error marshalling return", iOException);
      }
      break;
      
    case 11:
      call.releaseInputStream();
      server.resetAllTransactions();
      try {
	call.getResultStream(true);
      } catch (IOException iOException) {
	throw new MarshalException("error marshalling return", iOException);
      }
      break;
      
    case 12:
      {
	boolean restart;
	try {
	  restart = call.getInputStream().readBoolean();
	} catch (IOException iOException) {
	  throw new UnmarshalException("error unmarshalling arguments",
				       iOException);
	} finally {
	  call.releaseInputStream();
	}
	// The reply is written only after server.shutDown returns.
	server.shutDown(restart);
	try {
	  call.getResultStream(true);
	} catch (IOException iOException) {
	  throw new MarshalException("error marshalling return", iOException);
	}
      }
      break;
      
    // Reached by an interface-hash call whose opnum lies outside 0 to 12.
    default:
      throw new UnmarshalException("invalid method number");
    }
    
  }
  
  /**
   * Returns a copy of the array so callers cannot replace entries in the shared static table.
   */
  public Operation[] getOperations() {
    return (Operation[]) operations.clone();
  }
}
