package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.IGLEventEnums;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLMessageList;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXML;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the logger from reporting this class as the source of log lines, so log entries point at
 * the code that called into the socket.
 */
@SuppressWarnings("nls")
public class GLSocket implements Runnable, IGLEventReceiver, Thread.UncaughtExceptionHandler {
    static {
        // Registered once when the class loads, before any socket logs anything.
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glnet.GLSocket");
    }

    /**
     * Call this static method to create a GLSocket that is a reader for a client connection to the server that
     * is managed by this server.
     *
     * @param   parent       The parent of this socket
     * @param   socketName   The name to use for this Socket
     * @param   socket       The socket for the new connection
     * @param   receiver     The event thread that receives the events of this socket
     */
    public static GLSocket createSocketFromClient(final GLServerFromClient parent, final String socketName, final Socket socket, final GLEventThread receiver, final boolean xmlMessages, final IGLSyncKeyProvider syncKeyProvider, final String startOfSentMessage, final String endOfSentMessage, final String startOfReceivedMessage, final String endOfReceivedMessage, final int maxBufferLength, final int maxBufferedNumberOfMessages, final int maxMessageLength, final int maxBufferedTotalBytes, final long statusCheckIntervalMillis, final long statusCheckTimeoutMillis, final boolean dumpMessages) throws IOException {
        // The constructor wraps the already-accepted socket's streams, so the reader thread below
        // can start reading at once without connecting.
        final GLSocket socketFromClient = new GLSocket(parent, socketName, socket, receiver, xmlMessages, syncKeyProvider, startOfSentMessage, endOfSentMessage, startOfReceivedMessage, endOfReceivedMessage, maxBufferLength, maxBufferedNumberOfMessages, maxMessageLength, maxBufferedTotalBytes, statusCheckIntervalMillis, statusCheckTimeoutMillis, dumpMessages);
        // Each socket reads on its own thread, named after the socket, so a blocking read never
        // stalls the caller or the event threads.
        final Thread thread = new Thread(socketFromClient, socketFromClient.getName());
        thread.setUncaughtExceptionHandler(socketFromClient);
        thread.start();
        return socketFromClient;
    }


    /**
     * Call this static method to create a GLSocket that is set up to act as a client connection to some other
     * server. This GLSocket will attempt to connect to the given host(name)/port based on the contents of the
     * <code>portSet</code> and <code>automaticReconnect</code> parameters.
     *
     * @param   parent                  The parent of this socket
     * @param   socketName              The name of the socket to be created
     * @param   hostName                The host or host address of the host that runs the server to be connected to
     * @param   portSet                 The port set used to try to establish a connection (in ascending order)
     * @param   automaticReconnect,     If this <code>true</code>, this GLSocket will attempt to reconnect if
     * its connection to the server is broken
     * @param   receiver                The receiver of messages from this socket
     * @param   startOfReceivedMessage  The String that marks the beginning of a received message
     * @param   endOfReceivedMessage    The String that marks the end of a received message
     * @param   maxMessageLength        The maximum number of characters for a message
     * @param   dumpMessages            If this is <code>true</code>, all messages are logged
     */
    public static GLSocket createSocketToServer(final GLClientToServer parent, final String socketName, final String hostName, final TreeSet<Integer> portSet, final boolean automaticReconnect, final int connectTimeoutMillis, final int connectMaxFailedAttempts, final int connectTimeBetweenAttemptsMillis, final GLEventThread receiver, final boolean xmlMessages, final IGLSyncKeyProvider syncKeyProvider, final String startOfSentMessage, final String endOfSentMessage, final String startOfReceivedMessage, final String endOfReceivedMessage, final int maxBufferLength, final int maxBufferedNumberOfMessages, final int maxMessageLength, final int maxBufferedTotalBytes, final long statusCheckIntervalMillis, final long statusCheckTimeoutMillis, final boolean dumpMessages) {
        // No connection is made here; connect() runs first thing on the new thread, so this call
        // returns at once even if the server cannot be reached.
        final GLSocket socketToServer = new GLSocket(parent, socketName, hostName, portSet, automaticReconnect, connectTimeoutMillis, connectMaxFailedAttempts, connectTimeBetweenAttemptsMillis, receiver, xmlMessages, syncKeyProvider, startOfSentMessage, endOfSentMessage, startOfReceivedMessage, endOfReceivedMessage, maxBufferLength, maxBufferedNumberOfMessages, maxMessageLength, maxBufferedTotalBytes, statusCheckIntervalMillis, statusCheckTimeoutMillis, dumpMessages);
        final Thread thread = new Thread(socketToServer, socketToServer.getName());
        thread.setUncaughtExceptionHandler(socketToServer);
        thread.start();
        return socketToServer;
    }

