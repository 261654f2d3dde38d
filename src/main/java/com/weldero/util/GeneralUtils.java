package com.weldero.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class contains utilities used by various parts of the system.
 */
public class GeneralUtils {

  public static final Integer sZero=  new Integer( 0 );

  public static final Integer sOne=  new Integer( 1 );

  public static final Integer sTwo =  new Integer( 2 );

  public static final Integer sNegativeOne =  new Integer( -1 );

  /**
   * Every int from sMinFloatInt to sMaxFloatInt converts to float and back without loss, because a
   * float carries a 24-bit significand.
   */
  public static final int sMaxFloatInt = 16777215; // 2^24 - 1

  public static final int sMinFloatInt = -16777215;
  
  /**
   * Ids start at 1. Because next() is synchronized, concurrent callers never get the same value
   * until the counter passes Integer.MAX_VALUE and wraps to negative numbers.
   */
  public static class IDGenerator 
  {
    int nextID = 1;

    synchronized public int next()
    {

      return nextID++;

    }

  } // IDGenerator

  /**
   * System.gc() is only a request to the VM, so it is repeated to make a collection more likely.
   * Nothing guarantees one happens.
   */
  public static void forceGC()
  {

    for( int i= 0; i < 5; ++i )
    {
      System.gc();
    }

  } // forceGC

  /**
   * Returns the heap in use (total minus free) after asking for a collection, so the figure leans
   * toward live data rather than garbage.
   */
  public static long getMemoryUsage()
  {

    System.gc();

    Runtime rt = Runtime.getRuntime();

    return( rt.totalMemory() - rt.freeMemory() );

  } // getMemoryUsage

  /**
   * StringTokenizer treats delim as a set of single characters and drops empty tokens, so
   * split("a,,b", ",") gives {"a", "b"} and an empty input gives an empty array.
   */
  public static String[] split( final String in, final String delim )
  {
    StringTokenizer st = new StringTokenizer( in, delim );
    String[] result = new String[ st.countTokens() ];
    for( int i = 0; i < result.length; i++ )
    {
      result[i] = st.nextToken();
    }

    return result;
  }

  /**
   * A null array gives null, but every element must be non-null.
   */
  public static String[] trim( String[] in )
  {
    if (in == null)
      return null;

    String[] result = new String[ in.length ];
    for( int i = 0; i < result.length; i++ )
    {
      result[i] = in[i].trim();
    }

    return result;
  }

  /**
   * When the size is unchanged the same array is returned, not a copy. Otherwise the contents are
   * truncated or padded with nulls, e.g. {"a","b"} resized to 3 gives {"a","b",null}.
   */
  public static String[] changeStringArraySize( final String[] in, final int newSize )
  {
    if (newSize == in.length)
      return in;

    String[] tmp = new String[ newSize ];

    System.arraycopy( in, 0, tmp, 0, Math.min( in.length, newSize ) );

    return tmp;
  }

  public static char[] changeCharArraySize( final char[] in, final int newSize )
  {
    if (newSize == in.length)
      return in;

    char[] tmp = new char[ newSize ];

    System.arraycopy( in, 0, tmp, 0, Math.min( in.length, newSize ) );

    return tmp;
  }

  /**
   * Concatenate the fields of a StringArray.
   * @param src the array.
   * @return the concatenated string array.
   */
  public static String[] concatenateStringArrays( String[][] src )
  {
    // The result stays null, not an empty array, when src is null or the total length is zero.
    // Null sub-arrays are skipped, so {{"a"}, null, {"b","c"}} gives {"a","b","c"}.
    String[] retVal= null;

    // Sum up the field sizes.
    int len= 0;
    if( null != src )
    {
      for( int i= 0; i < src.length; ++i )
      {
        String[] s= src[ i ];
        if( null != s ) len+= s.length;
      }
      if( len > 0 )
      {
        retVal= new String[ len ];

        // Store the fields.
        int offSet= 0;
        for( int i= 0; i < src.length; ++i )
        {
          String[] s= src[ i ];
          if( null != s )
          {
            System.arraycopy( s, 0, retVal, offSet, s.length );
            offSet+= s.length;
          }
        }
      }
    }

    return retVal;

  } // concatenateStringArrays

