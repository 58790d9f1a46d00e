/*
 * Declares the enums that name the network package's XML elements and attributes, the result of an
 * admin request, and the socket event types. Six event types join the SocketChannelEvents group,
 * while five are created without a group. All are built once when the class loads, in declaration
 * order, so the group exists before any type that names it.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.GLEventTypeGroup;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

/**
 * The {@code GLNetEnums} class contains enumerations that are used by the
 * classes in the {@code glnet} package.
 */
public final class GLNetEnums
{
    public static enum EGLAdminAttribute implements IGLXMLAttributeEnum
    {
        //@formatter:off
        Type,
        Unknown;
        //@formatter:on
    }

    public static enum EGLAdminElement implements IGLXMLElementEnum
    {
        @SuppressWarnings("unused")
        Admin;

        /**
         * Unlike EGLNetElement, which returns the constant name, this getTag returns null, so
         * Admin supplies no tag string.
         */
        @Override
        public String getTag()
        {
            return null;
        }
    }

    /**
     * The repeat interval is an instance field on a shared enum constant and starts at 0. A value
     * set through setMillisBetweenRepeats stays on that constant, such as Repeat, for every later
     * use until it is set again.
     */
    public static enum EGLAdminRequestResult
    {
        NotProcessed, Processed, Repeat;

        private int _millisBetweenRepeats;

        public int getMillisBetweenRepeats()
        {
            return _millisBetweenRepeats;
        }

        public void setMillisBetweenRepeats(final int millisBetweenRepeats)
        {
            _millisBetweenRepeats = millisBetweenRepeats;
        }
    }

    public static enum EGLNetAttribute implements IGLXMLAttributeEnum
    {
        //@formatter:off
        AdminPortFileDir,
        AdminPortFilePrefix,
        ClientEndOfMessageLinefeed,
        ClientMessageTag,
        ConnectMaxAttempts,
        ConnectTimeBetweenAttempts,
        ConnectTimeout,
        DumpMessages,
        Host,
        MessageTag,
        MessageType,
        Ports,
        Reconnect,
        ServerClass,
        ServerEndOfMessageLinefeed,
        ServerMessageTag,
        ServerPackage,
        ServerPorts,
        ServerType,
        StatusCheckIntervalMillis,
        StatusCheckReq,
        StatusCheckTimeoutMillis;
        //@formatter:on
    }

    public static enum EGLNetElement implements IGLXMLElementEnum
    {
        //@formatter:off
        Request,
        Response,
        Servers;
        //@formatter:on

        @Override
        public String getTag()
        {
            // The tag is the constant name itself, so Servers yields "Servers".
            return name();
        }
    }

    //@formatter:off
    public static final GLEventTypeGroup SocketChannelEvents = GLEventTypeGroup.create("GLSocketChannel");

    /**
     * Passing SocketChannelEvents places the type in that group. The group is declared earlier in
     * the class, so it is already initialised when these calls run.
     */
    public static final GLEventType ETConnected                = GLEventType.create("Connected",                SocketChannelEvents);
    public static final GLEventType ETConnectFailed            = GLEventType.create("ConnectFailed",            SocketChannelEvents);
    public static final GLEventType ETDisconnected             = GLEventType.create("Disconnected",             SocketChannelEvents);
    public static final GLEventType ETException                = GLEventType.create("Exception",                SocketChannelEvents);
    public static final GLEventType ETMessageReceived          = GLEventType.create("MessageReceived",          SocketChannelEvents);

    /**
     * Types from here through Write are created without a group.
     */
    public static final GLEventType ETReadDataAvailable        = GLEventType.create("ReadDataAvailable");
    public static final GLEventType ETSendStatusCheck          = GLEventType.create("SendStatusCheck");
    public static final GLEventType ETSocketRequestedReconnect = GLEventType.create("SocketRequestedReconnect");
    public static final GLEventType ETStatusCheckFailed        = GLEventType.create("StatusCheckFailed");
    public static final GLEventType ETWrite                    = GLEventType.create("Write");
    /**
     * WriteRequest joins the group even though it is declared after the ungrouped types; grouping
     * depends only on the second argument, not on position.
     */
    public static final GLEventType ETWriteRequest             = GLEventType.create("WriteRequest",             SocketChannelEvents);
    //@formatter:on
}
