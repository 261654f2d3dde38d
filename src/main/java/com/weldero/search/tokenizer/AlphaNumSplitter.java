/*
 * Records a sequence of 0/1 parts as a run-length byte list in which each byte holds a run of
 * alternating values. In each byte, bit 7 marks the final byte, bit 6 gives the value the run
 * starts with, and the low six bits give the run length minus one (1 to 64). appendPart extends
 * the last byte while the new value alternates with the previous one and the byte is not full;
 * otherwise it starts a new byte. The byte-array constructor reads such a list back and recounts
 * the zeros and ones. get, getIterator and getBlockIterator all decode the same fData, and fNParts
 * decides whether it holds anything.
 */
package com.weldero.search.tokenizer;

import com.weldero.search.util.store.BlockIterator;
import com.weldero.search.util.store.SingleBlockIterator;
import com.weldero.util.IntIterator;

/////////////////////////////////////////////////////////////////////////////
//
//       FILE  : AlphaNumSplitter.java
//
//  DESCRIPTION: alpha-numeric-based splitter.
//
/////////////////////////////////////////////////////////////////////////////
public class AlphaNumSplitter implements Splitter {

    
    /**
     * fLast is the value of the most recent appendPart, fNBytes the number of bytes of fData in
     * use, and fNParts stays equal to fN0s + fN1s.
     */
    private int fLast, fNParts, fNBytes, fN1s, fN0s;
    /**
     * Its length matches fNBytes; with no parts it holds either one placeholder byte (default
     * constructor) or none (empty export).
     */
    private byte [] fData ;
    
    //=========================
    //constructors and helpers
    //=========================
    public AlphaNumSplitter() {
    	fN0s = 0;
		fN1s = 0;
		fNParts = 0;
		fNBytes = 1;
		// One placeholder byte lets the first appendPart write fData[0] directly; it is not
		// exported or iterated while fNParts is 0.
		fData = new byte[1];
	}

    // export constructor
    public AlphaNumSplitter(byte [] aData,int i) {
    	
    	if (aData.length == 0) {
			
			// An empty array leaves fNBytes, fNParts and both counts at 0, so getBlockIterator
			// exports nothing.
			fData = aData;
			return;
		}
		// i is where this splitter's bytes begin inside aData; reading continues until a byte with
		// the last mark, so aData must contain one from there on.
		int offset = i;
        fNBytes = 0;
        while(true) {
            fNBytes++;
            int n = getCount(aData[i]);
            // A run of n alternating values holds ceil(n/2) copies of its start value and
            // floor(n/2) of the other: for n = 3 starting at 0 (0,1,0), nis0 = 2 and nis1 = 1.
            int nis1 = n/2;
            int nis0 = n-nis1;
            // For a run that starts at 1 the two counts swap roles.
            if (getStartState(aData[i]) == 0) {
                fN0s+=nis0;
                fN1s+=nis1;
            } else {
                fN0s+=nis1;
                fN1s+=nis0;
            }
            // The byte with bit 7 set is counted before the loop stops, so it is part of the copy.
            if (isLast(aData[i])) break;
            i++;
        }
		
		fNParts = fN1s + fN0s;
		// Only this splitter's bytes are copied, starting at offset, so any data after them in
		// aData is not kept.
		fData = new byte[fNBytes];
		for(i = 0; i < fNBytes; i++)
			fData[i] = aData[offset++];
    }

    //++++++++++++++++++++++++++++++++
    //methods based on bitwise parsing
    //....(core bitwise methods)......

    //-----------------
    // return true iff di is last
    //-----------------
    private static boolean isLast(byte di) {
        // Bit 7 is the sign bit, so a negative byte is the final byte of the list.
        return di < 0;
    }

    //-----------------
    // get start state
    //-----------------
    private static int getStartState(byte di) {
        // Masking after the arithmetic shift drops the copied sign bits and leaves just bit 6.
        return (di >> 6) & 1;
    }

    private int getStartState(int n) {
        return getStartState(fData[n]);
    }

    //----------------------------------------------
    // get count (actual value is one greater than
    // stored value)
    //----------------------------------------------
    private static int getCount(byte di) {
        // Stored counts 0 to 63 therefore cover runs of 1 to 64 parts.
        return (di & 63) +1;
    }

    private int getCount(int n) {
        return getCount(fData[n]);
    }

    //-----------------
    // inc current byte count
    //-----------------
    private void incCount(int n) {
        // Adds one to the low six bits; appendPart checks isMaxCount first, so the add never
        // carries into bit 6.
        fData[n] = (byte)(fData[n]+1);
    }

    // ------------
    // return true if current byte is full
    // ------------
    private boolean isMaxCount(int n) {
        // A stored count of 63 means the byte already holds 64 parts.
        return (fData[n] & 63) == 63;
    }

