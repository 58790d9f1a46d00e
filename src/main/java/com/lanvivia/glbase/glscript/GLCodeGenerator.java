package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLOpCode;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;

/**
 * While code generation is off, every generate and modify call does nothing, but the generate
 * methods that return a location still return the current instruction count.
 */
class GLCodeGenerator {
   static {
      // Keeps this class's own frames out of log call-site reporting.
      GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glscript.GLCodeGenerator");
   }

   private final boolean _debugLoggingIsOn;
   private boolean _generateCode;
   private final GLInstructionList _instructionList;

   /**
    * A GLCodeGenerator obtains instructions from GLParser and adds them to the script's instruction list.
    * 
    * @param instructionList
    *           The instruction list that the instruction are placed into.
    */
   GLCodeGenerator(final GLInstructionList instructionList, final boolean debugLoggingIsOn) {
      _debugLoggingIsOn = debugLoggingIsOn;
      _instructionList = instructionList;
   }

   /**
    * Adds an instruction to the end of the instruction list. This method exists to avoid testing "_generateCode" with every
    * other method that adds an instruction. If the code generator is not "generating" an instruction this method simply does
    * nothing.
    * 
    * @param opCode
    *           The instruction's OpCode.
    * @param pars
    *           An optional list of parameters for the instruction.
    */
   private void addInstruction(final int sourceLineNumber, final EGLOpCode opCode, final Object... pars) {
      if (_generateCode) {
         final GLInstruction instruction = new GLInstruction(sourceLineNumber, opCode, pars);
         GLLog.debug(_debugLoggingIsOn, "Generate " + instruction + " at " + getNumberOfInstructions());
         _instructionList.add(instruction);
      }
   }

   void generateAdd(final int sourceLineNumber, final EGLToken opAdd) {
      addInstruction(sourceLineNumber, EGLOpCode.Add, opAdd);
   }

   void generateAssign(final int sourceLineNumber, final GLVar var, final EGLToken opAssign) {
      addInstruction(sourceLineNumber, EGLOpCode.Assign, var, opAssign);
   }

   void generateBuiltinFunction(final int sourceLineNumber, final EGLToken builtinFunctionToken, final int numberOfPars) {
      addInstruction(sourceLineNumber, EGLOpCode.BuiltinFunction, builtinFunctionToken, numberOfPars);
   }

   /**
    * Generate a call of a script method; the executer pops the numberOfPars argument values into the method's parameters.
    */
   void generateCall(final int sourceLineNumber, final GLMethod method, final int numberOfPars) {
      addInstruction(sourceLineNumber, EGLOpCode.Call, method, numberOfPars);
   }

   void generateCompare(final int sourceLineNumber, final EGLToken opComp) {
      addInstruction(sourceLineNumber, EGLOpCode.Compare, opComp);
   }

   int generateGoto(final int sourceLineNumber, final int loc) {
      // The location is taken before the add, so it is the index the new jump occupies; callers
      // pass it to updateGoto later to patch the target.
      final int result = getNumberOfInstructions();
      addInstruction(sourceLineNumber, EGLOpCode.Goto, loc);
      return result;
   }

   int generateIfFalse(final int sourceLineNumber, final int loc) {
      final int result = getNumberOfInstructions();
      addInstruction(sourceLineNumber, EGLOpCode.IfFalse, loc);
      return result;
   }

   int generateIfTrue(final int sourceLineNumber, final int loc) {
      final int result = getNumberOfInstructions();
      addInstruction(sourceLineNumber, EGLOpCode.IfTrue, loc);
      return result;
   }

   void generateIn(final int sourceLineNumber, final int numberOfSetEntries) {
      addInstruction(sourceLineNumber, EGLOpCode.In, numberOfSetEntries);
   }

   void generateIncDec(final int sourceLineNumber, final EGLToken opIncDec, final GLVar var) {
      addInstruction(sourceLineNumber, EGLOpCode.IncDec, opIncDec, var);
   }

