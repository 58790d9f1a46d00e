package com.lanvivia.glbase.glxmlconvert;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLOpCode;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;

import java.util.List;

/**
 * <p>Represents a single XML processing machine instruction and the instruction's parameter values.</p>
 */
class GLInstruction {
    private final int      _sourceLineNumber;
    private EGLOpCode      _opCode;
    /**
     * Null, not empty, when the instruction has no parameters; getParValue then throws
     * NullPointerException.
     */
    private List<GLValue>  _parValueList;

    /**
     * <p>Constructor for a GLInstruction (op code).</p>
     *
     * @param sourceLineNumber line in GLBE source code
     * @param opCode op code
     * @param parValues data values for the op code
     */
    GLInstruction (
      final int         sourceLineNumber,
      final EGLOpCode   opCode,
      final Object     ...parValues) {
        super();
        _sourceLineNumber = sourceLineNumber;
        _opCode = opCode;
        _parValueList = null;
        setParValueList(parValues);
    }

    /**
     * <p>Add a par value to the end of the par value list.</p>
     *
     * @param parValue value to add
     */
    void addParValue (final GLValue parValue) {
        if (_parValueList == null) {
            _parValueList = Lists.newArrayList();
        }
        _parValueList.add(parValue);
    }

    EGLOpCode getOpCode () {
        return _opCode;
    }

    /**
     * <p>Return the specified parameter value.</p>
     *
     * @param parValueIndex index of the parameter value to be returned
     * @return par value for the specified zero-based par index
     */
    GLValue getParValue (final int parValueIndex) {
        return _parValueList.get(parValueIndex);
    }

    List<GLValue> getParValueList () {
        return _parValueList;
    }

    /**
     * @return line number in the GL source code that this instruction is associated with
     */
    int getSourceLineNumber () {
        return _sourceLineNumber;
    }

    void setOpCode (final EGLOpCode opCode) {
        _opCode = opCode;
    }

    /**
     * <p>Set the parameter value list for the instruction.</p>
     *
     * @param parValues set of parameters
     *
     * @see com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken
     */
    void setParValueList (final Object ...parValues) {
        // Passing no parameters resets the list to null, dropping any earlier parameters.
        if ((parValues == null) || (parValues.length == 0)) {
            _parValueList = null;
        }
        else {
            if (_parValueList == null) {
                _parValueList = Lists.newArrayListWithCapacity(parValues.length);
            }
            // Reuses the existing list object, so a list obtained earlier from getParValueList
            // sees the new contents.
            _parValueList.clear();
            for (final Object parValue : parValues) {
                GLValue value;
                // Values already wrapped are kept as they are; anything else is wrapped with
                // Unknown type, including a null element.
                if (parValue instanceof GLValue) {
                    value = (GLValue)parValue;
                }
                else {
                    value = new GLValue(parValue, EGLToken.Unknown);
                }
                _parValueList.add(value);
            }
        }
    }

    @Override
    public String toString () {
        return _sourceLineNumber + ":" + _opCode.toString() +
               (_parValueList == null ? "" : (" " + _parValueList));
    }
}
