/*
 * Runs GLDBInterfaceServerMain as a separate program in a copy of the run/GLDBInterfaceServer
 * folder. Before starting it, the test moves its config to one free port and builds its table with
 * Derby's ij. A GLClientToServer of server type GLDBIS connects to it and queues every received
 * message in _responses. ask sends one SQL request under a new Context number and returns the
 * response body after the matching Response prefix. The server, the client, the queue and the
 * context counter are shared by all tests, and ask assumes that the next queued message answers
 * its own request.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glnet.GLClientToServer;
import com.lanvivia.glbase.glnet.IGLNetEnums;
import com.lanvivia.glbase.glxml.GLXML;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GLDBInterfaceServerMain as a user runs it (shipped run/GLDBInterfaceServer folder, its table made
 * with Derby's ij from the shipped SQL file), asked by a client made of GLDBISToServer.
 */
class GLDBInterfaceServerTest {
	@TempDir
	static Path _dir;
	private static ProgramRun _server;
	private static GLClientToServer _client;
	private static final LinkedBlockingQueue<GLEvent> _responses = new LinkedBlockingQueue<>();
	/**
	 * Incremented before each request, so the prefix that ask expects names the request just sent.
	 */
	private static int _context;
	private static int _port;

	@BeforeAll
	static void start() throws Exception {
		FileUtils.copyDirectory(Path.of("run/GLDBInterfaceServer").toFile(), _dir.toFile());
		// Binds to port 0 to learn a free port, then releases it so the server can bind it.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			_port = serverSocket.getLocalPort();
		}
		final Path cfg = _dir.resolve("GLDBInterfaceServer.cfg");
		// Replaces the config's port range with the one port chosen above.
		Files.writeString(cfg, Files.readString(cfg).replace("Ports='9753-9800'", "Ports='" + _port + "'"));
		final String ijOutput = ProgramRun.run(Class.forName("org.apache.derby.tools.ij"), _dir, 60, "GLDBInterfaceServer.sql");
		// The table must start with four rows; the batch tests page through exactly four NPANXX
		// values.
		assertTrue(ijOutput.contains("4 rows inserted"), ijOutput);
		_server = ProgramRun.start(GLDBInterfaceServerMain.class, _dir);
		_server.waitFor("Listening for connections for DBIS on port " + _port, 30000);
		GLUtil.initializeProgram(null, null, null);
		_client = GLClientToServer.create("DBISTest", GLXML.create("<Servers><DBISTest ServerType='GLDBIS' MessageTag='DBIS'"
				+ " ServerPackage='com.lanvivia.glbase.gldbinterfaceserver' Host='127.0.0.1' Reconnect='N' Ports='" + _port + "'/></Servers>"),
				event -> event.getEventType() == IGLNetEnums.ETMessageReceived && _responses.add(event));
		// Waits up to 50 × 100 ms = 5 s for the client to connect.
		for (int i = 0; i < 50 && !_client.isConnected(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		_server.stop();
	}

	/**
	 * Send one SQL request and return the response (after its Response tag), which must be well-formed XML.
	 */
	private static String ask(final String sqlAndAttributes) throws Exception {
		// The argument starts with the quoted SQL, so the caller picks the quotes: double quotes
		// around SQL that contains single quotes, or single quotes with any inner quote doubled.
		_client.write("<Request Context='" + ++_context + "' Type='SQL' SQL=" + sqlAndAttributes + "/>");
		final GLEvent response = _responses.poll(10, TimeUnit.SECONDS);
		// On a timeout, the failure message shows the server's output.
		assertNotNull(response, _server.output());
		assertNotNull(response.getEventXML(), response.getEventObject().toString());
		final String prefix = "<DBIS_s><Response Context='" + _context + "'>";
		assertTrue(response.getEventObject().toString().startsWith(prefix), response.getEventObject().toString());
		return response.getEventObject().toString().substring(prefix.length());
	}

	@Test
	void selectInsertUpdateDeleteAndBadSQLAreAnswered() throws Exception {
		// Rows come inside CDATA, one per line with values separated by commas. Only two rows are
		// at least '9', so one response holds them all and carries EOF='Y'.
		assertEquals("<![CDATA[905555,Toronto\n916555,Sacramento\n]]><Select ResultSetID='1'"
				+ " ColumnMetaData='NPANXX(String;6;0;N),CITY(String;40;0;Y)' NumberOfRows='2' EOF='Y'/></Response></DBIS_s>",
				ask("\"select * from XExchange where NPANXX >= '9'\" ResultSetID='1'"));
		assertTrue(ask("\"insert into XExchange (NPANXX, City) values ('916556', 'Davis')\"").contains("<Insert NumberOfRows='1'/>"));
		// "like '916%'" matches the old row and the one just inserted, so two rows are updated.
		// The delete then takes the new row out again.
		assertTrue(ask("\"update XExchange set City = 'Sac' where NPANXX like '916%'\"").contains("<Update NumberOfRows='2'/>"));
		assertTrue(ask("\"delete from XExchange where NPANXX = '916556'\"").contains("<Delete NumberOfRows='1'/>"));
		final String bad = ask("'select * from NoSuchTable'");
		assertTrue(bad.contains("<Exception Type='GLDBException' Message='") && bad.contains("NOSUCHTABLE"), bad);
	}

	@Test
	void rowsComeInBatchesUntilEOFAndAClosedResultSetIsGone() throws Exception {
		// Three of the four rows come back without EOF. A request with SQL 'next' under the same
		// ID returns the last row and EOF='Y'.
		final String first = ask("'select NPANXX from XExchange order by NPANXX' ResultSetID='2' NumberOfRowsToFetch='3'");
		assertTrue(first.contains("[212555\n415555\n905555\n]]><Select ResultSetID='2' ColumnMetaData='NPANXX(String;6;0;N)' NumberOfRows='3'/>"), first);
		assertTrue(ask("'next' ResultSetID='2' NumberOfRowsToFetch='3'").contains("[916555\n]]><Select ResultSetID='2' NumberOfRows='1' EOF='Y'/>"));
		ask("'select NPANXX from XExchange' ResultSetID='3' NumberOfRowsToFetch='1'");
		// After the close, 'next' on ID 3 gets an empty Select with EOF='Y' instead of rows.
		assertTrue(ask("'close' ResultSetID='3'").contains("<Close/>"));
		assertTrue(ask("'next' ResultSetID='3'").endsWith("<Select ResultSetID='3' EOF='Y'/></Response></DBIS_s>"));
	}

	@Test
	void aResultSetAsksForItsNextRowsUnderItsOwnID() throws Exception {
		// One create and one next call give two messages: the first batch of three, then the last
		// row with EOF. They are read straight from the queue because ask's Context prefix is not
		// involved.
		GLDBISResultSet.create(_client, "select NPANXX from XExchange order by NPANXX", 3).next();
		assertTrue(_responses.poll(10, TimeUnit.SECONDS).getEventObject().toString().contains("[212555\n415555\n905555\n]]><Select ResultSetID='1'"));
		assertTrue(_responses.poll(10, TimeUnit.SECONDS).getEventObject().toString().contains("[916555\n]]><Select ResultSetID='1' NumberOfRows='1' EOF='Y'/>"));
	}

	@Test
	void eachClientKeepsItsOwnResultSetsAndLosesThemWhenItGoes() throws Exception {
		// This client's result set 7 has handed out its first row, 212555.
		ask("'select NPANXX from XExchange order by NPANXX' ResultSetID='7' NumberOfRowsToFetch='1'");
		// Another client opens three result sets, one under the same ID, and goes without closing them.
		try (Socket other = new Socket(InetAddress.getLoopbackAddress(), _port)) {
			final InputStream in = other.getInputStream();
			// The raw socket frames its requests with the DBIS_c tag and no Context, then reads
			// one byte at a time until the closing DBIS_s tag.
			for (int id = 7; id < 10; id++) {
				other.getOutputStream().write(("<DBIS_c><Request Type='SQL' SQL='select City from XExchange' ResultSetID='" + id
						+ "' NumberOfRowsToFetch='1'/></DBIS_c>").getBytes(StandardCharsets.UTF_8));
				for (final StringBuilder response = new StringBuilder(); !response.toString().endsWith("</DBIS_s>");) {
					response.append((char) in.read());
				}
			}
		}
		// Result set 7 continues at its second row, so the other client's ID 7 did not replace it.
		// ID 8 can be opened here after that client left.
		assertTrue(ask("'next' ResultSetID='7' NumberOfRowsToFetch='1'").startsWith("<![CDATA[415555\n]]>"));
		// The doubled quotes turn into NPANXX < '3', which matches only 212555.
		assertTrue(ask("'select NPANXX from XExchange where NPANXX < ''3''' ResultSetID='8'").startsWith("<![CDATA[212555\n]]>"));
		ask("'close' ResultSetID='7'");
	}
}
