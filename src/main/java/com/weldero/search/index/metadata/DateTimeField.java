/*
 * Builds a date field and a time field from a two-token argument string and registers both with a
 * metadata part. DateField keeps each object's date as an integer in an IntegerField and also
 * indexes the stored string through a dictionary and TextIndex posting lists. Equality on a known
 * value uses the postings; every other lookup falls back to the integer field. set, delete and
 * clear keep the integer value and the postings in step, and the verify and rebuild services check
 * or regenerate the postings from the integer values. DateScorer turns YYYYMMDD integers into day
 * counts and scores them by distance from a reference day.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.iterators.ScoreIterator;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Modifiers;
import com.weldero.search.otsql.Query;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.ObjectVector;
import com.weldero.util.Dictionary;
import com.weldero.util.Log;
import com.weldero.util.UTF8Dictionary;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/*
 *  DateTimeField
 */
public class DateTimeField
{ 

    /**
     * Both fields are created in the constructor from the argument tokens, date tag first and time
     * tag second.
     */
    protected DateField dateField;
    protected TimeField timeField;

    public static class TimeField extends IntegerField
    {
        public TimeField(String name)
        {
            super(name);
        }
        public void set(int internalObjectID,String value)
        {
            // Colons are stripped before parsing, so "12:30:05" is stored as the integer 123005.
            // get pads back to six digits without colons, so a stored 93005 reads as "093005".
            String newValue = value.replaceAll(":","");
            setInt(internalObjectID,parseInt(newValue));
        }
        public String get(int internalObjectID)
        {
            return DateTimeField.getTime(super.get(internalObjectID));
        }
    }
    public static class DateField extends Field.SingleValue 
    {
        /**
         * Field initializers run after the superclass constructor, so fName here sees whatever
         * that constructor assigned.
         */
        IntegerField fInt = new IntegerField("Internal_DateInteger_"+fName);
        Dictionary fDictionary = new UTF8Dictionary();
        TextIndex fIndex = new TextIndex();
        public DateField(String name)
        {
            super(name,"Date");
        }
        public long getSpace()
        {
            // The dictionary's size is not included in this total.
            return fInt.getSpace() + fIndex.getSpace();
        }
        protected void doPersist(MetadataPersist.Output s, int type) throws IOException
        {
            // The three parts are written in the order integer values, dictionary, index, and
            // hydrate reads them back in the same order for this code.
            if (type == 215) {
                s.doTypeAndObject(205,fInt);
                s.doTypeAndObject(104,fDictionary);
                s.doTypeAndObject(204,fIndex);
            }
            else {
                throw new SearchRuntimeException("Unknown type specified.");
            }
        }
    
