package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glevent.IGLEventEnums.EGLPriority;
import com.lanvivia.glbase.glevent.IGLEventEnums.EGLRepeatType;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXML;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Represents an event that can be queued for processing.
 *
 * It includes an event type ({@link #getEventType()}) and an object ({@link #getEventObject()}) that has meaning depending on the event type.<br>
 * For instance, if the event type is <i>GetServerData</i>, the event object
 * might indicate which piece of data to retrieve, and the response object might
 * include the data to return to the originator.
 * <p>
 * There is no requirement or obligation for the {@link #getEventType()} method to
 * return an event type that has a corresponding {@link IGLEventReceiver} to
 * process it.
 *
 */
public final class GLEvent implements Callable<GLEvent> {
	/**
	 * A shared event of type {@link GLEventType#AfterRun}
	 */
	public static final GLEvent AfterRun = new GLEvent(EGLPriority.Normal, GLEventType.AfterRun);
	/**
	 * A shared event of type {@link GLEventType#BeforeRun}
	 */
	public static final GLEvent BeforeRun = new GLEvent(EGLPriority.Normal, GLEventType.BeforeRun);
	/**
	 * The location where this {@link GLEvent} instance was created from (a
	 * string in the <i>package.filename.function.linenumber</i> format)
	 */
	private final String _callingLocation;
	/**
	 * Arbitrary context object that is not used by this {@link GLEvent}.
	 */
	private Object _contextObject;
	/**
	 * The result of invoking {@link GLUtil#currentTimeOfDayNanos()} when this
	 * {@link GLEvent} was created
	 */
	private final long _eventCreationTimeOfDayNanos;
	/**
	 * The object included with the event (and can have a different meaning,
	 * depending on the {@link GLEventType} provided)
	 */
	private Object _eventObject;
	/**
	 * An {@link GLXML} structure associated with this {@link GLEvent}.
	 */
	private GLXML _eventXML;
	/**
	 * The {@link IGLEventReceiver} that receives this {@link GLEvent} (if
	 * specified)
	 */
	private IGLEventReceiver _eventReceiver;
	/**
	 * The type of {@link GLEvent} instance that this {@link GLEvent} represents.
	 */
	private GLEventType _eventType;
	/**
	 * If specified, creates a {@link GLEvent} using this String as the message
	 * provided with the exception
	 */
	private final String _exceptionMessage;
	/**
	 * If this event has not been processed within this number of milliseconds,
	 * then dispatch an event indicating so using the {@link GLEventType} of
	 * <b>EventNotProcessedWithinMaxTime</b>.
	 */
	private long _maxProcessTimeMillis;
	/**
	 * Specifies the priority of processing ({@link IGLEventEnums.EGLPriority})
	 */
	private EGLPriority _priority;
	/**
	 * The number of milliseconds between repeats of this {@link GLEvent}.
	 */
	private final long _repeatTimeMillis;
	/**
	 * Indicates how to calculate the {@link #getScheduledTimeMillis()} for this
	 * {@link GLEvent} after processing it.
	 */
	private final EGLRepeatType _repeatType;
	/**
	 * If this {@link IGLEventReceiver} instance will be used to process the
	 * event, it will await a response {@link GLEvent}, to be sent back to this
	 */
	private IGLEventReceiver _responseEventReceiver;
	/**
	 * Arbitrary object that will be provided when the event is responded-to.
	 */
	private Object _responseObject;
	/**
	 * The date-time that would indicate when this {@link GLEvent} is
	 * scheduled to be processed.
	 */
	private long _scheduledTimeMillis;
	/**
	 * A map of arbitrary user-stored data associated with this {@link GLEvent}.
	 */
	private Map<String, Object> _userMiscDataMap;

	static {
		// Runs once when the class loads, so the prefix is registered before any event constructor
		// calls GLUtil.getCallingLocation.
		GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glevent");
	}

	/**
	 * Constructor - create a basic {@link GLEvent}.
	 *
	 * @param priority - one of [EGLPriority.Cancelled, EGLPriority.High, EGLPriority.Normal] - if a
	 *            null value is passed, EGLPriority.Normal is assumed
	 * @param eventType type of the {@link GLEvent}
	 */
	public GLEvent(EGLPriority priority, final GLEventType eventType) {
		// Delegates with null event and response objects; the context object then becomes "" in
		// the full constructor.
		this(priority, eventType, null, null);
	}

	/**
	 * Constructor - create a basic {@link GLEvent} with an context object.
	 *
	 * @param priority - one of [EGLPriority.Cancelled, EGLPriority.High, EGLPriority.Normal] - if a
	 *            null value is passed, EGLPriority.Normal is assumed
	 * @param eventType type of the {@link GLEvent}
	 * @param contextObject intended to retain potential state information when
	 *            the {@link GLEvent} is processed
	 */
	public GLEvent(EGLPriority priority, final GLEventType eventType, final Object contextObject) {
		// Passes null event and response objects so only the context object is carried.
		this(priority, eventType, null, null, contextObject);
	}

	/**
	 * Constructor - create a basic {@link GLEvent} with an object (that much
	 * have meaning for the {@code eventType} type) and a response object
	 *
	 * @param priority - one of [EGLPriority.Cancelled, EGLPriority.High, EGLPriority.Normal] - if a
	 *            null value is passed, EGLPriority.Normal is assumed
	 * @param eventType type of the {@link GLEvent}
	 * @param eventObject object associated with the {@link GLEvent}
	 * @param responseObject intended to pass in a value that the {@link GLEvent}
	 *            creator is awaiting
	 */
	public GLEvent(EGLPriority priority, final GLEventType eventType, final Object eventObject, final Object responseObject) {
		this(priority, eventType, eventObject, responseObject, null);
	}

	/**
	 * Constructor - create a basic {@link GLEvent} with an object (that much
	 * have meaning for the {@code eventType} type), a response object and a
	 * context object.
	 *
	 * @param priority - one of [EGLPriority.Cancelled, EGLPriority.High, EGLPriority.Normal] - if a
	 *            null value is passed, EGLPriority.Normal is assumed
	 * @param eventType type of the {@link GLEvent}
	 * @param eventObject object associated with the {@link GLEvent}
	 * @param responseObject intended to pass in a value that the {@link GLEvent}
	 *            creator is awaiting
	 * @param contextObject intended to retain potential state information when
	 *            the {@link GLEvent} is processed
	 */
	public GLEvent(EGLPriority priority, final GLEventType eventType, final Object eventObject, final Object responseObject,
			final Object contextObject) {
		this(priority, eventType, eventObject, responseObject, contextObject, null);
	}

	/**
	 * Constructor - create a basic {@link GLEvent} with an object (that much
	 * have meaning for the {@code eventType} type), a response object a context
	 * object and a message (if an exception).
	 *
	 * @param priority - one of [EGLPriority.Cancelled, EGLPriority.High, EGLPriority.Normal] - if a
	 *            null value is passed, EGLPriority.Normal is assumed
	 * @param eventType type of the {@link GLEvent}
	 * @param eventObject object associated with the {@link GLEvent}
	 * @param responseObject intended to pass in a value that the {@link GLEvent}
	 *            creator is awaiting
	 * @param contextObject intended to retain potential state information when
	 *            the {@link GLEvent} is processed
	 * @param exceptionMessage typically passed only when the {@code eventType} is
	 *            <b>Exception</b>
	 */
	public GLEvent(EGLPriority priority, final GLEventType eventType, final Object eventObject, final Object responseObject,
			final Object contextObject, final String exceptionMessage) {
		// Defaults to no scheduling: scheduled time 0, repeat type None and repeat interval 0, so
		// the event never recurs.
		this(priority, eventType, eventObject, responseObject, contextObject, exceptionMessage, 0L, EGLRepeatType.None, 0);
	}

	/**
	 * Constructor - create a basic {@link GLEvent} with an object (that much
	 * have meaning for the {@code eventType} type), a response object a context
	 * the event's scheduling information provided.
	 *
	 * @param priority - one of [EGLPriority.Cancelled, EGLPriority.High, EGLPriority.Normal] - if a
	 *            null value is passed, EGLPriority.Normal is assumed
	 * @param eventType type of the {@link GLEvent}
	 * @param eventObject object associated with the {@link GLEvent}
	 * @param responseObject intended to pass in a value that the {@link GLEvent}
	 *            creator is awaiting
	 * @param contextObject intended to retain potential state information when
	 *            the {@link GLEvent} is processed
	 * @param exceptionMessage typically passed only when the {@code eventType} is
	 *            <b>Exception</b>
	 * @param scheduledTimeMillis indicates when this {@link GLEvent} is to be
	 *            processed
	 * @param repeatType one of {@link EGLRepeatType#RepeatTimeAdded} or
	 *            {@link EGLRepeatType#RepeatTimeProcessed}, indicating (if
	 *            recurring) how to calculate the next
	 *            {@link #getScheduledTimeMillis()} for this {@link GLEvent}
	 *            after processing
	 * @param repeatTimeMillis if specified, the number of milliseconds later that
	 *            this {@link GLEvent} should be processed following initial
	 *            processing (if this is not greater than zero, the repeat type
	 *            becomes <b>{@link EGLRepeatType#None}</b>)
	 */
	public GLEvent(EGLPriority priority, final GLEventType eventType, final Object eventObject, final Object responseObject,
			final Object contextObject, final String exceptionMessage, final long scheduledTimeMillis, final EGLRepeatType repeatType,
			final long repeatTimeMillis) {
		// A null event type is logged but not rejected, so the event is still built and toString
		// reports "Unknown type".
		if (eventType == null) {
			GLLog.major("Null event type");
		}
		_eventCreationTimeOfDayNanos = GLUtil.currentTimeOfDayNanos();
		// Null priority is normalised here so getPriority never returns null for an event built by
		// a constructor.
		_priority = priority == null ? EGLPriority.Normal : priority;
		_eventType = eventType;
		_eventObject = eventObject;
		// A null context becomes "", so getContextObject returns non-null after construction;
		// setContextObject can still store null later.
		_contextObject = contextObject == null ? "" : contextObject;
		_exceptionMessage = exceptionMessage;
		_scheduledTimeMillis = scheduledTimeMillis;
		_repeatTimeMillis = repeatTimeMillis;
		// Repeat type is forced to None unless the interval is positive and a type was given; for
		// example repeatType RepeatTimeAdded with repeatTimeMillis 0 gives None, while the
		// interval 0 is still stored as given.
		_repeatType = repeatTimeMillis > 0L && repeatType != null ? repeatType : EGLRepeatType.None;
		_responseObject = responseObject;
		// Captured at construction, so the location names the code that built the event, not the
		// code that dispatches it.
		_callingLocation = GLUtil.getCallingLocation("glevent");
		// Zero is the initial value; it stays so until setMaxProcessTimeMillis is called.
		_maxProcessTimeMillis = 0L;
	}

	/**
	 * Implementation of {@link java.util.concurrent.Callable#call}.
	 *
	 * @return this {@link GLEvent}
	 */
	@Override
	public GLEvent call() throws Exception {
		// Requires an event receiver to have been set first; with none, this throws
		// NullPointerException, which the Callable contract passes to the caller.
		_eventReceiver.processEvent(this);
		return this;
	}

	/**
	 * Mark this {@link GLEvent} as being cancelled - it will be silently
	 * discarded during processing.
	 */
	public void cancel() {
		// Cancelling only changes the priority; the event stays in any queue it was already added
		// to and is left for the processor to discard.
		_priority = EGLPriority.Cancelled;
	}

	/**
	 * Get the location where this {@link GLEvent} instance was created from (a
	 * string in the <i>package.filename.function.linenumber</i> format)
	 *
	 * @return the location where this {@link GLEvent} instance was created from
	 */
	public String getCallingLocation() {
		return _callingLocation;
	}

	/**
	 * Get any optional context object that is not used by this {@link GLEvent}.
	 *
	 * @return the context object that was passed in when this {@link GLEvent}
	 *         instance was created
	 */
	public Object getContextObject() {
		return _contextObject;
	}

	/**
	 * Get the result of invoking {@link GLUtil#currentTimeOfDayNanos()} when this
	 * {@link GLEvent} was created.
	 *
	 * @return the value of {@link GLUtil#currentTimeOfDayNanos()} when this
	 *         {@link GLEvent} was created
	 */
	public long getEventCreationTimeOfDayNanos() {
		return _eventCreationTimeOfDayNanos;
	}

	/**
	 * Get the optional {@link GLXML} structure that was associated with this
	 * {@link GLEvent}.
	 *
	 * @return the {@link GLXML} structure associated with this {@link GLEvent}
	 *         instance
	 */
	public GLXML getEventXML() {
		return _eventXML;
	}

	/**
	 * Get the object included with this {@link GLEvent} - it can have a
	 * different meaning, depending on the type of {@code GLEvent}
	 * provided).
	 *
	 * @return the object provided to the creator of this {@link GLEvent}
	 */
	public Object getEventObject() {
		return _eventObject;
	}

	/**
	 * Get the {@link IGLEventReceiver} that receives this {@link GLEvent}.
	 *
	 * @return the {@link IGLEventReceiver} that receives this {@link GLEvent}
	 */
	public IGLEventReceiver getEventReceiver() {
		return _eventReceiver;
	}

	/**
	 * Get the type of {@link GLEvent} instance that this {@link GLEvent}
	 * represents.
	 *
	 * @return the eventType
	 */
	public GLEventType getEventType() {
		return _eventType;
	}

	/**
	 * Get the optional exception message associated with this {@link GLEvent}.
	 *
	 * @return the exception message
	 */
	public String getExceptionMessage() {
		return _exceptionMessage;
	}

	/**
	 * Get the maximum number of milliseconds to allow this {@link GLEvent} to
	 * remain queued for processing.
	 *
	 * @return the maximum number of milliseconds to allow this {@link GLEvent}
	 *         to remain queued for processing
	 */
	public long getMaxProcessTimeMillis() {
		return _maxProcessTimeMillis;
	}

	/**
	 * Get the priority with which to process this {@link GLEvent}.
	 *
	 * @return the priority of this {@link GLEvent} (one of
	 *            {@link EGLPriority})
	 */
	public EGLPriority getPriority() {
		return _priority;
	}

	/**
	 * Get the optional number of milliseconds to wait between repeats of this
	 * {@link GLEvent} when it is recurring.
	 *
	 * @return the value passed to define the number of milliseconds to wait
	 *         between repeats of this {@link GLEvent} (or 0 if it is not
	 *         recurring)
	 */
	public long getRepeatTimeMillis() {
		return _repeatTimeMillis;
	}

	/**
	 * Get the type using which the {@link #getScheduledTimeMillis()} for a
	 * repeating {@link GLEvent} should be derived.
	 *
	 * @return the type using which the {@link #getScheduledTimeMillis()} for a
	 *         repeating {@link GLEvent} should be derived (one of
	 *         {@link EGLRepeatType}, or {@link EGLRepeatType#None}
	 *         if this {@link GLEvent} is not recurring)
	 */
	public EGLRepeatType getRepeatType() {
		return _repeatType;
	}

	/**
	 * Get the {@link IGLEventReceiver} to be used when the response to this
	 * {@link GLEvent} is processed.
	 *
	 * @return the {@link IGLEventReceiver} to be used when the response to this
	 *         {@link GLEvent} is processed
	 */
	public IGLEventReceiver getResponseEventReceiver() {
		return _responseEventReceiver;
	}

	/**
	 * Get the object that will be provided to the receiver when this
	 * {@link GLEvent} is responded-to.
	 *
	 * @return the object that will be provided when this {@link GLEvent} is
	 *         responded-to
	 */
	public Object getResponseObject() {
		return _responseObject;
	}

	/**
	 * Get the scheduling information for this {@link GLEvent}.
	 *
	 * @return the {@link #_scheduledTimeMillis} value for this {@link GLEvent}
	 */
	public long getScheduledTimeMillis() {
		return _scheduledTimeMillis;
	}

	/**
	 * Get the named user miscellaneous {@link Object} stored against this
	 * {@link GLEvent}.
	 *
	 * @param userMiscDataKey the name identifying which data value to retrieve
	 * @return the stored data, or <b>null</b> if nothing is
	 *         stored for the provided <code>userMiscDataKey</code> or no user miscellaneous
	 *         data has been stored
	 */
	public Object getUserMiscData(IGLEventUserMiscDataKey userMiscDataKey) {
		return getUserMiscData(userMiscDataKey, null);
	}

	/**
	 * Get the named user miscellaneous {@link Object} stored against this
	 * {@link GLEvent}.
	 *
	 * @param userMiscDataKey the name identifying which data value to retrieve
	 *            (if <b>null</b>, the default value is returned)
	 * @param defaultValue a value to return if the named data was not found
	 *            (or <b>null</b> if none should be returned)
	 * @return the stored data, or <code>defaultValue</code> if nothing is stored for the
	 *         provided <code>userMiscDataKey</code>
	 */
	public Object getUserMiscData(IGLEventUserMiscDataKey userMiscDataKey, Object defaultValue) {
		// A null key, or no data stored yet, reads as a miss; a stored null value also reads as a
		// miss, so defaultValue is returned in all three cases.
		Object result = userMiscDataKey == null || _userMiscDataMap == null ? null : _userMiscDataMap.get(userMiscDataKey.toString());
		return result != null ? result : defaultValue;
	}

	/**
	 * If an {@link IGLEventReceiver} has been set for this {@link GLEvent}, the
	 * {@link GLEvent} will be processed through it.
	 *
	 * @return <b>true</b> if this {@link GLEvent} was processed using its
	 *         {@link IGLEventReceiver}, <b>false</b> if not
	 */
	public boolean processEvent() {
		// With no receiver, or when the receiver reports it did not handle the event, false is
		// returned.
		if (_eventReceiver == null || !_eventReceiver.processEvent(this)) {
			return false;
		}
		return true;
	}

	/**
	 * Store a named user miscellaneous {@link Object} to this {@link GLEvent} -
	 * this can be retrieved later using {@link #getUserMiscData(IGLEventUserMiscDataKey)} and
	 * {@link #getUserMiscData(IGLEventUserMiscDataKey, Object)}.
	 *
	 * @param userMiscDataKey the name used to identify the data
	 * @param data the data to store (may be <b>null</b>)
	 * @return the object that was stored against the {@code userMiscDataKey}, or
	 *         <b>null</b> if nothing was previously stored
	 */
	public Object putUserMiscData(IGLEventUserMiscDataKey userMiscDataKey, Object data) {
		// The map is created only on the first put, so events without user data carry no map.
		if (_userMiscDataMap == null) {
			// Keys are compared case-insensitively, so keys whose toString differs only in case
			// overwrite each other.
			_userMiscDataMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
		}
		// A null key throws NullPointerException here, unlike the getters, which treat a null key
		// as a miss.
		return _userMiscDataMap.put(userMiscDataKey.toString(), data);
	}

	/**
	 * Provides the context object for the {@link GLEvent}.
	 *
	 * @param contextObject the contextObject to set
	 */
	public void setContextObject(Object contextObject) {
		_contextObject = contextObject;
	}

	/**
	 * Provides the event object with which to identify the event request.
	 *
	 * @param eventObject the eventObject
	 */
	public void setEventObject(Object eventObject) {
		_eventObject = eventObject;
	}

	/**
	 * Set the {@link IGLEventReceiver} that receives this {@link GLEvent}.
	 *
	 * @param eventReceiver the {@link IGLEventReceiver} to set
	 */
	public void setEventReceiver(IGLEventReceiver eventReceiver) {
		_eventReceiver = eventReceiver;
	}

	/**
	 * Set the event type to the provided value.
	 *
	 * @param eventType the new event type value (if null, the existing value
	 *            will remain)
	 */
	public void setEventType(GLEventType eventType) {
		if (eventType == null) {
			// A null type is logged with a stack trace and the current type is kept rather than
			// cleared.
			GLLog.stackMajor("Attempt to set event type to null");
		} else {
			_eventType = eventType;
		}
	}

	/**
	 * Provide a {@link GLXML} structure associated with this {@link GLEvent}.
	 *
	 * @param eventXML the {@link GLXML} structure with which this {@link GLEvent}
	 *            is identified
	 */
	public void setEventXML(GLXML eventXML) {
		_eventXML = eventXML;
	}

	/**
	 * If this {@link GLEvent} has not been processed within this number of
	 * milliseconds, then dispatch an event indicating so using the
	 * {@link GLEventType} of <b>EventNotProcessedWithinMaxTime</b>.
	 *
	 * @param maxProcessTimeMillis the maxProcessTimeMillis to set
	 */
	public void setMaxProcessTimeMillis(long maxProcessTimeMillis) {
		_maxProcessTimeMillis = maxProcessTimeMillis;
	}

	/**
	 * Provide the {@link IGLEventReceiver} that will be used to receive the
	 * response to this {@link GLEvent} when it is completed.
	 *
	 * @param responseEventReceiver the {@link IGLEventReceiver} to set
	 */
	public void setResponseEventReceiver(IGLEventReceiver responseEventReceiver) {
		_responseEventReceiver = responseEventReceiver;
	}

	/**
	 * Provide the response object that will be used when this {@link GLEvent}
	 * instance is identified the receiver.
	 *
	 * @param responseObject the responseObject to set
	 */
	public void setResponseObject(Object responseObject) {
		_responseObject = responseObject;
	}

	/**
	 * Set {@link #_scheduledTimeMillis}.
	 *
	 * @param scheduledTimeMillis the scheduledTimeMillis to set
	 */
	public void setScheduledTimeMillis(long scheduledTimeMillis) {
		_scheduledTimeMillis = scheduledTimeMillis;
	}

	@Override
	public String toString() {
		// The hash code is included so different events with the same type and objects can be told
		// apart in logs.
		return new StringBuilder(String.valueOf(_eventType == null ? "Unknown type" : _eventType.getName())).append("-> Hash:").append(hashCode())
				.append(_eventObject == null ? "" : " Event object:" + _eventObject + "/")
				.append(_contextObject == null ? "" : " Context:" + _contextObject.toString())
				.append(_exceptionMessage == null ? "" : " (Exception:" + _exceptionMessage + ")")
				.append(" [").append(_callingLocation).append("]").toString();
	}
}
