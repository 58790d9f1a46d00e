package com.lanvivia.glbase.glevent;

import java.util.Vector;

/**
 * <p>
 * Keeps a list of registered threads and periodically schedules a thread check.
 *
 * To use this class the following steps should be taken:<ol><li>
 * Create a class that implements IGLMonitoredThread.</li><li>
 * Call GLThreadMonitor.registerThread(this) in the thread's run() method.</li><li>
 * Call GLThreadMonitor.unregisterThread(this) in the thread's run method just before the final exit.</li></ol>
 */
public class GLThreadMonitor implements IGLEventReceiver
{
    public static final GLEventType CheckThreads                  = GLEventType.create("CheckThreads");
    private static GLThreadMonitor  _threadMonitor                = null;

    private final int               _checkThreadIntervalSecs;
    private final GLEventThread     _eventThread;
    private final Vector<IGLMonitoredThread> _monitoredThreadList;

    /**
     * Does nothing, so _threadMonitor stays null and register and unregister have no effect unless
     * something else sets it.
     */
    public static void create()
    {
    }

    /**
     * Register the thread unless it is the monitor's own thread.
     * @param monitoredThread
     */
    public static void registerThread(final IGLMonitoredThread monitoredThread)
    {
        // The check skips the thread named "Thread Monitor", ignoring case, which is the name the
        // monitor gives its own event thread, so the monitor never watches itself.
        if ((_threadMonitor != null) && !monitoredThread.getThreadName().equalsIgnoreCase("Thread Monitor")) {
            _threadMonitor._monitoredThreadList.add(monitoredThread);
        }
    }

    /**
     * Unregister the thread.
     * @param monitoredThread
     */
    public static void unregisterThread(final IGLMonitoredThread monitoredThread)
    {
        if (_threadMonitor == null) {
        } else {
            // Removal repeats until nothing is left, which clears every copy registered more than
            // once.
            for (boolean entryRemoved = true; entryRemoved;) {
                entryRemoved = _threadMonitor._monitoredThreadList.remove(monitoredThread);
            }
        }
    }

    protected GLThreadMonitor()
    {
        _checkThreadIntervalSecs = 100;
        _monitoredThreadList = new Vector<>(10);
        _eventThread = GLEventThread.create("Thread Monitor", this, 0, 0);
        // The first check is queued at construction using the interval of 100 seconds.
        _eventThread.addEventAfterTime(CheckThreads, this, null, null, null, 0, 0, _checkThreadIntervalSecs, 0);
    }

    /**
     * @see com.lanvivia.glbase.glevent.IGLEventReceiver#processEvent(com.lanvivia.glbase.glevent.GLEvent)
     */
    @Override
    public boolean processEvent(final GLEvent event)
    {
        if (event.getEventType() == CheckThreads) {
            // Each check event queues the next one, so checks repeat while the thread runs; other
            // event types are ignored.
            _eventThread.addEventAfterTime(CheckThreads, this, null, null, null, 0, 0, _checkThreadIntervalSecs, 0);
        }
        return true;
    }
}
