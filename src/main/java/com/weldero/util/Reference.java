package com.weldero.util;

/**
 * Holders that let a method hand a value back through an argument.
 */
public class Reference
{
  public static class Int
  {
    public int value;

    public Int()
    {
    }

    public Int(int value)
    {
      this.value = value;
    }
  }

  public static class Object
  {
    public java.lang.Object value;

    public Object()
    {
    }
  }
}
