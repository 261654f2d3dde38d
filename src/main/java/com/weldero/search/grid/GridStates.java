package com.weldero.search.grid;

import com.weldero.server.AdminPortStates;

/**
 * Enumeration of states that all grid machines hold in common.  
 */
public interface GridStates extends AdminPortStates
{
  /**
   * States are grouped by range: 13x shared grid states, 30x index side, 50x search side, 701 for
   * the search engine object.
   */
  public final static int state_PollingForTransaction = 131; 
  public final static int state_Done = 133;
  public final static int state_WaitingForPartitionsToBeAdded = 134;
  public final static int state_WaitingForIndexEngines = 135;
  public final static int state_ContactingIndexEngines = 137;
  
  // IndexEngine version control
  public final static int state_LookingForUpdateDistributor = 301;
  public final static int state_InitializingIEIndex = 303;
  public final static int state_CreatingEmptyIndex = 304;
  public final static int state_RestoringIndex = 305;
  
  // UpdateDistributor version control
  public final static int state_ContactingUpdateDistributor = 306;
  // state for converting the index
  public final static int state_ConvertingIndex = 307;
  public final static int state_WaitingToConvertIndex = 308;
  
  // SearchFederator version control
  public final static int state_RegisteringWithSearchFederator = 501;
  public final static int state_WaitingForInitialIndex = 502;

  // SearchEngine version control
  public final static int state_InitializingSEIndex = 503;
  
  // SearchEngineObject version control
  public final static int state_WaitForSearchEngines = 701;

}
