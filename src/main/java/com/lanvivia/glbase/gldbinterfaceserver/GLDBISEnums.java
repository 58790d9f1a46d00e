/*
 * Names the constants used by the database interface server: XML attribute and element names,
 * request kinds and SQL operation kinds. The attribute, request-type and SQL-type enums resolve
 * strings through GLUtil.enumLookup and pass their own Unknown entry as the default.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

public class GLDBISEnums {

  public static enum EGLDBISAttribute implements IGLXMLAttributeEnum {
    ColumnMetaData,
    Context,
    DefaultMaxDataLength,
    DefaultNumberOfRowsToFetch,
    EOF,
    MaxDataLength,
    Message,
    NumberOfRows,
    NumberOfRowsToFetch,
    NumberOfSQLThreads,
    ResultSetID,
    SQL,
    Type,
    Unknown;

    public static EGLDBISAttribute lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLDBISAttribute.class, lookupString, Unknown);
    }
  }

  public enum EGLDBISElement implements IGLXMLElementEnum {
    Select;

    @Override
    public String getTag() {
      // The tag is the constant name, so the element is named Select.
      return name();
    }
  }

  public static enum EGLDBISRequestType {
    SQL,
    Unknown;

    public static EGLDBISRequestType lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLDBISRequestType.class, lookupString, Unknown);
    }
  }

  static enum EGLDBISSQLType {
    Close,
    Delete,
    Insert,
    Next,
    Select,
    Unknown,
    Update;

    public static EGLDBISSQLType lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLDBISSQLType.class, lookupString, Unknown);
    }
  }

}
