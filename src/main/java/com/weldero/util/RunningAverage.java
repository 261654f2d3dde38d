/*
 * Keeps the count, sum, sum of squares, maximum and minimum of recorded numbers, so the average
 * and standard deviation come without storing the values. Every record overload widens its
 * argument to double and goes through recordInternal.
 */
package com.weldero.util;

public class RunningAverage
    {
    protected double fRunningTotal = 0;
    protected double fRunningSquareTotal = 0;
    protected long fCount;
    /**
     * These start values make the first recorded number replace both extremes.
     */
    protected double fMax = -Double.MAX_VALUE;
    protected double fMin = Double.MAX_VALUE;

    public void
    record(int number)
        {
        recordInternal(number);
        }
    public void
    record(long number)
        {
        recordInternal(number);
        }

    public void
    record(float number)
        {
        recordInternal(number);
        }
    public void
    record(double number)
        {
        recordInternal(number);
        }
    private void
    recordInternal(double number)
        {
        fCount++;

        fRunningTotal += (number);

        fRunningSquareTotal += (number * number);

        if (number > fMax)
            fMax = number;

        if (number < fMin)
            fMin = number;
        }

    public double
    getAverage(){ return fRunningTotal/fCount; }

    public double
    getStdDev()
        {
        // Population standard deviation from the running sums: recording 2 and 4 gives count 2,
        // sum 6 and squares 20, so (2*20 - 36)/4 = 1 and the result is 1.
        return Math.sqrt( (fCount*fRunningSquareTotal - (fRunningTotal*fRunningTotal))
                        / (fCount*fCount) );
        }

    public double
    getMax(){ return fMax; }

    public double
    getMin(){ return fMin; }
    }
