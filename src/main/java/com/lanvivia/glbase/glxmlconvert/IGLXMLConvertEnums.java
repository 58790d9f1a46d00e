/*
 * Declares the vocabulary of the conversion language compiler: builtin functions and where each
 * may appear, instruction opcodes, source tokens with their text, group and operator flag, and
 * token groups. Builtin function tokens take their text from EGLBuiltinFunction, so changing a
 * reserved word there changes the token text too. The static helpers check a token against a list
 * of allowed tokens or a whole group and report mismatches through GLCompileError.error with a
 * message listing what was expected. A token can carry a child list, which is shared state on the
 * enum constant.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("boolean")
interface IGLXMLConvertEnums {

    /**
     * The initializer passes this interface's qualified name to GLLog.addDoNotLogPrefix when the
     * interface is initialized, and the field only holds the call's result.
     */
    static final boolean adnlp1 = GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums");

    /**
     * Each function has exactly one of its two flags set: addElement, log, loggingOff, select and
     * setAttribute are statements only, and the other fourteen are expressions only.
     */
    enum EGLBuiltinFunction {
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

        private final String _reservedWord;

        private final boolean _validExpression;

        private final boolean _validStatement;

        /**
         * The statement flag comes before the expression flag here, the reverse of the field
         * order.
         */
        private EGLBuiltinFunction(String reservedWord, boolean validStatement, boolean validExpression) {
            _reservedWord = reservedWord;
            _validStatement = validStatement;
            _validExpression = validExpression;
        }

        /**
         * Private, yet EGLToken's constants call it; this works because both enums are nested in
         * the same interface.
         */
        @SuppressWarnings("hiding")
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

    enum EGLConvertConfigAttribute
        implements IGLXMLAttributeEnum {
    }

    enum EGLOpCode {
        Add,

        Assign,

        BuiltinFunction,

        Call,

        Compare,

        Goto,

        IfFalse,

        IfTrue,

        In,

        IncDec,

        LoadConstant,

        LoadVar,

        Mult,

        Negate,

        Pop,

        Push,

        Return
    }

    /**
     * Each token has display text, an optional group and an operator flag. The group is null for
     * words such as case, else and in that belong to no group, and the operator flag is set only
     * on symbol tokens, so matches and matchesIC are comparisons but not operators. Ident, the
     * literals, EOF and StatementBlock carry descriptive text for messages instead of source text.
     */
    enum EGLToken {
        /**
         * Referring to EGLBuiltinFunction constants here makes that enum initialize first, and
         * their reserved words become these token texts.
         */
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

        /**
         * Its empty text means getTokenString leaves it out of expected-token lists;
         * GLValue.NullValue uses it as its type.
         */
        Unknown("", null, false),

        Void("void", EGLTokenGroup.BuiltinType, false),

        While("while", EGLTokenGroup.Statement, false),

        XMLAsString(EGLBuiltinFunction.XMLAsString.getReservedWord(), EGLTokenGroup.BuiltinFunction, false);

        /**
         * A null or empty list accepts every token. Otherwise the token must equal an entry or be
         * in an entry's child list, e.g. checkToken(Plus, Minus, Plus) is true, and once found the
         * flag stays true for the remaining entries.
         */
        static boolean checkToken(EGLToken token, EGLToken... validTokens) {
            boolean found = validTokens == null || validTokens.length == 0;
            if (!found && validTokens != null) {
                for (EGLToken validToken : validTokens) {
                    if (token == validToken) {
                        found = true;
                    }
                    if (!found && validToken._childTokenList != null) {
                        found = validToken._childTokenList.contains(token);
                    }
                }
            }
            return found;
        }

        /**
         * Builds the slash-separated text for error messages, e.g. Semicolon and CloseBrace give
         * ";/}". A token with a child list is replaced by its children's texts, which are appended
         * only when the parent's own text is non-empty.
         */
        private static CharSequence getTokenString(EGLToken... tokens) {
            StringBuilder tokensString = new StringBuilder(20);
            String separator = "";
            for (EGLToken token : tokens) {
                if (token._childTokenList != null) {
                    for (EGLToken childToken : token._childTokenList) {
                        if (token._value.length() > 0) {
                            tokensString.append(separator).append(childToken._value);
                            separator = "/";  //$NON-NLS-1$
                        }
                    }
                } else {
                    if (token._value.length() > 0) {
                        tokensString.append(separator).append(token._value);
                        separator = "/";  //$NON-NLS-1$
                    }
                }
            }
            return tokensString.toString();
        }

        /**
         * Example: validating Comma against Semicolon and CloseBrace reports ", is not valid;
         * expected:;/}". Whether compilation stops depends on what GLCompileError.error does.
         */
        static void validateToken(GLCompileError compileError, EGLToken token, EGLToken... validTokens) throws GLXMLConvertException {
            if (!checkToken(token, validTokens)) {
                compileError.error(token._value + " is not valid; expected:" + getTokenString(validTokens));
            }
        }

        /**
         * Each matching entry calls error, so a token listed twice is reported twice if error
         * returns.
         */
        static void validateTokenNot(GLCompileError compileError, EGLToken token, EGLToken... invalidTokens) throws GLXMLConvertException {
            for (EGLToken invalidToken : invalidTokens) {
                if (token == invalidToken) {
                    compileError.error(token._value + " is not valid");
                }
            }
        }

        /**
         * Null until addToken first runs; because each enum constant is a single instance, added
         * children are seen by every later checkToken and getTokenString call.
         */
        private List<EGLToken> _childTokenList;

        private final boolean  _isOperator;

        private final EGLTokenGroup _tokenGroup;

        private final String         _value;

        private EGLToken(String value, EGLTokenGroup tokenGroup, boolean operator) {
            _value = value;
            _tokenGroup = tokenGroup;
            _isOperator = operator;
            _childTokenList = null;
        }

        void addToken(EGLToken token) {
            if (_childTokenList == null) {
                // Created lazily, so tokens without children keep the null list that checkToken
                // and getTokenString test for.
                _childTokenList = new ArrayList<EGLToken>(20);
            }
            _childTokenList.add(token);
        }

        boolean getIsOperator() {
            return _isOperator;
        }

        EGLTokenGroup getTokenGroup() {
            return _tokenGroup;
        }

        @SuppressWarnings("hiding")
        String getValue() {
            return _value;
        }
    }

    enum EGLTokenGroup {
        BuiltinFunction,

        BuiltinType,

        Delimiter,

        Ident,

        Literal,

        OpAdd,

        OpAssign,

        OpComp,

        OpConj,

        OpIncDec,

        OpMult,

        OpUnary,

        Statement;

        /**
         * Scans every token in declaration order, both to test membership and to build the
         * expected list, joined by ";" from constant names instead of token texts. For Statement a
         * wrong token gives "expected:Do;For;If;Switch;While". Child token lists are not consulted
         * here.
         */
        static void validateToken(GLCompileError compileError, EGLToken token, EGLTokenGroup validTokenGroup) throws GLXMLConvertException {
            boolean found = false;
            String validTokens = "";
            for (EGLToken validToken : EGLToken.values()) {
                if (validToken.getTokenGroup() == validTokenGroup) {
                    // The loop does not stop on a match, so it goes on to collect the complete
                    // list of the group's tokens.
                    found = found || token == validToken;
                    validTokens += (validTokens.length() == 0 ? "" : ";") + validToken.toString();
                }
            }
            if (!found) {
                compileError.error(token._value + " is not valid; expected:" + validTokens);
            }
        }
    }
}
