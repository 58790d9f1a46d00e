package com.lanvivia.glbase.glevent;

/**
 * @see GLThreadMonitor
 */
public interface IGLMonitoredThread extends Runnable
{
    /**
     * Return the number of milliseconds that the thread has presumably locked up.
     */
    long getLockedThreadTimeMillis();

    /**
     * Return the name of the thread.
     */
    String getThreadName();
}
