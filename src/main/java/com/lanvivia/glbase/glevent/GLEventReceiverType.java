package com.lanvivia.glbase.glevent;

/**
 * This class is used to define the types of event receivers that a GLEventDispatcher can send events to.
 * Each type is a constant made by create() and is compared by identity.
 *
 */
public final class GLEventReceiverType
{
  private final String _name;

  /**
   * Create the event receiver type with the name specified.
   *
   * @param name
   *          The name associated with the event receiver type.
   * @return The event receiver type.
   */
  public static GLEventReceiverType create(final String name)
  {
    // Each call makes a new instance, and equals is not overridden, so two types created with the
    // same name are never equal.
    return new GLEventReceiverType(name);
  }

  /**
   * This (private) constructor is used to create an instance of a GLEventReceiverType.
   *
   * @param name
   *          The name for this event receiver type.
   */
  private GLEventReceiverType(final String name)
  {
    _name = name;
  }

  /**
   * Return the name of this event receiver type.
   *
   * @return The name of this event receiver type.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // The name is only for display; it plays no part in comparison.
    return _name;
  }
}
