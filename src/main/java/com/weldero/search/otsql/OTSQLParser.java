/*
 * Parses line-based text commands read from an ExtendedInputStream and applies them to the single
 * SearchQuery held in the public query field. next reads one UTF-8 line and splits it on spaces,
 * commas and double quotes. It then passes the tokenizer to a handler chosen by the first word,
 * and that handler returns one of the int status constants. SET handlers write fields of
 * query.defn. Cursor, result and data requests return resultSetNotReady until
 * setResultSetReady(true) has been called, and both reset methods clear that flag again. The log
 * and output methods have empty bodies here, so logging and writing happen only where they are
 * overridden.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.grid.searchfederator.SearchQuery;
import com.weldero.util.ExtendedInputStream;
import com.weldero.util.ExtendedOutputStream;
import com.weldero.util.Log;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class OTSQLParser
{
  /**
   * Status codes returned by the handlers and by next: zero is success, quitCommand comes only
   * from handleQuit, and each negative value names one failure.
   */
  public static final int quitCommand          = 1;
  public static final int goodCommand          = 0;
  public static final int nullCommand          = -1;
  public static final int emptyCommand         = -2;
  public static final int invalidCommand       = -3;
  public static final int syncCommandMissingValue = -4;
  public static final int setCommandMissingValue = -5;
  public static final int invalidSetCommand = -6;
  public static final int invalidSetTransactionCommand = -7;
  public static final int invalidSetByPassToIOCommand = -8;
  public static final int invalidSetThesaurusCommand = -9;
  public static final int invalidSetLexiconCommand = -10;
  public static final int invalidSetDictionaryCommand = -11;
  public static final int setCursorOutOfBounds = -12;
  public static final int setCursorError       = -13;
  public static final int invalidGetResults  = -14;
  public static final int invalidGetIds         = -15;
  public static final int noDataValuesToGet = -16;
  public static final int resultSetNotReady = -17;
  public static final int invalidRowRange   = -18;
  public static final int invalidGetCommand = -19;

  /**
   * Returned only by handleSetDictionary so a direct caller can tell which value was set;
   * handleSet turns both into goodCommand.
   */
  public static final int setDictionaryTrue      = 2;
  public static final int setDictionaryFalse     = 3;


  /**
   * Accepted values, all lowercase because the handlers lowercase the request value before looking
   * it up.
   */
  protected static final String[] bypasstoioValues = new String[] {
                                             "rawview", "displayview", "searchview"  };
  protected static final String[] languageValues = new String[] {
                                             "english", "french", "german", "spanish", "italian" };

  /**
   * Filled from the two arrays above in the static block below, giving set lookups for
   * handleSetByPassToIO, handleSetThesaurus and handleSetLexicon.
   */
  protected static final HashSet byPassToIOSet;
  protected static final HashSet languageSet;
  static {
    byPassToIOSet = new HashSet();
    for (int i=0; i< bypasstoioValues.length; i++)
      byPassToIOSet.add( bypasstoioValues[i] );
      
    languageSet = new HashSet();
    for (int i=0; i< languageValues.length; i++)
      languageSet.add( languageValues[i] );
  }

