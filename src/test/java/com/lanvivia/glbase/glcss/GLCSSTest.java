/*
 * Runs the GLCSS program on a copy of the shipped run/GLCSS folder and checks both the .css files
 * it writes and its log for unknown variables. It then drives GLCSSProcessor directly on a single
 * file to check that variables are taken only from the :root block. Both tests write into the
 * per-test temporary folder _dir.
 */
package com.lanvivia.glbase.glcss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GLCSSTest {
	@TempDir
	Path _dir;

	@Test
	void glCSSWritesEveryFileAsCssAndLogsUnknownVariables() throws Exception {
		FileUtils.copyDirectory(new File("run/GLCSS"), _dir.toFile());
		Files.writeString(_dir.resolve("css/other.glcss"), ":root {\n  var-x: 1px;\n}\np {\n  margin: var(y);\n}\n");
		final String output = ProgramRun.run(GLCSSMain.class, _dir, 30);
		assertTrue(output.contains("No value found for variable:y on line:5"), output);
		assertTrue(Files.readString(_dir.resolve("css/sample.css")).contains("color:  #336699;"), output);
		assertTrue(Files.readString(_dir.resolve("css/other.css")).contains("margin: var(y);"), output);
	}

	@Test
	void varsComeFromRootOnly() throws Exception {
		// The expected text is the input with each var(c) replaced by " red", the text after the
		// colon in the :root definition including its space, so "b: var(c);" becomes "b:  red;"
		// and both references on the m line are replaced.
		assertEquals(":root {\n  var-c: red;  \n}\na {\n  b: var(c);\n  d: url(x) var(c);\n  m: var(c) var(c);\n}\n".replace("var(c)", " red"),
				process(":root {\n  var-c: red;  \n}\na {\n  b: var(c);\n  d: url(x) var(c);\n  m: var(c) var(c);\n}\n"));
		// Without a :root block no variable is defined, so the reference passes through unchanged.
		assertEquals("a {\n  b: var(c);\n}\n", process("a {\n  b: var(c);\n}\n"));
	}

	private String process(final String glCSS) throws Exception {
		final Path file = Files.writeString(_dir.resolve("x.glcss"), glCSS);
		// The constructor alone must produce x.css beside x.glcss; stripping "\r" below keeps the
		// comparison independent of the line separator written.
		new GLCSSProcessor(file.toFile());
		return Files.readString(_dir.resolve("x.css")).replace("\r", "");
	}
}
