package com.lanvivia.glbase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program's main class in its own JVM, as a user would, in a given working folder; its
 * output goes to the file "out.txt" there.
 */
public final class ProgramRun {
	private final Process _process;
	private final Path _outFile;

	private ProgramRun(final Process process, final Path outFile) {
		_process = process;
		_outFile = outFile;
	}

	public static ProgramRun start(final Class<?> mainClass, final Path workDir, final String... args) throws IOException {
		// Runs the same java binary as the test JVM. The class path comes from
		// surefire.test.class.path when set, and from java.class.path otherwise.
		final List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				mainClass.getName()));
		command.addAll(List.of(args));
		final Path outFile = workDir.resolve("out.txt");
		// Errors are merged into the same out.txt, and each start in a folder replaces the
		// previous file.
		final Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
				.redirectOutput(outFile.toFile()).start();
		return new ProgramRun(process, outFile);
	}

	/**
	 * Run the program until it exits by itself (or is killed after the timeout) and return its output.
	 */
	public static String run(final Class<?> mainClass, final Path workDir, final long timeoutSeconds,
			final String... args) throws Exception {
		final ProgramRun run = start(mainClass, workDir, args);
		final boolean exited = run._process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
		// Stop is called even after a normal exit, so a program still running at the timeout is
		// killed before its output is read.
		run.stop();
		if (!exited) {
			throw new AssertionError("Program did not exit within " + timeoutSeconds + " s:\n" + run.output());
		}
		return run.output();
	}

	public String output() throws IOException {
		return Files.exists(_outFile) ? Files.readString(_outFile, StandardCharsets.UTF_8) : "";
	}

	/**
	 * Wait until the output holds the text, and return the output.
	 */
	public String waitFor(final String text, final long timeoutMillis) throws Exception {
		final long endMillis = System.currentTimeMillis() + timeoutMillis;
		while (!output().contains(text)) {
			// The output is read once more after the process has died, since it may have written
			// the text just before exiting.
			if (System.currentTimeMillis() > endMillis || !_process.isAlive() && !output().contains(text)) {
				throw new AssertionError("No '" + text + "' in output:\n" + output());
			}
			Thread.sleep(100);
		}
		return output();
	}

	public boolean isAlive() {
		return _process.isAlive();
	}

	public void stop() throws InterruptedException {
		// Waits at most 10 s for the kill and does not fail if the process is still alive then.
		_process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
	}
}
