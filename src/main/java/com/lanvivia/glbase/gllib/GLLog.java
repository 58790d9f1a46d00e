package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.IGLEventEnums;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogAttribute;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;
import com.lanvivia.glbase.glnet.GLAdminFromClient;
import com.lanvivia.glbase.glnet.GLAdminRequest;
import com.lanvivia.glbase.glnet.IGLAdminRequestReceiver;
import com.lanvivia.glbase.glnet.IGLNetEnums;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A general logging facility that filters log entries by log level and by the calling class, and
 * writes them to stdout and/or to a log file.
 */
public class GLLog {

    /**
     * Logging state for a class.
     */
    public enum GLLoggingState {
        Exclude, Include, IncludeWithCalled, None
    }

    /**
     * The default logging level upon startup.
     */
    private static final EGLLogLevel                       DefaultLogLevel          = EGLLogLevel.Debug;

    /**
     * A builder that the log event processor uses in order to save the message parts for further
     * processing.
     */
    private static StringBuilder                           _addLogEventSB;

    /**
     * Used when building partial messages before they are sent as log events.
     */
    private static StringBuilder                           _currentLogPrefix;

    /**
     * Used when building partial messages before they are sent as log events.
     */
    private static StringBuilder                           _currentLogSuffix;

    /**
     * A list of stack trace element objects associated with the current logging call.
     */
    private static List<StackTraceElement>                 _currentStackList;

    /**
     * The current default logging level.
     */
    private static EGLLogLevel                             _defaultLogLevel;

    /**
     * Used to ignore methods that are located in the logging mechanism itself.
     */
    private static Set<String>                             _doNotLogPrefixSet;

    /**
     * An instance of the event thread that is used by the logging mechanism to output log messages.
     */
    private static GLEventThread                           _eventThread;

    /**
     * Logging state for class prefixes that should be ignored.
     */
    private static SortedMap<String, GLLoggingState>       _excludeClassMap;

    /**
     * The directory where log files are written.
     */
    private static String                                  _fileDir;

    /**
     * The extension used for log file names if log files need to be created.
     */
    private static String                                  _fileExt;

    /**
     * The maximum number of bytes that will cause a log file to be cut.
     */
    private static int                                     _fileMaxBytes;

    /**
     * The maximum number of log file lines that will cause a log file to be cut.
     */
    private static int                                     _fileMaxLines;

    /**
     * The maximum number of seconds that will cause a log file to be cut.
     */
    private static int                                     _fileMaxSeconds;

    /**
     * The prefix used for log file names.
     */
    private static String                                  _filePrefix;

    /**
     * The number of minutes within which an existing log file may be reused.
     */
    private static int                                     _fileReuseMinutes;

    /**
     * Logging state for class prefixes that should be included.
     */
    private static SortedMap<String, GLLoggingState>       _includeClassMap;

    /**
     * A map of currently logged threads.
     */
    private static GLLoggedThreads                         _loggedThreads;

    /**
     * A count of the number of log lines that have been written to the log file so far during this
     * execution.
     */
    private static AtomicInteger                           _logLineCount            = new AtomicInteger();

    /**
     * A queue of log lines that have not yet been written because no log file writer exists yet.
     */
    private static Deque<String>                           _logLineDeque;

    /**
     * <code>true</code> if log entries should be written to a log file.
     */
    private static boolean                                 _logToFile;

    /**
     * <code>true</code> if log entries should be written to stdout.
     */
    private static boolean                                 _logToStdout;

    /**
     * The minimum log level that can be turned on.
     */
    private static EGLLogLevel                             _minLogLevel;

    /**
     * The old stream as reported by System.err.
     */
    private static PrintStream                             _oldErrorStream;

    /**
     * The old stream as reported by System.out.
     */
    private static PrintStream                             _oldOutputStream;

    /**
     * A custom OutputStream that replaces stdout and stderr so that their output is sent to the
     * logging mechanism.
     */
    private static OutputStream                            _outputStream;

    /**
     * Used to write output to a log file.
     */
    private static GLTextFileWriter                        _textFileWriter;

    static {
        // Case-insensitive ordering only affects duplicates and removal, so "Java" and "java"
        // count as one entry. getInDisplay matches with String.startsWith, which is case-sensitive
        // and also matches longer names. So "java" also covers "javax", and
        // "com.lanvivia.glbase.gllib.GLLog" also covers GLLoggedThreads.
        _doNotLogPrefixSet = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
        addDoNotLogPrefix("java");
        addDoNotLogPrefix("sourceforge");
        addDoNotLogPrefix("sun");
        addDoNotLogPrefix("com.lanvivia.glbase.gllib.GLLog");
        addDoNotLogPrefix("com.lanvivia.glbase.gllib.GLUtil");
        addDoNotLogPrefix("com.sun");
    }

    /**
     * Add the received value to the list of prefixes that should be ignored for logging purposes.
     * 
     * @param doNotLogPrefix
     * @return <code>true</code> if the prefix was not already present
     */
    public static boolean addDoNotLogPrefix(String doNotLogPrefix)
    {
        // TreeSet is not thread-safe, so add, remove and the iteration in getInDisplay all lock
        // the set itself.
        synchronized (_doNotLogPrefixSet) {
            return _doNotLogPrefixSet.add(doNotLogPrefix);
        }
    }

    /**
     * Record the logging state for the received class prefix that should be excluded.
     * 
     * @param className
     * @param loggingState
     *            the new logging state
     */
    public static void addExcludeClass(String className, GLLoggingState loggingState)
    {
        // The map is created on first use. A later call with the same prefix replaces that
        // prefix's state.
        if (_excludeClassMap == null)
            _excludeClassMap = Maps.newTreeMap();
        _excludeClassMap.put(className, loggingState);
    }

    /**
     * Record the logging state for the received class prefix that should be included.
     * 
     * @param className
     * @param loggingState
     *            the new logging state
     */
    public static void addIncludeClass(String className, GLLoggingState loggingState)
    {
        if (_includeClassMap == null)
            _includeClassMap = Maps.newTreeMap();
        _includeClassMap.put(className, loggingState);
    }

