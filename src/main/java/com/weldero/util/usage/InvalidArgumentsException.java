/*
 * Checked error for command line arguments that do not fit the usage specification.
 */
package com.weldero.util.usage;

public class InvalidArgumentsException extends Exception {
    public InvalidArgumentsException(String msg) {
        super(msg);
    }
}