    /**
     * Close the socket and its streams.
     */
    public void close() {
        // Streams are closed before the socket. One IOException stops the rest of the closing and
        // is only logged, so a failed stream close can leave the socket open.
        try {
            if (_socket != null) {
                if (_socketInputStream != null) {
                    _socketInputStream.close();
                }
                if (_socketOutputStream != null) {
                    _socketOutputStream.close();
                }
                if (_socket != null) {
                    _socket.close();
                }
            }
        } catch (final IOException ioe) {
            GLLog.minor("Close failed for socket:" + toString());
        }
    }

    /**
     * Connect to a TCP server based on host name, port set and connection settings.
     */
    private void connect() {
        // Only one connect sequence runs at a time for this socket.
        _connectLock.lock();
        try {
            // Drops any repeating status checks left from an earlier connection, so they do not
            // fire while the new connection is being made.
            _eventThread.removeAllTimedEvents();
            boolean connected = false;
            long lastEventMillis = System.currentTimeMillis();
            for (int attempts = 0; ; ) {
                // origPort is the port that ends one pass through the set. When never connected it
                // is the last port, so the pass starts at the first. With ports {5000, 5001, 5002}
                // a new socket tries 5000, 5001, 5002. If it was last on 5001, it tries 5002,
                // 5000, 5001.
                final int origPort = _currentPort == 0 ? _portSet.last() : _currentPort;
                do {
                    /*
                     * Set _currentPort to the next port to attempt
                     */
                    Integer next = _currentPort == 0 ? _portSet.first() : _portSet.higher(_currentPort);
                    // higher() returns null past the highest port, so the search wraps round to
                    // the lowest.
                    if (next == null) {
                        next = _portSet.first();
                    }
                    _currentPort = next;
                    final SocketAddress socketAddress = new InetSocketAddress(_hostName, _currentPort);
                    try {
                        _socket = new Socket();
                        // Linger on with a timeout of 0: close() drops unsent data and resets the
                        // connection rather than waiting for it to drain.
                        _socket.setSoLinger(true, 0);
                        GLLog.infoDetail("Attempting to connect for " + _name + " on port " + _currentPort);
                        // The long timeout is narrowed to int for Socket.connect.
                        _socket.connect(socketAddress, (int) _connectTimeoutMillis);
                        GLLog.infoDetail("Connection successful for " + _name + " on port " + _currentPort);
                        connected = true;
                        _socketInputStream = new BufferedInputStream(_socket.getInputStream());
                        _socketOutputStream = new BufferedOutputStream(_socket.getOutputStream());
                        // A check interval of 0 or less turns off status checks. The first check
                        // fires one full interval after connecting.
                        if (_statusCheckIntervalMillis > 0) {
                            _eventThread.addRepeatEventEvery(IGLNetEnums.ETSendStatusCheck, null, null, null, null,
                                                             _statusCheckIntervalMillis, _statusCheckIntervalMillis);
                        }
                    } catch (final IOException ioe) {
                        GLLog.infoDetail("Connect failed for " + _name + " (" + ioe.getMessage() + ")");
                        connected = false;
                    }
                } while (!connected && _currentPort != origPort);
                if (!connected) {
                    try {
                        // Shutdown of a socket that never connected usually throws; the failure is
                        // ignored because close() below is what releases the socket.
                        _socket.shutdownInput();
                    } catch (final Exception e) {
                        // Intentionally Ignored
                    }
                    try {
                        _socket.shutdownOutput();
                    } catch (final Exception e) {
                        // Intentionally Ignored
                    }
                    close();
                    // The major log entry is written on the first failed pass and then at most
                    // once every 60 seconds, so unlimited retries do not flood the log.
                    if ((_connectMaxFailedAttempts > 0) &&
                        ((attempts == 0) || (System.currentTimeMillis() - lastEventMillis >= 60000))) {
                        GLLog.major("Connect failed for " + _name + " to " + _hostName + " ports " + _portSet +
                                    " (retry every " + _connectTimeBetweenAttemptsMillis + " milliseconds)");
                        lastEventMillis = System.currentTimeMillis();
                    }
                    attempts += 1;
                    // No pause follows the final permitted attempt; the loop ends straight away.
                    if (attempts < _connectMaxFailedAttempts) {
                        // Keeps waiting until the whole interval has passed, subtracting what each
                        // wait reports. A wait that ends early therefore does not shorten the gap
                        // between passes.
                        for (long millis = _connectTimeBetweenAttemptsMillis; millis > 0;
                                        millis -= GLUtil.wait(this, millis)) {
                            // Intentional wait - so retry attempts are spaced out
                        }
                    }
                }
                // attempts counts whole passes over the port set, not single ports. With the
                // unlimited setting (Integer.MAX_VALUE) this loop in practice runs until a
                // connection is made.
                if (connected || attempts >= _connectMaxFailedAttempts) {
                    break;
                }
            }
            if (connected) {
                _receiverEventThread.addEvent(IGLNetEnums.ETConnected);
            } else {
                _receiverEventThread.addEvent(IGLNetEnums.ETConnectFailed);
                GLLog.major("Connect failed for " + _name + " to " + _hostName + ":" + _currentPort);
            }
        }
        catch (final Exception e) {
            // Any unexpected failure during connecting is reported to the receiver as a failed
            // connect.
            _receiverEventThread.addEvent(IGLNetEnums.ETConnectFailed);
        }
        finally {
            _connectLock.unlock();
        }
    }

