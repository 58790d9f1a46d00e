/*
 * Gives the GLDBType layer an XML-backed type whose table metadata comes from a schema file, not
 * from database queries. loadAllTableMetaData parses the file named by the data source and turns
 * each top-level Table element into result-set metadata. It stores each one on the data source
 * under its own name. Single-table loading returns null, the connection URL is empty and lock
 * timeouts do nothing. Date literals are the GLUtil formatter output or the string as given,
 * wrapped in single quotes on request.
 */
package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class GLDBTypeGLXML extends GLDBType {
  public static GLDBTypeGLXML GLXML = new GLDBTypeGLXML();

  private GLDBTypeGLXML() {
    // There is no JDBC driver class for this type.
    super(IGLDBEnums.EGLDBType.XML, null, "'", "''", "IsNull", "+");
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
      // Any SQLException becomes CreateConnectionError, so the method returns true or throws; the
      // timeout is unused.
      query.execute("select @@spid");
      query.close();
      return (true);
    } catch (SQLException sqle) {
      throw new GLDBException(IGLDBEnums.EGLDBException.CreateConnectionError, sqle);
    }
  }

  @Override
  public String defaultSchemaDBName() {
    return ("");
  }

  @Override
  public String formatDateForSQL(long millis, boolean includeQuotes) {
    return (new StringBuilder(includeQuotes ? getStringDelimiter() : "").
        append(GLUtil.formatDateYYYYMMDDHHMMSS(millis)).
        append(includeQuotes ? getStringDelimiter() : "").toString());
  }

  @Override
  public String formatDateForSQL(String dateTimeString, boolean includeQuotes) {
    return (new StringBuilder(includeQuotes ? getStringDelimiter() : "").append(dateTimeString).
        append(includeQuotes ? getStringDelimiter() : "").toString());
  }

  @Override
  public String getConnectionURL(GLXMLElement getConfigElement,
                                 @SuppressWarnings("unused") String databaseName,
                                 @SuppressWarnings("unused") String user,
                                 @SuppressWarnings("unused") String password) throws GLDBException {
    // An empty string, not null, is returned as the connection URL.
    String result = "";
    return (result);
  }

  @Override
  public boolean isDisconnectedException(Throwable t) {
    return (true); // any exception is treated as a disconnect
  }

  @Override
  void loadAllTableMetaData(GLDataSource dataSource) throws GLDBException {
    String schemaXMLFilename = dataSource.getXMLDBSchemaFilename();
    try {
      // The file is parsed afresh on each call; nothing is cached here.
      GLXML xml = new GLXML(schemaXMLFilename);
      for (GLXMLElement element : xml.getTopElement().getChildElementMap().values()) {
        String elementTag = element.getTag();
        // Only children whose tag matches "Table" in any case are used; other top-level elements
        // are skipped. Tables are registered in the child map's iteration order.
        if (elementTag.equalsIgnoreCase("Table")) {
          GLResultSetMetaData resultSetMetaData = GLResultSetMetaData.createFromXMLTable(element);
          dataSource.addTableMetaData(resultSetMetaData.getName(), resultSetMetaData);
        }
      }
    } catch (Exception e) {
      GLLog.critical(new StringBuilder("Error loading XML schema from file:").
          append(schemaXMLFilename).toString(), e);
      throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
    }
  }

  @Override
  GLResultSetMetaData loadMetaDataForOneTable(@SuppressWarnings("unused") GLDataSource dataSource,
                                              @SuppressWarnings("unused") String tableName) throws GLDBException {
    // No per-table lookup exists here; all metadata must come from loadAllTableMetaData.
    return null;
  }

  @Override
  void setLockTimeout(@SuppressWarnings("unused") GLConnection connection,
                      @SuppressWarnings("unused") int lockTimeoutMillis) {
  }
}
