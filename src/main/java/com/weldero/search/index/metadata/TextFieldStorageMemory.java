package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.LivelinkTokenizer;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.IntHashSet;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.store.BlockFactory;
import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.FactoryVisitor;
import com.weldero.search.util.store.Store;
import com.weldero.util.Dictionary;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;
import com.weldero.util.UTF8Dictionary;
import com.weldero.util.VarLengthInt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This is the Memory version of the text field
 * storage strategy.
 */
public class TextFieldStorageMemory extends TextFieldStorageStrategy
{
protected Dictionary               fWSPunct          = new UTF8Dictionary();
protected Dictionary               fMappingDict      = new UTF8Dictionary();
protected BlockFactory             fPartitionFactory;
protected BlockFactory             fPartitionStringFactory;
protected Store                    fContent          = Store.Factory.create(0);
protected TextIndex                fIndex            = new TextIndex();



/**
 * This is the default constructor.
 *
 * @param field the field for this storage strategy
 * @param tokenizerType the type of tokenizer to use
 */
protected TextFieldStorageMemory(TextField field, Class tokenizerType) {
    super(field, new UTF8Dictionary());
    if (tokenizerType == null)
        fTokenizer = new LivelinkTokenizer(fTokenDict, fWSPunct, fMappingDict);
    else {
        try
        {
            // The tokenizer class needs a public no-argument constructor; any failure is wrapped
            // in a SearchRuntimeException.
            fTokenizer = (Tokenizer) tokenizerType.newInstance();
        } catch (Exception e)
        {
            throw new SearchRuntimeException(e);
        }
    }
    // Cached for reading partitions back from the content store.
    fPartitionFactory       = fTokenizer.getPartitionFactory();
    fPartitionStringFactory = fTokenizer.getPartitionStringFactory();

}

/**
 * This method is one of the implementors of Persistable.  It will
 * convert a previously created object to a byte stream.
 *
 * @param out    The output destination.
 * @param type   An object type.
 *
 * @exception IOException I/O problem occurred during write.
 */
public void doPersist(MetadataPersist.Output out, int type)
        throws IOException
{
        if (type != 224)
                throw new SearchRuntimeException("Unknown type specified.");
        // Writes in the same order doHydrate reads: three dictionaries, two type tags, the content
        // store, then the index.
        out.doTypeAndObject(104, fTokenDict);
        out.doTypeAndObject(104, fWSPunct);
        out.doTypeAndObject(104, fMappingDict);
        out.doType(301);
        out.doType(303);
        int max = out.fMaxInternalObjectID+1;
        out.writeBaseStore(fContent, max);
        out.doTypeAndObject(204, fIndex);
}

/**
 * This method is one of the implementors of MetadataPersistable
 * interface.  It will extract the contents of the byte stream and re-inflate
 * the object.
 *
 * @param in     The input source.
 * @param type   An object type.
 *
 * @exception ClassNotFoundException The object did not match an existing class.
 * @exception IOException I/O problem occurred during read.
 */
public void doHydrate(MetadataPersist.Input in, int type)
        throws IOException, ClassNotFoundException
{
    if (type != 224)
        throw new SearchRuntimeException("Unknown type specified.");
    in.doTypeAndObject(MetadataPersist.sDictionaries, fTokenDict);
    in.doTypeAndObject(MetadataPersist.sDictionaries, fWSPunct);
    in.doTypeAndObject(MetadataPersist.sDictionaries, fMappingDict);
    // Only a LivelinkTokenizer can be rebuilt from the reloaded dictionaries; any other tokenizer
    // type makes hydration fail.
    if (fTokenizer instanceof LivelinkTokenizer) {
        in.doType(301);
        ((LivelinkTokenizer)fTokenizer).reset(fTokenDict, fWSPunct, fMappingDict);
        // Fetched again after the reset, so the factories come from the tokenizer as it stands
        // after the reset.
        fPartitionFactory       = fTokenizer.getPartitionFactory();
        fPartitionStringFactory = fTokenizer.getPartitionStringFactory();
    }
    else
        throw new SearchRuntimeException("Don't know how to reload tokenizer.");
    // The content may carry either of two type tags.
    in.doTypeAndObject(new int[]{302, 303}, fContent);
    in.doTypeAndObject(204, fIndex);
}

/**
 * Returns the approximate amount of space used by the data structures
 * in this index.
 *
 * @return a long indicating the number of bytes used by this structure.
 */
public long getSpace() {
    return fTokenDict.getSpace()+fWSPunct.getSpace()+fMappingDict.getSpace()+fContent.getSpace()+fIndex.getSpace();
}

/**
 * Returns an English description of the storage strategy.
 *
 * @return English description of the storage strategy.
 */
public String getStorageStrategyName() {
        return "RAM";
}

/**
 * Records the data structures used by the storage strategy in a profile.
 *
 * @param type The profile type.
 * @param into The profile object to put profile data in.
 */
public void profile(ProfileType type, Profile into) {
    into.setClassId( TextFieldStorageMemory.class.getName());
    into.set( "wordDictionary"               , ProfileLevel.FIELDS_COMPONENTS, fTokenDict  );
    into.set( "wordMappingDictionary"        , ProfileLevel.FIELDS_COMPONENTS, fMappingDict);
    into.set( "nonWordDictionary"            , ProfileLevel.FIELDS_COMPONENTS, fWSPunct    );
    into.set( "content"                      , ProfileLevel.FIELDS_COMPONENTS, fContent    );
    into.set( "index"                        , ProfileLevel.FIELDS_COMPONENTS, fIndex      );
    if (type.isType(ProfileType.CONVERSION))
    {
        // The disk size estimate is only computed for conversion profiles.
        long onDiskBytes=guessMODSize();
        into.set("convertedGuess", ProfileType.CONVERSION, 2, onDiskBytes);
    }
}

/**
 * Sets the indexed data for the specified object.  Will clear any
 * previous data.
 *
 * @param id  The object id.
 * @param val The field value.
 */
public void set(int id, String val) {
    try {
        Partition part = fTokenizer.run(val);
        fIndex.add(id, part.getIndexIterator());
        fContent.set(id, part.getBlockIterator());
    } catch (Throwable thr) {
        throw new SearchRuntimeException("Error adding ("+val+")", thr);
    }
}

/**
 * Sets the indexed data for a multi-valued field.
 *
 * Basic strategy:
 * 1. Get all of the existing partitions for multi-line value.
 * 2. Determine the partitions to store from the new values and the
 *    existing ones.
 * 3. If there are partitions to store, clear the id and re-set with them.
 */

public void set(int id, String[] values) {
    try {
        String[] oldStringVals      = null;
        Partition[]   oldPartitionVals  = null;
        ObjectVector storedPartitionsOV = fContent.getAll(id, fTokenizer.getPartitionFactory());
        if (storedPartitionsOV != null) {
            oldStringVals     = new String[storedPartitionsOV.size()];
            oldPartitionVals  = new Partition[storedPartitionsOV.size()];
            for (int i=0; i<oldPartitionVals.length; i++)
            {
                oldPartitionVals[i] = (Partition)storedPartitionsOV.get(i);
                oldStringVals[i] = oldPartitionVals[i].toString();
            }
        }
        // A null result means nothing is rewritten and the stored values stay as they are.
        // Otherwise the array must hold at least values.length partitions.
        Partition[] newPartitionsToAdd = getPartitionsToStore(values, oldStringVals, oldPartitionVals);
        if (newPartitionsToAdd != null) {
            // Clears the old postings and content before adding the new values, so the old values
            // are not kept beside them.
            clear(id);
            for (int i=0; i<values.length; i++) {
                fIndex.add(id, newPartitionsToAdd[i].getIndexIterator());
                fContent.set(id, newPartitionsToAdd[i].getBlockIterator());
            }
        }
    } catch (Throwable thr) {
        throw new SearchRuntimeException("Error setting values", thr);
    }
}
public void delete(int id)
{
    // error recovery
    try {
        ObjectVector tList = fContent.getAll(id, fTokenizer.getPartitionFactory());
        if (tList == null)
            return;
        int size = tList.size();
        if (size == 0)
            return;
        // The same set is passed to every index delete for this id.
        HashSet tmp = new HashSet();
        for (int i=0; i<size; i++)
            try
            {
                fIndex.delete(id,((Partition)tList.get(i)).getIndexIterator(),tmp);
            } catch (RuntimeException e)
            {
                Log.log.write("Exception on delete, attempting partial delete.",e);
            }
    } catch (RuntimeException e1)
    {
        Log.log.write("Exception on delete, attempting partial delete.",e1);
    }
    // Runs even when the index delete failed, so the stored content is always attempted.
    try {
        fContent.delete(id);
    } catch (RuntimeException e) { Log.log.write("Exception on delete, attempting partial delete.",e);}
}
public void clear(int id)
{
    delete(id);
}

/**
 * Retrieves all value data for an index.  This will retrieve all
 * occurrences of the value.
 *
 * @param id      The object id.
 * @return Vector of values.
 */
public ObjectVector getAll(int id)
{
    return fContent.getAll(id, fPartitionStringFactory);
}

/**
 * Gets indexed data for the specified object.
 *
 * @param id  The object id.
 * @param multiValueIndex  The multi-value item index.
 * @return The field value, if any.
 */
public String get(int id, int multiValueIndex) {
    ObjectVector ov = fContent.getAll(id, fPartitionStringFactory);
    // Null when the object has no value in this field.
    if (ov == null)
        return null;
    else
        return (String) ov.get(multiValueIndex);
}
/**
 * Returns the max id encountered for this field.  Useful for storage
 * schemes that don't grow incrementally.
 *
 * @return int The max id stored for this field instance.
 */
public int getMaxID()
{
    return fContent.getMaxID();
}

/**
 * See TextFieldStorageStrategy.getIterator();
 */
protected ObjectIterator getIterator(Term term, int[] tokens, int distance, int indexOfSecondPhraseIfProx) {
    // With no tokens, any object that has a value matches.
    if (tokens.length==0) // no tokens: match any object with a value
        return getHasValueIterator(term.fIsScoreable);
    else if (tokens.length==1) {
        ObjectIterator iterator = fIndex.getIterator(term, tokens[0]);
        // A single token still needs the content check when the term is anchored.
        if (term.fAnchorRight || term.fAnchorLeft)
            return new PhraseIterator(term, tokens, iterator, fContent, fPartitionFactory, distance, indexOfSecondPhraseIfProx);
        else
            return iterator;
    } else {
        ObjectIterator[] iterators  = new ObjectIterator[tokens.length];
        ObjectIterator oi;
        int validNumber=0;
        for (int i = 0; i < tokens.length; i++) {
            oi = fIndex.getIterator(term, tokens[i]);
            // If any token has no postings, no object can hold the whole phrase.
            if (oi == null || oi == EmptyIterator.instance)
            {
                return EmptyIterator.instance;
            }
            iterators[validNumber++] = oi;
        }
        if (validNumber==0)
            return EmptyIterator.instance;
        // Only the first validNumber slots are passed to the AND operator.
        ObjectIterator and = Operators.createIterator(Operators.myAnd, iterators,validNumber);
        return new PhraseIterator(term, tokens, and, fContent, fPartitionFactory, distance, indexOfSecondPhraseIfProx);
    }
}

/**
 * Returns an iterator over all objects that have a value in this field.
 * It uses the field's content layer to find this out.
 */
public ObjectIterator getHasValueIterator(boolean computeScore) {
    return new HasValueIterator( getMaxID(), computeScore);
}
protected class HasValueIterator  extends UnaryObjectIterator implements ObjectIterator.AllType {
    private Store.StoreIterator fContentIterator;
    /**
     * Creates an iterator over the objects stored in the field's content.
     *
     * @param maxInternalObjectID the highest internal object id.
     * @param computeScore whether hits get a score.
     */
    public HasValueIterator( int maxInternalObjectID, boolean computeScore) {
        fContentIterator = fContent.getIterator(null);
        // With scoring, every hit gets a fixed score of 0.5.
        if (computeScore)
            fCurrentScore = .5f;
    }
    public boolean next() {
        // Moves to the first stored id after the current one.
        fHasCurrent = fContentIterator.skipToId(fCurrentID+1);
        if (fHasCurrent) fCurrentID = fContentIterator.getCurrentId();
        return fHasCurrent;
    }
    public boolean skipToID(int id) {
        // Callers may only skip forward.
        assert fCurrentID<id;
        fHasCurrent = fContentIterator.skipToId(id);
        if (fHasCurrent) fCurrentID = fContentIterator.getCurrentId();
        return fHasCurrent;
    }

