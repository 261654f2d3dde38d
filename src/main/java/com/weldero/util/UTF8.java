package com.weldero.util;

/**
 * This class provides static methods for interpretation and conversion between 
 * UTF-8 and Strings. It assumes the UTF-8 encoding and uses a hard-coded algorithm
 * covering the one, two and three byte forms.
 * <P>
 * In addition, <code>convert(byte[])</code> returns <code>null</code> if the UTF-8 sequence is invalid.
 * <code>interpret(byte[])</code> attempts to make sense of the UTF-8 sequence regardless.
 * <P>
 */
public class UTF8
{

  /**
   * Converts a UTF-8 byte sequence to a string.
   * 
   * @param utf8         is the utf stream
   * @param offset       is the offset in byte
   * @param size         is the number of bytes to convert
   * @param processNulls when <code>false</code>, a null byte makes the conversion fail
   *
   * @return the converted string, or <code>null</code> if the sequence is invalid
   * 
   */
    protected static String convertUTF8toUCS2(final byte[] utf8, int offset,final int size, boolean processNulls) {
        // Each decoded char consumes at least one input byte, so size chars always suffice; the
        // string is cut to resultIndex at the end.
        final char[] resultBuffer = new char[size];
        int resultIndex = 0;
        
        int
          octet1,
          octet2,
          octet3,
          ibit            = 0;
        
        for (int i=offset,n=offset+size;i<n;) 
        {
            // Bytes are signed, so a byte of 0x80 or above arrives negative; the masks below test
            // only low bits and ignore the sign extension.
            octet1 = utf8[i++];
            if ((octet1&0x80) == 0x00) 
            {
              if (octet1 == 0) {
                // With processNulls a raw 0 byte becomes U+0000; without it the whole conversion
                // returns null.
                if (processNulls) { ibit = 0; }
                else return null;
              } else {
                ibit = octet1&0x0ff;
              }
            }
            else if ((octet1&0xe0) == 0xc0) 
            {
                if (i<n) {
                    octet2 = utf8[i++];
                    if ((octet2&0xc0) != 0x80) 
                    {
                        return null;
                    } else {
                      // Lead C0 followed by 80 decodes to 0 here, so the two-byte null written by
                      // convertUCS2toUTF8 comes back as U+0000 even when processNulls is false.
                      ibit = ((octet1&0x1f)<<6);
                      ibit += octet2&0x3f;
                    }
                } else {
                    return null;
                }
            }
            else if ((octet1&0xf0) == 0xe0) 
            {
                if (i<n) {
                    octet2 = utf8[i++];
                } else {
                    return null;
                }
                if (i<n) {
                    octet3 = utf8[i++];
                } else {
                    return null;
                }
                if (((octet2&0xc0) == 0x80) &&
                    ((octet3&0xc0) == 0x80)) {
                    ibit  = ((octet1&0x0f)<<12);
                    ibit += ((octet2&0x3f)<<6);
                    ibit += (octet3&0x3f);
                } else {
                    return null;
                }

            }
            else 
            {
                // Stray continuation bytes (10xxxxxx) and four-byte leads (F0 and above) are
                // rejected.
                return null;
            }
            resultBuffer[resultIndex++] = (char)ibit;
        }
        return new String(resultBuffer, 0, resultIndex);
    }


