package com.weldero.search.tools.profile;

import com.weldero.util.StringIterator;

/**
 * At storage point of profiling implementations.
 *
 *
 * @see Profileable
 * @see ProfileType
 */
public interface Profile {

    //////////////////////////////
    /// Public static variables ///
    ////////////////////////////

    /**
     * profile value VOID.
     *
     * @see Profile#getValueType(java.lang.String)
     */
    int VALUETYPE_VOID = 0x0;

    /**
     * profile value INT.
     *
     * @see Profile#getValueType(java.lang.String)
     */
    int VALUETYPE_INT = 0x1;

    /**
     * profile value LONG.
     *
     * @see Profile#getValueType(java.lang.String)
     */
    int VALUETYPE_LONG = 0x2;

    /**
     * profile value DOUBLE.
     *
     * @see Profile#getValueType(java.lang.String)
     */
    int VALUETYPE_DOUBLE = 0x3;

    /**
     * profile value STRING.
     *
     * @see Profile#getValueType(java.lang.String)
     */
    int VALUETYPE_STRING = 0x4;

    /**
     * profile value is of unspecified semantic.
     *
     * @see Profile#getSemantics(java.lang.String)
     */
    int SEMANTICS_UNSPECIFIED = 0;

    /**
     * profile value is in percentage: 15 means 15%, 110 means 110%.
     *
     * @see Profile#getSemantics(java.lang.String)
     */
    int SEMANTICS_PERCENTAGE = 0x1;

    /**
     * profile value is in bytes: 15 means 15 Bytes.
     *
     * @see Profile#getSemantics(java.lang.String)
     */
    int SEMANTICS_BYTES = 0x2;

    /**
     * profile value is in Hz: 2.0 means 2 per second.
     *
     * @see Profile#getSemantics(java.lang.String)
     */
    int SEMANTICS_FREQUENCY = 0x3;

    /**
     * profile value is in count: 5 means 5 elements.
     *
     * @see Profile#getSemantics(java.lang.String)
     */
    int SEMANTICS_COUNT = 0x4;

    /**
     * profile value is from fixed enumeration: name fixed.
     *
     * @see Profile#getSemantics(java.lang.String)
     */
    int SEMANTICS_ENUM = 0x5;

    /**
     * Memory allocated.
     */
    String KEY_MEMORY_ALLOCATED = "memoryAllocated";

    /**
     * Memory allocated temporaryly.
     */
    String KEY_MEMORY_ADMIN = "memoryAdmin";
    
    /**
     * Memory that couldn't be accessed.
     */
    String KEY_MEMORY_FRAGMENTATED = "memoryFragmentated";


    /**
     * Guess how much data would be use if it was converted.
     */
    String KEY_CONVERSION_GUESS = "convertedGuess";


    ///////////////////////////////
    /// Meta keys for a profile ///
    /////////////////////////////

    /**
     * Appropriate name of profile subject.
     *
     * Like partitionName for an index partition.
     */
    void setName(String name);
    /**
     * May be null. ConsoleReport prints the name after the key only when it is set. In
     * DefaultProfiler the first name set wins.
     */
    String getName();


    /**
     * Th class ID of the profile subject.
     *
     * A class ID is typically the class name,
     * of an interface, if the profiled subject does not offer such an
     * interface the profile implementation might <b>fake</b> an
     * interface.
     */
    void setClassId(String classId);
    /**
     * May be null, in which case ConsoleReport prints no bracketed id. PartitionMemoryInformation
     * compares this value with fully qualified class names from Class.getName(), so any other
     * spelling counts as a non-text field.
     */
    String getClassId();


    //////////////////////////////////////////
    /// Setting profiling information keys ///
    ////////////////////////////////////////


    /**
     * Store some integer data in the profile.
     *
     * A semantic information is not necessary, pass 0 in that case.
     *
     * @param key name of profile value
     * @param profileType category
     * @param semantic the semantics
     * @param value the value
     * @see ProfileType
     * @see Profile#SEMANTICS_PERCENTAGE
     * @see Profile#SEMANTICS_COUNT
     */
    void set (String key, ProfileType profileType, int semantic, int value);

