/*
 * Runs GLNetMain as a separate program in a copy of the run/GLNet folder, with its admin and
 * server ports moved to free loopback ports and its interval setting shortened. This test's own
 * System.out is captured in _console, so it can read what the in-process telnet client and
 * GLNetToServer print. The tests check the program's status-check traffic and reconnect, the admin
 * console through the telnet client, the VT100 key table, and message framing on a link where the
 * test itself plays the server.
 */
package com.lanvivia.glbase.glnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.gllib.EGLVT100Code;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXML;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GLNetMain as a user runs it (shipped run/GLNet config on free loopback ports), the telnet client
 * against its admin console, and the message framing of a client to server link.
 */
class GLNetTest {
	@TempDir
	static Path _dir;
	private static ProgramRun _netMain;
	private static int _adminPort;
	private static int _serverPort;
	/**
	 * Static and never reset, so it gathers console output across every test in the class.
	 */
	private static final ByteArrayOutputStream _console = new ByteArrayOutputStream();
	private static PrintStream _out, _err;

	private static int freePort() throws Exception {
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			return serverSocket.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		FileUtils.copyDirectory(Path.of("run/GLNet").toFile(), _dir.toFile());
		_adminPort = freePort();
		_serverPort = freePort();
		final Path cfg = _dir.resolve("GLNet.cfg");
		// Each port range becomes a single free port, and IntervalMillis drops from 5000 to 500 so
		// that events come sooner.
		Files.writeString(cfg, Files.readString(cfg).replace("'5760-5789'", "'" + _adminPort + "'")
				.replace("'9760-9769'", "'" + _serverPort + "'").replace("IntervalMillis='5000'", "IntervalMillis='500'"));
		_netMain = ProgramRun.start(GLNetMain.class, _dir);
		// Saved before System.out is redirected and put back in stop.
		_out = System.out;
		_err = System.err;
		System.setOut(new PrintStream(_console, true));
		GLUtil.initializeProgram(null, null, null);
	}

	@AfterAll
	static void stop() throws Exception {
		_netMain.stop();
		System.setOut(_out);
		System.setErr(_err);
	}

	@Test
	void statusChecksArePairedAndTheClientReconnectsWhenTheServerDrops() throws Exception {
		// Waits for the first status check response, which arrives with message tag 2.
		_netMain.waitFor("Client received:<GLNet_s><Response MessageTag='2' MessageType='StatusCheckResp'/></GLNet_s>", 20000);
		final String output = _netMain.output();
		assertTrue(output.contains("Listening for connections for Net on port " + _serverPort), output);
		assertTrue(output.contains("Server received:<GLNet_c><Request MessageTag='2' MessageType='StatusCheckReq'/></GLNet_c>"), output);
		// GLNetFromClient drops each link after 20 s; the status checks go on over the new link
		_netMain.waitFor("Non-client event received:SocketRequestedReconnect", 30000);
		String afterReconnect = "";
		// For up to 10 s, takes the output after the first reconnect event until a status check
		// response shows up there.
		for (long end = System.currentTimeMillis() + 10000; !afterReconnect.contains("StatusCheckResp") && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			afterReconnect = _netMain.output().split("SocketRequestedReconnect", 2)[1];
		}
		// The new connection may be logged just before or after the drop
		assertTrue(_netMain.output().split("Connection to Net received on server port " + _serverPort, -1).length > 2, afterReconnect);
		assertTrue(afterReconnect.contains("StatusCheckResp"), afterReconnect);
	}

	@Test
	void telnetClientShowsTheAdminAnswerToHelp() throws Exception {
		_netMain.waitFor("Listening for connections for Admin on port " + _adminPort, 20000);
		// The console sets its line framing when it handles its Connected event, just before its
		// first prompt; a line sent before that prompt may be dropped, so the first line is empty.
		new GLTelnetClient("127.0.0.1", _adminPort, "\r\n", false, _dir.resolve("stty.sh").toString(), List.of("", "Help", "WhoAreYou", "Exit"));
		final String console = _console.toString(StandardCharsets.UTF_8);
		assertTrue(console.contains("Command:Help"), console);
		assertTrue(console.contains("Help ............. Show help for a command.\r\n"), console);
		assertTrue(console.contains("GLNet (PID:"), console);
		assertTrue(console.contains("GLNet --> "), console);
	}

