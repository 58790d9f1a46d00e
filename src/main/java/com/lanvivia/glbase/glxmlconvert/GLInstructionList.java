package com.lanvivia.glbase.glxmlconvert;

import com.lanvivia.glbase.gllib.GLLog;

import java.util.ArrayList;

/**
 * List of GL XML machine instructions that have been generated for the current GL XML source being compiled.
 */
public class GLInstructionList
extends ArrayList<GLInstruction> {
    /**
     * <p>Constructor.</p>
     *
     * @param initialCapacity number of initial instruction slots
     */
    public GLInstructionList (final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Dump the list opcodes to the active logger.
     */
    public void dumpInstructions () {
        for (int i = 0; i < size(); ++i) {
            // Each line shows the instruction's index, the same index used by goto targets.
            GLLog.debug(i + ":" + get(i));
        }
    }
}
