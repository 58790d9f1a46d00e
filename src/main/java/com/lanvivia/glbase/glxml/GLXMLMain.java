/*
 * A command-line harness that parses and builds GLXML documents and logs the results. main
 * initializes the program through GLUtil, and the constructor then runs test(). test() currently
 * reaches only testSchemaElement before sleeping and exiting; the other test methods are not
 * called from it. Any Throwable from a test is logged as critical and ends the process through
 * sleepAndExit.
 */
package com.lanvivia.glbase.glxml;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLTimers;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

class GLXMLMain {
  /**
   * The IGLProgram handed to GLUtil.initializeProgram; its one override returns false from
   * displayCommandLineHelp.
   */
  private static class GLXMLProgram implements IGLProgram {
    @Override
    public boolean displayCommandLineHelp() {
      return false;
    }
  }

  /**
   * Catching Throwable rather than Exception means errors such as OutOfMemoryError from the
   * performance loops are also logged before the process exits.
   */
  private GLXMLMain() {
    try {
      test();
    } catch (final Throwable e) {
      GLLog.critical(e);
      GLUtil.sleepAndExit(1000, false);
    }
  }

  /**
   * The main/driver method of the XMLParser program.
   * 
   * @param args
   *          the command-line arguments
   */
  public static void main(final String... args) {
    // Initialization has to come first, because the constructor starts the tests, and their GLLog
    // output, immediately.
    GLUtil.initializeProgram(new GLXMLProgram(), null, null, args);
    new GLXMLMain();
  }

  void test() throws Exception {
    // To run a different test, call it here instead; the exit after a two-second sleep ends the
    // program once the selected test returns.
    testSchemaElement();
    GLUtil.sleepAndExit(2000);
  }

  void testCDATA() throws GLXMLException {
    String xmlString = "";
    // A CDATA section wrapped in a single root element, which checks how GLXML keeps character
    // data when it prints the document.
    xmlString = "<xxx><![CDATA[asdf]]></xxx>";
    final GLXML xml = new GLXML(xmlString);
    GLLog.debug(xml.toString());
  }

  void testCompoundElementName() throws GLXMLException {
    final GLXML xml = new GLXML("<top/>");
    GLXMLElement parentElement = xml.getTopElement();
    // Each GLXMLElement is created with its parent, so the chain is top, parent_child,
    // parent_child_child_child, then parent_child_child_child_child. The lookups log what
    // getFirstElementUsingTag returns for each name, including parent_child_child, which no
    // element was created with.
    GLXMLElement childElement = new GLXMLElement("parent_child", parentElement);
    childElement = new GLXMLElement("parent_child_child_child", childElement);
    childElement = new GLXMLElement("parent_child_child_child_child", childElement);
    GLLog.debug("parent_child:" + xml.getFirstElementUsingTag("parent_child"));
    GLLog.debug("parent_child_child:" + xml.getFirstElementUsingTag("parent_child_child"));
    GLLog.debug("parent_child_child_child:" + xml.getFirstElementUsingTag("parent_child_child_child"));
    GLLog.debug("parent_child_child_child_child:" +
                xml.getFirstElementUsingTag("parent_child_child_child_child"));
  }

