package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glscript.IGLScriptEnums.EGLToken;

class GLVar
{
   private final String _name;
   private final EGLToken _typeToken;
   private GLValue _value;

   /*
      Returns the variable's name.
   */
   String getName() {return(_name);}

   /*
      Returns the type token representing the variable's type.
   */
   EGLToken getTypeToken() {return(_typeToken);}

   /*
      Returns the variable's value.
   */
   GLValue getValue() {return(_value);}
   
   GLVar(String name,EGLToken typeToken)
   {
      _name = name;
      _typeToken = typeToken;
      _value = GLValue.NullValue;
   }

   /*
      Stores the value, converting it to the variable's type where possible.
   */
   void setValue(GLValue value)
   {
      // Cleared first so the final check can tell whether any conversion branch assigned a value.
      _value = null;
      if(value == null) {
         _value = GLValue.NullValue;
      }
      else {
         // A matching type token keeps the caller's instance; no copy is made.
         if(value.getTypeToken() == _typeToken) {
            _value = value;
         }
         else {
            if(_typeToken == EGLToken.String) {
               _value = new GLValue(value.toString(),_typeToken);
            }
            else if(_typeToken == EGLToken.Num) {
               if(value.getTypeToken() == EGLToken.String) {
                  // A string value assigned to a num variable.
                  // The value is rebuilt as a Double from its string form.
                  _value = new GLValue(Double.valueOf(GLUtil.stringToDouble(value.toString())),_typeToken);
               }
               else if(value.getTypeToken() == EGLToken.Boolean) {
                  boolean bool = value.asBoolean();
                  // true is stored as 1 and false as 0.
                  _value = new GLValue(Double.valueOf(bool ? 1 : 0),_typeToken);
               }
            }
            else if(_typeToken == EGLToken.Boolean) {
               _value = new GLValue(Boolean.valueOf(value.asBoolean()),_typeToken);
            }
         }
      }

      // Any combination not handled above
      // stores the incoming value unchanged, with its own type token.
      if(_value == null) {
         _value = value;
      }
   }

   public String toString()
   {
      return(_name);
   }
}
