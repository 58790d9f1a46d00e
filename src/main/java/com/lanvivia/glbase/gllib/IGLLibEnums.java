/*
 * Collects the enums shared across the glbase package: an ASCII control-character table, XML tag
 * and attribute name sets for the GL config file, days of the week with numeric mapping and
 * wrap-around, log levels, process command and shutdown kinds, and Unix signal wrappers. Several
 * enums pass text lookups to GLUtil.enumLookup together with a fallback constant chosen by the
 * caller or the enum. EGLLogLevel builds a priority-to-level map the first time it is asked to
 * look up by priority, and holds a log prefix that can be changed at runtime. EGLSignal creates a
 * sun.misc.Signal for each constant as the enum initializes.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

import java.util.Map;
import java.util.logging.Level;

import sun.misc.Signal;

/*******************************************************************************
** Enums that are shared across multiple classes in the glbase package.
*******************************************************************************/

public interface IGLLibEnums {
    /***************************************************************************
     * The enum name can be used to identify the control character itself and
     * the enum code can be used as the decimal ASCII value.
     **************************************************************************/
    public enum EGLASCIIChar {
        //======================================================================
        // Enum            Code          Abbrev    ControlChar   Escape Char
        //======================================================================
        Null(0,           "NUL",         "@",      "0"),
        /**
         * The ControlChar column follows caret notation, the character whose code is the enum code
         * plus 64: 1 gives "A" (65) and 27 gives "[" (91). Delete uses "?" (63), which is 127 with
         * the 64 bit cleared.
         */
        StartOfHeader(1,  "SOH",         "A",      ""),
        StartOfText(2,    "STX",         "B",      ""),
        EndOfText(3,      "ETX",         "C",      ""),
        EndOfTransmission(4,"EOT",       "D",      ""),
        Enquiry(5,        "ENQ",         "E",      ""),
        Acknowledgment(6, "ACK",         "F",      ""),
        Bell(7,           "BEL",         "G",      "a"),
        Backspace(8,      "BS",          "H",      "b"),
        HorizontalTab(9,  "HT",          "I",      "t"),
        Linefeed(10,      "LF",          "J",      "n"),
        VerticalTab(11,   "VT",          "K",      "v"),
        FormFeed(12,      "FF",          "L",      "f"),
        CarriageReturn(13,"CR",          "M",      "r"),
        ShiftOut(14,      "SO",          "N",      ""),
        ShiftIn(15,       "SI",          "O",      ""),
        DataLinkEscape(16,"DLE",         "P",      ""),
        DeviceControl1XON(17,"DC1",      "Q",      ""),
        DeviceControl2(18,"DC2",         "R",      ""),
        DeviceControl3XOFF(19,"DC3",     "S",      ""),
        DeviceControl4(20,"DC4",         "T",      ""),
        NegativeAcknowledgement(21,"NAK","U",      ""),
        SynchronousIdle(22,"SYN",        "V",      ""),
        EndOfTransBlock(23,"ETB",        "W",      ""),
        Cancel(24,        "CAN",         "X",      ""),
        EndOfMedium(25,   "EM",          "Y",      ""),
        Substitute(26,    "SUB",         "Z",      ""),
        Escape(27,        "ESC",         "[",      "e"),
        FileSeparator(28, "FS",          "\\",     ""),
        GroupSeparator(29,"GS",          "]",      ""),
        RecordSeparator(30,"RS",         "^",      ""),
        UnitSeparator(31, "US",          "_",      ""),
        Delete(127,       "DEL",         "?",      "");

        /**
         * All four fields are final and set only by the constructor. The constructor takes code
         * first, not in field order, so each table row reads code, abbrev, control char, escape
         * char.
         */
        private final String _abbrev;
        private final int _code;
        private final String _controlChar;
        private final String _escapeChar;

        private EGLASCIIChar(final int code, final String abbrev, final String controlChar,
                final String escapeChar) {
            _code = code;
            _abbrev = abbrev;
            _controlChar = controlChar;
            _escapeChar = escapeChar;
        }

        public String getAbbrev() {
            return _abbrev;
        }