    //=============================
    //Partition interface methods
    //=============================

    //-----------------
    public BlockIterator getBlockIterator() {
    //-----------------
        return new SingleBlockIterator(fData,0,fNParts > 0 ? fNBytes : 0);
    }

    //=============================
    //Splitter interface methods
    //=============================
    
    //-----------------
    public void appendPart(int which) {
    //-----------------
        if (fNParts == 0) {
            // (which+2)<<6 sets bit 7, and for which = 1 also bit 6: 1 gives 0xC0 and 0 gives
            // 0x80, both with stored count 0, that is one part.
            fData[0] = (byte)((which+2)<<6);
        } else {
            //...not first character
            if (which == fLast || isMaxCount(fNBytes - 1)) {
                //...new non-adjacent byte
                byte t[] = new byte[fNBytes+1];

                //...clear the last-byte mark before appending another
                fData[fNBytes-1] &= 127;
                // A repeat of the previous value cannot alternate inside the current byte, so it
                // opens a new run, as does a full byte; appending 1,0,1,1 gives one byte of count
                // 3 starting at 1, then a new byte for the last 1, which takes over the last mark.
                System.arraycopy(fData,0,t,0,fNBytes);
                fData = t;
                fData[fNBytes++] = (byte)((which+2)<<6);
            } else {
                //...continuous run
                incCount(fNBytes - 1);
            }
        }
        // The next appendPart compares against this value, so it is updated on every append.
        fLast = which;

        // Any value other than 1 is counted as a zero.
        if (which == 1) fN1s++;
        else fN0s++;
        fNParts++;
    }
    
    //-----------------
    public int get(int n) {
    //-----------------
        int i = 0;
        int x = getCount(i);

        // Whole runs are skipped until n is an offset inside byte i; n must be below the number of
        // parts, since the loop does not check the end of fData.
        while (n >= x) {
            n -= x;
            i++;
            x = getCount(i);
        }
        int ss = getStartState(i);
        // Parts alternate inside a byte, so an even offset gives the start state and an odd one
        // its opposite; with runs (0,1,0) and (0,1), get(3) skips 3, lands at offset 0 of the
        // second byte and returns 0.
        if (n % 2 == 0) return ss;
        else return 1-ss;
    }

    /**
     * Walks the runs in order: fPos is the 1-based index of the byte being read, fPosInByte how
     * many of its parts have been returned, and fCurrent the value the next call returns.
     */
    private class Iterator implements IntIterator {		
		byte [] fBytes;
		int fPos,fNInCurrentByte,fPosInByte,fCurrent;
		
		//=== constructors and public methods (overridden) ===
		protected Iterator(byte [] aBytes) {
			
			fBytes = aBytes;
			fPos = 1;
			fPosInByte = 0 ; //nothing read yet
			// With an empty array the count stays 0 and fPos 1 is already past the end, so hasNext
			// is false at once.
			if (aBytes.length > 0) {
				
				fNInCurrentByte = getCount(fBytes[0]);
				fCurrent = getStartState(fBytes[0]);
			}			
		}
		
		public boolean hasNext() {
			
			return fPos < fBytes.length || fPosInByte < fNInCurrentByte;
		}
		
		public int next() {

			int result = fCurrent;
			
			// Inside a byte each returned part flips fCurrent for the next one; once the byte's
			// count is used up, the next byte's start state is returned directly and fPosInByte
			// restarts at 1.
			if (++fPosInByte <= fNInCurrentByte)
				
				fCurrent = 1 - fCurrent; // consume the next bit(char) from fBytes[fPos-1]
			else if (++fPos<=fBytes.length)
				{
				fNInCurrentByte = getCount(fBytes[fPos - 1]); //advance to next byte
				result = getStartState(fBytes[fPos - 1]);
				fCurrent = 1 - result;
				fPosInByte = 1;
				}
			return result;
		}
	}
	
	
    public IntIterator getIterator() {
        // With no parts an empty array is used, because the placeholder byte would otherwise
        // decode as one part.
        return new Iterator(fNParts > 0 ? fData : new byte[0]);
    }
    
    //====================================
    //general (noninterface) method(s)
    //====================================
    
    //-----------------
    // get a count of '1's
    //-----------------
    protected int getNumberOf1s() {
        return fN1s;
    }
    
    //-----------------
    // get a count of '0's
    //-----------------
    protected int getNumberOf0s() {
        return fN0s;
    }

    //-----------------
    // get [actual] size
    //-----------------
    protected int getSpaceUsed() {
        // Counts array bytes, including the placeholder byte of an empty splitter.
        return fData.length;
    }
}
