/*
 * Turns the per-component logs named in a search INI file into one CSV file per component, then
 * appends that component's rows from an optional memory-monitor file. run walks the INI sections
 * in iterator order and, for each section whose name starts with one of four prefixes, builds a
 * nested analyzer and runs its analyze to completion before moving on. Each analyzer writes its
 * CSV header first, because that step also builds the blank-memory placeholder used by later rows.
 * It then writes rows from superclass callbacks, then memory rows, and finally flushes and closes
 * the file. All analyzers share the output directory and the one memory-monitor File.
 */
package com.weldero.search.tools.analysis;

import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.usage.ArgumentUtil;
import com.weldero.util.usage.InvalidArgumentsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public class GridPerformanceLogAnalyzer extends Thread
{
  /**
   * Used both to parse the command line and as the usage text printed when parsing fails.
   */
  public static final String sArgSpec = 
    "-inifile searchini -memfile memoryMonitorFile -o outputdir [-compatability (95|95sp1|latest)]";
  
  
  /**
   * main maps "95" and "95sp1" to the two constants below; any other value, or no option at all,
   * leaves this one.
   */
  public static final int sCompatability_Latest = 0;
  public static final int sCompatability_95 = 1;
  public static final int sCompatability_95sp1 = 2;
  
  /**
   * Passed only to the IndexEngineLogAnalyzer superclass constructor.
   */
  protected static final int sTimeOut = 32000000;
  
  protected Ini fIni;
  protected String fmemMonLog;
  protected File fmemMonFile;
  protected String foutDir;
  protected int fCompatability;
  
  
  public GridPerformanceLogAnalyzer(Ini searchIni, String memMonFile, String outputDir, int compatability)
  {
    fIni = searchIni;
    fmemMonLog = memMonFile;
    foutDir = outputDir;
    fCompatability = compatability;
    
    // A path that does not exist leaves the field null, and every doMemMon then returns at once,
    // so a missing memory file just yields CSVs without memory rows.
    fmemMonFile = new File(fmemMonLog);
    if (!fmemMonFile.exists())
      fmemMonFile = null;
  }
  
  public void run()
  {
    
    try {
      // Sections are matched by prefix, so "IndexEngine_node2" and "IndexEngine" both select the
      // index-engine analyzer; sections with any other name are skipped.
      Iterator i = fIni.getSectionIterator();
      while (i.hasNext())
      {
        IniSection is = (IniSection)i.next();
        
        String name = is.getName();
        if (name.startsWith("IndexEngine"))
        {
          IEPerfAnalyzer iea = new IEPerfAnalyzer(is, foutDir, fmemMonFile);
          iea.analyze();
        }
        else if (name.startsWith("SearchEngine"))
        {
          SEPerfAnalyzer sea = new SEPerfAnalyzer(is, foutDir, fmemMonFile);
          sea.analyze();
        }
        else if (name.startsWith("UpdateDistributor"))
        {
          UpDistPerfAnalyzer ua = new UpDistPerfAnalyzer( is, foutDir, fmemMonFile );
          ua.analyze();
        }
        else if (name.startsWith("SearchFederator"))
        {
          SFPerfAnalyzer sfa = new SFPerfAnalyzer( is, foutDir, fmemMonFile );
          sfa.analyze();
        }
      }
    } catch (Throwable e) {
      // Any failure, including one in a single section, ends the process with status 128, so
      // sections after the failing one are not analyzed.
      Log.log.write(e, 5);
      System.exit(128);
    }
  }
  
  /**
   * Names the CSV after the base name of the section's Logfile path plus ".csv", inside outDir;
   * for example, Logfile /data/ie/ie1.log with outDir out gives out/ie1.log.csv. mkdirs creates
   * any missing parent directories. createNewFile leaves an existing file in place, and the
   * FileOutputStream opened afterwards truncates it. Two sections whose log files share a base
   * name therefore write to the same CSV, and the later one replaces the earlier.
   */
  protected static File initOutput(IniSection is, String outDir)
    throws IOException
  {
    String log = is.getPathOrNull("Logfile");
    File lf = new File(log);
    File dir = new File(outDir);
    if (!dir.exists())
      dir.mkdirs();
    File retVal = new File(outDir + File.separator + lf.getName() + ".csv");
    retVal.createNewFile();
    return(retVal);
  }
  
  /**
   * The -o value serves both as the output directory and as the prefix of the diagnostic log; "-o
   * out" writes CSVs under out/ and logs to out_perf.log. The analysis runs on the started thread,
   * and main returns right after start.
   */
  public static void main(String[] args)
  {
    try {
      ArgumentUtil autil = new ArgumentUtil(sArgSpec);
      autil.storeArgs(args);
      
      Ini ini = new Ini(autil.getStringArg("inifile"));
      int compat = sCompatability_Latest;
      if (autil.argExists("compatability"))
      {
        String c = autil.getStringArg("compatability");
        if (c.equals("95"))
          compat = sCompatability_95;
        else if (c.equals("95sp1"))
          compat = sCompatability_95sp1;
      }
      Log.init(autil.getStringArg("o") + "_perf.log", 3, 1, 5);
      GridPerformanceLogAnalyzer anal = new GridPerformanceLogAnalyzer(ini, autil.getStringArg("memfile"), 
        autil.getStringArg("o"), compat);
      anal.start();
    } catch (InvalidArgumentsException e)
    {
      // Only argument errors print usage; failures inside the analysis thread are handled in run.
      System.out.println( "Usage: " + sArgSpec );
    }
  }
  
  /**
   * Adapts the index-engine log analyzer so that its overridden event hooks each write one CSV
   * row. The DeltaTime base is the start time of the first engine start seen. Being an inner
   * class, it can reach the outer initOutput and sTimeOut.
   */
  public class IEPerfAnalyzer
    extends IndexEngineLogAnalyzer
  {
    protected File fOutputFile;
    protected File fMemMonFile;
    protected PrintWriter fOut;
    /**
     * Stays -1 until the first startIndexEngine; until then every row gets DeltaTime 0.
     */
    protected long fFirstTime = -1;
    protected String fSectionId;
    /**
     * Filled by printHeader; written in place of memory cells on rows that carry no memory data.
     */
    protected String fNullMemoryFieldPlaceHolder = "";
    
    public IEPerfAnalyzer(IniSection is, String outputDir, File memMonFile)
      throws IOException
    {
      super(is, sTimeOut, false);
      fOutputFile = initOutput(is, outputDir);
      fOut = new PrintWriter(new FileOutputStream(fOutputFile));
      fMemMonFile = memMonFile;
      
      String sectionName = is.getName();
      int idx = sectionName.indexOf('_');
      // The section id is the text after the first underscore. With no underscore, indexOf gives
      // -1 and substring(0) keeps the whole name; for example, "IndexEngine_node2" gives "node2".
      fSectionId = sectionName.substring(idx+1);
    }
    
    public void analyze() 
      throws IOException, FileNotFoundException
    {  
      // printHeader must come first so the placeholder exists before any row is written. Memory
      // rows are appended only after doSummary, so they follow the log rows rather than being
      // merged with them by time.
      printHeader();
      doSummary();
      doMemMon();
      fOut.flush();
      fOut.close();
    }
    
    
    protected void doMemMon()
      throws IOException, FileNotFoundException
    {
      // memory monitor file is optional
      if (fMemMonFile == null)
        return;
      // Lines whose first field is not a number make Long.parseLong throw, and that ends the whole
      // run through the handler in run.
      BufferedReader r = new BufferedReader(new FileReader(fMemMonFile));
      String line = null;
      while ((line = r.readLine()) != null)
      {
        // five colon-separated fields: time first, process identifier
        // fourth, memory fields last
        String fields[] = line.split(":");
        // String.split drops trailing empty strings, so a line ending in ":" with an empty memory
        // field yields four fields and is skipped. A memory field that itself contains ':' gives
        // more than five fields and is skipped too.
        if ((fields != null) && (fields.length == 5))
        {
          if (this.thisProcess(fields[3]))
          {
            long t = Long.parseLong(fields[0]);
            this.writeCSVRecord(t, null, -1, -1, fields[4]);
          }
        }
      }
      r.close();
    }
    
    /**
     * The system-wide identifier matches every section, so system memory rows appear in each CSV.
     * Other identifiers are compared case-insensitively by their text after the first underscore;
     * for example, "IE_Node2" matches section id "node2".
     */
    protected boolean thisProcess(String memMonProcessIdentifier)
    {
      boolean retVal = false;
      if (memMonProcessIdentifier.equals(MemoryMonitor.sSystemIdentifier))
        retVal = true;
      else
      {
        int idx = memMonProcessIdentifier.indexOf('_');
        if (idx < 0)
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier);
        else
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier.substring(idx+1));
      }
      return(retVal);
    }
    
    protected void printHeader()
    {
      String header = "Time(ms),DeltaTime(s),Event," + 
        "NumObjectsInTransaction,TransactionTime(ms)," +
        MemoryMonitor.getFieldDescriptions();
      fOut.println(header); 
      // Counts the separators across the whole header. For example, a header split into 12 columns
      // gives 11 commas in the placeholder.
      int numCommas = header.split(",").length - 1;
      for (int i = 0; i < numCommas; i++)
        this.fNullMemoryFieldPlaceHolder += ",";
    }
    
    protected void writeCSVRecord(long t, String event, long numObjectsInTransaction, long transactionTime,
                                  String memoryFields)
    {
      // The initial capacity of 10240 chars only presizes the buffer; longer rows still grow it.
      StringBuffer sb = new StringBuffer(5*1024*2);
      // Absolute Time in ms
      sb.append(t);
      sb.append(",");
      // Relative time in s
      if (fFirstTime < 0)
        sb.append(0);
      else
        sb.append((t - fFirstTime) / 1000);
      sb.append(",");
      // Event name
      if (event != null)
        sb.append(event);
      sb.append(",");
      // Number of objects in the transaction
      if (numObjectsInTransaction >= 0)
        sb.append(numObjectsInTransaction);
      sb.append(",");
      if (transactionTime >= 0)
        sb.append(transactionTime);
      sb.append(",");
      // write Memory fields if present
      if (memoryFields == null)
        sb.append(this.fNullMemoryFieldPlaceHolder);
      else
        sb.append(memoryFields);
      fOut.println(sb.toString());
    }
    
    protected void writeEvent(String event)
    {
      // Uses the inherited time field as the row timestamp and leaves both count columns empty.
      writeCSVRecord(time, event, -1, -1, null);
    }
    
    protected void startIndexEngine()
    {
      // The superclass runs first so that ieStartTime is set before it is read below. The "start"
      // row is written before the base is fixed, so the first start shows DeltaTime 0. Later
      // restarts keep the first base.
      super.startIndexEngine();
      writeEvent("start");
      if (fFirstTime < 0)
        fFirstTime = ieStartTime;
    }
    
    protected void transactionRolledBack()
    {
      super.transactionRolledBack();
      writeEvent("transactionRolledBack");
    }
    
    protected void endTransaction()
    {
      // The row is written before the superclass handles the end, while the inherited object count
      // and transactionStartTime still describe this transaction. The second numeric column is its
      // duration, time minus start.
      writeCSVRecord(time, null, nObjectUpdatesInTransaction, time - transactionStartTime, null);
      super.endTransaction();
    }
    
    protected void startAccumDump()
    {
      super.startAccumDump();
      writeEvent("accumulator dump started");
    }
    
    protected void endAccumDump() 
    {
      super.endAccumDump();
      writeEvent("accumulator dump ended");
      
    }
    protected void startMerge()
    {
      super.startMerge();
      writeEvent("merge started");
    }
    
    protected void endMerge()
    {
      super.endMerge();
      writeEvent("merge ended");
    }
  }
   
  /**
   * Same CSV scheme as the index-engine adapter, but for search-engine sessions, with three timing
   * columns. Here the DeltaTime base is the timestamp of whichever row is written first.
   */
  public class SEPerfAnalyzer
    extends SearchEngineLogAnalyzer
  {
    protected File fOutputFile;
    protected File fMemMonFile;
    protected PrintWriter fOut;
    protected String fSectionId;
    protected String fNullMemoryFieldPlaceHolder = "";
    protected long fFirstTime = -1;
    
    public SEPerfAnalyzer(IniSection is, String outputPrefix, File memMonFile)
      throws IOException
    {
      // Called with the same null and 2 arguments as the other two adapters below.
      super(is, null, 2);
      this.fMemMonFile = memMonFile;
      String sectionName = is.getName();
      int idx = sectionName.indexOf('_');
      fSectionId = sectionName.substring(idx+1);
      
      fOutputFile = initOutput(is, outputPrefix);
      fOut = new PrintWriter(new FileOutputStream(fOutputFile));
    }
    
    public void analyze()
      throws FileNotFoundException, IOException
    {
      printHeader();
      // start is the superclass's entry point. The header must already be printed, because
      // connectionClosed writes rows through the placeholder's owner.
      this.start();
      doMemMon();
      fOut.flush();
      fOut.close();
    }
    
    /**
     * Overridden to do nothing, so this subclass prints no summary of its own.
     */
    public void printSummary() {}
    
    protected boolean thisProcess(String memMonProcessIdentifier)
    {
      boolean retVal = false;
      if (memMonProcessIdentifier.equals(MemoryMonitor.sSystemIdentifier))
        retVal = true;
      else
      {
        int idx = memMonProcessIdentifier.indexOf('_');
        if (idx < 0)
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier);
        else
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier.substring(idx+1));
      }
      return(retVal);
    }
    
    protected void doMemMon()
      throws IOException, FileNotFoundException
    {
      // memory monitor file is optional
      if (fMemMonFile == null)
        return;
      BufferedReader r = new BufferedReader(new FileReader(fMemMonFile));
      String line = null;
      while ((line = r.readLine()) != null)
      {
        // five colon-separated fields: time first, process identifier
        // fourth, memory fields last
        String fields[] = line.split(":");
        if ((fields != null) && (fields.length == 5))
        {
          if (this.thisProcess(fields[3]))
          {
            long t = Long.parseLong(fields[0]);
            // The three timing columns are -1 and so stay empty on memory rows.
            this.writeCSVRecord(t, null, -1, -1, -1, fields[4]);
          }
        }
      }
      r.close();
    }
    
    protected void printHeader()
    {
      String header = "Time(ms),DeltaTime(s),Event," + 
        "Select Time (ms),GetResults Time (ms), Session Time (ms),"+
        MemoryMonitor.getFieldDescriptions();
      fOut.println(header); 
      int numCommas = header.split(",").length - 1;
      for (int i = 0; i < numCommas; i++)
        this.fNullMemoryFieldPlaceHolder += ",";
    }
    
    protected void writeCSVRecord(long t, String event, long selectTime, long getResultsTime, long sessionTime,
      String memoryFields)
    {
      StringBuffer sb = new StringBuffer(5*1024*2);
      // Absolute Time in ms
      sb.append(t);
      sb.append(",");
      // Relative time in s
      if (fFirstTime < 0)
      {
        sb.append(0);
        fFirstTime = t;
      }
      else
        sb.append((t - fFirstTime) / 1000);
      sb.append(",");
      // Event name
      if (event != null)
        sb.append(event);
      sb.append(",");
      // Select time
      if (selectTime >= 0)
        sb.append(selectTime);
      sb.append(",");
      if (getResultsTime >= 0)
        sb.append(getResultsTime);
      sb.append(",");
      if (sessionTime >= 0)
        sb.append(sessionTime);
      sb.append(",");
      // write Memory fields if present
      if (memoryFields == null)
        sb.append(this.fNullMemoryFieldPlaceHolder);
      else
        sb.append(memoryFields);
      fOut.println(sb.toString());
    }
    
    /**
     * Called once per ended session (its "End Session" line), after the superclass has timed it
     * from the select start.
     */
    public void connectionClosed(long time, long start, String sessionId)
    {
      super.connectionClosed(time, start, sessionId);
      this.writeCSVRecord(time, null, fLastSelectTime, fLastGetResultsTime, fLastConnectionTime, null);
    }
  }
  
  /**
   * CSV adapter for update-distributor logs. Each recorded transaction becomes a row with object
   * count, duration, metadata and content byte sizes and throughput, and each rollback becomes an
   * event row.
   */
  public class UpDistPerfAnalyzer
    extends UpdateDistributorLogAnalyzer
  {
    protected File fOutputFile;
    protected File fMemMonFile;
    protected PrintWriter fOut;
    protected long fFirstTime = -1;
    protected String fSectionId;
    protected String fNullMemoryFieldPlaceHolder = "";
    
    public UpDistPerfAnalyzer( IniSection is, String outputPrefix, File memMonFile )
      throws FileNotFoundException, IOException
    {
      // Besides the section, passes null and 2 to the superclass constructor.
      super( is, null, 2);
      
      this.fMemMonFile = memMonFile;
      String sectionName = is.getName();
      int idx = sectionName.indexOf('_');
      fSectionId = sectionName.substring(idx+1);
      
      fOutputFile = initOutput(is, outputPrefix);
      fOut = new PrintWriter(new FileOutputStream(fOutputFile));
    }
    
    public void analyze()
      throws IOException, FileNotFoundException
    {
      printHeader();
      this.start();
      doMemMon();
      fOut.flush();
      fOut.close();
    }
    
    public void printSummary() {}
    
    protected boolean thisProcess(String memMonProcessIdentifier)
    {
      boolean retVal = false;
      if (memMonProcessIdentifier.equals(MemoryMonitor.sSystemIdentifier))
        retVal = true;
      else
      {
        int idx = memMonProcessIdentifier.indexOf('_');
        if (idx < 0)
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier);
        else
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier.substring(idx+1));
      }
      return(retVal);
    }
    
    protected void doMemMon()
      throws IOException, FileNotFoundException
    {
      // memory monitor file is optional
      if (fMemMonFile == null)
        return;
      BufferedReader r = new BufferedReader(new FileReader(fMemMonFile));
      String line = null;
      while ((line = r.readLine()) != null)
      {
        // five colon-separated fields: time first, process identifier
        // fourth, memory fields last
        String fields[] = line.split(":");
        if ((fields != null) && (fields.length == 5))
        {
          if (this.thisProcess(fields[3]))
          {
            long t = Long.parseLong(fields[0]);
            // All five numeric columns get -1 and so stay empty on memory rows.
            this.writeCSVRecord(t, null, -1, -1, -1, -1, -1, fields[4]);
          }
        }
      }
      r.close();
    }
    
    
    protected void printHeader()
    {
      String header = "Time(ms),DeltaTime(s),Event," + 
        "NumObjectsInTransaction,TransactionTime(ms),MetaDataInTransaction(bytes),ContentInTransaction(bytes),Throughput(bytes/s),"+
        MemoryMonitor.getFieldDescriptions();
      fOut.println(header); 
      int numCommas = header.split(",").length - 1;
      for (int i = 0; i < numCommas; i++)
        this.fNullMemoryFieldPlaceHolder += ",";
    }
    
    protected void writeCSVRecord(long t, String event, long numObjectsInTransaction, long transactionTime,
      long metaBytesInTransaction, long contentBytesInTransaction, double transThroughput,
      String memoryFields)
    {
      StringBuffer sb = new StringBuffer(5*1024*2);
      // Absolute Time in ms
      sb.append(t);
      sb.append(",");
      // Relative time in s
      if (fFirstTime < 0)
        sb.append(0);
      else
        sb.append((t - fFirstTime) / 1000);
      sb.append(",");
      // Event name
      if (event != null)
        sb.append(event);
      sb.append(",");
      // Number of objects in the transaction
      if (numObjectsInTransaction >= 0)
        sb.append(numObjectsInTransaction);
      sb.append(",");
      if (transactionTime >= 0)
        sb.append(transactionTime);
      sb.append(",");
      
      if (metaBytesInTransaction >= 0)
        sb.append(metaBytesInTransaction);
      sb.append(",");

      if (contentBytesInTransaction >= 0)
        sb.append(contentBytesInTransaction);
      sb.append(",");

      // Throughput is a double, so a value such as 1234.5 is written in decimal form; -1 leaves
      // the cell empty.
      if (transThroughput >= 0)
        sb.append(transThroughput);
      sb.append(",");

      // write Memory fields if present
      if (memoryFields == null)
        sb.append(this.fNullMemoryFieldPlaceHolder);
      else
        sb.append(memoryFields);
      fOut.println(sb.toString());
    }
    /**
     * The superclass first updates the inherited transaction fields that the row reads. The base
     * is set from the first transaction's time before that row is written, so its DeltaTime is 0.
     */
    protected void recordTransactionTime( long time )
    {
      super.recordTransactionTime( time );
      if (fFirstTime == -1 )
        fFirstTime = time;
      this.writeCSVRecord(time, null, 
          this.fNumOperationsInTransaction, this.fTransactionTime, 
          this.fTransactionMetaSize, this.fTransactionContentSize, 
          this.fTransactionThroughput, null);
    }
    
    protected void transactionRolledBack(long time)
    {
      // The rollback row is written before commonReset clears the inherited per-transaction state.
      writeCSVRecord(time, "transaction Rolled Back", -1, -1, -1, -1, -1, null);
      commonReset();
    }
    
  }
  
  /**
   * CSV adapter for search-federator logs. It has the same column layout as the search-engine
   * adapter except that the last timing column is connection time, and its rows are driven by a
   * differently shaped connectionClosed.
   */
  public class SFPerfAnalyzer
    extends SearchFederatorLogAnalyzer
  {
    protected File fOutputFile;
    protected File fMemMonFile;
    protected PrintWriter fOut;
    protected String fSectionId;
    protected String fNullMemoryFieldPlaceHolder = "";
    protected long fFirstTime = -1;
    
    
    public SFPerfAnalyzer( IniSection is, String outputPrefix, File memMonFile )
      throws IOException
    {
      super(is, null, 2);
      this.fMemMonFile = memMonFile;
      String sectionName = is.getName();
      int idx = sectionName.indexOf('_');
      fSectionId = sectionName.substring(idx+1);
      
      fOutputFile = initOutput(is, outputPrefix);
      fOut = new PrintWriter(new FileOutputStream(fOutputFile));
    }
    
    public void analyze()
      throws FileNotFoundException, IOException
    {
      printHeader();
      this.start();
      doMemMon();
      fOut.flush();
      // Closing here ends this section's output; run then moves to the next section with a new
      // analyzer and file.
      fOut.close();
    }
    
    public void printSummary() {}
    
    protected boolean thisProcess(String memMonProcessIdentifier)
    {
      boolean retVal = false;
      if (memMonProcessIdentifier.equals(MemoryMonitor.sSystemIdentifier))
        retVal = true;
      else
      {
        int idx = memMonProcessIdentifier.indexOf('_');
        if (idx < 0)
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier);
        else
          retVal = this.fSectionId.equalsIgnoreCase(memMonProcessIdentifier.substring(idx+1));
      }
      return(retVal);
    }
    
    protected void doMemMon()
      throws IOException, FileNotFoundException
        
    {
      // memory monitor file is optional
      if (fMemMonFile == null)
        return;
      BufferedReader r = new BufferedReader(new FileReader(fMemMonFile));
      String line = null;
      while ((line = r.readLine()) != null)
      {
        // five colon-separated fields: time first, process identifier
        // fourth, memory fields last
        String fields[] = line.split(":");
        if ((fields != null) && (fields.length == 5))
        {
          if (this.thisProcess(fields[3]))
          {
            long t = Long.parseLong(fields[0]);
            // Three timing columns of -1 leave those cells empty.
            this.writeCSVRecord(t, null, -1, -1, -1, fields[4]);
          }
        }
      }
      r.close();
    }
    
    protected void printHeader()
    {
      String header = "Time(ms),DeltaTime(s),Event," + 
        "Select Time (ms),GetResults Time (ms), Connection Time (ms),"+
        MemoryMonitor.getFieldDescriptions();
      fOut.println(header); 
      int numCommas = header.split(",").length - 1;
      for (int i = 0; i < numCommas; i++)
        this.fNullMemoryFieldPlaceHolder += ",";
    }
    
    
    protected void writeCSVRecord(long t, String event, long selectTime, long getResultsTime, long connectionTime,
      String memoryFields)
    {
      
      StringBuffer sb = new StringBuffer(5*1024*2);
      // Absolute Time in ms
      sb.append(t);
      sb.append(",");
      // Relative time in s
      if (fFirstTime < 0)
      {
        sb.append(0);
        // The first row written, log or memory, sets the base that later DeltaTime values count
        // from.
        fFirstTime = t;
      }
      else
        sb.append((t - fFirstTime) / 1000);
      sb.append(",");
      // Event name
      if (event != null)
        sb.append(event);
      sb.append(",");
      // Select time
      if (selectTime >= 0)
        sb.append(selectTime);
      sb.append(",");
      if (getResultsTime >= 0)
        sb.append(getResultsTime);

      sb.append(",");
      if (connectionTime >= 0)
        sb.append(connectionTime);
      sb.append(",");
      // write Memory fields if present
      if (memoryFields == null)
        sb.append(this.fNullMemoryFieldPlaceHolder);
      else
        sb.append(memoryFields);
      fOut.println(sb.toString());
  
    }
    
    /**
     * The superclass runs first and sets the last select, get-results and connection times; the
     * row then records them at the close time.
     */
    public void connectionClosed(long time, String threadName, String msg1)
    {
      super.connectionClosed(time, threadName, msg1);
      this.writeCSVRecord(time, null, fLastSelectTime, fLastGetResultsTime, fLastConnectionTime, null);  
    }
    
    /**
     * Forwards to the superclass's four-argument selectStart, passing null as the last argument.
     */
    public void selectStart(long time, String threadName, String msg1)
    {
      super.selectStart(time, threadName, msg1, null);
    }
    
    
    
  }
}
