/*
 * Indexes a text field whose raw values live in a MetadataOnDisk store, while this class keeps
 * only the token dictionary and a posting list in memory. Writes tokenize each value into a
 * Partition, add it to the posting list, and hand both the text and its partitions to the disk
 * store. Deletes, verification and rebuilds read those stored partitions back, so the store and
 * the posting list must stay in step for each id. Queries go through getIterator, which intersects
 * per-token postings and, for phrases or anchors, wraps them in PhraseIterator to check token
 * positions. The posting list can also be rebuilt from the stored text or converted from in-memory
 * storage.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.postinglist.MultiValueIterator;
import com.weldero.search.index.metadata.postinglist.MultiValueIteratorProducer;
import com.weldero.search.index.metadata.postinglist.TokenPostingList;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Operators;
import com.weldero.search.otsql.Term;
import com.weldero.search.tokenizer.IndexTokenizer;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.IntHashSet;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.store.FactoryVisitor;
import com.weldero.util.CompactDictionary;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class supports STORE=DISK for TextFields.
 * The actual text is stored and retrieved from MetadataOnDisk.
 */
public class TextFieldStorageDisk extends TextFieldStorageStrategy {

    /**
     * Holds the text and the tokenized partitions for each object id and field name; the
     * constructor rejects null, so every other method can use it directly.
     */
    MetadataOnDisk fMOD = null;

    // The main index that maps tokenids to objectids
    protected TokenPostingList fPostingList = new TokenPostingList();

    /**
     * A non-null tokenizer class is rejected; the tokenizer is always an IndexTokenizer bound to
     * this instance's token dictionary.
     */
    public TextFieldStorageDisk(TextField field, Class tokenizerClass, MetadataOnDisk mod) {
        super(field, new CompactDictionary());
        // With assertions enabled a non-null class fails here; otherwise the else branch below
        // throws instead.
        assert tokenizerClass == null;
        if (tokenizerClass==null) {
            fTokenizer = new IndexTokenizer(fTokenDict);
            fMOD = mod;
            if (fMOD==null) throw new SearchRuntimeException("Cannot create disk based TextField storage because no valid MetadataOnDisk instance was specified");
        } else {
           throw new SearchRuntimeException("A different tokenizer implementation is currently not supported");
        }
    }

