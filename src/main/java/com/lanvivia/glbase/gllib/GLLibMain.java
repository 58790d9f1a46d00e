/*
 * Holds a set of hand-run tests and timing loops for the GL library, each an instance method that
 * logs through GLLog. main hands GLUtil.initializeProgram a program object, a log file receiver,
 * null and the arguments. It then builds GLLibMain, whose private constructor runs test(). test()
 * picks which routine runs: as shown it calls testPermute and then exits. Most timing routines
 * follow one pattern: GLTimers.start(null, true), a loop, GLTimers.stop(null, count), then a log
 * of the result for the timer named null. The only state shared between calls is the static enum
 * lookup cache.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Deprecation warnings are suppressed for the whole class. An instance exists only because its
 * constructor runs the chosen test.
 */
@SuppressWarnings("deprecation")
class GLLibMain {
  /**
   * Sample enum for the case-insensitive lookup. Its Unknown constant is what the shared lookup
   * returns when no name matches.
   */
  private enum ETestEnumLookup {
    Entry1,
    Entry2,
    Unknown;
    static ETestEnumLookup lookup(final String value) {
      // Passes its own class as the cache key and values() as the constants to index the first
      // time the class is seen. The cast is needed because the shared method returns a raw Enum.
      return (ETestEnumLookup)testEnumLookup(ETestEnumLookup.class,
                                             ETestEnumLookup.values(),
                                             value);
    }
  }

  /**
   * Minimal program description for GLUtil.initializeProgram. Its only behaviour is returning
   * false from displayCommandLineHelp.
   */
  private static class GLLibProgram implements IGLProgram {
    @Override
    public boolean displayCommandLineHelp() {
      return false;
    }
  }

  public static void main(final String... args) {
    // Setup comes before construction, so the tests run only after GLUtil has received the program
    // object, the log file receiver from testLogNewFileReceiver and the arguments.
    GLUtil.initializeProgram(new GLLibProgram(),
                             testLogNewFileReceiver(),
                             null,
                             args);
    // The new instance is not kept; creating it is what runs the tests.
    new GLLibMain();
  }

  private GLLibMain() {
    try {
      // Any exception from the chosen routine ends here. It is logged as critical, and then
      // sleepAndExit is called with 1000 and false.
      test();
    }
    catch (Exception ex) {
      GLLog.critical(ex);
      GLUtil.sleepAndExit(1000,
                          false);
    }
  }

  /**
   * Change the call below to run a different routine. It ends with sleepAndExit(2000, false)
   * rather than returning to main.
   */
  void test() throws Exception {
    testPermute();
    GLUtil.sleepAndExit(2000,
                        false);
  }

  /**
   * Mutable date-time split into int fields, used in testAddDaysEtc as a hand-written way to add
   * seconds and format the result.
   */
  private static class MyDateTime {
    private int _year;
    private int _month;                 // 1=January
    private int _day;                   // Starts with 1
    private int _hour;                  // 0..23
    private int _minute;                // 0..59
    private int _second;                // 0..59

    /**
     * Reads fixed offsets 0-4, 4-6, 6-8, 8-10, 10-12 and 12-14 with no range check on the values.
     * A string shorter than 14 characters makes substring throw StringIndexOutOfBoundsException.
     */
    public MyDateTime(final String dateTimeYYYYMMDDHHMMSS) {
      _year = GLUtil.stringToInt(dateTimeYYYYMMDDHHMMSS.substring(0,
                                                                  4));
      _month = GLUtil.stringToInt(dateTimeYYYYMMDDHHMMSS.substring(4,
                                                                   6));
      _day = GLUtil.stringToInt(dateTimeYYYYMMDDHHMMSS.substring(6,
                                                                 8));
      _hour = GLUtil.stringToInt(dateTimeYYYYMMDDHHMMSS.substring(8,
                                                                  10));
      _minute = GLUtil.stringToInt(dateTimeYYYYMMDDHHMMSS.substring(10,
                                                                    12));
      _second = GLUtil.stringToInt(dateTimeYYYYMMDDHHMMSS.substring(12,
                                                                    14));
    }

    /**
     * Adds to the seconds, then carries upward one level at a time. Example: 23:59:50 plus 15
     * gives second 65, so minute +1 and second 5. That makes minute 60, so hour +1 and minute 0.
     * That makes hour 24, so one day is added and hour becomes 0. A negative argument only lowers
     * _second, because nothing borrows from the larger fields.
     */
    public void addSeconds(final int secondsToAdd) {
      _second += secondsToAdd;
      // Each larger field is checked only when the field below it overflowed, so a small addition
      // touches only the seconds.
      if (_second >= 60) {
        _minute += _second / 60;
        _second %= 60;
        if (_minute >= 60) {
          _hour += _minute / 60;
          _minute %= 60;
          if (_hour >= 24) {
            final int daysToAdd = _hour / 24;
            _hour %= 24;
            // Days are added one at a time so each step is checked against the length of the
            // current month from GLUtil.getDaysInMonth. For example, 31 January plus 2 days
            // becomes 1 February and then 2 February.
            for (int dayCount = 0; dayCount < daysToAdd; ++dayCount) {
              ++_day;
              if (_day > GLUtil.getDaysInMonth(_year,
                                               _month)) {
                _day = 1;
                ++_month;
                // Month 13 means December has rolled over, so it wraps to January of the next
                // year.
                if (_month == 13) {
                  _month = 1;
                  ++_year;
                }
              }
            }
          }
        }
      }
    }

    public String getYYYYMMDDHHMMSS() {
      // Zero-pads every two-digit field below 10. The year is appended as it is, so the result is
      // exactly 14 characters only for four-digit years.
      return new StringBuilder(String.valueOf(_year)).append((_month < 10) ? "0" : "").append(_month).append((_day < 10) ? "0" : "").append(_day).append((_hour < 10) ? "0" : "").append(_hour).append((_minute < 10) ? "0" : "").append(_minute).append((_second < 10) ? "0" : "").append(_second).toString();
    }
  }