// keywords
  protected static HashMap sKeywordIDMap = new HashMap();
  
  /**
   * Ids stored in sKeywordIDMap under lowercase keywords; only handleGet uses the map and switches
   * on these ids, while handleSet compares keyword strings directly.
   */
  protected static final int sKeyword_Transaction = 1;
  protected static final int sKeyword_Cursor = 2;
  protected static final int sKeyword_BypassToIO = 3;
  protected static final int sKeyword_Thesaurus = 4;
  protected static final int sKeyword_Lexicon = 5;
  protected static final int sKeyword_Dictionary = 6;
  protected static final int sKeyword_ExtraFilter = 7;
  protected static final int sKeyword_DocumentRegion = 8;
  protected static final int sKeyword_Result = 9;
  protected static final int sKeyword_Results = 10;
  protected static final int sKeyword_Data = 11;
  protected static final int sKeyword_Regions = 12;

  /**
   * Add a keyword to be recognized by the parser.
   * @param keyword the keyword to add.
   * @param id a unique id for this keyword.
   */
   protected static void addKeyword(String keyword, int id)
   {
     // A second call with the same keyword replaces its earlier id.
     sKeywordIDMap.put(keyword, new Integer(id));
   }

  /**
   * Static initializers run in textual order, so sKeywordIDMap already exists when this block
   * registers the keywords.
   */
  static
  {
    addKeyword("transaction", sKeyword_Transaction);
    addKeyword("cursor", sKeyword_Cursor);
    addKeyword("bypasstoio", sKeyword_BypassToIO);
    addKeyword("thesaurus", sKeyword_Thesaurus);
    addKeyword("lexicon", sKeyword_Lexicon);
    addKeyword("dictionary", sKeyword_Dictionary);
    addKeyword("extrafilter", sKeyword_ExtraFilter);
    addKeyword("documentregion", sKeyword_DocumentRegion);
    addKeyword("result", sKeyword_Result);
    addKeyword("results", sKeyword_Results);
    addKeyword("data", sKeyword_Data);
    addKeyword("regions", sKeyword_Regions);
  }

  /**
   * Every SET handler writes into this query's defn, and the cursor and result handlers read its
   * cursor and numberOfResults.
   */
  public SearchQuery query = new SearchQuery();
  
  protected ExtendedInputStream inputStream;

  /**
   * Set to true only through setResultSetReady; both reset methods set it back to false.
   */
  protected boolean resultSetReady = false;
  /**
   * The last keyword and value tokens read by handleSet or handleGet, kept in fields so the
   * handlers' log messages can include the keyword.
   */
  protected String param, val;
  public OTSQLParser(ExtendedInputStream eis) {
    setInputStream(eis);
  }  
  
  /**
   * Leaves inputStream null, so setInputStream must be called before next, or the readUTF8Line
   * call there throws NullPointerException.
   */
  public OTSQLParser() {  }
  
  public void setInputStream(ExtendedInputStream eis) 
  {
    inputStream = eis;
  }
 
  /**
   * Has an empty body. Callers pass level 2 for rejected requests, 3 for a missing value and 4 or
   * 5 for tracing.
   */
  protected void log(String msg, int logLevel)
    throws IOException
  {
  }
   
  /**
   * Clears the query with reset(false) and marks the result set as not ready, so cursor and result
   * requests are refused until readiness is set again.
   */
  public void resetStateForNewQuery()
  throws InterruptedException  
  {
    query.reset(false);      
    resultSetReady = false;  
  }

  /**
   * Does the same work as resetStateForNewQuery; both transaction handlers call this one.
   */
  public void resetStateForNewTransaction()
  throws InterruptedException
  {
    query.reset(false);          
    resultSetReady = false;
  }

  public void setResultSetReady(boolean isReady)
  {
    resultSetReady = isReady;
  }
 
  public int handleSetTransactionEnd()
    throws IOException,InterruptedException
  {
    // The reset runs first, so the transaction value written next is set on an already cleared
    // query.
    resetStateForNewTransaction();
    query.setTransaction(2);
    return goodCommand;  
  }    
   
  public int handleSetTransactionBegin()
    throws IOException,InterruptedException
  {
    resetStateForNewTransaction();      
    query.setTransaction(1);
    return goodCommand;
  }    

  public int handleSetByPassToIO(String value) throws IOException
  {
    // Only the membership test is case-insensitive; the stored value keeps the caller's case, so
    // "RawView" is accepted and stored as "RawView".
    if (byPassToIOSet.contains(value.toLowerCase()))
    {
      query.defn.fByPassToIO = value;
    }
    else
    {
      log("INVALID SET request " + param + " " + value, 2);
      return invalidSetByPassToIOCommand;
    }
    return goodCommand;
  }
  
  public int handleSetThesaurus(String value) throws IOException
  {
    String lower = value.toLowerCase();
    
    // Never fails. For example, "French" is stored as "french", and "My Words" is stored
    // unchanged.
    if (languageSet.contains(lower)) // if its one of the languages specified lowercase it.
      query.defn.fThesaurus = lower;
     else // its a thesaurus.
       query.defn.fThesaurus = value; // leave the case alone. it might be case sensitive.
    return goodCommand;
  }
  
  public int handleSetLexicon(String value) throws IOException
  {
    String lower = value.toLowerCase();
    // Unlike the thesaurus, the lexicon must be one of languageValues, and it is stored
    // lowercased.
    if (languageSet.contains(lower))
    {
      query.defn.fLexicon = lower;
    }
    else
    {
      log("INVALID SET request " + param + " " + value, 2);
      return invalidSetLexiconCommand;
    }
    return goodCommand;
  }
  
  public int handleSetDictionary(String value) throws IOException
  {
    // Accepts only "true" or "false", ignoring case; anything else leaves fUseDictionary
    // unchanged.
    if (value.equalsIgnoreCase("true"))
    {
      query.defn.fUseDictionary = true;
      return setDictionaryTrue;
    }
    else if (value.equalsIgnoreCase("false"))
    {
      query.defn.fUseDictionary = false;
      return setDictionaryFalse;
    }
    else
    {
      log("INVALID SET request " + param + " " + value, 2);
      return invalidSetDictionaryCommand;
    }
  }

  public int handleSetExtraFilter(String command, StringTokenizer st)
  throws IOException
  {
    // With "\0" as the delimiter set, the rest of the line comes back as one token, including the
    // separator that followed the keyword, which trim drops. For example, "set extrafilter a b"
    // stores "a b" in the query definition, where each search engine ANDs it to the where clause.
    // The tokenizer keeps the new delimiter set afterwards.
    query.defn.fExtraFilter = st.nextToken("\0").trim();
    return goodCommand;    
  }

  public int handleSetDocumentRegion(String value)
  throws IOException
  {  
    query.defn.fDocumentRegion = value;
    return goodCommand;
  }

  public int handleSetCursor(String value)
  throws IOException
  {
    boolean err = false, outOfBounds = false;
    
    // Readiness is checked before the value is examined, so even a malformed value returns
    // resultSetNotReady while no result set exists.
    if (!resultSetReady)
       return resultSetNotReady;
          
    // For the named moves, a false result from the query call is reported as out of bounds. For a
    // numeric index, a false result from setCursor is reported as an error.
    if (value.equalsIgnoreCase("first"))
      err =outOfBounds = !query.setCursor(0);
    else if (value.equalsIgnoreCase("last"))
      err =outOfBounds = !query.setCursor(query.numberOfResults-1);
    else if (value.equalsIgnoreCase("previous"))
      err =outOfBounds = !query.decCursor();
    else if (value.equalsIgnoreCase("next"))
      err =outOfBounds = !query.incCursor();
    else
    {
      try
      {
        int i = Integer.parseInt(value);
        // Checks the range before calling setCursor. For example, with 10 results "3" moves to row
        // 3, while "10" or "-1" is out of bounds.
        if ((i<query.numberOfResults) && (i>= 0))
          err = !query.setCursor(i);
        else
          err = outOfBounds = true;
      }
      catch (NumberFormatException e)
      {
        log("INVALID SET request " + param + " " + value, 2);
        return setCursorError;
      }
    }
        
    // This test comes before the err test, so a failed named move returns setCursorOutOfBounds
    // rather than setCursorError.
    if (outOfBounds)
    {
        log("Out of bounds value for SET CURSOR request: " + value, 2);
        return setCursorOutOfBounds;
    }
    return err?setCursorError:goodCommand;
  }

  public int handleSet(String command, StringTokenizer st)
    throws IOException,InterruptedException
  {
    int status = goodCommand;
    // Expects a keyword after SET; if none remains the tokenizer throws NoSuchElementException.
    param = st.nextToken();

    // Guarantees a value token exists, so the branches below can call nextToken safely. For
    // example, "set cursor" alone returns setCommandMissingValue.
    if (!st.hasMoreTokens()) {
      log("SET " + param + " with no value.", 3);
      return setCommandMissingValue;
    }

    if (param.equalsIgnoreCase("transaction"))
    {
      val = st.nextToken();
      if (val.equalsIgnoreCase("begin"))
        status = handleSetTransactionBegin();
      else if (val.equalsIgnoreCase("end"))
        status =  handleSetTransactionEnd();
      else
      {
        log("INVALID SET request " + param + " " + val, 2);
        return invalidSetTransactionCommand;
      }
    }
    else
      if (param.equalsIgnoreCase("cursor"))
      {
        val = st.nextToken();
        status = handleSetCursor(val);
      }
      else if (param.equalsIgnoreCase("bypasstoio"))
      {
        val = st.nextToken();
        status = handleSetByPassToIO(val);      
      }
        else if (param.equalsIgnoreCase("thesaurus"))
        {
          // An empty delimiter set makes the rest of the line one token, so names with spaces
          // survive. For example, "set thesaurus My Words" yields "My Words" after trim.
          val = st.nextToken("").trim();
          status = handleSetThesaurus(val);
        }
        else if (param.equalsIgnoreCase("lexicon"))
        {
          val = st.nextToken();
          status =  handleSetLexicon(val);
        }
        else if (param.equalsIgnoreCase("dictionary"))
        {
          val = st.nextToken();
          status = handleSetDictionary(val);      
          if (setDictionaryFalse == status || setDictionaryTrue == status)
            status = goodCommand;
        }
          else if (param.equalsIgnoreCase("extrafilter"))
          {
             status = handleSetExtraFilter(command,st);
          }
          else   if (param.equalsIgnoreCase("documentregion"))
          {
              val = st.nextToken();
              status = handleSetDocumentRegion(val);
          }
          else
          {
            // Unknown SET keywords return invalidSetCommand without a log call.
            return invalidSetCommand;
          }      
    return status;
  }

  //get result
  public int handleGetResult(String command, StringTokenizer st)
    throws IOException
  {
    // Uses the cursor as both start and end, so exactly one row is requested.
    return handleGetResults(query.getCursor(), query.getCursor());
  }

  //get results score
  public int handleGetResultsScore(String command, StringTokenizer st)
    throws IOException
  {
    // Returns success without checking resultSetReady.
    return goodCommand;
  }
 
  
  public int handleGetResults(String command, StringTokenizer st)
  throws IOException
  {
    int start = query.getCursor();
    int end = start;
    if (st.hasMoreTokens())
    {
      val = st.nextToken();
      if (val.equalsIgnoreCase("score"))
      {
        return handleGetResultsScore(command, st);
      }     
      else
      {
        try {
          // NumberFormat uses the default locale and parses only the leading number, so "3abc"
          // gives 3 and "2.9" gives 2 through intValue.
          int i = NumberFormat.getInstance().parse(val).intValue();
          // The token is a row count starting at the cursor. For example, cursor 5 with "3" gives
          // end 7; "0" or a negative count gives an end before start, which is rejected as
          // invalidRowRange.
          end = start + i-1;
        }
        catch (NumberFormatException e)
        {
          log("Invalid value provided in GET RESULTS ["+val+"] command", 2);
          return invalidGetResults;
        }
        catch (ParseException e)
        {
          log("Invalid value provided in GET RESULTS ["+val+"] command (ParseException)", 2);
          return invalidGetResults;
        }
      }
    }
    return handleGetResults(start, end);
  }
  
  public int handleGetResults(int start, int end)
  throws IOException
  {
    // Readiness is tested before the range, so a not-ready result set takes precedence over a bad
    // range.
    if (!resultSetReady)
      return resultSetNotReady;

    if (start > end)
     return invalidRowRange;

    if (end>=query.numberOfResults)
      end = query.numberOfResults-1; 
      
    return goodCommand;
  }
  

  
  /**
   * Called once by outputResults before any row is written.
   */
  public void outputResultsStart(ExtendedOutputStream outputStream, int startRow, int endRow )
    throws IOException
  {
  }

  /**
   * Called once per row, before that row's columns.
   */
  public void outputRowHeader(ExtendedOutputStream outputStream, int row) 
    throws IOException  
  {
  }

 /**
  * Called before each column's value; outputColumnFooter is called after it.
  */
 public void outputColumnHeader(ExtendedOutputStream outputStream, int row, int col, String columnName) 
    throws IOException  
  {
  }

  public void outputColumnFooter(ExtendedOutputStream outputStream, int row, int col, String columnName) 
    throws IOException  
  {
  }

  /**
   * Called instead of outputData when a cell is null.
   */
  public void outputEmptyData(ExtendedOutputStream outputStream) 
    throws IOException  
  {
  }

  public void outputData(ExtendedOutputStream outputStream, String data) 
    throws IOException  
  {
  }

