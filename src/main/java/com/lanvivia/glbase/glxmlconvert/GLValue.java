/*
 * Holds one dynamically typed value of the conversion language, pairing a data object with an
 * EGLToken type, and implements its arithmetic, logic, comparison and conversions. A GLValue may
 * wrap another GLValue, so each operation first unwraps both operands through getValue to the
 * innermost one. String data or a String type token makes add and compareTo work on text;
 * otherwise operands are read as BigDecimal through asNum. Both fields are final, so operations
 * return new Num or Boolean values instead of changing an operand.
 */
package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;

@SuppressWarnings("boxing")
public class GLValue {

    /**
     * Used by toString for Double data, with no grouping and at most six fraction digits and no
     * trailing zeros, so 3.0 prints as "3" and 1.23456789 as "1.234568".
     */
    private static final DecimalFormat DoubleFormat  = new DecimalFormat("#############.######");

    /**
     * Get the root GLValue (one whose data value isn't itself a GLValue).
     * 
     * @param value   The GLValue to get the root value for (if its data value is another GLValue, that GLValue is
     *            followed until a non-GLValue data value is reached).
     * @return        NullValue if 'value' is null, otherwise the innermost GLValue.
     */
    private static GLValue getValue(GLValue value) {
        if (value == null) {
            return NullValue;
        } else if (value._dataValue instanceof GLValue) {
            return getValue((GLValue)value._dataValue);
        } else {
            return value;
        }
    }

    /**
     * Shared empty value with null data and the Unknown type, so it reads as 0 from asNum, false
     * from asBoolean and "" from toString.
     */
    final static GLValue NullValue = new GLValue(null, EGLToken.Unknown);

    /**
     * Its data is a boxed Integer, not a BigDecimal, so asNum reaches it by parsing the text "1"
     * with GLUtil.stringToDec.
     */
    final static GLValue One       = new GLValue(1, EGLToken.Num);

    private final Object _dataValue;

    /**
     * The declared type, which can differ from the data's Java class: GLVar stores Double data
     * under Num, and a String token forces text handling even over numeric data.
     */
    private final EGLToken _typeToken;

    public GLValue(Object value, EGLToken typeToken) {
        _dataValue = value;
        _typeToken = typeToken;
    }

    GLValue add(GLValue value) {
        GLValue operand1Value = getValue(this);
        GLValue operand2Value = getValue(value);
        //
        // If either of the operands are strings we treat this as a string concatenation; if not, an addition is done.
        //
        if (operand1Value._dataValue instanceof String || operand2Value._dataValue instanceof String
            || operand1Value._typeToken == EGLToken.String || operand2Value._typeToken == EGLToken.String) {
            // Example: "a" plus the number 1 gives "a1", and a null operand adds "" because it
            // becomes NullValue.
            return new GLValue(new StringBuilder().append(operand1Value.toString()).append(operand2Value.toString())
                .toString(), EGLToken.String);
        } else {
            // Example: 2 plus 3 gives BigDecimal 5 typed Num; no MathContext is applied, so the
            // sum is exact.
            return new GLValue(operand1Value.asNum().add(operand2Value.asNum()), EGLToken.Num);
        }
    }

    GLValue and(GLValue value) {
        return new GLValue(getValue(this).asBoolean() && getValue(value).asBoolean(), EGLToken.Boolean);
    }

    boolean asBoolean() {
        GLValue rootValue = getValue(this);
        // Checks run in order: Java Boolean, then null as false, then text through
        // GLUtil.stringToBoolean, then numbers.
        if (rootValue._dataValue instanceof Boolean) {
            return ((Boolean)rootValue._dataValue).booleanValue();
        } else if (rootValue._dataValue == null) {
            return false;
        } else if (rootValue._dataValue instanceof String || rootValue._typeToken == EGLToken.String) {
            return GLUtil.stringToBoolean(rootValue.toString());
        } else {
            // compareTo ignores scale, so 0.00 counts as false and -0.5 as true.
            return rootValue.asNum().compareTo(BigDecimal.ZERO) == 0 ? false : true;
        }
    }

    int asInt() {
        // intValue drops the fraction, so 2.9 gives 2, and keeps only the low 32 bits of a number
        // too large for an int.
        return getValue(this).asNum().intValue();
    }

    long asLong() {
        return getValue(this).asNum().longValue();
    }

