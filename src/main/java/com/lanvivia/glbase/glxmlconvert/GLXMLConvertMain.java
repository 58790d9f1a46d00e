/*
 * Drives the script-based XML conversion engine by hand. main sets the program up with a help-only
 * IGLProgram, and the private constructor then runs one chosen test and reaches the exit call
 * whether the test returns or throws. Every test follows the same path: it concatenates script
 * source into a String, builds a GLXMLConversionDef from it, compiles that into a
 * GLInstructionList, parses a sample message with GLXML.create, runs a GLExecuter over both and
 * logs the result. A null definition or a null instruction list ends a test quietly at that step.
 * The executer works on the same GLXML object the test prints afterwards, so the logged XML shows
 * what the script changed.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLTimers;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLAttribute;
import com.lanvivia.glbase.glxml.GLXMLElement;

/**
 * Instances hold no state. Constructing one is what runs the selected test, so main does not keep
 * the object.
 */
public class GLXMLConvertMain {
  /*******************************************************************************************************************
   * A null implementation of the IGLProgram interface to allow the initializeProgram() to function.
   ******************************************************************************************************************/
  private static class GLXMLConvertProgram implements IGLProgram {
    /******************************************************************************************************************
     * The displayCommandLineHelp() method is overridden to display the default command-line help.
     * @see com.lanvivia.glbase.gllib.IGLProgram#displayCommandLineHelp()
     *****************************************************************************************************************/
    @Override
    public boolean displayCommandLineHelp() {
      // Hands help output entirely to GLConfig's default text. Nothing else in this class
      // customises the program.
      GLConfig.displayDefaultCommandLineHelp();
      return true;
    }
  }
  /*******************************************************************************************************************
   * <p>
   * The main method that is invoked when the program is launched from the command-line.
   * </p>
   * @param args The arguments from the command-line.
   ******************************************************************************************************************/
  public static void main(final String... args) {
    // Runs before the constructor, so whatever initializeProgram prepares from the command line is
    // in place before any test uses GLLog or the script engine. The same args array goes to both
    // calls.
    GLUtil.initializeProgram(new GLXMLConvertProgram(), null, null, args);
    // The result is discarded because the constructor does all the work, including the final exit
    // call.
    new GLXMLConvertMain(args);
  }

  /**
   * Private, so only code in this class can create an instance, and main is the one shown caller.
   */
  private GLXMLConvertMain(final String... args) {
    try {
      test();
    } catch (final Throwable t) {
      // Catching Throwable rather than Exception means Errors raised while parsing, compiling or
      // executing a script are also logged here instead of escaping main.
      GLLog.critical("Error executing GLXMLConvert", t);
    }
    // Sits outside the try block, so both the success path and the logged-failure path reach it.
    GLUtil.sleepAndExit(1000, false);
  }

  // Runs the test that is currently selected.
  private void test() throws Throwable {
    // testTemp is the selected test. Every test method takes no arguments and returns nothing, so
    // any of them can be put here in its place.
    testTemp();
  }

