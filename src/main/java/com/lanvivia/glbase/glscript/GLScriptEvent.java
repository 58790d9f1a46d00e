package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLValueMap;

/**
 * This class represents a script event. It is a GLValueMap with a name.
 */
public class GLScriptEvent extends GLValueMap {
   private final String _name;

   public GLScriptEvent(final String name) {
      // The flag is passed to GLValueMap unchanged; its meaning is defined there.
      super(false);
      _name = name;
   }

   /**
    * @return This event's name.
    */
   public String getName() {
      return _name;
   }
}