    /**
     * Add the received event into the event queues, so that it can be processed by the event
     * thread.
     * 
     * @param logLevel
     * @param eventObject
     *            The logged object - if it contains multiple lines (separated by \n) then those are
     *            actually turned into separate log events.
     * @param throwable
     *            If it is non-null then it is used to build a stack trace and appended to the
     *            eventObject. This allows logging a Throwable without having to specifically call
     *            something.printStackTrace();
     */
    private static void addLogEvent(EGLLogLevel logLevel, Object eventObject, Throwable throwable)
    {
        // Before initialize() has run these fields are null, and the entry is dropped silently.
        if ((_loggedThreads == null) || (_currentStackList == null)) {
            return;
        }
        // Levels under the minimum that the log space checker sets are dropped. It is asked
        // before the stack list lock is taken, since it logs under its own lock.
        if (logLevel.compareTo(GLLogSpaceChecker.getMinLogLevel()) < 0) {
            return;
        }

        // This one lock guards the shared stack list and the three shared builders. getLogIsOn
        // takes the same lock again, which works because Java monitors are reentrant on the same
        // thread.
        synchronized (_currentStackList) {
            // Order matters here. getLogIsOn refills _currentStackList with this caller's frames,
            // and buildLogSuffix below reads its first element, so that snapshot must be taken
            // under the same lock before the suffix is built. If the thread check fails, the
            // second call is skipped and nothing is built.
            if (_loggedThreads.getLogIsOn(Thread.currentThread(), logLevel) && getLogIsOn(logLevel)) {
                _addLogEventSB.setLength(0);

                String eventObjectString = (eventObject == null) ? "" : eventObject.toString();
                // A message whose text contains "addLogEvent" is dropped so it can't feed back
                // into another log event. A stack trace through this method printed to the
                // redirected System.out or System.err is one example. A user message that happens
                // to contain that word is dropped as well.
                if (eventObjectString.contains("addLogEvent")) {
                    /* Ignore recursive messages */
                    return;
                }

                // Carriage returns become spaces, so "a\r\nb" is logged as the two lines "a " and
                // "b".
                if (eventObjectString.indexOf('\r') >= 0) {
                    eventObjectString = eventObjectString.replace('\r', ' ');
                }

                buildLogPrefix(_currentLogPrefix, logLevel);
                buildLogSuffix(_currentLogSuffix, _currentStackList, throwable);

                if (eventObjectString.indexOf('\n') >= 0) {
                    // Each line becomes its own event with the same prefix and suffix.
                    // String.split drops trailing empty strings, so "a\n\nb\n" gives "a", "" and
                    // "b" (three events). A message made only of newlines gives no events at all.
                    for (String messageLine : eventObjectString.split("\n")) {
                        _addLogEventSB.setLength(0);
                        _addLogEventSB.append(_currentLogPrefix).append(messageLine);
                        // An empty line gets no separating space, so the suffix follows the prefix
                        // directly.
                        if (!messageLine.isEmpty()) {
                            _addLogEventSB.append(" ");
                        }
                        _addLogEventSB.append(_currentLogSuffix);
                        // Only the finished string is queued. The time, thread name and caller
                        // frame are captured here, because the log thread that writes the line
                        // later has no access to them.
                        _eventThread.addEvent(IGLEventEnums.ETLogMessage, _addLogEventSB.toString());
                    }
                } else {
                    // The suffix starts with its own space (" ((" or " ["), so no separator is
                    // added in the single-line case.
                    _addLogEventSB.append(_currentLogPrefix).append(eventObjectString);
                    _addLogEventSB.append(_currentLogSuffix);
                    _eventThread.addEvent(IGLEventEnums.ETLogMessage, _addLogEventSB.toString());
                }
            }
        }
    }

    /**
     * Append a formatted stack trace to the received String builder
     * 
     * @param appendToSB
     * @param stackTraceElements
     * @return <code>appendToSB</code> if it is not <code>null</code> or the new String builder that
     *         was allocated.
     */
    public static StringBuilder appendStackTrace(StringBuilder appendToSB,
            StackTraceElement[] stackTraceElements)
    {
        // A null builder is replaced by a fresh one, so callers must use the returned builder
        // rather than their argument.
        StringBuilder result = (appendToSB == null) ? new StringBuilder(50) : appendToSB;

        boolean firstTime = true;
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            // StackTraceElement.getLineNumber is negative when the line is unknown or the method
            // is native, and such frames are skipped.
            if (stackTraceElement.getLineNumber() > 0) {
                String throwableClassName = stackTraceElement.getClassName();
                // Frames under com.lanvivia are shown even when they match a do-not-log prefix.
                // So GLLog and GLUtil frames appear in traces, while java, sun and similar frames
                // are hidden.
                if ((GLLog.getInDisplay(throwableClassName)) ||
                        throwableClassName.startsWith("com.lanvivia")) {
                    throwableClassName = GLUtil.dotComponentGetEnd(throwableClassName);
                    // Frames are joined with " <- ", innermost first, for example "A.run:12 <-
                    // B.main:5".
                    result.append(firstTime ? "" : " <- ").append(throwableClassName).append(".");
                    result.append(stackTraceElement.getMethodName());
                    result.append(":").append(stackTraceElement.getLineNumber());
                }
                firstTime = false;
            }
        }