   void generateLoadConstant(final GLCompileError compileError, final int sourceLineNumber, final EGLToken constantType, final Object literalValue) throws GLScriptException {
      EGLToken.validateToken(compileError, constantType, EGLToken.LiteralNumber, EGLToken.LiteralString);
      addInstruction(sourceLineNumber, EGLOpCode.LoadConstant, constantType, literalValue);
   }

   void generateLoadVar(final int sourceLineNumber, final GLVar var) {
      addInstruction(sourceLineNumber, EGLOpCode.LoadVar, var);
   }

   void generateMult(final int sourceLineNumber, final EGLToken opMult) {
      addInstruction(sourceLineNumber, EGLOpCode.Mult, opMult);
   }

   void generateNegate(final int sourceLineNumber) {
      addInstruction(sourceLineNumber, EGLOpCode.Negate);
   }

   void generatePop(final int sourceLineNumber) {
      addInstruction(sourceLineNumber, EGLOpCode.Pop);
   }

   /**
    * Generate a POP/PUSH/PUSH instruction sequence.
    */
   void generatePopPush(final int sourceLineNumber) {
      addInstruction(sourceLineNumber, EGLOpCode.Pop);
      addInstruction(sourceLineNumber, EGLOpCode.Push);
      addInstruction(sourceLineNumber, EGLOpCode.Push);
   }

   void generatePush(final int sourceLineNumber, final GLVar var) {
      addInstruction(sourceLineNumber, EGLOpCode.Push, var);
   }

   void generateReturn(final int sourceLineNumber) {
      addInstruction(sourceLineNumber, EGLOpCode.Return);
   }

   boolean getGenerateCode() {
      return _generateCode;
   }

   /**
    * The long location is cast to int, so values beyond int range wrap instead of failing.
    */
   GLInstruction getInstruction(final long loc) {
      return _instructionList.get((int) loc);
   }

   int getNumberOfInstructions() {
      return _instructionList.size();
   }

   /**
    * Modify an instruction in the instruction list.
    * 
    * @param loc
    *           The instruction number to modify.
    * @param opCode
    *           The opCode to change the instruction to. If this is null then the instruction's opCode is unchanged.
    * @param pars
    *           An optional list of new parameters for the instruction.
    */
   private void modifyInstruction(final int loc, final EGLOpCode opCode, final Object... pars) {
      if (_generateCode) {
         final GLInstruction instruction = getInstruction(loc);
         if (opCode != null) {
            instruction.setOpCode(opCode);
         }
         // The parameter list is always replaced, so a patched jump ends up with exactly the given
         // parameters.
         instruction.setParValueList(pars);
         setInstruction(loc, instruction);
      }
   }

   void setGenerateCode(final boolean generateCode) {
      _generateCode = generateCode;
   }

   void setInstruction(final int loc, final GLInstruction instruction) {
      _instructionList.set(loc, instruction);
   }

   /**
    * Update a "CALL" instruction so that it calls the specified method; the number of parameters is unchanged.
    * 
    * @param updateLoc
    *           The location of the "CALL" to update.
    * @param method
    *           The method to call.
    */
   void updateCall(final int updateLoc, final GLMethod method) {
      modifyInstruction(updateLoc, null, method, getInstruction(updateLoc).getParValue(1));
   }

   /**
    * Update a "GOTO" instruction so that it goes to the next instruction location.
    * 
    * @param updateLoc
    *           The location of the "GOTO" to update.
    */
   void updateGoto(final int updateLoc) {
      updateGoto(updateLoc, getNumberOfInstructions());
   }

   /**
    * Update a "GOTO" instruction with a new location to go to.
    * 
    * @param updateLoc
    *           The location of the "GOTO" to update.
    * @param gotoLoc
    *           The value to update the "GOTO" with.
    */
   void updateGoto(final int updateLoc, final int gotoLoc) {
      // Only the debug message is skipped when both locations are zero; the patch itself still
      // happens.
      if ((updateLoc > 0) || (gotoLoc > 0)) {
         GLLog.debug(_debugLoggingIsOn, "Update goto at " + updateLoc + " to go to " + gotoLoc);
      }
      // A null opcode keeps the existing Goto, IfFalse or IfTrue and changes only its target.
      modifyInstruction(updateLoc, null, gotoLoc);
   }
}