    /**
     * Store some long data in the profile.
     *
     * A semantic information is not necessary, pass 0 in that case.
     *
     * @param key name of profile value
     * @param profileType category
     * @param semantic the semantics
     * @param value the value
     * @see ProfileType
     * @see Profile#SEMANTICS_PERCENTAGE
     * @see Profile#SEMANTICS_COUNT
     * @see Profile#SEMANTICS_BYTES
     */
    void set (String key, ProfileType profileType, int semantic, long value);

    /**
     * Store some double data in the profile.
     *
     * A semantic information is not necessary, pass 0 in that case.
     *
     * @param key name of profile value
     * @param profileType category
     * @param semantic the semantics
     * @param value the value
     * @see ProfileType
     * @see Profile#SEMANTICS_PERCENTAGE
     * @see Profile#SEMANTICS_BYTES
     */
    void set (String key, ProfileType profileType, int semantic, double value);

    /**
     * Store some string data in the profile.
     *
     * A semantic information is not necessary, pass 0 in that case.
     *
     * @param key name of profile value
     * @param profileType category
     * @param semantic the semantics
     * @param value the value
     * @see ProfileType
     * @see Profile#SEMANTICS_ENUM
     */
    void set (String key, ProfileType profileType, int semantic, String value);

    /**
     * Profile a subprofileable and store its profile information as a subprofile.
     *
     * @param key name of sub profile element
     * @param level the profile level we should return details for
     * @param profileable the profileable sub object
     */
    void set (String key, ProfileLevel level, Profileable profileable);


    ////////////////////////////////////////////////
    /// Querrying Profiling information data data ///
    //////////////////////////////////////////////


    /**
     * Get the value type of a certain profile value.
     *
     * @param key name of value
     * @return the value type (VOID or one of VALUETYPE_*)
     */
    int getValueType (String key);

    /**
     * Get the semantic type of a certain profile value.
     *
     * @param key name of value
     * @return value semantics
     */
    int getSemantics (String key);

    /**
     * Gets profile category.
     *
     * Every profile value is according to a profile type.
     *
     * @param key name of value
     * @return the profile type
     */
    ProfileType getProfileType (String key);

    ///////////////////////
    /// Value accessors ///
    /////////////////////


    /**
     * Get profile value as object.
     *
     * @param key name of value
     * @return value or <code>null</code>.
     */
    Object getValue(String key);

    /**
     * Get some int data in the profile.
     *
     * If there is no value with the
     * given key this method will return 0.
     *
     * @param key name of profile value
     * @return profile value
     */
    int getIntValue (String key);

    /**
     * Get some long data in the profile.
     *
     * If there is no value with the
     * given key this method will return 0.
     *
     * @param key name of profile value
     * @return profile value
     */
    long getLongValue (String key);

    /**
     * Get some double data in the profile.
     *
     * If there is no value with the
     * given key this method will return 0.0.
     *
     * @param key name of profile value
     * @return profile value
     */
    double getDoubleValue (String key);

    /**
     * Get some string data in the profile.
     *
     * If there is no value with the
     * given key this method will return <code>null</code>.
     *
     * @param key name of profile value
     * @return profile value
     */
    String getStringValue (String key);

    /**
     * Get an array of sub-profiles elements matching the given key.
     *
     * @param key name of the element we expect sub-profiles for.
     * @return array of immediate sub-nodes, <code>null</code> if
     * there are none.
     */
    Profile[] getSubProfile(String key);


    /**
     * Get a String Iterator over the keys.
     *
     * Remark: the behavior of changing the map and this iterator's
     * behavior is undefined. In other words you can not change the
     * profiling information while querrying it on different levels.
     *
     * @return new key iterator
     */
    StringIterator getKeyIterator();

    /**
     * Get a String Iterator over the subprofiles .
     *
     * Remark: the behavior of changing the map and this iterator's
     * behavior is undefined. In other words you can not change the
     * profiling information while querrying it on different levels.
     *
     * @return new key iterator
     */
    StringIterator getSubProfileIterator();

}