  /**
   * This function interprets UTF8.
   * Differ from convert, it attempts to make sense out of bytes regardless.
   * Null bytes and invalid sequences are skipped.
   * 
   * @param utf8   is the utf stream
   * @param offset is the offset in byte
   * @param size   is the number of bytes to interpret
   *
   * @return the interpreted string
   * 
   */
    protected static String interpretUTF8asUCS2(final byte[] utf8, int offset,final int size) {
        final char[] resultBuffer = new char[size];
        int resultIndex = 0;
        
        int
          octet1,
          octet2,
          octet3,
          ibit            = 0;
        
        for (int i=offset,n=offset+size;i<n;) 
        {
            octet1 = utf8[i++];
            if ((octet1&0x80) == 0x00) 
            {
            
              ibit = octet1&0x0ff;
  	          if (ibit == 0 )        // skip all 0
  	            continue;
            }
            else if ((octet1&0xe0) == 0xc0) 
            {
              if (i<n) {
                octet2 = utf8[i++];
                  if ((octet2&0xc0) != 0x80) 
                  {
                    // Step back so the byte that failed as a continuation is re-read as a new
                    // lead; only the lead is dropped.
                    i--;
                    continue;
                  } else {
                    ibit = ((octet1&0x1f)<<6);
                    ibit += octet2&0x3f;
                  }
              } else {
                // A two-byte lead as the final byte ends decoding, since nothing follows it.
                break;        // quit loop
              }
            }
            else if ((octet1&0xf0) == 0xe0) 
            {
              if (i<n) {
				        octet2 = utf8[i++];
			        } else {
				        break;
			        }
  			    if (i<n) {
                octet3 = utf8[i++];
  			    } else {
              // Only one byte followed the three-byte lead; it is re-read as a lead and the
              // three-byte lead is dropped.
              i--;
  		        continue;
  		      }
                if (((octet2&0xc0) == 0x80) &&
                  ((octet3&0xc0) == 0x80)) {
                  ibit  = ((octet1&0x0f)<<12);
                  ibit += ((octet2&0x3f)<<6);
                  ibit += (octet3&0x3f);
                } else {
                  // Both following bytes are re-read on their own, so only the lead is lost; e.g.
                  // E2 41 42 yields "AB".
                  i-=2;
                  continue;
                }

            }
            else 
            {            
              // Stray continuation bytes and four-byte leads are dropped one byte at a time.
              continue;
            }
            resultBuffer[resultIndex++] = (char)ibit;
        }
        return new String(resultBuffer, 0, resultIndex);
    }


 /**
  * Encodes the string as UTF-8 into the given buffer.
  * 
  * The resulting UTF-8 should always be 3 bytes max the Unicode value
  * 
  * @param wstr   is the string (16bits each UNICODE char)
  * @param result is the result stream
  * @param offset is the offset of the output (into byte)
  *
  * @return the number of bytes written.
 */
	protected static int convertUCS2toUTF8( String wstr, byte[] result, int offset )
	{
		// result needs room from offset for up to 3 bytes per char. A char in the surrogate range
		// is encoded on its own as three bytes, so a supplementary character becomes two
		// three-byte sequences.
		int  
			ibit,
			ilen   = offset,
			istrlen = wstr.length();
        
    for (int i=0;i<istrlen; i++)
    {
      ibit = wstr.charAt(i)&0x0ffff;
      if (ibit==0)   // null char is written as the two byte form C0 80
      {
        result[ilen++]    = (byte)0xc0;
        result[ilen++]    = (byte)0x80;
      }
      else if (ibit<=0x7f)  // 00 - 7F
      {
        result[ilen++]    = (byte)(ibit&0x0ff);
      }
      else if (ibit<=0x7ff)      // 80 - 7FF
      {
        // lead byte marker in the high byte, continuation marker in the low byte
        int lbase = 0xc080;
        // lowest 6 bits
        int oct1 = (ibit&0x3f);
        // upper 5 bits moved into the high byte
        int oct2 = (ibit<<2)&0x1f00;
        // For U+00E9: oct1 0x29, oct2 0x300, sum 0xC3A9, written as C3 A9.
        ibit = lbase+oct1+oct2;
        result[ilen++]  = (byte)((ibit>>8)&0x0ff);
        result[ilen++]  = (byte)(ibit&0x0FF);
      }
      else        // 800 - FFFF
      {
  
        int lbase = 0xe08080;
        int oct1 = (ibit&0x3f);      // lowest 6 bits
        int oct2 = (ibit<<2)&0x3f00; // next 6 bits into the middle byte
				int oct3 = (ibit<<4)&0xf0000;    // top 4 bits into the highest byte
        // For U+20AC: oct1 0x2C, oct2 0x200, oct3 0x20000, sum 0xE282AC, written as E2 82 AC.
        ibit = lbase+oct1+oct2+oct3;
        result[ilen++] = (byte)((ibit>>16)&0x0ff);
        result[ilen++]  = (byte)((ibit>>8)&0x0ff);
        result[ilen++] = (byte)(ibit&0x0ff);
      }
    }
    return ilen-offset;
  }

