/*
 * Holds the metadata of an index: a key field mapping external object IDs to internal IDs, a field
 * map of named fields with aliases, user globals, and a MetadataOnDisk (fMOD) for values kept
 * outside the checkpoint file. doCheckpoint writes everything as tagged records through doPersist,
 * and hydrate reads them back through doHydrate in the same order, then lets fMOD relocate its
 * values in that file. Each change to an object (set, clear, delete, discard, service pass) is
 * bracketed by fMOD.startUpdate and endUpdate, and commits only when the work finishes without
 * throwing. Queries become ObjectIterators over either one named field or the default search
 * fields. A field mode change is staged with setTargetFieldModes and applied by doConversion, or
 * directly by initializeNewIndex.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.Config;
import com.weldero.search.index.DeleteMask;
import com.weldero.search.index.FieldDefn;
import com.weldero.search.index.FileOutputStreamWithCRC;
import com.weldero.search.index.IMetadata;
import com.weldero.search.index.Index;
import com.weldero.search.iterators.AllObjectIterator;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.tools.index.MaintenanceOperation;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.WordIter;
import com.weldero.search.util.store.Store;
import com.weldero.util.CommonReturnCodes;
import com.weldero.util.FileInputStreamWithChunking;
import com.weldero.util.GeneralUtils;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;
import com.weldero.util.RandomAccessFileWithChunking;
import com.weldero.util.UTF8;
import com.weldero.util.UTF8StringRange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
  Provides access to metadata. 
*/

public class MetadataPart implements IMetadata, Serializable, Profileable {


    /**
     * Levels accepted by profile and profileField. The high level only sums sizes. The field level
     * prints one line per field. The field-part level also breaks text and key fields into their
     * stored parts.
     */
    public static final int sProfile_HighLevel		= 0;
    public static final int sProfile_FieldLevel		= 1;
    public static final int sProfile_FieldPartLevel	= 2;

  public static final long serialVersionUID = 1L;

    /** Hydrates metadata from the given checkpoint file. */
    public void hydrate(Config newConfig, String serializedIndexFile, boolean bThrowAwayMetaExceptDeleteMask, boolean terminateIfNoConversion) {
       try {
	   // Opens the file as a chunked stream and passes the name along, which the private overload
	   // uses for logging and to reopen the file for random access. A missing file surfaces as
	   // SearchRuntimeException.
	   hydrate(newConfig, new FileInputStreamWithChunking(serializedIndexFile), serializedIndexFile, bThrowAwayMetaExceptDeleteMask, terminateIfNoConversion);
       } catch (FileNotFoundException e) {
	   throw new SearchRuntimeException(e);
       }
    }

    /** Opens a checkpoint file and deserializes metadata information.  If bThrowAwayMetaExceptDeleteMask is set, all fields except the key field are dropped. */
  private void hydrate(Config newConfig, InputStream is, String serializedIndexFile, boolean bThrowAwayMetaExceptDeleteMask, boolean terminateIfNoConversion) {
     try {
	// The canonical path and size are logged first, and failure to resolve the path aborts before
	// any record is read.
	File f = new File(serializedIndexFile);
	Log.log.write("Hydrating checkpoint file (" + f.getCanonicalPath() + "), size=" + f.length() + ".", 4);
     } catch (IOException e) {
	 throw new SearchRuntimeException(e);
     }
     try {
       try{
        MetadataPersist.Input in = new MetadataPersist.Input (is);
        try {
         // The stream must start with the 200 tag that doCheckpoint writes through
         // doTypeAndObject. doHydrate then consumes records until the 0 terminator.
         in.doType (200);
         doHydrate (in, 200, bThrowAwayMetaExceptDeleteMask, terminateIfNoConversion);
         // Runs only after every tagged record has been consumed. It reopens the same file for
         // random access so fMOD can update where its values lie.
         updateMetadataOnDiskValues (newConfig, serializedIndexFile);
        } finally {
          // The input is closed whether hydration succeeded or threw.
          in.done();
        }
       } catch (SearchRuntimeException.NoPendingConversionException e) {
          throw e;
       } catch (Exception e) {
          throw new SearchRuntimeException ("Error hydrating "+serializedIndexFile, e);
       }
     } finally {
       // Five garbage collection requests follow every hydration attempt, successful or not.
       for (int i = 0; i < 5; i++){
      	 System.gc();
       }
     }
  }

  /** Checks the field modes in the new checkpoint and updates the on-disk value locations. */
  public void notifyNewCheckpoint (Config newConfig, String serializedIndexFileName) {
    try {
     File f = new File (serializedIndexFileName);
     Log.log.write ("Updating to checkpoint file ("+f.getCanonicalPath()+"), size="+f.length()+".", 4);
    } catch (IOException e) {
      throw new SearchRuntimeException (e);
    }

      MetadataPersist.Input in = null;
      try {
          /* The first thing we do here is check for changes in the field modes. We do this by reading in the FieldModes object in the
             checkpoint file. If it changes, then we know something has gone terribly wrong, and we need to kill the engine. */
          in = new MetadataPersist.Input (new FileInputStreamWithChunking(serializedIndexFileName));
          // Only the first record after the 200 header is examined. doPersist always writes the
          // field modes (tag 230) first, so no other record needs parsing. If the first tag is
          // something else, the check is skipped.
          in.doType (200);
          int type = in.doType ();
          if (type == 230){
              FieldModes fieldModes = new FieldModes();
              in.doObject (type, fieldModes);
              if (!fieldModes.equals(fFieldFactory.getFieldModes())){
                  Log.log.write("Field modes in the new checkpoint are different than the ones currently in memory. Engine will be restarted.", 0);
                  // A mismatch ends the whole JVM with the restart exit code, so the on-disk value
                  // update below never runs.
                  System.exit(CommonReturnCodes.exit_restart);
              }
              Log.log.write("FieldModes did not change.", 5);
          }
      } catch (Exception e) {
          throw new SearchRuntimeException ("Error updating "+serializedIndexFileName, e);
      } finally {
          if (in != null){
              // Close errors are swallowed so they cannot replace an exception already propagating
              // from the try block.
              try{in.done();}catch (IOException e){}
          }
      }

      // Reached only when the modes matched or the first record was not a modes record.
      updateMetadataOnDiskValues(newConfig, serializedIndexFileName);
  }

    private void updateMetadataOnDiskValues(Config newConfig, String serializedIndexFileName){
        try {
            // The checkpoint is opened read-only and closed even if fMOD throws. Every failure is
            // rethrown with the file name.
            RandomAccessFile checkpointFile = new RandomAccessFileWithChunking(serializedIndexFileName, "r");
            try {
                fMOD.updateValueLocations(newConfig, checkpointFile, serializedIndexFileName);
                Log.log.write("Updating to checkpoint finished.", 4);
            } finally {
                checkpointFile.close();
            }
        } catch (Exception e) {
            throw new SearchRuntimeException ("Error updating "+serializedIndexFileName, e);
        }
    }

