/*
 * Runs an interactive Telnet session. The constructor registers option handlers, connects, starts
 * a background thread that prints everything the server sends, and then feeds lines to the server,
 * either from the keyboard through GLCommandLineProcessor or from a supplied command list. The
 * sending side and the reader thread share the one TelnetClient: the sender writes to its output
 * stream, the reader reads its input stream, and either may disconnect it. When the server's
 * stream ends, the reader restores the terminal with the stty script and, if asked, exits the
 * program.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.gllib.GLCommandLineProcessor;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLCommandLineReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

/**
 * A simple Telnet client.
 */
public class GLTelnetClient implements IGLCommandLineReceiver {
	private final String _host;
	private final int _port;
	/**
	 * Appended to each keyboard line in processCommand; the command-list path always ends lines
	 * with CRLF instead.
	 */
	private final String _endOfSentMessage;
	private final boolean _exitProgramOnDisconnect;
	/**
	 * Read by the constructor's session and also by the reader thread, which runs the script again
	 * with "sane" settings once the connection ends.
	 */
	private final String _sttyScriptFilename;
	/**
	 * Assigned in processTelnetSession before any command is sent; processCommand relies on it
	 * already being set.
	 */
	private OutputStream _outputStream;
	private final TelnetClient _telnetClient;

	/**
	 * Called by the telnet library for each option negotiation; only the DO, DONT, WILL and WONT
	 * codes map to a name, and any other code leaves command null.
	 */
	private static class GLTelnetNotificationHandler implements TelnetNotificationHandler {

