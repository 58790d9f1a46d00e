/*
 * Tests gllib services in-process: the log space checker, the line-limited text file writer,
 * message list framing, the shutdown manager's listener polling, the signal handler, the emailer
 * against a GreenMail SMTP server, and the servlet context listener under an embedded Jetty.
 * Services that work on their own threads are observed through await, which polls a condition.
 * Tests that replace System.out restore it in a finally block. _dir is an instance field, so JUnit
 * gives each test its own folder.
 */
package com.lanvivia.glbase.gllib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLShutdownType;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLSignal;
import com.lanvivia.glbase.glxml.GLXML;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Signal;

/**
 * The gllib services that programs call: log space, shutdown, signals, e-mail and servlet start.
 */
class GLLibServicesTest {
	@TempDir
	Path _dir;

	/**
	 * Checks the condition every 50 ms until it holds or the given milliseconds pass. It never
	 * fails on a timeout, so callers assert afterwards.
	 */
	static void await(final long millis, final BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !condition.getAsBoolean();) {
			Thread.sleep(50);
		}
	}

	@Test
	void logSpaceCheckerDropsLevelsUnderItsMinimum() throws Exception {
		final PrintStream out = System.out, err = System.err;
		final ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Log output goes to System.out, which is captured here so its lines can be searched.
		System.setOut(new PrintStream(logged, true));
		// The checker is a static field, read by reflection so the finally block can unregister it
		// and clear it for later tests.
		final Field checker = GLLogSpaceChecker.class.getDeclaredField("_logSpaceChecker");
		checker.setAccessible(true);
		try {
			GLLog.initialize();
			// 1000tb free is more than any disk has, so the checker's first run finds too little
			// space for Debug and raises the minimum level to InfoDetail.
			GLLog.setLoggingOptions(null, new GLXML("<Log><LogSpaceChecker MinBytesFreeForDebug='1000tb' SecondsBetweenChecks='5'/></Log>")
					.getTopElement(), null, null);
			await(10000, () -> GLLogSpaceChecker.getMinLogLevel() == EGLLogLevel.InfoDetail);
			// Logged after the level change, so the Debug line must be dropped and the InfoDetail
			// line kept.
			GLLog.debug("Debug line");
			GLLog.infoDetail("InfoDetail line");
			await(5000, () -> logged.toString().contains("InfoDetail line"));
			assertTrue(logged.toString().contains("Disk is too full for log level:Debug; changing log level to:InfoDetail"), logged.toString());
			assertTrue(logged.toString().contains("InfoDetail line"), logged.toString());
			assertFalse(logged.toString().contains("Debug line"), logged.toString());
		} finally {
			System.setOut(out);
			System.setErr(err);
			GLFileSystemInfoManager.getInstance().unregisterObserver((GLLogSpaceChecker) checker.get(null));
			checker.set(null, null);
		}
	}

	@Test
	void logFileSplitsAtItsLineLimitWithinTheReuseWindow() throws Exception {
		// The test expects three writes to fill one file with two lines and start a second, so the
		// folder holds two files.
		final GLTextFileWriter writer = new GLTextFileWriter("Split", _dir.toString(), null, "t", "", "log", 2, 0, 0, 60, "\n", null);
		writer.write("1");
		writer.write("2");
		Thread.sleep(5);
		writer.write("3");
		try (var files = Files.list(_dir)) {
			assertEquals(2, files.count());
		}
	}

	@Test
	void messageListDeliversTheMessagesAfterAnOversizedOne() throws Exception {
		final GLMessageList messageList = new GLMessageList("Messages", "<", ">", 1000, 100, 5, 100000, null, false);
		try {
			// "<toolong>" is the oversized message. Only "<ok>", which follows it in the same
			// string, must be delivered as message 0.
			messageList.addString("<toolong><ok>");
			// Messages are delivered asynchronously, so the test waits until the first one is
			// filled.
			await(5000, () -> !messageList.message(0).isEmpty());
			assertEquals("<ok>", messageList.message(0));
		} finally {
			messageList.close();
		}
	}

	@Test
	void shutdownWaitsForItsListenerUntilCancelled() throws Exception {
		final List<EGLShutdownType> requests = new CopyOnWriteArrayList<>();
		final GLShutdownManager shutdownManager = GLShutdownManager.getShutdownManager();
		// The listener is never ready, so it holds the shutdown up; it is asked again each second.
		shutdownManager.registerShutdownListener((shutdownType, millisSinceFirstAttempt) -> !requests.add(shutdownType), 1, 300, 1, 300);
		shutdownManager.shutdown(EGLShutdownType.Clean);
		// Two Clean calls show that the listener was asked again after refusing the first time.
		await(5000, () -> requests.size() >= 2);
		shutdownManager.cancelShutdown();
		await(5000, () -> requests.contains(EGLShutdownType.Cancel));
		// Waits more than one polling interval so that any further call would be recorded before
		// the check.
		Thread.sleep(1200);
		// A poll already due when the cancel comes may pass the Cancel on once more; no Clean follows it.
		assertEquals(List.of(EGLShutdownType.Clean, EGLShutdownType.Clean, EGLShutdownType.Cancel), requests.subList(0, 3));
		assertTrue(requests.stream().skip(3).allMatch(EGLShutdownType.Cancel::equals), requests.toString());
	}

	@Test
	void signalReachesItsReceiver() throws Exception {
		final CountDownLatch received = new CountDownLatch(1);
		final IGLSignalReceiver receiver = signal -> received.countDown();
		// SIGURG is ignored by default, so raising it cannot stop the test JVM, even if no handler
		// catches it.
		GLSignalHandler.register(receiver, EGLSignal.URG);
		try {
			Signal.raise(EGLSignal.URG.getSignal());
			assertTrue(received.await(5, TimeUnit.SECONDS));
		} finally {
			GLSignalHandler.unregister(receiver);
		}
	}

	@Test
	void emailWithAttachmentReachesTheSMTPServer() throws Exception {
		final int port;
		// Picks a free loopback port for the SMTP server, then releases it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		final GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The login matches SMTPUser and SMTPPassword in the emailer's config below.
		greenMail.setUser("to@localhost", "gl", "secret");
		greenMail.start();
		try {
			final Path attachment = Files.writeString(_dir.resolve("report.txt"), "attached text");
			new GLEmailer(new GLXML("<Config><Email SMTPHost='127.0.0.1' SMTPPort='" + port + "' SMTPUser='gl' SMTPPassword='secret'/></Config>")
					.getTopElement()).sendEmail(false, "from@localhost", "to@localhost", "Report", "See attached", attachment.toString());
			// The message is checked right after sendEmail returns, so the test relies on it
			// having been delivered by then.
			final MimeMessage[] messages = greenMail.getReceivedMessages();
			assertEquals(1, messages.length);
			assertEquals("Report", messages[0].getSubject());
			final MimeMultipart multipart = (MimeMultipart) messages[0].getContent();
			// Part 0 holds the body text and part 1 the attachment, named after the file.
			assertEquals("report.txt", multipart.getBodyPart(1).getFileName());
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void servletListenerSetsTheProgramUpOnce() throws Exception {
		final PrintStream out = System.out, err = System.err;
		final Path configFile = Files.writeString(_dir.resolve("Web.cfg"), "<Config/>");
		final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		final ContextHandlerCollection contexts = new ContextHandlerCollection();
		// Two contexts, each with its own listener and config file; "Other.cfg" does not exist.
		final String[] configFilenames = { configFile.toString(), "Other.cfg" };
		for (int i = 0; i < configFilenames.length; i++) {
			final ServletContextHandler context = new ServletContextHandler();
			context.setContextPath("/" + i);
			context.setInitParameter("gl", "ConfigFilename='" + configFilenames[i] + "'");
			context.addEventListener(new GLServletContextListener());
			contexts.addHandler(context);
		}
		server.setHandler(contexts);
		try {
			// Starting the server runs both listeners. The program name and the first context's
			// config file must remain, so the second listener did not set the program up again.
			server.start();
			assertEquals("GLServletContextListener", GLUtil.getProgramName());
			assertEquals(configFile.toString(), GLConfig.getConfigFilename());
		} finally {
			server.stop();
			System.setOut(out);
			System.setErr(err);
		}
	}
}
