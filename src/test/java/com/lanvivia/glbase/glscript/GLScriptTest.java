/*
 * Tests the script engine three ways: running GLScriptMain as a program and reading the order of
 * its log lines; compiling named scripts into a GLScriptCache and running them against a GLXML
 * document; and compiling a broken script to read its error. Scripts change the document handed to
 * the executer, so each test compares the document's text afterwards. runMain wraps a body in
 * "void main() { ... }", so a body may close main early with "}" and declare further methods after
 * it.
 */
package com.lanvivia.glbase.glscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.ProgramRun;
import com.lanvivia.glbase.glxml.GLXML;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GLScriptMain's run, GLScriptCache, and the language rules they rest on.
 */
class GLScriptTest {
	/** if/else both ways, a method with parameters holding a switch (case, casex, default), attribute and element writes. */
	static final String LANG = """
			void main() {
			  num n = asNum("A", "n");
			  if (n > 5) { setAttribute("A", "if1", "then"); } else { setAttribute("A", "if1", "else"); }
			  if (n < 5) { setAttribute("A", "if2", "then"); } else { setAttribute("A", "if2", "else"); }
			  sw("x", "s1");
			  sw("Bob", "s2");
			  sw("z", "s3");
			  addElement("A", "E");
			  setAttribute("A", "M", "k", "v");
			}
			void sw(string v, string name) {
			  switch (v) {
			    case "x": setAttribute("A", name, "case");
			    casex "b.*": setAttribute("A", name, "casex");
			    default: setAttribute("A", name, "default");
			  }
			}
			""";
	/**
	 * With n='7', "n > 5" holds and "n < 5" does not, which gives if1='then' and if2='else'.
	 */
	static final String XML = "<R><A n='7'/></R>";
	/**
	 * Attributes come out in name order. s1='case' also shows that a matched case does not fall
	 * through, because a fall-through would overwrite it with 'default'.
	 */
	static final String EXPECTED = "<R><A if1='then' if2='else' n='7' s1='case' s2='casex' s3='default'><E/><M k='v'/></A></R>";

	@Test
	void programLogsTheCallInOrder(@TempDir final Path dir) throws Exception {
		final String out = ProgramRun.run(GLScriptMain.class, dir, 30);
		// In multiline mode each marker must end its line, optionally followed by one bracketed
		// suffix; group 1 keeps only the marker.
		final Matcher matcher = Pattern.compile("(?m)\\s(Before call|In f1|After call)( \\[.*\\])?$").matcher(out);
		final List<String> logged = new ArrayList<>();
		while (matcher.find()) {
			logged.add(matcher.group(1));
		}
		// The list comparison checks the order as well as the presence of the three lines.
		assertEquals(List.of("Before call", "In f1", "After call"), logged, out);
	}

	@Test
	void cacheRunsCompiledScriptsByName(@TempDir final Path dir) throws Exception {
		// Writing to a real file makes addScriptUsingFile read the script from disk.
		final Path file = Files.writeString(dir.resolve("lang.gls"), LANG);
		final GLScriptCache cache = new GLScriptCache();
		cache.addScriptUsingFile("Lang", file.toString());
		// "x" is never declared, so this script fails to compile; the cache then reports it
		// missing, and asking for its executer throws.
		cache.addScriptUsingSourceCode("Bad", "void main() { x = 1; }");
		assertFalse(cache.getExists("Bad"));
		assertThrows(GLScriptException.class, () -> cache.getExecuter("Bad", null, false, false));
		final GLXML xml = GLXML.create(XML);
		// Asking for "lang" finds the script added as "Lang", so script names ignore case.
		cache.getExecuter("lang", xml, false, false).execute();
		assertEquals(EXPECTED, xml.toString());
		// Both addElement and the four-argument setAttribute create a child of A: E and M.
		assertEquals(2, xml.getFirstElementUsingTag("A").getChildElementList().size());
	}

	/**
	 * '!', for, boolean declarations, a method call inside an expression, whose result is the call's value; a prefix ++
	 * inside an expression, "n-1" as a subtraction, a string stored in a num, and a for counter that lives in its loop.
	 */
	@Test
	void statementsGiveTheirValues() throws Exception {
		// 4 == 5 is false, so "!" makes the condition true and the then-branch runs.
		assertEquals("<R not='then'/>", runMain("num n = 4; if (!(n == 5)) { setAttribute(\"not\", \"then\"); } else { setAttribute(\"not\", \"else\"); }"));
		// The loop adds 1 + 2 + 3 + 4 = 10.
		assertEquals("<R s='10'/>", runMain("num s = 0; for (num i = 1; i < 5; i++) { s += i; } setAttribute(\"s\", s);"));
		assertEquals("<R b='true'/>", runMain("boolean b = 7 > 2; setAttribute(\"b\", b);"));
		// triple(4) + 1 = 13 and triple(2) = 6; triple's value is whatever it assigns to result.
		assertEquals("<R t='6' y='13'/>", runMain("num y = triple(4) + 1; setAttribute(\"y\", y); setAttribute(\"t\", triple(2));"
				+ " } num triple(num x) { result = x * 3;"));
		// n falls 5→4→3 and is printed times -1 as -3; the string "4" held in num a grows to 6;
		// ++i makes 2, plus 1 gives 3; the second loop declares k again because the first k ended
		// with its loop.
		assertEquals("<R a='6' i='3' n='-3'/>", runMain("num n = 5; string s = \"4\"; num a = s; num i = 1; for (num k = 0; k < 2; k++) { n = n-1; }"
				+ " for (num k = 0; k < 2; k++) { a = a + 1; } setAttribute(\"n\", n * -1); setAttribute(\"a\", a); setAttribute(\"i\", ++i + 1);"));
	}

	/**
	 * A new cache for each call, so every body is compiled afresh under the same name.
	 */
	private static String runMain(final String mainBody) throws Exception {
		final GLScriptCache cache = new GLScriptCache();
		cache.addScriptUsingSourceCode("S", "void main() { " + mainBody + " }");
		final GLXML xml = GLXML.create("<R/>");
		cache.getExecuter("S", xml, false, false).execute();
		return xml.toString();
	}

	@Test
	void compileErrorNamesItsLine() {
		final GLScript script = GLScript.createScriptUsingSourceCode("Bad", "void main() {\n  num a;\n  a = ;\n}\n", false);
		assertNull(script.compile());
		assertTrue(script.getCompileException().getMessage().startsWith("Line:3 - "), script.getCompileException().getMessage());
	}
}
