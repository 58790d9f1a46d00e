package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Use this class to set up the rules under which events are processed.
 *
 */
public class GLEventDispatcher {
	/**
	 * The name by which this {@link GLEventDispatcher} may be referenced
	 */
	private final String _name;
	/**
	 * The current default method of dispatching {@link GLEvent}s (used when a
	 * {@link GLEventDispatcherEntry} has to be created without an explicit
	 * {@link EGLEventDispatchMethod}).
	 */
	private EGLEventDispatchMethod _defaultEventDispatchMethod;
	/**
	 * If this {@link GLEventDispatcher} instance supports more than one
	 * {@link GLEventReceiverType}, this selects the {@link GLEventReceiverType}
	 * that identifies which {@link GLEventDispatcherEntry} processes a given
	 * {@link GLEvent}.
	 */
	private final IGLEventReceiverTypeSelector _eventReceiverTypeSelector;
	/**
	 * A map of all of the {@link GLEventDispatcherEntry} items applicable to
	 * this {@link GLEventDispatcher} instance
	 */
	private final Map<GLEventReceiverType, GLEventDispatcherEntry> _eventDispatcherEntryMap;

	/**
	 * Create a {@link GLEventDispatcher} instance.
	 *
	 * @param name short name describing this {@link GLEventDispatcher} for logging purposes
	 * @param defaultEventDispatchMethod the method used to dispatch {@link GLEvent}s
	 *   for entries created without an explicit method
	 * @return the {@link GLEventDispatcher} instance created
	 */
	public static GLEventDispatcher create(final String name, final EGLEventDispatchMethod defaultEventDispatchMethod) {
		// A null selector means every event goes to the single entry stored under the null key.
		return create(name, null, defaultEventDispatchMethod);
	}

	/**
	 * Create a {@link GLEventDispatcher} instance.
	 *
	 * @param name short name describing this {@link GLEventDispatcher} for logging purposes
	 * @param eventReceiverTypeSelector if this {@link GLEventDispatcher}
	 *  instance supports more than one {@link GLEventReceiverType}, this is an
	 *  {@link IGLEventReceiverTypeSelector} implementation, the returned value of
	 *  {@link IGLEventReceiverTypeSelector#selectEventReceiverType(GLEvent)}
	 * 	identifies the type to be used to process {@link GLEvent}s
	 * @param defaultEventDispatchMethod the method used to dispatch {@link GLEvent}s
	 *   for entries created without an explicit method
	 * @return the {@link GLEventDispatcher} instance created
	 */
	public static GLEventDispatcher create(final String name, final IGLEventReceiverTypeSelector eventReceiverTypeSelector,
			final EGLEventDispatchMethod defaultEventDispatchMethod) {
		final GLEventDispatcher result = new GLEventDispatcher(name, eventReceiverTypeSelector, defaultEventDispatchMethod);
		return result;
	}

	/**
	 * Constructor.
	 * 
	 * @param name short name describing this {@link GLEventDispatcher} for logging purposes
	 * @param eventReceiverTypeSelector if this {@link GLEventDispatcher}
	 *            instance supports more than one {@link GLEventReceiverType},
	 *            this is a {@link IGLEventReceiverTypeSelector} implementation, the
	 *            returned value of
	 *            {@link IGLEventReceiverTypeSelector#selectEventReceiverType(GLEvent)}
	 * 	identifies the type to be used to process {@link GLEvent}s
	 * @param defaultEventDispatchMethod the method used to dispatch {@link GLEvent}s
	 *   for entries created without an explicit method
	 */
	private GLEventDispatcher(final String name, final IGLEventReceiverTypeSelector eventReceiverTypeSelector,
			final EGLEventDispatchMethod defaultEventDispatchMethod) {
		_name = name;
		_eventReceiverTypeSelector = eventReceiverTypeSelector;
		_defaultEventDispatchMethod = defaultEventDispatchMethod;
		// HashMap allows a null key, which is how the entry for dispatchers without a selector is
		// stored.
		_eventDispatcherEntryMap = Maps.newHashMap();
	}

