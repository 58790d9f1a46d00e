/*
 * Declares DirName, the configuration attribute naming the directory to scan.
 */
package com.lanvivia.glbase.glcss;

import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;

interface IGLCSSEnums {

   public enum EGLCSSConfigAttribute implements IGLXMLAttributeEnum {
      DirName;
   }

}
