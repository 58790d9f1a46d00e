package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Create a Map of Method objects which can be invoked using the parameter values that are specified on the call to the {@code invoke}
 * method.
 * 
 * <p/>
 * When using {@link GLReflectMethodMap} objects the "outer class" for any methods that are to be invoked must have one of the following
 * methods defined:
 *
 *      public double invoke_methodName(String p1,double p2); <== this method will be executed when {@code invoke("methodName","p1",p2);} is called 
 *      ...other methods...
 */
public class GLReflectMethodMap<ReturnType> {
    /**
     * Maps method names to Methods of _className. _checkTypes decides whether the return type and
     * argument classes filter the methods loaded.
     */
    private Class<?>[]  _argClasses;
    private boolean     _checkTypes;
    private String      _className;
    private Map<String,Method> _methodMap;
    private String       _methodNamePrefix;
    private Class<?>     _returnClass;
    
    /**
     * Create a new GLReflectMethodMap object
     * @param className
     *    The name of the class that contains the needed/compatible methods
     * @param methodNamePrefix
     *    The String can have zero or more characters 
     */
    public GLReflectMethodMap(String className,String methodNamePrefix) {
     this(className, methodNamePrefix, false, null);
    }
    
    public GLReflectMethodMap(String className,String methodNamePrefix,Class<?> returnType) {
     this(className, methodNamePrefix, true, returnType, null);
    }
    
    
    public GLReflectMethodMap(String className,String methodNamePrefix,Class<?> returnType,Class<?>... argClasses) {
     this(className, methodNamePrefix, true, returnType, argClasses);
    }
    
    public GLReflectMethodMap(String className,String methodNamePrefix,boolean checkTypes,Class<?> returnClass,Class<?>... argClasses) {
     _className        = className;
     _methodNamePrefix = methodNamePrefix;
     _checkTypes       = checkTypes;
     _returnClass      = returnClass;
     _argClasses       = argClasses;
     _methodMap   = Maps.newHashMap();
     loadMethodMap();
    }
    
    
    public Method getMethod(String methodName) {
     return _methodMap.get(methodName);
    }
    
    public Set<String> getMethodNames() {
     return _methodMap.keySet();
    }
    
    public Collection<Method> getValues() {
     return _methodMap.values();
    }
    
    public ReturnType invoke(String methodName,Object invokeAgainst,Object... parameters) throws GLReflectException {
     ReturnType result = null;
     Exception exception = null;
     String exceptionMessage = null;
     try {
      // The prefix is prepended here, so callers pass the short name while map keys hold the full
      // declared name.
      Method method = _methodMap.get(_methodNamePrefix+methodName);
      if(method==null) {
       exceptionMessage = "Method "+_className+"."+_methodNamePrefix+methodName+" not found";
      }
      else {
       result = (ReturnType)method.invoke(invokeAgainst,parameters);
      }
     }
     catch(Exception e) {
      exception = e;
     }
     // A null result is treated as failure, so a method returning null, or void, always ends in
     // InvokeError.
     if(result==null) {
     if(exception==null) {
      if(exceptionMessage==null) {
       exceptionMessage = "Unknown error";
      }
     }
     else if(exception.getCause()==null) {
      exceptionMessage = exception.getMessage();
     }
     else {
      exceptionMessage = exception.getCause().getMessage()+" ("+_className+"."+_methodNamePrefix+methodName+")";
     }
     throw new GLReflectException(EGLReflectException.InvokeError,exceptionMessage,exception);
    }
    return result;
   }
    
  /**
   * Load the method map that is used internally to aid in the whole "invoke" process.
   */
  private void loadMethodMap(){
   // If the class cannot be found, the map stays empty and every invoke reports "not found".
   Class<?> classInstance = GLReflectUtil.getClass(null,_className);
   if(classInstance!=null) {
    for(Method method : classInstance.getDeclaredMethods()){
     String methodName = method.getName();
     // An empty prefix matches every declared method.
     if(methodName.startsWith(_methodNamePrefix)){
      boolean signaturesMatch = true;
      if(_checkTypes) {
       Class<?>[] parameterTypes = method.getParameterTypes();
       if((_returnClass==null && method.getReturnType()!=null)||
          (_returnClass!=null && method.getReturnType()==null) ||
          (!_returnClass.isAssignableFrom(method.getReturnType()))||
          (_argClasses==null && parameterTypes.length>0) ||
          (_argClasses!=null && parameterTypes.length==0)) {
        signaturesMatch = false;
       }
       else if(_argClasses!=null) {
        // Arguments are compared by position: each declared parameter type must accept the given
        // argument class.
        signaturesMatch = parameterTypes.length==_argClasses.length;
        for(int i=0;(i<_argClasses.length) && signaturesMatch;i++) {
         signaturesMatch = parameterTypes[i].isAssignableFrom(_argClasses[i]);
        }
       }
      }
      if(signaturesMatch) {
       _methodMap.put(methodName,method);
      }
     }
    }
   }
  }
  
  /**
   * The key is the full declared name, including the prefix.
   */
  public Method remove(String methodName) {
   return _methodMap.remove(methodName);
  }
}
