package com.weldero.search.util;

/**
 * A vector of bits rather than bytes
 *
 */
public class BitVector
{
  /**
   * Stores 32 bits per int. Bit id lives in word id>>5 at position id&31.
   */
  protected IntVector.Initialized array;
  protected int endOfArray = 0;
  protected boolean initValue;

  protected static final int mask = 31;

  /** Creates a vector with initial contents set to false. */
  public BitVector()
  {
    this(false);
  }

  /**
   * Creates a vector with initial contents set to value.
   *
   * @param value  New elements which are implied by the values passed to
   *               setLength(int) will be set to the value. For example
   *               creating a vector with a true value and if the length is
   *               is later increased based on a call to setLength(int)
   *               then the positions in the vector from which it was increased
   *               will be set to true, since this is the inital value of the vector.
   */
  public BitVector(boolean value)
  {
    this(new IntVector.Block(), value);
  }

  /** Instantiates a BitVector and sets initial contents to false.
   * @param initSize  The number of bits in the vector. This is a
   *                  hint as to where the array should be initialized.
   * @see #BitVector(boolean)
   */
  public BitVector(int initSize)
  {
    this(initSize, false);
  }

  /**
   * Creates a vector with initial contents set to passed value.
   *
   * @param initSize  The number of bits in the vector. This is a
   *                  hint as to where the array should be initialized.
   * @see #BitVector(boolean)
   */
  public BitVector(int initSize, boolean value)
  {
    this(new IntVector.Block(initSize), value);
  }

  /** Instantiates a BitVector and sets initial contents to false.
   * @param array an instance of Array to get the underlying representation
   *              of a BitVector instance.
   */
  public BitVector(IntVector.Initialized array)
  {
    this(array, false);
  }

  /** Instantiates a BitVector and sets initial contents to value.
   * @param array an instance of Array to get the underlying representation
   *              of a BitVector instance.
   */
  public BitVector(IntVector.Initialized array, boolean value)
  {
    this.initValue = value;
    // All-ones or all-zero words, so words added past the end read as the initial value.
    array.initValue = value?(~0):0;
    // The constructors drop existing contents. reset does not clear; it only sets the length.
    array.clear();
    this.array = array;
  }

  /** Reuses an Array and sets initial contents to value.
  * @param array an instance of IntVector to contain the underlying representation
  *              of a BitVector instance.
  * @param value  the value of any bits beyond the end of the vector.
  * @param size   The size of the vector to set.
  */
  public void reset(IntVector.Initialized array, boolean value, int size)
  {
    this.initValue = value;
    array.initValue = value?(~0):0;
    this.array = array;
    setLength(size);
  }

  public IntVector.Initialized getArray() {
    return array;
  }

  public boolean getInitValue() {
    return initValue;
  }

  /** This behaves the same as the Vector.size() method  */
  public int size() {
    return endOfArray;
  }

  public boolean isEmpty() {
     return endOfArray==0;
  }

  /** Behaves the same as Vector.addElement(Object) */
  public void add(boolean item) {
    push(item);
  }

  /** Behaves the same as Vector.setElementAt(Object, int), this is also
      used internally by all the other methods to set and extend the
      BitVector. Returns true if successful, false if it fails **/
  public boolean set(int id, boolean value)
  {
    if (id>=0) {
      // For example, id 37 gives word 1, bit 5.
      int aIndex = id >> 5;    // divide by 32.
      int iIndex = id & mask;  // shift id to the lower five bits
      // set the particular bit requested.
      int tmp = array.get(aIndex);
      if (value) {
        tmp |= (1 << iIndex);
      } else {
        // XOR with all ones is the complement, so only bit iIndex is cleared.
        tmp &= 0xFFFFFFFF ^ (1 << iIndex);
      }
      // Setting past the end extends the length. A negative id, or a failed set, returns false and
      // leaves the length unchanged.
      if (array.set(aIndex, tmp)) { // If the entry was successfully set
        if (id>=endOfArray) {
          endOfArray = id+1;
        }
        return true;
      }
    }
    return false;
  }

  /** Added for completness with the Vector class **/
  public void push(boolean item)
  {
    set(endOfArray, item);
  }

  /** Added for completness with the Vector class **/
  public boolean peek() {
    // On an empty vector this calls get(-1), which throws.
    return get(endOfArray-1);
  }

  /** Added for completness with the Vector class **/
  public boolean pop()
  {
    if (endOfArray == 0) {
      throw new ArrayIndexOutOfBoundsException();
    }
    boolean result = get(endOfArray-1);
    set(endOfArray-1, initValue);
    endOfArray--;
    return result;
  }

  /** Behaves the same as Vector.getElementAt(int), this is also used
   *  internally by all the other methods to get information. **/
  public boolean get(int id)
  {
    if (id<0) throw new ArrayIndexOutOfBoundsException();

    // Reads past the length return initValue instead of throwing.
    if (id>=endOfArray) return initValue;
    int aIndex = id >> 5;    // divide by 32
    int iIndex = id & mask;  // shift id to the lower five bits
    return (array.get(aIndex) & (1 << iIndex)) != 0;
  }

  /** Alters the size of the bitvector, any new bits initialized to the initial value **/
  public void setLength(int length) {
    int aLength = length >> 5;    // divide by 32.
    int iLength = length & mask;  // shift length to the lower five bits

    // Fills the unused tail of a partial last word with initValue, so later growth exposes no
    // stale bits. Length 40 keeps 2 words and fills bits 8 to 31 of word 1.
    if (iLength > 0) {
      array.setLength(aLength + 1);
      for(int i=iLength; i<32; i++)
        set((aLength << 5)+i, initValue);
    } else {
      array.setLength(aLength);
    }
    // This must come after the loop, because those set calls push endOfArray up to the word
    // boundary.
    endOfArray = length;
  }

  /** For completeness to correspond to the Vector class **/
  public void clear() {
    setLength(0);
  }

  /**
   * Four bytes for endOfArray plus one for initValue.
   */
  public long getSpace() {
    long result = 0;
    result += array.getSpace();
    // endOfArray
    result += 4;
    // initValue
    result += 1;
    return result;
  }
}
