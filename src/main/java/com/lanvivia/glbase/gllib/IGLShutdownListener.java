package com.lanvivia.glbase.gllib;

import com.lanvivia.glbase.gllib.IGLLibEnums.EGLShutdownType;

/**
 * The interface to be implemented by any class that registers with
 * GLShutdownManager to be polled before the program shuts down.
 * 
 */
public interface IGLShutdownListener {
    /**
     * Process a shutdown request (or its cancellation).
     * 
     * @param shutdownType
     *            The type of shutdown requested (Clean, Immediate or Cancel)
     * @param millisSinceFirstAttempt
     *            Milliseconds since the shutdown was first requested
     * @return True if the listener is ready for the program to shut down
     * @throws Exception
     *             If the listener fails; the shutdown manager logs it
     */
    public boolean processShutdownRequest(EGLShutdownType shutdownType, long millisSinceFirstAttempt)
            throws Exception;
}