/**
   * Writes the rows startRow to endRow through the output* methods,
   * which subclasses override to provide the actual output.
    * 
    * @param rowIterator iterator providing data for results show.
    * @param row the row that rowIterator is initially pointing at.
    * @param startRow the index of the row to start returning.
    * @param endRow the index of the row to end returning (inclusive)
    * @param columnNames the names of the columns for the data that will be returned.
    * @param isMap A boolean showing if rowIterator is providing
    * Map.entries for rows rather than simply the row data.
    */
  public void outputResults(ExtendedOutputStream outputStream, 
       Iterator rowIterator, int row, int startRow, int endRow, String[] columnNames, boolean isMap)
	   {
      try {
            outputResultsStart(outputStream, startRow, endRow);
            
            // Consumes rows until row reaches startRow. For example, row 2 and startRow 5 discard
            // three elements; if the iterator runs out first, the next loop writes nothing.
            for (; (row<startRow) && rowIterator.hasNext(); row++)
            {
              rowIterator.next();
            }
            // endRow is inclusive, and writing stops early if the iterator is exhausted.
            for (row = startRow; (row <= endRow) && rowIterator.hasNext(); row++)
            {
              String[] rowData;
              if (isMap)
              {
                // Map entries carry the row's String[] as their value, and the key is ignored.
                Map.Entry entry = (Map.Entry) rowIterator.next();
                rowData = (String[]) entry.getValue();
              }
              else
                rowData = (String[]) rowIterator.next();
              outputRowHeader(outputStream, row);

              // The column count comes from columnNames, so each rowData needs at least that many
              // elements or indexing throws ArrayIndexOutOfBoundsException.
              for (int col = 0; col < columnNames.length; col++)
              {
                outputColumnHeader(outputStream, row, col, columnNames[col]);
                if (rowData[col] == null)
                  outputEmptyData(outputStream);
                else
                  outputData(outputStream, rowData[col]);
                outputColumnFooter(outputStream, row, col, columnNames[col]);
              }
              
            }
      }
      catch (IOException e)
      {
        // The IOException is logged, then rethrown wrapped in the unchecked
        // SearchRuntimeException, because this method declares no checked exceptions.
        Log.log.write(e, 1);
        throw new SearchRuntimeException(e);
      }
  }
  
  // call this from otsql to request a list of data values.
  public int processGetData(ArrayList dataList) 
  throws IOException
  {
    // Takes the requested value names but here only checks readiness.
    if (!resultSetReady)
      return resultSetNotReady;
    return goodCommand;
  }
  

  public int handleGetData(String command, StringTokenizer st)
    throws IOException
  {
    int cnt = 0;
    ArrayList dataList = new ArrayList(10);
    // Collects every remaining token. Commas and spaces are delimiters, so "get data title,
    // author" gives ["title", "author"].
    while (st.hasMoreTokens())
    {
      String value = st.nextToken();
      dataList.add(value);
      cnt++;
    }      
    // With no names given, it returns noDataValuesToGet without checking readiness.
    if (cnt>0)
      return processGetData(dataList);
    else
      return noDataValuesToGet;
  }
  
  
  public int processGetRegions(boolean allFieldsAndRegions) 
  throws IOException
  {    
    return goodCommand;
  }
  
  public int  handleGetRegions(String command, StringTokenizer st)
  throws IOException,InterruptedException
  {  
    // Resets the query first, which also clears resultSetReady for later requests.
    resetStateForNewQuery();
    if (st.hasMoreTokens())
    {
      String profile = st.nextToken();
      // processGetRegions gets false only for "in" followed by the token OTMeta (the tokenizer
      // has dropped its quotes), ignoring case. Every other form, including no tokens at all, gets
      // true.
      if (!profile.equalsIgnoreCase("in") ||
           !st.hasMoreTokens() ||
           !st.nextToken().equalsIgnoreCase("OTMeta"))
        processGetRegions(true);
      else 
        processGetRegions(false);
    }
    else
      processGetRegions(true);    
    // Returns success whatever processGetRegions returns.
    return goodCommand;
  }
   

  public int handleGet(int keywordID,  String command, StringTokenizer st)
    throws IOException, InterruptedException
  {
    switch(keywordID)
    {
      // Setting keywords are accepted without writing anything; only cursor checks readiness.
      case sKeyword_Transaction: //"transaction":
        return goodCommand;
      case sKeyword_Cursor: //"cursor":
        if (!resultSetReady)
          return resultSetNotReady;
        return goodCommand;
      case sKeyword_BypassToIO: //"bypasstoio": 
        return goodCommand;
      case sKeyword_Thesaurus: //"thesaurus":
      case sKeyword_Lexicon: //"lexicon":
      case sKeyword_Dictionary: //"dictionary":
      case sKeyword_ExtraFilter: //"extrafilter":
      case sKeyword_DocumentRegion:
        return goodCommand;        
      case sKeyword_Result: //"result": //result
        return handleGetResult(command, st);
      case sKeyword_Results: //"results": //results
        return handleGetResults(command, st);
      case sKeyword_Data: //"data"
        return handleGetData(command, st);
      case sKeyword_Regions:   //regions
        return handleGetRegions(command, st);
      // Ids that match no case, including the -1 passed for unknown keywords, reach the log and
      // invalidGetCommand below.
      default:
        break;
    }
    log("received INVALID GET request "+param, 2);
    return invalidGetCommand;
  }

  
  public int handleGet(String command, StringTokenizer st)
    throws IOException, InterruptedException
  {  
    // A missing keyword after GET makes nextToken throw NoSuchElementException.
    param = st.nextToken();
    // The lookup is lowercase, so "Results" and "RESULTS" find the same id.
    Integer keywordID = (Integer)sKeywordIDMap.get(param.toLowerCase());    
    return handleGet(keywordID == null?-1:keywordID.intValue(), command, st);
  }
      
  public int handleSync(String command, StringTokenizer st)
    throws IOException
  {
    // Only checks that some argument follows the word sync.
    if (!st.hasMoreTokens())
      return syncCommandMissingValue;
    else
      return goodCommand;
  }
  
  public int handleSelect(String command,  StringTokenizer st)
    throws IOException, InterruptedException
  {
    return goodCommand;
  }
  
  public int handleHH(String command,  StringTokenizer st)
    throws IOException, InterruptedException 
  {
    return goodCommand;
  }
  

  public int handleExpand(int limit, String command, StringTokenizer st)
    throws IOException, InterruptedException
  {
    return goodCommand;
  }
 
  
  public int handleDYM(String command,  StringTokenizer st)
    throws IOException, InterruptedException 
  {
    return goodCommand;
  }
  
  public int handleQuit(String command, StringTokenizer st)
    throws IOException
  {
    return quitCommand;
  }

   public int handleDelete(String command, StringTokenizer st)
  throws IOException
  {
    return goodCommand;
  }

  
  public int next()
    throws IOException, InterruptedException
  {
    // A null line means the stream ended and is reported as nullCommand.
    String command = inputStream.readUTF8Line();
    if (null == command) {
      log("Got end of input stream.", 5);
      return nullCommand;
    }

    Log.log.write("Read command "+command, 5);
    log("received: " + command, 4);

    // Double quotes are delimiters too, so a quoted phrase is split into separate words with the
    // quotes dropped.
    StringTokenizer st = new StringTokenizer(command, " ,\"");
    if (!st.hasMoreTokens()) {
      log("Got empty command",5);
      return emptyCommand;
    }

    int returnValue = nullCommand;    
    
    String cmd = st.nextToken();
    if (cmd.equalsIgnoreCase("sync"))
      returnValue = handleSync(command, st);
    else if (cmd.equalsIgnoreCase("set"))
        returnValue = handleSet(command, st);
    else if (cmd.equalsIgnoreCase("get"))
       returnValue = handleGet(command, st);
    else if (cmd.equalsIgnoreCase("select"))
      returnValue = handleSelect(command, st);
    else if (cmd.equalsIgnoreCase("hh"))
     returnValue = handleHH(command, st);
    else if (cmd.toLowerCase().startsWith("expand"))
    {
      // the limit is given inside one pair of brackets after "expand"
      int limit = 100;
      // Brackets are not delimiters, so "expand(50)" stays one token: its length 10 exceeds 8 and
      // substring(7, 9) gives 50. Plain "expand" and "expand()" keep 100, and non-digits make
      // parseInt throw NumberFormatException. startsWith also sends any other word beginning with
      // "expand" here.
      if (cmd.length() > 8)
        limit = Integer.parseInt(cmd.substring(7, cmd.length()-1));
      returnValue = handleExpand(limit, command, st);
    }
    else if (cmd.equalsIgnoreCase("dym"))
      returnValue = handleDYM(command, st);      
    else if (cmd.equalsIgnoreCase("delete"))
      returnValue = handleDelete(command, st);      
    else if (cmd.equalsIgnoreCase("quit"))
      returnValue = handleQuit(command, st);
    else
      returnValue = invalidCommand;
   
    // Logged for every dispatched command, including invalid ones.
    log("completed: " + command, 4);

    return returnValue;
  }
}
