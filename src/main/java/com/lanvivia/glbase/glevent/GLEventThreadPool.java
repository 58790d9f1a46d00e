/*
 * Runs events on a fixed-size pool of threads rather than on one event thread: submit attaches the
 * receiver and object to each event and hands it to the executor, and shutdown blocks until the
 * submitted events have run.
 */
package com.lanvivia.glbase.glevent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GLEventThreadPool 
  extends Object
{
  private final ExecutorService _threadPool;

  public GLEventThreadPool(final int numberOfThreads)
  {
    super();
    
    _threadPool = Executors.newFixedThreadPool(numberOfThreads);
  }

  public void submit(final GLEvent event,
                     final IGLEventReceiver eventReceiver,
                     final Object eventObject)
  {
    // Both are set before the executor gets the event, so the pool thread that runs it sees them.
    event.setEventReceiver(eventReceiver);
    event.setEventObject(eventObject);
    _threadPool.submit(event);
  }

  /**
   * Ends the pool's threads once the events already submitted have run.
   */
  public void shutdown() throws InterruptedException
  {
    _threadPool.shutdown();
    // Waits without a practical time limit and returns once every task has ended or the wait is
    // interrupted.
    _threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
  }
}
