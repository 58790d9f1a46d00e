package com.lanvivia.glbase.glscript;

@SuppressWarnings("serial")
public class GLScriptException extends Exception {
   /**
    * Allows the caller to pass an explicit message to this exception.
    * 
    * @param message
    *           The message for this exception.
    */
   public GLScriptException(final String message) {
      super(message);
   }

   /**
    * This exception is thrown by GLScript compile errors. A parameter is added to the base message to include the line
    * number in the source file that caused the exception, if it can be determined.
    * 
    * @param scanner
    *           The scanner currently active in the GLScript parser. If it is null then the parameter is omitted on the
    *           exception message, which is useful for exceptions that have nothing to do with the source file being
    *           compiled.
    * @param message
    *           The message for this exception.
    */
   GLScriptException(final GLScanner scanner, final String message) {
      // The prefix uses the scanner's line at the time of construction, for example "Line:12 -
      // Duplicate variable declaration:x".
      super((scanner == null ? "" : "Line:" + scanner.getCurrentLineNumber() + " - ") + message);
   }
}
