package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An event thread that runs queued events one at a time on its own thread, ordering ready events
 * by priority and holding future ones in a time-ordered queue until they fall due. It also acts as
 * its own uncaught-exception handler, so a throw escaping an event ends the application.
 */
public class GLEventThread
    extends Object
    implements IGLMonitoredThread,
               Thread.UncaughtExceptionHandler
{
  /**
   * Used when the constructor is given a maxPendingEvents of zero or less.
   */
  public final int                                    DefaultMaxPendingEvents = 1000;
  private final EventQueues                           _eventQueues;
  private final IGLEventReceiver                      _eventReceiver;
  private String                                      _eventThreadName;
  /**
   * Set to now plus the current event's max process time while an event runs, and to
   * Long.MAX_VALUE while idle, so the monitor can tell a stuck event from an idle wait.
   */
  private long                                        _lockedThreadTimeMillis;
  private long                                        _maxPendingEvents;
  private long                                        _maxProcessTimeMillis;
  /**
   * Volatile so that a terminate() call on another thread is seen by the run loop without taking
   * the monitor.
   */
  private volatile boolean                            _running;
  private final AtomicBoolean                         _suspended;
  private Thread                                      _thread;
  /**
   * Holds only events scheduled in the future, ordered by scheduled time so peek() always gives
   * the next one due.
   */
  private final PriorityBlockingQueue<GLEvent>        _timedEventQueue;

  static
  {
    GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glevent.GLEventThread");
  }

  /**
   * The thread is created and started only after the constructor returns, so run() never sees a
   * half-built object. The instance is its own uncaught-exception handler.
   */
  public static GLEventThread create(final String eventThreadName,
                                     final IGLEventReceiver eventReceiver,
                                     final long maxPendingEvents,
                                     final long maxProcessTimeSecs)
  {
    final GLEventThread result = new GLEventThread(eventThreadName,
                                                   eventReceiver,
                                                   maxPendingEvents,
                                                   maxProcessTimeSecs);
    result._thread = new Thread(result,
                                eventThreadName);
    result._thread.setUncaughtExceptionHandler(result);
    result._thread.start();
    return result;
  }

  private GLEventThread(final String eventThreadName,
                        final IGLEventReceiver eventReceiver,
                        final long maxPendingEvents,
                        final long maxProcessTimeSecs)
  {
    _eventThreadName     = eventThreadName;
    _eventReceiver       = eventReceiver;
    // Zero or negative means "use the default", so a caller cannot switch the limit off here;
    // setMaxPendingEvents later stores any value as given.
    _maxPendingEvents    = (maxPendingEvents > 0 ? maxPendingEvents : DefaultMaxPendingEvents);
    // A value of 0 means no time limit. For example, 30 seconds becomes 30000 ms. Negative values
    // are multiplied as they are and are not treated as unlimited.
    _maxProcessTimeMillis = (maxProcessTimeSecs == 0 ? Long.MAX_VALUE : (maxProcessTimeSecs * 1000));
    _eventQueues         = new EventQueues();
    _timedEventQueue     = new PriorityBlockingQueue<>(100,
                                                       new Comparator<GLEvent>()
                                                       {
                                                         @Override public int compare(final GLEvent event1,
                                                                                      final GLEvent event2)
                                                         {
                                                           // The difference is reduced to its sign instead of
                                                           // being cast to int, because a cast would cut off
                                                           // gaps of about 25 days or more and could flip the
                                                           // order.
                                                           final long millisDifference = (event1.getScheduledTimeMillis() -
                                                                                          event2.getScheduledTimeMillis());
                                                           final int result;
                                                           if (millisDifference > 0)
                                                           {
                                                             result = 1;
                                                           }
                                                           else if (millisDifference < 0)
                                                           {
                                                             result = -1;
                                                           }
                                                           else
                                                           {
                                                             result = 0;
                                                           }
                                                           return result;
                                                         }
                                                       });
    // This is set before the thread starts, so the run loop does not exit at once.
    _running             = true;
    _suspended           = new AtomicBoolean(false);
  }

  /**
   * Add an event to the thread with the event type specified.
   * 
   * @param eventType
   *          The type of this event.
   * @return The event that was added.
   */
  public GLEvent addEvent(final GLEventType eventType)
  {
    return addEvent(eventType,
                    null,
                    null,
                    null,
                    null,
                    0);
  }

  /**
   * Add an event to the thread with the event type and object specified.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @return The event that was added.
   */
  public GLEvent addEvent(final GLEventType eventType,
                          final Object eventObject)
  {
    return addEvent(eventType,
                    eventObject,
                    null,
                    null,
                    null,
                    0);
  }

  /**
   * Add an event to the thread with the event type specified.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param delayBeforeExecutionMillis
   *          The delay in milliseconds before the event should be processed.
   * @return The event that was created and added
   *         to the event queue.
   */
  public GLEvent addEvent(final GLEventType eventType,
                          final Object eventObject,
                          final Object responseObject,
                          final Object context,
                          final String exceptionMessage,
                          final long delayBeforeExecutionMillis)
  {
    // The delay is turned into an absolute time now. A delay of zero or less makes the event due
    // at once, so addEvent(GLEvent) puts it straight into the priority queues.
    return addEventAtTime(IGLEventEnums.EGLPriority.Normal,
                          eventType,
                          eventObject,
                          responseObject,
                          context,
                          exceptionMessage,
                          System.currentTimeMillis() + delayBeforeExecutionMillis,
                          null,
                          0);
  }

  /**
   * Add an event to the queue of pending events for this thread.
   * 
   * @param event
   *          The event to be added.
   */
  public void addEvent(final GLEvent event)
  {
    // Once the count goes past the limit, the event is dropped without notice: the caller still
    // gets the event back, but it is never queued. The check uses <=, so up to max+1 events can be
    // pending. The check is made outside the lock, so threads adding at the same time can
    // overshoot it.
    if (getNumberOfPendingEvents() <= _maxPendingEvents)
    {
      synchronized (this)
      {
        // A receiver already set on the event is kept; the thread's own receiver only fills in a
        // gap.
        if (event.getEventReceiver() == null)
        {
          event.setEventReceiver(_eventReceiver);
        }
        // Only events strictly in the future go to the timed queue; an event due now or in the
        // past goes to the priority queues at once.
        if (event.getScheduledTimeMillis() > System.currentTimeMillis())
        {
          _timedEventQueue.add(event);
        }
        else
        {
          _eventQueues.addEvent(event);
        }
        // A suspended thread is not woken; the event waits until setSuspended(false) or the next
        // timed wake-up.
        if (!_suspended.get())
        {
          notify();
        }
      }
    }
  }

  /**
   * Add an event to the thread with the event type specified. It is processed
   * after the specified amount of time elapses.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param hours
   *          The number of hours to wait before processing this event.
   * @param minutes
   *          The number of minutes to wait before processing this event.
   * @param seconds
   *          The number of seconds to wait before processing this event.
   * @param milliseconds
   *          The number of milliseconds to wait before processing this event.
   * @return The event that was added
   *         to the event queue.
   */
  public GLEvent addEventAfterTime(final GLEventType eventType,
                                   final Object eventObject,
                                   final Object responseObject,
                                   final Object context,
                                   final String exceptionMessage,
                                   final long hours,
                                   final long minutes,
                                   final long seconds,
                                   final long milliseconds)
  {
    // For example, 1 h 2 min 3 s 4 ms gives 3723004 ms. All terms are long, so big values do not
    // overflow the way int arithmetic would.
    return addEventAtTime(IGLEventEnums.EGLPriority.Normal,
                          eventType,
                          eventObject,
                          responseObject,
                          context,
                          exceptionMessage,
                          System.currentTimeMillis() +
                            (hours * 60 * 60 * 1000) +
                            (minutes * 60 * 1000) +
                            (seconds * 1000) +
                             milliseconds,
                          null,
                          0);
  }

  /**
   * Add an event to the thread with the event type specified. It is processed
   * at the specified time.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param timeInMillis
   *          The absolute time in milliseconds to wait before processing this
   *          event.
   * @return The event that was created and added to
   *         the event queue.
   */
  public GLEvent addEventAtTime(final GLEventType eventType,
                                final Object eventObject,
                                final Object responseObject,
                                final Object context,
                                final String exceptionMessage,
                                final long timeInMillis)
  {
    return addEventAtTime(IGLEventEnums.EGLPriority.Normal,
                          eventType,
                          eventObject,
                          responseObject,
                          context,
                          exceptionMessage,
                          timeInMillis,
                          null,
                          0);
  }

  /**
   * Add an event to the thread.
   *
   * @param priority
   *          The priority of the event to be executed. The value
   *          cancelled should not be used.
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param scheduledTimeMillis
   *          The time in millis that the event will be executed.
   * @param repeatType
   *          The type of repetition for this event.
   * @param repeatTimeMillis
   *          The amount of time in milliseconds for between repeats of this
   *          event.
   * @return The event that was added to
   *         the event queue.
   */
  private GLEvent addEventAtTime(final IGLEventEnums.EGLPriority priority,
                                 final GLEventType eventType,
                                 final Object eventObject,
                                 final Object responseObject,
                                 final Object context,
                                 final String exceptionMessage,
                                 final long scheduledTimeMillis,
                                 final IGLEventEnums.EGLRepeatType repeatType,
                                 final long repeatTimeMillis)
  {
    final GLEvent result = new GLEvent(priority,
                                       eventType,
                                       eventObject,
                                       responseObject,
                                       context,
                                       exceptionMessage,
                                       scheduledTimeMillis,
                                       repeatType,
                                       repeatTimeMillis);
    // Every event gets this thread's time limit, which the run loop uses to set the locked time
    // while the event runs.
    result.setMaxProcessTimeMillis(_maxProcessTimeMillis);
    addEvent(result);
    return result;
  }

  /**
   * Add an event to the thread with an initial priority that was specified as
   * a parameter.
   * 
   * @param priority
   *          The priority of the event to be executed. The value
   *          cancelled should not be used.
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param delayBeforeExecutionMillis
   *          The delay in milliseconds before the event should be processed.
   * @return The event that was added to
   *         the event queue.
   */
  public GLEvent addEventWithPriority(final IGLEventEnums.EGLPriority priority,
                                      final GLEventType eventType,
                                      final Object eventObject,
                                      final Object responseObject,
                                      final Object context,
                                      final String exceptionMessage,
                                      final long delayBeforeExecutionMillis)
  {
    return addEventAtTime(priority,
                          eventType,
                          eventObject,
                          responseObject,
                          context,
                          exceptionMessage,
                          System.currentTimeMillis() + delayBeforeExecutionMillis,
                          null,
                          0);
  }

  /**
   * Add the next event in the repeat series. The next execution time for this
   * event will be calculated from its repeat type.
   */
  private void addNextRepeatEvent(final GLEvent event)
  {
    // The event object itself is rescheduled and queued again, so a caller holding it can still
    // cancel or remove the next run.
    boolean addEventFlag = true;
    switch (event.getRepeatType())
    {
      case After :
        // "After" measures from the end of this run, so time spent processing adds to each gap.
        event.setScheduledTimeMillis(System.currentTimeMillis() +
                                     event.getRepeatTimeMillis());
        break;
      case Every :
        // "Every" keeps a fixed pace from the last scheduled time. For example, if the repeat is
        // 1000 ms, a run scheduled at t=5000 next runs at t=6000.
        long nextTimeMillis = (event.getScheduledTimeMillis() +
                               event.getRepeatTimeMillis());
        // Here the next time is capped at now plus one period, so a time moved later can never
        // push a run past one period away. A run that fell behind is not moved forward: it comes
        // due at once and the missed periods are run in quick turns.
        if (nextTimeMillis > (System.currentTimeMillis() +
                              event.getRepeatTimeMillis()))
        {
          nextTimeMillis = System.currentTimeMillis() +
                           event.getRepeatTimeMillis();
        }
        event.setScheduledTimeMillis(nextTimeMillis);
        break;
      // Any other repeat type ends the series here.
      default :
        addEventFlag = false;
        break;
    }
    if (addEventFlag)
    {
      addEvent(event);
    }
  }

  /**
   * Add a repeating event to the thread with the event type, object and rrr
   * and time for the first and each subsequent repeat of the event. Each
   * subsequent run is scheduled the repeat time after the previous run has
   * been processed.
   *
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param firstTimeYear
   *          The year for the first execution of the event.
   * @param firstTimeMonth
   *          The month for the first execution of the event.
   * @param firstTimeDay
   *          The day for the first execution of the event.
   * @param firstTimeHour
   *          The hour for the first execution of the event.
   * @param firstTimeMinute
   *          The minute for the first execution of the event.
   * @param firstTimeSecond
   *          The second for the first execution of the event.
   * @param repeatAfterMillis
   *          The time in milliseconds to be waited between execution of the
   *          event processors.
   * @return The event that was added to
   *         the event queue.
   */
  public GLEvent addRepeatEventAfter(final GLEventType eventType,
                                     final Object eventObject,
                                     final Object responseObject,
                                     final Object context,
                                     final String exceptionMessage,
                                     final int firstTimeYear,
                                     final int firstTimeMonth,
                                     final int firstTimeDay,
                                     final int firstTimeHour,
                                     final int firstTimeMinute,
                                     final int firstTimeSecond,
                                     final long repeatAfterMillis)
  {
    // The first time is read in the default time zone. A first time already in the past gives a
    // negative delay, so the event becomes due at once.
    final Calendar calendar = new GregorianCalendar(firstTimeYear,
                                                    firstTimeMonth - 1, // Calendar months run from 0-11
                                                    firstTimeDay,
                                                    firstTimeHour,
                                                    firstTimeMinute,
                                                    firstTimeSecond);
    return addRepeatEventAfter(eventType,
                               eventObject,
                               responseObject,
                               context,
                               exceptionMessage,
                               calendar.getTimeInMillis() - System.currentTimeMillis(),
                               repeatAfterMillis);
  }

  /**
   * Add a repeating event to the thread with the event type, object, rrm, time
   * for the first execution and the time in milliseconds in between each
   * subsequent execution of the event.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.   
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param delayBeforeExecutionMillis
   *          The delay in milliseconds before the first execution of the event.
   * @param repeatAfterMillis
   *          The time in milliseconds to be waited between execution of the
   *          event processors.
   * @return The event that was
   *         added to the event queue.
   */
  public GLEvent addRepeatEventAfter(final GLEventType eventType,
                                     final Object eventObject,
                                     final Object responseObject,
                                     final Object context,
                                     final String exceptionMessage,
                                     final long delayBeforeExecutionMillis,
                                     final long repeatAfterMillis)
  {
    return addEventAtTime(IGLEventEnums.EGLPriority.Normal,
                          eventType,
                          eventObject,
                          responseObject,
                          context,
                          exceptionMessage,
                          System.currentTimeMillis() + delayBeforeExecutionMillis,
                          IGLEventEnums.EGLRepeatType.After,
                          repeatAfterMillis);
  }

  /**
   * Add a repeating event to the thread with the event type, object and rrr and
   * time for the first and each subsequent repeat of the event. The time in
   * between each is fixed.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param firstTimeYear
   *          The year for the first execution of the event.
   * @param firstTimeMonth
   *          The month for the first execution of the event.
   * @param firstTimeDay
   *          The day for the first execution of the event.
   * @param firstTimeHour
   *          The hour for the first execution of the event.
   * @param firstTimeMinute
   *          The minute for the first execution of the event.
   * @param firstTimeSecond
   *          The second for the first execution of the event.
   * @param repeatEveryMillis
   *          The time in milliseconds to be waited between execution of the
   *          event processors.
   * @return The event that was added to
   *         the event queue.
   */
  public GLEvent addRepeatEventEvery(final GLEventType eventType,
                                     final Object eventObject,
                                     final Object responseObject,
                                     final Object context,
                                     final String exceptionMessage,
                                     final int firstTimeYear,
                                     final int firstTimeMonth,
                                     final int firstTimeDay,
                                     final int firstTimeHour,
                                     final int firstTimeMinute,
                                     final int firstTimeSecond,
                                     final long repeatEveryMillis)
  {
    final Calendar calendar = new GregorianCalendar(firstTimeYear,
                                                    firstTimeMonth - 1,
                                                    firstTimeDay,
                                                    firstTimeHour,
                                                    firstTimeMinute,
                                                    firstTimeSecond);
    return addRepeatEventEvery(eventType,
                               eventObject,
                               responseObject,
                               context,
                               exceptionMessage,
                               calendar.getTimeInMillis() - System.currentTimeMillis(),
                               repeatEveryMillis);
  }

  /**
   * Add a repeating event to the thread with the event type, object, rrm, time
   * for the first execution and the time in milliseconds in between each
   * subsequent execution of the event.
   * 
   * @param eventType
   *          The type of this event.
   * @param eventObject
   *          The object associated with this event.
   * @param responseObject
   *          The response object to go with this event request.
   * @param context
   *          An optional context value to be associated with the event.
   * @param exceptionMessage
   *          An optional exception message to be associated with the event.
   * @param delayBeforeExecutionMillis
   *          The delay in milliseconds before the first execution of the event.
   * @param repeatEveryMillis
   *          The time in milliseconds to be waited between execution of the
   *          event processors.
   * @return The event that was
   *         added to the event queue.
   */
  public GLEvent addRepeatEventEvery(final GLEventType eventType,
                                     final Object eventObject,
                                     final Object responseObject,
                                     final Object context,
                                     final String exceptionMessage,
                                     final long delayBeforeExecutionMillis,
                                     final long repeatEveryMillis)
  {
    return addEventAtTime(IGLEventEnums.EGLPriority.Normal,
                                eventType,
                                eventObject,
                                responseObject,
                                context,
                                exceptionMessage,
                                System.currentTimeMillis() + delayBeforeExecutionMillis,
                                IGLEventEnums.EGLRepeatType.Every,
                                repeatEveryMillis);
  }

  /**
   * Determine when the next event will be executed or when we need to check
   * for which timed events are ready for processing.
   * 
   * Determine the next timeout value.
   *
   * @return The time in milliseconds of the next execution of a timed event.
   */
  private long determineNextTimeout()
  {
    // A result of 0 means no timed events, and wait(0) then waits until notified.
    long result = 0;
    final long currentTime = System.currentTimeMillis();
    synchronized (this)
    {
      if (!_timedEventQueue.isEmpty())
      {
        final long scheduledTime = _timedEventQueue.peek().getScheduledTimeMillis();
        result = scheduledTime - currentTime;
        // A timed event due exactly now would give 0, which wait() reads as "wait forever"; -1
        // skips the wait instead. A negative result for an event already past due also skips it.
        if (result == 0)
        {
          result = -1;
        }
      }
    }
    return result;
  }

  /**
   * Set a value for the thread's suspended flag and return the
   * current value.
   * 
   * @param suspended
   *          TRUE to set the thread to suspended,
   *          FALSE to set it active.
   * @return The previous value for suspended.
   */
  public boolean getAndSetSuspended(final boolean suspended)
  {
    return _suspended.getAndSet(suspended);
  }

  /**
   * @return The time in milliseconds until which the thread may be busy with
   *         an event, or Long.MAX_VALUE if it is not processing one.
   */
  @Override
  public long getLockedThreadTimeMillis()
  {
    return _lockedThreadTimeMillis;
  }

  public int getNumberOfPendingEvents()
  {
    return (_timedEventQueue.size() + _eventQueues.getNumberOfEvents());
  }

  public boolean getSuspended()
  {
    return _suspended.get();
  }

  public Thread getThread()
  {
    return _thread;
  }

  @Override
  public String getThreadName()
  {
    return _eventThreadName;
  }

  /**
   * Process the events in the event queues.
   */
  private void processEventQueues()
  {
    // Events keep draining until the queues are empty or the thread is suspended. A suspend only
    // takes effect between events, never in the middle of one.
    GLEvent currentEvent;        
    do
    {
      currentEvent = (_suspended.get() ? null : _eventQueues.getNextEvent());
      if (currentEvent != null)
      {        
        // This tells the thread monitor how long the event is allowed to hold the thread.
        final long startTimeMillis = System.currentTimeMillis();
        _lockedThreadTimeMillis = (currentEvent.getMaxProcessTimeMillis() > Long.MAX_VALUE - startTimeMillis) ?
                                  Long.MAX_VALUE : startTimeMillis + currentEvent.getMaxProcessTimeMillis();

        // A repeat is scheduled only when processing returns true, so returning false ends a
        // repeating series.
        final boolean processEventResult = currentEvent.processEvent();
        if (processEventResult)
        {
          if (currentEvent.getRepeatType() != IGLEventEnums.EGLRepeatType.None)
          {
            addNextRepeatEvent(currentEvent);
          }
        }
      }
    }
    while (! _suspended.get() && currentEvent != null);
  }

  /**
   * Process all events in the timed event queue that should be executed
   * immediately.
   */
  private void processTimedEvents()
  {
    // Keep all the queue interaction in the synchronized block, with
    // the actual processing outside
    final long currentTime = System.currentTimeMillis();
    synchronized (this)
    {
      // Events still in the timed queue are removed at their due time even if cancelled, but only
      // events that are not cancelled are moved into the priority queues.
      while (! _timedEventQueue.isEmpty() &&
             _timedEventQueue.peek().getScheduledTimeMillis() <=
               currentTime)
      {
        GLEvent event = _timedEventQueue.poll();
        IGLEventEnums.EGLPriority priority = event.getPriority();
        if (priority != IGLEventEnums.EGLPriority.Cancelled)
        {
          _eventQueues.addEvent(event);
        }
      }
    }
  }

  /**
   * Remove all timed events.
   */
  public void removeAllTimedEvents()
  {
    synchronized (this)
    {
      // Events already moved into the priority queues are not affected.
      _timedEventQueue.clear();
    }
  }

  /**
   * Remove the timed event specified (if it is in the event queue).
   * 
   * @param event
   *          The event to be removed.
   * @return TRUE if the event was in the timed queue and was removed,
   *         otherwise FALSE.
   */
  public boolean removeTimedEvent(final GLEvent event)
  {
    boolean result = false;
    if (event != null)
    {
      synchronized (this)
      {
        // This only finds events still waiting in the timed queue. It returns false once an event
        // has been moved to the priority queues or is running.
        result = _timedEventQueue.remove(event);
      }
    }
    return result;
  }

  @Override
  public void run()
  {
    // The thread is registered so the monitor can check getLockedThreadTimeMillis while it runs.
    GLThreadMonitor.registerThread(this);
    
    if (_eventReceiver != null)
    {
      _eventReceiver.processEvent(GLEvent.BeforeRun);
    }
    while (_running)
    {
      try
      {
        // This marks the thread idle before it may block in wait().
        _lockedThreadTimeMillis = Long.MAX_VALUE;
        
        synchronized (this)
        {
          final long timeout = determineNextTimeout();
          // The thread waits only when it is suspended or has no ready events, and never when the
          // next timed event is already due (negative timeout). While suspended it still wakes for
          // timed events and moves them into the queues, but processEventQueues runs them only
          // after a resume.
          if (_running && (_suspended.get() || _eventQueues.getNumberOfEvents() == 0) && timeout >= 0)
          {
            wait(timeout);
          }
        }
        processTimedEvents();
        processEventQueues();
      }
      catch (final InterruptedException e)
      {
        // We can ignore this since we just want whatever is next on the
        // queue
      }
    }
    
    // AfterRun is sent only after the loop ends through terminate(); a throw out of the loop goes
    // to uncaughtException instead.
    if (_eventReceiver != null)
    {
      _eventReceiver.processEvent(GLEvent.AfterRun);
    }
    GLThreadMonitor.unregisterThread(this);
  }

  public void setEventThreadName(final String eventThreadName)
  {
    _eventThreadName = eventThreadName;
  }

  public void setMaxPendingEvents(final long maxPendingEvents)
  {
    _maxPendingEvents = maxPendingEvents;
  }

  /**
   * Set the thread to suspended or active.
   * 
   * @param suspended
   *          TRUE to set the thread to suspended, FALSE to set it to active.
   */
  public void setSuspended(final boolean suspended)
  {
    synchronized (this)
    {
      // The thread is notified only when going from suspended to active, so the run loop picks up
      // events that arrived while it was suspended.
      if (suspended != _suspended.get())
      {
        if (_suspended.get())
        {          
          notify();
        }
        _suspended.set(suspended);
      }
    }
  }

  /**
   * Stop the thread's processing loop and wake the thread so that it can
   * finish.
   */
  public void terminate()
  {
    // The flag is set before notify, so the woken thread sees it is false and leaves the loop.
    _running = false;
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Return the event thread name.
   * 
   * @return The event thread name for this object.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return _eventThreadName + ":" + this.hashCode();
  }

  /**
   * Handle an uncaught exception by terminating the application. It is fully
   * expected that this exception will be thrown within an event that is being
   * executed, and this will catch it.
   * 
   * @param t
   *          The thread that threw the uncaught exception.
   * @param e
   *          The exception that was thrown and not caught.
   * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
   *      java.lang.Throwable)
   */
  @Override
  public void uncaughtException(final Thread t, final Throwable e)
  {
    // The trace is appended to a file first, so a record exists even if logging fails. Errors
    // while writing the file are ignored so that logging and the exit still happen.
    try
    {
      final BufferedWriter out = new BufferedWriter(new FileWriter("/tmp/UncaughtException", true));
      out.write("Uncaughe exception:" + e.getMessage() + " [" + GLLog.appendStackTrace(null, e.getStackTrace()) + "]\n");
      out.close();
    }
    catch (final IOException e1)
    {
    }
    GLLog.major("Uncaught exception thrown in:" + t.toString() + " [" +
                GLLog.appendStackTrace(null, e.getStackTrace()) +
                "]",
                e);
    // This ends the application; the event thread does not survive an uncaught exception.
    GLUtil.uncaughtExceptionExit(e);
  }

  /**
   * This inner class allows for a constant ordering of priority event queues.
   *
   */
  private static class EventQueues
  {
    private final Map<IGLEventEnums.EGLPriority,ArrayDeque<GLEvent>> _eventQueueMap;
    /**
     * The count is kept apart from the deques so it can be read without locking. It includes
     * cancelled events until they are polled.
     */
    private final AtomicInteger                                      _numberOfEvents;

    {
      _eventQueueMap = Maps.newEnumMap(IGLEventEnums.EGLPriority.class);
      for (final IGLEventEnums.EGLPriority priority : IGLEventEnums.EGLPriority.values())
      {
        _eventQueueMap.put(priority, new ArrayDeque<GLEvent>());
      }
      _numberOfEvents = new AtomicInteger();
    }

    /**
     * Add an event to the queue for its priority.
     *
     * @param event
     *          The event to be added.
     */
    private void addEvent(final GLEvent event)
    {
      synchronized (_eventQueueMap)
      {
        // Every priority has a deque from the initializer, so this get never returns null.
        _eventQueueMap.get(event.getPriority()).add(event);
        _numberOfEvents.incrementAndGet();
      }
    }

    /**
     * Return the number of events that are pending.
     *
     * @return The number of events that are pending.
     */
    private int getNumberOfEvents()
    {
      return _numberOfEvents.get();
    }

    /**
     * Return the next event that will be executed which is chosen from their
     * priority.
     * 
     * @return The event that is next.
     */
    public GLEvent getNextEvent()
    {
      GLEvent result = null;
      synchronized (this)
      {
        synchronized (_eventQueueMap)
        {
          // The enum's declaration order is the order in which events are served, so reordering
          // the constants changes the scheduling.
          for (final IGLEventEnums.EGLPriority priority : IGLEventEnums.EGLPriority.values())
          {
            final Queue<GLEvent> eventQueue = _eventQueueMap.get(priority);
            result = eventQueue.poll();
            if (result != null)
            {
              _numberOfEvents.decrementAndGet();
              // A cancelled event is thrown away and the search goes on, so one call may drop
              // several cancelled events before it returns one or null.
              if (result.getPriority() != IGLEventEnums.EGLPriority.Cancelled)
              {
                break;
              }
              result = null;
            }
          }
        }
      }
      return result;
    }
  }
}
