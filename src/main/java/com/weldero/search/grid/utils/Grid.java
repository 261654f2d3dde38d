/*
 * Builds and controls a search-grid process group, using explicit admin server URLs, a locally
 * started admin server or a preset server list. makeAGrid chooses which processes to create from
 * the ipool mode and the search flag. The constructor checks their counts with verify and adds
 * them all to one AdministeredProcessGroup, on which start and stop act. The public fields keep a
 * reference to each created process, with null for kinds that were not made. main reads the
 * arguments, requires an emailwords file in the working directory, and starts the grid without
 * waiting for it or stopping it.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.rmi.RemoteException;

public class Grid
{
    public static String sArgspec="-d workingdirectory -name processGroupName (-local portForAdminServer | -special ) [-numPart numPartitions] [-useNewCode] [-runsearch] [-inifile ManualOverRideIniFile] [-ipool (only|write) -numMessages numberOfMessages -rate targetRateForIPoolGenerator] [-ipoolini ini]";
    /**
     * Ipool modes: 0 builds the generator and all other processes, 1 builds everything except the
     * generator, and 2 builds only the generator.
     */
    public static final int sIPoolWriteWhileReading=0;
    public static final int sIPoolDoNotGenerate=1;
    public static final int sIPoolGenerationOnly=2;
    public AdministeredProcessGroup fAPG;
    public AdministeredIPoolGenerator fip;
    public AdministeredUpdateDistributor fup;
    public AdministeredIndexEngine[] fies;
    public AdministeredSearchFederator[] fsfs;
    /**
     * Indexed as [federator][partition], so each row holds the search engines that one federator
     * spans.
     */
    public AdministeredSearchEngine[][] fses;

    /**
     * Wraps the single URL in an array, so every process lands on that one server and one
     * federator is used.
     */
    public static Grid getLocalGridWithoutStartingAdminServer(String adminServerRMIURL,String processGroupName,int numPartitions, int numMessages, int messagesPerSecond,String ipoolini,int ipool,boolean search,boolean useNewCode) throws Exception
    {
        String[] admins={adminServerRMIURL};
        return(makeAGrid(admins,processGroupName,numPartitions,1,numMessages,messagesPerSecond,ipoolini,ipool,search,useNewCode));
    }

    /**
     * Defaults to write-while-reading mode with search on.
     */
    public static Grid getLocalGrid(String processGroupName,int numPartitions, int numMessages, int messagesPerSecond,int port,String adminServerRootDirectory,String ipoolini,boolean useNewCode) throws Exception
    {
        return(getLocalGrid(processGroupName,numPartitions,numMessages,messagesPerSecond,port,adminServerRootDirectory,ipoolini,sIPoolWriteWhileReading,true,useNewCode));
    }

    /**
     * Starts a new admin server in this JVM on the given port and root directory and waits three
     * seconds for it to come up. It then addresses that server through localhost on its RMI
     * registry port.
     */
    public static Grid getLocalGrid(String processGroupName,int numPartitions, int numMessages, int messagesPerSecond, int port,String adminServerRootDirectory,String ipoolini,int ipool,boolean search,boolean useNewCode) throws Exception
    {
        AdminServer as=new AdminServer(port,adminServerRootDirectory,0,true);
        as.start();
        GeneralUtils.sleep(3000L); // let it start up
        String adminServerRMIURL="//localhost:"+as.getRMIRegistryPort()+"/"+GridUtilsConstants.sRMIBoundName;
        return(getLocalGridWithoutStartingAdminServer(adminServerRMIURL,processGroupName,numPartitions,numMessages,messagesPerSecond,ipoolini,ipool,search,useNewCode));
    }

    /**
     * Uses a fixed list of five admin servers, or those of the system property specialAdminServers
     * (host:port_host:port_..., as DistributedGrid's -adminservers). The first one hosts the
     * generator, distributor and federator, and partitions cycle over the others.
     */
    public static Grid getOneOffGrid(String processGroupName,int numPartitions, int numMessages, int messagesPerSecond,String ipoolini,int ipool,boolean search,boolean useNewCode) throws Exception
    {
        String cainAdminServer="//203.0.113.1:21346/AdminServer";
        String jhpAdminServer="//203.0.113.2:12346/AdminServer";
        String otsm5AdminServer="//203.0.113.3:12346/AdminServer";
        String otsm6AdminServer="//203.0.113.4:12346/AdminServer";
        String otsm7AdminServer="//203.0.113.5:12346/AdminServer";
        String[] admins={cainAdminServer,jhpAdminServer,otsm5AdminServer,otsm6AdminServer,otsm7AdminServer};
        if(System.getProperty("specialAdminServers")!=null)
            admins=DistributedGrid.parseAdminServers(System.getProperty("specialAdminServers"));
        return(makeAGrid(admins,processGroupName,numPartitions,1,numMessages,messagesPerSecond,ipoolini,ipool,search,useNewCode));
    }
    /**
     * Shortcut for write-while-reading mode with search on.
     */
    public static Grid makeAGrid(String[] adminRMIURLs, String processGroupName, int numPartitions,int numSearchFederators, int numMessages, int messagesPerSecond,String ipoolgen,boolean useNewCode) throws Exception
    {
        return(makeAGrid(adminRMIURLs, processGroupName, numPartitions,numSearchFederators, numMessages, messagesPerSecond,ipoolgen,sIPoolWriteWhileReading,true,useNewCode));
    }

    /**
     * The distributor, index engines, federators and search engines are built unless the mode is
     * generation-only. The generator is built unless the mode is do-not-generate. Every process
     * that is not per partition sits on the first server.
     */
    public static Grid makeAGrid(String[] adminRMIURLs, String processGroupName, int numPartitions,int numSearchFederators, int numMessages, int messagesPerSecond,String ipoolini,int ipool,boolean runSearch,boolean useNewCode) throws Exception
    {
        if(null==adminRMIURLs||adminRMIURLs.length<1)
            throw new SearchRuntimeException("need to define some adminRMIURLs");
        AdministeredUpdateDistributor up=null;
        AdministeredIndexEngine[] ies=null;
        AdministeredIPoolGenerator ip=null;
        AdministeredSearchEngine[][] ses=null;
        AdministeredSearchFederator[] sf=null;
        if(ipool!=sIPoolGenerationOnly)
        {
            up=new AdministeredUpdateDistributor(adminRMIURLs[0],numPartitions);
            up.fUseNewCode=useNewCode;
            up.fUseSystemExitToStopAdminServer=true;
            ies=new AdministeredIndexEngine[numPartitions];
            int adminidx;
            if(runSearch)
            {
                sf=new AdministeredSearchFederator[numSearchFederators];
                ses=new AdministeredSearchEngine[numSearchFederators][];
            }
            else
                numSearchFederators=1;
            for(int sfidx=0;sfidx<numSearchFederators;sfidx++)
            {
                if(runSearch)
                    ses[sfidx]=new AdministeredSearchEngine[numPartitions];
                for(int pidx=0;pidx<numPartitions;pidx++)
                {
                    adminidx=0;
                    // Partitions cycle over servers 1 to len-1. With five servers, partitions 0 to
                    // 3 go to servers 1 to 4 and partition 4 goes back to server 1. Each
                    // partition's search engines share its index engine's server.
                    if(adminRMIURLs.length>1)
                        adminidx=(pidx%(adminRMIURLs.length-1))+1; // put IEs on non admin host
                    else
                        adminidx=0; // but if we're local then we can't do that
                    if(sfidx==0)
                    {
                        ies[pidx]=new AdministeredIndexEngine(adminRMIURLs[adminidx],pidx);
                        ies[pidx].fUseNewCode=useNewCode;
                    }
                    if(runSearch)
                    {
                        // Each federator is created once per row, on the first partition, and
                        // spans all partitions.
                        if(pidx==0)
                            sf[sfidx]=new AdministeredSearchFederator(adminRMIURLs[0],sfidx,numPartitions);
                        ses[sfidx][pidx]=new AdministeredSearchEngine(adminRMIURLs[adminidx],sfidx,pidx);
                    }
                }
            }
        }
        if(ipool!=sIPoolDoNotGenerate)
        {

            ip=new AdministeredIPoolGenerator(adminRMIURLs[0],numMessages,messagesPerSecond,ipoolini);
        }

        Grid retVal=new Grid(processGroupName,ip,up,ies,sf,ses);

        return(retVal);
    }

    /**
     * Checks the counts before storing anything, then adds processes in the order generator,
     * distributor, index engines, federators, then search engines row by row. Null arrays and null
     * processes are skipped.
     */
    public Grid(String processGroupName, AdministeredIPoolGenerator ip,AdministeredUpdateDistributor up,AdministeredIndexEngine[] ies, AdministeredSearchFederator[] sf, AdministeredSearchEngine[][] ses)
    {
        verify(ip,up,ies,sf,ses);
        fip=ip;
        fup=up;
        fies=ies;
        fsfs=sf;
        fses=ses;

        fAPG=new AdministeredProcessGroup(processGroupName,null);
        if(null!=ip)
            fAPG.add(ip);
        if(null!=up)
            fAPG.add(up);
        if(null!=ies)
            for(int i=0;i<ies.length;i++)
                fAPG.add(ies[i]);
        if(null!=sf)
            for(int i=0;i<sf.length;i++)
                fAPG.add(sf[i]);
        if(null!=ses)
            for(int i=0;i<ses.length;i++)
            {
                AdministeredSearchEngine[] s=ses[i];
                for(int j=0;j<s.length;j++)
                {
                    fAPG.add(s[j]);
                }
            }
    }

    /**
     * Requires up whenever ies is given, since up's fNumIEs is read; makeAGrid always builds the
     * two together. The federator check applies only when both federator and engine arrays exist.
     */
    protected void verify(AdministeredIPoolGenerator ip,AdministeredUpdateDistributor up,AdministeredIndexEngine[] ies,AdministeredSearchFederator[] sf,AdministeredSearchEngine[][] ses)
    {
        if(null!=ies)
            if(up.fNumIEs!=ies.length)
                throw new SearchRuntimeException("The number of IEs in the update distributor does not match the number of ies in the grid");

        if(null!=sf&&null!=ses)
            if(sf.length!=ses.length)
                throw new SearchRuntimeException("The number of Search Federators does not match the number of Search Engine groups which span partitions");
    }

    public void start() throws RemoteException
    {
        fAPG.start();
    }

    /**
     * main passes null here when -inifile is absent.
     */
    public void start(Ini overRideIni) throws RemoteException
    {
        // inifile override
        fAPG.start(overRideIni);

    }


    public void stop() throws RemoteException
    {
        fAPG.stop();
    }

    public static void main(String[] args)
    {
        GeneralUtils.checkJavaVersion();
        ArgumentUtil autil = new ArgumentUtil(sArgspec);
        try
        {
            autil.storeArgs(args);
            Grid g= null;
            String directory=autil.getStringArg("d");
            // The grid will not run without a file or directory named emailwords in the working
            // directory, and exits with status 444 instead.
            File e=new File(directory+File.separator+"emailwords");
            if(!e.exists())
            {
                System.err.println("emailwords must exist for the Grid to run");
                System.exit(444);
            }
            // Without -ipool no generator is made, and the message count and rate stay 0. An
            // -ipool value other than write or only keeps this do-not-generate mode but still
            // reads the count (default 1000), the rate (default 20) and the ini.
            int ipool=sIPoolDoNotGenerate;
            int numMessages=0;
            int rate=0;
            String ipoolini="";
            if(autil.argExists("ipool"))
            {
                String ip=autil.getStringArg("ipool");
                if(ip.equals("write"))
                    ipool=sIPoolWriteWhileReading;
                else if(ip.equals("only"))
                    ipool=sIPoolGenerationOnly;
                numMessages=autil.getIntArg("numMessages",1000);
                rate=autil.getIntArg("rate",20);
                ipoolini=autil.getStringArg("ipoolini","");
            }

            boolean runSearch=autil.argExists("runsearch");
            Ini manualOverRideIni=null;
            if(autil.argExists("inifile"))
                manualOverRideIni=new Ini(autil.getStringArg("inifile"));
            boolean useNewCode=autil.argExists("useNewCode");
            if(autil.argExists("local"))
            {
                // -local starts an admin server in this JVM on the given port, default 12345,
                // while -special uses getOneOffGrid's server list. Both default to one partition.
                int port=autil.getIntArg("local",12345);
                g= Grid.getLocalGrid(autil.getStringArg("name"),autil.getIntArg("numPart",1),numMessages,rate,port,directory,ipoolini,ipool,runSearch,useNewCode);
            }
            else
            if(autil.argExists("special"))
                g= Grid.getOneOffGrid(autil.getStringArg("name"),autil.getIntArg("numPart",1),numMessages,rate,ipoolini,ipool,runSearch,useNewCode);
            // main returns right after starting, and the processes are not stopped here.
            g.start(manualOverRideIni);
        }
        catch(InvalidArgumentsException e)
        {
            System.out.println("Usage: "+sArgspec);
            System.exit(128);
        }
        catch(Throwable e)
        {
            System.out.println("Caught throwable");
            e.printStackTrace(System.out);
        }


    }
}
