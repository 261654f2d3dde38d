/*
 * Exercises the thread-pool layer in two ways. A parallel execution block runs tasks on a pool of
 * three threads and gathers their results. A serviced queue answers requests either by waiting for
 * the answer or by posting it to a separate result queue. Both use small helper requests whose
 * result is a simple function of one number.
 */
package com.weldero.util.mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.weldero.util.mt.threadpool.AbstractThreadPoolTask;
import com.weldero.util.mt.threadpool.ParallelExecutionBlock;
import com.weldero.util.mt.threadpool.SimpleThreadPool;
import com.weldero.util.mt.threadpool.ThreadPoolManager;
import com.weldero.util.mt.threadpool.ThreadPoolTaskException;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class ThreadPoolTest {

  /**
   * Task returning the square of its number, or throwing for a negative one so the failure path
   * can be tested.
   */
  private static class Square extends AbstractThreadPoolTask {
    private final int n;

    Square(int n) {
      this.n = n;
    }

    public Object run() {
      if (n < 0) {
        throw new IllegalArgumentException("negative");
      }
      return Integer.valueOf(n * n);
    }
  }

  @Test
  public void parallelBlockCollectsEveryResultAndReportsAFailure() throws Exception {
    ThreadPoolManager manager = new ThreadPoolManager(new SimpleThreadPool(3));
    ParallelExecutionBlock block = manager.newParallelExecutionBlock();
    for (int i = 1; i <= 5; i++) {
      block.startTask(new Square(i));
    }
    // Tasks may finish in any order, so the results are sorted before being compared with the
    // squares of 1 to 5.
    List results = block.waitForAllTasks();
    Collections.sort(results);
    assertEquals(List.of(1, 4, 9, 16, 25), results);

    block = manager.newParallelExecutionBlock();
    block.startTask(new Square(-1));
    try {
      // The exception thrown inside Square(-1) on a pool thread must reach the caller as a
      // ThreadPoolTaskException from waitForAllTasks.
      block.waitForAllTasks();
      fail("no exception");
    } catch (ThreadPoolTaskException expected) {
    }
  }

  /**
   * Request writing twice its number into the collector queue it was given; collector stays null
   * until setResultCollector is called, so the queue must set it before doRequestWork runs.
   */
  private static class Doubling implements ServiceableRequest {
    private Queue collector;
    private final int n;

    Doubling(int n) {
      this.n = n;
    }

    public Queue getResultCollector() {
      return collector;
    }

    public void setResultCollector(Queue resultCollector) {
      collector = resultCollector;
    }

    public void doRequestWork(ServicedQueue servicingQueue) throws InterruptedException {
      collector.add(Integer.valueOf(2 * n));
    }
  }

  @Test
  public void servicedQueueAnswersBlockingAndNonBlockingRequests() throws Exception {
    BaseQueue results = new BaseQueue(10);
    ServicedQueue q = new ServicedQueue("test", 10, 2, results);
    // A blocking request returns the value its work put in the collector, here 21 doubled is 42.
    assertEquals(42, q.performBlockingRequest(new Doubling(21)));
    q.enqueueNonBlockingRequest(new Doubling(5));
    // The non-blocking answer, 5 doubled, lands in the results queue passed to the constructor,
    // read here with a wait of 10000.
    assertEquals(10, results.waitForNext(10000));
    q.stopProcessing("done", true);
  }
}
