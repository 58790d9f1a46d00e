package com.lanvivia.glbase.gllib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps named timers (GLTimer) so that code can time a section by name alone.
 * A null name is a valid name: it is the same timer as the empty name "".
 */
public final class GLTimers {
    /**
     * A concurrent map, so timers can be looked up and created from several threads;
     * computeIfAbsent makes at most one timer per name.
     */
    private static final Map<String, GLTimer> _timerMap = new ConcurrentHashMap<>();

    private GLTimers() {
        // - static methods only
    }

    /**
     * Return the timer with the name specified, creating it if needed.
     * 
     * @param timerID
     *            The timer name (null is taken as "")
     * @return The timer.
     */
    private static GLTimer getTimer(final String timerID) {
        // The getters create the timer too, so reading an unknown name registers an empty timer
        // under it.
        return _timerMap.computeIfAbsent(timerID == null ? "" : timerID, GLTimer::new);
    }

    /**
     * Return the results of the timer in milliseconds, as text.
     * 
     * @param timerID
     *            The timer name
     * @return The elapsed time per iteration and in total.
     */
    public static String getResultMillis(final String timerID) {
        return getTimer(timerID).toString(TimeUnit.MILLISECONDS);
    }

    /**
     * Return the results of the timer in microseconds, as text.
     * 
     * @param timerID
     *            The timer name
     * @return The elapsed time per iteration and in total.
     */
    public static String getResultMicros(final String timerID) {
        return getTimer(timerID).toString(TimeUnit.MICROSECONDS);
    }

    /**
     * Return the results of the timer in nanoseconds, as text.
     * 
     * @param timerID
     *            The timer name
     * @return The elapsed time per iteration and in total.
     */
    public static String getResultNanos(final String timerID) {
        return getTimer(timerID).toString(TimeUnit.NANOSECONDS);
    }

    /**
     * Return the total time measured by the timer up to its last stop.
     * 
     * @param timerID
     *            The timer name
     * @return The total in microseconds.
     */
    public static long getTotalMicros(final String timerID) {
        return getTimer(timerID).getTotalMicros();
    }

    /**
     * Start the timer.
     * 
     * @param timerID
     *            The timer name
     * @param reset
     *            True to start a new timer from zero (even if the timer is
     *            running), false to add to the time already measured
     */
    public static void start(final String timerID, final boolean reset) {
        final GLTimer timer;
        if (reset) {
            // With reset the map entry is replaced by a new timer; any time gathered by the old
            // one is dropped.
            timer = new GLTimer(timerID == null ? "" : timerID);
            _timerMap.put(timer.getTimerID(), timer);
        } else {
            timer = getTimer(timerID);
        }
        timer.start();
    }

    /**
     * Stop the timer and add the iterations to its count.
     * 
     * @param timerID
     *            The timer name
     * @param iterations
     *            The number of iterations timed since the start
     */
    public static void stop(final String timerID, final long iterations) {
        // A null name stops the same timer as "".
        getTimer(timerID).stop(iterations);
    }
}
