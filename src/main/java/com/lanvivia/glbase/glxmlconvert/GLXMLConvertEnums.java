/*
 * Defines the vocabulary of a small script language that is compiled from a conversion
 * configuration: builtin functions, tokens, token groups and opcodes. Each builtin function token
 * takes its text from the matching EGLBuiltinFunction reserved word, so each spelling is written
 * in one place. A token may gain child tokens through addToken. The validation helpers then accept
 * a token that is listed directly or is a child of a listed token, and they report any failure
 * through GLCompileError.error.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * This encapsulates all of the enums that are used by GLXMLConvert
 */
final class GLXMLConvertEnums {
    static {
        // Runs once, when GLXMLConvertEnums itself is initialized. The nested enums are separate
        // classes, so using only them does not run this.
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glxmlconvert.GLXMLConvertEnums");
    }

    /**
     * Each builtin has two flags: whether it may stand alone as a statement, and whether it yields
     * a value for an expression. In this table every constant sets exactly one of them:
     * AddElement, Log, LoggingOff, Select and SetAttribute are statements, and all others are
     * expressions.
     */
    enum EGLBuiltinFunction {
        // @formatter:off
        AddElement("addElement", true, false),
        AsBoolean("asBoolean", false, true),
        AsNum("asNum", false, true), 
        AsString("asString", false, true), 
        IndexOf("indexOf", false, true),
        IndexOfIC("indexOfIC", false, true),
        Length("length", false, true),
        Log("log", true, false),
        LoggingOff("loggingOff", true, false),
        ReplaceAll("replaceAll", false, true),
        ReplaceAllIC("replaceAllIC", false, true),
        ReplaceFirst("replaceFirst", false, true),
        ReplaceFirstIC("replaceFirstIC", false, true),
        Select("select", true, false),
        SetAttribute("setAttribute", true, false),
        Substring("substring", false, true),
        SubstringFrom("substringFrom", false, true),
        SubstringTo("substringTo", false, true),
        XMLAsString("xmlAsString", false, true);
        // @formatter:on

        private String _reservedWord;
        private boolean _validExpression;
        private boolean _validStatement;

        /**
         * The statement flag comes before the expression flag, matching the second and third
         * columns of the table above.
         */
        private EGLBuiltinFunction(final String reservedWord, final boolean validStatement, final boolean validExpression) {
            _reservedWord = reservedWord;
            _validStatement = validStatement;
            _validExpression = validExpression;
        }

        /**
         * This is private but still reachable from EGLToken, because both are nested in the same
         * top-level class. It gives the builtin tokens their text.
         */
        private String getReservedWord() {
            return _reservedWord;
        }

        boolean getValidExpression() {
            return _validExpression;
        }

        boolean getValidStatement() {
            return _validStatement;
        }
    }

    /**
     * Has no constants, so it supplies no attribute names.
     */
    public enum EGLConvertConfigAttribute implements IGLXMLAttributeEnum {
    }

    /**
     * The instructions that a compiled configuration contains.
     */
    enum EGLOpCode {
        /**
         * Plain constants carrying no data of their own.
         */
        Add, Assign, BuiltinFunction, Compare, Goto, IfFalse, IfTrue, In, IncDec, LoadConstant, LoadVar, Mult, Negate, Pop, Push, Return
    };

    private GLXMLConvertEnums() {}

