/*
 * Shared enums and event-type constants for the event package: dispatch methods, missed-schedule
 * handling, priorities and repeat kinds, plus four predefined event types.
 */
package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;

import java.util.Map;

public interface IGLEventEnums
{
    enum EGLEventDispatchMethod
    {
        NoThread,
        SingleThread,
        ThreadPool
    }

    public static final GLEventType ETAllEvents   = GLEventType.create("AllEvents");
    public static final GLEventType ETCutLog      = GLEventType.create("CutLog");
    public static final GLEventType ETLogMessage  = GLEventType.create("LogMessage");
    public static final GLEventType ETNewMessage  = GLEventType.create("NewMessage");

    enum EGLMissedScheduleOption
    {
        SkipAllMissed     ("SKIPALL"),
        Unknown           ("");

        /**
         * Built on the first lookup call rather than at class load; each constant's lookup value
         * becomes a key.
         */
        private static Map<String, EGLMissedScheduleOption> _lookupValueMap = null;
        private final String _lookupValue;

        private EGLMissedScheduleOption(final String lookupValue)
        {
            _lookupValue = lookupValue;
        }

        public static EGLMissedScheduleOption lookup(final String lookupValue)
        {
            if (_lookupValueMap == null) {
                // Keys compare without regard to case, so "skipall" and "SKIPALL" both find
                // SkipAllMissed.
                _lookupValueMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
                for (final EGLMissedScheduleOption missedScheduleOption : EGLMissedScheduleOption.values()) {
                    _lookupValueMap.put(missedScheduleOption._lookupValue,missedScheduleOption);
                }
            }

            // Text with no entry, such as "skip", yields Unknown instead of null; the empty string
            // is Unknown's own key, so it also yields Unknown.
            final EGLMissedScheduleOption result = _lookupValueMap.get(lookupValue);
            return result == null ? Unknown : result;
        }
    }

    /**
     * Event priorities
     */
    enum EGLPriority
    {
        Highest,
        Normal,
        Cancelled; // Event was cancelled so it shouldn't be processed
    }

    enum EGLRepeatType
    {
        After,
        Every,
        None
    }
}
