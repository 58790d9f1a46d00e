/*
 * Compiles and runs small GLScript programs as a test bed. main initializes the program through
 * GLUtil with a minimal IGLProgram. The constructor then runs test() inside a catch-all that logs
 * any Throwable, and ends with a one-second sleep-and-exit call. Each test method builds script
 * source in a StringBuilder, one CR LF-terminated line at a time, and asks GLScript to create and
 * compile it. Only when both the script and the instruction list are non-null does it run them
 * through a GLExecuter, sometimes against a GLXML document that is logged afterward. The tests
 * share no state beyond the EOL constant.
 */
package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLTimers;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLAttribute;
import com.lanvivia.glbase.glxml.GLXMLElement;

/**
 * GLScriptMain.
 * <p>
 * The purpose of this class is to provide a test bed for GLBase script.
 */
public class GLScriptMain {
    /**
     * Appended after each line of script source, so the script text carries CR LF line breaks, the
     * same two characters whatever platform runs the test.
     */
    private static final String EOL = "\r\n";      //$NON-NLS-1$

    /**
     * Minimal IGLProgram handed to GLUtil.initializeProgram; its only override is the command-line
     * help callback, and it adds no options of its own.
     */
    private static class GLScriptProgram implements IGLProgram {
        @Override
        public boolean displayCommandLineHelp() {
            // Delegates entirely to GLConfig's default help text, so the help shown lists only the
            // options GLConfig itself knows about.
            GLConfig.displayDefaultCommandLineHelp();

            // Returns true after the help has been displayed; what true signals is decided by the
            // IGLProgram caller in GLUtil.
            return true;
        }
    }

    /**
     * <p>
     * Initializes the program and runs the script tests.
     * </p>
     *
     * @param args The command line arguments.
     */
    public static void main(final String... args) {
        // Initialization comes before the constructor, so the program setup done by GLUtil is in
        // place before any test runs and logs through GLLog. The two null arguments are passed as
        // given.
        GLUtil.initializeProgram(new GLScriptProgram(), null, null, args);
        // The instance is not kept: all work happens inside the constructor, which runs the tests
        // and then calls GLUtil.sleepAndExit.
        new GLScriptMain(args);
    }

    //-------------------------------------------------------------------------------------------------------------

    private GLScriptMain(final String... args) {
        // Any Throwable from a test is caught here, so the exit step below still runs. That
        // includes errors and unchecked exceptions raised while creating, compiling or executing a
        // script.
        try {
            test();
        }
        catch (Throwable t) {
            // The message and the Throwable both go to GLLog.critical and nothing is rethrown, so
            // a failing test is reported only through the log.
            GLLog.critical("Error executing GLScript", t); //$NON-NLS-1$
        }

        // Reached whether or not test() threw, because the catch above takes every Throwable.
        // Every run therefore ends with the same sleepAndExit(1000, false) call.
        GLUtil.sleepAndExit(1000, false);
    }

    /**
     * test() invokes only testFunctionCall, so any other test method in this class runs only if a
     * call to it is placed in this body.
     */
    private void test() throws Throwable {
        testFunctionCall();
    }

