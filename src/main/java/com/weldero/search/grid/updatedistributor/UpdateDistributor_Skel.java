/*
 * Server-side RMI skeleton that turns an incoming remote call into a call on an UpdateDistributor
 * object. dispatch works out which of four operations is wanted. It uses the per-method hash when
 * opnum is negative, or else the operation number, which is accepted only with a matching
 * interface hash. It then reads the arguments from the call's input stream in declared order and
 * releases that stream. Finally it invokes the server method and writes any result to the result
 * stream.
 */
package com.weldero.search.grid.updatedistributor;

import com.weldero.search.grid.indexengine.RMIIndexEngineInterface;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Date;

final public class UpdateDistributor_Skel implements Skeleton {
    /**
     * Index order matters: each descriptor's position equals the case number dispatch uses for
     * that method.
     */
    private static final Operation[] operations = {
	new Operation("java.lang.String ping()"),
	new Operation("int registerIndexEngine(java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.weldero.search.grid.indexengine.RMIIndexEngineInterface)"),
	new Operation("com.weldero.search.grid.indexengine.RMIIndexEngineInterface restorePartition(java.lang.String, java.lang.String, com.weldero.search.grid.indexengine.RMIIndexEngineInterface, java.util.Date)"),
	new Operation("void restoredPartitionReady(java.lang.String, java.lang.String)")
    };
    
    /**
     * dispatch compares callers that pass a non-negative opnum against a literal equal to this
     * value.
     */
    private static final long interfaceHash = 8272904755315801094L;
    
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash) throws Exception {
	// A negative opnum means the caller named the method by its hash; each known hash maps to one
	// case number, and any other hash is rejected.
	if (opnum < 0) {
	    if (hash == -5977121354941433790L) {
		opnum = 0;
	    } else if (hash == -4509335957702093332L) {
		opnum = 1;
	    } else if (hash == -868274773685026790L) {
		opnum = 2;
	    } else if (hash == 6513815152373392505L) {
		opnum = 3;
	    } else {
		throw new UnmarshalException("invalid method hash");
	    }
	} else if (hash != 8272904755315801094L) {
	    throw new SkeletonMismatchException("interface hash mismatch");
	}
	
	// Throws ClassCastException if the exported object is not an UpdateDistributor.
	UpdateDistributor server = (UpdateDistributor) obj;
	
	switch (opnum) {
	case 0:
	    {
		// ping has no arguments, so the input stream is released at once, before the server method
		// runs.
		theCall.releaseInputStream();
		String result = server.ping();
		try {
		    // The argument true asks for a normal-return stream; an exception thrown by the server
		    // method propagates before this point.
		    ObjectOutput out = theCall.getResultStream(true);
		    out.writeObject(result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;
	    
	case 1:
	    {
		String args1;
		String args2;
		String args3;
		String args4;
		RMIIndexEngineInterface args5;
		// Arguments are read in exactly the declared parameter order; I/O and class-loading
		// failures are both reported as UnmarshalException.
		try {
		    ObjectInput in = theCall.getInputStream();
		    args1 = (String) in.readObject();
		    args2 = (String) in.readObject();
		    args3 = (String) in.readObject();
		    args4 = (String) in.readObject();
		    args5 = (RMIIndexEngineInterface) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    // The finally block releases the input stream even when reading fails, and always
		    // before the server method is invoked.
		    theCall.releaseInputStream();
		}
		int result = server.registerIndexEngine(args1, args2, args3, args4, args5);
		try {
		    ObjectOutput out = theCall.getResultStream(true);
		    // The int result is written as a primitive with writeInt, not wrapped as an object.
		    out.writeInt(result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;
	    
	case 2:
	    {
		String args1;
		String args2;
		RMIIndexEngineInterface args3;
		Date args4;
		try {
		    ObjectInput in = theCall.getInputStream();
		    args1 = (String) in.readObject();
		    args2 = (String) in.readObject();
		    args3 = (RMIIndexEngineInterface) in.readObject();
		    args4 = (Date) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    theCall.releaseInputStream();
		}
		RMIIndexEngineInterface result = server.restorePartition(args1, args2, args3, args4);
		try {
		    ObjectOutput out = theCall.getResultStream(true);
		    out.writeObject(result);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;
	    
	case 3:
	    {
		String args1;
		String args2;
		try {
		    ObjectInput in = theCall.getInputStream();
		    args1 = (String) in.readObject();
		    args2 = (String) in.readObject();
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    theCall.releaseInputStream();
		}
		server.restoredPartitionReady(args1, args2);
		try {
		    // Nothing is returned, but the result stream is still opened to signal normal
		    // completion.
		    theCall.getResultStream(true);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
	    }
	    break;
	    
	default:
	    // Reached when a non-negative opnum above 3 arrives with the correct interface hash.
	    throw new UnmarshalException("invalid method number");
	}
    }
    
    public Operation[] getOperations() {
	// Returns a clone so callers cannot alter the shared static array.
	return (Operation[]) operations.clone();
    }
}
