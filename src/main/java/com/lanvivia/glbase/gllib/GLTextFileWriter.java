package com.lanvivia.glbase.gllib;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class GLTextFileWriter implements IGLEventReceiver
{
	/**
	 * Receives notification when a new file is opened.
	 */
	public interface IGLNewFileReceiver
	{
		public boolean forceCreationOfFile();

		public void newFileNotification(final boolean firstFile);
	} // interface

	private static final GLEventType    CutFileEventType   = GLEventType.create("CutFile");
	private static final int            DefaultMaxBytes    = 4000000;
	private static final int            DefaultMaxLines    = 10000;
	private static final AtomicInteger _nextNameSeq       = new AtomicInteger(0);
	private int                        _bytesWritten;
	private String                     _dir;
	private GLEventThread               _eventThread;
	private String                     _filenameExt;
	private String                     _filenamePrefix;
	private String                     _filenameTag;
	private int                        _fileReuseMillis;
	private FileWriter                 _fileWriter;
	private final String               _fileWriterName;
	private IGLNewFileReceiver          _newFileReceiver;
	private long                       _lastOpenNewFileTimeMillis;
	private String                     _lineSeparator;
	private int                        _linesWritten;
	private int                        _maxBytes;
	private int                        _maxLines;
	private int                        _maxSeconds;
	private String                     _moveToDir;
	private long                       _nextFileReuseMillis;
	private long                       _nextTimerEventMillis;
	private String                     _pathname;
	private String                     _previousDir      = "";
	private String                     _previousMoveToDir;
	private Thread                     _shutdownThread;
	private GLEvent                     _timerEvent;

	public GLTextFileWriter(final String fileWriterName,
	                        final String dir,
	                        final String moveToDir,
	                        final String filenamePrefix,
	                        final String filenameTag,
	                        final String filenameExt,
	                        final int maxLines,
	                        final int maxBytes,
	                        final int maxSeconds,
	                        final int fileReuseMinutes,
	                        final String lineSeparator,
	                        final IGLNewFileReceiver newFileReceiver) throws IOException
	{
		// The sequence suffix gives each writer a distinct name even when the same base name is
		// reused.
		_fileWriterName = fileWriterName + '/' + _nextNameSeq.getAndIncrement();
		setDir(dir);
		setMoveToDir(moveToDir);
		setFilenamePrefix(filenamePrefix);
		setFilenameTag(filenameTag);
		setFilenameExt(filenameExt);
		setMaxLines(maxLines);
		setMaxBytes(maxBytes);
		setMaxSeconds(maxSeconds);
		// Minutes are converted to milliseconds in int arithmetic. Zero or less becomes 1 in
		// setFileReuseMillis, which turns reuse-based rotation off.
		setFileReuseMillis(fileReuseMinutes * 60 * 1000);
		setLineSeparator(lineSeparator);
		_newFileReceiver = newFileReceiver;

		// The -1 keeps setTimer from scheduling until a file has actually been opened.
		_lastOpenNewFileTimeMillis = -1;
		_pathname = "";
		if ((newFileReceiver != null) && (newFileReceiver.forceCreationOfFile()))
		{
			openNewFile();
		} // if
	} // constructor

	private void closeFile() throws IOException
	{
		if (_fileWriter != null)
		{
			_fileWriter.close();
			_fileWriter = null;

			if (!StringUtils.isBlank(_moveToDir))
			{
				if (!_moveToDir.equalsIgnoreCase(_previousMoveToDir))
				{
					final File dir = new File(_moveToDir);
					dir.mkdirs();
					_previousMoveToDir = _moveToDir;
				} // if

				// When the move-to dir equals the write dir, the file stays where it is.
				if (!_moveToDir.equalsIgnoreCase(_dir))
				{
					final File currentFile = new File(_pathname);
					// Plain concatenation relies on normalizePath having added a trailing
					// separator.
					final String moveToPathname = _moveToDir + currentFile.getName();
					final File toFile = new File(moveToPathname);
					if (!currentFile.renameTo(toFile))
					{
						GLLog.major("Unable to move " + _pathname + " to " + moveToPathname);
					} // if
				} // if
			} // if
		} // if
	} // method

	private void createShutdownThread()
	{
		if (_shutdownThread == null)
		{
			_shutdownThread = new Thread(){
				@Override
				public void run()
				{
					// The hook only moves the file when a move-to dir is set; otherwise the open
					// file is left for JVM exit to close.
					if (_fileWriter != null)
					{
						try
						{
							if (!StringUtils.isBlank(_moveToDir))
							{
								closeFile();
							} // if
						} // try
						catch (final Exception exc)
						{
							// - ignore exceptions
						} // catch
					} // if
				} // method
			};
			Runtime.getRuntime().addShutdownHook(_shutdownThread);
		} // if
	} // method

	/**
	 * @return path of the current file
	 */
	public String getPathname()
	{
		return _pathname;
	} // method

	/**
	 * Opens a new file and notifies the IGLNewFileReceiver object (if supplied).
	 * @throws IOException
	 */
	public void openNewFile() throws IOException
	{
		synchronized(this)
		{
			// This is also true after a rotation or cut closed the file, so receivers can be told
			// "first" more than once.
			final boolean firstFile = _fileWriter == null;

			closeFile(); // - close and move the last file if "move" is appropriate

			if (!_dir.equalsIgnoreCase(_previousDir))
			{
				final File dir = new File(_dir);
				dir.mkdirs();
				_previousDir = _dir;
			} // if
			setPathname();
			final File outputFile = new File(_pathname);
			// Opens in append mode, so a writer that starts again within the same reuse window
			// continues the same file.
			_fileWriter = new FileWriter(outputFile, true);
			createShutdownThread();
			_lastOpenNewFileTimeMillis = System.currentTimeMillis();
			_linesWritten = 0;
			_bytesWritten = 0;
			setTimer();
			if (_newFileReceiver != null)
			{
				_newFileReceiver.newFileNotification(firstFile);
			} // if
		} // synchronized
	} // method

	@Override
	public boolean processEvent(final GLEvent event)
	{
		if (event.getEventType() == CutFileEventType)
		{
			try
			{
				// A cut only closes the file. The next write opens a new one, so the timer is not
				// rescheduled until then.
				synchronized(this)
				{
					closeFile();
				} // synchronized
			} // try
			catch (final IOException exc)
			{
				GLLog.major("Failed to create new file for:" + _fileWriterName, exc);
			} // catch
		} // if
		return true;
	} // method

	public String setDir(final String dir)
	{
		final String previousDir = _dir;
		_dir = (dir == null ? "" : dir);
		if (!_dir.isEmpty())
		{
			_dir = GLUtil.normalizePath(_dir, true);
		} // if
		return previousDir;
	} // method

	public String setMoveToDir(final String moveToDir)
	{
		final String currentMoveToDir = _moveToDir;
		_moveToDir = (moveToDir == null ? "" : moveToDir);
		if (!_moveToDir.isEmpty())
		{
			_moveToDir = GLUtil.normalizePath(_moveToDir, true);
		} // if
		return currentMoveToDir;
	} // method

	public String setFilenameExt(final String filenameExt)
	{
		final String previousExt = _filenameExt;
		_filenameExt = (filenameExt == null ? "" : filenameExt);
		return previousExt;
	} // method

	public String setFilenamePrefix(final String filenamePrefix)
	{
		final String previousPrefix = _filenamePrefix;
		_filenamePrefix = (filenamePrefix == null ? "" : filenamePrefix);
		return previousPrefix;
	} // method

	public String setFilenameTag(final String filenameTag)
	{
		final String previousTag = _filenameTag;
		_filenameTag = (filenameTag == null ? "" : filenameTag);
		return previousTag;
	} // method

	public int setFileReuseMillis(final int fileReuseMillis)
	{
		final int previousFileReuseMillis = _fileReuseMillis;
		// A value of 1 means reuse is off; write only checks the reuse time when the value is
		// above 1.
		_fileReuseMillis = (fileReuseMillis <= 0 ? 1 : fileReuseMillis);
		return previousFileReuseMillis;
	} // method

	public void setLineSeparator(final String lineSeparator)
	{
		_lineSeparator = lineSeparator;
	} // method

	public int setMaxBytes(final int maxBytes)
	{
		final int ignoredMaxBytes = _maxBytes;
		_maxBytes = (maxBytes <= 0 ? DefaultMaxBytes : maxBytes); // 0=4MB
		return ignoredMaxBytes;
	} // method

	public int setMaxLines(final int maxLines)
	{
		final int ignoredMaxLines = _maxLines;
		_maxLines = (maxLines <= 0 ? DefaultMaxLines : maxLines); // 0=10K
		return ignoredMaxLines;
	} // method

	public int setMaxSeconds(final int maxSeconds)
	{
		final int previousMaxSeconds = _maxSeconds;
		_maxSeconds = (maxSeconds <= 0 ? 0 : maxSeconds); // 0=no timer event
		// Setting the value to 0 ends the event thread. A positive value reschedules from the last
		// open time.
		setTimer();
		return previousMaxSeconds;
	} // method

	public void setNewFileReceiver(final IGLNewFileReceiver newFileReceiver)
	{
		_newFileReceiver = newFileReceiver;
	} // method

	private void setPathname()
	{
		_pathname = _dir + (_filenamePrefix.isEmpty() ? "" : (_filenamePrefix + '_'));
		final long currentTimeMillis = System.currentTimeMillis();
		// Rounds down to the reuse window so that the first file opened within a window gets the
		// same name. For example, with a 60000 ms window, 125000 rounds to 120000, and the next
		// window starts at 180000.
		final long currentTimeRoundedMillis = ((currentTimeMillis / _fileReuseMillis) * _fileReuseMillis);
		_nextFileReuseMillis = currentTimeRoundedMillis + _fileReuseMillis;
		// A file opened after a limit or a cut within the window that this writer last opened in is
		// named by the time itself, so it does not append to the file it follows.
		_pathname += DateFormatUtils.format(_lastOpenNewFileTimeMillis >= currentTimeRoundedMillis ? currentTimeMillis : currentTimeRoundedMillis,
		                                    "yyyyMMdd_HHmmss_SSS");
		// The tag is only added together with an extension; with no extension, both are omitted.
		_pathname += (_filenameExt.isEmpty() ? "" : (_filenameTag + '.' + _filenameExt));
	} // method

	private void setTimer()
	{
		if (_maxSeconds == 0)
		{
			if (_eventThread != null)
			{
				_eventThread.terminate();
				_eventThread = null;
			} // if
		} // if
		else if (_lastOpenNewFileTimeMillis > 0)
		{
			if (_eventThread == null)
			{
				_eventThread = GLEventThread.create(_fileWriterName, this, 10, 5);
			} // if
			else
			{
				_eventThread.removeTimedEvent(_timerEvent);
			} // else
			// The cut time is counted from the last open, not from the moment of the call. For
			// example, opened at 1000 with a 30s limit gives 31000.
			_nextTimerEventMillis = _lastOpenNewFileTimeMillis + (_maxSeconds * 1000);
			_timerEvent = _eventThread.addEventAtTime(CutFileEventType, null, null, null, null, _nextTimerEventMillis);
		} // else if
	} // method

	@Override
	public String toString()
	{
		return _fileWriterName + " Path:" + _pathname + " Bytes:" + _bytesWritten + " Lines:" + _linesWritten;
	} // method

	public void write(final CharSequence line) throws IOException
	{
		try
		{
			synchronized(this)
			{
				if ((_fileWriter == null) ||
				    (_linesWritten >= _maxLines) ||
				    (_bytesWritten >= _maxBytes) ||
				    ((_fileReuseMillis > 1) && (System.currentTimeMillis() >= _nextFileReuseMillis)))
				{
					openNewFile();
				} // if
				if (_fileWriter == null)
				{
					// - no file is open, so just return without writing anything
					return;
				} // if

				_fileWriter.write(line.toString());
				_fileWriter.write(_lineSeparator);
				_fileWriter.flush();
				_linesWritten++;
				// The count adds one per line for the separator, whatever its real length, and
				// counts chars rather than encoded bytes.
				_bytesWritten += line.length() + 1;

				// Closing here rather than on the next write lets the move to the other dir happen
				// right away.
				if ((_linesWritten >= _maxLines) || (_bytesWritten >= _maxBytes))
				{
					closeFile();
					// - a new file will be created when the next message is written
				} // if
			} // synchronized
		} // try
		catch (final IOException exc)
		{
			GLLog.major("Write error for:" + _pathname, exc);
			// The failed writer is dropped without being closed, so the next write opens a new
			// file.
			_fileWriter = null;
			throw exc;
		} // catch
	} // method
} // class
