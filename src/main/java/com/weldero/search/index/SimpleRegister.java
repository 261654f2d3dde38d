/*
 * Fixed-size buffer of long values with separate write and read cursors. setNextValue appends at
 * insertPoint and getNextValue reads forward from currentLocation. hasNextValue reports unread
 * values. shiftLeft drops leading values below a threshold and rewinds reading.
 */
package com.weldero.search.index;

public class SimpleRegister {
    private long[] vec;
    private int insertPoint, currentLocation;

    public SimpleRegister(int size) {
        vec = new long[size+2];
        reset();
    }

    public void reset() {
        currentLocation = -1;
        insertPoint = 0;
    }

    public boolean hasNextValue() {
        if(currentLocation == insertPoint-1)
            return false;
        else
            return true;
    }

    public long getNextValue() {
        return vec[++currentLocation];
    }

    public void setNextValue(long value) {
        vec[insertPoint++] = value;
    }

    /**
     * Finds the first value at least minVal, moves it and all that follow to the front, and
     * restarts reading; [3,5,8] with minVal 5 becomes [5,8].
     */
    public void shiftLeft(long minVal) {
        if(insertPoint == -1) {
            reset();
            return;
        }

        int k=0,j=0;
        for(k=0; k<insertPoint; k++)
            if(vec[k] >= minVal) break;

        if(k == insertPoint) {
            reset();
            return;
        } else {
            j=0;
            for(; k<insertPoint; k++)
                vec[j++] = vec[k];
            insertPoint = j;
            currentLocation = -1;
        }
    }

    public int size() {return insertPoint;}
}
