/*
 * Holds one script value, an arbitrary Java object plus the type token it was tagged with, and
 * implements the script's arithmetic, logic, comparison and conversion rules on it. Every operator
 * first unwraps its operands through getValue, so a value that wraps another value behaves as the
 * innermost one. Each side is then converted with asNum, asBoolean or toString, and a new instance
 * is returned, leaving the operands unchanged. Strings take precedence over numbers in add and
 * compareTo, and all other arithmetic is done in BigDecimal.
 */
package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;

public class GLValue
{
   /**
    * Used only by toString for Double data: it prints up to six fraction digits with no trailing
    * zeros, so 3.0 prints as "3" and 1.23456789 as "1.234568".
    */
   private static final DecimalFormat DoubleFormat = new DecimalFormat("#############.######");
   /**
    * Shared empty value: asBoolean gives false, asNum gives zero and toString gives "", so it
    * takes the place of a null reference before any operator sees it.
    */
   static final GLValue NullValue = new GLValue(null,EGLToken.Unknown);
   /**
    * Holds an Integer rather than a BigDecimal, so asNum reaches it through its string form "1"
    * and GLUtil.stringToDec.
    */
   static final GLValue One = new GLValue(Integer.valueOf(1),EGLToken.Num);

   private final Object _dataValue;

   /*
      Unwraps values that hold other values; a null value becomes NullValue.
   */
   private static GLValue getValue(GLValue value)
   {
      final GLValue ret;
      if(value == null) {
         ret = NullValue;
      }
      else if(value._dataValue instanceof GLValue) {
         // Recurses until the data is not itself a value; only a null reference maps to NullValue,
         // and a value holding null data is returned as it is.
         ret = getValue((GLValue)value._dataValue);
      }
      else {
         ret = value;
      }

      return(ret);
   }

   private final EGLToken _typeToken;

   public GLValue(Object value,EGLToken typeToken)
   {
      _dataValue = value;
      _typeToken = typeToken;
   }

   /*
      Concatenates if either side is a string, otherwise adds numerically.
   */
   GLValue add(GLValue value)
   {
      GLValue value1 = getValue(this);
      GLValue value2 = getValue(value);

      final GLValue ret;
      // Either side's data or type token being String is enough, so "a" + 1 gives "a1" and "a" +
      // NullValue gives "a".
      if((value1._dataValue instanceof String) || (value2._dataValue instanceof String) ||
         (value1._typeToken == EGLToken.String) || (value2._typeToken == EGLToken.String)) {
         ret = new GLValue(value1.toString() + value2.toString(),EGLToken.String);
      }
      else {
         // Plain BigDecimal addition keeps full precision, unlike multiply and divide, which round
         // to 16 significant digits.
         final BigDecimal num = value1.asNum().add(value2.asNum());
         ret = new GLValue(num,EGLToken.Num);
      }
      return(ret);
   }

   GLValue and(GLValue value)
   {
      GLValue value1 = getValue(this);
      GLValue value2 = getValue(value);

      // Both operands are already unwrapped, and the result is always tagged Boolean whatever the
      // operand types were.
      boolean val = value1.asBoolean() && value2.asBoolean();
      return(new GLValue(Boolean.valueOf(val),EGLToken.Boolean));
   }

   boolean asBoolean()
   {
      GLValue value = getValue(this);
      final boolean ret;
      // The checks run in this order: Boolean data, then null (false), then string text through
      // GLUtil.stringToBoolean, and only then a numeric non-zero test.
      if(value._dataValue instanceof Boolean) {
         ret = ((Boolean)value._dataValue).booleanValue();
      }
      else if(value._dataValue == null) {
         ret = false;
      }
      else if((value._dataValue instanceof String) || (value._typeToken == EGLToken.String)) {
         ret = GLUtil.stringToBoolean(value.toString());
      }
      else {
         // compareTo ignores scale, so 0.00 counts as false just like 0.
         ret = (value.asNum().compareTo(BigDecimal.ZERO) != 0);
      }
      return(ret);
   }

   int asInt()
   {
      // intValue drops the fraction (2.9 gives 2) and keeps only the low 32 bits on overflow;
      // asLong does the same with 64 bits.
      int ret = getValue(this).asNum().intValue();
      return(ret);
   }

   long asLong()
   {
      long ret = getValue(this).asNum().longValue();
      return(ret);
   }

   private BigDecimal asNum()
   {
      GLValue value = getValue(this);
      final BigDecimal ret;
      if(value._dataValue instanceof BigDecimal) {
         ret = (BigDecimal)value._dataValue;
      }
      else if(value._dataValue == null) {
         ret = BigDecimal.ZERO;
      }
      else {
         // Any other data, such as Double or Integer, is parsed from its toString text, so a
         // Double 2.5 goes through "2.5".
         ret = GLUtil.stringToDec(value.toString());
      }
      return(ret);
   }