        protected void doHydrate(MetadataPersist.Input s, int type) throws IOException, ClassNotFoundException
        {
            // For these two codes the data is read as a text field and replayed through set, which
            // rebuilds the integer values, the dictionary and the postings together.
            if (type == 226 || type == 203) {
                // stored as a text field; rebuild from its values
                TextField field = new TextField("Temp",null,true);
                field.doHydrate(s,type);
                field.getMaxID();
                ObjectIterator iter = field.getHasValueIterator(false);
                while (iter.next()) {
                    int id = iter.getCurrentID();
                    set(id,field.get(id,0));
                }
            }    
            else if (type == 215) {
                s.doTypeAndObject(205,fInt);
                s.doTypeAndObject(MetadataPersist.sDictionaries,fDictionary);
                s.doTypeAndObject(204,fIndex);
            }
            else {
                throw new SearchRuntimeException("Unknown type specified.");
            }
        }    
        public ObjectIterator getIterator(Term term, int maxInternalObjectID)
        {
            if (term.fModifier != null)
            {
                String mod = term.fModifier.getName();
                // Modifier names are compared by reference; these text-expansion modifiers can
                // never match a date, so they give an empty result.
                if (mod == Modifiers.myFuzzy || 
                    mod == Modifiers.myPhonetic || 
                    mod == Modifiers.myStem || 
                    mod == Modifiers.myThesaurus)
                {
                    return ObjectIteratorUtils.getEmpty(term.isNegative(),maxInternalObjectID,term.fIsScoreable);
                }
            }
            // A DateScorer in the extra arguments switches to scoring mode: every ID is scored by
            // its date's distance from the scorer's reference day, and the phrase and comparator
            // are ignored.
            if (term.fExtraArgs != null && term.fExtraArgs instanceof DateScorer)
            {
                return new DateScoreIterator(maxInternalObjectID,fInt,(DateScorer)term.fExtraArgs);
            }
            String op = (term.fComparator == null ? null : term.fComparator.getName());
            if (op == null || op == Comparators.myEqual)
            {
				// With no phrase, the integer field decides what the term matches.
				if (term.fPhrase.length == 0)
				{
					return fInt.getIterator(term,maxInternalObjectID);
				}
				else if (term.fPhrase.length >= 2)
                {
                    return ObjectIteratorUtils.getEmpty(term.isNegative(),maxInternalObjectID,term.fIsScoreable);
                }
				else if (term.fModifier == null)
				{
					// If no value exists in dictionary, never perform a text lookup.
					int tokenID = fDictionary.getID(term.fPhrase[0].trim());
					// A negative token ID means the text was never stored, so the lookup goes to
					// the integer field instead; a stored value is answered from its posting list.
					if (tokenID < 0)
					{
						return fInt.getIterator(term,maxInternalObjectID);
					}
					else
					{
						// otherwise, search is based on TextIndex
						return ObjectIteratorUtils.transform(term.isNegative(),fIndex.getIterator(term,tokenID),maxInternalObjectID,term.fIsScoreable);
					}
				}
            }
            // Other comparators, and a single word carrying a modifier that is not excluded above,
            // are answered by the integer field.
            return fInt.getIterator(term,maxInternalObjectID);
        }

        public void set(int internalObjectID, String value)
        {
            value = value.trim();
            String oldValue = fInt.get(internalObjectID);
            // If the value is unchanged, nothing is rewritten; otherwise the old posting is
            // removed before the new one is added.
            if (oldValue != null)
            {
                if (oldValue.equals(value))
                    return;
                deleteIndex(internalObjectID,oldValue);
            }
            fInt.set(internalObjectID,value);
            // The value is read back from fInt so that the dictionary key is the same string that
            // delete, clear and the services later get from fInt.
            value = fInt.get(internalObjectID);
            int tokenID = fDictionary.add(value);
            fIndex.add(tokenID,internalObjectID);
        }
        private void deleteIndex(int internalObjectID,String value)
        {
            // A null value means the object had no date, so there is no posting to remove.
            if (value != null)
            {
                int tokenID = fDictionary.getID(value);
                fIndex.delete(tokenID,internalObjectID);
            }
        }
        public void delete(int internalObjectID)
        {
            // The value is read before the delete because afterwards the key needed to find its
            // posting would be gone.
            String value = fInt.get(internalObjectID);
            fInt.delete(internalObjectID);
            deleteIndex(internalObjectID,value);
        }
        public void clear(int internalObjectID)
        {
            String value = fInt.get(internalObjectID);
            fInt.clear(internalObjectID);
            deleteIndex(internalObjectID,value);
        }
        public String get(int internalObjectID)
        {
            // Pads the stored integer to eight digits, so 50101 reads as "00050101"; a missing
            // value stays null.
            return getDate(fInt.get(internalObjectID));
        }
        public FieldService getVerifyService(final boolean throwException)
        {
            return new FieldService()
            {
                public boolean isWriter()
                {
                    return false;
                }
                public String getName()
                {
                    return "Verify DateField "+fName;
                }
                public void serviceBegin(int maxId)
                {
                    Log.log.write("Verifying DateField "+fName+":",4);
                    // Holds one posting-list iterator per token ID, each advanced only forward as
                    // matching IDs come from the value iterator. The check therefore expects the
                    // value iterator to yield IDs in ascending order.
                    ObjectVector iterators = new ObjectVector();
                    IntegerField.ValueIterator valueIterator = fInt.getValueIterator();
                    while (valueIterator.next())
                    {
                        int id = valueIterator.getCurrentID();
                        String value = valueIterator.getCurrentValue();
                        int tokenID = fDictionary.getID(value);
                        ObjectIterator oIter = (ObjectIterator) iterators.get(tokenID);
                        if (oIter == null)
                        {
                            oIter = fIndex.getIterator(null,tokenID);
                            oIter.next();
                            iterators.set(tokenID,oIter);
                        }
                        String errorMsg = null;
                        boolean lostPosting = false;
                        boolean foundExtraPosting = false;
                        // A posting below id is reported as extra and skipped, a posting above id
                        // or an exhausted list is reported as lost and ends the loop, and an equal
                        // posting is consumed. For example, for id 7 with postings 5 and 7, 5 is
                        // reported as extra and 7 matches. With throwException set, the first
                        // mismatch throws; otherwise each mismatch is printed and checking
                        // continues.
                        for(;;)
                        {
                            if (!oIter.hasCurrent())
                            {
                                lostPosting = true;
                            }
                            else if (oIter.getCurrentID() < id)
                            {
                                foundExtraPosting = true;
                            }
                            else if (oIter.getCurrentID() > id)
                            {
                                lostPosting = true;
                            }
                            else if (oIter.getCurrentID() == id)
                            {
                                oIter.next();
                                break;
                            }
                            if (lostPosting)
                            {
                                errorMsg = "Posting lost : field="+fName+" id="+id+" tokenid="+tokenID+" value='"+value+"'";
                            }
                            else if (foundExtraPosting)
                            {
                                errorMsg = "Extra posting found : field="+fName+" id="+oIter.getCurrentID()+" tokenid="+tokenID+" value='"+value+"'";
                            }
                            if (errorMsg != null)
                            {
                                if (throwException)
                                {
                                    throw new SearchRuntimeException(errorMsg);
                                }
                                System.out.println(errorMsg);
                            }
                            if (lostPosting)
                                break;
                            oIter.next();
                        }
                    }
                }
            };
        }

