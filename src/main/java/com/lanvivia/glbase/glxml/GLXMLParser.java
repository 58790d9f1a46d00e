/*
 * Parses one XML document from a Reader into a tree of GLXMLElement nodes by recursive descent
 * over a single lookahead character. parseXML reads any leading '<!' or '<?' items, then one root
 * element, and rejects anything but whitespace after it. element and elementHeader build each node
 * and recurse for children, while attribute and value read text. An attribute value may be built
 * from several quoted or delimited pieces, and the delimited pieces are resolved through valuePar.
 * An element tagged Include, in any letter case, is replaced by loading another file through the
 * owning GLXML. All methods share the cursor state (_ch, _token, _currentElement), so they must
 * run in the order the grammar calls them.
 */
package com.lanvivia.glbase.glxml;

import com.lanvivia.glbase.gllib.GLLog;

import java.io.IOException;
import java.io.Reader;

/**
 * The GLXMLParser is a package-private class that parses XML from a Reader into a tree of
 * GLXMLElement objects.
 */
class GLXMLParser {
    /**
     * The four delimiters mark named lookups inside an attribute value, such as %name%. They are
     * resolved by valuePar, or kept literally when expansion is off.
     */
    private static final char     AttributeParDelimiter     = '%';
    private static final char     EnvironmentVarParDelimiter = '$';
    private static final char     ParentElementParDelimiter = '^';
    private static final char     ReferenceParDelimiter     = '@';

    private final StringBuilder   _attributeValue;
    /**
     * First element searched for %name% lookups, before its ancestors; when it is null only the
     * environment is consulted.
     */
    private final GLXMLElement    _attributeParsElement;
    private final boolean         _expandSpecialCharacters;

    private final GLXML           _xml;
    private Reader                _reader;
    /**
     * Current lookahead character; once the reader is exhausted it is -1 and stays -1.
     */
    private int                   _ch;
    /**
     * Zero-based line, while the column counts from 1 for the first character of a line, because
     * getCh increments it before that character is examined.
     */
    private int                   _lineIndex;
    private int                   _columnIndex;
    /**
     * Scratch buffer shared by identifier, value and specialElement; a builder returned from one
     * is overwritten by the next such call.
     */
    private StringBuilder         _token;

    private GLXMLElement   _topElement;
    /**
     * Element that new children attach to; every method that creates a node restores this to the
     * node's parent before returning.
     */
    private GLXMLElement   _currentElement;

