package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLTokenGroup;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GLScanner extracts tokens from the GLScript source code.
 */
class GLScanner {
   /**
    * Every non-operator token value, including non-word ones, goes into the reserved word map, and
    * lookups there are case-sensitive.
    */
   private static Map<String, EGLToken> _operatorMap = new HashMap<String, EGLToken>(40);
   private static Map<String, EGLToken> _reservedWordMap = new HashMap<String, EGLToken>(40);

   static {
      for (final EGLToken token : EGLToken.values()) {
         if (token.getIsOperator()) {
            _operatorMap.put(token.getValue(), token);
         } else {
            _reservedWordMap.put(token.getValue(), token);
         }
      }
   }

   static EGLToken getOperator(final String operatorString) {
      return _operatorMap.get(operatorString);
   }

   static EGLToken getReservedWord(final String word) {
      return _reservedWordMap.get(word);
   }

   private GLCompileError _compileError;
   private int _currentLineNumber;
   private EGLToken _currentToken;
   private double _currentTokenDouble;
   private String _currentTokenString;
   private boolean _debugLoggingIsOn;
   private List<String> _sourceLines;
   private StreamTokenizer _tokenizer;

   /**
    * The GLScanner exists to process an input Reader to return tokens to the caller, using the loadNextToken() method. If
    * the input contains unrecognized tokens then an exception is thrown. If the token returned by the loadNextToken() method
    * is not one of the elements in the specified validTokens list an exception is thrown.
    * 
    * @param reader
    *           A Reader associated with source code that has the syntax of a GLScript program.
    * @param compileError
    *           A GLCompileError that is used to log errors.
    * @throws GLScriptException
    *            A subclass of Exception that is thrown if an IOException occurs while initializing this object.
    */
   GLScanner(final Reader reader, final GLCompileError compileError, final boolean debugLoggingIsOn) throws GLScriptException {
      try {
         _compileError = compileError;
         _debugLoggingIsOn = debugLoggingIsOn;

         // The whole source is read twice, once to keep its lines for logging and once to
         // tokenize. mark must allow more than the source length, or reset fails on input over one
         // million characters.
         reader.mark(1000000);
         loadSourceLines(reader);
         reader.reset();

         _tokenizer = new StreamTokenizer(reader);
         _tokenizer.eolIsSignificant(false);
         _tokenizer.ordinaryChar('/');
         // Digits (and '.') go on a word that a letter starts, so "num1" is one word; '-' is made
         // ordinary below, or "n-1" would be one word too.
         _tokenizer.parseNumbers();
         _tokenizer.ordinaryChar('-');
         _tokenizer.quoteChar('"');
         _tokenizer.slashSlashComments(true);
         _tokenizer.slashStarComments(true);
         _tokenizer.wordChars('A', 'Z');
         _tokenizer.wordChars('a', 'z');
         _tokenizer.wordChars('_', '_');
      } catch (final IOException ioe) {
         _compileError.error("I/O error in input:" + ioe.getMessage());
      }
   }

   boolean checkCurrentToken(final EGLToken... tokens) {
      return EGLToken.checkToken(_currentToken, tokens);
   }

   int getCurrentLineNumber() {
      return _currentLineNumber;
   }

   EGLToken getCurrentToken() {
      return _currentToken;
   }

   double getCurrentTokenDouble() {
      return _currentTokenDouble;
   }

   String getCurrentTokenString() {
      return _currentTokenString;
   }

   /**
    * Advance the tokenizer to the next token, which can be retrieved by calling {@link #getCurrentToken()} or
    * {@link #getCurrentTokenString()} or {@link #getCurrentTokenDouble()}. If the end of file (input) is reached then
    * loadNextToken() will return EGLToken.EOF (Note: it does not throw an exception in this case). This method can be
    * called (again) immediately after it returns EOF: it will continue to return EGLToken.EOF.
    * 
    * @return The token that is loaded.
    */
   EGLToken loadNextToken(final EGLToken... validTokens) throws GLScriptException {
      try {
         final int tokenType = _tokenizer.nextToken();
         // StreamTokenizer numbers lines from 1, so on the first token the lines from 1 up to the
         // current line are logged.
         if (_tokenizer.lineno() != _currentLineNumber) {
            /*
             * The tokenizer has moved on to a new line, so write the lines up to it to the debug log.
             */
            if (_debugLoggingIsOn) {
               logLines(_currentLineNumber + 1, _tokenizer.lineno());
            }
            _currentLineNumber = _tokenizer.lineno();
         }
         // sval and nval are copied for every token, so they are only meaningful for words, quoted
         // strings and numbers.
         _currentTokenString = _tokenizer.sval;
         _currentTokenDouble = _tokenizer.nval;

         switch (tokenType) {
            case (StreamTokenizer.TT_WORD):
               _currentToken = loadWord();
               break;
            case (StreamTokenizer.TT_NUMBER):
               _currentToken = EGLToken.LiteralNumber;
               break;
            case (StreamTokenizer.TT_EOF):
               _currentToken = EGLToken.EOF;
               break;
            case ('"'):
               _currentToken = EGLToken.LiteralString;
               break;
            default:
               _currentToken = loadOperator(tokenType);
               break;
         }
         // error() throws, so execution never reaches validation with a null token.
         if (_currentToken == null) {
            _compileError.error("Unknown token type in input:" + tokenType);
         }
      } catch (final IOException ioe) {
         _compileError.error("I/O error in input:" + ioe.getMessage());
      }
      validateCurrentToken(validTokens);
      return _currentToken;
   }

