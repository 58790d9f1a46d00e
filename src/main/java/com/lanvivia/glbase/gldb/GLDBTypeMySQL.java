/*
 * Gives the GLDBType layer MySQL behaviour through one shared instance. The connection URL is
 * built from the config element's port and server address. In MySQL-specific SQL, money column
 * types become decimal(19,4), and dropping a primary key does not need the key's name. Date
 * literals are the GLUtil formatter output or the string as given, optionally in single quotes.
 * Connection checks always pass, every exception counts as a disconnect, and metadata loading and
 * lock timeouts do nothing.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;

public class GLDBTypeMySQL extends GLDBType {
  public static GLDBTypeMySQL MySQL = new GLDBTypeMySQL();

  /**
   * Standard MySQL port, used when the config gives port 0.
   */
  private static final int DefaultMySQLPort = 3306;

  private GLDBTypeMySQL() {
    super(IGLDBEnums.EGLDBType.MySQL, "com.mysql.jdbc.Driver", "'", "''", "IfNull", "||");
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
    // Always reports the connection as usable without running a query; the timeout is ignored.
    return true;
  }

  @Override
  public CharSequence convertColumnDataTypesInSQL(String sql) {
    String result = sql;
    // Only " money " and " money," are rewritten, and the match is case-sensitive. "(price money,
    // qty int)" becomes "(price decimal(19,4), qty int)", while "(price money)" and " MONEY " stay
    // as they are.
    if (result.contains(" money ") || result.contains(" money,")) {
      result = result.replace(" money ", " decimal(19,4) ");
      result = result.replace(" money,", " decimal(19,4),");
    }
    return result;
  }

  @Override
  public String defaultSchemaDBName() {
    return ("");
  }

  @Override
  public String formatDateForSQL(long millis, boolean includeQuotes) {
    return (new StringBuilder(includeQuotes ? getStringDelimiter() : "").append(GLUtil
      .formatDateYYYYMMDDHHMMSS(millis)).append(includeQuotes ? getStringDelimiter() : "")
      .toString());
  }

  @Override
  public String formatDateForSQL(String dateTimeString, boolean includeQuotes) {
    return (new StringBuilder(includeQuotes ? getStringDelimiter() : "").append(dateTimeString)
      .append(includeQuotes ? getStringDelimiter() : "").toString());
  }

  @Override
  public String getConnectionURL(GLXMLElement getConfigElement,
                                 String databaseName,
                                 @SuppressWarnings("unused") String user,
                                 @SuppressWarnings("unused") String password) throws GLDBException {
    String result = "";
    try {
      // A port of 0 becomes 3306 and the server address defaults to "localhost". Credentials are
      // not put into this URL.
      int _port = getConfigElement.attributeAsInt(IGLDBEnums.EGLDBConfigAttribute.Port);
      if (_port == 0) {
        _port = DefaultMySQLPort;
      }

      String _serverAddress = getConfigElement.attributeAsString(IGLDBEnums.EGLDBConfigAttribute.ServerAddress,
                                                                 "localhost");

      result = new StringBuilder("jdbc:mysql://").append(_serverAddress).append(":").
        append(_port).append("/").append(databaseName).toString();

      GLLog.infoDetail(new StringBuilder("Connection URL:").append(result).toString());
      return (result);
    } catch (Exception e) {
      throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
    }
  }

  @Override
  public boolean isDisconnectedException(@SuppressWarnings("unused") Throwable t) {
    return true; // any exception is treated as a disconnect
  }

  @Override
  public String getDropPrimaryKeySQL(IGLTable table, @SuppressWarnings("unused") String primaryKeyName) {
    // MySQL drops a table's single primary key without naming it, so primaryKeyName is ignored. A
    // table printing as "Orders" gives "alter table Orders drop primary key".
    return new StringBuilder("alter table ").append(table).append(" drop primary key").toString();
  }

  @Override
  void loadAllTableMetaData(@SuppressWarnings("unused") GLDataSource dataSource) throws GLDBException {
  }

  @Override
  GLResultSetMetaData loadMetaDataForOneTable(@SuppressWarnings("unused") GLDataSource dataSource,
                                              @SuppressWarnings("unused") String tableName) throws GLDBException {
    return null;
  }

  @Override
  void setLockTimeout(@SuppressWarnings("unused") GLConnection connection,
                      @SuppressWarnings("unused") int lockTimeoutMillis) {
  }
}
