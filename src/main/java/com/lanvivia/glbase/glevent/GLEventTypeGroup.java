/*
 * Holds a named list of event types; each call to GLEventType.create adds the new type to its
 * group, so the list grows in creation order.
 */
package com.lanvivia.glbase.glevent;

import com.google.common.collect.Lists;

import java.util.List;

public class GLEventTypeGroup
{
  private final List<GLEventType>         _eventTypeList;
  private final String                    _name;

  public static GLEventTypeGroup create(String name)
  {
    return new GLEventTypeGroup(name);
  }

  private GLEventTypeGroup(final String name)
  {
    _name          = name;
    _eventTypeList = Lists.newArrayList();
  }

  public void addEventType(GLEventType eventType)
  {
    _eventTypeList.add(eventType);
  }

  public List<GLEventType> getEventTypeList()
  {
    // The live list is returned, not a copy, so callers can change the group's contents.
    return _eventTypeList;
  }

  public String getName()
  {
    return _name;
  }
}
