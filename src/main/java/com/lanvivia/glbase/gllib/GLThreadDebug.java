/*
 * Lets individual threads, or every thread, turn on the empty debug log line written by debug().
 * All state lives in one instance created when the class loads, and the static methods reach it
 * through _threadDebug. addThread records the calling thread and schedules a recurring check on a
 * private event thread. Each check drops recorded threads that are no longer active and
 * reschedules itself while any remain. Access to the thread set is guarded by locking on the set
 * itself.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventReceiver;

import java.util.List;
import java.util.Set;

/**
 * Enables debug logging through {@link #debug()} for selected threads, or for all threads.
 */
public class GLThreadDebug implements IGLEventReceiver {

    private static final GLEventType ETCheckThreadSet = GLEventType.create("CheckThreadSet");

    private static volatile boolean _allThreads;
    private static GLThreadDebug _threadDebug;
    /**
     * Despite its name, false means a set check is pending; debug() reads it without locking as a
     * cheap gate before taking the lock.
     */
    private static volatile boolean _threadSetIsEmpty;

    private final GLEventThread _eventThread = GLEventThread.create("GLThreadDebug", this, 10, 10);
    private final Set<Thread> _threadSet = Sets.newHashSet();

    static {
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gllib.GLThreadDebug");
        // Built in the static block so the static methods can use the instance as soon as the
        // class is loaded.
        _threadDebug = new GLThreadDebug();
    }

    private GLThreadDebug() {
        // Starting at true lets the first addThread schedule a check.
        _threadSetIsEmpty = true;
    }

    public static void addAllThreads() {
        _allThreads = true;
    }

    public static void addThread() {
        synchronized (_threadDebug._threadSet) {
            _threadDebug._threadSet.add(Thread.currentThread());
            _threadDebug.scheduleCheckThreadSet();
        }
    }

    public static void debug() {
        // Unlocked fast path: with no thread recorded and all-threads mode off, debug() returns
        // without locking the set.
        if (_allThreads || !_threadSetIsEmpty) {
            _threadDebug.debugThread();
        }
    }

    private void debugThread() {
        synchronized (_threadSet) {
            // Rechecked under the lock because the flags and the set can change after the
            // fast-path test.
            if (_allThreads || _threadSet.contains(Thread.currentThread())) {
                GLLog.debug("");
            }
        }
    }

    @Override
    public boolean processEvent(final GLEvent event) {
        if (event.getEventType() == ETCheckThreadSet) {
            synchronized (_threadSet) {
                /*
                 * Keep only the threads in the set that are still active
                 */
                int numberOfThreads = Thread.activeCount();
                // Thread.enumerate drops threads that do not fit in the array and activeCount is
                // only an estimate, so the extra slots leave room for threads started in between.
                Thread[] threads = new Thread[numberOfThreads + 10];
                Thread.enumerate(threads);
                final List<Thread> threadList = Lists.newArrayList();

                for (Thread thread : threads) {
                    if (_threadSet.contains(thread)) {
                        threadList.add(thread);
                    }
                }
                _threadSet.clear();
                for (Thread thread : threadList) {
                    _threadSet.add(thread);
                }

                // Reset before rescheduling so the guard in scheduleCheckThreadSet passes; if the
                // set is now empty, no further check is scheduled and debug() skips the lock until
                // addThread runs again.
                _threadSetIsEmpty = true;
                scheduleCheckThreadSet();
                return false;
            }
        } else {
            return false;
        }
    }

    public static void removeAllThreads() {
        _allThreads = false;
    }

    public static void removeThread() {
        synchronized (_threadDebug._threadSet) {
            // The flag is not reset here, so debug() keeps taking the lock until the next check
            // runs.
            _threadDebug._threadSet.remove(Thread.currentThread());
        }
    }

    private void scheduleCheckThreadSet() {
        synchronized (_threadSet) {
            if (_threadSetIsEmpty && !_threadSet.isEmpty()) {
                _eventThread.addEventAfterTime(ETCheckThreadSet, null, null, null, null, 0, 15, 0, 0);
                _threadSetIsEmpty = false;
            }
        }
    }
}
