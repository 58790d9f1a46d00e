package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventReceiver;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The GLLoggedThreadManager singleton keeps track of all of the threads that are currently using logging. A lookup is done to get the GLLoggedThread object
 * associated with a thread (and create one if necessary).
 * <p>
 * If the Java logger is not used, then a repeating event is registered on an event thread to periodically look for logged threads that are no longer alive
 * and remove them from the map. If the Java logger is used, then no provision is made to remove dead threads from the map.
 */
public class GLLoggedThreadManager implements IGLEventReceiver {
  private static final GLEventType         LoggedThreadCheckerEventType = GLEventType.create("LoggedThreadChecker");
  private static GLLoggedThreadManager     _loggedThreadManager;
  private IGLLibEnums.EGLLogLevel          _defaultLogLevel;
  private GLEventThread                    _eventThread;
  private final Map<Thread, GLLoggedThread> _loggedThreadMap;

  /**
   * Not synchronized. The first call fixes useJavaLogger and the initial default level.
   */
  static GLLoggedThreadManager getLoggedThreadManager(final IGLLibEnums.EGLLogLevel defaultLogLevel, final boolean useJavaLogger) {
    if (_loggedThreadManager == null) {
      _loggedThreadManager = new GLLoggedThreadManager(defaultLogLevel, useJavaLogger);
    }

    return _loggedThreadManager;
  }

  private GLLoggedThreadManager(final IGLLibEnums.EGLLogLevel defaultLogLevel, final boolean useJavaLogger) {
    _defaultLogLevel = defaultLogLevel;
    _loggedThreadMap = Maps.newHashMap();

    // With the Java logger no event thread is created, so entries for dead threads are never
    // removed.
    if (!useJavaLogger) {
      /*
       * Check for and remove dead threads from the map every minute.
       */
      _eventThread = GLEventThread.create("ExpiredLoggedThreadChecker", this, 10L, 10L);
      // The first check runs after 60000 ms, and checks then repeat every 60000 ms.
      _eventThread.addRepeatEventAfter(LoggedThreadCheckerEventType, null, null, null, "", 60000L, 60000L);
    }
  }

  String getAdditionalLinePrefix(final Thread thread) {
    return getLoggedThread(thread).getAdditionalLinePrefix();
  }

  /**
   * Lookup and insert happen under one lock, so each thread gets exactly one GLLoggedThread.
   * Settings made through any setter create the entry if it is missing.
   */
  GLLoggedThread getLoggedThread(final Thread thread) {
    synchronized (_loggedThreadMap) {
      GLLoggedThread result = _loggedThreadMap.get(thread);
      if (result == null) {
        result = new GLLoggedThread(thread, _defaultLogLevel);
        _loggedThreadMap.put(thread, result);
      }

      return result;
    }
  }

  /**
   * Return the collection of logged threads.
   * 
   * @return the collection of logged threads, backed by the logged thread map.
   */
  Collection<GLLoggedThread> getLoggedThreadCollection() {
    // The returned view is live, not a copy, and entries removed by the periodic check disappear
    // from it.
    return _loggedThreadMap.values();
  }

  boolean getLogIsOn(final Thread thread, final IGLLibEnums.EGLLogLevel logLevel) {
    synchronized (_loggedThreadMap) {
      // Re-enters the same lock that getLoggedThread takes, so this call is reentrant.
      final GLLoggedThread loggedThread = getLoggedThread(thread);
      final boolean result = loggedThread != null && loggedThread.getLogIsOn(logLevel);
      return result;
    }
  }

  /**
   * Process the periodic event and remove the dead threads from the map.
   */
  @Override
  public boolean processEvent(final GLEvent event) {
    // Other event types are ignored, and the method always returns true.
    if (event.getEventType() == LoggedThreadCheckerEventType) {
      removeExpiredLoggedThreads();
    }

    return true;
  }

  private void removeExpiredLoggedThreads() {
    synchronized (_loggedThreadMap) {
      // Removing through the iterator avoids concurrent modification. The lock stops
      // getLoggedThread from adding entries during the sweep.
      for (final Iterator<GLLoggedThread> iterator = _loggedThreadMap.values().iterator(); iterator.hasNext();) {
        final GLLoggedThread loggedThread = iterator.next();
        final Thread thread = loggedThread.getThread();
        // A thread that has not started yet is also not alive, so its entry and settings are
        // dropped. A later lookup recreates it at the default level.
        if (!thread.isAlive()) {
          iterator.remove();
        }
      }
    }
  }

  String setAdditionalLinePrefix(final Thread thread, final String additionalLinePrefix) {
    return getLoggedThread(thread).setAdditionalLinePrefix(additionalLinePrefix);
  }

  /**
   * Affects only threads whose entries are created after this call.
   */
  void setDefaultLogLevel(final IGLLibEnums.EGLLogLevel defaultLogLevel) {
    _defaultLogLevel = defaultLogLevel;
  }

  void setDoNotLog(final Thread thread, final boolean doNotLog) {
    getLoggedThread(thread).setDoNotLog(doNotLog);
  }

  IGLLibEnums.EGLLogLevel setLogLevel(final Thread thread, final IGLLibEnums.EGLLogLevel logLevel) {
    return getLoggedThread(thread).setLogLevel(logLevel);
  }

  IGLLibEnums.EGLLogLevel setLogLevelToDefault(final Thread thread) {
    return getLoggedThread(thread).setLogLevelToDefault();
  }
}
