package com.weldero.search.tools.profile;

import java.util.Arrays;

/**
 * <p>An instance of this class defines a profile type in a hierarchy
 * of profile types. The hierarchy defines the ways in which one type of
 * profiled section may imply another type of profiled section.</p>
 *
 * <p>When writing code to determine whether a type of profiled section is
 * of a given type, the developer would say something like:</p>
 *
 * <pre>
 *   if(someType.isType(ProfileType.MEMORY)) ...
 * </pre>
 *
 * @see  Profileable, Profiler, Report
 */
public class ProfileType {
  /** Implies nothing, included only to state base type explicitly */
  public static final ProfileType ANY         = new ProfileType("ANY");
  /** Implies nothing, included only to state base type explicitly */
  public static final ProfileType UNSPECIFIED = new ProfileType("UNSPECIFIED");
  /** Implies ANY */
  public static final ProfileType MEMORY      = new ProfileType("MEMORY", new ProfileType[] { ANY });
  /**
   * Like MEMORY, each of these implies only ANY.
   */
  public static final ProfileType CONVERSION  = new ProfileType("CONVERSION", new ProfileType[] { ANY });
  public static final ProfileType RUNTIME     = new ProfileType("RUNTIME", new ProfileType[] { ANY });
  public static final ProfileType CONTENT     = new ProfileType("CONTENT", new ProfileType[] { ANY });

  /** Create a profiled type with the given name and no parent type */
  private ProfileType(String typeName) {
    this(typeName, new ProfileType[] {});
    // Only ANY and UNSPECIFIED are roots.
    assert "UNSPECIFIED".equals(typeName) || "ANY".equals(typeName);
  }

  /** Create a profiled type with the given name and parent type(s) */
  public ProfileType(String typeName, ProfileType[] parents) {
    fTypeName = typeName;
    fParentTypes = parents;
  }

  /** Check for bad reference counting in toCheck list of parents of bottom */
  protected boolean checkBadReferences(ProfileType[] toCheck, ProfileType bottom) {
    for(int i=0; i<toCheck.length; i++) {
      if(toCheck[i].equals(bottom)) return false; // Found topType == midType == bottomType
      // UNSPECIFIED must never be a parent. That keeps isType(UNSPECIFIED) true only for
      // UNSPECIFIED itself.
      if(toCheck[i].equals(UNSPECIFIED)) return false; // Found to be parent of some ProfileType's
      if(!checkBadReferences(toCheck[i].fParentTypes, toCheck[i])) return false; // Found some other bad ProfileType reference
    }
    return true;
  }

  ////////////////////////////////////////////////////////
  //
  // Begin: attributes
  //
  ////////////////////////////////////////////////////////

  private final String        fTypeName;
  private final ProfileType[] fParentTypes;

  /**
   * Name-only hash, consistent with equals.
   */
  public int hashCode() {
    return fTypeName.hashCode();
  }

  public boolean equals(Object x) {
    if (this == x)
      return true;
    if (x == null)
      return false;
    if (getClass() != x.getClass())
      return false;
    ProfileType that = (ProfileType) x;
    if (!fTypeName.equals(that.fTypeName))
      return false;
    if (!Arrays.equals(fParentTypes, that.fParentTypes))
      return false;
    return true;
  }

  /**
   * Test to see if this or any of the implied profile types that are being
   * detected.
   *
   * @param theType
   *            the profile type for which we are testing.
   *
   * @return returns true if the profiled type or implied profiled type is
   *         detected, false otherwise
   */
  public boolean isType(ProfileType theType) {
    // MEMORY.isType(ANY) is true, ANY.isType(MEMORY) is false, and UNSPECIFIED.isType(ANY) is
    // false.
    if (equals(theType))
      return true;
    for(int i=0; i<fParentTypes.length; i++) {
      if (fParentTypes[i].isType(theType))
        return true;
    }
    return false;
  }

  public String toString()
  {
    return fTypeName;
  }

////////////////////////////////////////////////////////
//
// End: attributes
//
////////////////////////////////////////////////////////
}