        public FieldService getRebuildService(final MetadataPart metadata)
        {
            return  new FieldService()
                    {
                        public boolean isWriter()
                        {
                            return true;
                        }
                        public String getName()
                        {
                            return "Rebuild DateField "+fName;
                        }
                        public void serviceBegin(int maxId)
                        {
                            Log.log.write("Rebuilding DateField "+fName+":",4);
                                // Every posting list from token 0 through the dictionary's index
                                // range is emptied, then one posting per stored integer value is
                                // added back; the dictionary itself is kept as is.
                                int max = fDictionary.indexRange();
                                for (int i=0;i<=max;i++)
                                {                                    
                                    fIndex.delete(i);
                                }
                                IntegerField.ValueIterator valueIterator = fInt.getValueIterator();
                                while (valueIterator.next())
                                {
                                    int id = valueIterator.getCurrentID();
                                    String value = valueIterator.getCurrentValue();
                                    int tokenID = fDictionary.getID(value);
                                    fIndex.add(tokenID,id);
                        	}
                        }
                    };
        }
    }
    
    public DateTimeField(String args, MetadataPart mp) 
    {
        // Arguments are split on whitespace and there must be exactly two tokens; with a null
        // metadata part the fields are built but not registered.
        StringTokenizer st = new StringTokenizer(args);
	    if (st.countTokens() != 2)
	    {
	      throw new SearchRuntimeException("Invalid arguments, found "+Integer.toString(st.countTokens())+" expected 2 (DateTag,TimeTag)");
	    }
	    dateField = new DateField(st.nextToken());
	    timeField = new TimeField(st.nextToken());

        if (mp != null) 
        {
            mp.addField(dateField);
            mp.addField(timeField);
        }
    }


    /*
     * DateScorer - scores a date by its distance in days from a reference date.
     */
    public static class DateScorer
    {
        private long fRefTime;
        /**
         * fRefTime is a day count as produced by getTime; fDecay is the distance, in days, that
         * sets how fast the score falls.
         */
        private long fDecay; // decay in days

