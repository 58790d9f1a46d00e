/*
 * Tests the event library both as a separate program (GLEventMain) and in-process, where
 * GLSchedule, GLEventThread, GLEventExecutor, GLEventDispatcher and GLEventThreadPool are built
 * directly. Receivers are lambdas that record into CopyOnWriteArrayList because they run on other
 * threads, and await polls until enough entries have arrived before the exact contents are
 * checked.
 */
package com.lanvivia.glbase.glevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;
import com.lanvivia.glbase.glevent.IGLEventEnums.EGLPriority;
import com.lanvivia.glbase.gllib.GLUtil;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GLEventMain as a program, schedules, and the event thread and dispatch rules.
 */
class GLEventTest {
	/**
	 * A single type is created once for the class and used for every event that has no
	 * selector-specific type.
	 */
	private static final GLEventType TestEventType = GLEventType.create("GLEventTest");

	/**
	 * Polls every 50 ms for at most 100 rounds, about 5 s in all, and returns silently on timeout,
	 * so the assertion that follows fails and shows what was recorded.
	 */
	static void await(final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void eventMainLogsBeforeRunAndKeepsRunning(@TempDir final Path workDir) throws Exception {
		final ProgramRun run = ProgramRun.start(GLEventMain.class, workDir);
		try {
			// The first repeat-event log line is the cue; by then the BeforeRun line and a
			// processEvent line must also be in the output, and after one more second the program
			// must still be running.
			final String output = run.waitFor("[TestRepeatEvents/", 30000);
			assertTrue(output.contains("BeforeRun-> ") && output.contains("-GLEventMain.processEvent:"), output);
			Thread.sleep(1000);
			assertTrue(run.isAlive(), run.output());
		} finally {
			run.stop();
		}
	}

	@Test
	void scheduleFindsNextAllowedDayAndTime() {
		final DateTimeFormatter format = DateTimeFormatter.BASIC_ISO_DATE;
		final LocalDate start = LocalDate.now().plusDays(1);
		// Monday to Wednesday and Friday, on the 7th only, 08:30 to 10:20 every 15 minutes.
		final GLSchedule schedule = new GLSchedule(start.format(format), "20981231", new TreeSet<>(Set.of(7)), "083000", "102000", 15, null,
				false, true, true, true, false, true, false, null);
		final EnumSet<DayOfWeek> days = EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY);
		LocalDate first = start;
		// The expected dates are found independently: step day by day to the first 7th that falls
		// on an allowed weekday; the second search starts the day after that, and may land months
		// later.
		while (first.getDayOfMonth() != 7 || !days.contains(first.getDayOfWeek())) {
			first = first.plusDays(1);
		}
		LocalDate second = first.plusDays(1);
		while (second.getDayOfMonth() != 7 || !days.contains(second.getDayOfWeek())) {
			second = second.plusDays(1);
		}
		final String day = first.format(format);
		// Searching from midnight of the start day, the first slot is 08:30 on the first matching
		// day.
		assertEquals(day + "083000", schedule.findNextDateTime(start.format(format) + "000000"));
		// The given time is excluded, so from 08:30 the next slot is 15 minutes later, at 08:45.
		assertEquals(day + "084500", schedule.findNextDateTime(day + "083000"));
		// After 10:15 the next step, 10:30, passes the 10:20 end, so the search rolls over to
		// 08:30 on the next matching day.
		assertEquals(second.format(format) + "083000", schedule.findNextDateTime(day + "101500"));
	}

	@Test
	void scheduleWithNoPreviousTimeStartsFromNow() {
		final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		// Nanoseconds are dropped so that a result equal to the current second still counts as not
		// before.
		final LocalDateTime before = LocalDateTime.now().withNano(0);
		final LocalDateTime step = LocalDateTime.parse(new GLSchedule("20200101", "20981231", null, "000000", "235959", 30, null,
				true, true, true, true, true, true, true, null).findNextDateTime(null), format);
		// With no interval the daily window is the start time alone, so the next run is the coming midnight.
		final LocalDateTime daily = LocalDateTime.parse(new GLSchedule("20200101", "20981231", null, "000000", "235959", 0, null,
				true, true, true, true, true, true, true, null).findNextDateTime(null), format);
		final LocalDateTime after = LocalDateTime.now();
		// With a 30-minute interval the result from now must fall on :00 or :30 with zero seconds,
		// and lie within 30 minutes of the moment the calls ended.
		assertTrue(step.getMinute() % 30 == 0 && step.getSecond() == 0 && !step.isBefore(before) && step.isBefore(after.plusMinutes(30)),
				step.toString());
		assertTrue(daily.toLocalTime().equals(LocalTime.MIDNIGHT) && !daily.isBefore(before) && !daily.isAfter(after.plusDays(1)),
				daily.toString());
	}