	@Test
	void keysTypedAtTheTelnetPromptAreRecognised() {
		// Each lookup takes the characters and their count: CR is Return, 127 is Backspace, ESC [
		// A (three characters) is UpArrow, 3 is EndOfText and a letter is a printable character.
		assertEquals(EGLVT100Code.Return, EGLVT100Code.lookupUsingASCIICodes(new char[] { '\r' }, 1));
		assertEquals(EGLVT100Code.Backspace, EGLVT100Code.lookupUsingASCIICodes(new char[] { 127 }, 1));
		assertEquals(EGLVT100Code.UpArrow, EGLVT100Code.lookupUsingASCIICodes("\u001b[A".toCharArray(), 3));
		assertEquals(EGLVT100Code.EndOfText, EGLVT100Code.lookupUsingASCIICodes(new char[] { 3 }, 1));
		assertEquals(EGLVT100Code.PrintableCharacter, EGLVT100Code.lookupUsingASCIICodes(new char[] { 'h' }, 1));
		assertEquals("\u001b[C", EGLVT100Code.RightArrow.getASCIICodesAsString(0));
	}

	@Test
	void messagesAreFramedByTheMessageTagAndSyncRepliesGoToTheWriter() throws Exception {
		final LinkedBlockingQueue<GLEvent> received = new LinkedBlockingQueue<>();
		// The test plays the server on a loopback socket with a backlog of 5.
		try (ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			final GLClientToServer client = GLClientToServer.create("T", GLXML.create("<Servers><T ServerType='GLNet' MessageTag='T'"
					+ " ServerPackage='com.lanvivia.glbase.glnet' Host='127.0.0.1' Reconnect='N' Ports='" + serverSocket.getLocalPort()
					+ "'/></Servers>"), event -> event.getEventType() == IGLNetEnums.ETMessageReceived && received.add(event));
			// ServerType GLNet makes create return a GLNetToServer.
			assertTrue(client instanceof GLNetToServer);
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(10000);
				// The socket counts as connected a moment before it can write; the Connected event
				// (logged by GLNetToServer) comes once it can.
				for (int i = 0; i < 50 && !_console.toString(StandardCharsets.UTF_8).contains("Non-client event received:Connected [ClientToServer:T "); i++) {
					Thread.sleep(100);
				}
				// writeSync blocks until a reply with SyncKey 7 comes back, so it runs on another
				// thread while this one reads the request and answers it.
				final CompletableFuture<GLEvent> reply = CompletableFuture.supplyAsync(() -> client.writeSync("<Request SyncKey='7' Value='v'/>", "7"));
				final InputStream in = socket.getInputStream();
				final StringBuilder request = new StringBuilder();
				// Reads until the closing T_c tag. Client messages are framed with the MessageTag
				// plus "_c", and server messages with the MessageTag plus "_s".
				for (int c; !request.toString().endsWith("</T_c>") && (c = in.read()) >= 0;) {
					request.append((char) c);
				}
				assertEquals("<T_c><Request SyncKey='7' Value='v'/></T_c>", request.toString());
				final OutputStream out = socket.getOutputStream();
				// The reply is split in the middle of an attribute and sent in two writes 200 ms
				// apart. The second write also carries a SyncKey 8 message.
				out.write("<T_s><Response SyncKey='7' Val".getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(200);
				out.write("ue='v'/></T_s><T_s><Response SyncKey='8' Value='w'/></T_s>".getBytes(StandardCharsets.UTF_8));
				out.flush();
				// The SyncKey 7 reply goes to writeSync. The SyncKey 8 message goes to the
				// listener, and the queue must then be empty, so the synchronous reply was not
				// also delivered to the listener.
				assertEquals("v", reply.get(10, TimeUnit.SECONDS).getEventXML().getFirstElementUsingTag("Response").attributeAsString("Value"));
				final GLEvent other = received.poll(10, TimeUnit.SECONDS);
				assertEquals("w", other.getEventXML().getFirstElementUsingTag("Response").attributeAsString("Value"));
				assertTrue(received.isEmpty());
			}
		}
		// A server entry without Ports gives no client.
		assertNull(GLClientToServer.create("U", GLXML.create("<Servers><U ServerType='GLNet' ServerPackage='com.lanvivia.glbase.glnet'/></Servers>"), null));
	}
}
