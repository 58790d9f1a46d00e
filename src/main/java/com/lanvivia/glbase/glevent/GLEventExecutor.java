package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages a queue of {@link GLEvent}s.
 * {@link #GLEventExecutor(int, int)} sets up a pool with
 * the specified number of threads.
 *
 */
class GLEventExecutor {
	/**
	 * Runners not currently bound to a receiver; new ones are created on demand, so this pool only
	 * grows.
	 */
	private final Queue<GLEventRunner> _availableEventRunnerQueue = new ConcurrentLinkedQueue<GLEventRunner>();
	/**
	 * The executor service provided by the Java implementation used
	 */
	private final ExecutorService _executorService;
	/**
	 * Serial for runner IDs, advanced only in createEventRunner.
	 */
	private int _nextEventRunnerID;
	/**
	 * The currently-running event-runners indexed by the
	 * {@link Object#hashCode() hashcode} of their {@link IGLEventReceiver}
	 */
	private final Map<Integer, GLEventRunner> _runningEventRunnerMap;

	static GLEventExecutor create(final int numberOfThreads, final int initialNumberOfEventRunners) {
		return new GLEventExecutor(numberOfThreads, initialNumberOfEventRunners);
	}

	private GLEventRunner createEventRunner() {
		// New runners go straight into the available queue; submit then polls this one, or a
		// runner queued earlier, from that queue.
		final GLEventRunner result = new GLEventRunner(this, _nextEventRunnerID++);
		_availableEventRunnerQueue.offer(result);
		return result;
	}

	/**
	 * Constructor.
	 * 
	 * @param numberOfThreads the number of threads to have in the pool
	 * @param initialNumberOfEventRunners the number of {@link GLEventRunner} instances
	 */
	private GLEventExecutor(final int numberOfThreads, final int initialNumberOfEventRunners) {
		_executorService = Executors.newFixedThreadPool(numberOfThreads);
		_nextEventRunnerID = 0;
		_runningEventRunnerMap = Maps.newConcurrentMap();
		for (int i = 0; i < initialNumberOfEventRunners; i++) {
			createEventRunner();
		}
	}

	/**
	 * When a {@link GLEventRunner} completes processing, it expects to come back here and be
	 * available for future {@link GLEvent}s to process.
	 * 
	 * @param eventRunner the {@link GLEventRunner} object to put back into the available pool.
	 * @return false, leaving the runner bound, if events were added after it last looked
	 */
	synchronized boolean returnToAvailable(final GLEventRunner eventRunner) {
		if (eventRunner.hasEvents()) {
			return false;
		}
		// Removes the receiver's mapping by hash before clearing the receiver, because after the
		// clear the hash can no longer be read.
		_runningEventRunnerMap.remove(eventRunner.getEventReceiver().hashCode());
		eventRunner.setEventReceiver(null);
		_availableEventRunnerQueue.offer(eventRunner);
		return true;
	}

	/**
	 * Submit an {@link IGLEventReceiver} and the {@link GLEvent} to one of the available (or if a
	 * new one if none are available) {@link GLEventRunner} instances.
	 * 
	 * @param event the {@link GLEvent} to process
	 * @param eventReceiver the {@link IGLEventReceiver} for the {@link GLEvent}
	 */
	synchronized void submit(final GLEvent event, final IGLEventReceiver eventReceiver) {
		// When a runner is already working for this receiver, the event joins its queue so one
		// receiver's events run in order on one runner.
		GLEventRunner eventRunner = _runningEventRunnerMap.get(eventReceiver.hashCode());
		if (eventRunner == null) {
			eventRunner = _availableEventRunnerQueue.poll();
			if (eventRunner == null) {
				createEventRunner();
				eventRunner = _availableEventRunnerQueue.poll();
			}
			_runningEventRunnerMap.put(eventReceiver.hashCode(), eventRunner);
			eventRunner.setEventReceiver(eventReceiver);
			// The event is queued before the runner is submitted, so run finds at least this
			// event.
			eventRunner.addEvent(event);
			_executorService.submit(eventRunner);
		} else {
			GLLog.debug("addEvent");
			// Adds to a runner that is already running; it does not give itself back while its
			// queue holds an event.
			eventRunner.addEvent(event);
		}
	}
}
