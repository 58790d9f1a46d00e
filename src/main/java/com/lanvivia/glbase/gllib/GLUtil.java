package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLDayOfWeek;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Static helpers shared by every package: program start-up and exit, dates held as
 * yyyyMMddHHmmss strings, string conversions with defaults, and small diagnostic helpers.
 */
public final class GLUtil
{
    /**
     * The line separator of this system.
     */
    public static final String LineSeparator = System.lineSeparator();

    // Lenient as a lenient calendar is: month 00 of 2000 is December 1999.
    private static final DateTimeFormatter YearMonthDayFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd").withResolverStyle(ResolverStyle.LENIENT);
    /**
     * Lenient as well: hour 24 rolls over into the next day rather than failing.
     */
    private static final DateTimeFormatter YearMonthDayHourMinuteSecondFormatter =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withResolverStyle(ResolverStyle.LENIENT);
    private static final DateTimeFormatter YearMonthDayHourMinuteSecondMillisecondFormatter =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withResolverStyle(ResolverStyle.LENIENT);
    /**
     * Used only for formatting here, so it keeps the default resolver style.
     */
    private static final DateTimeFormatter PunctuatedYearMonthDayHourMinuteSecondMillisecondFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss.SSS");

    /**
     * Per enum class, its constants keyed case-insensitively by their toString().
     */
    private static final Map<Class<?>, Map<String, Enum<?>>> _enumLookupMap = Maps.newConcurrentMap();

    private static String _packageName = "";
    private static String _programName = "";
    /**
     * Set when the class loads, then reset by initializeProgram().
     */
    private static long _startupTimeMillis = System.currentTimeMillis();

    private GLUtil()
    {
    }

    // ---------------------------------------------------------------- program start and exit

    /**
     * Set up a program: its name (the main class's simple name without "Main"), its start time,
     * the log and the global configuration. This is normally the first call of a main method.
     *
     * @param program
     *            the program, or null; its class (or the class that encloses it) names the program.
     *            When null, the class calling this method names it.
     * @param logNewFileReceiver
     *            an optional receiver told of each new log file
     * @param defaultLogElement
     *            the Log element used when the config file has none
     * @param args
     *            the command-line arguments
     */
    public static void initializeProgram(final IGLProgram program,
            final GLTextFileWriter.IGLNewFileReceiver logNewFileReceiver, final GLXMLElement defaultLogElement,
            final String... args)
    {
        Class<?> programClass;
        if (program == null) {
            // RETAIN_CLASS_REFERENCE is required for getCallerClass(); the result is the class
            // that called initializeProgram().
            programClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        } else {
            programClass = program.getClass();
            // A nested program class names its outermost class, so
            // GLDBISClientMain.GLDBISClientProgram gives the name "GLDBISClient".
            while (programClass.getEnclosingClass() != null) {
                programClass = programClass.getEnclosingClass();
            }
        }
        // "Main" is removed only at the end; a class without it keeps its full simple name.
        _programName = StringUtils.removeEnd(programClass.getSimpleName(), "Main");
        _packageName = programClass.getPackage().getName();
        _startupTimeMillis = System.currentTimeMillis();
        GLLog.initialize();
        GLConfig.createGlobalConfig(program, logNewFileReceiver, defaultLogElement, args);
    }

    public static String getPackageName()
    {
        return _packageName;
    }

    public static String getProgramName()
    {
        return _programName;
    }

    public static long getProcessID()
    {
        return ProcessHandle.current().pid();
    }

    public static long getStartupTimeMillis()
    {
        return _startupTimeMillis;
    }