	/**
	 * Add an {@link IGLEventReceiver} entry to be used to receive
	 * {@link GLEvent}s on the invoking thread.
	 * 
	 * @param eventReceiverType identifies which type of events this
	 *        {@link IGLEventReceiver} is intended to process
	 * @param eventReceiver the {@link IGLEventReceiver} for the {@link GLEvent}s
	 */
	public void addNoThreadGLEventReceiver(final GLEventReceiverType eventReceiverType, final IGLEventReceiver eventReceiver) {
		// The entry must exist before setEventReceiver; otherwise that lookup would create one
		// with the default dispatch method instead of NoThread.
		createEventDispatcherEntry(eventReceiverType, EGLEventDispatchMethod.NoThread, null);
		// Setting the receiver after the entry was created matters, since only the NoThread branch
		// keeps an already set receiver.
		setEventReceiver(eventReceiverType, eventReceiver);
	}

	/**
	 * Add an entry that processes {@link GLEvent}s on a thread from a thread pool.
	 * 
	 * @param eventReceiverType identifies which type of events this
	 *        {@link GLEventReceiverType} is intended to process
	 * @param eventReceiverSelector the {@link IGLEventReceiverSelector} intended
	 *        to select which {@link IGLEventReceiver} should process the {@link GLEvent}
	 */
	public void addThreadPoolGLEventReceiver(final GLEventReceiverType eventReceiverType,
			final IGLEventReceiverSelector eventReceiverSelector) {
		createEventDispatcherEntry(eventReceiverType, EGLEventDispatchMethod.ThreadPool, eventReceiverSelector);
	}

	/**
	 * Create a {@link GLEventDispatcherEntry} instance.
	 * 
	 * @param eventReceiverType indicates the type of events which this {@link GLEventDispatcherEntry} will handle
	 * @param eventDispatchMethod dictates the thread technique to use to process the {@link GLEvent}
	 * @param eventReceiverSelector if provided, this {@link IGLEventReceiverSelector}
	 *        is used to determine the {@link IGLEventReceiver} that should receive the {@link GLEvent}
	 *        rather than the provided {@link GLEvent#getEventReceiver()}
	 * @return the {@link GLEventDispatcherEntry} instance
	 */
	public GLEventDispatcherEntry createEventDispatcherEntry(final GLEventReceiverType eventReceiverType,
			final EGLEventDispatchMethod eventDispatchMethod, final IGLEventReceiverSelector eventReceiverSelector) {
		final GLEventDispatcherEntry result = GLEventDispatcherEntry.create(eventDispatchMethod, eventReceiverSelector);
		// Replaces any entry already stored for this type, dropping its receiver, thread or
		// executor.
		_eventDispatcherEntryMap.put(eventReceiverType, result);
		return result;
	}

	/**
	 * Dispatch the provided {@link GLEvent} using the mechanics defined by this {@link GLEventDispatcher}.
	 * 
	 * @param event the {@link GLEvent} to dispatch (may not be <b>null</b>)
	 * @return <b>true</b> if the event was dispatched, <b>false</b> if it was not
	 */
	public boolean dispatchGLEvent(final GLEvent event) {
		boolean result = false;
		final GLEventDispatcherEntry eventDispatcherEntry = selectEventDispatcherEntry(event);
		// No entry for the chosen type means the event is not dispatched and false is returned.
		if (eventDispatcherEntry != null) {
			result = eventDispatcherEntry.dispatchEvent(event);
		}
		return result;
	}

	/**
	 * Find and return the specified {@link GLEventDispatcherEntry}, or
	 * (if one did not exist), use the default settings to assign one.
	 * 
	 * @param eventReceiverType identifies the {@link GLEventDispatcherEntry} to return
	 * @return the {@link GLEventDispatcherEntry} instance
	 */
	private GLEventDispatcherEntry findGLEventDispatcherEntry(final GLEventReceiverType eventReceiverType) {
		GLEventDispatcherEntry result = _eventDispatcherEntryMap.get(eventReceiverType);
		if (result == null) {
			// An entry missing at this point is created on demand with the current default method,
			// so setters always get an entry to update.
			result = createEventDispatcherEntry(eventReceiverType, _defaultEventDispatchMethod, null);
		}
		return result;
	}