        public int getCode() {
            return _code;
        }

        public String getControlChar() {
            return _controlChar;
        }

        /**********************************************************************
         * @return The character to use following a backslash to represent
         * this ASCII character in a String. If blank, then there is no such
         * escape for this character.
         *********************************************************************/
        public String getEscapeChar() {
            return _escapeChar;
        }
    }

    /***************************************************************************
     * Element tags of the GL config file.
     **************************************************************************/
    public enum EGLConfigElement
            implements IGLXMLElementEnum {
        Args,
        Email,
        Instances,
        Log,
        LogSpaceChecker,
        Property;

        @Override
        public String getTag() {
            // The tag is the constant's own name, so an XML element matches only if it is spelled
            // and cased exactly like the constant, and renaming a constant changes the tag it
            // reads.
            return name();
        }
    }

    /***************************************************************************
     * Days of the week, numbered 1=Sunday through 7=Saturday.
     **************************************************************************/
    public enum EGLDayOfWeek {
        Sunday(1),
        Monday(2),
        Tuesday(3),
        Wednesday(4),
        Thursday(5),
        Friday(6),
        Saturday(7);

        /**
         * The input is cast to int, then 1 is subtracted, the result is taken mod 7, and 1 is
         * added back, so values above 7 wrap: 8 gives (7 % 7) + 1 = 1, Sunday, and 14 gives 13 % 7
         * + 1 = 7, Saturday. Java's remainder keeps the sign of the dividend, so 0 gives -1 + 1 =
         * 0 and returns null, while -6 gives 0 + 1 = 1, Sunday.
         */
        public static EGLDayOfWeek getDayOfWeek(final long numericDayOfWeek) {
            EGLDayOfWeek result = null;
            switch (((int) numericDayOfWeek - 1) % 7 + 1)
                {
                case 1:
                    result = Sunday;
                    break;
    
                case 2:
                    result = Monday;
                    break;
    
                case 3:
                    result = Tuesday;
                    break;
    
                case 4:
                    result = Wednesday;
                    break;
    
                case 5:
                    result = Thursday;
                    break;
    
                case 6:
                    result = Friday;
                    break;
    
                case 7:
                    result = Saturday;
                    break;
    
                default:
                    break;
                }
            return result;
        }

        /**
         * Passes the caller's default to GLUtil.enumLookup rather than a fixed constant, so each
         * caller chooses its own fallback.
         */
        public static EGLDayOfWeek lookup(final String lookupString, final EGLDayOfWeek defaultDayOfWeek) {
            return GLUtil.enumLookup(EGLDayOfWeek.class, lookupString, defaultDayOfWeek);
        }

        /**
         * Holds the same 1 to 7 number given in the constant table. getDayOfWeek maps those
         * numbers back to constants.
         */
        private final int _numericDayOfWeek;

        private EGLDayOfWeek(final int numericDayOfWeek) {
            _numericDayOfWeek = numericDayOfWeek;
        }

        /**
         * Saturday wraps to Sunday. Every constant has a case, so the default branch is not
         * reached for any of the seven and the result is not null.
         */
        public EGLDayOfWeek getNext() {
            EGLDayOfWeek result = null;
            switch (this)
                {
                case Sunday:
                    result = EGLDayOfWeek.Monday;
                    break;
    
                case Monday:
                    result = EGLDayOfWeek.Tuesday;
                    break;
    
                case Tuesday:
                    result = EGLDayOfWeek.Wednesday;
                    break;
    
                case Wednesday:
                    result = EGLDayOfWeek.Thursday;
                    break;
    
                case Thursday:
                    result = EGLDayOfWeek.Friday;
                    break;
    
                case Friday:
                    result = EGLDayOfWeek.Saturday;
                    break;
    
                case Saturday:
                    result = EGLDayOfWeek.Sunday;
                    break;
    
                default:
                    break;
                }
            return result;
        }

        /***********************************************************************
         * @return 1=Sunday, ..., 7=Saturday
         **********************************************************************/
        public int getNumericDayOfWeek() {
            return _numericDayOfWeek;
        }
    }

