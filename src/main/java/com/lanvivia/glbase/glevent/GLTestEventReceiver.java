/*
 * Test receiver that logs each event's type together with the name given at construction, and
 * returns true for every event it is handed.
 */
package com.lanvivia.glbase.glevent;

import com.lanvivia.glbase.gllib.GLLog;

public class GLTestEventReceiver implements IGLEventReceiver
{
    private final String _name;

    public GLTestEventReceiver(String name)
    {
        _name = name;
    }

    /* (non-Javadoc)
     * @see com.lanvivia.glbase.glevent.IGLEventReceiver#processEvent(com.lanvivia.glbase.glevent.GLEvent)
     */
    @Override
    public boolean processEvent(final GLEvent event)
    {
        GLLog.debug("Got " + event.getEventType() + " in " + _name);
        return true;
    }
}
