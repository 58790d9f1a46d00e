/*
 * Builds the methods section of a generated class file. Each added method takes UTF8 name and
 * descriptor constants from the shared constant manager and gets one Code attribute. appendBytes
 * then writes the method count followed by each method's bytes, so methods must be added before
 * appendBytes runs.
 */
package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLByteArray;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLAccessModifier;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLConstantType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLFieldOrMethodType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class GLMethodManager {
 private GLConstantManager _constantManager;
 /**
  * A TreeMap with natural String order, so names match case-sensitively and appendBytes emits
  * methods sorted by name.
  */
 private final Map<String,GLMethod> _methodMap;
 
 /**
  * One method entry; its flags, constants and attribute list are fixed when it is constructed.
  */
 private class GLMethod implements IGLMethod {
  private final int                    _accessFlags;
  private final List<GLMethodAttribute> _attributeList;
  private final IGLConstant            _descriptorConstant;
  private final String                 _name;
  private final IGLConstant            _nameConstant;

  
  /**
   * A Code attribute with a fixed body that always refers to the java.lang.Object <init> ()V
   * method reference built in its constructor, whichever method owns it.
   */
  private class GLMethodAttribute {
   private final IGLConstant            _attributeNameConstant;
   private final IGLConstant            _methodRefConstant;

   private void appendBytes(GLByteArray byteArray) throws GLReflectException {
    byteArray.appendInt(2,_attributeNameConstant.getConstantIndex());
    // appendInt returns where the 4-byte zero placeholder sits; the back-fill after the last write
    // replaces it with the byte count written after it, 17 here (2+2+4+2+2+1+2+2).
    int attributeLengthIndex = byteArray.appendInt(4, 0);
    byteArray.appendInt(2,1);
    byteArray.appendInt(2, 1);
    // Code length 5 covers the two hex bytes, the 2-byte method reference index and the closing
    // hex byte written next.
    byteArray.appendInt(4,5);
    byteArray.appendHex("2ab7");
    byteArray.appendInt(2,_methodRefConstant.getConstantIndex());
    byteArray.appendHex("b1");
    // Per the class file Code attribute layout, these two zero counts are the exception table
    // length and the nested attribute count.
    byteArray.appendInt(2, 0);
    byteArray.appendInt(2, 0);
    // back-fill the attribute length now that the attribute's bytes are known
    byteArray.setInt(attributeLengthIndex, 4, byteArray.getLength()-attributeLengthIndex-4);
   }
   
   private GLMethodAttribute() throws GLReflectException {
    super();
    // Both constants are created here, when the method is built, so their pool indexes can be read
    // later when bytes are appended.
    _attributeNameConstant = _constantManager.addConstant(EGLConstantType.UTF8,"Code");
    _methodRefConstant = _constantManager.addConstant(EGLConstantType.MethodRef,"java.lang", "Object", "<init>", "()V");
   }
  }
  
  /**
   * GLMethod constructor
   * @param name
   * @param returnType
   * @param returnPackageName
   * @param returnClassName
   * @param returnArrayDimensions
   * @param accessModifiers
   * @throws GLReflectException
   */
  private GLMethod(String                name,
                   EGLFieldOrMethodType  returnType,
                   String                returnPackageName,
                   String                returnClassName,
                   int                   returnArrayDimensions,
                   EGLAccessModifier...  accessModifiers)
   throws GLReflectException {
   super();
   _name = name;
   String returnDescriptor = returnType.buildFieldDescriptor(returnPackageName,returnClassName,returnArrayDimensions);
   _nameConstant = _constantManager.findOrCreateConstant(EGLConstantType.UTF8,_name);
   // The parameter list is always empty, so every method built here takes no arguments; a return
   // descriptor D gives the descriptor ()D.
   _descriptorConstant = _constantManager.findOrCreateConstant(EGLConstantType.UTF8,"()"+returnDescriptor);
   _accessFlags = EGLAccessModifier.getAccessFlags(EGLConstantType.MethodRef,accessModifiers);
   _attributeList = Lists.newArrayList();
   // Every method gets exactly one attribute, so the attribute count written by appendBytes is
   // always 1.
   _attributeList.add(new GLMethodAttribute());
  }

  /**
   * Writes four 2-byte values (flags, name index, descriptor index, attribute count) and then each
   * attribute, reading constant indexes at write time.
   */
  private void appendBytes(GLByteArray byteArray) throws GLReflectException {
   byteArray.appendInt(2,_accessFlags);
   byteArray.appendInt(2,_nameConstant.getConstantIndex());
   byteArray.appendInt(2,_descriptorConstant.getConstantIndex());
   byteArray.appendInt(2,_attributeList.size());
   for(GLMethodAttribute methodAttribute : _attributeList) {
    methodAttribute.appendBytes(byteArray);
   }
  }
  
  private String getName() {
   return _name;
  }
  
  @Override
  public String toString() {
   return _name;
  }
  
  private void toStringDetail(List<String> detailList,String prefix,int level) {
   detailList.add(GLUtil.concatString(prefix,level)+_name);
  }
 }
 
 public GLMethodManager(GLConstantManager constantManager) throws GLReflectException {
  super();
  if(constantManager==null) {
   throw new GLReflectException(EGLReflectException.ConstantManagerIsNull);
  }
  _constantManager = constantManager;
  _constantManager = constantManager;
  _methodMap = Maps.newTreeMap();
 }

 /** Add a method to the dynamically created class.
  * @param methodName
  * @param returnType
  * @param returnPackageName
  * @param returnClassName
  * @param returnArrayDimensions
  * @param methodAccessModifiers
  * @return
  * @throws GLReflectException
  */
 IGLMethod addMethod(String methodName,
                     EGLFieldOrMethodType  returnType,
                     String returnPackageName,
                     String returnClassName,
                     int    returnArrayDimensions,
                     EGLAccessModifier... methodAccessModifiers) throws GLReflectException {
  GLMethod result = new GLMethod(methodName,returnType,returnPackageName,returnClassName,returnArrayDimensions,methodAccessModifiers);
  // A name already in the map is replaced, so only the last method added under that name is
  // written.
  _methodMap.put(result.getName(),result);
  return result;
 }
 
 /**
  * Add the bytes for all of the methods that have been added.
  * @param byteArray
  * @throws GLReflectException
  */
 void appendBytes(GLByteArray byteArray) throws GLReflectException {
  // The count and the entries that follow both come from the same map, so they always agree.
  byteArray.appendInt(2,_methodMap.size());
  for(GLMethod method : _methodMap.values()) {
   method.appendBytes(byteArray);
  }
 }
 
 @Override
 public String toString() {
  return "Number of fields:"+_methodMap.size();
 }
 
 void toStringDetail(List<String> detailList,String prefix,int level) {
  // Each method is listed one indentation level below the given level, in name order.
  for(Entry<String,GLMethod> mapEntry : _methodMap.entrySet()) {
   mapEntry.getValue().toStringDetail(detailList,prefix,level+1);
  }
 }
}