    /***************************************************************************
     * Attributes of the
     *
     *      <Email ...
     *
     * section of the GL config file.
     **************************************************************************/
    public enum EGLEmailAttribute
            implements IGLXMLAttributeEnum {
        /**
         * No methods are declared here, so any abstract method IGLXMLAttributeEnum has must
         * already be met by what Enum provides, such as name(), or the enum would not compile.
         */
        EncryptionMode,
        SMTPConnectTimeoutMillis,
        SMTPHost,
        SMTPPassword,
        SMTPPort,
        SMTPSSLPort,
        SMTPTimeoutMillis,
        SMTPUser,
        PropertyKey,
        PropertyValue;

    }

    /***************************************************************************
     * Configuration file specification for the library (gllib) package.
     **************************************************************************/
    public enum EGLLibAttribute
            implements IGLXMLAttributeEnum {
        ConfigFilename,
        InstanceID,
        LocalHostIPAddress,
        /**
         * The trailing comma after the last constant is legal Java when no semicolon or body
         * follows.
         */
        TimeZone,
    }

    /***************************************************************************
     * All attributes for the xml LogX log classes.
     **************************************************************************/
    public enum EGLLogAttribute
            implements IGLXMLAttributeEnum {

        /**
         * Debug, InfoDetail, InfoSummary, Minor, Major, Critical and Unknown are passed by
         * EGLLogLevel as its attribute enums, so renaming or removing any of them breaks that
         * enum's constant table.
         */
        Critical,
        Cut,
        CutAtMidnight,
        Debug,
        Dir,
        Ext,
        InfoDetail,
        InfoSummary,
        Level,
        LoggerName,
        LogToFile,
        LogToStdout,
        Major,
        MaxBytes,
        MaxLines,

        /***********************************************************************
         * Limit file size by time.
         **********************************************************************/
        MaxSeconds,
        MinLevel,
        Minor,
        Options,
        Prefix,
        ReuseMinutes,
        Unknown
    }

    /***************************************************************************
     * "Level" values for XML LogX log classes.
     **************************************************************************/
    public enum EGLLogLevel implements Comparable<EGLLogLevel> {
        /**
         * Priorities rise by 10 in declaration order, and next() walks that same order. Unknown
         * uses -1 but is declared last, so it follows Critical in next() and in values(), while
         * sharing Critical's prefix and SEVERE level.
         */
        Debug(10, EGLLogAttribute.Debug, "     ", Level.FINEST),
        InfoDetail(20, EGLLogAttribute.InfoDetail, "*    ", Level.FINER),
        InfoSummary(30, EGLLogAttribute.InfoSummary, "*    ", Level.FINE),
        Minor(40, EGLLogAttribute.Minor, "**   ", Level.INFO),
        Major(50, EGLLogAttribute.Major, "***  ", Level.WARNING),
        Critical(60, EGLLogAttribute.Critical, "**** ", Level.SEVERE),
        Unknown(-1, EGLLogAttribute.Unknown, "**** ", Level.SEVERE);

        /**
         * Stays null until the first lookupUsingPriority call fills it with one entry per
         * constant, keyed by priority. The priorities are distinct, so no entry overwrites
         * another.
         */
        private static Map<Integer, EGLLogLevel> _logLevelByIDMap;

        /**
         * Package-private. It uses Unknown as the fallback, whereas lookupUsingPriority falls back
         * to Critical.
         */
        static EGLLogLevel lookup(final String lookupString) {
            return GLUtil.enumLookup(EGLLogLevel.class, lookupString, EGLLogLevel.Unknown);
        }

        /**
         * Only exact priorities match: 10 gives Debug and -1 gives Unknown, but 35 is not a key
         * and yields Critical. The map is not rebuilt after the first call.
         */
        public static EGLLogLevel lookupUsingPriority(final int priority) {
            if (_logLevelByIDMap == null) {
                _logLevelByIDMap = Maps.newTreeMap();
                for (final EGLLogLevel logLevel : values())
                    _logLevelByIDMap.put(logLevel._priority, logLevel);
            }
            final EGLLogLevel result = _logLevelByIDMap.get(priority);
            return result == null ? EGLLogLevel.Critical : result;
        }

