/*
 * Splits incoming text into messages framed by start and end markers, stores them under increasing
 * integer IDs and notifies registered event threads when new ones arrive. addString and addBytes
 * append to a buffer and post DataAdded to the list's own event thread. processEvent then runs
 * extractMessages, which calls extractMessage repeatedly to cut complete frames out of the buffer,
 * passes each one to addMessage for trimming and storage, and then discards the consumed data.
 * Stored messages are capped by count and total length by evicting the oldest. Changes to the
 * buffer and the map are synchronized on this object.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventEnums;
import com.lanvivia.glbase.glevent.IGLEventReceiver;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

public class GLMessageList implements IGLEventReceiver {
    /**
     * The internal signal that new raw data is in _messageBuffer; processEvent compares it by
     * reference.
     */
    private static final GLEventType DataAdded = GLEventType.create("DataAdded");

    /**
     * Holds one registration per event thread, with the set of event types that thread wants.
     * ETAllEvents in the set matches every type in notifyObservers.
     */
    private class ObserverReg {
        private final GLEventThread   _parentGLEventThread;
        private final Set<GLEventType> _eventTypeSet;

        private ObserverReg(final GLEventThread parentGLEventThread, final GLEventType eventType) {
            _parentGLEventThread = parentGLEventThread;
            _eventTypeSet = Sets.newHashSet();
            _eventTypeSet.add(eventType);
        }
    }

    private final String                   _name;
    private final StringBuilder              _messageBuffer;
    /**
     * A sorted map keyed by message ID, so firstKey is always the oldest stored message.
     */
    private final SortedMap<Integer, String> _messageMap;
    private final long                       _maxBufferLength;
    private final long                       _maxNumberOfMessages;
    private final long                       _maxMessageLength;
    private final long                       _maxTotalBytes;
    private final boolean                    _dumpAllMessages;
    private int                            _lastMessageID;
    private String                         _endOfMessage;
    private String                         _startOfMessage;
    /**
     * The sum of String.length() over the stored messages, counted after line-ending trimming.
     */
    private long                           _totalBytes;

    private final List<ObserverReg>         _observerRegList;

    private final GLEventThread             _eventThread;

    public GLMessageList(final String name,
                         final String startOfMessage,
                         final String endOfMessage,
                         final long maxBufferLength,
                         final long maxNumberOfMessages,
                         final long maxMessageLength,
                         final long maxTotalBytes,
                         final GLEventThread eventThread,
                         final boolean dumpAllMessages) {
        _name = name;
        _startOfMessage = startOfMessage;
        _endOfMessage = endOfMessage;
        _maxBufferLength = maxBufferLength;
        _maxNumberOfMessages = maxNumberOfMessages;
        _maxMessageLength = maxMessageLength;
        _maxTotalBytes = maxTotalBytes;
        _observerRegList = Lists.newArrayList();
        if (eventThread != null) {
            // The supplied thread is registered for ETAllEvents, so it receives every
            // notification.
            register(eventThread, IGLEventEnums.ETAllEvents);
        }
        _dumpAllMessages = dumpAllMessages;
        _lastMessageID = 0;
        // This only sets the initial capacity; the StringBuilder still grows past it as data is
        // appended.
        _messageBuffer = new StringBuilder((int)_maxBufferLength);
        _messageMap = Maps.newTreeMap();
        // The list's own event thread, with this object as its receiver; addString posts DataAdded
        // to it.
        _eventThread = GLEventThread.create(_name, this, _maxNumberOfMessages, 0);
    }

    public void addBytes(final byte[] message) {
        addBytes(message, message.length);
    }

    public void addBytes(final byte[] message, final int messageLength) {
        addString(GLUtil.bytesToString(message, messageLength));
    }

    private void addMessage(final String message) {
        synchronized (this) {
            if (_dumpAllMessages) {
                GLLog.debug(new StringBuilder("Message List message =======>>> ").append(
                    GLUtil.hexDump(message, '\0')).append(" ").append(GLUtil.printableString(message)).toString());
            }

            // Remove old messages if necessary
            while ((_messageMap.size() > _maxNumberOfMessages) || (_totalBytes > _maxTotalBytes)) {
                try {
                    // firstKey is the smallest ID, that is, the oldest message.
                    final String removedMessage = _messageMap.remove(_messageMap.firstKey());
                    if (removedMessage != null) {
                        _totalBytes -= removedMessage.length();
                    }
                } catch (final NoSuchElementException nsee) { // In case the map just became empty
                    ;
                }
            }

            // Remove CR or LF from end of message
            int endIndex = -1;
            if (!message.isEmpty()) {
                // Strips one trailing CRLF or LFCR pair, or else one lone CR or LF. For example,
                // "AB\r\n" becomes "AB", and "AB\n\n" becomes "AB\n".
                if (message.endsWith("\r\n") || message.endsWith("\n\r")) {
                    endIndex = message.length() - 2;
                } else {
                    if (message.endsWith("\r") || message.endsWith("\n")) {
                        endIndex = message.length() - 1;
                    }
                }
            }
            final String addedMessage = (endIndex < 0) ? message : message.substring(0, endIndex);
            // IDs start at 0 and increase by one for each stored message, so _lastMessageID is the
            // next ID to assign and also the count of messages ever stored.
            _messageMap.put(_lastMessageID++, addedMessage);
            _totalBytes += addedMessage.length();
        }
    }

    public void addString(final String s) {
        synchronized (this) {
            if (_dumpAllMessages) {
                GLLog.debug(new StringBuilder("Add string to message buffer:").append(s).toString());
            }
            _messageBuffer.append(s);
            // Each append posts one DataAdded, but extractMessages scans the whole buffer, so one
            // event can consume data from several appends.
            _eventThread.addEvent(DataAdded);
        }
    }

    public void close() {
        // Stops only the internal event thread; stored messages can still be read through
        // message().
        _eventThread.terminate();
    }

    /**
     * Returns the index just past an extracted frame, or the start-marker index when no end marker
     * follows it yet. It returns the start index of a partial start marker at the buffer's end, or
     * -1 when nothing useful was found.
     */
    private int extractMessage(final int beginIndex) {
        int result = -1;
        try {
            synchronized (this) {
                if (_dumpAllMessages) {
                    GLLog.debug(new StringBuilder("--->>> ").append(GLUtil.hexDump(_messageBuffer, '\0')).append(" ")
                                        .append(GLUtil.printableString(_messageBuffer))
                                        .append(" (SOM:").append(GLUtil.hexDump(_startOfMessage, '\0')).append("/")
                                        .append(GLUtil.printableString(_startOfMessage)).append(" EOM:")
                                        .append(GLUtil.hexDump(_endOfMessage, '\0')).append("/")
                                        .append(GLUtil.printableString(_endOfMessage)).append(")").toString());
                }
                boolean messageFound;
                result = _messageBuffer.indexOf(_startOfMessage, beginIndex);
                if ((messageFound = result >= 0)) {
                    // When more than two characters are skipped before the start marker, they are
                    // logged. The logged text runs from the buffer start, not from beginIndex.
                    if (((result - beginIndex) > 2)) {
                        GLLog.minor(new StringBuilder("Skipped received data:").append(_messageBuffer.substring(0, result))
                                            .append(" SOM index:").append(result).append(" SOM:").append(_startOfMessage)
                                            .toString());
                    }
                    // The end marker is searched only after the whole start marker. With start "<"
                    // and end ">", the buffer "x<ab>" has its start at 1 and its end found at 4,
                    // giving an end of 5 and the message "<ab>".
                    int endOfMessageIndex = _messageBuffer.indexOf(_endOfMessage, result + _startOfMessage.length());
                    if ((messageFound = (endOfMessageIndex > 0))) {
                        endOfMessageIndex += _endOfMessage.length();
                        if ((messageFound = (endOfMessageIndex <= _messageBuffer.length()))) {
                            final int totalMessageLength = endOfMessageIndex - result;
                            // An over-long frame is dropped, but result still moves past it, so it
                            // is consumed anyway.
                            if (totalMessageLength <= _maxMessageLength) { // If too long then ignore the message
                                addMessage(_messageBuffer.substring(result, endOfMessageIndex));
                            }
                            result = endOfMessageIndex;
                        }
                    }
                } else {
                    // Looks for a buffer suffix, shorter than the marker, that begins the start
                    // marker. With start "<<S" and buffer "abc<<", the search begins at 5-3+1=3;
                    // "<<" matches, and 3 is returned so that "<<" is kept for the next data.
                    if (_messageBuffer.length() > 1) { // Determine if the end of the buffer is the beginning of the start of message
                        boolean startFound;
                        result = (_messageBuffer.length() - _startOfMessage.length());
                        result = (result < 0) ? 0 : result + 1;
                        for (startFound = false; (!startFound) && (result < _messageBuffer.length()); result++) {
                            startFound = _startOfMessage.startsWith(_messageBuffer.substring(result));
                        }
                        if (startFound) {
                            // Undoes the for loop's final increment, which ran after the match.
                            result--;
                        } else {
                            result = -1;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // The result computed before the exception is still returned.
            GLLog.infoDetail(e);
        }
        return result;
    }

    private void extractMessages() {
        try {
            synchronized (this) {
                // Extraction waits until the buffer holds at least as many characters as the start
                // marker.
                if (_messageBuffer.length() >= _startOfMessage.length()) {
                    final int startMessageID = _lastMessageID;
                    int startOfMessageIndex = 0;
                    // Starts one below _lastMessageID so the loop always runs once. It repeats
                    // only while each pass adds a message or moves past skipped data.
                    for (int oldLastMessageID = _lastMessageID - 1, oldIndex = -1;
                         (_lastMessageID > oldLastMessageID) || (startOfMessageIndex > oldIndex);) {
                        oldLastMessageID = _lastMessageID;
                        oldIndex = startOfMessageIndex;
                        // extractMessage is called only with an index inside the buffer. Once the
                        // index is -1 or at the end, neither the ID nor the index advances, and
                        // the loop stops.
                        if ((_messageBuffer.length() > 0) && (startOfMessageIndex < _messageBuffer.length())) {
                            startOfMessageIndex = extractMessage(startOfMessageIndex);
                        }
                    }
                    // Clears the buffer when nothing usable was found (-1) or when the unconsumed
                    // tail is already at least _maxMessageLength characters; otherwise it drops
                    // only the consumed prefix.
                    if ((startOfMessageIndex < 0) || (((_messageBuffer.length() - startOfMessageIndex) >= _maxMessageLength))) {
                        _messageBuffer.setLength(0);
                    } else {
                        _messageBuffer.delete(0, startOfMessageIndex);
                    }
                    if (_lastMessageID > startMessageID) {
                        // Observers get one ETNewMessage per call, however many messages were
                        // added.
                        notifyObservers(IGLEventEnums.ETNewMessage);
                    }
                }
            }
        } catch (final Exception e) {
            GLLog.infoDetail(e);
        }
    }

    /**
     * Returns "" for an unknown or evicted ID, so a missing message looks the same as an empty
     * one.
     */
    public String message(final int messageID) {
        final String result;
        synchronized (this) {
            final String resultTemp = _messageMap.get(messageID);
            result = (resultTemp == null) ? "" : resultTemp;
        }
        return result;
    }

    private void notifyObservers(final GLEventType eventType) {
        for (final ObserverReg observerReg : _observerRegList) {
            if (observerReg._eventTypeSet.contains(eventType) || observerReg._eventTypeSet.contains(IGLEventEnums.ETAllEvents)) {
                // The payload is _lastMessageID, which is one past the newest stored ID.
                observerReg._parentGLEventThread.addEvent(eventType, Integer.valueOf(_lastMessageID));
            }
        }
    }

    private void processDataAdded() {
        extractMessages();
    }

    @Override
    public final boolean processEvent(final GLEvent event) {
        // Returns false for any event other than DataAdded.
        boolean result = false;
        if (event.getEventType() == DataAdded) {
            result = true;
            processDataAdded();
        }
        return result;
    }

    // Client classes can register in order to be notified when new messages become available
    public void register(final GLEventThread eventThread, final GLEventType... eventTypes) {
        // Types for a thread that is already registered, matched by reference, merge into its
        // existing set. Each thread therefore gets at most one event for each notification.
        for (final GLEventType eventType : eventTypes) {
            // Find an existing registration for this event thread
            int listIndex = -1;
            for (int regIndex = 0; regIndex < _observerRegList.size() && listIndex < 0; ++regIndex) {
                if (_observerRegList.get(regIndex)._parentGLEventThread == eventThread) {
                    listIndex = regIndex;
                }
            }
            if (listIndex >= 0) {
                final ObserverReg observerReg = _observerRegList.get(listIndex);
                observerReg._eventTypeSet.add(eventType);
            } else {
                _observerRegList.add(new ObserverReg(eventThread, eventType));
            }
        }
    }

    public void setEndOfMessage(final String endOfMessage) {
        // Takes effect at the next extraction, and data already in the buffer is rescanned with
        // the new marker.
        _endOfMessage = endOfMessage;
    }

    public void setStartOfMessage(final String startOfMessage) {
        _startOfMessage = startOfMessage;
    }
}
