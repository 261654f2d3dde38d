package com.weldero.search.grid;

import com.weldero.util.GeneralUtils;

import java.io.File;

/**
 * The problem generator the grid code names (see ProblemGenerator), for tests only. A child JVM
 * started with -DproblemGenerator=com.weldero.search.grid.GenericProblemGenerator and
 * -DproblemToGenerate=tenSecondSleep holds each index engine update for two seconds (not ten, to
 * keep the tests quick) while the file "slowupdates" exists in its working directory.
 */
public class GenericProblemGenerator extends ProblemGenerator {

  public void tenSecondSleep(Object arg) {
    if (new File("slowupdates").exists()) {
      GeneralUtils.sleep(2000);
    }
  }
}
