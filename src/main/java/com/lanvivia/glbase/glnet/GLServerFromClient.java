/*
 * Abstract per-connection handler on the server side: GLServerSocket instantiates a subclass by
 * reflection and calls initialize, which builds a dedicated event thread and a GLSocket framed by
 * tag markers, then queues ETConnected. All socket and lifecycle events arrive through
 * processEvent on that thread, which records the connect time, unregisters from the owning server
 * and stops the thread on disconnect, and hands everything to the two abstract hooks. The setters
 * let a subclass replace the framing markers after connect; several of them require initialize to
 * have run, since they use _socket without a null check.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventEnums;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.GLLog;

import java.io.IOException;
import java.net.Socket;

public abstract class GLServerFromClient implements IGLEventReceiver {
   /**
    * Set when ETConnected is processed, in epoch milliseconds; 0 until then.
    */
   private long _connectTimeMillis;
   private GLEventThread _eventThread;
   /**
    * The base tag given to initialize; the set...MessageTag methods change the socket's markers
    * but not this value.
    */
   private String _originalMessageTag;
   private GLServerSocket _serverSocket;
   private GLSocket _socket;

   /**
    * Queues a normal-priority event; requires initialize to have created the event thread.
    */
   void addEvent(final GLEventType eventType) {
      _eventThread.addEvent(new GLEvent(IGLEventEnums.EGLPriority.Normal, eventType));
   }

   public void close() {
      if (_socket != null) {
         _socket.close();
      }
   }

   public void closeServerSocket() {
      if (_serverSocket != null) {
         _serverSocket.close();
      }
   }

   public long getConnectTimeMillis() {
      return _connectTimeMillis;
   }

   protected GLEventThread getEventThread() {
      return _eventThread;
   }

   public String getOriginalMessageTag() {
      return _originalMessageTag;
   }

   int getReceivedMessageCount() {
      return _socket.getReceivedMessageCount();
   }

   public GLSocket getSocket() {
      return _socket;
   }

   /**
    * Example: messageTag Net with both linefeed flags set builds the server markers <Net_s> and
    * </Net_s> plus a newline, and the client markers <Net_c> and </Net_c> plus a newline.
    * ETConnected is queued last, after _socket is assigned, so the first event already sees a
    * socket.
    */
   void initialize(final GLServerSocket serverSocket, final String serverType,
      final String messageTag, final boolean clientEndOfMessageLinefeed,
      final boolean serverEndOfMessageLinefeed, final Socket socket, final int maxBufferLength,
      final int maxBufferedNumberOfMessages, final int maxMessageLength,
      final int maxBufferedTotalBytes, final long statusCheckIntervalMillis,
      final long statusCheckTimeoutMillis, final boolean dumpMessages) throws IOException {
      _serverSocket = serverSocket;
      _originalMessageTag = messageTag;
      _eventThread =
         GLEventThread.create(serverType + "FromClient", this, maxBufferedNumberOfMessages + 10, 60);

      final String clientEndOfMessage =
         "</" + messageTag + "_c>" + (clientEndOfMessageLinefeed ? "\n" : "");
      final String serverEndOfMessage =
         "</" + messageTag + "_s>" + (serverEndOfMessageLinefeed ? "\n" : "");
      _socket =
         GLSocket.createSocketFromClient(this, serverType, socket, _eventThread, true, null, "<"
            + messageTag + "_s>", serverEndOfMessage, "<" + messageTag + "_c>",
            clientEndOfMessage, maxBufferLength, maxBufferedNumberOfMessages, maxMessageLength,
            maxBufferedTotalBytes, statusCheckIntervalMillis, statusCheckTimeoutMillis,
            dumpMessages);
      _eventThread.addEvent(IGLNetEnums.ETConnected);
   }

   public boolean isConnected() {
      if ((_socket != null) && _socket.isConnected()) {
         return true;
      }
      return false;
   }

   /**
    * Final so subclasses cannot bypass the bookkeeping. A disconnect is reported to the owning
    * server and ends this event thread only when a server socket is set; in both cases ETConnected
    * and ETDisconnected still reach processEventOther afterwards.
    */
   @Override
   public final boolean processEvent(final GLEvent event) {
      boolean result = false;
      final GLEventType eventType = event.getEventType();
      if (eventType == IGLNetEnums.ETMessageReceived) {
         result = processMessageReceived(event);
      } else {
         if ((_serverSocket != null) && (eventType == IGLNetEnums.ETDisconnected)) {
            _serverSocket.socketDisconnected(this);
            _eventThread.terminate();
         } else if (eventType == IGLNetEnums.ETConnected) {
            _connectTimeMillis = System.currentTimeMillis();
         }
         result = processEventOther(event);
      }
      return result;
   }

   protected abstract boolean processEventOther(GLEvent event);

   protected abstract boolean processMessageReceived(GLEvent event);

   public void setClientMessageTag(final String clientMessageTag,
      final boolean clientEndOfMessageLinefeed) {
      setClientMessageTag(clientMessageTag, clientEndOfMessageLinefeed, true);
   }

   /**
    * Sets the received-message markers. Example with tag Msg and linefeed true: XML mode gives
    * <Msg> and </Msg> plus a newline, while non-XML mode uses Msg itself as both start and end,
    * the end followed by a newline. A null or empty tag clears the start marker, leaves only the
    * optional newline as end marker and turns XML mode off. Ignored before initialize.
    */
   public void setClientMessageTag(final String clientMessageTag,
      final boolean clientEndOfMessageLinefeed, final boolean xmlMessages) {
      if (_socket != null) {
         if ((clientMessageTag == null) || (clientMessageTag.length() == 0)) {
            _socket.setStartOfReceivedMessage("");
            _socket.setEndOfReceivedMessage(clientEndOfMessageLinefeed ? "\n" : "");
            _socket.setXMLMessages(false);
         } else {
            if (xmlMessages) {
               _socket.setStartOfReceivedMessage("<" + clientMessageTag + ">");
               _socket.setEndOfReceivedMessage("</" + clientMessageTag + ">"
                  + (clientEndOfMessageLinefeed ? "\n" : ""));
               _socket.setXMLMessages(true);
            } else {
               _socket.setStartOfReceivedMessage(clientMessageTag);
               _socket.setEndOfReceivedMessage(clientMessageTag
                  + (clientEndOfMessageLinefeed ? "\n" : ""));
               _socket.setXMLMessages(false);
            }
         }
      }
   }

   public void setDumpMessages(final boolean dumpMessages) {
      _socket.setDumpMessages(dumpMessages);
   }

   public void setEndOfReceivedMessage(final String endOfReceivedMessage) {
      _socket.setEndOfReceivedMessage(endOfReceivedMessage);
   }

   public void setEndOfSentMessage(final String endOfSentMessage) {
      _socket.setEndOfSentMessage(endOfSentMessage);
   }

   public void setServerMessageTag(final String serverMessageTag,
      final boolean serverEndOfMessageLinefeed) {
      setServerMessageTag(serverMessageTag, serverEndOfMessageLinefeed, true);
   }

   /**
    * Same scheme for the sent-message markers, with addChevrons choosing the tag form; unlike the
    * client variant it leaves the XML flag unchanged.
    */
   public void setServerMessageTag(final String serverMessageTag,
      final boolean serverEndOfMessageLinefeed, final boolean addChevrons) {
      if (_socket != null) {
         if ((serverMessageTag == null) || (serverMessageTag.length() == 0)) {
            _socket.setStartOfSentMessage("");
            _socket.setEndOfSentMessage(serverEndOfMessageLinefeed ? "\n" : "");
         } else {
            if (addChevrons) {
               _socket.setStartOfSentMessage("<" + serverMessageTag + ">");
               _socket.setEndOfSentMessage("</" + serverMessageTag + ">"
                  + (serverEndOfMessageLinefeed ? "\n" : ""));
            } else {
               _socket.setStartOfSentMessage(serverMessageTag);
               _socket.setEndOfSentMessage(serverMessageTag
                  + (serverEndOfMessageLinefeed ? "\n" : ""));
            }
         }
      }
   }

   public void setStartOfReceivedMessage(final String startOfReceivedMessage) {
      _socket.setStartOfReceivedMessage(startOfReceivedMessage);
   }

   public void setStartOfSentMessage(final String startOfSentMessage) {
      _socket.setStartOfSentMessage(startOfSentMessage);
   }

   public void setStatusCheckResponseReceived(final boolean responseReceived) {
      _socket.setStatusCheckResponseReceived(responseReceived);
   }

   /**
    * Skips a null message or missing socket without notice; write failures are logged, not thrown,
    * so a broadcast loop goes on to the next client.
    */
   public void write(final CharSequence message) {
      try {
         if ((_socket != null) && (message != null)) {
            _socket.write(message);
         }
      } catch (final Exception exc) {
         GLLog.major("Write failed in ServerFromClient " + _socket, exc);
      }
   }
}
