/*
 * Unchecked signal that a bounded queue refused an add because it was full.
 */
package com.weldero.util.mt.threadpool;

class QueueFullException extends RuntimeException{
    public static final long serialVersionUID = 1L;
    
}
