package com.weldero.search.grid.searchfederator;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.GridConstants;
import com.weldero.search.grid.GridReturnCodes;
import com.weldero.search.grid.ProblemGenerator;
import com.weldero.search.grid.searchengine.RMISearchEngineInterface;
import com.weldero.search.index.IndexPerfData;
import com.weldero.search.index.SearchResults;
import com.weldero.search.modifiers.Expanding;
import com.weldero.search.modifiers.Scanning;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.OTSQLParser;
import com.weldero.search.otsql.OTStartsParser;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.HitHighlighter;
import com.weldero.server.QueuedWorkerThread;
import com.weldero.server.RexecCommand;
import com.weldero.server.SynchronizedQueue;
import com.weldero.util.ExtendedInputStream;
import com.weldero.util.ExtendedOutputStream;
import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class SearchExecutionThread extends QueuedWorkerThread implements GridReturnCodes, GridConstants{
  protected SETOTSQLParser fOTSQLParser;
  protected ExtendedInputStream inputStream;
  protected ExtendedOutputStream outputStream;
  protected HashMap listOfProxies;
  protected boolean querySyntaxError;
  protected boolean queryTimeoutError;
  protected int rowCounter;
  protected volatile boolean forceSocketClose = false;
  protected Object forceSocketCloseLock = new Object();
  public Object resultsReadyNotificationLock = new Object();
  public int resultsReadyNotificationFlag;  
  public Object SEstateChangeLock = new Object();
  protected SynchronizedQueue addSEQueue = new SynchronizedQueue(100);
  //All of the SE threads in this SET need to be shutdown if the searchfederator is shut down.
  //The cntrl reference will facilitate this happening.
  public SearchFederator cntrl;
  protected Timer timeoutTimer;
  protected long timerStartTime;
  protected static final long timerInactive = -1;

  protected String clientId = "";
  protected Integer sessionId;

  protected boolean fOpenResultTag = false;
  
  public SearchExecutionThread(int threadNo, SynchronizedQueue sq, HashMap seList, SearchFederator cntrl){
    super(threadNo, sq);
    String threadName = "SET-"+threadNo;
    this.setName(threadName);
    this.cntrl = cntrl;
    this.rowCounter = Integer.MAX_VALUE;
    this.resultsReadyNotificationFlag = 0;
    this.timeoutTimer = null;
    listOfProxies = new HashMap();
    SearchEngineProxy otp;
    SearchFederator.SEData se;
    Map.Entry me;
    Iterator i = seList.entrySet().iterator();
    int cnt = 0;
    while(i.hasNext()) {
      me = (Map.Entry)i.next();
      se = (SearchFederator.SEData)me.getValue();
      otp = new SearchEngineProxy(se.serverName,se.rmiServer, this);
      listOfProxies.put(se.serverName, otp);
      otp.start();
      cnt+=1;
    }
    //The timer periodically checks whether the running query has exceeded
    //the search engine query timeout.
    timeoutTimer = new Timer();
    ExecuteQueryTimeout timeout = new ExecuteQueryTimeout(this);
    this.timerStartTime = timerInactive;
    timeoutTimer.scheduleAtFixedRate(timeout,
				     cntrl.fSEQueryTimeout,
				     Math.max(100,cntrl.fSEQueryTimeout/100));
  }

  //Polls the start time set at the start of a query and reset at the end.
  //If the query takes too long, timeoutOccurred is called.
  protected class ExecuteQueryTimeout extends TimerTask {
    SearchExecutionThread st;
    public ExecuteQueryTimeout(SearchExecutionThread st){
      this.st = st;
    }
    public void run(){
      if(timerInactive != st.timerStartTime) {
	long now = (new Date()).getTime();
	if(now > st.timerStartTime + cntrl.fSEQueryTimeout) {
	  st.timeoutOccurred();
	}
      }
    }
  }


  protected void startTimer(){
    timerStartTime = new Date().getTime();
  }

  protected void stopTimer(){
    timerStartTime = timerInactive;
  }

  public void timeoutOccurred(){
    //Interrupt the Waker thread of the SE proxies
    //That will allow the usual exception handling for a timeout to occur.
    Log.log.write("Search Federator timed out" +
		  " in thread " + this.getName() + " while" +
		  " waiting for a search engine", 2);
    synchronized(this.SEstateChangeLock){
      Iterator it = listOfProxies.values().iterator();
      while(it.hasNext())  {
	SearchEngineProxy sep = (SearchEngineProxy)it.next();
	//checkTimeoutOccurred only looks at states in
	//which an SE could be sitting around for a long
	//time. If it returns true, the engine is in a timeout
	//state, the engine so can be interrupted.
	if(sep.checkTimeoutOccurred()){
	  Log.log.write("Engine " + sep.serverName +
			" on thread " + sep.getName() +
			" timed out, Interrupting thread.", 2);
	  sep.interrupt();
	} 
      }
    }
    synchronized(this.resultsReadyNotificationLock){
      resultsReadyNotificationFlag++;
      resultsReadyNotificationLock.notify();
    }
  }

  public void addSearchEngine(String seName, RMISearchEngineInterface callback){
    Log.log.write("Adding new SE [" + seName + "] to queue. On thread " + this.getName(), 5);
    addSEQueue.add(new SearchEngineReference(seName, callback));
  }

  public void shutdownProcess(){
    if(cntrl.restartingAnEngine()) {
      Log.log.write(clientId, "Request to shutdown searchfederator ignored while trying to remedy the problem.", 1);
    } else {
      Log.log.write(clientId, "Search Federator is exiting due to Search Engine failure.", 1);
      cntrl.shutDown(exit_searchEngineFailed);
    }
  }

  public void stopThreads(){
    Log.log.write(clientId,"SF thread ending [" + this.getName() + "]", 4);

    SearchEngineProxy sep;
    Iterator it = listOfProxies.values().iterator();
    while(it.hasNext())  {
      sep = (SearchEngineProxy)it.next();
      sep.stopThread();
    }
    timeoutTimer.cancel();
    super.shutDown();
  }

  public void stopThreadsAndSearchEngines(boolean restart){
    Log.log.write(clientId,"SF thread ending [" + this.getName() + "]", 4);

    SearchEngineProxy sep;
    Iterator it = listOfProxies.values().iterator();
    while(it.hasNext())  {
      sep = (SearchEngineProxy)it.next();
      sep.stopThreadAndSearchEngine(restart);
    }
    timeoutTimer.cancel();
    super.shutDown();
  }

  protected void endTransaction(){
    Log.log.write(clientId, "SF end transaction.", 4);

    SearchEngineProxy sep;
    Iterator it = listOfProxies.values().iterator();
    while(it.hasNext())  {
      sep = (SearchEngineProxy)it.next();
      sep.endTransaction();
    }
  }

  protected void setSearchEnginesInSEProxies() throws InterruptedException{
    SearchEngineProxy sep;
    SearchEngineReference ie;
    while(addSEQueue.size() > 0){
      ie = (SearchEngineReference)addSEQueue.waitForNextObject();
      if(listOfProxies.containsKey(ie.seName)){
	sep = (SearchEngineProxy)listOfProxies.get(ie.seName);
	Log.log.write("Reseting SE reference [" + sep.serverName + "] in Thread [" + threadNo + "].", 5);
	sep.searchServer = ie.callback;
      } else {
	sep = new SearchEngineProxy(ie.seName,ie.callback,this);
	Log.log.write("Adding new SE [" + sep.serverName + "] to Thread [" + threadNo + "].", 5);
	listOfProxies.put(ie.seName, sep);
	sep.start();
      }
    }
  }

  public void handleRequest(Socket socket) throws InterruptedException{
    RexecCommand rx = null;
    this.inputStream = null;
    this.outputStream = null;
    try {
      if (cntrl.fLogSocket) {
	this.inputStream = new LoggingSocketReader(new BufferedInputStream(socket.getInputStream()));
	this.outputStream = new LoggingSocketWriter(new BufferedOutputStream(socket.getOutputStream()),cntrl.resultEncoding);
      } else {
	this.inputStream = new SimpleSocketReader(new BufferedInputStream(socket.getInputStream()));
	this.outputStream = new SimpleSocketWriter(new BufferedOutputStream(socket.getOutputStream()), cntrl.resultEncoding);
      }
      rx = new RexecCommand(socket);
      rx.readRequest();
      sessionId = new Integer(cntrl.fSessionIDGenerator.next());
      clientId = String.valueOf((new Date()).getTime()) + '-' + socket.getInetAddress() + '-' + socket.getPort() + '-' + sessionId;
      Log.log.write(clientId, "connection established", 4);

      fOTSQLParser = new SETOTSQLParser(inputStream);

      while (0 == fOTSQLParser.next()) {
	synchronized (forceSocketCloseLock) {
	  if (forceSocketClose) {
	    Log.log.write(clientId, "socket forced to close by controller", 5);
	    break;
	  }
	}
      }
    } catch (IOException e) {
      Log.log.write(clientId + ": IO Exception in SearchExecutionThread", e, 3);
    } catch (java.lang.OutOfMemoryError e) {
      Log.log.write(clientId + ": Out of memory in SearchExecutionThread", e, 3);
      String errorRecovery = cntrl.ini.def.getString("ErrorRecovery","optimistic");
      if (errorRecovery.equalsIgnoreCase("optimistic")) {
	try {
	  if (!fOpenResultTag) {
	    this.outputStream.print("<OTResult>\n");
	  }
	  this.outputStream.print("MESSAGE 2 3596 \"Not enough memory\"\n");
	  this.outputStream.print("</OTResult>\n");
	} catch (IOException e2) {
	}
      } else {
	cntrl.shutDown(exit_outOfMemory_restart);
      }
    } catch (Throwable t) {
      String errorRecovery = cntrl.ini.def.getString("ErrorRecovery","optimistic");
      if (errorRecovery.equalsIgnoreCase("optimistic")) {
	Log.log.write("attempting optimistic recovery",t, 1);
	try {
	  if (!fOpenResultTag) {
	    this.outputStream.print("<OTResult>\n");
	  }
	  this.outputStream.print("MESSAGE 2 6445 \"Unknown Error\"\n");
	  this.outputStream.print("</OTResult>\n");
	} catch (IOException e2) {
	}
      } else {
	Log.log.write("shutting down due to search execution thread exception",t, 1);
	cntrl.shutDown(exit_unknownError);
      }
    } finally {
      try {
	this.stopTimer();
	try {
	  if (this.outputStream != null) {
	    this.outputStream.flush();
	  }
	} catch (IOException ioe) {
  	}

	try {
	  if (this.outputStream != null) {
	    this.outputStream.close();
	  }
	  if (this.inputStream != null) {
	    this.inputStream.close();
	  }
	  if(rx != null) {
	    rx.close();
	  }
	} catch (IOException ioe) {
	  Log.log.write("Error on search execution thread cleanup", ioe, 3);
	}
	Log.log.write(this.clientId, "connection is closed.", 4);
	this.endTransaction();
      } catch (java.lang.OutOfMemoryError e) {
	cntrl.shutDown(exit_outOfMemory_restart);
      }
    }
  }

  protected boolean enginesAreReady(){
    SearchEngineProxy se;
    Iterator it;
    boolean allReady = true;
    synchronized(this.SEstateChangeLock){
      querySyntaxError = false;
      it = listOfProxies.values().iterator();
      while(it.hasNext()) {
	se = (SearchEngineProxy)it.next();
	if(se.getProxyState() == SearchEngineProxy.SEState.resultSetReady) {
	  //no op. continue to the next state.
	} else if(se.getProxyState() == SearchEngineProxy.SEState.processingQuery ||
		  se.getProxyState() == SearchEngineProxy.SEState.initialized) {
	  allReady = false;
	  break;
	} else if(se.getProxyState() == SearchEngineProxy.SEState.syntaxError) {
	  //we will continue on to give all threads a chance to get to their finishing state.
	  querySyntaxError = true;
	} else if(se.getProxyState() == SearchEngineProxy.SEState.timeoutOccured) {
	  queryTimeoutError = true;
	} else if(se.getProxyState() == SearchEngineProxy.SEState.fatalError ||
		  se.getProxyState() == SearchEngineProxy.SEState.connectionFailure) {
	  shutdownProcess();
	  break;
	} else if(se.getProxyState() == SearchEngineProxy.SEState.otherError) {
	  //not much we can do here. Maybe one thread is waiting for an RMI call, it
	  //will come back and be just fine.
	}
      }
      //So, was wait success because it was all done, or a timer interrupt?
      if(allReady){
	//All threads are in one of the finishing state or, we have timed out and
	//all threads are at one of the finishing states (success,error).
	this.stopTimer();
	if (fOTSQLParser != null) {
	  if (!querySyntaxError && !queryTimeoutError) {
	    fOTSQLParser.setResultSetReady(true);
	  } else {
	    fOTSQLParser.setResultSetReady(false);
	  }
	}
      }
    }
    return allReady;
  }
  public class SearchEngineReference {
    public String seName;
    public RMISearchEngineInterface callback;
    public SearchEngineReference(String se, RMISearchEngineInterface cb){
      seName = se;
      callback = cb;
    }
  }

  public class LoggingSocketReader extends ExtendedInputStream {
    public LoggingSocketReader(InputStream in) {
      super(in);
    }
    public String readUTF8Line() throws IOException {
      String line = super.readUTF8Line();
      Log.log.write(SearchExecutionThread.this.clientId, "LoggingSocketReader: " + line, 5);	
      return line;
    }
    public void close() {
      Log.log.write(SearchExecutionThread.this.clientId, "LoggingSocketReader: closing", 5);	
      try{
	super.close();
      } catch (IOException e) {
	Log.log.write("LoggingSocketReader: IOException on closing", 5);
      }
    }
  }
  
  public class LoggingSocketWriter extends ExtendedOutputStream {
    public LoggingSocketWriter(OutputStream out,String encoding) {
      super(out,encoding);
    }
    public void print(String data) throws IOException {
      Log.log.write(SearchExecutionThread.this.clientId, "LoggingSocketWriter: " + data, 5);	
      super.print(data);
    }
    public void flush() throws IOException {
      Log.log.write(SearchExecutionThread.this.clientId, "LoggingSocketWriter: flushing.", 5);
      super.flush(); 
    }
    public void close() throws IOException {
      Log.log.write(SearchExecutionThread.this.clientId, "LoggingSocketWriter: closing.", 5);
      super.close();
    }
  }

  public class SimpleSocketReader extends ExtendedInputStream {
    public SimpleSocketReader(InputStream in) {
      super(in);
    }
  }
  
  public class SimpleSocketWriter extends ExtendedOutputStream {
    public SimpleSocketWriter(OutputStream out,String encoding) {
      super(out, encoding);
    }
  }

  public class SETOTSQLParser extends OTSQLParser {
    public SETOTSQLParser(ExtendedInputStream eisIn) { super(eisIn); }
    public void log(String msg, int logLevel) { Log.log.write(SearchExecutionThread.this.clientId, msg,logLevel);}

    public void resetStateForNewQuery() throws InterruptedException {
      super.resetStateForNewQuery();
      SearchExecutionThread.this.querySyntaxError = false;
      SearchExecutionThread.this.queryTimeoutError = false;
      SearchExecutionThread.this.rowCounter = 0;
      SearchExecutionThread.this.setSearchEnginesInSEProxies();
    }
    public int handleSetTransactionBegin() throws IOException, InterruptedException {
      int status = super.handleSetTransactionBegin();
      SearchExecutionThread.this.outputStream.print("Transaction " + this.query.getTransactionString() + "\n");
      return status;
    }
    public int handleSetTransactionEnd() throws IOException, InterruptedException {
      int status = super.handleSetTransactionEnd();
      //Do this so that transactions on SEs don't build up
      SearchExecutionThread.this.endTransaction();
      SearchExecutionThread.this.outputStream.print("Transaction " + this.query.getTransactionString() + "\n");
      return status;
    }
    public int handleSetCursor(String value) throws IOException {
      int status = super.handleSetCursor(value);
      switch(status) {
      case resultSetNotReady:
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 10 \"Result set is not ready for retreival.\"\n");
	break;
      case goodCommand:
	SearchExecutionThread.this.outputStream.print("Cursor " + this.query.getCursor() + "\n");
	break;
      case setCursorError:
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 3 \"Invalid value provided in SET " + param + " [" + value + "] command" + "\"\n");
	break;
      case setCursorOutOfBounds:
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 4 \"Out of bounds value provided in SET CURSOR [" + value + "] command" + "\"\n");
	break;
      }
      return goodCommand;
    }
    public int handleSetByPassToIO(String value) throws IOException {
      int status = super.handleSetByPassToIO(value);
      if (goodCommand == status) {
	SearchExecutionThread.this.outputStream.print("ByPassToIO " + this.query.defn.fByPassToIO + "\n");
      } else {
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 3 \"Invalid value provided in SET " + param + " [" + value + "] command" + "\"\n");
      }
      return goodCommand;
    }
    public int handleSetThesaurus(String value) throws IOException {
      int status = super.handleSetThesaurus(value);
      if (goodCommand == status) {
	SearchExecutionThread.this.outputStream.print("Thesaurus " + this.query.defn.fThesaurus + "\n");
      } else {
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 3 \"Invalid value provided in SET " + param + " [" + value + "] command" + "\"\n");
      }
      return goodCommand;
    }
    public int handleSetLexicon(String value) throws IOException {
      int status = super.handleSetLexicon(value);
      if (goodCommand == status) {
	SearchExecutionThread.this.outputStream.print("Lexicon " + this.query.defn.fLexicon + "\n");
      } else {
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 3 \"Invalid value provided in SET " + param + " [" + value + "] command" + "\"\n");
      }
      return goodCommand;
    }
    public int handleSetDictionary(String value) throws IOException {
      int status = super.handleSetDictionary(value);
      switch(status) {
      case setDictionaryTrue:
      case setDictionaryFalse:
	  SearchExecutionThread.this.outputStream.print("Dictionary " + (this.query.defn.fUseDictionary ? "true" : "false") + "\n");
	break;
      default:
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 3 \"Invalid value provided in SET " + param + " [" + value + "] command" + "\"\n");
	break;
      }
      return goodCommand;
    }
    public int handleSetDocumentRegion(String value) throws IOException {
      int status = super.handleSetDocumentRegion(value);
      SearchExecutionThread.this.outputStream.print("DocumentRegion " + this.query.defn.fDocumentRegion + "\n");
      return status;
    }

    public int handleSet(String command, StringTokenizer st) throws IOException, InterruptedException {
      int status = super.handleSet(command,st);
      if (setCommandMissingValue == status) {
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 2 \"No value provided for SET " + param + " command" + "\"\n");
      } else if (invalidSetTransactionCommand == status) {
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 3 \"Invalid value provided in SET " + param + " [" + val + "] command" + "\"\n");
      }
      return status;
    }

    public int processGetData(ArrayList dataList) {
      if (!this.resultSetReady) {
	try {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 10 \"Result set is not ready for retreival.\"\n");
	} catch (IOException e) {
	  Log.log.write(SearchExecutionThread.this.clientId,"Caught IOException returning results not ready message",3);
	}
	return resultSetNotReady;
      }
      
      ArrayList dataSet = new ArrayList(10); 
      SearchEngineProxy sep;
      SearchResults sr;
      Iterator it = SearchExecutionThread.this.listOfProxies.values().iterator();
      while(it.hasNext())  {
	sr = null;
	sep = (SearchEngineProxy)it.next() ;
	if(sep.getProxyState() == SearchEngineProxy.SEState.resultSetReady &&
	   sep.getResultsRetreived() < sep.getResultSetSize()) {
	  sr = sep.getData(dataList);
	}
	if (sr==null) {
	  continue;
	}
	if (this.query.columns == null) {
	  this.query.columns = sr.columns;
	  this.query.numberOfColumns = this.query.columns.length;
	}
	for (int row = 0; row < sr.data.length; row++) {
	  dataSet.add(sr.data[row]);
	}
      } 
      this.outputResults(SearchExecutionThread.this.outputStream, dataSet.iterator(), 0, 0, dataSet.size()-1, this.query.columns, false);
      return goodCommand;
    }

    public int processGetRegions(boolean allFieldsAndRegions) {
      Iterator it = SearchExecutionThread.this.listOfProxies.values().iterator();
      SearchEngineProxy se;
      Collection regions = null;
      Collection c;
      while (it.hasNext()) {
	se = (SearchEngineProxy)it.next();
	c = se.getRegions(allFieldsAndRegions);
	if (regions == null) {
	  regions = c;
	} else {
	  regions.addAll(c);
	}
      }
      if (null == regions) {
	try {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 14 \"Could not get Regions or Fields.\"\n");
	} catch (IOException e) {
	  Log.log.write(SearchExecutionThread.this.clientId,"Caught IOException returning regions failure message",3);
	}
	return goodCommand;
      }
      SearchResults sr = new SearchResults();
      sr.data = new String[regions.size()][];
      int i=0;
      Iterator iter = regions.iterator();
      while(iter.hasNext()) {
	sr.data[i] = new String[] {(String)iter.next(), null};
	i++;
      }
      sr.columns = new String[] {"Name", "Description"};
      ArrayList a = new ArrayList(sr.data.length);
      for (i=0; i < sr.data.length; i++) {
	a.add(sr.data[i]);
      }
      this.outputResults(SearchExecutionThread.this.outputStream, a.iterator(), 0, 0, sr.data.length-1, sr.columns, false);
      return goodCommand;
    } 

    public int handleGetResults(String command, StringTokenizer st) throws IOException {
      int status = super.handleGetResults(command,st);
      if (invalidGetResults == status) {
	SearchExecutionThread.this.outputStream.print("MESSAGE 2 6 \"Invalid value provided in GET RESULTS [" + val + "] command" + "\"\n");
	status = goodCommand;
      } 
      return status;  
    }

    public void outputResultsStart(ExtendedOutputStream outputStream,int startRow,int endRow) throws IOException {
      outputStream.print("ROWS " + (endRow-startRow+1) + "\n");
    }

    public void outputRowHeader(ExtendedOutputStream outputStream,int row) throws IOException {
      outputStream.print("ROW " + row + "\n");
    }

    public void outputColumnHeader(ExtendedOutputStream outputStream,int row,int col, String columnName) throws IOException {
      outputStream.print("COLUMN " + col + (row == 0 ? " \""+columnName+"\"" : "") + "\n");
    }

    public void outputEmptyData(ExtendedOutputStream outputStream) throws IOException {
      outputStream.print("DATA " + 0 + "\n" + "DATA END\n");
    }

    public void outputData(ExtendedOutputStream outputStream, String data) throws IOException {
      byte[] b = UTF8.convert(data);
      outputStream.print("DATA " + b.length + "\n");
      outputStream.write(b);
      outputStream.print("DATA END\n");
    }

    protected void processGetResults(int start, int end) {
      try {
	ProblemGenerator.sProblemGenerator.generateProblem(
          "com.weldero.search.grid.GenericProblemGenerator",
	  "causeOutOfMemory", null);

	if(query.fMergeIterator == null || start < query.fMergeIteratorNext) {
	  query.fMergeIteratorNext = 0;
	  Collection c = SearchExecutionThread.this.listOfProxies.values();
	  MergeableIterator[] mergeIters = new MergeableIterator[c.size()];
	  Iterator iter = c.iterator();
	  int i = 0;
	  while(iter.hasNext()) {
	    SEChunkResults t = new SEChunkResults((SearchEngineProxy)iter.next(), end+1);
	    if(query.fColumnsToPrint == null) {
	      if(t.hasNext()) {
		if (t.fCurrentBlock != null) {
		  query.fColumnsToPrint=t.fCurrentBlock.columns;
		  query.columns=t.fCurrentBlock.columns;
		  query.numberOfColumns=query.columns.length;
		}
	      }
	    }
	    mergeIters[i]=t;
	    i++;
	  }
	  while(mergeIters.length > 1 && mergeIters[1] != null) {
	    for(int i1=0;i1 < mergeIters.length;i1+=2) {
	      if(i1+1 < mergeIters.length && mergeIters[i1+1] != null) {
		MergeableIterator t = new MergeChunks(mergeIters[i1],mergeIters[i1+1]);
		mergeIters[i1]=null;
		mergeIters[i1+1]=null;
		mergeIters[i1/2]=t;
	      } else if(mergeIters[i1] != null) {
		MergeableIterator t = mergeIters[i1];
		mergeIters[i1]=null;
		mergeIters[i1/2]=t;
	      } else {
		break;
	      }
	    }
	  }
	  query.fMergeIterator=mergeIters[0];
	}
	query.fMergeIterator.setMaxValues(end+1);
	outputResults(SearchExecutionThread.this.outputStream,query.fMergeIterator,query.fMergeIteratorNext,start,end,query.fColumnsToPrint,false);
	query.fMergeIteratorNext = end + 1;
      } catch (TimeoutOccuredException ex) {
	try {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 331 \"Query interrupted due to timeout error. No results returned.\"\n");
	} catch (UnsupportedEncodingException e) {
	} catch (IOException e) {
	  Log.log.write(SearchExecutionThread.this.clientId,"Caught IOException returning get results error message",3);
	}
      }
    }

    public int handleGetResults(int start, int end) throws UnsupportedEncodingException, IOException {
      //Start the timer in case we deadlock.
      SearchExecutionThread.this.startTimer();
      try {
	int status = super.handleGetResults(start, end);
	if (resultSetNotReady == status) {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 10 \"Result set is not ready for retreival.\"\n");
	} else if (invalidRowRange == status) {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 11 \"Requested starting row is greater than final row.\"\n");
	} else {
	  if(end >= query.numberOfResults) {
	    end = query.numberOfResults - 1;
	  }
	  processGetResults(start,end);
	}
      } finally {
	SearchExecutionThread.this.stopTimer();
      }
      return goodCommand;
    }

    public int handleGet(int keywordID, String command, StringTokenizer st) throws IOException, InterruptedException {
      switch(keywordID) {
      case sKeyword_Transaction:
	SearchExecutionThread.this.outputStream.print("Transaction " + this.query.getTransactionString() + "\n");
	break;
      case sKeyword_Cursor:
	if (!this.resultSetReady) {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 10 \"Result set is not ready for retreival.\"\n");
	  return resultSetNotReady;
	}
	SearchExecutionThread.this.outputStream.print("Cursor " + this.query.getCursor() + "\n");
	return goodCommand;
      case sKeyword_BypassToIO:
	SearchExecutionThread.this.outputStream.print("ByPassToIO " + this.query.defn.fByPassToIO + "\n");
	break;
      case sKeyword_Thesaurus:
	SearchExecutionThread.this.outputStream.print("Thesaurus " + this.query.defn.fThesaurus + "\n");
	break;
      case sKeyword_Lexicon:
	SearchExecutionThread.this.outputStream.print("Lexicon " + this.query.defn.fLexicon + "\n");
	break;
      case sKeyword_Dictionary:
	SearchExecutionThread.this.outputStream.print("Dictionary " + (this.query.defn.fUseDictionary ? "true" : "false") + "\n");
	break;
      case sKeyword_ExtraFilter:
	SearchExecutionThread.this.outputStream.print("ExtraFilter " + this.query.defn.fExtraFilter + "\n");
	break;
      case sKeyword_DocumentRegion:
	SearchExecutionThread.this.outputStream.print("DocumentRegion " + this.query.defn.fDocumentRegion + "\n");
	break;
      default:
	break;
      }
      return super.handleGet(keywordID,command,st);
    }

    public int handleGet(String command, StringTokenizer st) throws IOException, InterruptedException {
      int status = super.handleGet(command, st);
      if (invalidGetCommand == status) {
        SearchExecutionThread.this.outputStream.print("MESSAGE 2 8 \"Invalid parameter [" + param + "] provided for GET command" + "\"\n");
      } 
      return status;
    }
 
    public int handleSync(String command, StringTokenizer st) throws IOException {
      int status = super.handleSync(command,st);
      if (goodCommand != status) {
	return status;
      }       
      SearchExecutionThread.this.outputStream.print(command + "\n");
      return goodCommand;
    }

    protected void processSelectCommand(String cmd) throws InterruptedException {
      Log.log.write(SearchExecutionThread.this.clientId, "End Any remaining transactions", 5);
      resetStateForNewQuery();
      SearchExecutionThread.this.endTransaction();
      this.query.defn.fSelectStatement = cmd;
      //The next line guards agains false paging on a new query without specified bounds.
      this.query.setCursor(0);
      this.query.defn.fClientId = SearchExecutionThread.this.clientId;

      Log.log.write(SearchExecutionThread.this.clientId, "Start a new transaction with each select", 5);
      this.query.setTransaction(1);
      
      //Let SE proxies know they should do their thing.
      SearchEngineProxy se;
      Iterator it = SearchExecutionThread.this.listOfProxies.values().iterator();
      while(it.hasNext())  {
	se = (SearchEngineProxy)it.next();
	se.executeQuery(this.query);
      }
      do {
	try{
	  synchronized(SearchExecutionThread.this.resultsReadyNotificationLock){
	    if(SearchExecutionThread.this.resultsReadyNotificationFlag == 0) {
	      SearchExecutionThread.this.resultsReadyNotificationLock.wait(Math.min(100,SearchExecutionThread.this.cntrl.fSEQueryTimeout/100));
	    }
	    SearchExecutionThread.this.resultsReadyNotificationFlag = 0;
	  }
	} catch(InterruptedException ie){
	  if(SearchExecutionThread.this.fShutDown ||
	     SearchExecutionThread.this.forceSocketClose){
	    return;
	  } 
	}
      } while (!SearchExecutionThread.this.enginesAreReady());
      try {
	if(SearchExecutionThread.this.querySyntaxError) {
	  Log.log.write(SearchExecutionThread.this.clientId, "Query syntax error reported", 3);
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 323 \"Query syntax error. No results returned.\"\n");
	} else if(SearchExecutionThread.this.queryTimeoutError) {
	  Log.log.write(SearchExecutionThread.this.clientId, "Query timeout error reported on " + cmd, 5);
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 331 \"Query interrupted due to timeout error. No results returned.\"\n");
	} else {
	  int totalResults = 0;
	  it = SearchExecutionThread.this.listOfProxies.values().iterator();
	  while(it.hasNext()) {
	    SearchEngineProxy sep = (SearchEngineProxy)it.next();
	    totalResults += sep.getResultSetSize();
	    Log.log.write("SE [" + sep.serverName + "] Results =" + sep.getResultSetSize(), 5);
	  }
	  
	  this.query.numberOfResults=totalResults;
	  SearchExecutionThread.this.outputStream.print("Cursor " + 0 + "\n");
	  SearchExecutionThread.this.outputStream.print("DocSetSize " + this.query.numberOfResults + "\n");
	}
      } catch (IOException ioe) {
	Log.log.write(SearchExecutionThread.this.clientId,"Caught IOException dealing with user request",3);
      }
    }

    public int handleSelect(String command, StringTokenizer st) throws IOException, InterruptedException {
      boolean operational = false;
      synchronized(SearchExecutionThread.this.cntrl.operationalLock){
	operational = SearchFederator.isOperational(SearchExecutionThread.this.cntrl.getServerState());
      }  
      if (operational) {
	SearchExecutionThread.this.startTimer();
	try {
	  processSelectCommand(command);
	} finally {
	  SearchExecutionThread.this.stopTimer();
	}
      } else {
        SearchExecutionThread.this.outputStream.print("MESSAGE 2 400 \"Initializing\"\n");
      }
      return goodCommand;
    }

    protected void processHitHighlight() throws IOException, InterruptedException {
      StringTokenizer st;
      String line = inputStream.readUTF8Line();
      if (null == line) {
	Log.log.write(SearchExecutionThread.this.clientId, "No data provided for hit highlighting", 3);
	return;
      }
      st = new StringTokenizer(line," ");
      String tok = st.nextToken();
      if (!tok.equalsIgnoreCase("DATA")) {
	Log.log.write(SearchExecutionThread.this.clientId, "Hit highlighting request missing DATA specification", 3);
	return;
      }
      tok = st.nextToken();
      int count = Integer.parseInt(tok);
      if (count < 0) {
	Log.log.write(SearchExecutionThread.this.clientId, "Hit highlighting request has invalid DATA size " + count, 3);
	return;
      }
      byte[] bbuf;
      try {
	bbuf = readHitHighlightData(count);
      } catch (EOFException e) {
	Log.log.write(SearchExecutionThread.this.clientId, "Hit highlighting can't read requested "+count+" bytes from socket.", 3);
	return;
      }
      line = inputStream.readUTF8Line();
      if (null == line) {
	Log.log.write(SearchExecutionThread.this.clientId, "No terms provided for hit highlighting", 3);
	return;
      }
      st = new StringTokenizer(line," ");
      tok = st.nextToken();
      String[] terms = null;
      if(tok.equalsIgnoreCase("TERMS")) {
	tok = st.nextToken();
	count = Integer.parseInt(tok);
	if (count < 0) {
	  Log.log.write(SearchExecutionThread.this.clientId, "Hit highlighting request has invalid TERMS count " + count, 3);
	  return;
	}
	List termList = new ArrayList();
	for(int i=0;i<count;i++) {
	  line = inputStream.readUTF8Line();
	  if (null == line) {
	    Log.log.write(SearchExecutionThread.this.clientId, "Error reading hit highlighting term #" + i, 3);
	    return;
	  }
	  termList.add(line);
	}
	terms = (String[])termList.toArray(new String[termList.size()]);
      } else if(tok.toUpperCase().startsWith("EXPAND")) {
	int limit = 100; // default limit when none is given
	if (tok.length() > 8) {
	  limit=Integer.parseInt(tok.substring(7,tok.length()-1));
	}
	tok = st.nextToken("\u0000");
	Collection result = executeExpand(limit, tok);
	terms = new String[result.size()];
	Iterator it = result.iterator();
	int i = 0;
	while(it.hasNext()) {
	  terms[i++] = (String)it.next();
	}
      } else {
	Log.log.write(SearchExecutionThread.this.clientId, "Hit highlighting request missing DATA specification", 3);
	return;
      }
      HitHighlighter hh = new HitHighlighter();
      long[] hits = hh.getHits(new String(bbuf,SearchExecutionThread.this.cntrl.resultEncoding),terms,true);
      SearchExecutionThread.this.outputStream.print("HITS " + hits.length + '\n');
      for(int i=0;i<hits.length;i++) {
	SearchExecutionThread.this.outputStream.print(Integer.toString(HitHighlighter.Tok.startOffset(hits[i])) + ',' + Integer.toString(HitHighlighter.Tok.length(hits[i]))+ ',' + Integer.toString(HitHighlighter.Tok.termNum(hits[i])) +'\n' );
      }
    }

    private byte[] readHitHighlightData(int count) throws IOException {
      int chunkSize = Math.min(count, 8192);
      ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
      byte[] chunk = new byte[chunkSize];
      int remaining = count;
      while (remaining > 0) {
	int n = Math.min(remaining, chunk.length);
	inputStream.readFully(chunk, 0, n);
	out.write(chunk, 0, n);
	remaining -= n;
      }
      return out.toByteArray();
    }

    public int handleHH(String command, StringTokenizer st) throws IOException, InterruptedException {
      processHitHighlight();
      return goodCommand;
    }

    private Collection executeExpand(int limit, String cmd) throws InterruptedException {
      Log.log.write("Expanding " + cmd, 5);
      resetStateForNewQuery();
      this.query.defn.fSelectStatement = cmd;
      Query q;
      Iterator i;
      Term t;
      boolean hasScanningModifiers = false;
      boolean hasExpandingModifiers = false;
      Collection result = new HashSet();
      try {
	q = OTStartsParser.parse(this.query.defn, cmd);
      } catch (OTStartsParser.StatementTooShortException e) {
	return result;
      }
      i = q.fFilterExpression.getTerms(new LinkedList()).iterator();
      while(i.hasNext()) {
	t = (Term)i.next();
	if (t.fCM == 2 || t.fRegionSpecWithoutMetaOrContentRestriction) {
	  //metadata terms are skipped.
	} else if(t.fModifier instanceof Scanning) {
	  hasScanningModifiers = true;
	  break;
	} else if(t.fModifier instanceof Expanding) {
	  hasExpandingModifiers = true;
	  break;
	} else {
	  String comp = t.fComparator == null ? null : t.fComparator.getName();
	  if(t.fModifier == null && comp != null &&
	     comp != Comparators.myEqual &&
	     comp != Comparators.myNotEqual) {
	    hasExpandingModifiers = true;
	    break;
	  }
	  String word = t.getWords();
	  if(word != null) {
	    result.add(word);
	  }
	}
      }
      if(hasScanningModifiers || hasExpandingModifiers) {
	result = new TreeSet(GeneralUtils.StringComparator.g);
	Iterator it = SearchExecutionThread.this.listOfProxies.values().iterator();
	//Scanning asks every engine; expanding only asks the first one.
	while(it.hasNext()) {
	  SearchEngineProxy se = (SearchEngineProxy)it.next();
	  Collection c = se.executeExpand(limit, this.query.defn);
	  if(c != null) {
	    result.addAll(c);
	  }
	  if(!hasScanningModifiers) {
	    break;
	  }
	}
      }
      if (result.size()>limit) {
	Collection c =new ArrayList(limit);
	i=result.iterator();
	for (int j=0; j<limit && i.hasNext(); j++) {
	  c.add(i.next());
	}
	result=c;
      }
      return result;
    }

    protected void processExpandCommand(int limit, String cmd) throws InterruptedException {
      Collection result = executeExpand(limit, cmd);
      try {
	if(result == null) {
	  SearchExecutionThread.this.outputStream.print("MESSAGE 2 13 \"Query could not be expanded.\"\n");
	} else {
	  Iterator i;
	  SearchExecutionThread.this.outputStream.print("ROWS " + Math.min(limit,result.size()) + "\n");
	  i = result.iterator();
	  for(int j=0;j<limit && i.hasNext();j++) {
	    byte[] buffer = UTF8.convert((String)i.next());
	    SearchExecutionThread.this.outputStream.print("ROW " + j + "\n");
	    SearchExecutionThread.this.outputStream.print("COLUMN 0 \"Data\"\n");
	    SearchExecutionThread.this.outputStream.print("DATA " + buffer.length + "\n");
	    SearchExecutionThread.this.outputStream.write(buffer);
	    SearchExecutionThread.this.outputStream.print("DATA END\n");
	  }
	}
      } catch (IOException e) {
	Log.log.write(SearchExecutionThread.this.clientId,"Caught IOException returning expand command",3);
      }
    }

    public int handleExpand(int limit, String command, StringTokenizer st) throws IOException, InterruptedException {
      SearchExecutionThread.this.startTimer();
      try {
	processExpandCommand(limit, st.nextToken("\u0000"));
      } finally {
	SearchExecutionThread.this.stopTimer();
      }
      return goodCommand;
    }
    
    
    protected void processDYMCommand(String cmd) throws InterruptedException {
      try {
	List dymStrings = executeDYM(cmd);
	Iterator iter = dymStrings.iterator();
	while(iter.hasNext()) {
	  SearchExecutionThread.this.outputStream.print((String)iter.next());
	  SearchExecutionThread.this.outputStream.print("\n");
	}
      } catch (IOException e) {
	Log.log.write(SearchExecutionThread.this.clientId,"Caught IOException returning dym command",3);
      }
    }

    private List executeDYM(String cmd) throws InterruptedException {
      resetStateForNewQuery();
      SearchEngineProxy largest = null;
      IndexPerfData largestPerfData = null;

      Iterator it = SearchExecutionThread.this.listOfProxies.values().iterator();
      while(it.hasNext()) {
	SearchEngineProxy se = (SearchEngineProxy)it.next();
	IndexPerfData p = se.getPerformanceData();
	if(largest == null || p.fCurrentMetadataSizeInMBytes > largestPerfData.fCurrentMetadataSizeInMBytes) {
	  largest = se;
	  largestPerfData = p;
	}
      }

      return largest.executeDYM(cmd);
    }

    public int handleDYM(String command, StringTokenizer st) throws IOException, InterruptedException {
      SearchExecutionThread.this.startTimer();
      try {
	processDYMCommand(command);
      } finally {
	SearchExecutionThread.this.stopTimer();
      }
      return goodCommand;
    }

    public int next() throws IOException, InterruptedException {
      SearchExecutionThread.this.outputStream.print("<OTResult>\n");
      SearchExecutionThread.this.fOpenResultTag = true;
      int status = super.next();
      if (nullCommand != status) {
	SearchExecutionThread.this.cntrl.incrementRequestsReceived();
      }
      if (emptyCommand == status) {
        SearchExecutionThread.this.outputStream.print("MESSAGE 2 12 \"Empty command\"\n");
	status = goodCommand;
      }
      SearchExecutionThread.this.outputStream.print("</OTResult>\n");
      SearchExecutionThread.this.fOpenResultTag = false;
      try {
	SearchExecutionThread.this.outputStream.flush();
      } catch (IOException e) {
	//The client may already have disconnected
	Log.log.write("Socket closed before flush.", 5);
      }
      return status;
    }
  }

  public static class Score {
    int fSortType;
    boolean fAscending;
    float fFloatScore;
    int fIntScore;
    String fTextScore;
    int fBreaker;
    public Score(SearchResults sr, int row, int breaker) {
      fSortType=sr.sortType;
      fAscending=sr.ascending;
      switch(sr.sortType) {
      case 0:
	fFloatScore=sr.sortFloatKeys[row];
	break;
      case 1:
	fIntScore=sr.sortIntKeys[row];
	break;
      case 2:
	fTextScore=sr.sortTextKeys[row];
	break;
      default:
	throw new SearchRuntimeException("Internal Error");
      }
      fBreaker=breaker;
    }
  }

    public static class ScoreComparator implements Comparator {
	public static final ScoreComparator g = new ScoreComparator();
	public int compare(Object a, Object b) {
	    Score sa=(Score)a;
	    Score sb=(Score)b;
	    int x;
	    switch(sa.fSortType) {
	    case 0:
		x=-1* GeneralUtils.compare(sa.fFloatScore, sb.fFloatScore);
		break;
	    case 1:
		if(sa.fIntScore>sb.fIntScore)
		    x=-1;
		else if(sa.fIntScore==sb.fIntScore)
		    x=0;
		else
		    x=1;
		break;
	    case 2:
		x=sa.fAscending ? GeneralUtils.StringIgnoreCaseComparator.g.compare(sa.fTextScore, sb.fTextScore) : GeneralUtils.StringIgnoreCaseComparator.g.compare(sb.fTextScore, sa.fTextScore);
		break;
	    default:
		throw new SearchRuntimeException("Internal Error");
	    }
	    if (x==0) 
		return -1*GeneralUtils.compare(sa.fBreaker, sb.fBreaker);
	    else
		return x;
	}
    }

  protected interface MergeableIterator extends Iterator {
    public Object next();
    public Score getNextKey();
    public void setMaxValues(int maxValues);
  }

  private static class TimeoutOccuredException extends SearchRuntimeException{
  }

  private static class MergeChunks implements MergeableIterator {
    MergeableIterator fLeft;
    MergeableIterator fRight;
    boolean fNextIsLeft;
    boolean fDone = false;

    MergeChunks(MergeableIterator left, MergeableIterator right) {
      fLeft=left;
      fRight=right;
    }
    public boolean hasNext() {
      if(fDone) {
	return false;
      }
      boolean l=fLeft.hasNext();
      boolean r=fRight.hasNext();
      if(!l&&!r) {
	fDone = true;
	return false;
      } else if(!l) {
	fNextIsLeft=false;
      } else if(!r) {
	fNextIsLeft=true;
      } else if(SearchExecutionThread.ScoreComparator.g.compare(fLeft.getNextKey(),fRight.getNextKey())>0) {
	fNextIsLeft=false;
      } else {
	fNextIsLeft=true;
      }
      return true;
    }
    public Object next() {
      if(fNextIsLeft) {
	return fLeft.next();
      } else {
	return fRight.next();
      }
    }
    public void remove() {
      throw new SearchRuntimeException("Unsupported");
    }

    public Score getNextKey() {
      if(fNextIsLeft) {
	return fLeft.getNextKey();
      } else {
	return fRight.getNextKey();
      }
    }

    public void setMaxValues(int maxValues) {
      fLeft.setMaxValues(maxValues);
      fRight.setMaxValues(maxValues);
    }
  }

  private class SEChunkResults implements MergeableIterator {
    SearchEngineProxy fSEP;
    SearchResults fCurrentBlock;
    int fLocationInCurrentBlock;
    int fOffsetForEndOfCurrentBlock=0;
    int fMaxValues;
    Score fScoreMemoize;
    boolean fDone = false;
    
    SEChunkResults(SearchEngineProxy sep, int maxValues) {
      fSEP=sep;
      fMaxValues = maxValues;
    }
    boolean getNextBlock() {
      if (fOffsetForEndOfCurrentBlock >= fMaxValues) {
	fScoreMemoize = null;
	fDone=true;
	return true;
      }
      fCurrentBlock = null;
      if(fSEP.getProxyState() == SearchEngineProxy.SEState.resultSetReady) {
	fCurrentBlock = fSEP.getResults(
                fOffsetForEndOfCurrentBlock, 
                Math.min(fMaxValues,fOffsetForEndOfCurrentBlock+cntrl.fMergeSortChunkSize)-1,
                fMaxValues);
	if ((fSEP.getProxyState() == SearchEngineProxy.SEState.timeoutOccured)) {
	  throw new TimeoutOccuredException();	  
	}
      }
      if (fCurrentBlock==null || fCurrentBlock.data.length==0) {
	fScoreMemoize = null;
	fDone=true;
	return true;
      }
      fOffsetForEndOfCurrentBlock += fCurrentBlock.data.length;
      fLocationInCurrentBlock=0;
      return fDone;
    }
    public boolean hasNext() {
      if(fDone) {
	return false;
      }
      if(fCurrentBlock == null || fLocationInCurrentBlock >= fCurrentBlock.data.length) {
	return !getNextBlock();
      } else {
	return true;
      }
    }
    public Object next() {
      fScoreMemoize = null;
      return fCurrentBlock.data[fLocationInCurrentBlock++];
    }
    public void remove() {
      throw new SearchRuntimeException("Unsupported");
    }
    public Score getNextKey() {
      if(fScoreMemoize == null) {
	fScoreMemoize = new Score(fCurrentBlock,fLocationInCurrentBlock,rowCounter--);
      }
      return fScoreMemoize;
    }
    public void setMaxValues(int maxValues) {
      fMaxValues = maxValues;
    }
  }

  public static class GetMemInfoCommand extends QueuedWorkerThread.Command {
    List fResults = new ArrayList();
    public void run() {
      SearchExecutionThread searchExecutionThread = (SearchExecutionThread)Thread.currentThread();
      fResults = searchExecutionThread.doGetMemInfo();
      setExecuted();
    }
    public List getResults() {
      return fResults;
    }
  }
  
  private List doGetMemInfo()
  {
    SearchEngineProxy sep;
    Iterator it;
    List results = null;
    try {
      setSearchEnginesInSEProxies();
      it = listOfProxies.values().iterator();
      while(it.hasNext()) {
	sep = (SearchEngineProxy)it.next();
	sep.doMemoryUsageGuess();
      }
      do {
	try{
	  synchronized(resultsReadyNotificationLock){
	    if(resultsReadyNotificationFlag == 0) {
	      resultsReadyNotificationLock.wait(Math.min(100,cntrl.fSEQueryTimeout/100));
	    }
	    resultsReadyNotificationFlag = 0;
	  }
	} catch(InterruptedException ie){
	  if(fShutDown ||
	     forceSocketClose){
	    return null;
	  } 
	}
      } while (!enginesAreReady());
      results = new ArrayList(listOfProxies.size());
      it = listOfProxies.values().iterator();
      while(it.hasNext()) {
	sep = (SearchEngineProxy)it.next();
	results.add(sep.getPartitionMemoryInformation());
      }
    } catch (InterruptedException e) {
      Log.log.write("doGetMemInfo failed", e);
    }
    return results;
  }
}