  /**
   * Compares five ways of stepping a timestamp forward one second at a time:
   * GLUtil.timeAddSeconds, inline int carry arithmetic, millisecond arithmetic with GLUtil
   * formatting, MyDateTime, and Calendar.add. Each way reformats the time on every step, and the
   * later ones restart from the same saved instant.
   */
  void testAddDaysEtc() {
    String startTime = "20121011235843";
    final String stopTime = "20121012000017";
    // The two fixed timestamps straddle midnight: from 23:58:43 to 00:00:17 is 77 + 17 = 94
    // seconds.
    GLLog.debug(new StringBuilder("Seconds between 20121011235843 and 20121012000017:").append(GLUtil.secondsBetween("20121011235843",
                                                                                                                    "20121012000017")).toString());
    GLLog.debug(new StringBuilder("Current time (").append(GLUtil.currentTimeYYYYMMDDHHMMSS()).append(") plus 1 day:").append(GLUtil.dateAddDays(GLUtil.currentTimeYYYYMMDDHHMMSS(),
                                                                                                                                                  1)).toString());
    int iterations = 1000000;
    // Times one million dateAddDays calls that add 90 days to an eight-character date. The
    // iteration count is passed to stop along with the timer name.
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      GLUtil.dateAddDays("20130101",
                         90);
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("GLUtil.dateAddDays():").append(GLTimers.getResultMicros(null)).toString());
    iterations = 1000000;
    // Saves the current time so each later variant starts from the same instant.
    startTime = GLUtil.currentTimeYYYYMMDDHHMMSS();
    String saveStartTimeYYYYMMDDHHMMSS = startTime;
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      // Each result is fed back in. After one million steps the logged time is 1,000,000 seconds,
      // that is 11 days 13:46:40, after the saved start.
      startTime = GLUtil.timeAddSeconds(startTime,
                                        1L);
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("GLUtil.timeAddSeconds():").append(GLTimers.getResultMicros(null)).append(" result:").append(startTime).toString());

    startTime = saveStartTimeYYYYMMDDHHMMSS;
    // Splits the saved start into int fields for the inline-arithmetic variant.
    int year = GLUtil.stringToInt(startTime.substring(0,
                                                      4));
    int month = GLUtil.stringToInt(startTime.substring(4,
                                                       6));
    int day = GLUtil.stringToInt(startTime.substring(6,
                                                     8));
    int hour = GLUtil.stringToInt(startTime.substring(8,
                                                      10));
    int minute = GLUtil.stringToInt(startTime.substring(10,
                                                        12));
    int second = GLUtil.stringToInt(startTime.substring(12,
                                                        14));

    // Ten million iterations for this and the next three variants, ten times the count used for
    // timeAddSeconds.
    iterations = 10000000;
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      // Each step adds exactly one second, so the pre-increment tests against 60, 60, 24 and month
      // length carry at most one unit per level. Month 13 wraps to January of the next year.
      if (++second == 60) {
        second = 0;
        if (++minute == 60) {
          minute = 0;
          if (++hour == 24) {
            hour = 0;
            ++day;
            if (day > GLUtil.getDaysInMonth(year,
                                            month)) {
              day = 1;
              if (++month == 13) {
                month = 1;
                ++year;
              }
            }
          }
        }
      }
      // The string is rebuilt inside the loop so its cost is counted, as in the other variants.
      startTime = new StringBuilder(String.valueOf(year)).append((month < 10) ? "0" : "").append(month).append((day < 10) ? "0" : "").append(day).append((hour < 10) ? "0" : "").append(hour).append((minute < 10) ? "0" : "").append(minute).append((second < 10) ? "0" : "").append(second).toString();
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Add seconds using integers:").append(GLTimers.getResultMicros(null)).append(" result:").append(startTime).toString());
    // Millisecond variant: adds 1000 per step and formats the absolute time through
    // GLUtil.formatDateYYYYMMDDHHMMSS.
    long millis = GLUtil.stringToMillis(saveStartTimeYYYYMMDDHHMMSS);
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      millis += 1000;
      startTime = GLUtil.formatDateYYYYMMDDHHMMSS(millis);
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("GLUtil.formatDateYYYYMMDDHHMMSS():").append(GLTimers.getResultMicros(null)).append(" result:").append(startTime).toString());
    // A MyDateTime starting from the saved instant, stepped with addSeconds(1) below.
    MyDateTime myDateTime = new MyDateTime(saveStartTimeYYYYMMDDHHMMSS);
    myDateTime = new MyDateTime(saveStartTimeYYYYMMDDHHMMSS);
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      myDateTime.addSeconds(1);
      startTime = myDateTime.getYYYYMMDDHHMMSS();
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("MyDateTime.addSeconds():").append(GLTimers.getResultMicros(null)).append(" result:").append(startTime).toString());

    // The Calendar returned for the saved start is changed in place by add. Calendar.add rolls
    // minutes, hours, days and months over by itself, so the loop does no carry logic of its own.
    Calendar calendar = GLUtil.stringToDate(saveStartTimeYYYYMMDDHHMMSS,
                                            "20010101");
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      calendar.add(Calendar.SECOND,
                   1);
      startTime = GLUtil.formatDateYYYYMMDDHHMMSS(calendar);
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Calendar.add() using GLUtil.formatDate():").append(GLTimers.getResultMicros(null)).append(" result:").append(startTime).toString());
  }

  /**
   * Runs ten billion iterations, so the counter must be a long because the count is above the int
   * range. It compares a loop that sets a local to null with one that sets it to the empty string.
   * Because && short-circuits, isBlank is evaluated only when getStartupTimeMillis() returns a
   * negative value.
   */
  void testAssignmentPerformance() {
    long numberOfIterations = 10000000000L;
    GLTimers.start(null,
                   true);
    for (long iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      String s = null;
      if ((GLUtil.getStartupTimeMillis() < 0)  &&
          StringUtils.isBlank(s)) {
        GLLog.debug("");
      }
    }
    GLTimers.stop(null,
                  numberOfIterations);
    // Logs the result of the first loop in nanoseconds, before the empty-string loop is timed.
    GLLog.debug(GLTimers.getResultNanos(null));
    GLTimers.start(null,
                   true);
    for (long iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      String s = "";
      if ((GLUtil.getStartupTimeMillis() < 0)  &&
          StringUtils.isBlank(s)) {
        GLLog.debug("");
      }
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(GLTimers.getResultNanos(null));
  }

  /**
   * Logs the current time built from GregorianCalendar fields next to GLUtil's own string. It then
   * times 10 million runs each of: constructing a GregorianCalendar,
   * GLUtil.currentTimeYYYYMMDDHHMMSS, and formatting a new calendar. Afterwards it sleeps 300000
   * ms.
   */
  void testCalendar() {
    Calendar calendar = new GregorianCalendar();
    int year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH counts from 0 for January, so 1 is added to get 1 to 12.
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);
    // Fields are joined with zero padding and no separators, giving the same yyyyMMddHHmmss shape
    // as GLUtil's string.
    GLLog.debug(new StringBuilder("Current time using GregorianCalendar:").append(year).append((month < 10) ? "0" : "").append(month).append((day < 10) ? "0" : "").append(day).append((hour < 10) ? "0" : "").append(hour).append((minute < 10) ? "0" : "").append(minute).append((second < 10) ? "0" : "").append(second).toString());
    GLLog.debug(new StringBuilder("Current time using GLUtil:").append(GLUtil.currentTimeYYYYMMDDHHMMSS()).toString());
    long iterations = 10000000L;
    // Repeated System.gc() calls ask for collections before the timer starts. The JVM is free to
    // ignore them.
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    GLTimers.start(null,
                   true);
    for (long iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      calendar = new GregorianCalendar();
    }
    // These requests come before stop, so the time spent collecting the loop's garbage falls
    // inside the timed span.
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("new GregorianCalendar(): ").append(GLTimers.getResultNanos(null)).toString());
    GLTimers.start(null,
                   true);
    for (long iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      GLUtil.currentTimeYYYYMMDDHHMMSS();
    }
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("GLUtil.currentTimeYYYYMMDDHHMMSS(): ").append(GLTimers.getResultNanos(null)).toString());
    GLTimers.start(null,
                   true);
    for (long iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      GLUtil.formatDateYYYYMMDDHHMMSS(new GregorianCalendar());
    }
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("GregorianCalendar to YYYYMMDDHHMMSS: ").append(GLTimers.getResultNanos(null)).toString());
    GLUtil.sleep(300000);
  }

  /**
   * Passes GLCSV.extract a line with an empty second field and a single-quoted field containing
   * commas and parentheses, then logs each extracted value on its own line.
   */
  void testCSV() throws GLCSVException {
    final String csv = "1,,VDDataType,4,'Value definition data types (Boolean, Double, Int, etc.)',2,Value definition data types,1";
    final List<String> valueList = GLCSV.extract(csv);
    for (final String value : valueList) {
      GLLog.debug(value);
    }
  }

  /**
   * Times 10 million calls of GLUtil's current-time string against commons-lang
   * DateFormatUtils.format using the same yyyyMMddHHmmss pattern on the current millis.
   */
  void testDateFormat() {
    int iterations = 10000000;
    GLTimers.start(null,
                   true);
    for (int i = 0; i < iterations; ++i) {
      GLUtil.currentTimeYYYYMMDDHHMMSS();
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(GLTimers.getResultMicros(null));

    GLTimers.start(null,
                   true);
    for (int i = 0; i < iterations; ++i) {
      DateFormatUtils.format(System.currentTimeMillis(),
                             "yyyyMMddHHmmss");
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(GLTimers.getResultMicros(null));
  }

  /**
   * Starts a named thread that loops forever, sleeping 1000 ms per pass. After 2000 ms,
   * GLUtil.dumpStackTraces therefore has a second live thread to report.
   */
  void testDumpStackTraces() {
    Runnable testRunnable = new Runnable() {
      @Override
      public void run() {
        while (true) {
          GLUtil.sleep(1000);
        }
      }
    };
    // The thread never leaves its loop and is not set as a daemon, so it keeps running after this
    // method returns.
    new Thread(testRunnable,
               "Test thread").start();
    GLUtil.sleep(2000);
    GLUtil.dumpStackTraces();
    GLUtil.sleep(2000);
  }

  /**
   * Cache that maps each enum class to a case-insensitive map from name to constant. It is created
   * on first use and filled per class the first time that class is looked up.
   */
  private static HashMap<Class,TreeMap<String,Enum>> _enumLookupMap = null;

  /**
   * Three cases: abc matches nothing and returns Unknown, Entry1 matches exactly, and entry2
   * differs only in case yet still returns Entry2.
   */
  void testEnumLookup() {
    GLLog.debug(ETestEnumLookup.lookup("abc"));
    GLLog.debug(ETestEnumLookup.lookup("Entry1"));
    GLLog.debug(ETestEnumLookup.lookup("entry2"));
  }

  /**
   * Returns the constant whose toString equals value, ignoring case. Otherwise it returns the
   * constant named Unknown, or null if the enum has none. The enumEntries array is read only on
   * the first call for a class; later calls use the cached map and ignore the array passed in.
   */
  public static Enum testEnumLookup(@SuppressWarnings("rawtypes") final Class enumClass,
                                    final Enum[] enumEntries,
                                    final String value) {
    if (_enumLookupMap == null) {
      _enumLookupMap = new HashMap<>();
    }
    TreeMap<String,Enum> enumLookupMap = _enumLookupMap.get(enumClass);
    if (enumLookupMap == null) {
      // CASE_INSENSITIVE_ORDER makes Entry1, ENTRY1 and entry1 one key. If two constants differ
      // only in case, the one later in the array replaces the earlier one.
      enumLookupMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      _enumLookupMap.put(enumClass,
                         enumLookupMap);
      for (final Enum enumEntry : enumEntries) {
        enumLookupMap.put(enumEntry.toString(),
                          enumEntry);
      }
    }
    final Enum result = enumLookupMap.get(value);
    // The fallback is itself a case-insensitive lookup, so a constant spelled UNKNOWN would also
    // be chosen.
    return result == null ? enumLookupMap.get("Unknown") : result;
  }

  /**
   * Times one million GLUtil.getCallingLocation calls and logs the result in microseconds.
   */
  void testGetCurrentLocationPerformance() {
    int iterations = 1000000;
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      GLUtil.getCallingLocation();
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(GLTimers.getResultMicros(null));
  }

  /**
   * Times 10 million calls of each GLUtil string parser on a fixed literal. stringToDate is passed
   * null as its second argument here, whereas testAddDaysEtc passes a date string.
   */
  void testGLUtilStringToPerformance() {
    int numberOfIterations = 10000000;
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      GLUtil.stringToBoolean("true");
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(new StringBuilder("StringToBoolean:").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      GLUtil.stringToDate("20130509131415",
                          null);
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(new StringBuilder("StringToDate:").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      GLUtil.stringToDec("123.456");
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(new StringBuilder("StringToDec:").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      GLUtil.stringToDouble("123.456");
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(new StringBuilder("StringToDouble:").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      GLUtil.stringToInt("123456");
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(new StringBuilder("StringToInt:").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < numberOfIterations; ++iterationCount) {
      GLUtil.stringToLong("123456");
    }
    GLTimers.stop(null,
                  numberOfIterations);
    GLLog.debug(new StringBuilder("StringToLong:").append(GLTimers.getResultMicros(null)).toString());
  }

  /**
   * Addition overflow test.
   */
  void testIntegerOverflow() {
    // int addition wraps silently: 2147483647 + 100 becomes 2147483747 - 4294967296 = -2147483549.
    // The BigInteger sum below gives the exact 2147483747.
    int int1 = Integer.MAX_VALUE;
    int int2 = int1 + 100;
    GLLog.debug("MAX_VALUE + 100:" + int2);
    BigInteger bi1 = BigInteger.valueOf((long)Integer.MAX_VALUE);
    BigInteger bi2 = BigInteger.valueOf((long)100);
    BigInteger bi3 = bi1.add(bi2);
    GLLog.debug(new StringBuilder("MAX_VALUE + 100:").append(bi3).toString());
    // One hundred million passes of 12345 * 23456 - i, done four ways: plain long, long with
    // int-range checks, BigInteger, and BigDecimal. The product 289564320 fits in int.
    long iterations = 100000000;
      // The current millis act as a threshold that 289564320 minus i stays below. The if in each
      // loop reads the result but never logs.
      long currentTimeMillis = System.currentTimeMillis();
      long long1 = 12345;
      long1 = 12345;
      long long2 = 23456;
      long2 = 23456;
      long long3 = 0;
    GLTimers.start(null,
                   true);
    for (int i = 0; i < iterations; ++i) {
      long3 = long1 * long2 - i;
      if (long3 > currentTimeMillis) {
        GLLog.debug("hey");
      }
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Using 'long':").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    // Same arithmetic, but each pass first checks whether the product would leave the int range.
    // With long2 = 23456 the bounds are 2147483647 / 23456 = 91553 and -91553, and 12345 lies
    // between them, so nothing is thrown.
    for (int i = 0; i < iterations; ++i) {
      if (long2 > 0) {
        if ((long1 > Integer.MAX_VALUE / long2)  ||  // Overflow
            (long1 < Integer.MIN_VALUE / long2)) {  // Underflow
              throw new ArithmeticException("Integer overflow");
            }
      } else if (long2 < -1) {
          if ((long1 > Integer.MIN_VALUE / long2)  ||  // Underflow
              (long1 < Integer.MAX_VALUE / long2)) {  // Overflow
                throw new ArithmeticException("Integer overflow");
              }
        } else if (long2 == -1  &&
                   long1 == Integer.MIN_VALUE) {  // Overflow
              throw new ArithmeticException("Integer overflow");
            }
      long3 = long1 * long2 - i;
      if (long3 > currentTimeMillis) {
        GLLog.debug("hey");
      }
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Using safe multiply:").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    // The operands are built once outside the loop. BigInteger is immutable, so each pass produces
    // a new product and a new difference.
    BigInteger big1 = BigInteger.valueOf(12345);
    BigInteger big2 = BigInteger.valueOf(23456);
    BigInteger big3 = null;
    for (int i = 0; i < iterations; ++i) {
      big3 = big1.multiply(big2).subtract(BigInteger.valueOf(i));
      // Tests the earlier loop's long3 and whether big3 is null, so the result is read in every
      // pass.
      if (long3 > currentTimeMillis  ||
          big3 == null) {
        GLLog.debug("hey");
      }
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Using 'BigInteger':").append(GLTimers.getResultMicros(null)).toString());
    GLTimers.start(null,
                   true);
    // Same loop with BigDecimal; values built from integers keep a scale of 0, so the results
    // equal the BigInteger ones.
    BigDecimal bigDec1 = BigDecimal.valueOf(12345);
    BigDecimal bigDec2 = BigDecimal.valueOf(23456);
    BigDecimal bigDec3 = null;
    for (int i = 0; i < iterations; ++i) {
      bigDec3 = bigDec1.multiply(bigDec2).subtract(BigDecimal.valueOf(i));
      if (long3 > currentTimeMillis  ||
          bigDec3 == null) {
        GLLog.debug("hey");
      }
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Using 'BigDecimal':").append(GLTimers.getResultMicros(null)).toString());
  }

  /**
   * Fills a list with 20000 random ten-character strings. It then times 10000 full index walks
   * over the list, which makes 200 million size() calls and comparisons with no element access.
   */
  void testListPerformance() {
    int iterations = 10000;
    List<String> list = Lists.newArrayList();
    for (int listCount = 0; listCount < iterations * 2; ++listCount) {
      // RandomStringUtils.random(10) draws from the whole character range, so the strings can
      // contain unprintable characters.
      list.add(RandomStringUtils.random(10));
    }
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      for (int listIndex = 0; listIndex < list.size(); ++listIndex) {
        if (listIndex < 0) listIndex = 100;
      }
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("GLUtil.timeAddSeconds():").append(GLTimers.getResultMicros(null)).toString());
  }

  void testLogarithms() {
    // Math.log(0) returns -Infinity, which StringBuilder appends as the text -Infinity. The other
    // values are natural logarithms.
    for (int i = 0; i < 100; ++i) {
      GLLog.debug(new StringBuilder(String.valueOf(i)).append(" -> ").append(Math.log(i)).toString());
    }
    // Ends the process after 3000 ms instead of returning to test().
    GLUtil.sleepAndExit(3000,
                        false);
  }

  void testLogging() {
    GLLog.debug("Start logging test");
    GLLog.debug("Finish logging test");
  }

  /**
   * Creates a new file receiver for the log file.
   * 
   * @return The new file receiver instance
   */
  private static GLTextFileWriter.IGLNewFileReceiver testLogNewFileReceiver() {
    // forceCreationOfFile always returns false and newFileNotification does nothing, so the
    // receiver passed to initializeProgram adds no behaviour of its own.
    final GLTextFileWriter.IGLNewFileReceiver result = new GLTextFileWriter.IGLNewFileReceiver() {
      @Override
      public boolean forceCreationOfFile() {
        return false;
      }

      @Override
      public void newFileNotification(final boolean firstFile) {
      }
    };
    return result;
  }

  void testMD5() {
    // The key is hashed as it stands, and its fields are not parsed here.
    String key = "MV=MACHINE_VALUE_PLACEHOLDER,SN=ExampleVendor,NN=1,N0=0,NS=1000,SC=10000,ED=20991231";
    final String algorithm = "MD5";

    try {
      final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
      // getBytes() uses the platform default charset, so a key with non-ASCII characters could
      // give different digests on different platforms. MD5 yields 16 bytes, logged as hex by
      // GLUtil.bytesToHexString.
      final byte[] licenseKey = messageDigest.digest(key.getBytes());
      GLLog.debug(new StringBuilder("Key:").append(key).append(" License key:").append(GLUtil.bytesToHexString(licenseKey)).toString());
    }
    catch (NoSuchAlgorithmException nsae) {
      GLLog.debug("There is no available message digest for " + algorithm);
    }
  }

  /**
   * Adds random longs to a list without end. The memory check runs at sizes 0, 10000, 20000 and so
   * on. At 90% or more in use, it asks for eight collections; if usage is still at 90% or more, it
   * calls sleepAndExit with 10000000.
   */
  void testMemory() {
    final List<Long> list = Lists.newArrayList();
    while (true) {
      if (list.size() % 10000 == 0) {
        GLLog.debug(GLUtil.memoryInfo());
        if (GLUtil.getMemoryInUsePercent() >= 90) {
          GLLog.debug("gc");
          for (int i = 0; i < 8; ++i) {
            System.gc();
          }
          if (GLUtil.getMemoryInUsePercent() >= 90) {
            GLUtil.sleepAndExit(10000000);
          }
        }
      }
      list.add(GLUtil.getRandomLong(Long.MAX_VALUE));
    }
  }

  /**
   * Starts the requested number of threads, all formatting the current time in tight loops. A
   * thread logs a time only when it falls outside the window from start to 24 hours later. A zero
   * or negative count returns immediately.
   */
  void testMultipleThreads(final int numberOfThreads) {
    if (numberOfThreads <= 0) {
      return;
    }
    final String minTime = GLUtil.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis());
    // 24 * 60 * 60 * 1000 = 86400000 is computed in int, where it fits, and then added to the long
    // millis.
    final String maxTime = GLUtil.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis() + (24 * 60 * 60 * 1000));
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        while (true) {
          final String currentTime = GLUtil.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis());
          // Comparing strings works as comparing times only because both sides are fixed-width,
          // zero-padded yyyyMMddHHmmss with four-digit years.
          if (currentTime.compareTo(minTime) < 0  ||
              currentTime.compareTo(maxTime) > 0) {
            GLLog.debug(currentTime);
          }
        }
      }
    };
    for (int i = 0; i < numberOfThreads; ++i) {
      new Thread(runnable).start();
    }
    // GLUtil.sleep elsewhere takes milliseconds, so Integer.MAX_VALUE here is about 24.8 days; the
    // caller effectively never returns.
    GLUtil.sleep(Integer.MAX_VALUE);
  }

  /**
   * First logs every ordering of three-element inputs, 3! = 6 lines each, for a List of Integer, a
   * List of String, an int array, a String and a StringBuilder, all through GLPermuter callbacks.
   * It then times GLPermuter against the two recursive helpers below on larger inputs.
   */
  private void testPermute() {
    GLLog.debug("----- Integer List -----");
    List<Integer> list = Arrays.asList(3,
                                       6,
                                       9);
    GLPermuter.permuteList(list,
                           new GLPermuter.IGLPermuteReceiver<List<Integer>>() {
      @Override
      public boolean processPermutation(List<Integer> permutedCollection) {
        GLLog.debug(permutedCollection.toString());
        return true;  // Keep going
      }
    });
    GLLog.debug("----- String List -----");
    List<String> list2 = Arrays.asList("Tom",
                                      "Dick",
                                       "Harry");
    GLPermuter.permuteList(list2,
                           new GLPermuter.IGLPermuteReceiver<List<String>>() {
      @Override
      public boolean processPermutation(List<String> permutedCollection) {
        GLLog.debug(permutedCollection.toString());
        return true;  // Keep going
      }
    });
    GLLog.debug("----- Integer array -----");
    int[] array = { 2,4,6 };
    GLPermuter.permuteIntArray(array,
                               new GLPermuter.IGLPermuteReceiver<int[]>() {
      @Override
      public boolean processPermutation(int[] permutedCollection) {
        GLLog.debug(Arrays.toString(permutedCollection));
        return true;  // Keep going
      }
    });

    GLLog.debug("----- String -----");
    String s = "abc";
    GLPermuter.permuteString(s,
                             new GLPermuter.IGLPermuteReceiver<String>() {
      @Override
      public boolean processPermutation(String permutedCollection) {
        GLLog.debug(permutedCollection);
        return true;  // Keep going
      }
    });
    GLLog.debug("----- StringBuilder -----");
    StringBuilder sb = new StringBuilder("abc");
    GLPermuter.permuteStringBuilder(sb,
                                    new GLPermuter.IGLPermuteReceiver<StringBuilder>() {
      @Override
      public boolean processPermutation(StringBuilder permutedCollection) {
        GLLog.debug(permutedCollection);
        return true;  // Keep going
      }
    });

    // Nine characters give 9! = 362880 orderings and the ten-element array gives 10! = 3628800.
    // That is why a single iteration is timed and reported in milliseconds.
    String testString = "abcdefghi";
    sb = new StringBuilder(testString);
    int iterations = 1;

    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      GLPermuter.permuteStringBuilder(sb,
                                      new GLPermuter.IGLPermuteReceiver<StringBuilder>() {
        @Override
        public boolean processPermutation(StringBuilder permutedCollection) {
          return true;  // Keep going
        }
      });
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("StringBuilder using GLPermuter (").append(testString.length()).append(" chars):").append(GLTimers.getResultMillis(null)).toString());
    iterations = 1;
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
     GLPermuter.permuteString(testString,
                              new GLPermuter.IGLPermuteReceiver<String>() {
        @Override
        public boolean processPermutation(String permutedCollection) {
        return true;  // Keep going
        }
      });
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("String using GLPermuter (").append(testString.length()).append(" chars):").append(GLTimers.getResultMillis(null)).toString());
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      // The recursive helper starts with an empty prefix and the whole string as the remainder.
      testPermuteString("",
                        testString);
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("String using recursion (").append(testString.length()).append(" chars):").append(GLTimers.getResultMillis(null)).toString());
    array = new int[] {1,2,3,4,5,6,7,8,9,10};
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      GLPermuter.permuteIntArray(array,
                                 new GLPermuter.IGLPermuteReceiver<int[]>() {
        @Override
        public boolean processPermutation(int[] permutedCollection) {
          return true;  // Keep going
        }
      });
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Array using GLPermuter (").append(array.length).append(" elements):").append(GLTimers.getResultMillis(null)).toString());
    // The swap-based helper undoes every swap before returning, so charArray ends in its starting
    // order.
    char[] charArray = testString.toCharArray();
    GLTimers.start(null,
                   true);
    for (int iterationCount = 0; iterationCount < iterations; ++iterationCount) {
      testPermuteArray(charArray,
                       charArray.length);
    }
    GLTimers.stop(null,
                  iterations);
    GLLog.debug(new StringBuilder("Array using recursion (").append(charArray.length).append(" elements):").append(GLTimers.getResultMillis(null)).toString());
  }

  /**
   * Moves one character from s to the end of prefix per level, giving each ordering exactly once.
   * When s is empty, prefix holds a complete ordering, which is not stored or returned. For abc
   * the first path is a then b then c, reaching prefix abc.
   */
  private static void testPermuteString(final String prefix,
                                        final String s) {
    final int stringLength = s.length();
    if (stringLength == 0) {
      return;
    }
    for (int charIndex = 0; charIndex < stringLength; ++charIndex) {
      // The new remainder is s with index charIndex removed, that is s.substring(0, charIndex)
      // followed by s.substring(charIndex + 1).
      testPermuteString(new StringBuilder(String.valueOf(prefix)).append(s.charAt(charIndex)).toString(),
                        new StringBuilder(String.valueOf(s.substring(0,
                                                                     charIndex))).append(s.substring(charIndex + 1,
                                                                                                     stringLength)).toString());
    }
  }

  /**
   * Generates every ordering of the first n characters in place. Each of the n positions in turn
   * is swapped into the last slot, the rest are permuted, and the swap is undone. For ab with n =
   * 2, i = 0 gives ba and i = 1 gives ab.
   */
  private static void testPermuteArray(final char[] chars,
                                       final int n) {
    if (n == 1) {
      // One String is built from the whole array at each ordering, so the timing includes one
      // allocation per permutation.
      final String outputString = new String(chars);
    }
    else {
      for (int i = 0; i < n; ++i) {
        testPermuteSwap(chars,
                        i,
                        n - 1);
        testPermuteArray(chars,
                         n - 1);
        // Undoing the swap returns the array to the arrangement this level started with. Without
        // it later values of i would start from a moved arrangement, and orderings would repeat or
        // be missed.
        testPermuteSwap(chars,
                        i,
                        n - 1);
      }
    }
  }

  private static void testPermuteSwap(final char[] chars,
                                      final int i,
                                      final int j) {
    final char c = chars[i];
    chars[i] = chars[j];
    chars[j] = c;
  }

  void testPrimes() {
    GLUtil.primes();
  }

  /**
   * Immutable queue item whose only data and ordering key is its scheduled time in millis.
   */
  private static class QueueEntry {
    private final long _scheduledTimeMillis;

    private QueueEntry(final long scheduledTimeMillis) {
      _scheduledTimeMillis = scheduledTimeMillis;
    }

    private long getScheduledTimeMillis() {
      return _scheduledTimeMillis;
    }

    @Override
    public String toString() {
      return new StringBuilder("Scheduled time:").append(_scheduledTimeMillis).toString();
    }
  }

  /**
   * Adds entries out of order (100, 200, 20, 150) and polls until the queue is empty, so the log
   * shows 20, 100, 150 and 200 in that order. It then sleeps ten minutes.
   */
  void testPriorityQueue() {
    final PriorityBlockingQueue<QueueEntry> queue = new PriorityBlockingQueue<>(100,
                                                                                new Comparator<QueueEntry>() {
      @Override
      public int compare(final QueueEntry queueEntry1,
                         final QueueEntry queueEntry2) {
        // The difference is reduced to -1, 0 or 1 rather than cast to int, because casting a large
        // long difference to int could wrap and flip its sign.
        final long millisDifference = queueEntry1.getScheduledTimeMillis() - queueEntry2.getScheduledTimeMillis();
        final int result;
        if (millisDifference < 0) {
          result = -1;
        }
        else if (millisDifference > 0) {
          result = 1;
        }
        else {
          result = 0;
        }
        return result;
      }
    });
    for (final long scheduledTime : new long[] {100,
                                                200,
                                                20,
                                                150}) {
      queue.add(new QueueEntry(scheduledTime));
    }
    QueueEntry queueEntry;
    do {
      // poll returns null on an empty queue instead of blocking, and that null ends the loop.
      queueEntry = queue.poll();
      if (queueEntry != null) {
        GLLog.debug(queueEntry.toString());
      }
    } while (queueEntry != null);

    GLLog.debug("Sleeping for 10 minutes");
    GLUtil.sleep(10 * 60 * 1000);
  }

  void testRandomNumbers() {
    // Calls getRandomInt with bounds 1 to 10000 and logs only negative results.
    for (int count = 1; count <= 10000; ++count) {
      final int randomValue = GLUtil.getRandomInt(count);
      if (randomValue < 0) {
        GLLog.debug(new StringBuilder("Random value:").append(randomValue).toString());
      }
    }

    // Builds a TreeSet of up to 30 pairs written as first~second; duplicates collapse, so it may
    // hold fewer.
    final int baseSetCount = 30;
    Set<String> baseSet = Sets.newTreeSet();
    for (int count = 0; count < baseSetCount; ++count) {
      final int random1 = GLUtil.getRandomInt(1,
                                              20);
      final int random2 = GLUtil.getRandomInt(1,
                                              30);
      baseSet.add(new StringBuilder(String.valueOf(random1)).append("~").append(random2).toString());
    }
    int duplicateCount = 0;
    final int numberToCreate = 10;
    Set<String> resultSet = Sets.newTreeSet();
    for (int count = 0; count < numberToCreate; ++count) {
      final int random1 = GLUtil.getRandomInt(1,
                                              20);
      final int random2 = GLUtil.getRandomInt(1,
                                              30);
      resultSet.add(new StringBuilder(String.valueOf(random1)).append("~").append(random2).toString());
      // Counts per draw, so a base-set pair drawn twice counts twice here, while resultSet keeps
      // it once.
      duplicateCount += baseSet.contains(new StringBuilder(String.valueOf(random1)).append("~").append(random2).toString()) ? 1 : 0;
    }
    GLLog.debug(new StringBuilder("There were ").append(resultSet.size()).append(" unique entries from ").append(numberToCreate).append(" generated values").toString());
    GLLog.debug(new StringBuilder("There were ").append(duplicateCount).append(" duplicate values in the base set").toString());
  }

  void testRegalo() {
    // Parses a fixed XML response, then looks for the status text in three places in turn: the
    // Status child, a StatusCode child of the top element, and StatusCode under Status. Each
    // fallback runs only when the previous text is empty.
    final GLXML xml = GLXML.create("<Response CCRSAuditID='0' Context='CCRS:SL-002-01-012742_33178' DestPID='CallControl_10.1.8.20_7024' MBMsgID='' MessageID='33178' MessageType='RegaloCard' OrigPID='' ServiceType='CreditCardRecharge'><AccountBalance>0</AccountBalance><ApprovalCode>29052088</ApprovalCode><Status><StatusCode>0</StatusCode><StatusMessage>Success</StatusMessage></Status></Response>");
    final GLXMLElement ccrResponseElement = xml.getTopElement();
    String statusCode = ccrResponseElement.getFirstChildElementUsingTag("Status").getValue();
    if (statusCode.isEmpty()) {
      statusCode = ccrResponseElement.getFirstChildElementUsingTag("StatusCode").getValue();
      if (statusCode.isEmpty()) {
        statusCode = ccrResponseElement.getFirstChildElementUsingTag("Status").getFirstChildElementUsingTag("StatusCode").getValue();
      }
    }
    // Keeps only the leading run of digits: 12abc becomes 12 and 0 stays 0. A string that starts
    // with a non-digit, or is empty, is left unchanged.
    int firstNonDigitIndex = 0;
    while (firstNonDigitIndex < statusCode.length()  &&
           Character.isDigit(statusCode.charAt(firstNonDigitIndex))) {
      ++firstNonDigitIndex;
    }
    if (firstNonDigitIndex > 0) {
      statusCode = statusCode.substring(0,
                                        firstNonDigitIndex);
    }

  }

  void testRegex() {
    final String[] testStrings = new String[] {"",
                                               "1234",
                                               "561234",
                                               "12356abc",
                                               "12356456",
                                               "21234567",
    };
    // Each entry is a pattern and a replacement separated by ==>. An entry without ==> gets an
    // empty replacement.
    for (final String patternAndReplacementString : new String[] {"",
                                                                  ".*==>$0$0",
                                                                  "^56(.*)==>$1",
                                                                  ".*56(.*)==>$1",
                                                                  ".*?56(.*)==>$1",
                                                                  "(^[2-9].......)==>562$1"
    }) {
      // The empty entry splits to a single empty string, so its pattern is empty and matches only
      // the empty test string.
      final String[] patternAndReplacement = patternAndReplacementString.split("==>");
      final Pattern pattern = Pattern.compile(patternAndReplacement[0]);
      final String replacement = patternAndReplacement.length < 2 ? "" : patternAndReplacement[1];
      for (final String testString : testStrings) {
        final Matcher matcher = pattern.matcher(testString);
        // matches() requires the whole string to match. replaceAll resets the matcher first, so it
        // scans the whole string again.
        final boolean matches = matcher.matches();
        // On 12356456, greedy .*56(.*) takes the last 56 and leaves an empty $1, while lazy
        // .*?56(.*) takes the first 56 and yields 456. The last pattern turns the eight-digit
        // 21234567 into 56221234567.
        GLLog.debug(new StringBuilder("Pattern >").append(patternAndReplacement[0]).append("< Test string >").append(testString).append("< Matches:").append(matches).append(matches ? new StringBuilder(" Replacement >").append(replacement).append("< New >").append(matcher.replaceAll(replacement)).append("<").toString() : "").toString());
      }
    }
  }

  void testTextFileWriter() {
    try {
      // Logs each sample time after a round trip through stringToMillis and
      // formatDateYYYYMMDDHHMMSS, then with the millis rounded down to 60, 15, 5 and 1 minute
      // steps.
      for (final String dateTime : new String[] {"20120320090000",
                                                 "20120320090535",
                                                 "20120320091333",
                                                 "20120320152334"
      }) {
        GLLog.debug(new StringBuilder(String.valueOf(dateTime)).append(" -> ").append(GLUtil.formatDateYYYYMMDDHHMMSS(Long.valueOf(GLUtil.stringToMillis(dateTime)))).toString());
        for (final int reuseMinutes : new int[] {60,
                                                 15,
                                                 5,
                                                 1}) {
          // Rounds down by integer division then multiplication, counted from the epoch. Where the
          // zone offset is a whole number of hours, 09:13:33 gives 09:00:00 for 60 and 15 minutes,
          // 09:10:00 for 5 and 09:13:00 for 1.
          final int reuseMillis = reuseMinutes * 60 * 1000;
          final long roundedMillis = (GLUtil.stringToMillis(dateTime) / reuseMillis) *
                                     reuseMillis;
          GLLog.debug(new StringBuilder("Time:").append(dateTime).append(" Minutes:").append(reuseMinutes).append(" Time:").append(DateFormatUtils.format(roundedMillis,
                                                                                                                                                             "yyyyMMdd_HHmmss_SSS")).toString());
        }
      }

      // Loops forever: each pass creates a writer, writes 200 timestamped lines and sleeps 30000
      // ms. Only an IOException from the writer ends the loop, and it is logged as major.
      while (true) {
        final GLTextFileWriter tfw = new GLTextFileWriter("TFW",
                                                          "c:/Temp",
                                                          null,
                                                          "TFW",
                                                          null,
                                                          "txt",
                                                          50,
                                                          100000,
                                                          600,
                                                          2,
                                                          "\r\n",
                                                          null);
        for (int lineCount = 1; lineCount <= 200; ++lineCount) {
          tfw.write(new StringBuilder(String.valueOf(GLUtil.currentTimeYYYYMMDD_HH_MM_SS_SSS())).append(":line ").append(lineCount).toString());
        }
        GLUtil.sleep(30000);
      }
    }
    catch (IOException ioe) {
      GLLog.major("Error attempting to create text file writer");
    }
  }

  void testThreadDebug() {
    // Times two billion GLThreadDebug.debug calls as two passes of one billion. The count given to
    // stop is computed as long, equal to 2000000000.
    GLTimers.start(null,
                   true);
    final int iterations = 1000000000;
    final long outerIterations = 2;
    for (int j = 0; j < outerIterations; ++j) {
      for (int i = 0; i < iterations; ++i) {
        GLThreadDebug.debug();
      }
    }
    GLTimers.stop(null,
                  outerIterations * iterations);
    GLLog.debug(GLTimers.getResultNanos(null));
    // After the timing, the current thread is registered with addThread and debug is called once
    // more.
    GLThreadDebug.addThread();
    GLThreadDebug.debug();
  }

  void testTimeZone() {
    // Each ID is passed to GLUtil.setTimeZone in turn with only a log line in between. Whatever
    // the final call leaves set is what the following TimeZone.getDefault() calls see.
    final String[] timeZoneIDs = new String[] { "Africa/Kinshasa",
                                                "America/Adak",
                                                "America/Argentina/Buenos_Aires",
                                                "America/Bogota",
                                                "America/Caracas",
                                                "America/Detroit",
                                                "Asia/Baku",
                                                "Asia/Irkutsk",
                                                "Asia/Jakarta",
                                                "Asia/Kabul",
                                                "Asia/Kamchatka",
                                                "Asia/Kathmandu",
                                                "Asia/Krasnoyarsk",
                                                "Asia/Kuwait",
                                                "Asia/Novosibirsk",
                                                "Asia/Rangoon",
                                                "Asia/Yekaterinburg",
                                                "Atlantic/Azores",
                                                "Atlantic/Cape_Verde",
                                                "Atlantic/South_Georgia",
                                                "Australia/Adelaide",
                                                "Australia/Brisbane",
                                                "Australia/Darwin",
                                                "Australia/Lord_Howe",
                                                "Brazil/East",
                                                "Canada/Atlantic",
                                                "Canada/East-Saskatchewan",
                                                "Etc/GMT+12",
                                                "Etc/GMT+8",
                                                "Europe/Athens",
                                                "Europe/London",
                                                "Europe/Paris",
                                                "Hongkong",
                                                "Iceland",
                                                "Iran",
                                                "Libya",
                                                "Pacific/Auckland",
                                                "Pacific/Fiji",
                                                "Pacific/Marquesas",
                                                "Pacific/Noumea",
                                                "Pacific/Tongatapu",
                                                "US/Alaska",
                                                "US/Arizona",
                                                "US/Central",
                                                "US/Hawaii",
                                                "US/Mountain",
                                                "US/Pacific",
                                                "US/Samoa",
    };
    for (final String timeZoneID : timeZoneIDs) {
      GLUtil.setTimeZone(timeZoneID);
      GLLog.debug(new StringBuilder("Time zone set to:").append(timeZoneID).toString());
    }
    // Month 0 is January. getTimeInMillis for local midnight on the first day of 1970 equals minus
    // the zone's offset at that moment, for example -3600000 for a zone one hour ahead of UTC.
    GregorianCalendar calendar = new GregorianCalendar(1970,
                                                       0,
                                                       1);
    // getOffset includes daylight saving at the given instant; getRawOffset does not.
    GLLog.debug(new StringBuilder("Offset:").append(TimeZone.getDefault().getOffset(System.currentTimeMillis())).append(" RawOffset:").append(TimeZone.getDefault().getRawOffset()).toString());
    GLLog.debug(new StringBuilder("Calendar.getTimeInMillis():").append(calendar.getTimeInMillis()).toString());

    // The case-insensitive key sorts the zone IDs alphabetically regardless of case.
    TreeMap<String,TimeZone> timeZoneMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    for (String timeZoneID : TimeZone.getAvailableIDs()) {
      TimeZone timeZone = TimeZone.getTimeZone(timeZoneID);
      timeZoneMap.put(timeZone.getID(),
                      timeZone);
    }
    int maxIDLength = 0;
    for (final TimeZone timeZone : timeZoneMap.values()) {
      // One SQL insert per zone, holding the ID, Y or N for daylight saving, three fixed literals,
      // a display label and the raw offset in minutes.
      String insertSQL = "";
      insertSQL += "insert into TimeZone values (";
      insertSQL += "'" + timeZone.getID() + "',";
      insertSQL += "'" + (timeZone.useDaylightTime() ? "Y" : "N") + "',";
      insertSQL += "0,";
      insertSQL += "'20120222',";
      insertSQL += "'???',";
      String utcOffset = "(UTC";
      // Java's / and % truncate toward zero, so abs on each part handles negative offsets. For
      // example, 19800000 ms gives (UTC+05:30), -12600000 gives (UTC-03:30), and an offset of zero
      // gives plain (UTC).
      if (timeZone.getRawOffset() != 0) {
        utcOffset += timeZone.getRawOffset() > 0 ? "+" : "-";
        int hours = Math.abs(timeZone.getRawOffset() / (60 * 60 * 1000));
        utcOffset += (hours < 10 ? "0" : "") + hours + ":";
        int minutes = Math.abs(timeZone.getRawOffset() % (60 * 60 * 1000)) / (60 * 1000);
        utcOffset += (minutes < 10 ? "0" : "") + minutes;
      }
      utcOffset += ")";
      insertSQL += "'" + utcOffset + " " + timeZone.getID() + "',";
      // Raw offset in whole minutes, such as 330 for +05:30 or -210 for -03:30.
      insertSQL += timeZone.getRawOffset() / (60 * 1000);
      insertSQL += ")";
      GLLog.debug(insertSQL);
      // Tracks the longest zone ID and logs it after the loop.
      if (timeZone.getID().length() > maxIDLength) {
        maxIDLength = timeZone.getID().length();
      }
    }
    GLLog.debug(new StringBuilder("Maximum ID length:").append(maxIDLength).toString());
  }

  void testTrace() {
    // Runtime.traceMethodCalls() was removed from Java (it had long done nothing), so only the
    // log calls remain.
    for (int i = 0; i < 10; ++i) {
      GLLog.debug("");
    }

    GLUtil.sleep(2000);
  }

  void testXML() {
    try {
      // The GLXML constructor can raise GLXMLException, which is caught and logged, so a parse
      // failure does not reach test().
      final GLXML xml = new GLXML("<Args ConfigFilename='c:/Cirrus/CirrusConfigFiles/CirrusAM.cfg'><CAM Command='loadconfigfiles'>abc def ghi</CAM></Args>");
      GLLog.debug(xml.toString());
    }
    catch (GLXMLException xmle) {
      GLLog.debug(xmle);
    }
  }
}
