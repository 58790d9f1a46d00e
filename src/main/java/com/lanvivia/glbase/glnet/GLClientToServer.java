/*
 * Builds and runs the client end of a framed, tag-delimited text connection to a server, described
 * by an XML config element. create finds the server element, reflectively instantiates the
 * subclass the element names, gives it its own event thread, and calls initialize. initialize
 * reads the attributes, lets the subclass override buffer limits through public static int fields,
 * and opens a GLSocket that queues its events back to this object. processEvent logs and counts
 * socket lifecycle events, rebuilds everything on a requested reconnect, and then offers each
 * event to the subclass hooks and finally to the outside receiver. write and writeSync send
 * through the socket, and the tag setters reframe it while it is live.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventEnums;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLRangeSet;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.GLReflectUtil;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used in conjunction with client to server messaging where the client end of the connection is written to do a specific function.
 * In this case, the client functionality is implemented in the sub-classed version of GLClientToServer, and this class sits on the client side of
 * the connection, handling connection maintenance and communications.
 */
public abstract class GLClientToServer implements IGLEventReceiver, IGLSyncKeyProvider {
   /**
    * Limit defaults, used when the subclass declares no public static int field of the matching
    * name (see getSettingsFromClientToServer).
    */
   private static final int DefaultMaxBufferedNumberOfMessages = 1000;
   private static final int DefaultMaxBufferedTotalBytes = 100000;
   private static final int DefaultMaxBufferLength = 20000;
   private static final int DefaultMaxMessageLength = 10000;
   /**
    * Connection defaults, used when the ConnectTimeBetweenAttempts or ConnectTimeout attribute is
    * absent.
    */
   private static final int DefaultConnectTimeBetweenAttempts = 10000;
   private static final int DefaultConnectTimeout = 5000;
   private static final int DefaultSyncTimeoutMillis = 20000;
   static {
      GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glnet.GLClientToServer");
   }
   /**
    * Created in create before initialize, with this object as its receiver, and handed to the
    * socket so socket events come back to processEvent.
    */
   protected GLEventThread _eventThread;
   protected String _hostName;
   private String _name;
   private String _clientMessageTag;
   private boolean _clientEndOfMessageLinefeed;
   private boolean _dumpMessages;
   private GLRangeSet _portSet;
   private boolean _reconnectAfterDisconnect;
   private int _maxBufferLength;
   private int _maxBufferedNumberOfMessages;
   private int _maxBufferedTotalBytes;
   private int _maxMessageLength;
   private int _syncTimeoutMillis;
   private int _connectTimeoutMillis;
   private String _serverType;
   private String _serverMessageTag;
   private boolean _serverEndOfMessageLinefeed;
   private int _connectMaxFailedAttempts;
   private int _connectTimeBetweenAttemptsMillis;
   private int _receivedMessageCount;
   private int _successfulConnects;
   private GLSocket _socket;
   private long _statusCheckIntervalMillis;
   private long _statusCheckTimeoutMillis;
   private IGLEventReceiver _eventReceiver;
   protected GLXMLElement _configElement;

   /**
    * The public method used to create an instance of a particular type of client to server interface.
    */
   public static GLClientToServer create(final String name, final IGLEventReceiver eventReceiver) {
      // Takes the Servers element from the global configuration.
      return create(name, GLConfig.getConfigElement("Servers"), eventReceiver);
   }

   /**
    * The public method used to create an instance of a particular type of client to server interface.
    */
   public static GLClientToServer create(final String name, final GLXML xml, final IGLEventReceiver eventReceiver) {
      GLXMLElement serversGLXMLElement = null;

      // Accepts either a document whose top element is Servers or one where Servers is nested
      // further down; the tag match ignores case.
      if (xml.getTopElement().getTag().equalsIgnoreCase(IGLNetEnums.EGLNetElement.Servers.getTag())) {
         serversGLXMLElement = xml.getTopElement();
      } else {
         serversGLXMLElement = xml.getFirstElementUsingTag(IGLNetEnums.EGLNetElement.Servers);
      }
      return create(name, serversGLXMLElement, eventReceiver);
   }

