package com.lanvivia.glbase.glevent;

public interface IGLEventReceiver
{
    /**
     * @param event is a GLEvent object that is to be processed by the receiver
     */
    boolean processEvent(GLEvent event);
}
