package com.lanvivia.glbase.glreflect;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLByteArray;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLAccessModifier;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLConstantType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLFieldOrMethodType;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLReflectException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used with the GLReflect package to manage fields that are added to dynamically created classes. 
 * <p/>
 * Internally it maintains a map (for quick access/searches) with the field names to the proper {@link GLField} object.
 */
class GLFieldManager {
 /**
  * Shared with GLMethodManager, so names and descriptors used by both become single pool entries
  * where findOrCreateConstant reuses them.
  */
 private GLConstantManager             _constantManager;
 /**
  * Holds the reflective Field objects of the loaded class (filled by loadFieldMap); _glFieldMap
  * holds the fields being defined. The two are only linked by name.
  */
 private Map<String,Field>             _fieldMap;
 private final boolean                 _ignoreCaseInFieldNames;
 private Map<String,GLField>           _glFieldMap;
 
 /**
  * One field_info entry of the class file being built. Its name and descriptor are UTF8 constants
  * in the shared constant manager, so they must exist before the pool is written.
  */
 private class GLField implements IGLField {
  private int                          _accessFlags;
  private final IGLConstant            _descriptorConstant;
  private final String                 _name;
  private final IGLConstant            _nameConstant;
  
  private GLField(String      fieldName,
                  EGLFieldOrMethodType  fieldType,
                  String      classPackageName,
                  String      className,
                  int         arrayDimensions,
                  EGLAccessModifier... fieldAccessModifiers) throws GLReflectException{
   super();
   _name = fieldName;
   String descriptor = fieldType.buildFieldDescriptor(classPackageName,className,arrayDimensions);
   _nameConstant = _constantManager.findOrCreateConstant(EGLConstantType.UTF8,_name);
   _descriptorConstant = _constantManager.findOrCreateConstant(EGLConstantType.UTF8,descriptor);
   // With no modifiers given, the field is made public.
   if(fieldAccessModifiers.length==0) {
    _accessFlags = EGLAccessModifier.getAccessFlags(EGLConstantType.FieldRef,EGLAccessModifier.Public);
   }
   else {
    _accessFlags = EGLAccessModifier.getAccessFlags(EGLConstantType.FieldRef,fieldAccessModifiers);
   }
  }

