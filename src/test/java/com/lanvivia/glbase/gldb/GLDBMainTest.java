/*
 * Each test starts from the shipped GLDB.cfg and GLDB.sql in a fresh temporary folder and gets a
 * free admin port written into the cfg. It also gets a database built by running Derby's ij on the
 * SQL file in a separate JVM. One test runs GLDBMain twice to completion and reads the sequence
 * values from its log lines. The other keeps it running and talks to its admin console over a
 * socket until the test stops the process.
 */
package com.lanvivia.glbase.gldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GLDBMain as a user runs it: the shipped run/GLDB folder, the database made with Derby's ij from the
 * shipped SQL file, and the admin console reached over a socket.
 */
class GLDBMainTest {
	/**
	 * Group 1 is the number logged just before the main thread's GLDBMain.testGetNextSequence tag,
	 * that is, one fetched sequence value.
	 */
	private static final Pattern ValuePattern = Pattern.compile(" (\\d+) \\[main/1-GLDBMain.testGetNextSequence");

	@TempDir
	Path _workDir;

	private int _adminPort;

	@BeforeEach
	void createDatabase() throws Exception {
		for (final String name : List.of("GLDB.cfg", "GLDB.sql")) {
			Files.copy(Path.of("run/GLDB", name), _workDir.resolve(name));
		}
		// Binding to port 0 lets the system pick a free port; the socket is closed right away so
		// that GLDBMain can bind that port itself.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			_adminPort = serverSocket.getLocalPort();
		}
		final Path cfg = _workDir.resolve("GLDB.cfg");
		// Every Ports='...' attribute in the cfg is rewritten to the chosen port, which the
		// console test later connects to.
		Files.writeString(cfg, Files.readString(cfg).replaceAll("Ports='[^']*'", "Ports='" + _adminPort + "'"));
		// ij runs GLDB.sql in its own JVM; the "1 row inserted" check confirms the script got as
		// far as inserting its data.
		final String ijOutput = ProgramRun.run(Class.forName("org.apache.derby.tools.ij"), _workDir, 60, "GLDB.sql");
		assertTrue(ijOutput.contains("1 row inserted"), ijOutput);
	}

	private static List<Long> values(final String output) {
		final Matcher matcher = ValuePattern.matcher(output);
		// Values are collected in output order, so a run that logs none gives an empty list and
		// fails the equality below.
		return matcher.results().map(result -> Long.valueOf(result.group(1))).collect(Collectors.toList());
	}

	@Test
	void tenConsecutiveValuesPerRunAndTheSecondRunGoesOn() throws Exception {
		// A single run must log exactly the values 1 through 10, in that order.
		final String first = ProgramRun.run(GLDBMain.class, _workDir, 60);
		assertEquals(LongStream.rangeClosed(1, 10).boxed().collect(Collectors.toList()), values(first), first);
		assertTrue(first.contains("Elapsed milliseconds per iteration"), first);
		final String second = ProgramRun.run(GLDBMain.class, _workDir, 60);
		// The second run uses the same database folder, and its values must continue at 111
		// through 120 rather than start again at 1.
		assertEquals(LongStream.rangeClosed(111, 120).boxed().collect(Collectors.toList()), values(second), second);
	}

	/**
	 * Send a line (none for the greeting) and read the answer up to the next prompt.
	 */
	private static String ask(final Socket socket, final String line) throws Exception {
		final OutputStream out = socket.getOutputStream();
		if (line != null) {
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		final InputStream in = socket.getInputStream();
		final StringBuilder answer = new StringBuilder();
		try {
			// Reads one byte at a time, stopping once the text ends with the console prompt or at
			// end of stream (read returns -1).
			for (int c; !answer.toString().endsWith("GLDB --> ") && (c = in.read()) >= 0;) {
				answer.append((char)c);
			}
		} catch (final SocketException closedByTheServer) {
			answer.append("closed");
		}
		return answer.toString();
	}

	@Test
	void adminConsoleAnswersOnTheAdminPort() throws Exception {
		final ProgramRun run = ProgramRun.start(GLDBMain.class, _workDir);
		try {
			run.waitFor("Listening for connections for Admin on port " + _adminPort, 30000);
			try (Socket socket = new Socket("127.0.0.1", _adminPort)) {
				socket.setSoTimeout(10000);
				// Reading the greeting up to the first prompt keeps each later answer aligned with
				// its own command.
				ask(socket, null);
				assertTrue(ask(socket, "Help").contains("DBStatus ......... Show database connection information."));
				assertTrue(ask(socket, "WhoAreYou").contains("GLDB (PID:"));
				// The answer must begin with an eight-digit date and a time with milliseconds;
				// (?s) lets .* match the rest, including line breaks.
				assertTrue(ask(socket, "StartupTime").matches("(?s)\\d{8} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}.*"));
				assertTrue(ask(socket, "Memory").length() > 20);
				assertTrue(ask(socket, "ThreadList").contains("GLAdminServerSocket CPU:"));
				// Waiting for the first sequence log line ensures the database has been used
				// before its status is asked for.
				run.waitFor("testGetNextSequence", 30000);
				final String dbStatus = ask(socket, "DBStatus");
				assertTrue(dbStatus.contains("Data Source:GLDB") && dbStatus.contains("ID:0"), dbStatus);
				// Exit closes the console while the program still runs.
				assertTrue(ask(socket, "Exit").matches("\\s*(closed)?"));
				assertTrue(run.isAlive());
			}
		} finally {
			// The program keeps running after the console closes, so it is killed here even when
			// an assertion fails.
			run.stop();
		}
	}
}
