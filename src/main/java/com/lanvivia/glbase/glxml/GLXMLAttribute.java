/*
 * Holds a single XML attribute as a name and a string value, with typed constructors that store
 * booleans as "Y" or "N" and numbers as plain text. The typed accessors parse the stored text back
 * through GLUtil and fall back to a given default. Names that GLXMLUtil rejects are replaced with
 * generated "A" names drawn from a shared counter. The shared NullAttribute sentinel ignores both
 * setters.
 */
package com.lanvivia.glbase.glxml;

import com.lanvivia.glbase.gllib.GLUtil;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class GLXMLAttribute {

    /**
     * AtomicInteger gives concurrent setName calls distinct numbers, and the first generated name
     * is "A1000".
     */
    private static AtomicInteger       _nextGeneratedSeq   = new AtomicInteger(1000);
    public static final GLXMLAttribute NullAttribute       = new GLXMLAttribute();

    private String                     _name;
    private CharSequence               _value;

    public GLXMLAttribute() {
        this("", "");
    }

    public GLXMLAttribute(String name, BigDecimal value) {
        // toPlainString avoids exponent notation, so a value of 1E+3 is stored as "1000".
        this(name, value.toPlainString());
    }

    public GLXMLAttribute(String name, boolean value) {
        this(name, value ? "Y" : "N");
    }

    public GLXMLAttribute(String name, long value) {
        this(name, String.valueOf(value));
    }

    public GLXMLAttribute(String name, CharSequence value) {
        setName(name);
        setValue(value);
    }

    public void appendToSB(StringBuilder xmlSB) {
        // Output has the form name='value'; only the value is escaped, with the name written as
        // is.
        xmlSB.append(_name)
            .append("='")
            .append(GLXMLUtil.escapeAttributeValue(_value))
            .append("'");
    }

    public boolean asBoolean() {
        return asBoolean(false);
    }

    /**
     * The no-argument forms default to false, BigDecimal.ZERO, 0 and 0L.
     */
    public boolean asBoolean(boolean defaultValue) {
        return GLUtil.stringToBoolean(_value, defaultValue);
    }

    public BigDecimal asDec() {
        return asDec(BigDecimal.ZERO);
    }

    public BigDecimal asDec(BigDecimal defaultValue) {
        return GLUtil.stringToDec(_value, defaultValue);
    }

    public int asInt() {
        return asInt(0);
    }

    public int asInt(int defaultValue) {
        return GLUtil.stringToInt(_value, defaultValue);
    }

    public long asLong() {
        return asLong(0);
    }

    public long asLong(long defaultValue) {
        return GLUtil.stringToLong(_value, defaultValue);
    }

    public String asString() {
        return _value == null ? "" : _value.toString();
    }

    public String asString(String defaultValue) {
        // Only the sentinel yields the default; an ordinary attribute with an empty value still
        // returns "".
        return this == NullAttribute ? defaultValue : (_value == null ? "" : _value.toString());
    }

    public String getName() {
        return _name;
    }

    /** If the caller supplied name is not a valid attribute name then a generated 'A###' name is used, followed by '_' and the name with disallowed characters replaced by '_'. */
    public void setName(CharSequence attributeName) {
        // This guard keeps the shared sentinel unchanged once the class is initialised.
        if (this != NullAttribute) {
            String localName;
            if (GLXMLUtil.isAValidAttributeName(attributeName)) {
                localName = attributeName.toString();
            } else {
                // A rejected name such as "a b", with the counter at 1003, becomes "A1003_a_b"; a
                // blank name becomes just "A1003". Either way the counter advances.
                localName = "A" + _nextGeneratedSeq.getAndIncrement();
                if (!StringUtils.isBlank(attributeName)) {
                    localName += "_";
                    for (int chIndex = 0; chIndex < attributeName.length(); ++chIndex) {
                        final char ch = attributeName.charAt(chIndex);
                        // Only ASCII letters, digits, '_', '-' and ':' are kept, so non-ASCII
                        // letters are also turned into '_'.
                        if ((ch >= 'A') && (ch <= 'Z') || (ch >= 'a') && (ch <= 'z') || (ch >= '0') && (ch <= '9') || (ch == '_') || (ch == '-') || (ch == ':')) {
                            localName += ch;
                        } else {
                            localName += '_';
                        }
                    }
                }
            }
            _name = localName;
        }
    }

    public void setValue(CharSequence value) {
        if (this != NullAttribute) {
            // A null value is stored as "", and converting to a String means later edits to a
            // caller's StringBuilder do not change the stored value.
            _value = (value == null ? "" : value.toString());
        }
    }

    @Override
    public String toString() {
        // Debug form "name->value", with the value not escaped.
        return _name + "->" + _value;
    }
}
