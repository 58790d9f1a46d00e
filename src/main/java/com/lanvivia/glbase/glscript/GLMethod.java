package com.lanvivia.glbase.glscript;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;

import java.util.List;
import java.util.Map;

class GLMethod {
   private final int _loc;
   private String _name;
   private final List<GLVar> _parameterVarList;
   private final Map<String, GLVar> _parameterVarMap;
   private EGLToken _returnTypeToken;

   /**
    * Create a method object, which defines the logic for the method.
    * 
    * @param loc
    *           The first instruction location for the method.
    */
   GLMethod(final int loc) {
      _loc = loc;
      _name = "";
      _parameterVarList = Lists.newArrayList();
      // Unlike block variables, parameter names are compared case-sensitively here.
      _parameterVarMap = Maps.newTreeMap();
      _returnTypeToken = EGLToken.Unknown;
   }

   /**
    * Adds a parameter var to the method being defined.
    * 
    * @param compileError
    *           The GLCompileError to call if a duplicate parameter variable name is found.
    * @param var
    *           The variable to add.
    * @throws GLScriptException
    *            A subclass of Exception that is thrown if a compilation error occurs - that will be if a duplicate
    *            parameter variable name is found.
    */
   void addParameterVar(final GLCompileError compileError, final GLVar var) throws GLScriptException {
      if (_parameterVarMap.containsKey(var.getName())) {
         // error() always throws, so the duplicate is never added.
         compileError.error("Duplicate parameter declaration:" + var.getName());
      }
      _parameterVarList.add(var);
      _parameterVarMap.put(var.getName(), var);
   }

   int getLoc() {
      return _loc;
   }

   List<GLVar> getParameterVarList() {
      return _parameterVarList;
   }

   String getName() {
      return _name;
   }

   EGLToken getReturnTypeToken() {
      return _returnTypeToken;
   }

   void setName(final String name) {
      _name = name;
   }

   void setReturnTypeToken(final EGLToken typeToken) {
      _returnTypeToken = typeToken;
   }

   @Override
   public String toString() {
      return _name;
   }
}