    /**
     * The dictionary is written before the posting list, and doHydrate reads them back in the same
     * order.
     */
    public void doPersist(MetadataPersist.Output out,int type) throws IOException {
        switch(type) {
        case 225:
            out.doTypeAndObject(104,fTokenDict);
            out.doTypeAndObject(232,fPostingList);
            break;
        default:
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }    

    public void doHydrate(MetadataPersist.Input in,int type) throws IOException,ClassNotFoundException {
        switch(type) {
        case 225:
            in.doTypeAndObject(MetadataPersist.sDictionaries,fTokenDict);
            ((IndexTokenizer)fTokenizer).reset(fTokenDict,null,null);
            in.doTypeAndObject(MetadataPersist.sTokenPostingListVersions,fPostingList);
            break;
        default:
            throw new SearchRuntimeException("Unknown type specified.");
        }
    }

    public long getSpace() {
        // Counts only the in-memory dictionary and posting list; the text held in fMOD is not
        // included.
        return fTokenDict.getSpace() + fPostingList.getSpace();
    }

    public String getStorageStrategyName() {
        return "DISK";
    }

    public void profile(ProfileType type,Profile profile) {
        // Looks the Class object up once and caches it in the static field; later calls reuse it.
        profile.setClassId((storageDiskClass!=null?storageDiskClass:(storageDiskClass=classForName("com.weldero.search.index.metadata.TextFieldStorageDisk"))).getName());
        profile.set("wordDictionary",ProfileLevel.FIELDS_COMPONENTS,this.fTokenDict);
        profile.set("index",ProfileLevel.FIELDS_COMPONENTS,this.fPostingList);
        // guessed size after conversion: twice the current space
        if (type.isType(ProfileType.CONVERSION)) {
            // For example, a current space of 1000 gives a converted guess of 2000.
            profile.set("convertedGuess", ProfileType.CONVERSION, 2, this.getSpace() * 2L);
        }
    }


    /**
     * Unlike the array overload, this does not call clear first, so the new value's postings are
     * added to whatever the id already has. Any failure is rethrown with the value text in the
     * message.
     */
    public void set(int id, String value) {
        try {
            Partition p = fTokenizer.run(value);
            fPostingList.add(id, p);
            fMOD.set(id, fField.fName, value, p);
        } catch (Throwable th) {
            throw new SearchRuntimeException("Error adding ("+value+")",th);
        }
    }

    public void set(int id, String[] values) {
        try {
            // The inherited helper compares the new values with those already stored; a null
            // result leaves the posting list and fMOD unchanged.
            Partition[] ps = getPartitionsToStore(values, fMOD.getValues(id, fField.fName), fMOD.getPartitions(id, fField.fName));
            if (ps!=null) {
                // Old postings are removed using the partitions still in fMOD, before fMOD is
                // overwritten below.
                clear(id);
                // Adds one partition per value, so ps must hold at least values.length entries.
                for (int valueCount=0; valueCount<values.length; ++valueCount)
                    fPostingList.add(id, ps[valueCount]);
                fMOD.set(id, fField.fName, values, ps);
            }
        } catch (Throwable th) {
            throw new SearchRuntimeException("Error setting values",th);
        }
    }

    /**
     * Removing postings needs the token ids, which only the partitions stored in fMOD supply. With
     * null or empty partitions the method returns before clearing fMOD.
     */
    public void delete(int id) {
        try {
            Partition[] ps = fMOD.getPartitions(id, fField.fName);
            if (ps==null) return;
            if (ps.length==0) return;
            fPostingList.delete(id,ps);
        } catch (RuntimeException re) {
            Log.log.write("Exception on delete, attempting partial delete.", re);
        }
        // must stay after the above, which still reads the partitions from fMOD
        fMOD.clear(id, fField.fName);
    }

    public void clear(int id) {
        delete(id);
    }

    /**
     * Returns null when fMOD has no values for the id; otherwise returns a new vector holding the
     * values in stored order.
     */
    public ObjectVector getAll(int id) {
        ObjectVector r = null;
        String[] vals = fMOD.getValues(id,fField.fName);
        if (vals!=null) {
            r = new ObjectVector(vals.length);
            for (int i=0; i<vals.length; ++i)
                r.add(vals[i]);
        }
        return r;
    }

    public String get(int id, int multiValueIndex) {
        return fMOD.getValue(id, fField.fName, multiValueIndex);
    }

    public int getMaxID() {
        return fPostingList.getMaxId();
    }

    /**
     * Chooses a strategy by token count. No tokens matches every object with a value. One token
     * returns its posting iterator directly unless the term is anchored, in which case positions
     * must be checked. Several tokens are intersected with AND and then checked for order and
     * distance by PhraseIterator.
     */
    protected ObjectIterator getIterator(Term term, int[] tokenIDs, int distance, int indexOfSecondPhraseIfProx) {
        //special case: no tokens - match every object that has a value
        if (tokenIDs.length == 0) {
            return getHasValueIterator(term.fIsScoreable);
        } else if (tokenIDs.length == 1) {
            ObjectIterator oi = fPostingList.getIterator(term,tokenIDs[0]);
            if (!term.fAnchorRight && !term.fAnchorLeft) {
                return oi;
            } else {
                return new PhraseIterator(term,tokenIDs,oi,fPostingList,distance,indexOfSecondPhraseIfProx);
            }
        } else {
            ObjectIterator[] iterators = new ObjectIterator[tokenIDs.length];
            int nValid = 0;
            for (int j=0; j<tokenIDs.length; j++) {
                ObjectIterator oi = fPostingList.getIterator(term,tokenIDs[j]);
                // A token with no postings makes the whole AND empty, so the search stops at the
                // first such token.
                if (oi == null || oi == EmptyIterator.instance) {
                    return EmptyIterator.instance;
                }
                iterators[nValid++] = oi;
            }
            if (nValid == 0) return EmptyIterator.instance;
            ObjectIterator and = Operators.createIterator(Operators.myAnd,iterators,nValid);
            return new PhraseIterator(term,tokenIDs,and,fPostingList,distance,indexOfSecondPhraseIfProx);
        }
    }

    public ObjectIterator getHasValueIterator(boolean computeScore) {
        return fPostingList.getHasValueIterator(computeScore);
    }

    public Field.FieldService getVerifyService(final boolean throwException) {
        return new Field.FieldService() {

                // Per-token posting cursors cached by token id, created on first use and kept
                // across objects so each posting list is walked once.
                ObjectVector iterators = new ObjectVector();
                // Tracks the token ids already checked for the current object, so a repeated word
                // is compared against its posting list only once.
                IntHashSet tokenSet = new IntHashSet();
                IntVector phrase = new IntVector.Basic();

                public boolean isWriter() {return false;}

                // Skip-list errors are prefixed with the field name and either thrown or printed,
                // depending on throwException.
                public void serviceBegin(int maxId) {
                    try {
                        fPostingList.verifySkipLists();
                    } catch (SearchRuntimeException se) {
                        String message="["+fField.fName+"]"+se.getMessage();
                        if (throwException) {
                            throw new SearchRuntimeException(message);
                        } else {
                            System.out.println( message);
                        }
                    }
                }

                public String getName() {
                    return "Verify TextField (DISK) "+fField.fName;
                }

                // Compares the tokens in the object's stored partitions with the posting cursors.
                // Because the cursors only move forward, objects must be visited in ascending id
                // order.
                public void doObject(int internalObjectId) {
                    tokenSet.reset();
                    phrase.clear();
                    Partition[] ps = fMOD.getPartitions(internalObjectId,fField.fName);
                    if (ps==null) return;
                    for (int i=0; i<ps.length; ++i) {
                        IntIterator iIter = ps[i].getIndexIterator();
                        while (iIter.hasNext()) {
                            int tokenID = iIter.next();
                            phrase.add(tokenID);
                            if (tokenSet.contains(tokenID))
                                continue;
                            tokenSet.add(tokenID);
                            ObjectIterator oIter = (ObjectIterator) iterators.get(tokenID);
                            if (oIter==null) {
                                oIter = fPostingList.getIterator(null,tokenID);
                                // Positions the new cursor on its first posting before comparison.
                                oIter.next();
                                iterators.set(tokenID, oIter);
                            }
                            boolean lostPosting = false;
                            boolean foundExtraPosting = false;
                            String errorMsg = null;
                            // Each pass moves the cursor forward to the object. A posting below
                            // the id has no matching object and is reported as extra. The cursor
                            // then advances. A posting equal to the id is consumed and ends the
                            // loop. A posting above the id, or none left, means the object is
                            // missing from the list; this is reported and the cursor is not
                            // advanced. For example, with the cursor at 5 and object 7, id 5 is
                            // reported as extra; at 7 it matches.
                            while (true) {
                                if (!oIter.hasCurrent()) {
                                    lostPosting = true;
                                } else if (oIter.getCurrentID() < internalObjectId) {
                                    foundExtraPosting = true;
                                } else if (oIter.getCurrentID() > internalObjectId) {
                                    lostPosting = true;
                                } else if (oIter.getCurrentID() == internalObjectId){
                                    oIter.next();
                                    break;
                                }
                                if (lostPosting) {
                                    errorMsg = "["+fField.fName+"] Posting lost : id=" + internalObjectId +
                                        " tokenid=" + tokenID +
                                        " word='" + fTokenDict.get(tokenID) + "'";
                                } else if (foundExtraPosting) {
                                    errorMsg = "["+fField.fName+"] Extra posting found : id=" + oIter.getCurrentID() +
                                        " tokenid=" + tokenID +
                                        " word='" + fTokenDict.get(tokenID) + "'";
                                }
                                if (errorMsg != null) {
                                    if (throwException) {
                                        throw new SearchRuntimeException(errorMsg);
                                    } else {
                                        System.out.println( errorMsg);
                                    }
                                }
                                if (lostPosting) {
                                    break;
                                } else {
                                    oIter.next();
                                }
                            }
                        }
                    }
                }

                // After all objects, any posting still ahead of a cursor has no object that
                // produced it. Tokens never seen get a fresh cursor, so their entire list is
                // reported. Every token id up to fMaxTokenId is checked.
                public void serviceDone() {
                    for (int tokenID=0; tokenID<=fPostingList.fMaxTokenId; ++tokenID) {
                        ObjectIterator oIter = (ObjectIterator) iterators.get(tokenID);
                        if (oIter==null) {
                            oIter = fPostingList.getIterator(null,tokenID);
                            oIter.next();
                        }
                        while (oIter.hasCurrent()) {
                            String errorMsg = "["+fField.fName+"] Extra posting found : id=" + oIter.getCurrentID() +
                                " tokenid=" + tokenID +
                                " word='" + fTokenDict.get(tokenID) + "'";
                            if (throwException) {
                                throw new SearchRuntimeException(errorMsg);
                            } else {
                                System.out.println( errorMsg);
                            }
                            oIter.next();
                        }
                    }
                }
            };
    }

    public Field.FieldService getRebuildService(final MetadataPart metadata) {
        return new Field.FieldService() {
                public String getName() {
                    return "Rebuild TextField (DISK) "+fField.fName;
                }
                public boolean isWriter() {return true;}
                // The list is emptied and rebuilt against the dictionary's current index range;
                // finalizeRebuild in serviceDone completes it.
                public void serviceBegin(int maxId) {
                    fPostingList.clear();
                    fPostingList.startRebuild(fTokenDict.indexRange());
                }
                // Re-tokenizes each stored value and rewrites the fMOD entry with the fresh
                // partitions. This keeps the stored partitions consistent with the rebuilt
                // postings.
                public void doObject(int internalObjectId) {
                    String[] values = null;
                    try {
                        values = fMOD.getValues(internalObjectId, fField.fName);
                        if (values!=null && values.length>0) {
                            Partition[] ps = new Partition[values.length];
                            for (int i=0; i<values.length; ++i) {
                                ps[i] = fTokenizer.run(values[i]);
                            }
                            fPostingList.set(internalObjectId, ps);
                            fMOD.clear(internalObjectId, fField.fName);
                            fMOD.set(internalObjectId, fField.fName, values, ps);
                        }
                    } catch (Throwable e) {
                        // On any failure the object's field entry in fMOD is dropped. The external
                        // id is looked up only for the log message, with a placeholder if that
                        // lookup also fails.
                        fMOD.clear(internalObjectId, fField.fName);
                        String externalid = "[KEY FIELD NOT AVAILABLE]";
                        try {
                            externalid = metadata.getExternalID(internalObjectId);
                        } catch (Throwable auxi) {}
                        Log.log.write("Could not get data for field name " + fField.fName +
                            " on object " + externalid, 0);
                        Log.log.write(e, 2);
                    }
                }
                public void serviceDone() {
                    fPostingList.finalizeRebuild();
                }
            };
    }

    /** Converts from memory to disk storage; the source is not changed */
    protected void convert(TextFieldStorageStrategy from, int maxObjectId) {
        // Only a TextFieldStorageMemory can be converted; any other source is rejected before
        // anything is modified.
        if (!(from instanceof TextFieldStorageMemory))
            throw new SearchRuntimeException("Internal Error: the TextField conversion to disk requires it's source to "+
                                             "be a TextFieldStorageMemory");
        final TextFieldStorageMemory source = (TextFieldStorageMemory)from;
        // Logs progress about every tenth of the id range; the minimum of 1 prevents a modulo by
        // zero. For example, maxObjectId 1000 gives 100, so ids 99, 199 and so on are logged.
        final int notifyAfterNObjects = Math.max(maxObjectId/10, 1);
        //rebuild the posting list from the source content
        fPostingList.startRebuild(source.fTokenDict.indexRange());
        //populating index
        source.fContent.scan(new FactoryVisitor(source.fPartitionFactory, new FactoryVisitor.ValueCallback() {

            // The visitor groups consecutive values that share an id into one Partition array. It
            // therefore relies on the scan delivering all values of an object together.
            int fLastId = 0;
            List fValues = new ArrayList();

            public void nextObject(int id, Object value) {
                //objects iterate
                if (fLastId != id)
                    flush();
                //values iterate for object
                fLastId = id;
                // Each value is later copied into a Partition array, so the factory must produce
                // Partition objects.
                fValues.add(value);
            }

            public void done() {
                flush();
            }

            private void flush() {
                // Runs on every object change as well as at the end; with an empty buffer it only
                // logs.
                if (fLastId % notifyAfterNObjects == notifyAfterNObjects - 1) {
                    Log.log.write("[conversion progress] building indices for objects with id "+fLastId, 5 );
                }
                if (fValues.size() > 0) {
                    fPostingList.set(fLastId, 
                                     (Partition[])fValues.toArray(new Partition[fValues.size()]));
                    fValues.clear();
                }
            }

        }));
        // The dictionary is copied from the source so that the token ids in the rebuilt postings
        // resolve to the same words.
        fTokenDict.reset(source.fTokenDict);
        fPostingList.finalizeRebuild();
    }

    /**
     * Multiple term/multiple postings iterator
     */
    protected static class PhraseIterator extends UnaryObjectIterator {
        /**
         * Checks the position part of a phrase or proximity query for objects that already contain
         * every token. A proximity query is split into two phrases, up to fDistance tokens apart.
         */
        protected final Term fTerm;
        protected final int[] fTokenIds;
        /**
         * Distinct token ids in first-occurrence order; for example {4,7,4} gives {4,7}. Element 0
         * is therefore always the phrase's first token.
         */
        protected final int[] fUniqueTokenIds;
        protected final ObjectIterator fAnd;
        protected final TokenPostingList fPostingList;
        protected final int fLengthOfFirstPhrase;
        protected final int fLengthOfSecondPhrase;
        protected final int fDistance;
        protected final int fMaxLookahead;
        /**
         * A ring buffer indexed by token offset masked with fPhraseBufferMask. It holds the token
         * id found at each offset in the current window, or -1.
         */
        protected final int[] fPhraseBuffer;
        protected final int fPhraseBufferMask;
        protected MultiValueIteratorProducer fIteratorProducer;
        protected int fScoreWeight;
    
        protected PhraseIterator(Term term,int[] tokenIds,ObjectIterator and,TokenPostingList postingList,int distance,int indexOfSecondPhraseIfProx){
            assert(distance>=0);
            assert(distance<=0||(indexOfSecondPhraseIfProx > 0 && indexOfSecondPhraseIfProx < tokenIds.length));
            assert(distance>0||indexOfSecondPhraseIfProx==tokenIds.length);
            assert(tokenIds.length > 0);
            fTerm=term;
            fTokenIds=tokenIds;
            //collect the distinct token ids
            int[] uniqueTokenIds = new int[fTokenIds.length];
            int uniqueTokenCount = 0; 
            for (int i=0; i<fTokenIds.length; ++i) {
                int j=0;
                for (; j<uniqueTokenCount; ++j) {
                    if (uniqueTokenIds[j]==fTokenIds[i])
                        break;
                }
                if (j == uniqueTokenCount)
                    uniqueTokenIds[uniqueTokenCount++] = fTokenIds[i];
            }
            if (uniqueTokenCount != uniqueTokenIds.length) {
                int[] tempUniqueTokenIds = new int[uniqueTokenCount];
                System.arraycopy(uniqueTokenIds, 0, tempUniqueTokenIds, 0, uniqueTokenCount);
                uniqueTokenIds = tempUniqueTokenIds;
            }
            fUniqueTokenIds=uniqueTokenIds;
            fAnd=and;
            fPostingList=postingList;
            fDistance=distance;
            // For example, 5 tokens split at index 2 with distance 3 give a first phrase of 2, a
            // second phrase of 3 and a lookahead of 8.
            fLengthOfFirstPhrase=(distance==0?fTokenIds.length:indexOfSecondPhraseIfProx);
            fLengthOfSecondPhrase=(distance==0?0:fTokenIds.length-fLengthOfFirstPhrase);
            fMaxLookahead=fTokenIds.length+fDistance;
            // Rounds fMaxLookahead+1 up to a power of two so offsets can be masked instead of
            // taken modulo. For example, 8 gives 9, then 8, smeared to 15, then 16 with mask 15.
            int phraseBufferSize = fMaxLookahead + 1;
            phraseBufferSize--;
            phraseBufferSize |= phraseBufferSize >> 1;
            phraseBufferSize |= phraseBufferSize >> 2;
            phraseBufferSize |= phraseBufferSize >> 4;
            phraseBufferSize |= phraseBufferSize >> 8;
            phraseBufferSize |= phraseBufferSize >> 16;
            phraseBufferSize++;
            fPhraseBuffer=new int[phraseBufferSize];
            fPhraseBufferMask=phraseBufferSize-1;
            fIteratorProducer = postingList.getMultiValueIteratorProducer(fUniqueTokenIds);
            fScoreWeight = term.getTextScoreWeight();
        }
    
        /**
         * A new producer is required because the old one's value iterators have already advanced.
         */
        public void reset() {
            super.reset();
            fAnd.reset();
            fIteratorProducer = fPostingList.getMultiValueIteratorProducer(fUniqueTokenIds);
        }
    
        /**
         * Loops over the AND's candidate ids until one has a value where the tokens appear in the
         * required order and spacing. It returns false when the candidates run out.
         */
        public boolean next2() {
            while(true){
                boolean abort=false;
                int objectId=fAnd.getCurrentID();
                int uniqueTokenCount = fUniqueTokenIds.length;
                // Missing iterators, or a token with no offsets, skip this object; the latter is
                // logged as an index inconsistency.
                MultiValueIterator[] iterators = fIteratorProducer.getIteratorsForId(objectId);
                if (iterators != null) {
                    for (int i=0; i < uniqueTokenCount; ++i) { 
                        if (!iterators[i].hasCurrentValue()) {
                            Log.log.write("TokenPostingList abnormality: there are no offsetpostings for tokenId="+iterators[i].getTokenId()+" and objectId="+objectId, 3);
                            abort=true;
                            break;
                        }
                    }
                } else {
                    abort = true;
                }
                // Each pass examines one value of a multi-valued field, then moves every iterator
                // to the next value.
                while(!abort){
                    boolean valueHasAllTokens = true;
                    for (int i=0; i < iterators.length; i++)
                        valueHasAllTokens &= iterators[i].hasCurrentOffset();
                    if(valueHasAllTokens){ //we haven't reached the end of the last value yet
                        //fill the phrase buffer with tokens in the next allowed region of interest
                        int leftOffset=iterators[0].getCurrentOffset();
                        int rightValueEnd = Integer.MAX_VALUE;
                        int validBufferLength=fMaxLookahead;
                        for(int i=leftOffset;i<leftOffset+validBufferLength;i++)
                            fPhraseBuffer[i&fPhraseBufferMask]=-1;
                        int numberOfUntestedSecondPhrasePositions=fDistance+1;
                        int lastOffsetFound=0;
                        boolean allIteratorsAtEnd=false;
                        // With a left anchor, scanning continues only while the first token's
                        // iterator is at a value start.
                        while (!fTerm.fAnchorLeft || iterators[0].isCurrentOffsetValueStart()) {
                            if(!allIteratorsAtEnd){
                                allIteratorsAtEnd=true;
                                for(int i=0;i<iterators.length;i++)
                                    while(iterators[i].hasCurrentOffset()){
                                        allIteratorsAtEnd=false;
                                        int currentOffset=iterators[i].getCurrentOffset();
                                        // Offsets beyond the window are left for a later pass once
                                        // the window slides forward.
                                        if(currentOffset>leftOffset+validBufferLength-1)
                                            break;
                                        if(currentOffset>=leftOffset){
                                            fPhraseBuffer[currentOffset&fPhraseBufferMask]=iterators[i].getTokenId();
                                            // Remembers where the value ends, for the right-anchor
                                            // test and to stop phrases crossing into another
                                            // value.
                                            if(iterators[i].isCurrentOffsetValueEnd())
                                            	rightValueEnd=currentOffset;
                                            if (currentOffset > lastOffsetFound)
                                                lastOffsetFound=currentOffset;
                                        }
                                        iterators[i].nextOffset();
                                    }
                            }
                            // Stops when the phrase would run past the value end, or the window
                            // has shrunk below the phrase length.
                            if(leftOffset+fTokenIds.length-1>rightValueEnd||validBufferLength<fTokenIds.length)
                                break; //can't build phrase in this value
                            //let's test for phrase
                            boolean foundMatch=true;
                            int i;
                            for(i=0;foundMatch&&i<fLengthOfFirstPhrase;i++)
                                foundMatch&=fPhraseBuffer[(leftOffset+i)&fPhraseBufferMask]==fTokenIds[i];
                            int advanceBy=1;
                            if(foundMatch){
                                if(fDistance>0){
                                    foundMatch=false;
                                    // Second-phrase starts are relative to leftOffset and lie
                                    // between the end of the first phrase and the last start that
                                    // still fits the window. Only positions not tested at an
                                    // earlier leftOffset are retried. For example, with first
                                    // length 2, second length 3 and distance 3, starts 2 through 5
                                    // allow gaps of 0 to 3 tokens.
                                    int maxSecondStart=validBufferLength-fLengthOfSecondPhrase;
                                    int minSecondStart=Math.max(maxSecondStart-(numberOfUntestedSecondPhrasePositions-1),fLengthOfFirstPhrase);
                                    for(int secondStart=minSecondStart;secondStart<=maxSecondStart;secondStart++){
                                        int currentOffset=leftOffset+secondStart;
                                        for(int j=0;j<fLengthOfSecondPhrase;j++,currentOffset++)
                                            if(fPhraseBuffer[currentOffset&fPhraseBufferMask]!=fTokenIds[fLengthOfFirstPhrase+j])
                                                break;
                                        if(currentOffset==leftOffset+secondStart+fLengthOfSecondPhrase&&(!fTerm.fAnchorRight||rightValueEnd==currentOffset-1)){
                                            foundMatch=true;
                                            break;
                                        }
                                    }
                                    if(!foundMatch){
                                        // After a first-phrase hit with no second phrase nearby,
                                        // the window jumps past the first phrase and only newly
                                        // entered positions are tested.
                                        advanceBy=fLengthOfFirstPhrase;
                                        numberOfUntestedSecondPhrasePositions=0;
                                    }
                                }
                                else
                                    foundMatch=!fTerm.fAnchorRight||rightValueEnd==leftOffset+fLengthOfFirstPhrase-1;
                            }
                            if(foundMatch){
                                fCurrentID=objectId;
                                fHasCurrent=true;
                                return true;
                            }
                            else{ //update phrase buffer
                                // Clears the slots about to enter the window; in the ring these
                                // are the slots just left behind at the start.
                                for(int k=0;k<advanceBy;k++)
                                    fPhraseBuffer[(leftOffset+validBufferLength+k)&fPhraseBufferMask]=-1;
                                // Once every iterator is exhausted, the window shrinks to the last
                                // offset seen, so the check above eventually ends the loop.
                                if(allIteratorsAtEnd)
                                    validBufferLength=lastOffsetFound-leftOffset;
                                leftOffset+=advanceBy;
                                numberOfUntestedSecondPhrasePositions+=advanceBy;
                            }
                        }
                    }
                    for(int i=0;i<iterators.length;i++)
                        if(!iterators[i].nextValue()){
                            abort=true;
                            break;
                        }
                }
                if(!fAnd.next()){
                    fHasCurrent=false;
                    return false;
                }
            } 
        }
    
        /**
         * Moves to the next id containing all tokens, then runs the position check.
         */
        public boolean next(){
            if (fAnd.next())
                return next2();
            else{
                fHasCurrent=false;
                return false;
            }
        }
    
        /**
         * Like next, but jumps the AND forward first; the target must lie beyond the current id.
         */
        public boolean skipToID(int id){
            assert(fCurrentID<id);
            if(fAnd.skipToID(id))
                return next2();
            else{
                fHasCurrent=false;
                return false;
            }
        }
    
        /**
         * Scores come from the AND of token postings, so position matching filters results without
         * changing their score.
         */
        public float getFieldScorePreIDF(){
            return fAnd.getFieldScorePreIDF();
        }
    
        public float getCurrentScore() {      
            return fAnd.getCurrentScore();
        } 

        public int getScoreWeight() {
            return fScoreWeight;
        }

        public void dumpTree(StringBuffer sb){
            dumpTree(sb,fTerm.fPhrase[0]);
        }
    }
    
    static Class storageDiskClass;
    /**
     * Turns a missing class into a NoClassDefFoundError with the original exception as its cause.
     */
    static Class classForName(String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
