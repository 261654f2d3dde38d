/*
 * Hands out, object by object, one MultiValueIterator per requested token, positioned on that
 * object's values. The posting list iterators and the iterator instances are created once. Each
 * call moves the shared value-length iterator and every posting list iterator forward to the
 * requested id, then resets the reusable iterators onto it, so ids must be requested in increasing
 * order.
 */
package com.weldero.search.index.metadata.postinglist;

public class MultiValueIteratorProducer
{
    private int fLastObjectId = -1;
    private MultiValueIterator[] fValueIterators;
    private TokenPostingList.PostingListIterator[] fPostingListIterators;
    ObjectValueInformation.ValueLengthIterator fValueLengthIterator = null;


    protected MultiValueIteratorProducer(TokenPostingList postingList, int[] tokenIds)
    {
        fValueLengthIterator = postingList.fObjectInformation.getValueLengthIterator();

        fValueIterators = new MultiValueIterator[tokenIds.length];
        fPostingListIterators = new TokenPostingList.PostingListIterator[tokenIds.length];

        for (int i = 0; i < tokenIds.length; i++)
        {
            // A negative token id gets no posting list, and its iterator is reset empty for every
            // object.
            fPostingListIterators[i] = (tokenIds[i] >= 0 ?
                    (TokenPostingList.PostingListIterator) postingList.fIndexStore.get(
                            tokenIds[i],
                            postingList.fPostingListIteratorFactory) :
                    null);

            fValueIterators[i] = new MultiValueIterator(tokenIds[i], null, null);
        }
    }

    public MultiValueIterator[] getIteratorsForId(int id)
    {
        assert id > fLastObjectId;

        // Stays null when the object has no stored value lengths; otherwise the same array and
        // iterator instances come back on every call, so earlier results are overwritten.
        MultiValueIterator[] retArray = null;

        if (fValueLengthIterator.skipToId(id) && fValueLengthIterator.getCurrentId() == id)
        {
            // Got id.  Get value lengths and advance all posting list iterator.
            int[] values = fValueLengthIterator.getCurrentValueLengths();

            // Apply prefix addition to values so they are start offsets for each value.
            for (int i = 1; i < values.length; i++)
            {
                // Lengths [3,2] become [3,5]: each entry is where the next value begins and the
                // last is the total token count. This one array is shared by every iterator below.
                values[i] += values[i - 1];
            }

            for (int i = 0; i < fPostingListIterators.length; i++)
            {
                // Advance all posting list iterators to this id and reset the value iterators
                // on them.
                if (fPostingListIterators[i] != null)
                {
                    fPostingListIterators[i].skipToObjectPosting(id);
                    fValueIterators[i].reset(fPostingListIterators[i], values);
                }
                else
                {
                    fValueIterators[i].reset(null, null);
                }
            }

            retArray = fValueIterators;
        }

        fLastObjectId = id;
        return retArray;
    }

}
