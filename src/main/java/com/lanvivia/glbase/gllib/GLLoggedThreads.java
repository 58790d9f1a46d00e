/*
 * Keeps one GLLoggedThread per Java thread and routes per-thread get and set calls to it, creating
 * the entry on first lookup with the current default level. getLoggedThreads returns a single
 * shared instance whose constructor starts an event thread and schedules a repeating checker
 * event. processEvent answers that event by dropping entries whose threads are no longer alive.
 * Lookup, level checks and cleanup all lock the map itself.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class GLLoggedThreads implements IGLEventReceiver {
    /**
     * processEvent matches this type by reference, so it must be this exact object.
     */
    private static final GLEventType      LoggedThreadCheckerEventType = GLEventType.create("LoggedThreadChecker");

    static private GLLoggedThreads        _loggedThreads;

    private final Map<Thread, GLLoggedThread> _loggedThreadMap;
    private final GLEventThread           _eventThread;

    private EGLLogLevel                   _defaultLogLevel;

    /**
     * The argument is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    static GLLoggedThreads getLoggedThreads(final EGLLogLevel defaultLogLevel) {
        if (_loggedThreads == null) {
            _loggedThreads = new GLLoggedThreads(defaultLogLevel);
        }
        return _loggedThreads;
    }

    private GLLoggedThreads(final EGLLogLevel defaultLogLevel) {
        _defaultLogLevel = defaultLogLevel;
        _loggedThreadMap = Maps.newHashMap();
        _eventThread = GLEventThread.create("ExpiredLoggedThreadChecker", this, 10, 10);
        // Schedules the checker event to recur on _eventThread, which delivers it to processEvent
        // on this object.
        _eventThread.addRepeatEventAfter(LoggedThreadCheckerEventType, null, null, null, "", 60000, 60000);
    }

    String getAdditionalLinePrefix(final Thread thread) {
        return getLoggedThread(thread).getAdditionalLinePrefix();
    }

    /**
     * Never returns null, because a missing entry is created and stored. A new entry takes
     * _defaultLogLevel as it is at that moment, so setDefaultLogLevel affects only threads first
     * seen afterwards.
     */
    GLLoggedThread getLoggedThread(final Thread thread) {
        final GLLoggedThread result;
        synchronized (_loggedThreadMap) {
            GLLoggedThread loggedThread = _loggedThreadMap.get(thread);
            if (loggedThread == null) {
                loggedThread = new GLLoggedThread(thread, _defaultLogLevel);
                _loggedThreadMap.put(thread, loggedThread);
            }
            result = loggedThread;
        }
        return result;
    }

    /**
     * Returns the map's live values view, which reflects later additions and removals by the
     * checker.
     */
    Collection<GLLoggedThread> getLoggedThreadCollection() {
        return _loggedThreadMap.values();
    }

    boolean getLogIsOn(final Thread thread, final EGLLogLevel logLevel) {
        final boolean result;
        synchronized (_loggedThreadMap) {
            // getLoggedThread locks the same map again; Java monitors are reentrant, so this
            // nesting does not block.
            final GLLoggedThread loggedThread = getLoggedThread(thread);
            result = (loggedThread != null) && loggedThread.getLogIsOn(logLevel);
        }
        return result;
    }

    @Override
    public boolean processEvent(final GLEvent event) {
        if (event.getEventType() == LoggedThreadCheckerEventType) {
            removeExpiredLoggedThreads();
        }
        // Reports true for every event, not only the checker type.
        return true;
    }

    private void removeExpiredLoggedThreads() {
        synchronized (_loggedThreadMap) {
            // Removing through the iterator lets entries be dropped during the traversal without a
            // ConcurrentModificationException.
            final Iterator<GLLoggedThread> iterator = _loggedThreadMap.values().iterator();
            while (iterator.hasNext()) {
                final GLLoggedThread loggedThread = iterator.next();
                final Thread thread = loggedThread.getThread();
                // isAlive is also false for a thread that has not started yet. Such an entry is
                // removed too, and the next lookup recreates it with the current default, so any
                // settings it had are lost.
                if (!thread.isAlive()) {
                    iterator.remove();
                }
            }
        }
    }

    String setAdditionalLinePrefix(final Thread thread, final String additionalLinePrefix) {
        return getLoggedThread(thread).setAdditionalLinePrefix(additionalLinePrefix);
    }

    void setDefaultLogLevel(final EGLLogLevel defaultLogLevel) {
        // Existing entries keep the default they were created with.
        _defaultLogLevel = defaultLogLevel;
    }

    void setDoNotLog(final Thread thread, final boolean doNotLog) {
        getLoggedThread(thread).setDoNotLog(doNotLog);
    }

    EGLLogLevel setLogLevel(final Thread thread, final EGLLogLevel logLevel) {
        return getLoggedThread(thread).setLogLevel(logLevel);
    }

    EGLLogLevel setLogLevelToDefault(final Thread thread) {
        return getLoggedThread(thread).setLogLevelToDefault();
    }
}
