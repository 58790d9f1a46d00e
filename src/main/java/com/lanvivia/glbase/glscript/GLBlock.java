package com.lanvivia.glbase.glscript;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;

import java.util.Map;

/**
 * A block's variables are looked up here first and then in each enclosing block, so an inner block
 * can see but not redeclare outer variables.
 */
class GLBlock {
   private final GLBlock _parentBlock;
   private final Map<String, GLVar> _varMap;

   /**
    * This class defines a block of statements in the script being compiled. It can either represent the top-level block for
    * a method or one of the block constructs like an "if", a "for" or a "while".
    * 
    * @param parentBlock
    *           The parent of the new block. If this par is null then this is the top level block for a method.
    */
   GLBlock(final GLBlock parentBlock) {
      _parentBlock = parentBlock;
      // Variable names are case-insensitive, so "Count" and "count" are the same variable and a
      // second declaration is a duplicate.
      _varMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
   }

   /**
    * Add a local variable to the list.
    * 
    * @param compileError
    *           The error handler to use.
    * @param var
    *           The variable to add.
    * @throws GLScriptException
    *            A subclass of Exception that is thrown if a compilation error occurs - that will be if a duplicate variable
    *            is defined.
    */
   void addVar(final GLCompileError compileError, final GLVar var) throws GLScriptException {
      // The lookup includes parent blocks, and at the top level any name with the column prefix
      // resolves, so a column-prefixed name is never stored once it exists anywhere.
      if (getVar(var.getName()) == null) {
         _varMap.put(var.getName(), var);
      } else if (!var.getName().startsWith(GLExecuter.ColumnNamePrefix)) {
         compileError.error("Duplicate variable declaration:" + var.getName());
      }
   }

   /**
    * @return The parent block for this block, or null if this is the top-level block for a method.
    */
   GLBlock getParentBlock() {
      return _parentBlock;
   }

   /**
    * @param varName
    *           The name of the variable to return.
    * @return The variable with the specified name in this block or a parent block. If the variable is not found then null is
    *         returned.
    */
   GLVar getVar(final String varName) {
      GLVar result = _varMap.get(varName);
      if (result == null) {
         if (_parentBlock != null) {
            result = _parentBlock.getVar(varName);
         } else if (varName.startsWith(GLExecuter.ColumnNamePrefix)) {
            result = new GLVar(varName, EGLToken.Unknown);
         }
      }
      return result;
   }
}