    /** Constructs a new empty metadata defn */
  public MetadataPart() {
      // Resets static state in Store.Factory and the static tag name sets in
      // MetadataFieldValueList. Drop and nested tag names registered by any earlier instance are
      // therefore lost. This constructor leaves fMOD null, which most update methods check for.
      Store.Factory.resetGlobals();
      MetadataFieldValueList.resetTagNameSets();
      keyField = new KeyField();
      fFieldDefinitions = new LinkedList();
      fInternalFieldDefinitions = new LinkedList();
      fFieldMap = new FieldMap();
      userGlobals = new UserGlobals();
      fFieldFactory = new FieldFactory ();
  }


    /** Creates an empty metadata definition relative to the specified index,
     * and returns it.*/
  public MetadataPart(Index index) {
    this ();
    // Only this constructor binds a MetadataOnDisk to the index.
    fMOD = new MetadataOnDisk (index);
  }


  public void doCheckpoint(Config cfg) {
      // The new file number is one past the current one; for example, prefix "meta" with
      // metaNumber 4 gives "meta5".
      String outputFilename = cfg.getMetaCheckpointFilePrefix() + (cfg.metaNumber+1);
      try{
          FileOutputStreamWithCRC fos = new FileOutputStreamWithCRC(outputFilename);
          MetadataPersist.Output output;
          // The output is told the current maximum internal ID before any record is written.
          output = new MetadataPersist.Output(fos, this.getMaxInternalObjectID());
          try {
	      output.doTypeAndObject(200, this); /* Also handles metadataOnDisk. */
              output.flush();
              // The metadata bytes are flushed and synced before fMOD.doCheckpoint writes through
              // the same stream.
              fos.getFD().sync();
              fMOD.doCheckpoint(fos);
              // cfg is changed only after all writes succeeded, so an exception leaves it
              // describing the previous checkpoint. Size and checksum are taken last, so they
              // cover fMOD's part as well.
              ++cfg.metaNumber;
              cfg.metaOffset = 0;
              cfg.checkPointSize = fos.getChannel().size();
              cfg.checkPointCheckSum = fos.getCheckSum();
          } finally {
              // The persist output is finished before the file stream closes, on success and on
              // failure.
              output.done();
              fos.close();
          }
      } catch (Exception e) {
          throw new SearchRuntimeException ("Error persisting metadata to "+outputFilename, e);
      }
  }

  protected void doPersist (MetadataPersist.Output output, int type) throws IOException {
    // Record order matters to readers. Field modes come first because notifyNewCheckpoint reads
    // only that record. Field definitions come before per-field data because doHydrate requires a
    // field to exist before loading its data.
    if (type == 200) {
      long startTime = GeneralUtils.getTime();
      output.doTypeAndObject(230, fFieldFactory.getFieldModes());
      Iterator iter = fFieldDefinitions.iterator();
      while (iter.hasNext()) {
          output.doType(304);
          FieldDefn fd = (FieldDefn)iter.next();
          // Each definition is stored as the UTF-8 bytes of its toString form; doHydrate rebuilds
          // it with FieldDefn.create.
          output.writeByteArray(UTF8.convert(fd.toString()));
      }

      // Internal definitions use the same 304 tag and follow the external ones.
      iter = fInternalFieldDefinitions.iterator();
      while (iter.hasNext()) {
          output.doType(304);
          FieldDefn fd = (FieldDefn)iter.next();
          output.writeByteArray(UTF8.convert(fd.toString()));
      }

        output.doTypeAndObject(201, userGlobals);

        // The on-disk part is written only when one is attached; a part built with the no-arg
        // constructor has none.
        if (fMOD != null) {
            output.doTypeAndObject (229, fMOD);
        }

      FieldMap.FieldIterator fieldIter = fFieldMap.getFieldIterator();
      while (fieldIter.hasNext()) {
        Field f = fieldIter.next();
        // The field name goes out as its own 305 record with UTF-8 bytes, then the field data
        // follows under tag 202, matching what doHydrate expects.
        output.doType(305);
        output.writeByteArray(UTF8.convert(f.fName));
        output.doTypeAndObject(202, f);
      }

      // An unnamed key field is not in the field map, so it is written separately here. A named
      // key was put in the map by setKeyName and was already written by the loop above.
      if (keyField.fName == null) {
        output.doTypeAndObject (228, keyField);
      }

      // Parsing info is the last payload record; the 0 tag after it ends the read loop in
      // doHydrate.
      output.doTypeAndObject (220, MetadataFieldValueList.parsingInfo);
      output.doType (0);

      Log.log.write("Metadata persistence took "+GeneralUtils.getTimeDiff(startTime)+" "+IndexEngineLogAnalyzer.millisecondString, 5);

    } else
      throw new SearchRuntimeException("Unknown type specified.");
  }


  protected void doHydrate (MetadataPersist.Input input,
                            int type,
                            boolean bThrowAwayMetaExceptDeleteMask, boolean terminateIfNoConversion)
  throws IOException, ClassNotFoundException {
    if (type==200) {
      long startTime = GeneralUtils.getTime();
      // Reads tagged records until tag 0. An unknown tag throws and leaves whatever was already
      // loaded in place.
      while (true) {
        int subObjectType = input.doType ();
        switch (subObjectType) {
        case 0:
          Log.log.write(IndexEngineLogAnalyzer.metaHydrationTookString+" "+GeneralUtils.getTimeDiff(startTime)+" "+IndexEngineLogAnalyzer.millisecondString, 5);
          return;
        case 300:
          // Tag 300 carries a definition as a string and 304 as UTF-8 bytes. Both go through
          // addField, which recreates the field and records the definition again.
          addField(FieldDefn.create(input.readString()));
          break;
        case 304:
          addField(FieldDefn.create(UTF8.convert(input.readByteArray())));
          break;
	// Both tags load into the static parsingInfo shared through MetadataFieldValueList.
	case 220:
	case 212:
	  input.doObject(subObjectType, MetadataFieldValueList.parsingInfo);
          break;
        case 229:
          input.doObject (subObjectType, fMOD);
          break;
        case 202:
	// With 202 the name is a string. With 305 it is UTF-8 bytes, followed by a separate 202 tag
	// before the field data.
	case 305:
          String name;
          if (subObjectType==202)
            name = input.readString();
          else {
            name = UTF8.convert(input.readByteArray());
            input.doType(202);
          }
          // The field must already exist, created by an earlier definition record; otherwise
          // hydration stops with an error.
          Field f = fFieldMap.getField(name);
          if (f==null)
            throw new SearchRuntimeException ("Unknown field "+name+".");
          // The data is read even for fields about to be dropped, so the stream stays aligned on
          // the next record.
          input.doObject (202, f);
          // Only the key field survives when throwing metadata away, which keeps the delete mask
          // and the ID mapping.
          if (bThrowAwayMetaExceptDeleteMask && !(f instanceof KeyField))
            fFieldMap.removeField (name);
          break;
        case 210:
        case 214:
        case 228:
          // All three tags load into the single keyField instance.
          input.doObject (subObjectType, keyField);
          break;
        case 201:
	  input.doObject (201, userGlobals);
	  break;
        case 230:
          // Suppose setTargetFieldModes was called with modes equal to those in the checkpoint,
          // and terminateIfNoConversion is set. Then reading stops with
          // NoPendingConversionException, because there is nothing to convert. Otherwise the
          // checkpoint's modes become the current ones.
          FieldModes fieldModes = new FieldModes();
          input.doObject (subObjectType, fieldModes);
          if (terminateIfNoConversion && fieldModes.equals(fSpecifiedFieldModes))
               throw new SearchRuntimeException.NoPendingConversionException();
          fFieldFactory.setFieldModes(fieldModes);
          break;
        default:
          throw new SearchRuntimeException
            ("Unknown type specified "+subObjectType+".");
        }
      }
    } else
      throw new SearchRuntimeException("Unknown type specified.");

  }

