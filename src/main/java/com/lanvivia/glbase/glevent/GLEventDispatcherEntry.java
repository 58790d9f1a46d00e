package com.lanvivia.glbase.glevent;

/**
 * Specifies how {@link GLEvent}s are to be dispatched using the specified {@link IGLEventReceiver}.
 * 
 */
class GLEventDispatcherEntry {
	/**
	 * Only one of the executor and the thread is non-null at a time, and that one decides how
	 * events are dispatched.
	 */
	private GLEventExecutor _eventExecutor;
	/**
	 * The applicable {@link IGLEventReceiver} to be used to process the {@link GLEvent}
	 */
	private IGLEventReceiver _eventReceiver;
	/**
	 * An optional {@link IGLEventReceiverSelector}, used to determine the
	 * {@link IGLEventReceiver} to receive the {@link GLEvent} rather than the
	 * provided {@link GLEvent#getEventReceiver()}
	 */
	private final IGLEventReceiverSelector _eventReceiverSelector;
	/**
	 * The thread used to process the {@link GLEvent}s
	 */
	private GLEventThread _eventThread;

	static GLEventDispatcherEntry create(final EGLEventDispatchMethod eventDispatchMethod,
			final IGLEventReceiverSelector eventReceiverSelector) {
		return new GLEventDispatcherEntry(eventDispatchMethod, eventReceiverSelector);
	}

	/**
	 * Dispatch the provided {@link GLEvent} using the mechanics defined by this {@link GLEventDispatcherEntry}.
	 * 
	 * @param event the {@link GLEvent} to dispatch (may not be <b>null</b>)
	 * @return <b>true</b> if the event was dispatched, <b>false</b> if it was not
	 */
	boolean dispatchEvent(final GLEvent event) {
		boolean result = false;
		IGLEventReceiver eventReceiver = null;
		// A selector, when present, takes precedence over the receiver set on this entry.
		if (_eventReceiverSelector != null) {
			eventReceiver = _eventReceiverSelector.selectEventReceiver(event);
		} else {
			eventReceiver = _eventReceiver;
		}
		if (eventReceiver == null) {
			// With neither selector nor entry receiver, the event's own receiver is used;
			// otherwise the chosen receiver is stamped onto the event, overwriting its own.
			eventReceiver = event.getEventReceiver();
		} else {
			event.setEventReceiver(eventReceiver);
		}
		if (_eventExecutor != null) {
			// A thread pool needs a receiver to group events by; without one, nothing is submitted
			// and false is returned.
			if (eventReceiver != null) {
				_eventExecutor.submit(event, eventReceiver);
				result = true;
			}
		} else if (_eventThread != null) {
			// Handed to the thread as is; acceptance counts as dispatched, whatever the receiver
			// is.
			_eventThread.addEvent(event);
			result = true;
		} else if (eventReceiver != null) {
			// Synchronous path: the receiver chosen above processes the event on the calling
			// thread, and its result is returned.
			result = eventReceiver.processEvent(event);
		}
		return result;
	}

	/**
	 * Constructor.
	 * 
	 * @param eventDispatchMethod indicates how to dispatch the {@link GLEvent}
	 * @param eventReceiverSelector optional selector of the {@link IGLEventReceiver} for each {@link GLEvent}
	 */
	private GLEventDispatcherEntry(final EGLEventDispatchMethod eventDispatchMethod, final IGLEventReceiverSelector eventReceiverSelector) {
		// Calls the switch before the selector is assigned; the switch does not read the selector.
		setEventDispatchMethod(eventDispatchMethod);
		_eventReceiverSelector = eventReceiverSelector;
	}

	/**
	 * Set the method used to dispatch {@link GLEvent}s.
	 * 
	 * @param eventDispatchMethod the {@link EGLEventDispatchMethod} indicating how to dispatch a {@link GLEvent}
	 */
	void setEventDispatchMethod(final EGLEventDispatchMethod eventDispatchMethod) {
		// A null method throws NullPointerException when the switch reads the enum.
		switch (eventDispatchMethod) {
			case NoThread:
				_eventExecutor = null;
				_eventThread = null;
				break;

			case SingleThread:
				_eventExecutor = null;
				_eventReceiver = null;
				// Each switch to SingleThread creates a new thread object; any earlier one is
				// simply dropped here.
				_eventThread = GLEventThread.create("", null, 100000, 0);
				break;

			case ThreadPool:
				_eventReceiver = null;
				_eventThread = null;
				// Builds a new pool with 30 threads and 30 ready runners each time ThreadPool is
				// chosen.
				_eventExecutor = GLEventExecutor.create(30, 30);
				break;
		}
	}

	/**
	 * Set {@link #_eventReceiver}.
	 * 
	 * @param eventReceiver the {@link IGLEventReceiver} that receives events (see {@link #_eventReceiver})
	 */
	void setEventReceiver(final IGLEventReceiver eventReceiver) {
		_eventReceiver = eventReceiver;
	}
}
