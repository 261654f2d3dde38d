package com.weldero.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Utility methods to support externalization of data structures.
 * 
 */
public class ExternalizeUtils
    {  
    /** 
     * Write out java int in a variable byte format.
     * <p>
     * Many integers are small, and the high order bytes are 0, so they
     * take fewer bytes in this format.
     * 
     * @param out to write out to.
     * @param value to get the bits from.
     * 
     * @throws IOException
     */
    public static void writeVarInt(ObjectOutput out, int value)
    throws IOException
        {
        // Widened to long so that -v * 2 + 1 cannot overflow for Integer.MIN_VALUE. Examples: 1 ->
        // 2, -1 -> 3, 300 -> 600, which is written as D8 04.
        long v = value;
        if (v < 0) 
            v = -v * 2 + 1; // odd number marks a negative value.
        else
            v = v * 2;  // even number marks a non-negative value.
        // write 7 bit groups, with the high bit set if another
        // byte follows.
        while (v >= 0x80)
            {
            out.write((byte)((v & 0x7F) | 0x80));
            v >>= 7;
            }
        out.write((byte) v); // the last byte
        }
    
    /** 
     * Reverse of writeVarInt
     * @param in to read data from
     * 
     * @throws IOException
     * @return value read
     */
    public static int readVarInt(ObjectInput in)
    throws IOException
        {
        byte bx;
        long answer = 0;
        long fin;
        int power = 0;
        do
            {
            bx = in.readByte();
            // Groups arrive low 7 bits first. A negative byte means its high bit is set and
            // another byte follows.
            fin = (long) bx & 0x7F;
            answer += fin << power;
            power += 7;
            }
        while (bx < 0); // equiv to leading bit is set
        if ((answer & 0x1) != 0) // 1 = negative.
             answer = -(answer>>1); 
        else
            answer = answer>>1;
        // Any value written by writeVarInt decodes back into int range.
        return (int) answer;
        }
    }
