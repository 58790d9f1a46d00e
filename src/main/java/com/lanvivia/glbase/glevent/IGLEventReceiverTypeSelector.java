package com.lanvivia.glbase.glevent;

public interface IGLEventReceiverTypeSelector
{
    /**
     * @param event - the event whose EventReceiverType is to be returned
     * @return - the event receiver type for the pass event
     */
    GLEventReceiverType selectEventReceiverType(GLEvent event);
}