  public static int[] changeIntArraySize( final int[] in, final int newSize )
  {
    if (newSize == in.length)
      return in;

    int[] tmp = new int[ newSize ];

    System.arraycopy( in, 0, tmp, 0, Math.min( in.length, newSize ) );

    return tmp;
  }

  public static boolean sleep( final long ms )
  {
    try
    {
      Thread.sleep( ms );

      return true;
    }
    catch( InterruptedException e )
    {
      // Thread.sleep clears the interrupt flag when it throws, and it is not set again here. A
      // false return is the only sign of the interrupt.
      return false;
    }
  }

  public static String toString( Throwable t )
  {
    StringBuffer sb = new StringBuffer();
    append( sb, t );
    return sb.toString();
  }

  /**
   * Recurses down the cause chain. Each stack frame ends with a newline, and a null message is
   * appended as "null".
   */
  public static void append( StringBuffer sb, Throwable t )
  {
    sb.append( t.getLocalizedMessage() );
    sb.append( ":" );
    append( sb, t.getStackTrace() );
    Throwable cause = t.getCause();
    if( cause != null )
    {
      sb.append( "Caused by:" );
      append( sb, cause );
    }
  }

  public static String toString( StackTraceElement[] ste )
  {
    if( ste == null || ste.length <= 0 )
      return "";

    StringBuffer sb = new StringBuffer();
    append( sb, ste );
    return sb.toString();
  }

  public static void append( StringBuffer sb, StackTraceElement[] ste )
  {
    if( ste == null || ste.length <= 0 )
      return;

    for( int i = 0, length = ste.length; i < length; i++ )
    {
      sb.append( ste[i] );
      sb.append( "\n" );
    }
  }

