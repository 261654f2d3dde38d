/*
 * Reports a bad usage specification; only the cause's message is passed on.
 */
package com.weldero.util.usage;

public class UsageSpecificationError extends TokenMgrError {
    public UsageSpecificationError(Throwable e) {
        super("Invalid Usage Specification " +
                      e.getMessage(), -1);
    }
}
