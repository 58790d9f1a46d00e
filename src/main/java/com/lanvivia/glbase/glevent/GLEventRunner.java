package com.lanvivia.glbase.glevent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

/**
 * Controls the execution of the processing of {@link IGLEventReceiver#processEvent(GLEvent)}
 * for the applicable {@link IGLEventReceiver} in a sequential manner.
 *
 */
class GLEventRunner implements Runnable {
	/**
	 * Parent control
	 */
	private final GLEventExecutor _eventExecutor;
	/**
	 * All of the events waiting for the {@link IGLEventReceiver}
	 */
	private final Queue<GLEvent> _eventQueue;
	/**
	 * The {@link IGLEventReceiver} that will process all of the queued events
	 */
	private IGLEventReceiver _eventReceiver;
	/**
	 * The unique ID assigned to this
	 */
	private final int _id;

	/**
	 * Add an event to this objects queue (to keep up with the parent's
	 * {@link IGLEventReceiver#processEvent(GLEvent)} method calls).
	 *
	 * @param event the {@link GLEvent} provided for processing
	 */
	void addEvent(final GLEvent event) {
		// The queue is thread-safe, as the executor adds events while the pool thread polls them.
		_eventQueue.offer(event);
	}

	/**
	 * Get {@link #_id}.
	 *
	 * @return the {@link #_id} (a unique serial ID assigned for identification purposes)
	 */
	int getID() {
		return _id;
	}

	/**
	 * Get {@link #_eventReceiver}.
	 *
	 * @return the {@link #_eventReceiver} (the only one that will receive {@link GLEvent}s)
	 */
	IGLEventReceiver getEventReceiver() {
		return _eventReceiver;
	}

	/**
	 * Constructor.
	 *
	 * @param eventExecutor the parent {@link GLEventExecutor} instance
	 * @param id a unique serial ID assigned for identification purposes
	 */
	GLEventRunner(final GLEventExecutor eventExecutor, final int id) {
		_eventExecutor = eventExecutor;
		_id = id;
		_eventQueue = new ConcurrentLinkedQueue<GLEvent>();
		_eventReceiver = null;
	}

	/**
	 * Determine whether or not this object is currently processing one or more {@link GLEvent}s.
	 *
	 * @return <b>true</b> if this {@link GLEventRunner} currently has an associated {@link #_eventReceiver},
	 * or <b>false</b> if not.
	 */
	boolean isRunning() {
		if (_eventReceiver != null) {
			return true;
		}
		return false;
	}

	/**
	 * Implementation of that advertised by {@link Runnable}, used to take events out of the queue and process them
	 * as appropriate.
	 */
	@Override
	public void run() {
		// Runs until the queue is empty, then returns to the executor, which clears the receiver
		// and makes this runner available for a different receiver; it refuses while an event
		// added after the last look is queued, and that event is run too.
		while ((_eventQueue.peek() != null) || !_eventExecutor.returnToAvailable(this)) {
			final GLEvent event = _eventQueue.poll();
			// Processes with the receiver bound at submit time, not the one on the event.
			_eventReceiver.processEvent(event);
			final IGLEventReceiver responseEventReceiver = event.getResponseEventReceiver();
			if (responseEventReceiver != null) {
				// The same event object is passed on to the response receiver after the main
				// receiver has handled it.
				responseEventReceiver.processEvent(event);
			}
		}
	}

	/**
	 * Determine whether events are waiting in this runner's queue.
	 *
	 * @return <b>true</b> if the queue holds at least one {@link GLEvent}
	 */
	boolean hasEvents() {
		return !_eventQueue.isEmpty();
	}

	/**
	 * Set {@link #_eventReceiver}.
	 *
	 * @param eventReceiver the {@link #_eventReceiver} applicable to the {@link GLEvent}s added via
	 * {@link #addEvent(GLEvent)}
	 */
	void setEventReceiver(final IGLEventReceiver eventReceiver) {
		_eventReceiver = eventReceiver;
	}
}
