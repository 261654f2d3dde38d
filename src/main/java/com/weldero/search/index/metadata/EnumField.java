/*
 * Stores one string value per object ID by keeping each distinct string once. fUniqueValues gives
 * each distinct string an ID, fObjectValues maps each object to that ID, and fIndex maps each ID
 * back to its objects. set and delete keep all three structures in step. A search first matches
 * the term against the distinct strings, then expands each matching value ID into its objects
 * through fIndex. A query that carries a weight map also builds a per-value score table. Only
 * format 231 is written; older formats are converted into these structures while hydrating.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.ScoreIterator;
import com.weldero.search.iterators.UnaryObjectIterator;
import com.weldero.search.otsql.Term;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.ByteVector;
import com.weldero.search.util.store.BlockUtils;
import com.weldero.search.util.store.FactoryVisitor;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.util.Log;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class EnumField
    extends Field.SingleValue implements Field.SearchableText
{
    protected KeyField fUniqueValues; //A map of unique string values to integrer IDs
    protected TextIndex fIndex; //A map from integer IDs to objects
    protected IntegerField fObjectValues; //A map from objects to integer IDs
    /**
     * Holds the weight map from the first scored query; it is assigned before fScores, so whenever
     * fScores is non-null this map is set too.
     */
    protected volatile Map fScoreMap; //A map from unique string values to scores
    /**
     * Score per value ID, stored as the weight times 100 in one byte; it stays null until
     * getIterator receives a Map, and set keeps it filled for strings added later.
     */
    protected volatile ByteVector fScores;
    /**
     * Used only when converting the old 227 and 213 formats, to build the temporary TextField.
     */
    protected MetadataOnDisk fMOD;

    public EnumField(String args)
    {
        this(args, null);
    }
    
    /**
     * Only the first whitespace-separated token of args is used, as the field name; further tokens
     * are ignored. Blank args throw, while null args leave the name as passed to super.
     */
    public EnumField(String args, MetadataOnDisk mod)
    {
        super(null, "Enum");
        fMOD = mod;
        if (args != null)
        {
            StringTokenizer st = new StringTokenizer(args);
            if (st.countTokens() < 1)
            {
                throw new com.weldero.search.exceptions.SearchRuntimeException("Invalid arguments, found "
                                                                                + Integer.toString(st.countTokens())
                                                                                + " expected 1 or more (TagName, optional tokenizer class name)");
            }
            String maprename = st.nextToken();    // mapping name
            setName(maprename);
        }
        fUniqueValues = new KeyField();
        fIndex = new TextIndex();
        fObjectValues = new IntegerField("Internal_EnumInteger");
    }

    /**
     * The three structures are written in a fixed order with type tags 228, 204 and 205, and the
     * 231 case of doHydrate must read them back in that same order.
     */
    protected void doPersist(MetadataPersist.Output out, int version) throws IOException
    {
        switch (version)
        {
        case 231:
            out.doTypeAndObject(228, fUniqueValues);
            out.doTypeAndObject(204, fIndex);
            out.doTypeAndObject(205, fObjectValues);
            break;
        default:
            throw new com.weldero.search.exceptions.SearchRuntimeException("Unknown type specified.");
        }
    }

    protected void doHydrate(MetadataPersist.Input in, int version) throws IOException, ClassNotFoundException
    {
        switch (version)
        {
        case 231:
            in.doTypeAndObject(228, fUniqueValues);
            in.doTypeAndObject(204, fIndex);
            in.doTypeAndObject(205, fObjectValues);
            break;

        // These older formats stored the field as a TextField. The TextField is hydrated first and
        // every value is then re-entered into the three enum structures.
        case 227:
        case 213:
        {
            long start=System.currentTimeMillis();
            TextField oldEnum = new TextField("Internal_EnumConversion",fMOD,true);
            if (version == 227)
                oldEnum.doHydrate(in, 226);
            else
            {
                oldEnum.doHydrate(in, 203);
            }

            // For in-memory storage the raw value blocks are scanned directly, and equal byte
            // sequences are matched without building a String for every object; other storage
            // falls back to set() per object.
            if ("RAM".equals(oldEnum.getStorageStrategyName()))
            {
                final TextFieldStorageMemory storage = (TextFieldStorageMemory)oldEnum.fStorage;

                storage.fContent.scan(new FactoryVisitor(BlockUtils.singleBlockIteratorFactory,
                                                         new FactoryVisitor.ValueCallback() {

                        // Writes object-to-value IDs in the order the scan reports objects; it is
                        // finished in done() once the scan ends.
                        IntegerField.SetIterator fObjectValueSetIterator = fObjectValues.getSetIterator();
                        // orders blocks by their bytes, shorter block first on a common prefix
                        Map fFastLookup = new TreeMap(new Comparator()
                        {
                            public int compare(Object o1, Object o2)
                            {
                                SingleBlockIterator i1 = (SingleBlockIterator)o1;
                                byte[] b1 = i1.block();
                                int s1 = i1.offset();
                                int l1 = i1.nBytes();
                                SingleBlockIterator i2 = (SingleBlockIterator)o2;
                                byte[] b2 = i2.block();
                                int s2 = i2.offset();
                                int l2 = i2.nBytes();
                                // Bytes are compared as signed Java bytes, so a byte 0x80 sorts
                                // before 0x7F; for "ab" against "abc" the loop finds no difference
                                // in 2 bytes and returns 2 - 3 = -1.
                                int len = Math.min(l1,l2);
                                for (int j = 0; j < len; j++)
                                    if (b1[s1+j] != b2[s2+j])
                                    {
                                        return b1[s1+j] - b2[s2+j];
                                     }
                                return l1-l2;
                            }
                        });

                        // i is the object ID and o the block holding its string. A block already
                        // seen reuses its value ID, so only the first occurrence of each string is
                        // decoded and added to fUniqueValues. Writing through the set iterator
                        // skips set(), so no earlier value is deleted and no score is recorded
                        // here.
                        public void nextObject(int i, Object o)
                        {
                            SingleBlockIterator bi = (SingleBlockIterator)o;
                            int valueID = -1;
                            Integer oValueID = (Integer)fFastLookup.get(bi);
                            if (oValueID == null)
                            {
                                String strValue = (String)storage.fPartitionStringFactory.create((SingleBlockIterator)o);
                                valueID = fUniqueValues.addExternalID(strValue);
                                fUniqueValues.set(valueID, strValue);

                                //put new SingleBlockIterator because of mutability of bi
                                fFastLookup.put(new SingleBlockIterator(bi.block(), bi.offset(), bi.nBytes()),
                                                new Integer(valueID));
                            }
                            else
                                valueID = oValueID.intValue();

                            fObjectValueSetIterator.set(i, valueID);
                            fIndex.add(valueID, i);
                        }

                        public void done()
                        {
                            fObjectValueSetIterator.done();
                        }
                    }));
            }
            else
            {
                ObjectIterator iter = oldEnum.getHasValueIterator(false);
                while (iter.next())
                {
                    int id = iter.getCurrentID();
                    String data = oldEnum.get(id);
                    if (data != null)
                        set(id, data);
                }
            }

            long stop=System.currentTimeMillis();
            Log.log.write("Hydrating and converting EnumField " + fName
                          + " took " + (stop - start) + "ms", 5);
            break;
        }

        // Format 206 stores the distinct strings in value-ID order and then the object-to-value
        // map; the value-to-objects index is not stored and is rebuilt afterwards.
        case 206:
        {
            in.readBoolean();
            int fArraySize=in.readInt();

            for (int i=0;i<fArraySize;i++)
            {
                String value=in.readString();
                int valueID=fUniqueValues.addExternalID(value);
                // The ID handed out must equal the string's position in the stream, which holds
                // only while fUniqueValues starts empty; otherwise object mappings would point at
                // the wrong strings.
                if (i!=valueID)
                    throw new RuntimeException("Internal error");

                fUniqueValues.set(valueID, value);
            }

            in.doTypeAndObject(205, fObjectValues);

            // Rebuilds fIndex by adding each object under its value ID.
            IntegerField.ValueIterator iter = fObjectValues.getValueIterator();
            while(iter.next())
                fIndex.add(iter.getCurrentValueInt(), iter.getCurrentID());

            break;
        }

        default:
            throw new SearchRuntimeException("Unknown type specified (" + version
                                             + ").");
        }
    }

    /**
     * Reads the same 206 layout but copies the strings into another Field. Each object's stored
     * index is looked up in the string array. For strings ["red", "blue"] and object 3 stored as
     * 1, fObj.set(3, "blue") is called. Objects read back as -1 have no value and are skipped.
     */
    protected static void doHydrate(MetadataPersist.Input in, int version, Field fObj) throws IOException, ClassNotFoundException {
        switch (version)
            {
          case 206:

            in.readBoolean();
            int fArraySize=in.readInt();

            String[]  fArray=new String[fArraySize];
            for (int i=0; i<fArraySize; i++)
            {

                String value=in.readString();
                fArray[i]=value;

            }

            IntegerField fTransIntegers=new IntegerField("Translation");
            in.doType(205);
            int maxIntID=fTransIntegers.doHydrate(in, 205);

            for (int xxx=0; xxx<=maxIntID; xxx++)
            {
                int x=fTransIntegers.getInt(xxx, -1);
                if (x>=0)
                    fObj.set(xxx, fArray[x]);
            }
            break;

            default:
            throw new SearchRuntimeException("Unknown type specified ("
                                                 + version+")."
                                                 );
        }
    }


    /**
     * -1 from fObjectValues means the object has no value, so nothing is removed. The distinct
     * string itself stays in fUniqueValues even when no object uses it any more.
     */
    public void delete(int obj)
    {
          int valueID=fObjectValues.getInt(obj, -1);
          if (valueID!=-1)
          {
              fIndex.delete(valueID, obj);
              fObjectValues.delete(obj);
          }
    }

    public String get(int obj)
    {
        int valueID=fObjectValues.getInt(obj, -1);
        if (valueID!=-1)
        {
            return fUniqueValues.get(valueID);
        }
        return null;
    }

    /**
     * Deleting first removes the object from its old value's entry in fIndex, so an object is
     * never listed under two value IDs. A string seen for the first time gets a new ID and, if a
     * score table exists, its score from fScoreMap.
     */
    public void set(int obj, String value)
    {
          delete(obj);
          int valueID=fUniqueValues.getInternalID(value);
          if (valueID==-1)
          {
              valueID=fUniqueValues.addExternalID(value);
              fUniqueValues.set(valueID, value);
              if (fScores != null) {
                  setScore(valueID, value);
              }
          }
          fObjectValues.setInt(obj, valueID);
          fIndex.add(valueID, obj);
    }

    private int getMaximalUniqueValue() {
        return fUniqueValues.getMaxInternalObjectID();
    }

    /**
     * A Map in fExtraArgs selects scored retrieval over all objects. The score table is built only
     * once, under the lock, so maps passed by later queries are ignored. A weight of 0.75 is
     * stored as byte 75 and read back as score 0.75, and strings missing from the map get 0. Other
     * terms go through value matching.
     */
    public ObjectIterator getIterator(Term term, int max)
    {
        if (term.fExtraArgs != null
            && term.fExtraArgs instanceof Map)
            {
                //set or reccord to score table.
                synchronized(this)
                {
                    if (fScores == null)
                    {
                        fScoreMap = (Map)term.fExtraArgs;
                        ByteVector scores = new ByteVector.Block();
                        int max2 = fUniqueValues.getMaxID();
                        for (int i = 0; i <= max2; i++)
                        {
                            String s = fUniqueValues.get(i);
                            Float weight = (Float)fScoreMap.get(s);
                            float f = weight == null ? 0f : weight.floatValue();
                            scores.set(i, (byte)(int)(f * 100));
                        }
                        fScores = scores;
                    }
                }
                return new EnumScoreIterator(max);
            }

        return generateMatchingValueIterator(term, fUniqueValues.getIterator(term, max), max);
    }

    /**
     * Scores every position the base iterator visits. The value iterator moves only forward and is
     * advanced lazily to fPos, so positions must be asked for in ascending order; a position
     * without a value scores 0.
     */
    protected class EnumScoreIterator extends ScoreIterator
    {
        HasValueIterator fExistingValueIterator;

        public EnumScoreIterator(int max)
        {
            super(max);
            reset();
        }

        public void reset()
        {
            super.reset();
            // A new HasValueIterator is created so that a reset starts again from the first object
            // and sees the current fScores.
            fExistingValueIterator = new HasValueIterator(true, fObjectValues, fScores);
        }

        public float getCurrentScore()
        {
            int curId = fExistingValueIterator.getCurrentID();
            if (curId < fPos)
            {
                fExistingValueIterator.skipToID(fPos);
                curId = fExistingValueIterator.getCurrentID();
            }
            if (curId == fPos)
                return fExistingValueIterator.getCurrentScore();

            return 0;
        }
    }

    public ObjectIterator getHasValueIterator(boolean score)
    {
        return new HasValueIterator(score, fObjectValues, fScores);
    }

    public ObjectIterator getProxIterator(Term term1, Term term2, int dist, int max, boolean wildcards)
    {
        return generateMatchingValueIterator(null, fUniqueValues.getProxIterator(term1, term2, dist, max, wildcards), max);
    }

    /**
     * Walks every object that has a value, in the order of the value iterator. With a score table,
     * the score is the stored byte for the object's value ID divided by 100, and -1 is read as 0.
     * With scoring asked for but no table, every object gets a fixed 0.5.
     */
    protected static class HasValueIterator
        extends UnaryObjectIterator implements ObjectIterator.AllType
    {
        private IntegerField.ValueIterator fValueIterator;
        private final ByteVector fScores;

        public HasValueIterator(boolean withScore, IntegerField objectValues, ByteVector scores)
        {
            fValueIterator = objectValues.getValueIterator();
            fScores = scores;
            if (withScore)
            {
                // scores is null in case when no forEnum search was ever done
                if (scores == null)
                    fCurrentScore = 0.5f;
            }
        }

        public boolean next()
        {
            fHasCurrent = fValueIterator.next();
            if (fHasCurrent)
            {
                fCurrentID = fValueIterator.getCurrentID();
                if (fScores != null)
                {
                    float f = fScores.get(fValueIterator.getCurrentValueInt());
                    fCurrentScore = f == -1 ? 0f : f/100;
                }
            }
            return fHasCurrent;
        }

        public boolean skipToID(int id)
        {
            // Skipping is only ever forward from the current object.
            assert fCurrentID < id;
            fHasCurrent = fValueIterator.skipToID(id);
            if (fHasCurrent)
            {
                fCurrentID = fValueIterator.getCurrentID();
                if (fScores != null)
                {
                    float f = fScores.get(fValueIterator.getCurrentValueInt());
                    fCurrentScore = f == -1 ? 0f : f/100;
                }
            }
            return fHasCurrent;
        }

        public void reset()
        {
            super.reset();
            fValueIterator.reset();
        }

    }

    /**
     * Ordered only by the current object ID of its iterator. An object has one value ID, so the
     * per-value iterators held together in the heap list disjoint objects and never tie on the
     * current ID.
     */
    private static class HeapIteratorElement
        implements Comparable
    {
         float fIteratorScore;
         ObjectIterator fIterator;

         HeapIteratorElement(ObjectIterator it, float score)
         {
             fIteratorScore = score;
             fIterator = it;
         }

         public int compareTo(Object o)
         {
             HeapIteratorElement helem = (HeapIteratorElement)o;
             return fIterator.getCurrentID() - helem.fIterator.getCurrentID();
         }
     }

    /**
     * Merges the object lists of several matching values into one ascending object-ID stream. Each
     * element keeps the score of its value, so every object reports its own value's score.
     */
    protected class MultiMatchingValueIterator
        extends UnaryObjectIterator implements ObjectIterator.AllType
    {

        private ObjectIterator fUniqueValueIterator;

        private TreeSet fIteratorHeap = new TreeSet();
        private ByteVector fPrecalculatedScores;

        public MultiMatchingValueIterator(ObjectIterator uniqueValueIterator)
        {
            fUniqueValueIterator = uniqueValueIterator;
            // The score table is captured once at construction; a table built by a later scored
            // query is not seen by this iterator.
            fPrecalculatedScores = fScores;
            reset();
        }

        /**
         * Takes the element with the smallest current object ID, reports it, then advances that
         * iterator. The element goes back into the heap so the TreeSet re-sorts it by its new ID,
         * or it is finished if it is exhausted.
         */
        public boolean next()
        {
            fHasCurrent = !fIteratorHeap.isEmpty();
            if (fHasCurrent)
            {
                HeapIteratorElement firstElement = (HeapIteratorElement)fIteratorHeap.first();
                fIteratorHeap.remove(firstElement);
                fCurrentID = firstElement.fIterator.getCurrentID();
                fCurrentScore = firstElement.fIteratorScore;
                boolean hasNext = firstElement.fIterator.next();
                if (hasNext)
                {
                    assert !fIteratorHeap.contains(firstElement);
                    fIteratorHeap.add(firstElement);
                }
                else
                    firstElement.fIterator.done();
            }
            
            return fHasCurrent;
        }

        public boolean skipToID(int id)
        {
            return super.skipToID(id);
        }

        public void done()
        {
            super.done();
        }

        /**
         * Finishes any iterators left from an earlier pass, then starts one iterator per matching
         * value. Only iterators that have at least one object enter the heap, so an empty heap
         * means no results.
         */
        public void reset()
        {
            super.reset();
            clearHeap();
            fUniqueValueIterator.reset();
            while (fUniqueValueIterator.next())
            {
                int matchingValueID = fUniqueValueIterator.getCurrentID();
                System.out.println("Matched " + matchingValueID + "\t" + fUniqueValues.get(matchingValueID));
                ObjectIterator valueIterator = fIndex.getIterator(null, matchingValueID);
                if (valueIterator != null)
                {
                    float invertedScore;
                    if (fPrecalculatedScores != null)
                    {
                        float f = fPrecalculatedScores.get(matchingValueID);
                        invertedScore = f == -1 ? 0f : f/100;
                    }
                    else

                        invertedScore = fUniqueValueIterator.getCurrentScore();
                    if (valueIterator.next())
                    {
                        fIteratorHeap.add(new HeapIteratorElement(valueIterator, invertedScore));
                    }
                }
            }
        }

        public int getScoreWeight()
        {
            return 1;
        }

        private void clearHeap()
        {
            while (!fIteratorHeap.isEmpty()) {
            HeapIteratorElement firstElement = (HeapIteratorElement)fIteratorHeap.first();
            fIteratorHeap.remove(firstElement);
            firstElement.fIterator.done();
            }
        }

    }

    /**
     * Used when exactly one value matches. All results come from that value's object list and
     * share one score, which is fixed at construction.
     */
    protected class SingleMatchingValueIterator
        extends UnaryObjectIterator implements ObjectIterator.AllType
    {

        private ObjectIterator fMatchingValueIterator;

        public SingleMatchingValueIterator(ObjectIterator uniqueValueIterator)
        {
            // Consumes the first matching value; the caller only builds this iterator after
            // counting exactly one match.
            boolean fieldHasCurrent = uniqueValueIterator.next();
            assert fieldHasCurrent;
            int matchingValueID = uniqueValueIterator.getCurrentID();
            fMatchingValueIterator = fIndex.getIterator(null, matchingValueID);
            if (fScores != null)
            {
                    float f = fScores.get(matchingValueID);
                    fCurrentScore = f == -1 ? 0f : f/100;
                }
                else
                    fCurrentScore = uniqueValueIterator.getCurrentScore();
        }

        public int getScoreWeight()
        {
            return 1;
        }

        public boolean next()
        {
            fHasCurrent = fMatchingValueIterator.next();
            if (fHasCurrent)
            {
                fCurrentID = fMatchingValueIterator.getCurrentID();
            }
            return fHasCurrent;
        }

        public boolean skipToID(int id)
        {
            fHasCurrent = fMatchingValueIterator.skipToID(id);
            if (fHasCurrent)
            {
                fCurrentID = fMatchingValueIterator.getCurrentID();
            }
            return fHasCurrent;
        }

        public void reset()
        {
            super.reset();
            fMatchingValueIterator.reset();
        }

    }

    private ObjectIterator generateMatchingValueIterator(final Term term,
                                                         ObjectIterator fieldFilteredUniqueValueIterator, int max)
    {
        // Proximity searches pass a null term and are never inverted.
        boolean invert = term == null ? false : term.isNegative();

        //do inversion on values
        fieldFilteredUniqueValueIterator = ObjectIteratorUtils.transform(invert, fieldFilteredUniqueValueIterator,
                                                                         getMaximalUniqueValue(), true);

        //try get 2 elements
        int count = 0;
        // Counts matches, stopping after the third. For 0, 1 or 2 matching values count ends at 0,
        // 1 or 2. For 3 or more the third call to next() succeeds, the test 2 < 2 fails, and count
        // ends at 3. Only a count of exactly 1 takes the single-value path.
        while ( fieldFilteredUniqueValueIterator.next() &&
               ( count++ < 2));
        // Rewinds the value iterator so the chosen result iterator reads the matches from the
        // start.
        fieldFilteredUniqueValueIterator.reset();

        //now expect 1, 2, or more
        ObjectIterator ret;
        // A count of 0 also ends up in MultiMatchingValueIterator, whose heap then stays empty and
        // yields nothing.
        if (count == 1)
            ret = new SingleMatchingValueIterator(fieldFilteredUniqueValueIterator);
        else
            ret = new MultiMatchingValueIterator(fieldFilteredUniqueValueIterator);

        //do inversion again... (adds field restriction)
        ret = ObjectIteratorUtils.transform(invert, ret, max, true);

        return ret;
     }

    public void profile(ProfileType type, Profile profile)
    {
        profile.setName(fName);
        profile.setClassId(this.getClass().getName());
        profile.set("uniqueValues",ProfileLevel.FIELDS_COMPONENTS, fUniqueValues);
        profile.set("valueIndex",ProfileLevel.FIELDS_COMPONENTS, fIndex );
        profile.set("objectValues",ProfileLevel.FIELDS_COMPONENTS, fObjectValues );
    }

    /**
     * Total space of the three structures.
     */
    public long getSpace()
    {
        return fUniqueValues.getSpace() + fIndex.getSpace() + fObjectValues.getSpace();
    }

    /**
     * This service does nothing when it starts and reports itself as a reader.
     */
    public Field.FieldService getVerifyService(boolean fix)
    {
        return new Field.FieldService()
        {
            public String getName()
            {
                return "Verify EnumField " + fName;
            }

            public void serviceBegin(int maxId) {
            }

            public boolean isWriter() {
                return false;
            }
        };
    }

    /**
     * This rebuild service does nothing when it starts, but it reports itself as a writer.
     */
    public Field.FieldService getRebuildService(final MetadataPart metadataPart)
    {
        return new Field.FieldService()
        {
            public String getName()
            {
                return "Rebuild EnumField " + fName;
            }

            public void serviceBegin(int maxId) {
            }

            public boolean isWriter() {
                return true;
            }
        };
    }

    /**
     * Called only while fScores is non-null, and fScoreMap is always set by then. It uses the same
     * weight-times-100 byte encoding as the table built in getIterator.
     */
    private void setScore(int valueID, String s)
    {
        Float weight = (Float)fScoreMap.get(s);
        float f = 0f;
        if (weight != null)
            f = weight.floatValue();
        int a = (int)(f * 100);

        fScores.set(valueID, (byte)a);
    }

}
