package com.weldero.search.util;

import com.weldero.search.exceptions.SearchRuntimeException;

/** Controls access to a collection so many readers or one writer can run. */
public class ReadWriteGate {
  static final boolean bDebug = false;

  /**
   * Readers and writers wait on separate monitors, so a writer notify never wakes a reader and
   * vice versa.
   */
  static class Lock {}
  
  private Lock readerLock = new Lock();
  private int readerSignals = 0;
  private int readersWaiting = 0;
  private int readersRunning = 0;      

  private Lock writerLock = new Lock();
  private int writerSignals = 0;
  private int writersWaiting = 0;
  private int writersRunning = 0;

  /** Controls whether writers must wait while readers are waiting. */

  private boolean starveWriters = false;

  /**
   * Private: instances come only from getReadWriteGate, so there is one gate per JVM.
   */
  private ReadWriteGate(boolean starve) {
    starveWriters = starve;
  }

  /** Singleton startup */

  static private ReadWriteGate gate = null;


  /** Get the singleton ReadWriteGate, normally without starvation. It is an error
      to change starvation semantics while the gate is in use. */

  public synchronized static ReadWriteGate getReadWriteGate() {
    return
      getReadWriteGate(false);
  }

  /** Get the singleton ReadWriteGate, with or without starvation. It is an error
      to change starvation semantics while the gate is in use. */
  
  public synchronized static ReadWriteGate getReadWriteGate(boolean starve) {
    if (gate == null) {
      gate = new ReadWriteGate(starve);
    } else {

      // Semantics can't switch between gates

      if (gate.starveWriters != starve) {
        // A request with the other starvation setting throws, even when the gate is idle.
        throw new SearchRuntimeException("Attempting to change ReadWriteGate Singleton semantics", 0);
      }
    }
    return gate;
  }

  /** This method resets the singleton. It may only be called from unit tests. */
  
  protected synchronized static void clearReadWriteGateForTestingOnly() {
    WriteThreadAssertor.assertRunningInUnitTest();
    gate = null;
  }

  public synchronized String getState() {
    
    return "readers(waiting=" + readersWaiting + ",running=" + readersRunning +
           "), writers(waiting=" + writersWaiting + ",running=" + writersRunning +")";
  }

  /**
   * Readers are admitted whenever no writer runs, even while writers are waiting.
   */
  private boolean addReader() {
    if (writersRunning <= 0) {
      ++readersRunning;
      return true;
    } else {
      return false;
    }
  }

  private boolean addWriter() {
    // With starveWriters set, a writer also yields to waiting readers, not only to running ones.
    if ((starveWriters && readersWaiting > 0) || readersRunning > 0 ||
	writersRunning > 0) {
      return false;
    } else {
      ++writersRunning;
      return true;
    }
  }
  
  /** A reader asks to start, and if it can do so, it does. i.e. it can if there
      are no writers running. */
  
  public void startReader() {
    int seen;
    synchronized(this) {
      if (addReader()) {
	return;
      }
      // The waiter is counted under the gate's monitor, before it releases it, so endReader and
      // endWriter see it.
      ++readersWaiting;
      synchronized (readerLock) { seen = readerSignals; }
    }
    
    // We can't start - so the reader waits until there are no writers running

    for (;;) {
      try {
        synchronized (readerLock) {
          // Every wakeup re-checks admission under the gate's monitor. The loop ends only when
          // admitted, and interrupts are ignored.
          if (readerSignals == seen) readerLock.wait();
        }
      } catch (InterruptedException e) {}

      synchronized(this) {
	if (addReader()) {
          --readersWaiting;
	  return;
	}
        synchronized (readerLock) { seen = readerSignals; }
      }
    }
  }

  /** A reader ends and if he is the last reader out and there are writers waiting,
      wake up one waiting writer. */
  public synchronized void endReader() {
    --readersRunning;
    if (readersRunning < 0) {
      throw new SearchRuntimeException("Too many ReadWriteGate.endReader calls.", 1);
    }
    // Only the last reader out wakes a writer, and only one, because just one writer can run.
    if (readersRunning == 0 && writersWaiting > 0) {

      // Wake up one waiting writer
      
      synchronized(writerLock) {
        ++writerSignals;
        writerLock.notify();
      }
    }
  }

  /** A writer ask for access. If there are no readers running and no other writers
      running, grant him write access. */
  public void startWriter() {
    int seen;
    synchronized(this) {
      if (addWriter()) {
	return;
      }
      ++writersWaiting;
      synchronized (writerLock) { seen = writerSignals; }
    }
    
    // We can't start - so the writer waits until there are no readers
    // and no other writers running

    for (;;) {
      try {
        synchronized (writerLock) {
          if (writerSignals == seen) writerLock.wait();
        }
      } catch (InterruptedException e) {}

      synchronized(this) {
	if (addWriter()) {
          --writersWaiting;
	  return;
	}
        synchronized (writerLock) { seen = writerSignals; }
      }
    }
  }

  /** A writer ends and if there are readers waiting, wake them all up. If there are no
      waiting readers, but waiting writers, wake up one writer. */

  public synchronized void endWriter() {
    --writersRunning;
    if (writersRunning < 0) {
      throw new SearchRuntimeException("Too many ReadWriteGate.endWriter calls.", 1);
    }
    // Waiting readers take precedence over waiting writers when a writer ends.
    if (readersWaiting > 0) {

      // Wake up all readers

      synchronized(readerLock) {
        ++readerSignals;
        readerLock.notifyAll();
      }
    } else if (writersWaiting > 0) {

      // Wake up one waiting writer

      synchronized(writerLock) {
        ++writerSignals;
        writerLock.notify();
      }
    }
  }

  /** Moves the ReadWriteGate into a state where no new readers or writers are expected
      or allowed */

  public synchronized void end() {
    // Only checks that the gate is idle and throws otherwise. Later start calls are not blocked.
    if (!(writersRunning == 0 && writersWaiting == 0 &&
	  readersRunning == 0 && readersWaiting == 0)) {
      throw new SearchRuntimeException("Error ending read write gate, state : " + getState());
    }
  }

  /** Any waiting or running requests? */

  public synchronized boolean isActive() {
    return !(writersRunning == 0 && writersWaiting == 0 &&
	     readersRunning == 0 && readersWaiting == 0);
  }
}
