/*
 * Groups the enums the XML helpers share: an attribute name, the start and end markers of each
 * kind of markup, the five character escapes, and the failure kinds carried by GLXMLException.
 * GLXMLUtil uses EGLXMLEscapeSequence when escaping and EGLXMLException when an Appendable write
 * fails.
 */
package com.lanvivia.glbase.glxml;

/**
 * All XML related enums
 */
public interface IGLXMLEnums {

  /**
   * Passed to formatAttribute, the constant's name Filename becomes the attribute name.
   */
  enum EGLXMLAttribute implements IGLXMLAttributeEnum {
    Filename
  }

  /**
   * The start and end delimiters of each kind of XML element
   */
  enum EGLXMLElementType {
    Comment("<!--", "-->"),
    Data("<![CDATA[", "]]>"),
    DeclarationExclamation("<!", ">"),
    Instructions("<?", "?>"),
    Normal("<", ">");

    private final String _endOfElement;
    private final String _startOfElement;

    EGLXMLElementType(final String startOfElement, final String endOfElement) {
      _startOfElement = startOfElement;
      _endOfElement = endOfElement;
    }

    public String getEndOfElement() {
      return _endOfElement;
    }

    public String getStartOfElement() {
      return _startOfElement;
    }
  }

  /**
   * Each constant pairs an entity name, without its & and ;, with the character it stands for.
   * GLXMLUtil adds the & and ; itself, so Ampersand becomes &amp;.
   */
  enum EGLXMLEscapeSequence {
    Ampersand("amp", '&'), Apostrophe("apos", '\''), GreaterThan("gt", '>'), LessThan("lt",
        '<'), Quote("quot", '"');

    private final char _escapeChar;
    private final String _escapeString;

    EGLXMLEscapeSequence(final String escapeString, final char escapeChar) {
      _escapeString = escapeString;
      _escapeChar = escapeChar;
    }

    public char getEscapeChar() {
      return _escapeChar;
    }

    public String getEscapeString() {
      return _escapeString;
    }
  }

  /**
   * GLXMLUtil uses ErrorFormattingAttribute and ErrorFormattingElement.
   */
  enum EGLXMLException {
    AttributeValueExpected, DelimiterExpected, ElementExpected, EndOfElementExpected, ErrorFormattingAttribute, ErrorFormattingElement, ErrorHandlingElement, ErrorSkippingWhitespace, ExtraCharactersAfterXML, FileCloseFailed, FileNotFound, InvalidIdentifierCharacter, LessThanExpected, UnhandledException
  }
}