	/**
	 * Get the appropriate {@link GLEventDispatcherEntry} instance that is applicable for the provided {@link GLEvent}.
	 * 
	 * @param event the {@link GLEvent} to return the {@link GLEventDispatcherEntry} for
	 * @return the applicable {@link GLEventDispatcherEntry} for the provided {@link GLEvent}
	 */
	private GLEventDispatcherEntry selectEventDispatcherEntry(final GLEvent event) {
		GLEventReceiverType eventReceiverType = null;
		if (_eventReceiverTypeSelector == null) {
			// Without a selector, an empty map gets an entry under the null key created on first
			// dispatch; if entries exist only under other keys, the lookup below finds nothing.
			if (_eventDispatcherEntryMap.size() == 0) {
				createEventDispatcherEntry(null, _defaultEventDispatchMethod, null);
			}
		} else {
			// A type returned by the selector is not created on demand; an unmapped type yields
			// null and the event is not dispatched.
			eventReceiverType = _eventReceiverTypeSelector.selectEventReceiverType(event);
		}
		final GLEventDispatcherEntry result = _eventDispatcherEntryMap.get(eventReceiverType);
		return result;
	}

	/**
	 * Change the default event dispatch thread technique to
	 * {@code defaultEventDispatchMethod}.
	 * <p>
	 * This only affects {@link GLEventDispatcherEntry} instances created afterwards
	 * without an explicit {@link EGLEventDispatchMethod}.
	 * 
	 * @param defaultEventDispatchMethod the default {@link EGLEventDispatchMethod}
	 */
	public void setDefaultEventDispatchMethod(final EGLEventDispatchMethod defaultEventDispatchMethod) {
		// Entries created earlier keep their existing dispatch method.
		_defaultEventDispatchMethod = defaultEventDispatchMethod;
	}

	/**
	 * This method sets the primary {@link GLEventDispatcherEntry} (with an entry of <b>null</b>),
	 * which can only used when an {@link IGLEventReceiverTypeSelector} was NOT provided.
	 * 
	 * @param eventDispatchMethod the technique to use to process the provided {@link GLEvent}s
	 * @return <b>null</b>
	 */
	public GLEventReceiverType setGLEventDispatchMethod(final EGLEventDispatchMethod eventDispatchMethod) {
		return setEventDispatchMethod(null, eventDispatchMethod);
	}

	/**
	 * Overwrite the {@link EGLEventDispatchMethod} to the provided value for the provided {@link GLEventReceiverType}.
	 * 
	 * @param eventReceiverType identifies which {@link GLEventDispatcherEntry} to change
	 * @param eventDispatchMethod the technique to use to process the provided {@link GLEvent}s
	 * @return the provided {@code eventReceiverType}
	 */
	public GLEventReceiverType setEventDispatchMethod(final GLEventReceiverType eventReceiverType,
			final EGLEventDispatchMethod eventDispatchMethod) {
		// Switching method rebuilds the entry's thread or executor; SingleThread and ThreadPool
		// also clear a receiver set before.
		final GLEventDispatcherEntry eventDispatcherEntry = findGLEventDispatcherEntry(eventReceiverType);
		eventDispatcherEntry.setEventDispatchMethod(eventDispatchMethod);
		return eventReceiverType;
	}

	/**
	 * This method sets the primary {@link GLEventDispatcherEntry} (with an entry of <b>null</b>),
	 * which can only be used when an {@link IGLEventReceiverTypeSelector} was NOT provided.
	 * 
	 * @param eventReceiver the {@link IGLEventReceiver} to be used to receive {@link GLEvent}s
	 * @return <b>null</b>
	 */
	public GLEventReceiverType setEventReceiver(final IGLEventReceiver eventReceiver) {
		return setEventReceiver(null, eventReceiver);
	}

	/**
	 * Define an {@link IGLEventReceiver} to be used to process the provided {@link GLEventReceiverType} events.
	 * 
	 * @param eventReceiverType identifies the {@link GLEventDispatcherEntry} that uses this {@link IGLEventReceiver}
	 * @param eventReceiver the {@link IGLEventReceiver} to set
	 * 
	 * @return the provided {@code eventReceiverType}
	 */
	public GLEventReceiverType setEventReceiver(final GLEventReceiverType eventReceiverType, final IGLEventReceiver eventReceiver) {
		// The receiver is set after the entry exists; calling setEventDispatchMethod afterwards
		// with SingleThread or ThreadPool clears it again.
		final GLEventDispatcherEntry eventDispatcherEntry = findGLEventDispatcherEntry(eventReceiverType);
		eventDispatcherEntry.setEventReceiver(eventReceiver);
		return eventReceiverType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return _name;
	}
}