	@Test
	void eventThreadRunsByPriorityThenTimeAndRepeats() throws Exception {
		final List<Object> seen = new CopyOnWriteArrayList<>();
		// Events with a null object are answered true without being recorded, so only the test's
		// own events reach seen.
		final GLEventThread thread = GLEventThread.create("OrderTest", event -> event.getEventObject() == null || seen.add(event.getEventObject()), 0, 0);
		// While the thread is suspended all five events queue up, so the run order shows the
		// queue's ordering rule and not the order of the add calls.
		thread.setSuspended(true);
		thread.addEvent(TestEventType, "later", null, null, null, 300);
		thread.addEvent(TestEventType, "sooner", null, null, null, 150);
		thread.addEventWithPriority(EGLPriority.Normal, TestEventType, "normal", null, null, null, 0);
		thread.addEventWithPriority(EGLPriority.Highest, TestEventType, "highest", null, null, null, 0);
		// The event cancelled while queued must never reach the receiver; the exact list below
		// proves that it didn't.
		thread.addEventWithPriority(EGLPriority.Normal, TestEventType, "cancelled", null, null, null, 0).cancel();
		thread.setSuspended(false);
		await(() -> seen.size() >= 4);
		// Zero-delay events run first, Highest ahead of Normal, and then the delayed ones by due
		// time: 150 ms before 300 ms, even though "later" was added first.
		assertEquals(List.of("highest", "normal", "sooner", "later"), seen);
		thread.terminate();

		// A repeat comes every 100 ms; the receiver's false ends the series at the third run.
		final List<Long> runMillis = new CopyOnWriteArrayList<>();
		final GLEventThread repeatThread = GLEventThread.create("RepeatTest",
				event -> event.getEventObject() == null || runMillis.add(System.currentTimeMillis()) && runMillis.size() < 3, 0, 0);
		repeatThread.addRepeatEventEvery(TestEventType, "repeat", null, null, null, 0, 100);
		// 600 ms leaves room for about six runs at 100 ms, so a count of exactly 3 shows that the
		// false return stopped the repeats.
		Thread.sleep(600);
		repeatThread.terminate();
		assertEquals(3, runMillis.size());
		// Three runs span two intervals, 200 ms in all; the 190 ms bound allows for timer slack.
		assertTrue(runMillis.get(2) - runMillis.get(0) >= 190, runMillis.toString());
	}

	@Test
	void executorKeepsEachReceiversEventsOnItsOwnRunner() throws Exception {
		final List<String> received = new CopyOnWriteArrayList<>();
		final IGLEventReceiver receiverA = event -> {
			// The 300 ms sleep keeps a1 busy while a2 and b1 are submitted.
			GLUtil.sleep(300);
			return received.add("A:" + event.getEventObject());
		};
		final IGLEventReceiver receiverB = event -> received.add("B:" + event.getEventObject());
		// No ready runners, so the first submit creates one; it must not also stay available.
		final GLEventExecutor executor = GLEventExecutor.create(2, 0);
		executor.submit(new GLEvent(EGLPriority.Normal, TestEventType, "a1", null), receiverA);
		executor.submit(new GLEvent(EGLPriority.Normal, TestEventType, "a2", null), receiverA);
		executor.submit(new GLEvent(EGLPriority.Normal, TestEventType, "b1", null), receiverB);
		await(() -> received.size() >= 3);
		// Comparing sets ignores order, since b1 may finish before A's events.
		assertEquals(Set.of("A:a1", "A:a2", "B:b1"), Set.copyOf(received), received.toString());
	}

	@Test
	void dispatcherHandsEachEventToTheSelectedReceiver() throws Exception {
		final List<String> received = new CopyOnWriteArrayList<>();
		final IGLEventReceiver receiver1 = event -> received.add("1:" + event.getEventType().getName());
		final IGLEventReceiver receiver2 = event -> received.add("2:" + event.getEventType().getName());
		final IGLEventReceiver receiver3 = event -> received.add("3:" + event.getEventType().getName() + "/" + Thread.currentThread().getName());
		final GLEventDispatcher dispatcher = GLEventDispatcher.create("Test", GLTestEventReceiverTypeSelector.create(),
				EGLEventDispatchMethod.NoThread);
		dispatcher.addNoThreadGLEventReceiver(GLTestEventReceiverTypeSelector.Test1ReceiverType, receiver1);
		dispatcher.createEventDispatcherEntry(GLTestEventReceiverTypeSelector.Test2ReceiverType, EGLEventDispatchMethod.NoThread,
				event -> receiver2);
		dispatcher.addThreadPoolGLEventReceiver(GLTestEventReceiverTypeSelector.Test3ReceiverType, event -> receiver3);
		// dispatchGLEvent returns true for each type the selector maps to a registered receiver
		// type, and false below for TestEventType, which has none.
		assertTrue(dispatcher.dispatchGLEvent(new GLEvent(null, GLTestEventReceiverTypeSelector.Test1EventType)));
		assertTrue(dispatcher.dispatchGLEvent(new GLEvent(null, GLTestEventReceiverTypeSelector.Test2EventType)));
		assertTrue(dispatcher.dispatchGLEvent(new GLEvent(null, GLTestEventReceiverTypeSelector.Test3EventType)));
		assertFalse(dispatcher.dispatchGLEvent(new GLEvent(null, TestEventType)));
		// The third argument to submit is what the receiver reads back as the event object, giving
		// "pool:object".
		new GLEventThreadPool(2).submit(new GLEvent(null, TestEventType), event -> received.add("pool:" + event.getEventObject()), "object");
		await(() -> received.size() >= 4);
		// The two NoThread receivers must have recorded their entries in dispatch order, ahead of
		// the pooled ones.
		assertEquals(List.of("1:Test1", "2:Test2"), received.subList(0, 2));
		assertTrue(received.contains("pool:object"), received.toString());
		// Receiver 3 must have run on a thread whose name starts with "pool-", not on the thread
		// that dispatched.
		assertTrue(received.stream().anyMatch(line -> line.startsWith("3:Test3/pool-")), received.toString());
	}
}
