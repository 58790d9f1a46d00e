package com.lanvivia.glbase.gllib;

import sun.misc.Signal;

/**
 * The interface to be implemented by any class that registers with
 * GLSignalHandler to be told when a signal arrives.
 * 
 */
public interface IGLSignalReceiver {
    /**
     * Handle a signal that the receiver registered for.
     * 
     * @param signal
     *            The signal that was raised
     */
    public void handleSignal(Signal signal);
}
