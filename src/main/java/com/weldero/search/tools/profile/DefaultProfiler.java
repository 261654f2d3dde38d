/*
 * Builds a tree of ProfileData nodes by letting Profileable objects write typed values into
 * whichever node is current. profile starts a fresh root and hands it to the profileable. A nested
 * set call on a node routes back to the profiler, which either opens a child node, runs the nested
 * profileable into it and attaches it under the key, or lets it write into the current node. An
 * accumulation counter on each node makes repeated numeric keys sum instead of overwrite. report
 * passes the finished root to a Report.
 */
package com.weldero.search.tools.profile;

import com.weldero.util.StringIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A default profiler implementation.
 */
public class DefaultProfiler implements Profiler {

    ////////////////////////
    /// Instance Fields ///
    //////////////////////

    /**
     * Private reference to the current profile data we are inserting profiling
     * information for.
     */
    private ProfileData fCurrentProfile = null;

    /**
     * The profile type.
     */
    private ProfileType fType;

    /**
     * Preference for how detailed we should profile for this type.
     */
    private ProfileLevel fLevel;


    ///////////////////
    /// Constructor ///
    /////////////////

    public DefaultProfiler (ProfileType type, ProfileLevel level) {
        fType = type;
        fLevel = level;
    }

    ///////////////
    /// Methods ///
    /////////////

    public void profile (Profileable profileable) {
        // Each call replaces the previous tree, and report called before any profile passes null.
        fCurrentProfile = new ProfileData();
        profileable.profile (fType, fCurrentProfile);
    }

    public void report(Report report) {
        report.consumeProfile(fCurrentProfile);
    }

    /**
     * Swaps fCurrentProfile for the duration of a nested profile. When fLevel.isLevel(level)
     * holds, the current node is saved and a new empty node becomes current, so the nested
     * profileable writes there; the child is then attached under key to the saved parent and the
     * parent restored. Otherwise the nested data lands directly in the current node. A null
     * profileable still yields an empty child when one is opened.
     */
    private void set (String key, ProfileLevel level, Profileable profileable) {

        ProfileData profile = null;
        if (fLevel.isLevel(level)) {
            profile = fCurrentProfile;
            fCurrentProfile = new ProfileData();
        }

        boolean isAccumulating;
        // When level.isLevel(fLevel) holds, numeric sets made during this call add onto existing
        // entries. Incrementing here and decrementing afterwards keeps nested calls balanced.
        if (isAccumulating = level.isLevel(fLevel)) {
            fCurrentProfile.startAccumulation();
        }
        if (profileable != null) {
            profileable.profile (fType, fCurrentProfile);
        }
        if (isAccumulating) {
            fCurrentProfile.endAccumulation();
        }
        // profile is non-null only if a child was opened, so the flat case, where fCurrentProfile
        // never changed, skips attaching and restoring.
        if (profile != null) {
            profile.set (key, fCurrentProfile);
            fCurrentProfile = profile;
        }
    }
    
    /**
     * One tree node: a map from key to ProfileDataWrapper holding plain values, and under prefixed
     * keys lists of child nodes, plus an optional name and class ID.
     */
    class ProfileData implements Profile {

        /////////////////////
        ///      Data     ///
        /////////////////////
        protected static final int VALUETYPE_SUBPROFILE = 6;

        /**
         * Marks map keys that hold child lists so they share one map with plain values; the
         * iterators filter on it and strip it.
         */
        private static final String SUBPROFILE_PREFIX = "__SUBPROFILE_";

        protected String fName = null;

        protected String fClassId;

        private Map fProfileData = new HashMap();

        /**
         * A nesting depth rather than a flag; any value above zero makes numeric sets sum.
         */
        private int fIsAccumulating;

        ///////////////////////////
        ///      Constructor    ///
        ///////////////////////////

        public ProfileData() {
        }

        /////////////////////////
        ///      Attributes   ///
        /////////////////////////

        // name = partitionName
        public void setName(String name) {
            // The first name set wins. Writes are also ignored when accumulation is nested deeper
            // than one, so data merged into a node cannot rename it.
            if (fName == null && fIsAccumulating <= 1)
                fName = name;
        }

        public String getName() {
            return fName;
        }

        // classId = com.weldero.SomeClass
        public void setClassId(String classId) {
            if (fClassId == null && fIsAccumulating <= 1)
                fClassId = classId;
        }

        public String getClassId() {
            return fClassId;
        }

        public void set(String key, ProfileType profileType, int semantics, int value) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            // While accumulating, an existing numeric entry has only its value replaced by the
            // sum, keeping the first entry's value type, semantics and profile type: 100 stored,
            // then 50 set, gives 150. Otherwise the entry is replaced whole.
            if ((data != null) && (fIsAccumulating > 0) && (data.fValue instanceof Number))
                data.fValue = new Integer(value + ((Number) data.fValue).intValue());
            else
                fProfileData.put(key, new ProfileDataWrapper(profileType, semantics, VALUETYPE_INT, new Integer(value)));

        }