    public void reset() {
        super.reset();
        fContentIterator = fContent.getIterator(null);
    }

}
/**
 * Filters the hits of the iterator passed in to the constructor down to
 * the objects whose stored tokens match the term's phrase or proximity.
 */
protected static class PhraseIterator extends UnaryObjectIterator{

    protected Term fTerm;
    protected int[] fTokenIDs;
    protected ObjectIterator fAnd;
    protected Store fContent;
    protected BlockFactory fFactory;
    protected int fDistance;
    protected int fIndexOfSecondPhraseIfProx;
    protected int[] tokens;
    protected Store.StoreIterator fStoreIterator;
    protected int fScoreWeight;

    protected PhraseIterator( Term term, int[] tokenIDs,  ObjectIterator and, Store content,
            BlockFactory factory, int distance, int indexOfSecondPhraseIfProx) {
        fTerm = term;
        fTokenIDs = tokenIDs;
        fAnd = and;
        fContent = content;
        fFactory = factory;
        fDistance = distance;
        fIndexOfSecondPhraseIfProx = indexOfSecondPhraseIfProx;
        // Buffer for the token window: the phrase length plus the proximity distance plus one.
        // Example: 3 tokens at distance 2 need 6 slots.
        tokens = new int[tokenIDs.length+distance+1]; // size the token array
        fScoreWeight = term.getTextScoreWeight();
        fStoreIterator = fContent.getIterator(fFactory);
        // Places the store iterator on its first entry, so next2 can compare its current id.
        fStoreIterator.next();
    }
    public void reset() {
        super.reset();
        fAnd.reset();
        fStoreIterator = fContent.getIterator(fFactory);
        fStoreIterator.next();
    }
    /**
     * Loops over AND hits until one passes the phrase check; leaves fHasCurrent false when the AND
     * iterator runs out.
     */
    public boolean next2() { // next2 assumes that we are already on an AND hit id.
        while (true) {
            int id = fAnd.getCurrentID();
            // The store iterator only moves forward, matching the ascending ids of the AND
            // iterator.
            if (id!=fStoreIterator.getCurrentId())
                fStoreIterator.skipToId(id);
            // An id can hold several partitions, one per value, and each is checked separately, so
            // a phrase never spans two values.
            while (fStoreIterator.hasCurrent() && fStoreIterator.getCurrentId() == id) {
                Partition partition = (Partition)fStoreIterator.getCurrentValue();
                // see if we can start the first token in phrase.
                IntIterator iter = partition.getIndexIterator();
                BufferedIntIterator bii = new BufferedIntIterator( tokens, iter);
                while (bii.hasNext()) {
                    if (bii.next()==fTokenIDs[0]) { // found a start position on either side of :prox
                        // A distance of zero or less means an exact phrase: the tokens after the
                        // first must follow it directly, in order.
                        if (fDistance<=0) {
                            int j;
                            for (j = 1; j<fTokenIDs.length; j++ ) {
                                if (!bii.hasNext()) break;
                                if (bii.next()!=fTokenIDs[j]) break;
                            }
                            if (j==fTokenIDs.length) {// a hit!
                                // With a right anchor, the phrase must end at the last token; a
                                // match followed by more tokens does not count and the scan goes on.
                                if (!fTerm.fAnchorRight || !bii.hasNext()) {
                                    fCurrentID=id;
                                    fHasCurrent=true;
                                    return true;
                                }
                            }
                        } else {
                            int j;
                            // Proximity: the tokens before fIndexOfSecondPhraseIfProx form the
                            // first phrase and must be consecutive.
                            for (j = 1; j<fIndexOfSecondPhraseIfProx; j++) { // look at second phrase start
                                if (!bii.hasNext()) break;
                                if (bii.next()!=fTokenIDs[j]) break;
                            }
                            int distRemaining=fDistance;
                             if (j==fIndexOfSecondPhraseIfProx) { // get ready to start checking
                                 // The second phrase must start within fDistance+1 tokens after
                                 // the first ends, since distRemaining counts down from fDistance
                                 // to 0. Example: distance 2 tries 3 positions.
                                 while(bii.hasNext() && distRemaining>=0) {
                                     if (bii.next()==fTokenIDs[fIndexOfSecondPhraseIfProx]) { // we have a possible hit
                                         int tempCurrentLocation = bii.getCurrentLocation();
                                         int k;
                                         for (k = fIndexOfSecondPhraseIfProx+1; k<fTokenIDs.length; k++) {
                                             if (!bii.hasNext()) break;
                                             if (bii.next()!=fTokenIDs[k]) break;
                                         }
                                         if (k==fTokenIDs.length) { // a hit!
                                                 fCurrentID=id;
                                                 fHasCurrent=true;
                                                 return true;
                                         }
                                         // On a partial second-phrase match, rewinds so the next
                                         // candidate start is the token after this one.
                                         bii.setCurrentLocation(tempCurrentLocation);
                                     }
                                     distRemaining--;
                                 }
                             }
                        }
                    }
                    bii.leftShift();
                    // With a left anchor, only the first token position of the partition is tried
                    // as a phrase start.
                    if (fTerm.fAnchorLeft) break;
                }
                fStoreIterator.next();
            }
            if (fAnd.next()) continue;
            else break;
        }
        fHasCurrent=false;
        return false;
    }
    public boolean next() {
        // The AND iterator finds candidate ids holding every token; next2 then checks order and
        // distance against stored content.
        if (fAnd.next()) return next2();
        else {
            fHasCurrent=false;
            return false;
        }
    }
    public boolean skipToID(int id) {
        assert(fCurrentID<id);
        if (fAnd.skipToID(id)) return next2();
        else {
            fHasCurrent=false;
            return false;
        }
    }
    public float getFieldScorePreIDF() {
        // Scores come from the AND iterator, not from the phrase check.
        return fAnd.getFieldScorePreIDF();
    }

