package com.weldero.util;

/**
 * Subclasses define a utf-8 range
 * range lower and upper bounds are written with utf-8 values
  */
public abstract class UTF8StringRange {  
  
  /**
   * Returns the lower bound. This method will never return null.
   */
  abstract public UTF8String getLower();

  /**
   * Returns the upper bound. This method will never return null.
   */
  abstract public UTF8String getUpper();

  /** 
   * Returns  <code>true</code> if the utf-8 value 
   * falls w/in the range of this object.
   */
  public boolean matches(byte[] value, int offset, int length) {
    // Both bounds use UTF8String.compare, so a value is only compared up to its first 0 byte.
    return matchesLower(value,offset,length)&&matchesUpper(value,offset,length);    
    }

  /** 
   * Returns  <code>true</code> if the utf-8 value 
   * matches or exceeds the lower bound of this object.
   */
  abstract public boolean matchesLower(byte[] value, int offset, int length);
  
  public boolean matchesLower(byte[] value)
  {
    return matchesLower(value,0,value.length);
  }
  
  /** 
   * Returns  <code>true</code> if the utf-8 value 
   * is less than or equal to the upper bound of this object.
   */
  abstract public boolean matchesUpper(byte[] value, int offset, int length);
  
  public boolean matchesUpper(byte[] value)
  {
    return matchesUpper(value,0,value.length);
  }
  
  /** 
   * Creates a <code>UTF8StringRange</code> object that matches everything.
   */
  public static final UTF8StringRange create() {
      // One shared instance, since the range holds no state.
      return AllRange.INSTANCE;
  }

  public static final UTF8StringRange create(String start, String end) {
      return create(start,true,end,true);
  }

  public static final UTF8StringRange create(String start, boolean includeStart, String end, boolean includeEnd) {
      // A null string gives no bound on that side.
      return create(
          start==null?(UTF8String)null:new UTF8String(start)
          ,includeStart
          ,end==null?(UTF8String)null:new UTF8String(end)
          ,includeEnd
          );
      }
  
  /**
   * Creates a <code>UTF8StringRange</code> object with the provided upper and lower bounds.
   * 
   * @param start the lower bound; if <code>null</code> there is no lower bound.
   * @param end the upper bound; if <code>null</code> there is no upper bound.
   */
  public static final UTF8StringRange create(UTF8String start, UTF8String end) {
      return create(start,true,end,true);
  }

  public static final UTF8StringRange create(UTF8String start, boolean includeStart, UTF8String end, boolean includeEnd) {
    // Null bounds select the subclass; with both null the shared match-all instance is returned
    // whatever the include flags.
    if (start==null) {
      if (end==null)
        return AllRange.INSTANCE;
      else 
        return new EndRange(end,includeEnd);
    }
    else if (end==null) {
      return new StartRange(start,includeStart);
    } else {
      return new StartEndRange(start,includeStart,end,includeEnd);
      }
  }       

  static  public class AllRange extends UTF8StringRange {
    
    static final UTF8StringRange.AllRange INSTANCE = new AllRange();
    
    private AllRange() {super();}
    
    public UTF8String getLower()
    {
      return UTF8String.Smallest;
    }

    public UTF8String getUpper()
    {
      return UTF8String.Largest;
    }
    
    public boolean matches(byte[] value, int offset, int length) {
      return true ;        // matches everything
      }


    public boolean matchesLower(byte[] value, int offset, int length) {
      return true;
      }

    public boolean matchesUpper(byte[] value, int offset, int length) {
      return true;
      }
    
  }
  
  public static class StartRange extends UTF8StringRange {
    
    UTF8String fStart; 
    boolean    fIncludeStart;
    
    public StartRange(UTF8String start, boolean includeStart)
    {
      fStart=start;
      fIncludeStart=includeStart;
      }
    
    public UTF8String getLower()
    {
      return fStart;
    }

    /**
     * Largest is reported, but matchesUpper accepts every value, including byte sequences that
     * sort above it.
     */
    public UTF8String getUpper()
    {
      return UTF8String.Largest;
      }
    
    public boolean matchesLower(byte[] value, int offset, int length) {
      // x is start compared with value; negative means the value sorts after the start, so it lies
      // above the bound.
      int x = fStart.compare(value,offset,length);
      if (x==0)
        return (fIncludeStart);
      return (x<0);
      }

    public boolean matchesUpper(byte[] value, int offset, int length) {
      return true;
      }
    
  }
  
  /**
   * Inherits the lower-bound test from StartRange and replaces only the upper one.
   */
  static  public class StartEndRange extends StartRange {

    UTF8String   fEnd;
    boolean      fIncludeEnd;
    
    public StartEndRange(UTF8String start, boolean includeStart, UTF8String end, boolean includeEnd)
    {
      super(start,includeStart);
      fEnd=end;
      fIncludeEnd=includeEnd;
      // a range with equal bounds always includes them
      if ((!fIncludeStart||!fIncludeEnd) && fStart.compare(fEnd)==0) {
         // With one side exclusive, equal bounds would match no value; forcing both inclusive
         // makes the range match exactly that value.
         fIncludeStart=true;
         fIncludeEnd=true;
        }
    }
    
    public UTF8String getUpper()
    {
      return fEnd;
      }
    
    public boolean matchesUpper(byte[] value, int offset, int length) {
      // x is end compared with value; positive means the value sorts before the end.
      int x = fEnd.compare(value,offset,length);
      if (x==0) {
        return (fIncludeEnd);
      }
      return (x>0);
      }

  }

  public static class EndRange extends UTF8StringRange {

    UTF8String fEnd; 
    boolean    fIncludeEnd;
    
    public EndRange(UTF8String end, boolean includeEnd)
    {
      fEnd=end;
      fIncludeEnd=includeEnd;
      }
    
    public UTF8String getLower()
    {
      return UTF8String.Smallest;
      }

    public UTF8String getUpper()
    {
      return fEnd;
    }
    
    public boolean matchesLower(byte[] value, int offset, int length) {
      return true;
      }

    public boolean matchesUpper(byte[] value, int offset, int length) {
      int x = fEnd.compare(value,offset,length);
      if (x==0) {
        return (fIncludeEnd);
      }
      return (x>0);
      }
    
  }
    
}
