/*
 * Test selector that picks no receiver: every event gets null.
 */
package com.lanvivia.glbase.glevent;

public class GLTestEventReceiverSelector implements IGLEventReceiverSelector
{
    @Override
    public IGLEventReceiver selectEventReceiver(final GLEvent event)
    {
        return null;
    }
}