    /**
     * @return  The port that is either currently being used by this GLSocket or that most recently was used if
     *          this GLSocket is not currently connected (the value will return <code>0</code> if this GLSocket
     *          has never been connected)
     */
    public int getCurrentPort() {
        return _currentPort;
    }

    /**
     * @return  The host name for this socket
     */
    public String getHostName() {
        return _hostName;
    }

    /**
     * @return  The maximum number of bytes that can be held in a message being received
     */
    public int getMaxMessageLength() {
        return _maxMessageLength;
    }

    /**
     * @return  The name of this socket (derived from the name provided when this socket was created)
     */
    public String getName() {
        return _name;
    }

    /**
     * @return  The number of messages received by this socket
     */
    int getReceivedMessageCount() {
        return _receivedMessageCount;
    }

    /**
     * @return  <code>true</code> if this socket is connected.
     */
    public boolean isConnected() {
        // A socket counts as connected only while it exists, has connected and has not been
        // closed.
        return ((_socket != null) && _socket.isConnected() && !_socket.isClosed());
    }

    /**
     * Returns false for events this socket does not handle. This includes a status check that
     * fires while the socket is disconnected.
     */
    @Override
    public final boolean processEvent(final GLEvent event) {
        boolean eventProcessed = false;
        if (_dumpMessages) {
            GLLog.debug("GLSocket event:" + event);
        }
        if (event.getEventType() == IGLEventEnums.ETNewMessage) {
            processNewMessage(event);
            eventProcessed = true;
        } else if ((event.getEventType() == IGLNetEnums.ETSendStatusCheck) && isConnected()) {
            // Cancels the timeout of the previous check, so only the latest check can report a
            // failure.
            _eventThread.removeTimedEvent(_statusCheckFailedEvent);
            _receiverEventThread.addEvent(IGLNetEnums.ETSendStatusCheck);
            // The flag must be cleared before the timeout is scheduled. Whoever handles the
            // receiver's check sets it back to true through setStatusCheckResponseReceived.
            _statusCheckResponseReceived = false;
            _statusCheckFailedEvent = _eventThread.addEventAfterTime(IGLNetEnums.ETStatusCheckFailed, null, null, null,
                                                                     null, 0, 0, 0, _statusCheckTimeoutMillis);
            eventProcessed = true;
        } else if (event.getEventType() == IGLNetEnums.ETStatusCheckFailed) {
            // A failure is reported only if no response arrived within _statusCheckTimeoutMillis
            // of the check being sent.
            if (!_statusCheckResponseReceived) {
                _receiverEventThread.addEvent(IGLNetEnums.ETStatusCheckFailed);
            }
            eventProcessed = true;
        }

        return eventProcessed;
    }

