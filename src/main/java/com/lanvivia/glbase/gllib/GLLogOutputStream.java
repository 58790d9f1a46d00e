package com.lanvivia.glbase.gllib;

import java.io.ByteArrayOutputStream;

/**
 * A rudimentary output stream that writes to the log at the 'major' level. Text written as
 * byte arrays is buffered until it ends with a line break
 */
class GLLogOutputStream extends ByteArrayOutputStream {
  private final StringBuilder _messageBuffer = new StringBuilder(100);

  @Override
  public void write(final int b) {
    // Single bytes are logged right away, one log entry for each byte, without buffering.
    GLLog.major(b);
  }

  @Override
  public void write(final byte[] buffer, final int off, final int len) {
    _messageBuffer.append(new String(buffer, off, len));

    if (_messageBuffer.length() == 0) {
      return;
    }

    final char lastChar = _messageBuffer.charAt(_messageBuffer.length() - 1);

    // Text is held until a chunk ends with CR or LF; that whole line is then logged and the buffer
    // cleared.
    if (lastChar == '\r' || lastChar == '\n') {
      GLLog.major(_messageBuffer);
      _messageBuffer.setLength(0);
    }
  }
}
