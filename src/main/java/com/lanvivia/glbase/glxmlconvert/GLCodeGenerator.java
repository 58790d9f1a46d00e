package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLOpCode;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;

/**
 * <p>Code generator for the GLXMLConverter compiler.</p>
 */
class GLCodeGenerator {
    static {
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glxmlconvert.GLCodeGenerator");
    }

    private final boolean       _debugLoggingIsOn;
    /**
     * Starts false, so nothing is emitted until setGenerateCode(true); instruction counts and
     * returned locations then stay fixed while generation is off.
     */
    private       boolean       _generateCode;
    private final GLInstructionList _instructionList;

    /**
     * <p>Constructor.</p>
     *
     * @param instructionList to hold the instructions that are generated.
     * @param debugLoggingIsOn indicates whether or not debug logging should be performed
     */
    GLCodeGenerator (
      final GLInstructionList instructionList,
      final boolean        debugLoggingIsOn) {
        _debugLoggingIsOn = debugLoggingIsOn;
        _instructionList = instructionList;
    }

    private void addInstruction (
      final int                sourceLineNumber,
      final EGLOpCode          opCode,
      final Object            ...pars) {
        // With generation off this is a no-op, yet callers still get getNumberOfInstructions() as
        // a location, which then does not advance.
        if (_generateCode) {
            final GLInstruction instruction = new GLInstruction(sourceLineNumber, opCode, pars);
            GLLog.debug(_debugLoggingIsOn,
                        "Generate " + instruction + " at " + getNumberOfInstructions());
            _instructionList.add(instruction);
        }
    }

    /**
     * <p>Generate an Add instruction.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param opAdd determines the type of operation that will be performed
     */
    void generateAdd (
      final int      sourceLineNumber,
      final EGLToken opAdd) {
        addInstruction(sourceLineNumber, EGLOpCode.Add, opAdd);
    }

    /**
     * <p>Generate an instruction that assigns a value to a variable.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param var to modify
     * @param opAssign the assignment operator
     */
    void generateAssign (
      final int      sourceLineNumber,
      final GLVar    var,
      final EGLToken opAssign) {
        addInstruction(sourceLineNumber, EGLOpCode.Assign, var, opAssign);
    }

    /**
     * <p>Generate an instruction to call a builtin function.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param builtinFunctionToken indicates which of the functions is being called
     * @param numberOfPars indicates how many parameters are being passed to the function
     */
    void generateBuiltinFunction (
      final int      sourceLineNumber,
      final EGLToken builtinFunctionToken,
      final int      numberOfPars) {
        addInstruction(sourceLineNumber, EGLOpCode.BuiltinFunction, builtinFunctionToken, numberOfPars);
    }

    /**
     * <p>Generate an instruction to call a method of the conversion definition.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param method the method to call
     * @param numberOfPars indicates how many parameters are being passed to the method
     */
    void generateCall (
      final int      sourceLineNumber,
      final GLMethod method,
      final int      numberOfPars) {
        addInstruction(sourceLineNumber, EGLOpCode.Call, method, numberOfPars);
    }

    /**
     * <p>Generate a comparison instruction.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param opComp the comparison operator
     */
    void generateCompare (
      final int      sourceLineNumber,
      final EGLToken opComp) {
        addInstruction(sourceLineNumber, EGLOpCode.Compare, opComp);
    }

    /**
     * <p>Generate an instruction to jump to a certain location.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param gotoLoc the instruction index to jump to
     * @return the instruction index of the added instruction
     */
    int generateGoto (
      final int sourceLineNumber,
      final int gotoLoc) {
        // The index is taken before adding, so it is the slot of this goto, for later patching
        // through updateGoto; e.g. with 7 instructions it returns 7.
        final int result = getNumberOfInstructions();
        addInstruction(sourceLineNumber, EGLOpCode.Goto, gotoLoc);
        return result;
    }

    /**
     * <p>Generate an instruction to jump to a certain location if the tested value is FALSE.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param loc the instruction index to jump to
     * @return the generated location
     */
    int generateIfFalse (
      final int sourceLineNumber,
      final int loc) {
        final int result = getNumberOfInstructions();
        // Same pattern as generateGoto: the returned index is the location of this IfFalse, so a
        // forward target can be patched once known.
        addInstruction(sourceLineNumber, EGLOpCode.IfFalse, loc);
        return result;
    }

    /**
     * <p>Generate an instruction to jump to a certain location if the tested value is TRUE.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param loc the instruction index to jump to
     * @return the generated location
     */
    int generateIfTrue (
      final int sourceLineNumber,
      final int loc) {
        final int result = getNumberOfInstructions();
        addInstruction(sourceLineNumber, EGLOpCode.IfTrue, loc);
        return result;
    }

    /**
     * <p>Generates an instruction that checks whether a value is in a set of entries.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param numberOfSetEntries number of set entries
     */
    void generateIn (
      final int sourceLineNumber,
      final int numberOfSetEntries) {
        addInstruction(sourceLineNumber, EGLOpCode.In, numberOfSetEntries);
    }

    /**
     * Generate an instruction to increment or decrement a variable.
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param opIncDec the increment or decrement operator
     * @param var to increment or decrement
     */
    void generateIncDec (
      final int      sourceLineNumber,
      final EGLToken opIncDec,
      final GLVar    var) {
        addInstruction(sourceLineNumber, EGLOpCode.IncDec, opIncDec, var);
    }