  /**
   * Produces "[a, b, c]" or "[]". The array itself must not be null.
   */
  public static String toString( String[] s )
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "[" );

    if( s.length > 0 )
    {
      int i = 0;
      for( ;; ) {
        sb.append( s[i] );
        if( ++i >= s.length )
          break;

        sb.append( ", " );
      }
    }

    sb.append( "]" );

    return sb.toString();
  }

  static public long getTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * Determine the length of time between the start time and
   * the current time.
   * @param startTime the starting time, in milliseconds.
   * @return the time difference, in milliseconds.
   */
  static public long getTimeDiff( long startTime )
  {
    // Based on wall-clock time, so the result can be negative if the system clock is set back.
    return ( getTime() - startTime );
  }

  /**
   * Compare strings ignoring nulls
   */
  public static class StringComparator implements Comparator, Serializable
  {
    private StringComparator()
    {
    }

    public static StringComparator g = new StringComparator();

    /**
     * Compare the strings with case significant.
     */
    public int compare( Object o1, Object o2 )
    {
      // Null sorts before every string. Non-String arguments throw ClassCastException.
      if( o1 == null )
      {
        if( o2 == null )
          return 0; // Both null.
        return -1;
      }
      if( o2 == null )
        return 1;
      return ( ( (String)o1).compareTo( ( (String)o2)));
    }

  }

  /**
   * Compare strings in a case insensitive manner ignoring nulls
   */
  public static class StringIgnoreCaseComparator implements Comparator,
      Serializable
  {
    private StringIgnoreCaseComparator()
    {
    }

    public static StringIgnoreCaseComparator g = new StringIgnoreCaseComparator();

    /**
     * Compare the strings ignoring their case.
     */
    public int compare( Object o1, Object o2 )
    {
      if( o1 == null )
      {
        if( o2 == null )
          return 0; // Both null.
        return -1;
      }
      if( o2 == null )
        return 1;
      return ( ( (String)o1).compareToIgnoreCase( ( (String)o2)));
    }

  }

  /**
   * Remainder
   */
  public static int remainder( int a, int b )
  {
    // Truncates toward zero like Java's %, e.g. remainder(-7, 3) = -7 - (-2 * 3) = -1. A b of zero
    // throws ArithmeticException.
    return ( a - ( a / b ) * b );
  }

  /**
   * Compute the percent improvement of b over a.
   * b should be less than a.
   */
  public static int percentImprovement( double a, double b )
  {
    // Measured relative to b and truncated toward zero, e.g. a = 150, b = 100 gives 50.
    return ( (int)( ( ( a - b ) / b ) * 100 ));
  }

  static private Random random = new Random();

  /**
   * Set the start of the randiom number stream.
   */
  public static void setRandStart( int seed )
  {
    synchronized( random )
    {
      // A fixed seed makes the following rand() sequence repeatable.
      random = new Random( seed );
    }
  }

  /**
   * Get a random number.
   */
  public static int rand()
  {
  	int nextInt;
  	
    synchronized( random )
    { 
      nextInt = random.nextInt();
    }
    
    return nextInt;
  }

  /**
   * Get a random number between 0 and mod-1.
   */
  public static int rand( int mod )
  {
    int t = rand() % mod;

    // % keeps the sign of the dividend, so a negative result is shifted up, e.g. -7 % 3 = -1
    // becomes 2. mod must be positive.
    return t >= 0 ? t : t + mod;
  }

  /**
   * Return a boolean indicating whether the specified String represents an
   * int, possibly preceded by a minus sign.
   */
  static public boolean isInteger( String s )
  {
    // Accepts ASCII digits only, with no plus sign and no range check, so "99999999999" returns
    // true. A lone "-" returns false and a null argument throws.
    int length = s.length();
    if( length <= 0 )
      return false;
    int i = 0;

    if( s.charAt( i ) == '-' )
    {
      ++i;
      if( length <= 1 )
        return false;
    }

    for( ; i < length; ++i )
    {
      if( s.charAt( i ) < '0' || s.charAt( i ) > '9' )
        return false;
    }

    return true;
  }

  /**
   * Check the java VM and version.
   */
  static public void checkJavaVersion()
  {
    String vendor = System.getProperty( "java.vm.vendor" );
    if( !vendor.equals( "Sun Microsystems Inc." )
        && !vendor.startsWith("Hewlett-Packard")
        && !System.getProperty( "java.vm.name" ).startsWith( "OpenJDK" ) )
    {
      System.err.println( "Error - Invalid Java VM (" + vendor
          + ") - process terminated" );
      // Unlisted vendors end the process with exit status 132.
      System.exit( CommonReturnCodes.exit_badJVMError );
    }
    String currentVersion = System.getProperty( "java.version" );
    String num = "";
    // Compared component by component. For "1.4.2_06", the 1, 4 and 2 match, and the final 06 is
    // checked after the loop as 6 >= 6. For "1.5.0", 5 > 4 returns immediately.
    int[] requiredVersion =
        { 1, 4, 2, 6
    };
    int rIndex = 0;
    for( int i = 0, clength = currentVersion.length(); i < clength; i++ )
    {
      if( currentVersion.charAt( i ) >= '0'
          && currentVersion.charAt( i ) <= '9' )
        num += currentVersion.charAt( i );
      else if( currentVersion.charAt( i ) == '.'
          || currentVersion.charAt( i ) == '_' )
      {
        if( Integer.parseInt( num ) > requiredVersion[rIndex] )
          return;
        if( Integer.parseInt( num ) < requiredVersion[rIndex] )
        {
          System.err.println( "Error - Old Java Version - process terminated" );
          System.exit( CommonReturnCodes.exit_badJVMError );
        }
        else
        {
          ++rIndex;
          num = "";
        }
      }
      else
        num = "";
    }
    if( Integer.parseInt( num ) < requiredVersion[rIndex] )
    {
      System.err.println( "Error - Old Java Version - process terminated" );
      System.exit( CommonReturnCodes.exit_badJVMError );
    }
  }

  /**
   * Compute the number of occurences of toFind in value.  If
   * toFind has a length of 1, best to use the char version of this method
   * @param toFind The item to find
   * @param value The string to search
   * @return The number of occurences
   */
  public static final int countInString( String toFind, String value )
  {
    int count = 0;
    int findLength = toFind.length();
    // Each later search resumes after the end of the previous match, so matches never overlap.
    for( int start = -findLength; ( start = value.indexOf( toFind, start + findLength ) ) >= 0;
        count++ )
      ;
    return count;
  }

  /**
   * Compute the number of occurences of the specified char in value.
   * @param toFind The item to find
   * @param value The string to search
   * @return The number of occurences
   */
  public static final int countInString( char toFind, String value )
  {
    if( value == null || value.length() == 0 )
      return 0;
    char[] c = value.toCharArray();

    int found = 0;
    for( int i = 0; i < c.length; i++ )
    {
      if( c[i] == toFind )
        ++found;
    }
    return found;
  }

  /**
   * Breakup a string at every occurance of cutChar
   * @param value The string to break up
   * @param cutChar The char to break on
   * @return The array of strings
   */
  public static final String[] cutString( String value, char cutChar )
  {
    // Always returns one more piece than there are separators, and empty pieces are kept, e.g.
    // "a,,b" gives {"a", "", "b"}. A null value gives {null}.
    return cutString( value, cutChar, countInString( cutChar, value ) + 1 );
  }

  /**
   * Breakup a string at every occurance of cutChar
   * @param value The string to break up
   * @param cutChar The char to break on
   * @param numOfCuts the number of cuts
   * @return The array of strings
   */
  public static final String[] cutString( String value, char cutChar, int numOfCuts )
  {
    // numOfCuts must be at least 1. The last piece holds the rest of the string, including any
    // further cutChar, and fewer than numOfCuts - 1 separators throws.
    String[] cut = new String[numOfCuts];

    for( int i = 0; i < cut.length - 1; i++ )
    {
      int space = value.indexOf( cutChar );
      if( space < 0 )
        throw new RuntimeException( "Invalid input line : " + value );

      //Don't do a trim here so as to not lose info
      cut[i] = value.substring( 0, space );
      value = value.substring( space + 1 );
    }
    cut[cut.length - 1] = value;
    return cut;
  }

  /**
   * Write entry message to log.
   *
   * @param className - The classname for this mainline.
   * @param args - Array of strings for the arguments.
   */
  public static final void logCommandLine( String className, String[] args )
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "Mainline for " + className + " has arguments:" );
    for( int i = 0; i < args.length; i++ )
    {
      sb.append( " " );
      sb.append( args[i] );
    }
    Log.log.write( sb.toString(), 0 );

  } // logCommandLine

  public static final int compare( int a, int b ) {
    // The sign is meaningful only while a - b fits in an int.
    return a - b;
  }

  public static final int compare( float a, float b ) {

    // A NaN compares equal to everything here.
    if( a < b ) return -1;
    else if( a > b ) return 1;
    else return 0;

  } // compare

  /**
   * The number of days in each month (February counted as 29)
   */
  static public final int[] sDaysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

  /**
   * The number of days in all months preceding this month
   */
  static public final int[] sCumDaysInMonth = new int[13];
  static
  {
    // Entry i is the number of days before month i, e.g. sCumDaysInMonth[2] = 31 + 29 = 60 and
    // sCumDaysInMonth[12] = 366.
    for( int i = 1; i < sCumDaysInMonth.length; i++ )
      sCumDaysInMonth[i] = sCumDaysInMonth[i - 1] + sDaysInMonth[i - 1];
  }

}
