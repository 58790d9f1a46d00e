package com.lanvivia.glbase.glxmlconvert;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glxml.GLXML;

import java.util.Map;

/**
 * Use this class to pre-compile conversion definitions and to cache the resulting GLInstructionList objects by name
 * (names are case-insensitive). Cached definitions are applied to GLXML documents using GLExecuter objects.
 */
public class GLXMLConversionDefCache {

    /**
     * Names are looked up case-insensitively, so "Foo" and "foo" share one entry.
     */
    private final Map<String, GLInstructionList> _instructionListMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);

    public GLXMLConversionDefCache() {
    }

    /**
     * Compile a conversion definition (from source code) and add it to the list of ones currently cached.
     * 
     * @param name           The name of this conversion definition
     * @param sourceCode     The conversion source code
     */
    public void addConversionDef(String name, String sourceCode) {
        // Always compiled with debug logging off.
        GLXMLConversionDef conversionDef = GLXMLConversionDef.createConversionDefUsingSourceCode(name, sourceCode, false);
        GLInstructionList instructionList = conversionDef.compile();
        // A failed compile stores null under the name, and the compile error is discarded; the
        // name then reads as missing, and adding it again overwrites the old entry.
        _instructionListMap.put(name, instructionList);
    }

    /**
     * Apply the specified cached definition to the specified GLXML (the GLXML will be modified by the conversion).
     * 
     * @param name           The name of the GLXML conversion definition to apply.
     * @param xml            The XML document that will be converted (it will be modified by the conversion).
     * @param loggingIsOn    Passed to the executer to turn logging on.
     * @param stackLoggingIsOn
     *                       Passed to the executer to turn stack logging on.
     * @throws GLXMLConvertException
     *                       if the conversion definition doesn't exist
     */
    public void applyConversionDef(String name, GLXML xml, boolean loggingIsOn, boolean stackLoggingIsOn) throws GLXMLConvertException {
        final GLInstructionList instructionList = _instructionListMap.get(name);
        if (instructionList == null) {
            throw new GLXMLConvertException("Conversion definition does not exist:" + name);
        }
        // The third argument is always false here.
        GLExecuter executer = new GLExecuter(instructionList, xml, false, loggingIsOn, stackLoggingIsOn);
        executer.execute();
    }

    public void clearCache() {
        _instructionListMap.clear();
    }

    /**
     * Check if the specified conversion definition exists.
     * 
     * @param name           The name of the GLXML conversion definition to check.
     * @return true if the specified conversion definition exists
     */
    public boolean getExists(String name) {
        // Compares to null rather than using containsKey, so a name whose compile failed reports
        // false.
        return _instructionListMap.get(name) != null;
    }
}
