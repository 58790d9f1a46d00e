/*
 * Holds one thread's logging settings: a current log level that can be reset to a default, a flag
 * that silences the thread entirely, and an extra prefix for its log lines. The setters for level
 * and prefix return the previous value, so a caller can restore it afterwards.
 */
package com.lanvivia.glbase.gllib;

import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;

class GLLoggedThread {
    private String             _additionalLinePrefix;
    private EGLLogLevel        _defaultLogLevel;
    private boolean            _doNotLog;
    private EGLLogLevel        _logLevel;
    private final Thread       _thread;

    GLLoggedThread(final Thread thread, final EGLLogLevel defaultLogLevel) {
        _thread = thread;
        _defaultLogLevel = defaultLogLevel;
        _additionalLinePrefix = "";
        _logLevel = _defaultLogLevel;
    }

    String getAdditionalLinePrefix() {
        return _additionalLinePrefix;
    }

    boolean getLogIsOn(final EGLLogLevel logLevel) {
        // A level passes when it is declared at or after the current level in EGLLogLevel, because
        // enum compareTo follows declaration order. _doNotLog overrides the level check
        // completely.
        final boolean result = !_doNotLog && (logLevel.compareTo(_logLevel) >= 0);
        return result;
    }

    EGLLogLevel getLogLevel() {
        return _logLevel;
    }

    Thread getThread() {
        return _thread;
    }

    String setAdditionalLinePrefix(final String additionalLinePrefix) {
        final String result = _additionalLinePrefix;
        _additionalLinePrefix = additionalLinePrefix;
        return result;
    }

    /**
     * Changing the default leaves the current level alone until setLogLevelToDefault is called.
     */
    void setDefaultLogLevel(final EGLLogLevel defaultLogLevel) {
        _defaultLogLevel = defaultLogLevel;
    }

    void setDoNotLog(final boolean doNotLog) {
        _doNotLog = doNotLog;
    }

    EGLLogLevel setLogLevel(final EGLLogLevel logLevel) {
        final EGLLogLevel result = _logLevel;
        _logLevel = logLevel;
        return result;
    }

    EGLLogLevel setLogLevelToDefault() {
        // Resets to the default most recently given to setDefaultLogLevel, which may differ from
        // the constructor's value.
        return setLogLevel(_defaultLogLevel);
    }

    @Override
    public String toString() {
        return new StringBuilder("Thread:").append(_thread.getName()).append(" Log level:").append(_logLevel).toString();
    }
}
