package com.weldero.search.tools.profile;

import java.util.Arrays;

/**
 * <p>An instance of this class defines an interface specific profile level in
 * a hierarchy of interface specific profile levels. The hierarchy defines
 * the ways in which a profile level may imply other profile levels.</p>
 *
 * <p>When writing code to determine whether a profile level is active or not,
 * the developer would say something like:</p>
 *
 * <pre>
 *   if(someProfileLevel.isLevel(ProfileLevel.FIELDS)) ...
 * </pre>
 *
 */
public class ProfileLevel {
  /** Implies nothing, included only to state base level explicitly */
  public static final ProfileLevel MIN     = new ProfileLevel("MIN");
  /** Implies MIN */
  public static final ProfileLevel COMPONENTS = new ProfileLevel("COMPONENTS", new ProfileLevel[] { MIN });
  /** Implies COMPONENTS */
  public static final ProfileLevel FIELDS  = new ProfileLevel("FIELDS", new ProfileLevel[] { COMPONENTS });
  /**
   * Implies FIELDS, and through it COMPONENTS and MIN.
   */
  public static final ProfileLevel FIELDS_COMPONENTS  = new ProfileLevel("FIELDS_COMPONENTS", new ProfileLevel[] { FIELDS });
  public static final ProfileLevel DICTIONARY_DETAILS  = new ProfileLevel("DICTIONARY_DETAILS", new ProfileLevel[] { FIELDS_COMPONENTS });
  /**
   * Sibling of DICTIONARY_DETAILS: neither implies the other, and both imply FIELDS_COMPONENTS.
   */
  public static final ProfileLevel INVERTEDINDICES_DETAILS  = new ProfileLevel("INVERTEDINDICES_DETAILS", new ProfileLevel[] { FIELDS_COMPONENTS });
  /** Implies everything */
  public static final ProfileLevel ALL = new ProfileLevel("ALL", new ProfileLevel[] { FIELDS_COMPONENTS, DICTIONARY_DETAILS, INVERTEDINDICES_DETAILS });

  /** Create a profiled level with the given name and no parent profiled level */
  private ProfileLevel(String levelName) {
    this(levelName, new ProfileLevel[] {});
    // The this(...) call has to come first, so the check runs after construction. Only MIN is
    // built without parents.
    assert "MIN".equals(levelName);
  }

  /** Create a profiled level with the given name and parent level(s) */
  public ProfileLevel(String levelName, ProfileLevel[] parents) {
    fLevelName = levelName;
    fParentLevels = parents;
  }

  /** Check for bad reference counting in toCheck list of parents of bottom */
  protected boolean checkBadReferences(ProfileLevel[] toCheck, ProfileLevel bottom) {
    for(int i=0; i<toCheck.length; i++) {
      // Returns false when bottom turns up again among its own ancestors. The search walks up
      // through every parent. An empty parent list gives true.
      if(toCheck[i].equals(bottom)) return false; // Found topLevel == midLevel == bottomLevel
      if(!checkBadReferences(toCheck[i].fParentLevels, toCheck[i])) return false; // Found some other bad ProfileLevel reference
    }
    return true;
  }

  ////////////////////////////////////////////////////////
  //
  // Begin: attributes
  //
  ////////////////////////////////////////////////////////

  private final String        fLevelName;
  private final ProfileLevel[] fParentLevels;

  /**
   * Hashes only the name. This agrees with equals, because equal levels always have equal names.
   */
  public int hashCode() {
    return fLevelName.hashCode();
  }

  public boolean equals(Object x) {
    if (this == x)
      return true;
    if (x == null)
      return false;
    if (getClass() != x.getClass())
      return false;
    ProfileLevel that = (ProfileLevel) x;
    if (!fLevelName.equals(that.fLevelName))
      return false;
    // Arrays.equals compares parents element by element with equals, which recurses up the
    // hierarchy. Two levels with the same name but different parents are therefore not equal.
    if (!Arrays.equals(fParentLevels, that.fParentLevels))
      return false;
    return true;
  }

  /**
   * Test to see if the profiled component is active for the given profile
   * level.
   *
   * @param theLevel
   *            the ProfileLevel for which we are testing.
   *
   * @return returns true if this profile level is active by flattening the
   *         parent hierarchy, false if it is not active.
   */
  public boolean isLevel(ProfileLevel theLevel) {
    // True when theLevel is this level or any ancestor. FIELDS.isLevel(MIN) is true, but
    // MIN.isLevel(FIELDS) is false. A null theLevel gives false.
    if (equals(theLevel))
      return true;
    for(int i=0; i<fParentLevels.length; i++) {
      if (fParentLevels[i].isLevel(theLevel))
        return true;
    }
    return false;
  }

  public String toString()
  {
    return fLevelName;
  }

////////////////////////////////////////////////////////
//
// End: attributes
//
////////////////////////////////////////////////////////
}
