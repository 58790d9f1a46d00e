package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * This class is used to define all the different types of events that can be sent to threads and to identify them uniquely.
 * This one class allows for all the different event types to be defined with an ID and a name.
 *
 */
public final class GLEventType
{
  /**
   * The group is declared first so it exists before the constants below call create().
   */
  public static final GLEventTypeGroup GLEvents = GLEventTypeGroup.create("GLEvents");
  public static final GLEventType AdminRequest        = create("AdminRequest");
  public static final GLEventType AfterRun            = create("AfterRun");
  public static final GLEventType BeforeRun           = create("BeforeRun");
  public static final GLEventType Request             = create("Request");
  public static final GLEventType RequestOrResponse   = create("RequestOrResponse");
  public static final GLEventType RequestTimeout      = create("RequestTimeout");
  public static final GLEventType ServerResponse      = create("ServerResponse");
  public static final GLEventType Unknown             = create("Unknown");
  public static final GLEventType XML                 = create("XML");
  // No initializers: the constants above are created before these lines would run
  private static Map<String,GLEventType> _eventTypeMap;
  private static int _nextEventID;
  private final        int              _eventID;
  private final        GLEventTypeGroup _eventTypeGroup;
  private final        String           _name;

  /**
   * Create the event type with the name specified.
   *
   * @param name
   *          The name associated with the event type.
   * @return The event type.
   */
  public static GLEventType create(final String name)
  {
    return create(name,
                  GLEvents);
  }

  /**
   * Create the event type with the name and group specified.
   *
   * @param name
   *          The name associated with the event type.
   * @param eventTypeGroup
   *          The event type group for this event type.
   * @return The event type.
   */
  public static GLEventType create(final String name,
                                   final GLEventTypeGroup eventTypeGroup)
  {
    // The map is created here, not at its declaration, so that it exists for the first constant.
    if (_eventTypeMap == null)
    {
      _eventTypeMap = Maps.newHashMap();
    }
    // A repeated name gets a new ID and replaces the older entry in the name map, while both stay
    // in the group's list.
    GLEventType result = new GLEventType(name,
                                         eventTypeGroup);
    eventTypeGroup.addEventType(result);
    return result;
  }

  /**
   * Return the event type whose name is the string specified.
   *
   * @param name
   *          The name of the type to be returned.
   * @return The event type whose name matches the name parameter.
   */
  public static GLEventType valueOf(final String name)
  {
    // An unknown name falls back to Unknown rather than null. Before any constant is created, the
    // map is null.
    GLEventType result = _eventTypeMap.get(name);
    if (result == null)
    {
      result = Unknown;
    }
    return result;
  }

  /**
   * This (private) constructor is used to create an instance of a GLEventType.
   *
   * @param name
   *          The name for this event type.
   * @param eventTypeGroup
   *          The event type group for this event type.
   */
  private GLEventType(final String name,
                      final GLEventTypeGroup eventTypeGroup)
  {
    // IDs are handed out in creation order from 0 with no synchronization, so types created from
    // more than one thread could share an ID.
    _eventID        = _nextEventID++;
    _name           = name;
    _eventTypeGroup = eventTypeGroup;
    _eventTypeMap.put(name, this);
  }

  /**
   * Return the (unique) event ID for the event type.
   *
   * @return The unique ID of this event type.
   */
  public int getEventID()
  {
    return _eventID;
  }

  public GLEventTypeGroup getEventTypeGroup()
  {
    return _eventTypeGroup;
  }

  /**
   * Return the name of this event.
   *
   * @return The name of this event.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Return the event name.
   *
   * @return The event name.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return _name;
  }
}
