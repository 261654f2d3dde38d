/*
 * Client-side RMI stub that forwards each RMIIndexEngineInterface call to a remote index engine
 * through the inherited RemoteRef. A static initializer decides once per class load which of two
 * call paths every method takes. One path is the reflective RemoteRef.invoke, given a cached
 * Method and a per-method hash. The other is the stream path: it opens a RemoteCall by index into
 * the operations table, writes the arguments, reads any result and releases the call with done.
 * Both paths share the static useNewInvoke flag, the cached Method and Class fields, hashImpl and
 * operations, so the index each method passes must stay aligned with that method's position in
 * operations.
 */
package com.weldero.search.grid.indexengine;

import com.weldero.search.grid.updatedistributor.RMIUpdateDistributorInterface;
import com.weldero.search.grid.updatedistributor.UpdateData;
import com.weldero.search.index.metadata.MetadataFieldValueList;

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
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no instance state beyond the inherited ref; all call routing data is static and shared by
 * every stub instance.
 */
public final class IndexEngine_Stub
    extends RemoteStub implements RMIIndexEngineInterface, Remote {
  /**
   * Stubs are serialized and sent to clients, so the sending and receiving sides must agree on
   * this value for a stub to deserialize.
   */
  private static final long serialVersionUID = 2;
  /**
   * Chosen once by the static block and read at the start of every method; it becomes true only
   * when the invoke probe and all fifteen method lookups succeed.
   */
  private static boolean useNewInvoke;
  /**
   * Reflective handles for the fifteen remote methods, passed to RemoteRef.invoke on the new path.
   * If the probe fails, none of them is ever assigned, and the old path never reads them.
   */
  private static java.lang.reflect.Method $method_addFields_0;
  private static java.lang.reflect.Method $method_convertReadOnlyIndex_1;
  private static java.lang.reflect.Method $method_endTransaction_2;
  private static java.lang.reflect.Method $method_forceCheckpoint_3;
  private static java.lang.reflect.Method $method_getDumpedGlobal_4;
  private static java.lang.reflect.Method $method_getFieldDefinitions_5;
  private static java.lang.reflect.Method $method_getGlobalFieldNames_6;
  private static java.lang.reflect.Method $method_performGlobalUpdate_7;
  private static java.lang.reflect.Method $method_performLocalUpdate_8;
  private static java.lang.reflect.Method $method_ping_9;
  private static java.lang.reflect.Method $method_registerUpdateDistributor_10;
  private static java.lang.reflect.Method $method_runSearchAgents_11;
  private static java.lang.reflect.Method $method_shouldTimeout_12;
  private static java.lang.reflect.Method $method_shutDown_13;
  private static java.lang.reflect.Method $method_startTransaction_14;
  /**
   * Class objects cached on first use by the ternaries in the static block: each is read if
   * non-null, otherwise loaded with loadClass and stored. A type named many times, such as the
   * index interface, therefore goes through Class.forName only once. The array entries are loaded
   * by JVM descriptor names for Object[], byte[] and byte[][].
   */
  static java.lang.Class class$java$rmi$server$RemoteRef;
  static java.lang.Class class$java$rmi$Remote;
  static java.lang.Class class$java$lang$reflect$Method;
  static java.lang.Class array$Ljava$lang$Object;
  static java.lang.Class class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface;
  static java.lang.Class class$java$util$List;
  static java.lang.Class array$$B;
  static java.lang.Class class$com$opentext$search$grid$updatedistributor$UpdateData$GlobalUpdate;
  static java.lang.Class array$B;
  static java.lang.Class class$com$opentext$search$index$metadata$MetadataFieldValueList;
  static java.lang.Class class$com$opentext$util$IRMIRemoteBase;
  static java.lang.Class class$com$opentext$search$grid$updatedistributor$RMIUpdateDistributorInterface;

  // Use the reflective RemoteRef.invoke when available; otherwise fall back to operation-number calls.
  static {
    // The first getMethod call is only a probe for RemoteRef.invoke(Remote, Method, Object[],
    // long), and its result is discarded. If it throws NoSuchMethodException, control jumps to the
    // catch before any Method field is set. A NoSuchMethodException from any later lookup in this
    // block lands in the same catch.
    try {
      (class$java$rmi$server$RemoteRef != null ?
          class$java$rmi$server$RemoteRef :
          (class$java$rmi$server$RemoteRef = loadClass("java.rmi.server.RemoteRef"))).
          getMethod("invoke", new Class[]{
              class$java$rmi$Remote != null ?
                  class$java$rmi$Remote :
                  (class$java$rmi$Remote = loadClass("java.rmi.Remote")),
              class$java$lang$reflect$Method != null ?
                  class$java$lang$reflect$Method :
                  (class$java$lang$reflect$Method = loadClass("java.lang.reflect.Method")),
              array$Ljava$lang$Object != null ?
                  array$Ljava$lang$Object :
                  (array$Ljava$lang$Object = loadClass("[Ljava.lang.Object;")),
              Long.TYPE});
      // Resolves addFields(List) on the index interface; the interface Class is loaded here on
      // first use and reused by the later lookups through its cache field.
      $method_addFields_0 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("addFields", new Class[]{
              class$java$util$List != null ? class$java$util$List : (
                  class$java$util$List = loadClass("java.util.List"))});
      $method_convertReadOnlyIndex_1 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("convertReadOnlyIndex", new Class[]{});
      // endTransaction takes a primitive boolean, given as Boolean.TYPE, and a byte[][], loaded by
      // the descriptor "[[B" and cached for runSearchAgents as well.
      $method_endTransaction_2 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("endTransaction", new Class[]{
              Boolean.TYPE, array$$B != null ?
                  array$$B :
                  (array$$B = loadClass("[[B"))});
      $method_forceCheckpoint_3 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("forceCheckpoint", new Class[]{});
      $method_getDumpedGlobal_4 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("getDumpedGlobal", new Class[]{});
      $method_getFieldDefinitions_5 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("getFieldDefinitions", new Class[]{});
      $method_getGlobalFieldNames_6 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("getGlobalFieldNames", new Class[]{});
      $method_performGlobalUpdate_7 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("performGlobalUpdate", new Class[]{
              class$com$opentext$search$grid$updatedistributor$UpdateData$GlobalUpdate != null ?
                  class$com$opentext$search$grid$updatedistributor$UpdateData$GlobalUpdate :
                  (class$com$opentext$search$grid$updatedistributor$UpdateData$GlobalUpdate =
                      loadClass("com.weldero.search.grid.updatedistributor.UpdateData$GlobalUpdate"))});
      // Each lookup lists the exact parameter types in order. For performLocalUpdate these are
      // int, byte[], MetadataFieldValueList and byte[]. An interface signature change must be
      // mirrored here, or getMethod throws NoSuchMethodException and every method falls back to
      // the old path.
      $method_performLocalUpdate_8 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("performLocalUpdate", new Class[]{
              Integer.TYPE, array$B != null ? array$B : (array$B = loadClass("[B")),
              class$com$opentext$search$index$metadata$MetadataFieldValueList != null ?
                  class$com$opentext$search$index$metadata$MetadataFieldValueList :
                  (class$com$opentext$search$index$metadata$MetadataFieldValueList =
                      loadClass("com.weldero.search.index.metadata.MetadataFieldValueList")),
              array$B != null ? array$B : (array$B = loadClass("[B"))});
      // ping is resolved against IRMIRemoteBase rather than the index interface, so the Method
      // handed to invoke is that interface's declaration.
      $method_ping_9 =
          (class$com$opentext$util$IRMIRemoteBase != null ?
              class$com$opentext$util$IRMIRemoteBase :
              (class$com$opentext$util$IRMIRemoteBase = loadClass("com.weldero.util.IRMIRemoteBase"))).
          getMethod("ping", new Class[]{});
      $method_registerUpdateDistributor_10 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("registerUpdateDistributor", new Class[]{
              class$com$opentext$search$grid$updatedistributor$RMIUpdateDistributorInterface != null ?
                  class$com$opentext$search$grid$updatedistributor$RMIUpdateDistributorInterface :
                  (class$com$opentext$search$grid$updatedistributor$RMIUpdateDistributorInterface
                      = loadClass(
                      "com.weldero.search.grid.updatedistributor.RMIUpdateDistributorInterface"))});
      $method_runSearchAgents_11 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("runSearchAgents", new Class[]{
              array$$B != null ?
                  array$$B :
                  (array$$B = loadClass("[[B"))});
      $method_shouldTimeout_12 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("shouldTimeout", new Class[]{
              Integer.TYPE});
      $method_shutDown_13 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("shutDown", new Class[]{
              Boolean.TYPE});
      $method_startTransaction_14 = (
          (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface != null ?
              class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface :
              (class$com$opentext$search$grid$indexengine$RMIIndexEngineInterface =
                  loadClass("com.weldero.search.grid.indexengine.RMIIndexEngineInterface")))).
          getMethod("startTransaction", new Class[]{
              Boolean.TYPE});
      // Set last, so the flag turns true only after every Method field above has been filled.
      useNewInvoke = true;
    } catch (NoSuchMethodException e) {
      // Leaves every method on the RemoteCall path, which relies on operations and hashImpl
      // instead of the Method fields.
      useNewInvoke = false;
    }
  }

  /**
   * Takes no reference; RemoteObject's deserialization supplies ref when a stub is read from a
   * stream.
   */
  public IndexEngine_Stub() {

  }

  /**
   * Stores the remote reference as the inherited ref field, through which every stub method sends
   * its calls.
   */
  public IndexEngine_Stub(final RemoteRef ref) {
    super(ref);
  }

  /**
   * Resolves a class by name for the static block. A missing class becomes NoClassDefFoundError,
   * an Error the static block does not catch, so class initialization fails outright instead of
   * falling back.
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Sends the list to the remote engine and returns nothing. The new path hands the argument array
   * and the method hash to RemoteRef.invoke in one call. The old path writes the list as a single
   * object to the call's output stream before invoking.
   */
  public void addFields(final List fields) throws RemoteException {
    try {
      if (useNewInvoke) {
        ref.invoke(this, $method_addFields_0, new Object[]{
            fields}, 8570141380787893621L);
      } else {
        // Index 0 selects the addFields entry of operations, and hashImpl travels with it as the
        // interface hash of the old protocol.
        final RemoteCall call = ref.newCall(this, operations, 0, hashImpl);
        try {
          call.getOutputStream().writeObject(fields);
        } catch (final IOException e) {
          // An IOException while writing arguments becomes MarshalException, a RemoteException
          // subclass, so the outer catch rethrows it unchanged.
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        // A void method reads no result, so the call is released right after invoke.
        ref.done(call);
      }
    } catch (final RuntimeException e) {
      // Runtime and remote exceptions pass through exactly as thrown. Only other checked
      // exceptions, which the interface method does not declare, reach the UnexpectedException
      // wrapper below.
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Takes no arguments: the new path passes null as the argument array, and the old path writes
   * nothing between newCall and invoke.
   */
  public void convertReadOnlyIndex() throws RemoteException {
    try {
      if (useNewInvoke) {
        ref.invoke(this, $method_convertReadOnlyIndex_1, null, -127663403494478843L);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 1, hashImpl);
        ref.invoke(call);
        ref.done(call);
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends a flag and a byte[][] and returns the engine's EndTransactionResult. On the new path the
   * boolean is boxed into the Object array and the returned Object is cast. On the old path the
   * flag is written as a primitive boolean, then the array as an object, then the result is read
   * back as one object.
   */
  public EndTransactionResult endTransaction(
      final boolean flag,
      final byte[][] data)
      throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_endTransaction_2, new Object[]{
            new Boolean(flag),
            data}, -7980857068111608449L);
        return ((EndTransactionResult) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 2, hashImpl);
        try {
          final ObjectOutput out = call.getOutputStream();
          out.writeBoolean(flag);
          out.writeObject(data);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        EndTransactionResult $result;
        try {
          final ObjectInput _in = call.getInputStream();
          // IOException and ClassNotFoundException while reading the result both become
          // UnmarshalException; the second arises when the returned type cannot be resolved
          // locally.
          $result = (EndTransactionResult) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          // done runs in finally, so the call is released whether reading the result succeeds or
          // throws.
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Same shape as convertReadOnlyIndex, using index 3: no arguments and no result on either path.
   */
  public void forceCheckpoint() throws RemoteException {
    try {
      if (useNewInvoke) {
        ref.invoke(this, $method_forceCheckpoint_3, null, 507224686092024690L);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 3, hashImpl);
        ref.invoke(call);
        ref.done(call);
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Returns a byte array read back as one object. Its operations entry spells the signature as
   * "byte getDumpedGlobal()[]", with the array brackets after the parameter list.
   */
  public byte[] getDumpedGlobal() throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_getDumpedGlobal_4, null, -7985613224947337527L);
        return ((byte[]) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 4, hashImpl);
        ref.invoke(call);
        byte[] $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = (byte[]) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Casts the remote result to LinkedList on both paths. Any other List type from the remote side
   * fails with ClassCastException, a RuntimeException that the outer catch passes through
   * unchanged.
   */
  public LinkedList getFieldDefinitions() throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_getFieldDefinitions_5, null, 2855482214730506956L);
        return ((LinkedList) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 5, hashImpl);
        ref.invoke(call);
        LinkedList $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = (LinkedList) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Reads the remote result back as a Collection using index 6; it sends no arguments.
   */
  public Collection getGlobalFieldNames() throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_getGlobalFieldNames_6, null, -1035327666738992998L);
        return ((Collection) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 6, hashImpl);
        ref.invoke(call);
        Collection $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = (Collection) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends one UpdateData.GlobalUpdate and returns GlobalResult. The static block loads the nested
   * class by its binary name with "$", while the operations entry writes it with ".".
   */
  public GlobalResult performGlobalUpdate(final UpdateData.GlobalUpdate update)
      throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_performGlobalUpdate_7, new Object[]{
            update}, 1659850922810750198L);
        return ((GlobalResult) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 7, hashImpl);
        try {
          call.getOutputStream().writeObject(update);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        GlobalResult $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = (GlobalResult) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Forwards four arguments and returns nothing. On the old path they are written in declaration
   * order: the int with writeInt, then the other three as objects.
   */
  public void performLocalUpdate(
      final int id,
      final byte[] data,
      final MetadataFieldValueList metadata,
      final byte[] extraData)
      throws RemoteException {
    try {
      if (useNewInvoke) {
        ref.invoke(this, $method_performLocalUpdate_8, new Object[]{
            new Integer(id),
            data,
            metadata,
            extraData}, -7814945542077967546L);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 8, hashImpl);
        try {
          final ObjectOutput out = call.getOutputStream();
          // Reordering these writes would shift every value on the stream relative to the
          // operation's declared parameter order.
          out.writeInt(id);
          out.writeObject(data);
          out.writeObject(metadata);
          out.writeObject(extraData);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        ref.done(call);
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Returns the String from the remote ping. Index 9 places it between performLocalUpdate and
   * registerUpdateDistributor in operations, even though its Method comes from IRMIRemoteBase.
   */
  public String ping() throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_ping_9, null, -5977121354941433790L);
        return ((String) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 9, hashImpl);
        ref.invoke(call);
        String $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = (String) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends the distributor and returns an int. The new path unboxes the returned Integer. The old
   * path reads a primitive int, so only IOException needs mapping to UnmarshalException.
   */
  public int registerUpdateDistributor(final RMIUpdateDistributorInterface distributor)
      throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_registerUpdateDistributor_10, new Object[]{
            distributor}, -7618962993370370119L);
        return ((Integer) $result).intValue();
      } else {
        final RemoteCall call = ref.newCall(this, operations, 10, hashImpl);
        try {
          call.getOutputStream().writeObject(distributor);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        int $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = _in.readInt();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends a byte[][] and returns an array of Lists. The operations entry spells this as
   * "java.util.List runSearchAgents(byte[][])[]".
   */
  public List[] runSearchAgents(final byte[][] agents) throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_runSearchAgents_11, new Object[]{
            agents}, 5310591124108165370L);
        return ((List[]) $result);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 11, hashImpl);
        try {
          call.getOutputStream().writeObject(agents);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        List[] $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = (List[]) _in.readObject();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } catch (final ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends an int and returns a boolean. The new path boxes the value to Integer and unboxes a
   * Boolean; the old path uses writeInt and readBoolean.
   */
  public boolean shouldTimeout(final int value) throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_shouldTimeout_12, new Object[]{
            new Integer(value)}, 8561090489651654627L);
        // A null result here would throw NullPointerException on unboxing, which passes through as
        // a RuntimeException.
        return ((Boolean) $result).booleanValue();
      } else {
        final RemoteCall call = ref.newCall(this, operations, 12, hashImpl);
        try {
          call.getOutputStream().writeInt(value);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        boolean $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = _in.readBoolean();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends a single flag with no result: boxed to Boolean on the new path, written with
   * writeBoolean on the old one, then the call is released.
   */
  public void shutDown(final boolean flag) throws RemoteException {
    try {
      if (useNewInvoke) {
        ref.invoke(this, $method_shutDown_13, new Object[]{
            new Boolean(flag)}, 4746056803022423817L);
      } else {
        final RemoteCall call = ref.newCall(this, operations, 13, hashImpl);
        try {
          call.getOutputStream().writeBoolean(flag);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        ref.done(call);
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Sends a flag and returns the engine's boolean reply. Operation 14 is the last entry of
   * operations.
   */
  public boolean startTransaction(final boolean flag) throws RemoteException {
    try {
      if (useNewInvoke) {
        final Object $result = ref.invoke(this, $method_startTransaction_14, new Object[]{
            new Boolean(flag)}, 5601078049902223777L);
        return ((Boolean) $result).booleanValue();
      } else {
        final RemoteCall call = ref.newCall(this, operations, 14, hashImpl);
        try {
          call.getOutputStream().writeBoolean(flag);
        } catch (final IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        ref.invoke(call);
        boolean $result;
        try {
          final ObjectInput _in = call.getInputStream();
          $result = _in.readBoolean();
        } catch (final IOException e) {
          throw new UnmarshalException("error unmarshalling return", e);
        } finally {
          ref.done(call);
        }
        return $result;
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Interface hash sent with every RemoteCall on the old path. The reflective path ignores it and
   * sends each method's own hash instead.
   */
  private static final long hashImpl = -1822072718549547336L;

  /**
   * Method signatures in the fixed order the old path indexes into: 0 for addFields through 14 for
   * startTransaction. Every newCall passes this same array, so inserting, removing or reordering
   * an entry changes which remote method each stub method reaches.
   */
  private static final Operation[] operations = {
      new Operation("void addFields(java.util.List)"), new Operation("void convertReadOnlyIndex()"),
      new Operation("com.weldero.search.grid.indexengine.RMIIndexEngineInterface.EndTransactionResult endTransaction(boolean, byte[][])"),
      new Operation("void forceCheckpoint()"), new Operation("byte getDumpedGlobal()[]"),
      new Operation("java.util.LinkedList getFieldDefinitions()"),
      new Operation("java.util.Collection getGlobalFieldNames()"),
      new Operation("com.weldero.search.grid.indexengine.RMIIndexEngineInterface.GlobalResult performGlobalUpdate(com.weldero.search.grid.updatedistributor.UpdateData.GlobalUpdate)"),
      new Operation("void performLocalUpdate(int, byte[], com.weldero.search.index.metadata.MetadataFieldValueList, byte[])"),
      new Operation("java.lang.String ping()"),
      new Operation("int registerUpdateDistributor(com.weldero.search.grid.updatedistributor.RMIUpdateDistributorInterface)"),
      new Operation("java.util.List runSearchAgents(byte[][])[]"),
      new Operation("boolean shouldTimeout(int)"), new Operation("void shutDown(boolean)"),
      new Operation("boolean startTransaction(boolean)")};
}
