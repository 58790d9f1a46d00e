/*
 * Checked exception for conversion failures; the scanner form prefixes the current line, e.g.
 * "Line:12 - message".
 */
package com.lanvivia.glbase.glxmlconvert;

public class GLXMLConvertException
    extends Exception {

    public GLXMLConvertException(String message) {
        super(message);
    }

    GLXMLConvertException(GLScanner scanner, String message) {
        super((scanner == null ? "" : "Line:" + scanner.getCurrentLineNumber() + " - ") + message);
    }
}