  /**
   * Moves leading digits from Calling into InfoDigits when the span qualifies. The sample CC has
   * Span='39', which is in the list (39, 1, 2), so the block runs. With start-inclusive,
   * end-exclusive substrings, Calling '0355550131@…' yields infoDigits '03', and newCalling is
   * everything from index 2 onward, starting '55550131'. Both values are written back with
   * setAttribute.
   */
  void test1() {
    // The script text has no line breaks, so statements are separated only by semicolons and
    // braces.
    String script = "";

    // asNum reads the Span attribute of the CC element as a number, so the later 'in' test
    // compares numbers rather than strings.
    script += "num span = asNum(\"CC\", \"Span\");";
    script += "string callingNumber = asString(\"Calling\", \"Value\");";
    script += "log(\"Span:\" + span + \" (3)\");";
    // Span 39 from the sample input appears in this list, so the block below is taken for this
    // message.
    script += "if (span in (39, 1, 2)) {";
    script += "  string infoDigits = substring(callingNumber, 0, 2);";
    script += "  string newCalling = substring(callingNumber, 2);";
    script += "  log(\"Setting Calling to: \" + newCalling);";
    script += "  log(\"Setting Info-Digits to: \" + infoDigits);";
    script += "  setAttribute(\"Calling\", \"Value\", newCalling);";
    script += "  setAttribute(\"InfoDigits\", \"Value\", infoDigits);";
    // Logs from inside the script after both setAttribute calls, giving a view of the document
    // before the Java side prints it again.
    script += "  log(xmlAsString());";
    script += "}";
    // The name, the source and the flag are passed as given. A null result means no definition was
    // produced, and the test then logs nothing of its own.
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      // compile produces the instruction list the executer walks. A null list also ends the test
      // at this point.
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        // CC is wrapped in a CC_c root, so every element the script names sits below the root
        // rather than being it.
        xmlString += "<CC_c>";
        xmlString +=
            "<CC CallID='SC-002-01-004937' Channel='15' LegID='SL-002-01-000647' MessageType='NewCall' Protocol='SIP' "
                + "Span='39' VoIPID='7DAB62AB-9FF11DF-81759DE6-A7D768B6@192.168.1.59'>";
        xmlString += "<Called NOA='0' Value='0037607818055500177'/>";
        xmlString += "<Calling Value='0355550131@192.168.1.59'/>";
        xmlString += "<Charge Value='0355550131@192.168.1.59'/>";
        xmlString += "<InfoDigits Value='00'/>";
        xmlString += "</CC>";
        // The trailing space after the closing root tag is part of the text GLXML.create is given.
        xmlString += "</CC_c> ";

        final GLXML xml = GLXML.create(xmlString);
        // The three flags are fixed per test. Most tests pass false, true, false, while
        // testPerformance, testSetMissingAttribute, testSetMissingElement and testSwitch pass
        // false for the middle one.
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        // Printed after execute returns, so comparing it with the input string above shows the
        // script's edits.
        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Splits a DNIS off the front of the called number when it starts with a fixed prefix.
   * dnisPrefixPattern '0037607' has length 7. The sample Called '0037607818055500177' starts with
   * it, so with start-inclusive, end-exclusive substrings the script takes dnis '0037607' and
   * newCalled '818055500177' (19 characters minus 7 leaves 12). It then adds a DNIS element under
   * CC and writes both values.
   */
  void test2() {
    String script = "";

    script = "";
    // Unlike test1, each script line ends in \r\n, and the source opens with // comment lines.
    // This test therefore also feeds line comments and CRLF endings to the compiler.
    script +=
        "// Extract a DNIS from the start of the called\r\n";
    script +=
        "// number if the start of the called number\r\n";
    script +=
        "// matches the dnisPrefix\r\n";
    script +=
        "//\r\n";
    script +=
        "// The 10 Digit DNIS is added as a DNIS Element under\r\n";
    script +=
        "// the CC Element and the value is set to the 10 digit\r\n";
    script +=
        "// number that was extract.\r\n";
    script +=
        "//\r\n";
    script +=
        "// The remaining digits are then extracted and the called\r\n";
    script +=
        "// number is updated with this value.\r\n";
    script +=
        "//\r\n";
    script +=
        " \r\n";
    script +=
        " // Change this value to the dnis prefix pattern\r\n";
    // The prefix check uses the pattern's length (7) and the cut uses dnisLength (also 7). Here
    // the DNIS is exactly the matched prefix, but changing one number without the other would cut
    // a different count of digits.
    script +=
        "string dnisPrefixPattern = \"0037607\";\r\n";
    script +=
        " // Set the length of the dnis\r\n";
    script +=
        "num dnisLength = 7;\r\n";
    script +=
        " \r\n";
    script +=
        "num dnisPrefixPatternLength = length(dnisPrefixPattern);\r\n";
    script +=
        " \r\n";
    script +=
        "string calledNumber = asString(\"Called\", \"Value\");\r\n";
    // Start 0 and end dnisPrefixPatternLength take the first seven characters, which for the
    // sample are '0037607', equal to the pattern.
    script +=
        "string calledPrefix = substring(calledNumber, 0, dnisPrefixPatternLength);\r\n";
    script +=
        " \r\n";
    // Compares whole strings with ==, so only an exact prefix equality enters the block.
    script +=
        "if (calledPrefix == dnisPrefixPattern) {\r\n";
    script +=
        " string dnis = substring(calledNumber, 0, dnisLength);\r\n";
    script +=
        " string newCalled = substring(calledNumber, dnisLength);\r\n";
    script +=
        " \r\n";
    script +=
        " log(\"Setting Called to: \" + newCalled);\r\n";
    script +=
        " setAttribute(\"Called\", \"Value\", newCalled);\r\n";
    script +=
        " \r\n";
    script +=
        " log(\"Adding DNIS Element\");\r\n";
    // Added before its Value is set so that the following setAttribute on DNIS has an element to
    // write to; the sample input has no DNIS element.
    script +=
        " addElement(\"CC\", \"DNIS\");\r\n";
    script +=
        " log(\"Setting DNIS to: \" + dnis);\r\n";
    script +=
        " setAttribute(\"DNIS\", \"Value\", dnis);\r\n";
    script +=
        "}\r\n";
    script +=
        "\r\n";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC_c>";
        xmlString +=
            "<CC CallID='SC-002-01-004937' Channel='15' LegID='SL-002-01-000647' MessageType='NewCall' Protocol='SIP' "
                + "Span='39' VoIPID='7DAB62AB-9FF11DF-81759DE6-A7D768B6@192.168.1.59'>";
        // This Called value begins with the prefix, so the branch runs. With a called number that
        // lacks it, the document would come out unchanged.
        xmlString += "<Called NOA='0' Value='0037607818055500177'/>";
        xmlString += "<Calling Value='0355550131@192.168.1.59'/>";
        xmlString += "<Charge Value='0355550131@192.168.1.59'/>";
        xmlString += "<InfoDigits Value='00'/>";
        xmlString += "</CC>";
        xmlString += "</CC_c> ";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Runs all of test1 first and then a broad language script against a CC element that has only
   * MessageType. The script covers in-lists, matches, multi-label switch cases, chained else-if,
   * mixed-type equality, compound assignment, increment and decrement, empty statements and
   * blocks, and XML reads and writes. The run sits inside a timer.
   */
  void test3() {
    // test1 uses its own script and its own XML, so nothing it does carries into the script below.
    test1();

    String script = "";

    // num n1 is 1, which is in (1, 2, 3), so 'in' is expected to be logged; '^ab.*' fits 'abcdef',
    // so 'matches' follows.
    script += "num n1 = 1;\r\n";
    script += "if (n1 in (1, 2, 3)) {log(\"in\");} else {log(\"not in\");}\r\n";
    script += "if (\"abcdef\" matches \"^ab.*\") {\r\n";
    script += "  log(\"matches\");\r\n";
    script += "}\r\n";
    script += "switch (\"abcdefg\") {\r\n";
    // 'abcdefg' equals this case's second label, so the logged number shows which case the switch
    // takes and whether later cases also run.
    script += "  case \"aaa\", \"abcdefg\":\r\n";
    script += "    log(\"1\");\r\n";
    script += "  case \".*defh.*\":\r\n";
    script += "    log(\"2\");\r\n";
    script += "  default:\r\n";
    script += "    log(\"3\");\r\n";
    script += "}\r\n";
    // Compares the string "1" with the number 1. Which of '1', '2' or '3' is logged shows how the
    // language treats mixed-type equality.
    script += "if (\"1\" == 1) {\r\n";
    script += "  log(\"1\");\r\n";
    script += "}\r\n";
    script += "else if (1 == 2) {\r\n";
    script += "  log(\"2\");\r\n";
    script += "}\r\n";
    script += "else {\r\n";
    script += "  log(\"3\");\r\n";
    script += "}\r\n";
    script += "log(xmlAsString());\r\n";
    // Reads MessageType from CC, which is 'NewCall' in the input, before it is overwritten with
    // 'NewCall2' two lines later.
    script += "string s = asString(\"CC\", \"MessageType\");\r\n";
    script += "log(s);\r\n";
    script += "setAttribute(\"CC\", \"MessageType\", \"NewCall2\");\r\n";
    // Pat is not an attribute of CC in the input, so this sets an attribute that does not exist
    // yet.
    script += "setAttribute(\"CC\", \"Pat\", \"Hey\");\r\n";
    script += "log(xmlAsString());\r\n";
    // Adds a Called child to CC; the input CC has no children.
    script += "addElement(\"CC\", \"Called\");\r\n";
    // The four-argument form names CC, the Called element just added, the attribute and its value.
    // Elsewhere the three-argument form names only element, attribute and value.
    script += "setAttribute(\"CC\", \"Called\", \"Value\", \"12345\");\r\n";
    script += "log(xmlAsString());\r\n";
    script += "s = substring(xmlAsString(), 5, 20);\r\n";
    script += "log(s);\r\n";
    script += "if (xmlAsString() matches \".*Called.*\") {\r\n";
    script += "  log(\"Matches \" + indexOf(xmlAsString(), \"Called\"));\r\n";
    script += "}\r\n";
    script += "s = \"xxx\";\r\n";
    script += "log(s);\r\n";
    // Three empty statements here and an empty block below check that the parser accepts both.
    script += ";;;\r\n";
    // Declares two numbers in one statement. hello starts at 4, becomes 5 + 2 * 10 = 25 with the
    // usual precedence (70 if evaluated left to right), then 28 after += 3, and ends at 28 again
    // after ++ and --. hello2 ends as 'hi there'.
    script += "num hello = 4, goodbye = 6;\r\n";
    script += "log(hello);\r\n";
    script += "string hello2;\r\n";
    script += "{\r\n";
    script += "}\r\n";
    script += "hello = 5 + 2 * 10;\r\n";
    script += "hello += 3;\r\n";
    script += "log(hello);\r\n";
    script += "hello2 = \"hi\";\r\n";
    script += "hello++;\r\n";
    script += "--hello;\r\n";
    script += "hello2 += \" there\";\r\n";
    script += "log(hello2);\r\n";
    // With hello at 28 the left side already holds, so 'yes' is expected whatever hello2 contains.
    script += "if (hello < 100 || hello2 == \"ccc\") {\r\n";
    script += "  log(\"yes\");\r\n";
    script += "}\r\n";
    script += "\r\n";

    // Compiled once. Every loop iteration below reuses the same instruction list.
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC_c>";
        xmlString += "<CC MessageType='NewCall'>";
        xmlString += "</CC>";
        xmlString += "</CC_c>";

        final GLXML xml = GLXML.create(xmlString);

        // One pass inside the timer; raise iterations to time repeated runs. The xml is created
        // outside the loop, so later passes would see the attributes and the Called element
        // written by earlier ones.
        final int iterations = 1;
        // All three timer calls use the null name, so they address the same timer. stop is given
        // the iteration count used by the loop.
        GLTimers.start(null, true);
        for (int i = 0; i < iterations; ++i) {
          final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

          executer.execute();
        }
        GLTimers.stop(null, iterations);
        GLLog.debug(GLTimers.getResultMicros(null));
      }
    }
  }

