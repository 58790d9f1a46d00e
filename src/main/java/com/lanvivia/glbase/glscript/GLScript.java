package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLLog;

public class GLScript {
   /**
    * Create a new script using script source code that is stored in a file.
    * 
    * @param name
    *           A name for the script allowing it to be found later.
    * @param filename
    *           The name of the file that contains the source code for the script.
    * @param debugLoggingIsOn
    *           true iff additional compilation logging is to take place.
    * @return A new script.
    */
   public static GLScript createScriptUsingFile(final String name, final String filename, final boolean debugLoggingIsOn) {
      return new GLScript(name, filename, null, debugLoggingIsOn);
   }

   /**
    * Create a new script using script source code that is passed in a String (or other CharSequence instance).
    * 
    * @param name
    *           A name for the script allowing it to be found later.
    * @param sourceCode
    *           The source code for the script.
    * @param debugLoggingIsOn
    *           true iff additional compilation logging is to take place.
    * @return A new script.
    */
   public static GLScript createScriptUsingSourceCode(final String name, final CharSequence sourceCode, final boolean debugLoggingIsOn) {
      return new GLScript(name, null, sourceCode, debugLoggingIsOn);
   }

   private Throwable _compileException;
   private boolean _debugLoggingIsOn;
   private GLInstructionList _instructionList;
   private final String _name;
   /**
    * _parIsFilename and _scriptStringOrFilename are never assigned in this class, so their getters
    * return false and null.
    */
   private boolean _parIsFilename;
   private CharSequence _scriptStringOrFilename;
   private final CharSequence _sourceCode;
   private final String _sourceFilename;

   /**
    * Constructor.
    * 
    * @param name
    *           The name for this script (not related to the script's filename).
    * @param sourceFilename
    *           If this is null then sourceCode represents the script's source code, otherwise this is the name of the file
    *           that contains the script's source code.
    * @param sourceCode
    *           If sourceFilename is null then this is the script's source code, an unused parameter otherwise.
    */
   private GLScript(final String name, final String sourceFilename, final CharSequence sourceCode, final boolean debugLoggingIsOn) {
      _name = name;
      _sourceFilename = sourceFilename;
      _sourceCode = sourceCode;
      _debugLoggingIsOn = debugLoggingIsOn;
   }

   /**
    * Compile this script's source code.
    * 
    * @return An instructionList that is obtained by compiling this script's source code. If a compile error occurs on the
    *         first compile then this will be null.
    */
   public GLInstructionList compile() {
      try {
         // A null filename means the source code text is used instead.
         _instructionList = GLParser.parse(_sourceFilename, _sourceCode, _debugLoggingIsOn);
      } catch (final Throwable t) {
         _compileException = t;
         // GLScriptException is assumed to have been logged already by GLCompileError, so it is
         // not logged a second time.
         if (!(t instanceof GLScriptException)) {
            /*
             * GLScriptException do not cause a "major" exception to be logged since they've already been logged (at "MAJOR" level).
             */
            GLLog.major("Compilation failed:" + t.getMessage() + "/" + (t.getCause() == null ? "" : t.getCause().getMessage()), t);
         }
      }
      // If a later compile fails, the list from the previous successful compile is still returned.
      return _instructionList;
   }

   /**
    * @return The exception thrown during compilation (if any).
    */
   public Throwable getCompileException() {
      return _compileException;
   }

   boolean getDebugLoggingIsOn() {
      return _debugLoggingIsOn;
   }

   String getName() {
      return _name;
   }

   boolean getParIsFilename() {
      return _parIsFilename;
   }

   CharSequence getScriptStringOrFilename() {
      return _scriptStringOrFilename;
   }

   /**
    * @param debugLoggingIsOn
    *           true to enable debug logging in this script, false to disable it.
    * @return The previous value of debugLoggingIsOn.
    */
   boolean setDebugLoggingIsOn(final boolean debugLoggingIsOn) {
      final boolean result = _debugLoggingIsOn;
      _debugLoggingIsOn = debugLoggingIsOn;
      return result;
   }

   @Override
   public String toString() {
      return _name;
   }
}
