package com.weldero.util;

/**
 * A class that provides static methods for encoding and decoding long variable length integer values.
 *
 * The basic idea is that if the significant bits of a long integer fit in some number of bytes less than 8,
 * we can save file space by writing those bytes to a stream, rather than always writing 8 bytes.
 *
 *
  */
public class VarLengthLong {

   /**
   * Returns the number of bytes required the store the long integer.
   * @param value  integer value to encode
   * @return number of bytes required to encode the value
   */
  public static final int getEncodedSize (long value) 
  {
    // Mirrors encodeLong; negative values take 10 bytes, since 64 bits need ten 7-bit groups.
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
   * @param value long integer value to encode
   * @param to array to write encoded bytes to
   * @param offset index to begin write at
   * @return index after the last byte written
   */
public static final int encodeLong (long value, byte[] to, int offset ) {
  while (true) {
    long b = value&0x7fL;                 // remove all but the least significant 7 bits
    // The unsigned shift ends the loop for negative values after ten bytes.
    value >>>= 7;                     // prepare next step
    if (value == 0)                      
      {
      to[offset++]=(byte)b;                     // write in LSB order
      break;
      }
    to[offset++]=(byte)(b|0x80L);                  // mark as continued
    }
  return offset;
  }

  /**
   * Decodes integer from buffer.
   *<p>
   * This method contains the assumption that the end portions of the byte array contain zeros.
   * @param from the byte array to decode from
   * @param offset the index th starting byte
   * @return the decoded integer
   */
public static final  long decodeLong (byte[] from, int offset) 
{
  long
    value = 0;
  int
    slide = 0;

  while (from[offset]<0) {    // continued value
    // The cast to long comes before the shift; an int shift would wrap at 32 bits and corrupt the
    // upper groups.
    value |= ((long)(from[offset]&0x7f)<<slide);
    slide += 7;
    offset++;
    }
  return (value|(long)from[offset]<<slide);
  }

}
