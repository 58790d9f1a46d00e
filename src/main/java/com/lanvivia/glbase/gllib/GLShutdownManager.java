/*
 * Coordinates program exit by polling registered listeners on its own event thread until each
 * listener is ready or its time limit passes, then ends the process. A call to shutdown records
 * the request type, resets each listener's start time and queues a poll event. processEvent hands
 * that event to pollListeners, which asks every listener in turn and, if any is not ready, queues
 * the next poll at the earliest time any of them needs. A Cancel request drops pending timed polls
 * and passes Cancel to each listener without exiting.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLShutdownType;

import java.util.List;

public final class GLShutdownManager implements IGLEventReceiver
{
	/**
	 * Holds one listener's time limits, already converted to milliseconds, and the progress of the
	 * current shutdown attempt.
	 */
	private static class ShutdownListenerInfo
	{
		/**
		 * These defaults are in seconds and replace any registered value of zero or less; for
		 * example, Clean polls every 30 s and stops waiting after 300 s.
		 */
		private static final long                ShutdownCleanMaxSecondsDefault     = 300L;
		private static final long                ShutdownCleanPollSecondsDefault    = 30L;
		private static final long                ShutdownImmediateMaxSecondsDefault = 10L;
		private static final long                ShutdownImmediatePollSecondsDefault = 5L;
		private long                             _firstAttemptTimeMillis;
		private long                             _prevPollTimeMillis;
		private boolean                          _readyToShutDown;
		private final long                       _shutdownCleanMaxMillis;
		private final long                       _shutdownCleanPollMillis;
		private final long                       _shutdownImmediateMaxMillis;
		private final long                       _shutdownImmediatePollMillis;
		private final IGLShutdownListener _shutdownListener;

		private long defaultIfZeroOrLess(final long seconds, final long defaultSeconds)
		{
			return seconds <= 0 ? defaultSeconds : seconds;
		} // method

		/**
		 * Takes the sooner of the previous poll plus the poll interval and the first attempt plus
		 * the maximum wait, so the forced deadline is never overshot. With Clean defaults, a first
		 * attempt at 0 and a last poll at 290000 give min(320000, 300000) = 300000. Every type
		 * other than Clean uses the Immediate limits.
		 */
		public long getNextPollTimeMillis(final EGLShutdownType currentShutdownType)
		{
			final long pollTimeMillis;
			if (currentShutdownType == EGLShutdownType.Clean)
			{
				pollTimeMillis = GLUtil.minLongValue2(_prevPollTimeMillis + _shutdownCleanPollMillis,
				                                      _firstAttemptTimeMillis + _shutdownCleanMaxMillis);
			} // if
			else
			{
				pollTimeMillis = GLUtil.minLongValue2(_prevPollTimeMillis + _shutdownImmediatePollMillis,
				                                      _firstAttemptTimeMillis + _shutdownImmediateMaxMillis);
			} // else
			return pollTimeMillis;
		} // method

		/**
		 * Once ready, the listener is not asked again until prepareToShutDown clears the flag.
		 * Cancel is always passed on, and the stored flag is returned unchanged.
		 */
		boolean poll(final EGLShutdownType currentShutdownType, final long currentTimeMillis) throws Exception
		{
			_prevPollTimeMillis = currentTimeMillis;
			final long millisSinceFirstAttempt = currentTimeMillis - _firstAttemptTimeMillis;
			if (currentShutdownType == EGLShutdownType.Cancel)
			{
				_shutdownListener.processShutdownRequest(EGLShutdownType.Cancel, millisSinceFirstAttempt);
			} // if
			else if (!_readyToShutDown)
			{
				_readyToShutDown =
				                   _shutdownListener.processShutdownRequest(currentShutdownType,
				                                                            millisSinceFirstAttempt);
				// Forces readiness once the maximum wait has passed, whatever the listener
				// answered; with Immediate defaults this is 10000 ms after the first attempt. For
				// Unknown, neither limit applies.
				if (currentShutdownType == EGLShutdownType.Clean &&
					currentTimeMillis - _firstAttemptTimeMillis >= _shutdownCleanMaxMillis)
				{
					_readyToShutDown = true;
				} // if
				else if (currentShutdownType == EGLShutdownType.Immediate &&
						 currentTimeMillis - _firstAttemptTimeMillis >= _shutdownImmediateMaxMillis)
				{
					_readyToShutDown = true;
				} // else if
			} // else if
			return _readyToShutDown;
		} // method

		public void prepareToShutDown(final long currentTimeMillis)
		{
			_firstAttemptTimeMillis = currentTimeMillis;
			_readyToShutDown = false;
		} // method

		/**
		 * Limits are defaulted first and then multiplied by 1000; for example, a clean poll of 0
		 * becomes 30 s and then 30000 ms.
		 */
		ShutdownListenerInfo(final IGLShutdownListener shutdownListener,
		                     final int shutdownCleanPollSeconds, final int shutdownCleanMaxSeconds,
		                     final int shutdownImmediatePollSeconds, final int shutdownImmediateMaxSeconds)
		{
			_shutdownListener = shutdownListener;
			_shutdownCleanPollMillis = defaultIfZeroOrLess(shutdownCleanPollSeconds,
			                                               ShutdownCleanPollSecondsDefault) * 1000;
			_shutdownCleanMaxMillis = defaultIfZeroOrLess(shutdownCleanMaxSeconds,
			                                              ShutdownCleanMaxSecondsDefault) * 1000;
			_shutdownImmediatePollMillis = defaultIfZeroOrLess(shutdownImmediatePollSeconds,
			                                                   ShutdownImmediatePollSecondsDefault) * 1000;
			_shutdownImmediateMaxMillis = defaultIfZeroOrLess(shutdownImmediateMaxSeconds,
			                                                  ShutdownImmediateMaxSecondsDefault) * 1000;
			_readyToShutDown = false;
		} // constructor

		@Override
		public String toString()
		{
			return _shutdownListener.getClass().getSimpleName();
		} // method
	} // class

	/**
	 * This is the only event type that processEvent acts on; it drives every poll.
	 */
	private static final GLEventType                ShutdownPollEventType = GLEventType.create("ShutdownPollEventType");
	/**
	 * The singleton is created on the first getShutdownManager call.
	 */
	private static GLShutdownManager                 _shutdownManager;
	private EGLShutdownType                        _currentShutdownType = EGLShutdownType.Unknown;
	/**
	 * This thread delivers queued poll events to processEvent, so polling runs off the caller's
	 * thread.
	 */
	private final GLEventThread                      _eventThread         = GLEventThread.create("GLShutdownManager",
	                                                                                             this, 100, 10);
	private final List<ShutdownListenerInfo> _shutdownListenerInfoList = Lists.newArrayList();

	public static GLShutdownManager getShutdownManager()
	{
		if (_shutdownManager == null)
		{
			_shutdownManager = new GLShutdownManager();
		} // if
		return _shutdownManager;
	} // method

	private GLShutdownManager()
	{
		// - empty by design
	} // constructor

	public void cancelShutdown()
	{
		shutdown(EGLShutdownType.Cancel);
	} // method

	public EGLShutdownType getCurrentShutdownType()
	{
		return _currentShutdownType;
	} // method

	/**
	 * readyToShutDown starts true, so an empty list, or every listener ready, leads to exit. A
	 * listener that throws is logged and does not clear the flag, so it cannot block exit.
	 * nextPollTimeMillis keeps the minimum over the listeners that are not ready.
	 */
	private void pollListeners()
	{
		final long currentTimeMillis = System.currentTimeMillis();
		boolean readyToShutDown = true;
		long nextPollTimeMillis = Long.MAX_VALUE;
		for (final ShutdownListenerInfo shutdownListenerInfo : _shutdownListenerInfoList)
		{
			try
			{
				if (!shutdownListenerInfo.poll(_currentShutdownType, currentTimeMillis))
				{
					readyToShutDown = false;
					final long forObjectPollTimeMillis =
					                                     shutdownListenerInfo.getNextPollTimeMillis(_currentShutdownType);
					if (forObjectPollTimeMillis < nextPollTimeMillis)
					{
						nextPollTimeMillis = forObjectPollTimeMillis;
					} // if
				} // if
			} // try
			catch (final Exception exc)
			{
				GLLog.major("Error attempting to shut down:" + shutdownListenerInfo.toString(), exc);
			} // catch
		} // for
		// After Cancel, no exit happens and no further poll is queued, so polling stops once the
		// listeners have been told.
		if (_currentShutdownType != EGLShutdownType.Cancel)
		{
			if (readyToShutDown)
			{
				shutdownNow();
			} // if
			else
			{
				// For example, listeners due at 330000 and 305000 give one poll at 305000.
				_eventThread.addEventAtTime(ShutdownPollEventType, null, null, null, null, nextPollTimeMillis);
			} // else
		} // if
	} // method

	@Override
	public boolean processEvent(final GLEvent event)
	{
		if (event.getEventType() == ShutdownPollEventType)
		{
			pollListeners();
		} // if
		return true;
	} // method

	/**
	 * Listeners are kept in registration order and polled in that order; registering the same
	 * listener twice polls it twice.
	 */
	public void registerShutdownListener(final IGLShutdownListener shutdownListener,
	                                     final int shutdownCleanPollSeconds,
	                                     final int shutdownCleanMaxSeconds,
	                                     final int shutdownImmediatePollSeconds,
	                                     final int shutdownImmediateMaxSeconds)
	{
		final ShutdownListenerInfo shutdownListenerInfo =
		                                                  new ShutdownListenerInfo(shutdownListener,
		                                                                           shutdownCleanPollSeconds,
		                                                                           shutdownCleanMaxSeconds,
		                                                                           shutdownImmediatePollSeconds,
		                                                                           shutdownImmediateMaxSeconds);
		_shutdownListenerInfoList.add(shutdownListenerInfo);
	} // method

	/**
	 * Any call replaces the current type, so a later request overrides an earlier one for the next
	 * poll.
	 */
	public void shutdown(final EGLShutdownType shutdownType)
	{
		_currentShutdownType = shutdownType;
		// With no listeners registered, any request other than Cancel exits at once.
		if (_shutdownListenerInfoList.size() == 0 && shutdownType != EGLShutdownType.Cancel)
		{
			shutdownNow();
		} // if
		else
		{
			if (shutdownType != EGLShutdownType.Cancel)
			{
				final long currentTimeMillis = System.currentTimeMillis();
				for (final ShutdownListenerInfo shutdownListenerInfo : _shutdownListenerInfoList)
				{
					shutdownListenerInfo.prepareToShutDown(currentTimeMillis);
				} // for
			} // if
			else
			{
				// Cancel removes pending timed polls so that no queued poll continues the
				// shutdown; the immediate poll then delivers Cancel.
				_eventThread.removeAllTimedEvents();
			} // else
			_eventThread.addEvent(ShutdownPollEventType);
		} // else
	} // method

	/**
	 * Both exit paths end here: shutdown with no listeners, and pollListeners once all listeners
	 * are ready.
	 */
	private void shutdownNow()
	{
		GLLog.minor(GLUtil.getProgramName() + " is terminating now.");
		GLUtil.sleepAndExit(500, false);
	} // method
} // class