        public void set(String key, ProfileType profileType, int semantics, long value) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            if ((data != null) && (fIsAccumulating > 0) && (data.fValue instanceof Number))
                data.fValue = new Long(value + ((Number) data.fValue).longValue());
            else
                fProfileData.put(key, new ProfileDataWrapper(profileType, semantics, VALUETYPE_LONG, new Long(value)));
        }

        public void set(String key, ProfileType profileType, int semantics, double value) {

            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            if ((data != null) && (fIsAccumulating > 0) && (data.fValue instanceof Number))
                data.fValue = new Double(value + ((Number) data.fValue).doubleValue());
            else 
                fProfileData.put(key, new ProfileDataWrapper(profileType, semantics, VALUETYPE_DOUBLE, new Double(value)));

        }

        public void set(String key, ProfileType profileType, int semantics, String value) {
            fProfileData.put(key, new ProfileDataWrapper(profileType, semantics, VALUETYPE_STRING, value));
        }

        public void set(String key, ProfileLevel level, Profileable profileable) {

            // Delegates to the profiler, which works on its current node, not necessarily on this
            // one.
            DefaultProfiler.this.set(key, level, profileable);
        }

        protected void set(String key, Profile profile) {
            // Child lists live under the prefixed key, so a child key cannot collide with a plain
            // value of the same name.
            key = new StringBuffer().append(SUBPROFILE_PREFIX).append(key).toString();
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            // A repeated key appends in call order, so several children can share one key.
            if (data != null)
                ((List) data.fValue).add(profile);
            else {
                List list = new ArrayList();
                list.add(profile);
                fProfileData.put(key, new ProfileDataWrapper(ProfileType.UNSPECIFIED, SEMANTICS_UNSPECIFIED, VALUETYPE_SUBPROFILE, list));
            }
        }

        public ProfileType getProfileType(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return data != null ? data.fProfileType : ProfileType.UNSPECIFIED;
        }

        public int getValueType(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return data != null ? data.fValueType : VALUETYPE_VOID;
        }

        public int getSemantics(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return data != null ? data.fSemantics : SEMANTICS_UNSPECIFIED;
        }

        public Object getValue(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return data != null ? data.fValue : null;
        }

        public int getIntValue(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            // Any Number is converted, so a long or double entry is narrowed or truncated;
            // non-numbers and missing keys give 0.
            return (data != null && data.fValue instanceof Number) ? ((Number) data.fValue).intValue() : 0;
        }

        public long getLongValue(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return (data != null && data.fValue instanceof Number) ? ((Number) data.fValue).longValue() : 0;
        }

        public double getDoubleValue(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return (data != null && data.fValue instanceof Number) ? ((Number) data.fValue).doubleValue() : 0.0;
        }

        public String getStringValue(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(key);

            return (data != null && data.fValue instanceof String) ? (String) data.fValue : null;
        }

        public Profile[] getSubProfile(String key) {
            ProfileDataWrapper data = (ProfileDataWrapper) fProfileData.get(new StringBuffer().append(SUBPROFILE_PREFIX).append(key).toString());
            // Returns a fresh array copied from the list, or null when no child was stored under
            // key.
            return (data != null && data.fValueType == VALUETYPE_SUBPROFILE) ? (Profile[]) ((List) data.fValue).toArray(new Profile[((List) data.fValue).size()]) : null;
        }

        public StringIterator getKeyIterator() {
            return new KeyIterator();
        }

        public StringIterator getSubProfileIterator() {
            return new SubProfileIterator();
        }

        protected void startAccumulation() {
            fIsAccumulating++;
        }

        protected void endAccumulation() {
            fIsAccumulating--;
        }
        
        protected boolean isAccumulating() {
            return fIsAccumulating > 0;
        }

        /**
         * Look-ahead iterator: fNext holds the key to return next and is null once exhausted,
         * which is all hasNext checks. The order follows the HashMap and is unspecified.
         */
        private class KeyIterator implements StringIterator {

            Iterator fSourceIterator;

            String fNext;

            public KeyIterator() {
                fSourceIterator = fProfileData.keySet().iterator();
                // Primes fNext, so fSourceIterator must already be set. In SubProfileIterator this
                // call dispatches to the overriding next, so priming uses the subclass filter.
                next();
            }

            public boolean hasNext() {
                return fNext != null;
            }

            public String next() {
                String currentValue = fNext;

                fNext = null;

                while (fSourceIterator.hasNext()) {
                    fNext = (String) fSourceIterator.next();
                    if (!fNext.startsWith(SUBPROFILE_PREFIX))
                        break;

                    // Cleared so that running out of source keys leaves fNext null rather than a
                    // skipped key.
                    fNext = null;
                }

                return currentValue;
            }
        }

        /**
         * The same look-ahead, but it yields only child-list keys with the prefix stripped, which
         * are the keys that were passed to set and are ready for getSubProfile.
         */
        private class SubProfileIterator extends KeyIterator {

            public String next() {
                String currentValue = fNext;

                fNext = null;

                while (fSourceIterator.hasNext()) {
                    fNext = (String) fSourceIterator.next();
                    if (fNext.startsWith(SUBPROFILE_PREFIX)) {
                        fNext = fNext.substring(SUBPROFILE_PREFIX.length());
                        break;
                    }

                    fNext = null;
                }

                return currentValue;
            }

        }

    }

}
