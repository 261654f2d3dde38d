/*
 * Prints a notice, then forwards the command line unchanged to the RegistryClient in the
 * tools.clients package.
 */
package com.weldero.search.grid;

public class RegistryClient 
{
  public RegistryClient()
  {
    super();
  }

  public static void main(String[] args) 
  {
      System.out.println("RegistryClient has moved to com.weldero.search.tools.clients.RegistryClient");
      com.weldero.search.tools.clients.RegistryClient.main(args);
  }
}
