package com.lanvivia.glbase.glscript;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLOpCode;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLTokenGroup;
import com.lanvivia.glbase.gllib.GLLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class GLParser {

    private final GLCodeGenerator        _codeGenerator;
    private GLBlock                      _currentBlock;
    private boolean                      _debugLoggingIsOn;
    private final GLInstructionList      _instructionList;
    private final Map<String,GLMethod>   _methodMap;
    private final GLCompileError         _compileError;
    private GLScanner                    _scanner;
    private Reader                       _scriptReader;
    private final CharSequence           _sourceCode;
    private final String                 _sourceFilename;

    /**
     * Parse the code
     * 
     * @param filename
     * @param code
     * @param debugLoggingIsOn
     * @return a list of instructions
     * @throws GLScriptException
     */
    static GLInstructionList parse( final String filename,
                                    final CharSequence code,
                                    final boolean debugLoggingIsOn )
        throws GLScriptException
    {
        final GLParser parser = new GLParser(filename,code,debugLoggingIsOn);
        return parser._instructionList;
    }

    /**
     * Constructor
     * 
     * @param filename
     * @param code
     * @param debugLoggingIsOn
     * @throws GLScriptException
     */
    private GLParser( final String filename,
                      final CharSequence code,
                      final boolean debugLoggingIsOn )
        throws GLScriptException
    {
        _sourceFilename = filename;
        _sourceCode = code;
        _debugLoggingIsOn = debugLoggingIsOn;
        _instructionList = new GLInstructionList(500);
        _codeGenerator = new GLCodeGenerator(_instructionList,_debugLoggingIsOn);
        _compileError = new GLCompileError();
        _methodMap = Maps.newTreeMap();
        parse();
    }

    /**
     * Begin a new block
     */
    private void blockBegin() {
        _currentBlock = new GLBlock(_currentBlock);
    }

    /**
     * End the current block
     */
    private void blockEnd() {
        _currentBlock = _currentBlock.getParentBlock();
    }

    /**
     * Create a scanner that looks at either the script code, or a file
     * 
     * @throws GLScriptException
     */
    private void createScanner()
        throws GLScriptException
    {
        // Source code that is empty or only whitespace means the script is read from the named
        // file instead.
        if (StringUtils.isBlank(_sourceCode)) {
            //  No script code - Get the filename of the script
            try {
                // With no filename either, the code follows the same not-found path, so the error
                // message shows null.
                if (_sourceFilename == null) {
                    throw new FileNotFoundException();
                }
                final FileReader fileReader = new FileReader(_sourceFilename);
                _scriptReader = new BufferedReader(fileReader);
            }
            catch (final FileNotFoundException fnfe) {
                throw new GLScriptException(new StringBuilder("Conversion definition file not found:")
                                                    .append(_sourceFilename)
                                                    .toString());
            }
        }
        else {
            _scriptReader = new StringReader(_sourceCode.toString());
        }
        _scanner = new GLScanner(_scriptReader,_compileError,_debugLoggingIsOn);
    }

    /**
     * Parse an expression.
     * 
     * @param conditionalExp If set to "true" a conditional expression will be generated (i.e. return a boolean result)
     * @throws GLScriptException
     */
    private void exp( final boolean conditionalExp )
        throws GLScriptException
    {
        //  Jump around some generated code
        final int expStartLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),0);
        //  For ||/&& generate a goto that we'll update later with the location after the complete expression
        final int expGotoEndOfExpLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),0);
        //  Now we go back to where we jumped from
        _codeGenerator.updateGoto(expStartLoc);
        //  This loop parses a series of <expression> <conjunction> <expression> ...
        EGLToken conjunctionToken;
        do {
            expOpAdd(conditionalExp);
            if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpComp) {
                //  We saw: <expression1><compare>,<expression2>
                final EGLToken comparatorToken = _scanner.getCurrentToken();
                _scanner.loadNextToken();
                expOpAdd(conditionalExp);
                _codeGenerator.generateCompare(_scanner.getCurrentLineNumber(),comparatorToken);
            }
            else if (_scanner.getCurrentToken() == EGLToken.In) {
                expIn();
            }
            conjunctionToken = _scanner.getCurrentToken();
            if (conjunctionToken.getTokenGroup() == EGLTokenGroup.OpConj) {
                if (conjunctionToken == EGLToken.BarBar) {
                    // The value is duplicated before the conditional jump so that it stays on the
                    // stack as the expression's result when the jump is taken.
                    _codeGenerator.generatePopPush(_scanner.getCurrentLineNumber());
                    // For ||, a true operand settles the result, so the remaining operands are
                    // skipped.
                    _codeGenerator.generateIfTrue(_scanner.getCurrentLineNumber(),expGotoEndOfExpLoc);
                }
                else {
                    //  &&
                    _codeGenerator.generatePopPush(_scanner.getCurrentLineNumber());
                    // For &&, a false operand settles the result, so the remaining operands are
                    // skipped.
                    _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(),expGotoEndOfExpLoc);
                }
                _scanner.loadNextToken();
            }
        } while (conjunctionToken.getTokenGroup() == EGLTokenGroup.OpConj);
        //  Update the goto from just before the conjunction loop to go here
        _codeGenerator.updateGoto(expGotoEndOfExpLoc);
    }

    /**
     * Parse the built-in functions
     * 
     * @throws GLScriptException
     */
    private void expBuiltinFunction()
        throws GLScriptException
    {
        _scanner.validateCurrentToken(EGLTokenGroup.BuiltinFunction);
        final EGLToken builtinFunctionToken = _scanner.getCurrentToken();
        _scanner.loadNextToken(EGLToken.OpenParen);
        final int numberOfPars = expList();
        _codeGenerator.generateBuiltinFunction(_scanner.getCurrentLineNumber(),builtinFunctionToken,numberOfPars);
    }

    /**
     * Parse a single factor (i.e. a literal, variable, or other factor
     * 
     * @param conditionalExp
     * @throws GLScriptException
     */
    private void expFactor( final boolean conditionalExp )
        throws GLScriptException
    {
        //  Look for an optional unary operator (+/-)
        EGLToken unaryToken = EGLToken.Plus;
        // A unary operator is held until the factor has been parsed; anything other than '+' then
        // negates the factor's value.
        if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpUnary) {
            unaryToken = _scanner.getCurrentToken();
            _scanner.loadNextToken();
        }
        switch (_scanner.getCurrentToken()) {
            // '!' is only accepted in front of a parenthesised expression, and it is always parsed
            // as non-conditional.
            case ExclamationMark:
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
        }
        if (unaryToken != EGLToken.Plus) {
            _codeGenerator.generateNegate(_scanner.getCurrentLineNumber());
        }
    }

    /**
     * Parse an identifier
     * 
     * @param incDecToken
     * @throws GLScriptException
     */
    private void expFactorIdent( final EGLToken incDecToken )
        throws GLScriptException
    {
        final String varOrMethodName = _scanner.getCurrentTokenString();
        // The lookup happens before advancing, because the name belongs to the current token.
        final GLVar var = _currentBlock.getVar(varOrMethodName);
        // A name that is no variable in scope is a method call, whose pushed result is the value.
        if (var == null) {
            if (incDecToken != EGLToken.Unknown) {
                _compileError.error("Unknown variable name");
            }
            statementMethodCall(varOrMethodName,false);
            return;
        }
        _scanner.loadNextToken();
        // A prefix ++/-- updates the variable before its value is loaded.
        if (incDecToken != EGLToken.Unknown) {
            _codeGenerator.generateIncDec(_scanner.getCurrentLineNumber(),incDecToken,var);
        }
        _codeGenerator.generateLoadVar(_scanner.getCurrentLineNumber(),var);
        // A postfix ++/-- is generated after the load, so the old value is the one used.
        if (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpIncDec) {
            if (incDecToken != EGLToken.Unknown) {
                _compileError.error("++/-- cannot be used both before and after a field");
            }
            _codeGenerator.generateIncDec(_scanner.getCurrentLineNumber(),_scanner.getCurrentToken(),var);
            _scanner.loadNextToken();
        }
    }

    /**
     * Parse a literal factor (literal number/string)
     * 
     * @throws GLScriptException
     */
    private void expFactorLiteral()
        throws GLScriptException
    {
        _scanner.validateCurrentToken(EGLToken.LiteralString,EGLToken.LiteralNumber);
        final Object value =
                             (_scanner.getCurrentToken() == EGLToken.LiteralString) ? _scanner.getCurrentTokenString()
                                                                                   : _scanner.getCurrentTokenDouble();
        _codeGenerator.generateLoadConstant(_compileError,
                                            _scanner.getCurrentLineNumber(),
                                            _scanner.getCurrentToken(),
                                            value);
        _scanner.loadNextToken();
    }

    /**
     * Parse the in() function
     * 
     * @throws GLScriptException
     */
    private void expIn()
        throws GLScriptException
    {
        _scanner.validateCurrentToken(EGLToken.In);
        _scanner.loadNextToken(EGLToken.OpenParen);
        final int numberOfSetEntries = expList();
        _codeGenerator.generateIn(_scanner.getCurrentLineNumber(),numberOfSetEntries);
    }

    /**
     * Parse ++/-- for a field
     * 
     * @param parm
     * @throws GLScriptException
     */
    private void expIncDec( final GLVar parm )
        throws GLScriptException
    {
        GLVar var = parm;
        _scanner.validateCurrentToken(EGLTokenGroup.OpIncDec);
        final EGLToken opIncDec = _scanner.getCurrentToken();
        // With no variable supplied, the operator is a prefix one and must be followed by an
        // identifier. Otherwise the caller has already resolved the variable (postfix form).
        if (var == null) {
            _scanner.loadNextToken(EGLToken.Ident);
            final String varOrMethodName = _scanner.getCurrentTokenString();
            var = _currentBlock.getVar(varOrMethodName);
            if (var == null) {
                _compileError.error("Unknown variable name");
            }
        }
        _codeGenerator.generateIncDec(_scanner.getCurrentLineNumber(),opIncDec,var);
        _scanner.loadNextToken();
    }

    /**
     * Parse a list of expressions separated by commas
     * 
     * @return the number of expressions
     * @throws GLScriptException
     */
    private int expList()
        throws GLScriptException
    {
        // Called while the current token is '(': each pass first steps past '(' or ','. An empty
        // list "()" returns 0.
        int result = 0;
        do {
            _scanner.loadNextToken();
            if (_scanner.getCurrentToken() == EGLToken.CloseParen) {
                break;
            }
            exp(false);
            ++result;
            _scanner.validateCurrentToken(EGLToken.CloseParen,EGLToken.Comma);
        } while (_scanner.getCurrentToken() != EGLToken.CloseParen);
        _scanner.validateCurrentToken(EGLToken.CloseParen);
        // The closing ')' is consumed, so the caller resumes at the next token.
        _scanner.loadNextToken();
        return result;
    }

    /**
     * Parse a + or - expression
     * 
     * @param conditionalExp Set to true if the expression is a conditional (i.e. produces a result of true/false)
     * @throws GLScriptException
     */
    private void expOpAdd( final boolean conditionalExp )
        throws GLScriptException
    {
        expOpMult(conditionalExp);
        // Both loops are left-associative: for example, "a - b - c" is parsed as "(a - b) - c",
        // and * and / bind tighter than + and -.
        while (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpAdd) {
            final EGLToken op = _scanner.getCurrentToken();
            _scanner.loadNextToken();
            expOpMult(conditionalExp);
            _codeGenerator.generateAdd(_scanner.getCurrentLineNumber(),op);
        }
    }

    /**
     * Parse a * or / expression
     * 
     * @param conditionalExp Set to true if the expression is a conditional (i.e. produces a result of true/false)
     * @throws GLScriptException
     */
    private void expOpMult( final boolean conditionalExp )
        throws GLScriptException
    {
        expFactor(conditionalExp);
        while (_scanner.getCurrentToken().getTokenGroup() == EGLTokenGroup.OpMult) {
            final EGLToken op = _scanner.getCurrentToken();
            _scanner.loadNextToken();
            expFactor(conditionalExp);
            _codeGenerator.generateMult(_scanner.getCurrentLineNumber(),op);
        }
    }

    /**
     * Parse an expression enclosed in parenthesis. If the expression is preceded by a '!' the result will be negated
     * (true <-> false)
     * 
     * @param conditionalExp Set to true if the expression is a conditional (i.e. produces a result of true/false)
     * @throws GLScriptException
     */
    private void expParen( final boolean conditionalExp )
        throws GLScriptException
    {
        // For "!(...)", the '!' is skipped and a following '(' is required. The negation is
        // generated after the inner expression.
        final boolean negateExp = (_scanner.getCurrentToken() == EGLToken.ExclamationMark);
        if (negateExp) {
            _scanner.loadNextToken(EGLToken.OpenParen);
        }
        _scanner.validateCurrentToken(EGLToken.OpenParen);
        _scanner.loadNextToken();
        exp(conditionalExp);
        _scanner.validateCurrentToken(EGLToken.CloseParen);
        if (negateExp) {
            _codeGenerator.generateNegate(_scanner.getCurrentLineNumber());
        }
        _scanner.loadNextToken();
    }

    /**
     * Parse a method declaration
     * 
     * @throws GLScriptException
     */
    private void methodDeclaration()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"methodDeclaration");
        // The method's location is the current instruction count, so a call jumps to the first
        // instruction generated for its body.
        final GLMethod method = new GLMethod(_codeGenerator.getNumberOfInstructions());
        _scanner.validateCurrentToken(EGLToken.Num,EGLToken.String,EGLToken.Void);
        method.setReturnTypeToken(_scanner.getCurrentToken());
        _scanner.loadNextToken(EGLToken.Ident);
        method.setName(_scanner.getCurrentTokenString());
        // A later declaration with the same name replaces the earlier entry in the map.
        _methodMap.put(method.getName(),method);
        _scanner.loadNextToken(EGLToken.OpenParen);
        // The parameters are declared in a block around the method's body block, so the body can
        // use them.
        blockBegin();
        EGLToken token;
        do {
            token = _scanner.loadNextToken();
            if (token == EGLToken.CloseParen) {
                break;
            }
            _scanner.validateCurrentToken(EGLTokenGroup.BuiltinType);
            final EGLToken typeToken = _scanner.getCurrentToken();
            _scanner.loadNextToken(EGLToken.Ident);
            final String varName = _scanner.getCurrentTokenString();
            final GLVar var = new GLVar(varName,typeToken);
            method.addParameterVar(_compileError,var);
            _currentBlock.addVar(_compileError,var);
            _scanner.loadNextToken(EGLToken.CloseParen,
                                   EGLToken.Comma);
        } while (_scanner.getCurrentToken() != EGLToken.CloseParen);
        _scanner.loadNextToken(EGLToken.OpenBrace);
        // The return type is passed in so that the body block declares the implicit "result"
        // variable.
        statementBlock(method.getReturnTypeToken());
        blockEnd();
        _codeGenerator.generateReturn(_scanner.getCurrentLineNumber());
    }

    /**
     * Parse the code. The parse consists of two steps:
     * 1) Method names are collected (but code is not generated)
     * 2) Statements are collected (and code is generated).
     * When statements are parsed and an identifier (followed by '(' ) is seen it is a method call.
     * During the first step not all method names are known yet, so unknown method names are only reported during the
     * second step.
     * 
     * @throws GLScriptException
     */
    private void parse()
        throws GLScriptException
    {
        // Two passes over the same source: the first only records method names (no code, no debug
        // logging) so that calls to methods declared later can be checked in the second pass.
        final boolean saveDebugLoggingIsOn = _debugLoggingIsOn;
        _debugLoggingIsOn = false;
        //  Get all of the method names, so that we can check that statements contain known method names
        _codeGenerator.setGenerateCode(false);
        createScanner();
        _compileError.setScanner(_scanner);
        _scanner.loadNextToken();
        while (_scanner.getCurrentToken() != EGLToken.EOF) {
            methodDeclaration();
        }
        // A fresh scanner restarts reading from the first token; when the source comes from a
        // file, the file is opened again.
        createScanner();
        _debugLoggingIsOn = saveDebugLoggingIsOn;
        //  Now get the statements and generate the instructions
        _codeGenerator.setGenerateCode(true);
        // The main method's location is only known after every method is parsed, so this
        // placeholder goto is emitted first and patched once 'main' has been found.
        _codeGenerator.generateGoto(0,0);
        _scanner.loadNextToken();
        while (_scanner.getCurrentToken() != EGLToken.EOF) {
            methodDeclaration();
        }
        final GLMethod mainMethod = _methodMap.get("main");
        if (mainMethod == null) {
            _compileError.error("The 'main' method is missing");
        }
        else {
            // The goto emitted before any method code is patched to jump to 'main'. If 'main' is
            // missing, an error is reported and the goto is never patched.
            _codeGenerator.updateGoto(0,mainMethod.getLoc());
        }
        // A call compiled before its method's declaration holds the first pass's method (location
        // 0), so every call is pointed at the method this pass generated.
        for (int loc = 0; loc < _codeGenerator.getNumberOfInstructions(); loc++) {
            final GLInstruction instruction = _codeGenerator.getInstruction(loc);
            if (instruction.getOpCode() == EGLOpCode.Call) {
                _codeGenerator.updateCall(loc,_methodMap.get(instruction.getParValue(0).toString()));
            }
        }
    }

    /**
     * parse a single statement
     * 
     * @throws GLScriptException
     */
    private void statement()
        throws GLScriptException
    {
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
        }
    }

    /**
     * Parse an assignment
     * 
     * @throws GLScriptException
     */
    private void statementAssign( final GLVar var,
                                  final boolean semicolonTerminates )
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"assignment");
        // An identifier followed by ++/-- is a postfix update used as a statement; no assignment
        // operator is expected.
        if (_scanner.loadNextToken().getTokenGroup() == EGLTokenGroup.OpIncDec) {
            //  i++ or i--
            expIncDec(var);
        }
        else {
            _scanner.validateCurrentToken(EGLTokenGroup.OpAssign);
            final EGLToken opAssign = _scanner.getCurrentToken();
            _scanner.loadNextToken();
            exp(false);
            _codeGenerator.generateAssign(_scanner.getCurrentLineNumber(),var,opAssign);
        }
        if (semicolonTerminates) {
            _scanner.validateCurrentToken(EGLToken.Semicolon);
            _scanner.loadNextToken();
        }
    }

    /**
     * Parse a statement that starts with an identifier. This can be an assignment, i.e. <varname> = <exp>, or a method
     * call, i.e. <methodname>(<parameter list>)
     * 
     * @param semicolonTerminates If set to true then the statement must end with a ";"
     * @throws GLScriptException
     */
    private void statementAssignOrMethodCall( final boolean semicolonTerminates )
        throws GLScriptException
    {
        _scanner.validateCurrentToken(EGLToken.Ident);
        final String varOrMethodName = _scanner.getCurrentTokenString();
        // If the name is not a variable in scope, it is treated as a method call; unknown names
        // are reported only in the second pass.
        final GLVar var = _currentBlock.getVar(varOrMethodName);
        if (var == null) {
            statementMethodCall(varOrMethodName,semicolonTerminates);
            // A call used as a statement drops the result that the method pushed.
            _codeGenerator.generatePop(_scanner.getCurrentLineNumber());
        }
        else {
            statementAssign(var,semicolonTerminates);
        }
    }

    /**
     * Parse a block of statements enclosed in '{','}'
     * 
     * @param methodReturnTypeToken If parsing a method this is the return type, otherwise it is null
     * @throws GLScriptException
     */
    private void statementBlock( final EGLToken methodReturnTypeToken )
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementBlock");
        _scanner.validateCurrentToken(EGLToken.OpenBrace);
        _scanner.loadNextToken();
        blockBegin();
        GLVar resultVar = null;
        if (methodReturnTypeToken != null) {
            //  Every method has a "result" variable
            resultVar = new GLVar("result",methodReturnTypeToken);
            _currentBlock.addVar(_compileError,resultVar);
        }
        statements(EGLToken.CloseBrace);
        _scanner.validateCurrentToken(EGLToken.CloseBrace);
        _scanner.loadNextToken();
        // The block is closed before the push, but resultVar is still held locally, so the push
        // can reference it.
        blockEnd();
        if (methodReturnTypeToken != null) {
            //  Push the method's result
            _codeGenerator.generatePush(_scanner.getCurrentLineNumber(),resultVar);
        }
    }

    /**
     * Parse a series of declarations, i.e. <type> <varname> [=<exp>] [, <varname> [=<exp>]]
     * 
     * @throws GLScriptException
     */
    private void statementDeclaration()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementDeclaration");
        _scanner.validateCurrentToken(EGLTokenGroup.BuiltinType);
        final EGLToken typeToken = _scanner.getCurrentToken();
        //  Now a series of [<varname> [=<exp>]]
        do {
            _scanner.loadNextToken(EGLToken.Ident);
            final String varName = _scanner.getCurrentTokenString();
            final GLVar var = new GLVar(varName,typeToken);
            // Each variable is added to the current block as soon as it is declared, so the
            // initialiser of a later name in the same statement can refer to an earlier one.
            _currentBlock.addVar(_compileError,var);
            _scanner.loadNextToken(EGLToken.Equals,
                                   EGLToken.Comma,
                                   EGLToken.Semicolon);
            if (_scanner.getCurrentToken() == EGLToken.Equals) {
                //  This is an initialized variable
                _scanner.loadNextToken();
                exp(false);
                _codeGenerator.generateAssign(_scanner.getCurrentLineNumber(),var,EGLToken.Equals);
            }
            _scanner.validateCurrentToken(EGLToken.Comma,
                                          EGLToken.Semicolon);
        } while (_scanner.getCurrentToken() == EGLToken.Comma);
        _scanner.validateCurrentToken(EGLToken.Semicolon);
        _scanner.loadNextToken();
    }

    /**
     * Parse a do-while statement
     * 
     * @throws GLScriptException
     */
    private void statementDo()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementDo");
        _scanner.validateCurrentToken(EGLToken.Do);
        // The loop's start location is captured before the body is generated; the do-while
        // condition jumps back to it while it stays true.
        final int doLoc = _codeGenerator.getNumberOfInstructions();
        _scanner.loadNextToken();
        statement();
        _scanner.validateCurrentToken(EGLToken.While);
        _scanner.loadNextToken(EGLToken.OpenParen);
        expParen(true);
        _codeGenerator.generateIfTrue(_scanner.getCurrentLineNumber(),doLoc);
        _scanner.validateCurrentToken(EGLToken.Semicolon);
        _scanner.loadNextToken();
    }

    /**
     * Parse a "for" statement
     * 
     * @throws GLScriptException
     */
    private void statementFor()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementFor");
        _scanner.validateCurrentToken(EGLToken.For);
        _scanner.loadNextToken(EGLToken.OpenParen);
        _scanner.loadNextToken();
        // The init part must be a declaration, and statementDeclaration also consumes its ';'. The
        // update part is parsed without a ';' because ')' ends it.
        blockBegin();
        statementDeclaration();
        final int conditionLoc = _codeGenerator.getNumberOfInstructions();
        exp(true);
        _scanner.validateCurrentToken(EGLToken.Semicolon);
        final int ifFalseLoc = _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(),0);
        // The update part is generated before the body, so it is jumped over on the way in; it
        // runs after the body, and then the condition is tested again.
        final int bodyGotoLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),0);
        final int updateLoc = _codeGenerator.getNumberOfInstructions();
        _scanner.loadNextToken();
        statementAssignOrMethodCall(false);
        _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),conditionLoc);
        _scanner.validateCurrentToken(EGLToken.CloseParen);
        _codeGenerator.updateGoto(bodyGotoLoc);
        _scanner.loadNextToken();
        statement();
        _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),updateLoc);
        _codeGenerator.updateGoto(ifFalseLoc);
        blockEnd();
    }

    /**
     * Parse an if/if-else statement
     * 
     * @throws GLScriptException
     */
    private void statementIf()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementIf");
        _scanner.validateCurrentToken(EGLToken.If);
        _scanner.loadNextToken(EGLToken.OpenParen);
        expParen(true);
        // The jump target is 0 for now; it is patched after the then-statement, or after the
        // else-statement when one is present.
        final int ifFalseLoc = _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(),0);
        statement();
        if (_scanner.getCurrentToken() == EGLToken.Else) {
            // When there is an else, the then-branch ends with a jump over the else-branch.
            final int elseEndLoc = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),0);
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
     * Parse a method call, i.e. <methodname>(<paramlist>)
     * If the statement starting is not followed by '(' then it isn't a method call.
     * 
     * @param methodName
     * @param semicolonTerminates If true there should be a ";" after the method call
     * @throws GLScriptException
     */
    private void statementMethodCall( final String methodName,
                                      final boolean semicolonTerminates )
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"methodCall");
        // Method names are checked only in the second pass, because the first pass has not yet
        // seen every declaration.
        if (_codeGenerator.getGenerateCode()) {
            //  Ensure that the method name is known
            final GLMethod method = _methodMap.get(methodName);
            if (method == null) {
                _compileError.error("Unknown method or variable name");
            }
        }
        try {
            // If the next token is not '(', the scanner's exception is replaced with a clearer
            // compile error.
            _scanner.loadNextToken(EGLToken.OpenParen);
        }
        catch (final GLScriptException se) {
            //  If this happens then assume it was a variable
            _compileError.error("Variable or method call expected");
        }
        final int numberOfPars = expList();
        _codeGenerator.generateCall(_scanner.getCurrentLineNumber(),_methodMap.get(methodName),numberOfPars);
        if (semicolonTerminates) {
            _scanner.validateCurrentToken(EGLToken.Semicolon);
            _scanner.loadNextToken();
        }
    }

    /**
     * Parse a series of statements.
     * Returns when an "endToken" is seen
     * 
     * @param endTokens A series of tokens that can end the series of statements
     * @throws GLScriptException
     */
    private void statements( final EGLToken... endTokens )
        throws GLScriptException
    {
        while (!_scanner.checkCurrentToken(endTokens)) {
            statement();
        }
    }

    /**
     * Parse a switch statement
     * 
     * @throws GLScriptException
     */
    private void statementSwitch()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementSwitch");
        _scanner.validateCurrentToken(EGLToken.Switch);
        // The switch gets its own block so that the hidden "<switchVar>" variable goes out of
        // scope at the closing '}'.
        blockBegin();
        _scanner.loadNextToken(EGLToken.OpenParen);
        expParen(false);
        // The name contains '<' and '>', so script code can never refer to this variable.
        final String varName = "<switchVar>";
        final GLVar switchVar = new GLVar(varName,EGLToken.String);
        _currentBlock.addVar(_compileError,switchVar);
        _codeGenerator.generateAssign(_scanner.getCurrentLineNumber(),
                                      switchVar,
                                      EGLToken.Equals);
        _scanner.validateCurrentToken(EGLToken.OpenBrace);
        _scanner.loadNextToken(EGLToken.Case,
                               EGLToken.CaseRegExp,
                               EGLToken.CloseBrace,
                               EGLToken.Default);
        boolean defaultUsed = false;
        final List<Integer> endOfCaseGotoList = Lists.newArrayList();
        // Parsing stops after the default case; any case that follows it is not parsed by this
        // loop.
        while ((_scanner.getCurrentToken() != EGLToken.CloseBrace) &&
               !defaultUsed) {
            int noMatchGotoLoc;
            _scanner.validateCurrentToken(EGLToken.Case,
                                          EGLToken.CaseRegExp,
                                          EGLToken.Default);
            if (_scanner.getCurrentToken() == EGLToken.Case) {
                noMatchGotoLoc = statementSwitchCase(switchVar,false);
            }
            else if (_scanner.getCurrentToken() == EGLToken.CaseRegExp) {
                noMatchGotoLoc = statementSwitchCase(switchVar,true);
            }
            else {
                defaultUsed = true;
                noMatchGotoLoc = -1;
                _scanner.loadNextToken(EGLToken.Colon);
            }
            _scanner.validateCurrentToken(EGLToken.Colon);
            _scanner.loadNextToken();
            statements(EGLToken.Case,
                       EGLToken.CaseRegExp,
                       EGLToken.CloseBrace,
                       EGLToken.Default);
            // The default case reports -1, so the test skips it. It gets no end jump and no
            // no-match goto to patch.
            if (noMatchGotoLoc > 0) {
                //  This is a "real" case (i.e. not the default)
                //  goto the end of the switch (this will be updated when we reach the end)
                endOfCaseGotoList.add(_codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),-1));
                //  No match for this case: continue with the next case
                _codeGenerator.updateGoto(noMatchGotoLoc);
            }
        }
        _scanner.validateCurrentToken(EGLToken.CloseBrace);
        // Every end-of-case jump is patched to the instruction after the whole switch.
        for (final int gotoLoc : endOfCaseGotoList) {
            _codeGenerator.updateGoto(gotoLoc);
        }
        blockEnd();
        _scanner.loadNextToken();
    }

    /**
     * Parse a case statement
     * 
     * @param switchVar
     * @param useRegExp
     * @return the location of the goto that is taken when no entry matches
     * @throws GLScriptException
     */
    private int statementSwitchCase( final GLVar switchVar,
                                     final boolean useRegExp )
        throws GLScriptException
    {
        // A case may list several comma-separated literals; any match jumps into the case body.
        final List<Integer> ifTrueGotoList = Lists.newArrayList();
        for (boolean moreEntries = true; moreEntries;) {
            _scanner.loadNextToken(EGLToken.LiteralNumber,
                                   EGLToken.LiteralString);
            _codeGenerator.generateLoadVar(_scanner.getCurrentLineNumber(),
                                           switchVar);
            expFactorLiteral();
            _codeGenerator.generateCompare(_scanner.getCurrentLineNumber(),
                                           (useRegExp) ? EGLToken.MatchesIC : EGLToken.Matches);
            ifTrueGotoList.add(_codeGenerator.generateIfTrue(_scanner.getCurrentLineNumber(),0));
            _scanner.validateCurrentToken(EGLToken.Colon,
                                          EGLToken.Comma);
            moreEntries = (_scanner.getCurrentToken() == EGLToken.Comma);
        }
        // When no literal matches, this goto leads to the next case test; the caller patches it
        // once the case body has been generated.
        final int result = _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),0);
        // The jumps taken on a match are patched to land just after the no-match goto, where the
        // case body starts.
        for (final int gotoLoc : ifTrueGotoList) {
            _codeGenerator.updateGoto(gotoLoc);
        }
        return result;
    }

    /**
     * Parse a while statement
     * 
     * @throws GLScriptException
     */
    private void statementWhile()
        throws GLScriptException
    {
        GLLog.debug(_debugLoggingIsOn,"statementWhile");
        _scanner.validateCurrentToken(EGLToken.While);
        _scanner.loadNextToken(EGLToken.OpenParen);
        // The loop start is the condition itself, so each iteration re-evaluates it.
        final int whileLoc = _codeGenerator.getNumberOfInstructions();
        expParen(true);
        final int ifFalseLoc = _codeGenerator.generateIfFalse(_scanner.getCurrentLineNumber(),0);
        statement();
        //  We've seen the statement, go back to check the while statement again
        _codeGenerator.generateGoto(_scanner.getCurrentLineNumber(),whileLoc);
        // A false condition leaves the loop at the instruction after the jump back.
        _codeGenerator.updateGoto(ifFalseLoc);
    }
}