    public static void sleep(final long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException ie) {
            // The interrupt is not rethrown; the flag is set again so the caller and later
            // blocking calls still see it. The sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wait on the object's monitor for at most the given time.
     *
     * @return the milliseconds that actually passed
     */
    public static long wait(final Object object, final long millis)
    {
        final long startMillis = System.currentTimeMillis();
        // The monitor must be held for wait(), else IllegalMonitorStateException is thrown.
        synchronized (object) {
            try {
                object.wait(millis);
            } catch (final InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        // Less than millis when notified or interrupted; a spurious wake-up can also end the wait
        // early.
        return System.currentTimeMillis() - startMillis;
    }

    public static void sleepAndExit(final long millis)
    {
        sleepAndExit(millis, true);
    }

    /**
     * Sleep, so that the log can be written, then end the program.
     *
     * @param logExit
     *            whether the exit is logged first
     */
    public static void sleepAndExit(final long millis, final boolean logExit)
    {
        if (logExit) {
            GLLog.minor("Exiting in " + millis + " milliseconds");
        }
        sleep(millis);
        // Exit code 0 for a normal end; uncaughtExceptionExit uses 1.
        System.exit(0);
    }

    /**
     * End the program after an exception that nothing caught.
     */
    public static void uncaughtExceptionExit(final Throwable throwable)
    {
        GLLog.critical("Exiting after an uncaught exception", throwable);
        // Two seconds so that the critical log entry can be written before the exit.
        sleep(2000);
        System.exit(1);
    }

    public static void setTimeZone(final String timeZoneID)
    {
        if (!StringUtils.isBlank(timeZoneID)) {
            // This changes the default for the whole JVM, which ZoneId.systemDefault() and
            // LocalDateTime.now() in this class follow; an unknown ID gives GMT.
            TimeZone.setDefault(TimeZone.getTimeZone(timeZoneID));
        }
    }

    // ---------------------------------------------------------------- dates and times

    public static String currentTimeYYYYMMDDHHMMSS()
    {
        // Local time in the JVM's default zone.
        return LocalDateTime.now().format(YearMonthDayHourMinuteSecondFormatter);
    }

    public static String currentTimeYYYYMMDDHHMMSSmmm()
    {
        return LocalDateTime.now().format(YearMonthDayHourMinuteSecondMillisecondFormatter);
    }

    public static String currentTimeYYYYMMDD_HH_MM_SS_SSS()
    {
        return LocalDateTime.now().format(PunctuatedYearMonthDayHourMinuteSecondMillisecondFormatter);
    }

    /**
     * @return the nanoseconds since midnight, local time
     */
    public static long currentTimeOfDayNanos()
    {
        return LocalTime.now().toNanoOfDay();
    }

    public static String formatDateYYYYMMDDHHMMSS(final long millis)
    {
        // Taken in the default zone, so the same millis give different text after setTimeZone().
        return LocalDateTime.ofInstant(new Date(millis).toInstant(), ZoneId.systemDefault())
                .format(YearMonthDayHourMinuteSecondFormatter);
    }

    public static String formatDateYYYYMMDDHHMMSS(final Calendar calendar)
    {
        return formatDateYYYYMMDDHHMMSS(calendar.getTimeInMillis());
    }

    /**
     * @param date
     *            a Calendar, a Date (java.sql types included), or a Number of milliseconds
     */
    public static String formatDateYYYYMMDDHHMMSS(final Object date)
    {
        final String result;
        if (date instanceof Calendar) {
            result = formatDateYYYYMMDDHHMMSS((Calendar)date);
        } else if (date instanceof Date) {
            // java.sql.Date and Timestamp arrive here as Date subclasses.
            result = formatDateYYYYMMDDHHMMSS(((Date)date).getTime());
        } else if (date instanceof Number) {
            result = formatDateYYYYMMDDHHMMSS(((Number)date).longValue());
        } else {
            // null and every other type end here.
            throw new IllegalArgumentException("Not a date:" + date);
        }
        return result;
    }

    /**
     * Add days to the date at the start of a yyyyMMdd... string; whatever follows the eight date
     * characters (a time of day) is kept.
     */
    public static String dateAddDays(final String dateYYYYMMDD, final int days)
    {
        // Only the first eight characters are parsed; a 14-character value keeps its last six
        // unchanged. A value shorter than eight characters throws StringIndexOutOfBoundsException.
        return LocalDate.parse(dateYYYYMMDD.substring(0, 8), YearMonthDayFormatter).plusDays(days).format(YearMonthDayFormatter)
                + dateYYYYMMDD.substring(8);
    }

    public static String timeAddSeconds(final String dateTimeYYYYMMDDHHMMSS, final long seconds)
    {
        // Accepts any length parseDateTime() takes but always returns 14 characters; the
        // milliseconds of a 17-character value are dropped.
        return parseDateTime(dateTimeYYYYMMDDHHMMSS).plusSeconds(seconds).format(YearMonthDayHourMinuteSecondFormatter);
    }

    public static long secondsBetween(final String fromYYYYMMDDHHMMSS, final String toYYYYMMDDHHMMSS)
    {
        // Negative when the second time is earlier than the first.
        return ChronoUnit.SECONDS.between(parseDateTime(fromYYYYMMDDHHMMSS), parseDateTime(toYYYYMMDDHHMMSS));
    }

    public static EGLDayOfWeek getDayOfWeek(final String dateYYYYMMDD)
    {
        // java.time counts Monday as 1 and Sunday as 7; EGLDayOfWeek counts Sunday as 1.
        return EGLDayOfWeek.getDayOfWeek(
                LocalDate.parse(dateYYYYMMDD.substring(0, 8), YearMonthDayFormatter).getDayOfWeek().getValue() + 1);
    }

    /**
     * @param month
     *            1 for January
     */
    public static int getDaysInMonth(final int year, final int month)
    {
        // Leap years are counted, so February gives 29 in them; a month outside 1 to 12 throws
        // DateTimeException.
        return LocalDate.of(year, month, 1).lengthOfMonth();
    }

    /**
     * @return the milliseconds since the epoch of a yyyyMMdd[HHmmss[SSS]] local date-time
     */
    public static long stringToMillis(final String dateTime)
    {
        // Taken in the default zone; a local time skipped at a clock change is moved forward by
        // the length of the gap.
        return parseDateTime(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Convert a yyyyMMdd[HHmmss[SSS]] string to a calendar.
     *
     * @param defaultDateTime
     *            used when the value is blank or not a date; a null default gives null then
     * @throws IllegalArgumentException
     *             when neither the value nor a non-null default is a date
     */
    public static Calendar stringToDate(final String dateTime, final String defaultDateTime)
    {
        LocalDateTime localDateTime;
        try {
            // null and blank fail here too, since isNumeric("") is false, and so fall back to the
            // default.
            localDateTime = parseDateTime(dateTime);
        } catch (final RuntimeException re) {
            if (defaultDateTime == null) {
                return null;
            }
            // An invalid default is not caught; its exception reaches the caller.
            localDateTime = parseDateTime(defaultDateTime);
        }
        return GregorianCalendar.from(localDateTime.atZone(ZoneId.systemDefault()));
    }

    private static LocalDateTime parseDateTime(final String dateTime)
    {
        // isNumeric rejects signs, blanks and the empty string, so only digit strings reach the
        // parser.
        if (dateTime == null || !StringUtils.isNumeric(dateTime)) {
            throw new IllegalArgumentException("Not a date-time:" + dateTime);
        }
        // The length picks the pattern: 8 for a day at midnight, 14 to the second, 17 to the
        // millisecond.
        switch (dateTime.length()) {
        case 8:
            return LocalDate.parse(dateTime, YearMonthDayFormatter).atStartOfDay();
        case 14:
            return LocalDateTime.parse(dateTime, YearMonthDayHourMinuteSecondFormatter);
        case 17:
            return LocalDateTime.parse(dateTime, YearMonthDayHourMinuteSecondMillisecondFormatter);
        default:
            throw new IllegalArgumentException("Not a date-time:" + dateTime);
        }
    }

    // ---------------------------------------------------------------- conversions

    public static boolean stringToBoolean(final CharSequence value)
    {
        return stringToBoolean(value, false);
    }

    /**
     * Y, Yes, T, True and 1 are true; N, No, F, False and 0 are false (in any case); anything else
     * gives the default.
     */
    public static boolean stringToBoolean(final CharSequence value, final boolean defaultValue)
    {
        // null counts as "" and blanks around the value are ignored, so " yes " is true.
        final String trimmed = StringUtils.trimToEmpty(value == null ? null : value.toString());
        boolean result = defaultValue;
        if (StringUtils.equalsAnyIgnoreCase(trimmed, "Y", "Yes", "T", "True", "1")) {
            result = true;
        } else if (StringUtils.equalsAnyIgnoreCase(trimmed, "N", "No", "F", "False", "0")) {
            result = false;
        }
        return result;
    }

    public static BigDecimal stringToDec(final CharSequence value)
    {
        return stringToDec(value, BigDecimal.ZERO);
    }

    public static BigDecimal stringToDec(final CharSequence value, final BigDecimal defaultValue)
    {
        try {
            // A null value throws NullPointerException here, which the catch turns into the
            // default like any unparsable text.
            return new BigDecimal(value.toString().trim());
        } catch (final RuntimeException re) {
            return defaultValue;
        }
    }

    public static double stringToDouble(final CharSequence value)
    {
        try {
            // null and text that is not a number give 0; "NaN" and "Infinity" parse as those
            // values.
            return Double.parseDouble(value.toString().trim());
        } catch (final RuntimeException re) {
            return 0;
        }
    }

    public static int stringToInt(final CharSequence value)
    {
        return stringToInt(value, 0);
    }

    public static int stringToInt(final CharSequence value, final int defaultValue)
    {
        try {
            // A value outside the int range, such as "3000000000", fails like text and gives the
            // default; "1.5" is not rounded but fails too.
            return Integer.parseInt(value.toString().trim());
        } catch (final RuntimeException re) {
            return defaultValue;
        }
    }

    public static long stringToLong(final CharSequence value)
    {
        return stringToLong(value, 0L);
    }

    public static long stringToLong(final CharSequence value, final long defaultValue)
    {
        try {
            return Long.parseLong(value.toString().trim());
        } catch (final RuntimeException re) {
            return defaultValue;
        }
    }

    /**
     * @return true when the value is a whole number that fits a long
     */
    public static boolean isLong(final String value)
    {
        try {
            // null is caught as well and gives false.
            Long.parseLong(value.trim());
            return true;
        } catch (final RuntimeException re) {
            return false;
        }
    }

    /**
     * Convert a byte count such as "1024", "1kb", "100mb" or "2G" (case-insensitive; k, m, g and t
     * are powers of 1024) to a number of bytes.
     *
     * @throws IllegalArgumentException
     *             when the value is no such count
     */
    public static long convertByteSpecToLong(final String byteSpec)
    {
        // The trailing "b" is optional, so "1kb" and "1k" both become "1k".
        final String spec = StringUtils.removeEnd(StringUtils.trimToEmpty(byteSpec).toLowerCase(), "b");
        // An empty spec looks up a blank, which matches no unit.
        final int unitIndex = "kmgt".indexOf(spec.isEmpty() ? ' ' : spec.charAt(spec.length() - 1));
        final String number = unitIndex < 0 ? spec : spec.substring(0, spec.length() - 1).trim();
        if (!StringUtils.isNumeric(number) || number.isEmpty()) {
            throw new IllegalArgumentException("Invalid byte specification:" + byteSpec);
        }
        // Each unit step multiplies by 1024: no unit shifts by 0, k by 10, g by 30, so "2G" gives
        // 2147483648.
        return Long.parseLong(number) << (10 * (unitIndex + 1));
    }

    /**
     * Look an enum constant up by its toString(), ignoring case.
     *
     * @return the constant, or the default when none matches
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> E enumLookup(final Class<E> enumClass, final String value, final E defaultValue)
    {
        // The table for a class is built once and kept for the life of the JVM.
        final Map<String, Enum<?>> lookupMap = _enumLookupMap.computeIfAbsent(enumClass, enumClassKey -> {
            final Map<String, Enum<?>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (final E enumEntry : enumClass.getEnumConstants()) {
                // Constants whose toString() differs only by case share a key, and the last one
                // wins.
                map.put(enumEntry.toString(), enumEntry);
            }
            return map;
        });
        // null is checked first because a case-insensitive TreeMap throws on a null key.
        final E result = value == null ? null : (E)lookupMap.get(value);
        return result == null ? defaultValue : result;
    }

    /**
     * Find the map key that the value names exactly, or else the one key that starts with it
     * (ignoring case).
     *
     * @return the key, "" when several keys start with the value, or null when none does
     */
    public static String lookupForPartialMatch(final NavigableMap<String, ?> map, final String value)
    {
        if (map.containsKey(value)) {
            // ceilingKey returns the key as stored, so with a case-insensitive map the stored
            // spelling comes back, not the value passed in.
            return map.ceilingKey(value);
        }
        String result = null;
        for (final String key : map.keySet()) {
            if (StringUtils.startsWithIgnoreCase(key, value)) {
                if (result != null) {
                    // A second key starting with the value makes the match ambiguous.
                    return "";
                }
                result = key;
            }
        }
        return result;
    }

    /**
     * @return the primitive class of a wrapper class (int for Integer, ...), else the class itself
     */
    public static Class<?> lookupPrimitiveClass(final Class<?> classObject)
    {
        return Primitives.unwrap(classObject);
    }

    /**
     * Split a list of values separated by commas, semicolons or white space into a sorted set.
     */
    public static Set<String> extractStringsToTreeSet(final String values, final boolean caseSensitive)
    {
        // In the case-insensitive set, the first spelling of names that differ only by case is
        // kept.
        final TreeSet<String> result = caseSensitive ? new TreeSet<>() : new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Separators next to each other yield no empty entries.
        for (final String value : StringUtils.split(values, ",; \t\r\n")) {
            result.add(value);
        }
        return result;
    }

    // ---------------------------------------------------------------- strings and bytes

    public static String concatString(final String value, final int count)
    {
        return StringUtils.repeat(value, count);
    }

    /**
     * @return the text after the last dot ("GLUtil" for "com.lanvivia.glbase.gllib.GLUtil")
     */
    public static String dotComponentGetEnd(final String dottedName)
    {
        // Without a dot lastIndexOf gives -1, so the whole name is returned.
        return dottedName.substring(dottedName.lastIndexOf('.') + 1);
    }

    /**
     * @return the text before the last dot, or the name itself when it has none
     */
    public static String dotComponentRemoveLast(final String dottedName)
    {
        final int dotIndex = dottedName.lastIndexOf('.');
        return dotIndex < 0 ? dottedName : dottedName.substring(0, dotIndex);
    }

    /**
     * Translate the escapes \n, \r, \t and \\ into the characters they stand for.
     */
    public static String expandEscapeCharacters(final String value)
    {
        final StringBuilder result = new StringBuilder(value.length());
        for (int charIndex = 0; charIndex < value.length(); ++charIndex) {
            char c = value.charAt(charIndex);
            // A backslash at the very end is kept as it is.
            if (c == '\\' && charIndex + 1 < value.length()) {
                final int escapeIndex = "nrt\\".indexOf(value.charAt(charIndex + 1));
                // An unknown escape such as \x keeps both characters.
                if (escapeIndex >= 0) {
                    c = "\n\r\t\\".charAt(escapeIndex);
                    ++charIndex;
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * @return the index of the first of the characters at or after fromIndex, or -1
     */
    public static int indexOfAny(final String value, final int fromIndex, final char... chars)
    {
        // A negative fromIndex starts the search at 0.
        for (int charIndex = Math.max(fromIndex, 0); charIndex < value.length(); ++charIndex) {
            if (ArrayUtils.contains(chars, value.charAt(charIndex))) {
                return charIndex;
            }
        }
        return -1;
    }

    /**
     * Use forward slashes only, and end a non-empty path with one when asked.
     */
    public static String normalizePath(final String path, final boolean endWithSeparator)
    {
        String result = path.replace('\\', '/');
        // An empty path stays empty and never becomes "/".
        if (endWithSeparator && !result.isEmpty() && !result.endsWith("/")) {
            result += '/';
        }
        return result;
    }

    public static String bytesToString(final byte[] bytes, final int length)
    {
        // ISO-8859-1 maps each byte to the char of the same value, 0 to 255, so bytes round-trip
        // through stringGetBytes().
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    public static byte[] stringGetBytes(final String value)
    {
        // Chars above 255 cannot be encoded and become '?'.
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String bytesToHexString(final byte[] bytes)
    {
        return hexDump(bytes, 0, bytes.length, '\0');
    }

    /**
     * @param separator
     *            put between the bytes; '\0' for none
     */
    public static String hexDump(final byte[] bytes, final int offset, final int length, final char separator)
    {
        // Room for two digits and a separator per byte.
        final StringBuilder result = new StringBuilder(length * 3);
        for (int byteIndex = offset; byteIndex < offset + length; ++byteIndex) {
            if (separator != '\0' && byteIndex > offset) {
                result.append(separator);
            }
            // The mask prints a negative byte as two digits, so -1 gives "FF".
            result.append(String.format("%02X", bytes[byteIndex] & 0xFF));
        }
        return result.toString();
    }

    public static String hexDump(final CharSequence value, final char separator)
    {
        final byte[] bytes = stringGetBytes(value.toString());
        return hexDump(bytes, 0, bytes.length, separator);
    }

    /**
     * @return the value with each control character shown as '.'
     */
    public static String printableString(final CharSequence value)
    {
        final StringBuilder result = new StringBuilder(value);
        for (int charIndex = 0; charIndex < result.length(); ++charIndex) {
            // Covers tabs and line breaks as well as 0x7F to 0x9F.
            if (Character.isISOControl(result.charAt(charIndex))) {
                result.setCharAt(charIndex, '.');
            }
        }
        return result.toString();
    }

    // ---------------------------------------------------------------- numbers

    public static int minIntValue2(final int value1, final int value2)
    {
        return Math.min(value1, value2);
    }

    public static long minLongValue2(final long value1, final long value2)
    {
        return Math.min(value1, value2);
    }

    /**
     * @return the greatest common divisor of the values
     */
    public static int gcd(final int... values)
    {
        // Zero is the neutral start: gcd(0, v) is |v|, and no values at all give 0.
        int result = 0;
        for (int value : values) {
            int other = result;
            while (other != 0) {
                final int remainder = value % other;
                value = other;
                other = remainder;
            }
            // For 12 and 18 the remainders go 6, then 0, giving 6.
            result = Math.abs(value);
        }
        return result;
    }

    /**
     * @return a random value from 0 up to but not including the limit
     */
    public static int getRandomInt(final int limit)
    {
        // The limit must be positive, else IllegalArgumentException is thrown.
        return ThreadLocalRandom.current().nextInt(limit);
    }

    /**
     * @return a random value from the lowest to the highest, both included
     */
    public static int getRandomInt(final int lowest, final int highest)
    {
        // highest + 1 makes highest reachable, since nextInt excludes its upper bound.
        return ThreadLocalRandom.current().nextInt(lowest, highest + 1);
    }

    public static long getRandomLong(final long limit)
    {
        return ThreadLocalRandom.current().nextLong(limit);
    }

    /**
     * Log the primes below 100.
     */
    public static void primes()
    {
        final StringBuilder primesSB = new StringBuilder();
        for (int value = 2; value < 100; ++value) {
            if (java.math.BigInteger.valueOf(value).isProbablePrime(50)) {
                primesSB.append(value).append(' ');
            }
        }
        GLLog.debug(primesSB.toString().trim());
    }

    // ---------------------------------------------------------------- diagnostics

    /**
     * Fill the list with the frames of the current stack, innermost first, leaving out each frame
     * whose class starts with one of the prefixes. Such frames are only not named as the caller:
     * when every frame has a prefix, the list holds the innermost frame outside java, the logging
     * classes and the classes that are prefixes themselves.
     */
    public static void loadStackList(final List<StackTraceElement> stackList, final Set<String> doNotLogPrefixSet)
    {
        StackTraceElement callerElement = null;
        // The prefix set is read under its own lock; code that changes it should hold the same
        // lock.
        synchronized (doNotLogPrefixSet) {
            for (final StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                final String className = stackTraceElement.getClassName();
                // Frames are kept innermost first, and Thread.getStackTrace itself is kept unless
                // a prefix covers it.
                if (!startsWithAny(className, doNotLogPrefixSet)) {
                    stackList.add(stackTraceElement);
                } else if (callerElement == null && !className.startsWith("java")
                        && !className.startsWith(GLLog.class.getName()) && !doNotLogPrefixSet.contains(className)) {
                    callerElement = stackTraceElement;
                }
            }
        }
        // The fallback caller is used only when no frame passed the prefix test.
        if (stackList.isEmpty() && callerElement != null) {
            stackList.add(callerElement);
        }
    }

    private static boolean startsWithAny(final String className, final Set<String> prefixSet)
    {
        for (final String prefix : prefixSet) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return "Class.method:line" of the code that called the caller of this method
     */
    public static String getCallingLocation()
    {
        // A stack too short to have a frame 3 gives "".
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 this method, 2 its caller
        return stack.length > 3 ? formatLocation(stack[3]) : "";
    }

    /**
     * @return "Class.method:line" of the innermost frame whose class name does not contain the
     *         text (nor is GLUtil or Thread), or of the outermost frame when every frame does
     */
    public static String getCallingLocation(final String skipText)
    {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (final StackTraceElement stackTraceElement : stack) {
            final String className = stackTraceElement.getClassName();
            // Thread is skipped because the first frame is Thread.getStackTrace.
            if (!className.contains(skipText) && !className.equals(GLUtil.class.getName())
                    && !className.equals(Thread.class.getName())) {
                return formatLocation(stackTraceElement);
            }
        }
        // Reached only when every frame is skipped.
        return formatLocation(stack[stack.length - 1]);
    }

    private static String formatLocation(final StackTraceElement stackTraceElement)
    {
        return dotComponentGetEnd(stackTraceElement.getClassName()) + "." + stackTraceElement.getMethodName() + ":"
                + stackTraceElement.getLineNumber();
    }

    /**
     * Write the stack trace of every thread to the log.
     */
    public static void dumpStackTraces()
    {
        final StringBuilder dumpSB = new StringBuilder("Stack traces:");
        // Threads appear in the order the map gives, which is not fixed.
        for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            dumpSB.append(LineSeparator).append(entry.getKey()).append(": ");
            GLLog.appendStackTrace(dumpSB, entry.getValue());
        }
        GLLog.minor(dumpSB.toString());
    }

    /**
     * Write the heap of this JVM to a file (HPROF format).
     */
    public static void dumpHeap(final String filename) throws IOException
    {
        // true dumps only objects still reachable; a file that already exists makes this throw
        // IOException.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(filename, true);
    }

    public static int getMemoryInUsePercent()
    {
        final Runtime runtime = Runtime.getRuntime();
        // Multiplying by 100 before dividing keeps the fraction, so 256 MB used of 1024 MB max
        // gives 25; it is measured against maxMemory, not the memory allocated so far.
        return (int)((runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory());
    }

    /**
     * @return the memory in use, the memory allocated and the maximum, in KB
     */
    public static String memoryInfo()
    {
        final Runtime runtime = Runtime.getRuntime();
        // Each figure is truncated to whole KB.
        return "Memory used:" + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "KB allocated:"
                + runtime.totalMemory() / 1024 + "KB max:" + runtime.maxMemory() / 1024 + "KB ("
                + getMemoryInUsePercent() + "%)";
    }
}