   /**
    * The public method used to create an instance of a particular type of client to server interface.
    */
   public static GLClientToServer create(final String name, final GLXMLElement serversElement, final IGLEventReceiver eventReceiver) {
      GLClientToServer result = null;

      try {
         GLXMLElement serverElement;
         // The name may match the passed element itself; otherwise the first child with that tag
         // is used, e.g. name "Quote" picks the Quote child of Servers.
         if (serversElement.getTag().equalsIgnoreCase(name)) {
            serverElement = serversElement;
         } else {
            serverElement = serversElement.getFirstChildElementUsingTag(name);
         }
         // Both null and the NullElement sentinel mean there is no entry for this name.
         if (serverElement != null && serverElement != GLXMLElement.NullElement) {
            result = GLClientToServer.createClientToServer(serverElement);
            if (result != null) {
               // The thread must exist before initialize, which renames it, sets its queue limit
               // and passes it to the socket.
               result._eventThread = GLEventThread.create("ClientToServer:" + name + " event thread", result, 1000, 60);
               result.initialize(serverElement, eventReceiver);
            }
         }
         if (result == null) {
            GLLog.major("Failed to create a connection to the server for " + name + " (is there an entry in the configuration file?)");
         }
      } catch (final ClassCastException cce) {
         // Raised when the reflectively created object is not a GLClientToServer.
         GLLog.major("Class cast error creating client to server for " + name + " (does the \"ToServer\" class extend GLClientToServer?)", cce);
      } catch (final Exception e) {
         GLLog.major("Failure creating client to server for " + name, e);
      }
      // A client that got no socket (no valid Ports, or initialize threw) is not handed out, and
      // its event thread is ended.
      if (result != null && result._socket == null) {
         result._eventThread.terminate();
         result = null;
      }
      return result;
   }

   @SuppressWarnings("unchecked")
   private static GLClientToServer createClientToServer(final GLXMLElement serverElement) throws Exception {
      // A null class, meaning no class was found, is logged and yields null, so create reports a
      // missing entry.
      final Class<GLClientToServer> clientToServerClass = GLClientToServer.getClientToServerClass(serverElement);
      if (clientToServerClass == null) {
         GLLog.major("====> Error finding class for client to server:" + serverElement.toString());
         return null;
      }
      // Needs an accessible no-argument constructor; reflection failures propagate to create's
      // catch blocks.
      return clientToServerClass.newInstance();
   }

