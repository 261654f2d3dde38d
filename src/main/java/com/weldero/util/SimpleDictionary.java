/*
 * Maps byte strings, held as UTF-8, to integer IDs and counts how many times each string was
 * added. A hash map from Key to ID gives lookup, while two parallel arrays indexed by ID hold each
 * string's bytes and its count. The add methods funnel through privateAdd, which either bumps an
 * existing count or assigns the next ID and grows the arrays by doubling. The reset methods
 * rebuild the map and arrays from raw arrays or from another dictionary's iterator, and MyIterator
 * walks the entries in unsigned byte order.
 */
package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 ************************************************************************
 ************************************************************************
 This class maps strings (held as UTF-8 bytes) to IDs.
 For each string encountered we keep a count of the number of times it
 has been seen.
 ************************************************************************
 ************************************************************************
 **/
public class SimpleDictionary
	implements Dictionary
{
	/**
	 * Wraps a byte sequence so it can serve as a hash map key compared by content rather than by
	 * array identity.
	 */
	private static class Key
	{
		/**
		 * Copies the given range, so later changes to the caller's buffer do not alter a stored
		 * key.
		 */
		Key(byte[] buf, int start, int length)
		{
			fBytes = new byte[length];
			System.arraycopy(buf, start, fBytes, 0, length);
		}
		Key(String s)
		{
			// A null string becomes the empty key, so null and "" map to the same entry.
			if(s == null) { fBytes = new byte[0]; }
			else { fBytes = UTF8.convert(s); }
		}
		byte[] getBytes() { return fBytes; }
		String getString() { return UTF8.convert(fBytes); }
		int length() { return fBytes.length; }

		/**
		 * Folds the signed bytes with multiplier 17, so {1,2} hashes to 1*17+2 = 19; overflow
		 * simply wraps, which only affects distribution.
		 */
		public int hashCode() {
			int t = 0;
			for(int i = 0; i < fBytes.length; i++) {
				t = t*17 + fBytes[i];
			}
			return t; 
		}
		public boolean equals(Object o) {
			if(!(o instanceof Key)) return false;
			Key k = (Key)o;
			if(k.fBytes.length != fBytes.length) return false;
			for(int i = 0; i < fBytes.length; i++) {
				if(k.fBytes[i] != fBytes[i]) return false;
			}
			return true;
		}
		private byte[] fBytes; 
	}
	
	public SimpleDictionary()
	{
	}

	public void clear() { fMap.clear(); fNObjects = 0; }
	
	/**
	Recreate a dictionary from parallel arrays of UTF-8 keys and counts.
	The position of each key is used as its ID.
	**/
	public void reset(byte[][] keys, int[] counts)
	{	if(keys.length != counts.length) {
			// keys and counts are parallel, so key i gets ID i and count counts[i].
			throw new SearchRuntimeException("Internal Error.");
		}
		fNObjects = keys.length;
		fMap.clear();
		
		// The arrays are only replaced when too small; larger existing arrays are reused as they
		// are.
		if(fValues.length < fNObjects) {
			fValues = new byte[fNObjects][];
			fCounts = new int[fNObjects];
		}
		for(int i = 0; i < fNObjects; i++) {
			byte[] b = keys[i];
			// fMaxUTF8Length is only raised, never lowered, by resets or clear.
			if(fMaxUTF8Length < b.length) fMaxUTF8Length = b.length;
			Key key = new Key(b, 0, b.length);
			fMap.put(key, new Integer(i));
		}
		fFirstFree = -1;
		// The key arrays themselves are stored by reference, not copied.
		System.arraycopy(keys, 0, fValues, 0, fNObjects);
		System.arraycopy(counts, 0, fCounts, 0, fNObjects);
	}

	/**
	Recreate a dictionary from another one.
	**/
	public void reset(Dictionary dict)
	{
		fMap.clear();
		fNObjects = 0;
		int sz = dict.size();
		if(fValues.length < sz) {
			fValues = new byte[sz][];
			fCounts = new int[sz];
			Arrays.fill(fValues, null);
		}
		// Clearing slots means an ID that the source does not use reads as null, which
		// getCount(int) and fillBufferWithContent report as 0.
		Arrays.fill(fValues, null);
		UTF8Iterator i = dict.getUTF8Iterator();
		while(i.next()) {
			int length = i.getLength();
			int id = i.getID();
			int count = i.getCount();
			if(fMaxUTF8Length < length) fMaxUTF8Length = length;
			Key key = new Key(i.getBuffer(), i.getStart(), length);
			fMap.put(key, new Integer(id));
			fValues[id] = new byte[length];
			System.arraycopy(i.getBuffer(), i.getStart(), fValues[id], 0, length);
			fCounts[id] = count;
			// fNObjects ends one past the highest ID seen, so with sparse IDs indexRange can
			// exceed size.
			if(fNObjects <= id) fNObjects = id + 1;
		}
		fFirstFree = -1;
	}

	/**
	Recreate the dictionary from null-terminated UTF-8 keys, preserving
	the given ID's. Stops at the first null key.
	**/
	public void reset(byte[][] keys, int[] ids, int[] counts)
	{
		if(keys.length != ids.length || keys.length != counts.length) {
			throw new SearchRuntimeException("Internal Error.");
		}
		fMap.clear();
		fNObjects = 0;
		if(fValues.length < keys.length) {
			fValues = new byte[keys.length][];
			fCounts = new int[keys.length];
			Arrays.fill(fValues, null);
		}
		Arrays.fill(fValues, null);
		// Each key must contain a zero byte, which ends the string; the first null key ends the
		// whole loop.
		for(int i = 0; i < keys.length && keys[i] != null; i++) {
			int id = ids[i];
			// Despite the name, this is the entry's count taken from the parallel counts array.
			int length = counts[i];
			byte[] p = keys[i];
			int len = 0;
			while(keys[i][len] != 0) len++;
			if(fMaxUTF8Length < len) fMaxUTF8Length = len;
			Key key = new Key(p, 0, len);
			fMap.put(key, new Integer(id));
			fValues[id] = new byte[len];
			System.arraycopy(p, 0, fValues[id], 0, len);
			fCounts[id] = length;
			if(fNObjects <= id) fNObjects = id + 1;
		}
		fFirstFree = -1;
	}


	
	/**
	 * Returns the existing ID and increments its count, or assigns a new ID with count 1.
	 */
	private int privateAdd(Key key)
	{	Object v = fMap.get(key);
		if(v == null) {
			if(key.length() > fMaxUTF8Length) fMaxUTF8Length = key.length();
			// A non-negative fFirstFree names a free slot whose fCounts entry holds the next free
			// slot, forming a linked list through the counts array.
			int x = fFirstFree;
			if(x < 0) {
				x = fNObjects++;
			} else {
				fFirstFree = fCounts[x];
			}
			fMap.put(key, new Integer(x));
			// The arrays double when the ID count reaches capacity; with 32 slots, adding ID 31
			// makes fNObjects 32 and grows them to 64.
			if(fNObjects >= fValues.length) {
				byte[][] tmp = new byte[fValues.length*2][];
				System.arraycopy(fValues, 0, tmp, 0, fValues.length);
				fValues = tmp;
				fCounts = GeneralUtils.changeIntArraySize(fCounts, fCounts.length*2);
			}
			fValues[x] = key.getBytes();
			fCounts[x] = 1;
			return x;
		} else {
			int x = ((Integer)v).intValue();
			fCounts[x]++;
			return x;
		}
	}

	/**
	Add a string to the dictionary and return an ID.
	**/
	public int add(String s)
	{
		return privateAdd(new Key(s));
	}

	/**
	Add a token in the form of utf8 bytes to the dictionary and return
	an ID.
	**/
	public int add(byte[] buff, int start, int length)
	{
		return privateAdd(new Key(buff, start, length));
	}

	/**
	Add the contents of another dictionary to this dictionary. This does
	not reset the existing contents.

	Return an int array that maps ID's in the source dictionary to the
	resulting ID's.
	**/
	public int[] add(Dictionary src)
	{
		int[] map = new int[src.size()];
		UTF8Iterator i = src.getUTF8Iterator();
		while(i.next()) 
		{	int newID = add(i.getBuffer(), i.getStart(), i.getLength());
			// add already counted one occurrence, so adding count-1 transfers the full source
			// count: an existing 3 plus a source 5 ends at 8.
			fCounts[newID] += i.getCount()-1;
			// The map is sized by src.size(), so source IDs must be below that size.
			map[i.getID()] = newID;
		}
		return map;
	}

	private int getID(Key key)
	{
		Integer i = (Integer)fMap.get(key);
		return i == null ? -1 : i.intValue();
	}
	public int getID(String s)
	{
		return getID(new Key(s));
	}
	public int getID(byte[] utf8Bytes, int start, int length) {
		return getID(new Key(utf8Bytes, start, length));
	}

	private boolean contains(Key key)
	{
		return fMap.containsKey(key);
	}
	public boolean contains(String s)
	{
		return fMap.containsKey(new Key(s));
	}
	public boolean contains(byte[] utf8Bytes, int start, int length) {
		return contains(new Key(utf8Bytes, start, length));
	}
	
	private int getCount(Key key)
	{
		int id = getID(key);
		return id >= 0 ? fCounts[id] : 0;
	}
	public int getCount(String s)
	{
		return getCount(new Key(s));
	}
	public int getCount(byte[] utf8Bytes, int start, int length) {
		return getCount(new Key(utf8Bytes, start, length));
	}
	public int getCount(int id) {
		// Gives 0 for out-of-range IDs and for empty slots.
		return id < 0 || id >= fNObjects || fValues[id] == null ? 0 : fCounts[id];
	}
	public String get(int id) { return id < 0 || id >= fNObjects ? null : UTF8.convert(fValues[id]); }
	
	/**
	 * With addNull the buffer must hold the length plus one byte.
	 */
	public int fillBufferWithContent(int id, byte[] buff, boolean addNull) {
		if(id < 0 || id >= fNObjects) return 0;
		byte[] b = fValues[id];
		if(b == null) return 0;
		System.arraycopy(b, 0, buff, 0, b.length);
		if(addNull) buff[b.length] = 0;
		return b.length;
	}
	
	public int fillBufferWithContent(int id, char[] buff, boolean addNull) {
		if(id < 0 || id >= fNObjects || fValues[id] == null) return 0;
		int len = UTF8.convert(fValues[id], 0, fValues[id].length, buff);
		if(addNull) buff[len] = 0;
		return len;
	}
	public byte[] getUTF8(int id) { return id < 0 || id >= fNObjects ? null : fValues[id]; }
	/**
	 * One past the highest assigned ID, used to bound loops over IDs.
	 */
	public int indexRange() { return fNObjects; }

	/**
	 * Number of distinct strings, which may be less than indexRange when IDs are sparse.
	 */
	public int size() { return fMap.size(); }

	public int getMaximumUTF8Length() { return fMaxUTF8Length; }
	
	private static class MyComparator 
		implements Comparator
	{
		public int compare(Object o1, Object o2) {
			Key k1 = (Key)o1;
			Key k2 = (Key)o2;
			byte[] b1 = k1.getBytes();
			byte[] b2 = k2.getBytes();
			int i = 0;
			int end = Math.min(b1.length, b2.length);
			while(i < end && b1[i] == b2[i]) { i++; }
			// Bytes are compared unsigned, so 0x7F sorts before 0x80 (127 - 128 = -1) and UTF-8
			// order matches code point order.
			if(i < end) return (b1[i]&0xFF) - (b2[i]&0xFF);
			if(b1.length == b2.length) return 0;
			// When one key is a prefix of the other, the shorter key comes first.
			return b1.length < b2.length ? -1 : 1;
		}
	}
	static MyComparator sCompare = new MyComparator();
	
	private class MyIterator
		implements UTF8Iterator
	{
		public MyIterator() {
			// Iterate over the keys in unsigned byte order.
			fTokens = new Key[size()];
			// The keys are snapshotted and sorted at construction, while IDs are looked up in the
			// live map during next.
			Iterator i = fMap.keySet().iterator();
			int j = 0;
			while(i.hasNext()) {
				fTokens[j] = (Key)i.next();
				j++;
			}
			Arrays.sort(fTokens, sCompare);
			fPos = -1;
		}
		public boolean next() {
			if(++fPos >= fTokens.length) return false;
			fToken = fTokens[fPos];
			fID = ((Integer)fMap.get(fToken)).intValue();
			fLength = fToken.length();
			// The buffer is reused for every entry, so callers copy what they need before calling
			// next again. It grows as needed to hold the key bytes plus the terminating zero.
			if(fBuffer.length < fLength + 1) fBuffer = new byte[fLength + 1];
			System.arraycopy(fToken.getBytes(), 0, fBuffer, 0, fLength);
			fBuffer[fLength] = (byte)0;
			return true;
		}
		/**
		 * Reads the live counts array, so it reflects adds made after the iterator was created.
		 */
		public int getCount() { return fCounts[fID]; }
		public int getID() { return fID; }
		public byte[] getBuffer() { return fBuffer; }
		public int getStart() { return 0; }
		public int getLength() { return fLength; }
		private Key fToken;
		private Key[] fTokens; 
		private int fLength;
		private int fID;
		private int fPos;
		private byte[] fBuffer = new byte[256];
	}
	public UTF8Iterator getUTF8Iterator() {
		return new MyIterator();
	}
	public long getSpace() {
		// fields and both arrays, a fixed overhead, and an estimate per map entry
		return 4 * (3 + fCounts.length + fValues.length) + 120 + fMap.size() * 74;
	}

	public void profile(ProfileType type, Profile profile) {
		throw new SearchRuntimeException("the Profileable interface is not implemented for SimpleDictionary");
	}
	
	private Map fMap = new HashMap();
	/**
	 * Both arrays are indexed by ID and grow together so their lengths stay equal.
	 */
	private byte[][] fValues = new byte[32][];
	private int[] fCounts = new int[32];
	private int fFirstFree = -1;
	private int fNObjects = 0;
	private int fMaxUTF8Length;
}
