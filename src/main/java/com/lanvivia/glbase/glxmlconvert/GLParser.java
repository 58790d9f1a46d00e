/*
 * Compiles a conversion definition, taken from the given text or, when that text is blank, from
 * the named file, into a list of p-code instructions by recursive descent. The scanner's current
 * token drives every method, and each parse method returns with the scanner on the first token
 * after its construct. Code is emitted through the code generator, whose instruction count gives
 * jump targets. Forward jumps are emitted with a placeholder target and patched later. The source
 * is scanned twice, first only to fill the method map and then to generate code, after which the
 * jump to "main" and every call are patched.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLOpCode;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLTokenGroup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class GLParser {

    /**
     * Everything happens in the constructor, so the instruction list handed back is the finished
     * result of both passes.
     */
    static GLInstructionList parse(final String sourceFilename,
                                   final CharSequence sourceCode,
                                   final boolean debugLoggingIsOn) throws GLXMLConvertException {
        final GLParser p = new GLParser(sourceFilename, sourceCode, debugLoggingIsOn);
        return p._instructionList;
    }

    private final GLCodeGenerator _codeGenerator;
    /**
     * Replaced by createScanner for each pass, because a reader can only be consumed once.
     */
    private Reader                _conversionDefReader;
    /**
     * Innermost variable scope. It is null until the first blockBegin, so a variable lookup is
     * only valid inside a method declaration.
     */
    private GLBlock               _currentBlock;
    /**
     * Not final because conversionDef switches it off for the first pass and then restores it.
     */
    private boolean               _debugLoggingIsOn;
    private final GLInstructionList _instructionList;
    /**
     * Method name to method, filled by methodDeclaration in both passes. A later declaration with
     * the same name replaces the earlier entry.
     */
    private final Map<String,GLMethod> _methodMap;
    private final GLCompileError  _compileError;
    private GLScanner             _scanner;
    private final CharSequence    _sourceCode;
    private final String          _sourceFilename;

    private GLParser(final String sourceFilename,
                     final CharSequence sourceCode,
                     final boolean debugLoggingIsOn) throws GLXMLConvertException {

        _sourceFilename = sourceFilename;
        _sourceCode = sourceCode;
        _debugLoggingIsOn = debugLoggingIsOn;
        _instructionList = new GLInstructionList(500);
        _codeGenerator = new GLCodeGenerator(_instructionList, _debugLoggingIsOn);
        _compileError = new GLCompileError();
        _methodMap = Maps.newTreeMap();

        // The whole compilation runs here, so a constructed parser already holds its finished
        // instruction list.
        conversionDef();
    }

    /**
     * Pushes a scope whose parent is the current one; each call must be paired with blockEnd,
     * which pops back to that parent.
     */
    private void blockBegin() {

        _currentBlock = new GLBlock(_currentBlock);
    }

    private void blockEnd() {

        _currentBlock = _currentBlock.getParentBlock();
    }

    /**
     * Runs both passes over the source, then patches the entry jump and every call instruction
     * with the method locations from the second pass.
     */
    private void conversionDef() throws GLXMLConvertException {

        // First parse through the conversion definition without generating code, to create a map
        //  of each of the methods that are defined by the conversion definition. This map is
        //  used when generating the actual p-codes.
        final boolean saveDebugLoggingIsOn = _debugLoggingIsOn;
        _debugLoggingIsOn = false;
        _codeGenerator.setGenerateCode(false);

        // A fresh scanner and reader is needed for each pass, since the first pass reads the
        // source to its end.
        createScanner();
        _compileError.setScanner(_scanner);
        _scanner.loadNextToken();
        while (_scanner.getCurrentToken() != EGLToken.EOF) {
            // At top level, only method declarations are accepted until end of file.
            methodDeclaration();
        }
        createScanner();

        // Restore the debugLoggingIsOn flag
        _debugLoggingIsOn = saveDebugLoggingIsOn;
        _codeGenerator.setGenerateCode(true);

        // p-code pos 0 will be a "goto main method".
        // All of the defined methods in the conversion definition are now defined
        //  (from the first pass through the conversion definition data, above)
        //  and we can now go through it again, generating the actual p-codes for
        //  each of the defined methods.
        _codeGenerator.generateGoto(0, 0);

        _scanner.loadNextToken();
        while (_scanner.getCurrentToken() != EGLToken.EOF) {
            methodDeclaration();
        }

        // The lookup is by the exact name "main". Without it, a compile error is reported and
        // instruction 0 keeps its placeholder target.
        final GLMethod mainMethod = _methodMap.get("main");
        if (mainMethod == null) {
            _compileError.error("The 'main' method is missing");
        }
        else {
            _codeGenerator.updateGoto(0, mainMethod.getLoc());
        }
        // A call compiled before its method's declaration holds the first pass's method (location
        // 0), so every call is pointed at the method this pass generated.
        for (int loc = 0; loc < _codeGenerator.getNumberOfInstructions(); loc++) {
            final GLInstruction instruction = _codeGenerator.getInstruction(loc);
            if (instruction.getOpCode() == EGLOpCode.Call) {
                // The method name is taken as the string form of the call's first parameter value,
                // and the call is redirected to the method object registered in the second pass.
                _codeGenerator.updateCall(loc, _methodMap.get(instruction.getParValue(0).toString()));
            }
        }
    }

    /**
     * A blank source text (null, empty or only whitespace, per StringUtils.isBlank) means the file
     * is read instead. A null file name is reported through the same not-found message as a
     * missing file.
     */
    private void createScanner() throws GLXMLConvertException {

        if (StringUtils.isBlank(_sourceCode)) {
            try {
                if (_sourceFilename == null) {
                    throw new FileNotFoundException();
                }
                final FileReader fileReader = new FileReader(_sourceFilename);
                _conversionDefReader = new BufferedReader(fileReader);
            }
            catch (final FileNotFoundException fnfe) {
                throw new GLXMLConvertException("Conversion definition file not found:" + _sourceFilename);
            }
        }
        else
        {
            _conversionDefReader = new StringReader(_sourceCode.toString());
        }
        _scanner = new GLScanner(_conversionDefReader, _compileError, _debugLoggingIsOn);
    }

    /**
     * Parses comparisons joined by || and &&, with short-circuit jumps. The emitted layout is:
     * instruction A is a goto that skips B, B is a goto to the end, then the operands follow. Each
     * || emits IfTrue to B and each && emits IfFalse to B, so one jump target serves every
     * conjunction. For "a || b": [A goto first a] [B goto end] a, PopPush, IfTrue B, b, end.
     */
    private void exp(final boolean conditionalExp) throws GLXMLConvertException {

        final int expStartLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), 0);
        final int expGotoEndOfExpLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), 0);
        // Points A past B, so normal flow enters the first operand and B is reached only by the
        // conditional jumps.
        _codeGenerator.updateGoto(expStartLoc);

        EGLToken conjunctionToken;
        do {
            expOpAdd(conditionalExp);
            // At most one comparison or "in" per conjunct, so "a < b < c" is not parsed as a
            // chain.
            if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpComp) {
                final EGLToken comparatorToken = _scanner.getCurrentToken();
                _scanner.loadNextToken();
                expOpAdd(conditionalExp);
                _codeGenerator.generateCompare(_scanner.getCurrentLineNumber(), comparatorToken);
            }
            else if (_scanner.getCurrentToken() == EGLToken.In) {
                expIn();
            }
            conjunctionToken = _scanner.getCurrentToken();
            if (conjunctionToken.getTokenGroup() == EGLTokenGroup.OpConj) {
                // If doing || we go to the end of the exp if true - if doing
                //  && we go to the end if it is false
                if (conjunctionToken == EGLToken.BarBar) {
                    _codeGenerator.generatePopPush(_scanner.getCurrentLineNumber());
                    _codeGenerator.generateIfTrue(_scanner.getCurrentLineNumber(),
                                                  expGotoEndOfExpLoc);
                }
                else {
                    _codeGenerator.generatePopPush(_scanner.getCurrentLineNumber());
                    _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(),
                                                   expGotoEndOfExpLoc);
                }
                _scanner.loadNextToken();
            }
        }
        while (conjunctionToken.getTokenGroup() == EGLTokenGroup.OpConj);

        // B's target is set only after the last conjunct, so it lands after the whole expression.
        _codeGenerator.updateGoto(expGotoEndOfExpLoc);
    }

    /**
     * Called with the function token current. It requires '(' next, and expList then parses the
     * arguments and consumes ')'. The argument count is passed so the generated instruction knows
     * how many values to take.
     */
    private void expBuiltinFunction() throws GLXMLConvertException {

        _scanner.validateCurrentToken(EGLTokenGroup.BuiltinFunction);
        final EGLToken builtinFunctionToken = _scanner.getCurrentToken();
        _scanner.loadNextToken(EGLToken.OpenParen);
        final int numberOfPars = expList();
        _codeGenerator.generateBuiltinFunction(_scanner.getCurrentLineNumber(),
                                               builtinFunctionToken,
                                               numberOfPars);
    }

    /**
     * Parses an optional unary operator followed by one operand. Any unary token other than Plus
     * causes a negate instruction after the operand's code.
     */
    private void expFactor(final boolean conditionalExp) throws GLXMLConvertException {

        EGLToken unaryToken = EGLToken.Plus;
        if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpUnary) {
            unaryToken = _scanner.getCurrentToken();
            _scanner.loadNextToken();
        }
        switch (_scanner.getCurrentToken()) {
            case ExclamationMark:
                // '!' is only accepted directly before a parenthesised expression, so "!x" without
                // parentheses fails in expParen.
                expParen(false);
                break;
            case Ident:
                expFactorIdent(EGLToken.Unknown);
                break;
            case LiteralNumber:
                expFactorLiteral();
                break;
            case LiteralString:
                expFactorLiteral();
                break;
            case MinusMinus:
                // A prefix ++ or -- must be followed by a name. The name is then parsed with the
                // operator passed along.
                _scanner.loadNextToken(EGLToken.Ident);
                expFactorIdent(EGLToken.MinusMinus);
                break;
            case OpenParen:
                expParen(conditionalExp);
                break;
            case PlusPlus:
                _scanner.loadNextToken(EGLToken.Ident);
                expFactorIdent(EGLToken.PlusPlus);
                break;
            default:
                if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.BuiltinFunction) {
                    expBuiltinFunction();
                }
                else {
                    _compileError.error("Invalid factor in expression");
                }
                break;
        }
        // If a unary op was used we may need to generate the negate p-code
        if (unaryToken != EGLToken.Plus) {
            _codeGenerator.generateNegate(_scanner.getCurrentLineNumber());
        }
    }

    /**
     * Called with the name current. A name that is not a variable falls through to a method call.
     * Otherwise, a prefix inc/dec is emitted before the load and a postfix one after it. So "++x"
     * loads the changed value and "x++" loads the value before the change.
     */
    private void expFactorIdent(EGLToken incDecToken) throws GLXMLConvertException {

        final String varName = _scanner.getCurrentTokenString();
        final GLVar var = _currentBlock.getVar(varName);
        // A name that is no variable in scope is a method call, whose pushed result is the value.
        if (var == null) {
            if (incDecToken != EGLToken.Unknown) {
                _compileError.error("Unknown variable name");
            }
            statementMethodCall(varName, false);
            return;
        }
        _scanner.loadNextToken();

        if (incDecToken != EGLToken.Unknown) {
            _codeGenerator.generateIncDec(_scanner.getCurrentLineNumber(),
                                          incDecToken,
                                          var);
        }
        _codeGenerator.generateLoadVar(_scanner.getCurrentLineNumber(), var);
        if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpIncDec) {
            if (incDecToken != EGLToken.Unknown) {
                // Catches "++x++", where both a prefix and a postfix operator were given.
                _compileError.error("++/-- cannot be used both before and after a field");
            }
            _codeGenerator.generateIncDec(_scanner.getCurrentLineNumber(),
                                          _scanner.getCurrentToken(),
                                          var);
            // Getting here means that we had:  var++
            _scanner.loadNextToken();
        }
    }

    /**
     * String literals carry their text and number literals their double value. The token kind is
     * also passed, so the generator can tell the two apart.
     */
    private void expFactorLiteral() throws GLXMLConvertException {

        _scanner.validateCurrentToken(EGLToken.LiteralString,
                                      EGLToken.LiteralNumber);
        final Object value = (_scanner.getCurrentToken() == EGLToken.LiteralString) ?
                _scanner.getCurrentTokenString() :
                _scanner.getCurrentTokenDouble();
        _codeGenerator.generateLoadConstant(_compileError,
                                            _scanner.getCurrentLineNumber(),
                                            _scanner.getCurrentToken(),
                                            value);
        _scanner.loadNextToken();
    }

    /**
     * Called after the left operand, with "in" current. For "x in (1, 2, 3)" the list yields 3,
     * which tells the generated instruction how many set entries follow the left value.
     */
    private void expIn() throws GLXMLConvertException {

        _scanner.validateCurrentToken(EGLToken.In);
        _scanner.loadNextToken(EGLToken.OpenParen);
        final int numberOfSetEntries = expList();
        _codeGenerator.generateIn(_scanner.getCurrentLineNumber(),
                                  numberOfSetEntries);
    }

    /**
     * Used in two ways. With a known variable, as in "x++" from statementAssign, the operator is
     * current. With null, as in a statement starting "++" or "--", the variable name is read after
     * the operator and looked up here.
     */
    private void expIncDec(final GLVar var) throws GLXMLConvertException {

        GLVar localVar = var;
        _scanner.validateCurrentToken(EGLTokenGroup.OpIncDec);
        final EGLToken opIncDec = _scanner.getCurrentToken();
        if (localVar == null) {
            _scanner.loadNextToken(EGLToken.Ident);
            final String varName = _scanner.getCurrentTokenString();
            localVar = _currentBlock.getVar(varName);
            if (localVar == null) {
                _compileError.error("Unknown variable name");
            }
        }
        _codeGenerator.generateIncDec(_scanner.getCurrentLineNumber(),
                                      opIncDec,
                                      localVar);
        _scanner.loadNextToken();
    }

    /**
     * Entered with '(' current, and each iteration advances past '(' or ','. It returns the number
     * of expressions parsed and leaves the token after ')'. For example, "()" gives 0 and "(a, b)"
     * gives 2.
     */
    private int expList() throws GLXMLConvertException {

        int result = 0;
        do {
            _scanner.loadNextToken();
            if (_scanner.getCurrentToken() != EGLToken.CloseParen) {
                exp(false);
                result++;
                _scanner.validateCurrentToken(EGLToken.CloseParen,
                                              EGLToken.Comma);
            }
        }
        while (_scanner.getCurrentToken() != EGLToken.CloseParen);
        _scanner.validateCurrentToken(EGLToken.CloseParen);
        _scanner.loadNextToken();
        return result;
    }

    /**
     * Addition-level operators bind looser than those in expOpMult and associate left. For "a - b
     * - c", the code is emitted as a, b, sub, c, sub: the operator follows its operands.
     */
    private void expOpAdd(final boolean conditionalExp) throws GLXMLConvertException {

        expOpMult(conditionalExp);
        while (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpAdd) {
            final EGLToken op = _scanner.getCurrentToken();
            _scanner.loadNextToken();
            expOpMult(conditionalExp);
            _codeGenerator.generateAdd(_scanner.getCurrentLineNumber(), op);
        }
    }

    /**
     * Same scheme as expOpAdd one precedence level down, so "a + b * c" emits a, b, c, mul, add.
     */
    private void expOpMult(final boolean conditionalExp) throws GLXMLConvertException {

        expFactor(conditionalExp);
        while (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpMult) {
            final EGLToken op = _scanner.getCurrentToken();
            _scanner.loadNextToken();
            expFactor(conditionalExp);
            _codeGenerator.generateMult(_scanner.getCurrentLineNumber(), op);
        }
    }

    /**
     * Handles "(exp)" and "!(exp)". For the '!' form, the negate is emitted after the inner
     * expression, so it applies to the whole parenthesised value.
     */
    private void expParen(final boolean conditionalExp) throws GLXMLConvertException {

        final boolean origNotFlag = (_scanner.getCurrentToken() == EGLToken.ExclamationMark);
        if (origNotFlag) {
            _scanner.loadNextToken(EGLToken.OpenParen);
        }
        _scanner.validateCurrentToken(EGLToken.OpenParen);
        _scanner.loadNextToken();
        exp(conditionalExp);
        _scanner.validateCurrentToken(EGLToken.CloseParen);
        if (origNotFlag) {
            _codeGenerator.generateNegate(_scanner.getCurrentLineNumber());
        }
        _scanner.loadNextToken();
    }

    /**
     * The method's location is the instruction count before its body, i.e. its first instruction.
     * During the first pass no code is emitted, so those locations are not the final ones, which
     * is why conversionDef patches the calls.
     */
    private void methodDeclaration() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "methodDeclaration");
        final GLMethod method = new GLMethod(_codeGenerator.getNumberOfInstructions());
        // The return type must be num, string or void.
        _scanner.validateCurrentToken(EGLToken.Num,
                                      EGLToken.String,
                                      EGLToken.Void);
        method.setReturnTypeToken(_scanner.getCurrentToken());
        _scanner.loadNextToken(EGLToken.Ident);
        method.setName(_scanner.getCurrentTokenString());
        _methodMap.put(method.getName(), method);
        _scanner.loadNextToken(EGLToken.OpenParen);

        // The parameters are declared in a block around the method's body block, so the body can
        // use them.
        blockBegin();
        EGLToken token;
        // Each iteration reads the token after '(' or ','. An immediate ')' means there are no
        // parameters, and after each parameter only ')' or ',' may follow.
        do {
            token = _scanner.loadNextToken();
            if (token != EGLToken.CloseParen) {
                _scanner.validateCurrentToken(EGLTokenGroup.BuiltinType);
                final EGLToken typeToken = _scanner.getCurrentToken();
                _scanner.loadNextToken(EGLToken.Ident);
                final String varName = _scanner.getCurrentTokenString();
                final GLVar var = new GLVar(varName, typeToken);
                method.addParameterVar(_compileError, var);
                _currentBlock.addVar(_compileError, var);
                _scanner.loadNextToken(EGLToken.CloseParen,
                                       EGLToken.Comma);
            }
        }
        while (_scanner.getCurrentToken() != EGLToken.CloseParen);

        _scanner.loadNextToken(EGLToken.OpenBrace);
        // Every method body declares a "result" variable of the return type, void included, and
        // pushes it at the end. The return value is that variable's final content.
        statementBlock(method.getReturnTypeToken());
        blockEnd();
        // The return follows the result push that statementBlock emitted after the body.
        _codeGenerator.generateReturn(_scanner.getCurrentLineNumber());
    }

    /**
     * Dispatches on the first token of a statement. num, boolean and string begin declarations;
     * void is not accepted here.
     */
    private void statement() throws GLXMLConvertException {

        switch (_scanner.getCurrentToken()) {
            case Do:
                statementDo();
                break;
            case For:
                statementFor();
                break;
            case Ident:
                statementAssignOrMethodCall(true);
                break;
            case If:
                statementIf();
                break;
            case MinusMinus:
                expIncDec(null);
                _scanner.validateCurrentToken(EGLToken.Semicolon);
                _scanner.loadNextToken();
                break;
            case Boolean:
            case Num:
                statementDeclaration();
                break;
            case OpenBrace:
                // A nested block is passed null, so it declares no "result" variable and pushes
                // nothing.
                statementBlock(null);
                break;
            case PlusPlus:
                expIncDec(null);
                _scanner.validateCurrentToken(EGLToken.Semicolon);
                _scanner.loadNextToken();
                break;
            case Semicolon:
                _scanner.loadNextToken();
                break;
            case String:
                statementDeclaration();
                break;
            case Switch:
                statementSwitch();
                break;
            case While:
                statementWhile();
                break;
            default:
                if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.BuiltinFunction) {
                    expBuiltinFunction();
                    _scanner.validateCurrentToken(EGLToken.Semicolon);
                    _scanner.loadNextToken();
                }
                else {
                    _compileError.error("Invalid statement");
                }
                break;
        }
    }

    /**
     * Called with the variable name current. It reads the next token, which is either a postfix ++
     * or --, or an assignment operator followed by an expression whose value is then assigned.
     * semicolonTerminates is false for a for-loop update, where ')' follows instead of ';'.
     */
    private void statementAssign(final GLVar var,
                                 final boolean semicolonTerminates) throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "assignment");
        if (_scanner.loadNextToken().getTokenGroup() == EGLTokenGroup.OpIncDec) {
            expIncDec(var);
        }
        else {
            _scanner.validateCurrentToken(EGLTokenGroup.OpAssign);
            final EGLToken opAssign = _scanner.getCurrentToken();
            _scanner.loadNextToken();
            exp(false);
            _codeGenerator.generateAssign(_scanner.getCurrentLineNumber(),
                                          var,
                                          opAssign);
        }
        if (semicolonTerminates) {
            _scanner.validateCurrentToken(EGLToken.Semicolon);
            _scanner.loadNextToken();
        }
    }

    private void statementAssignOrMethodCall(final boolean semicolonTerminates) throws GLXMLConvertException {

        _scanner.validateCurrentToken(EGLToken.Ident);
        final String varOrMethodName = _scanner.getCurrentTokenString();
        // A variable in scope takes precedence over a method with the same name.
        final GLVar var = _currentBlock.getVar(varOrMethodName);
        if (var == null) {
            statementMethodCall(varOrMethodName, semicolonTerminates);
            // A call used as a statement drops the result that the method pushed.
            _codeGenerator.generatePop(_scanner.getCurrentLineNumber());
        }
        else {
            statementAssign(var, semicolonTerminates);
        }
    }

    /**
     * A non-null return type means this is a method body. The "result" variable then lives in the
     * body's scope, and its push is emitted after the closing brace using the kept variable
     * object.
     */
    private void statementBlock(final EGLToken methodReturnTypeToken) throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementBlock");
        _scanner.validateCurrentToken(EGLToken.OpenBrace);
        _scanner.loadNextToken();
        blockBegin();
        GLVar resultVar = null;

        if (methodReturnTypeToken != null) {
            resultVar = new GLVar("result", methodReturnTypeToken);
            _currentBlock.addVar(_compileError, resultVar);
        }
        statements(EGLToken.CloseBrace);

        _scanner.validateCurrentToken(EGLToken.CloseBrace);
        _scanner.loadNextToken();
        blockEnd();
        if (methodReturnTypeToken != null) {
            _codeGenerator.generatePush(_scanner.getCurrentLineNumber(), resultVar);
        }
    }

    /**
     * Handles "num a = 1, b, c = a;". Each name is added to the current scope before its
     * initializer is parsed. An initializer is compiled as an expression followed by a plain "="
     * assignment.
     */
    private void statementDeclaration() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementDeclaration");
        _scanner.validateCurrentToken(EGLTokenGroup.BuiltinType);
        final EGLToken typeToken = _scanner.getCurrentToken();

        do {
            _scanner.loadNextToken(EGLToken.Ident);
            final String varName = _scanner.getCurrentTokenString();
            final GLVar var = new GLVar(varName, typeToken);
            _currentBlock.addVar(_compileError, var);
            _scanner.loadNextToken(EGLToken.Equals,
                                   EGLToken.Comma,
                                   EGLToken.Semicolon);
            if (_scanner.getCurrentToken() == EGLToken.Equals) {
                _scanner.loadNextToken();
                exp(false);
                _codeGenerator.generateAssign(_scanner.getCurrentLineNumber(), var, EGLToken.Equals);
            }
            _scanner.validateCurrentToken(EGLToken.Comma,
                                          EGLToken.Semicolon);
        }
        while (_scanner.getCurrentToken() == EGLToken.Comma);
        _scanner.validateCurrentToken(EGLToken.Semicolon);
        _scanner.loadNextToken();
    }

    /**
     * The body is emitted from doLoc. The condition follows it, and IfTrue jumps back to doLoc, so
     * the body runs at least once.
     */
    private void statementDo() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementDo");
        _scanner.validateCurrentToken(EGLToken.Do);

        final int doLoc = _codeGenerator.getNumberOfInstructions();
        _scanner.loadNextToken();
        statement();
        _scanner.validateCurrentToken(EGLToken.While);

        _scanner.loadNextToken(EGLToken.OpenParen);
        expParen(true);
        _codeGenerator.generateIfTrue(_scanner.getCurrentLineNumber(), doLoc);

        _scanner.validateCurrentToken(EGLToken.Semicolon);
        _scanner.loadNextToken();
    }

    /**
     * Layout: init; C: condition; IfFalse end; goto body; U: update; goto C; body; goto U; end.
     * The surrounding scope keeps the declared loop variable local to the loop. Because the update
     * is parsed by statementAssignOrMethodCall, it must begin with a name: "i++" works, but "++i"
     * does not.
     */
    private void statementFor() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementFor");
        _scanner.validateCurrentToken(EGLToken.For);
        _scanner.loadNextToken(EGLToken.OpenParen);

        _scanner.loadNextToken();
        // The for-initializer must be a declaration, and it ends with its own semicolon.
        blockBegin();
        statementDeclaration();
        final int conditionLoc = _codeGenerator.getNumberOfInstructions();
        // The condition has no parentheses of its own here; it ends at the ';'.
        exp(true);
        _scanner.validateCurrentToken(EGLToken.Semicolon);
        final int ifFalseLoc = _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(), 0);
        // The update is generated before the body, so it is jumped over on the way in; it runs
        // after the body, and then the condition is tested again.
        final int bodyGotoLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), 0);
        final int updateLoc = _codeGenerator.getNumberOfInstructions();
        _scanner.loadNextToken();
        statementAssignOrMethodCall(false);
        _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), conditionLoc);
        _scanner.validateCurrentToken(EGLToken.CloseParen);
        // The jump over the update now lands on the body, which is parsed next.
        _codeGenerator.updateGoto(bodyGotoLoc);

        _scanner.loadNextToken();
        statement();
        _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), updateLoc);
        // Loop exit lands after the goto back to the update.
        _codeGenerator.updateGoto(ifFalseLoc);
        blockEnd();
    }

    /**
     * Without else, IfFalse lands after the then-statement. With else, a goto over the
     * else-statement is emitted, and IfFalse lands on the else-statement. A nested if parses its
     * own else first, so an else binds to the nearest if.
     */
    private void statementIf() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementIf");
        _scanner.validateCurrentToken(EGLToken.If);
        _scanner.loadNextToken(EGLToken.OpenParen);
        expParen(true);

        final int ifFalseLoc = _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(), 0);
        statement();
        if (_scanner.getCurrentToken() == EGLToken.Else) {

            final int elseEndLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), 0);
            _codeGenerator.updateGoto(ifFalseLoc);

            _scanner.loadNextToken();
            statement();

            _codeGenerator.updateGoto(elseEndLoc);
        }
        else {
            _codeGenerator.updateGoto(ifFalseLoc);
        }
    }

    /**
     * Called with the method name current. The unknown-name check runs only while code is
     * generated, because in the first pass later methods are not yet in the map. The call carries
     * the argument count from expList.
     */
    private void statementMethodCall(final String methodName,
                                     final boolean semicolonTerminates) throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "methodCall");
        if (_codeGenerator.getGenerateCode()) {
            final GLMethod method = _methodMap.get(methodName);
            if (method == null) {
                _compileError.error("Unknown method or variable name");
            }
        }
        try {
            _scanner.loadNextToken(EGLToken.OpenParen);
        } catch (final GLXMLConvertException xmlce) {
            // A name that is neither a variable nor followed by '(' is reported here rather than
            // as a token mismatch.
            _compileError.error("Variable or method call expected");
        }

        final int numberOfPars = expList();
        _codeGenerator.generateCall(_scanner.getCurrentLineNumber(), _methodMap.get(methodName), numberOfPars);
        if (semicolonTerminates) {
            _scanner.validateCurrentToken(EGLToken.Semicolon);
            _scanner.loadNextToken();
        }
    }

    /**
     * Parses statements until the current token is one of the given end tokens. The end token
     * itself is left for the caller.
     */
    private void statements(final EGLToken ...endTokens) throws GLXMLConvertException {

        while (!_scanner.checkCurrentToken(endTokens)) {
            statement();
        }
    }

    /**
     * Stores the switch value in a hidden String-typed variable in its own scope. Each case is
     * then tested in order. A matching case runs its statements and jumps to the end, so there is
     * no fall-through. A failing case jumps on to the next case's tests. After a default, the loop
     * stops, so default has to be the last entry before '}'.
     */
    private void statementSwitch() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementSwitch");
        _scanner.validateCurrentToken(EGLToken.Switch);
        blockBegin();

        _scanner.loadNextToken(EGLToken.OpenParen);
        expParen(false);

        final String varName = "<switchVar>";
        final GLVar switchVar = new GLVar(varName, EGLToken.String);
        _currentBlock.addVar(_compileError, switchVar);
        _codeGenerator.generateAssign(_scanner.getCurrentLineNumber(), switchVar, EGLToken.Equals);

        _scanner.validateCurrentToken(EGLToken.OpenBrace);
        _scanner.loadNextToken(EGLToken.Case,
                               EGLToken.CaseRegExp,
                               EGLToken.CloseBrace,
                               EGLToken.Default);

        boolean defaultUsed = false;

        final List<Integer> endOfCaseGotoList = Lists.newArrayList();
        while (_scanner.getCurrentToken() != EGLToken.CloseBrace &&
               !defaultUsed) {

            int noMatchGotoLoc;
            _scanner.validateCurrentToken(EGLToken.Case, EGLToken.CaseRegExp, EGLToken.Default);

            if (_scanner.getCurrentToken() == EGLToken.Case) {
                noMatchGotoLoc = statementSwitchCase(switchVar, false);
            }
            else if (_scanner.getCurrentToken() == EGLToken.CaseRegExp) {
                noMatchGotoLoc = statementSwitchCase(switchVar, true);
            }
            else {
                // Default case
                defaultUsed = true;
                // -1 marks the default: it has no tests to skip and needs no jump to the end,
                // since it is last.
                noMatchGotoLoc = -1;
                _scanner.loadNextToken(EGLToken.Colon);
            }

            _scanner.validateCurrentToken(EGLToken.Colon);
            _scanner.loadNextToken();
            statements(EGLToken.Case,
                       EGLToken.CaseRegExp,
                       EGLToken.CloseBrace,
                       EGLToken.Default);
            // Only a tested case gets a closing jump to the end of the switch. Its no-match jump
            // then lands just after that closing jump, which is where the next case's tests begin.
            // After the last case, that point is the end of the switch.
            if (noMatchGotoLoc > 0) {
                // Jumping to the end of the switch statement
                endOfCaseGotoList.add(_codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), -1));

                _codeGenerator.updateGoto(noMatchGotoLoc);
            }
        }
        _scanner.validateCurrentToken(EGLToken.CloseBrace);
        // All case-ending jumps are patched together, once the end position after the last case is
        // known.
        for (final int gotoLoc : endOfCaseGotoList) {
            _codeGenerator.updateGoto(gotoLoc);
        }
        blockEnd();
        _scanner.loadNextToken();
    }

    /**
     * Called with "case" or the regexp case token current. For "case 1, 2:" it emits, per entry, a
     * load of the switch variable, the literal, a compare and an IfTrue. The compare uses
     * MatchesIC for the regexp form and Matches otherwise. It then emits one goto for no match,
     * points every IfTrue just past it at the case body, and returns that goto's location.
     */
    private int statementSwitchCase(final GLVar switchVar,
                                    final boolean useRegExp) throws GLXMLConvertException {

        boolean moreEntries;
        final List<Integer> ifTrueGotoList = Lists.newArrayList();

        do {
            // Each pass reads the literal after the case keyword or ','. expFactorLiteral then
            // advances to the ':' or ',' checked below. The ':' is left current for
            // statementSwitch.
            _scanner.loadNextToken(EGLToken.LiteralNumber,
                                   EGLToken.LiteralString);
            _codeGenerator.generateLoadVar(_scanner.getCurrentLineNumber(), switchVar);
            expFactorLiteral();
            _codeGenerator.generateCompare(_scanner.getCurrentLineNumber(),
                                           useRegExp ? EGLToken.MatchesIC : EGLToken.Matches);
            ifTrueGotoList.add(_codeGenerator.generateIfTrue(_scanner.getCurrentLineNumber(), 0));

            _scanner.validateCurrentToken(EGLToken.Colon, EGLToken.Comma);
            moreEntries = (_scanner.getCurrentToken() == EGLToken.Comma);
        }
        while (moreEntries);

        // All case entries failed - jump to where to continue looking for matching case statement,
        //  or the default case-entry
        final int result = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), 0);

        // Jump to here from each of the comparisons above
        for (final int gotoLoc : ifTrueGotoList) {
            _codeGenerator.updateGoto(gotoLoc);
        }
        return result;
    }

    /**
     * whileLoc is taken before the condition, so the goto after the body re-tests it. IfFalse is
     * patched to land after that goto, leaving the loop.
     */
    private void statementWhile() throws GLXMLConvertException {

        GLLog.debug(_debugLoggingIsOn, "statementWhile");
        _scanner.validateCurrentToken(EGLToken.While);
        _scanner.loadNextToken(EGLToken.OpenParen);
        final int whileLoc = _codeGenerator.getNumberOfInstructions();
        expParen(true);

        final int ifFalseLoc = _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(), 0);
        statement();
        _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(), whileLoc);

        _codeGenerator.updateGoto(ifFalseLoc);
    }
}