   IGLScriptEnums.EGLToken asToken()
      throws GLScriptException
   {
      // Checks the raw data without unwrapping, unlike the operators, and the message names the
      // class that was found instead.
      if(!(_dataValue instanceof IGLScriptEnums.EGLToken)) {
         throw new GLScriptException("Expected token data value; found:" + 
                                     ((_dataValue == null) ? "null" : _dataValue.getClass()));
      }
      IGLScriptEnums.EGLToken ret = (IGLScriptEnums.EGLToken)_dataValue;
      return(ret);
   }

   GLVar asVar()
      throws GLScriptException
   {
      if(!(_dataValue instanceof GLVar)) {
         throw new GLScriptException("Expected variable data value; found:" + 
                                     ((_dataValue == null) ? "null" : _dataValue.getClass()));
      }
      GLVar ret = (GLVar)_dataValue;
      return(ret);
   }

   GLMethod asMethod()
      throws GLScriptException
   {
      if(!(_dataValue instanceof GLMethod)) {
         throw new GLScriptException("Expected method data value; found:" + 
                                     ((_dataValue == null) ? "null" : _dataValue.getClass()));
      }
      GLMethod ret = (GLMethod)_dataValue;
      return(ret);
   }

   /*
      Compares as strings if either side is a string, otherwise numerically.
   */
   int compareTo(GLValue value)
   {
      GLValue value1 = getValue(this);
      GLValue value2 = getValue(value);

      final int cmp;
      if((value1._dataValue instanceof String) || (value2._dataValue instanceof String) ||
         (value1._typeToken == EGLToken.String) || (value2._typeToken == EGLToken.String)) {
         // String order is lexicographic, so "10" sorts before "9"; numeric order uses
         // BigDecimal.compareTo, under which 2.0 equals 2.
         cmp = value1.toString().compareTo(value2.toString());
      }
      else {
         cmp = value1.asNum().compareTo(value2.asNum());
      }
      return(cmp);
   }

   GLValue divide(GLValue value)
   {
      // DECIMAL64 rounds to 16 significant digits, so 1/3 becomes 0.3333333333333333; a zero
      // divisor makes BigDecimal throw ArithmeticException.
      final BigDecimal num = getValue(this).asNum().divide(getValue(value).asNum(),MathContext.DECIMAL64);
      return(new GLValue(num,EGLToken.Num));
   }

   EGLToken getTypeToken()
   {
      return(_typeToken);
   }

   GLValue multiply(GLValue value)
   {
      final BigDecimal num = getValue(this).asNum().multiply(getValue(value).asNum(),MathContext.DECIMAL64);
      return(new GLValue(num,EGLToken.Num));
   }

   /*
      Gives the opposite of a boolean ('!'), otherwise the negative number.
   */
   GLValue negate()
   {
      final GLValue value = getValue(this);
      final GLValue ret;
      // Only Boolean data is flipped; a string such as "true" is treated as a number here.
      if(value._dataValue instanceof Boolean) {
         ret = new GLValue(Boolean.valueOf(!value.asBoolean()),EGLToken.Boolean);
      }
      else {
         ret = new GLValue(value.asNum().negate(),EGLToken.Num);
      }
      return(ret);
   }

   GLValue or(GLValue value)
   {
      GLValue value1 = getValue(this);
      GLValue value2 = getValue(value);

      boolean val = value1.asBoolean() || value2.asBoolean();
      return(new GLValue(Boolean.valueOf(val),EGLToken.Boolean));
   }

   GLValue remainder(GLValue value)
   {
      // The BigDecimal remainder takes the sign of the dividend, so -7 % 3 gives -1, and a zero
      // divisor throws ArithmeticException.
      final BigDecimal num = getValue(this).asNum().remainder(getValue(value).asNum());
      return(new GLValue(num,EGLToken.Num));
   }

   GLValue subtract(GLValue value)
   {
      final BigDecimal num = getValue(this).asNum().subtract(getValue(value).asNum());
      return(new GLValue(num,EGLToken.Num));
   }

   public String toString()
   {
      final String ret;
      // Reads the raw data, so data that is itself a value falls through to that value's own
      // toString.
      if(_dataValue == null) {
         ret = "";
      }
      else if(_dataValue instanceof String) {
         ret = (String)_dataValue;
      }
      else if(_dataValue instanceof Double) {
         ret = DoubleFormat.format(_dataValue);
      }
      else {
         ret = _dataValue.toString();
      }
      return(ret);
   }
}