        public DateScorer(long refTime,long decay)
        {
            fRefTime = refTime;
            fDecay = decay;
        }
        public DateScorer(int decay)
        {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(new Date());
            // Builds today's YYYYMMDD integer as day + 100*month + 10000*year, adding one because
            // Calendar months start at zero.
            fRefTime =  getTime(c.get(Calendar.DATE)+100*(c.get(Calendar.MONTH)+1)+10000*c.get(Calendar.YEAR));
            fDecay = decay;
        }

        float getScore(int date)
        {
            // Non-positive dates, including the 0 that DateScoreIterator reads for an unset value,
            // score 0.
            if (date <= 0)
                return 0.0f;
            long timeSinceEpoch = getTime(date);
            float d = Math.abs(timeSinceEpoch-fRefTime);

            if (Query.sPreJan07Rank) {
               // Legacy ranking uses steps of the distance divided by fDecay: below 1 gives 1.0,
               // below 2 gives 0.75, below 3 gives 0.5, below 4 gives 0.25, and 0.05 otherwise.
               // With fDecay 30 and a distance of 45 days the ratio is 1.5, which scores 0.75.
               float ratio = d/fDecay;
               return ratio < 1.0f ? 1.0f : ratio < 2.0f ? 0.75f :
                   ratio < 3.0f ? 0.5f : ratio < 4.0f ? 0.25f : 0.05f;
            } else {
               // Otherwise the score falls smoothly: at distance 0 it equals sDefaultIDF, and at a
               // distance of fDecay days it is half of that.
               float datescore =  Term.sDefaultIDF*fDecay/(d+fDecay);
               return datescore;
            }
        }

        static int[] months = new int[]{ 31,28,31,30,31,30,31,31,30,31,30,31 };
        /**
         * Entry i holds the days before zero-based month i in a non-leap year, so entry 2 is 59
         * and entry 12 is 365.
         */
        static int[] daysInYear = new int[13];
        static {
            for (int i=1;i<daysInYear.length;i++) {
                daysInYear[i] = daysInYear[i-1]+months[i-1];
            }
        }
        // date in the form YYYYMMDD
        public static final long getTime(int date)
        {
            // Splits YYYYMMDD into the day, a zero-based month and years since 1970.
            int d = date % 100;
            date = date / 100;
            int m = date % 100;
            m--;
            date = date/100;
            int y = date;
            y = y-1970;
            // (y+1)>>2 counts the leap years strictly before year y, using only the
            // every-fourth-year rule counted from two years after 1970. One more day is added when
            // year y is itself such a year and the month is past February.
            int ly = ((y+1)>>2) + ((((y&3)==2)&&(m>1))?1:0);
            // daysInYear[12] refers to total number of days in a year
            return daysInYear[12]*y+ly+daysInYear[m]+d-1;
        }
	}
    public static class DateScoreIterator extends ScoreIterator
    {
        IntegerField fValues;
        DateScorer fScorer;
        public DateScoreIterator(int maxInternalObjectID, IntegerField values, DateScorer scorer)
        {
            super(maxInternalObjectID);
            fValues = values;
            fScorer = scorer;
        }
        public float getCurrentScore()
        {
            // An object with no date is read as 0, which getScore turns into 0.
            return fScorer.getScore(fValues.getInt(getCurrentID(),0));
        }
    }


    /**
     * Left-pads to six digits, so "930" becomes "000930"; null stays null, and strings of six or
     * more characters are returned unchanged.
     */
    protected static final String getTime(String v)
    {
        if (v == null)
            return null;
        switch (v.length())
        {
            case 1 : return "00000"+v;
            case 2 : return "0000"+v;
            case 3 : return "000"+v;
            case 4 : return "00"+v;
            case 5 : return "0"+v;
        }
        return v;
    }

    /**
     * Left-pads to eight digits in the same way, so a seven-character value gets a single leading
     * zero.
     */
    protected static final String getDate(String v)
    {
        if (v == null)
            return null;
        switch (v.length())
        {
            case 1 : return "0000000"+v;
            case 2 : return "000000"+v;
            case 3 : return "00000"+v;
            case 4 : return "0000"+v;
            case 5 : return "000"+v;
            case 6 : return "00"+v;
            case 7 : return "0"+v;
        }
        return v;
    }

}
