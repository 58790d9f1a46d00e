package com.lanvivia.glbase.gllib;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLSignal;

import java.util.Collections;
import java.util.List;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Provides a general purpose wrapper around SignalHandler.
 */
public class GLSignalHandler implements SignalHandler
{
	private static GLSignalHandler                     _signalHandler    =
	                                                                       new GLSignalHandler();
	private final ArrayListMultimap<Signal, IGLSignalReceiver> _signalHandlerMap =
	                                                                       ArrayListMultimap.create();

	/**
	 * Registers signals that a receiver is interested in.
	 * @param signalReceiver callback handler
	 * @param signalList one or more signals to handle; none=register for all signals
	 */
	public static void register(final IGLSignalReceiver signalReceiver, final EGLSignal... signalList)
	{
		_signalHandler.registerHandler(signalReceiver, signalList);
	} // method

	/**
	 * @param signalReceiver callback handler
	 */
	public static void unregister(final IGLSignalReceiver signalReceiver)
	{
		_signalHandler.unregisterHandler(signalReceiver);
	} // method

	private GLSignalHandler()
	{
		// - singleton; use the static methods
	} // constructor

	@Override
	public void handle(final Signal signal)
	{
		// ArrayListMultimap.get returns an empty list rather than null, so the null check never
		// fires.
		final List<IGLSignalReceiver> signalHandlerList = _signalHandlerMap.get(signal);
		if (signalHandlerList == null)
		{
			return;
		} // if
		for (final IGLSignalReceiver signalReceiver : signalHandlerList)
		{
			// An exception from one receiver stops the rest for that signal.
			signalReceiver.handleSignal(signal);
		} // for
	} // method

	private void
			registerHandler(final IGLSignalReceiver signalReceiver, final EGLSignal... signalList)
	{
		final List<EGLSignal> localList;
		if ((signalList == null) || (signalList.length == 0))
		{
			// No signals given means the receiver is registered for every EGLSignal.
			localList = Lists.newArrayList(EGLSignal.values());
		} // if
		else
		{
			localList = Lists.newArrayList(signalList);
		} // else
		for (final EGLSignal mappedSignal : localList)
		{
			// The mapping is added before the OS handler is installed. A signal the platform
			// rejects stays mapped but is never delivered. Registering the same receiver twice
			// makes it be called twice.
			_signalHandlerMap.put(mappedSignal.getSignal(), signalReceiver);
			try
			{
				// One shared handler dispatches to all receivers for the signal, replacing any
				// handler installed earlier.
				Signal.handle(mappedSignal.getSignal(), this);
			} // try
			catch (final IllegalArgumentException signalNotAvailableOnPlatform)
			{
				// - ignore
			} // catch
		} // for
	} // method

	private void unregisterHandler(final IGLSignalReceiver signalReceiver)
	{
		// - the receiver is stored as a value under each of its signals
		_signalHandlerMap.values().removeAll(Collections.singleton(signalReceiver));
	} // method
} // class
