/*
 * Gives the GLDBType layer Microsoft SQL Server behaviour through the jTDS driver, as one shared
 * instance. The connection URL is built from the config element's port, server address, program
 * name and any ConnectionProperties attributes. Date literals are either formatted from
 * milliseconds or normalised from digit strings. Strings that are already formatted or quoted pass
 * through as they are. Metadata is loaded by listing the "dbo" base tables and running an
 * empty-result query per table, and each result is registered on the data source. It also provides
 * lookup of primary-key names and "set lock_timeout".
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXMLAttribute;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.time.DateFormatUtils;

public class GLDBTypeMSSQL extends GLDBType {
  public static GLDBTypeMSSQL MSSQL = new GLDBTypeMSSQL();

  /**
   * Standard SQL Server port, used when the config gives port 0.
   */
  private static final int DefaultMSSQLPort = 1433;

  private GLDBTypeMSSQL() {
    super(IGLDBEnums.EGLDBType.MSSQL, "net.sourceforge.jtds.jdbc.Driver", "'", "''", "IsNull", "+");
  }

  @Override
  public void applyExistsRowToSQL(StringBuilder sqlSB) {
    sqlSB.insert(7, "top 1 ");
  }

  @Override
  public void applyMaxNumberOfRows(StringBuilder sqlSB, int maxNumberOfRows) {
    sqlSB.insert(7, new StringBuilder("top ").append(maxNumberOfRows).append(" ").toString());
  }

  @Override
  public boolean checkConnection(Connection connection, int timeout) throws GLDBException {
    try {
      Statement query = connection.createStatement();
      query.execute("select @@spid");
      query.close();
      return (true);
    } catch (SQLException sqle) {
      throw new GLDBException(IGLDBEnums.EGLDBException.CreateConnectionError, sqle);
    }
  }

  @Override
  public String defaultSchemaDBName() {
    return ("dbo");
  }

  @Override
  public String formatDateForSQL(long millis, boolean includeQuotes) {
    // DateFormatUtils uses the JVM's default time zone.
    return (new StringBuilder(includeQuotes ? getStringDelimiter() : "").
        append(DateFormatUtils.format(millis, "yyyyMMdd HH:mm:ss.SSS")).
        append(includeQuotes ? getStringDelimiter() : "").toString());
  }

  @Override
  public String formatDateForSQL(String dateTimeString, boolean includeQuotes) {
    if (dateTimeString == null) { throw new NullPointerException(); }
    if (dateTimeString.length() < 8) { throw new IndexOutOfBoundsException(); }
    String result;

    // if the source string has already been formatted (contains a :) or quoted (starts with a '),
    // then just return the source string as-is...
    if ((dateTimeString.indexOf(':') > 0) ||
        (dateTimeString.charAt(0) == '\'')) {
      result = dateTimeString;
    } else {
      String localDateTimeString = dateTimeString;

      // This handles digit strings with a '.' in second place. "1.234567E7" loses the dot to give
      // "1234567E7", whose 'E' sits at index 7. That becomes "12345670". If the stripped string is
      // only 7 long, charAt(7) throws StringIndexOutOfBoundsException.
      if (localDateTimeString.charAt(1) == '.') {

        /* strip out the . at the second position */
        localDateTimeString =
            new StringBuilder(localDateTimeString.substring(0, 1)).append(localDateTimeString.substring(2)).
                toString();

        /* if an 'E' follows the first seven characters, replace it and the rest with a single zero */
        if (localDateTimeString.charAt(7) == 'E') {
          localDateTimeString =
              new StringBuilder(localDateTimeString.substring(0, 7)).append("0").toString();
        }
        if (localDateTimeString.length() < 8) { throw new IndexOutOfBoundsException(); }
      }

      // Only the first 14 characters are used. "AAAABBCCDDEEFF" with quotes gives "'AAAABBCC
      // DD:EE:FF'". A string of 8 to 13 characters keeps only its first 8.
      result = new StringBuilder(includeQuotes ? getStringDelimiter() : "").
          append(localDateTimeString.substring(0, 8)).toString();
      if (localDateTimeString.length() >= 14) {
        result = new StringBuilder(result).append(" ").
            append(localDateTimeString.substring(8, 10)).
            append(":").append(localDateTimeString.substring(10, 12)).append(":").toString();
        result = new StringBuilder(result).append(localDateTimeString.substring(12, 14)).toString();
      }
      result = new StringBuilder(result).append(includeQuotes ? getStringDelimiter() : "").toString();
    }
    return (result);
  }

  @Override
  public String getConnectionURL(GLXMLElement dsElement, String databaseName,
                                 @SuppressWarnings("unused") String user,
                                 @SuppressWarnings("unused") String password) throws GLDBException {
    // A port of 0 is replaced by the default. Server address defaults to "localhost".
    int port = dsElement.attributeAsInt(IGLDBEnums.EGLDBConfigAttribute.Port);
    if (port == 0) {
      port = DefaultMSSQLPort;
    }

    String serverAddress = dsElement.attributeAsString(IGLDBEnums.EGLDBConfigAttribute.ServerAddress, "localhost");

    String result = new StringBuilder("jdbc:jtds:sqlserver://").
        append(serverAddress).append(":").
        append(port).append("/").append(databaseName).toString();

    result = new StringBuilder(result).append(";progName=").append(GLUtil.getProgramName()).toString();
    GLXMLElement propertiesElement =
        dsElement.getFirstChildElementUsingTag(IGLDBEnums.EGLDBConfigElement.ConnectionProperties);
    // Each attribute of the ConnectionProperties child becomes ";name=value", in the attribute
    // map's iteration order.
    for (GLXMLAttribute propertyAttribute : propertiesElement.getAttributeMap().values()) {
      result = new StringBuilder(result).append(";").
          append(propertyAttribute.getName()).append("=").append(propertyAttribute.asString()).toString();
    }
    return (result);
  }

  @Override
  public String getPrimaryKeyName(GLDataSource dataSource, IGLTable table) throws GLDBException {
    String result = null;
    // The table appears through its string form and only table_name is filtered, so the schema is
    // not checked. If several rows match, the first is used.
    String sql = new StringBuilder("select constraint_name ").
        append(" from information_schema.table_constraints").
        append(" where table_name = '").append(table).append("'").
        append(" and constraint_type = 'PRIMARY KEY'").toString();
    GLResultSet rs = GLResultSet.create(dataSource, sql);
    try {
      if (rs.next()) {
        result = rs.asString("constraint_name");
      }
    } finally {
      rs.close();
    }
    // With no matching constraint the name is made up: a table printing as "Orders" gives
    // "PKOrders".
    return ((result == null) ? new StringBuilder("PK").append(table).toString() : result);
  }

  @Override
  public boolean isDisconnectedException(Throwable t) {
    // Matching is by message text; a Throwable with a null message is not treated as a
    // disconnect.
    return (t.getMessage() != null &&
            (t.getMessage().contains("closed") ||
            t.getMessage().contains("reset by peer") ||
            t.getMessage().contains("Connection refused") ||
            t.getMessage().contains("Connection reset") ||
            t.getMessage().contains("Cannot open")));
  }

  @Override
  void loadAllTableMetaData(GLDataSource dataSource) throws GLDBException {
    String schemaSQL = "";
    schemaSQL += "select *";
    schemaSQL += "  from information_schema.tables";
    // defaultSchemaDBName gives "dbo", so only base tables in that schema are loaded, in name
    // order.
    schemaSQL += " where table_schema = '" + defaultSchemaDBName() + "'";
    schemaSQL += "   and table_type = 'BASE TABLE'";
    schemaSQL += " order by table_name";
    GLResultSet schemaResultSet = GLResultSet.create(getDBType().name(), dataSource, schemaSQL, true, true);
    try {
      // Each table is loaded and registered through loadMetaDataForOneTable. An exception stops
      // the loop, but the finally block still closes the schema result set.
      while (schemaResultSet.next()) {
        loadMetaDataForOneTable(dataSource, schemaResultSet.asString("table_name"));
      }
    } finally {
      schemaResultSet.close();
    }
  }

  @Override
  GLResultSetMetaData loadMetaDataForOneTable(GLDataSource dataSource, String tableName) throws GLDBException {
    GLResultSetMetaData result = null;
    String tableSQL = "";
    tableSQL += "select *";
    // Double quotes make the name a quoted identifier; "where 1 = 2" returns only column metadata,
    // no rows.
    tableSQL += "  from \"" + tableName + "\"";
    tableSQL += " where 1 = 2";
    GLResultSet tableResultSet = GLResultSet.create(tableName, dataSource, tableSQL, true, true);
    try {
      result = tableResultSet.getMetaData();
      dataSource.addTableMetaData(tableName, result);
    } finally {
      tableResultSet.close();
    }
    return (result);
  }

  @Override
  void setLockTimeout(GLConnection connection, int lockTimeoutMillis) {
    // SQL Server reads the value as milliseconds.
    String sql = new StringBuilder("set lock_timeout ").append(lockTimeoutMillis).toString();
    try {
      connection.executeSQL(sql);
    } catch (GLDBException dbe) {
      // Failures are logged and swallowed, so callers never see an exception from this method and
      // the connection keeps its previous timeout.
      GLLog.major(new StringBuilder("Failed to set lock timeout using:").append(sql).toString(), dbe);
    }
  }
}
