package com.lanvivia.glbase.glxml;

import org.apache.commons.lang3.StringUtils;

/**
 * The exception that is thrown by the GLXML class and its subordinate classes in various error
 * situations.
 */
public class GLXMLException extends Exception {
  /**
   * Fixed serial version so serialized instances stay compatible while the field layout is
   * unchanged.
   */
  private static final long                serialVersionUID = 5355705026183841144L;
  private final IGLXMLEnums.EGLXMLException _xmlException;

  /**
   * Gets the enumeration identifying the type of error that triggered this exception.
   * 
   * @return the enumeration identifying the type of error that triggered this exception
   */
  public IGLXMLEnums.EGLXMLException getXMLException() {
    return _xmlException;
  }

  /**
   * Instantiates the exception using the specified error type and no additional information.
   * 
   * @param xmlException
   *          the error type enumeration
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException) {
    // Every constructor funnels into the five-argument form, so the message format is decided in
    // one place; -1 for both indexes means no position is reported.
    this(xmlException, null, -1, -1, null);
  }

  /**
   * Instantiates the exception using the specified error type and additional message.
   * 
   * @param xmlException
   *          the error type enumeration
   * @param message
   *          more information about the error
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException,
                 final CharSequence message) {
    this(xmlException, message, -1, -1, null);
  }

  /**
   * Instantiates the exception using the specified error type and line/column within the XML file
   * being parsed where the error occurred.
   * 
   * @param xmlException
   *          the error type enumeration
   * @param lineIndex
   *          the line within the XML data being parsed (where the first line is line 0) where the
   *          parse error occurred, or -1 for none
   * @param columnIndex
   *          the column within the XML data being parsed (where the first column is column 0)
   *          where the parse error occurred, or -1 for none
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException,
                 final int lineIndex,
                 final int columnIndex) {
    this(xmlException, null, lineIndex, columnIndex, null);
  }

  /**
   * Instantiates the exception using the specified error type, an additional message, and
   * line/column within the XML file being parsed where the error occurred.
   * 
   * @param xmlException
   *          the error type enumeration
   * @param message
   *          more information about the error
   * @param lineIndex
   *          the line within the XML data being parsed (where the first line is line 0) where the
   *          parse error occurred, or -1 for none
   * @param columnIndex
   *          the column within the XML data being parsed (where the first column is column 0)
   *          where the parse error occurred, or -1 for none
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException,
                 final CharSequence message,
                 final int lineIndex,
                 final int columnIndex) {
    this(xmlException, message, lineIndex, columnIndex, null);
  }

  /**
   * Instantiates the exception using the specified error type and Throwable.
   * 
   * @param xmlException
   *          the error type enumeration (can be null)
   * @param t
   *          the Throwable (can be null)
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException,
                 final Throwable t) {
    this(xmlException, null, -1, -1, t);
  }

  /**
   * Instantiates the exception using the specified error type and Throwable, and line/column within
   * the XML file being parsed where the error occurred.
   * 
   * @param xmlException
   *          the error type enumeration (can be null)
   * @param lineIndex
   *          the line within the XML data being parsed (where the first line is line 0) where the
   *          parse error occurred, or -1 for none
   * @param columnIndex
   *          the column within the XML data being parsed (where the first column is column 0)
   *          where the parse error occurred, or -1 for none
   * @param t
   *          the Throwable (can be null)
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException,
                 final int lineIndex,
                 final int columnIndex,
                 final Throwable t) {
    this(xmlException, null, lineIndex, columnIndex, t);
  }

  /**
   * Instantiates the exception using the specified error type, additional message, Throwable, and
   * line/column within the XML file being parsed where the error occurred.
   * 
   * @param xmlException
   *          the error type enumeration (can be null)
   * @param message
   *          more information about the error (can be null)
   * @param lineIndex
   *          the line within the XML data being parsed (where the first line is line 0) where the
   *          parse error occurred, or -1 for none
   * @param columnIndex
   *          the column within the XML data being parsed (where the first column is column 0)
   *          where the parse error occurred, or -1 for none
   * @param t
   *          the Throwable (can be null)
   */
  GLXMLException(final IGLXMLEnums.EGLXMLException xmlException,
                 final CharSequence message,
                 final int lineIndex,
                 final int columnIndex,
                 final Throwable t) {
    // The message is built from up to three pieces, each empty when absent: "TYPE: ", " at line L
    // column C", " -> message". Indexes are zero-based but shown one-based, so lineIndex 4 and
    // columnIndex 9 print as "line 5 column 10". A negative lineIndex drops the whole position
    // piece, whatever columnIndex holds; a blank message (empty or whitespace) is dropped too.
    super(StringUtils.join(xmlException == null ? "" : (xmlException.toString() + ": "),
                           lineIndex < 0 ? "" : (" at line " + (lineIndex + 1) + " column " + (columnIndex + 1)),
                           StringUtils.isBlank(message) ? "" : (" -> " + message.toString())), t);
    // Kept separately so callers can branch on the error type without parsing the message text;
    // may be null, in which case the message has no type prefix.
    _xmlException = xmlException;
  }
}
