/*
 * Gives the GLDBType layer a SQL Server–style dialect under the GAE type, exposed as one shared
 * instance. It checks connections with "select @@spid", uses the "dbo" schema and sets lock
 * timeouts with "set lock_timeout". Table metadata is found through information_schema. Unlike the
 * MSSQL type it has no driver class, returns a null connection URL and uses double quotes as the
 * string delimiter. Full metadata loading walks the base tables and feeds each one through the
 * single-table loader, which registers the result on the data source.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.time.DateFormatUtils;

public class GLDBTypeGAE extends GLDBType {
  public static GLDBTypeGAE GAE = new GLDBTypeGAE();

  private GLDBTypeGAE() {
    // The string delimiter here is a double quote, escaped by doubling. Quoted date literals
    // therefore come out as "..." rather than '...'.
    super(IGLDBEnums.EGLDBType.GAE, null, "\"", "\"\"", null, "+");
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
      // Any SQLException is rethrown as CreateConnectionError, so this never returns false. The
      // timeout argument is not used.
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
    // DateFormatUtils formats in the JVM's default time zone, including milliseconds.
    return (new StringBuilder(includeQuotes ? getStringDelimiter() : "").
        append(DateFormatUtils.format(millis, "yyyyMMdd HH:mm:ss.SSS")).
        append(includeQuotes ? getStringDelimiter() : "").toString());
  }

  @Override
  public String formatDateForSQL(String dateTimeString, boolean includeQuotes) {
    // A null input fails with NullPointerException at length(). Only the first 14 characters
    // matter. "AAAABBCCDDEEFF" with quotes becomes "\"AAAABBCC DD:EE:FF\"". A string of 8 to 13
    // characters keeps just its first 8.
    if (dateTimeString.length() < 8) { throw new IndexOutOfBoundsException(); }
    String result = new StringBuilder(includeQuotes ? getStringDelimiter() : "").
        append(dateTimeString.substring(0, 8)).toString();
    if (dateTimeString.length() >= 14) {
      result = new StringBuilder(result).append(" ").append(dateTimeString.substring(8, 10)).
          append(":").append(dateTimeString.substring(10, 12)).append(":").toString();
      result = new StringBuilder(result).append(dateTimeString.substring(12, 14)).toString();
    }
    result += (includeQuotes ? getStringDelimiter() : "");
    return (result);
  }

  @Override
  public String getConnectionURL(GLXMLElement dsElement,
                                 @SuppressWarnings("unused") String databaseName,
                                 @SuppressWarnings("unused") String user,
                                 @SuppressWarnings("unused") String password) throws GLDBException {
    // No URL is produced for this type; callers receive null.
    return (null);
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
    schemaSQL += " where table_schema = '" + defaultSchemaDBName() + "'";
    schemaSQL += "   and table_type = 'BASE TABLE'";
    schemaSQL += " order by table_name";
    // The query is labelled with the type's enum name rather than a table name.
    GLResultSet schemaResultSet = GLResultSet.create(getDBType().name(), dataSource, schemaSQL, true, true);
    try {
      // Each row's table_name goes to loadMetaDataForOneTable, which registers it on the data
      // source. An exception there ends the loop, and the finally block still closes the schema
      // result set.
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
    // The double quotes make the name a quoted identifier, so names with mixed case or reserved
    // words still resolve.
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
    String sql = new StringBuilder("set lock_timeout ").append(lockTimeoutMillis).toString();
    try {
      connection.executeSQL(sql);
    } catch (GLDBException dbe) {
      // Failure is logged and swallowed, so callers never see an exception from this method and
      // the connection keeps its previous timeout.
      GLLog.major(new StringBuilder("Failed to set lock timeout using:").append(sql).toString(), dbe);
    }
  }
}