  /** Gets a collection of the external names of global fields. */
  public Collection getGlobalFieldNames ()  {
    // Internal fields are not filtered out here, unlike in getFieldNames.
    List l = new LinkedList ();
    FieldMap.FieldIterator iter = fFieldMap.getFieldIterator ();
    while (iter.hasNext ()) {
      Field f = iter.next ();
      if (f.isGlobal())
	l.add (f.fName);
    }
    return l;
  }

  /** Gets a collection of the external names of non-internal fields. */
  public Collection getFieldNames ()  {
    // Aliases are not included; getNamesOfExternalRegions adds them.
    List l = new LinkedList ();
    FieldMap.FieldIterator iter = fFieldMap.getFieldIterator ();
    while (iter.hasNext ()) {
      Field f = iter.next ();
      if (!f.fIsInternal)
	l.add (f.fName);
    }
    return l;
  }

  private void resetFieldIndexList () {
      // Nothing to resolve until setDefaultFields has been called.
      if (fDefaultSearchFieldNames==null)
          return;

      // Names resolve against the current field map, and unresolved names come back negative. For
      // example, names {A, B, C} mapping to [3, -1, 5] give i=3 and j=2, and the compaction yields
      // [3, 5].
      fDefaultSearchFieldIndices = getFieldList(fDefaultSearchFieldNames);

      int i=0, j=0;
      for (; i<fDefaultSearchFieldIndices.length; i++)
          if (fDefaultSearchFieldIndices[i] >= 0)
              j++;

      // If no name resolves, the indices become null, which the iterator methods treat as having
      // no default fields.
      if (j==0)
          fDefaultSearchFieldIndices = null;
      else if (j < i) {
          int[] tmp = new int[j];
          for (i=0, j=0; i<fDefaultSearchFieldIndices.length; i++)
              if (fDefaultSearchFieldIndices[i]>=0)
                  tmp[j++] = fDefaultSearchFieldIndices[i];
          fDefaultSearchFieldIndices = tmp;

      }
  }

    /** Returns true if a field mode conversion is pending. */
    public boolean needsConversion (){
        // False when no target is set, or when the target equals the modes already in effect.
        return (fSpecifiedFieldModes != null && !fSpecifiedFieldModes.equals(fFieldFactory.getFieldModes()));
    }

    /** Sets the field modes to those specified previously by setTargetFieldModes */
    public void doConversion (int maxInternalObjectID) {
        // Modes switch before fMOD converts its data, and the target is cleared, so a second call
        // does nothing.
        if (needsConversion()){
            fFieldFactory.setFieldModes(fSpecifiedFieldModes);
            fSpecifiedFieldModes = null;
            fMOD.doConversion(this, maxInternalObjectID);
        }
    }

    /** Used when constructing a new empty index to set the field modes. */
    public void initializeNewIndex (){
        // A new index holds no values, so the target modes are applied without any data
        // conversion.
        if (fSpecifiedFieldModes != null){
            fFieldFactory.setFieldModes(fSpecifiedFieldModes);
            fSpecifiedFieldModes = null;
        }
    }

    /** Sets the field modes that a later conversion should put into effect. */
    public void setTargetFieldModes(FieldModes fieldModes) {
        // Nothing changes until doConversion or initializeNewIndex runs. Meanwhile the target also
        // drives getTargetFieldMode and the no-conversion check during hydration.
        fSpecifiedFieldModes = fieldModes;
    }

    /** Returns the mode of the given field under the target field modes if
     *  they are set, otherwise under the current field modes, otherwise under
     *  the default field modes.
     */
    public int getTargetFieldMode(String fieldName){
        FieldModes fieldModes = fSpecifiedFieldModes;
        if (fieldModes == null){
            fieldModes = fFieldFactory.getFieldModes();
        }
        if (fieldModes == null){
            fieldModes = FieldModes.sDefaultFieldModes;
        }
        return fieldModes.getMode(fieldName);
    }


    /**
     * Transient, so excluded from Java serialization. The indices are derived from
     * fDefaultSearchFieldNames by resetFieldIndexList whenever fields or aliases change.
     */
    private transient int[] fDefaultSearchFieldIndices;
    private transient String[] fDefaultSearchFieldNames;

    public void setDefaultFields (String[] fieldNames) {
        if (fieldNames==null)
            throw new SearchRuntimeException ("Default field names can't be null.");
        // The names are kept even if some fields do not exist yet. addField and setFieldAlias
        // recompute the indices, so later fields with these names join the default set.
        fDefaultSearchFieldNames = fieldNames;
        resetFieldIndexList ();
    }

    public Collection getDefaultFields () {
        if (fDefaultSearchFieldNames==null)
            throw new SearchRuntimeException ("Default field names not set.");
        // A new list is built on each call, so callers cannot alter the stored names.
        Collection result = new LinkedList ();
        for (int i=0; i<fDefaultSearchFieldNames.length; i++)
            result.add (fDefaultSearchFieldNames[i]);
        return result;
    }

  public void dumpGlobal (OutputStream out) {
    userGlobals.dumpGlobal (out);
  }

  public void addDumpedGlobal (InputStream in) {
    userGlobals.addGlobal(in);
  }

    /** Returns a collection of strings naming all "external regions" in a metadata
     * part.  This will include all alias names, plus the external names of all
     * fields that were not internal fields.
     */
  public Collection getNamesOfExternalRegions () {
      // A set is used so a name that is both an alias and a field name appears once.
      Collection c = new HashSet();
      Iterator iter = fFieldMap.getAliasNameIterator();
      while (iter.hasNext())
          c.add(iter.next());
      FieldMap.FieldIterator fieldIter = fFieldMap.getFieldIterator();
      while (fieldIter.hasNext()){
          Field f = fieldIter.next();
          if (!f.fIsInternal)
              c.add(f.fName);
      }
      return c;
  }

