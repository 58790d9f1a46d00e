package com.lanvivia.glbase.glevent;

/**
 * Specifies the different methods that events may be dispatched by
 * {@link com.lanvivia.glbase.glevent.GLEventDispatcher}.
 *
 */
public enum EGLEventDispatchMethod { NoThread, SingleThread, ThreadPool }