        private final IGLXMLAttributeEnum _attributeEnum;
        /**
         * Not final, unlike the other fields, because setLogString can replace it. Each enum
         * constant is a single shared instance, so a change applies to every user of that level
         * for the rest of the run.
         */
        private String _logString;
        private final int _priority;
        private final Level _loggerLevel;

        private EGLLogLevel(final int priority, final IGLXMLAttributeEnum attributeEnum, final String defaultLogString,
                final Level loggerLevel) {
            _priority = priority;
            _attributeEnum = attributeEnum;
            // Seeds the prefix from the table. Each default is five characters wide, with more
            // asterisks for higher levels; InfoDetail and InfoSummary share one asterisk.
            setLogString(defaultLogString);
            _loggerLevel = loggerLevel;
        }

        IGLXMLAttributeEnum getAttributeEnum() {
            return _attributeEnum;
        }

        public Level getLoggerLevel() {
            return _loggerLevel;
        }

        String getLogString() {
            return _logString;
        }

        public int getPriority() {
            return _priority;
        }

        /**
         * Returns the constant declared after this one, or null for the last one. Critical.next()
         * is Unknown, not null, because Unknown is declared last.
         */
        public EGLLogLevel next() {
            return ordinal() < values().length - 1 ? values()[ordinal() + 1] : null;
        }

        /**
         * Package-private, so only code in gllib can change a level's prefix.
         */
        void setLogString(final String logString) {
            _logString = logString;
        }
    }

    /***************************************************************************
     * Types of commands sent to a process. This is not for the sending of a
     * Unix signal/interrupt.
     **************************************************************************/
    public enum EGLProcessCommandType {
        SendInput,
        WaitForNewLines,
        WaitForOutput
    }

    /***************************************************************************
     * The kind of shutdown to perform.
     * Unknown - A lookup failure.
     **************************************************************************/
    public enum EGLShutdownType {
        Cancel,
        Clean,
        Immediate,
        Unknown;

        /**
         * Passes Unknown as the fallback, which is how a failed lookup is reported as described
         * above.
         */
        public static EGLShutdownType lookup(final String lookupString) {
            return GLUtil.enumLookup(EGLShutdownType.class, lookupString, EGLShutdownType.Unknown);
        }
    }

    /***************************************************************************
     * Wraps a {@link Signal} created from the enum name, together with the
     * numeric signal value.
     **************************************************************************/
    public enum EGLSignal {
        /**
         * ABRT and IOT share 6, and IO and POLL share 29. IOT builds its Signal from the name ABRT,
         * which JVMs know where they do not know IOT; the others use their own names.
         */
        ABRT(6),
        ALRM(14),
        BUS(7),
        CHLD(17),
        CONT(18),
        FPE(8),
        HUP(1),
        ILL(4),
        INT(2),
        IO(29),
        IOT(6),
        KILL(9),
        PIPE(13),
        POLL(29),
        PROF(27),
        QUIT(3),
        SEGV(11),
        STOP(19),
        SYS(31),
        TERM(15),
        TRAP(5),
        TSTP(20),
        TTIN(21),
        TTOU(22),
        URG(23),
        USR1(10),
        USR2(12),
        VTALRM(26),
        XCPU(24),
        XFSZ(25);

        private final Signal _signal;
        /**
         * Holds the number from the constant table, not a value read from the Signal, so IOT
         * reports 6 even though its Signal is built from the name ABRT. Because 6 and 29 each
         * appear twice, this value cannot serve as a unique key.
         */
        private final int _value;

        private EGLSignal(final int value) {
            _value = value;
            // The Signal is looked up by name when the enum initializes, so every name used here
            // must be a signal the running JVM knows.
            _signal = new Signal("IOT".equals(name()) ? "ABRT" : name());
        }

        /**
         * Returns the one Signal created for this constant during enum initialization, not a new
         * one on each call.
         */
        public Signal getSignal() {
            return _signal;
        }

        /**
         * Returns the table value, which pairs with the name passed to the Signal constructor.
         */
        public int getValue() {
            return _value;
        }
    }
}
