package com.weldero.search.tools.profile;

/**
 * <p>The purpose of the Profiler interface is to create a way to have
 * report tools communicate to the report generators their profile type and
 * profile levels for which they with to recieve a profile report. The profile
 * type defines the types of profiles are to created and profile level
 * defines how many profiles are needed and how detailed they should be.</p>
 *
 * <p>Profiler's call the profile method on profiled methods and if that
 * method is a composite method then it may call its parent the profile
 * method.</p>
 *
 * @see  ProfileType, ProfileLevel, Profileable, Report
 */
public interface Profiler {
  /**
   * <p>Report the profile of the entire subject. It is usually obtained by
   * calling a resource intensive routine such as doing a runtime something.</p>
   *
   * @param theSubject The subject to be profiled.
   */
  void profile(Profileable theSubject);

  /**
   * <p>Every reporter has a print method that is used to report the reports
   * that it collects. This methods is used to print a report in a reader
   * friendly format.</p>
   */
  void report(Report theReport);
}