    /**
     * Delivers every message whose ID is at least _lastMessageID and below the ID carried by the
     * event. An event with no object gives -1, so nothing is delivered and _lastMessageID stays
     * the same. Example: last 3, highest 6 delivers IDs 3, 4 and 5 and leaves _lastMessageID at 6.
     */
    private void processNewMessage(final GLEvent event) {
        final int highestNewMessageID = (event.getEventObject() == null) ? -1 : ((Integer) event.getEventObject()).intValue();
        int messageID;
        for (messageID = _lastMessageID; messageID < highestNewMessageID; messageID++) {
            final String message = _readMessageList.message(messageID);
            // Empty entries are skipped. They are neither counted nor delivered.
            if (!message.isEmpty()) {
                _receivedMessageCount++;
                if (_dumpMessages) {
                    GLLog.infoDetail("Receive:" + message);
                }
                final GLEvent messageEvent = new GLEvent(IGLEventEnums.EGLPriority.Normal, IGLNetEnums.ETMessageReceived, message, null);
                if (_xmlMessages) {
                    final GLXML xml = GLXML.create(message);
                    // Invalid XML is logged, but the message is still delivered, with a null XML
                    // object.
                    if (xml == null) {
                        GLLog.stackMajor("Invalid XML in " + _name + ":" + message);
                    }
                    messageEvent.setEventXML(xml);
                }
                CyclicBarrier messageCyclicBarrier = null;
                String syncKey = null;
                if (_syncKeyProvider != null) {
                    syncKey = _syncKeyProvider.extractSyncKey(messageEvent);
                    if (!StringUtils.isBlank(syncKey)) {
                        // remove() claims the barrier, so a sync key can only match one reply.
                        messageCyclicBarrier = (CyclicBarrier) _syncMessageMap.remove(syncKey);
                    }
                }
                // Only messages that match no pending writeSync go to the receiver's event thread.
                if (messageCyclicBarrier == null) {
                    _receiverEventThread.addEvent(messageEvent);
                } else {
                    try {
                        // The same map slot that held the barrier now holds the reply. It is
                        // stored first, so writeSync finds it whether or not it has reached the
                        // barrier yet.
                        _syncMessageMap.put(syncKey, messageEvent);
                        // The barrier is entered only while writeSync is waiting at it.
                        if (messageCyclicBarrier.getNumberWaiting() > 0) {
                            if (_dumpMessages) {
                                GLLog.infoDetail("Waiting for new message cyclic barrier");
                            }
                            // This blocks this socket's event thread until the waiting writer
                            // arrives at the barrier.
                            messageCyclicBarrier.await();
                        }
                    } catch (final Exception e) {
                        GLLog.major("Synchronize of messages failed", e);
                    }
                }
            }
        }
        _lastMessageID = messageID;
    }