  /**
   * Once named through setKeyName, the key field is also registered in fFieldMap; while unnamed it
   * lives only here.
   */
  protected KeyField keyField;
  /**
   * Definitions are kept in the order they were added, split by the fIsInternal flag. doPersist
   * writes them back in that order.
   */
  private List fFieldDefinitions;
  private List fInternalFieldDefinitions;
  private FieldFactory fFieldFactory;
    /** If a field mode conversion is in progress,
     *  this field contains the fieldModes that should eventually go into effect.
     *  Otherwise it should be null.
     */
    private FieldModes fSpecifiedFieldModes = null;
  private FieldMap fFieldMap;
  /**
   * Name of the internal Integer field that stores per-object token counts.
   */
  private static final String sTokenCount = "TokenCount";

    /** One set of user globals shared by all objects. */
    public UserGlobals userGlobals;

    /** Use this to access the data stored on disk outside the main checkpoint file. */
    public MetadataOnDisk fMOD;

    /**
     * Filled in lazily by getTokenCountField.
     */
    IntegerField fTokenCountField = null;

    protected void setKeyName (String name) {
	// Only one key may be named. Adding it to the field map makes it persisted, profiled and
	// iterated like other fields.
	if (keyField.fName != null)
	    throw new SearchRuntimeException ("Cannot define multiple key values.");
	keyField.setName (name);
	addField (keyField);
    }


    /** Clears all values for all fields in an object. */
    protected void clear(int internalObjectID)
    {
        // -1 is a no-op and returns before fMOD is touched.
        if (internalObjectID == -1)
            return;
	// bCommit stays false until every field is cleared; endUpdate receives false on failure and
	// true on success.
	boolean bCommit = false;
	if (fMOD != null)
	    fMOD.startUpdate (internalObjectID);
	try {

	    long start = 0;
	    // Timing is measured only when the log level is 5 or higher.
	    boolean bInfoLevel = (Log.log.getLogLevel() >= 5);
	    if (bInfoLevel)
		start = GeneralUtils.getTime();
    
	    IntIterator iter = fFieldMap.getFieldIndexIterator();
	    while (iter.hasNext())
	    {
		Field fi = fFieldMap.getField(iter.next());
		fi.clear(internalObjectID);
	    }
   
	    if (bInfoLevel)
		Log.log.write ("Metadata clear took "+GeneralUtils.getTimeDiff(start)+" ms.", 5);
	} catch (Throwable e) {
	    if (fMOD != null)
		fMOD.endUpdate (internalObjectID, bCommit);
            throw e;
	}
	bCommit = true;
	if (fMOD != null)
	    fMOD.endUpdate (internalObjectID, bCommit);
    }

    /** Clears all fields indicated in the given fvl for the specified object */
    protected void clear (int internalObjectID, MetadataFieldValueList fvl) {
	// Names in the list with no matching field are ignored.
	MetadataFieldValueList.FVLIterator i = fvl.getIterator();
	while (i.next())  {
	  String name = i.getName();
	  Field field = fFieldMap.getField(name);
	  if (field != null)
	    field.clear (internalObjectID);
	}
    }
    
    public DeleteMask getDeleteMask()
    {
        return keyField.getDeleteMask();
    }

  public DeleteMask getCopyOfDeleteMask() {
    // Returns a separate KeyField object built from the current one, distinct from the live mask
    // returned by getDeleteMask.
    return new KeyField(keyField);
  }

  public boolean deleteMaskLoadedFromCheckpoint() {
    return keyField.deleteMaskLoadedFromCheckpoint();
  }

  public String getExternalID(int internalObjectID) {
    return keyField.get(internalObjectID);
  }
  
  public int getInternalID(String externalObjectID) {
    return keyField.getInternalID(externalObjectID);
  }

  public int getFieldIndex(String fieldName) {
    return fFieldMap.getFieldIndex(fieldName);
  }

  public int[] getFieldList(String[] fieldNames) {
    return fFieldMap.getFieldIndexList(fieldNames);
  }

    public String getFieldValue(int internalObjectID, int fieldIndex) {
	// A negative index yields null. The callers here use negative indices to mark names that did
	// not resolve.
	if (fieldIndex < 0)
	    return null;
	return fFieldMap.getField(fieldIndex).get(internalObjectID);
    }
    
  public String getFieldValue(int internalObjectID, String fieldName) {
    return getFieldValue(internalObjectID, fFieldMap.getFieldIndex(fieldName));
  }

  public String[] getFieldValues(int internalObjectID, int[] fieldIndices) {
    // The result is parallel to fieldIndices, with null for unresolved indices or absent values.
    String[] result = new String[fieldIndices.length];
    for (int i=0; i<fieldIndices.length; i++){
      result[i] = getFieldValue(internalObjectID, fieldIndices[i]);
    }
    return result;
  }
    
    public int getFieldType(int fieldIndex) {
        // The first matching class decides the code: 2 for date, 3 for time, 1 for integer, 0 for
        // anything else.
        Field f = fFieldMap.getField(fieldIndex);
        if (f instanceof DateTimeField.DateField)
            return 2;
        if (f instanceof DateTimeField.TimeField)
            return 3;
        if (f instanceof IntegerField)
            return 1;
        return 0;
    }

  public int getMaxInternalObjectID() {
    return keyField.getMaxInternalObjectID();
  }

  public ObjectIterator getIterator(Term term) {
    // A term with no field qualifier is matched against the default search fields.
    if (term.fFields==null) {
      // An empty unqualified phrase matches every object, with negation and scoring taken from the
      // term.
      if (term.fPhrase.length==0)
        return ObjectIteratorUtils.getAll(term.isNegative(), getMaxInternalObjectID(), term.fIsScoreable);
      else {
        // With no default fields, the result is the empty iterator, adjusted for negation.
        if (fDefaultSearchFieldIndices==null || fDefaultSearchFieldIndices.length==0)
          return ObjectIteratorUtils.getEmpty(term.isNegative(), getMaxInternalObjectID(), term.fIsScoreable);
        int length = fDefaultSearchFieldIndices.length;
        ObjectIterator[] iterators = new ObjectIterator[length];
        int j=0;
        // j counts the filled slots, and only those j entries are combined.
        for (int i=0; i<length; i++) {
          int fieldNum = fDefaultSearchFieldIndices[i];
          if (fieldNum>=0)
            iterators[j++] = fFieldMap.getField(fieldNum).getIterator(term, getMaxInternalObjectID());
        }
          // Negated terms are combined with myAnd. Other terms use myOr or myCMOr, chosen by a
          // static Query flag.
          if (Query.sPreJan07Rank)
              return Operators.createIterator(term.isNegative()?Operators.myAnd:Operators.myOr, iterators, j);
          else
              return Operators.createIterator(term.isNegative()?Operators.myAnd:Operators.myCMOr, iterators, j);
      }
    } else {
        // Only the last entry of the field qualifier picks the field; an unknown field gives the
        // empty iterator.
        Field fi = getField (term.fFields[term.fFields.length - 1]);
        if (fi == null)
            return ObjectIteratorUtils.getEmpty(term.isNegative(), getMaxInternalObjectID(), term.fIsScoreable);
        int maxid = getMaxInternalObjectID(); 
        // The term's object count is raised to at least the maximum internal ID before the field
        // builds its iterator.
        term.updateNObjectsIfHigher(maxid);
        return fi.getIterator(term, getMaxInternalObjectID());
    }
  }

