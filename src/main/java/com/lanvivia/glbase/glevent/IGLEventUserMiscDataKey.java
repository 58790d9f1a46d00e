package com.lanvivia.glbase.glevent;

/**
 * <p>
 * Marker interface for enums that provide keys for accessing user data stored with an event.
 */
public interface IGLEventUserMiscDataKey
{
}