  protected static byte [] convertUCS2toUTF8( String wstr )
  {
		// Three bytes per char is the worst case, since a null char takes two; the result is then
		// copied down to the written length.
		final byte result []  = new byte [wstr.length()*3]; // maximum 3 bytes
		final int ilen        = convertUCS2toUTF8(wstr,result,0);
		final byte[] resultTrun     = new byte[ilen];
		System.arraycopy(result, 0, resultTrun, 0, ilen);
	  return (resultTrun);
  }

  protected static byte [] convertUCS2toUTF8ZeroAppend( String wstr )
  {
		// Embedded nulls are written as C0 80, so the appended 0 is the only zero byte in the
		// result.
		final byte result []  = new byte [wstr.length()*3+1]; // maximum 3 bytes
		final int ilen        = convertUCS2toUTF8(wstr,result,0);
		final byte[] resultTrun     = new byte[ilen+1];
		System.arraycopy(result, 0, resultTrun, 0, ilen);
		resultTrun[ilen] = 0;
	  return (resultTrun);
  }

	/**
   * Converts the given byte array to a string. A null byte anywhere in the array
   * makes the conversion fail.
   *
   * @param b           the byte array to interpret
   * 
   * @return            the converted string, or <code>null</code> if b is null or
   *                    cannot be interpreted as a valid UTF-8 string
   */
	public static String convert( byte[] b ) {
	  return convert(b,false);
  }
  
	/**
	 * Converts the given byte array to a string.
   * 
   * @param b             the byte array to interpret
   * @param processNulls  when set to "true", null bytes become part of the string;
   *                      when set to "false", a null byte makes the conversion fail
   *
   * @return            the converted string, or <code>null</code> if b is null or
   *                    cannot be interpreted as a valid UTF-8 string
   */
	public static String convert( byte[] b, boolean processNulls )
	{
    return (b==null)?null:convertUTF8toUCS2(b,0,b.length,processNulls);
  }
 

/**
 * Converts utf8 array segment to a string. 
 *
 * @param b           the buffer to interpret
 * @param offset      index of interpretation start.
 * @param length      number of bytes to interpret.
 * @return            the interpreted string, or <code>null</code> if b is null or
 *                    cannot be interpreted as a valid UTF-8 string
 */
  public static String convert( byte[] b, int offset, int length )
  {
    return (b==null)?null:convertUTF8toUCS2(b,offset,length,false);
  }

  /**
   * Interprets utf8 array as string. 
   * 
   * @param b           the buffer to interpret
   * @return            the interpreted string
   */
  public static String interpret( byte[] b ) {
    return (b==null)?null:interpretUTF8asUCS2(b,0,b.length);
  }
   
  /**
   * Interprets utf8 array segment as string. 
   *
   * @param b           the buffer to interpret
   * @param offset      index of interpretation start.
   * @param length      number of bytes to interpret.
   * @return            the interpreted string
   */
  public static String interpret( byte[] b, int offset, int length ) {
    return (b==null)?null:interpretUTF8asUCS2(b,offset,length);
  }


  /**
   * Converts the given string to a byte array. 
   * Strings containing "embedded" null characters have these characters map to the utf8 non-null null representation.
   * 
   * @param value       the string to convert
   * @return            utf8 representation of the string, or null if value was null
   */
  public static byte[] convert( String value ) {
    return (value==null)?null:convertUCS2toUTF8(value);
  }

  /**
   * A 0 terminator follows the encoding; the returned count includes it, so target needs up to
   * 3*length+1 bytes.
   */
  public static int convert(String value, byte[] target) {
    int length = convertUCS2toUTF8(value,target,0);
    target[length++] = 0;
    return length;
  }
   
  /**
   * The returned count is relative to offset and includes the terminator at offset+length.
   */
  public static int convert(String value, byte[] target, int offset) {
    int length = convertUCS2toUTF8(value,target,offset);
    target[offset+length++] = 0;
    return length;
  }
   

  /**
   * Converts the given string to a byte array. 
   * A null character is automatically appended. 
   * Strings containing "embedded" null characters have these characters map to the utf8 non-null null representation.
   * 
   * @param value       the string to convert
   * @return            utf8 representation of the string, or null if value was null
   */
  public static byte[] convertZeroAppend( String value ) {
    return (value==null)?null:convertUCS2toUTF8ZeroAppend(value);
  }
   
