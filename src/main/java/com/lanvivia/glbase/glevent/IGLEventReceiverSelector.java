package com.lanvivia.glbase.glevent;

public interface IGLEventReceiverSelector
{
    /**
     * @param event - the event to be processed
     * @return - the receiver to process the passes event
     */
    IGLEventReceiver selectEventReceiver(GLEvent event);
}
