package com.weldero.search.tools.profile;

/**
 *
 * This is a low-tech class that holds input data for the
 * {@link Profile#set(String,ProfileType,int,int) set}
 *  method's arguments.
 */

class ProfileDataWrapper {
    public ProfileType fProfileType;
    public int fSemantics;
    public int fValueType;
    /**
     * Holds an Integer, Long, Double, String, or a List of sub-profiles. Accumulation replaces it
     * in place, leaving the other fields as first set.
     */
    public Object fValue;

    /**
     * Stores the profile type, semantics, value type and value of
     * one profile entry.
     */
    public ProfileDataWrapper (ProfileType profileType, int semantics, int valueType, Object value) {
	fProfileType = profileType;
	fSemantics = semantics;
	fValueType = valueType;
	fValue = value;
    }
}
