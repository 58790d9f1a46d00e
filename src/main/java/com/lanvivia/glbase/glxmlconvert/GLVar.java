/*
 * Holds a named variable with a declared type and converts each assigned GLValue toward that type,
 * so later reads get data matching the declared type wherever a conversion exists.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;

class GLVar {

    private final String         _name;

    private final EGLToken _typeToken;

    /**
     * Starts as GLValue.NullValue, and setValue never leaves it null.
     */
    private GLValue              _value;

    String getName() {
        return _name;
    }

    EGLToken getTypeToken() {
        return _typeToken;
    }

    GLValue getValue() {
        return _value;
    }

    GLVar(String name, EGLToken typeToken) {
        _name = name;
        _typeToken = typeToken;
        _value = GLValue.NullValue;
    }

    void setValue(GLValue value) {
        // Clearing first marks that no conversion branch has run, which the check at the end
        // relies on.
        _value = null;
        if (value == null) {
            _value = GLValue.NullValue;
        } else if (value.getTypeToken() == _typeToken) {
            _value = value;
        } else if (_typeToken == EGLToken.String) {
            // A value assigned to a string variable becomes its printed text, e.g. BigDecimal 5
            // becomes "5".
            _value = new GLValue(value.toString(), _typeToken);
        } else if (_typeToken == EGLToken.Num) {
            // Reached only when the variable is Num and the value's type differs; a String value
            // is parsed as a number.
            if (value.getTypeToken() == EGLToken.String) {
                _value = new GLValue(GLUtil.stringToDouble(value.toString()), _typeToken);
            } else if (value.getTypeToken() == EGLToken.Boolean) {
                // true becomes Double 1.0, which GLValue's Double formatting prints as "1".
                _value = new GLValue(new Double(value.asBoolean() ? 1 : 0), _typeToken);
            }
        } else if (_typeToken == EGLToken.Boolean) {
            _value = new GLValue(new Boolean(value.asBoolean()), _typeToken);
        }
        // Unhandled combinations keep the value as
        // given with its own type token.
        if (_value == null) {
            _value = value;
        }
    }

    @Override
    public String toString() {
        return _name;
    }
}
