package com.weldero.search.grid;

import com.weldero.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * RMI socket factories that can disable the Nagle algorithm
 * (TCP_NODELAY) on the sockets they create.
 *<p>
 * When sUseTCPNoDelay is set, accepted server sockets and created
 * client sockets have TCP_NODELAY turned on.
 */
public class SocketFactory {

  /**
   * Whether TCP_NODELAY is set on created sockets; <code>false</code> by default.
   */
  public static boolean sUseTCPNoDelay = false;

  /**
   * Each factory is created lazily under the class lock, so there is one instance per side.
   */
  private static RMIServerSocketFactory fServer = null;
  private static RMIClientSocketFactory fClient = null;

  /**
   * The server socket factory object, that can create server side sockets
   * that can support the TCPNoDelay feature.
   * @return the server socket factory object
   */
  public static synchronized RMIServerSocketFactory getServerSocketFactory()
  {
	  if (null==fServer)
          fServer = new SFactory();
	  return fServer;
  }

  /**
   * The client socket factory object, that can create client side sockets 
   * that can support the TCPNoDelay feature.
   * @return the client socket factory object
   */
  public static synchronized RMIClientSocketFactory getClientSocketFactory()
  {
	  if (null==fClient)
          fClient = new CFactory();
	  return fClient;
  }

  /**
   * Class for allowing TCPNoDelay to be set when running RMI
   * on the server.
   */
  static protected class SFactory implements RMIServerSocketFactory {

	  /**
	   * Every SFactory has the same hash code and equals every other SFactory, so RMI treats all
	   * of them as one factory.
	   */
	  private int fHashCode = "SFactory".hashCode();
	  /**
	   * Create a server socket on the specified port (port 0 indicates
	   * an anonymous port). 
	   */
	  public ServerSocket createServerSocket(int port) throws IOException
	  {
		  try {
			  // The backlog of 100 pending connections applies whether or not TCP_NODELAY is used.
			  int backlog  = 100;
			  // The flag is read when a socket is created, so changing sUseTCPNoDelay affects only
			  // sockets created afterwards.
			  if (sUseTCPNoDelay) {
				  return new OTServerSocket(port,backlog);
			  }
			  else {
				  return new ServerSocket(port,backlog); // default values
			  }
		  }
		  catch (IOException e) {
			  Log.log.write("Server Socket Factory caught IOException", e, 0);
			  // On failure the IOException is passed on to RMI.
			  throw e;
		  }
	  }

	  /**
	   * Determines if the server socket factory is equivalent to another.
	   * All SFactory objects should match for caching
	   * RMI sockets. 
	   */
	  public boolean equals(Object that) {
		  if ( that instanceof SFactory) {
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Hashcode of the server socket factory, consistent
	   * with the `equals` method.
	   */
	  public int hashCode() {
		  return fHashCode;
	  }

	  /**
	   * Server Socket that has TCP_NODELAY set on every socket
	   * accepted. 
	   */
	  static protected class OTServerSocket extends ServerSocket 
	  {
		  public OTServerSocket(int port) 
			  throws IOException 
		  { 
			  super(port); 
		  }

		  public OTServerSocket(int port, int backlog) throws IOException {
			  super(port, backlog);
		  }

		  public Socket accept() 
			  throws IOException
		  {
			  Socket retVal = super.accept();
			  // TCP_NODELAY is set on each accepted socket before it is returned.
			  retVal.setTcpNoDelay(true);
			  return retVal;
		  }
	  }
  }

  /**
   * Class for allowing TCPNoDelay to be set when running RMI
   * on a client.
   */
  static protected class CFactory implements RMIClientSocketFactory,
	  Serializable
  {
	  private int fHashCode = "CFactory".hashCode();
	  /**
	   * Create a client socket connected to the given host 
	   * and port. 
	   * returns - a socket connected to the specified host and port;
	   * throws the IOException if it could not be created. 
	   */
	  public Socket createSocket(String host, int port) throws IOException
	  {
		  Socket retVal = null;
		  try {
			  retVal = new Socket(host,port);
			  if (sUseTCPNoDelay) {
				  retVal.setTcpNoDelay(true);
			  }
		  }
		  catch (IOException e) {
			  // The failure is logged and rethrown.
			  Log.log.write("Client Socket Factory caught IOException", e, 0); 
			  throw e;
		  }
		  return retVal;
	  }

	  /**
	   * Determines if the client socket factory is equivalent to another.
	   * All CFactory objects should match for caching
	   * RMI sockets. */
	  public boolean equals(Object that) {
		  if ( that instanceof CFactory) {
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Hashcode of the client socket factory, consistent
	   * with the `equals` method.
	   */
	  public int hashCode() {
		  return fHashCode;
	  }
  }
}