    public float getCurrentScore() {
        return fAnd.getCurrentScore();
    }
    public int getScoreWeight() {
        return fScoreWeight;
    }

    public void dumpTree( StringBuffer sb) {
        dumpTree( sb, fTerm.fPhrase[0]);
    }

} // end of PhraseIterator class

/**
 * Returns a service that checks the index postings against the stored
 * content of each object.
 *
 * @param throwException whether a mismatch throws instead of being printed.
 * @return The verify service.
 */
public Field.FieldService getVerifyService(final boolean throwException) {
    return new Field.FieldService() {
        public boolean isWriter() {
            return false;
        }
        public String getName() {
            return "Verify TextField (RAM) "+fField.fName;
        }
        public void serviceBegin(int maxId) {
            Log.log.write("Verifying TextField "+fField.fName+":",4);
            ObjectVector iterators = new ObjectVector();
            IntHashSet tokenSet = new IntHashSet();
            for (int startID=0; startID<=maxId; startID++) {
                tokenSet.reset();
                ObjectVector ov = fContent.getAll(startID, fPartitionFactory);
                if (ov!=null && !ov.isEmpty()) {
                    Iterator iter = ov.iterator();
                    while(iter.hasNext()) {
                        Partition p = (Partition) iter.next();
                        IntIterator iIter = p.getIndexIterator();
                        while(iIter.hasNext()) {
                            int tokenID = iIter.next();
                            // A token repeated within one object has one posting for it, so it is
                            // checked once per object.
                            if (tokenSet.contains(tokenID)) continue;
                            tokenSet.add(tokenID);
                            // Posting iterators are cached by token id and only move forward as
                            // startID ascends, so each posting list is walked once in total.
                            ObjectIterator oIter = (ObjectIterator)iterators.get(tokenID);
                            if (oIter==null) {
                                oIter = fIndex.getIterator(null,tokenID);
                                oIter.next();
                                iterators.set(tokenID, oIter);
                            }
                            boolean lostPosting=false;
                            boolean foundExtraPosting=false;
                            String errorMsg=null;
                            while(true) {
                                // Postings below startID are extra, while a missing or higher
                                // posting means startID lost its posting for this token.
                                if (!oIter.hasCurrent())
                                    lostPosting=true;
                                else if (oIter.getCurrentID()<startID)
                                    foundExtraPosting=true;
                                else if (oIter.getCurrentID()>startID)
                                    lostPosting=true;
                                else if (oIter.getCurrentID()==startID) {
                                    oIter.next();
                                    break;
                                }
                                if (lostPosting)
                                    errorMsg = "Posting lost : id="+startID+" tokenid="
                                        +tokenID + " word='" + fTokenDict.get(tokenID) + "'";
                                else if (foundExtraPosting)
                                    errorMsg = "Extra posting found : id="+oIter.getCurrentID()+" tokenid="
                                    +tokenID + " word='" + fTokenDict.get(tokenID) + "'";
                                if (errorMsg!=null) {
                                    if (throwException)
                                        throw new SearchRuntimeException(errorMsg);
                                    else
                                        System.out.println(errorMsg);
                                }
                                if (lostPosting) break;
                                oIter.next();
                            }
                        }
                    }
                }
            }
        }
    };
}

/**
 * Returns a service that rebuilds the index from the stored content.
 * Objects whose content can't be read or holds token ids outside the
 * dictionary are deleted.
 *
 * @param metadata the metadata part used to look up external ids for logging.
 * @return The rebuild service.
 */
public Field.FieldService getRebuildService(final MetadataPart metadata) {
    return new Field.FieldService() {
        public boolean isWriter() {
            return true;
        }
        public String getName() {
            return "Rebuild TextField (RAM) "+fField.fName;
        }
        public void serviceBegin(int maxId) {
            Log.log.write("Rebuilding TextField "+fField.fName+":",4);
            int max = fTokenDict.indexRange();
            // Empties every posting list first, so the index is rebuilt only from stored content.
            for (int i=0; i<=max; i++)
                fIndex.delete(i);
            for (int startID=0; startID<=maxId; startID++) {
                ObjectVector ov = null;
                try {
                    ov = fContent.getAll(startID, fPartitionFactory);
                } catch (Throwable e) {
                    // Content that can't be read is dropped for this object and logged under its
                    // external id, or under the placeholder if that lookup fails.
                    TextFieldStorageMemory.this.delete(startID);
                    String externalid = "[KEY FIELD NOT AVAILABLE]";
                    try {
                        externalid = metadata.getExternalID(startID);
                    } catch (Throwable e2) {
                        // keep the placeholder id
                    }
                    Log.log.write("Could not get data for field name "+fField.fName+" on object "+externalid,0);
                    Log.log.write(e,2);
                    continue;
                }
                if (ov!=null && !ov.isEmpty()) {
                    // check that all token ids are within the dictionary
                    boolean bPassed = true;
                    Iterator iter = ov.iterator();
                    while(iter.hasNext()) {
                        Partition p = (Partition) iter.next();
                        IntIterator iIter = p.getIndexIterator();
                        while(iIter.hasNext()) {
                            int tokenid = iIter.next();
                            if (tokenid<0 || tokenid>max) {
                                bPassed = false;
                                break;
                            }
                        }
                        if (!bPassed) break;
                    }
                    if (!bPassed) {
                        TextFieldStorageMemory.this.delete(startID);
                        String externalid = "[KEY FIELD NOT AVAILABLE]";
                        try {
                            externalid = metadata.getExternalID(startID);
                        } catch (Throwable e2) {
                            // keep the placeholder id
                        }
                        Log.log.write("Could not get data for field name "+fField.fName+" on object "+externalid,0);
                    } else {
                        Iterator iter1 = ov.iterator();
                        while(iter1.hasNext()) {
                            Partition p = (Partition) iter1.next();
                            fIndex.add(startID, p.getIndexIterator());
                        }
                    }
                }
            }
        }
    };
}

protected void convert(TextFieldStorageStrategy from, int maxObjectId)
{
}

private long guessMODSize()
{
    long inRAMBytes = getSpace();
    long onDiskBytes = inRAMBytes/2;

    // we will not be able to examine the distributions and guess the array size
    // if this is small. so we just use a 50% guess.
    if(inRAMBytes > 64*1024) {
        // guess the MOD size based on the distributions of the data
        try {
            int[][] tokenDistribution = new int[fIndex.fCounts.size()][2];
            int completeTokenSize=0;
            int completeTokenCount=0;
            int tokenDistributionIndex=0;
            for ( int i = 0; i < tokenDistribution.length; i++ ) {
                tokenDistribution[tokenDistributionIndex][0] = i;
                tokenDistribution[tokenDistributionIndex][1] = fIndex.fCounts.get(i);
                completeTokenSize+=VarLengthInt.getEncodedSize(i*4)*tokenDistribution[tokenDistributionIndex][1];
                completeTokenCount+=tokenDistribution[tokenDistributionIndex][1];
                // Only tokens with a non-zero count keep their row; a zero-count row is
                // overwritten by the next token, so rows below tokenDistributionIndex are dense.
                if ( tokenDistribution[tokenDistributionIndex][1]>0 )
                    tokenDistributionIndex++;
            }
            // Sorts the used rows by descending count, so sampling below walks from the most to
            // the least frequent token.
            Arrays.sort(tokenDistribution, 0, tokenDistributionIndex,
                        new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return (((int[]) o2)[1] - ((int[]) o1)[1]);
                            }
                        });

            int[] counts = new int[4]; // [0]=numObjects, [1]=additional values, [2]=contentPayloadSize, [3]=maxObjectId
            fContent.scan(
                new FactoryVisitor(BlockUtils.blockIteratorFactory,
                    new FactoryVisitor.ValueCallback() {
                        int fLastId = -1 ;
                        public void nextObject(int id, Object value) {
                            // Relies on the scan visiting the values of one id consecutively: the
                            // first value of an id counts as an object, later ones as extra
                            // values.
                            counts[fLastId == id ? 1 : 0]++;
                            counts[2]+=((BlockIterator)value).getSize();
                            fLastId = id;
                        }
                        public void done() {
                            counts[3] = fLastId;
                        }
                    }
                )
            );
            int totalValues = counts[0]+counts[1];
            int contentPayloadSize = counts[2];
            int maxObjectId = counts[3];
            // Average encoded token size weighted by count, where each token id is encoded as
            // id*4.
            double averageTokenSize = (double)completeTokenSize/completeTokenCount;
            // Assumes 80 percent of the stored payload is tokens.
            double averageTokensPerValue = (0.8*contentPayloadSize/totalValues)/averageTokenSize;

            onDiskBytes = fTokenDict.getSpace()/2 + fIndex.fCounts.getSpace(); // account for token and check dict and MOD
            double objectInfoStoreEntrySize = 1.0; // start with the fixed portion of each entry
            objectInfoStoreEntrySize+= getVLISize(averageTokensPerValue)*( (double)totalValues / counts[0] );
            // account for objectinfo store
            // account for an estimate based on the number of entries in the baseStore
            onDiskBytes += (128 * guessBaseStoreTotalNodeCount(objectInfoStoreEntrySize, counts[0]));
            // account for the posting lists
            int postingListSamples=Math.min(20,tokenDistributionIndex);
            double lastEntrySize=0;
            double entrySize;
            long accumulatedTokens=0;
            int sampleCount=0;
            double sampleStep=(double)completeTokenCount/postingListSamples;
            int postingListSize=0;
            int lastSampleIndex=-1;
            for (int i=0; i<tokenDistributionIndex; i++) {
                accumulatedTokens+=tokenDistribution[i][1];
                // Samples up to postingListSamples posting lists at equal steps of cumulative
                // token count, always including the most and the least frequent token.
                if (i==0 || i==tokenDistributionIndex-1 || accumulatedTokens>(sampleCount*sampleStep)) {
                    ObjectIterator iterator = fIndex.getIterator(null, tokenDistribution[i][0]);
                    int objectPostings=0;
                    while (iterator.next()) objectPostings++;
                    entrySize=getVLISize((double)maxObjectId/(double)objectPostings)*objectPostings;
                    if (lastSampleIndex>=0) {
                        // Lists between two samples are costed by linear interpolation, averaging
                        // the two sampled entry sizes over the gap in rank.
                        postingListSize+=(int)(((entrySize+lastEntrySize)/2)*(i-lastSampleIndex));
                    }
                    lastSampleIndex = i;
                    lastEntrySize   = entrySize;
                    sampleCount++;
                    // After the last regular sample, the index jumps so the next pass lands on the
                    // final, least frequent token.
                    if (sampleCount==postingListSamples) //last run
                        i = tokenDistributionIndex-2;
                }
            }
            // Posting-list store nodes, estimated from the number of used tokens at three bytes
            // per entry.
            long baseStoreOverhead         = 128*guessBaseStoreTotalNodeCount(3.0, tokenDistributionIndex);
            long postingListDataSize       = (long)(postingListSize+(averageTokensPerValue*totalValues*0.8));
            onDiskBytes += baseStoreOverhead + postingListDataSize;
            // the compression and varint estimates can get off sometimes. so we use the RAM size
            if (onDiskBytes < (inRAMBytes/6) || onDiskBytes > (inRAMBytes*1.5)) {
                Log.log.write("Estimate for DISK size for RAM field "+fField.fName
                    +" failed. inRAMBytes:"+inRAMBytes
                    +" onDiskBytes:"+onDiskBytes,3);
                onDiskBytes = inRAMBytes/2;
            }
        } catch (Throwable t) {
            Log.log.write("Failed to estimate DISK size for RAM field "+fField.fName, t,3);
            onDiskBytes = inRAMBytes/2;
        }
    }
    return onDiskBytes;
}

// this method tries to guess the total node count of a base store
private int guessBaseStoreTotalNodeCount(double avgEntrySize, int entryCount) {
    double entriesPerLeaf = 127.0 / avgEntrySize;
    double leafNodeCount = entryCount / entriesPerLeaf;
    double childrenPerInternalNode = 30.0;
    double baseStoreHeight = Math.log(leafNodeCount)/Math.log(childrenPerInternalNode);
    // Because pow(30, log30(leaves)) equals leaves, this is (leaves-1)/29: a geometric sum of
    // internal levels. Example: avgEntrySize 3.0 and 1000 entries give about 42.3 entries per
    // leaf, 23.6 leaves, 0.78 internal nodes, so 24 nodes in total.
    double internalNodeCount = (Math.pow(childrenPerInternalNode, baseStoreHeight)-1.0)/(childrenPerInternalNode-1.0);
    return (int) (internalNodeCount+leafNodeCount);
}

// guess the on disk size of a number stored in VLI format
private double getVLISize(double value) {
    // Estimated byte count of a varint at seven bits per byte: 128 gives 1+7/7 = 2, and any value
    // below 1 gives 1.
    return 1+(value<1.0?0.0:Math.log(value)/Math.log(2.0)/7.0);
}
}
