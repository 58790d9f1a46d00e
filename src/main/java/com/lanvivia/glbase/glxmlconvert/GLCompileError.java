package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;

/**
 * <p>Report errors that occur during compilation.</p>
 */
class GLCompileError {
    static {
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glxmlconvert.GLCompileError");
    }

    private GLScanner _scanner;

    /**
     * <p>Report compile errors.</p>
     *
     * @param message describing the error
     * @throws GLXMLConvertException in order to stop the compilation.
     */
    void error (final String message)
    throws GLXMLConvertException {
        error(message, null);
    }

    /**
     * <p>Report compile errors.</p>
     *
     * @param message describing the error
     * @param throwable that is being reported (if any)
     * @throws GLXMLConvertException in order to stop the compilation.
     */
    void error (
      final String    message,
      final Throwable throwable)
    throws GLXMLConvertException {
        // Prefixes the scanner's current line when a scanner is attached; before setScanner it
        // logs the bare message.
        final String logLine =
        _scanner == null ? message : ("Line:" + _scanner.getCurrentLineNumber() + " - " + message);
        GLLog.major(logLine, throwable);
        // Always throws, so callers never continue past a reported error.
        throw new GLXMLConvertException(_scanner, message);
    }

    void setScanner (final GLScanner scanner) {
        _scanner = scanner;
    }
}