    /**
     * BigDecimal data is returned as is and null reads as zero; any other data, such as Integer or
     * Double, is parsed from its toString text by GLUtil.stringToDec.
     */
    private BigDecimal asNum() {
        GLValue rootValue = getValue(this);
        if (rootValue._dataValue instanceof BigDecimal) {
            return (BigDecimal)rootValue._dataValue;
        } else if (rootValue._dataValue == null) {
            return BigDecimal.ZERO;
        } else {
            return GLUtil.stringToDec(rootValue.toString());
        }
    }

    EGLToken asToken() throws GLXMLConvertException {
        // Unlike the value accessors, asToken, asMethod and asVar inspect this value's own data
        // without unwrapping nested GLValues, and the exception names the class found.
        if (_dataValue instanceof EGLToken) {
            return (EGLToken)_dataValue;
        } else {
            throw new GLXMLConvertException("Expected token data value; found:" + (_dataValue == null ? "null" : _dataValue.getClass()));
        }
    }

    GLMethod asMethod() throws GLXMLConvertException {
        if (_dataValue instanceof GLMethod) {
            return (GLMethod)_dataValue;
        } else {
            throw new GLXMLConvertException("Expected method data value; found:" + (_dataValue == null ? "null" : _dataValue.getClass()));
        }
    }

    GLVar asVar() throws GLXMLConvertException {
        if (_dataValue instanceof GLVar) {
            return (GLVar)_dataValue;
        } else {
            throw new GLXMLConvertException("Expected variable data value; found:" + (_dataValue == null ? "null" : _dataValue.getClass()));
        }
    }

    int compareTo(GLValue value) {
        GLValue operand1Value = getValue(this);
        GLValue operand2Value = getValue(value);
        // A text operand makes this a case-sensitive lexicographic comparison, so "10" sorts
        // before the number 9 because '1' precedes '9'.
        if (operand1Value._dataValue instanceof String || operand2Value._dataValue instanceof String
            || operand1Value._typeToken == EGLToken.String || operand2Value._typeToken == EGLToken.String) {
            String operand1 = operand1Value.toString();
            return operand1.compareTo(operand2Value.toString());
        } else {
            // The numeric comparison ignores scale, so 2.0 equals 2.
            return operand1Value.asNum().compareTo(operand2Value.asNum());
        }
    }

    GLValue divide(GLValue value) {
        // The quotient is rounded to 16 significant digits, so 1/3 gives 0.3333333333333333;
        // BigDecimal throws ArithmeticException on a zero divisor.
        BigDecimal newValue = getValue(this).asNum().divide(getValue(value).asNum(), MathContext.DECIMAL64);
        return new GLValue(newValue, EGLToken.Num);
    }

    EGLToken getTypeToken() {
        return _typeToken;
    }

    GLValue multiply(GLValue value) {
        // The product is rounded to DECIMAL64 as well, unlike add and subtract, which are exact.
        BigDecimal newValue = getValue(this).asNum().multiply(getValue(value).asNum(), MathContext.DECIMAL64);
        return new GLValue(newValue, EGLToken.Num);
    }

    /**
     * Gives the opposite of a boolean ('!'), otherwise the negative number.
     */
    GLValue negate() {
        GLValue rootValue = getValue(this);
        // Only root data that is a Java Boolean is flipped; anything else is negated as a number
        // through asNum.
        if (rootValue._dataValue instanceof Boolean) {
            return new GLValue(!rootValue.asBoolean(), EGLToken.Boolean);
        } else {
            return new GLValue(rootValue.asNum().negate(), EGLToken.Num);
        }
    }

    GLValue or(GLValue value) {
        return new GLValue(getValue(this).asBoolean() || getValue(value).asBoolean(), EGLToken.Boolean);
    }

    GLValue remainder(GLValue value) {
        // BigDecimal's remainder takes the sign of the dividend, so -7 % 3 gives -1; a zero
        // divisor throws ArithmeticException.
        BigDecimal newValue = getValue(this).asNum().remainder(getValue(value).asNum());
        return new GLValue(newValue, EGLToken.Num);
    }

    GLValue subtract(GLValue value) {
        BigDecimal newValue = getValue(this).asNum().subtract(getValue(value).asNum());
        return new GLValue(newValue, EGLToken.Num);
    }

    @Override
    public String toString() {
        // A nested GLValue falls to the last branch and prints its innermost data through its own
        // toString.
        if (_dataValue == null) {
            return "";
        } else if (_dataValue instanceof String) {
            return (String)_dataValue;
        } else if (_dataValue instanceof Double) {
            return DoubleFormat.format(_dataValue);
        } else {
            return _dataValue.toString();
        }
    }
}