  /**
   * Tests boolean operators and switch labels with no XML input. num1 == 10 && num1 == 11 cannot
   * both hold for 10, so 'no number match' is expected. calledNumber ends as the full 19-digit
   * '8888050181355550132', which equals none of the three eight-digit strings in the || chain, so
   * 'Match' is not expected.
   */
  void test4() {
    String script = "";

    script += "num num1 = 10;";
    // && needs both sides. The second is false for num1 = 10, so the else branch runs.
    script += "if (num1 == 10 && num1 == 11) {";
    script += "  log(\"number match\");";
    script += "}";
    script += "else {";
    script += "  log(\"no number match\");";
    script += "}";
    // Yields the first eight characters, '88880501', but the next statement overwrites it, so the
    // || chain and the switch both see the full number.
    script += "string calledNumber = substring(\"8888050181355550132\",0,8);";
    script += "calledNumber = \"8888050181355550132\";";
    script += "if (calledNumber == \"88880500\" ||";
    script += "    calledNumber == \"88880501\" ||";
    script += "    calledNumber == \"11003210\")  {";
    script += "  log(\"Match\");";
    script += "}";
    script += "switch (calledNumber) {";
    // '88880501.*' appears in both cases. The full number starts with 88880501, so this is the
    // label that can fit, and the log shows whether '1', '2' or both are printed.
    script += "  case \"88880500\", \"88880501.*\": log(\"1\");";
    script += "  case \"88880501.*\": log(\"2\");";
    script += "}";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC_c>";
        // The root is empty because this script never reads or writes the document.
        xmlString += "</CC_c> ";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Wraps the code in void main() and pairs XML reads with a database select. The script declares
   * colval_DNIS_DNISDesc, calls select on DNIS with a where clause built from Called's Value, and
   * then tests that variable. A description matching '.* 1+.*' prefixes '1' to the calling number,
   * and one matching '.* 011+.*' prefixes '011'.
   */
  void test5() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string callingNumber = asString(\"Calling\", \"Value\");\r\n";
    script += "  string newCallingNumber = callingNumber;\r\n";
    script += "  string calledNumber = asString(\"Called\", \"Value\");\r\n";
    // Declared before select and never assigned by the script itself, so any value it holds
    // afterwards comes from the select call.
    script += "  string colval_DNIS_DNISDesc;\r\n";
    // The where clause is built by concatenation. With the sample Called '8002221111' it reads
    // DNIS = '8002221111'.
    script += "  select(\"DNIS\", \"DNIS = '\" + calledNumber + \"'\");\r\n";
    script += "  if (colval_DNIS_DNISDesc matches \".* 1+.*\") {\r\n";
    script += "    newCallingNumber = \"1\" + callingNumber;\r\n";
    script += "  }\r\n";
    script += "  else if (colval_DNIS_DNISDesc matches \".* 011+.*\") {\r\n";
    script += "    newCallingNumber = \"011\" + callingNumber;\r\n";
    script += "  }\r\n";
    // Writes back only when a branch changed the number, so a description that matches neither
    // pattern leaves Calling as it was in the input.
    script += "  if (newCallingNumber != callingNumber) {\r\n";
    script += "    log(\"Setting CallingNumber to:\" + newCallingNumber);\r\n";
    script += "    setAttribute(\"Calling\", \"Value\", newCallingNumber);\r\n";
    script += "  }\r\n";
    script += "}\r\n";

    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        // There is no wrapping root here; CC itself is the document root.
        xmlString += "<CC";
        xmlString += "  CallID='SC-001-01-003354'";
        xmlString += "  Channel='8'";
        xmlString += "  LegID='SL-001-01-002093'";
        xmlString += "  MessageType='NewCall'";
        xmlString += "  Protocol='SIP'";
        xmlString += "  Span='33'";
        xmlString += "  Tracing='N'";
        xmlString += "  VoIPID='360050-3516468305-326253@msc1.telco.example'";
        xmlString += "  >";
        xmlString += "  <Called NOA='0' Value='8002221111'/>";
        xmlString += "  <Calling Value='2105550111@203.0.113.35'/>";
        xmlString += "  <Charge Value='2105550111@203.0.113.180'/>";
        xmlString += "  <InfoDigits Value='62'/>";
        xmlString += "</CC>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Chooses how many leading digits to strip from the called number by prefix pattern in a switch,
   * with default setting zero. Only a positive length moves those digits into a new DNIS element
   * and shortens Called. The sample Called Value '345703432' starts with none of the listed
   * prefixes, so stripLength is expected to end at 0 and the document to come out unchanged.
   */
  void test6() {
    String script = "";

    script += "// Extract a DNIS from the start of the called\r\n";
    script += "// number if the start of the called number\r\n";
    script += "// matches the one of the defined prefixes.\r\n";
    script += "//\r\n";
    script += "// The pattern digits are added as a DNIS Element under\r\n";
    script += "// the CC Element and the value is set to the 10 digit\r\n";
    script += "// number that was extract.\r\n";
    script += "//\r\n";
    script += "// The remaining digits are then extracted and the called\r\n";
    script += "// number is updated with this value.\r\n";
    script += "//\r\n";
    script += "\r\n";
    script += "string calledNumber = asString(\"Called\", \"Value\");\r\n";
    script += "num stripLength = 0;\r\n";
    script += "\r\n";
    // The labels below read as regular expressions ending in .*, so each one tests a prefix of the
    // called number.
    script += "switch (calledNumber) {\r\n";
    script += "  case \"0037607.*\":\r\n";
    script += "    stripLength = 7;\r\n";
    script += "  case \"35050.*\":\r\n";
    script += "    stripLength = 9;\r\n";
    script += "  case \"88880500.*\", \"88880501.*\", \"11003210.*\":\r\n";
    script += "    stripLength = 8;\r\n";
    // Sets stripLength to 0 for numbers no label fits, and the if below then skips all edits.
    script += "  default:\r\n";
    script += "    stripLength = 0;\r\n";
    script += "}\r\n";
    script += "\r\n";
    // Guards the edits so that a length of 0 neither adds a DNIS element nor rewrites Called.
    script += "if (stripLength > 0) {\r\n";
    script += "  string dnis = substring(calledNumber, 0, stripLength);\r\n";
    script += "  string newCalled = substring(calledNumber, stripLength);\r\n";
    script += "  \r\n";
    script += "  log(\"Setting Called to: \" + newCalled);\r\n";
    script += "  setAttribute(\"Called\", \"Value\", newCalled);\r\n";
    script += "  \r\n";
    script += "  log(\"Adding DNIS Element\");\r\n";
    // Uses the one-argument form, naming only the new tag, where test2 and test7 name CC as the
    // parent.
    script += "  addElement(\"DNIS\");\r\n";
    script += "  log(\"Setting DNIS to: \" + dnis);\r\n";
    script += "  setAttribute(\"DNIS\", \"Value\", dnis);\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC";
        xmlString += "  CallID='SC-001-01-000011'";
        xmlString += "  Channel='5'";
        xmlString += "  LegID='SL-001-01-000004'";
        xmlString += "  MessageType='NewCall'";
        xmlString += "  Protocol='SIP'";
        xmlString += "  Span='1000'";
        xmlString += "  Tracing='N'";
        xmlString += "  VoIPID='67B0ACE1-6EBA11E0-8358E324-95F3414A@192.168.1.58'";
        xmlString += "  >";
        xmlString += "  <Called";
        xmlString += "    NOA='0'";
        // The script reads only Value, so xValue is ignored. Swapping the two attribute names
        // changes which number the switch sees.
        xmlString += "    xValue='35050123456789'";
        xmlString += "    Value='345703432'";
        xmlString += "  />";
        xmlString += "  <Calling";
        xmlString += "    Value='0355550193@192.168.1.58'";
        xmlString += "  />";
        xmlString += "  <Charge";
        xmlString += "    Value='0355550193@192.168.1.58'";
        xmlString += "  />";
        xmlString += "  <InfoDigits";
        xmlString += "    Value='00'";
        xmlString += "  />";
        xmlString += "</CC>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Same strip logic as test6, plus a character-class label and a version log line, run with
   * Called Value '22003210'. That value fits '[1-3]{2,2}003210.*': two digits from 1 to 3 ('22')
   * followed by '003210'. It fits none of the later labels, so stripLength is expected to be 3,
   * giving DNIS '220' and Called '03210'.
   */
  void test7() {
    String script = "";

    script += "// Extract a DNIS from the start of the called\r\n";
    script += "// number if the start of the called number\r\n";
    script += "// matches the one of the defined prefixes.\r\n";
    script += "//\r\n";
    script += "// The pattern digits are added as a DNIS Element under\r\n";
    script += "// the CC Element and the value is set to the 10 digit\r\n";
    script += "// number that was extract.\r\n";
    script += "//\r\n";
    script += "// The remaining digits are then extracted and the called\r\n";
    script += "// number is updated with this value.\r\n";
    script += "//\r\n";
    script += "\r\n";
    script += "log(\"Running DnisStrip script version 1.1\");\r\n";
    script += "\r\n";
    script += "string calledNumber = asString(\"Called\", \"Value\");\r\n";
    script += "num stripLength = 0;\r\n";
    script += "\r\n";
    script += "switch (calledNumber) {\r\n";
    // {2,2} requires exactly two characters from 1 to 3, so '22003210' fits but '11003210' also
    // would, overlapping the last case's label.
    script += "  case \"[1-3]{2,2}003210.*\":\r\n";
    script += "    stripLength = 3;\r\n";
    script += "  case \"0037607.*\":\r\n";
    script += "    stripLength = 7;\r\n";
    script += "  case \"35050.*\":\r\n";
    script += "    stripLength = 9;\r\n";
    script += "  case \"88880500.*\", \"88880501.*\", \"11003210.*\":\r\n";
    script += "    stripLength = 8;\r\n";
    script += "  default:\r\n";
    script += "    stripLength = 0;\r\n";
    script += "}\r\n";
    script += "\r\n";
    script += "if (stripLength > 0) {\r\n";
    script += "  string dnis = substring(calledNumber, 0, stripLength);\r\n";
    script += "  string newCalled = substring(calledNumber, stripLength);\r\n";
    script += "  \r\n";
    script += "  log(\"Setting Called to: \" + newCalled);\r\n";
    script += "  setAttribute(\"Called\", \"Value\", newCalled);\r\n";
    script += "  \r\n";
    script += "  log(\"Adding DNIS Element\");\r\n";
    // Names CC as the parent, unlike test6's one-argument call. CC is the root of this input.
    script += "  addElement(\"CC\", \"DNIS\");\r\n";
    script += "  log(\"Setting DNIS to: \" + dnis);\r\n";
    script += "  setAttribute(\"DNIS\", \"Value\", dnis);\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC";
        xmlString += "  CallID='SC-001-01-000011'";
        xmlString += "  Channel='5'";
        xmlString += "  LegID='SL-001-01-000004'";
        xmlString += "  MessageType='NewCall'";
        xmlString += "  Protocol='SIP'";
        xmlString += "  Span='1000'";
        xmlString += "  Tracing='N'";
        xmlString += "  VoIPID='67B0ACE1-6EBA11E0-8358E324-95F3414A@192.168.1.58'";
        xmlString += "  >";
        xmlString += "  <Called";
        xmlString += "    NOA='0'";
        xmlString += "    xValue='35050123456789'";
        xmlString += "    xValue='345703432'";
        // Value is the only attribute the script reads. Both xValue entries above it are unused by
        // the script.
        xmlString += "    Value='22003210'";
        xmlString += "  />";
        xmlString += "  <Calling";
        xmlString += "    Value='0355550193@192.168.1.58'";
        xmlString += "  />";
        xmlString += "  <Charge";
        xmlString += "    Value='0355550193@192.168.1.58'";
        xmlString += "  />";
        xmlString += "  <InfoDigits";
        xmlString += "    Value='00'";
        xmlString += "  />";
        xmlString += "</CC>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Checks && and || precedence with parentheses on a num declared without a value. If num1 starts
   * at 0, the test is 0 == 0 && (0 < 5 || 0 == 1), that is true && true, so 'true' is logged. The
   * else-if is reached only when the first condition fails.
   */
  void testConditionalExpression() {
    String script = "";

    script += "void main() {\r\n";
    script += "  num num1;\r\n";
    // The parentheses force the || to be evaluated before the &&. Without them the condition would
    // group as (num1 == 0 && num1 < 5) || num1 == 1.
    script += "  if (num1 == 0 && (num1 < 5 || num1 == 1)) {\r\n";
    script += "    log(\"true\");\r\n";
    script += "  }\r\n";
    script += "  else if (num1 >= 0) {\r\n";
    script += "  log(\"false\");\r\n";
    script += "  }\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        // A bare root element; the script never touches the document.
        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Runs a select on the DNIS table with a literal key, tests a select result variable against
   * '.*222.*', and then overwrites and logs it. The input is a bare root because the script reads
   * nothing from XML.
   */
  void testDB() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string colval_DNIS_DNISDesc;\r\n";
    // The key is written into the where clause directly instead of being built from an attribute
    // as in test5.
    script += "  select(\"DNIS\", \"DNIS = '8002221111'\");\r\n";
    script += "  if (colval_DNIS_DNIS matches \".*222.*\") {\r\n";
    script += "    log(\"Matches\");\r\n";
    // Assigns over the select result and logs it, showing that the variable can be reassigned
    // after the lookup.
    script += "    colval_DNIS_DNIS = \"???\";\r\n";
    script += "    log(colval_DNIS_DNIS);\r\n";
    script += "  }\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Contrasts == with matches on '123456'. Equality with '123' fails because the strings differ in
   * length, while '123.*' fits, so only the 'Matches:' line is expected.
   */
  void testMatches() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string calledNumber = \"123456\";\r\n";
    // == compares whole strings, so a shared prefix is not enough.
    script += "  if (calledNumber == \"123\") {\r\n";
    script += "    log(\"Equals:\" + calledNumber);\r\n";
    script += "  }\r\n";
    // The pattern's .* covers the trailing '456', so the whole value fits.
    script += "  if (calledNumber matches \"123.*\") {\r\n";
    script += "    log(\"Matches:\" + calledNumber);\r\n";
    script += "  }\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Declares method1 before main and method2 after it, then calls both from main. This checks
   * whether calls resolve regardless of declaration order. The expected log order is method1,
   * main, method2.
   */
  void testMethodDeclaration() {
    String script = "";

    script += "void method1() {\r\n";
    script += "  log(\"method1\");\r\n";
    script += "}\r\n";
    script += "void main() {\r\n";
    script += "  method1();\r\n";
    script += "  log(\"main\");\r\n";
    script += "  method2();\r\n";
    script += "}\r\n";
    script += "void method2() {\r\n";
    script += "  log(\"method2\");\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        // Dumps the compiled instructions before execute, so the listing appears even if running
        // the script fails.
        instructionList.dumpInstructions();

        String xmlString = "";

        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Exercises replaceAll with three and two arguments and the case-insensitive replaceAllIC on
   * 'abcdefABCDEF'.
   */
  void testReplace() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string s1 = \"abcdefABCDEF\";\r\n";
    // Replacing 'abc' with '123' gives '123defABCDEF'; the upper-case ABC is untouched because
    // this form is case-sensitive.
    script += "  log(replaceAll(s1, \"abc\", \"123\"));\r\n";
    // Ignoring case, 'abc.' fits 'abcd' and 'ABCD' (the dot takes any one character), so the
    // result is expected to be '1234ef1234EF'.
    script += "  log(replaceAllIC(s1, \"abc.\", \"1234\"));\r\n";
    // This call omits the replacement text, which shows what the two-argument form produces.
    script += "  log(replaceAll(s1, \"abc\"));\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Times 10000 runs of a small script that copies the OrigIn and DestIn attributes to OrigOut and
   * DestOut. The definition is built and compiled once, outside the loop. Each iteration parses a
   * fresh document and builds a new executer, so the timing covers parsing and execution but not
   * compilation.
   */
  void testPerformance() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string origIn = asString(\"OrigIn\");\r\n";
    script += "  string destIn = asString(\"DestIn\");\r\n";
    // The log call is commented out inside the script, which keeps logging out of the timed loop.
    script += "  //  log(\"OrigIn:\" + origIn + \" DestIn:\" + destIn);\r\n";
    script += "  string origOut = origIn;\r\n";
    script += "  string destOut = destIn;\r\n";
    // The two-argument forms name only an attribute and a value, with no element tag; the input is
    // a single N element holding both source attributes.
    script += "  setAttribute(\"OrigOut\", origOut);\r\n";
    script += "  setAttribute(\"DestOut\", destOut);\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, false);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        // The same count is used for the loop bound and for GLTimers.stop.
        final int iterations = 10000;

        GLTimers.start(null, true);
        for (int i = 0; i < iterations; ++i) {
          final String origIn = "5625550100";
          final String destIn = "5625550200";
          String xmlString = "";

          xmlString += "<N OrigIn='5625550100' DestIn='5625550200'/>";

          // A fresh document each pass, so every run starts without the OrigOut and DestOut
          // written by the previous one.
          final GLXML xml = GLXML.create(xmlString);
          final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);

          executer.execute();
        }
        GLTimers.stop(null, iterations);
        GLLog.debug((GLTimers.getResultMicros(null)));
      }
    }
  }

  /**
   * Checks escaping and non-matching labels in a switch on 'abcdef'. 'abcdefg' has one more
   * character, and '.*defh.*' needs 'defh', which 'abcdef' lacks, so neither case fits and default
   * is expected to log '3'.
   */
  void testRegularExpression() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string s1 = \"abcdef\";\r\n";
    script += "  switch (s1) {\r\n";
    // The Java literal puts two backslashes before the plus sign into the script text. If the
    // script language unescapes strings as Java does, the label becomes a pattern for a literal
    // plus sign followed by aaa.
    script += "    case \"\\\\+aaa\", \"abcdefg\":\r\n";
    script += "      log(\"1\");\r\n";
    script += "    case \".*defh.*\":\r\n";
    script += "      log(\"2\");\r\n";
    script += "    default:\r\n";
    script += "      log(\"3\");\r\n";
    script += "  }\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Checks reads of an empty attribute and of a missing element. Empty has Value='', and there is
   * no Charge element, so the script's length test and its chargeNumber != "" guard cover both
   * cases. Calling '6025550191@…' starts with 6, so the script prefixes '1' to the whole value,
   * host part included. Before and after execution the Java side looks up a DNIS element that the
   * input lacks and logs the result next to the NullElement and NullAttribute constants.
   */
  void testSetMissingAttribute() {
    String script = "";

    script += "void main() {\r\n";
    // Empty exists with an empty value, so length is expected to be 0. The if body is empty and
    // only checks that the expression compiles and runs.
    script += "  string emptyAttribute = asString(\"Empty\", \"Value\");\r\n";
    script += "  if (length(emptyAttribute) == 0) {\r\n";
    script += "  }\r\n";
    script += "  string callingNumber = asString(\"Calling\", \"Value\");\r\n";
    script += "  string firstDigit = substring(callingNumber, 0, 1);\r\n";
    script += "  if (firstDigit != \"1\") {\r\n";
    script += "    string newCalling = \"1\" + callingNumber;\r\n";
    script += "    log(\"Setting Calling to: \" + newCalling);\r\n";
    script += "    setAttribute(\"Calling\", \"Value\", newCalling);\r\n";
    script += "  }\r\n";
    script += "  string chargeNumber = asString(\"Charge\", \"Value\");\r\n";
    // The input has no Charge element, and the guard is written so that an empty result for it
    // skips the block.
    script += "  if (chargeNumber != \"\") {\r\n";
    script += "    firstDigit = substring(chargeNumber, 0, 1);\r\n";
    script += "    if (firstDigit != \"1\") {\r\n";
    script += "      string newCharge = \"1\" + chargeNumber;\r\n";
    script += "      log(\"Setting Charge to: \" + newCharge);\r\n";
    script += "      setAttribute(\"Charge\", \"Value\", newCharge);\r\n";
    script += "    }\r\n";
    script += "  }\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, false);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC CallID='SC-002-01-127086' MessageType='NewCall'>";
        xmlString += "  <Called NOA='0' Value='8002223333'/>";
        xmlString += "  <CallerId Value='6025550191'/>";
        xmlString += "  <Calling Value='6025550191@10.10.8.220'/>";
        // Supplies the empty-value case the first lines of the script read.
        xmlString += "  <Empty Value=''/>";
        xmlString += "  <InfoDigits Value='00'/>";
        xmlString += "</CC>";

        final GLXML xml = GLXML.create(xmlString);

        // Runs before the executer, so it shows the DNIS lookup against the untouched input, which
        // has no DNIS element.
        GLLog.infoSummary(">>>>> Before execution:"
            + xml.getFirstElementUsingTag("DNIS").attributeAsString("Value"));

        // Built only after the 'before' log so that the logged state is the original document.
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);

        executer.execute();

        GLLog.infoDetail(xml.toString());

        // Looked up again after execution because the script could have changed the document since
        // the first lookup.
        final GLXMLElement dnisElement = xml.getFirstElementUsingTag("DNIS");

        GLLog.infoSummary(">>>>> After execution - DNIS:" + dnisElement.attributeAsString("Value")
            + " Null element:" + GLXMLElement.NullElement + " Null attribute:"
            + GLXMLAttribute.NullAttribute);
      }
    }
  }