    /**
     * This method is called when this GLSocket is run in a thread
     */
    @Override
    public void run() {
        // Only a client socket connects here; a server-side socket already has its connection from
        // the constructor.
        if (_clientToServer != null) {
            connect();
        }
        try {
            // Socket.isConnected stays true after close(). After a dropped connection the loop
            // ends when the next read on the closed stream throws, which leads to the catch below.
            while (_socket.isConnected()) {
                final int bytesRead = _socketInputStream.read(_readBuffer);
                if (bytesRead < 0) { // Socket has terminated
                    GLLog.infoDetail("Connection dropped for " + _name + " on port " + _currentPort +
                                     " to remote address " + _socket.getRemoteSocketAddress());
                    close();
                } else if (bytesRead > 0) {
                    // A completely full buffer is logged because one read may then have left bytes
                    // of the stream still to be read.
                    if (bytesRead == _readBuffer.length) {
                        GLLog.major("Read buffer full - bytes read:" + bytesRead + " in " + _name + " (" +
                                    GLUtil.bytesToString(_readBuffer, bytesRead) + ")");
                    }
                    // The message list splits the bytes into messages using the start and end
                    // markers, and it signals this socket's event thread, which runs
                    // processNewMessage.
                    _readMessageList.addBytes(_readBuffer, bytesRead);
                }
            }
        } catch (final Exception e) {
            // Failures on a socket named AdminServer are not logged, but they are still reported
            // to the receiver.
            if (!_name.equalsIgnoreCase("AdminServer")){
                GLLog.major("Failure in socket for " + _name, e);
            }
            _receiverEventThread.addEvent(IGLNetEnums.ETException, e.getMessage());
        }
        // Cleanup runs in a fixed order: close the socket, tell the owning server and the
        // receiver, stop parsing, then end this socket's own event thread.
        close();
        if (_serverFromClient != null) {
            _serverFromClient.addEvent(IGLNetEnums.ETDisconnected);
        }
        _receiverEventThread.addEvent(IGLNetEnums.ETDisconnected);
        _readMessageList.close();
        _eventThread.terminate();
        // Reconnecting is left to the owning client, which gets the request as an event. This
        // socket object ends with this thread.
        if (_reconnectAfterDisconnect && (_clientToServer != null)) {
            GLLog.infoDetail("Requesting reconnect for " + _name);
            _clientToServer.addEvent(IGLNetEnums.ETSocketRequestedReconnect);
        }
    }

    /**
     * @param   dumpMessages    If this is <code>true</code>, all messages are logged
     */
    public void setDumpMessages(final boolean dumpMessages) {
        _dumpMessages = dumpMessages;
    }

    /**
     * Set the end-of-message string/sequence for received messages.
     *
     * @param   endOfReceivedMessage    The end sequence of a message
     * @see     #setStartOfReceivedMessage(String)
     */
    public void setEndOfReceivedMessage(final String endOfReceivedMessage) {
        _endOfReceivedMessage = endOfReceivedMessage;
        // The parser is updated as well, so the new marker applies to data that has not been split
        // yet.
        _readMessageList.setEndOfMessage(_endOfReceivedMessage);
    }

    /**
     * @param   endOfSentMessage    A String that is to be appended to the end of messages being sent from this
     *                              socket to the remote socket
     */
    public void setEndOfSentMessage(final String endOfSentMessage) {
        _endOfSentMessage = endOfSentMessage;
        // Bytes are encoded once here with the platform default charset, so writes do not
        // re-encode the marker.
        _endOfSentMessageBytes = endOfSentMessage.getBytes();
    }

    /**
     * Set the start of the messages that are going to be generated by this socket (based on the data that is read
     * in from the socket).
     *
     * @param startOfReceivedMessage    The start-of-message string/sequence for received messages
     * @see    #setEndOfReceivedMessage(String)
     */
    public void setStartOfReceivedMessage(final String startOfReceivedMessage) {
        _startOfReceivedMessage = startOfReceivedMessage;
        _readMessageList.setStartOfMessage(_startOfReceivedMessage);
    }

    /**
     * @param   startOfSentMessage  A String that is to be prepended to the start of messages being sent from this
     *                              socket to the remote socket
     */
    public void setStartOfSentMessage(final String startOfSentMessage) {
        _startOfSentMessage = startOfSentMessage;
        // Bytes are encoded once here with the platform default charset, so writes do not
        // re-encode the marker.
        _startOfSentMessageBytes = startOfSentMessage.getBytes();
    }

    /**
     * @param   statusCheckResponseReceived     <code>true</code> if a response to the latest status check has arrived
     */
    public void setStatusCheckResponseReceived(final boolean statusCheckResponseReceived) {
        _statusCheckResponseReceived = statusCheckResponseReceived;
    }

    /**
     * @param   yesNo   If this is <code>true</code>, every message that is received from the remote system is passed to
     *                  the receiver as a XML object
     */
    public void setXMLMessages(final boolean yesNo) {
        _xmlMessages = yesNo;
    }