  /** Gets an iterator for a proximity search.  If the field is not a text field or is not defined,
      or there are no default fields specified, the object never matches, except
      that if the term is negated, it always matches. */
    public ObjectIterator getProxIterator(Term term1, Term term2, int distance, boolean bHasDirection) 
    {
	if (term1.fFields == null)
	{
	    // A negated term with no default fields matches every object with score 0.5; otherwise
	    // nothing matches.
	    if (fDefaultSearchFieldIndices==null || fDefaultSearchFieldIndices.length==0)
		return term1.isNegative() ? new AllObjectIterator(getMaxInternalObjectID(), 0.5F) : EmptyIterator.instance;
	    int length = fDefaultSearchFieldIndices.length;
	    ObjectIterator[] iterators = new ObjectIterator[length];
	    int j=0;
	    for (int i=0; i<length; i++) 
	    {
		int fieldNum = fDefaultSearchFieldIndices[i];
		if (fieldNum>=0)
		{
		    Field field = fFieldMap.getField(fieldNum);
		    // Default fields that are not SearchableText contribute nothing, so j can be smaller
		    // than length.
		    if (field instanceof Field.SearchableText)
			iterators[j++] = ((Field.SearchableText) field).getProxIterator(term1, term2, distance, getMaxInternalObjectID(), bHasDirection);
		}
	    }
	    // Always combined with OR, whatever the negation, unlike getIterator.
	    return Operators.createIterator(Operators.myOr, iterators, j);
	} 
	else 
	{
	    Field field = getField(term1.fFields[term1.fFields.length - 1]);
	    if ((field == null) || ((field instanceof Field.SearchableText) == false))
		return term1.isNegative() ? new AllObjectIterator(getMaxInternalObjectID(), 0.5F) : EmptyIterator.instance;
	    return ((Field.SearchableText) field).getProxIterator(term1, term2, distance,  getMaxInternalObjectID(), bHasDirection);
	}
    }


  public int addID(String externalObjectID) {
    return keyField.addExternalID(externalObjectID);
  }

  /** Checks that no field with the given name exists, and that the name isn't a tag name that's being dropped. */
  protected void checkTagNameUnused (String name, boolean checkAliases)
  {
      // Field names and drop tag names may never overlap, so either clash throws before anything
      // is added.
      if (fFieldMap.containsField(name)) {
	  throw new SearchRuntimeException ("A field named "+name+" already exists.");
      }

      if (MetadataFieldValueList.isDropTagName(name)) {
	throw new SearchRuntimeException ("The tag "+name+" is already being dropped.");
      }
  }

  /** Replaces the field aliases with the given mappings from alias names to actual field names. */
  public void setFieldAlias (String[] aliasNames, String[] actualFieldNames)
  {
      if (FieldMap.sDoLogging)
	  Log.log.write ("Clearing field aliases.", 5);
      // The alias set is replaced as a whole, not merged.
      fFieldMap.clearFieldAliases ();
      // The arrays are paired by position, so actualFieldNames must be at least as long as
      // aliasNames.
      for (int i = 0; i < aliasNames.length; i++) {
	  fFieldMap.addFieldAlias (aliasNames[i], actualFieldNames[i]);
	  if (FieldMap.sDoLogging)
	      Log.log.write ("Added field alias "+ aliasNames[i]+" maps to "+actualFieldNames[i]+".", 5);
      }
      resetFieldIndexList ();
  }

  protected void addField(Field fi) {
      // The check runs before the map changes, so a duplicate name throws with the map untouched.
      checkTagNameUnused(fi.fName, true);
      fFieldMap.addField(fi);
      resetFieldIndexList ();
  }

  protected void addDropTagName (String name) {
      // Drop and nested tag names live in static sets of MetadataFieldValueList and are checked
      // against field names first.
      checkTagNameUnused(name, true);
      MetadataFieldValueList.addDropTagName(name);
  }

  protected void addNestedTagName (String name) {
      checkTagNameUnused(name, true);
      MetadataFieldValueList.addNestedTagName(name);
  }

  public void addField(FieldDefn f) {
      // A definition without a type is rejected before the factory sees it.
      if (f.fType==null)
	  throw new SearchRuntimeException ("Field type was null.");
      
    // The field is built through fFieldFactory with this part. The definition is recorded only if
    // creation returns normally, and goes into the list that doPersist will write.
    fFieldFactory.create (f, this);
    if (!f.fIsInternal)
        fFieldDefinitions.add (f);
    else
        fInternalFieldDefinitions.add (f);
  }


  /** Gets the definitions of all non-internal fields. */
  public List getFieldDefinitions () {
      // Returns the live list, not a copy.
      return fFieldDefinitions;
  }

  public Field getField(String fieldName) {
      return fFieldMap.getField(fieldName);
  }

  public boolean isDroppedField(String fieldName) {
      return MetadataFieldValueList.isDropTagName(fieldName);
  }

  public boolean isNestedField(String fieldName) {
     return MetadataFieldValueList.isNestedTagName (fieldName);
  }

  protected synchronized void getTokenCountField ()
  {
    // Fast path once the field has been resolved.
    if (fTokenCountField!=null)
      return;
    // Reuses an existing field of that name, for example one restored by hydration.
    fTokenCountField = (IntegerField)fFieldMap.getField(sTokenCount);
    if (fTokenCountField == null)
    {
      // Creates the field as an internal Integer field. It stays out of getFieldNames, and its
      // definition goes to fInternalFieldDefinitions.
      FieldDefn fd = new FieldDefn("Integer", false, false, sTokenCount);
      fd.fIsInternal = true;
      addField(fd);
      fTokenCountField = (IntegerField) fFieldMap.getField(sTokenCount);
    }
  }

  public int getTokenCount(int internalObjectID) 
  {
    if (fTokenCountField == null)
	getTokenCountField();
    // Objects with no stored count read as 0.
    return fTokenCountField.getInt (internalObjectID, 0);
  }

  public void setTokenCount(int internalObjectID, int tokenCount) 
  {
    if (fTokenCountField == null)
	getTokenCountField();
    fTokenCountField.set (internalObjectID, Integer.toString(tokenCount));
    // doneSet follows the single set, as with every other write to a field.
    fTokenCountField.doneSet();
  }