		@Override
		public void receivedNegotiation(final int negotiation_code, final int option_code) {
			@SuppressWarnings("unused")
			String command = null;
			if (negotiation_code == TelnetNotificationHandler.RECEIVED_DO) {
				command = "DO";
			} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_DONT) {
				command = "DONT";
			} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WILL) {
				command = "WILL";
			} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WONT) {
				command = "WONT";
			}
		}
	}

	/**
	 * Runs on its own thread for the life of the connection. It blocks on reads, echoes each chunk
	 * to standard output, and performs the shutdown steps once the stream ends or any exception
	 * occurs.
	 */
	private static class GLTelnetReader implements Runnable {
		private final GLTelnetClient _telnetClient;

		GLTelnetReader(final GLTelnetClient telnetClient) {
			_telnetClient = telnetClient;
		}

		@Override
		public void run() {
			final InputStream inputStream = _telnetClient.getTelnetClient().getInputStream();
			try {
				final byte[] readBuffer = new byte[1024];
				int bytesRead = 0;
				do {
					bytesRead = inputStream.read(readBuffer);
					if (bytesRead > 0) {
						String input = new String(readBuffer, 0, bytesRead);
						// Line endings are made CRLF per chunk: "a\nb" becomes "a\r\nb" and "a\rb"
						// becomes "a\r\nb", while a chunk that already holds any CRLF is printed
						// unchanged.
						if (input.contains("\n") && !input.contains("\r\n")) {
							input = input.replace("\n", "\r\n");
						} else if (input.contains("\r") && !input.contains("\r\n")) {
							input = input.replace("\r", "\r\n");
						}
						GLLog.toSystemOut(input, null);
					}
				} while (bytesRead >= 0);
			} catch (final Exception e) {
			}
			// Errors while disconnecting are ignored so the terminal is still restored.
			try {
				_telnetClient.getTelnetClient().disconnect();
			} catch (final Exception e) {
			}
			// Restores the terminal through the stty script, whatever ended the read loop.
			GLCommandLineProcessor.stty(_telnetClient._sttyScriptFilename, "sane", "erase ^h");
			if (_telnetClient.getExitProgramOnDisconnect()) {
				GLUtil.sleepAndExit(100, false);
			}
		}
	}

	/**
	 * Uses the standard Telnet port 23.
	 */
	public GLTelnetClient(final String host, final String endOfSentMessage, final boolean exitProgramOnDisconnect, final String sttyScriptFilename) {
		this(host, 23, endOfSentMessage, exitProgramOnDisconnect, sttyScriptFilename);
	}

	/**
	 * Connects to the host and processes commands read from the keyboard.
	 * 
	 * @param endOfSentMessage
	 *            - appended to all commands sent from the command line
	 * @param exitProgramOnDisconnect
	 *            - if 'true' then the program will exit when the telnet connection is dropped
	 * @param sttyScriptFilename
	 *            - script used to set the terminal mode
	 */
	public GLTelnetClient(final String host, final int port, final String endOfSentMessage, final boolean exitProgramOnDisconnect, final String sttyScriptFilename) {
		this(host, port, endOfSentMessage, exitProgramOnDisconnect, sttyScriptFilename, null);
	}

	/**
	 * Order matters: option handlers are added before connect so they take part in the opening
	 * negotiation, and the reader thread starts only after connect. A failed connect is only
	 * logged, so the remaining steps still run. The constructor returns only after
	 * processTelnetSession does.
	 */
	public GLTelnetClient(final String host, final int port, final String endOfSentMessage, final boolean exitProgramOnDisconnect, final String sttyScriptFilename,
			final List<String> commandList) {
		_host = host;
		_port = port;
		_endOfSentMessage = endOfSentMessage;
		_exitProgramOnDisconnect = exitProgramOnDisconnect;
		_sttyScriptFilename = sttyScriptFilename;
		_telnetClient = new TelnetClient();
		setOptionHandlers();
		connect();
		_telnetClient.registerNotifHandler(new GLTelnetNotificationHandler());
		createReaderThread();
		processTelnetSession(_sttyScriptFilename, commandList);
	}

	/**
	 * Connects to the host and port given as arguments (localhost and the standard Telnet port 23
	 * when left out) and passes the lines typed to the server until the connection is dropped.
	 */
	public static void main(final String... args) {
		GLUtil.initializeProgram(null, null, null);
		new GLTelnetClient(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 23, "\r\n", true,
				new File(System.getProperty("java.io.tmpdir"), "GLTelnetClient_stty.sh").getPath());
	}

	/**
	 * Socket and I/O failures are logged to the error output and not rethrown.
	 */
	private void connect() {
		try {
			GLLog.toSystemOut("Connecting to " + _host + ":" + _port, GLUtil.LineSeparator);
			_telnetClient.connect(_host, _port);
		} catch (final SocketException se) {
			GLLog.toErrorOut("Socket error connecting to:" + _host + ":" + _port + " (" + se.getMessage() + ")", GLUtil.LineSeparator);
		} catch (final IOException ioe) {
			GLLog.toErrorOut("I/O error connecting to:" + _host + ":" + _port + " (" + ioe.getMessage() + ")", GLUtil.LineSeparator);
		}
	}

	/**
	 * The thread is neither kept nor joined; it finishes when the server's stream ends.
	 */
	private void createReaderThread() {
		final Thread readerThread = new Thread(new GLTelnetReader(this));
		readerThread.start();
	}

	boolean getExitProgramOnDisconnect() {
		return _exitProgramOnDisconnect;
	}

	TelnetClient getTelnetClient() {
		return _telnetClient;
	}

	/**
	 * Sends one command followed by _endOfSentMessage; for example, "ls" with "\r\n" goes out as
	 * "ls\r\n". Write errors are reported on standard output and not rethrown.
	 */
	@Override
	public void processCommand(final String command) {
		try {
			_outputStream.write(GLUtil.stringGetBytes(command + _endOfSentMessage));
			_outputStream.flush();
		} catch (final IOException ioe) {
			GLLog.toSystemOut("Error communicating with server:" + ioe.getMessage(), GLUtil.LineSeparator);
		}
	}

	/**
	 * Reads character input from the keyboard and sends the content to the server.
	 * 
	 * @param sttyScriptFilename
	 *            - script used to set the terminal mode
	 * @param commandList
	 *            - if not specified ('null'), then commands will be read from the keyboard rather than from the provided command list
	 */
	private void processTelnetSession(final String sttyScriptFilename, final List<String> commandList) {
		_outputStream = _telnetClient.getOutputStream();
		// Keyboard mode: the processor gets this object as its receiver, and the calling thread
		// then parks in a very long sleep while the reader thread handles output.
		if (commandList == null) {
			@SuppressWarnings("unused")
			final GLCommandLineProcessor commandLineProcessor = new GLCommandLineProcessor("", sttyScriptFilename, this);
			GLUtil.sleep(Integer.MAX_VALUE);
		} else {
			try {
				// Each command is logged, sent with CRLF and followed by a one-second pause. An
				// IOException stops the loop and skips the disconnect below.
				for (final String command : commandList) {
					GLLog.toSystemOut("Command:" + command, GLUtil.LineSeparator);
					_outputStream.write(GLUtil.stringGetBytes(command + "\r\n"));
					_outputStream.flush();
					GLUtil.sleep(1000);
				}
				// After the last command the client disconnects itself, which also ends the reader
				// thread's read loop.
				try {
					_telnetClient.disconnect();
				} catch (final Exception e) {
				}
				if (_exitProgramOnDisconnect) {
					GLUtil.sleepAndExit(100, false);
				}
			} catch (final IOException ioe) {
				GLLog.major("Failed to execute telnet commands:" + commandList);
			}
		}
	}

	/**
	 * Handler flags follow the library's order: initiate locally, initiate remotely, accept
	 * locally, accept remotely. The client answers a terminal-type request with VT100 without
	 * offering it, initiates and accepts echo on the local side only, and requests and accepts
	 * suppress-go-ahead in both directions. If one handler is rejected, the error is logged and
	 * the handlers after it are not added.
	 */
	private void setOptionHandlers() {
		final TerminalTypeOptionHandler terminalTypeOptionHandler = new TerminalTypeOptionHandler("VT100", false, false, true, false);
		final EchoOptionHandler echoOptionHandler = new EchoOptionHandler(true, false, true, false);
		final SuppressGAOptionHandler suppressGAOptionHandler = new SuppressGAOptionHandler(true, true, true, true);
		try {
			_telnetClient.addOptionHandler(terminalTypeOptionHandler);
			_telnetClient.addOptionHandler(echoOptionHandler);
			_telnetClient.addOptionHandler(suppressGAOptionHandler);
		} catch (final InvalidTelnetOptionException itoe) {
			GLLog.toErrorOut("Error registering option handlers (" + itoe.getMessage() + ")", GLUtil.LineSeparator);
		}
	}
}
