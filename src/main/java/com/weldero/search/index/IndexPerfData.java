/*
 * Carries a serializable snapshot of index size and memory figures, each as a current/maximum pair
 * in megabytes. It turns the content and metadata pairs into whole-number usage percentages and
 * formats all the figures as one log line.
 */
package com.weldero.search.index;

import java.io.Serializable;

public class IndexPerfData implements Serializable {
    public int fMaxContentSizeInMBytes;
    public int fCurrentContentSizeInMBytes;
    public int fCurrentAccumulatorMemoryInMBytes;
    public int fExpectedAccumulatorMemoryInMBytes;
    public int fMaxMetadataSizeInMBytes;
    public int fCurrentMetadataSizeInMBytes;
    public int fCurrentFreeMemoryInMBytes;
    public int fTotalMemoryInMBytes;
    public long fCurrentMetaLogSize, fMetaLogSizeDumpPoint;
    public IndexPerfData() {
    }
    /**
     * The memory, accumulator and metaLog fields stay at zero unless they are assigned directly.
     */
    public IndexPerfData(int maxContent, int curContent, int maxMetadata, int curMetadata) {
        fMaxContentSizeInMBytes = maxContent;
        fCurrentContentSizeInMBytes = curContent;
        fMaxMetadataSizeInMBytes = maxMetadata;
        fCurrentMetadataSizeInMBytes = curMetadata;
    }
    
    /**
     * The result is truncated, not rounded: 30 of 50 gives 0.6 and then 60. A zero maximum gives
     * Infinity, which the cast turns into Integer.MAX_VALUE, or NaN when the current value is also
     * zero, which the cast turns into 0.
     */
    public int getContentUsagePercentage() {
        float contentPercentage = (float)fCurrentContentSizeInMBytes / (float)fMaxContentSizeInMBytes;
        return (int)(contentPercentage * 100);
    }
    public int getMetadataUsagePercentage() {
        float metadataPercentage = (float)fCurrentMetadataSizeInMBytes / (float)fMaxMetadataSizeInMBytes;
        return (int)(metadataPercentage * 100);
    }
    /**
     * The fuller of the two areas sets the result, so 60% content and 80% metadata give 80.
     */
    public int getUsagePercentage() {
        return Math.max(getContentUsagePercentage(), getMetadataUsagePercentage());
    }
    
    /**
     * Each figure appears as current/maximum, for example "metadata 200/1000".
     */
    public String getLogMsg() {
        return 
            "freememory " + fCurrentFreeMemoryInMBytes + "/" + fTotalMemoryInMBytes + " metadata " +
            fCurrentMetadataSizeInMBytes + "/" + fMaxMetadataSizeInMBytes + " accumulator " +
            fCurrentAccumulatorMemoryInMBytes + "/" + fExpectedAccumulatorMemoryInMBytes +
            " content " + fCurrentContentSizeInMBytes + "/" + fMaxContentSizeInMBytes +
            " metaLogSize=" + fCurrentMetaLogSize + "/" + fMetaLogSizeDumpPoint;
    }
}