  public void setGlobalFieldValues (String externalObjectID, MetadataFieldValueList fvl) {
    /* We don't do this if a document by the same identifier already exists */
    if (getInternalID (externalObjectID) >= 0) {
      return;
    }
    List fields = new ArrayList();
    for (MetadataFieldValueList.FVLIterator i = fvl.getIterator(); i.next(); ) {
      String name = i.getName();
      Field field = fFieldMap.getField (name);
      // Unknown names create a new field from a name-only definition.
      if (field == null) {
      /* create global field */
        addField (new FieldDefn (name));
	field = fFieldMap.getField (name);
	if (field == null)
	  throw new SearchRuntimeException ("Invalid field name ("+name+").");
      }
      // Every value in the list is passed to setGlobal together with the whole list.
      for (Iterator v = i.getValue().iterator(); v.hasNext(); ) {
	field.setGlobal ((String)v.next(), fvl);
      }
      fields.add (field);
    }
    /* The user fields pair their values up until doneSet, so it runs once all are set. */
    for (Iterator f = fields.iterator(); f.hasNext(); ) {
      ((Field)f.next()).doneSet();
    }
  }

  /** sets field values.  if a value already exists, it is cleared first and then replaced with that indicated. */
  public int setFieldValues (MetadataFieldValueList fvl) {
    // Values cannot be stored until a key field has been named.
    if (keyField.fName == null) {
      throw new SearchRuntimeException ("Trying to add metadata values, but no metadata field key is specified.");
    }
    String externalObjectID = fvl.getFirst (keyField.fName);
    if (externalObjectID == null) {
      throw new SearchRuntimeException ("Object does not have key field ("+keyField.fName+").");
    }
    int internalObjectID = getInternalID (externalObjectID);
    // An unknown external ID gets a new internal ID and is treated as new; a known one is updated
    // in place.
    boolean bIsNew = (internalObjectID < 0);
    if (bIsNew)
      internalObjectID = addID (externalObjectID);
    return setFieldValues (internalObjectID, fvl, bIsNew);
  }
  
  public int setFieldValues(int internalObjectID, MetadataFieldValueList fvl, boolean isNew) {
    return setFieldValues(internalObjectID, fvl, isNew, false);
  }

  public int setFieldValues(int internalObjectID, MetadataFieldValueList fvl, boolean isNew, boolean isModify ) {
    // A negative ID returns -1 without touching fMOD.
    if (internalObjectID < 0)
      return -1;
    
    boolean bInfoLevel = (Log.log.getLogLevel() >= 5);
    long start = 0;
    
    /* We keep track of whether the document was committed. */
    boolean bCommit = false;
    if (fMOD != null)
      fMOD.startUpdate (internalObjectID);
    try {
      // There are three cases. A new object sets values without clearing anything else. An
      // existing object being replaced (isModify false) sets the given fields and clears all other
      // fields. An existing object with isModify true sets the given fields and keeps the rest.
      boolean dropValuesFirst = !isNew;  /* If already existing object, drop multivalue field values at next set. */
      boolean clearAllFields = !(isNew || isModify);
      if (!isNew) { /* Since we clear all fields for multi-value/single value set, must re-set token count after parsing. */
	// The stored count is copied into the list as a TokenCount value, so it is written back along
	// with the other fields.
	String tokenCount = getFieldValue(internalObjectID, sTokenCount);
	if (tokenCount != null)
	  fvl.put (sTokenCount, tokenCount);
      }
    
      if (bInfoLevel)
        start = GeneralUtils.getTime();
      Collection fields = null;
      // A HashSet makes the contains check in the clearing loop cheaper when more than 100 entries
      // were given; otherwise a list is used.
      if (clearAllFields && fvl.size() > 100) {  /* Worth effort to use a hash table below. */
        fields = new HashSet();
      } else {
        fields = new ArrayList();
      }
      for (MetadataFieldValueList.FVLIterator i = fvl.getIterator(); i.next(); ) {
        /* Go through the values in the MetadataFieldValueList and store them
	   in the corresponding fields, creating fields that don't exist yet. */
        String name = i.getName();
        Field field = fFieldMap.getField(name);
        if (field == null) {
	  // Tags that are aliases or dropped tags are logged at level 3 and skipped, without creating
	  // a field.
	  if (fFieldMap.containsAlias (name) || MetadataFieldValueList.isDropTagName(name)) {
          Log.log.write ("Object "+getExternalID(internalObjectID)+" had a value for tag "+name+" but should not.  First value was ("+i.getValue().get(0)+").", 3);
   	  continue;
	  } else {
	    addField(new FieldDefn(name));
	    field = fFieldMap.getField(name);
	    if (field == null) {
	      throw new SearchRuntimeException ("Invalid field name ("+name+").");
	    }
	  }
	}
    
        fields.add(field);
        // For an existing object, a multi-value field gets all its new values in one set call that
        // replaces the old ones.
        if (dropValuesFirst && (field instanceof Field.MultiValue)) {
          List valueList = i.getValue();
          ((Field.MultiValue)field).set(internalObjectID, 
					(String[])valueList.toArray(new String[valueList.size()]));
        } else {
          // Otherwise the field is cleared and each value is set in turn.
          field.clear (internalObjectID);  
          for (Iterator v = i.getValue().iterator(); v.hasNext(); ) 
	    field.set(internalObjectID, (String)v.next());
        }
      }
      
      // Example: an existing object has fields A, B and C, and the record holds only A with
      // isModify false. A is set and then doneSet; B and C are cleared.
      if ( clearAllFields ) {
        IntIterator fieldIterator = fFieldMap.getFieldIndexIterator();
        while (fieldIterator.hasNext()) {
          Field field = fFieldMap.getField(fieldIterator.next());
          if (fields.contains(field)) {
            field.doneSet();
            continue;
          } else {
            /* Since we are setting all the fields anyway for the object in this record
	       to the new values, clear all the fields not in the record. */
            field.clear (internalObjectID);
          }
        }
      } else {
        // Without clearing, only the fields touched by this record get doneSet.
        for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
          ((Field)fieldIterator.next()).doneSet();
        }
      }
    } catch (Throwable e) {
      // On failure the update ends uncommitted and the throwable propagates; the success path
      // below commits.
      if (fMOD != null)
        fMOD.endUpdate (internalObjectID, bCommit);

      throw e;
    }
    bCommit = true;
    if (fMOD != null)
      fMOD.endUpdate (internalObjectID, bCommit);