   @SuppressWarnings("unchecked")
   private static Class<GLClientToServer> getClientToServerClass(final GLXMLElement serverElement) {
      // The package falls back to GLUtil.getPackageName() and the class to ServerType plus
      // "ToServer"; e.g. ServerType "Quote" with no ServerClass resolves class "QuoteToServer".
      String packageName = serverElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerPackage);
      if (StringUtils.isBlank(packageName)) {
         packageName = GLUtil.getPackageName();
      }
      String className = serverElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerClass);
      if (StringUtils.isBlank(className)) {
         className = serverElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerType) + "ToServer";
      }
      return (Class<GLClientToServer>) GLReflectUtil.getClass(packageName, className);
   }

   /**
    * Posts a Normal-priority event of the given type to this client's own thread, so it reaches
    * processEvent.
    */
   void addEvent(final GLEventType eventType) {
      _eventThread.addEvent(new GLEvent(IGLEventEnums.EGLPriority.Normal, eventType));
   }

   /**
    * @return the configElement
    */
   public GLXMLElement getConfigElement() {
      return _configElement;
   }

   /**
    * @return the name
    */
   public String getName() {
      return _name;
   }

   /**
    * This method is used to update internal settings based on the settings set in the class specific extension of GLClientToServer. If that class
    * specifies a static integer value for the desired field, it will be used as long as that field is public.
    */
   private void getSettingsFromClientToServer() {
      // Each limit is read from a public static int of the same name on the subclass, e.g. a
      // subclass declaring MaxMessageLength = 50000 gets 50000 and keeps the defaults for the
      // rest; if reading throws partway, the fields not yet reached keep their earlier values
      // (zero on the first call).
      try {
         final Class<GLClientToServer> clientToServerClass = GLClientToServer.getClientToServerClass(_configElement);
         _maxBufferedNumberOfMessages = GLReflectUtil.getStaticFieldInt(clientToServerClass, "MaxBufferedNumberOfMessages",
               DefaultMaxBufferedNumberOfMessages);
         _maxBufferedTotalBytes = GLReflectUtil.getStaticFieldInt(clientToServerClass, "MaxBufferedTotalBytes", DefaultMaxBufferedTotalBytes);
         _maxBufferLength = GLReflectUtil.getStaticFieldInt(clientToServerClass, "MaxBufferLength", DefaultMaxBufferLength);
         _maxMessageLength = GLReflectUtil.getStaticFieldInt(clientToServerClass, "MaxMessageLength", DefaultMaxMessageLength);
         _syncTimeoutMillis = GLReflectUtil.getStaticFieldInt(clientToServerClass, "SyncTimeoutMillis", DefaultSyncTimeoutMillis);
      } catch (final Exception e) {
         GLLog.major("Error in client to server class message parameters ... are they public?", e);
      }
   }

   /**
    * Runs from create and again on every ETSocketRequestedReconnect, each time rereading the
    * config and building a new socket.
    */
   private void initialize(final GLXMLElement clientToServerXMLElement, final IGLEventReceiver eventReceiver) {
      _configElement = clientToServerXMLElement;
      _eventReceiver = eventReceiver;
      // When the Ports attribute is missing or empty no socket is created, and create hands out no
      // client.
      if (loadConfigValues()) {
         // Must follow loadConfigValues and the assignment of _configElement, because the subclass
         // is resolved from that element.
         getSettingsFromClientToServer();
         // Counters restart here, so after a requested reconnect the next Connected event logs
         // "Connected" rather than "Reconnected".
         _receivedMessageCount = 0;
         _successfulConnects = 0;
         _eventThread.setEventThreadName(_name + "ToServer");
         // Leaves ten queue slots beyond the message limit, e.g. 1010 with the default of 1000.
         _eventThread.setMaxPendingEvents(_maxBufferedNumberOfMessages + 10);
         //
         // Start the socket connection.
         //
         _socket = GLSocket.createSocketToServer(this, _name, _hostName, _portSet, _reconnectAfterDisconnect, _connectTimeoutMillis, _connectMaxFailedAttempts,
               _connectTimeBetweenAttemptsMillis, _eventThread, true, this, "<" + _clientMessageTag + ">", "</" + _clientMessageTag + ">"
                     + (_clientEndOfMessageLinefeed ? '\n' : ""), "<" + _serverMessageTag + ">", "</" + _serverMessageTag + ">"
                           + (_serverEndOfMessageLinefeed ? '\n' : ""),
               _maxBufferLength, _maxBufferedNumberOfMessages, _maxMessageLength, _maxBufferedTotalBytes, _statusCheckIntervalMillis,
               _statusCheckTimeoutMillis, _dumpMessages);
      }
   }

   /**
    * Delegates to the socket, which every client returned by create has.
    */
   public boolean isConnected() {
      return _socket.isConnected();
   }

   /**
    * This method is used to update the local variables based on values in the configuration file.
    */
   private boolean loadConfigValues() {
      boolean result = true;

      // The element's tag is the client's name, used in logs and in the thread name
      // "<name>ToServer".
      _name = _configElement.getTag();
      _serverType = _configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerType);
      // MessageTag defaults to ServerType and is used only when an explicit client or server tag
      // is blank.
      final String messageTag = _configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.MessageTag, _serverType);
      // On the first load _socket is still null, so these setters only store the tag; on a
      // reinitialize they also reframe the existing socket.
      setClientMessageTag(_configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ClientMessageTag));
      _clientEndOfMessageLinefeed = _configElement.attributeAsBoolean(IGLNetEnums.EGLNetAttribute.ClientEndOfMessageLinefeed);
      setServerMessageTag(_configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerMessageTag));
      _serverEndOfMessageLinefeed = _configElement.attributeAsBoolean(IGLNetEnums.EGLNetAttribute.ServerEndOfMessageLinefeed);
      _hostName = _configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.Host, "localhost");
      final String ports = _configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.Ports);
      // Ports is parsed as a range set; an empty set fails validation below.
      _portSet = new GLRangeSet(ports);
      // Reconnect defaults to true, ConnectMaxAttempts to 0 and Host to "localhost" when absent.
      _reconnectAfterDisconnect = _configElement.attributeAsBoolean(IGLNetEnums.EGLNetAttribute.Reconnect, true);
      _connectTimeoutMillis = _configElement.attributeAsInt(IGLNetEnums.EGLNetAttribute.ConnectTimeout, DefaultConnectTimeout);
      _connectMaxFailedAttempts = _configElement.attributeAsInt(IGLNetEnums.EGLNetAttribute.ConnectMaxAttempts, 0);
      _connectTimeBetweenAttemptsMillis = _configElement.attributeAsInt(IGLNetEnums.EGLNetAttribute.ConnectTimeBetweenAttempts,
            DefaultConnectTimeBetweenAttempts);
      _dumpMessages = _configElement.attributeAsBoolean(IGLNetEnums.EGLNetAttribute.DumpMessages);
      // Status-check timing uses no explicit default here, unlike the other numeric attributes.
      _statusCheckIntervalMillis = _configElement.attributeAsLong(IGLNetEnums.EGLNetAttribute.StatusCheckIntervalMillis);
      _statusCheckTimeoutMillis = _configElement.attributeAsLong(IGLNetEnums.EGLNetAttribute.StatusCheckTimeoutMillis);
      if (StringUtils.isBlank(_clientMessageTag)) {
         // Example: MessageTag "Quote" with no ClientMessageTag gives client tag "Quote_c", and
         // likewise "Quote_s" for the server.
         setClientMessageTag(messageTag + "_c");
      }
      if (StringUtils.isBlank(_serverMessageTag)) {
         setServerMessageTag(messageTag + "_s");
      }
      // Ports is the only attribute validated; a false result stops initialize before any socket
      // is made.
      if (_portSet == null || _portSet.isEmpty()) {
         result = false;
         GLLog.major("Invalid or missing Ports attribute in:" + _configElement.toString());
      }
      return result;
   }

   /**
    * This method processes events from the socket channel, so if no events are marked as processed, this method will pass them along to the
    * subclass-specific event processing.
    */
   @Override
   public final boolean processEvent(final GLEvent event) {
      boolean result = false;

      // Socket channel events are mapped to EGLSocketChannelEventType and only logged or counted;
      // none of them sets result.
      if (event.getEventType().getEventTypeGroup() == IGLNetEnums.SocketChannelEvents) {
         final EGLSocketChannelEventType socketChannelEventType = EGLSocketChannelEventType.lookup(event.getEventType());
         switch (socketChannelEventType) {
            case Connected:
               // _successfulConnects chooses between the "Connected" and "Reconnected" wording and
               // is bumped after logging.
               GLLog.infoSummary((_successfulConnects > 0 ? "Reconnected to " : "Connected to ") + _socket.getHostName() + ":" + _socket.getCurrentPort());
               _successfulConnects++;
               break;
            case ConnectFailed:
               GLLog.major("Connection to " + _socket.getHostName() + ":" + _socket.getCurrentPort() + " failed");
               break;
            case Disconnected:
               GLLog.major("Connection to " + _socket.getHostName() + ":" + _socket.getCurrentPort() + " disconnected");
               break;
            case Exception:
               GLLog.major("Exception on connection to " + _socket.getHostName() + ":" + _socket.getCurrentPort() + "-->" + event.getEventObject());
               break;
            case MessageReceived:
               _receivedMessageCount++;
               break;
            case WriteRequest:
               GLLog.major("Unexpected WriteRequest event received:" + event.toString());
               break;
            case Unknown:
               GLLog.major("Unknown socket channel event type:" + event.getEventType().getName());
               break;
         }
      } else if (event.getEventType() == IGLNetEnums.ETSocketRequestedReconnect) {
         // Rebuilds the whole client, including a fresh socket, from the stored element and
         // receiver.
         initialize(_configElement, _eventReceiver);
      }
      // result is still false here, so every event, socket channel events included, goes on to the
      // subclass hooks.
      if (!result) {
         // ETMessageReceived goes to processMessageReceived; every other type goes to
         // processEventOther.
         if (event.getEventType() == IGLNetEnums.ETMessageReceived) {
            result = processMessageReceived(event);
         } else {
            result = processEventOther(event);
         }
         // The outside receiver sees the event only when the subclass returned false and a
         // receiver was given; its return value is not used.
         if (!result && _eventReceiver != null) {
            _eventReceiver.processEvent(event);
         }
      }
      return result;
   }

   /**
    * Subclass hook for non-message events; return true to keep the event from the outside
    * receiver.
    */
   protected abstract boolean processEventOther(GLEvent event);

   /**
    * Subclass hook for received messages; the same true/false rule applies.
    */
   protected abstract boolean processMessageReceived(GLEvent event);

   /**
    * Only closes the current socket; any new connection is left to the socket and the events it
    * raises.
    */
   protected void reconnect() {
      if (_socket != null) {
         _socket.close();
      }
   }

   public void setClientMessageTag(final String clientMessageTag) {
      setClientMessageTag(clientMessageTag, true);
   }

   /**
    * An empty or null tag gives no start marker and an end marker of just "\n" or ""; with
    * addChevrons false the raw tag is both markers, e.g. "|" gives start "|" and end "|\n" when
    * the linefeed flag is set.
    */
   public void setClientMessageTag(final String clientMessageTag, final boolean addChevrons) {
      _clientMessageTag = clientMessageTag;
      if (_socket != null) {
         if (clientMessageTag == null || clientMessageTag.length() == 0) {
            _socket.setStartOfSentMessage("");
            _socket.setEndOfSentMessage(_clientEndOfMessageLinefeed ? "\n" : "");
         } else if (addChevrons) {
            _socket.setStartOfSentMessage("<" + _clientMessageTag + ">");
            _socket.setEndOfSentMessage("</" + _clientMessageTag + ">" + (_clientEndOfMessageLinefeed ? "\n" : ""));
         } else {
            _socket.setStartOfSentMessage(_clientMessageTag);
            _socket.setEndOfSentMessage(_clientMessageTag + (_clientEndOfMessageLinefeed ? "\n" : ""));
         }
      }
   }

   public void setDumpMessages(final boolean dumpMessages) {
      _socket.setDumpMessages(dumpMessages);
   }

   /**
    * These pass-throughs change a single marker on the socket without touching the tag fields, so
    * a later tag setter or reinitialize overwrites them; they also require a socket.
    */
   public void setEndOfReceivedMessage(final String endOfReceivedMessage) {
      _socket.setEndOfReceivedMessage(endOfReceivedMessage);
   }

   public void setEndOfSentMessage(final String endOfSentMessage) {
      _socket.setEndOfSentMessage(endOfSentMessage);
   }

   /**
    * Only stores the flag; it takes effect at the next setServerMessageTag call or initialize.
    */
   public void setServerEndOfMessageLinefeed(final boolean serverEndOfMessageLinefeed) {
      _serverEndOfMessageLinefeed = serverEndOfMessageLinefeed;
   }

   public void setServerMessageTag(final String serverMessageTag) {
      setServerMessageTag(serverMessageTag, true);
   }

   /**
    * Mirrors setClientMessageTag for the received direction, using _serverEndOfMessageLinefeed.
    */
   public void setServerMessageTag(final String serverMessageTag, final boolean addChevrons) {
      _serverMessageTag = serverMessageTag;
      if (_socket != null) {
         if (serverMessageTag == null || serverMessageTag.length() == 0) {
            _socket.setStartOfReceivedMessage("");
            _socket.setEndOfReceivedMessage(_serverEndOfMessageLinefeed ? "\n" : "");
         } else if (addChevrons) {
            _socket.setStartOfReceivedMessage("<" + _serverMessageTag + ">");
            _socket.setEndOfReceivedMessage("</" + _serverMessageTag + ">" + (_serverEndOfMessageLinefeed ? '\n' : ""));
         } else {
            _socket.setStartOfReceivedMessage(_serverMessageTag);
            _socket.setEndOfReceivedMessage(_serverMessageTag + (_serverEndOfMessageLinefeed ? '\n' : ""));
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
    * Write a message to the server asynchronously and do not wait for a response.
    */
   public void write(final CharSequence message) {
      // A null message or a missing socket is silently dropped.
      if (_socket != null && message != null) {
         _socket.write(message);
      }
   }

   /**
    * Write a message to the server synchronously and wait for a response.
    */
   public GLEvent writeSync(final CharSequence message, final String syncKey) {
      GLEvent result = null;
      if (_socket != null && message != null) {
         // Waits up to _syncTimeoutMillis (default 20000, or the subclass's SyncTimeoutMillis);
         // returns null when there is no socket or message.
         result = _socket.writeSync(message, syncKey, _syncTimeoutMillis);
      }
      return result;
   }
}
