package com.lanvivia.glbase.glevent;

import com.google.common.collect.Sets;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLLibEnums;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GLSchedule
{
    private final Set<IGLLibEnums.EGLDayOfWeek> _dayOfWeekIsUsedSet;
    private final TreeSet<Integer>              _daysOfMonthSet;
    private String                              _endDate; // YYYYMMDD
    private String                              _endTimeOfDay; // HHMMSS
    private final int                           _minutesBetween;
    private IGLEventEnums.EGLMissedScheduleOption _missedScheduleOption;
    private String                              _startDate; // YYYYMMDD
    private String                              _startTimeOfDay; // HHMMSS
    private final List<String>                  _timesOfDayList;

    /**
     * Instantiate a schedule object
     * @param startDate - Start date in yyyymmdd[time] format (defaults to 20000101)
     * @param endDate - End date in yyyymmdd[time] format (defaults to 20991231)
     * @param daysOfMonthSet - Optional set of days of the month
     * @param startTimeOfDay - the last six characters are used as HHMMSS; if shorter or null then 000000
     * @param endTimeOfDay - the last six characters are used as HHMMSS; if shorter or null then 235959
     * @param minutesBetween - if positive, calculated times-of-day are the start time plus multiples of minutesBetween;
     *            if 0 then the end time of day is set to the start time of day
     * @param timesOfDayList - Optional list containing times-of-day in HHMMSS format.<br>
     *            Times before startTimeOfDay or after endTimeOfDay are removed
     * @param useSunday - true if Sundays can be scheduled
     * @param useMonday - true if Mondays can be scheduled
     * @param useTuesday - true if Tuesdays can be scheduled
     * @param useWednesday - true if Wednesdays can be scheduled
     * @param useThursday - true if Thursdays can be scheduled
     * @param useFriday - true if Fridays can be scheduled
     * @param useSaturday - true if Saturdays can be scheduled
     * @param missedScheduleOption - what to do if a recurring event was missed; null or Unknown means
     *            EGLMissedScheduleOption.SkipAllMissed
     */
    public GLSchedule(final String startDate,
                      final String endDate,
                      final TreeSet<Integer> daysOfMonthSet,
                      final String startTimeOfDay,
                      final String endTimeOfDay,
                      final int minutesBetween,
                      final List<String> timesOfDayList,
                      final boolean useSunday,
                      final boolean useMonday,
                      final boolean useTuesday,
                      final boolean useWednesday,
                      final boolean useThursday,
                      final boolean useFriday,
                      final boolean useSaturday,
                      final IGLEventEnums.EGLMissedScheduleOption missedScheduleOption)
    {
        /*
         * ===================================
         * Copy the data from the parameters
         * ===================================
         */
        if ((startDate != null) && (startDate.length() >= 8)) {
            _startDate = startDate.substring(0,8);
        } else {
            _startDate = "20000101";
        }
        if ((endDate != null) && (endDate.length() >= 8)) {
            _endDate = endDate.substring(0,8);
        } else {
            _endDate = "20991231";
        }
        _daysOfMonthSet = daysOfMonthSet;
        if ((startTimeOfDay != null) && (startTimeOfDay.length() >= 6)) {
            _startTimeOfDay = startTimeOfDay.substring(startTimeOfDay.length() - 6);
        } else {
            _startTimeOfDay = "000000";
        }
        if ((endTimeOfDay != null) && (endTimeOfDay.length() >= 6)) {
            _endTimeOfDay = endTimeOfDay.substring(endTimeOfDay.length() - 6);
        } else {
            _endTimeOfDay = "235959";
        }
        _minutesBetween = minutesBetween;
        // A zero interval, or an end time earlier than the start time, collapses the daily window
        // to the single start time.
        if ((_minutesBetween == 0) || (_endTimeOfDay.compareTo(_startTimeOfDay) < 0)) {
            _endTimeOfDay = _startTimeOfDay;
        }
        _timesOfDayList = timesOfDayList;
        _dayOfWeekIsUsedSet = Sets.newHashSet();
        // Unselected days add null, which the remove below discards, so the set holds only the
        // chosen days.
        _dayOfWeekIsUsedSet.add(useSunday ? IGLLibEnums.EGLDayOfWeek.Sunday : null);
        _dayOfWeekIsUsedSet.add(useMonday ? IGLLibEnums.EGLDayOfWeek.Monday : null);
        _dayOfWeekIsUsedSet.add(useTuesday ? IGLLibEnums.EGLDayOfWeek.Tuesday : null);
        _dayOfWeekIsUsedSet.add(useWednesday ? IGLLibEnums.EGLDayOfWeek.Wednesday : null);
        _dayOfWeekIsUsedSet.add(useThursday ? IGLLibEnums.EGLDayOfWeek.Thursday : null);
        _dayOfWeekIsUsedSet.add(useFriday ? IGLLibEnums.EGLDayOfWeek.Friday : null);
        _dayOfWeekIsUsedSet.add(useSaturday ? IGLLibEnums.EGLDayOfWeek.Saturday : null);
        // Removing null here keeps an empty set meaning "no day of the week allowed", which the
        // check further down relies on.
        _dayOfWeekIsUsedSet.remove(null);
        _missedScheduleOption = missedScheduleOption;
        /*
         * ====================================================
         * Clean up the parameters if there's an inconsistency
         * ====================================================
         */
        if (_timesOfDayList != null) {
            // Remove elements from list that aren't bounded by startTimeOfDay and endTimeOfDay
            Collections.sort(_timesOfDayList);
            // The list is sorted first, so trimming from the front and the back is enough to drop
            // every time outside the window.
            while (!_timesOfDayList.isEmpty() && (_timesOfDayList.get(0).compareTo(_startTimeOfDay) < 0)) {
                _timesOfDayList.remove(0);
            }
            while (!_timesOfDayList.isEmpty() && (_timesOfDayList.get(_timesOfDayList.size() - 1).compareTo(_endTimeOfDay) > 0)) {
                _timesOfDayList.remove(_timesOfDayList.size() - 1);
            }
            // When times survive the trim, the window shrinks to the first and last listed times;
            // an emptied list leaves the window unchanged.
            if (!_timesOfDayList.isEmpty()) {
                _startTimeOfDay = _timesOfDayList.get(0);
                _endTimeOfDay = _timesOfDayList.get(_timesOfDayList.size() - 1);
            }
        }
        // The start date becomes "20991231", which findNextDateTime treats as past its "2099"
        // cutoff, so it returns null.
        if (_dayOfWeekIsUsedSet.isEmpty()) {
            // No day of the week can be used, so push the start date past the point where anything is scheduled
            _startDate = "20991231";
        }
        // The else branch assigns the same value already stored, so only null and Unknown change
        // anything here.
        if ((_missedScheduleOption == null) || (_missedScheduleOption == IGLEventEnums.EGLMissedScheduleOption.Unknown)) {
            _missedScheduleOption = IGLEventEnums.EGLMissedScheduleOption.SkipAllMissed;
        } else {
            _missedScheduleOption = missedScheduleOption;
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Find the earliest date on or after the passed date that can be scheduled
     * @param previousDateTime - The date to start the search on (format is YYYYMMDDHHMMSS)
     * @return - The found scheduled date
     */
    private String findNextDate(final String previousDateTime)
    {
        String result = previousDateTime;
        if (_missedScheduleOption == IGLEventEnums.EGLMissedScheduleOption.SkipAllMissed) {
            // A previous time at or before thirty seconds ago counts as missed and is replaced by
            // one second from now, so the missed runs are skipped.
            final String currentDateTimeMinus30 = GLUtil.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis() - (30 * 1000));
            if (result.compareTo(currentDateTimeMinus30) <= 0) {
                result = GLUtil.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis() + 1000);
            }
            // Comparing a 14-character date-time with the 8-character start date works as a prefix
            // comparison: "20240101120000" is greater than "20240101".
            result = (result.compareTo(_startDate) > 0) ? result : _startDate;
        }
        if ((_daysOfMonthSet != null) && !_daysOfMonthSet.isEmpty()) {
            result = findNextDateUsingDayOfMonth(result);
        } else {
            result = findNextDateUsingDayOfWeek(result);
        }
        return result;
    }

    /**
     * Determine the date-time that can be scheduled after the one passed
     * @param previousDateTime - Optional date-time in YYYYMMDDHHMMSS format
     * @return - The scheduled date-time or null if there isn't one
     */
    public String findNextDateTime(final String previousDateTime)
    {
        String result = null;
        // "20991231" is greater than "2099", so a schedule with no usable weekday never produces a
        // time.
        if (_startDate.compareTo("2099") <= 0) {
            final String currentDateTime = GLUtil.currentTimeYYYYMMDDHHMMSS();
            // With no previous time the seed is month 00 of 2000 (December 1999), which is earlier
            // than any real date and so is later lifted to the start date or the current time.
            result = previousDateTime == null ? "20000001000000" : previousDateTime;
            /*
             *===============
             * Adjust the time
             *===============
             */
            if (_minutesBetween > 0) {
                // With an interval, the next run is the previous one plus the interval, but never
                // earlier than now.
                result = GLUtil.timeAddSeconds(result, _minutesBetween * 60);
                if (result.compareTo(currentDateTime) < 0) {
                    result = currentDateTime;
                }
            } else {
                // Without an interval, if the previous run was less than thirty seconds ago, the
                // next one is a minute after it; otherwise it is now.
                if (currentDateTime.compareTo(GLUtil.timeAddSeconds(result,30)) < 0) {
                    result = GLUtil.timeAddSeconds(result,60);
                } else {
                    result = currentDateTime;
                }
            }
            if (result.compareTo(_startDate) < 0) {
                result = _startDate;
            }
            // Characters 8 to 13 hold HHMMSS, so a time earlier in the day than the window start
            // moves to the window start.
            if (result.substring(8).compareTo(_startTimeOfDay) < 0) {
                result = result.substring(0,8) + _startTimeOfDay;
            }
            // On today's date the result snaps to the next interval step counted from the start
            // time. For example, with start 080000, a 15-minute interval and a result of 081012,
            // the steps are 080000, 081500, so the result becomes 081500.
            if (result.substring(0,8).equals(currentDateTime.substring(0,8)) && (_minutesBetween > 0)) {
              String roundedTime = currentDateTime.substring(0,8) + _startTimeOfDay;
              while (roundedTime.compareTo(result) < 0) {
                roundedTime = GLUtil.timeAddSeconds(roundedTime,_minutesBetween * 60);
              }
              result = roundedTime;
            }
            // Past the window end, the run moves to the next day at the start time.
            if (result.substring(8).compareTo(_endTimeOfDay) > 0) {
                result = GLUtil.dateAddDays(result.substring(0,8), 1) + _startTimeOfDay;
            }
            int dayOfMonth = GLUtil.stringToInt(result.substring(6,8));
            // This loop ends only when a day matches both the weekday set and the day-of-month
            // set, so with an empty weekday set it would never end; the constructor's 2099 start
            // date keeps that case away.
            while (true) {
                if (!_dayOfWeekIsUsedSet.contains(GLUtil.getDayOfWeek(result))) {
                    result = GLUtil.dateAddDays(result.substring(0,8),1) + _startTimeOfDay;
                    dayOfMonth = GLUtil.stringToInt(result.substring(6,8));
                } else if ((_daysOfMonthSet == null) || _daysOfMonthSet.isEmpty() || _daysOfMonthSet.contains(dayOfMonth)) {
                    break;
                } else {
                    result = GLUtil.dateAddDays(result.substring(0,8),1) + _startTimeOfDay;
                    dayOfMonth = GLUtil.stringToInt(result.substring(6,8));
                }
            }
            // The end date is exclusive here: any time on or after the day given by _endDate
            // yields null.
            if (result.compareTo(_endDate) >= 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Find the date following the previous one passed that occurs on a day of month in the list of ones passed
     * @param previousDateTime - The previous date the next one is in relation to
     * @return - The date that occurs on one of the days of month passed
     */
    private String findNextDateUsingDayOfMonth(final String previousDateTime)
    {
        String result = previousDateTime;
        do {
            final int previousDayOfMonth = GLUtil.stringToInt(result.substring(6,8));
            int nextDayOfMonth = -1;
            for (final int dayOfMonth : _daysOfMonthSet) {
                if (previousDayOfMonth <= dayOfMonth) {
                    nextDayOfMonth = dayOfMonth;
                    break;
                }
            }
            // When no listed day is left, the search rolls to the next month on the first listed
            // day, and December rolls to January of the next year.
            if (nextDayOfMonth <= 0) {
                nextDayOfMonth = _daysOfMonthSet.first();
                if (result.substring(4,6).equals("12")) {
                    result = String.valueOf(Integer.parseInt(result.substring(0,4)) + 1) + "01";
                } else {
                    result = String.valueOf(Integer.parseInt(result.substring(0,6)) + 1);
                }
                // The time of day comes from the original argument and is kept across every roll.
                result = result + (nextDayOfMonth < 10 ? "0" : "") + nextDayOfMonth + previousDateTime.substring(8,14);
            }
        } while (!_dayOfWeekIsUsedSet.contains(GLUtil.getDayOfWeek(result)));
        return result;
    }

    /**
     * Find the date following the previous one passed that occurs on a day of week that's is supported
     * @param previousDateTime - The previous date the next one is in relation to
     * @return - The date that occurs on one of the days of week passed
     */
    private String findNextDateUsingDayOfWeek(final String previousDateTime)
    {
        String result = previousDateTime;
        IGLLibEnums.EGLDayOfWeek previousDayOfWeek = GLUtil.getDayOfWeek(result);
        int daysToAdd = 0;
        // This stops within seven steps only if the set has at least one day; an empty set loops
        // for ever.
        while (!_dayOfWeekIsUsedSet.contains(previousDayOfWeek)) {
            ++daysToAdd;
            previousDayOfWeek = previousDayOfWeek.getNext();
        }
        if (daysToAdd > 0) {
            result = GLUtil.dateAddDays(result, daysToAdd);
        }
        return result;
    }

    /**
     * Determine the next time of day that can be scheduled given the specified rules
     * @param previousDateTime - The previous date-time that a time was found in relation to
     * @param proposedNextDateTime - The date-time that was found based on this schedule and previousDateTime
     * @return - The next date-time that can be scheduled or null if there isn't another one
     */
    private String findNextTime(final String previousDateTime,
                                final String proposedNextDateTime)
    {
        String result = null;
        // The constructor leaves the start time no later than the end time, so this branch returns
        // null only if that rule breaks.
        if (_startTimeOfDay.compareTo(_endTimeOfDay) > 0) {
          result = null;
        } else {
          result = proposedNextDateTime;
          if (result != null) {
              String nextDate = result.substring(0,8);
              String nextTime = result.substring(8,14);
              if ((_timesOfDayList == null) || _timesOfDayList.isEmpty()) {
                  if (nextTime.compareTo(_startTimeOfDay) < 0) {
                      nextTime = _startTimeOfDay;
                  } else if (_minutesBetween > 0) {
                    // A step that crosses midnight or passes the window end restarts the next day
                    // at the start time.
                    result = GLUtil.timeAddSeconds(proposedNextDateTime,_minutesBetween * 60);
                    if (!result.substring(0,8).equals(nextDate)  ||
                        (result.substring(8,14).compareTo(_endTimeOfDay) > 0)) {
                      nextDate = GLUtil.dateAddDays(nextDate,1);
                      nextTime = _startTimeOfDay;
                    }
                  }
              } else if (nextTime.compareTo(_timesOfDayList.get(_timesOfDayList.size() - 1)) < 0) {
                  for (final String timeOfDay : _timesOfDayList) {
                      if (nextTime.compareTo(timeOfDay) < 0) {
                          nextTime = timeOfDay;
                          break;
                      }
                  }
              } else {
                  nextDate = GLUtil.dateAddDays(nextDate, 1);
                  nextTime = _timesOfDayList.get(0);
              }
              result = nextDate + nextTime;
          }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Start date:" + _startDate + " End date:" + _endDate + " Start time:" +
               _startTimeOfDay + " End time:" + _endTimeOfDay + " Days of month:" +
               (_daysOfMonthSet == null ? "-" : _daysOfMonthSet.toString()) + " Times of day:" +
               (_timesOfDayList == null ? "-" : _timesOfDayList.toString()) + " Minutes between:" +
               _minutesBetween + " Missed schedule option:" + _missedScheduleOption +
               " Use days:" +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Sunday) ? "Y" : "N") +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Monday) ? "Y" : "N") +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Tuesday) ? "Y" : "N") +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Wednesday) ? "Y" : "N") +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Thursday) ? "Y" : "N") +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Friday) ? "Y" : "N") +
               (_dayOfWeekIsUsedSet.contains(IGLLibEnums.EGLDayOfWeek.Saturday) ? "Y" : "N");
    }
}
