package com.weldero.search.tools.clients;

import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * A tool used to introspect an rmi registry.  Connects to a registry 
 * and then lists what is bound in it.
 */
public class RegistryClient {

   public static String sArgsspec = "[-h host] -p port";
   protected ArgumentUtil fAutil;
   protected int fPort;
   protected String fHost;

   /**
    * Constructor.
    * @param autil The parsed command line arguments.
    */
   public RegistryClient(ArgumentUtil autil) {
      fAutil = autil;
      // When the arguments are absent, the port defaults to 1099, the standard RMI registry port,
      // and the host defaults to localhost.
      fPort = fAutil.getIntArg("p", 1099);
      fHost = fAutil.getStringArg("h", "localhost");
   }


   /**
    * Check if the host string doesn't equate to localhost.  If not we get ready
    * to whine.
    */
   protected boolean isLocalHost() throws UnknownHostException {

      // A host name can resolve to several addresses, and any loopback address among them makes it
      // count as local. An unresolvable name throws UnknownHostException.
      InetAddress[] addresses = InetAddress.getAllByName(fHost);
      for ( int i = 0; i < addresses.length; i++ ) {
         if ( addresses[i].isLoopbackAddress() ) {
           return true;
         }
      }

      return false;
   }



   /**
    * Get an rmi registry at host and port and write out list. 
    */
   public void getRegistry() {
      System.out.println("getting registry on " + fHost + ":" + fPort);
      Registry r = null;

      try {
         // check if the host string doesn't equate to localhost.  if not we get
         // ready to whine.

         if ( ! isLocalHost() ) {
            // A non-local host only triggers a warning, and the lookup still proceeds.
            System.out.println("If the host you are asking me to 'get' is not the host on which you are running" +
                    " this tool.  Don't expect this to work.");
         }

         System.out.println("Attempting to get rmi registry");
            // LocateRegistry.getRegistry builds a stub without contacting the registry, so
            // connection failures surface at r.list() below.
            r = LocateRegistry.getRegistry(fHost, fPort);
         if ( r != null ) {
            System.out.println("got rmi registry");
         }

         //
         // get a list of the bound items
         //
         System.out.println("Attempting to get a list of bound items from the rmi registry.");
         writelist(r.list());


      } catch (Throwable e) {
         // Any failure, including errors, is printed with its stack trace, and the method then
         // returns normally.
         System.out.println("Caught throwable: " + e.getMessage());
         e.printStackTrace(System.out);
      }

      System.out.println("finished getting registry");
      System.out.println("");
   }



   /**
    * Write out list of bound items.
    */
   protected void writelist(String[] bound) {
      System.out.println("List retrieved.  Number of bound items: " + bound.length);
      for ( int i = 0; i < bound.length; i++ ) {
         System.out.println("  " + bound[i]);
      }
   }



   /**
    * Protected getter for url we use to reach the registry.
    */
   protected String getURL() {
      // For example, host localhost and port 1099 give //localhost:1099, which Naming.list
      // resolves to that registry.
      return "//" + fHost + ":" + fPort;
   }


   /**
    * Get an rmi registry at host and port and write out list.  Assumes registry
    * already exists.
    */
   public void pingRegistry() {
      String url = getURL();
      System.out.println("pinging registry via " + url);
      try {
         //
         // get a list of the bound items
         //
         System.out.println("Attempting to get a list of bound items from the rmi registry.");
         writelist(Naming.list(url));


      } catch (Throwable e) {
         System.out.println("Caught throwable: " + e.getMessage());
         e.printStackTrace(System.out);    
      }

      System.out.println("finished pinging registry");
      System.out.println("");
   }



   /**
    * Executable entry point.
    */
   public static void main(String[] args) {
      ArgumentUtil autil = new ArgumentUtil(sArgsspec);
      try { 
         autil.storeArgs(args);
      } catch ( InvalidArgumentsException e ) {
         System.out.println ("Usage: " + sArgsspec);
         // Exit status 255 marks a usage error.
         System.exit(255);
      }

      RegistryClient rc = new RegistryClient(autil);
      // The Naming lookup runs first, then the direct registry lookup. Each one catches its own
      // failures, so both always run.
      rc.pingRegistry();
      rc.getRegistry();
   }

}
