/*
 * Maps socket channel event types to the enum constants of the same name. The map is filled once,
 * when the class loads, and lookup reads it.
 */
package com.lanvivia.glbase.glnet;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.gllib.GLLog;

import java.util.Map;

/**
 * Enum strings for GLSocketChannel event types.
 * 
 */
public enum EGLSocketChannelEventType {
    Connected,
    ConnectFailed,
    Disconnected,
    Exception,
    MessageReceived,
    WriteRequest,
    Unknown;

    static Map<GLEventType, EGLSocketChannelEventType> _eventTypeMap;

    static {
        _eventTypeMap = Maps.newHashMap();
        for (GLEventType eventType : IGLNetEnums.SocketChannelEvents.getEventTypeList()) {
            try {
                // valueOf throws when a listed event name has no matching constant. The catch logs
                // it and skips that entry, so the other entries still load.
                _eventTypeMap.put(eventType, valueOf(eventType.getName()));
            } catch (Exception e) {
                GLLog.critical("Error loading EGLSocketChannelEventType entries (" + eventType.getName() + ")", e);
            }
        }
    }

    public static EGLSocketChannelEventType lookup(final GLEventType eventType) {
        EGLSocketChannelEventType result;

        result = _eventTypeMap.get(eventType);
        // Any event type missing from the map, including a skipped one, maps to Unknown and never
        // to null.
        if (result == null) {
            result = Unknown;
        }
        return result;
    }

}
