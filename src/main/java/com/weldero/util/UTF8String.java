/*
 * Wraps a slice of a byte array holding UTF-8 text without copying it, and orders such slices.
 * Every compare overload ends in the six-argument static compare. That method reads bytes as
 * unsigned and treats a zero byte as the end of the text. String arguments are first encoded by
 * UTF8.convert.
 */
package com.weldero.util;

public class UTF8String 
{
  /**
   * The constructor keeps the caller's array itself, so later writes to it change this value;
   * fOffset and fLength bound the slice.
   */
  byte[]    fBuffer;
  int        fOffset;
  int        fLength;
  
  public UTF8String (String value)
  {
    this(UTF8.convert(value));
  }
  
  public UTF8String (byte[] value)
  {
    this(value,0,value.length);
  }

  public UTF8String (byte[] value, int offset, int length)
  {
    fBuffer=value;
    fOffset=offset;
    fLength=length;
  }
  
  public int compare(byte[] value)
  {
    return compare( value,0,value.length);
  }
  
  public int compare(byte[] value, int offset, int length)
  {
    return compare ( fBuffer,fOffset,fLength,value,offset,length);
  }

  public int compare(UTF8String s)
  {
    return compare(this,s);
  }

  public int compare(String s)
  {
    return compare(this,new UTF8String(s));
  }

  public byte[] getBytes()
  {
    // Hands out the backing array itself when the slice covers it exactly, otherwise a fresh copy.
    return (fOffset==0&&fBuffer.length==fLength)?fBuffer:createCopyAsBytes(fBuffer,fOffset,fLength);
  }
  
  public byte[] getBytesNullTerminated()
  { // find terminating null
    int i = 0;
    // Stops at the first zero or at fLength, so bytes 61 00 62 yield 61 00.
    for (;i<fLength&&fBuffer[fOffset+i]!=0;i++);
    byte [] x = new byte[i+1];
    System.arraycopy(fBuffer, fOffset, x, 0,i);
    x[i]=0;
    return x;
  }
  public String toString()
  {
    return UTF8.convert(fBuffer,fOffset,fLength);
  }

  public final static String SmallestString = "";
  /**
   * Encodes as EF BF BF, the highest lead byte the UTF8 encoder writes.
   */
  public final static String LargestString = "\uFFFF";

  public final static UTF8String Smallest = new UTF8String (SmallestString);
  public final static UTF8String Largest  = new UTF8String (LargestString);

  public final static int compare(UTF8String a, UTF8String b)
  {
    return compare(a.fBuffer,a.fOffset,a.fLength,b.fBuffer,b.fOffset,b.fLength);
  }
  public final static int compare(byte[] a, byte[] b)
  {
    return compare(a,0,a.length,b,0,b.length);
  }

  public final static int compare(byte[] a, int offsetA, byte[] b, int offsetB)
  {
    return compare(a,offsetA,a.length-offsetA,b,offsetB,b.length-offsetB);
  }
  
  public final static int compare(byte[] a, int offsetA, int lengthA, byte[] b, int offsetB, int lengthB)
  {
    // The lengths become end indexes from here on.
    lengthA = offsetA+lengthA;
    lengthB = offsetB+lengthB;
    // A zero byte acts as the end of text, so 61 00 7A equals 61.
    while (offsetA<lengthA&&offsetB<lengthB&&a[offsetA]==b[offsetB]&&a[offsetA]!=0) 
    {
      offsetA++;
      offsetB++;
      }
    if (offsetA==lengthA) {
      if (offsetB==lengthB)
        return 0;
      // Running out of A matches a zero in B; otherwise the shorter text sorts first.
      return b[offsetB]==0?0:-1;
    } else {
      if (offsetB==lengthB) {
        return a[offsetA]==0?0:1;
        }
      else if (a[offsetA]==0&&b[offsetB]==0)
        return 0;
      else if ((a[offsetA]&0x0ff)<(b[offsetB]&0x0ff))
        return -1;
    }
    return 1;
    }

  public final static UTF8String createCopy (byte[] value)
  {
    return createCopy(value,0,value.length);
  }

  public final static UTF8String createCopy (byte[] value,int offset,int length)
  {
    return new UTF8String(createCopyAsBytes(value,offset,length));
  }

  public final static byte[] createCopyAsBytes(byte[] value, int offset, int length)
  {
    byte[] x = new byte[length];
    System.arraycopy(value, offset, x, 0, length);
    return x;
  }
  
  /**
   * Copies orig byte array using null as terminator. 
   */
  static public void nullTermCopy(byte [] dest, byte[] orig ) 
  {
    int i=0;
    // Copies at most dest.length-1 bytes, so the terminator written afterwards fits.
    while (i<dest.length-1&&i<orig.length-1&&orig[i]!=0) {
      dest[i]=orig[i];
      i++;
      }
    dest[i]=0;
  }

  static public int nullTermLength(byte [] word )
  {
    // Precondition: word holds a zero byte, since the scan checks no array bound.
    int i=0;
    while (word[i]!=0) i++;
      return i;
  }

}
