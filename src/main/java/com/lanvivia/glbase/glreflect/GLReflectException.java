/*
 * Carries an EGLReflectException code and an optional message as a checked exception. Every
 * constructor funnels into the last one, which builds the message text.
 */
package com.lanvivia.glbase.glreflect;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * <p/>
 * A number of methods throw GLReflectException objects when detailed information about issues with the use of the GLReflect
 * package's methods.
 * 
 */
public class GLReflectException extends Exception{
 private static final long serialVersionUID = 5355705000111008869L;

 static{
  // Runs once when the class loads, registering this class's name with GLLog as a prefix not to
  // log.
  GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glreflect.GLReflectException");
 }
 
 /**
  * Turns a null argument into a ParameterIsNull exception that names the parameter.
  */
 static void validateParameterIsNotNull(String parName,Object parValue) throws GLReflectException {
  if(parValue==null) {
   throw new GLReflectException(EGLReflectException.ParameterIsNull,parName);
  }
 }

 public GLReflectException(EGLReflectException reflectException){
  this(reflectException,null,null);
 }

 public GLReflectException(EGLReflectException reflectException,CharSequence message){
  this(reflectException,message,null);
 }
 
 public GLReflectException(EGLReflectException reflectException,Throwable t){
  this(reflectException,null,t);
 }

 public GLReflectException(EGLReflectException reflectException,CharSequence message,Throwable cause){
  // The message is the code's toString plus ": ", then the message unless it is blank. A null code
  // leaves only the message, and if both are missing the message is an empty string.
  super((reflectException==null?"":reflectException.toString()+": ")+
        (StringUtils.isBlank(message)?"":message.toString()),cause);
 }
}
