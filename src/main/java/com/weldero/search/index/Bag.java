/*
 * Holds per-index arrays of names, sizes, modification times and migration flags, plus compaction
 * settings and a candidate start, length and combined size, as public fields with no behaviour.
 */
package com.weldero.search.index;

public class Bag
{
	public String indexNames[];
	public long sizes[];
	public long modTime[];
	public boolean bMigratedIndex[];
	public int desiredMaximumNumberOfSubIndexes;
	public int compactEveryNDays;
	public int neighbouringIndexRatio;
	public int numberOfSubIndexes;
	public long lockOutSize;
	public int currentContentSizeInMBytes;
	public int accumulatorSizeInMBytes;
	public int maxContentSizeInMBytes;
	public long subIndexCapSizeInBytes;
	public long candidateCombinedSize;
	public int candidateStart;
	public int candidateLength;
	public String reason;
}
