/*
 * Collects the enums used by the library package. These cover ASCII control-character metadata,
 * XML element and attribute names for configuration, days of the week with wrap-around stepping,
 * log levels with their output prefixes, shutdown and process-command kinds, and named POSIX
 * signals. Several enums resolve text through GLUtil.enumLookup with an explicit fallback
 * constant, so callers get Unknown or a supplied default. Log levels keep a mutable prefix string,
 * and each level is a single shared constant, so a change made through setLogString is seen by
 * every holder of that level.
 */
package com.lanvivia.glbase.gllib;

import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

import sun.misc.Signal;

/**
 * The {@code GLLibEnums} class contains enumerations that are used by the
 * classes in the {@code gllib} package.
 *
 */
public final class GLLibEnums
{
    /**
     * Each constant carries four values: its numeric code, the standard abbreviation, the
     * caret-notation letter and the backslash escape letter. The caret letter is the code plus
     * 0x40, so Bell 0x7 pairs with "G" and Null 0x0 with "@". Delete follows the same rule through
     * 0x7F xor 0x40 = 0x3F, which is "?". An empty escape letter means the character has no short
     * backslash form.
     */
    public static enum EGLASCIIChar
    {
        //@formatter:off
        Null                     (0x0,  "NUL", "@", "0"),
        StartOfHeader            (0x1,  "SOH", "A", ""),
        StartOfText              (0x2,  "STX", "B", ""),
        EndOfText                (0x3,  "ETX", "C", ""),
        EndOfTransmission        (0x4,  "EOT", "D", ""),
        Enquiry                  (0x5,  "ENQ", "E", ""),
        Acknowledgment           (0x6,  "ACK", "F", ""),
        Bell                     (0x7,  "BEL", "G", "a"),
        Backspace                (0x8,  "BS",  "H", "b"),
        HorizontalTab            (0x9,  "HT",  "I", "t"),
        Linefeed                 (0xA,  "LF",  "J", "n"),
        VerticalTab              (0xB,  "VT",  "K", "v"),
        FormFeed                 (0xC,  "FF",  "L", "f"),
        CarriageReturn           (0xD,  "CR",  "M", "r"),
        ShiftOut                 (0xE,  "SO",  "N", ""),
        ShiftIn                  (0xF,  "SI",  "O", ""),
        DataLinkEscape          (0x10, "DLE", "P", ""),
        DeviceControl1XON       (0x11, "DC1", "Q", ""),
        DeviceControl2          (0x12, "DC2", "R", ""),
        DeviceControl3XOFF      (0x13, "DC3", "S", ""),
        DeviceControl4          (0x14, "DC4", "T", ""),
        NegativeAcknowledgement (0x15, "NAK", "U", ""),
        SynchronousIdle         (0x16, "SYN", "V", ""),
        EndOfTransBlock         (0x17, "ETB", "W", ""),
        Cancel                  (0x18, "CAN", "X", ""),
        EndOfMedium             (0x19, "EM",  "Y", ""),
        Substitute              (0x1A, "SUB", "Z", ""),
        Escape                  (0x1B, "ESC", "[", "e"),
        FileSeparator           (0x1C, "FS",  "\\", ""),
        GroupSeparator          (0x1D, "GS",  "]", ""),
        RecordSeparator         (0x1E, "RS",  "^", ""),
        UnitSeparator           (0x1F, "US",  "_", ""),
        Delete                  (0x7F, "DEL", "?", "");
        //@formatter:on

        private int     _code;
        private String  _abbrev;
        private String  _controlChar;
        private String  _escapeChar;

        private EGLASCIIChar(final int code, final String abbrev, final String controlChar, final String escapeChar)
        {
            _code = code;
            _abbrev = abbrev;
            _controlChar = controlChar;
            _escapeChar = escapeChar;
        }

        public String getAbbrev()
        {
            return _abbrev;
        }

        public int getCode()
        {
            return _code;
        }

        public String getControlChar()
        {
            return _controlChar;
        }

        public String getEscapeChar()
        {
            return _escapeChar;
        }
    }

    /**
     * getTag returns the constant name unchanged, so the element tag for Email is the string
     * "Email" with that exact spelling.
     */
    public static enum EGLConfigElement implements IGLXMLElementEnum
    {
        //@formatter:off
        Args,
        Email,
        Instances,
        Log,
        Property;
        //@formatter:on

        @Override
        public String getTag()
        {
            return name();
        }
    }

    public static enum EGLDayOfWeek
    {
        Sunday(1), Monday(2), Tuesday(3), Wednesday(4), Thursday(5), Friday(6), Saturday(7);

        private int _numericDayOfWeek;

        private EGLDayOfWeek(final int numericDayOfWeek)
        {
            _numericDayOfWeek = numericDayOfWeek;
        }

        public static EGLDayOfWeek getDayOfWeek(final long numericDayOfWeek)
        {
            // Folds a number into 1..7 as ((n - 1) % 7) + 1. For example, 9 gives ((9 - 1) % 7) +
            // 1 = 2, which is Monday, and 7 stays Saturday. Java's % keeps the sign of the
            // dividend, so 0 gives 0 and returns null. A negative value returns null unless n - 1
            // is a multiple of 7; -6, for instance, gives 1, which is Sunday. The long is cast to
            // int first, so a value outside the int range is truncated before the modulus.
            final int correctedDayOfWeek = ((((int)numericDayOfWeek) - 1) % 7) + 1;
            switch (correctedDayOfWeek)
            {
                case 1:
                {
                    return Sunday;
                }
                case 2:
                {
                    return Monday;
                }
                case 3:
                {
                    return Tuesday;
                }
                case 4:
                {
                    return Wednesday;
                }
                case 5:
                {
                    return Thursday;
                }
                case 6:
                {
                    return Friday;
                }
                case 7:
                {
                    return Saturday;
                }
                // Reached only when the corrected value falls outside 1..7, which happens for zero
                // and most negative inputs.
                default:
                {
                    return null;
                }
            }
        }

