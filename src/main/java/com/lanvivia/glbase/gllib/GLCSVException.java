package com.lanvivia.glbase.gllib;

/**
 * <p>
 * This class defines the exception to be thrown by the GLCSV class.
 * </p>
 */
public class GLCSVException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * <p>
     * The constructor is provided with the exception enumeration and additional message.
     * </p>
     * 
     * @param glcsvException
     *            The error enumeration.
     * @param message
     *            The additional message to append.
     **/
    GLCSVException(final GLCSV.EGLCSVException glcsvException, final CharSequence message) {
        super(glcsvException.toString() + " - " + message);
        return;
    }
}
