/*
 * Prints a moved notice, then passes its command-line arguments unchanged to VerifyIndex.main.
 */
package com.weldero.search.index;

import com.weldero.search.tools.index.VerifyIndex;

public class CheckIndex
{
  public static void main(String [] args)
  {
    System.out.println("CheckIndex has moved.  Please use com.weldero.search.tools.index.VerifyIndex");
    VerifyIndex.main(args);
  }

}
