/*
 * Implements the admin interface on the client side by forwarding each call to the remote
 * AdminServerRMIImpl through the inherited RemoteRef. The static initializer picks the calling
 * style once for all methods. If RemoteRef has the four-argument invoke, each method passes the
 * reflected interface Method, the boxed arguments and a per-method hash, then unboxes the returned
 * Object. Otherwise it opens a numbered RemoteCall carrying the interface hash, writes the
 * arguments, invokes, reads the result and calls done. In every method RuntimeException and
 * RemoteException pass through unchanged, while any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class AdminServer$AdminServerRMIImpl_Stub
    extends RemoteStub
    implements AdminServerRMIInterface, Remote
{
    /**
     * Same order as the receiving side's table; the position of each entry is the operation number
     * passed to newCall.
     */
    private static final Operation[] operations = new Operation[] { new Operation("com.weldero.util.Ini getIni(java.lang.String, java.lang.String)"), new Operation("int getLastExit(java.lang.String, java.lang.String)"), new Operation("int getNextAvailablePort()"), new Operation("int getRMIRegistryPort()"), new Operation("java.lang.String getRootDirectory()"), new Operation("java.lang.String getWorkingDirectory(java.lang.String)"), new Operation("void mkEmptyFile(java.lang.String, java.lang.String)"), new Operation("boolean mkdir(java.lang.String, java.lang.String)"), new Operation("com.weldero.util.Ini newProcessGroup(java.lang.String)"), new Operation("void restartProcess(java.lang.String, java.lang.String)"), new Operation("void setIni(java.lang.String, com.weldero.util.Ini, java.lang.String)"), new Operation("void startProcess(java.lang.String, java.lang.String, com.weldero.search.grid.utils.AdministeredProcess)"), new Operation("void stop(boolean)"), new Operation("void stopProcess(java.lang.String, java.lang.String)") };

    /**
     * Sent with every numbered call; the receiving side rejects the call if its own value differs.
     */
    private static final long interfaceHash = -4320776023806123714L;

    private static final long serialVersionUID = 2;

    /**
     * Set only by the static initializer; true means every method uses the Method-based invoke,
     * false means the numbered RemoteCall path.
     */
    private static boolean useNewInvoke;

    /**
     * Reflected interface methods used only when useNewInvoke is true; the numeric suffix matches
     * the operation number and the table position.
     */
    private static java.lang.reflect.Method $method_getIni_0;

    private static java.lang.reflect.Method $method_getLastExit_1;

    private static java.lang.reflect.Method $method_getNextAvailablePort_2;

    private static java.lang.reflect.Method $method_getRMIRegistryPort_3;

    private static java.lang.reflect.Method $method_getRootDirectory_4;

    private static java.lang.reflect.Method $method_getWorkingDirectory_5;

    private static java.lang.reflect.Method $method_mkEmptyFile_6;

    private static java.lang.reflect.Method $method_mkdir_7;

    private static java.lang.reflect.Method $method_newProcessGroup_8;

    private static java.lang.reflect.Method $method_restartProcess_9;

    private static java.lang.reflect.Method $method_setIni_10;

    private static java.lang.reflect.Method $method_startProcess_11;

    private static java.lang.reflect.Method $method_stop_12;

    private static java.lang.reflect.Method $method_stopProcess_13;

    static {
	// Setting the flag before the interface lookups means that if any getMethod below fails, the
	// catch turns the flag back to false and every call falls back to numbered operations.
	try {
	    // The lookup is only a probe: getMethod throws NoSuchMethodException when RemoteRef lacks
	    // the four-argument invoke, and the returned Method is not used.
	    java.lang.reflect.Method $method = (java.rmi.server.RemoteRef.class).getMethod("invoke", new java.lang.Class[] { java.rmi.Remote.class, java.lang.reflect.Method.class, java.lang.Object[].class, long.class });
	    useNewInvoke = true;
	    $method_getIni_0 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("getIni", new java.lang.Class[] { java.lang.String.class, java.lang.String.class });
	    $method_getLastExit_1 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("getLastExit", new java.lang.Class[] { java.lang.String.class, java.lang.String.class });
	    $method_getNextAvailablePort_2 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("getNextAvailablePort", new java.lang.Class[] {  });
	    $method_getRMIRegistryPort_3 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("getRMIRegistryPort", new java.lang.Class[] {  });
	    $method_getRootDirectory_4 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("getRootDirectory", new java.lang.Class[] {  });
	    $method_getWorkingDirectory_5 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("getWorkingDirectory", new java.lang.Class[] { java.lang.String.class });
	    $method_mkEmptyFile_6 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("mkEmptyFile", new java.lang.Class[] { java.lang.String.class, java.lang.String.class });
	    $method_mkdir_7 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("mkdir", new java.lang.Class[] { java.lang.String.class, java.lang.String.class });
	    $method_newProcessGroup_8 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("newProcessGroup", new java.lang.Class[] { java.lang.String.class });
	    $method_restartProcess_9 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("restartProcess", new java.lang.Class[] { java.lang.String.class, java.lang.String.class });
	    $method_setIni_10 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("setIni", new java.lang.Class[] { java.lang.String.class, com.weldero.util.Ini.class, java.lang.String.class });
	    $method_startProcess_11 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("startProcess", new java.lang.Class[] { java.lang.String.class, java.lang.String.class, com.weldero.search.grid.utils.AdministeredProcess.class });
	    $method_stop_12 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("stop", new java.lang.Class[] { boolean.class });
	    $method_stopProcess_13 = (com.weldero.search.grid.utils.AdminServerRMIInterface.class).getMethod("stopProcess", new java.lang.Class[] { java.lang.String.class, java.lang.String.class });
	}
	catch (NoSuchMethodException e) {
	    // Fallback when the probe, or any interface method lookup, is missing.
	    useNewInvoke = false;
	}
    }

    /**
     * Builds the stub through the no-argument RemoteStub constructor, without a RemoteRef.
     */
    public AdminServer$AdminServerRMIImpl_Stub()
    {
	super();
    }

    /**
     * The given RemoteRef becomes the inherited ref through which every method below sends its
     * call.
     */
    public AdminServer$AdminServerRMIImpl_Stub(RemoteRef ref)
    {
	super(ref);
    }

    /**
     * Remote getIni: on the Method path the hash identifies the operation, and on the numbered
     * path operation 0 does; both paths end with a cast of the returned object to Ini, so a null
     * result stays null.
     */
    public Ini getIni(String $param_String_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_getIni_0,
					    new java.lang.Object[] {
						$param_String_1,
						$param_String_2 },
					    2798435745838474927L);
		return ((Ini) $result);
	    } else {
		// Operation 0 plus the interface hash is what the receiving side's numbered branch
		// expects.
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      0, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    // Argument order must match the receiving side's reads.
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		// Sends the call and waits; an exception thrown by the remote method is rethrown from
		// here.
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((Ini) $result);
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
		    // done runs in finally so the call is released even when reading the return value
		    // fails.
		    ref.done(call);
		}
	    }
	}
	catch (RuntimeException e) {
	    // Unchecked exceptions, including ClassCastException from the result cast, reach the
	    // caller unchanged.
	    throw e;
	}
	catch (RemoteException e) {
	    // RemoteException, including MarshalException and UnmarshalException raised above, is
	    // declared and passes through as is.
	    throw e;
	}
	catch (Exception e) {
	    // Any other checked exception is not declared by the interface, so it is wrapped.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * Remote getLastExit, operation 1: the int travels boxed as Integer on the Method path and as
     * a raw int on the numbered path.
     */
    public int getLastExit(String $param_String_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_getLastExit_1,
			   new java.lang.Object[] { $param_String_1,
						    $param_String_2 },
			   -8306905809804445801L);
		// Unboxing throws NullPointerException if the reply carries null.
		return ((Integer) $result).intValue();
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      1, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    // readInt pairs with the receiving side's writeInt for this operation.
		    int $result = in.readInt();
		    return $result;
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote getNextAvailablePort, operation 2: no arguments, so the Method path passes null
     * instead of an array.
     */
    public int getNextAvailablePort()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_getNextAvailablePort_2, null,
			   -6204649037042283511L);
		return ((Integer) $result).intValue();
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      2, -4320776023806123714L);
		// No output stream is opened, because nothing needs to be written before invoking.
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    int $result = in.readInt();
		    return $result;
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote getRMIRegistryPort, operation 3: same no-argument shape as getNextAvailablePort.
     */
    public int getRMIRegistryPort()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_getRMIRegistryPort_3, null,
			   -5300972995981387732L);
		return ((Integer) $result).intValue();
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      3, -4320776023806123714L);
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    int $result = in.readInt();
		    return $result;
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote getRootDirectory, operation 4: the String comes back as a serialized object on the
     * numbered path.
     */
    public String getRootDirectory()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_getRootDirectory_4, null,
			   1408982522489440152L);
		return ((String) $result);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      4, -4320776023806123714L);
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String) $result);
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote getWorkingDirectory, operation 5: one String argument, String result.
     */
    public String getWorkingDirectory(String $param_String_1)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_getWorkingDirectory_5,
			   new java.lang.Object[] { $param_String_1 },
			   3817893427186373760L);
		return ((String) $result);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      5, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String) $result);
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote mkEmptyFile, operation 6: returns nothing, so the Method path ignores invoke's
     * result.
     */
    public void mkEmptyFile(String $param_String_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.
		    invoke(this, $method_mkEmptyFile_6,
			   new java.lang.Object[] { $param_String_1,
						    $param_String_2 },
			   -3214993112988621741L);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      6, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		ref.invoke(call);
		// There is no return value to read, so done follows invoke directly instead of sitting in
		// a finally block.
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

    /**
     * Remote mkdir, operation 7: the result is boxed as Boolean on the Method path and read with
     * readBoolean on the numbered path.
     */
    public boolean mkdir(String $param_String_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_mkdir_7,
			   new java.lang.Object[] { $param_String_1,
						    $param_String_2 },
			   -4949888686457305334L);
		return ((Boolean) $result).booleanValue();
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      7, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    boolean $result = in.readBoolean();
		    return $result;
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote newProcessGroup, operation 8: one String argument, Ini result.
     */
    public Ini newProcessGroup(String $param_String_1)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result =
		    ref.
		    invoke(this, $method_newProcessGroup_8,
			   new java.lang.Object[] { $param_String_1 },
			   5979002234075443590L);
		return ((Ini) $result);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      8, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((Ini) $result);
		}
		catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return",
						 e);
		}
		finally {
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

    /**
     * Remote restartProcess, operation 9: two Strings, no return value.
     */
    public void restartProcess(String $param_String_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.
		    invoke(this, $method_restartProcess_9,
			   new java.lang.Object[] { $param_String_1,
						    $param_String_2 },
			   -1969089239956473375L);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      9, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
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

    /**
     * Remote setIni, operation 10: the Ini crosses the wire by serialization, between the two
     * Strings.
     */
    public void setIni(String $param_String_1, Ini $param_Ini_2,
		       String $param_String_3)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.
		    invoke(this, $method_setIni_10,
			   new java.lang.Object[] { $param_String_1,
						    $param_Ini_2,
						    $param_String_3 },
			   3204947132429212258L);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      10, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_Ini_2);
		    out.writeObject($param_String_3);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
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

    /**
     * Remote startProcess, operation 11: the AdministeredProcess is serialized and must be
     * deserializable on the server.
     */
    public void startProcess(String $param_String_1, String $param_String_2,
			     AdministeredProcess $param_AdministeredProcess_3)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.
		    invoke(this, $method_startProcess_11,
			   new java.lang.Object[] { $param_String_1,
						    $param_String_2,
						    $param_AdministeredProcess_3 },
			   3611877307183907300L);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      11, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_AdministeredProcess_3);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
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

    /**
     * Remote stop, operation 12: the boolean is boxed for the Method path and written with
     * writeBoolean on the numbered path.
     */
    public void stop(boolean $param_boolean_1)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.
		    invoke(this, $method_stop_12,
			   new java.lang.Object[] { new java.lang.Boolean($param_boolean_1) },
			   -442959396088045460L);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      12, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeBoolean($param_boolean_1);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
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

    /**
     * Remote stopProcess, operation 13: two Strings, no return value.
     */
    public void stopProcess(String $param_String_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.
		    invoke(this, $method_stopProcess_13,
			   new java.lang.Object[] { $param_String_1,
						    $param_String_2 },
			   5145137335932795027L);
	    } else {
		RemoteCall call = ref.newCall((RemoteObject) this, operations,
					      13, -4320776023806123714L);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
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
}
