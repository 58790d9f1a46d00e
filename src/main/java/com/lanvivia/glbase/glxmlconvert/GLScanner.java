package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLTokenGroup;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>GL XML source code scanner.</p>
 *
 * <p>Repeatedly call loadNextToken() and then examine the current token using:
 * <ul>
 * <li>getCurrentToken</li>
 * <li>getCurrentTokenDouble</li>
 * <li>getCurrentTokenString</li>
 * <li>getCurrentLineNumber</li>
 * </ul>
 * </p>
 */
class GLScanner {
    private static Map<String,EGLToken> _operatorMap = new HashMap<String,EGLToken>(40);
    private static Map<String,EGLToken> _reservedWordMap = new HashMap<String,EGLToken>(40);

    static {
        // Every token goes in exactly one map: operators are matched by their symbol text and all
        // others as reserved words by their value.
        for (final EGLToken token : EGLToken.values()) {
            if (token.getIsOperator()) {
                _operatorMap.put(token.getValue(), token);
            }
            else {
                _reservedWordMap.put(token.getValue(), token);
            }
        }
    }

    static EGLToken getOperator (final String operatorString) {
        return _operatorMap.get(operatorString);
    }

    static EGLToken getReservedWord (final String word) {
        return _reservedWordMap.get(word);
    }

    private GLCompileError      _compileError;
    private int                 _currentLineNumber;
    private EGLToken            _currentToken;
    private double              _currentTokenDouble;
    private String              _currentTokenString;
    private boolean             _debugLoggingIsOn;
    private List<String>        _sourceLines;
    private StreamTokenizer     _tokenizer; // JDK tokenizer

    /**
     * <p>Constructor.</p>
     *
     * @param reader source code reader
     * @param compileError for reporting compilation errors.
     * @param debugLoggingIsOn indicates whether or not debug logging should be performed by the scanner.
     * @throws GLXMLConvertException if there is a problem reading from the reader
     */
    GLScanner (
      final Reader         reader,
      final GLCompileError compileError,
      final boolean        debugLoggingIsOn)
    throws GLXMLConvertException {
        try {
            _compileError = compileError;
            _debugLoggingIsOn = debugLoggingIsOn;
            // The mark limit caps how much source can be pre-read; reset fails if the source is
            // longer than this, or if the reader does not support mark.
            reader.mark(1000000);
            loadSourceLines(reader);
            // Rewinds so the tokenizer reads the same characters that were just split into lines
            // for logging.
            reader.reset();
            _tokenizer = new StreamTokenizer(reader);
            _tokenizer.eolIsSignificant(false);
            _tokenizer.ordinaryChar('/');
            _tokenizer.parseNumbers();
            _tokenizer.ordinaryChar('-');
            _tokenizer.quoteChar('"');
            _tokenizer.slashSlashComments(true);
            _tokenizer.slashStarComments(true);
            // Digits (and '.') go on a word that a letter starts, so "num1" is one identifier;
            // '-' is made ordinary above, or "n-1" would be one word too.
            _tokenizer.wordChars('A', 'Z');
            _tokenizer.wordChars('a', 'z');
            _tokenizer.wordChars('_', '_');
        }
        catch (final IOException ioe) {
            _compileError.error("I/O error in input:" + ioe.getMessage()); //NON-NLS
        }
    }

    /**
     * <p>Validate the current token to check if it is in a list of valid tokens.</p>
     *
     * @param tokens to check
     * @return true when current token is in the list of valid tokens
     */
    boolean checkCurrentToken (final EGLToken ...tokens) {
        return EGLToken.checkToken(_currentToken, tokens);
    }

    int getCurrentLineNumber () {
        return _currentLineNumber;
    }

    EGLToken getCurrentToken () {
        return _currentToken;
    }

    double getCurrentTokenDouble () {
        return _currentTokenDouble;
    }

    String getCurrentTokenString () {
        return _currentTokenString;
    }

