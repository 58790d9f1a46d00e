package com.lanvivia.glbase.glstax;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLTimers;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glstax.IGLStAXEnums.EGLXMLEventType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sourceforge.sizeof.SizeOf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** The entry point to the GLStAX program. */
class GLStAXMain {

  /**
   * The main entry point.
   * 
   * @param commandLineParams The command line parameters.
   */
  public static void main(final String... commandLineParams) {
    // Program setup has to run before the constructor, because the tests log through GLLog.
    GLUtil.initializeProgram(new GLStAXProgram(), null, null, commandLineParams);
    new GLStAXMain();
  }

  /** The constructor. */
  private GLStAXMain() {
    try {
      test();
    }
    catch (final Throwable t) {
      GLLog.critical(t);
      GLUtil.sleepAndExit(1000, false);
    }
  }

  /**
   * Test drives the class's functionality. @throws Exception in case of error.
   */
  void test() throws Exception {
    // This file path is fixed, so the tests only run on a machine that has this file.
    final String xmlFilePath = "c:/Temp/iTunes Music Library.xml";
    testStreamParserSpeed(xmlFilePath);
    testEventParserLoad(xmlFilePath);
    GLUtil.sleepAndExit(2000);
  }

  /**
   * Runs multiple tests of the DOM parser.
   * 
   * @param xmlFilePath The XML file path.
   */
  void testDOMParser(final String xmlFilePath) {
    Document document = null;
    final int iterationCount = 10;
    // The null timer name and the iteration count passed to stop() presumably give a per-iteration
    // average; results are read back under the same null name.
    GLTimers.start(null, true);
    for (int iteration = 0; iteration < iterationCount; iteration++) {
      // A new factory and parser are created on every pass, so the timing includes their setup
      // cost along with parsing.
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        final DocumentBuilder builder = factory.newDocumentBuilder();
        final File file = new File(xmlFilePath);
        // Only the document from the last pass is kept for measuring its size. If every parse
        // fails, document stays null.
        document = builder.parse(file);
      }
      catch (ParserConfigurationException | SAXException | IOException exception) {
        // Not expected to happen!
      }
    }
    GLTimers.stop(null, iterationCount);
    try {
      // The threshold is set to Long.MAX_VALUE, which keeps SizeOf from logging individual objects
      // while it walks the graph.
      SizeOf.setMinSizeToLog(Long.MAX_VALUE);
      GLLog.debug("DOM document object size:" + SizeOf.deepSizeOf(document));
    }
    catch (final IllegalStateException exception) {
      // This will always happen unless the SizeOf jar is set up as an agent - which is too much of
      // a pain in the ass
    }
    GLLog.debug("DOM-" + GLTimers.getResultMillis(null));
  }

  /**
   * Reads through the XML file using a event parser and stores the start elements in a tree map.
   * 
   * @param xmlFilePath The XML file to test.
   */
  void testEventParserLoad(final String xmlFilePath) {
    Map<String, StartElement> startElementMap = null;
    try {
      final int iterationCount = 10;
      GLTimers.start(null, true);
      for (int iteration = 0; iteration < iterationCount; iteration++) {
        // Case-insensitive key order. The running counter appended to each key keeps repeated tag
        // names from overwriting each other, for example "key0", "key1".
        startElementMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
        final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // The FileReader is never closed; ten of them are opened per test run.
        final FileReader reader = new FileReader(xmlFilePath);
        final XMLEventReader eventReader = inputFactory.createXMLEventReader(reader);
        int startElementUniqueID = 0;
        while (eventReader.hasNext()) {
          final XMLEvent event = eventReader.nextEvent();
          // A plain switch on the enum; every event type except StartElement is ignored.
          final EGLXMLEventType eventType = EGLXMLEventType.lookupUsingStreamConstant(event.getEventType());
          switch (eventType) {
            case StartElement:
              final StartElement startElement = (StartElement) event;
              final QName name = startElement.getName();
              // The counter goes at the end of the name without a separator, so "a1" plus 1 and
              // "a" plus 11 both give "a11" and would collide.
              startElementMap.put(name.getLocalPart() + startElementUniqueID, startElement);
              startElementUniqueID += 1;
              break;
          }
        }
      }
      GLTimers.stop(null, iterationCount);
      GLLog.debug("Event parser-" + GLTimers.getResultMillis(null));
    }
    catch (final FileNotFoundException | XMLStreamException exception) {
      // This shouldn't happen
    }
    // The map is null only if the first pass threw; after a later failure it holds the partial map
    // from the pass that failed.
    if (startElementMap != null) {
      try {
        SizeOf.setMinSizeToLog(Long.MAX_VALUE);
        GLLog.debug("Event parser object size:" + SizeOf.deepSizeOf(startElementMap) +
                    " Number of objects:" + startElementMap.size());
      }
      catch (final IllegalStateException exception) {
        // This will always happen unless the SizeOf jar is set up as an agent - which is too much
        // of a pain in the ass
      }
    }
  }

  /**
   * Reads through the XML with the event parser but doesn't store anything in memory.
   * 
   * @param xmlFilePath The XML file to test.
   */
  void testEventParserSpeed(final String xmlFilePath) {
    try {
      final int iterationCount = 10;
      // The events are read and thrown away, so this measures pure parse time for comparison with
      // testEventParserLoad.
      GLTimers.start(null, true);
      for (int iteration = 0; iteration < iterationCount; iteration++) {
        final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        final FileReader reader = new FileReader(xmlFilePath);
        final XMLEventReader eventReader = inputFactory.createXMLEventReader(reader);
        while (eventReader.hasNext()) {
          eventReader.nextEvent();
        }
      }
      GLTimers.stop(null, iterationCount);
      GLLog.debug("Event parser-" + GLTimers.getResultMillis(null));
    }
    catch (final FileNotFoundException | XMLStreamException exception) {
      // This shouldn't happen
    }
  }

  /**
   * Runs multiple tests of the stream parser.
   * 
   * @param xmlFilePath The XML file path.
   */
  void testStreamParserSpeed(final String xmlFilePath) {
    try {
      // start() is called twice with the same null name; the second call is the one that begins
      // the measured period.
      GLTimers.start(null, true);
      final int iterationCount = 10;
      GLTimers.start(null, true);
      for (int iteration = 0; iteration < iterationCount; iteration++) {
        final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        final FileReader reader = new FileReader(xmlFilePath);
        final XMLStreamReader streamReader = inputFactory.createXMLStreamReader(reader);
        while (streamReader.hasNext()) {
          final int eventType = streamReader.next();
          final EGLXMLEventType eventXMLType =
                                               EGLXMLEventType.lookupUsingStreamConstant(eventType);
          if (eventXMLType == EGLXMLEventType.StartElement) {
            // The name is fetched and discarded only so this test does the same work as a real
            // element lookup.
            streamReader.getName();
            // next() is called here without checking hasNext(); this relies on every start tag
            // having at least one event after it.
            final int eventType2 = streamReader.next();
            final EGLXMLEventType eventXMLType2 =
                                                  EGLXMLEventType.lookupUsingStreamConstant(eventType2);
            if (eventXMLType2 == EGLXMLEventType.Characters) {
              final String value = streamReader.getText();
              // getText() on a CHARACTERS event is not expected to return null; the log entry only
              // records an unexpected parser result.
              if (value == null) {
                GLLog.major("This shouldn't happen!");
              }
            }
          }
        }
      }
      GLTimers.stop(null, iterationCount);
      GLLog.debug("Stream parser:" + GLTimers.getResultMillis(null));
    }
    catch (final FileNotFoundException | XMLStreamException exception) {
      // This shouldn't happen
    }
  }

  /**
   * Tests the XPath parser.
   * 
   * @param xmlFilePath The XML file path.
   */
  void testXPath(final String xmlFilePath) {
    try {
      final XPathFactory xFactory = XPathFactory.newInstance();
      final XPath xpath = xFactory.newXPath();
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document document = null;
      try {
        final DocumentBuilder builder = factory.newDocumentBuilder();
        final File file = new File(xmlFilePath);
        document = builder.parse(file);
      }
      catch (ParserConfigurationException | SAXException | IOException exception) {
        // Not expected to happen!
      }
      if (document != null) {
        final NodeList nodes =
                               (NodeList) xpath.evaluate("//key[following-sibling::node()]",
                                                         document,
                                                         XPathConstants.NODESET);
        GLLog.debug("Number of nodes:" + nodes.getLength());
        // Logs at most the first 20 nodes
        for (int ii = 0; ii < 20 && ii < nodes.getLength(); ii++) {
          Node node = nodes.item(ii);
          // getNodeValue() returns null for element nodes, so this line logs null; the key text
          // comes from the child text nodes logged below.
          GLLog.debug(node.getNodeValue());
          final NodeList childNodes = node.getChildNodes();
          for (int jj = 0; jj < childNodes.getLength(); jj++) {
            final Node childNode = childNodes.item(jj);
            GLLog.debug(childNode.getNodeValue());
          }
        }
      }
    }
    catch (final XPathExpressionException exception) {
      // ignore
    }
  }

  /** The program specific helper class. */
  private static class GLStAXProgram implements IGLProgram {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean displayCommandLineHelp() {
      return false;
    }
  }
}