    /**
     * <p>
     * Test a compound conditional expression with an else-if branch
     * </p>
     *
     */
    void testConditionalExpression() {
        // 500 is only the starting capacity. StringBuilder grows on demand, so longer scripts,
        // such as the one in testSwitch, need no change here.
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        sb.append("  num num1;").append(EOL);                                                         //$NON-NLS-1$
        // Trace of the condition: with num1 at 0, num1 == 0 holds and 0 < 5 satisfies the
        // parenthesized ||, so the && is true and "true" is logged. With num1 at 7 the first test
        // fails and 7 >= 0 selects the else-if, logging "false". A negative num1 reaches neither
        // branch. num1 has no initializer, so which path runs depends on the starting value
        // GLScript gives an uninitialized num.
        sb.append("  if (num1 == 0 && (num1 < 5 || num1 == 1)) {").append(EOL);                      //$NON-NLS-1$
        // Each \" in the Java literal becomes a plain double quote in the script text, so this
        // script line reads log("true"); with an ordinary script string literal.
        sb.append("    log(\"true\");").append(EOL);                                             //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("  else if (num1 >= 0) {").append(EOL);                                                      //$NON-NLS-1$
        sb.append("  log(\"false\");").append(EOL);                                              //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        // createScriptUsingSourceCode and compile can each yield null. Every test checks both
        // results before going on, so a null at either step ends the test without executing
        // anything.
        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                // No GLXML document is passed (null) because this script uses only a num variable
                // and log. The false, true, false flags are passed as given; the same combination
                // recurs in most tests here.
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, false);
                executer.execute();
            }
        }
    }

    /**
     * <p>
     * Test a database select and matching against the selected column value
     * </p>
     *
     */
    void testDB() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        sb.append("  string colval_DNIS_DNISDesc;").append(EOL);                                                  //$NON-NLS-1$
        // select takes a table name and a condition text. The Java escapes produce the script call
        // select("DNIS", "DNIS = '8002225550'"); the single quotes stay inside the script string
        // as part of the condition.
        sb.append("  select(\"DNIS\", \"DNIS = '8002225550'\");").append(EOL);          //$NON-NLS-1$
        // The variable is tested with the matches operator against ".*222.*". When the block runs,
        // it overwrites the variable with "???" and logs it, so the log shows the script-side
        // assignment rather than the selected column value.
        sb.append("  if (colval_DNIS_DNIS matches \".*222.*\") {").append(EOL);                  //$NON-NLS-1$
        sb.append("    log(\"Matches\");").append(EOL);                                     //$NON-NLS-1$
        sb.append("    colval_DNIS_DNIS = \"???\";").append(EOL);                                   //$NON-NLS-1$
        sb.append("    log(colval_DNIS_DNIS);").append(EOL);                                           //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, false);
                executer.execute();
            }
        }
    }

    /**
     * Registers a Java static method under a script-visible name with execReg, then calls it
     * through exec with one string argument, exercising the bridge from script code to Java code.
     */
    void testExec() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                              //$NON-NLS-1$
        sb.append("  execReg(\"testExecMethod\",").append(EOL);                                                   //$NON-NLS-1$
        // The target is named only by this fully qualified string. Renaming testExecMethod, moving
        // this class or changing its package leaves the string stale, and no compile error points
        // at it.
        sb.append("          \"com.lanvivia.glbase.glscript.GLScriptMain.testExecMethod\");").append(EOL);    //$NON-NLS-1$
        // exec passes "par" to the method registered as testExecMethod. The Java method below logs
        // that argument and returns "result", which the script stores in execResult and then logs.
        sb.append("  string execResult = exec(\"testExecMethod\", \"par\");").append(EOL);                               //$NON-NLS-1$
        sb.append("  log(execResult);").append(EOL);                                                         //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                          //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        // This test passes false as the third argument here and as the executer's second flag,
        // where the earlier tests pass true in both places.
        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                final GLExecuter executer = new GLExecuter(instructionList, null, false, false, false);
                executer.execute();
            }
        }
    }

    /**
     * <p>
     * Method that the testExec script registers and calls.
     * </p>
     *
     * @param  par1 The value passed from the script; it is logged.
     *
     * @return The fixed string "result".
     */
    public static String testExecMethod(final String par1) {
        // Logs the incoming argument at debug level. With the testExec script, "par" therefore
        // appears in the log before the script logs the returned value.
        GLLog.debug(par1);
        // The fixed value is what the script's execResult receives; the argument has no effect on
        // it.
        return "result"; //$NON-NLS-1$
    }

    /**
     * <p>
     * Test setting and executing a function that returns nothing
     * </p>
     *
     */
    void testFunctionCall() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        // The two logs around f1() bracket the call. The expected order is "Before call", "In f1",
        // "After call", which shows control returning to main once the void function ends.
        sb.append("  log(\"Before call\");").append(EOL);                                             //$NON-NLS-1$
        // f1 is declared after main in the source, so this call refers forward to a function
        // defined later in the same script.
        sb.append("  f1();").append(EOL);                                                             //$NON-NLS-1$
        sb.append("  log(\"After call\");").append(EOL);                                             //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        // Appending EOL alone inserts an empty line between the end of main and the declaration of
        // f1.
        sb.append(EOL);                                                                              //$NON-NLS-1$
        sb.append("void f1() {").append(EOL);                                                        //$NON-NLS-1$
        sb.append("  log(\"In f1\");").append(EOL);                                               //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            // Debug logging is switched on before compile, so compilation itself runs with it
            // enabled, not only the later execution.
            script.setDebugLoggingIsOn(true);
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                // The compiled instruction listing is dumped before execution, so it appears in
                // the log ahead of the script's own output.
                instructionList.dumpInstructions();
                // This is the only test that passes true as the executer's last flag; every other
                // test passes false there.
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, true);
                executer.execute();
            }
        }
    }

    void testMatches() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        sb.append("  string calledNumber = \"123456\";").append(EOL);                              //$NON-NLS-1$
        // calledNumber is "123456". If == compares whole strings, the test against "123" fails and
        // this log line does not run.
        sb.append("  if (calledNumber == \"123\") {").append(EOL);                                //$NON-NLS-1$
        sb.append("    log(\"Equals:\" + calledNumber);").append(EOL);                        //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        // Read as a regular expression, "123.*" means 123 followed by any characters, which covers
        // "123456". With that reading this block logs "Matches:123456".
        sb.append("  if (calledNumber matches \"123.*\") {").append(EOL);                           //$NON-NLS-1$
        sb.append("    log(\"Matches:\" + calledNumber);").append(EOL);                       //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, false);
                executer.execute();
            }
        }
    }

    void testMethodDeclaration() {
        final StringBuilder sb = new StringBuilder(500);
        // method1 is declared before main and method2 after it, so main calls one function defined
        // earlier and one defined later in the source.
        sb.append("void method1() {").append(EOL);                                                   //$NON-NLS-1$
        sb.append("  log(\"method1\");").append(EOL);                                             //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        // Expected log order is "method1", "main", "method2": each call completes before main
        // continues to its next line.
        sb.append("  method1();").append(EOL);                                                        //$NON-NLS-1$
        sb.append("  log(\"main\");").append(EOL);                                                //$NON-NLS-1$
        sb.append("  method2();").append(EOL);                                                        //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append("void method2() {").append(EOL);                                                   //$NON-NLS-1$
        sb.append("  log(\"method2\");").append(EOL);                                             //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                // Dumping the instruction list shows how the three functions are laid out once
                // compiled, next to the execution log that follows.
                instructionList.dumpInstructions();
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, false);
                executer.execute();
            }
        }
    }

    void testReplace() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        // s1 holds the letters abcdef in lowercase followed by the same letters in uppercase, so
        // the three calls below can be compared by which half of the text each one changes.
        sb.append("  string s1 = \"abcdefABCDEF\";").append(EOL);                                    //$NON-NLS-1$
        sb.append("  log(replaceAll(s1, \"abc\", \"123\"));").append(EOL);           //$NON-NLS-1$
        // The pattern "abc." ends in a dot, which in a regular expression stands for any single
        // character, and it is paired here with a four-character replacement.
        sb.append("  log(replaceAllIC(s1, \"abc.\", \"1234\"));").append(EOL);        //$NON-NLS-1$
        // This call passes two arguments instead of three, so it exercises replaceAll with the
        // replacement text omitted.
        sb.append("  log(replaceAll(s1, \"abc\"));").append(EOL);                        //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, false);
                executer.execute();
            }
        }
    }

    void testPerformance() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        // asString reads the OrigIn and DestIn attributes of the document handed to the executer,
        // and the setAttribute calls below write OrigOut and DestOut. Each run therefore both
        // reads and writes the XML.
        sb.append("  string origIn = asString(\"OrigIn\");").append(EOL);                          //$NON-NLS-1$
        sb.append("  string destIn = asString(\"DestIn\");").append(EOL);                          //$NON-NLS-1$
        // This script line starts with //, so the log call it contains is comment text and does
        // not run inside the timed loop.
        sb.append("  //  log(\"OrigIn:\" + origIn + \" DestIn:\" + destIn);").append(EOL); //$NON-NLS-1$
        sb.append("  string origOut = origIn;").append(EOL);                                        //$NON-NLS-1$
        sb.append("  string destOut = destIn;").append(EOL);                                        //$NON-NLS-1$
        sb.append("  setAttribute(\"OrigOut\", origOut);").append(EOL);                              //$NON-NLS-1$
        sb.append("  setAttribute(\"DestOut\", destOut);").append(EOL);                              //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            // Compiled once, before timing starts, so compile cost stays out of the measurement
            // while the same instruction list is reused for every pass.
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                final int iterations = 10000;
                // The same null first argument is passed to GLTimers.start, stop and
                // getResultMicros, which ties the three calls together.
                GLTimers.start(null, true);
                for (int i = 0; i < iterations; ++i) {
                    final String origIn = "5625550100"; //$NON-NLS-1$
                    final String destIn = "5625550199"; //$NON-NLS-1$
                    final String xmlString = "<N OrigIn='5625550100' DestIn='5625550199'/>"; //$NON-NLS-1$
                    // A new GLXML and a new GLExecuter are built in each of the 10000 passes. The
                    // measured time therefore includes parsing the XML text and constructing the
                    // executer as well as running the script, and each pass starts from an
                    // unmodified document.
                    final GLXML xml = GLXML.create("<N OrigIn='5625550100' DestIn='5625550199'/>"); //$NON-NLS-1$
                    final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);
                    executer.execute();
                }
                // stop receives the iteration count, 10000, and the result read back in
                // microseconds is logged at debug level.
                GLTimers.stop(null, iterations);
                GLLog.debug(GLTimers.getResultMicros(null));
            }
        }
    }

    void testRegularExpression() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        sb.append("  string s1 = \"abcdef\";").append(EOL);                                          //$NON-NLS-1$
        sb.append("  switch (s1) {").append(EOL);                                                     //$NON-NLS-1$
        // In Java source, "\\\\+aaa" yields two backslash characters followed by +aaa in the
        // script text; the script's own string-literal rules then apply to that. This case lists
        // two labels separated by a comma.
        sb.append("    case \"\\\\+aaa\", \"abcdefg\":").append(EOL);                                //$NON-NLS-1$
        sb.append("      log(\"1\");").append(EOL);                                                   //$NON-NLS-1$
        // s1 is "abcdef". It contains "def" but not "defh", so ".*defh.*" read as a whole-string
        // pattern does not fit. "abcdefg" from the previous case is one character longer than s1.
        // Under that reading only the default label covers s1.
        sb.append("    case \".*defh.*\":").append(EOL);                                             //$NON-NLS-1$
        sb.append("      log(\"2\");").append(EOL);                                                   //$NON-NLS-1$
        // No break statements appear in this switch, so whether a matching case continues into
        // later ones follows GLScript's own switch rules.
        sb.append("    default:").append(EOL);                                                        //$NON-NLS-1$
        sb.append("      log(\"3\");").append(EOL);                                                   //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                String xmlString;
                xmlString = ""; //$NON-NLS-1$
                xmlString += "<xml/>"; //$NON-NLS-1$
                // xmlString ends up as "<xml/>". The resulting one-element document is handed to
                // the executer and logged after execution, showing any change the script made.
                final GLXML xml = GLXML.create(xmlString);
                final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);
                executer.execute();
                GLLog.debug(xml.toString());
            }
        }
    }

    void testSetMissingAttribute() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        // Empty exists in the input XML but its Value is '', so this read covers an attribute that
        // is present with no content; the length(...) == 0 block written for that case has an
        // empty body.
        sb.append("  string emptyAttribute = asString(\"Empty\", \"Value\");").append(EOL);        //$NON-NLS-1$
        sb.append("  if (length(emptyAttribute) == 0) {").append(EOL);                               //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("  string callingNumber = asString(\"Calling\", \"Value\");").append(EOL);        //$NON-NLS-1$
        // substring(callingNumber, 0, 1) takes the first character. The sample Calling value
        // starts with "6", which differs from "1", so the script prefixes "1" and writes the
        // longer value back with setAttribute.
        sb.append("  string firstDigit = substring(callingNumber, 0, 1);").append(EOL);               //$NON-NLS-1$
        sb.append("  if (firstDigit != \"1\") {").append(EOL);                                          //$NON-NLS-1$
        sb.append("    string newCalling = \"1\" + callingNumber;").append(EOL);                        //$NON-NLS-1$
        sb.append("    log(\"Setting Calling to: \" + newCalling);").append(EOL);                //$NON-NLS-1$
        sb.append("    setAttribute(\"Calling\", \"Value\", newCalling);").append(EOL);                //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        // The input document has no Charge element, so this read covers a missing element. The !=
        // "" guard keeps the substring and rewrite steps from running unless the read produced
        // non-empty text.
        sb.append("  string chargeNumber = asString(\"Charge\", \"Value\");").append(EOL);          //$NON-NLS-1$
        sb.append("  if (chargeNumber != \"\") {").append(EOL);                                        //$NON-NLS-1$
        // firstDigit is reassigned here, not redeclared, reusing the variable declared earlier in
        // main.
        sb.append("    firstDigit = substring(chargeNumber, 0, 1);").append(EOL);                        //$NON-NLS-1$
        sb.append("    if (firstDigit != \"1\") {").append(EOL);                                        //$NON-NLS-1$
        sb.append("      string newCharge = \"1\" + chargeNumber;").append(EOL);                          //$NON-NLS-1$
        sb.append("      log(\"Setting Charge to: \" + newCharge);").append(EOL);                //$NON-NLS-1$
        sb.append("      setAttribute(\"Charge\", \"Value\", newCharge);").append(EOL);                //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                              //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                String xmlString;
                xmlString = ""; //$NON-NLS-1$
                // Sample document: a CC root with Called, CallerId, Calling, Empty and InfoDigits
                // children. No Charge element is present, and the Calling Value contains an @ part
                // after the digits.
                xmlString += "<CC CallID='SC-002-01-127086' MessageType='NewCall'>"; //$NON-NLS-1$
                xmlString += "  <Called NOA='0' Value='8005550100'/>"; //$NON-NLS-1$
                xmlString += "  <CallerId Value='6025550123'/>"; //$NON-NLS-1$
                xmlString += "  <Calling Value='6025550123@10.10.8.220'/>"; //$NON-NLS-1$
                xmlString += "  <Empty Value=''/>"; //$NON-NLS-1$
                xmlString += "  <InfoDigits Value='00'/>"; //$NON-NLS-1$
                xmlString += "</CC>"; //$NON-NLS-1$
                final GLXML xml = GLXML.create(xmlString);
                GLLog.infoSummary(">>>>> Before execution:" + xml.getFirstElementUsingTag("DNIS").attributeAsString("Value")); //$NON-NLS-1$ //$NON-NLS-2$
                final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);
                executer.execute();
                // The whole document is logged at detail level after execution, showing any
                // attributes the script set.
                GLLog.infoDetail(xml.toString());
                final GLXMLElement dnisElement = xml.getFirstElementUsingTag("DNIS"); //$NON-NLS-1$
                // Reads the DNIS element again after the run. The same log line also prints the
                // static GLXMLElement.NullElement and GLXMLAttribute.NullAttribute constants,
                // placing their string forms next to the DNIS result.
                GLLog.infoSummary(">>>>> After execution - DNIS:" + dnisElement.attributeAsString("Value") + " Null element:" + GLXMLElement.NullElement + " Null attribute:" + GLXMLAttribute.NullAttribute); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    /**
     * <p>
     * Test setting a missing element
     * </p>
     */
    void testSetMissingElement() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        // The two-argument setAttribute names an attribute and a value, while the three-argument
        // form on the next line names an element, an attribute and a value. The input <top/> has
        // neither attribute_1 nor element_1, so both calls target something missing.
        sb.append("  setAttribute(\"attribute_1\", \"value\");").append(EOL);              //$NON-NLS-1$
        sb.append("  setAttribute(\"element_1\", \"attribute_1_1\", \"value\");").append(EOL); //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                String xmlString;
                xmlString = ""; //$NON-NLS-1$
                xmlString += "<top/>"; //$NON-NLS-1$
                final GLXML xml = GLXML.create(xmlString);
                // Logging the document before and after execution shows exactly what the two
                // setAttribute calls added to <top/>.
                GLLog.infoSummary(">>>>> Before execution:" + xml.toString()); //$NON-NLS-1$
                final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);
                executer.execute();
                GLLog.infoSummary(">>>>> After execution:" + xml.toString()); //$NON-NLS-1$
            }
        }
    }

    void testSwitch() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                                  //$NON-NLS-1$
        // The new* variables start as copies of the values read here. The final != checks
        // therefore detect only values that some rule in the script actually changed.
        sb.append("  string callingNumber = asString(\"Calling\", \"Value\");").append(EOL);                    //$NON-NLS-1$
        sb.append("  string newCallingNumber = callingNumber;").append(EOL);                                         //$NON-NLS-1$
        sb.append("  string chargeNumber = asString(\"Charge\", \"Value\");").append(EOL);                      //$NON-NLS-1$
        sb.append("  string newChargeNumber = chargeNumber;").append(EOL);                                           //$NON-NLS-1$
        sb.append("  string calledNumber = asString(\"Called\", \"Value\");").append(EOL);                      //$NON-NLS-1$
        sb.append("  string colval_DNIS_DNISDesc;").append(EOL);                                                        //$NON-NLS-1$
        sb.append("").append(EOL);                                                                                   //$NON-NLS-1$
        sb.append("  // 5/16/2012 (XYZ): Get the caller id").append(EOL);                                              //$NON-NLS-1$
        // callerId is used only by the rebuild block below; the sample document for this test has
        // no CallerId element.
        sb.append("  string callerId = asString(\"CallerId\", \"Value\");").append(EOL);                          //$NON-NLS-1$
        sb.append("").append(EOL);                                                                                   //$NON-NLS-1$
        sb.append("  // 5/16/2012 (XYZ): Check if the inbound carrier ip is sip.skype.com").append(EOL);                //$NON-NLS-1$
        sb.append("  //                           if this matches, set the calling number to the caller id").append(EOL); //$NON-NLS-1$
        // indexOfIC searches callingNumber for a fixed marker, and the >= 0 test treats any
        // non-negative position as found. The sample Calling value does not contain that marker,
        // so the rebuild block is skipped in this run.
        sb.append("  num isSkypeCall = indexOfIC(callingNumber, \"skype\");").append(EOL);                              //$NON-NLS-1$
        sb.append("  if (isSkypeCall >= 0) {").append(EOL);                                                             //$NON-NLS-1$
        // When taken, the new calling value is callerId followed by what substringFrom returns for
        // "@". It is written back at once with setAttribute, separately from the newCallingNumber
        // handling further down.
        sb.append("    string newCalling = callerId + substringFrom(callingNumber, \"@\");").append(EOL);            //$NON-NLS-1$
        sb.append("   log(\"Skype call - Setting calling to: \" + newCalling);").append(EOL);                     //$NON-NLS-1$
        sb.append("    setAttribute(\"Calling\", \"Value\", newCalling);").append(EOL);                              //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                                        //$NON-NLS-1$
        sb.append("").append(EOL);                                                                                   //$NON-NLS-1$
        // The select condition is assembled inside the script by concatenating calledNumber
        // between single quotes. For the sample Called value 442079460123, the script builds the
        // text DNIS = '442079460123'.
        sb.append("  select(\"DNIS\", \"DNIS = '\" + calledNumber + \"'\");").append(EOL);         //$NON-NLS-1$
        // dnisDesc is set to a fixed literal, not taken from the select, so the switch below
        // always sees the same text, ending in " 240+".
        sb.append("  string dnisDesc = \"Sampleco ANI CB 240+\";").append(EOL);                                    //$NON-NLS-1$
        sb.append("  switch (dnisDesc) {").append(EOL);                                                                     //$NON-NLS-1$
        // Read as regular expressions, these labels treat + as one or more of the preceding
        // character, not a literal plus. ".* 1+.*" needs a space followed by 1s, which dnisDesc
        // lacks. ".* 240+.*" needs " 24" followed by one or more 0s, which " 240+" supplies. Under
        // that reading only the 240 case fits.
        sb.append("    case \".* 1+.*\": {").append(EOL);                                                                      //$NON-NLS-1$
        sb.append("      newCallingNumber = \"1\" + callingNumber;").append(EOL);                                                  //$NON-NLS-1$
        sb.append("      newChargeNumber = \"1\" + chargeNumber;").append(EOL);                                                     //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                                                        //$NON-NLS-1$
        sb.append("    case \".* 011+.*\": {").append(EOL);                                                                    //$NON-NLS-1$
        sb.append("      newCallingNumber = callingNumber;").append(EOL);                                                             //$NON-NLS-1$
        sb.append("      newChargeNumber = chargeNumber;").append(EOL);                                                               //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                                                        //$NON-NLS-1$
        sb.append("    case \".*2N244.*\": {").append(EOL);                                                                      //$NON-NLS-1$
        sb.append("      if (substring(callingNumber, 0, 1) == \"9\") {").append(EOL);                                             //$NON-NLS-1$
        sb.append("        newCallingNumber = \"244\" + callingNumber;").append(EOL);                                                //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      if (substring(chargeNumber, 0, 1) == \"9\") {").append(EOL);                                               //$NON-NLS-1$
        sb.append("        newChargeNumber = \"244\" + chargeNumber;").append(EOL);                                                  //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                                                        //$NON-NLS-1$
        sb.append("    case \".* 260+.*\": {").append(EOL);                                                                    //$NON-NLS-1$
        sb.append("      if (callingNumber matches \"^0096.*\") {").append(EOL);                                                  //$NON-NLS-1$
        // substring(callingNumber, 2) drops the first two characters. A value starting 0096
        // therefore becomes 260 followed by 96 and the rest, the same form the else-if gives a
        // value that already starts with 96.
        sb.append("        newCallingNumber = \"260\" + substring(callingNumber, 2);").append(EOL);                                     //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (callingNumber matches \"^96.*\") {").append(EOL);                                               //$NON-NLS-1$
        sb.append("        newCallingNumber = \"260\" + callingNumber;").append(EOL);                                                //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      if (chargeNumber matches \"^0096.*\") {").append(EOL);                                                   //$NON-NLS-1$
        sb.append("        newChargeNumber = \"260\" + substring(chargeNumber, 2);").append(EOL);                                       //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (chargeNumber matches \"^96.*\") {").append(EOL);                                                //$NON-NLS-1$
        sb.append("        newChargeNumber = \"260\" + chargeNumber;").append(EOL);                                                  //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                                                                 //$NON-NLS-1$
        sb.append("    case \".* 240+.*\": {").append(EOL);                                                                    //$NON-NLS-1$
        sb.append("      log(\"240\");").append(EOL);                                                                              //$NON-NLS-1$
        sb.append("      log(\"Calling:\" + callingNumber);").append(EOL);                                                      //$NON-NLS-1$
        sb.append("      // Equatorial Guinea 00 and 000 leading zero conversions").append(EOL);                                  //$NON-NLS-1$
        // Trace with the sample Calling value, which begins 00222: ^00022 fails at the third
        // character, where the value has 2 instead of 0, while ^0022 fits. newCallingNumber then
        // becomes "240" followed by the value from its third character on, that is 240222555013
        // and the @ part.
        sb.append("      if (callingNumber matches \"^00022.*\") {").append(EOL);                                                 //$NON-NLS-1$
        sb.append("        newCallingNumber = \"240\" + substring(callingNumber, 3);").append(EOL);                                    //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (callingNumber matches \"^0022.*\") {").append(EOL);                                            //$NON-NLS-1$
        sb.append("        newCallingNumber = \"240\" + substring(callingNumber, 2);").append(EOL);                                    //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (callingNumber matches \"^222.*\") {").append(EOL);                                              //$NON-NLS-1$
        // substring(callingNumber, 0) keeps the whole value, so a value starting 222 simply gets
        // 240 prepended.
        sb.append("        newCallingNumber = \"240\" + substring(callingNumber, 0);").append(EOL);                                    //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        // The sample document has no Charge element, so these tests run against whatever asString
        // returned for the missing element.
        sb.append("      if (chargeNumber matches \"^00022.*\") {").append(EOL);                                                  //$NON-NLS-1$
        sb.append("        newChargeNumber = \"240\" + substring(chargeNumber, 3);").append(EOL);                                      //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (chargeNumber matches \"^0022.*\") {").append(EOL);                                             //$NON-NLS-1$
        sb.append("        newChargeNumber = \"240\" + substring(chargeNumber, 2);").append(EOL);                                      //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (chargeNumber matches \"^222.*\") {").append(EOL);                                               //$NON-NLS-1$
        sb.append("        newChargeNumber = \"240\" + substring(chargeNumber, 0);").append(EOL);                                      //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      log(\"newCalling:\" + newCallingNumber);").append(EOL);                                                  //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                                                                 //$NON-NLS-1$
        sb.append("    case \".*Telcananicb*\": {").append(EOL);                                                               //$NON-NLS-1$
        sb.append("      if (callingNumber matches \"^119.*\") {").append(EOL);                                                   //$NON-NLS-1$
        // substring(..., 2) drops the leading 11, so a value starting 119 becomes 91 followed by 9
        // and the rest. The else-if branches prepend 91 to a value starting 99 and 9 to a value
        // starting 19.
        sb.append("        newCallingNumber = \"91\" + substring(callingNumber, 2);").append(EOL);                                     //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (callingNumber matches \"^99.*\") {").append(EOL);                                               //$NON-NLS-1$
        sb.append("        newCallingNumber = \"91\" + callingNumber;").append(EOL);                                                 //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (callingNumber matches \"^19.*\") {").append(EOL);                                               //$NON-NLS-1$
        sb.append("        newCallingNumber = \"9\" + callingNumber;").append(EOL);                                                  //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      if (chargeNumber matches \"^119.*\") {").append(EOL);                                                    //$NON-NLS-1$
        sb.append("        newChargeNumber = \"91\" + substring(chargeNumber, 2);").append(EOL);                                       //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (chargeNumber matches \"^99.*\") {").append(EOL);                                                //$NON-NLS-1$
        sb.append("        newChargeNumber = \"91\" + chargeNumber;").append(EOL);                                                   //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("      else if (chargeNumber matches \"^19.*\") {").append(EOL);                                                //$NON-NLS-1$
        sb.append("        newChargeNumber = \"9\" + chargeNumber;").append(EOL);                                                    //$NON-NLS-1$
        sb.append("      }").append(EOL);                                                                                          //$NON-NLS-1$
        sb.append("    }").append(EOL);                                                                                                 //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                                                        //$NON-NLS-1$
        // Logging the original and the new calling value here, and again after each later switch
        // under the labels 3 and 4, shows which stage changed newCallingNumber.
        sb.append("  log(\"calling 2:\" + callingNumber);").append(EOL);                                                           //$NON-NLS-1$
        sb.append("  log(\"newCalling 2:\" + newCallingNumber);").append(EOL);                                                           //$NON-NLS-1$
        // This switch tests the original callingNumber, not newCallingNumber, and assigns
        // newCallingNumber again, so a match here replaces what the first switch produced. The
        // sample value begins 00, so ^00.* fits and the result is the value from its third
        // character, replacing the 240-prefixed form built above.
        sb.append("  switch (callingNumber) {").append(EOL);                                                                                     //$NON-NLS-1$
        // Comma-separated labels form one case. The first group strips one leading character and
        // the second group strips two.
        sb.append("    case \"^0244.*\", \"^1449.*\", \"^149.*\", \"^12449.*\":").append(EOL);                                                          //$NON-NLS-1$
        sb.append("      newCallingNumber = substring(callingNumber, 1);").append(EOL);                                                             //$NON-NLS-1$
        sb.append("    case \"^11244.*\", \"^04244.*\", \"^00.*\":").append(EOL);                                                          //$NON-NLS-1$
        sb.append("      newCallingNumber = substring(callingNumber, 2);").append(EOL);                                                             //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                                                        //$NON-NLS-1$
        sb.append("  log(\"newCalling 3:\" + newCallingNumber);").append(EOL);                                                            //$NON-NLS-1$
        sb.append("  switch (chargeNumber) {").append(EOL);                                                                                      //$NON-NLS-1$
        sb.append("    case \"^0244.*\", \"^1449.*\", \"^149.*\", \"^12449.*\":").append(EOL);                                                           //$NON-NLS-1$
        sb.append("      newChargeNumber = substring(chargeNumber, 1);").append(EOL);                                                               //$NON-NLS-1$
        // Same pattern groups as the calling switch, applied to chargeNumber; only the spacing
        // around the commas differs in the script text.
        sb.append("    case \"^11244.*\", \"^04244.*\",\"^00.*\" :").append(EOL);                                                          //$NON-NLS-1$
        sb.append("      newChargeNumber = substring(chargeNumber, 2);").append(EOL);                                                               //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                                                        //$NON-NLS-1$
        // The charge switch assigns only newChargeNumber, so this "newCalling 4" line repeats the
        // value shown as "newCalling 3".
        sb.append("  log(\"newCalling 4:\" + newCallingNumber);").append(EOL);                                                            //$NON-NLS-1$
        // Only values that differ from the originals are written back, each after a log line
        // showing old --> new, so a value that no rule changed leaves its attribute untouched.
        sb.append("  if (newCallingNumber != callingNumber) {").append(EOL);                                                                  //$NON-NLS-1$
        sb.append("    log(\"CARR:XMLDEF:XML_ANI_1_011:Converting: \" + callingNumber + \" --> \" + newCallingNumber);").append(EOL); //$NON-NLS-1$
        sb.append("    setAttribute(\"Calling\", \"Value\", newCallingNumber);").append(EOL);                      //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                                                        //$NON-NLS-1$
        sb.append("  if (newChargeNumber != chargeNumber) {").append(EOL);                                                                        //$NON-NLS-1$
        sb.append("    log(\"CARR:XMLDEF:XML_ANI_1_011:Converting: \" + chargeNumber + \" --> \" + newChargeNumber);").append(EOL); //$NON-NLS-1$
        sb.append("    setAttribute(\"Charge\", \"Value\", newChargeNumber);").append(EOL);                      //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                                                        //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                                                              //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                String xmlString;
                xmlString = ""; //$NON-NLS-1$
                xmlString += "<CC_c>"; //$NON-NLS-1$
                // Nested sample document: a CC_c root holding one CC element whose Calling and
                // Called children the script reads. There is no Charge or CallerId child.
                xmlString += "  <CC MessageType='NewCall' CallID='SC-002-01-004873' LegID='SL-002-01-004873' Span='108' Channel='16' VoIPID='3647723-3549356520-482764@msc2.carrier.example' Protocol='SIP' Tracing='N'>"; //$NON-NLS-1$
                xmlString += "    <Calling Value='00222555013@203.0.113.35'/>"; //$NON-NLS-1$
                xmlString += "    <Called Value='442079460123' NOA='0'/>"; //$NON-NLS-1$
                xmlString += "    <InfoDigits Value='00'/>"; //$NON-NLS-1$
                xmlString += "  </CC>"; //$NON-NLS-1$
                xmlString += "</CC_c>"; //$NON-NLS-1$
                final GLXML xml = GLXML.create(xmlString);
                final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);
                executer.execute();
                // The document is logged after execution to show any Calling or Charge rewrite the
                // script made.
                GLLog.debug(xml.toString());
            }
        }
    }

    void testWaitForEvent() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                              //$NON-NLS-1$
        sb.append("  log(\"Sleep for 3 seconds\");").append(EOL);                                      //$NON-NLS-1$
        // The event is queued from Java before execute starts, so it is already waiting when the
        // script reaches waitForEvent after its sleep(3000).
        sb.append("  sleep(3000);").append(EOL);                                                              //$NON-NLS-1$
        sb.append("  log(\"Now wait for an event\");").append(EOL);                                    //$NON-NLS-1$
        sb.append("  waitForEvent();").append(EOL);                                                           //$NON-NLS-1$
        // The three accessors read the queued event: eventName() gives "Event1", value1 is read as
        // a num from the Integer 123, and value2 is read as the string "value2".
        sb.append("  log(\"Event name:\" + eventName() + \" value1:\" + eventValueAsNum(\"value1\") + \" value2:\" + eventValueAsString(\"value2\"));").append(EOL); //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                          //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, false); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                final GLExecuter executer = new GLExecuter(instructionList, null, false, false, false);
                final GLScriptEvent event = new GLScriptEvent("Event1"); //$NON-NLS-1$
                // value1 is stored as an Integer and value2 as a String, matching the num and
                // string accessors the script uses for each key.
                event.put("value1", Integer.valueOf(123)); //$NON-NLS-1$
                event.put("value2", "value2"); //$NON-NLS-1$ //$NON-NLS-2$
                // Adding the event before execute puts it on the executer ahead of the script's
                // first instruction.
                executer.addEvent(event);
                executer.execute();
            }
        }
    }

    void testWhile() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("void main() {").append(EOL);                                                      //$NON-NLS-1$
        sb.append("  num num1 = 0;").append(EOL);                                                         //$NON-NLS-1$
        // The while loop tests first: it logs num1 from 0 through 9 and leaves the loop once num1
        // reaches 10.
        sb.append("  while (num1 < 10) {").append(EOL);                                                  //$NON-NLS-1$
        sb.append("    log(num1);").append(EOL);                                                        //$NON-NLS-1$
        sb.append("    ++num1;").append(EOL);                                                            //$NON-NLS-1$
        sb.append("  }").append(EOL);                                                                //$NON-NLS-1$
        // The do-while body runs before its test. It logs 10, decrements to 9, and continues until
        // it logs 1 and num1 drops to 0, where 0 > 0 fails. The full log is therefore 0 through 9,
        // then 10 down to 1.
        sb.append("  do {").append(EOL);                                                              //$NON-NLS-1$
        sb.append("    log(num1);").append(EOL);                                                        //$NON-NLS-1$
        sb.append("    --num1;").append(EOL);                                                            //$NON-NLS-1$
        sb.append("  } while (num1 > 0);").append(EOL);                                                 //$NON-NLS-1$
        sb.append("}").append(EOL);                                                                  //$NON-NLS-1$
        sb.append(""); //$NON-NLS-1$

        final GLScript script = GLScript.createScriptUsingSourceCode("Test", sb, true); //$NON-NLS-1$
        if (script != null) {
            final GLInstructionList instructionList = script.compile();
            if (instructionList != null) {
                // No document is needed because the script touches only its own num variable; the
                // flags match the other log-only tests.
                final GLExecuter executer = new GLExecuter(instructionList, null, false, true, false);
                executer.execute();
            }
        }
    }
}
