/*
 * Supplies embedded-Derby behaviour to the GLDBType layer through one shared instance. Building a
 * connection URL reads a system directory from the config element and stores it in the JVM-wide
 * derby.system.home property. Derby reads that property when its engine boots, so the URL must be
 * built before the first Derby connection opens. Per-table metadata comes from an empty-result
 * query and is registered with the data source. Bulk metadata loading and lock timeouts do
 * nothing, connection checks always pass, and every exception counts as a disconnect.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

public class GLDBTypeDerby extends GLDBType {
  /**
   * The only instance, since the constructor is private and is called nowhere else.
   */
  public static GLDBTypeDerby Derby = new GLDBTypeDerby();

  private GLDBTypeDerby() {
    super(IGLDBEnums.EGLDBType.Derby, "org.apache.derby.jdbc.EmbeddedDriver", "'", "''", "IsNull", "+");
  }

  @Override
  public void applyExistsRowToSQL(StringBuilder sqlSB) {
    // Offset 7 is just past "select ", so "select * from t" becomes "select top 1 * from t". The
    // builder must already hold at least seven characters, or insert throws.
    sqlSB.insert(7, "top 1 ");
  }

  @Override
  public void applyMaxNumberOfRows(StringBuilder sqlSB, int maxNumberOfRows) {
    sqlSB.insert(7, new StringBuilder("top ").append(maxNumberOfRows).append(" ").toString());
  }

  @Override
  public boolean checkConnection(Connection connection, int timeout) throws GLDBException {
    // Always reports the connection as usable without touching it; the timeout is ignored.
    return true;
  }

  @Override
  public String defaultSchemaDBName() {
    return "";
  }

  @Override
  public String formatDateForSQL(long millis, boolean includeQuotes) {
    return new StringBuilder(includeQuotes ? getStringDelimiter() : "").append(GLUtil.formatDateYYYYMMDDHHMMSS(millis))
                                                                       .append(includeQuotes ? getStringDelimiter()
                                                                                             : "").toString();
  }

  @Override
  public String formatDateForSQL(String dateTimeString, boolean includeQuotes) {
    return new StringBuilder(includeQuotes ? getStringDelimiter() : "").append(dateTimeString)
                                                                       .append(includeQuotes ? getStringDelimiter()
                                                                                             : "").toString();
  }

  @Override
  public String getConnectionURL(GLXMLElement getConfigElement, String databaseName, String user, String password)
    throws GLDBException {
    String derbySystemDir = getConfigElement.attributeAsString(IGLDBEnums.EGLDBConfigAttribute.DerbySystemDir);
    if (StringUtils.isBlank(derbySystemDir)) {
      // A blank or missing setting falls back to this directory; the lapse is logged at minor
      // level rather than failing.
      derbySystemDir = "c:/Temp";
      GLLog.minor("Configuration value DerbySystemDir is undefined");
    }
    GLLog.infoSummary(new StringBuilder("Derby system directory:").append(derbySystemDir).toString());
    // This is a process-wide property, so it affects every Derby database opened in this JVM, not
    // just this data source.
    System.setProperty("derby.system.home", derbySystemDir);

    // create=true makes Derby create the database if it does not exist. For example, database
    // "app", user "sa" and an empty password give "jdbc:derby:app;create=true;user=sa". user and
    // password must be non-null because isEmpty is called on them.
    String result = new StringBuilder("jdbc:derby:").append(databaseName).append(";create=true").toString();
    if (user.isEmpty() == false) {
      result = new StringBuilder(result).append(";user=").append(user).toString();
    }
    if (password.isEmpty() == false) {
      result = new StringBuilder(result).append(";password=").append(password).toString();
    }
    return (result);
  }

  @Override
  public boolean isDisconnectedException(Throwable t) {
    return true; // any exception is treated as a disconnect
  }

  @Override
  void loadAllTableMetaData(GLDataSource dataSource) throws GLDBException {
  }

  @Override
  GLResultSetMetaData loadMetaDataForOneTable(GLDataSource dataSource, String tableName) throws GLDBException {
    GLResultSetMetaData result = null;
    // "where 1 = 2" fetches the column metadata without reading any rows.
    GLResultSet tableResultSet = GLResultSet.create(tableName, dataSource, "select * from " + tableName + " where 1 = 2",
                                                    true, true);
    // The metadata is registered with the data source before the result set closes. The finally
    // block closes the result set even when getMetaData or addTableMetaData throws.
    try {
      result = tableResultSet.getMetaData();
      dataSource.addTableMetaData(tableName, result);
    } finally {
      tableResultSet.close();
    }
    return result;
  }

  @Override
  void setLockTimeout(@SuppressWarnings("unused") GLConnection connection, @SuppressWarnings("unused") int lockTimeoutMillis) {
  }
}