    if (bInfoLevel) {
      Log.log.write ("Raw data size for "+getExternalID(internalObjectID)+" was "+fvl.getRawDataSizeInChars()+" chars.", 5);
      Log.log.write ("Metadata set took "+GeneralUtils.getTimeDiff(start)+" ms.", 5);
    }
    return internalObjectID;
  }

  public void outputTaggedFieldValues (int internalObjectID, int[] fieldList, PrintStream out){
      int length = fieldList.length;
      for (int i = 0; i < length; i++) {
          // Negative entries, meaning unresolved names, are skipped.
          int fieldIndex = fieldList[i];
          if (fieldIndex < 0)
              continue;
          Field fi = fFieldMap.getField (fieldIndex);
          fi.outputTaggedValue (internalObjectID, out);
      }
  }

  public void delete(int internalObjectID) {
      boolean bCommit = false;
      // startUpdate runs even for -1 so that the early return can pair it with an uncommitted
      // endUpdate.
      if (fMOD != null)
	  fMOD.startUpdate (internalObjectID);
      if (internalObjectID==-1) {
	  if (fMOD != null)
	      fMOD.endUpdate (internalObjectID, bCommit);
	  return;
      }
      try {
	  // Deleting an ID that has no external ID is an error, and the update ends uncommitted.
	  if (getExternalID(internalObjectID)==null)
	  {
	      throw new SearchRuntimeException("Trying to delete an internal id with no value.");
	  }
	  IntIterator iter = fFieldMap.getFieldIndexIterator();

	  while (iter.hasNext()) 
	  {
	      Field fi = fFieldMap.getField(iter.next());
	      fi.delete(internalObjectID);
	  }
    
	  // The key field is deleted explicitly because an unnamed key is not in the field map; fMOD
	  // then drops its own data for the ID.
	  keyField.delete(internalObjectID);
	  if (fMOD != null)
	      fMOD.delete (internalObjectID);
      } catch (Throwable e) {
	  if (fMOD != null)
	      fMOD.endUpdate (internalObjectID, bCommit);
	  throw e;
      }
      bCommit = true;
      if (fMOD != null)
	  fMOD.endUpdate (internalObjectID, bCommit);

  }

  /** Deletes by external ID.  */
  public void delete(String externalObjectID) {
	// When getInternalID returns -1, delete(int) does nothing.
	delete(getInternalID(externalObjectID));
  }



    /** Removes the values of discard fields for the given object. */
  public void removeDiscardFields(int internalObjectID)
  {
      boolean bCommit = false;
      if (fMOD != null)
	  fMOD.startUpdate (internalObjectID);
      if (internalObjectID == -1) {
	  if (fMOD != null)
	      fMOD.endUpdate (internalObjectID, bCommit);
	  return;
      }
      try {
	  IntIterator iter = fFieldMap.getFieldIndexIterator();
	  while (iter.hasNext()) 
	  {
	      Field fi = fFieldMap.getField(iter.next());
	      // Only fields flagged fDiscard lose their value for this object, through delete rather
	      // than clear.
	      if (fi.fDiscard)
		  fi.delete(internalObjectID);
	  }
      } catch (Throwable e) {
	  if (fMOD != null)
	      fMOD.endUpdate (internalObjectID, bCommit);
	  throw e;
      }
      bCommit = true;
      if (fMOD != null)
	  fMOD.endUpdate (internalObjectID, bCommit);
  }

  public long getSpace()
  {
    try {
      return fFieldMap.getSpace();
    } catch (StackOverflowError e) {
      throw new SearchRuntimeException ("Stack Overflow in MetadataPart.getSpace", e, 1);
    }
  }
 
  long profileGlobals(PrintStream out)
  {
    // With a null stream the three global sizes are only summed, which is how the high profiling
    // level uses it.
    long total = 0;
    long size = userGlobals.userIDMap.getSpace();
    if (out != null)
      out.println(Long.toString(size)+"\t"+"Global:userIDMap");
    total += size;
    size = userGlobals.userNameGlobals.getSpace();
    if (out != null)
      out.println(Long.toString(size)+"\t"+"Global:userNameGlobals");
    total += size;
    size = userGlobals.userLoginGlobals.getSpace();
    if (out != null)
      out.println(Long.toString(size)+"\t"+"Global:userLoginGlobals");
    total += size;
    return total;
  }

    
  void profileTotals(long total, PrintStream out) {
    out.println(Long.toString(total)+"\t"+"Total accounted for memory");
    //get valid
    int ids = getMaxInternalObjectID()+1;
    out.println("NumOfDataIDs="+ids);
    // Valid IDs are counted by subtracting the gaps between IDs whose key has a value. Example:
    // ids=10 and valued IDs {2, 5}. Start at 10; subtract 2 for IDs 0–1 to get 8; subtract 2 for
    // 3–4 to get 6; subtract 4 for 6–9 after the loop to get 2.
    int validIDs = ids;
    ObjectIterator hasIterator = keyField.getHasValueIterator(false);
    int lastValidId = -1;
    while (hasIterator.next()){
	    validIDs -= (hasIterator.getCurrentID() - lastValidId - 1);
	    lastValidId = hasIterator.getCurrentID();
    }
    // This subtracts the trailing gap after the last valued ID; with no valued IDs at all,
    // lastValidId stays -1 and the result is 0.
    validIDs -= (ids - lastValidId - 1);
    out.println("NumOfValidDataIDs="+validIDs);
  }

  /** Returns the number of bytes taken by a field, possibly printing results
   * as it does so.
   */
  public long profileField(Field f, int level, boolean measureValues, PrintStream out) {
    long result = 0;
    long size = 0;
    // The printed type label gets suffixes added at the field-part level.
    String type = f.fType;
    switch (level) {
    case sProfile_HighLevel:
      result += f.getSpace();
      break;
    case sProfile_FieldLevel:
      size = f.getSpace();
      out.println(Long.toString(size)+"\t"+"Field("+type+"):"+f.fName);
      result += size;
      break;
    case sProfile_FieldPartLevel: 
      // splitSize sums the printed part sizes. If it differs from the field's total, the remainder
      // is printed as "other".
      int splitSize = 0;
      if (f instanceof KeyField) type += "-Key";
      if (f instanceof EnumField) type += "-Enum";
      if (f instanceof TextField) {
        TextField tf = (TextField)f;
        if (tf.fStorage instanceof TextFieldStorageMemory) {
          type += " [RAM]";
          TextFieldStorageMemory storage = (TextFieldStorageMemory)tf.fStorage;
          size = storage.fMappingDict.getSpace() + storage.fWSPunct.getSpace()
            + storage.fTokenDict.getSpace();
          out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                      f.fName + " dictionary "
                      + "(mappingEntries="+storage.fMappingDict.size()
                      + " wsEntries="+storage.fWSPunct.size()
                      + " tokenEntries="+storage.fTokenDict.size()+")");
          splitSize += size;
          size = storage.fContent.getSpace();
          out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                      f.fName + " content");
          splitSize += size;
          size = storage.fIndex.getSpace();
          out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                      f.fName + " index");
          splitSize += size;
        } else if (tf.fStorage instanceof TextFieldStorageDisk) {
          TextFieldStorageDisk storage = (TextFieldStorageDisk)tf.fStorage;
          type += " [DISK]";
          size = storage.fTokenDict.getSpace();
          out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                      f.fName + " dictionary "
                      + "(tokenEntries="+storage.fTokenDict.size()+")");
          splitSize += size;
          size = storage.fPostingList.getSpace();
          out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                      f.fName + " index");
          splitSize += size;
        }
      }
      // Key fields additionally report their ID map and their defined set.
      if (f instanceof KeyField) {
        KeyField kf = (KeyField)f;
        size = kf.idMap.getSpace();
        out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                    f.fName + " idMap");
        splitSize += size;
        size = kf.defined.getSpace();
        out.println(Long.toString(size)+"\t"+"Field("+type+"):"+
                    f.fName + " defined");
        splitSize += size;
      }
      size = f.getSpace();
      out.println(Long.toString(size)+"\t"+"Field("+type+"):"+f.fName+" combined"
                  +((splitSize>0 && splitSize!=size)?("\tother=\t"+(size-splitSize)):""));
      result += size;
      break;
    default:
      throw new SearchRuntimeException ("Invalid level "+level);
    }
    // Counting values reads every ID from 0 to the maximum, so its cost grows with the ID space.
    // Sizes are string lengths in chars.
    if (measureValues) {
      int max = getMaxInternalObjectID();
      int values = 0;
      int valuesSize = 0;
      for (int i=0; i<=max; i++) {
        String x = f.get(i);
        if (x != null) {
          valuesSize += x.length();
          values++;
        }
      }
      out.println("Field("+type+"):"+f.fName
                  +"\tvalues=\t"+values
                  +"\tvaluesSize=\t"+valuesSize
                  +"\tmemorySize=\t"+result);
    }
    return result;
  }

  public void profile(int level, boolean measureValues, PrintStream out)
  {
    long total = 0;
    switch(level) {
    case sProfile_HighLevel:
      total += profileGlobals(null);
      break;
    case sProfile_FieldLevel:
      total += profileGlobals(out);
      break;
    case sProfile_FieldPartLevel:
      total += profileGlobals(out);
      break;
    default:
      throw new SearchRuntimeException ("Invalid level "+level);
    }

    // An unnamed key field is not in the field map, so it is profiled separately, mirroring
    // doPersist.
    if (keyField.fName==null) {
      total += profileField (keyField, level, measureValues, out);
    }
    IntIterator iter = fFieldMap.getFieldIndexIterator();
    while (iter.hasNext()) {
      Field f = fFieldMap.getField(iter.next());
      total += profileField (f, level, measureValues, out);
    }
    profileTotals(total, out);
  }

    /** Returns IDs for every object defined in the index, regardless of whether
     * it was deleted, scored with 0.5 if computeScore is true and unscored otherwise. */
  public ObjectIterator getAllIterator(boolean computeScore)
  {
    // Score 0.5 when computeScore is set, otherwise -1.0, which marks the iterator as unscored.
    return new AllObjectIterator(getMaxInternalObjectID(), computeScore
                                 ? 0.5F
                                 : -1.0F);
  }

    /** Returns an unscored object iterator for all objects
      * that could be used in a "not" query.
    */
  public ObjectIterator getAllIterator()
  {
    return new AllObjectIterator(getMaxInternalObjectID(), -1.0F);
  }

  /** Not supported for a metadata part. */
  public Tokenizer getTokenizer ()
  {
    // A metadata part has no tokenizer, so this always throws.
    throw new SearchRuntimeException ("getTokenizer not implemented for MetadataPart");
  }

  public WordIter getWordIterator(UTF8StringRange range)
  {
    throw new SearchRuntimeException ("getWordIterator not implemented for MetadataPart");
  }

  public IMetadata getMetadata ()
  {
    return this;
  }

    public void verify (boolean throwException) {
        // Fields that return no verify service are skipped; all others run in one pass over the
        // IDs.
        ArrayList services = new ArrayList ();

        FieldMap.FieldIterator iter = fFieldMap.getFieldIterator();
        while (iter.hasNext()) {
            Field f = iter.next();
            Field.FieldService service = f.getVerifyService(throwException);
            if (service!=null)
                services.add(service);
        }

        executeServices ((Field.FieldService[])services.toArray(new Field.FieldService[services.size()]));
    }

    public void rebuild (){
        ArrayList services = new ArrayList ();

        FieldMap.FieldIterator iter = fFieldMap.getFieldIterator();
        while (iter.hasNext()) {
            Field f = iter.next();
            // Rebuild services receive this part, and fields without one are skipped.
            Field.FieldService service = f.getRebuildService(this);
            if (service!=null)
                services.add(service);
        }

        executeServices ((Field.FieldService[])services.toArray(new Field.FieldService[services.size()]));
    }

    public void executeServices (Field.FieldService[] services) {
        int maxID = getMaxInternalObjectID();

        // The scan stops at the first writer service, since one writer is enough to make every
        // per-ID update commit.
        boolean isWriterService = false;
        for (int i=0; !isWriterService && i<services.length; i++)
            isWriterService |= services[i].isWriter();

        for (int serviceIndex=0; serviceIndex<services.length; serviceIndex++) {
            // Every service is begun before any object is visited.
            services[serviceIndex].serviceBegin(maxID);
        }

        for (int id=0; id<=maxID; id++) {
            boolean commit = false;
            // Each ID is visited by all services inside one fMOD update, so fMOD must be attached
            // here, unlike the update methods that check for null.
            fMOD.startUpdate (id);
            try {
                for (int serviceIndex=0; serviceIndex<services.length; serviceIndex++) {
                    services[serviceIndex].doObject(id);
                }
            } catch (Throwable e) {
                fMOD.endUpdate (id, commit);
                throw e;
            }
            // Updates commit only when some service writes; read-only passes end each update
            // without commit.
            commit = isWriterService;
            fMOD.endUpdate (id, commit);
        }

        for (int serviceIndex=0; serviceIndex<services.length; serviceIndex++) {
            try {
                // A failure in serviceDone is logged and does not stop the remaining services from
                // finishing.
                services[serviceIndex].serviceDone();
            } catch (Throwable e) {
                Log.log.write ("Got exception while calling serviceDone() on", e);
            }
        }
    }

    public void doMaintenance (MaintenanceOperation operation){
        // The operation visits every field in the map once, in iterator order.
        FieldMap.FieldIterator iter = fFieldMap.getFieldIterator();
        while (iter.hasNext()) {
            Field field = iter.next();
            operation.visitField(field);
        }
    }

    public void profile(ProfileType type, Profile profile) {
        // Records the key field and each mapped field, and adds ID-space counts only for content
        // profiles.
        profile.setClassId(MetadataPart.class.getName());
        profile.set("keyField", ProfileLevel.FIELDS, keyField );
        IntIterator iter = fFieldMap.getFieldIndexIterator();
        while (iter.hasNext()) {
            Field f = fFieldMap.getField(iter.next());
            profile.set("field", ProfileLevel.FIELDS, f);
        }
        if (type.isType(ProfileType.CONTENT)) {
            //get valid
            int ids = getMaxInternalObjectID()+1;
            profile.set("idSpaceSize", ProfileType.CONTENT,0, ids);

            // Same gap subtraction as profileTotals; for example, 10 IDs with valued IDs {2, 5}
            // give 2.
            int validIDs = ids;
            ObjectIterator hasIterator = keyField.getHasValueIterator(false);
            int lastValidId = -1;
            while (hasIterator.next()){
                validIDs -= (hasIterator.getCurrentID() - lastValidId - 1);
                lastValidId = hasIterator.getCurrentID();
            }
            validIDs -= (ids - lastValidId - 1);
            profile.set("idSpaceUsed", ProfileType.CONTENT,0, validIDs);
        }
    }
}