        return result;
    }

    /**
     * Build the received logPrefixSB with the correct prefix that should be used for the log entry
     * that is about to be written.
     * 
     * @param logPrefixSB
     * @param logLevel
     */
    private static void buildLogPrefix(StringBuilder logPrefixSB, EGLLogLevel logLevel)
    {
        logPrefixSB.setLength(0);

        /* First append the date/time */
        logPrefixSB.append(GLUtil.currentTimeYYYYMMDD_HH_MM_SS_SSS()).append(" ");

        /* Append the log level value for this entry */
        logPrefixSB.append(logLevel.getLogString());

        /*
         * If there is an additional prefix defined for the current thread then use it as well
         */
        logPrefixSB.append(_loggedThreads.getAdditionalLinePrefix(Thread.currentThread()));
    }

    /**
     * Build the received logSuffixSB with the correct suffix that should be appended to the log
     * entry that is about to be written.
     * 
     * @param logSuffixSB
     *            This gets completely overlayed by logSuffixSB.setLength(0) before building the
     *            suffix
     * @param stackList
     * @param throwable
     */
    private static void buildLogSuffix(StringBuilder logSuffixSB, List<StackTraceElement> stackList,
            Throwable throwable)
    {
        logSuffixSB.setLength(0);
        if (throwable != null) {
            // With a throwable, the suffix reads " ((<class> - <toString>/<message> <cause class>
            // <- <trace>))". The message and cause parts are left out when they are null.
            logSuffixSB.append(" ((").append(GLUtil.dotComponentGetEnd(throwable.getClass().getName()));
            logSuffixSB.append(" - ").append(throwable.toString());
            if (throwable.getMessage() != null) {
                logSuffixSB.append("/").append(throwable.getMessage());
            }
            if (throwable.getCause() != null) {
                logSuffixSB.append(" <").append(throwable.getCause().getClass().getName()).append(">");
            }
            logSuffixSB.append(" <- ");

            appendStackTrace(logSuffixSB, throwable.getStackTrace());
            logSuffixSB.append("))");
        }

        // On the addLogEvent path, getLogIsOn has just returned true under the same lock. The list
        // is therefore non-empty, so the caller tag is always appended there.
        if (!stackList.isEmpty()) {
            StackTraceElement stackTraceElement = stackList.get(0);
            if (stackTraceElement != null) {
                if (throwable != null) {
                    logSuffixSB.append(" ");
                }
                String className = stackTraceElement.getClassName();

                // Produces " [<thread name>/<thread id>-<class>.<method>:<line>]" from the first
                // frame kept in the stack list. When there is a throwable, the space added above
                // gives two spaces after "))".
                logSuffixSB.append(" [").append(Thread.currentThread().getName()).append("/");
                logSuffixSB.append(Thread.currentThread().getId()).append("-");
                logSuffixSB.append(GLUtil.dotComponentGetEnd(className)).append(".");
                logSuffixSB.append(stackTraceElement.getMethodName()).append(":");
                logSuffixSB.append(stackTraceElement.getLineNumber()).append("]");
            }
        }

        /* Log entries can never contain a line separator */
        if ((logSuffixSB.indexOf("\n") >= 0) || (logSuffixSB.indexOf("\r") >= 0)) {
            // addLogEvent splits only the message into lines. A throwable message, its trace or a
            // thread name may still carry line breaks, and they are turned into spaces here so
            // each event stays on one line.
            logSuffixSB.replace(0, logSuffixSB.length(), logSuffixSB.toString()
                    .replace('\n', ' ').replace('\r', ' '));
        }
    }

    /**
     * 
     * @return the newly created admin request receiver
     */
    private static IGLAdminRequestReceiver createAdminRequestReceiver()
    {
        IGLAdminRequestReceiver result = new IGLAdminRequestReceiver() {

            @Override
            public IGLNetEnums.EGLAdminRequestResult processAdminRequest(GLAdminRequest adminRequest,
                    StringBuilder responseSB)
            {
                // Cut takes precedence over Options. A request with neither attribute is treated
                // as new settings.
                if (adminRequest.getPars().containsKey(EGLLogAttribute.Cut)) {
                    // The cut is queued on the log thread, so it takes effect after the lines
                    // already queued. The reply is sent before the cut runs.
                    _eventThread.addEvent(IGLEventEnums.ETCutLog);
                    responseSB.append("Log was cut.");
                } else if (adminRequest.getPars().containsKey(EGLLogAttribute.Options)) {
                    getLogSettings(responseSB);
                } else {
                    // defaultLogElement is null here, so setLoggingOptions always builds a new
                    // file writer, and that writer gets no new-file receiver.
                    GLLog.setLoggingOptions(responseSB, adminRequest.getRequestElement(), null, null);
                }

                return IGLNetEnums.EGLAdminRequestResult.Processed;
            }
        };

        return result;
    }

    /**
     * The receiver built here runs on the log thread. It is the only caller of writeLogLine and
     * cutLog, so file output is never written concurrently.
     */
    private static IGLEventReceiver createLogEventReceiver()
    {
        IGLEventReceiver result = new IGLEventReceiver() {

            @Override
            public boolean processEvent(GLEvent event)
            {
                // An ETLogMessage event with a null object is ignored.
                if ((event.getEventType() == IGLEventEnums.ETLogMessage) && (event.getEventObject() != null)) {
                    writeLogLine(event.getEventObject().toString());
                } else if (event.getEventType() == IGLEventEnums.ETCutLog) {
                    cutLog();
                }

                return true;
            }
        };

        return result;
    }

    /**
     * Cut the existing log file, and log to a new log file.
     */
    private static void cutLog()
    {
        // A cut is ignored while file logging is off. If opening the new file throws, the error is
        // dropped.
        if (_logToFile) {
            try {
                _textFileWriter.openNewFile();
            } catch (IOException e) {
                /* This should not happen */
            }
        }
    }

    /**
     * If there is an additional prefix defined for the current thread then return that prefix -
     * otherwise return an empty String
     * 
     * @param thread
     * @return the additional prefix (if one exists for this thread) or an empty String
     */
    public static String getAdditionalLinePrefix(Thread thread)
    {
        return _loggedThreads.getAdditionalLinePrefix(thread);
    }

    /**
     * @return the default log level value
     */
    static EGLLogLevel getDefaultLogLevel()
    {
        return _defaultLogLevel;
    }

    /**
     * Return <code>true</code> if the received class name does not start with any do-not-log
     * prefix
     * 
     * @param className
     * @return <code>true</code> if the received class name should be displayed
     */
    private static boolean getInDisplay(String className)
    {
        boolean result = true;
        try {
            synchronized (_doNotLogPrefixSet) {
                for (String prefix : _doNotLogPrefixSet) {
                    // Class names are matched by plain prefix. Any exception, such as a null name
                    // checked against a non-empty set, is swallowed and leaves the result true.
                    if (className.startsWith(prefix)) {
                        result = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            /* Intentionally ignored */
        }

        return result;
    }

    /**
     * Append the current logging settings to the received String builder.
     * 
     * @param responseSB
     */
    private static void getLogSettings(StringBuilder responseSB)
    {
        responseSB.append("Current logging level: ").append(_defaultLogLevel);
        responseSB.append(GLUtil.LineSeparator);

        responseSB.append("Minimum logging level: ").append(_minLogLevel);
        responseSB.append(GLUtil.LineSeparator);

        responseSB.append("Log to file: ").append(Boolean.toString(_logToFile));
        responseSB.append(GLUtil.LineSeparator);

        responseSB.append("Log to stdout: ").append(Boolean.toString(_logToStdout));
        responseSB.append(GLUtil.LineSeparator);

        responseSB.append("Log file prefix: ").append(_filePrefix).append(GLUtil.LineSeparator);
        responseSB.append("Log file extension: ").append(_fileExt).append(GLUtil.LineSeparator);
        responseSB.append("Maximum log file bytes: ").append(_fileMaxBytes).append(
                GLUtil.LineSeparator);
        responseSB.append("Maximum log file lines: ").append(_fileMaxLines).append(
                GLUtil.LineSeparator);
        responseSB.append("Maximum log file seconds: ").append(_fileMaxSeconds);
        responseSB.append(GLUtil.LineSeparator);
    }

    /**
     * @return <code>true</code> if Critical log level entries are allowed to be logged
     */
    public static boolean getLogCriticalIsOn()
    {
        return getLogIsOn(EGLLogLevel.Critical);
    }

    /** @return <code>true</code> if debug entries are allowed to be logged */
    public static boolean getLogDebugIsOn()
    {
        return getLogIsOn(EGLLogLevel.Debug);
    }

    /** @return <code>true</code> if detailed info entries are allowed to be logged */
    public static boolean getLogInfoDetailIsOn()
    {
        return getLogIsOn(EGLLogLevel.InfoDetail);
    }

    /** @return <code>true</code> if summary info entries are allowed to be logged */
    public static boolean getLogInfoSummaryIsOn()
    {
        return getLogIsOn(EGLLogLevel.InfoSummary);
    }

    /**
     * Return <code>true</code> if the currently executing method/logLevel combination is subject to
     * producing log output. This method is to be called before making potentially time consuming
     * calls that are only needed to build a log entry.
     * 
     * @param logLevel
     * @return <code>true</code> if the currently executing method/logLevel combination is subject
     *         to producing log output
     */
    public static boolean getLogIsOn(EGLLogLevel logLevel)
    {
        // The list is shared by all threads and refilled on every call. The lock keeps another
        // thread's frames from replacing this caller's before addLogEvent reads them.
        synchronized (_currentStackList) {
            _currentStackList.clear();
            if (_loggedThreads.getLogIsOn(Thread.currentThread(), logLevel)) {
                // The list is filled only when the current thread's own level allows this
                // logLevel.
                GLUtil.loadStackList(_currentStackList, _doNotLogPrefixSet);
            }
            // Returns true only when the thread level allows the entry and GLUtil.loadStackList left
            // at least one frame.
            return !_currentStackList.isEmpty();
        }
    }

    /** @return the number of log lines written to the log file during this execution */
    public static int getLogLineCount()
    {
        return _logLineCount.get();
    }

    /** @return <code>true</code> if major log level entries are allowed to be logged */
    public static boolean getLogMajorIsOn()
    {
        return getLogIsOn(EGLLogLevel.Major);
    }

    /** @return <code>true</code> if minor log level entries are allowed to be logged */
    public static boolean getLogMinorIsOn()
    {
        return getLogIsOn(EGLLogLevel.Minor);
    }

    /** @return <code>true</code> if log entries are to be written to log file */
    public static boolean getLogToFile()
    {
        return _logToFile;
    }

    /** @return <code>true</code> if log entries are to be written to stdout */
    public static boolean getLogToStdout()
    {
        return _logToStdout;
    }

    /** @return the custom output stream */
    public static OutputStream getOutputStream()
    {
        return _outputStream;
    }

    /**
     * @return The log level value currently in effect for the currently executing thread
     */
    public static EGLLogLevel getThreadLogLevel()
    {
        return _loggedThreads.getLoggedThread(Thread.currentThread()).getLogLevel();
    }

    /**
     * Log entry with log level value = "Critical", without a Throwable instance
     * 
     * @param object
     */
    public static void critical(Object object)
    {
        critical(true, object, null);
    }

    /**
     * Log entry with log level value = "Critical", without a Throwable instance, if the boolean
     * value is true.
     * 
     * @param cond
     * @param object
     */
    public static void critical(boolean cond, Object object)
    {
        critical(cond, object, null);
    }

    /**
     * Log entry with log level value = "Critical", without a log entry, for the received Throwable
     * instance.
     * 
     * @param throwable
     */
    public static void critical(Throwable throwable)
    {
        critical(true, null, throwable);
    }

    /**
     * Log entry with log level value = "Critical", without a log entry, for the received Throwable
     * instance, if the boolean value is true.
     * 
     * @param cond
     * @param throwable
     */
    public static void critical(boolean cond, Throwable throwable)
    {
        critical(cond, null, throwable);
    }

    /**
     * Log entry with log level value = "Critical", with a Throwable instance
     * 
     * @param object
     * @param throwable
     */
    public static void critical(Object object, Throwable throwable)
    {
        critical(true, object, throwable);
    }

    /**
     * Log entry with log level value = "Critical", with a Throwable instance, if the boolean value
     * is true.
     * 
     * @param cond
     * @param object
     * @param throwable
     */
    public static void critical(boolean cond, Object object, Throwable throwable)
    {
        if (cond) {
            addLogEvent(EGLLogLevel.Critical, object, throwable);
        }
    }

    /**
     * Log entry with log level value = "Debug", without a Throwable instance
     * 
     * @param object
     */
    public static void debug(Object object)
    {
        debug(true, object, null);
    }

    /**
     * Log entry with log level value = "Debug", without a Throwable instance, if the boolean value
     * is true.
     * 
     * @param cond
     * @param object
     */
    public static void debug(boolean cond, Object object)
    {
        debug(cond, object, null);
    }

    /**
     * Log entry with log level value = "Debug", without a log entry, for the received Throwable
     * instance.
     * 
     * @param throwable
     */
    public static void debug(Throwable throwable)
    {
        debug(true, null, throwable);
    }

    /**
     * Log entry with log level value = "Debug", without a log entry, for the received Throwable
     * instance, if the boolean value is true.
     * 
     * @param cond
     * @param throwable
     */
    public static void debug(boolean cond, Throwable throwable)
    {
        debug(cond, null, throwable);
    }

    /**
     * Log entry with log level value = "Debug", with a Throwable instance
     * 
     * @param object
     * @param throwable
     */
    public static void debug(Object object, Throwable throwable)
    {
        debug(true, object, throwable);
    }

    /**
     * Log entry with log level value = "Debug", with a Throwable instance, if the boolean value is
     * true.
     * 
     * @param cond
     * @param object
     * @param throwable
     */
    public static void debug(boolean cond, Object object, Throwable throwable)
    {
        // The caller evaluates the message object before cond is tested. Checking
        // getLogDebugIsOn() first lets callers skip costly formatting when the entry would be
        // dropped.
        if (cond) {
            addLogEvent(EGLLogLevel.Debug, object, throwable);
        }
    }

    /**
     * Log entry with log level value = "InfoDetail", without a Throwable instance
     * 
     * @param object
     */
    public static void infoDetail(Object object)
    {
        infoDetail(true, object, null);
    }

    /**
     * Log entry with log level value = "InfoDetail", without a Throwable instance, if the boolean
     * value is true.
     * 
     * @param cond
     * @param object
     */
    public static void infoDetail(boolean cond, Object object)
    {
        infoDetail(cond, object, null);
    }

    /**
     * Log entry with log level value = "InfoDetail", without a log entry, for the received
     * Throwable instance.
     * 
     * @param throwable
     */
    public static void infoDetail(Throwable throwable)
    {
        infoDetail(true, null, throwable);
    }

    /**
     * Log entry with log level value = "InfoDetail", without a log entry, for the received
     * Throwable instance, if the boolean value is true.
     * 
     * @param cond
     * @param throwable
     */
    public static void infoDetail(boolean cond, Throwable throwable)
    {
        infoDetail(cond, null, throwable);
    }

    /**
     * Log entry with log level value = "InfoDetail", with a Throwable instance
     * 
     * @param object
     * @param throwable
     */
    public static void infoDetail(Object object, Throwable throwable)
    {
        infoDetail(true, object, throwable);
    }

    /**
     * Log entry with log level value = "InfoDetail", with a Throwable instance, if the boolean
     * value is true.
     * 
     * @param cond
     * @param object
     * @param throwable
     */
    public static void infoDetail(boolean cond, Object object, Throwable throwable)
    {
        if (cond) {
            addLogEvent(EGLLogLevel.InfoDetail, object, throwable);
        }
    }

    /**
     * Log entry with log level value = "InfoSummary", without a Throwable instance
     * 
     * @param object
     */
    public static void infoSummary(Object object)
    {
        infoSummary(true, object, null);
    }

    /**
     * Log entry with log level value = "InfoSummary", without a Throwable instance, if the boolean
     * value is true.
     * 
     * @param cond
     * @param object
     */
    public static void infoSummary(boolean cond, Object object)
    {
        infoSummary(cond, object, null);
    }

    /**
     * Log entry with log level value = "InfoSummary", without a log entry, for the received
     * Throwable instance.
     * 
     * @param throwable
     */
    public static void infoSummary(Throwable throwable)
    {
        infoSummary(true, null, throwable);
    }

    /**
     * Log entry with log level value = "InfoSummary", without a log entry, for the received
     * Throwable instance, if the boolean value is true.
     * 
     * @param cond
     * @param throwable
     */
    public static void infoSummary(boolean cond, Throwable throwable)
    {
        infoSummary(cond, null, throwable);
    }

    /**
     * Log entry with log level value = "InfoSummary", with a Throwable instance
     * 
     * @param object
     * @param throwable
     */
    public static void infoSummary(Object object, Throwable throwable)
    {
        infoSummary(true, object, throwable);
    }

    /**
     * Log entry with log level value = "InfoSummary", with a Throwable instance, if the boolean
     * value is true.
     * 
     * @param cond
     * @param object
     * @param throwable
     */
    public static void infoSummary(boolean cond, Object object, Throwable throwable)
    {
        if (cond) {
            addLogEvent(EGLLogLevel.InfoSummary, object, throwable);
        }
    }

    /**
     * Initialization at startup.
     */
    static void initialize()
    {
        _addLogEventSB = new StringBuilder(200);

        // Set directly, bypassing the clamp in setDefaultLogLevel, because _minLogLevel is not set
        // yet at this point.
        _defaultLogLevel = DefaultLogLevel;

        // getLogIsOn and the getLogXxxIsOn methods lock and clear this list, so they need
        // initialize() to have run first.
        _currentStackList = Lists.newArrayList();
        _currentLogPrefix = new StringBuilder(30);
        _currentLogSuffix = new StringBuilder(50);

        IGLEventReceiver logEventReceiver = createLogEventReceiver();
        // All entries are written on this "Log" thread. That makes writeLogLine and cutLog run one
        // at a time.
        _eventThread = GLEventThread.create("Log", logEventReceiver, 5000L, 2L);

        _excludeClassMap = null;
        _includeClassMap = null;

        _loggedThreads = GLLoggedThreads.getLoggedThreads(_defaultLogLevel);

        _logLineDeque = new ArrayDeque<String>();

        _logToFile = false;
        _logToStdout = true;

        // setMinimumLogLevel never accepts Major itself, so this starting value can only be
        // replaced by a level ordered before Major.
        _minLogLevel = EGLLogLevel.Major;

        // Capture the original streams before System.setOut and System.setErr below replace them.
        // writeLogLine, toSystemOut and toErrorOut rely on these still pointing at the real
        // console.
        _oldErrorStream = System.err;
        _oldOutputStream = System.out;

        _outputStream = new GLLogOutputStream();

        // This is done after _loggedThreads and the event thread exist, and before the redirection
        // below. That way logging calls made on the log thread itself are not queued back to it.
        setThreadDoNotLog(_eventThread.getThread(), true);

        // Autoflush is on, and one PrintStream serves both stdout and stderr, so everything the
        // program prints ends up in _outputStream.
        PrintStream printStream = new PrintStream(_outputStream, true);
        System.setOut(printStream);
        System.setErr(printStream);

        IGLAdminRequestReceiver adminRequestReceiver = createAdminRequestReceiver();
        GLAdminFromClient.LogAdminRequestType.registerAdminRequestReceiver(adminRequestReceiver);

        // No writer exists yet, so these setters only store the values that setLoggingOptions
        // later passes to the writer. _fileReuseMinutes keeps its zero default.
        setFileDir("");
        setFileExt("log");
        final int ONE_HOUR = 3600;
        // The defaults are 3,000,000 bytes, 20,000 lines, and 24 × 3,600 = 86,400 seconds per
        // file.
        setFileMaxBytes(3000000);
        setFileMaxLines(20000);
        setFileMaxSeconds(ONE_HOUR * 24);
        setFilePrefix(GLUtil.getProgramName());
    }

    /**
     * Log the received values using the received log level.
     * 
     * @param logLevel
     * @param object
     */
    public static void log(EGLLogLevel logLevel, Object object)
    {
        log(logLevel, object, null);
    }

    /**
     * Log the received values using the received log level.
     * 
     * @param logLevel
     * @param object
     * @param throwable
     */
    public static void log(EGLLogLevel logLevel, Object object, Throwable throwable)
    {
        addLogEvent(logLevel, object, throwable);
    }

    /**
     * Log the received values using the received log level. The received Object is turned into a
     * String. This value, if not null, has a space appended to it, and the stack trace is
     * appended.
     * 
     * @param logLevel
     * @param object
     */
    public static void logStack(EGLLogLevel logLevel, Object object)
    {
        // The trace is taken on the caller's thread. Java frames such as Thread.getStackTrace are
        // filtered out, but GLLog's own frames like logStack stay because they are under
        // com.lanvivia. A null object gives just the trace, with no leading space.
        addLogEvent(logLevel,
                ((object == null) ? "" : object.toString() + " ")
                        + appendStackTrace(null, Thread.currentThread().getStackTrace()), null);
    }

    /**
     * Log entry with log level value = "Major", without a Throwable instance
     * 
     * @param object
     */
    public static void major(Object object)
    {
        major(true, object, null);
    }

    /**
     * Log entry with log level value = "Major", without a Throwable instance, if the boolean value
     * is true.
     * 
     * @param cond
     * @param object
     */
    public static void major(boolean cond, Object object)
    {
        major(cond, object, null);
    }

    /**
     * Log entry with log level value = "Major", without a log entry, for the received Throwable
     * instance.
     * 
     * @param throwable
     */
    public static void major(Throwable throwable)
    {
        major(true, null, throwable);
    }

    /**
     * Log entry with log level value = "Major", without a log entry, for the received Throwable
     * instance, if the boolean value is true.
     * 
     * @param cond
     * @param throwable
     */
    public static void major(boolean cond, Throwable throwable)
    {
        major(cond, null, throwable);
    }

    /**
     * Log entry with log level value = "Major", with a Throwable instance
     * 
     * @param object
     * @param throwable
     */
    public static void major(Object object, Throwable throwable)
    {
        major(true, object, throwable);
    }

    /**
     * Log entry with log level value = "Major", with a Throwable instance, if the boolean value is
     * true.
     * 
     * @param cond
     * @param object
     * @param throwable
     */
    public static void major(boolean cond, Object object, Throwable throwable)
    {
        if (cond) {
            addLogEvent(EGLLogLevel.Major, object, throwable);
        }
    }

    /**
     * Log entry with log level value = "Minor", without a Throwable instance
     * 
     * @param object
     */
    public static void minor(Object object)
    {
        minor(true, object, null);
    }

    /**
     * Log entry with log level value = "Minor", without a Throwable instance, if the boolean value
     * is true.
     * 
     * @param cond
     * @param object
     */
    public static void minor(boolean cond, Object object)
    {
        minor(cond, object, null);
    }

    /**
     * Log entry with log level value = "Minor", without a log entry, for the received Throwable
     * instance.
     * 
     * @param throwable
     */
    public static void minor(Throwable throwable)
    {
        minor(true, null, throwable);
    }

    /**
     * Log entry with log level value = "Minor", without a log entry, for the received Throwable
     * instance, if the boolean value is true.
     * 
     * @param cond
     * @param throwable
     */
    public static void minor(boolean cond, Throwable throwable)
    {
        minor(cond, null, throwable);
    }

    /**
     * Log entry with log level value = "Minor", with a Throwable instance
     * 
     * @param object
     * @param throwable
     */
    public static void minor(Object object, Throwable throwable)
    {
        minor(true, object, throwable);
    }

    /**
     * Log entry with log level value = "Minor", with a Throwable instance, if the boolean value is
     * true.
     * 
     * @param cond
     * @param object
     * @param throwable
     */
    public static void minor(boolean cond, Object object, Throwable throwable)
    {
        if (cond) {
            addLogEvent(EGLLogLevel.Minor, object, throwable);
        }
    }

    /**
     * Remove the received method prefix.
     * 
     * @param doNotLogPrefix
     * @return <code>true</code> if the prefix was present
     */
    public static boolean removeDoNotLogPrefix(String doNotLogPrefix)
    {
        synchronized (_doNotLogPrefixSet) {
            return _doNotLogPrefixSet.remove(doNotLogPrefix);
        }
    }

    /**
     * Set the additional prefix for the received thread to the received value.
     * 
     * @param thread
     * @param additionalLinePrefix
     * @return the previous prefix or empty String if none existed
     */
    public static String setAdditionalLinePrefix(Thread thread, String additionalLinePrefix)
    {
        return _loggedThreads.setAdditionalLinePrefix(thread, additionalLinePrefix);
    }

    /**
     * Set the default log level to the received value
     * 
     * @param currentLogLevel
     */
    private static void setDefaultLogLevel(String currentLogLevel)
    {
        EGLLogLevel logLevel = EGLLogLevel.lookup(currentLogLevel);
        // An unrecognised name leaves the level unchanged.
        if (logLevel != EGLLogLevel.Unknown) {
            setDefaultLogLevel(logLevel);
        }
    }

    /**
     * Set the default log level to the received value
     * 
     * @param logLevel
     * @return the previous default log level
     */
    public static EGLLogLevel setDefaultLogLevel(EGLLogLevel logLevel)
    {
        EGLLogLevel result = _defaultLogLevel;
        // A null or unchanged level does nothing and returns the current level.
        if ((logLevel == null) || (logLevel == _defaultLogLevel)) {
            return result;
        }

        if (_minLogLevel == null) {
            setMinimumLogLevel("");
        }
        // A level ordered after _minLogLevel is clamped to it. With the initial Major minimum,
        // asking for any level ordered after Major sets Major. The previous level is returned
        // either way.
        if (logLevel.ordinal() > _minLogLevel.ordinal()) {
            _defaultLogLevel = _minLogLevel;
        } else {
            _defaultLogLevel = logLevel;
        }
        // The clamped value, not the requested one, is handed to the thread registry.
        GLLoggedThreads.getLoggedThreads(null).setDefaultLogLevel(_defaultLogLevel);

        return result;
    }

    /**
     * Set the name of the directory where any log entries that are written to a file should be
     * written
     * 
     * @param fileDir
     */
    private static void setFileDir(String fileDir)
    {
        _fileDir = fileDir;
        if (_textFileWriter != null) {
            _textFileWriter.setDir(_fileDir);
        }
    }

    /**
     * Set the file extension value for any log entries that are written to a file
     * 
     * @param fileExt
     */
    private static void setFileExt(String fileExt)
    {
        _fileExt = fileExt;
        if (_textFileWriter != null) {
            _textFileWriter.setFilenameExt(_fileExt);
        }
    }

    /**
     * Set the maximum number of bytes that should be allowed before cutting a new log file
     * 
     * @param fileMaxBytes
     */
    private static void setFileMaxBytes(int fileMaxBytes)
    {
        _fileMaxBytes = fileMaxBytes;
        if (_textFileWriter != null) {
            _textFileWriter.setMaxBytes(_fileMaxBytes);
        }
    }

    /**
     * Set the maximum number of lines that should be allowed before cutting a new log file
     * 
     * @param fileMaxLines
     */
    private static void setFileMaxLines(int fileMaxLines)
    {
        _fileMaxLines = fileMaxLines;
        if (_textFileWriter != null) {
            _textFileWriter.setMaxLines(_fileMaxLines);
        }
    }

    /**
     * Set the maximum number of seconds that should be allowed before cutting a new log file
     * 
     * @param fileMaxSeconds
     */
    private static void setFileMaxSeconds(int fileMaxSeconds)
    {
        _fileMaxSeconds = fileMaxSeconds;
        if (_textFileWriter != null) {
            _textFileWriter.setMaxSeconds(_fileMaxSeconds);
        }
    }

    /**
     * Set the filename prefix value for any log entries that are written to a file
     * 
     * @param filePrefix
     */
    private static void setFilePrefix(String filePrefix)
    {
        _filePrefix = filePrefix;
        if (_textFileWriter != null) {
            _textFileWriter.setFilenamePrefix(_filePrefix);
        }
    }

    /**
     * Set the maximum number of minutes that should be allowed to reuse an existing log file
     * 
     * @param fileReuseMinutes
     */
    private static void setFileReuseMinutes(int fileReuseMinutes)
    {
        _fileReuseMinutes = fileReuseMinutes;
        if (_textFileWriter != null) {
            _textFileWriter.setFileReuseMillis(fileReuseMinutes * 60 * 1000);
        }
    }

    /**
     * Set the logging parameters to the ones supplied in the received GLXMLElement.
     * 
     * @param responseSB
     *            Gets populated with "ok"
     * @param logElement
     * @param defaultLogElement
     *            This could be the same as logElement
     * @param newFileReceiver
     *            Passed to the log file writer that is created
     */
    public static void setLoggingOptions(StringBuilder responseSB, GLXMLElement logElement,
            GLXMLElement defaultLogElement, GLTextFileWriter.IGLNewFileReceiver newFileReceiver)
    {
        StringBuilder sb = (responseSB == null) ? new StringBuilder() : responseSB;

        // Defaults are applied first by a recursive call that passes defaultLogElement twice, so
        // that call creates no writer. Attributes missing from logElement then keep those default
        // values.
        if ((defaultLogElement != null) && (defaultLogElement != logElement)) {
            setLoggingOptions(null, defaultLogElement, defaultLogElement, null);
        }

        if (logElement != null) {
            // The minimum level is applied before the default level, because setDefaultLogLevel
            // clamps against _minLogLevel. Missing attributes fall back to the current values.
            setMinimumLogLevel(logElement.attributeAsString(EGLLogAttribute.MinLevel,
                    _minLogLevel.toString()));
            setDefaultLogLevel(logElement.attributeAsString(EGLLogAttribute.Level,
                    _defaultLogLevel.toString()));

            _logToFile = logElement.attributeAsBoolean(EGLLogAttribute.LogToFile, _logToFile);
            _logToStdout = logElement.attributeAsBoolean(EGLLogAttribute.LogToStdout, _logToStdout);
            setFileDir(logElement.attributeAsString(EGLLogAttribute.Dir, _fileDir));
            setFileExt(logElement.attributeAsString(EGLLogAttribute.Ext, _fileExt));
            setFileMaxBytes(logElement.attributeAsInt(EGLLogAttribute.MaxBytes, _fileMaxBytes));
            setFileMaxLines(logElement.attributeAsInt(EGLLogAttribute.MaxLines, _fileMaxLines));
            setFileMaxSeconds(logElement.attributeAsInt(EGLLogAttribute.MaxSeconds, _fileMaxSeconds));
            setFilePrefix(logElement.attributeAsString(EGLLogAttribute.Prefix, _filePrefix));
            setFileReuseMinutes(logElement.attributeAsInt(EGLLogAttribute.ReuseMinutes,
                    _fileReuseMinutes));
            // A LogSpaceChecker element starts the watch on free space under the log folder.
            if (logElement.getFirstChildElementUsingTag(IGLLibEnums.EGLConfigElement.LogSpaceChecker) != GLXMLElement.NullElement) {
                GLLogSpaceChecker.create(logElement, _fileDir);
            }

            // A level's display string is replaced only when logElement carries that level's
            // attribute.
            for (EGLLogLevel logLevel : EGLLogLevel.values()) {
                String logString = logElement.attributeAsString(logLevel.getAttributeEnum(), null);
                if (logString != null) {
                    logLevel.setLogString(logString);
                }
            }
            // The writer is created last so it sees every value set above. Each call with a
            // separate logElement builds a new writer that replaces the previous one. If
            // construction throws, the earlier writer (or null) stays. With no writer, file
            // logging is turned off so lines stop queuing in _logLineDeque.
            if (logElement != defaultLogElement) {
                try {
                    _textFileWriter = new GLTextFileWriter("Log", _fileDir, null, _filePrefix, "",
                            _fileExt, _fileMaxLines, _fileMaxBytes, _fileMaxSeconds, _fileReuseMinutes,
                            GLUtil.LineSeparator, newFileReceiver);
                } catch (IOException e) {
                    if (_textFileWriter == null) {
                        _logToFile = false;
                    }
                    sb.append("Log file could not be opened: ").append(e.getMessage());
                    return;
                }

            }
        }

        // "ok" is appended only when writer creation did not fail. With a null responseSB, it goes
        // to a local builder that is discarded.
        sb.append("ok");
    }

    /**
     * Switch the current state of log to file to the received value and return the previous setting
     * 
     * @param logToFile
     * @return the value that was in effect before this call was made
     */
    public static boolean setLogToFile(boolean logToFile)
    {
        boolean result = _logToFile;
        _logToFile = logToFile;
        return result;
    }

    /**
     * Switch the current state of log to stdout to the received value and return the previous
     * setting
     * 
     * @param logToStdout
     * @return the value that was in effect before this call was made
     */
    public static boolean setLogToStdout(boolean logToStdout)
    {
        boolean result = _logToStdout;
        _logToStdout = logToStdout;
        return result;

    }

    /**
     * Set the minimum log level threshold to the received value. Only levels that are ordered
     * before "Major" are accepted.
     * 
     * @param minLogLevel
     */
    private static void setMinimumLogLevel(String minLogLevel)
    {
        EGLLogLevel logLevel = EGLLogLevel.lookup(minLogLevel);
        // Unknown names, and levels from Major onward, are ignored without notice.
        if ((logLevel != EGLLogLevel.Unknown)
                && (logLevel.ordinal() < EGLLogLevel.Major.ordinal())) {
            _minLogLevel = logLevel;
        }
    }

    /**
     * Set the receiver that is notified by the log file writer.
     * 
     * @param newFileReceiver
     */
    public static void setNewFileReceiver(GLTextFileWriter.IGLNewFileReceiver newFileReceiver)
    {
        // _textFileWriter stays null until setLoggingOptions creates one, so that call must come
        // first.
        _textFileWriter.setNewFileReceiver(newFileReceiver);
    }

    /**
     * Specify that the received thread should or should not generate any log entries.
     * 
     * @param thread
     * @param doNotLog
     */
    public static void setThreadDoNotLog(Thread thread, boolean doNotLog)
    {
        _loggedThreads.setDoNotLog(thread, doNotLog);
    }

    /**
     * Set the log level of the currently executing thread to the received value.
     * 
     * @param logLevel
     * @return the log level in effect before this method was called
     */
    public static EGLLogLevel setThreadLogLevel(EGLLogLevel logLevel)
    {
        return _loggedThreads.setLogLevel(Thread.currentThread(), logLevel);
    }

    /**
     * Set the log level of the currently executing thread back to the default.
     * 
     * @return the log level in effect before this method was called
     */
    public static EGLLogLevel setThreadLogLevelToDefault()
    {
        return _loggedThreads.setLogLevelToDefault(Thread.currentThread());
    }

    /**
     * Log entry with log level value = "Critical". The supplied Object instance is turned into a
     * String using its toString() method. This value, if not null, has a space appended to it, and
     * the stack trace is appended.
     * 
     * @param object
     */
    public static void stackCritical(Object object)
    {
        logStack(EGLLogLevel.Critical, object);
    }

    /**
     * Log entry with log level value = "Critical", if the boolean value is true. If the boolean
     * value is true then the received Object is turned into a String. This value, if not null, has
     * a space appended to it, and the stack trace is appended.
     * 
     * @param cond
     * @param object
     */
    public static void stackCritical(boolean cond, Object object)
    {
        if (cond) {
            logStack(EGLLogLevel.Critical, object);
        }
    }

    /**
     * Log entry with log level value = "Debug". The supplied Object instance is turned into a
     * String using its toString() method. This value, if not null, has a space appended to it, and
     * the stack trace is appended.
     * 
     * @param object
     */
    public static void stackDebug(Object object)
    {
        stackDebug(true, object);
    }

    /**
     * Log entry with log level value = "Debug", if the boolean value is true. If the boolean value
     * is true then the received Object is turned into a String. This value, if not null, has a
     * space appended to it, and the stack trace is appended.
     * 
     * @param cond
     * @param object
     */
    public static void stackDebug(boolean cond, Object object)
    {
        if (cond) {
            logStack(EGLLogLevel.Debug, object);
        }
    }

    /**
     * Log entry with log level value = "InfoDetail". The supplied Object instance is turned into a
     * String using its toString() method. This value, if not null, has a space appended to it, and
     * the stack trace is appended.
     * 
     * @param object
     */
    public static void stackInfoDetail(Object object)
    {
        stackInfoDetail(true, object);
    }

    /**
     * Log entry with log level value = "InfoDetail", if the boolean value is true. If the boolean
     * value is true then the received Object is turned into a String. This value, if not null, has
     * a space appended to it, and the stack trace is appended.
     * 
     * @param cond
     * @param object
     */
    public static void stackInfoDetail(boolean cond, Object object)
    {
        if (cond) {
            logStack(EGLLogLevel.InfoDetail, object);
        }
    }

    /**
     * Log entry with log level value = "InfoSummary". The supplied Object instance is turned into a
     * String using its toString() method. This value, if not null, has a space appended to it, and
     * the stack trace is appended.
     * 
     * @param object
     */
    public static void stackInfoSummary(Object object)
    {
        stackInfoSummary(true, object);
    }

    /**
     * Log entry with log level value = "InfoSummary", if the boolean value is true. If the boolean
     * value is true then the received Object is turned into a String. This value, if not null, has
     * a space appended to it, and the stack trace is appended.
     * 
     * @param cond
     *            The condition that determines whether the log entry is actually performed
     * @param object
     */
    public static void stackInfoSummary(boolean cond, Object object)
    {
        if (cond) {
            logStack(EGLLogLevel.InfoSummary, object);
        }
    }

    /**
     * Log entry with log level value = "Major". The supplied Object instance is turned into a
     * String using its toString() method. This value, if not null, has a space appended to it, and
     * the stack trace is appended.
     * 
     * @param object
     */
    public static void stackMajor(Object object)
    {
        stackMajor(true, object);
    }

    /**
     * Log entry with log level value = "Major", if the boolean value is true. If the boolean value
     * is true then the received Object is turned into a String. This value, if not null, has a
     * space appended to it, and the stack trace is appended.
     * 
     * @param cond
     * @param object
     */
    public static void stackMajor(boolean cond, Object object)
    {
        if (cond) {
            logStack(EGLLogLevel.Major, object);
        }
    }

    /**
     * Log entry with log level value = "Minor". The supplied Object instance is turned into a
     * String using its toString() method. This value, if not null, has a space appended to it, and
     * the stack trace is appended.
     * 
     * @param object
     */
    public static void stackMinor(Object object)
    {
        stackMinor(true, object);
    }

    /**
     * Log entry with log level value = "Minor", if the boolean value is true. If the boolean value
     * is true then the received Object is turned into a String. This value, if not null, has a
     * space appended to it, and the stack trace is appended.
     * 
     * @param cond
     *            The condition that determines whether the log entry is actually performed
     * @param object
     */
    public static void stackMinor(boolean cond, Object object)
    {
        if (cond) {
            logStack(EGLLogLevel.Minor, object);
        }
    }

    /**
     * Write directly to the original stderr instead of via the logging mechanism.
     * 
     * @param object
     * @param eolString
     *            if not supplied then no end-of-line String is appended
     */
    public static void toErrorOut(Object object, String eolString)
    {
        // This bypasses the redirected System.err; PrintStream prints a null object as "null".
        _oldErrorStream.print(object);
        if (eolString != null) {
            _oldErrorStream.print(eolString);
        }
    }

    /**
     * Write directly to the original stdout instead of via the logging mechanism.
     * 
     * @param object
     * @param eolString
     *            if not supplied then no end-of-line String is appended
     */
    public static void toSystemOut(Object object, String eolString)
    {
        _oldOutputStream.print(object);
        if (eolString != null) {
            _oldOutputStream.print(eolString);
        }
    }

    /**
     * Log an entry with the received effective logging level, but without a Throwable instance
     * 
     * @param logLevel
     * @param object
     */
    public static void usingLevel(EGLLogLevel logLevel, Object object)
    {
        usingLevel(logLevel, true, object, null);
    }

    /**
     * Log an entry with the received effective logging level and the boolean value, but without a
     * Throwable instance
     * 
     * @param logLevel
     * @param cond
     * @param object
     */
    public static void usingLevel(EGLLogLevel logLevel, boolean cond, Object object)
    {
        usingLevel(logLevel, cond, object, null);
    }

    /**
     * Log an entry with the received effective logging level, but without an Object.
     * 
     * @param logLevel
     * @param throwable
     */
    public static void usingLevel(EGLLogLevel logLevel, Throwable throwable)
    {
        usingLevel(logLevel, true, null, throwable);
    }

    /**
     * Log an entry with the received effective logging level and the boolean value, but without an
     * Object.
     * 
     * @param logLevel
     * @param cond
     * @param throwable
     */
    public static void usingLevel(EGLLogLevel logLevel, boolean cond, Throwable throwable)
    {
        usingLevel(logLevel, cond, null, throwable);
    }

    /**
     * Log an entry with the received effective logging level and the received Object and Throwable
     * 
     * @param logLevel
     * @param object
     * @param throwable
     */
    public static void usingLevel(EGLLogLevel logLevel, Object object, Throwable throwable)
    {
        usingLevel(logLevel, true, object, throwable);
    }

    /**
     * Log an entry with the received effective logging level, the boolean value and the received
     * Object and Throwable
     * 
     * @param logLevel
     * @param cond
     * @param object
     * @param throwable
     */
    public static void usingLevel(EGLLogLevel logLevel, boolean cond, Object object,
            Throwable throwable)
    {
        if (cond) {
            addLogEvent(logLevel, object, throwable);
        }
    }

    /**
     * Write the received line to stdout and/or to a log file. Lines are queued while no log file
     * writer exists and are written first once it does.
     * 
     * @param logLine
     */
    private static void writeLogLine(String logLine)
    {
        // The saved original stdout is used because System.out now feeds the log itself; printing
        // to it here would queue the line again.
        if (_logToStdout) {
            _oldOutputStream.println(logLine);
        }

        if (_logToFile) {
            if (_textFileWriter == null) {
                // Lines are held only while file logging is on and no writer exists yet. With file
                // logging off, nothing is queued.
                _logLineDeque.add(logLine);
            } else {
                try {
                    // Queued lines are drained first so the file keeps the original order.
                    // removeFirst takes a line out before writing it, so a line whose write throws
                    // is lost, and the rest stay queued.
                    while (_logLineDeque.size() > 0) {
                        _textFileWriter.write(_logLineDeque.removeFirst());
                    }
                    _textFileWriter.write(logLine);
                    // This counts only the current line, not the queued lines drained above.
                    _logLineCount.incrementAndGet();
                } catch (IOException e) {
                    /* This should not happen */
                }
            }
        }
    }

}
