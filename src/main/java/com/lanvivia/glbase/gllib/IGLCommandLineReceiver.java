package com.lanvivia.glbase.gllib;

/**
 * The interface to be implemented by any class that wants to be notified when
 * there is a command to be processed read from the command line
 * 
 */
public interface IGLCommandLineReceiver {
    /**
     * Process a command that was read from the command line
     * 
     * @param command
     *            Command to be processed
     */
    public void processCommand(String command);
}