  /**
   * Writes the class-file field_info layout: access flags, name index, descriptor index and
   * attribute count, each two bytes. The attribute count is always 0, so nothing follows.
   */
  private void appendBytes(GLByteArray byteArray) throws GLReflectException {
   byteArray.appendInt(2,_accessFlags);
   byteArray.appendInt(2,_nameConstant.getConstantIndex());
   byteArray.appendInt(2,_descriptorConstant.getConstantIndex());
   byteArray.appendInt(2,0);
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
 /**
  * A null constant manager is rejected here, so every GLField can rely on _constantManager.
  */
 GLFieldManager(GLConstantManager constantManager,
                boolean ignoreCaseInFieldNames) throws GLReflectException {
  super();
  if(constantManager==null) {
   throw new GLReflectException(EGLReflectException.ConstantManagerIsNull);
  }
  _constantManager = constantManager;
  _ignoreCaseInFieldNames = ignoreCaseInFieldNames;
  _constantManager = constantManager;
  // With ignore-case on, "teamID" and "TEAMID" are one key. This affects duplicate detection,
  // lookups and getFieldNames alike. TreeMap in both cases also fixes the order in which fields
  // are written.
  if(_ignoreCaseInFieldNames) {
   _fieldMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
   _glFieldMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
  }
  else {
   _fieldMap = Maps.newTreeMap();
   _glFieldMap = Maps.newTreeMap();
  }
 }

 /**
  * Add a field to the class that is being created
  * @param fieldName
  * @param fieldType
  * @param classPackageName
  * @param className
  * @param arrayDimensions
  * @param fieldAccessModifiers
  * @return
  */
 IGLField addField(String      fieldName,
                   EGLFieldOrMethodType  fieldType,
                   String      classPackageName,
                   String      className,
                   int         arrayDimensions,
                   EGLAccessModifier... fieldAccessModifiers) throws GLReflectException {
  // The duplicate check uses the map's comparator, so under ignore-case a name differing only in
  // case also fails. It throws before any constant is created, so a rejected name adds nothing to
  // the pool.
  GLField result = _glFieldMap.get(fieldName);
  if(result!=null) {
   throw new GLReflectException(EGLReflectException.DuplicateFieldName,fieldName);
  }
  result = new GLField(fieldName,fieldType,classPackageName,className,arrayDimensions,fieldAccessModifiers);
  _glFieldMap.put(result.getName(),result);
  return result;
 }

 /**
  * Add the bytes required for all of the fields that have been defined
  * @param byteArray
  * @throws GLReflectException
  */
 void appendBytes(GLByteArray byteArray) throws GLReflectException {
  // The field count is written as two bytes, then the entries follow in the map's sorted name
  // order rather than the order they were added.
  byteArray.appendInt(2,_glFieldMap.size());
  for(GLField field : _glFieldMap.values()) {
   field.appendBytes(byteArray);
  }
 }

 /**
  * Does the specified field exist?
  * @param fieldName
  * @return
  */
 boolean fieldExists(String fieldName) {
  // Only checks fields defined through addField, not the loaded Field objects.
  return _glFieldMap.containsKey(fieldName);
 }

 /**
  * Get the Field object associated with the specified field
  * @param fieldName
  * @return
  * @throws GLReflectException
  */
 private Field get(String fieldName) throws GLReflectException{
  // A null or blank name is rejected before lookup, as FieldNameIsNotSet rather than
  // FieldNotFound.
  if(StringUtils.isBlank(fieldName)){
   throw new GLReflectException(EGLReflectException.FieldNameIsNotSet);
  }
  Field result = _fieldMap.get(fieldName);
  if(result==null) {
   throw new GLReflectException(EGLReflectException.FieldNotFound,fieldName);
  }
  return result;
 }

 /**
  * Get the value of the specified field
  * @param object
  * @param fieldName
  * @return
  * @throws GLReflectException
  * @see {@link Field#getBoolean(Object)}
  */
 public boolean getBoolean(Object object,String fieldName)throws GLReflectException{
  boolean result = false;
  try {
   result = _fieldMap.get(fieldName).getBoolean(object);
  } catch (IllegalAccessException iae) {
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }
  return result;
 }

 /**
  * Get the value of the specified field
  * @param object
  * @param fieldName
  * @return
  * @throws GLReflectException
  * @see {@link Field#getDouble(Object)}
  */
 public double getDouble(Object object,String fieldName)throws GLReflectException{
  double result = 0;
  try {
   result = _fieldMap.get(fieldName).getDouble(object);
  } catch (IllegalAccessException iae) {
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }
  return result;
 }

 /**
  * Get the Field object associated with the specified field name
  * @param fieldName
  * @return
  */
 public Field getField(String fieldName) {
  return _fieldMap.get(fieldName);
 }

 /**
  * Get a collection of fields associated with this field manager
  * @return
  */
 public Collection<Field> getFieldCollection() {
  // Returns the live map values, in the map's name order.
  return _fieldMap.values();
 }

 /**
  * Get the names of all of the fields associated with this object
  * @return
  */
 public String[] getFieldNames() {
  // Names of the defined fields, in the map's sorted order.
  return _glFieldMap.keySet().toArray(new String[_glFieldMap.size()]);
 }
 
 /**
  * Get the value of the specified field that is associated with the specified object
  * @param object
  * @param fieldName
  * @return
  * @throws GLReflectException
  * @see {@link Field#getInt(Object)}
  */
 public int getInt(Object object,String fieldName)throws GLReflectException{
  int result = 0;
  try {
   result = _fieldMap.get(fieldName).getInt(object);
  } catch (IllegalAccessException iae) {
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }
  return result;
 }

 /**
  * Get the value of the specified field that is associated with the specified object, returned as a String
  * @param object
  * @param fieldName
  * @return
  * @throws GLReflectException
  */
 public String getString(Object object,String fieldName) throws GLReflectException {
  String result = "";
  try {
   result = _fieldMap.get(fieldName).get(object).toString();
  } catch (IllegalAccessException iae) {
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }
  return result;
 }

 /**
  * Load the field map that is used internally to "cross reference" the field names with the Field objects
  * @param fieldArray
  */
 void loadFieldMap(Field[] fieldArray){
  // Reflective names replace earlier entries with the same key; under ignore-case that includes
  // names differing only in case.
  for(Field f : fieldArray){
   _fieldMap.put(f.getName(),f);
  }
 }

 /**
  * Generate a human readable string that contains the specified object's fields and values
  * @param result
  * @param object
  * @return
  */
 public Appendable objectAsString(Appendable result,Object object){
  // A null Appendable gets a new StringBuilder, so the return value must be used. Output has the
  // form "teamID0:5;teamName0:abc".
  Appendable returning = result;
  if(returning==null){
   returning = new StringBuilder(50);
  }
  boolean firstTime = true;
  for(Field f : _fieldMap.values()){
   try{
    if(firstTime){
     firstTime = false;
    }
    else{
     returning.append(";");
    }
    returning.append(f.getName()+":"+f.get(object));
   }
   catch(IllegalAccessException|IOException e){
   }
  }
  return returning;
 }

 /**
  * Does the assignment of the specified value to {@code object}'s field specified using the specified {@code fieldName}.
  * If the needed field is not of the same type as the value of {@code value} then the needed conversion takes place
  * before setting the value in the field.
  * @param object
  * @param fieldName
  * @param value
  * @throws GLReflectException
  * @see {@link Field#set(Object, Object)}
  */
 public void set(Object object,String fieldName,Object value)throws GLReflectException{
  try{
   Field field = get(fieldName);
   if(value==null){
    field.set(object, field.getType().isPrimitive() ? 0 : null);
   }
   else{
    // Numbers are converted only for int, long and double fields. For example, Integer 7 into a
    // long field becomes 7L, and 2.9 into an int field becomes 2. Any other destination is logged
    // and rejected.
    Class<?> fieldClass = field.getType();
    if(value instanceof Number) {
     if(fieldClass==int.class) {
      field.setInt(object, ((Number)value).intValue());
     }
     else if(fieldClass==long.class) {
      field.setLong(object, ((Number)value).longValue());
     }
     else if(fieldClass==double.class) {
      field.setDouble(object, ((Number)value).doubleValue());
     }
     else {
      GLLog.major("Destination field class:"+fieldClass.getSimpleName()+
                  " Value class:"+value.getClass().getSimpleName());
      throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
     }
    }
    else if(value instanceof Date){
     // A Date subclass field takes the value as is. Otherwise a plain Date with the same
     // millisecond time is assigned.
     if(Date.class.isAssignableFrom(fieldClass)) {
      field.set(object, value);
     }
     else {
      field.set(object, new Date(((Date)value).getTime()));
     }
    }
    else if(value instanceof Calendar){
     // A Calendar is stored as the Date from getTime(), so the field must accept a Date.
     field.set(object,((Calendar)value).getTime());
    }
    else if(fieldClass==String.class && value.getClass()!=String.class) {
     field.set(object, value.toString());
    }
    else {
     field.set(object, value);
    }
   }
  }
  catch(IllegalAccessException iae){
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }  
 }
 
 /**
  * Assigns the specified boolean value to {@code object}'s field specified using the specified {@code fieldName}
  * @param object
  * @param fieldName
  * @param value
  * @throws GLReflectException
  * @see {@link Field#setBoolean(Object,boolean)}
  */
 public void setBoolean(Object object,String fieldName,boolean value)throws GLReflectException{
  try{
   get(fieldName).setBoolean(object,value);
  }
  catch(IllegalAccessException iae){
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }  
 }
 
 /**
  * Assigns the specified double value to {@code object}'s field specified using the specified {@code fieldName}
  * @param object
  * @param fieldName
  * @param value
  * @throws GLReflectException
  * @see {@link Field#setDouble(Object,double)}
  */
 public void setDouble(Object object,String fieldName,double value)throws GLReflectException{
  try{
   get(fieldName).setDouble(object,value);
  }
  catch(IllegalAccessException iae){
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }  
 }
 
 /**
  * Assigns the specified int value to {@code object}'s field specified using the specified {@code fieldName}
  * @param object
  * @param fieldName
  * @param value
  * @throws GLReflectException
  * @see {@link Field#setInt(Object,int)}
  */
 public void setInt(Object object,String fieldName,int value)throws GLReflectException{
  try{
   get(fieldName).setInt(object,value);
  }
  catch(IllegalAccessException iae){
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }  
 }
 
 /**
  * Assigns the specified long value to {@code object}'s field specified using the specified {@code fieldName}
  * @param object
  * @param fieldName
  * @param value
  * @throws GLReflectException
  * @see {@link Field#setLong(Object,long)}
  */
 public void setLong(Object object,String fieldName,long value)throws GLReflectException{
  try{
   get(fieldName).setLong(object,value);
  }
  catch(IllegalAccessException iae){
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }  
 }
 
 /**
  * Assigns the specified String value to {@code object}'s field specified using the specified {@code fieldName}
  * @param object
  * @param fieldName
  * @param value
  * @throws GLReflectException
  */
 public void setString(Object object,String fieldName,String value) throws GLReflectException{
  try{
   get(fieldName).set(object, value);
  }
  catch(IllegalAccessException iae){
   throw new GLReflectException(EGLReflectException.InvalidFieldSetting,fieldName);
  }  
 }
 
 @Override
 public String toString() {
  // Counts only the fields defined through addField.
  return "Number of fields:"+_glFieldMap.size();
 }
 
 /**
  * Each field is listed one level deeper than the level passed in.
  */
 void toStringDetail(List<String> detailList,String prefix,int level) {
  for(Entry<String,GLField> mapEntry : _glFieldMap.entrySet()) {
   mapEntry.getValue().toStringDetail(detailList,prefix,level+1);
  }
 }
}
