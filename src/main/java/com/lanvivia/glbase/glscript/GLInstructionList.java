/*
 * Holds a compiled script's instructions in order, so an index is an instruction's location, and
 * logs them all at debug level.
 */
package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLLog;

import java.util.ArrayList;

public class GLInstructionList extends ArrayList<GLInstruction> {
   public GLInstructionList(final int initialCapacity) {
      super(initialCapacity);
   }

   public void dumpInstructions() {
      for (int i = 0; i < size(); i++) {
         // Each line is prefixed with its index, the location that Goto and IfFalse parameters
         // refer to.
         GLLog.debug(i + ":" + get(i));
      }
   }
}