  void testCompoundElementName2() throws GLXMLException {
    final StringBuilder xmlSB = new StringBuilder();
    xmlSB.append("<CRS");
    xmlSB.append("  CallRatingServerPorts='8800-8809'");
    xmlSB.append("  TestFilename='c:/Cirrus/CirrusConfigFiles/CRSTest_10_10_10_6.xlsx'>");
    xmlSB.append("  <Admin");
    xmlSB.append("    AdminPortFileDir='c:/Cirrus/Admin'");
    xmlSB.append("    AdminPortFilePrefix=''");
    xmlSB.append("    Ports='5768-5778'");
    xmlSB.append("  />");
    xmlSB.append("  <CDR1");
    xmlSB.append("    Dir='c:/Temp/CDR_17'");
    xmlSB.append("    FilenameExt='dat'");
    xmlSB.append("    FilenamePrefix='CDR'");
    xmlSB.append("    MaxBytes='10000000'");
    xmlSB.append("    MaxLines='10000'");
    xmlSB.append("    MaxSeconds='300'");
    xmlSB.append("  />");
    xmlSB.append("  <Log");
    xmlSB.append("    Dir='c:/logs/CallRatingServer'");
    xmlSB.append("    Ext='log'");
    xmlSB.append("    Level='Debug'");
    xmlSB.append("    LogToFile='Y'");
    xmlSB.append("    LogToStdout='Y'");
    xmlSB.append("  />");
    xmlSB.append("  <Servers>");
    xmlSB.append("    <CirrusMB");
    xmlSB.append("      ConnectMaxAttempts='0'");
    xmlSB.append("      ServerPackage='com.phoenixsoft.cirrus.cirruslib'");
    xmlSB.append("      ServerType='CirrusMB'");
    xmlSB.append("    />");
    xmlSB.append("  </Servers>");
    xmlSB.append("</CRS>");

    // The StringBuilder is passed directly, without converting it to a String first.
    final GLXML xml = new GLXML(xmlSB);

    // The tag joins the root name CRS and the child name CDR1 with an underscore; if the lookup
    // returns null, the toString call below throws NullPointerException.
    final GLXMLElement element = xml.getFirstElementUsingTag("CRS_CDR1");
    GLLog.debug(element.toString());
  }

  void testConfigFile() throws GLXMLException {
    // The argument is a filesystem path, not markup, so this test depends on that file being
    // present on the machine.
    final GLXML xml = new GLXML("c:/Cirrus/CirrusConfigFiles/ExternalInterfaceServer.cfg");
    GLLog.debug(xml.getXMLAsStringBuilder());
    GLLog.debug("==================================================================================");
    // The whole document is logged first, then every element in the element map, and then only the
    // Servers children whose tags start with CirrusMB, together with their hash codes.
    for (final GLXMLElement element : xml.getElementMap().values()) {
      GLLog.debug(element.getXMLAsStringBuilder());
    }
    GLLog.debug("==================================================================================");
    // If the document has no Servers element and the lookup returns null, the loop below fails
    // with NullPointerException.
    final GLXMLElement serversElement = xml.getFirstElementUsingTag("Servers");
    for (final GLXMLElement childElement : serversElement.getChildElementList()) {
      final String elementTag = childElement.getTag();
      if (elementTag.startsWith("CirrusMB")) {
        GLLog.debug(childElement.hashCode());
        GLLog.debug(childElement.getXMLAsStringBuilder());
      }
    }
  }

