/*
 * Test selector that maps the three test event types to the three receiver types of the same
 * names. The map is built once in the private constructor, and the only way to get an instance is
 * the package-private create factory. Each lookup goes by the event's type alone.
 */
package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;

import java.util.Map;

public class GLTestEventReceiverTypeSelector implements IGLEventReceiverTypeSelector
{
    public static final GLEventType Test1EventType = GLEventType.create("Test1");
    public static final GLEventType Test2EventType = GLEventType.create("Test2");
    public static final GLEventType Test3EventType = GLEventType.create("Test3");

    public static final GLEventReceiverType Test1ReceiverType = GLEventReceiverType.create("Test1");
    public static final GLEventReceiverType Test2ReceiverType = GLEventReceiverType.create("Test2");
    public static final GLEventReceiverType Test3ReceiverType = GLEventReceiverType.create("Test3");

    /**
     * Keyed by event type; written only in the constructor and only read after that.
     */
    private final Map<GLEventType, GLEventReceiverType> _eventReceiverTypeMap;

    static GLTestEventReceiverTypeSelector create()
    {
        return new GLTestEventReceiverTypeSelector();
    }

    private GLTestEventReceiverTypeSelector()
    {
        _eventReceiverTypeMap = Maps.newHashMap();

        /*
         * Map each test event type to its matching receiver type
         */
        _eventReceiverTypeMap.put(Test1EventType,Test1ReceiverType);
        _eventReceiverTypeMap.put(Test2EventType,Test2ReceiverType);
        _eventReceiverTypeMap.put(Test3EventType,Test3ReceiverType);
    }

    @Override
    public GLEventReceiverType selectEventReceiverType(final GLEvent event)
    {
        // Any event type other than the three test types has no entry, so the result is null.
        return _eventReceiverTypeMap.get(event.getEventType());
    }
}