    /**
     * Called with _ch on the attribute name and leaves _ch after the value and any whitespace. A
     * value may chain pieces, so name="a"%p%'b' appends "a", the lookup of p and "b".
     */
    private void attribute() throws IOException, GLXMLException {
        final GLXMLAttribute attribute = new GLXMLAttribute();
        attribute.setName(identifier());

        if (_ch != '=') {
            throw new GLXMLException(IGLXMLEnums.EGLXMLException.AttributeValueExpected, _lineIndex, _columnIndex);
        }
        getCh(); // Consume the '='
        skipWhitespace();
        if (_ch != '\'' && _ch != '"' && _ch != AttributeParDelimiter && _ch != EnvironmentVarParDelimiter && _ch != ParentElementParDelimiter && _ch != ReferenceParDelimiter) {
            throw new GLXMLException(IGLXMLEnums.EGLXMLException.AttributeValueExpected, _lineIndex, _columnIndex);
        }

        // Clears the shared buffer, since the previous attribute's text is still in it.
        _attributeValue.setLength(0);
        do {
            CharSequence valueStr = null;
            final int delimiter = _ch;
            getCh(); // Consume the delimiter character
            switch (delimiter) {
            case AttributeParDelimiter:
                // value stops on the closing delimiter without consuming it, which is why each
                // lookup case needs its own getCh afterwards.
                valueStr = valuePar(delimiter, value(delimiter, false).toString(), _attributeParsElement);
                getCh(); // Consume the closing AttributeParDelimiter character
                break;
            case EnvironmentVarParDelimiter:
                valueStr = valuePar(delimiter, value(delimiter, false).toString(), null);
                getCh(); // Consume the closing EnvironmentVarParDelimiter character
                break;
            case ParentElementParDelimiter:
                // ^name^ lookups start at the parent of the element whose header is being read.
                final GLXMLElement parentElement = _currentElement.getParentElement();
                valueStr = valuePar(delimiter, value(delimiter, false).toString(), parentElement);
                getCh(); // Consume the closing ParentElementParDelimiter character
                break;
            case ReferenceParDelimiter:
                final String refSpecStr = value(delimiter, false).toString();
                final int tagEndIndex = refSpecStr.indexOf('.');
                // A reference needs a tag and a name around the dot, for example @Config.port@
                // looks up "port" from the first Config child of the top element. A leading or
                // trailing dot, or no dot, yields an empty string.
                if (tagEndIndex > 0 && tagEndIndex < refSpecStr.length() - 1) {
                    final String tagStr = refSpecStr.substring(0, tagEndIndex);
                    final GLXMLElement refElement = _topElement.getFirstChildElementUsingTag(tagStr);
                    valueStr = valuePar(delimiter, refSpecStr.substring(tagEndIndex + 1), refElement);
                }
                else {
                    valueStr = "";
                }
                getCh(); // Consume the closing ReferenceParDelimiter character
                break;
            default:
                // Quoted piece: a doubled quote stands for one quote, and value itself consumes
                // the closing quote.
                valueStr = value(delimiter, true);
                break;
            }
            _attributeValue.append(valueStr);
        } while (_ch == '\'' || _ch == '"' || _ch == AttributeParDelimiter || _ch == EnvironmentVarParDelimiter || _ch == ParentElementParDelimiter || _ch == ReferenceParDelimiter);

        attribute.setValue(_attributeValue);
        _currentElement.addAttribute(attribute);

        skipWhitespace();
    }

    /**
     * Called with _ch on the first character of the tag. It parses the header, then children,
     * comments, instructions and text, up to the matching end tag.
     */
    private void element() throws IOException, GLXMLException {
        boolean gotElementValue = false;

        _currentElement = new GLXMLElement("", _xml, _currentElement);
        if (_topElement == null) {
            // In a parser created for an include, the first element is the first one of the
            // included file, not the parent passed in.
            _topElement = _currentElement; // The very first element that gets created is the top-level element
        }

        boolean gotToEndOfElementStart = elementHeader();
        while (gotToEndOfElementStart && _ch >= 0) {
            skipWhitespace();
            if (_ch == '<') {
                getCh();
                switch (_ch) {
                case '!':
                    exclamationMarkElement();
                    break;
                case '/':
                    gotToEndOfElementStart = false;
                    getCh();
                    // identifier skips whitespace on both sides, so "</tag >" also matches; the
                    // name is compared through _token, which identifier fills.
                    identifier();
                    if (!_token.toString().equals(_currentElement.getTag()) || _ch != '>') {
                        throw new GLXMLException(IGLXMLEnums.EGLXMLException.EndOfElementExpected, _lineIndex, _columnIndex);
                    }
                    getCh();
                    break;
                case '?':
                    getCh();
                    specialElement(IGLXMLEnums.EGLXMLElementType.Instructions);
                    break;
               default:
                    element();
                    break;
                }
            }
            else if (!gotElementValue) {
                gotElementValue = true;
                // value stops at '<' without consuming it, so the loop then sees the next tag.
                // Only one text run per element is accepted, and a second run raises
                // LessThanExpected.
                _currentElement.setValue(value('<', false));
            }
            else {
                throw new GLXMLException(IGLXMLEnums.EGLXMLException.LessThanExpected, _lineIndex, _columnIndex);
            }
        }

        // The include runs after the whole element, attributes included, has been read.
        if (_currentElement.getTag().equalsIgnoreCase("Include")) {
            processIncludeElement();
        }

        _currentElement = _currentElement.getParentElement();
    }

