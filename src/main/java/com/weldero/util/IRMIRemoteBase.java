package com.weldero.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Every method of a remote interface must declare RemoteException.
 */
public interface IRMIRemoteBase extends Remote
{
  /**
   * Verify that the remote object is alive
   */
  public String ping() throws RemoteException;

}