    /**
     * For debug purposes - a String that contains the socket name, host name and port.
     *
     * @return  A String description of this socket
     */
    @Override
    public String toString() {
        return _name + " (Host:" + _hostName + " Port:" + _currentPort + ")";
    }

    /**
     * Write the given message to the socket.<br>
     * @param   message     The message to be written to the socket
     */
    public void write(final CharSequence message) {
        if (_dumpMessages) {
            GLLog.infoDetail("Write:" + _startOfSentMessage + message + _endOfSentMessage);
        }
        // Encoded with the platform default charset. The start and end markers are added by
        // write(byte[]).
        write(message.toString().getBytes());
    }

    /**
     * Write the given bytes to the socket.
     * @param bytes The sequence of bytes to be written to the socket
     */
    public void write(final byte[] bytes) {
        // A write on a socket that is not connected is only logged; nothing is queued or retried.
        if ((_socket == null) || !_socket.isConnected() || (_socketOutputStream == null)) {
            GLLog.major("Request for write failed for " + _name + " (" + _hostName + ":" + _currentPort + ")");
        } else {
            try {
                // Locking on the stream keeps the start marker, body and end marker of one message
                // together when several threads write at once.
                synchronized (_socketOutputStream) {
                    _socketOutputStream.write(_startOfSentMessageBytes);
                    _socketOutputStream.write(bytes);
                    _socketOutputStream.write(_endOfSentMessageBytes);
                    // Flushes at once so every message is sent immediately rather than held in the
                    // buffered stream.
                    _socketOutputStream.flush();
                }
            } catch (final IOException ioe) {
                if (!_name.equalsIgnoreCase("AdminServer")){
                    GLLog.major("Failure in socket for " + _name, ioe);
                }
                // A failed write closes the socket, which ends the reader thread and sends the
                // usual disconnect events.
                _receiverEventThread.addEvent(IGLNetEnums.ETException, ioe.getMessage());
                close();
            }
        }
    }

    /**
     * Write the given message and wait for a response that contains a field that matches the provided synchronization
     * key (which is probably the ID of the sent message).
     * @param   message         The message to be sent to the other side of the socket
     * @param   syncKey         A key used to identify a response to the sent message
     * @param   syncTimeoutMillis   The amount of time to wait for the synchronous response to
     * the sent message before giving up and returning without the message being received
     * @return  The message that was sent as a synchronous response
     */
    public GLEvent writeSync(final CharSequence message, final String syncKey, final int syncTimeoutMillis) {

        // Returns null if no reply carrying syncKey arrives within syncTimeoutMillis. Each caller
        // needs a sync key that is not already pending.
        CyclicBarrier messageCyclicBarrier = null;
        // Barriers are reused from a pool; the stack is locked while a barrier is taken from it.
        synchronized (_syncCyclicBarrierStack) {
            if (_syncCyclicBarrierStack.empty()) {
                // Two parties: this caller and the event thread that handles the reply.
                messageCyclicBarrier = new CyclicBarrier(2); // One for this thread and one for the thread that receives the reply
            } else {
                messageCyclicBarrier = _syncCyclicBarrierStack.pop();
            }
        }
        // Registered before writing, so a reply that arrives very fast still finds its barrier.
        _syncMessageMap.put(syncKey, messageCyclicBarrier);

        write(message);

        GLEvent receivedMessage = null;
        try {
            // A reply that came before this thread got here is already in the map; then there is
            // no one to meet at the barrier.
            if (!(_syncMessageMap.get(syncKey) instanceof GLEvent)) {
                messageCyclicBarrier.await(syncTimeoutMillis, TimeUnit.MILLISECONDS);
            }
            // Only barriers that completed normally are reset and put back in the pool.
            if (!messageCyclicBarrier.isBroken()) { // Means that a message was received
                messageCyclicBarrier.reset();
                _syncCyclicBarrierStack.push(messageCyclicBarrier);
                receivedMessage = (GLEvent) _syncMessageMap.remove(syncKey);
            }
        } catch (final Exception e) {
            // After a timeout the barrier is broken. Resetting it releases nothing that can still
            // be waiting, and the barrier is not returned to the pool. Its map entry is removed
            // here; a reply stored before this thread reached the barrier is returned.
            messageCyclicBarrier.reset();
            final Object reply = _syncMessageMap.remove(syncKey);
            if (reply instanceof GLEvent) {
                receivedMessage = (GLEvent) reply;
            }
        }
        return receivedMessage;
    }

