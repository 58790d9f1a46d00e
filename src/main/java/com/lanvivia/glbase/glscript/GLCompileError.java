package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLLog;

/**
 * Every error path both logs and throws, so callers never continue after calling error().
 */
class GLCompileError {
   static {
      GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glscript.GLCompileError");
   }

   private GLScanner _scanner;

   /**
    * Called to trace compile errors. The message is logged by the GLLog class using a "MAJOR" log level.
    * 
    * @param message
    *           The message to trace.
    * @throws GLScriptException
    *            Always thrown after the message is logged.
    */
   void error(final String message) throws GLScriptException {
      error(message, null);
   }

   /**
    * Called to trace compile errors. The message is logged by the GLLog class using a "MAJOR" log level.
    * 
    * @param message
    *           The message to trace.
    * @param throwable
    *           An optional exception associated with the error.
    * @throws GLScriptException
    *            Always thrown after the message is logged.
    */
   void error(final String message, final Throwable throwable) throws GLScriptException {
      // Before setScanner is called, or when it is given null, the message carries no line number.
      final String logLine = _scanner == null ? message : "Line:" + _scanner.getCurrentLineNumber() + " - " + message;
      GLLog.major(logLine, throwable);
      // The exception keeps the message without the log prefix, but adds its own line prefix from
      // the scanner.
      throw new GLScriptException(_scanner, message);
   }

   void setScanner(final GLScanner scanner) {
      _scanner = scanner;
   }
}
