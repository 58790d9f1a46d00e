/*
 * Holds the enums shared by the event package and four predefined event types, each created once
 * when the class is loaded. The missed-schedule option is the only enum here that turns text back
 * into a constant. It does this through a case-insensitive map that is built on first use.
 */
package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The {@code GLEventEnums} class contains enumerations that are used by the
 * classes in the {@code glevent} package.
 *
 */
public final class GLEventEnums
{
    public static enum EGLEventDispatchMethod
    {
        NoThread, SingleThread, ThreadPool
    }

    public static enum EGLMissedScheduleOption
    {
        //@formatter:off
        SkipAllMissed    ("SKIPALL"),
        Unknown          ("");
        //@formatter:on

        private String                                   _lookupValue;
        private static Map<String, EGLMissedScheduleOption> _lookupValueMap = null;

        private EGLMissedScheduleOption(final String lookupValue)
        {
            _lookupValue = lookupValue;
        }

        public static EGLMissedScheduleOption lookup(final String lookupValue)
        {
            // The map is built on the first lookup call rather than when the enum loads. Because
            // of the case-insensitive ordering, "skipall", "SkipAll" and "SKIPALL" all resolve to
            // SkipAllMissed.
            if (_lookupValueMap == null)
            {
                _lookupValueMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
                for (final EGLMissedScheduleOption missedScheduleOption : values())
                {
                    _lookupValueMap.put(missedScheduleOption._lookupValue, missedScheduleOption);
                }
            }
            final EGLMissedScheduleOption result = _lookupValueMap.get(lookupValue);
            // A string that is not a key, such as "SKIP", falls back to Unknown instead of
            // returning null. The empty string is itself Unknown's key.
            return result == null ? Unknown : result;
        }
    }

    public static enum EGLPriority
    {
        //@formatter:off
        Highest,
        Normal,
        Cancelled;
        //@formatter:on
    }

    public static enum EGLRepeatType
    {
        After,
        Every,
        None
    }

    //@formatter:off
    public static final GLEventType ETAllEvents  = GLEventType.create("AllEvents");
    public static final GLEventType ETCutLog     = GLEventType.create("CutLog");
    public static final GLEventType ETLogMessage = GLEventType.create("LogMessage");
    public static final GLEventType ETNewMessage = GLEventType.create("NewMessage");
    //@formatter:on
}
