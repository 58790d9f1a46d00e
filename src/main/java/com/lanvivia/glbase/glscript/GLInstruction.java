package com.lanvivia.glbase.glscript;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLOpCode;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;

import java.util.List;

/**
 * Parameters are stored as GLValue; raw objects are wrapped with an unknown type.
 */
class GLInstruction {
   private final int _sourceLineNumber;
   private EGLOpCode _opCode;
   private List<GLValue> _parValueList;

   /**
    * Save an instruction's opCode and parameter values for later use.
    * 
    * @param sourceLineNumber
    *           The line number in the source file that corresponds to this instruction.
    * @param opCode
    *           The instruction's opCode.
    * @param parValues
    *           A collection of values to pass to the instruction when it is executed.
    */
   GLInstruction(final int sourceLineNumber, final EGLOpCode opCode, final Object... parValues) {
      _sourceLineNumber = sourceLineNumber;
      _opCode = opCode;
      _parValueList = null;
      // The list starts null so that setParValueList decides whether one is needed.
      setParValueList(parValues);
   }

   void addParValue(final GLValue parValue) {
      if (_parValueList == null) {
         _parValueList = Lists.newArrayList();
      }
      _parValueList.add(parValue);
   }

   EGLOpCode getOpCode() {
      return _opCode;
   }

   /**
    * Calling this on an instruction with no parameters fails, because the list is null rather than
    * empty.
    */
   GLValue getParValue(final int parValueIndex) {
      return _parValueList.get(parValueIndex);
   }

   List<GLValue> getParValueList() {
      return _parValueList;
   }

   int getSourceLineNumber() {
      return _sourceLineNumber;
   }

   void setOpCode(final EGLOpCode opCode) {
      _opCode = opCode;
   }

   void setParValueList(final Object... values) {
      if ((values == null) || (values.length == 0)) {
         // No parameters leaves a null list, not an empty one; toString and getParValue depend on
         // this.
         _parValueList = null;
      } else {
         if (_parValueList == null) {
            _parValueList = Lists.newArrayListWithCapacity(values.length);
         }
         // The existing list is reused and cleared, so a list returned earlier by getParValueList
         // changes too.
         _parValueList.clear();
         for (final Object value : values) {
            final GLValue parValue;
            if (value instanceof GLValue) {
               parValue = (GLValue) value;
            } else {
               parValue = new GLValue(value, EGLToken.Unknown);
            }
            _parValueList.add(parValue);
         }
      }
   }

   @Override
   public String toString() {
      return _sourceLineNumber + ":" + _opCode.toString() + (_parValueList == null ? "" : " " + _parValueList);
   }
}
