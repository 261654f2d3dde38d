package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Creates and finds the RMI registry of this machine.
 */
public class RMIRegistry
{
  protected RMIRegistry()
  {
  }

  /**
   * Creates a registry on the given port after recording the policy and codebase.
   */
  public static Registry createRegistry(int port, String policyURL, String codebaseURL) throws RemoteException
  {
    setProperties(policyURL, codebaseURL);
    Log.log.write("creating the RMI registry on port " + port, 4);
    return LocateRegistry.createRegistry(port);
  }

  /**
   * Finds the registry on the given port of this machine; failure is a SearchRuntimeException.
   */
  public static Registry getRegistry(int port, String policyURL, String codebaseURL)
  {
    setProperties(policyURL, codebaseURL);
    try
    {
      return locate(port);
    }
    catch (RemoteException e)
    {
      throw new SearchRuntimeException("unable to locate the RMI registry on port " + port, e);
    }
  }

  public static Registry locate(int port) throws RemoteException
  {
    return LocateRegistry.getRegistry(port);
  }

  protected static void logRetryAndWait()
  {
    Log.log.write("retrying in one second", 3);
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
    }
  }

  private static void setProperties(String policyURL, String codebaseURL)
  {
    if (policyURL != null)
      System.setProperty("java.security.policy", policyURL);
    if (codebaseURL != null)
      System.setProperty("java.rmi.server.codebase", codebaseURL);
  }
}
