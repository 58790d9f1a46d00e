package com.lanvivia.glbase.glxml;

/**
 * Gives the tag name for each element enum constant.
 */
public interface IGLXMLElementEnum {
  /**
   * @return the XML tag of this element
   */
  String getTag();
}