  void testPerformance() throws GLXMLException {
    String xmlString = "";
    xmlString += "<aaaa bbbb='1234'>";
    xmlString += "  <yyyy bbbb='4567'/>";
    xmlString += "  <zzzz xxxx=@yyyy.bbbb@ bbbb='2345'^bbbb^ yyyy=^bbbb^/>";
    xmlString += "</aaaa>";
    // The first section times 100,000 parses of a small document under the "" timer key, and stop
    // receives the iteration count.
    int iterations = 100000;
    GLTimers.start("", true);
    for (int i = 0; i < iterations; i++) {
      if (((i % 1000000) == 0) && (i > 0)) {
        GLLog.minor("Iterations:" + i);
      }
      new GLXML(xmlString);
    }
    GLTimers.stop("", iterations);
    GLLog.debug(GLTimers.getResultMicros(""));

    iterations = 1000000;
    GLTimers.start("", true);
    for (int i = 0; i < iterations; i++) {
      if (((i % 1000000) == 0) && (i > 0)) {
        GLLog.minor("Iterations:" + i);
      }
      // <Result A1='' A2='' A3='' A4='' A5='' />
      final GLXMLElement resultElement = new GLXMLElement("Result");
      // This builds a five-attribute element that mixes String and long values and then serializes
      // it. The third section times equivalent hand-written StringBuilder appends against it.
      resultElement.addAttribute("A1", "123");
      resultElement.addAttribute("A2", (long)123);
      resultElement.addAttribute("A3", "123");
      resultElement.addAttribute("A4", (long)123);
      resultElement.addAttribute("A5", "123");
      resultElement.getXMLAsStringBuilder();
    }
    GLTimers.stop("", iterations);
    GLLog.debug(GLTimers.getResultMicros(""));

    iterations = 1000000;
    GLTimers.start("", true);
    for (int i = 0; i < iterations; i++) {
      if (((i % 1000000) == 0) && (i > 0)) {
        GLLog.minor("Iterations:" + i);
      }
      // <Result A1='' A2='' A3='' A4='' A5='' />
      final StringBuilder sb = new StringBuilder();
      sb.append("Result");
      sb.append("A1").append("=").append("'").append("123").append("'").append(" ");
      sb.append("A1").append("=").append("'").append(String.valueOf(123)).append("'")
        .append(" ");
      sb.append("A1").append("=").append("'").append("123").append("'").append(" ");
      sb.append("A1").append("=").append("'").append(String.valueOf(123)).append("'")
        .append(" ");
      sb.append("A1").append("=").append("'").append("123").append("'").append(" ");
    }
    GLTimers.stop("", iterations);

    xmlString = "";
    xmlString += "<Servers>";
    xmlString += "  <NetTest1 ServerType='GLNet' MessageTag='GLNet'";
    xmlString += "    Host='localhost' Port='3211' Reconnect='Y' ConnectTimeout='2000'";
    xmlString += "    ConnectMaxAttempts='0' ConnectTimeBetweenAttempts='2000'";
    xmlString += "  />";
    xmlString += "  <NetTest2 ServerType='GLNet' MessageTag='GLHub' Host='localhost'";
    xmlString += "    Port='8142' Reconnect='Y' ConnectTimeout='2000' ConnectMaxAttempts='0'";
    xmlString += "    ConnectTimeBetweenAttempts='2000'";
    xmlString += "  />";
    xmlString += "</Servers>";
    iterations = 1000;
    // This section times GLXML against the JDK DocumentBuilder on the same two-server document,
    // with 1,000 parses each, under the null timer key.
    GLTimers.start(null, true);
    for (int i = 0; i < iterations; i++) {
      new GLXML(xmlString);
    }
    GLTimers.stop(null, iterations);
    GLLog.debug(GLTimers.getResultNanos(null));
    GLTimers.start(null, true);
    for (int i = 0; i < iterations; i++) {
      // A new factory and builder are created in every iteration, so the DocumentBuilder timing
      // includes their setup cost as well as the parse. A parse failure is logged as major and the
      // loop continues.
      final DocumentBuilderFactory documentBuilderFactory =
                                                          DocumentBuilderFactory.newInstance();
      try {
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        documentBuilder.parse(new InputSource(new StringReader(xmlString)));
      } catch (final Exception e) {
        GLLog.major("Exception in document builder:" + e.getMessage());
      }
    }
    GLTimers.stop(null, iterations);
    GLLog.debug(GLTimers.getResultNanos(null));
    GLLog.debug(GLTimers.getResultMicros(""));
  }

  private void testSchemaElement() throws GLXMLException {
    String xmlString = "";
    // The document is an XML declaration plus a Top root that declares the xsi and xsd namespace
    // prefixes and has no children. The empty strings appended below add nothing to it.
    xmlString += "<?xml version='1.0' encoding='utf-8'?>";
    xmlString += "<Top";
    xmlString += "  xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
    xmlString += "  xmlns:xsd='http://www.w3.org/2001/XMLSchema'";
    xmlString += "  >";
    xmlString += "";
    xmlString += "";
    xmlString += "";
    xmlString += "";
    xmlString += "</Top>";
    final GLXML xml = new GLXML(xmlString);
    GLLog.debug(xml.toString());
  }

  void testSimpleXML() {
    // GLXML.create throws no checked GLXMLException, since this method has no throws clause. The
    // attributeAsInt call asks for aaa, which <Simple/> does not have, and passes 1 as its second
    // argument.
    final GLXML xml = GLXML.create("<Simple/>");
    GLLog.debug(xml.getTopElement().attributeAsInt("aaa", 1));
  }
}
