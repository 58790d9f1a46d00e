/*
 * Runs GLStAXMain on a copy of run/GLStAX and checks for its timing and size lines, then tests
 * GLStAXHelper searches over a file path and over an XML string. A helper reads forward from where
 * its last search stopped, so repeated calls return successive matches.
 */
package com.lanvivia.glbase.glstax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GLStAXTest {
	@Test
	void glStAXLogsParserTimesAndSize(@TempDir final Path dir) throws Exception {
		// The program's input files are copied into the temporary directory that it runs in.
		FileUtils.copyDirectory(new File("run/GLStAX"), dir.toFile());
		final String output = ProgramRun.run(GLStAXMain.class, dir, 60);
		for (final String line : new String[] { "Stream parser:", "Event parser-", "Event parser object size:" }) {
			assertTrue(output.contains(line), output);
		}
	}

	@Test
	void helperFindsElementsInAFileAndAString() throws Exception {
		final GLStAXHelper file = new GLStAXHelper("run/GLStAX/c:/Temp/iTunes Music Library.xml");
		// With false, the value still matches regardless of case: "name" finds "Name".
		assertEquals("Name", file.findNextElementUsingTagAndValue("key", "name", false));
		// The search goes on from after the matched key, so the first following string element is
		// returned.
		assertEquals("First Song", file.findNextElementUsingTag("string"));
		final GLStAXHelper string = new GLStAXHelper("<a><b>1</b><b>2</b></a>");
		// Tag names match regardless of case: "B" finds the first b.
		assertEquals("1", string.findNextElementUsingTag("B"));
		// This second search starts after the first b, so it returns "2".
		assertEquals("2", string.findNextElementUsingTag("b"));
	}

	@Test
	void helperReturnsNullForAMissingTagOrANonMatchingValue() throws Exception {
		assertNull(new GLStAXHelper("<a><b>1</b></a>").findNextElementUsingTag("c"));
		// With false, " 1 " does not equal "1", so null comes back.
		assertNull(new GLStAXHelper("<a><b> 1 </b></a>").findNextElementUsingTagAndValue("b", "1", false));
		// With true, the padded text matches, and it is returned with its spaces kept.
		assertEquals(" 1 ", new GLStAXHelper("<a><b> 1 </b></a>").findNextElementUsingTagAndValue("b", "1", true));
	}
}
