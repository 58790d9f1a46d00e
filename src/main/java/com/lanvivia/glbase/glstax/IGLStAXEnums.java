package com.lanvivia.glbase.glstax;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.xml.stream.XMLStreamConstants;

/** Enumerations used with the StAX parsers. */
public interface IGLStAXEnums {
  /** Handles the matching of streaming constant values to a readable enumeration. */
  enum EGLXMLEventType {
    /**
     * Every constant wraps the matching XMLStreamConstants value, so a parser event code maps to a
     * readable name.
     */
    Attribute(XMLStreamConstants.ATTRIBUTE), CData(XMLStreamConstants.CDATA),
    Characters(XMLStreamConstants.CHARACTERS), Comment(XMLStreamConstants.COMMENT),
    DTD(XMLStreamConstants.DTD), EndDocument(XMLStreamConstants.END_DOCUMENT),
    EndElement(XMLStreamConstants.END_ELEMENT), EntityDeclaration(XMLStreamConstants.ENTITY_DECLARATION),
    EntityReference(XMLStreamConstants.ENTITY_REFERENCE), Namespace(XMLStreamConstants.NAMESPACE),
    NotationDeclaration(XMLStreamConstants.NOTATION_DECLARATION),
    ProcessingInstruction(XMLStreamConstants.PROCESSING_INSTRUCTION), Space(XMLStreamConstants.SPACE),
    StartDocument(XMLStreamConstants.START_DOCUMENT), StartElement(XMLStreamConstants.START_ELEMENT),
    /**
     * Unknown uses -1 so that it cannot collide with any real stream constant.
     */
    Unknown(-1);

    /**
     * This map is built lazily on the first lookup, without synchronization, so two threads may
     * each build one; the results are the same.
     */
    private static Map<Integer, EGLXMLEventType> _streamEventByStreamConstantMap;
    private final int _streamConstant;

    /**
     * Constructor.
     * 
     * @param streamConstant The streaming constant that's associated with the enumeration value.
     */
    EGLXMLEventType(final int streamConstant) {
      _streamConstant = streamConstant;
    }

    /**
     * Returns the stream constant value.
     * 
     * @return The stream constant value.
     */
    public int getStreamConstant() {
      return _streamConstant;
    }

    /**
     * Returns the enumeration that's associated with the specified streaming constant value.
     * 
     * @param streamConstant The streaming constant to look up.
     * 
     * @return The enumeration that's associated with the specified streaming constant value.
     */
    public static EGLXMLEventType lookupUsingStreamConstant(final int streamConstant) {
      if (_streamEventByStreamConstantMap == null) {
        // A TreeMap keyed by the constant value. If two entries shared a constant, the later one
        // would win.
        _streamEventByStreamConstantMap = Maps.newTreeMap();
        for (final EGLXMLEventType streamEvent : values()) {
          _streamEventByStreamConstantMap.put(Integer.valueOf(streamEvent._streamConstant),
                                              streamEvent);
        }
      }
      final EGLXMLEventType eventType =
                                        _streamEventByStreamConstantMap.get(Integer.valueOf(streamConstant));
      // Codes with no entry, such as implementation-specific events, come back as Unknown rather
      // than null.
      return eventType == null ? Unknown : eventType;
    }
  }

  /** The state of a buffer. */
  enum EBufferState {
    InUse, Loading, NoData, Ready
  }
}