    /**
     * Generate an operation to load a constant value.
     *
     * @param compileError for reporting compilation errors.
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param constantType must be LiteralNumber or LiteralString, indicating the type of constant that is being loaded
     * @param literalValue constant value to load
     * @throws GLXMLConvertException when error
     */
    void generateLoadConstant (
      final GLCompileError compileError,
      final int          sourceLineNumber,
      final EGLToken     constantType,
      final Object       literalValue)
    throws GLXMLConvertException {
        EGLToken.validateToken(compileError, constantType, EGLToken.LiteralNumber, EGLToken.LiteralString);
        addInstruction(sourceLineNumber, EGLOpCode.LoadConstant, constantType, literalValue);
    }

    /**
     * <p>Generate an instruction to load a variable value.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param var to load
     */
    void generateLoadVar (
      final int   sourceLineNumber,
      final GLVar var) {
        addInstruction(sourceLineNumber, EGLOpCode.LoadVar, var);
    }

    /**
     * <p>Generate a Mult instruction.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param opMult the multiplicative operator
     */
    void generateMult (
      final int      sourceLineNumber,
      final EGLToken opMult) {
        addInstruction(sourceLineNumber, EGLOpCode.Mult, opMult);
    }

    /**
     * <p>Generate a Negate instruction.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     */
    void generateNegate (
      final int sourceLineNumber) {
        addInstruction(sourceLineNumber, EGLOpCode.Negate);
    }

    /**
     * <p>Generate an instruction to pop an item off of the stack.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     */
    void generatePop (final int sourceLineNumber) {
        addInstruction(sourceLineNumber, EGLOpCode.Pop);
    }

    /**
     * <p>Generate a Pop instruction followed by two Push instructions.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     */
    void generatePopPush (final int sourceLineNumber) {
        // Emits exactly three instructions, so any location computed by the caller after this call
        // has advanced by three.
        addInstruction(sourceLineNumber, EGLOpCode.Pop);
        addInstruction(sourceLineNumber, EGLOpCode.Push);
        addInstruction(sourceLineNumber, EGLOpCode.Push);
    }

    /**
     * <p>Generate an instruction to push a variable value onto the stack.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     * @param var to push
     */
    void generatePush (
      final int   sourceLineNumber,
      final GLVar var) {
        addInstruction(sourceLineNumber, EGLOpCode.Push, var);
    }

    /**
     * <p>Generate a return opcode.</p>
     *
     * @param sourceLineNumber line at which this instruction was generated in the source
     */
    void generateReturn (final int sourceLineNumber) {
        addInstruction(sourceLineNumber, EGLOpCode.Return);
    }

    boolean getGenerateCode () {
        return _generateCode;
    }

    /**
     * <p>Return the instruction at the specified location.</p>
     *
     * @param loc to return
     * @return instruction at the specified location
     */
    GLInstruction getInstruction (final long loc) {
        // The long is narrowed to int; values beyond int range wrap before the list lookup.
        return _instructionList.get((int)loc);
    }

    /**
     * <p>Return the number of instructions that have been generated.</p>
     *
     * @return number of instructions that have been generated into the instruction list
     */
    int getNumberOfInstructions () {
        return _instructionList.size();
    }

    private void modifyInstruction (
      final int                updateLoc,
      final EGLOpCode          opCode,
      final Object            ...pars) {
        if (_generateCode) {
            final GLInstruction instruction = getInstruction(updateLoc);
            // A null opcode keeps the existing opcode and only replaces the parameters, as
            // updateGoto relies on.
            if (opCode != null) {
                instruction.setOpCode(opCode);
            }
            // The whole parameter list is replaced, so every parameter must be passed again, not
            // just the changed one.
            instruction.setParValueList(pars);
            setInstruction(updateLoc, instruction);
        }
    }

    /**
     * Turn code generation on or off (off by default).
     *
     * @param generateCode set to true when code should be generated
     */
    void setGenerateCode (final boolean generateCode) {
        _generateCode = generateCode;
    }

    /**
     * <p>Set the instruction at the specified location to the specified instruction.</p>
     *
     * @param loc instruction list location to be set
     * @param instruction value to set the instruction to
     */
    void setInstruction (
      final int                      loc,
      final GLInstruction instruction) {
        _instructionList.set(loc, instruction);
    }

    /**
     * <p>Update a previously generated call at updateLoc so that it calls method; the number of parameters is
     * unchanged.</p>
     *
     * @param updateLoc opcode index of the call that is being updated.
     * @param method the method to call.
     */
    void updateCall (
      final int      updateLoc,
      final GLMethod method) {
        modifyInstruction(updateLoc, null, method, getInstruction(updateLoc).getParValue(1));
    }

    /**
     * <p>Update a previously generated goto at updateLoc so that it goes to the next opcode.</p>
     *
     * @param updateLoc opcode index of the goto that is being updated.
     */
    void updateGoto (
      final int updateLoc) {
        // Targets the next instruction to be generated, e.g. with 12 instructions the goto at
        // updateLoc jumps to 12.
        updateGoto(updateLoc, getNumberOfInstructions());
    }

    /**
     * <p>Update a previously generated goto at updateLoc so that it goes to gotoLoc.</p>
     *
     * @param updateLoc opcode index of the goto that is being updated.
     * @param gotoLoc opcode index that the previous goto will now go to.
     */
    void updateGoto (
      final int updateLoc,
      final int gotoLoc) {
        // Skips the log line only when both locations are 0.
        if (updateLoc > 0 || gotoLoc > 0) {
            GLLog.debug(_debugLoggingIsOn,
                        "Update goto at " + updateLoc + " to go to " + gotoLoc);
        }
        modifyInstruction(updateLoc, null, gotoLoc);
    }
}