    /**
     * Returns false for a self-closing "/>" header, so element skips its child loop.
     */
    private boolean elementHeader() throws IOException, GLXMLException {
        boolean gotToEndOfElementStart = true;

        _currentElement.setTag(identifier());

        while (_ch != '>' && _ch >= 0) {
            if (_ch == '/') {
                gotToEndOfElementStart = false;
                getCh();
                if (_ch != '>') {
                    throw new GLXMLException(IGLXMLEnums.EGLXMLException.EndOfElementExpected, _lineIndex, _columnIndex);
                }
            }
            else {
                attribute();
            }
        }

        getCh(); // Consume the '>' character
        return gotToEndOfElementStart;
    }

    /**
     * Called with _ch on '!'. "<!--" becomes a Comment, and otherwise the item is a declaration.
     */
    private void exclamationMarkElement() throws IOException, GLXMLException {
        getCh();
        if (_ch == '-') {
            getCh();
            if (_ch == '-') {
                getCh();
                specialElement(IGLXMLEnums.EGLXMLElementType.Comment);
            }
        }
        else if (_ch == '[') {
            // Consumes the '[' and the six characters after it, so for "<![CDATA[" the data starts
            // at the current character.
            for (int i = 0; i < 7; ++i) {
                getCh();
            }
            specialElement(IGLXMLEnums.EGLXMLElementType.Data);
        }
        else {
            specialElement(IGLXMLEnums.EGLXMLElementType.DeclarationExclamation);
        }
    }

    /**
     * Advances the lookahead and keeps the position. A "\r\n" or "\n\r" pair counts as one line
     * break, while "\n\n" counts two.
     */
    private int getCh() throws IOException {
        if (_ch >= 0) {
            final int prevCh = _ch;
            _ch = _reader.read();

            boolean gotNewLine = false;
            switch (_ch) {
            case '\n':
                gotNewLine = (prevCh != '\r');
                break;
            case '\r':
                gotNewLine = (prevCh != '\n');
                break;
            default:
                // Newline characters do not advance the column; a new line starts at column 0, so
                // its first visible character is at column 1.
                ++_columnIndex;
                break;
            }
            if (gotNewLine) {
                ++_lineIndex;
                _columnIndex = 0;
            }
        }
        else {
            _ch = _columnIndex;
            _ch = -1;
        }

        return _ch;
    }

    /**
     * The first character must be an ASCII letter, and later ones may also be digits, '_', '-' or
     * ':'. The result is the shared _token buffer.
     */
    private StringBuilder identifier() throws IOException, GLXMLException {
        skipWhitespace();

        if (!(_ch >= 'A' && _ch <= 'Z' || _ch >= 'a' && _ch <= 'z')) {
            throw new GLXMLException(IGLXMLEnums.EGLXMLException.InvalidIdentifierCharacter, String.valueOf(Character.toChars(_ch)), _lineIndex, _columnIndex);
        }

        _token.setLength(0);
        do {
            _token.append((char)_ch);
            getCh();
        } while (_ch >= '0' && _ch <= '9' || _ch >= 'A' && _ch <= 'Z' || _ch >= 'a' && _ch <= 'z' || _ch == '_' || _ch == '-' || _ch == ':');

        skipWhitespace();
        return _token;
    }

    /**
     * Parses immediately, and the result is read with getTopElement. The parent element becomes
     * the parent of the document's root, so an included file's nodes hang under the include's
     * parent.
     */
    GLXMLParser(final GLXML xml, final Reader reader, final GLXMLElement parentElement, final GLXMLElement attributeParsElement, final boolean expandSpecialCharacters) throws GLXMLException {
        _xml = xml;
        _currentElement = parentElement;
        _attributeParsElement = attributeParsElement;
        _expandSpecialCharacters = expandSpecialCharacters;

        _attributeValue = new StringBuilder(30);
        parseXML(reader);
    }