  /**
   * Sets attributes on a bare <top/> root. The two-argument call names only an attribute, and the
   * three-argument call names element_1, which the input does not have. The XML logged before and
   * after shows what execution does when the target element is missing.
   */
  void testSetMissingElement() {
    String script = "";

    script += "void main() {\r\n";
    script += "  setAttribute(\"attribute_1\", \"value\");\r\n";
    script += "  setAttribute(\"element_1\", \"attribute_1_1\", \"value\");\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, false);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        // The root has no attributes or children, so every write in the script targets something
        // absent.
        xmlString += "<top/>";

        final GLXML xml = GLXML.create(xmlString);

        // Logged before the executer is built, so this is the parsed input exactly as given.
        GLLog.infoSummary(">>>>> Before execution:" + xml.toString());

        final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);

        executer.execute();

        GLLog.infoSummary(">>>>> After execution:" + xml.toString());
      }
    }
  }

  /**
   * A larger rewrite of calling and charge numbers. It reads Calling, Charge, Called and CallerId
   * and, when the calling value contains a given word in any case, combines the caller id with the
   * part substringFrom returns for '@'. It then selects from DNIS, switches on a fixed description
   * whose cases add or replace country prefixes, strips leading digits by pattern, and writes back
   * only the values that changed.
   */
  void testSwitch() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string callingNumber = asString(\"Calling\", \"Value\");\r\n";
    script += "  string newCallingNumber = callingNumber;\r\n";
    script += "  string chargeNumber = asString(\"Charge\", \"Value\");\r\n";
    script += "  string newChargeNumber = chargeNumber;\r\n";
    script += "  string calledNumber = asString(\"Called\", \"Value\");\r\n";
    script += "  string colval_DNIS_DNISDesc;\r\n";
    script += "\r\n";
    script += "  // 5/16/2012 (XYZ): Get the caller id\r\n";
    script += "  string callerId = asString(\"CallerId\", \"Value\");\r\n";
    script += "\r\n";
    script += "  // 5/16/2012 (XYZ): Check if the inbound carrier ip is sip.skype.com\r\n";
    script +=
        "  //                           if this matches, set the calling number to the caller id\r\n";
    // The >= 0 test below treats any found position, including 0, as a hit.
    script += "  num isSkypeCall = indexOfIC(callingNumber, \"skype\");\r\n";
    script += "  if (isSkypeCall >= 0) {\r\n";
    script +=
        "    string newCalling = callerId + substringFrom(callingNumber, \"@\");\r\n";
    script +=
        "   log(\"Skype call - Setting calling to: \" + newCalling);\r\n";
    script +=
        "    setAttribute(\"Calling\", \"Value\", newCalling);\r\n";
    script += "  }\r\n";
    script += "\r\n";
    // The where clause comes from the called number, as in test5. Its result is not read below
    // because dnisDesc is set from a literal.
    script += "  select(\"DNIS\", \"DNIS = '\" + calledNumber + \"'\");\r\n";
    // The description is a fixed literal containing ' 240', so the switch sees the same text on
    // every run whatever select returns, and the '.* 240+.*' case is the one it fits.
    script += "  string dnisDesc = \"Acmetel ANI CB 240+\";\r\n";
    script += "  switch (dnisDesc) {\r\n";
    script += "    case \".* 1+.*\": {\r\n";
    script += "      newCallingNumber = \"1\" + callingNumber;\r\n";
    script += "      newChargeNumber = \"1\" + chargeNumber;\r\n";
    script += "    }\r\n";
    script += "    case \".* 011+.*\": {\r\n";
    script += "      newCallingNumber = callingNumber;\r\n";
    script += "      newChargeNumber = chargeNumber;\r\n";
    script += "    }\r\n";
    script += "    case \".*2N244.*\": {\r\n";
    script += "      if (substring(callingNumber, 0, 1) == \"9\") {\r\n";
    script += "        newCallingNumber = \"244\" + callingNumber;\r\n";
    script += "      }\r\n";
    script += "      if (substring(chargeNumber, 0, 1) == \"9\") {\r\n";
    script += "        newChargeNumber = \"244\" + chargeNumber;\r\n";
    script += "      }\r\n";
    script += "    }\r\n";
    script += "    case \".* 260+.*\": {\r\n";
    script += "      if (callingNumber matches \"^0096.*\") {\r\n";
    script += "        newCallingNumber = \"260\" + substring(callingNumber, 2);\r\n";
    script += "      }\r\n";
    script += "      else if (callingNumber matches \"^96.*\") {\r\n";
    script += "        newCallingNumber = \"260\" + callingNumber;\r\n";
    script += "      }\r\n";
    script += "      if (chargeNumber matches \"^0096.*\") {\r\n";
    script += "        newChargeNumber = \"260\" + substring(chargeNumber, 2);\r\n";
    script += "      }\r\n";
    script += "      else if (chargeNumber matches \"^96.*\") {\r\n";
    script += "        newChargeNumber = \"260\" + chargeNumber;\r\n";
    script += "      }\r\n";
    script += "    }\r\n";
    script += "    case \".* 240+.*\": {\r\n";
    script += "      log(\"240\");\r\n";
    script += "      log(\"Calling:\" + callingNumber);\r\n";
    script += "      // Equatorial Guinea 00 and 000 leading zero conversions\r\n";
    // For the sample '00222555038@…', '^00022' fails at the third character while '^0022' fits.
    // The next branch then gives '240' plus the value from index 2, which starts '240222555038'.
    script += "      if (callingNumber matches \"^00022.*\") {\r\n";
    script += "        newCallingNumber = \"240\" + substring(callingNumber, 3);\r\n";
    script += "      }\r\n";
    script += "      else if (callingNumber matches \"^0022.*\") {\r\n";
    script += "        newCallingNumber = \"240\" + substring(callingNumber, 2);\r\n";
    script += "      }\r\n";
    script += "      else if (callingNumber matches \"^222.*\") {\r\n";
    // A substring from index 0 is the whole value, so this branch only prepends '240'.
    script += "        newCallingNumber = \"240\" + substring(callingNumber, 0);\r\n";
    script += "      }\r\n";
    script += "      if (chargeNumber matches \"^00022.*\") {\r\n";
    script += "        newChargeNumber = \"240\" + substring(chargeNumber, 3);\r\n";
    script += "      }\r\n";
    script += "      else if (chargeNumber matches \"^0022.*\") {\r\n";
    script += "        newChargeNumber = \"240\" + substring(chargeNumber, 2);\r\n";
    script += "      }\r\n";
    script += "      else if (chargeNumber matches \"^222.*\") {\r\n";
    script += "        newChargeNumber = \"240\" + substring(chargeNumber, 0);\r\n";
    script += "      }\r\n";
    script += "      log(\"newCalling:\" + newCallingNumber);\r\n";
    script += "    }\r\n";
    script += "    case \".*Telcananicb*\": {\r\n";
    script += "      if (callingNumber matches \"^119.*\") {\r\n";
    script += "        newCallingNumber = \"91\" + substring(callingNumber, 2);\r\n";
    script += "      }\r\n";
    script += "      else if (callingNumber matches \"^99.*\") {\r\n";
    script += "        newCallingNumber = \"91\" + callingNumber;\r\n";
    script += "      }\r\n";
    script += "      else if (callingNumber matches \"^19.*\") {\r\n";
    script += "        newCallingNumber = \"9\" + callingNumber;\r\n";
    script += "      }\r\n";
    script += "      if (chargeNumber matches \"^119.*\") {\r\n";
    script += "        newChargeNumber = \"91\" + substring(chargeNumber, 2);\r\n";
    script += "      }\r\n";
    script += "      else if (chargeNumber matches \"^99.*\") {\r\n";
    script += "        newChargeNumber = \"91\" + chargeNumber;\r\n";
    script += "      }\r\n";
    script += "      else if (chargeNumber matches \"^19.*\") {\r\n";
    script += "        newChargeNumber = \"9\" + chargeNumber;\r\n";
    script += "      }\r\n";
    script += "    }\r\n";
    script += "  }\r\n";
    script += "  log(\"calling 2:\" + callingNumber);\r\n";
    script += "  log(\"newCalling 2:\" + newCallingNumber);\r\n";
    // Tests the original callingNumber and assigns newCallingNumber again. When one of its cases
    // fits, its result replaces whatever the description switch produced; the sample value also
    // fits '^00.*'.
    script += "  switch (callingNumber) {\r\n";
    // Labels anchored with ^ each name a leading-digit prefix; the first group cuts one character
    // and the second group cuts two.
    script += "    case \"^0244.*\", \"^1449.*\", \"^149.*\", \"^12449.*\":\r\n";
    script += "      newCallingNumber = substring(callingNumber, 1);\r\n";
    script += "    case \"^11244.*\", \"^04244.*\", \"^00.*\":\r\n";
    script += "      newCallingNumber = substring(callingNumber, 2);\r\n";
    script += "  }\r\n";
    script += "  log(\"newCalling 3:\" + newCallingNumber);\r\n";
    script += "  switch (chargeNumber) {\r\n";
    script += "    case \"^0244.*\", \"^1449.*\", \"^149.*\", \"^12449.*\":\r\n";
    script += "      newChargeNumber = substring(chargeNumber, 1);\r\n";
    script += "    case \"^11244.*\", \"^04244.*\",\"^00.*\" :\r\n";
    script += "      newChargeNumber = substring(chargeNumber, 2);\r\n";
    script += "  }\r\n";
    script += "  log(\"newCalling 4:\" + newCallingNumber);\r\n";
    // Compares against the values read at the start, so only numbers that changed are logged and
    // written back.
    script += "  if (newCallingNumber != callingNumber) {\r\n";
    script +=
        "    log(\"TELCO:XMLDEF:XML_ANI_1_011:Converting: \" + callingNumber + \" --> \" + newCallingNumber);\r\n";
    script += "    setAttribute(\"Calling\", \"Value\", newCallingNumber);\r\n";
    script += "  }\r\n";
    script += "  if (newChargeNumber != chargeNumber) {\r\n";
    script +=
        "    log(\"TELCO:XMLDEF:XML_ANI_1_011:Converting: \" + chargeNumber + \" --> \" + newChargeNumber);\r\n";
    script += "    setAttribute(\"Charge\", \"Value\", newChargeNumber);\r\n";
    script += "  }\r\n";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, false);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC_c>";
        xmlString +=
            "  <CC MessageType='NewCall' CallID='SC-002-01-004873' LegID='SL-002-01-004873' Span='108' "
                + "Channel='16' VoIPID='3647723-3549356520-482764@msc2.telco.example' Protocol='SIP' "
                + "Tracing='N'>";
        // The input has Calling, Called and InfoDigits only. The Charge and CallerId reads
        // therefore target elements that are absent.
        xmlString += "    <Calling Value='00222555038@203.0.113.35'/>";
        xmlString += "    <Called Value='442055501451' NOA='0'/>";
        xmlString += "    <InfoDigits Value='00'/>";
        xmlString += "  </CC>";
        xmlString += "</CC_c>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, false, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * The selected test. It strips non-digits from a literal with replaceAll, then runs a long list
   * of prefix patterns against the called number to choose a strip length. Nothing is written
   * back, so the document is expected to come out unchanged and only the log lines show the
   * result.
   */
  void testTemp() {
    String script = "";

    script += "void main() {\r\n";
    script += "  string calledNumber2 = \"224.55004084\";\r\n";
    script += "  log(calledNumber2);\r\n";
    // Replacing every character outside 0 to 9 with an empty string turns '224.55004084' into
    // '22455004084'.
    script += "  string newCalledNumber2 = replaceAll(calledNumber2, \"[^0-9]\", \"\");\r\n";
    script += "  log(newCalledNumber2);\r\n";
    script += "  string calledNumber = asString(\"Called\", \"Value\");\r\n";
    script += "  num stripLength = 0;\r\n";
    // Set to 4 before the switch. There is no default case, so a called number that fits no label
    // keeps 4.
    script += "  stripLength = 4;\r\n";
    script += "  switch (calledNumber) {\r\n";
    script += "    case \"0037607.*\":\r\n";
    script += "      stripLength = 7;\r\n";
    script += "    case \"3336656.*\":\r\n";
    script += "      stripLength = 7;\r\n";
    script += "    case \"3336669.*\":\r\n";
    script += "      stripLength = 7;\r\n";
    script += "    case \"3336669.*\":\r\n";
    script += "      stripLength = 7;\r\n";
    script += "    case \"1136669.*\":\r\n";
    script += "      stripLength = 7;\r\n";
    script += "    case \"2236669.*\":\r\n";
    script += "      stripLength = 7;\r\n";
    script += "    case \"035050.*\":\r\n";
    script += "      stripLength = 10;\r\n";
    script += "    case \"81350501.*\":\r\n";
    script += "      stripLength = 11;\r\n";
    script += "    case \"350501507.*\":\r\n";
    script += "      stripLength = 9;\r\n";
    script += "    case \"81350506.*\":\r\n";
    script += "      stripLength = 11;\r\n";
    // The sample's first two characters, 88, fall outside [1-5], so this label does not fit it.
    script += "    case \"[1-5]{2,2}3210.*\":\r\n";
    script += "      stripLength = 6;\r\n";
    // The sample Called '88880512555050100584' starts with 888805, and this is the first label it
    // fits, so stripLength 8 is expected. The later 888806, 88881 and 8888x0 labels differ from it
    // at the fifth or sixth character.
    script += "    case \"888805.*\":\r\n";
    script += "      stripLength = 8;\r\n";
    script += "    case \"888806.*\":\r\n";
    script += "      stripLength = 8;\r\n";
    script += "    case \"88881.*\":\r\n";
    script += "      stripLength = 8;\r\n";
    script += "    case \"888830.*\":\r\n";
    script += "      stripLength = 8;\r\n";
    script += "    case \"888840.*\":\r\n";
    script += "      stripLength = 8;\r\n";
    script += "    case \"888820.*\":\r\n";
    script += "      stripLength = 8;\r\n";
    script += "    case \".{2,2}32[8-9].*\":\r\n";
    script += "      stripLength = 10;\r\n";
    script += "    case \".(2,2}32[6-7].*\":\r\n";
    script += "      stripLength = 9;\r\n";
    script += "    case \".{2,2}32.*\":\r\n";
    script += "      stripLength = 6;\r\n";
    script += "    case \".{2,2}31.*\":\r\n";
    script += "      stripLength = 4;\r\n";
    script += "  };\r\n";
    script += "}\r\n";
    script += "";

    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        xmlString += "<CC";
        xmlString += "  CallID='SC-004-01-061279'";
        xmlString += "  Channel='17'";
        xmlString += "  LegID='SL-004-01-009383'";
        xmlString += "  MessageType='NewCall'";
        xmlString += "  Protocol='SIP'";
        xmlString += "  Span='1096'";
        xmlString += "  Tracing='N'";
        xmlString += "  VoIPID='937438f3-da22-1230-c18d-795530b48d20'";
        xmlString += "  >";
        // The called number the switch is tested with. CallerId and Calling are present but never
        // read by this script.
        xmlString += "  <Called NOA='0' Value='88880512555050100584'/>";
        xmlString += "  <CallerId Value='sp55501234'/>";
        xmlString += "  <Calling Value='55501234-55501234@192.168.1.28'/>";
        xmlString += "  <InfoDigits Value='00'/>";
        xmlString += "</CC>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }

  /**
   * Counts num1 up from 0 with while, logging 0 through 9 and leaving num1 at 10. It then counts
   * down with do-while, logging 10 through 1 and stopping when num1 reaches 0. The input is a bare
   * root because the script does not use the document.
   */
  void testWhile() {
    String script = "";

    script += "void main() {\r\n";
    script += "  num num1 = 0;\r\n";
    // Tests before each pass, so the body runs ten times, for num1 from 0 to 9.
    script += "  while (num1 < 10) {\r\n";
    script += "    log(num1);\r\n";
    script += "    ++num1;\r\n";
    script += "  }\r\n";
    // These lines have no \r\n, so the do-while body and its condition share one source line with
    // the closing brace of main.
    script += "  do {";
    script += "    log(num1);";
    script += "    --num1;";
    script += "  } while (num1 > 0);";
    script += "}\r\n";
    script += "";
    final GLXMLConversionDef conversionDef =
        GLXMLConversionDef.createConversionDefUsingSourceCode("Test", script, true);

    if (conversionDef != null) {
      final GLInstructionList instructionList = conversionDef.compile();

      if (instructionList != null) {
        String xmlString = "";

        // A bare root element; the script only logs.
        xmlString += "<xml/>";

        final GLXML xml = GLXML.create(xmlString);
        final GLExecuter executer = new GLExecuter(instructionList, xml, false, true, false);

        executer.execute();

        GLLog.debug(xml.toString());
      }
    }
  }
}
