/*
 * Holds the fixed vocabulary of the XML package: one attribute name, the start and end markers of
 * each element kind, the five predefined entity escapes, and the error codes. Each enum only
 * stores constants and returns them through getters.
 */
package com.lanvivia.glbase.glxml;

public final class GLXMLEnums {
    public enum EGLXMLAttribute implements IGLXMLAttributeEnum {
        Filename;
    }

    public enum EGLXMLElementType {
        /**
         * Normal's "<" is a prefix of every other start marker, and DeclarationExclamation's "<!"
         * is a prefix of Comment's and Data's, so any matching by prefix has to try the longer
         * markers first.
         */
        Comment("<!--", "-->"), Data("<![CDATA[", "]]>"), DeclarationExclamation("<!", ">"), Instructions("<?", "?>"), Normal("<", ">");
        private String _endOfElement;
        private String _startOfElement;

        private EGLXMLElementType(final String startOfElement, final String endOfElement) {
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

    public enum EGLXMLEscapeSequence {
        /**
         * The escape name is the entity text without '&' and ';', so Ampersand stands for "&amp;".
         */
        Ampersand("amp", '&'), Apostrophe("apos", '\''), GreaterThan("gt", '>'), LessThan("lt", '<'), Quote("quot", '\"');

        private char _escapeChar;
        private String _escapeString;

        private EGLXMLEscapeSequence(final String escapeString, final char escapeChar) {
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

    public enum EGLXMLException {
        AttributeValueExpected, DelimiterExpected, ElementExpected, EndOfElementExpected, ErrorFormattingAttribute, ErrorFormattingElement, ErrorHandlingElement, ErrorSkippingWhitespace,
        ExtraCharactersAfterXML, FileCloseFailed, FileNotFound, InvalidIdentifierCharacter, LessThanExpected, UnhandledException
    }

    /**
     * The private constructor means the class is never instantiated and only groups the nested
     * enums.
     */
    private GLXMLEnums() {}
}
