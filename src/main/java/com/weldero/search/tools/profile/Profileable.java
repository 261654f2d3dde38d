package com.weldero.search.tools.profile;

/**
 * <p>
 * The purpose of the Profileable interface is to identify an object as an
 * object that can be profiled.
 * </p>
 * 
 * <p>
 * Profileable's provide inner sections (called Profile <b>sections</b>) of
 * code that can be marked as types of code in contrast to nearby sections
 * (called Profile <b>ends</b>). This is roughly similar to the way <i>&lt;</i>
 * and <i>&gt;</i> characters distinguish heading HTML tags from trailing ones.
 * In some situations only sections need to be profiled so they ends simply
 * terminate the preceding section profile type(s) be indicating code with no
 * profile type(s).
 * </p>
 * 
 * @see ProfileType, ProfileLevel, Profiler, Report
 */
public interface Profileable {
  /**
   * Used to include a profile of a sections of code in a visitor pattern.
   * 
   * @param theType
   *          Defines the type of the code section or the end of the section.
   * @param theReport
   *          A recipient of the section profile
   */
  void profile(ProfileType theType, Profile theReport);
}
