package com.lanvivia.glbase.glxmlconvert;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glxmlconvert.IGLXMLConvertEnums.EGLToken;

import java.util.Map;

/**
 * Scope for variable names.
 */
class GLBlock {
    private final GLBlock       _parentBlock;
    private final Map<String,GLVar> _varMap;

    /**
     * <p>Constructor.</p>
     *
     * @param parentBlock used to find variables declared in outer code blocks.
     */
    GLBlock (final GLBlock parentBlock) {
        _parentBlock = parentBlock;
        // Names are case-insensitive, so "Total" and "total" are the same variable and a second
        // declaration differing only in case is a duplicate.
        _varMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * <p>Add a variable to the variables in this block.</p>
     *
     * @param compileError for reporting compilation errors.
     * @param var variable that is being added
     * @throws GLXMLConvertException when duplicate var
     */
    void addVar (
      final GLCompileError compileError,
      final GLVar          var)
    throws GLXMLConvertException {
        // The lookup walks outer blocks too, so declaring a name already visible from an enclosing
        // block is also treated as a duplicate.
        if (getVar(var.getName()) == null) {
            _varMap.put(var.getName(), var);
        }
        else if (!var.getName().startsWith(GLExecuter.ColumnNamePrefix)) {
            compileError.error("Duplicate variable declaration:" + var.getName());
        }
    }

    GLBlock getParentBlock () {
        return _parentBlock;
    }

    /**
     * Return the specified variable declared in this block or an outer code block.
     *
     * @param varName name of the variable to return.
     * @return specified variable if it has been declared in this block or an outer block; otherwise null
     */
    GLVar getVar (final String varName) {
        GLVar result = _varMap.get(varName);
        if (result == null) {
            if (_parentBlock != null) {
                result = _parentBlock.getVar(varName);
            }
            else if (varName.startsWith(GLExecuter.ColumnNamePrefix)) {
                result = new GLVar(varName, EGLToken.Unknown);
            }
        }
        return result;
    }
}
