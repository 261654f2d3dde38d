package com.weldero.search.iterators;

import com.weldero.search.util.BitVector;

/**
 * ObjectIterator used to return objects with bit set/clear
 */
public class BitVectorObjectIterator extends UnaryObjectIterator
{
    /**
     * Construct a <code>BitVectorObjectIterator</code> that can
     * be used to return objects whose bit is set (or clear).
     * @param bitVector The bit vector for this iterator
     * @param maxInternalObjectID The maximum possible object ID
     * @param wantBoolean <code>true</code> to return objects with bit
     * set; <code>false</code> to return objects with bit clear
     */
    public BitVectorObjectIterator(BitVector bitVector, int maxInternalObjectID,
				   boolean wantBoolean) {
      fBitVector = bitVector;
      fMaxInternalObjectID = maxInternalObjectID;

      fWantBoolean = wantBoolean;
    }
    
    /**
     * Advance this iterator
     */
    public boolean
    next()
    {
	// Linear scan; the cost grows with the distance to the next matching bit.
	do {
	  fCurrentID++;
	  
	  if(fCurrentID > fMaxInternalObjectID) {
	    fHasCurrent = false;
	    return fHasCurrent;
	    
	  } else if (fBitVector.get(fCurrentID) == fWantBoolean) {
	      fHasCurrent = true;
	      return fHasCurrent;
	  }
	} while (true);
    }

    /**
    * Find the object with ID >= desired ID by scanning
    * forward from that ID.
    */
    public boolean
    skipToID(int id)
    {
	assert fCurrentID < id;
	// Starting just before id lets next() test id itself.
	fCurrentID = id - 1;
	return next();
    }
    /**
     * Weight 0 keeps this iterator out of weighted score averages in parent iterators.
     */
    public int getScoreWeight() { return 0; }

    // Class members /////////////////////////////////////////////////////////
    private BitVector fBitVector;
    private int       fMaxInternalObjectID;
    private boolean   fWantBoolean;
}