    /**
     * Resets the position and the buffer before reading, since the same instance may parse another
     * reader.
     */
    void parseXML(final Reader reader) throws GLXMLException {
        _reader = reader;
        try {
            boolean gotSpecialElement = false;

            _token = new StringBuilder(30);
            _ch = 0;
            _lineIndex = 0;
            _columnIndex = 0;
            // _ch was set to 0 so that getCh, which does nothing once _ch is negative, reads the
            // first character.
            getCh();

            do {
                skipWhitespace();
                if (_ch != '<') {
                    throw new GLXMLException(IGLXMLEnums.EGLXMLException.ElementExpected, _lineIndex, _columnIndex);
                }
                getCh();

                gotSpecialElement = true;
                switch (_ch) {
                case '!':
                    // Unlike exclamationMarkElement, this passes the '!' itself into
                    // specialElement, so it becomes the first character of the stored value.
                    specialElement(IGLXMLEnums.EGLXMLElementType.DeclarationExclamation);
                    break;
                case '?':
                    specialElement(IGLXMLEnums.EGLXMLElementType.Instructions);
                    break;
                default:
                    gotSpecialElement = false;
                    break;
                }
            } while (gotSpecialElement);

            element();

            skipWhitespace();
            if (_ch >= 0) {
                throw new GLXMLException(IGLXMLEnums.EGLXMLException.ExtraCharactersAfterXML, _lineIndex, _columnIndex);
            }
        }
        catch (Exception e) {
            if (e instanceof GLXMLException) {
                throw (GLXMLException)e;
            }
            // Any other failure, such as an IOException from the reader, is wrapped with the
            // position reached.
            throw new GLXMLException(IGLXMLEnums.EGLXMLException.UnhandledException, _lineIndex, _columnIndex, e);
        }
    }

    /**
     * An empty Filename attribute skips the load. A missing file only logs a major message, while
     * any other load error propagates.
     */
    private void processIncludeElement() throws GLXMLException {
        final String filenameAsString = _currentElement.attributeAsString(IGLXMLEnums.EGLXMLAttribute.Filename);
        if (!filenameAsString.isEmpty()) {
            try {
                // The include element itself is passed as the lookup element for the loaded file's
                // %name% values.
                _xml.loadXML(filenameAsString, _currentElement.getParentElement(), _currentElement, _lineIndex, _columnIndex, _expandSpecialCharacters);
            }
            catch (GLXMLException xmle) {
                if (xmle.getXMLException() == IGLXMLEnums.EGLXMLException.FileNotFound) {
                    GLLog.major("Include file not found for:" + _currentElement.getXMLAsStringBuilder() + " in " + _xml.getDescription());
                }
                else {
                    throw xmle;
                }
            }
        }
    }

