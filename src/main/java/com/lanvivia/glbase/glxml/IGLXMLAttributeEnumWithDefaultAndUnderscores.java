package com.lanvivia.glbase.glxml;

/**
 * Enums of this type have underscores stripped from their names when attribute names are adjusted.
 */
public interface IGLXMLAttributeEnumWithDefaultAndUnderscores extends IGLXMLAttributeEnum {
  /**
   * @return the default value of the attribute as a string
   */
  String getDefaultValueAsString();
}
