/*
 * Unchecked exception for search failures that carries a severity level alongside the usual
 * message and cause: KeepGoing, which every constructor without a level argument keeps, or Die.
 * Callers read the level through getLevel or keepGoing. The nested subclasses fix the message
 * format and level for specific conditions.
 */
package com.weldero.search.exceptions;

public class SearchRuntimeException extends RuntimeException
{
    public final static int KeepGoing = 0;
    public final static int Die = 1;
    
    public SearchRuntimeException()
    {
		super();
    }

    public SearchRuntimeException(Throwable t)
    {
		// Passes a null message, so getMessage returns null here; RuntimeException(Throwable),
		// used by the level-taking constructor below, would instead fill the message from the
		// cause.
		this(null, t);
    }
    
    public SearchRuntimeException(String msg)
    {
        super(msg);
    }
    
    public SearchRuntimeException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public SearchRuntimeException(Throwable t, int level)  {
        super(t);
        this.level = level;
    }

    public SearchRuntimeException(String msg, int level)
    {
        super(msg);
        this.level = level;
    }
    
    public SearchRuntimeException(int level) {
        this.level = level;
    }

    public SearchRuntimeException(String msg, Throwable t, int level)
    {
        super(msg, t);
        this.level = level;
    }

    public int getLevel() { return level; }
    
    /**
     * True only for level 0; any other stored value counts as not keep-going, not just Die.
     */
    public boolean keepGoing() { return (level == KeepGoing); }

    private int level = KeepGoing;
    

    public static class AccumulatorDiscarding extends SearchRuntimeException {
        public AccumulatorDiscarding(String msg) { super(msg, KeepGoing); }
    }

    /**
     * Has only the implicit no-argument constructor, so it carries no message and keeps the
     * KeepGoing level.
     */
    public static class IndexAlreadyLocked extends SearchRuntimeException
    {
    }

    public static class DiskFull extends SearchRuntimeException {
        public DiskFull(String msg) { super(msg, Die); }
    }

    public static class InvalidQuery extends SearchRuntimeException {
        public InvalidQuery(String msg) { super(msg, KeepGoing); }
    }
    
    public static class QueryTimeoutException extends SearchRuntimeException {
        public QueryTimeoutException(String msg, long timeOutInMS, long startTime) {
            // For example, msg "query", timeout 5000 and start 1200 give "query hit timeout of
            // 5000ms (start=1200).".
            super(msg + " hit timeout of " + timeOutInMS + "ms (start=" + startTime + ").", KeepGoing);
        }
    }
    
    public static class UndefinedValueException extends SearchRuntimeException {
        public UndefinedValueException() {super("Trying to get a value that is not defined."); }
    }
    
    public static class NoPendingConversionException extends SearchRuntimeException {
        private static final long serialVersionUID = 8325058853150618221L;

        public NoPendingConversionException() {
            super("ReadOnly index has no pending field mode conversions. Shutting down IndexEngine", Die);
        }
    }    
}
