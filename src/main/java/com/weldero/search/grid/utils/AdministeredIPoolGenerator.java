/*
 * Configures a child JVM that fills an IPool with synthetic email records at a target rate, and
 * holds the code that child runs. The outer class, through its AdministeredProcess base, names the
 * nested IPoolGenerator as main class and passes it -port and -ipoolini arguments. It either
 * writes default [IPoolGenerator] and [EmailGenerator] sections into the shared ini or copies in a
 * given ini file. IPoolGenerator.main reads that ini and builds the generator with an EmailSource,
 * and start() writes entries in nested connection, transaction, object and message loops, sleeping
 * to hold the rate. EmailSource keeps state between calls: for each message getId must run first,
 * because it picks the operation and id that the other getters then use.
 */
package com.weldero.search.grid.utils;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridProcessBase;
import com.weldero.search.util.IPool;
import com.weldero.search.util.IPoolException;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.server.ServerController;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.UTF8;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

public class AdministeredIPoolGenerator extends AdministeredProcess implements
    GridUtilsConstants, Serializable
{
    // subdirectory of the process group's working directory that holds the IPool
    public String fIPoolSubdir = "ipool";
    
    /**
     * Written as IPoolWriteArea and passed by the child to ip.connect together with the pool
     * directory.
     */
    public String fIPoolWriteArea = "1000_1";
    
    /**
     * Written as NumberOfMessages only when no ini file is given; the child reads it back as
     * fTotalNumberMessages.
     */
    public int fNumMessages;
    /**
     * Written as MessagesPerSecond only when no ini file is given; the child reads it back as
     * fTargetEntriesPerSecond.
     */
    public int fTargetRate;
    
    /**
     * Null or empty selects the generated default settings; any other value is passed to the child
     * as -ipoolini and merged into the global ini.
     */
    public String fIniFileName = "";
    
    /**
     * Leaves the admin URL and settings unset, so init must be called before the process is used.
     */
    public AdministeredIPoolGenerator() throws NotBoundException,
            RemoteException, MalformedURLException
    {
        super();
    }
    
    /**
     * @param adminRMIURL
     */
    public AdministeredIPoolGenerator(String adminRMIURL, String inifile)
            throws NotBoundException, RemoteException, MalformedURLException
    {
        // Defaults to 20000 messages at 20 messages per second.
        this(adminRMIURL, 20000, 20, inifile);
    }
    
    public AdministeredIPoolGenerator(String adminRMIURL, int numMessages,
        int targetRate) throws NotBoundException, RemoteException,
        MalformedURLException
    {
        // An empty ini name makes getCommandLineArguments and contributeToSearchIni use the
        // generated settings.
        this(adminRMIURL, numMessages, targetRate, "");
    }
    
    public AdministeredIPoolGenerator(String adminRMIURL, int numMessages,
        int targetRate, String inifile) throws NotBoundException,
        RemoteException, MalformedURLException
    {
        // The no-arg constructor runs first and init then fills in the admin connection and
        // settings.
        this();
        init(adminRMIURL, numMessages, targetRate, inifile);
    }
    
    public void init(String adminRMIURL, int numMessages, int targetRate,
        String inifile) throws NotBoundException, RemoteException,
        MalformedURLException
    {
        // The base init runs before the fields are set, so the admin connection exists when later
        // calls use fAdmin.
        super.init(adminRMIURL);
        fNumMessages = numMessages;
        fTargetRate = targetRate;
        fIniFileName = inifile;
    }
    
    /**
     * @see AdministeredProcess#getMainClass()
     */
    public String getMainClass()
    {
        // The binary name with '$' names the nested static class, so the child JVM runs
        // IPoolGenerator.main.
        return "com.weldero.search.grid.utils.AdministeredIPoolGenerator$IPoolGenerator";
    }
    
    /**
     * @see AdministeredProcess#processExitCallBack(int)
     */
    public void processExitCallBack(int exitCode)
    {
        // Only a non-negative exit code stops the admin server; a negative code leaves it running.
        if (exitCode > -1)
        {
            Log.log.write("Performing processExitCallBack... stopping admin server. ",
                0);
            try
            {
                // A RemoteException here is only logged, so the callback never fails because of
                // the shutdown.
                fAdmin.stop(false);
            } catch (RemoteException e)
            {
                Log.log.write(
                    "Caught exception trying to shutdown the admin server.", e,
                    0);
            }
        }
    }
    
    /**
     * @see AdministeredProcess#getCommandLineArguments()
     */
    public String[] getCommandLineArguments()
    {
        // Four entries matching IPoolGenerator.sArgSpec, "-port port -ipoolini ini", which main
        // parses.
        String[] retVal = new String[4];
        
        if (fIniFileName == null || fIniFileName.equals(""))
        {
            try
            {
                retVal[0] = "-port";
                retVal[1] = Integer.toString(fAdminPort);
                retVal[2] = "-ipoolini";
                // With no ini file given, the child reads the process group's search.ini as named
                // by the admin server, which is where contributeToSearchIni writes its sections.
                retVal[3] = fAdmin.getIni(fProcessGroupName, "search.ini")
                    .getIniFileName();
            } catch (RemoteException e)
            {
                // The RemoteException is wrapped in an unchecked exception because this method
                // declares none.
                throw new SearchRuntimeException(
                    "Unable to get Ini from admin server", e, 1);
            }
        }
        else
        {
            retVal[0] = "-port";
            retVal[1] = Integer.toString(fAdminPort);
            retVal[2] = "-ipoolini";
            retVal[3] = fIniFileName;
           
        }
        
        return retVal;
    }
    
    /**
     * @see AdministeredProcess#getJVMArguments()
     */
    public String[] getJVMArguments()
    {
        String temp[] = new String[1];
        // Caps the child's heap at 500 MB.
        temp[0] = "-Xmx500M";
        return temp;
    }
    
    /**
     * @see AdministeredProcess#getJARFile()
     */
    public String getJARFile()
    {
        return "adminserver.jar";
    }
    
    /**
     * @see AdministeredProcess#contributeToSearchIni(Ini)
     */
    public Ini contributeToSearchIni(Ini ini) throws RemoteException
    {
        if (fIniFileName == null || fIniFileName.equals(""))
        {
            // The child's main sets IPoolGenerator as the default section, so these keys are what
            // its constructor reads through ini.def.
            IniSection ip = ini.getSection("IPoolGenerator");
            ip.set("AdminPort", Integer
                .toString(getAdminPort()));
            ip.set("IPoolDir", "file://"
                + fAdmin.getWorkingDirectory(fProcessGroupName) + "/"
                + fIPoolSubdir);
            ip.set("IPoolWriteArea", fIPoolWriteArea);
            ip.set("Logfile", "ipoolgenerator.log");
            ip.set("CreationStatus", Integer
                .toString(0));
            ip.set("DebugLevel", "10");
            ip.set("RequestsPerLogFlush", "1");
            
            ip.set("MessagesPerSecond", Integer
                .toString(fTargetRate));
            ip.set("NumberOfMessages", Integer
                .toString(fNumMessages));
            // These three values override the constructor defaults of 500, 10 and 1000 in the
            // child, so each transaction here holds one object of 500 messages.
            ip.set("NumberOfMessagesPerIpoolObject", "500");
            ip.set("NumberOfIPoolObjectsPerTransaction", "1");
            ip.set("NumberOfIPoolTransactionsPerConnect", "1000");
            
            // Read by EmailSource.loadIniSettings through the same key constants.
            IniSection eg = ini.getSection(IPoolGenerator.EmailSource.sEmailGenerator_Section);
            eg.set("wordsFile", fAdmin.getRootDirectory() + "/emailwords");
            eg.set("contentDistributionFile", fAdmin.getRootDirectory() + "/"
                + "EmailContentDistribution");
            eg.set("useContentDistribution", "true");
            // Bounds the random user numbers in sender and recipient addresses, which run from 0
            // to 49999.
            eg.set("numberOfUsers", "50000");
            // loadIniSettings reads this and the next value through a range accessor with bounds
            // 0.1 and 30.0 and default 2.0.
            eg.set("averageNumberOfRecipients", "25.0");
            eg.set("stdDevNumberOfRecepients", "20.0");
            // getMetadata draws ran.nextInt(10000) and makes a wide-distribution email when it is
            // 0, about one message in 10000.
            eg.set("probabilityOfWideDistributionEmail", "10000");
            eg.set("averageTitleSizeInBytes", "20");
            eg.set("stdDevTitleSizeInBytes", "10");
            eg.set("averageContentSizeInBytes", "100000");
            eg.set("stdDevContentSizeInBytes", "25000");
            eg.set("averageSummarySizeInBytes", "45");
            eg.set("stdDevSummarySizeInBytes", "5");
            eg.set("averageFilterTitleSizeInBytes", "15");
            eg.set("stdDevFitlerTitleSizeInBytes", "5");
            // Each percentage is divided by 100; getId then picks delete below 0.05, add from 0.05
            // to 0.65, modify from 0.65 to 0.85 and update above 0.85.
            eg.set("percentageAdds", "60");
            eg.set("percentageMetadataModifications", "20");
            eg.set("percentageDeletes", "5");
            eg.set("percentageContentUpdates", "25");
            
            // Only the value "Partial" changes behaviour; "Full" gives updates the same sizes as
            // adds.
            eg.set("UpdateMetadataMode", "Full");
            eg.set("UpdateContentMode", "Full");
            
            // Becomes the multiplier 1.10 applied to the recipient count of partial metadata
            // updates.
            eg.set("PercentageIncreaseForRecipents", "10");
        }
        else
        {
            // This process's admin port replaces the file's AdminPort. Every key of every section
            // but [General] (the child reads the registry port from the file's own, while each
            // admin server keeps its own) is then copied into the global ini, overwriting keys of
            // the same name.
            Ini fileIni = new Ini(fIniFileName);
            fileIni.getSection("IPoolGenerator").set(
                "AdminPort", Integer.toString(getAdminPort()));
            
            // add these values to current global ini
            Iterator iter = fileIni.getSectionIterator();
            while (iter.hasNext())
            {
                IniSection sec = (IniSection)iter.next();
                if (sec.getName().equals("General"))
                    continue;
                IniSection ip = ini.getSection(sec.getName());
                Iterator siter = sec.getKeyIterator();
                while (siter.hasNext())
                {
                    String key = (String)siter.next();
                    // Keys that already exist in the global section are overwritten with the
                    // file's value.
                    ip.set(key, sec.getNonNullString(key));
                }
            }
        }
        
        return ini;
    }
    
    /**
     * @throws RemoteException
     * @see AdministeredProcess#start()
     */
    protected void start() throws RemoteException
    {
        // The caller is blocked for 10000 ms after the base start returns.
        super.start();
        GeneralUtils.sleep(10000L);
    }
    
    /**
     * Runs in the child JVM; as a ServerController it is registered with the admin server started
     * in its constructor, which can then call shutDown.
     */
    public static class IPoolGenerator implements ServerController
    {
        /**
         * The argument string for this program
         */
        public static String sArgSpec = "-port port -ipoolini ini";
        
        /**
         * Exit code that prevents a restart
         */
        public static int sExitCode_ShutDownNoRestart = 444;
        
        /**
         * This and the next four fields are defaults that the constructor replaces with values
         * read from the ini.
         */
        public int fTransactionsPerConnection = 1000;
        
        public int fObjectsPerTransaction = 10;
        
        // Target number of messages per second
        public int fTargetEntriesPerSecond = 20;
        
        public int fMessagesPerObject = 500;
        
        public int fTotalNumberMessages = 20000;
        
        protected String fIPoolDir;
        
        protected String fIPoolWriteArea;
        
        protected int fAdminPort;
        
        /**
         * Loads the log and process settings and starts the admin server for this process.
         */
        protected GridProcessBase fProcessUtilities = new GridProcessBase();
        
        protected ContentSource fContentSource;
        
        /**
         * Checked by every loop level in start; once continueRunning reports the limit, setting
         * this false ends all loops after the open object, transaction and connection are closed.
         */
        protected boolean fContinueRunning;
        
        public IPoolGenerator(Ini ini, int port) throws IOException
        {
            // The log is set up first so later steps, including content source creation, can write
            // to it.
            fProcessUtilities
                .loadLogSettings(ini.def);
            fProcessUtilities.createLog();
            
            fContentSource = getContentSource(ini);
            fIPoolDir = ini.def.getNonNullString(
                "IPoolDir");
            fIPoolWriteArea = ini.def.getNonNullString(
                "IPoolWriteArea");
            fAdminPort = port;
            
            fTargetEntriesPerSecond = ini.def
                .getNonZeroPositiveInteger("MessagesPerSecond",
                    fTargetEntriesPerSecond);
            
            // Read without the positive check used for the other values, so a negative value is
            // accepted and continueRunning treats it as unlimited.
            fTotalNumberMessages = ini.def
                .getIntegerValue("NumberOfMessages", fTotalNumberMessages);
            
            fTransactionsPerConnection = ini.def
                .getNonZeroPositiveInteger("NumberOfIPoolTransactionsPerConnect",
                    fTransactionsPerConnection);
            
            fObjectsPerTransaction = ini.def
                .getNonZeroPositiveInteger("NumberOfIPoolObjectsPerTransaction",
                    fObjectsPerTransaction);
            
            fMessagesPerObject = ini.def
                .getNonZeroPositiveInteger("NumberOfMessagesPerIpoolObject",
                    fMessagesPerObject);
            
            // The admin server is started last, after all settings are loaded, and the run flag is
            // set only once it is up.
            fProcessUtilities.loadNonLogSettings(ini, ini.def, fAdminPort);
            fProcessUtilities.startAdminServer(this, 10);
            fContinueRunning = true;
        }
        
        /**
         * Override point for another ContentSource; it is called from the constructor before the
         * other settings are read.
         */
        public ContentSource getContentSource(Ini ini)
        {
            return new EmailSource(ini);
        }
        
        /**
         * Checks if IPool generator should continue running. Overide in
         * subclasses to accommodate reporting rates and special termination
         * condition.
         * 
         * @param numMessagesProduced
         * @return true if we should continue running
         */
        public boolean continueRunning(long numMessagesProduced)
        {
            // Example: with 20000 the loop stops once 20000 messages are made; with 0 no message
            // is made; with -1 it never stops.
            return fTotalNumberMessages < 0
                || numMessagesProduced < fTotalNumberMessages;
        }
        
        /*
         * Generation
         */
        
        public void start()
        {
            IPool ip = new IPool(100 * 1000);
            try
            {
                String d = fIPoolDir;
                // File cannot take a URL, so the prefix is removed for the existence check while
                // createIPool and connect still get the full URL.
                if (fIPoolDir.startsWith("file://"))
                {
                    d = d.substring(7);
                }
                File ipd = new File(d);
                // The pool is created only when its directory is missing, so an existing pool is
                // appended to.
                if (!ipd.exists())
                {
                    ip.createIPool(fIPoolDir);
                }
                
                long start = GeneralUtils.getTime();
                long numMessagesCreated = 0;
                
                // Each pass opens one connection, runs up to fTransactionsPerConnection
                // transactions on it and disconnects.
                while (fContinueRunning)
                {
                    ip.connect(fIPoolDir, fIPoolWriteArea);
                    int numTransactions = 0;
                    while (fContinueRunning
                        && numTransactions < fTransactionsPerConnection)
                    {
                        numTransactions++;
                        // Each transaction groups up to fObjectsPerTransaction objects and is
                        // committed by endTransaction(true).
                        ip.startTransaction();
                        
                        int numObjects = 0;
                        while (fContinueRunning
                            && numObjects < fObjectsPerTransaction)
                        {
                            numObjects++;
                            // Each object holds up to fMessagesPerObject messages.
                            ip.openObject(false);
                            int numMessagesInObject = 0;
                            while (fContinueRunning
                                && numMessagesInObject < fMessagesPerObject)
                            {
                                // Checked before each write so the total never exceeds the limit;
                                // the break still lets closeObject, endTransaction and disconnect
                                // run, and an object opened right after the limit is closed empty.
                                if (!continueRunning(numMessagesCreated))
                                {
                                    fContinueRunning = false;
                                    break;
                                }
                                // A Sentinel entry goes between consecutive messages of one
                                // object, never before the first: three messages give message,
                                // Sentinel, message, Sentinel, message.
                                if (numMessagesInObject != 0)
                                {
                                    ip.writeEntry("Sentinel", new byte[0]);
                                }
                                
                                numMessagesInObject++;
                                numMessagesCreated++;
                                
                                // getId runs first because it chooses the operation and id that
                                // the other content source calls use.
                                byte[] id = fContentSource.getId();
                                byte[] content = fContentSource.getContent();
                                byte[] additionalMetaData = fContentSource
                                    .getAdditionalMetadata();
                                
                                // Per message the entries are OTURN, Operation, MetaData, then
                                // Content and a second MetaData when the source returns them
                                // non-null.
                                ip.writeEntry("OTURN", id);
                                ip.writeEntry("Operation", fContentSource
                                    .getOperation());
                                ip.writeEntry("MetaData", fContentSource
                                    .getMetadata());
                                if (content != null)
                                    ip.writeEntry("Content", content);
                                if (additionalMetaData != null)
                                    ip.writeEntry("MetaData",
                                        additionalMetaData);
                                
                                // see if we need to sleep so that we do not
                                // write too much
                                if (fContinueRunning)
                                {
                                    // Elapsed time the message count should have taken. Example:
                                    // at 20 per second, 100 messages give 5000 ms; after 4200 ms
                                    // elapsed the loop sleeps 800 ms.
                                    long targetMillis = ((1000 * numMessagesCreated) / fTargetEntriesPerSecond);
                                    long millisRemaining = (targetMillis - GeneralUtils
                                        .getTimeDiff(start));
                                    
                                    if (millisRemaining > 0)
                                    {
                                        GeneralUtils.sleep(millisRemaining);
                                    }
                                    else
                                    {
                                        // When behind schedule the shortfall is logged only when
                                        // the count is a multiple of fMessagesPerObject, limiting
                                        // the warnings to one per object's worth of messages.
                                        if (numMessagesCreated
                                            % fMessagesPerObject == 0)
                                        {
                                            Log.log
                                                .write(
                                                    "Not able to maintain rate of "
                                                        + fTargetEntriesPerSecond
                                                        + ". Lost "
                                                        + (-1 * millisRemaining)
                                                        + " milliseconds",
                                                    3);
                                        }
                                    }
                                }
                            }
                            ip.closeObject();
                        }
                        ip.endTransaction(true);
                        
                        // Whole seconds since start, logged after every committed transaction.
                        long diff = GeneralUtils.getTimeDiff(start)
                            / 1000L;
                        Log.log.write("Wrote " + numMessagesCreated
                            + " messages in " + diff + " seconds"
                            + (diff > 0 ?
                            " for a rate of "
                                + ((double)numMessagesCreated / diff)
                                + " messages per second."
                            // no rate when diff is zero, to avoid a divide by zero
                            : ".") + "", 5);
                    }
                    ip.disconnect();
                }
                
                Log.log.write("IPool Generator finished.", 0);
            } catch (IPoolException ie)
            {
                Log.log.write("IPoolException: ", ie, 1);
                // An IPoolException ends the process with 174; other exceptions reach main's
                // top-level catch and exit with 132.
                System.exit(174);
            }
        }
        
        /*
         * Admin server methods
         */
        
        public void shutDown(int exitCode)
        {
            try
            {
                // The exit code received is only logged; the process always exits with 130.
                Log.log.write("Received shutdown " + exitCode, 0);
                Log.log.close();
                
                System.exit(130);
            } catch (Throwable e)
            {
                // Exits with the same code even when logging or closing the log throws.
                System.exit(130);
            }
        }
        
        public String getStatistics()
        {
            return "";
        }
        
        public void reloadSettings()
        {
        // NO-OP
        }
        
        public int getServerState()
        {
            return 1;
        }
        
        public boolean registerWithRMIRegistry()
        {
            return false;
        }
        
        /**
         * Entry point of the child process started by the outer class with the arguments from
         * getCommandLineArguments.
         */
        public static void main(String[] args)
        {
            GeneralUtils.checkJavaVersion();
            
            ArgumentUtil autil;
            try
            {
                autil = new ArgumentUtil(sArgSpec);
                autil.storeArgs(args);
                
                IPoolGenerator ipg = null;
                // The port defaults to 0 when the argument is absent.
                int port = autil.getIntArg("port", 0);
                String ipool = autil.getStringArg("ipoolini");
                Ini ipoolini = new Ini(ipool);
                // Makes ini.def the IPoolGenerator section, which the constructor reads from.
                ipoolini.setDefaultSection("IPoolGenerator");
                ipg = new IPoolGenerator(ipoolini, port);
                
                ipg.start();
                Log.log.write("IPool Generator exiting", 0);
                Log.log.close();
                // Reached only when start returns normally.
                System.exit(sExitCode_ShutDownNoRestart);
            } catch (InvalidArgumentsException e)
            {
                System.out.println("Usage: " + sArgSpec);
                // Bad or missing arguments print the usage line and exit with 128.
                System.exit(128);
            } catch (Throwable e)
            {
                System.out.println("top level catch");
                Log.log.write("Top Level Catch", e, 0);
                System.exit(132);
            }
        }
        
        /**
         * Content source for IPool generator that provide the data for the
         * IPool objects
         */
        public interface ContentSource
        {
            /**
             * @return the id of the next object
             */
            public byte[] getId();
            
            /**
             * start writes the returned bytes as the Operation entry of each message.
             */
            public byte[] getOperation();
            
            /**
             * Written as the first MetaData entry of each message.
             */
            public byte[] getMetadata();
            
            /**
             * A null return makes start skip the second MetaData entry.
             */
            public byte[] getAdditionalMetadata();
            
            /**
             * A null return makes start skip the Content entry; an empty array is still written.
             */
            public byte[] getContent();
            
        }
        
        /**
         * A fixed-format source that always adds, with sequential ids and filler content.
         */
        public static class SimpleContentSource implements ContentSource
        {
            protected long fId;
            
            public byte[] getId()
            {
                // The counter is incremented before use, so ids run "1", "2", "3" and so on.
                fId++;
                return (Long.toString(fId)).getBytes();
            }
            
            public byte[] getOperation()
            {
                return "AddOrReplace".getBytes();
            }
            
            public byte[] getMetadata()
            {
                return "<one>gun</one><two>shoe</two><three>tree</three>"
                    .getBytes();
            }
            
            public byte[] getAdditionalMetadata()
            {
                return null;
            }
            
            public byte[] getContent()
            {
                // The length is round(300 * ln(100000 * r + 1)) with r in [0, 1), so it runs from
                // 0 up to about 3454 bytes.
                int len = (int)Math.round(300.0 * Math
                    .log(100000 * Math.random() + 1));
                
                byte[] retVal = new byte[len];
                int space = getWordLength();
                int next = getNext(space);
                for (int i = 0; i < retVal.length; i++)
                {
                    // The absolute index is tested against the current word length, so position 0
                    // is always a space and the gap to the next space is not always that length.
                    if (i % space == 0)
                    {
                        retVal[i] = ' ';
                        space = getWordLength();
                        next = getNext(space);
                    }
                    else
                    {
                        // Filler bytes count up from the word length plus 50, so a word of length
                        // 4 starts at byte value 54.
                        retVal[i] = new Integer(next).byteValue();
                        next++;
                    }
                }
                return retVal;
            }
            
            protected int getWordLength()
            {
                // Rounds 11r + 2, giving word lengths from 2 to 13.
                return (int)Math.round(11.0 * Math.random() + 2.0);
            }
            
            protected int getNext(int getSpace)
            {
                return getSpace + 50;
            }
        }
        
        /**
         * Content source for IPool generator that provide the data for the
         * IPool objects
         */
        public static class EmailSource implements ContentSource
        {
            /**
             * Section read by loadIniSettings and filled by contributeToSearchIni.
             */
            public static String sEmailGenerator_Section = "EmailGenerator";
            
            public static final String sWordsFile_Key = "wordsFile";
            
            public static final String sContentDistributionFile_Key = "contentDistributionFile";
            
            public static final String sUseContentDistribution_Key = "useContentDistribution";
            
            public static final String sNumberOfUsers_Key = "numberOfUsers";
            
            public static final String sAverageNumberOfRecipients_Key = "averageNumberOfRecipients";
            
            public static final String sStdDevNumberOfRecepients_Key = "stdDevNumberOfRecepients";
            
            public static final String sProbabilityOfWideDistributionEmail_Key = "probabilityOfWideDistributionEmail";
            
            public static final String sAverageTitleSizeInBytes_Key = "averageTitleSizeInBytes";
            
            public static final String sStdDevTitleSizeInBytes_Key = "stdDevTitleSizeInBytes";
            
            public static final String sAverageContentSizeInBytes_Key = "averageContentSizeInBytes";
            
            public static final String sStdDevContentSizeInBytes_Key = "stdDevContentSizeInBytes";
            
            public static final String sAverageSummarySizeInBytes_Key = "averageSummarySizeInBytes";
            
            public static final String sStdDevSummarySizeInBytes_Key = "stdDevSummarySizeInBytes";
            
            public static final String sAverageFilterTitleSizeInBytes_Key = "averageFilterTitleSizeInBytes";
            
            public static final String sStdDevFitlerTitleSizeInBytes_Key = "stdDevFitlerTitleSizeInBytes";
            
            public static final String sPercentageAdds_Key = "percentageAdds";
            
            public static final String sPercentageMetaModify_Key = "percentageMetadataModifications";
            
            public static final String sPercentageDeletes_Key = "percentageDeletes";
            
            public static final String sPercentageContentUpdates = "percentageContentUpdates";
            
            public static final String sUpdateMetadataMode = "UpdateMetadataMode";
            
            public static final String sUpdateContentMode = "UpdateContentMode";
            
            public static final String sPercentageIncreaseForRecipents = "PercentageIncreaseForRecipents";
            
            /**
             * Not written by contributeToSearchIni, so the first added id is 0 unless the ini sets
             * it.
             */
            public static final String sInitialDataIdKey = "InitialDataId";
            
            /**
             * getMetadata and getContent compare only against Partial.
             */
            public static final String updatePartial = "Partial";
            
            public static final String updateFull = "Full";
            
            public static final String updateSame = "Same";
            
            /**
             * Shared arrays returned by getOperation on every call.
             */
            public static final byte[] addOrReplaceOperation = UTF8
                .convert("AddOrReplace");
            
            public static final byte[] addOrModifyOperation = UTF8
                .convert("AddOrModify");
            
            public static final byte[] deleteOperation = UTF8.convert("Delete");
            
            /**
             * Values of updateType, set by getId and read by the other getters.
             */
            public static final int add = 0;
            
            public static final int delete = 1;
            
            public static final int update = 2;
            
            public static final int modify = 3;
            
            private Ini ini;
            
            private IniSection iniSection;
            
            /**
             * Fixed capacity for the words file; a file with more than 30919 lines throws
             * ArrayIndexOutOfBoundsException while loading.
             */
            private String[] dict = new String[30919];
            
            /**
             * Running thresholds read from the words file; nextWord searches them as an ascending
             * table, so a word's share of picks equals the gap to the next threshold.
             */
            private int[] sizes = new int[30919];
            
            private int numberOfEntries;
            
            /**
             * Bucket bounds from the content distribution file; each entry must not be smaller
             * than the one after it, or nextInt gets a bound below 1 and throws.
             */
            private int[] contentDist;
            
            private Random ran = new Random();
            
            /**
             * Set by getId and embedded by getMetadata in the OTURN element.
             */
            private String fCurrentId;
            
            /**
             * Next id an add will use, starting at InitialDataId.
             */
            private long currentDataId = 0;
            
            /**
             * The first 1500 calls to getId always add, so earlier ids exist before any delete or
             * update.
             */
            private long numberOfCalls = 0;
            
            private int contentDistributionSize;
            
            /**
             * Upper bound for the random draw that chooses a distribution bucket.
             */
            private int contentDistributionRange;
            
            /**
             * Divides the random draw into bucket indexes that stay below contentDistributionSize.
             */
            private int contentDivider;
            
            /**
             * Id chosen by the latest getId call.
             */
            private int operateDataId;
            
            /**
             * The sent and received fields give whole minutes since this time, not calendar dates.
             */
            private long startTime = GeneralUtils.getTime();
            
            private String wordsFile;
            
            private String contentDistFile;
            
            private boolean bUseContentDistribution;
            
            private int numberOfUsers;
            
            private float averageNumberOfRecipients;
            
            private float stdDevNumberOfRecepients;
            
            private int probabilityOfWideDistributionEmail;
            
            private int averageTitleSizeInBytes;
            
            private int stdDevTitleSizeInBytes;
            
            private int averageContentSizeInBytes;
            
            private int stdDevContentSizeInBytes;
            
            private int averageSummarySizeInBytes;
            
            private int stdDevSummarySizeInBytes;
            
            private int averageFilterTitleSizeInBytes;
            
            private int stdDevFitlerTitleSizeInBytes;
            
            private float percentageAdds;
            
            private float percentageModify;
            
            private float percentageDeletes;
            
            private float percentageContentUpdates;
            
            private float percentageIncreaseRecipents;
            
            /**
             * Operation chosen by the latest getId, read by getOperation, getMetadata, getContent
             * and generateContentWithDistribution.
             */
            private int updateType = add;
            
            private String fUpdateMetadataMode;
            
            private String fUpdateContentMode;
            
            public EmailSource(Ini sIni)
            {
                ini = sIni;
                // Settings load first because they supply the words and distribution file names.
                loadIniSettings();
                loadDictionaryAndContentDistribution();
                
                // Seeded with the current time, so each run produces different data.
                ran.setSeed(GeneralUtils.getTime());
            }
            
            public byte[] getId()
            {
                numberOfCalls++;
                
                double ranNumb = ran.nextDouble();
                
                if (numberOfCalls > 1500)
                {
                    if (ranNumb < percentageDeletes)
                    {
                        updateType = delete;
                        // Picks an earlier id below currentDataId - 500, so the 500 most recent
                        // adds are never targeted; after 1500 adds from id 0 the bound is at least
                        // 1000.
                        operateDataId = ran.nextInt((int)currentDataId - 500);
                        fCurrentId = "DataId=" + String.valueOf(operateDataId)
                            + "&Version=1";
                        // Nothing records deleted ids, so the same id can be deleted or updated
                        // again later.
                        return UTF8.convert(fCurrentId);
                    }
                    else if (ranNumb > (percentageAdds + percentageDeletes))
                    {
                        // Example with the default percentages: 0.70 falls between 0.65 and 0.85
                        // and becomes modify, while 0.90 becomes update.
                        if (ranNumb > (percentageAdds + percentageDeletes +
                            percentageModify))
                        {
                            updateType = update;
                        }
                        else
                        {
                            updateType = modify;
                        }
                        operateDataId = ran.nextInt((int)currentDataId - 500);
                        fCurrentId = "DataId=" + String.valueOf(operateDataId)
                            + "&Version=1";
                        return UTF8.convert(fCurrentId);
                    }
                }
                
                // add
                updateType = add;
                // Only adds advance currentDataId, so new ids stay consecutive.
                operateDataId = (int)(currentDataId++);
                fCurrentId = "DataId=" + String.valueOf(operateDataId)
                    + "&Version=1";
                return UTF8.convert(fCurrentId);
            }
            
            public byte[] getOperation()
            {
                // A full update is sent as AddOrReplace just like an add, while modify uses
                // AddOrModify.
                if ((add == updateType) || (update == updateType))
                {
                    return addOrReplaceOperation;
                }
                else if (modify == updateType)
                {
                    return addOrModifyOperation;
                }
                else if (delete == updateType)
                {
                    return deleteOperation;
                }
                
                return null;
            }
            
            public byte[] getMetadata()
            {
                StringBuffer sb = new StringBuffer(1000);
                // Object Tracking Id
                sb.append("<OTURN>"
                        + fCurrentId + "</OTURN>\n");
                sb.append("<OTCurrentVersion>TRUE</OTCurrentVersion>\n");
                
                // Topic
                sb.append("<OTEmailSubject>");
                sb.append(generateContent(averageTitleSizeInBytes,
                    stdDevTitleSizeInBytes));
                sb.append("</OTEmailSubject>\n");
                
                sb.append("<OTEmailTo>Test10, T18383838</OTEmailTo>\n");
                sb.append("<OTEmailFrom>Service-Account, Tuser</OTEmailFrom>\n");
                sb.append("<OTEmailSentDate>");
                // Whole minutes since the source was created; the same value is used for the
                // received date.
                sb.append(GeneralUtils.getTimeDiff(startTime) / (60 * 1000));
                sb.append("</OTEmailSentDate>\n");
                sb.append("<OTEmailReceivedDate>");
                sb.append(GeneralUtils.getTimeDiff(startTime) / (60 * 1000));
                sb.append("</OTEmailReceivedDate>\n");
                sb.append("<OTEmailHasAttachments>0</OTEmailHasAttachments>\n");
                
                // Random sender
                sb.append("<OTEmailSenderAddress>");
                sb.append("User");
                // The same user number gives both the sender address and the sender full name.
                int t = ran.nextInt(numberOfUsers);
                sb.append(t);
                sb.append("@mail.example");
                sb.append("</OTEmailSenderAddress>\n");
                
                sb.append("<OTEmailSenderFullName>");
                sb.append("UserName");
                sb.append(t);
                sb.append("</OTEmailSenderFullName>\n");
                
                // Gaussian recipient count; with mean 25 and deviation 20 it often falls below 1
                // and is raised to 1 below.
                int n = (int)(averageNumberOfRecipients + ((ran.nextGaussian() * stdDevNumberOfRecepients)));
                
                // The zero check keeps nextInt from getting a bound of 0 when wide distribution is
                // turned off.
                if (probabilityOfWideDistributionEmail > 0
                    && ran.nextInt(probabilityOfWideDistributionEmail) == 0)
                {
                    // wide distribution
                    n = 10000 + ran.nextInt(numberOfUsers);
                }
                
                if (n < 1)
                {
                    n = 1;
                }
                
                // Example: a partial metadata update with 25 recipients and multiplier 1.10 gets
                // (int)27.5, that is 27.
                if ((updateType == update)
                    && (fUpdateMetadataMode.equals(updatePartial)))
                {
                    // update operation but only add more recipients to metadata
                    // percentageIncreaseRecipents % recipients to metadata
                    n = (int)(n * percentageIncreaseRecipents);
                }
                
                // Recipients are drawn independently, so one user can appear more than once.
                for (int i = 0; i < n; i++)
                {
                    sb.append("<OTEmailRecipientAddress>");
                    t = ran.nextInt(numberOfUsers);
                    sb.append("User");
                    sb.append(t);
                    sb.append("@mail.example");
                    sb.append("</OTEmailRecipientAddress>\n");
                    
                    sb.append("<OTEmailRecipientFullName>");
                    sb.append("Elmer T Fudd");
                    sb.append(t);
                    sb.append("</OTEmailRecipientFullName>\n");
                }
                return UTF8.convert(sb.toString());
            }
            
            public byte[] getContent()
            {
                // A modify returns an empty array, which start still writes as a zero-byte Content
                // entry.
                if (updateType == modify)
                {
                    return new byte[0];
                }
                
                if (bUseContentDistribution)
                {
                    return UTF8.convert(generateContentWithDistribution());
                }
                else
                {
                    // A partial content update raises both mean and deviation by 100: 100000 ±
                    // 25000 becomes 100100 ± 25100.
                    if ((updateType == update)
                        && (fUpdateContentMode.equals(updatePartial)))
                    {
                        // modify doccontent =
                        // originaldoccontent+sizeadded(i.e.100)
                        return UTF8
                            .convert(generateContent(averageContentSizeInBytes
                                    + 100, stdDevContentSizeInBytes + 100));
                    }
                    byte[] result = UTF8.convert(generateContent(
                        averageContentSizeInBytes, stdDevContentSizeInBytes));
                    return result;
                }
            }
            
            public byte[] getAdditionalMetadata()
            {
                // Never null, so start writes a second MetaData entry for every message, deletes
                // included.
                return UTF8.convert(generateSummary());
            }
            
            /**
             * Builds the MIME type, summary and filter title metadata.
             */
            private String generateSummary()
            {
                StringBuffer sb = new StringBuffer(1000);
                sb.append("<OTFilterMIMEType>application/vnd.ms-tnef</OTFilterMIMEType>\n");
                sb.append("<OTSummary>");
                sb.append(generateContent(averageSummarySizeInBytes,
                    stdDevSummarySizeInBytes));
                sb.append("</OTSummary>\n");
                
                sb.append("<OTFilterTitle>");
                sb.append(generateContent(averageFilterTitleSizeInBytes,
                    stdDevFitlerTitleSizeInBytes));
                sb.append("</OTFilterTitle>\n");
                
                return sb.toString();
            }
            
            private String generateContent(int aveDocSizeInBytes,
                int stdDevInBytes)
            {
                // The Gaussian target can be zero or negative; generateContentOfSize raises it to
                // 1.
                int targetDocSize = (int)(aveDocSizeInBytes + ((ran.nextGaussian() * stdDevInBytes)));
                
                return generateContentOfSize(targetDocSize);
            }
            
            private String generateContentWithDistribution()
            {
                // Example: size 10 and range 1000 give divider 101, so draws 0 to 999 map to
                // indexes 0 to 9, nine buckets taking 101 draws each and the last 91.
                int index = ran.nextInt(contentDistributionRange)
                    / contentDivider;
                int targetDocSize;
                
                if ((contentDistributionSize - 1) == index)
                {
                    // The last bucket spans 0 up to its own bound, inclusive.
                    targetDocSize = ran.nextInt(contentDist[index] + 1);
                }
                else
                {
                    // Other buckets span from the next entry's bound up to their own, inclusive.
                    targetDocSize = contentDist[index + 1]
                        + (ran
                            .nextInt(contentDist[index]
                                - contentDist[index + 1] + 1));
                }
                
                if ((updateType == update)
                    && (fUpdateContentMode.equals(updatePartial)))
                {
                    // modify doccontent =
                    // originaldoccontent+sizeadded(i.e.100)
                    return generateContentOfSize(targetDocSize + 100);
                }
                
                return generateContentOfSize(targetDocSize);
            }
            
            private String generateContentOfSize(int targetDocSize)
            {
                // A target below 1 becomes 1, so at least one word is produced.
                if (targetDocSize < 1)
                {
                    targetDocSize = 1;
                }
                
                int currentLength = 0;
                int numberOfWords = 1;
                
                // assume 3 will be the average word length as a starting capacity
                StringBuffer sb = new StringBuffer(targetDocSize / 3);
                
                String tempString;
                
                // Only word lengths are counted, not separators, so the text ends longer than the
                // target by the separators and the last word's overshoot.
                while (currentLength < targetDocSize)
                {
                    numberOfWords++;
                    // The draw is below the last threshold, so the chance of each word follows its
                    // gap in sizes.
                    tempString = nextWord(
                        ran.nextInt(sizes[(numberOfEntries - 1)]), sizes, dict);
                    
                    currentLength += tempString.length();
                    sb.append(tempString);
                    // numberOfWords reaches 2 on the first word, so the first newline follows the
                    // ninth word and later ones every ten words.
                    if ((numberOfWords % 10) == 0)
                    {
                        sb.append("\n");
                    }
                    else
                    {
                        sb.append(" ");
                    }
                }
                
                return sb.toString();
            }
            
            /**
             * Binary search for the index mid with sizes[mid] <= ranNumber < sizes[mid + 1].
             * Example: sizes {0, 5, 12, 20} and 7 test mid 2, move max to 2, then mid 1 matches
             * and return dict[1].
             */
            public static String nextWord(int ranNumber, int[] sizes,
                String[] dict)
            {
                int max = sizes.length - 1;
                int min = 0;
                int mid = sizes.length / 2;
                
                while (mid >= min && mid < max)
                {
                    if (sizes[mid] <= ranNumber && sizes[mid + 1] > ranNumber)
                    {
                        return dict[mid]; // never uses last entry. We could fix
                                            // this by making ranNumber slightly
                                            // smaller in caller
                    }
                    if (sizes[mid] < ranNumber)
                    {
                        min = mid;
                        mid = (mid + max + 1) / 2;
                    }
                    else
                    {
                        max = mid;
                        mid = (min + max) / 2;
                    }
                }
                // Reached only when the search range closes without a match.
                return dict[max];
            }
            
            private void loadIniSettings()
            {
                iniSection = ini.getSection(sEmailGenerator_Section);
                wordsFile = iniSection.getNonNullString(sWordsFile_Key);
                contentDistFile = iniSection.getString(
                    sContentDistributionFile_Key, null);
                bUseContentDistribution = iniSection
                    .getBoolean(sUseContentDistribution_Key);
                
                // Turning on the distribution without naming its file fails at construction.
                if (bUseContentDistribution && (null == contentDistFile))
                {
                    throw new SearchRuntimeException(
                        "Need content distribution. Content distribution file is missing",
                        1);
                }
                
                numberOfUsers = iniSection
                    .getNonZeroPositiveInteger(sNumberOfUsers_Key);
                averageNumberOfRecipients = iniSection
                    .getPositiveFloatValueInInclusiveRange(
                        sAverageNumberOfRecipients_Key, 0.1f, 30.0f, 2.0f);
                stdDevNumberOfRecepients = iniSection
                    .getPositiveFloatValueInInclusiveRange(
                        sStdDevNumberOfRecepients_Key, 0.1f, 30.0f, 2.0f);
                probabilityOfWideDistributionEmail = iniSection
                    .getPositiveInteger(sProbabilityOfWideDistributionEmail_Key);
                averageTitleSizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sAverageTitleSizeInBytes_Key);
                stdDevTitleSizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sStdDevTitleSizeInBytes_Key);
                averageContentSizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sAverageContentSizeInBytes_Key);
                stdDevContentSizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sStdDevContentSizeInBytes_Key);
                averageSummarySizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sAverageSummarySizeInBytes_Key);
                stdDevSummarySizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sStdDevSummarySizeInBytes_Key);
                averageFilterTitleSizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sAverageFilterTitleSizeInBytes_Key);
                stdDevFitlerTitleSizeInBytes = iniSection
                    .getNonZeroPositiveInteger(sStdDevFitlerTitleSizeInBytes_Key);
                // Percentages become fractions, e.g. 60 becomes 0.60, and getId compares its
                // random draw against their sums.
                percentageAdds = ((float)iniSection
                    .getPositiveInteger(sPercentageAdds_Key)) / 100.0f;
                // Modifications default to 0 when the key is absent, leaving the range above adds
                // + deletes to updates.
                percentageModify = (iniSection.getPositiveInteger(
                    sPercentageMetaModify_Key, 0)) / 100.0f;
                percentageDeletes = ((float)iniSection
                    .getPositiveInteger(sPercentageDeletes_Key)) / 100.0f;
                percentageContentUpdates = ((float)iniSection
                    .getPositiveInteger(sPercentageContentUpdates)) / 100.0f;
                // One is added so the value works as a multiplier: 10 becomes 1.10.
                percentageIncreaseRecipents = ((float)iniSection
                    .getPositiveInteger(sPercentageIncreaseForRecipents))
                    / 100.0f + 1.0f;
                // Both modes default to Full when absent.
                fUpdateMetadataMode = iniSection.getNonNullString(
                    sUpdateMetadataMode, updateFull);
                fUpdateContentMode = iniSection.getNonNullString(
                    sUpdateContentMode, updateFull);
                currentDataId = iniSection
                    .getLongValue(sInitialDataIdKey, 0L);
            }
            
            private void loadDictionaryAndContentDistribution()
            {
                StreamUTF8Reader sur = new StreamUTF8Reader(wordsFile);
                
                String line;
                // Each line holds a word and an integer threshold separated by a single space; a
                // line without the second token or with a non-numeric one throws.
                while (null != (line = sur.readLine()))
                {
                    String[] split = line.split(" ");
                    dict[numberOfEntries] = split[0];
                    sizes[numberOfEntries] = Integer.parseInt(split[1]);
                    numberOfEntries++;
                }
                
                sur.close();
                // nextWord searches the whole arrays, so they end at the last word read
                dict = Arrays.copyOf(dict, numberOfEntries);
                sizes = Arrays.copyOf(sizes, numberOfEntries);
                
                // Without a distribution file only the dictionary is loaded.
                if (null == contentDistFile)
                {
                    return;
                }
                
                sur = new StreamUTF8Reader(contentDistFile);
                
                // The first two lines hold the bucket count and the draw range; every later line
                // is one bucket bound.
                contentDistributionSize = Integer.parseInt(sur.readLine());
                contentDistributionRange = Integer.parseInt(sur.readLine());
                // The +1 keeps every draw divided by it below contentDistributionSize.
                contentDivider = (contentDistributionRange / contentDistributionSize) + 1;
                contentDist = new int[contentDistributionSize];
                
                int i = 0;
                while (null != (line = sur.readLine()))
                {
                    // More bound lines than the declared count throw
                    // ArrayIndexOutOfBoundsException.
                    contentDist[i++] = Integer.parseInt(line);
                }
                
                sur.close();
            }
        }
    }
    
}
