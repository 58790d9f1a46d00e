package com.lanvivia.glbase.glstax;

import com.lanvivia.glbase.glstax.IGLStAXEnums.EGLXMLEventType;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Helper class to deal with the stream and event XML parsers. */
public class GLStAXHelper {
  private final XMLStreamReader _reader;
  private final Reader _inputReader;

  /**
   * The constructor.
   * 
   * @param inputXMLStringOrFilename The input XML as a string, or the XML file path and name.
   * 
   * @throws XMLStreamException Thrown in the case of an XML parsing error.
   */
  public GLStAXHelper(final CharSequence inputXMLStringOrFilename) throws XMLStreamException,
                                                                  FileNotFoundException {
    // A null or empty argument is rejected before charAt(0) is read, so the first character can
    // always be checked.
    if (inputXMLStringOrFilename == null || inputXMLStringOrFilename.length() == 0) {
      throw new IllegalArgumentException();
    }
    // A leading '<' means the text is treated as XML; anything else is opened as a file path, so
    // XML with leading whitespace or a BOM would be taken as a file name.
    final Reader reader =
                        inputXMLStringOrFilename.charAt(0) == '<'
                                                                 ? new StringReader(
                                                                                    inputXMLStringOrFilename.toString())
                                                                 : new FileReader(
                                                                                  inputXMLStringOrFilename.toString());
    final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    // External entities are not resolved
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    // The reader starts on START_DOCUMENT, so the first search begins at the top of the document.
    _inputReader = reader;
    try {
      _reader = inputFactory.createXMLStreamReader(reader);
    }
    catch (final XMLStreamException | RuntimeException e) {
      try {
        reader.close();
      }
      catch (final IOException ioe) {
        e.addSuppressed(ioe);
      }
      throw e;
    }
  }

  /**
   * Closes the stream reader and the underlying input.
   * 
   * @throws XMLStreamException Thrown if the stream reader cannot be closed.
   * @throws IOException Thrown if the underlying input cannot be closed.
   */
  public void close() throws XMLStreamException, IOException {
    try {
      _reader.close();
    }
    finally {
      _inputReader.close();
    }
  }

  /**
   * Finds the next element in the XML that uses the specified tag, and returns the Characters
   * event's text associated tital to the start element. If the tag isn't found, null is returned.
   * This method can be called again to find the next element that's using the same tag.
   * 
   * @param elementTag The XML tag to look for when finding the next element.
   * 
   * @return See method description.
   * 
   * @throws XMLStreamException Thrown in the case of an XML parsing error.
   */
  public String findNextElementUsingTag(final String elementTag) throws XMLStreamException {
    return findNextElementUsingTagAndValue(elementTag, null, false);
  }

  /**
   * Finds the next element in the XML that uses the specified tag & value, and returns the
   * Characters event's text associated tital to the start element. If the tag isn't found, null is
   * returned. This method can be called again to find the next element that's using the same tag &
   * value.
   * 
   * @param elementTag The XML tag to look for when finding the next element.
   * @param elementValue The element contents. If null then the contents don't have to match any
   *          specified value.
   * @param trimValue Will be set to true by the called if the entire value for the element can be
   *          blanks and therefore if it's the contents of the elemnt that are of interest then the
   *          element value is first trimmed before checking for a match.
   * @return See method description.
   * 
   * @throws XMLStreamException Thrown in the case of an XML parsing error.
   */
  public String findNextElementUsingTagAndValue(final String elementTag,
                                                final String elementValue,
                                                final boolean trimValue) throws XMLStreamException {
    String elementContents = null;
    EGLXMLEventType eventType;
    // The search continues from wherever the reader currently is, which is what lets repeated
    // calls find the next matching element.
    do {
      eventType = getEventType();
      if (eventType == EGLXMLEventType.StartElement) {
        final QName name = _reader.getName();
        // Tag matching uses only the local name and ignores case, so namespace prefixes and letter
        // case do not matter.
        if (name.getLocalPart().equalsIgnoreCase(elementTag)) {
          // This moves onto the event after the start tag; if that event is not text (for example
          // a child element or an end tag), the value stays "".
          eventType = EGLXMLEventType.lookupUsingStreamConstant(_reader.next());
          String tempElementValue = "";
          if (eventType == EGLXMLEventType.Characters) {
            tempElementValue = getCharactersValue();
          }
          // A null elementValue matches any contents. Otherwise the comparison ignores case, and
          // only the candidate is trimmed, never elementValue.
          if (elementValue == null ||
              elementValue.equalsIgnoreCase(trimValue ? tempElementValue.trim() : tempElementValue)) {
            elementContents = tempElementValue;
          }
        }
      }
      // The reader is not advanced once a match is found, so the next call starts from the event
      // where this one stopped.
      if (elementContents == null && eventType != EGLXMLEventType.EndDocument) {
        _reader.next();
      }
    }
    while (elementContents == null && eventType != EGLXMLEventType.EndDocument);
    return elementContents;
  }

  /**
   * Returns the current Characters event's text.
   * 
   * @return The current Characters event's text.
   * 
   * @throws XMLStreamException Thrown in the case of an XML parsing error.
   */
  public String getCharactersValue() throws XMLStreamException {
    // This may be called while the reader sits on the start tag or on the text itself; the start
    // tag is skipped first.
    if (getEventType() == EGLXMLEventType.StartElement) {
      _reader.next();
    }
    String contents = "";
    do {
      // A parser may split one text run into several CHARACTERS events, so they are joined. The
      // reader is left on the first non-text event after them.
      contents = contents + _reader.getText();
      _reader.next();
    }
    while (getEventType() == EGLXMLEventType.Characters);
    return contents;
  }

  /**
   * Returns the enumeration value that's related to the current parser event type.
   * 
   * @return The enumeration value that's related to the current parser event type.
   */
  public EGLXMLEventType getEventType() {
    // Any constant with no enum entry maps to Unknown, never null, so callers can compare with ==
    // safely.
    return EGLXMLEventType.lookupUsingStreamConstant(_reader.getEventType());
  }

  /**
   * Returns the underlying stream reader.
   * 
   * @return The underlying stream reader.
   */
  public XMLStreamReader getReader() {
    return _reader;
  }
}
