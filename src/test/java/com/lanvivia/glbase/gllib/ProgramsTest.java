/*
 * Starts three programs through their main classes with ProgramRun, each in its own temporary
 * directory, and searches the captured output for marker text. The classes are loaded by name.
 */
package com.lanvivia.glbase.gllib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The programs that need nothing outside the JVM, each started through its own main.
 */
class ProgramsTest {
	/**
	 * JUnit gives each test a new temporary directory, so one run never sees another run's files.
	 */
	@TempDir
	Path _workDir;

	@Test
	void glLibPermutesAndTimes() throws Exception {
		final String output = ProgramRun.run(Class.forName("com.lanvivia.glbase.gllib.GLLibMain"), _workDir, 60);
		// Each permutation only has to appear somewhere in the output; their order is not checked.
		for (final String permutation : new String[] { "[9, 6, 3]", "[Harry, Dick, Tom]", "[6, 4, 2]", " cba " }) {
			assertTrue(output.contains(permutation), output);
		}
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
		// match count even when the output ends with a match; exactly five timing lines are
		// required.
		assertEquals(5, output.split("using (GLPermuter|recursion)", -1).length - 1, output);
	}

	@Test
	void glXMLLogsTheSchemaElement() throws Exception {
		final String output = ProgramRun.run(Class.forName("com.lanvivia.glbase.glxml.GLXMLMain"), _workDir, 30);
		assertTrue(output.contains("<Top xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
				+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'/>"), output);
	}

	@Test
	void glReflectFindsIsLong() throws Exception {
		final String output = ProgramRun.run(Class.forName("com.lanvivia.glbase.glreflect.GLReflectMain"), _workDir, 30);
		// The run must not report a failed method lookup, and it must reach its exit message.
		assertFalse(output.contains("Error finding method"), output);
		assertTrue(output.contains("Exiting in 5000 milliseconds"), output);
	}
}