  /**
   * Decodes only the bytes before the first 0, or the whole array if there is none; invalid UTF-8
   * gives null.
   */
  public static String convertNullTerminated( byte [] value ) {
    int i=0;
    while (i<value.length&&value[i]!=0)i++;
    return convert(value,0,i);
    }
   
 /**
  * UTF8 strings cannot truncated just by using the String method due to multi-byte character encoding.
  * This method
  * will return a value including the last full character below the maxLen requested.
  */
  public static int truncateLength( byte [] data, int maxLen ) {
    int len = Math.min(maxLen,data.length);
    // Zero or negative maxLen, or empty data, gives 0.
    if (0>=len )
      return 0;
      
    // if len starts in the middle of or is the start of 
    // a multi-byte character we have to back up.
    
    int b = data[len-1];
    // Only the last kept byte is inspected. A trailing lead byte is dropped. A trailing
    // continuation byte preceded by a three-byte lead drops both. After a two-byte lead, or after
    // another continuation byte, the length stands. E.g. for data E2 82 AC 41, maxLen 2 gives 0
    // and maxLen 3 gives 3.
    if ((b&0x80)==0x80) {
      if ( (b&0xf0)==0xe0) {
        len--;
      } else if ( (b&0xe0)==0xc0) {
        len--;
      } else if ( (b&0xc0)==0x80 && len>1) {
        if ((data[len-2]&0xf0)==0xe0) 
          len-=2;
        else if ((data[len-2]&0xe0)!=0xc0) 
          len = Math.min(maxLen,data.length);                                    
      } else
        len = Math.min(maxLen,data.length);
    } 
    return len;
  }
   
  /**
   * Concatenates two byte arrays, potentially coming from utf8 strings. 
   * The maxLen parameter is used to ensure that the combined length does not exceed some maximum.
   * It also assures that the truncation correctly handles utf8 strings.
   * 
   * @param existing   a byte array, possibly already the result of a concatenation
   * @param appending  a second byte array
   * @param maxLen     the maximum number of bytes in the resulting array. -1 is no maximum.
   */
  public static byte[] concatenateByteArrays(byte[] existing, byte[] appending, int maxLen) 
  {
    // -1 means no maximum.
    if (-1 == maxLen)
      maxLen = Integer.MAX_VALUE;
      
    int existingLen = UTF8.truncateLength(existing,maxLen);
    // The existing array itself, not a copy, is returned when it exactly fills maxLen, and again
    // below when nothing can be appended.
    if (existingLen==maxLen && existingLen==existing.length)
      return existing;
       
    // When existing alone exceeds maxLen, appending is ignored and existing is cut at a character
    // boundary.
    if (existing.length>maxLen) {
      byte[]  truncatedExisting = new byte[existingLen];
      System.arraycopy(existing, 0, truncatedExisting, 0, existingLen );
      return truncatedExisting;
    }
      
    // Appending is cut to the remaining room at a character boundary; e.g. maxLen 5, a 3-byte
    // existing and appending E2 82 AC leave room 2, which truncates to 0.
    int appendLen = UTF8.truncateLength(appending,Math.min(appending.length,maxLen-existingLen));
    if (0==appendLen) 
      return existing;
    
    int newLen = Math.min(existingLen+appendLen,maxLen);
    
    byte[]  retVal = new byte[newLen];
    // Copying existingLen rather than existing.length drops a trailing lead byte that
    // truncateLength removed.
    System.arraycopy(existing, 0, retVal, 0, existingLen );
      System.arraycopy(appending, 0, retVal, existingLen, newLen-existingLen );
      return retVal;
  }

