package com.lanvivia.glbase.glxml;

/**
 * other interfaces extend this interface and add what they need
 */
public interface IGLXMLAttributeEnum {
  // no methods are needed
}
