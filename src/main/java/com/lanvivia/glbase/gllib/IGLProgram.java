package com.lanvivia.glbase.gllib;

/**
 * The interface to be implemented by the program class that each main hands to
 * GLUtil.initializeProgram().
 * 
 */
public interface IGLProgram {
    /**
     * Display the program's own command line help.
     * 
     * @return True if help was displayed, or false to have the default help
     *         displayed instead.
     */
    public boolean displayCommandLineHelp();
}