  /**
   * returns the number of characters of the unicode portion
   * whose UTF8 equivalent fits in the available buffer size
   * 
   * @param s           Unicode string
   * @param start       index of starting char
   * @param end         index of ending char
   * @param UTF8BufferSize  available size in utf8 buffer
   * @return            number of characters from start that fit in {@code UTF8BufferSize} bytes
   */
  public static int getLength(String s,int start, int end,int UTF8BufferSize ) {
    // must be 0x0001 - 0xFFFF
    int ibit;
    int i;    
    // Uses the same per-char byte counts as convertUCS2toUTF8. E.g. budget 4 with a, U+00E9,
    // U+20AC leaves 3, then 1, then -2, so 2 chars fit.
    for (i=start;i<end;i++) {
      ibit = s.charAt(i)&0x0FFFF;
      if (ibit==0)
        UTF8BufferSize-=2;
      else if (ibit<=0x7f)
        UTF8BufferSize-=1;
      else if (ibit<=0x7ff) {
        UTF8BufferSize-=2;
      } else {
        UTF8BufferSize-=3;
      }
      if (UTF8BufferSize<0) // end
        break;
    }
    return i-start;  
    }
   
   	/**
	 * This function converts a UTF-8 byte buffer to a unicode char buffer.
	 * Returns the number of chars written, or -1 if the sequence is invalid or contains a null byte.
	 */
	public static int    convert( byte[] utf8, int offset, int size, char[] target )
	{
		// target needs room for size chars from index 0; when -1 is returned some chars may
		// already have been written.
		int
			octet1,
			octet2,
			octet3,
			ibit            = 0;

    int resultIndex = 0;

		for (int i=offset,n=offset+size;i<n;) 
		{
			octet1 = utf8[i++];
			if ((octet1&0x80) == 0x00) 
			{
			  // There is no option to keep raw 0 bytes, but C0 80 still decodes to U+0000.
			  if (octet1 == 0)
          return -1;

			  ibit = octet1&0x0ff;
			}
			else if ((octet1&0xe0) == 0xc0) 
			{
			  if (i<n) {
				  octet2 = utf8[i++];
			  } else {
				  return -1;
			  }
			  if ((octet2&0xc0) != 0x80) 
			  {
				  return -1;
			  } else {
				  ibit = ((octet1&0x1f)<<6);
				  ibit += octet2&0x3f;
			  }
			}
			else if ((octet1&0xf0) == 0xe0) 
			{
				if (i<n) {
					octet2 = utf8[i++];
				} else {
					return -1;
				}
				if (i<n) {
					octet3 = utf8[i++];
				} else {
					return -1;
				}
				if (((octet2&0xc0) == 0x80) &&
					((octet3&0xc0) == 0x80)) {
					ibit  = ((octet1&0x0f)<<12);
					ibit += ((octet2&0x3f)<<6);
					ibit += (octet3&0x3f);
				} else {
					return -1;
				}

			}
			else 
			{
			  return -1;
			}
			target[resultIndex++]=(char)ibit;
		}
		return resultIndex;
	}
   
  /**
   * input   
   *    utf8
   *    offset -> points to first byte of a sequence of utf8 encoded characters
   *    size   -> length in utf8 bytes of that sequence 
   * returns
   *    the number of unicode characters in the portion of the utf8 buffer,
   *    or -1 if the sequence is invalid
   */
  public static int    getCharacterCount( byte[] utf8, int offset, int size )
  {
    int
      octet1,
      octet2,
      octet3,
      length          = 0;

    for (int i=offset,n=offset+size;i<n;) 
    {
      octet1 = utf8[i++];
      // A raw 0 byte fails the count, while the two-byte form C0 80 counts as one char.
      if (octet1 == 0)      // 0 not allowed in UTF8 string buffer
        return -1;

      if ((octet1&0x80) == 0x00) 
      {
        // single byte character
      }
      else if ((octet1&0xe0) == 0xc0) 
      {
        if (i<n) {
          octet2 = utf8[i++];
          if ((octet2&0xc0) != 0x80) 
          {
            return -1;
          }
        } else {
          return -1;
        }
      }
      else if ((octet1&0xf0) == 0xe0) 
      {
        // A three-byte lead needs two more bytes inside the range.
        if (i<n-1) {
          octet2 = utf8[i++];
          octet3=utf8[i++];
          if (((octet2&0xc0) != 0x80) || ((octet3&0xc0) != 0x80))
            return -1;
        } else {
          return -1;
        }
      }
      else 
        return -1;
      length++;
    }
    return length;
  }

}