    /**
     * <p>Load the next GL XML source token.</p>
     *
     * <p>If an unknown token is encountered the error is reported through the compile error handler.</p>
     *
     * <p>Optional validation can be performed on the new current token by specifying valid token values.</p>
     *
     * @param validTokens optional list of valid tokens to validate
     * @return the next token type read from the source code
     * @throws GLXMLConvertException when error
     */
    EGLToken loadNextToken (
      final EGLToken ...validTokens)
    throws GLXMLConvertException {
        try {
            final int tokenType = _tokenizer.nextToken();
            // Lines skipped since the last token, including blank and comment lines, are logged in
            // one batch when debugging.
            if (_tokenizer.lineno() != _currentLineNumber) {
                if (_debugLoggingIsOn) {
                    logLines(_currentLineNumber + 1, _tokenizer.lineno());
                }
                _currentLineNumber = _tokenizer.lineno();
            }
            // sval and nval are copied for every token type; only the field matching the token
            // kind is meaningful.
            _currentTokenString = _tokenizer.sval;
            _currentTokenDouble = _tokenizer.nval;
            switch (tokenType) {
            case StreamTokenizer.TT_EOF:
                _currentToken = EGLToken.EOF;
                break;
            case StreamTokenizer.TT_NUMBER:
                _currentToken = EGLToken.LiteralNumber;
                break;
            case StreamTokenizer.TT_WORD:
                _currentToken = loadWord();
                break;
            case '"':
                _currentToken = EGLToken.LiteralString;
                break;
            default:
                _currentToken = loadOperator(tokenType);
                break;
            }
            // loadOperator returns null for a character with no operator mapping, which is
            // reported here.
            if (_currentToken == null) {
                _compileError.error("Unknown token type in input:" + tokenType); //NON-NLS
            }
        }
        catch (final IOException ioe) {
            _compileError.error("I/O error in input:" + ioe.getMessage()); //NON-NLS
        }
        // Runs even with no valid tokens given; checking then depends on EGLToken.validateToken.
        validateCurrentToken(validTokens);
        return _currentToken;
    }

    private EGLToken loadOperator (
      final int tokenType)
    throws IOException {
        // Reads one token ahead to try a two-character operator such as "<=" before falling back
        // to one character.
        final int nextTokenType = _tokenizer.nextToken();
        // A '-' that follows no operand and comes right before a number is that number's sign, as
        // in "x = -1" or "case -1:".
        if ((tokenType == '-') && (nextTokenType == StreamTokenizer.TT_NUMBER) &&
            !checkCurrentToken(EGLToken.Ident, EGLToken.LiteralNumber, EGLToken.LiteralString, EGLToken.CloseParen)) {
            _currentTokenDouble = -_tokenizer.nval;
            return EGLToken.LiteralNumber;
        }
        String   tokenString;
        // A negative type means a number, word or EOF follows, so it cannot form an operator and
        // is pushed back.
        if (nextTokenType < 0) {
            _tokenizer.pushBack();
            tokenString = "" + (char)tokenType; //NON-NLS
        }
        else {
            tokenString = "" + (char)tokenType + (char)nextTokenType; //NON-NLS
        }
        EGLToken result = getOperator(tokenString);
        // When the pair is not an operator, the second character is pushed back so it becomes the
        // next token.
        if ((result == null) && (tokenString.length() > 1)) {
            _tokenizer.pushBack();
            tokenString = "" + (char)tokenType; //NON-NLS
            result = getOperator(tokenString);
        }
        return result;
    }

    /**
     * <p>Load GLBE source into a list of lines.</p>
     *
     * @param reader reader for the GLBE source code.
     * @throws IOException if an I/O error occurs
     */
    private void loadSourceLines (
      final Reader reader)
    throws IOException {
        _sourceLines = new ArrayList<String>(200);
        final StringBuilder sourceLine = new StringBuilder(100);
        int ch = 0;
        // ch starts at 0 so the loop runs at least once; it ends on read() returning -1, and text
        // after the last line terminator is never added as a line.
        while (ch >= 0) {
            final int prevCh = ch;
            ch = reader.read();
            if ((ch == '\r') || (ch == '\n')) {
                // a CR/LF pair ends one line; two identical terminators in a row end two lines
                if (((prevCh != '\r') && (prevCh != '\n')) || (ch == prevCh)) {
                    _sourceLines.add(sourceLine.toString());
                    sourceLine.setLength(0);
                }
            }
            else if (ch >= 0) {
                sourceLine.append((char)ch);
            }
        }
    }

    private EGLToken loadWord () {
        EGLToken result = getReservedWord(_currentTokenString);
        if (result == null) {
            result = EGLToken.Ident;
        }
        return result;
    }

    private void logLines (
      final int fromLineNumber,
      final int toLineNumber) {
        // Line numbers are 1-based; the size bound stops logging past the stored lines, e.g. for
        // an unterminated last line.
        for (int lineNumber = fromLineNumber; (lineNumber <= _sourceLines.size()) && (lineNumber <= toLineNumber); ++lineNumber) {
            GLLog.debug(lineNumber + ":" + _sourceLines.get(lineNumber - 1)); //NON-NLS
        }
    }

    /**
     * <p>Validate the current token to check if it is in a list of valid tokens.</p>
     *
     * @param validTokens list of valid tokens
     * @throws GLXMLConvertException if the current token is not in the list of valid tokens
     */
    void validateCurrentToken (final EGLToken ...validTokens)
    throws GLXMLConvertException {
        EGLToken.validateToken(_compileError, _currentToken, validTokens);
    }

    void validateCurrentToken (final EGLTokenGroup validTokenGroup)
    throws GLXMLConvertException {
        EGLTokenGroup.validateToken(_compileError, _currentToken, validTokenGroup);
    }
}
