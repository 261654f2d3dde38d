/*
 * Defines iteration over primitive ints, with a one-value iterator and an always-empty iterator;
 * callers check hasNext before each next.
 */
package com.weldero.util;

public interface IntIterator
{

    boolean hasNext();

    int next();

    static class Single implements IntIterator
    {
        protected int value;
        /**
         * Starts true and is cleared by the first next(), so the value is returned once and a
         * second call throws.
         */
        protected boolean bHasNext = true;

        public Single(int value)
        {
            this.value = value;
        }

        @Override
        public boolean hasNext()
        {
            return bHasNext;
        }

        @Override
        public int next()
        {
            if(bHasNext == false)
                throw new RuntimeException("Called when nothing to return.");
            bHasNext = false;
            return value;  
        }
    }

    public static class Empty implements IntIterator
    {
        protected Empty() {}

        @Override
        public boolean hasNext()
        {
            return false;
        }

        @Override
        public int next()
        {
            throw new RuntimeException("Should not be called.");
        }
    }

    /**
     * Empty keeps no state, so this one instance can be reused.
     */
    public static Empty gEmpty   = new Empty();
}
