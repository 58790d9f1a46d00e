/*
 * Describes each column data type: whether it is numeric, whether its SQL literal is quoted, the
 * reflection field type it maps to, its DDL type name, and whether DDL adds precision and scale.
 * Two static tables map schema type names (ignoring case) and java.sql.Types codes to constants,
 * with Unknown as the fallback. The as* methods turn a raw column value into a string through
 * asString and then parse it, returning a default on any failure. formatForSQL writes a value as a
 * SQL literal, and getDDL builds a column type clause.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBType;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glreflect.IGLReflectEnums;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLFieldOrMethodType;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum EGLColumnDataType {

   /**
    * Constructor arguments in order: numeric, sqlValueIsQuoted, fieldOrMethodType, ddlDataType,
    * usesPrecision, usesScale.
    */
   Binary(false, false, EGLFieldOrMethodType.Byte, "binary", true, false),
   /**
    * BLOB and CLOB emit longtext on MySQL and ignore precision there. Other databases fall through
    * to "text", so a precision of 500 gives "text(500)".
    */
   BLOB(false, true, EGLFieldOrMethodType.String, "text", true, false) {
      @Override
      public String getDDL(final EGLDBType dbType, final long precision, final long scale) {
         return (dbType == EGLDBType.MySQL) ? "longtext" : super.getDDL(dbType, precision, scale);
      }

   },
   CLOB(false, true, EGLFieldOrMethodType.String, "text", true, false) {
      @Override
      public String getDDL(final EGLDBType dbType, final long precision, final long scale) {
         return (dbType == EGLDBType.MySQL) ? "longtext" : super.getDDL(dbType, precision, scale);
      }

   },
   DateTime(false, true, EGLFieldOrMethodType.String, "datetime", false, false),
   Decimal(true, false, EGLFieldOrMethodType.BigDecimal, "decimal", true, true),
   Double(true, false, EGLFieldOrMethodType.Double, "float", false, false),
   Int(true, false, EGLFieldOrMethodType.Long, "int", false, false),
   Long(true, false, EGLFieldOrMethodType.Long, "bigint", false, false),
   Money(true, false, EGLFieldOrMethodType.BigDecimal, "money", false, false),
   String(false, true, EGLFieldOrMethodType.String, "varchar", true, false),
   /**
    * Its DDL name is empty, so getDDL returns "" for Unknown.
    */
   Unknown(false, false, EGLFieldOrMethodType.String, "", false, false);

   /**
    * Keyed by schema type names; the case-insensitive comparator lets "VARCHAR" and "varchar" find
    * the same entry.
    */
   private static Map<String, EGLColumnDataType> _columnDataTypeMap;
   private static Map<Integer, EGLColumnDataType> _sqlTypeMap;
   private String _ddlDataType;
   private IGLReflectEnums.EGLFieldOrMethodType _fieldOrMethodType;
   private boolean _numeric;
   private boolean _sqlValueIsQuoted;
   private boolean _usesPrecision;
   private boolean _usesScale;

   static {
      // the enum constant "String" hides java.lang.String in expressions
      _columnDataTypeMap = Maps.newTreeMap(java.lang.String.CASE_INSENSITIVE_ORDER);
      // Several names share one constant, such as date, time and timestamp for DateTime. BLOB has
      // no name here, so it is reached only through lookupSQLType or lookup.
      _columnDataTypeMap.put("bigint", Long);
      _columnDataTypeMap.put("binary", Binary);
      _columnDataTypeMap.put("char", String);
      _columnDataTypeMap.put("date", DateTime);
      _columnDataTypeMap.put("datetime", DateTime);
      _columnDataTypeMap.put("dec", Decimal);
      _columnDataTypeMap.put("decimal", Decimal);
      _columnDataTypeMap.put("double", Double);
      _columnDataTypeMap.put("fixed", Decimal);
      _columnDataTypeMap.put("float", Double);
      _columnDataTypeMap.put("int", Int);
      _columnDataTypeMap.put("integer", Int);
      _columnDataTypeMap.put("longtext", CLOB);
      _columnDataTypeMap.put("mediumint", Int);
      _columnDataTypeMap.put("money", Money);
      _columnDataTypeMap.put("ntext", CLOB);
      _columnDataTypeMap.put("numeric", Decimal);
      _columnDataTypeMap.put("real", Double);
      _columnDataTypeMap.put("smallint", Int);
      _columnDataTypeMap.put("text", CLOB);
      _columnDataTypeMap.put("time", DateTime);
      _columnDataTypeMap.put("timestamp", DateTime);
      _columnDataTypeMap.put("tinyint", Int);
      _columnDataTypeMap.put("varchar", String);
      // Keyed by java.sql.Types codes. BIT is mapped to Int, and Money has no code here.
      _sqlTypeMap = Maps.newHashMap();
      _sqlTypeMap.put(Types.BIGINT, Long);
      _sqlTypeMap.put(Types.BINARY, Binary);
      _sqlTypeMap.put(Types.BIT, Int);
      _sqlTypeMap.put(Types.BLOB, BLOB);
      _sqlTypeMap.put(Types.CHAR, String);
      _sqlTypeMap.put(Types.CLOB, CLOB);
      _sqlTypeMap.put(Types.DATE, DateTime);
      _sqlTypeMap.put(Types.DECIMAL, Decimal);
      _sqlTypeMap.put(Types.DOUBLE, Double);
      _sqlTypeMap.put(Types.FLOAT, Double);
      _sqlTypeMap.put(Types.INTEGER, Int);
      _sqlTypeMap.put(Types.NUMERIC, Decimal);
      _sqlTypeMap.put(Types.REAL, Double);
      _sqlTypeMap.put(Types.SMALLINT, Int);
      _sqlTypeMap.put(Types.TIME, DateTime);
      _sqlTypeMap.put(Types.TIMESTAMP, DateTime);
      _sqlTypeMap.put(Types.TINYINT, Int);
      _sqlTypeMap.put(Types.VARCHAR, String);
   }

   /**
    * Matches an enum constant name through GLUtil.enumLookup, with Unknown as the default.
    */
   static EGLColumnDataType lookup(final String lookupString) {
      return GLUtil.enumLookup(EGLColumnDataType.class, lookupString, EGLColumnDataType.Unknown);
   }

   public static EGLColumnDataType lookupSchemaType(final String schemaType) {
      EGLColumnDataType result;
      // A name missing from the table gives Unknown rather than null.
      result = _columnDataTypeMap.get(schemaType);
      if (result == null) {
         result = Unknown;
      }
      return result;
   }

   public static EGLColumnDataType lookupSQLType(final int sqlType) {
      final EGLColumnDataType result = _sqlTypeMap.get(Integer.valueOf(sqlType));
      return (result == null) ? Unknown : result;
   }

   private EGLColumnDataType(final boolean numeric,
                             final boolean sqlValueIsQuoted,
                             final EGLFieldOrMethodType fieldOrMethodType,
                             final String ddlDataType,
                             final boolean usesPrecision,
                             final boolean usesScale) {
      _numeric = numeric;
      _sqlValueIsQuoted = sqlValueIsQuoted;
      _fieldOrMethodType = fieldOrMethodType;
      _ddlDataType = ddlDataType;
      _usesPrecision = usesPrecision;
      _usesScale = usesScale;
   }

   /**
    * Any failure, including one thrown by asString, gives false.
    */
   public boolean asBoolean(final Object value) {
      boolean result;
      try {
         result = GLUtil.stringToBoolean(asString(value));
      } catch (final Exception e) {
         result = false;
      }
      return result;
   }

   public Calendar asDate(final Object value) {
      Calendar result;
      try {
         // If the value cannot be turned into a date, the result is a new GregorianCalendar, which
         // holds the current date and time.
         result = GLUtil.stringToDate(asString(value), "");
      } catch (final Exception e) {
         result = new GregorianCalendar();

      }
      return result;
   }

   public BigDecimal asDecimal(final Object value) {
      BigDecimal result;
      try {
         // A BigDecimal is returned as is; anything else is parsed from asString. A null value
         // gives "0" for numeric types, which parses to 0. A non-numeric type gives "", which
         // throws and so also falls back to ZERO.
         if (value instanceof BigDecimal) {
            result = (BigDecimal)value;
         } else {
            result = new BigDecimal(asString(value));
         }
      } catch (final Exception e) {
         result = BigDecimal.ZERO;
      }
      return result;
   }

   public int asInt(final Object value) {
      int result;
      try {
         // Parse failures give 0, and so does a null value on a numeric type, through "0".
         result = GLUtil.stringToInt(asString(value));
      } catch (final Exception e) {
         result = 0;
      }
      return result;
   }

   public long asLong(final Object value) {
      long result;
      try {
         result = GLUtil.stringToLong(asString(value));
      } catch (final Exception e) {
         result = 0l;
      }
      return result;
   }

   /**
    * A null value becomes "0" for numeric types and "" for the others. Binary is printed as a
    * list, for example "[1, 2, 3]". CLOB and Blob contents are read whole from position 1, JDBC
    * positions being 1-based, and Blob and byte[] contents are decoded as UTF-8. A cast or read
    * failure, such as a non-byte[] value for Binary, is wrapped as ErrorInDataConversion.
    */
   public String asString(final Object value) throws GLDBException {
      String result;
      if (value == null) {
         result = _numeric ? "0" : "";
      } else {
         try {
            switch (this) {
               case Binary:
                  final byte[] byteArray = (byte[])value;
                  result = Arrays.toString(byteArray);
                  break;
               case CLOB:
                  final Clob clob = (Clob)value;
                  result = (clob.length() == 0) ? "" : clob.getSubString(1, (int)clob.length());
                  break;
               case DateTime:
                  result = GLUtil.formatDateYYYYMMDDHHMMSS(value);
                  break;
               case BLOB:
                  if (value instanceof Blob) {
                     final Blob blob = (Blob)value;
                     result = (blob.length() == 0) ? "" : new String(blob.getBytes(1, (int)blob.length()), StandardCharsets.UTF_8);
                  } else if (value instanceof byte[]) {
                     result = new String((byte[])value, StandardCharsets.UTF_8);
                  } else {
                     result = value.toString();
                  }
                  break;
               default:
                  result = value.toString();
                  break;
            }
         } catch (final Exception e) {
            throw new GLDBException(EGLDBException.ErrorInDataConversion,
                                    new StringBuilder("Type:").append(toString())
                                                              .append(" Class:")
                                                              .append(value.getClass()
                                                                           .toString())
                                                              .toString(),
                                    e);
         }
      }
      return result;
   }

   public Appendable formatForSQL(final Appendable sql,
                                  final GLDataSource dataSource,
                                  final Object value,
                                  final boolean useQuotedStrings) {
      // With a null sql a new builder is created, so callers must use the returned Appendable.
      Appendable result = (sql == null) ? new StringBuilder(30) : sql;
      try {
         if (value == null) {
            result.append("null");
         } else {
            if (_numeric) {
               final String stringValue = value.toString();
               // Numeric values are written unquoted, for example 12.5 becomes 12.5, and a blank
               // string becomes the SQL null literal.
               result.append((StringUtils.isBlank(stringValue)) ? "null" : stringValue);
            } else if (this == DateTime) {
               result.append(GLDBUtil.formatDateForSQL(dataSource, value, useQuotedStrings));
            } else {
               GLDBUtil.formatForSQL(result, dataSource, value, useQuotedStrings);
            }
         }
      } catch (final IOException e) {
      }
      return result;
   }

   /**
    * Scale takes precedence when it is positive and the type uses it; otherwise precision is used
    * if the type allows it. For example, Decimal with 10 and 2 gives "decimal(10,2)", Decimal with
    * 10 and 0 gives "decimal(10)", String with 50 gives "varchar(50)", and Int gives "int" for any
    * values.
    */
   public String getDDL(final EGLDBType dbType, final long precision, final long scale) {
      String result = _ddlDataType;
      if ((scale > 0l) && _usesScale) {
         result = new StringBuilder(result).append("(")
                                           .append(precision)
                                           .append(",")
                                           .append(scale)
                                           .append(")")
                                           .toString();
      } else if ((precision > 0l) && _usesPrecision) {
         result = new StringBuilder(result).append("(")
                                           .append(precision)
                                           .append(")")
                                           .toString();
      }
      return result;
   }

   public EGLFieldOrMethodType getFieldOrMethodType() {
      return _fieldOrMethodType;
   }

   public boolean getNumeric() {
      return _numeric;
   }

   /**
    * True only for BLOB, CLOB, DateTime and String.
    */
   public boolean getSQLValueIsQuoted() {
      return _sqlValueIsQuoted;
   }

}
