/*
 * Builds a growable byte buffer: append methods write at the current length, grow the backing
 * array through ensureLength first, and return the offset where their bytes start. setInt
 * overwrites bytes already placed, so callers can reserve a field with appendInt and patch it
 * later.
 */
package com.lanvivia.glbase.gllib;

import java.util.Arrays;

public class GLByteArray {
    private byte[] _bytes;
    private int _length;
    private boolean _modified = true;

    public GLByteArray() {
        this(200);
        return;
    }

    public GLByteArray(final int initialLength) {
        super();
        _bytes = new byte[initialLength];
        return;
    }

    /**
     * Only the low eight bits of byteValue are written.
     */
    public int appendByte(final long byteValue) {
        final int result = _length;
        appendInt(1, byteValue);
        return result;
    }

    public int appendBytes(final byte[] bytes) {
        final int result = _length;
        ensureLength(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            _bytes[_length + i] = bytes[i];
        }
        _length += bytes.length;
        return result;
    }

    public int appendHex(final String hexString) {
        final int result = _length;
        ensureLength(hexString.length() / 2 + 2);
        // Reads two hex digits per byte; a trailing odd digit is skipped, so "ABC" yields one
        // byte.
        for (int i = 0; i + 1 < hexString.length(); i += 2) {
            _bytes[_length] = (byte)Integer.parseInt(hexString.substring(i, i + 2), 16);
            ++_length;
        }
        _modified = true;
        return result;
    }

    public int appendInt(final int numberOfBytes, final long longValue) {
        final int result = _length;
        ensureLength(numberOfBytes);
        // Writes big-endian: appendInt(2, 0x1234) stores 0x12 then 0x34.
        for (int i = numberOfBytes; i > 0; --i) {
            _bytes[_length] = (byte)((longValue >>> (i - 1) * 8) & 0xFF);
            ++_length;
        }
        _modified = true;
        return result;
    }

    private void ensureLength(final int numberOfBytes) {
        if (_bytes.length - _length < numberOfBytes) {
            // Rounds the new capacity up to a multiple of 100: capacity 200, length 195, need 10
            // gives (210/100+1)*100 = 300.
            _bytes = Arrays.copyOf(_bytes, (((_bytes.length + numberOfBytes) / 100) + 1) * 100);
        }
    }

    public byte[] getBytes() {
        // Returns the backing array itself, whose size can exceed getLength.
        return _bytes;
    }

    public int getLength() {
        return _length;
    }

    public void setInt(final int startingByteIndex, final int numberOfBytes, final long longValue) {
        ensureLength(numberOfBytes);
        int byteIndex = startingByteIndex;
        for (int i = numberOfBytes; i > 0; --i) {
            _bytes[byteIndex] = (byte)((longValue >>> (i - 1) * 8) & 0xFF);
            ++byteIndex;
        }
        _modified = true;
    }
}
