/*
 * Holds the networking package's shared constants. These are event types, some grouped under one
 * socket-channel event group, plus enums naming the XML elements and attributes for admin and
 * network settings and the outcomes of an admin request. Interface fields are implicitly public,
 * static and final, and are created when the interface is first initialized.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.GLEventTypeGroup;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

public interface IGLNetEnums {
	/**
	 * Created first because the grouped event types below pass it to GLEventType.create, and
	 * interface field initializers run in textual order.
	 */
	static GLEventTypeGroup	SocketChannelEvents	= GLEventTypeGroup.create("GLSocketChannel");
	static GLEventType		ETConnected			= GLEventType.create("Connected", IGLNetEnums.SocketChannelEvents);
	static GLEventType		ETConnectFailed		= GLEventType.create("ConnectFailed", IGLNetEnums.SocketChannelEvents);
	static GLEventType		ETDisconnected		= GLEventType.create("Disconnected", IGLNetEnums.SocketChannelEvents);
	static GLEventType		ETException			= GLEventType.create("Exception", IGLNetEnums.SocketChannelEvents);
	static GLEventType		ETMessageReceived	= GLEventType.create("MessageReceived", IGLNetEnums.SocketChannelEvents);
	/**
	 * These five types are created without a group, unlike the six that pass SocketChannelEvents.
	 */
	static GLEventType		ETReadDataAvailable	= GLEventType.create("ReadDataAvailable");
	static GLEventType		ETSendStatusCheck	= GLEventType.create("SendStatusCheck");
	static GLEventType		ETSocketRequestedReconnect	= GLEventType.create("SocketRequestedReconnect");
	static GLEventType		ETStatusCheckFailed	= GLEventType.create("StatusCheckFailed");
	static GLEventType		ETWrite				= GLEventType.create("Write");
	static GLEventType		ETWriteRequest		= GLEventType.create("WriteRequest", IGLNetEnums.SocketChannelEvents);

	public enum EGLAdminAttribute implements IGLXMLAttributeEnum {
		Type,
		Unknown
	}

	public enum EGLAdminElement implements IGLXMLElementEnum {
		Admin;

		@Override
		public String getTag() {
			return null;
		}
	}

	public enum EGLAdminRequestResult {
		NotProcessed,
		Processed,
		Repeat;

		/**
		 * Each enum constant is a single shared instance, so a delay set on Repeat is seen by
		 * every holder of Repeat until it is set again; it starts at 0.
		 */
		private int _millisBetweenRepeats;

		public int getMillisBetweenRepeats() {
			return _millisBetweenRepeats;
		}

		public void setMillisBetweenRepeats(final int millisBetweenRepeats) {
			_millisBetweenRepeats = millisBetweenRepeats;
		}
	}

	public enum EGLNetAttribute implements IGLXMLAttributeEnum {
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
		StatusCheckTimeoutMillis
	}

	public enum EGLNetElement implements IGLXMLElementEnum {
		Request,
		Response,
		Servers;

		@Override
		public String getTag() {
			// The tag is the constant's own name; for example, Request gives "Request".
			return name();
		}
	}
}
