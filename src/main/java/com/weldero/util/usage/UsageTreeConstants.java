/*
 * Node type ids for the parsed usage tree, which ArgumentUtil switches on. jjtNodeName holds each
 * id's name at the same index.
 */
package com.weldero.util.usage;

public interface UsageTreeConstants
{
  public int JJTROOT = 0;
  public int JJTOR = 1;
  public int JJTORELEMENT = 2;
  public int JJTOPTION = 3;
  public int JJTDASH = 4;
  public int JJTVOID = 5;
  public int JJTWORDBAREKEY = 6;
  public int JJTWORDENUM = 7;
  public int JJTWORDALTKEY = 8;


  public String[] jjtNodeName = {
    "root",
    "or",
    "orelement",
    "option",
    "dash",
    "void",
    "wordbarekey",
    "wordenum",
    "wordaltkey",
  };
}
