/*
 * Listening server that binds the first free port from a configured port set and accepts
 * connections on its own thread. Each accepted socket gets a new instance of a handler class found
 * by reflection as the server type plus FromClient in the given package. The handler is
 * initialized with this server's framing and buffer settings and kept in a copy-on-write list
 * until it reports disconnect through socketDisconnected; the list backs broadcast and the
 * received-message total. The thread registers with GLThreadMonitor and exposes a locked-time
 * deadline while a connection is being set up.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLThreadMonitor;
import com.lanvivia.glbase.glevent.IGLMonitoredThread;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLRangeSet;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.GLReflectUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GLServerSocket implements IGLMonitoredThread, Thread.UncaughtExceptionHandler {
   /**
    * Used when a caller passes zero or a negative accept time; GLNetMain passes 0 and so gets 2000
    * ms.
    */
   private static long _DefaultMaxAcceptTimeMillis = 2000;
   private final boolean _clientEndOfMessageLinefeed;
   private int _currentPort;
   private final boolean _dumpMessages;
   private Class<GLServerFromClient> _fromClientClass;
   /**
    * Deadline for handing off one accepted connection: now plus _maxAcceptTimeMillis during setup,
    * Long.MAX_VALUE afterwards, and 0 before the first connection.
    */
   private long _lockedThreadTimeMillis;
   private long _maxAcceptTimeMillis;
   private final int _maxBufferedNumberOfMessages;
   private final int _maxBufferedTotalBytes;
   private final int _maxBufferLength;
   private final int _maxMessageLength;
   private final String _messageTag;
   /**
    * Volatile because close can clear it from another thread while run reads it.
    */
   private volatile boolean _running;
   private final boolean _serverEndOfMessageLinefeed;
   private final List<GLServerFromClient> _serverFromClientList;
   private final String _serverPackage;
   private final GLRangeSet _serverPortSet;
   private ServerSocket _serverSocket;
   private final String _serverType;
   private final long _statusCheckIntervalMillis;
   private final long _statusCheckTimeoutMillis;

   /**
    * When ports are given, binding happens in the constructor, before the accept thread starts, so
    * the port is chosen by the time this returns. Returns null, after logging, when construction
    * throws IOException; the thread's uncaught exceptions go to uncaughtException.
    */
   public static GLServerSocket create(final String serverType, final String serverPackage,
      final String messageTag, final boolean clientEndOfMessageLinefeed,
      final boolean serverEndOfMessageLinefeed, final GLRangeSet portSet,
      final long maxAcceptTimeMillis, final int maxBufferLength,
      final int maxBufferedNumberOfMessages, final int maxMessageLength,
      final int maxBufferedTotalBytes, final long statusCheckIntervalMillis,
      final long statusCheckTimeoutMillis, final boolean dumpMessages) {
      GLServerSocket result = null;
      try {
         result =
            new GLServerSocket(serverType, serverPackage, messageTag, clientEndOfMessageLinefeed,
               serverEndOfMessageLinefeed, portSet, maxAcceptTimeMillis, maxBufferLength,
               maxBufferedNumberOfMessages, maxMessageLength, maxBufferedTotalBytes,
               statusCheckIntervalMillis, statusCheckTimeoutMillis, dumpMessages);
         final Thread serverSocketThread =
            new Thread(result, serverType + "ServerSocket");
         serverSocketThread.setUncaughtExceptionHandler(result);
         serverSocketThread.start();
      } catch (final IOException ioe) {
         GLLog.major(
            "Socket creation failed for " + serverType + " (ports:" + portSet.toString() + ")",
            ioe);
         result = null;
      }
      return result;
   }

   private GLServerSocket(final String serverType, final String serverPackage,
      final String messageTag, final boolean clientEndOfMessageLinefeed,
      final boolean serverEndOfMessageLinefeed, final GLRangeSet serverPortSet,
      final long maxAcceptTimeMillis, final int maxBufferLength,
      final int maxBufferedNumberOfMessages, final int maxMessageLength,
      final int maxBufferedTotalBytes, final long statusCheckIntervalMillis,
      final long statusCheckTimeoutMillis, final boolean dumpMessages) throws IOException {
      _serverType = serverType;
      _serverPackage = serverPackage;
      _messageTag = messageTag;
      _clientEndOfMessageLinefeed = clientEndOfMessageLinefeed;
      _serverEndOfMessageLinefeed = serverEndOfMessageLinefeed;
      _serverPortSet = serverPortSet;
      _maxAcceptTimeMillis = maxAcceptTimeMillis;
      _maxBufferLength = maxBufferLength;
      _maxBufferedNumberOfMessages = maxBufferedNumberOfMessages;
      _maxMessageLength = maxMessageLength;
      _maxBufferedTotalBytes = maxBufferedTotalBytes;
      _statusCheckIntervalMillis = statusCheckIntervalMillis;
      _statusCheckTimeoutMillis = statusCheckTimeoutMillis;
      _dumpMessages = dumpMessages;

      if (_maxAcceptTimeMillis <= 0) {
         _maxAcceptTimeMillis = _DefaultMaxAcceptTimeMillis;
      }
      setServerFromClientClass();
      _serverFromClientList = new CopyOnWriteArrayList<GLServerFromClient>();
      // With no ports the server socket stays null, and run then skips the accept loop.
      if ((_serverPortSet == null) || _serverPortSet.isEmpty()) {
         GLLog.major("No ports for server:" + serverType);
      } else {
         createServerSocket();
      }
   }

   public void broadcast(final CharSequence message) {
      // The list is a copy-on-write list, so the accept thread and disconnect handlers may change
      // it while this loop is iterating.
      for (final GLServerFromClient serverFromClient : _serverFromClientList) {
         serverFromClient.write(message);
      }
   }

   void close() {
      if (_serverSocket != null) {
         // Clears the flag and closes the socket so that a blocked accept returns.
         _running = false;
         try {
            _serverSocket.close();
         } catch (final IOException ioe) { // ignore
         }
      }
   }

   /**
    * The reflected class needs an accessible no-argument constructor for newInstance. The handler
    * joins the list only after initialize succeeds, so a failed setup never appears in broadcast.
    */
   private void createServerFromClient(final Socket socket) throws Exception {
      GLLog.infoDetail("Connection to " + getName() + " received on server port " + _currentPort
         + " from " + socket.getRemoteSocketAddress().toString());
      final GLServerFromClient serverFromClient = _fromClientClass.newInstance();
      serverFromClient.initialize(this, _serverType, _messageTag, _clientEndOfMessageLinefeed,
         _serverEndOfMessageLinefeed, socket, _maxBufferLength, _maxBufferedNumberOfMessages,
         _maxMessageLength, _maxBufferedTotalBytes, _statusCheckIntervalMillis,
         _statusCheckTimeoutMillis, _dumpMessages);
      _serverFromClientList.add(serverFromClient);
   }

   /**
    * Tries ports in ascending order from _currentPort, or from the first port when it is 0,
    * creating a fresh ServerSocket for each attempt. Example with ports 4000-4002 and 4000 busy:
    * the bind fails, higher(4000) gives 4001, and the loop retries there. After the last port
    * fails it logs, sleeps 10 s and resets to 0 to start again from the first port, so the loop
    * runs until some bind succeeds.
    */
   private void createServerSocket() throws IOException {
      IOException bindException = null;
      do {
         if (_currentPort == 0) {
            _currentPort = _serverPortSet.first();
         }
         try {
            final SocketAddress socketAddress = new InetSocketAddress(_currentPort);
            _serverSocket = new ServerSocket();
            _serverSocket.bind(socketAddress);
         } catch (final IOException ioe) {
            bindException = ioe;
         }
         if (!_serverSocket.isBound()) {
            final Integer nextPort = _serverPortSet.higher(_currentPort);
            if (nextPort == null) {
               GLLog.major("Failed to find an available socket for:" + _serverType + " (using ports:"
                  + _serverPortSet + ") ... waiting 10 seconds before retry");
               GLUtil.sleep(10000);
            }
            _currentPort = (nextPort == null) ? 0 : nextPort;
         }
      } while (!_serverSocket.isBound());
      if (!_serverSocket.isBound()) {
         throw (bindException == null) ? new IOException("IO Exception") : bindException;
      }
   }

   int getCurrentPort() {
      return _currentPort;
   }

   @Override
   public long getLockedThreadTimeMillis() {
      return _lockedThreadTimeMillis;
   }

   public String getMessageTag() {
      return _messageTag;
   }

   /**
    * Strips a leading GL for log text: GLNet becomes Net, while Admin stays Admin.
    */
   public String getName() {
      return _serverType.startsWith("GL") ? _serverType.substring(2) : _serverType;
   }

   /**
    * Sums the per-connection counts of clients still in the list, so disconnected clients no
    * longer contribute.
    */
   public int getReceivedMessageCount() {
      int result = 0;
      for (final GLServerFromClient serverFromClient : _serverFromClientList) {
         result += serverFromClient.getReceivedMessageCount();
      }
      return result;
   }

   @Override
   public String getThreadName() {
      return getName() + "ServerSocket";
   }

   /**
    * _running is set only here, from whether a socket exists. Each accept blocks until a client
    * connects or close closes the socket; an exception after close has cleared _running ends the
    * loop quietly.
    */
   @Override
   public void run() {
      if (_currentPort > 0) {
         GLLog.infoSummary("Listening for connections for " + getName() + " on port "
            + _currentPort);
      }
      _running = (_serverSocket != null);
      GLThreadMonitor.registerThread(this);
      while (_running) {
         try {
            final Socket clientSocket = _serverSocket.accept();
            // Marks the thread busy with a deadline for the monitor; a failure building the
            // handler is logged and the loop keeps accepting.
            _lockedThreadTimeMillis = System.currentTimeMillis() + _maxAcceptTimeMillis;
            try {
               createServerFromClient(clientSocket);
            } catch (final Exception exc) {
               GLLog.major("Failure creating client for " + getName(), exc);
            }
            _lockedThreadTimeMillis = Long.MAX_VALUE;
         } catch (final Exception exc) {
            if (!_running) {
               break;
            }
            GLLog.major("Failure in server socket for " + getName(), exc);
            try {
               // A failure in accept rebinds from the current port. An IOException there ends
               // the loop.
               createServerSocket();
            } catch (final IOException ioe) {
               _running = false;
            }
         }
      }
      try {
         _serverSocket.close();
      } catch (final Exception exc) { // ignore
      }
      GLThreadMonitor.unregisterThread(this);
      GLLog
         .infoSummary("Server socket closed:" + getName() + " on port " + _currentPort);
   }

   /**
    * The unchecked cast is not verified at lookup; a null result is only logged, leaving
    * _fromClientClass null.
    */
   private void setServerFromClientClass() {
      final String serverFromClientClassName = _serverType + "FromClient";
      _fromClientClass =
         (Class<GLServerFromClient>) GLReflectUtil.getClass(_serverPackage,
            serverFromClientClassName);
      if (_fromClientClass == null) {
         GLLog.major("====> Error finding class for server from client:"
            + serverFromClientClassName);
      }
   }

   /**
    * Called from the handler's event thread when it processes ETDisconnected.
    */
   void socketDisconnected(final GLServerFromClient serverFromClient) {
      _serverFromClientList.remove(serverFromClient);
   }

   /**
    * Any exception escaping the accept thread is logged and passed to
    * GLUtil.uncaughtExceptionExit.
    */
   @Override
   public void uncaughtException(final Thread thread, final Throwable t) {
      GLLog.major("Uncaught exception in:" + thread.toString(), t);
      GLUtil.uncaughtExceptionExit(t);
   }
}
