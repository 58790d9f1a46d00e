/*
 * Wraps one named conversion definition, given either as a source file name or as source text, and
 * compiles it into a GLInstructionList through GLParser. Instances come from the two factory
 * methods, each of which leaves the other source null. compile keeps its result and any failure in
 * fields that the getters read afterwards. The debug flag is passed to the parser on every
 * compile, so changing it affects only later compiles.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;

public class GLXMLConversionDef {

    private Throwable                _compileException;

    private CharSequence _conversionDefStringOrFilename;

    private boolean                  _debugLoggingIsOn;

    private GLInstructionList _instructionList;

    private final String             _name;

    private boolean                  _parIsFilename;

    private final CharSequence _sourceCode;

    private final String             _sourceFilename;

    private GLXMLConversionDef(String name, String sourceFilename, CharSequence sourceCode, boolean debugLoggingIsOn) {
        _name = name;
        _sourceFilename = sourceFilename;
        _sourceCode = sourceCode;
        _debugLoggingIsOn = debugLoggingIsOn;
    }

    public static GLXMLConversionDef createConversionDefUsingFile(String name, String filename, boolean debugLoggingIsOn) {
        return new GLXMLConversionDef(name, filename, null, debugLoggingIsOn);
    }

    public static GLXMLConversionDef createConversionDefUsingSourceCode(String name, CharSequence sourceCode, boolean debugLoggingIsOn) {
        return new GLXMLConversionDef(name, null, sourceCode, debugLoggingIsOn);
    }

    public GLInstructionList compile() {
        try {
            // Only one of filename and source code is non-null, depending on which factory created
            // this definition.
            _instructionList = GLParser.parse(_sourceFilename, _sourceCode, _debugLoggingIsOn);
        } catch (Throwable throwable) {
            // Failures are recorded instead of thrown; only those that are not
            // GLXMLConvertException are logged, with the cause's message after a slash.
            _compileException = throwable;
            if (!(throwable instanceof GLXMLConvertException)) {
                GLLog.major("Compilation failed:" + throwable.getMessage() + '/' + (throwable.getCause() == null ? "" : throwable.getCause().getMessage()), throwable);
            }
        }
        // Null if no compile has succeeded; a failed compile leaves the list from any earlier
        // success in place.
        return _instructionList;
    }

    public Throwable getCompileException() {
        return _compileException;
    }

    CharSequence getConversionDefStringOrFilename() {
        return _conversionDefStringOrFilename;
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

    /**
     * Returns the old setting so a caller can restore it after a compile.
     */
    boolean setDebugLoggingIsOn(boolean debugLoggingIsOn) {
        boolean previousSetting = _debugLoggingIsOn;
        _debugLoggingIsOn = debugLoggingIsOn;
        return previousSetting;
    }

    @Override
    public String toString() {
        return _name;
    }
}
