/*
 * Starts a fixed layout of administered processes across the admin servers given on the command
 * line. It then waits for a quit command on standard input and stops them. main parses the servers
 * into RMI URLs. createProcessGroup puts one IPool generator and one update distributor on the
 * first server, then one index engine per partition. With -runSearch it adds a search federator
 * and one search engine per partition, and wraps the whole array in a process group. start and
 * stop only work after createProcessGroup has set that group, and the static sUseNewCode must be
 * set before it runs because the factory methods copy it into new processes.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.GeneralUtils;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DistributedGrid
{
    public static final String sArgSpec="-adminservers host:port_host:port_host:port [-ipoolini ini] [-n numPartitions] [-r targetMessageRate] [-runSearch] [-useNewCode]";
    public static String sProcessGroupName="DistributedGrid";
    /**
     * Shared by all instances and read by getIndexEngine and getUpdateDistributor as they build
     * processes. The value is copied at build time, so changing it after createProcessGroup does
     * not affect the group already built.
     */
    public static boolean sUseNewCode=false;
    /**
     * RMI URLs of the form //host:port/AdminServer. Element 0 hosts the generator and the update
     * distributor, and it must exist because createProcessGroup reads it unconditionally.
     */
    protected String[] fAdminRMIURLs;
    protected AdministeredProcessGroup fProcessGroup;
    protected int fNumPartitions;
    protected boolean fRunSearch;
    protected int fRate;
    protected String fIpoolInifile;

    public DistributedGrid(String[] adminRMIURLs,int numPartitions,int rate,boolean runSearch,String inifile)
    {
        fAdminRMIURLs=adminRMIURLs;
        fNumPartitions=numPartitions;
        fRunSearch=runSearch;
        fRate=rate;
        fIpoolInifile=inifile;
    }

    /**
     * Fills a slot array in a fixed order: slot 0 is the generator, slot 1 the distributor, slots
     * 2 to 1+n the index engines, then the federator and n search engines. With n=2 and search on,
     * the size is 2*2+1+2=7, the federator takes slot 4 and slots 5 and 6 hold the search engines.
     * This must be called before start or stop, which use fProcessGroup.
     */
    protected void createProcessGroup() throws Exception
    {
        int numProcesses=fNumPartitions;
        if(fRunSearch)
        {
            numProcesses*=2;
            numProcesses++; // for the search federator
        }
        numProcesses+=2;// for the ipoolgen & the up dist
        AdministeredProcess[] ps=new AdministeredProcess[numProcesses];

        // ipoolgen
        AdministeredIPoolGenerator ipg=getIPoolGenerator(fAdminRMIURLs[0]);
        ipg.fNumMessages=-1; // forever
        ipg.fTargetRate=fRate;
        ps[0]=ipg;

        // up dist
        AdministeredUpdateDistributor up=getUpdateDistributor(fAdminRMIURLs[0],fNumPartitions);
        ps[1]=up;

        // index engines
        int processIdx=0;
        int adminidx;
        int ieIdx=0;
        processIdx=2;
        // The first admin server is skipped when there are others, so index engines go round-robin
        // over servers 1..len-1 by partition, as search engines do below. With 3 servers,
        // partition 0 goes to server 1 and partition 1 to server 2.
        while(processIdx<(2+fNumPartitions))
        {
            if(fAdminRMIURLs.length==1)
                adminidx=0;
            else
                adminidx=(ieIdx%(fAdminRMIURLs.length-1))+1;
            ps[processIdx]=getIndexEngine(fAdminRMIURLs[adminidx],ieIdx);
            processIdx++;ieIdx++;
        }

        if(fRunSearch)
        {
            int seIdx=0;
            // search federator
            ps[processIdx]=new AdministeredSearchFederator(fAdminRMIURLs[processIdx%fAdminRMIURLs.length],0,fNumPartitions);
            processIdx++;

            // search engines
            while(processIdx<numProcesses)
            {
                if(fAdminRMIURLs.length==1)
                    adminidx=0;
                else
                    adminidx=(seIdx%(fAdminRMIURLs.length-1))+1; // the server of its index engine
                ps[processIdx]=getSearchEngine(fAdminRMIURLs[adminidx],0,seIdx);
                processIdx++;seIdx++;
            }
        }
        fProcessGroup=new AdministeredProcessGroup(sProcessGroupName, ps);
    }

    public AdministeredProcess getIndexEngine(String adminRMIURL, int indexEngineIndex) throws Exception
    {
        AdministeredIndexEngine ie=new AdministeredIndexEngine(adminRMIURL,indexEngineIndex);
        ie.fUseNewCode=sUseNewCode;
        return(ie);
    }

    public AdministeredProcess getSearchEngine(String adminRMIURL, int searchFederatorIndex, int searchEngineIndex) throws Exception
    {
        return new AdministeredSearchEngine(adminRMIURL,searchFederatorIndex,searchEngineIndex);
    }

    public AdministeredProcess getSearchFederator(String adminRMIURL, int searchFederatorIndex, int numPartitions) throws Exception
    {
        return new AdministeredSearchFederator(adminRMIURL,searchFederatorIndex,numPartitions);
    }

    public AdministeredIPoolGenerator getIPoolGenerator(String adminRMIURL) throws Exception
    {
        return new AdministeredIPoolGenerator(adminRMIURL,fIpoolInifile);
    }

    public AdministeredUpdateDistributor getUpdateDistributor(String adminRMIURL,int numPartitions) throws Exception
    {
        AdministeredUpdateDistributor up=new AdministeredUpdateDistributor(adminRMIURL,numPartitions);
        up.fUseNewCode=sUseNewCode;
        up.fStopAllAdminServerProcessesWhenExiting=false;
        return up;
    }
    
    /**
     * Prints the servers involved and delegates to the group. fProcessGroup stays null until
     * createProcessGroup has run.
     */
    public void start() throws Exception
    {
        System.out.println("starting processes in processgroup "+sProcessGroupName+" on adminservers");
        for(int i=0;i<fAdminRMIURLs.length;i++)
        {
            System.out.println("\t"+fAdminRMIURLs[i]);
        }
        fProcessGroup.start();
    }
    
    public void stop() throws Exception
    {
        System.out.println("stopping processes in processgroup "+sProcessGroupName+" on adminservers");
        for(int i=0;i<fAdminRMIURLs.length;i++)
        {
            System.out.println("\t"+fAdminRMIURLs[i]);
        }
        fProcessGroup.stop();
    }

    /**
     * Splits on '_' between servers and on ':' between host and port. For example,
     * "alpha:5000_beta:6000" gives //alpha:5001/AdminServer and //beta:6001/AdminServer. An entry
     * without a colon raises ArrayIndexOutOfBoundsException and a non-numeric port raises
     * NumberFormatException. Grid.getOneOffGrid also uses this for the specialAdminServers
     * property.
     */
    static protected String[] parseAdminServers(String adminservers)
    {
        String[] hosts=adminservers.split("_");
        String[] adminRMIURLs=new String[hosts.length];
        for(int i=0;i<hosts.length;i++)
        {
            String[]hostport=hosts[i].split(":");
            // the RMI registry listens one port above the admin server port
            int registryPort=Integer.parseInt(hostport[1])+1;
            adminRMIURLs[i]="//"+hostport[0]+":"+registryPort+"/"+GridUtilsConstants.sRMIBoundName;
        }
        return adminRMIURLs;
    }

    /**
     * Blocks on standard input. Only the exact line "kill all", the end of the input or a read error
     * ends the wait, and the prompt is printed again before every read.
     */
    static protected void waitForQuit()
    {
        BufferedReader inReader=new BufferedReader(new InputStreamReader(System.in));
        String line=null;
        while(true)
        {
            System.out.println("Command line will hang until \"kill all\" received.");
            try
            {
                line=inReader.readLine();
                if(line==null || line.equals("kill all"))
                    break;
            }
            catch(IOException e)
            {
                System.out.println("caught IOException... killing all processes");
                break;
            }
        }        
    }

    public static void main(String[] args)
    {
        GeneralUtils.checkJavaVersion();
        ArgumentUtil autil = new ArgumentUtil(sArgSpec);
        try
        {
            autil.storeArgs(args);
            // The static flag is set before the grid is built because createProcessGroup copies it
            // into the index engines and the update distributor. The defaults are two partitions,
            // rate 10 and an empty IPool ini.
            sUseNewCode=autil.argExists("useNewCode");
            String[] adminRMIUrls=parseAdminServers(autil.getStringArg("adminservers"));
            DistributedGrid dg=new DistributedGrid(adminRMIUrls,autil.getIntArg("n",2),autil.getIntArg("r",10),autil.argExists("runSearch"),autil.getStringArg("ipoolini",""));
            dg.createProcessGroup();
            dg.start();
            // Processes keep running until waitForQuit returns. stop is reached only on that path,
            // so an exception from start or any earlier step skips it.
            waitForQuit();
            dg.stop();
        }
        catch(InvalidArgumentsException e)
        {
            // Argument errors reported as InvalidArgumentsException print the usage and end main
            // without stopping anything.
            System.out.println("Usage: "+sArgSpec);
            System.out.println("To run the distributed grid, you must first have the admin servers running");
        }
        catch(Throwable e)
        {
            System.out.println("Caught throwable "+e.getMessage());
            e.printStackTrace();
        }
        
    }
}
