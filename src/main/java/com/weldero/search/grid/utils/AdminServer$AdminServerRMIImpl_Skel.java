/*
 * Lets a remote caller run methods on an AdminServerRMIImpl over RMI, on the receiving side.
 * dispatch first works out which of the fourteen operations was asked for. It then reads that
 * operation's arguments from the call's input stream, in the order they were written, and releases
 * the input stream. Next it runs the matching method on the target and writes any return value to
 * the result stream. The operation numbers and hash constants here must match the ones the stub
 * sends, and both must follow the order of the operations table.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;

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

public final class AdminServer$AdminServerRMIImpl_Skel
    implements Skeleton
{
    /**
     * Index in this table is the operation number used by the switch in dispatch; the stub holds
     * an identical table, so reordering one without the other makes calls reach the wrong method.
     */
    private static final Operation[] operations = new Operation[] { new Operation("com.weldero.util.Ini getIni(java.lang.String, java.lang.String)"), new Operation("int getLastExit(java.lang.String, java.lang.String)"), new Operation("int getNextAvailablePort()"), new Operation("int getRMIRegistryPort()"), new Operation("java.lang.String getRootDirectory()"), new Operation("java.lang.String getWorkingDirectory(java.lang.String)"), new Operation("void mkEmptyFile(java.lang.String, java.lang.String)"), new Operation("boolean mkdir(java.lang.String, java.lang.String)"), new Operation("com.weldero.util.Ini newProcessGroup(java.lang.String)"), new Operation("void restartProcess(java.lang.String, java.lang.String)"), new Operation("void setIni(java.lang.String, com.weldero.util.Ini, java.lang.String)"), new Operation("void startProcess(java.lang.String, java.lang.String, com.weldero.search.grid.utils.AdministeredProcess)"), new Operation("void stop(boolean)"), new Operation("void stopProcess(java.lang.String, java.lang.String)") };

    /**
     * Interface hash that callers using numbered operations must send; dispatch compares against
     * the same literal value.
     */
    private static final long interfaceHash = -4320776023806123714L;

    /**
     * A negative opnum means the caller named the method by its per-method hash; a non-negative
     * opnum comes with the interface hash. Exceptions thrown by the target method are not caught
     * here and leave dispatch as they are.
     */
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	// Per-method hash lookup: each constant maps to the index of the same operation in the table,
	// and an unknown hash fails with UnmarshalException before any argument is read.
	if (opnum < 0) {
	    if (hash == 2798435745838474927L)
		opnum = 0;
	    else if (hash == -8306905809804445801L)
		opnum = 1;
	    else if (hash == -6204649037042283511L)
		opnum = 2;
	    else if (hash == -5300972995981387732L)
		opnum = 3;
	    else if (hash == 1408982522489440152L)
		opnum = 4;
	    else if (hash == 3817893427186373760L)
		opnum = 5;
	    else if (hash == -3214993112988621741L)
		opnum = 6;
	    else if (hash == -4949888686457305334L)
		opnum = 7;
	    else if (hash == 5979002234075443590L)
		opnum = 8;
	    else if (hash == -1969089239956473375L)
		opnum = 9;
	    else if (hash == 3204947132429212258L)
		opnum = 10;
	    else if (hash == 3611877307183907300L)
		opnum = 11;
	    else if (hash == -442959396088045460L)
		opnum = 12;
	    else if (hash == 5145137335932795027L)
		opnum = 13;
	    else
		throw new UnmarshalException("invalid method hash");
	} else {
	    // Numbered calls are accepted only when the interface hash matches, so a caller built
	    // against a different interface is rejected with SkeletonMismatchException.
	    if (hash != -4320776023806123714L)
		throw new SkeletonMismatchException("interface hash mismatch");
	}
	// Throws ClassCastException if the registered object is not an AdminServerRMIImpl.
	AdminServer.AdminServerRMIImpl server = (AdminServer.AdminServerRMIImpl) obj;
	switch (opnum) {
	// getIni: two String arguments in, an Ini written back as an object.
	case 0:
	    {
		String $param_String_1;
		String $param_String_2;
		try {
		    ObjectInput in = call.getInputStream();
		    // Read order must equal the stub's write order; a swapped pair would silently pass the
		    // group name as the ini name.
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    // Releasing in finally frees the input stream even when reading fails, and it is
		    // released before the server method runs.
		    call.releaseInputStream();
		}
		Ini $result;
		$result = server.getIni($param_String_1, $param_String_2);
		try {
		    // Passing true marks a normal return; when the server method throws instead, no result
		    // stream is opened here and the exception travels out of dispatch.
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// getLastExit: the int result goes out with writeInt, which the stub's old-style path reads
	// back with readInt.
	case 1:
	    {
		String $param_String_1;
		String $param_String_2;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		int $result;
		$result = server.getLastExit($param_String_1, $param_String_2);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeInt($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// getNextAvailablePort has no arguments, so the input stream is released at once without
	// reading.
	case 2:
	    {
		call.releaseInputStream();
		int $result;
		$result = server.getNextAvailablePort();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeInt($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// getRMIRegistryPort: no arguments, int result.
	case 3:
	    {
		call.releaseInputStream();
		int $result;
		$result = server.getRMIRegistryPort();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeInt($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// getRootDirectory: no arguments, String result written as an object.
	case 4:
	    {
		call.releaseInputStream();
		String $result;
		$result = server.getRootDirectory();
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// getWorkingDirectory: one String argument, String result.
	case 5:
	    {
		String $param_String_1;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		String $result;
		$result = server.getWorkingDirectory($param_String_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// mkEmptyFile returns nothing, but the result stream is still opened so the caller receives a
	// normal-return marker with no value.
	case 6:
	    {
		String $param_String_1;
		String $param_String_2;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		server.mkEmptyFile($param_String_1, $param_String_2);
		try {
		    ObjectOutput out = call.getResultStream(true);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// mkdir: the boolean result is written as a primitive, so it must be read with readBoolean on
	// the other side.
	case 7:
	    {
		String $param_String_1;
		String $param_String_2;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		boolean $result;
		$result = server.mkdir($param_String_1, $param_String_2);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeBoolean($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// newProcessGroup: one String argument, Ini result.
	case 8:
	    {
		String $param_String_1;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		Ini $result;
		$result = server.newProcessGroup($param_String_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		    out.writeObject($result);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// restartProcess: two Strings, no return value.
	case 9:
	    {
		String $param_String_1;
		String $param_String_2;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		server.restartProcess($param_String_1, $param_String_2);
		try {
		    ObjectOutput out = call.getResultStream(true);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// setIni carries an Ini in the middle position; if the Ini class cannot be loaded here,
	// ClassNotFoundException becomes UnmarshalException.
	case 10:
	    {
		String $param_String_1;
		Ini $param_Ini_2;
		String $param_String_3;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_Ini_2 = (Ini) in.readObject();
		    $param_String_3 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		server.setIni($param_String_1, $param_Ini_2, $param_String_3);
		try {
		    ObjectOutput out = call.getResultStream(true);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// startProcess deserializes an AdministeredProcess as its third argument, so that class must
	// be loadable on this side.
	case 11:
	    {
		String $param_String_1;
		String $param_String_2;
		AdministeredProcess $param_AdministeredProcess_3;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		    $param_AdministeredProcess_3 =
			(AdministeredProcess) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		server.startProcess($param_String_1, $param_String_2,
				    $param_AdministeredProcess_3);
		try {
		    ObjectOutput out = call.getResultStream(true);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// stop takes a primitive boolean, read with readBoolean; no class lookup is involved, so only
	// IOException is caught.
	case 12:
	    {
		boolean $param_boolean_1;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_boolean_1 = in.readBoolean();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		server.stop($param_boolean_1);
		try {
		    ObjectOutput out = call.getResultStream(true);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// stopProcess: two Strings, no return value.
	case 13:
	    {
		String $param_String_1;
		String $param_String_2;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_String_1 = (String) in.readObject();
		    $param_String_2 = (String) in.readObject();
		}
		catch (IOException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		catch (ClassNotFoundException e) {
		    throw new UnmarshalException
			("error unmarshalling arguments", e);
		}
		finally {
		    call.releaseInputStream();
		}
		server.stopProcess($param_String_1, $param_String_2);
		try {
		    ObjectOutput out = call.getResultStream(true);
		}
		catch (IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	// Reached when a numbered call names an opnum outside 0 to 13.
	default:
	    throw new UnmarshalException("invalid method number");
	}
    }

    /**
     * Returns a clone so that callers cannot change the shared static table.
     */
    public Operation[] getOperations()
    {
	return (Operation[]) operations.clone();
    }
}
