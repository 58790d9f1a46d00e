/*
 * Test driver for the event classes: main initializes the program through GLUtil, and then
 * constructing GLEventMain runs test(). That method creates GLEventThread instances with this
 * object as receiver and schedules repeating events, which processEvent logs as they arrive. Later
 * in test(), it starts logging threads, compares memory before and after garbage collection, and
 * walks a GLSchedule through its next date-times.
 */
package com.lanvivia.glbase.glevent;

import com.google.common.collect.Sets;
import com.lanvivia.glbase.glevent.IGLEventEnums.EGLMissedScheduleOption;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLLibEnums;
import com.lanvivia.glbase.gllib.IGLProgram;

import java.util.List;
import java.util.TreeSet;

/**
 * Test program for the event classes.
 */
class GLEventMain implements IGLEventReceiver {
	private static class GLEventProgram implements IGLProgram {
		@Override
		public boolean displayCommandLineHelp() {
			return false;
		}
	}

	/**
	 * Arguments go to GLUtil.initializeProgram before the constructor runs test().
	 */
	public static void main(final String... args) {
		GLUtil.initializeProgram(new GLEventProgram(), null, null, args);
		new GLEventMain();
	}

	private GLEventThread _eventThread;

	/**
	 * Constructor.
	 */
	private GLEventMain() {
		test();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean processEvent(final GLEvent event) {
		// Every event dispatched to this receiver is logged through its toString and reported as
		// handled by returning true.
		GLLog.debug(event.toString());
		return true;
	}

	private static int n = 0;

	/**
	 * Starts a thread that logs its serial ID every two seconds.
	 */
	void doit() {
		final Thread t1 = new Thread() {
			private int _id;

			@Override
			public void run() {
				GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
				// Each thread takes its ID from the shared static counter once, then logs it every
				// 2000 ms without end.
				_id = n++;
				while (true) {
					GLUtil.sleep(2000);
					GLLog.debug(Integer.valueOf(_id));
				}
			}
		};
		t1.start();
	}

	/**
	 * Test the {@link GLEventThread} class.
	 */
	void test() {
		_eventThread = GLEventThread.create("TestRepeatEvents", this, 1000L, 100L);

		_eventThread.addRepeatEventEvery(IGLEventEnums.ETAllEvents, null, null, null, null, 600000L, 600000L);
		GLUtil.sleep(999999999);

		// Starts 20 such threads, 1500 ms apart.
		for (int i = 0; i < 20; i++) {
			doit();
			GLUtil.sleep(1500);
		}

		_eventThread = GLEventThread.create("TestXML", this, 1000L, 100L);

		_eventThread.addRepeatEventEvery(IGLEventEnums.ETAllEvents, null, null, null, null, 0L, 10000L);
		GLUtil.sleepAndExit(200000000);

		// Memory info taken before five System.gc() calls is logged next to the figure taken after
		// them, as "before -> after".
		final String origMemoryInfo = GLUtil.memoryInfo();
		for (int i = 0; i < 5; i++) {
			System.gc();
		}
		GLLog.debug(new StringBuilder(String.valueOf(origMemoryInfo)).append(" -> ").append(GLUtil.memoryInfo()).toString());
		GLUtil.sleep(2000000);

		final String startDate = "20080508";
		final String endDate = "20081008";
		final TreeSet<Integer> daysOfMonthSet = Sets.newTreeSet();
		daysOfMonthSet.add(Integer.valueOf(7));
		final String startTimeOfDay = "083000";
		final String endTimeOfDay = "102000";
		final int minutesBetween = 15;
		final List<String> timesOfDayList = null;
		final boolean useSunday = false;
		final boolean useMonday = true;
		final boolean useTuesday = true;
		final boolean useWednesday = true;
		final boolean useThursday = false;
		final boolean useFriday = true;
		final boolean useSaturday = false;
		final EGLMissedScheduleOption missedScheduleOption = null;
		final GLSchedule schedule = new GLSchedule(startDate, endDate, daysOfMonthSet, startTimeOfDay, endTimeOfDay, minutesBetween,
				timesOfDayList, useSunday, useMonday, useTuesday, useWednesday, useThursday, useFriday, useSaturday, missedScheduleOption);
		GLLog.debug(schedule.toString());
		String previousDateTime = "20080507112300";
		// Each result is fed back as the previous date-time to step through 20 occurrences; once
		// findNextDateTime returns null, the check stops further calls and null keeps being
		// logged.
		for (int i = 0; i < 20; i++) {
			if (previousDateTime != null) {
				previousDateTime = schedule.findNextDateTime(previousDateTime);
			}
			GLLog.debug(previousDateTime);
		}
		GLUtil.sleepAndExit(2000, false);
	}
}
