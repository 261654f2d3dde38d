package com.weldero.search.tools.profile;

/**
 * <p>Tools which which report a profile implement this interface to provide
 * related methods to help during report generating hierarchal reports.</p>
 *
 * <p>Methods are passed to the logger adapter until the subject to be
 * reported is called, this causes a section to be opened. That section
 * may have further sections inside it. When a call occurs to any of the
 * routines inside a section then its data is kept temporarily until the
 * section to which it belongs is closed. When the closing of a section occurs
 * then the section and all of its data and methods it call are consumed.</p>
 *
 * @see Profileable, Profile
 */
public interface Report {
  /**
   * <p>Consume the profile handed to it, and remove it from the list. This is
   * how the Profiler class informs the listener that it is no longer interested
   * in listening to these events. The listener is responsible for processing
   * the contents of the profile or copying those contents</p>
   *
   * @param theProfile the profile to be consumed.
   */
  public void consumeProfile(Profile theProfile);
}