    /**
     * Each token has its source text, a group and an operator flag. Case, CaseRegExp, Default,
     * Else, In, EOF, StatementBlock and Unknown have a null group. Ident, the literals, EOF and
     * StatementBlock hold descriptive text instead of source spelling, and that text shows up in
     * error messages. Matches and MatchesIC are comparisons but are flagged as non-operators,
     * since they are words.
     */
    enum EGLToken {
        // @formatter:off
        AddElement(EGLBuiltinFunction.AddElement.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        AmpersandAmpersand("&&", EGLTokenGroup.OpConj, true),
        AsBoolean(EGLBuiltinFunction.AsBoolean.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        AsNum(EGLBuiltinFunction.AsNum.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        AsString(EGLBuiltinFunction.AsString.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Asterisk("*", EGLTokenGroup.OpMult, true),
        AsteriskEquals("*=", EGLTokenGroup.OpAssign, true),
        BarBar("||", EGLTokenGroup.OpConj, true),
        Boolean("boolean", EGLTokenGroup.BuiltinType, false),
        Case("case", null, false),
        CaseRegExp("casex", null, false),
        CloseBrace("}", EGLTokenGroup.Delimiter, true),
        CloseParen(")", EGLTokenGroup.Delimiter, true),
        Comma(",", EGLTokenGroup.Delimiter, true),
        Colon(":", EGLTokenGroup.Delimiter, true),
        Default("default", null, false),
        Do("do", EGLTokenGroup.Statement, false),
        ExclamationMark("!", EGLTokenGroup.OpUnary, true),
        ExclamationMarkEquals("!=", EGLTokenGroup.OpComp, true),
        Else("else", null, false),
        EOF("EOF", null, false),
        Equals("=", EGLTokenGroup.OpAssign, true),
        EqualsEquals("==", EGLTokenGroup.OpComp, true),
        For("for", EGLTokenGroup.Statement, false),
        GreaterThan(">", EGLTokenGroup.OpComp, true),
        GreaterThanOrEqualTo(">=", EGLTokenGroup.OpComp, true),
        Ident("Identifier", EGLTokenGroup.Ident, false),
        If("if", EGLTokenGroup.Statement, false),
        In("in", null, false),
        IndexOf(EGLBuiltinFunction.IndexOf.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        IndexOfIC(EGLBuiltinFunction.IndexOfIC.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Length(EGLBuiltinFunction.Length.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        LessThan("<", EGLTokenGroup.OpComp, true),
        LessThanOrEqualTo("<=", EGLTokenGroup.OpComp, true),
        LiteralNumber("Literal number", EGLTokenGroup.Literal, false),
        LiteralString("Literal string", EGLTokenGroup.Literal, false),
        Log(EGLBuiltinFunction.Log.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        LoggingOff(EGLBuiltinFunction.LoggingOff.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Matches("matches", EGLTokenGroup.OpComp, false),
        MatchesIC("matchesIC", EGLTokenGroup.OpComp, false),
        Minus("-", EGLTokenGroup.OpAdd, true),
        MinusEquals("-=", EGLTokenGroup.OpAssign, true),
        MinusMinus("--", EGLTokenGroup.OpIncDec, true),
        Num("num", EGLTokenGroup.BuiltinType, false),
        OpenBrace("{", EGLTokenGroup.Delimiter, true),
        OpenParen("(", EGLTokenGroup.Delimiter, true),
        Percent("%", EGLTokenGroup.OpMult, true),
        PercentEquals("%=", EGLTokenGroup.OpAssign, true),
        Plus("+", EGLTokenGroup.OpAdd, true),
        PlusEquals("+=", EGLTokenGroup.OpAssign, true),
        PlusPlus("++", EGLTokenGroup.OpIncDec, true),
        ReplaceAll(EGLBuiltinFunction.ReplaceAll.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        ReplaceAllIC(EGLBuiltinFunction.ReplaceAllIC.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        ReplaceFirst(EGLBuiltinFunction.ReplaceFirst.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        ReplaceFirstIC(EGLBuiltinFunction.ReplaceFirstIC.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Select(EGLBuiltinFunction.Select.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Semicolon(";", EGLTokenGroup.Delimiter, true),
        SetAttribute(EGLBuiltinFunction.SetAttribute.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Slash("/", EGLTokenGroup.OpMult, true),
        SlashEquals("/=", EGLTokenGroup.OpAssign, true),
        StatementBlock("Statement block", null, false),
        String("string", EGLTokenGroup.BuiltinType, false),
        Substring(EGLBuiltinFunction.Substring.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        SubstringFrom(EGLBuiltinFunction.SubstringFrom.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        SubstringTo(EGLBuiltinFunction.SubstringTo.getReservedWord(), EGLTokenGroup.BuiltinFunction, false),
        Switch("switch", EGLTokenGroup.Statement, false),
        Unknown("", null, false),
        Void("void", EGLTokenGroup.BuiltinType, false),
        While("while", EGLTokenGroup.Statement, false),
        XMLAsString(EGLBuiltinFunction.XMLAsString.getReservedWord(), EGLTokenGroup.BuiltinFunction, false);
        // @formatter:on

        static boolean checkToken(final EGLToken token, final EGLToken... validTokens) {
            // A null or empty list accepts any token, so checkToken(Plus) is true.
            boolean validToken = (validTokens == null) || (validTokens.length == 0);
            if ((!validToken) && (validTokens != null)) {
                // A match is an exact identity, or membership in a listed token's child list. For
                // example, if X has child Plus, then checkToken(Plus, Minus, X) is true. Once
                // validToken is true the child check is skipped, so a later entry never resets it
                // to false.
                for (final EGLToken checkToken : validTokens) {
                    if (token == checkToken) {
                        validToken = true;
                    }
                    if (!validToken) {
                        if (checkToken._childTokenList != null) {
                            validToken = checkToken._childTokenList.contains(token);
                        }
                    }
                }
            }
            return validToken;
        }

        /**
         * Builds the "expected" text for errors, for example getTokenString(Semicolon, CloseBrace)
         * gives ";/}". A token with children contributes its children's texts in its place, but
         * only when its own text is non-empty. A token with empty text, such as Unknown,
         * contributes nothing.
         */
        private static CharSequence getTokenString(final EGLToken... tokens) {
            final StringBuilder tokenString = new StringBuilder(20);
            // The separator starts empty so the result has no leading "/", and it becomes "/"
            // after the first text is appended.
            String dash = "";
            for (final EGLToken token : tokens) {
                if (token._childTokenList != null) {
                    for (final EGLToken childToken : token._childTokenList) {
                        if (token._value.length() > 0) {
                            tokenString.append(dash).append(childToken._value);
                            dash = "/";
                        }
                    }
                }
                else {
                    if (token._value.length() > 0) {
                        tokenString.append(dash).append(token._value);
                        dash = "/";
                    }
                }
            }
            return tokenString.toString();
        }

        /**
         * For example, validateToken(err, Comma, Semicolon) reports ", is not valid; expected:;".
         * With no valid tokens given, every token passes.
         */
        static void validateToken(final GLCompileError compileError, final EGLToken token, final EGLToken... validTokens)
            throws GLXMLConvertException {
            if (!checkToken(token, validTokens)) {
                compileError.error(token._value + " is not valid; expected:" + getTokenString(validTokens));
            }
        }

        /**
         * Unlike validateToken, this compares only by identity and never looks at child lists.
         * Each listed token that matches triggers an error call.
         */
        static void validateTokenNot(final GLCompileError compileError, final EGLToken token, final EGLToken... invalidTokens)
            throws GLXMLConvertException {
            for (final EGLToken checkToken : invalidTokens) {
                if (token == checkToken) {
                    compileError.error(token._value + " is not valid");
                }
            }
        }

        /**
         * This is null until addToken is first called. Because enum constants are single shared
         * instances, children added here are visible to every later check. Adding the same child
         * twice makes it appear twice in getTokenString.
         */
        private List<EGLToken> _childTokenList;
        private boolean _isOperator;
        private EGLTokenGroup _tokenGroup;

        private String _value;

        private EGLToken(final String value, final EGLTokenGroup tokenGroup, final boolean operator) {
            _value = value;
            _tokenGroup = tokenGroup;
            _isOperator = operator;
            _childTokenList = null;
        }

        void addToken(final EGLToken token) {
            if (_childTokenList == null) {
                // The list is created lazily with an initial capacity of 20, so tokens without
                // children keep the null that checkToken and getTokenString test for.
                _childTokenList = new ArrayList<>(20);
            }
            _childTokenList.add(token);
        }

        boolean getIsOperator() {
            return _isOperator;
        }

        EGLTokenGroup getTokenGroup() {
            return _tokenGroup;
        }

        String getValue() {
            return _value;
        }
    }

    enum EGLTokenGroup {
        BuiltinFunction, BuiltinType, Delimiter, Ident, Literal, OpAdd, OpAssign, OpComp, OpConj, OpIncDec, OpMult, OpUnary, Statement;
        /**
         * Scans every EGLToken in declaration order and collects the enum names of the tokens in
         * the group. For example, Plus against OpComp reports "+ is not valid;
         * expected:ExclamationMarkEquals;EqualsEquals;GreaterThan;GreaterThanOrEqualTo;LessThan;LessThanOrEqualTo;Matches;MatchesIC".
         * Child tokens are not considered here, and names are separated by ";" rather than the "/"
         * that getTokenString uses.
         */
        static void validateToken(final GLCompileError compileError, final EGLToken token, final EGLTokenGroup validTokenGroup)
            throws GLXMLConvertException {
            boolean tokenFound = false;
            String validTokens = "";

            for (final EGLToken groupToken : EGLToken.values()) {
                if (groupToken.getTokenGroup() == validTokenGroup) {
                    // The scan keeps going after a match so the full list is built, although the
                    // list is only used when no match is found.
                    tokenFound = tokenFound || (token == groupToken);
                    validTokens += (validTokens.length() == 0 ? "" : ";") + groupToken.toString();
                }
            }
            if (!tokenFound) {
                compileError.error(token._value + " is not valid; expected:" + validTokens);
            }
        }
    }
}