   private EGLToken loadOperator(final int tokenType) throws IOException {
      EGLToken result;
      // One token of lookahead forms two-character operators such as "<=". If the lookahead is a
      // word, number or EOF (negative), it is pushed back.
      final int nextTokenType = _tokenizer.nextToken();
      // A '-' that follows no operand and comes right before a number is that number's sign, as in
      // "x = -1" or "case -1:".
      if ((tokenType == '-') && (nextTokenType == StreamTokenizer.TT_NUMBER) &&
          !checkCurrentToken(EGLToken.Ident, EGLToken.LiteralNumber, EGLToken.LiteralString, EGLToken.CloseParen)) {
         _currentTokenDouble = -_tokenizer.nval;
         return EGLToken.LiteralNumber;
      }
      String tokenString;
      if (nextTokenType < 0) {
         _tokenizer.pushBack();
         tokenString = "" + (char) tokenType;
      } else {
         // A quoted string as the next token also has a positive type ('"'), so its text is
         // skipped and only the quote character is combined.
         tokenString = "" + (char) tokenType + (char) nextTokenType;
      }

      result = getOperator(tokenString);
      if ((result == null) && (tokenString.length() > 1)) {
         // With no two-character match, the second character is pushed back and the first is tried
         // on its own, for example "<x" gives "<".
         _tokenizer.pushBack();
         tokenString = "" + (char) tokenType;
         result = getOperator(tokenString);
      }
      return result;
   }

   /**
    * Load the list of _sourceLines in the source code being compiled.
    */
   private void loadSourceLines(final Reader reader) throws IOException {
      _sourceLines = new ArrayList<String>(200);
      int ch = 0;
      final StringBuilder sourceLine = new StringBuilder(100);
      while (ch >= 0) {
         final int prevCh = ch;
         ch = reader.read();
         if ((ch != '\r') && (ch != '\n')) {
            if (ch >= 0) {
               sourceLine.append((char) ch);
            }
         } else if (((prevCh != '\r') && (prevCh != '\n')) || (ch == prevCh)) {
            _sourceLines.add(sourceLine.toString());
            sourceLine.setLength(0);
         }
      }
   }

   private EGLToken loadWord() {
      EGLToken result = getReservedWord(_currentTokenString);
      if (result == null) {
         result = EGLToken.Ident;
      }
      return result;
   }

   /**
    * Log the specified lines in the source code to the debug log.
    * 
    * @param fromLineNumber
    *           The first line to log, 1-based, inclusive.
    * @param toLineNumber
    *           The last line to log, 1-based, inclusive.
    */
   private void logLines(final int fromLineNumber, final int toLineNumber) {
      // Lines past the end of the stored list are skipped, so an unterminated last line is never
      // logged.
      for (int lineNumber = fromLineNumber; (lineNumber <= _sourceLines.size()) && (lineNumber <= toLineNumber); lineNumber++) {
         GLLog.debug("" + lineNumber + ":" + _sourceLines.get(lineNumber - 1));
      }
   }

   /**
    * Verify that the current token is in the specified valid token list. If an exception is not thrown then the specified
    * validation list is empty or contains CurrentToken. If an error is generated then CurrentToken is not in the validTokens
    * list.
    * 
    * @param validTokens
    *           An optional list of valid tokens to check. The check fails if the list contains at least 1 element but
    *           CurrentToken is not in the list.
    * @throws GLScriptException
    *            A subclass of Exception that is thrown when the currently loaded token is not in the validTokenList.
    */
   void validateCurrentToken(final EGLToken... validTokens) throws GLScriptException {
      EGLToken.validateToken(_compileError, _currentToken, validTokens);
   }

   /**
    * Verify that the current token is in the specified tokenGroup. If an exception is not thrown then the current token is
    * in the token group, otherwise an error is generated.
    * 
    * @param validTokenGroup
    *           The token group that CurrentToken must be part of.
    * @throws GLScriptException
    *            A subclass of Exception that is thrown when the current token is not in the token group.
    */
   void validateCurrentToken(final EGLTokenGroup validTokenGroup) throws GLScriptException {
      EGLTokenGroup.validateToken(_compileError, _currentToken, validTokenGroup);
   }
}
