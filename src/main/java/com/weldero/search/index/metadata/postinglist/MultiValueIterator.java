/*
 * Walks the offsets of one token inside one object, split across that object's successive values.
 * The posting list iterator supplies the offsets for all values as one ascending sequence, and the
 * boundary array marks where each value ends. Each offset is compared against the current value's
 * end to decide which value it belongs to, and is reported relative to that value's start.
 * Instances are reused through reset rather than rebuilt.
 */
package com.weldero.search.index.metadata.postinglist;

public class MultiValueIterator
{
    private static final int[] sNoValueBoundaries = new int[0];
    private final int fTokenId;
    private TokenPostingList.PostingListIterator fIterator;

    protected int[] fMultiValueBoundries;
    private int fCurrentValueIndex;
    private int fCurrentOffset;
    private int fCurrentValueStart;
    private int fNextValueStart;
    private int fTotalValueLength;


    protected MultiValueIterator(int id, TokenPostingList.PostingListIterator iterator, int[] multiValueBoundries)
    {
        fTokenId = id;
        reset(iterator, multiValueBoundries);
    }

    public static MultiValueIterator getEmptyIterator(int id)
    {
        return new MultiValueIterator(id, null, null);
    }

    protected void reset(TokenPostingList.PostingListIterator iterator, int[] multiValueBoundries)
    {
        assert (iterator != null ? multiValueBoundries != null : multiValueBoundries == null);
        assert (multiValueBoundries == null || multiValueBoundries.length > 0);
        //no more values and offsets
        fCurrentOffset = -1;
        fCurrentValueIndex = 0;
        fCurrentValueStart = 0;

        fIterator = iterator;

        if (fIterator != null)
        {
            fMultiValueBoundries = multiValueBoundries;

            // If we have an iterator, read its first offset and set up the
            // boundaries of the first value.
            int val = fIterator.nextOffsetPosting();
            // When the posting list runs out (negative result), the offset is parked at the total
            // length, which is the last boundary, so it is never below any value end and no
            // further offsets are reported.
            fCurrentOffset = (val >= 0 ? val : fMultiValueBoundries[fMultiValueBoundries.length - 1]);
            fNextValueStart = fMultiValueBoundries[0];
            fTotalValueLength = fMultiValueBoundries[fMultiValueBoundries.length - 1];
        }
        else
        {
            fMultiValueBoundries = sNoValueBoundaries;
            fTotalValueLength = 0;
            fNextValueStart = 0;
        }
    }


    public int getTokenId()
    {
        return fTokenId;
    }

    public boolean hasCurrentValue()
    {
        return (fCurrentValueIndex < fMultiValueBoundries.length);
    }

    public boolean nextValue()
    {
        if (fCurrentValueIndex < fMultiValueBoundries.length)
        {
            //skip any unprocessed offsets from the current value
            while (fCurrentOffset < fNextValueStart)
            {
                int val = fIterator.nextOffsetPosting();
                fCurrentOffset = (val >= 0 ? val : fTotalValueLength);
            }

            // With value lengths 3 and 2 the boundaries are [3,5]; offsets 1 and 4 give value 0
            // offset 1, then after nextValue value 1 offset 4-3=1, and a further nextValue returns
            // false.
            fCurrentValueIndex++;
            fCurrentValueStart = fNextValueStart;
            if (fCurrentValueIndex < fMultiValueBoundries.length)
            {
                fNextValueStart = fMultiValueBoundries[fCurrentValueIndex];
                return true;
            }
        }
        return false;
    }

    public int getCurrentValueIndex()
    {
        return fCurrentValueIndex;
    }


    public boolean hasCurrentOffset()
    {
        return (hasCurrentValue() && fCurrentOffset < fNextValueStart);
    }

    public boolean nextOffset()
    {
        if (fIterator != null && hasCurrentOffset())
        {
            int val = fIterator.nextOffsetPosting();
            fCurrentOffset = (val >= 0 ? val : fTotalValueLength);
        }
        return hasCurrentOffset();
    }

    public int getCurrentOffset()
    {
        return fCurrentOffset - fCurrentValueStart;
    }

    public boolean isCurrentOffsetValueEnd()
    {
        // True on the value's last token, e.g. absolute offset 2 when the next value starts at
        // boundary 3.
        return (fCurrentOffset == (fNextValueStart - 1));
    }

    public boolean isCurrentOffsetValueStart()
    {
        return (fCurrentOffset == fCurrentValueStart);
    }

}