        public EGLDayOfWeek getNext()
        {
            // Steps one day forward, and Saturday wraps back to Sunday. The default branch is
            // never taken for any of the seven constants, but Java requires a return on every path
            // through an enum switch.
            switch (this)
            {
                case Sunday:
                {
                    return Monday;
                }
                case Monday:
                {
                    return Tuesday;
                }
                case Tuesday:
                {
                    return Wednesday;
                }
                case Wednesday:
                {
                    return Thursday;
                }
                case Thursday:
                {
                    return Friday;
                }
                case Friday:
                {
                    return Saturday;
                }
                case Saturday:
                {
                    return Sunday;
                }
                default:
                {
                    return null;
                }
            }
        }

        public int getNumericDayOfWeek()
        {
            return _numericDayOfWeek;
        }

        /**
         * Unlike the other lookups in this class, this one has no Unknown constant, so the
         * caller's default is what comes back when nothing matches.
         */
        public static EGLDayOfWeek lookup(final String lookupString, final EGLDayOfWeek defaultDayOfWeek)
        {
            return GLUtil.enumLookup(EGLDayOfWeek.class, lookupString, defaultDayOfWeek);
        }
    }

    public static enum EGLEmailAttribute implements IGLXMLAttributeEnum
    {
        //@formatter:off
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
        //@formatter:on
    }

    public static enum EGLLibAttribute implements IGLXMLAttributeEnum
    {
        //@formatter:off
        ConfigFilename,
        InstanceID;
        //@formatter:on
    }

    public static enum EGLLogAttribute implements IGLXMLAttributeEnum
    {
        //@formatter:off
        Critical,
        Cut,
        Debug,
        Dir,
        Ext,
        InfoDetail,
        InfoSummary,
        Level,
        LogToFile,
        LogToStdout,
        Major,
        MaxBytes,
        MaxLines,
        MaxSeconds,
        MinLevel,
        Minor,
        Options,
        Prefix,
        ReuseMinutes,
        Unknown;
        //@formatter:on
    }

    /**
     * Constants are declared with a growing number of stars in their prefix. Enum compareTo
     * follows declaration order, so Debug < InfoDetail < InfoSummary < Minor < Major < Critical <
     * Unknown. Each level links to the same-named log attribute and to a five-character prefix.
     * InfoDetail and InfoSummary share the one-star prefix, and Unknown's prefix is empty.
     */
    public static enum EGLLogLevel implements Comparable<EGLLogLevel>
    {
        //@formatter:off
        Debug           (EGLLogAttribute.Debug,       "     "),
        InfoDetail      (EGLLogAttribute.InfoDetail,  "*    "),
        InfoSummary     (EGLLogAttribute.InfoSummary, "*    "),
        Minor           (EGLLogAttribute.Minor,       "**   "),
        Major           (EGLLogAttribute.Major,       "***  "),
        Critical        (EGLLogAttribute.Critical,    "**** "),
        Unknown          (EGLLogAttribute.Unknown, "");
        //@formatter:on

        private IGLXMLAttributeEnum _attributeEnum;
        private String              _logString;

        private EGLLogLevel(final IGLXMLAttributeEnum attributeEnum, final String defaultLogString)
        {
            _attributeEnum = attributeEnum;
            setLogString(defaultLogString);
        }

        String getLogString()
        {
            return _logString;
        }

        IGLXMLAttributeEnum getAttributeEnum()
        {
            return _attributeEnum;
        }

        /**
         * Returns Unknown for a string that names no level. The rules for how text is matched
         * belong to GLUtil.enumLookup.
         */
        static EGLLogLevel lookup(final String lookupString)
        {
            return GLUtil.enumLookup(EGLLogLevel.class, lookupString, Unknown);
        }

        /**
         * Because enum constants are shared, a prefix set here replaces the declared default for
         * every user of this level for the rest of the run.
         */
        void setLogString(final String logString)
        {
            _logString = logString;
        }
    }

    public static enum EGLProcessCommandType
    {
        SendInput,
        WaitForNewLines,
        WaitForOutput
    }

    public static enum EGLShutdownType
    {
        //@formatter:off
        Cancel,
        Clean,
        Immediate,
        Unknown;
        //@formatter:on

        public static EGLShutdownType lookup(final String lookupString)
        {
            return GLUtil.enumLookup(EGLShutdownType.class, lookupString, Unknown);
        }
    }

    /**
     * Constant names are the POSIX signal names without the SIG prefix, and each name is passed
     * as-is to sun.misc.Signal.
     */
    public static enum EGLSignal
    {
        //@formatter:off
        ABRT, ALRM, BUS, CHLD, CONT, FPE, HUP, ILL, INT, KILL, PIPE, QUIT, SEGV, STOP, TERM, TSTP, TTIN, TTOU, USR1, USR2,
        POLL, PROF, SYS, TRAP, URG, VTALRM, XCPU, XFSZ;
        //@formatter:on

        private Signal _signal = new Signal(name());

        /**
         * Returns the Signal built when this constant was initialised, so repeated calls share one
         * instance. If the running platform rejects a name, the Signal constructor throws, and the
         * whole enum then fails to initialise.
         */
        public Signal getSignal()
        {
            return _signal;
        }
    }

    /**
     * Private so the holder class cannot be instantiated; only its nested enums and their static
     * members are used.
     */
    private GLLibEnums()
    {
        // not used
    }
}
