/*
 * Forwards each call on the search-engine remote interface to a server through the RemoteRef held
 * in the inherited ref field, so a caller can hold this object in place of the server. A static
 * initializer picks one of two calling styles once, for all instances. If RemoteRef offers
 * invoke(Remote, Method, Object[], long), each method passes its reflected Method and boxed
 * arguments in one call. Otherwise each method opens a RemoteCall by operation number, writes its
 * arguments to the call's stream, invokes it, reads any result and releases the call with done.
 * Every method rethrows runtime and remote exceptions unchanged and wraps any other checked
 * exception in UnexpectedException.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.QueryDefn;
import com.weldero.search.index.SearchResults;
import com.weldero.search.tools.profile.PartitionMemoryInformation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is the RMI stub class for the RMISearchEngineServer class.
 */
public final class RMISearchEngineServer_Stub
	extends RemoteStub
	implements RMISearchEngineInterface, Remote {
	/**
	 * Operation signatures for the stream-based style. An entry's position here is the opnum its
	 * method passes to newCall; for example, getRegions uses 7. Reordering or inserting entries
	 * without renumbering those calls would send requests to the wrong server operation.
	 */
	private static final Operation[] operations = {
		new Operation("java.util.List dym(java.lang.String)"),
		new Operation("void endSession(java.lang.Integer)"),
		new Operation("com.weldero.search.grid.searchengine.RMISearchEngineInterface.ReturnValue executeQuery(java.lang.Integer, com.weldero.search.index.QueryDefn)"),
		new Operation("java.util.Collection expand(int, com.weldero.search.index.QueryDefn)"),
		new Operation("com.weldero.search.index.SearchResults getData(java.lang.Integer, java.util.ArrayList)"),
		new Operation("com.weldero.search.tools.profile.PartitionMemoryInformation getMemoryInformation()"),
		new Operation("com.weldero.search.index.IndexPerfData getPerformanceData()"),
		new Operation("java.util.Collection getRegions(boolean)"),
		new Operation("com.weldero.search.index.SearchResults getResults(java.lang.Integer, int, int, int)"),
		new Operation("java.lang.String ping()"),
		new Operation("int registerSearchFederator()"),
		new Operation("void resetAllTransactions()"),
		new Operation("void shutDown(boolean)")
	};
	
	/**
	 * Identifies the remote interface when the stream-based style opens a call. Every method
	 * passes this same value with its own opnum, so it has to agree with the value the server side
	 * uses for this interface.
	 */
	private static final long interfaceHash = 8727678501458327935L;
	
	/**
	 * Fixed serialization version for the stub itself, which is passed between virtual machines by
	 * serialization. Changing it makes earlier serialized forms of this stub incompatible.
	 */
	private static final long serialVersionUID = 2;
	
	/**
	 * True only when the static initializer found the four-argument RemoteRef.invoke and resolved
	 * all thirteen interface methods. Every remote method reads it to choose between the
	 * reflective call and the RemoteCall stream protocol.
	 */
	private static boolean useNewInvoke;
	/**
	 * Reflected interface methods, one per remote operation, handed to the reflective invoke to
	 * name the method being called. They are assigned only after every lookup succeeds, so they
	 * stay null when useNewInvoke is false and are then never read.
	 */
	private static java.lang.reflect.Method $method_dym_0;
	private static java.lang.reflect.Method $method_endSession_1;
	private static java.lang.reflect.Method $method_executeQuery_2;
	private static java.lang.reflect.Method $method_expand_3;
	private static java.lang.reflect.Method $method_getData_4;
	private static java.lang.reflect.Method $method_getMemoryInformation_5;
	private static java.lang.reflect.Method $method_getPerformanceData_6;
	private static java.lang.reflect.Method $method_getRegions_7;
	private static java.lang.reflect.Method $method_getResults_8;
	private static java.lang.reflect.Method $method_ping_9;
	private static java.lang.reflect.Method $method_registerSearchFederator_10;
	private static java.lang.reflect.Method $method_resetAllTransactions_11;
	private static java.lang.reflect.Method $method_shutDown_12;
	
	// class variables
	static Class classRemoteRef; // class java.rmi.server.RemoteRef
	/**
	 * Class objects are cached lazily by the static initializer. Each ternary calls classForName
	 * only while its field is still null, so each name is resolved once.
	 */
	static Class classRemote; // interface java.rmi.Remote
	static Class classMethod; // class java.lang.reflect.Method
	static Class arrayObject; // class "[Ljava.lang.Object;"
	static Class classRMISearchEngineInterface; // interface com.weldero.search.grid.searchengine.RMISearchEngineInterface
	static Class classString; // class java.lang.String
	static Class classInteger; // class java.lang.Integer
	static Class classQueryDefn; // class com.weldero.search.index.QueryDefn
	static Class classArrayList; // class java.util.ArrayList
	static Class classIRMIRemoteBase; // interface com.weldero.util.IRMIRemoteBase
	
	static {
		// The four-argument invoke is probed first. If RemoteRef lacks it, getMethod throws
		// NoSuchMethodException before the flag is set, and the catch below leaves the stub on the
		// stream protocol.
		try {
			Class cls[];
			java.lang.reflect.Method mths[];
			(classRemoteRef != null ? classRemoteRef : (classRemoteRef = classForName("java.rmi.server.RemoteRef"))).getMethod("invoke", new
						    Class[]{ classRemote != null ? classRemote : (classRemote = classForName("java.rmi.Remote")), classMethod != null ? classMethod : (classMethod = classForName("java.lang.reflect.Method")), arrayObject != null ? arrayObject : (arrayObject = classForName("[Ljava.lang.Object;")), long.class });
						// The flag is set before the interface lookups, so a NoSuchMethodException
						// from any of them still reaches the catch, which turns the flag back off.
						useNewInvoke = true;
						// Index i in mths matches opnum i in operations. getMethod needs exact
						// parameter types: Integer.TYPE and Boolean.TYPE stand for primitive int
						// and boolean, while the Integer class stands for a boxed parameter. For
						// example, expand takes (int, QueryDefn) but endSession takes (Integer).
						mths = new java.lang.reflect.Method[13];
						cls = new Class[] { classString != null ? classString : (classString = classForName("java.lang.String")) };
						mths[0] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("dym", cls);
						cls = new Class[] { classInteger != null ? classInteger : (classInteger = classForName("java.lang.Integer")) };
						mths[1] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("endSession", cls);
						cls = new Class[] { classInteger != null ? classInteger : (classInteger = classForName("java.lang.Integer")), classQueryDefn != null ? classQueryDefn : (classQueryDefn = classForName("com.weldero.search.index.QueryDefn")) };
						mths[2] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("executeQuery", cls);
						cls = new Class[] { Integer.TYPE, classQueryDefn != null ? classQueryDefn : (classQueryDefn = classForName("com.weldero.search.index.QueryDefn")) };
						mths[3] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("expand", cls);
						cls = new Class[] { classInteger != null ? classInteger : (classInteger = classForName("java.lang.Integer")), classArrayList != null ? classArrayList : (classArrayList = classForName("java.util.ArrayList")) };
						mths[4] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("getData", cls);
						// An empty type array selects the overload with no parameters.
						cls = new Class[] {  };
						mths[5] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("getMemoryInformation", cls);
						cls = new Class[] {  };
						mths[6] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("getPerformanceData", cls);
						cls = new Class[] { Boolean.TYPE };
						mths[7] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("getRegions", cls);
						cls = new Class[] { classInteger != null ? classInteger : (classInteger = classForName("java.lang.Integer")), Integer.TYPE, Integer.TYPE, Integer.TYPE };
						mths[8] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("getResults", cls);
						cls = new Class[] {  };
						// ping is declared on IRMIRemoteBase, so its Method is looked up on that
						// interface rather than on RMISearchEngineInterface.
						mths[9] = (classIRMIRemoteBase != null ? classIRMIRemoteBase : (classIRMIRemoteBase = classForName("com.weldero.util.IRMIRemoteBase"))).getMethod("ping", cls);
						cls = new Class[] {  };
						mths[10] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("registerSearchFederator", cls);
						cls = new Class[] {  };
						mths[11] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("resetAllTransactions", cls);
						cls = new Class[] { Boolean.TYPE };
						mths[12] = (classRMISearchEngineInterface != null ? classRMISearchEngineInterface : (classRMISearchEngineInterface = classForName("com.weldero.search.grid.searchengine.RMISearchEngineInterface"))).getMethod("shutDown", cls);
						// These fields are assigned only after all thirteen lookups have
						// succeeded, so a failure part way through leaves every one of them null.
						$method_dym_0 = mths[0];
						$method_endSession_1 = mths[1];
						$method_executeQuery_2 = mths[2];
						$method_expand_3 = mths[3];
						$method_getData_4 = mths[4];
						$method_getMemoryInformation_5 = mths[5];
						$method_getPerformanceData_6 = mths[6];
						$method_getRegions_7 = mths[7];
						$method_getResults_8 = mths[8];
						$method_ping_9 = mths[9];
						$method_registerSearchFederator_10 = mths[10];
						$method_resetAllTransactions_11 = mths[11];
						$method_shutDown_12 = mths[12];
		} catch (NoSuchMethodException e) {
			// Every method of every instance then uses newCall, invoke(RemoteCall) and done,
			// because the flag is static and is set only in this initializer.
			useNewInvoke = false;
		}
	}
	
	// constructors
	public RMISearchEngineServer_Stub() {}
	
	/**
	 * Stores the given remote reference in the inherited ref field that every remote method calls
	 * through. The no-argument constructor leaves ref null.
	 */
	public RMISearchEngineServer_Stub(RemoteRef ref) {
		super(ref);
	}
	
	// methods
	public List dym(String arg1) throws RemoteException {
		// Returns whatever List the server sends back, through an unchecked cast. A result of
		// another type fails with ClassCastException, which the RuntimeException catch passes
		// through unwrapped.
		try {
			if (useNewInvoke) {
				// The long is passed with the Method so the remote side can select dym(String).
				// Changing this method's signature means this value no longer corresponds to it.
				Object $result = ref.invoke(this, $method_dym_0, new java.lang.Object[] { arg1 }, 3672718709444088656L);
				return ((List) $result);
			} else {
				// In the stream-based style, opnum 0 selects the dym entry in operations.
				RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeObject(arg1);
				}
				catch (IOException e) {
					// Marshalling failures become MarshalException, a RemoteException subtype, so
					// the outer RemoteException catch rethrows them unchanged.
					throw new MarshalException("error marshalling arguments", e);
				}
				// Sends the call and waits for the reply; exceptions raised on the server side are
				// thrown from this call.
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((List) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					// done runs in finally, so the remote reference can clean up or reuse the
					// connection whether reading the result succeeds or fails.
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			// Only checked exceptions that are not RemoteException, such as those the
			// four-argument invoke may throw as plain Exception, reach the UnexpectedException
			// wrap below.
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * A void method reads nothing back, so in the stream style the call is released with done
	 * right after invoke.
	 */
	public void endSession(Integer arg1) throws RemoteException {
		try {
			if (useNewInvoke) {
				// The reflective invoke's return value is discarded because the method is void.
				ref.invoke(this, $method_endSession_1, new java.lang.Object[] { arg1 }, -5682342773164484707L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeObject(arg1);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				ref.done(call);
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public RMISearchEngineInterface.ReturnValue executeQuery(Integer arg1, QueryDefn arg2)
		throws RemoteException {
		try {
			if (useNewInvoke) {
				// Both arguments travel as objects, and the reply is cast to the interface's
				// nested ReturnValue type.
				Object $result = ref.invoke(this, $method_executeQuery_2, new java.lang.Object[] { arg1, arg2 }, 2057185723686630884L);
				return ((RMISearchEngineInterface.ReturnValue) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					// Arguments are written in parameter order, session Integer first and then
					// QueryDefn. The receiving side reads them back in that order, so swapping the
					// writes would mismatch the types.
					out.writeObject(arg1);
					out.writeObject(arg2);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((RMISearchEngineInterface.ReturnValue) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public Collection expand(int arg1, QueryDefn arg2) throws RemoteException {
		try {
			if (useNewInvoke) {
				// The primitive int is boxed for the reflective path. The stream path writes it
				// raw with writeInt, so expand(5, q) sends Integer 5 as an array element in one
				// style and four bytes in the other.
				Object $result = ref.invoke(this, $method_expand_3, new java.lang.Object[] { new Integer(arg1), arg2 }, 8245889386512382971L);
				return ((Collection) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					// writeInt must stay paired with a readInt on the receiving side; using
					// writeObject instead would change the stream layout.
					out.writeInt(arg1);
					out.writeObject(arg2);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((Collection) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public SearchResults getData(Integer arg1, ArrayList arg2) throws RemoteException {
		try {
			if (useNewInvoke) {
				Object $result = ref.invoke(this, $method_getData_4, new java.lang.Object[] { arg1, arg2 }, 9112458045749172247L);
				return ((SearchResults) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeObject(arg1);
					// The ArrayList is serialized whole. A non-serializable element makes
					// writeObject throw an IOException, which becomes MarshalException.
					out.writeObject(arg2);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((SearchResults) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public PartitionMemoryInformation getMemoryInformation() throws RemoteException {
		try {
			if (useNewInvoke) {
				// With no parameters, null is passed as the argument array.
				Object $result = ref.invoke(this, $method_getMemoryInformation_5, null, 8953956691555968988L);
				return ((PartitionMemoryInformation) $result);
			} else {
				// With no parameters, the stream path skips getOutputStream and goes straight to
				// invoke.
				RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((PartitionMemoryInformation) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public IndexPerfData getPerformanceData() throws RemoteException {
		try {
			if (useNewInvoke) {
				Object $result = ref.invoke(this, $method_getPerformanceData_6, null, -6274863584606548425L);
				return ((IndexPerfData) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((IndexPerfData) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public Collection getRegions(boolean arg1) throws RemoteException {
		try {
			if (useNewInvoke) {
				// The boolean is boxed into Boolean for the reflective path and written with
				// writeBoolean for the stream path.
				Object $result = ref.invoke(this, $method_getRegions_7, new java.lang.Object[] { new Boolean(arg1) }, 7390348975362539559L);
				return ((Collection) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeBoolean(arg1);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((Collection) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public SearchResults getResults(Integer arg1, int arg2, int arg3, int arg4)
		throws RemoteException {
		try {
			if (useNewInvoke) {
				// All four arguments become array elements, with the three ints boxed; for
				// example, getResults(id, 0, 10, 1) sends {id, 0, 10, 1}.
				Object $result = ref.invoke(this, $method_getResults_8, new java.lang.Object[] { arg1, new Integer(arg2), new Integer(arg3), new Integer(arg4) }, -4084535326337685655L);
				return ((SearchResults) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					// The Integer is written as an object, followed by three raw ints in parameter
					// order. The receiving side must read them in that same order.
					out.writeObject(arg1);
					out.writeInt(arg2);
					out.writeInt(arg3);
					out.writeInt(arg4);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((SearchResults) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public String ping() throws RemoteException {
		try {
			if (useNewInvoke) {
				// Same no-argument shape as getMemoryInformation, with the reply cast to String.
				Object $result = ref.invoke(this, $method_ping_9, null, -5977121354941433790L);
				return ((String) $result);
			} else {
				RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					Object $result = in.readObject();
					return ((String) $result);
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				}
				catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public int registerSearchFederator() throws RemoteException {
		try {
			if (useNewInvoke) {
				Object $result = ref.invoke(this, $method_registerSearchFederator_10, null, -1000952010789751658L);
				// The reflective path returns a boxed Integer that is unboxed here. A null reply
				// would throw NullPointerException, which passes through the RuntimeException
				// catch.
				return ((Integer) $result).intValue();
			} else {
				RemoteCall call = ref.newCall(this, operations, 10, interfaceHash);
				ref.invoke(call);
				try {
					ObjectInput in = call.getInputStream();
					// The stream path reads a raw int rather than an object, so unlike the
					// object-returning methods there is no ClassNotFoundException to catch.
					return in.readInt();
				}
				catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					ref.done(call);
				}
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public void resetAllTransactions() throws RemoteException {
		try {
			if (useNewInvoke) {
				// No arguments and no result: null is passed as the argument array and nothing is
				// read back.
				ref.invoke(this, $method_resetAllTransactions_11, null, 6721740397044270370L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 11, interfaceHash);
				ref.invoke(call);
				ref.done(call);
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	public void shutDown(boolean arg1) throws RemoteException {
		try {
			if (useNewInvoke) {
				// The boolean is boxed for the reflective path, as in getRegions.
				ref.invoke(this, $method_shutDown_12, new java.lang.Object[] { new Boolean(arg1) }, 4746056803022423817L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 12, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					// Written as a raw boolean, matching the parameter type recorded in the
					// operations table.
					out.writeBoolean(arg1);
				}
				catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				ref.done(call);
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	// static methods
	static Class classForName(String name) {
		// Turns ClassNotFoundException into NoClassDefFoundError. That Error is not handled by the
		// static initializer's NoSuchMethodException catch, so a missing class makes this stub
		// fail to initialize instead of falling back to the stream protocol.
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
