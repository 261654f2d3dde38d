package com.weldero.util.mt;

/**
 * Unit of work run by a servicing thread. Its outcome goes to the result collector queue.
 */
public interface ServiceableRequest {
    /** Returns the queue that receives the results of this request. */
    public Queue getResultCollector();
    
    /** Allow the servicing thread to specify a result queue. */
    public void setResultCollector(Queue resultCollector);
    
    /** Allow the servicing thread to compute the results of this request. */
    public void doRequestWork(ServicedQueue servicingQueue) throws InterruptedException;
}