    /**
     * Called right after ';' is appended, so the entity runs from escapeBeginIndex to the end of
     * _token, and replacing that tail decodes it in place, for example "x&lt;" becomes "x<".
     */
    private void replaceEscapeString(final int escapeBeginIndex) {
        final int escapeStringLength = _token.length() - escapeBeginIndex - 2;
        // Only names of 2 to 4 characters between '&' and ';' are handled; escapeStringLength
        // counts the characters between them, so "&lt;" gives 2 and "&quot;" gives 4. Any other
        // entity is left in the token unchanged.
        if (escapeStringLength > 1 && escapeStringLength < 5) {
            switch (_token.charAt(escapeBeginIndex + 1)) {
            case 'a':
                if (escapeStringLength == 3 && _token.charAt(escapeBeginIndex + 2) == 'm' && _token.charAt(escapeBeginIndex + 3) == 'p') {
                    // For "&amp;" the token is cut back to keep just the leading '&', which leaves
                    // one '&' in place of the five characters.
                    _token.setLength(escapeBeginIndex + 1);
                }
                else if (escapeStringLength == 4 && _token.charAt(escapeBeginIndex + 2) == 'p' && _token.charAt(escapeBeginIndex + 3) == 'o' && _token.charAt(escapeBeginIndex + 4) == 's') {
                    _token.replace(escapeBeginIndex, _token.length(), "'");
                }
                break;
            case 'g':
                if (escapeStringLength == 2 && _token.charAt(escapeBeginIndex + 2) == 't') {
                    _token.replace(escapeBeginIndex, _token.length(), ">");
                }
                break;
            case 'l':
                if (escapeStringLength == 2 && _token.charAt(escapeBeginIndex + 2) == 't') {
                    _token.replace(escapeBeginIndex, _token.length(), "<");
                }
                break;
            case 'q':
                if (escapeStringLength == 4 && _token.charAt(escapeBeginIndex + 2) == 'u' && _token.charAt(escapeBeginIndex + 3) == 'o' && _token.charAt(escapeBeginIndex + 4) == 't') {
                    _token.replace(escapeBeginIndex, _token.length(), "\"");
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * IO failures here are rethrown as ErrorSkippingWhitespace without a position.
     */
    private void skipWhitespace() throws GLXMLException {
        try {
            while (_ch == ' ' || _ch == '\n' || _ch == '\r' || _ch == '\t') {
                getCh();
            }
        }
        catch (Exception e) {
            throw new GLXMLException(IGLXMLEnums.EGLXMLException.ErrorSkippingWhitespace, e);
        }
    }

    /**
     * Collects characters into _token until it ends with the type's terminator, which is then
     * dropped from the stored value. _ch is left on the character after the terminator.
     */
    private void specialElement(final IGLXMLEnums.EGLXMLElementType elementType) throws GLXMLException {
        try {
            // The node is created under the current element and is closed again below, so it never
            // receives children.
            _currentElement = new GLXMLElement(elementType.name(), _xml, _currentElement);
            _currentElement.setElementType(elementType);
            final String endOfElement = elementType.getEndOfElement();
            final int endOfElementLength = endOfElement.length();

            _token.setLength(0);
            boolean gotEnd = false;
            do {
                _token.append((char)_ch);
                getCh();
                if (_ch >= 0) {
                    gotEnd = _token.length() >= endOfElementLength && _token.substring(_token.length() - endOfElementLength).equals(endOfElement);
                }
            } while (!gotEnd && _ch >= 0);

            _currentElement.setValue(_token.substring(0, _token.length() - endOfElement.length()));
            _currentElement = _currentElement.getParentElement();
        }
        catch (Exception e) {
            throw new GLXMLException(IGLXMLEnums.EGLXMLException.ErrorHandlingElement, e);
        }
    }

    GLXMLElement getTopElement() {
        return _topElement;
    }

    /**
     * Reads characters up to the delimiter or the end of input, and decodes entities as each ';'
     * arrives. With canEscapeDelimiters a doubled delimiter gives one literal delimiter and the
     * closing one is consumed. Without it, _ch is left on the delimiter.
     */
    private StringBuilder value(final int delimiter, final boolean canEscapeDelimiters) throws IOException {
        _token.setLength(0);
        boolean inEscape = false;
        int escapeBeginIndex = 0;
        boolean gotEnd = false;
        do {
            if (_ch == delimiter) {
                if (canEscapeDelimiters) {
                    getCh();
                    gotEnd = (_ch != delimiter);
                    if (!gotEnd) {
                        _token.append((char)delimiter);
                        getCh();
                    }
                }
                else {
                    gotEnd = true;
                }
            }
            else {
                _token.append((char)_ch);
                if (_ch == '&') {
                    // A new '&' restarts the entity, so in "a&b&lt;" only "&lt;" is decoded.
                    inEscape = true;
                    escapeBeginIndex = _token.length() - 1;
                }
                else if (inEscape && _ch == ';') {
                    inEscape = false;
                    replaceEscapeString(escapeBeginIndex);
                }
                getCh();
            }
        } while (!gotEnd && _ch >= 0);

        return _token;
    }

    /**
     * With expansion off, the reference is returned unchanged, as in "%port%". With expansion on,
     * the attribute is looked up on the given element and then each ancestor, and the environment
     * variable of that name is the fallback. The result is an empty string if none is found.
     */
    String valuePar(final int delimiter, final String parName, final GLXMLElement attributeParsElement) {
        String parValue = null;

        if (!_expandSpecialCharacters) {
            parValue = String.valueOf((char)delimiter) + parName + (char)delimiter;
        }
        else {
            if (attributeParsElement != null) {
                GLXMLElement element = attributeParsElement;
                do {
                    parValue = element.attributeAsString(parName, null);
                    if (parValue == null) {
                        element = element.getParentElement();
                    }
                } while (parValue == null && element != null);
            }
            if (parValue == null) {
                // Also reached when the element is null, which is always the case for $name$.
                parValue = System.getenv(parName);
            }
        }
        return parValue == null ? "" : parValue;
    }

} // End of class GLXMLParser
