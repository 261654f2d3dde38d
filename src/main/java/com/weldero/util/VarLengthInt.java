package com.weldero.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class that provides static methods for encoding and decoding int variable length integer values.
 *
 * The basic idea is that if the significant bits of an int fit in some number of bytes less than four,
 * we can save file space by writing those bytes to a stream, rather than always writing four bytes.
  <p>
  The integer is represented using 7 bits of each byte, and a high-order bit to mark added bytes.
 *
 */


public class VarLengthInt {
    
  /**
   * Reads a variable length integer written in LSB fashion, least significant bits first.
   *
   * @param result The result of the read operation.
   * @param in The stream to be read.
   * @return <code>false</code> if the stream was already at its end, <code>true</code> otherwise.
   */
  public static final boolean read (Reference.Int result, InputStream in ) throws java.io.IOException 
  {
    result.value = 0;
    int offset = 0;
    while (true) {
        // Offsets 0 to 28 cover five bytes; a sixth byte throws.
        if (offset>=35)
          throw new IOException("Variable length integer too long.");
      int b = in.read(); 
      // End of stream before any byte means no value; after part of a value it is an error.
      if (b==-1)
        if (offset==0)
          return false;
        else
          throw new IOException("End of input reading variable length integer.");
      // At offset 28 only the low four of the seven bits fit in an int; the rest shift out.
      result.value |= ((b&0x7f)<<offset);   // move 7 bits each time
      if ((b&0x80)==0)
        break;
      offset += 7;
      }
    return true;
  }

  /**
   * Writes a variable length integer.
   * Note that the int is written LSB first.
   *
   * @param value the integer to write.
   * @param out stream to write to.
   */
  public static final void write ( int value, OutputStream out ) throws java.io.IOException
  {
    while (true) {
      int b = value&0x7f;                 // remove all but the least significant 7 bits
      // The unsigned shift ends negative values after five bytes instead of looping; e.g. 300 is
      // written as AC 02.
      value >>>= 7;                     // prepare next step
      if (value == 0)                      
        {
        out.write(b);                     // mark end with zero sign
        break;
        }
      out.write(b|0x80);                  // set sign, indicating there are more bytes
      }
  }
    

  /**
   * Returns the number of bytes required the store the integer.
   * @param value  integer value to encode
   * @return number of bytes required to encode the value
   */
  public static final int getEncodedSize (int value) 
  {
    int size = 1;
    while (true) {
      value >>>= 7;                     // prepare next step
      if (value == 0)                      
        break;
      size++;
      }
    return size;
  }
 
  /**
   * LSB encoding.
   * @param value integer value to encode
   * @param to array to write encoded bytes to
   * @param offset index to begin write at
   * @return index after the last byte written
   */
public static final int encode (int value, byte[] to, int offset ) {
  while (true) {
    int b = value&0x7f;                 // remove all but the least significant 7 bits
    value >>>= 7;                     // prepare next step
    if (value == 0)                      
      {
      to[offset++]=(byte)b;                     // write in LSB order
      break;
      }
    to[offset++]=(byte)(b|0x80);                  // mark as continued
    }
  return offset;
  }

  /**
   * Decodes integer from buffer.
   *<p>
   * This method contains the assumption that the end portions of the byte array contain zeros.
   * @param from the byte array to decode from
   * @param offset the index of th starting byte
   * @return the decoded integer
   */
public static final int decode (byte[] from, int offset) 
{
  int
    value = 0,
    slide = 0;

  // Java bytes are signed, so a set continuation bit makes the byte negative. There is no length
  // bound: the scan stops only at a non-negative byte.
  while (from[offset]<0) {    // continued value
    value |= ((from[offset]&0x7f)<<slide);
    slide += 7;
    offset++;
    }
  // The last byte is non-negative and needs no mask. E.g. AC 02 gives 0x2C | 2<<7 = 300.
  return (value|from[offset]<<slide);
  }

  /**
   * Decodes integer from a byte array.  Leaves the offset set 
   * to the next character after this value.
   * This method contains the assumption that the end portions of the byte array contain zeros.
   * @param from the byte array to decode from
   * @param offset Reference to index of starting byte.  Offset value is assumed to be correct.
   * @return the decoded integer
   */
  public static final int decode (byte[] from, Reference.Int offset) 
  {
    int
      value = 0,
      slide = 0;
  
    while (from[offset.value]<0) {    // continued value
      value |= ((from[offset.value]&0x7f)<<slide);
      slide += 7;
      offset.value++;
      }
    // Leaves offset.value just past the final byte.
    return (value|from[offset.value++]<<slide);
    }
   
  /**
   * Counts values by their final, non-negative bytes and returns the index after the nInts-th one;
   * nInts of 0 or less returns offset+1.
   */
  public static final int skipValues (byte [] block, int offset, int nInts) 
  {
    while (true) {
      if (block[offset]>=0)
        nInts--;
      if (nInts<=0)
        return offset+1;
      offset++;
      }
  }
  

  /**
   * Encoded signed integer using the least significant bit to encode the
   * sign, allowing unsigned representation.
   * @param value signed integer to encode
   * @param to destination array
   * @param offset index into destination array
   * @return index after the last byte written 
   */
   public static final int encodeLSBSigned (int value, byte[] to, int offset) {
    long lsbSignedValue = convertSignToLSB(value);
    // Written with the long encoder, so it must be read back with decodeLSBSigned, not decode.
    return VarLengthLong.encodeLong(lsbSignedValue, to, offset);
  }
 
  
   
   /**
    * Decode integer encoded with <code>encodeLSBSigned</code>.
    * @param from source buffer
    * @param offset index into source buffer
    * @return signed integer that had been encoded
    */
  public static final int decodeLSBSigned (byte[] from, int offset) {
    
    long lsbSignedValue = VarLengthLong.decodeLong(from, offset);
    return convertSignToMSB(lsbSignedValue);
    
  }
  
  /**
   * Returns size required to store <code>VarLengthInt.encodeLSBSigned</code>.
   * @param value signed integer
   * @return bytes required to store encoded signed int
   */
  public static final int getEncodedSizeLSBSigned(int value) {
    
    long lsbSignedValue = convertSignToLSB(value);
    return VarLengthLong.getEncodedSize(lsbSignedValue);
    
  }
  
  /**
   * Convert signed value to lsb signed value.
   * @param value signed int
   * @return positive magnitude with bit shifted left and sign in right most bit.
   */
  private static final long convertSignToLSB(int value) {
    
    // Magnitude doubled with the sign in bit 0: 3 becomes 6 and -3 becomes 7. A long is used
    // because doubling large magnitudes exceeds the int range.
    return Math.abs((long)value) * 2L + (value<0?1:0);
    
  }
  
  /**
   * Convert lsb signed value back to a signed int.
   * @param value magnitude shifted left with sign in right most bit
   * @return signed int
   */
  private static final int convertSignToMSB(long value) {
    
    assert ((value>=0) && (value<=0x100000000L));
    
    // Inverse of convertSignToLSB: 6 gives 3 and 7 gives -3.
    return (int) (((value&0x1)==0L)?(value>>1):-(value>>1));
    
  }

}