    /**
     * Handle an uncaught exception
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable t) {
        // Any exception that escapes the socket thread ends the whole process through
        // uncaughtExceptionExit.
        GLLog.major("Uncaught exception in:" + thread.toString(), t);
        GLUtil.uncaughtExceptionExit(t);
    }

    private GLClientToServer        _clientToServer;
    private int                     _connectMaxFailedAttempts;
    private final Lock              _connectLock;                   // Only one connect at a time
    private int                     _connectTimeBetweenAttemptsMillis;
    private long                    _connectTimeoutMillis;
    private int                     _currentPort;                   // Port being used
    private boolean                 _dumpMessages;                  // If true, then all messages are logged
    private String                  _endOfReceivedMessage;
    private String                  _endOfSentMessage;
    private byte[]                  _endOfSentMessageBytes;
    private final GLEventThread     _eventThread;                   // Event processor for this socket
    private String                  _hostName;                      // For a client, this is the host name to connect to
    private int                     _lastMessageID;
    private final int               _maxMessageLength;              // Max length of any message
    private final String            _name;
    private TreeSet<Integer>        _portSet;                       // Ports being used in ascending order
    private final byte[]            _readBuffer;
    private final GLMessageList     _readMessageList;
    private int                     _receivedMessageCount;          // Number of messages received since the socket was created
    private final GLEventThread     _receiverEventThread;           // Event thread used by the receiver of this socket's events
    private boolean                 _reconnectAfterDisconnect;      // True if we are to automatically reconnect when there is a disconnect
    private GLServerFromClient      _serverFromClient;
    private Socket                  _socket;
    private InputStream             _socketInputStream;
    private OutputStream            _socketOutputStream;
    private String                  _startOfReceivedMessage;
    private String                  _startOfSentMessage;
    private byte[]                  _startOfSentMessageBytes;
    private GLEvent                 _statusCheckFailedEvent;
    private final long              _statusCheckIntervalMillis;
    private boolean                 _statusCheckResponseReceived;
    private final long              _statusCheckTimeoutMillis;
    private final Stack<CyclicBarrier>     _syncCyclicBarrierStack;   // Used to synchronously wait for a response
    private final IGLSyncKeyProvider       _syncKeyProvider;          // Used to extract a synchronized key from a new message from the other system
    private final Map<String, Object>      _syncMessageMap;           // Map of synchronization key to the reply to that message
    private boolean                 _xmlMessages;                   // Convert messages received to GLXML format

    private GLSocket(final GLServerFromClient serverFromClient, final String myName, final Socket socket, final GLEventThread receiverEventThread, final boolean xmlMessages, final IGLSyncKeyProvider syncKeyProvider, final String startOfSentMessage, final String endOfSentMessage, final String startOfReceivedMessage, final String endOfReceivedMessage, final int maxBufferLength, final int maxBufferedNumberOfMessages, final int maxMessageLength, final int maxBufferedTotalBytes, final long statusCheckIntervalMillis, final long statusCheckTimeoutMillis, final boolean dumpMessages) throws IOException {
        this(myName + "Server", receiverEventThread, xmlMessages, syncKeyProvider, startOfSentMessage, endOfSentMessage, startOfReceivedMessage, endOfReceivedMessage, maxBufferLength, maxBufferedNumberOfMessages, maxMessageLength, maxBufferedTotalBytes, statusCheckIntervalMillis, statusCheckTimeoutMillis, dumpMessages);
        _serverFromClient = serverFromClient;
        _socket = socket;
        _socket.setSoLinger(true, 0);
        _currentPort = _socket.getLocalPort();
        _socketInputStream = new BufferedInputStream(_socket.getInputStream());
        _socketOutputStream = new BufferedOutputStream(_socket.getOutputStream());
    }

    private GLSocket(final GLClientToServer clientToServer, final String myName, final String hostName, final TreeSet<Integer> portSet, final boolean reconnectAfterDisconnect, final int connectTimeoutMillis, final int connectMaxFailedAttempts, final int connectTimeBetweenAttemptsMillis, final GLEventThread receiverEventThread, final boolean xmlMessages, final IGLSyncKeyProvider syncKeyProvider, final String startOfSentMessage, final String endOfSentMessage, final String startOfReceivedMessage, final String endOfReceivedMessage, final int maxBufferLength, final int maxBufferedNumberOfMessages, final int maxMessageLength, final int maxBufferedTotalBytes, final long statusCheckIntervalMillis, final long statusCheckTimeoutMillis, final boolean dumpMessages) {
        this(myName + "Client", receiverEventThread, xmlMessages, syncKeyProvider, startOfSentMessage, endOfSentMessage, startOfReceivedMessage, endOfReceivedMessage, maxBufferLength, maxBufferedNumberOfMessages, maxMessageLength, maxBufferedTotalBytes, statusCheckIntervalMillis, statusCheckTimeoutMillis, dumpMessages);
        _clientToServer = clientToServer;
        _hostName = hostName;
        _portSet = portSet;
        _reconnectAfterDisconnect = reconnectAfterDisconnect;
        _connectTimeoutMillis = connectTimeoutMillis;
        // 0 means no limit; it becomes Integer.MAX_VALUE so the attempt counter never reaches it.
        if (connectMaxFailedAttempts == 0) { // use 0 for an unlimited number of retries
            _connectMaxFailedAttempts = Integer.MAX_VALUE;
        } else {
            _connectMaxFailedAttempts = connectMaxFailedAttempts;
        }
        _connectTimeBetweenAttemptsMillis = connectTimeBetweenAttemptsMillis;
    }

    private GLSocket(final String myName, final GLEventThread receiverEventThread, final boolean xmlMessages, final IGLSyncKeyProvider syncKeyProvider, final String startOfSentMessage, final String endOfSentMessage, final String startOfReceivedMessage, final String endOfReceivedMessage, final int maxBufferLength, final int maxBufferedNumberOfMessages, final int maxMessageLength, final int maxBufferedTotalBytes, final long statusCheckIntervalMillis, final long statusCheckTimeoutMillis, final boolean dumpMessages) {
        // A leading "GL" is dropped from the name. For example "GLFoo" plus "Client" becomes
        // "FooClient".
        _name = myName.startsWith("GL") ? myName.substring(2) : myName;
        _receiverEventThread = receiverEventThread;
        _xmlMessages = xmlMessages;
        _startOfSentMessage = startOfSentMessage;
        _startOfSentMessageBytes = startOfSentMessage.getBytes();
        _endOfSentMessage = endOfSentMessage;
        _endOfSentMessageBytes = endOfSentMessage.getBytes();
        _startOfReceivedMessage = startOfReceivedMessage;
        _endOfReceivedMessage = endOfReceivedMessage;
        _maxMessageLength = maxMessageLength;
        _dumpMessages = dumpMessages;
        _connectLock = new ReentrantLock();
        // Each socket has its own event thread, which runs processEvent for message and
        // status-check events.
        _eventThread = GLEventThread.create(_name + " event thread", this, 0, 0);
        _hostName = "";
        _lastMessageID = 0;
        // Leaves 10% room above the maximum message length. For example, 1000 gives a 1100-byte
        // buffer; the cast truncates any fraction.
        _readBuffer = new byte[(int) (_maxMessageLength * 1.1)];
        _readMessageList = new GLMessageList(_name, _startOfReceivedMessage, _endOfReceivedMessage, maxBufferLength, maxBufferedNumberOfMessages, _maxMessageLength, maxBufferedTotalBytes, _eventThread, _dumpMessages);
        _statusCheckIntervalMillis = statusCheckIntervalMillis;
        _statusCheckTimeoutMillis = statusCheckTimeoutMillis;
        _syncCyclicBarrierStack = new Stack<CyclicBarrier>();
        _syncKeyProvider = syncKeyProvider;
        _syncMessageMap = new ConcurrentHashMap<String, Object>();
    }
}
