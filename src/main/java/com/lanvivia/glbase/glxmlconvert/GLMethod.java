package com.lanvivia.glbase.glxmlconvert;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;

import java.util.List;
import java.util.Map;

/**
 * GL Method that can be executed.
 */
class GLMethod {
    private final int       _loc;
    private String          _name;
    private final List<GLVar> _parameterVarList;
    private final Map<String,GLVar> _parameterVarMap;
    private EGLToken        _returnTypeToken;

    /**
     * <p>Constructor.</p>
     *
     * @param loc instruction location that will be executed when this method is called
     */
    GLMethod (final int loc) {
        _loc = loc;
        _name = "";
        _parameterVarList = Lists.newArrayList();
        // Unlike block variables, parameter names are case-sensitive here, so "a" and "A" are two
        // parameters.
        _parameterVarMap = Maps.newTreeMap();
        _returnTypeToken = EGLToken.Unknown;
    }

    /**
     * <p>Add a parameter variable to the list of parameters for this method.</p>
     *
     * @param compileError for reporting compilation errors.
     * @param var parameter variable to add
     * @throws GLXMLConvertException when the parameter has already been declared
     */
    void addParameterVar (
      final GLCompileError compileError,
      final GLVar          var)
    throws GLXMLConvertException {
        // error always throws, so the list and map are not updated for a duplicate.
        if (_parameterVarMap.containsKey(var.getName())) {
            compileError.error("Duplicate parameter declaration:" + var.getName()); //NON-NLS
        }
        // The list keeps declaration order, which the map does not.
        _parameterVarList.add(var);
        _parameterVarMap.put(var.getName(), var);
    }

    int getLoc () {
        return _loc;
    }

    List<GLVar> getParameterVarList () {
        return _parameterVarList;
    }

    String getName () {
        return _name;
    }

    EGLToken getReturnTypeToken () {
        return _returnTypeToken;
    }

    void setName (final String name) {
        _name = name;
    }

    void setReturnTypeToken (final EGLToken typeToken) {
        _returnTypeToken = typeToken;
    }

    @Override
    public String toString () {
        return _name;
    }
}
